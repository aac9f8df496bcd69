package ru.alsator.streams

/**
 * A null inlineIndex selects the attached file; otherwise it indexes the inline images.
 */
data class CommentImageSelection(
    val commentId: Long,
    val inlineIndex: Int? = null,
)
