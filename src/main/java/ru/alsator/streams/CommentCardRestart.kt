package ru.alsator.streams

import androidx.compose.runtime.Composer

import coil.ImageLoader

/**
 * Holds every argument so the card can be recomposed again on its own with the same inputs;
 * changed and defaults are forwarded untouched.
 */
class CommentCardRestart(
    val comment: StreamComment,
    val baseUrl: String,
    val imageLoader: ImageLoader,
    val onAction: (StreamComment) -> Unit,
    val onSecondaryAction: (StreamComment) -> Unit,
    val currentUserId: Long?,
    val selected: Boolean,
    val permissions: CommentPermissions,
    val enabled: Boolean,
    val onManageAction: (StreamComment) -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        restartCommentCard(
            comment, baseUrl, imageLoader, onAction, onSecondaryAction, currentUserId, selected, permissions,
            enabled, onManageAction, changed, defaults, composer, force,
        )
    }
}
