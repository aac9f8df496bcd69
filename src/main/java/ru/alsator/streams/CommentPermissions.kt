/*
 * Works out which actions a user may take on a stream comment from their chat scopes, read-only
 * flag, ownership and edit window, returning them as CommentPermissions flags.
 */
package ru.alsator.streams

data class CommentPermissions(
    val reply: Boolean,
    val edit: Boolean,
    val delete: Boolean,
    val restore: Boolean,
    val destroy: Boolean,
)

// A nested scope ("a/b") is also granted by its parent ("a"); a plain scope also by "scope/get".
fun UserProfile.hasChatScope(scope: String): Boolean {
    /**
     * Falls back to the parent scope: "comments/delete" is also granted by "comments", while
     * "moderator" is also granted by "moderator/get".
     */
    return scope in scopes ||
        (if ('/' in scope) scope.substringBefore('/') else "$scope/get") in scopes
}

fun commentPermissions(
    comment: StreamComment,
    user: UserProfile?,
    settings: ChatSettings,
    now: Long,
): CommentPermissions {
    val canViewDeleted = user?.hasChatScope("comments/delete") == true
    val canModerate = user?.hasChatScope("moderator") == true
    val createdMs = comment.createdAt.parseCalendarTimestamp()?.time
    // Holders of comments/delete pass for every comment; owners pass only while whole elapsed
    // seconds stay below editTimeSeconds, e.g. 59999 ms gives 59 < 60.
    val ownerWithinEditTime = canViewDeleted || (
        user?.id != null &&
            user.id == comment.userId &&
            createdMs != null &&
            (now - createdMs) / 1000 < settings.editTimeSeconds
        )
    // A null user gives false, so anonymous viewers cannot reply or edit.
    val userIsActive = user?.readonly == false
    return CommentPermissions(
        reply = comment.active && userIsActive,
        edit = comment.active && !comment.special && ownerWithinEditTime && userIsActive,
        delete = comment.active &&
            (
                (ownerWithinEditTime && userIsActive) ||
                    (canModerate && settings.registerRoleId != null && comment.userRoleId == settings.registerRoleId)
                ),
        restore = !comment.active && (canViewDeleted || canModerate),
        destroy = !comment.active && canViewDeleted,
    )
}
