package ru.alsator.streams

import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alsator.streams.PlaybackHost.idleUntil
import ru.alsator.streams.PlaybackHost.player

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val base = StandIn.base
    private lateinit var service: PlaybackService
    private lateinit var controller: MediaController

    @Before
    fun connect() {
        StandIn.start()
        service = PlaybackHost.start()
        controller = PlaybackHost.controller()
    }

    @After
    fun release() {
        controller.release()
        PlaybackHost.stop()
    }

    @Test
    fun openedStreamPlaysFromTheWatchPosition() {
        val token = runBlocking { login(base, "alice", "alice123") }
        val stream = runBlocking { fetchStream(base, token, "102") }
        playerSyncAction(controller, mutableStateOf(true), mutableStateOf(stream), mutableStateOf(null), mutableStateOf(false), mutableStateOf(token))
        val player = service.player()
        runCatching { idleUntil(8000) { player.playbackState == Player.STATE_READY && player.isPlaying && player.currentPosition > 1_235_000 } }.onFailure { println("DIAG state=${player.playbackState} err=${player.playerError} pos=${player.currentPosition} pwr=${player.playWhenReady} item=${player.currentMediaItem?.localConfiguration?.uri} tracks=${player.currentTracks.groups.map { it.type to it.length }}"); player.playerError?.printStackTrace(System.out); throw it }
        assertEquals("$base/api/stream/102.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
