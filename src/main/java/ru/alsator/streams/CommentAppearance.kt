/*
 * Chooses a comment's background and border colours from its state. The cases are checked in a
 * fixed order and the first match wins, so highlighting overrides everything else.
 */
package ru.alsator.streams

import androidx.compose.ui.graphics.Color

data class CommentAppearance(
    val background: Color,
    val border: Color = Color.Transparent,
)

fun commentAppearance(
    comment: StreamComment,
    currentUserId: Long?,
    highlighted: Boolean,
): CommentAppearance = when {
    highlighted -> CommentAppearance(Color(0xFF352265), Color(0xFF352265))
    /**
     * Inactive comes before the special types, so an inactive donation or notice gets the inactive
     * colours.
     */
    !comment.active -> CommentAppearance(Color(0x33E1A800), Color(0xFFE1A800))
    comment.specialType == "donation" -> CommentAppearance(Color(0x40198754), Color(0x80198754))
    comment.specialType == "notice" -> CommentAppearance(Color(0x406C757D), Color(0x806C757D))
    /**
     * With a null current user, both ownership cases are skipped and the comment falls through to
     * transparent.
     */
    currentUserId != null && comment.userId == currentUserId -> CommentAppearance(Color(0x1A0DCAF0))
    /**
     * This case is reached only when the comment is not the user's own, so a reply to one's own
     * comment keeps the own-comment colour.
     */
    currentUserId != null && comment.parentUserId == currentUserId -> CommentAppearance(Color(0x330DCAF0))
    else -> CommentAppearance(Color.Transparent)
}
