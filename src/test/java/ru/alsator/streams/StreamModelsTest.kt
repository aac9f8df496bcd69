/*
 * Checks that a StreamItem becomes a playable media item whose extras carry the stream's duration,
 * live flag and a JSON snapshot. It also checks that restorePlaybackStream rebuilds the same
 * stream from that snapshot and returns null for malformed input.
 */
package ru.alsator.streams

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamModelsTest {
    /**
     * Fills every optional part, including links, chapters and a watch position, so the round trip
     * below covers each field.
     */
    private val stream = StreamItem(
        "102", "Итоги года", "Стример", "$server/api/image/a1", null,
        listOf(ProfileLink("Донат", "https://donate.example/x")), listOf(ProfileLink("Канал", "https://t.example/c")),
        live = false, access = true, views = 1200, viewers = 0, started = true, durationSeconds = 7_265,
        scheduledAt = null, date = "2024-01-02T03:04:05.000Z", hasChapters = true,
        chapters = listOf(StreamChapter("0:00:00", "Начало"), StreamChapter("1:02:03", "Вопросы")),
        posterUpdatedAt = "2024-01-02T05:00:00.000Z", watchTimeSeconds = 1_234, watchUpdatedAt = 99,
    )

    @Test
    fun playbackItemCarriesTheStreamAndItsSnapshot() {
        val item = stream.playbackItem()
        assertEquals("$server/api/stream/102.m3u8", item.localConfiguration!!.uri.toString())
        val extras = item.mediaMetadata.extras!!
        // durationSeconds 7_265 times 1000 gives 7_265_000 ms.
        assertEquals(7_265_000L, extras.getLong("stream_duration_ms"))
        assertEquals(false, extras.getBoolean("live"))
        assertEquals(stream, restorePlaybackStream(extras.getString("stream_snapshot")!!))
        // Optional fields left null or empty must come back the same way, not as differing
        // defaults.
        val bare = stream.copy(authorAvatarUrl = null, date = null, watchTimeSeconds = null, watchUpdatedAt = 0, chapters = emptyList())
        assertEquals(bare, restorePlaybackStream(bare.playbackItem().mediaMetadata.extras!!.getString("stream_snapshot")!!))
    }

    @Test
    fun brokenSnapshotsGiveNull() {
        assertNull(restorePlaybackStream("""{"id":"1","title":"t"}"""))
        // A link that lacks its url is enough to reject the whole snapshot.
        assertNull(restorePlaybackStream("""{"id":"1","title":"t","author":"a","links":[{"title":"x"}]}"""))
        assertNull(restorePlaybackStream("not json"))
    }
}
