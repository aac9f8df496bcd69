/*
 * Converts a StreamItem to a Media3 MediaItem and back. playbackItem builds the .m3u8 stream URI
 * and poster artwork URI from server, and packs the whole item as a JSON snapshot string into the
 * metadata extras. restorePlaybackStream parses that string back into a StreamItem. The two
 * functions must agree on key names, so a field added to StreamItem needs a matching put here and
 * a matching read there.
 */
package ru.alsator.streams

import android.net.Uri
import android.os.Bundle

import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import org.json.JSONArray
import org.json.JSONObject

fun StreamItem.playbackItem(): MediaItem {
    // Keys differ from property names, for example avatar and duration; put with a null value
    // stores no key, so a null avatar or watchTimeSeconds is absent and reads back as null.
    val snapshot = JSONObject()
        .put("id", id).put("title", title).put("author", author).put("avatar", authorAvatarUrl).put("largeAvatar", authorAvatarLargeUrl)
        .put("donations", JSONArray(donateLinks.map { JSONObject().put("title", it.title).put("url", it.url) }))
        .put("links", JSONArray(authorLinks.map { JSONObject().put("title", it.title).put("url", it.url) }))
        .put("live", live).put("access", access).put("views", views).put("viewers", viewers).put("started", started).put("duration", durationSeconds)
        .put("scheduledAt", scheduledAt).put("date", date).put("hasChapters", hasChapters)
        .put("posterUpdatedAt", posterUpdatedAt).put("watchTime", watchTimeSeconds).put("watchUpdatedAt", watchUpdatedAt)
        .put("chapters", JSONArray(chapters.map { JSONObject().put("time", it.time).put("title", it.title) }))
    return MediaItem.Builder()
        .setMediaId(id)
        .setUri("$server/api/stream/$id.m3u8")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist("Стример")
                .setArtworkUri("$server/api/stream/$id/poster/640${posterUpdatedAt?.let { "?t=${Uri.encode(it)}" } ?: ""}".toUri())
                .setExtras(Bundle().apply {
                    putBoolean("live", live)
                    // Long arithmetic keeps large durations from overflowing Int, for example 3600
                    // seconds becomes 3600000 ms.
                    putLong("stream_duration_ms", durationSeconds * 1000L)
                    // Carries the full item so restorePlaybackStream can rebuild it from the
                    // MediaItem's extras.
                    putString("stream_snapshot", snapshot.toString())
                })
                .build()
        )
        .build()
}

/**
 * A missing id, title or author, or a malformed link or chapter, throws inside runCatching and the
 * whole result becomes null.
 */
fun restorePlaybackStream(snapshot: String): StreamItem? = runCatching {
    val root = JSONObject(snapshot)
    // JSON nulls come back from optString as the text "null"
    fun optionalString(name: String): String? = root.optString(name).takeIf { it.isNotBlank() && it != "null" }
    // An absent array gives an empty list rather than null.
    fun links(name: String): List<ProfileLink> = root.optJSONArray(name)?.let { array ->
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(ProfileLink(item.getString("title"), item.getString("url")))
            }
        }
    }.orEmpty()
    val chapterArray = root.optJSONArray("chapters")
    StreamItem(
        id = root.getString("id"), title = root.getString("title"), author = root.getString("author"),
        authorAvatarUrl = optionalString("avatar"), authorAvatarLargeUrl = optionalString("largeAvatar"),
        donateLinks = links("donations"), authorLinks = links("links"), live = root.optBoolean("live"),
        access = root.optBoolean("access"), views = root.optInt("views"), viewers = root.optInt("viewers"),
        started = root.optBoolean("started"), durationSeconds = root.optInt("duration"), scheduledAt = optionalString("scheduledAt"),
        date = optionalString("date"), hasChapters = root.optBoolean("hasChapters"), chapters = buildList(chapterArray?.length() ?: 0) {
            // chapterArray!! is only evaluated when the loop runs, which needs a non-null array.
            for (index in 0 until (chapterArray?.length() ?: 0)) add(chapterArray!!.getJSONObject(index).let { StreamChapter(it.getString("time"), it.getString("title")) })
        }, posterUpdatedAt = optionalString("posterUpdatedAt"),
        watchTimeSeconds = if (root.has("watchTime")) root.optLong("watchTime") else null,
        watchUpdatedAt = root.optLong("watchUpdatedAt")
    )
}.getOrNull()
