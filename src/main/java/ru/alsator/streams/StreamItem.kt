/*
 * Holds one stream's listing data: author profile and links, live and access flags, counts,
 * timing, chapters, and optional watch progress and search hits.
 */
package ru.alsator.streams

/**
 * searchMatches is the only field playbackItem leaves out of its snapshot, so a restored item has
 * it empty.
 */
data class StreamItem(
    val id: String,
    val title: String,
    val author: String,
    val authorAvatarUrl: String?,
    val authorAvatarLargeUrl: String?,
    val donateLinks: List<ProfileLink>,
    val authorLinks: List<ProfileLink>,
    val live: Boolean,
    val access: Boolean,
    val views: Int,
    val viewers: Int,
    val started: Boolean,
    val durationSeconds: Int,
    val scheduledAt: String?,
    val date: String?,
    val hasChapters: Boolean,
    val chapters: List<StreamChapter>,
    val posterUpdatedAt: String?,
    val watchTimeSeconds: Long? = null,
    val watchUpdatedAt: Long = 0L,
    val searchMatches: List<StreamChapter> = emptyList(),
)
