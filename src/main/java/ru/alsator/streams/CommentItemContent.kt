package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import coil.ImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class CommentItemContent(
    private val items: List<StreamComment>,
    private val baseUrl: String,
    private val imageLoader: ImageLoader,
    private val attachmentSelection: MutableState<AttachmentSelection?>,
    private val onImageViewerChanged: (StreamComment?) -> Unit,
    private val parentScrollJob: MutableState<Job?>,
    private val highlightedComment: MutableState<Long?>,
    private val parentTarget: MutableState<ParentTarget?>,
    private val currentUserId: Long?,
    private val profile: UserProfile,
    private val chatSettings: ChatSettings,
    private val writeError: MutableState<String?>,
    private val targetId: MutableState<Long?>,
    private val editing: MutableState<StreamComment?>,
    private val editText: MutableState<String>,
    private val editImage: MutableState<LocalImageDraft?>,
    private val removeExistingImage: MutableState<Boolean>,
    private val onComposerFocus: () -> Unit,
    private val streamLive: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val busy: MutableState<Boolean>,
    private val token: String,
    private val latestFeed: State<CommentsState?>,
    private val scope: CoroutineScope,
    private val confirmation: MutableState<StreamAction?>,
    private val now: MutableLongState,
    private val focusRequester: FocusRequester,
    private val snackbar: SnackbarHostState
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must be within items. The row reflects this
        // snapshot of the list.
        val item = items[index]
        // The handlers are remembered with their inputs as keys. Rows keep the same handler
        // instance across recompositions until one of those states is replaced.
        val selectAttachment = remember(attachmentSelection, onImageViewerChanged) {
            AttachmentSelectHandler(
                onImageViewerChanged,
                attachmentSelection
            )
        }
        val openParentComment = remember(parentScrollJob, highlightedComment, parentTarget) {
            OpenParentCommentHandler(
                parentScrollJob,
                highlightedComment,
                parentTarget
            )
        }
        // With no highlight set, the safe call yields null, and comparing with true turns that
        // into false.
        val isHighlighted = highlightedComment.value
            ?.let { id -> id == item.id } == true
        // Outside a live stream the first two permissions are revoked
        val permissions = commentPermissions(
            comment = item,
            ownProfile = profile,
            chatSettings = chatSettings,
            currentTimeMillis = now.longValue
        ).run {
            // now.longValue is read above, so permissions are re-evaluated whenever now changes.
            // The positional copy relies on the first two constructor parameters being the
            // permissions to revoke.
            if (streamLive) this else copy(false, false)
        }

        // Reading busy.value during composition makes the row recompose whenever the flag flips.
        val isBusy = busy.value
        // item is a key, so a different comment at this index gets its own handler rather than the
        // previous comment's.
        val focusComposer = remember(
            profile, chatSettings, writeError, targetId, editing, editText, editImage,
            removeExistingImage, onComposerFocus, streamLive, keyboard, busy, token,
            latestFeed, scope, baseUrl, confirmation, item
        ) {
            CommentComposerFocusHandler(
                comment = item,
                onComposerFocus = onComposerFocus,
                profile = profile,
                streamLive = streamLive,
                focusRequester = focusRequester,
                keyboard = keyboard,
                chatSettings = chatSettings,
                writeError = writeError,
                targetId = targetId,
                editing = editing,
                editText = editText,
                editImage = editImage,
                removeExistingImage = removeExistingImage,
                token = token,
                scope = scope,
                busy = busy,
                latestFeed = latestFeed,
                snackbar = snackbar,
                baseUrl = baseUrl,
                confirmation = confirmation
            )
        }

        CommentRow(
            comment = item,
            baseUrl = baseUrl,
            imageLoader = imageLoader,
            onSelectAttachment = selectAttachment,
            onOpenParentComment = openParentComment,
            currentUserId = currentUserId,
            isHighlighted = isHighlighted,
            permissions = permissions,
            isBusy = isBusy,
            onReply = focusComposer
        )
    }
}
