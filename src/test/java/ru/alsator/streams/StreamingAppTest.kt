/*
 * Runs MainActivity through AppHost against StandIn and checks what users see. This covers the
 * home feed and its paging, live socket events, search with its toggles, tabs, opening a stream
 * and the donation prompt. launch() must come first: it can store a login token in shared
 * preferences before the activity starts, and it then waits for the seeded feed. Helpers find
 * nodes by text, role or semantics keys, and waits allow up to 30 s because the feed loads over
 * the network.
 */
package ru.alsator.streams

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as its users run it: MainActivity against the stand-in, through what the screen shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StreamingAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until launch; closed after each test when it was created.
     */
    private var host: AppHost? = null
    private val app get() = host?.app

    @Before
    fun reset() {
        StandIn.start()
        // Brings StandIn back to its seed data so tests do not see each other's events.
        StandIn.control("reset")
    }

    @After
    fun stop() {
        host?.close()
    }

    private fun launch(user: String? = null, password: String? = null) {
        if (user != null) {
            val token = runBlocking { login(StandIn.base, user, password!!) }
            // Written with commit, which is synchronous, so the token is stored before the
            // activity starts and reads it.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("streaming", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit()
        }
        host = AppHost()
        shown("Вечерний стрим")
    }

    /**
     * Counts substring matches, so one call also finds titles that include extra text such as the
     * live marker.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shown(text: String) = compose.waitUntil(30_000) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(30_000) { count(text) == 0 }
    /**
     * The control call must answer 200; otherwise the event was not sent.
     */
    private fun emit(event: String, data: String) = assertEquals(200, StandIn.control("emit", """{"event":"$event","data":$data}"""))
    /**
     * The feed is the one node that can scroll to an index.
     */
    private fun feed() = compose.onNode(hasScrollToIndexAction())
    /**
     * Only tabs define the Selected key, which sets them apart from other text with the same
     * words.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
    private fun selected(name: String) = tab(name).fetchSemanticsNode().config[SemanticsProperties.Selected]
    // The service's player, read once the main looper (where it runs) has caught up.
    private val player get() = host!!.service.sessions.single().player.also { compose.waitForIdle() }
    private fun playing() = player.currentMediaItem?.mediaId
    private fun back() = app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Polls the activity until playbackController is set, which the stream tests need before a
     * video is opened.
     */
    private fun connected() = compose.waitUntil(30_000) { var c = false; app!!.onActivity { c = it.playbackController != null }; c }
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNode(hasSetTextAction()).performImeAction()
    }
    /**
     * The search button is the only button without text.
     */
    private fun openSearch() = compose.onNode(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
    ).performClick()

    @Test
    fun startsOnTheHomeFeedLiveFirstWithItsAuthors() {
        launch()
        val titles = feed().fetchSemanticsNode().children.map { it.config[SemanticsProperties.Text].joinToString() }
        // The first card is the live one: its text starts with the live marker and includes its
        // title.
        assertTrue(titles[0], titles[0].startsWith("● В ЭФИРЕ") && "Вечерний стрим" in titles[0])
        assertTrue(selected("Эфиры") && !selected("Чат") && !selected("Профиль"))
        // SHOW_STREAM_AUTHOR = 1 from the settings puts the author on the cards (off by default).
        compose.waitUntil(30_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Стример"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageAndPullToRefreshReloads() {
        launch()
        assertEquals(0, count("Запись эфира №10"))
        // Index 11 is the last of the first 12 rows, and reaching it loads the next page.
        feed().performScrollToIndex(11)
        // Retries the scroll until the next page has added the row.
        compose.waitUntil(30_000) { runCatching { feed().performScrollToNode(hasText("Запись эфира №10")) }.isSuccess }
        emit("stream-views", """{"id":101,"viewers_count":777}""")
        feed().performScrollToIndex(0)
        shown("777")
        StandIn.control("reset") // the stand-in is back at 42 viewers, and says nothing
        // Pull to refresh loads the feed again, so the number from the event disappears and
        // StandIn's own number returns.
        feed().performTouchInput { swipeDown() }
        gone("777")
        shown("42")
    }

    @Test
    fun liveEventsReachTheFeed() {
        launch()
        emit("stream-start", """{"id":301,"title":"Внезапный эфир"}""")
        shown("Внезапный эфир")
        emit("stream-update", """{"id":103,"title":"Музыкальный вечер (запись)"}""")
        shown("Музыкальный вечер (запись)")
        emit("stream-delete", """{"id":103}""")
        gone("Музыкальный вечер")
        emit("stream-views", """{"id":101,"viewers_count":555}""")
        shown("555")
        StandIn.control("reset")
        StandIn.control("disconnect") // the reconnect reloads the feed: the seed again
        gone("555")
        gone("Внезапный эфир")
    }

    @Test
    fun searchFindsTheWordsAndTheTogglesRerunIt() {
        launch()
        openSearch()
        search("р") // one letter: nothing is asked
        // Real time passes so that a request, if one were sent, could finish before the
        // empty-result message is counted.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(0, count("Ничего не найдено"))
        search("разбор кода")
        shown("Сборка Android")
        compose.onNodeWithText("Точная фраза").performClick()
        // With the exact phrase, 102 drops out and only 101 remains.
        gone("Сборка Android")
        shown("Вечерний стрим")
        assertEquals(0, count("Сборка Android"))
        compose.onNodeWithText("Точная фраза").performClick()
        search("android gradle compose kotlin")
        shown("Анонс: стрим")
        // Results come by relevance first, and the date toggle then swaps the two; tops are
        // compared in root coordinates.
        assertTrue(top("Сборка Android") < top("Анонс: стрим"))
        compose.onNodeWithText("По дате").performClick()
        compose.waitUntil(30_000) { count("Анонс: стрим") > 0 && count("Сборка Android") > 0 && top("Анонс: стрим") < top("Сборка Android") }
        // Back closes the search and returns to the feed with the Эфиры tab selected.
        back()
        shown("Жмич")
        assertTrue(selected("Эфиры"))
    }

    @Test
    fun aMatchedChapterOpensItsStreamAtItsTime() {
        launch()
        connected()
        openSearch()
        search("разбор кода")
        shown("Найдено в таймкодах")
        // The second match block belongs to the second result, stream 102.
        compose.onAllNodesWithText("Найдено в таймкодах", substring = true)[1].performClick()
        compose.onNodeWithText("Jetpack Compose и разбор экранов", substring = true).performClick()
        compose.waitUntil(30_000) { playing() == "102" }
        // 3_900_000 ms is 1:05:00; playback must reach at least the chapter's start.
        compose.waitUntil(30_000) { player.currentPosition >= 3_900_000 }
    }

    @Test
    fun tabsSwitchOnTap() {
        launch()
        tab("Чат").performClick()
        compose.waitUntil(5_000) { selected("Чат") }
        // The feed's text disappears while the chat tab is open.
        gone("Жмич")
        tab("Эфиры").performClick()
        shown("Вечерний стрим")
        assertTrue(selected("Эфиры"))
    }

    @Test
    fun aStreamOpensOnlyWhenStartedAndWithAccess() {
        launch()
        connected()
        compose.onNodeWithText("Анонс: стрим", substring = true).performClick() // not started: nothing
        compose.waitForIdle()
        assertTrue(selected("Эфиры"))
        compose.onNodeWithText("Закрытый стрим", substring = true).performClick() // no access, logged out
        // Tapping a closed stream while logged out switches to the profile tab.
        compose.waitUntil(5_000) { selected("Профиль") }
        tab("Эфиры").performClick()
        compose.onNodeWithText("Сборка Android", substring = true).performClick()
        compose.waitUntil(30_000) { playing() == "102" }
        gone("Жмич") // the video page covers the feed
        emit("stream-delete", """{"id":102}""") // a deleted stream closes
        shown("Жмич")
        // After the deletion the service's player has no media item left.
        compose.waitUntil(30_000) { playing() == null }
    }

    @Test
    fun aStreamWithoutAccessAsksALoggedInUserForADonation() {
        // Logged in this time, so a closed stream shows the donation prompt and not the profile
        // tab.
        launch("alice", "alice123")
        compose.onNodeWithText("Закрытый стрим", substring = true).performClick()
        shown("Эта трансляция доступна донатерам")
        compose.onNodeWithText("Поддержать").performClick()
        gone("Эта трансляция доступна донатерам")
        // The started activity's data is the donation URL under the base.
        assertEquals("${StandIn.base}/donate", shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.dataString)
    }
}
