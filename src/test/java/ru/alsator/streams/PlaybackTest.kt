/*
 * Drives PlaybackService end to end against the StandIn server. playerSyncAction takes Compose
 * states for the selection, a requested seek, the collapsed flag and the token, then loads a
 * stream into the controller and seeks it. StreamingAppRestorePlaybackAction rebuilds those states
 * from a controller that joins later. PlaybackRule gives each test its own service and controller.
 */
package ru.alsator.streams

import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alsator.streams.PlaybackHost.idleUntil

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val base = StandIn.base

    @get:Rule
    val playback = PlaybackRule()
    private val controller get() = playback.controller
    private val player get() = playback.player

    @Test
    fun openedStreamPlaysFromTheWatchPosition() {
        val token = runBlocking { login(base, "alice", "alice123") }
        val stream = runBlocking { fetchStream(base, token, "102") }
        playerSyncAction(controller, mutableStateOf(true), mutableStateOf(stream), mutableStateOf(null), mutableStateOf(false), mutableStateOf(token))
        // Alice's watch position on 102 is 1234 s.
        idleUntil { player.playbackState == Player.STATE_READY && player.isPlaying && player.currentPosition > 1_235_000 }
        assertEquals("$base/api/stream/102.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun syncClampsTheWatchPositionAndDropsUnstartedStreams() {
        val token = runBlocking { login(base, "alice", "alice123") }
        val stream = runBlocking { fetchStream(base, token, "102") }
        // Positions clamp to 0..the stream's length, here cut to 100 s.
        val selected = mutableStateOf<StreamItem?>(stream.copy(durationSeconds = 100, watchTimeSeconds = 99_999, watchUpdatedAt = Long.MAX_VALUE))
        val requested = mutableStateOf<Pair<String, Long>?>(null)
        val collapsed = mutableStateOf(true)
        fun syncTo(position: Long) {
            playerSyncAction(controller, mutableStateOf(true), selected, requested, collapsed, mutableStateOf(token))
            // Paused so the position holds still for the exact comparison.
            controller.pause()
            idleUntil { player.playbackState == Player.STATE_READY && player.currentPosition == position }
        }
        syncTo(100_000)
        // -30 s clamps to 0.
        requested.value = "102" to -30L
        syncTo(0)
        requested.value = "102" to 99_999L
        syncTo(100_000)
        // The request is cleared once it has been applied.
        assertNull(requested.value)
        selected.value = runBlocking { fetchStream(base, token, "104") }
        // For stream 104 the sync clears the selection, sets collapsed to false and loads nothing.
        playerSyncAction(controller, mutableStateOf(true), selected, requested, collapsed, mutableStateOf(token))
        assertNull(selected.value)
        assertFalse(collapsed.value)
        assertEquals(0, controller.mediaItemCount)
    }

    @Test
    fun aControllerJoiningPlaybackRestoresTheSelection() {
        // Fetched without a token.
        val stream = runBlocking { fetchStream(base, null, "102") }
        controller.setMediaItem(stream.playbackItem())
        controller.prepare()
        // A new controller, as after MainActivity is recreated, finds the item on the service.
        val joined = PlaybackHost.controller()
        idleUntil { joined.currentMediaItem != null }
        val selected = mutableStateOf<StreamItem?>(null)
        val collapsed = mutableStateOf(true)
        val attached = mutableStateOf(false)
        // The action object is invoked directly, and it copies the joined controller's item into
        // the states.
        runBlocking { StreamingAppRestorePlaybackAction(joined, selected, collapsed, attached)() }
        assertEquals(stream, selected.value)
        assertFalse(collapsed.value)
        assertTrue(attached.value)
        // The rule releases only its own controller.
        joined.release()
    }
}
