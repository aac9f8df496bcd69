/*
 * Drives the real player screen, AnimatedStreamVideo, through a MediaController from PlaybackRule
 * and reads the service's player to see the effect of each tap. open() loads the stream and
 * prepares and starts playback before composing. ready() then waits through PlaybackHost until the
 * player is ready, and most tests need both calls in that order before any control is touched.
 * Menus are reached through content descriptions, while seeks go through the video node's custom
 * accessibility actions.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.Player
import coil.ImageLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alsator.streams.PlaybackHost.idleUntil

/** The player as the app shows it (AnimatedStreamVideo) over a controller of PlaybackService, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StreamPlayerTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Base URL used both for the API calls and inside the media item URIs.
     */
    private val base = StandIn.base

    @get:Rule
    val playback = PlaybackRule()
    /**
     * The screen gets the controller and sends commands through it; player is the one inside the
     * service, where results are checked.
     */
    private val controller get() = playback.controller
    private val player get() = playback.player

    @Before
    fun resetStandIn() {
        // Every test starts from the same StandIn data, since some tests emit events that change
        // it.
        StandIn.control("reset")
    }

    /** Plays the stream and shows it expanded with its controls, as the app does. */
    private fun open(id: String) {
        val stream = runBlocking { fetchStream(base, null, id) }
        controller.setMediaItem(stream.playbackItem())
        controller.prepare()
        controller.play()
        val imageLoader = ImageLoader(RuntimeEnvironment.getApplication())
        compose.setContent {
            BoxWithConstraints {
                AnimatedStreamVideo(
                    stream, controller, base, null, imageLoader, expanded = true, onPlayerViewChanged = {}, maxWidth = maxWidth,
                    maxHeight = maxHeight, onExpand = {}, onCollapse = {}, onDismiss = {}, onToggleFullscreen = {},
                )
            }
        }
        // Runs the click action through semantics, not a touch, on the node described as "Видео".
        compose.onNodeWithContentDescription("Видео").performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun ready() = idleUntil { player.playbackState == Player.STATE_READY }

    /**
     * True when the label appears as visible text or as a content description, since icon buttons
     * carry only the latter.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs on the idle UI thread; single fails when no custom action has the label or more than
     * one does.
     */
    private fun accessibilityAction(label: String) = compose.runOnIdle {
        compose.onNodeWithContentDescription("Видео").fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .single { it.label == label }.action()
    }

    @Test
    fun qualityMenuListsTheVariantsAndOverridesTheSelection() {
        open("102")
        ready()
        compose.onNodeWithContentDescription("Качество видео").performClick()
        compose.onNodeWithText("720p").assertExists()
        compose.onNodeWithText("Авто").assertExists()
        compose.onNodeWithText("360p").performClick()
        // The choice reaches the service's player asynchronously, so the test waits for an
        // override to appear.
        idleUntil { player.trackSelectionParameters.overrides.isNotEmpty() }
        val override = player.trackSelectionParameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_VIDEO, override.type)
        // The override must select exactly one video track, and that track's height is 360.
        assertEquals(360, override.mediaTrackGroup.getFormat(override.trackIndices.single()).height)
    }

    @Test
    fun speedMenuSetsThePlaybackSpeed() {
        open("102")
        ready()
        compose.onNodeWithContentDescription("Скорость воспроизведения").performClick()
        // The label uses a decimal comma.
        compose.onNodeWithText("1,5×").performClick()
        idleUntil { player.playbackParameters.speed == 1.5f }
    }

    @Test
    fun seekingStopsAtTheStartAndAtTheEnd() {
        open("102")
        ready()
        // Paused so that playback cannot move the position between the seeks and the checks.
        controller.pause()
        controller.seekTo(4_000)
        idleUntil { player.currentPosition == 4_000L }
        accessibilityAction("Назад на 10 секунд")
        // 4_000 ms minus a 10_000 ms step would be −6_000, so the position stops at 0.
        idleUntil { player.currentPosition == 0L }
        assertTrue(shown("10 сек"))
        // At 0 a further step back goes nowhere, so the feedback does not add up to 20 s.
        accessibilityAction("Назад на 10 секунд")
        assertTrue(!shown("20 сек"))
        // Once the seek feedback is gone, the stream row's chapters name the part being played.
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(shown("Вступление"))
        val end = controller.duration
        // Three seconds before the end, a 10 s step forward overshoots and must stop at the
        // duration.
        controller.seekTo(end - 3_000)
        idleUntil { player.currentPosition == end - 3_000 }
        accessibilityAction("Вперёд на 10 секунд")
        // The player's position comes back in microseconds rounded down.
        idleUntil { player.currentPosition in end - 1..end }
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(shown("Итоги"))
    }

    @Test
    fun liveStreamGoesBackToTheLiveEdge() {
        open("101")
        ready()
        controller.pause()
        controller.seekTo(0)
        idleUntil { player.currentPosition == 0L }
        // Tapping the live badge sends the player back to the live edge.
        compose.onNodeWithText("● Эфир").performClick()
        // The live window is 12 s; its default position lies 6 s in.
        assertEquals(6_000L, controller.currentPosition)
        idleUntil { player.isPlaying && player.currentPosition >= 6_000 }
    }

    @Test
    fun captionsReloadTheItemWithTheSubtitleTrack() {
        open("102")
        ready()
        // The subtitle check runs in an effect of the player, which needs the composition's clock.
        compose.waitUntil(10_000) { shown("Включить субтитры") }
        compose.onNodeWithContentDescription("Включить субтитры").performClick()
        idleUntil {
            // The sideloaded track's id comes back prefixed with its source's index.
            player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && it.mediaTrackGroup.getFormat(0).id!!.endsWith(":alsator-subtitle") }
        }
        // After the tap the item carries a flag in its extras and a single subtitle configuration
        // pointing at the stream's VTT route.
        assertTrue(player.currentMediaItem!!.mediaMetadata.extras!!.getBoolean("use_sideloaded_subtitles"))
        assertEquals("$base/api/stream/102/subtitle.vtt", player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.toString())
        assertTrue(shown("Выключить субтитры"))
    }

    @Test
    fun playbackErrorShowsTheOverlayAndRetryRecovers() {
        // Stream 104 cannot play at first, so the test waits for the error overlay and not for
        // ready.
        open("104")
        idleUntil { shown("Не удалось воспроизвести видео") }
        // After the stream-start event a retry has something to play.
        StandIn.control("emit", """{"event":"stream-start","data":{"id":104}}""")
        compose.onNodeWithText("Повторить").performClick()
        ready()
        idleUntil { !shown("Не удалось воспроизвести видео") }
    }
}
