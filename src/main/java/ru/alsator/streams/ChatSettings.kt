/*
 * Per-chat settings with defaults: stream author hidden, a 600-second edit window and no register
 * role.
 */
package ru.alsator.streams

data class ChatSettings(
    val showStreamAuthor: Boolean = false,
    val editTimeSeconds: Int = 600,
    val registerRoleId: Long? = null,
)
