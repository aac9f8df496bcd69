package ru.alsator.streams

/**
 * Each flag applies to one comment for one user at the moment passed to commentPermissions.
 */
data class CommentPermissions(
    val reply: Boolean,
    val edit: Boolean,
    val delete: Boolean,
    val restore: Boolean,
    val destroy: Boolean,
)
