/*
 * Immutable user record in which only username, fullName and the nullable avatarUrl lack defaults;
 * type defaults to "user" with no scopes.
 */
package ru.alsator.streams

import androidx.compose.ui.graphics.Color

data class UserProfile(
    val username: String,
    val fullName: String,
    val avatarUrl: String?,
    val id: Long? = null,
    val type: String = "user",
    val roleColor: Color? = null,
    val readonly: Boolean = false,
    val chatUploader: Boolean = false,
    val scopes: Set<String> = emptySet()
)
