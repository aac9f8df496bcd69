/*
 * Carries one stream comment as an immutable value, with html and text strings for its body and
 * optional author, file and parent details.
 */
package ru.alsator.streams

import androidx.compose.ui.graphics.Color

/**
 * Every field from specialType onward has a default of null or false, so callers can leave those
 * fields out when building a comment.
 */
data class StreamComment(
    val id: Long,
    val author: String,
    val statusType: String?,
    val roleColor: Color?,
    val avatarUrl: String?,
    val createdAt: String,
    val html: String,
    val text: String,
    val fileThumbnailUrl: String?,
    val fileFullUrl: String?,
    val active: Boolean,
    val specialType: String? = null,
    val special: Boolean = false,
    val parentId: Long? = null,
    val parentAuthor: String? = null,
    val userId: Long? = null,
    val parentUserId: Long? = null,
    val userRoleId: Long? = null,
    val streamId: String? = null,
)
