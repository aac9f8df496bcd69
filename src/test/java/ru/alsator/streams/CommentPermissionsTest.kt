/*
 * Checks commentPermissions, which takes a comment, a user or null, the chat settings and the
 * current time in milliseconds, and returns five flags. rights() reads them in the fixed order
 * reply, edit, delete, restore, destroy, so each assertion is one row of that order. The time
 * argument is always created plus an offset, which puts each case inside or outside the 60-second
 * edit window.
 */
package ru.alsator.streams

import org.junit.Assert.assertEquals
import org.junit.Test

class CommentPermissionsTest {
    private val created = "2024-01-02T03:04:05.000Z"
    /**
     * This is `created` as epoch milliseconds, so createdMs + 59_999 is one millisecond before the
     * 60-second window closes.
     */
    private val createdMs = 1_704_164_645_000L
    /**
     * registerRoleId 2 matches the default userRoleId of comment(), so by default the comment's
     * author counts as a registered user.
     */
    private val settings = ChatSettings(editTimeSeconds = 60, registerRoleId = 2)

    private fun comment(userId: Long? = 7, active: Boolean = true, special: Boolean = false, roleId: Long? = 2) =
        StreamComment(1, "a", null, null, null, created, "", "", null, null, active, special = special, userId = userId, userRoleId = roleId)

    private fun user(id: Long = 7, readonly: Boolean = false, vararg scopes: String) =
        UserProfile("u", "U", null, id = id, readonly = readonly, scopes = scopes.toSet())

    private fun rights(p: CommentPermissions) = listOf(p.reply, p.edit, p.delete, p.restore, p.destroy)

    @Test
    fun authorMayEditAndDeleteOnlyInsideTheEditWindow() {
        assertEquals(listOf(true, true, true, false, false), rights(commentPermissions(comment(), user(), settings, createdMs + 59_999)))
        // At exactly 60_000 ms the window is closed: it is open only while the elapsed time is
        // below editTimeSeconds * 1000.
        assertEquals(listOf(true, false, false, false, false), rights(commentPermissions(comment(), user(), settings, createdMs + 60_000)))
        // Special comments (donations, notices) are never edited.
        assertEquals(listOf(true, false, true, false, false), rights(commentPermissions(comment(special = true), user(), settings, createdMs)))
    }

    @Test
    fun othersReadonlyAndGuestsGetNoWrites() {
        // A different user may only reply. A readonly user and a guest (null user) get nothing,
        // not even a reply.
        assertEquals(listOf(true, false, false, false, false), rights(commentPermissions(comment(), user(id = 8), settings, createdMs)))
        assertEquals(listOf(false, false, false, false, false), rights(commentPermissions(comment(), user(readonly = true), settings, createdMs)))
        assertEquals(listOf(false, false, false, false, false), rights(commentPermissions(comment(), null, settings, createdMs)))
    }

    @Test
    fun scopesGrantModerationOfRegisteredUsersAndDeletedComments() {
        val moderator = user(id = 8, scopes = arrayOf("moderator"))
        // One hour later, a moderator who is not the author may delete but not edit. With roleId
        // 5, which differs from registerRoleId, the moderator may not delete at all.
        assertEquals(listOf(true, false, true, false, false), rights(commentPermissions(comment(), moderator, settings, createdMs + 3_600_000)))
        assertEquals(listOf(true, false, false, false, false), rights(commentPermissions(comment(roleId = 5), moderator, settings, createdMs)))
        // An inactive (deleted) comment allows no reply. A moderator may only restore it.
        assertEquals(listOf(false, false, false, true, false), rights(commentPermissions(comment(active = false), moderator, settings, createdMs)))
        // "comments/delete" is also granted by its parent scope "comments".
        val deleter = user(id = 8, scopes = arrayOf("comments"))
        // The "comments" scope grants edit and delete on another user's comment even after the
        // window. On an inactive comment it grants restore and destroy.
        assertEquals(listOf(true, true, true, false, false), rights(commentPermissions(comment(), deleter, settings, createdMs + 3_600_000)))
        assertEquals(listOf(false, false, false, true, true), rights(commentPermissions(comment(active = false), deleter, settings, createdMs)))
    }
}
