/*
 * Shows StreamDetailsScreen for one stream fetched from StandIn.base and checks the chapter list,
 * the viewer statistics chart, live updates arriving over a socket.io connection and dates shown
 * in the phone's time zone. Each test resets StandIn and opens a fresh socket before composing.
 * The player is a real ExoPlayer whose seeks are recorded and never carried out, so assertions
 * compare the list of requested positions.
 */
package ru.alsator.streams

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.ImageLoader
import io.socket.client.IO
import io.socket.client.Socket
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamPageTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var socket: Socket
    private lateinit var player: Player
    /**
     * Every position in ms passed to seekTo, in call order; the tests expect exactly one entry.
     */
    private val seeks = mutableListOf<Long>()

    @Before
    fun setUp() {
        StandIn.start()
        StandIn.control("reset")
        socket = IO.socket(StandIn.base).connect()
        player = object : ForwardingPlayer(ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()) {
            // Never calls the wrapped player, so the position never moves and only the recorded
            // value matters.
            override fun seekTo(positionMs: Long) {
                seeks += positionMs
            }
        }
    }

    @After
    fun tearDown() {
        socket.disconnect()
        // Releases the ExoPlayer built in setUp; each test builds its own.
        player.release()
    }

    private fun showPage(id: String, live: Boolean = false) {
        // Takes the first page of 20 and forces started together with the chosen live flag, so the
        // page renders as playable whatever the feed says.
        val stream = runBlocking { fetchStreams(StandIn.base, null, 0, 20) }.rows.first { it.id == id }.copy(started = true, live = live)
        val context = RuntimeEnvironment.getApplication()
        rule.setContent {
            // The screen reads the time zone from LocalPhoneTimeZone, so it has to be provided
            // around it.
            CompositionLocalProvider(LocalPhoneTimeZone provides rememberPhoneTimeZone()) {
                AlsatorTheme {
                    StreamDetailsScreen(stream, player, StandIn.base, null, false, ImageLoader(context), socket)
                }
            }
        }
    }

    @Test
    fun pageShowsTheStreamAndAChapterTapSeeksThePlayer() {
        showPage("102")
        rule.onNodeWithText("Сборка Android-приложения с нуля").assertIsDisplayed()
        rule.onNodeWithText("Стример").assertIsDisplayed()
        // The chapter list stays collapsed until its header, which carries the count, is tapped.
        rule.onNodeWithText("Главы (4)").performScrollTo().performClick()
        rule.onNodeWithText("Jetpack Compose и разбор экранов").performScrollTo().performClick()
        // 3_900_000 ms is 3_900 s, that is 1:05:00 into the stream.
        assertEquals(listOf(3_900_000L), seeks)
    }

    @Test
    fun statsChartLoadsTheRowsAndSeeksToATappedSample() {
        val rows = runBlocking { fetchStreamStats(StandIn.base, "102", null) }
        showPage("102")
        rule.onNodeWithText("Статистика зрителей").performScrollTo().performClick()
        // The chart loads its rows only after it is opened, so the test waits here and does not
        // assert at once.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Зрители по времени", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("${rows.first().viewers} зрителей").assertExists()
        // A tap at the right edge picks the last sample; its duration in seconds times 1000 is the
        // expected seek.
        rule.onNodeWithContentDescription("График зрителей").performScrollTo().performTouchInput { click(centerRight) }
        assertEquals(listOf(rows.last().duration * 1000L), seeks)
    }

    @Test
    fun liveUpdateAddsASampleToAnEmptyChart() {
        showPage("104", live = true)
        rule.onNodeWithText("Статистика зрителей").performScrollTo().performClick()
        // Stream 104's chart starts empty, and the live events below must fill it.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Нет данных статистики").fetchSemanticsNodes().isNotEmpty() }
        StandIn.control("emit", """{"event":"stream-start","data":{"id":104}}""")
        StandIn.control("emit", """{"event":"stream-update","data":{"id":104,"viewers_count":77}}""")
        // Exactly three nodes must carry the new count before the wait ends.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("77 зрителей").fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun dateTapShowsItInThePhonesZone() {
        val zone = TimeZone.getDefault()
        // Changing the JVM default zone checks that the shown date follows it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val first = runBlocking { fetchStreamStats(StandIn.base, "102", null) }.first()
            showPage("102")
            rule.onNodeWithText("Статистика зрителей").performScrollTo().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("${first.viewers} зрителей").fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText("${first.viewers} зрителей")[0].performScrollTo().performClick()
            rule.onNodeWithText(formatCalendarTimestamp(first.timestamp, "dd.MM.yyyy HH:mm:ss", "Asia/Tokyo")!!).assertExists()
        } finally {
            // Restored in finally so the changed default cannot leak into other tests in the same
            // JVM.
            TimeZone.setDefault(zone)
        }
    }
}
