/*
 * Drives CommentsList, CommentComposer and GeneralChatScreen as the screens call them, against
 * StandIn, with a real socket connected for live events. `me` holds the logged-in token and
 * profile as Compose state, so logIn re-renders the same content as another user without calling
 * setContent again. Comment bodies are TextViews inside the Compose tree, which semantics matchers
 * do not see, so bodies() walks the View hierarchy and orders what is shown by screen y. The wait
 * helpers poll that list for up to 15 seconds, because loads and socket events arrive
 * asynchronously.
 */
package ru.alsator.streams

import android.app.Activity
import android.content.Intent
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.ImageLoader
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The stream's comments and the general chat, through CommentsList as the screens call it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CommentsListTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val base = StandIn.base
    private lateinit var socket: Socket
    /**
     * Read inside setContent, so assigning it recomposes CommentsList with the new token, id and
     * profile.
     */
    private var me by mutableStateOf<Pair<String, UserProfile>?>(null)
    private val settings by lazy { runBlocking { fetchChatSettings(base) } }

    @Before
    fun standIn() {
        StandIn.start()
        StandIn.control("reset")
        socket = IO.socket(base, IO.Options()).connect()
    }

    @After
    fun closeSocket() {
        socket.disconnect()
    }

    private fun logIn(username: String, password: String) {
        // fetchUserProfile must find the profile for a token just issued, so the !! holds.
        // waitForIdle lets the recomposition for the new user finish.
        me = runBlocking { login(base, username, password).let { it to fetchUserProfile(base, it)!! } }
        rule.waitForIdle()
    }

    private fun show(streamId: String?, live: Boolean = true, modifier: Modifier = Modifier.fillMaxSize()) = rule.setContent {
        CommentsList(
            streamId, base, me?.first, ImageLoader(LocalContext.current), socket, me?.second?.id, me?.second, settings,
            modifier, streamLive = live,
        )
    }

    /** The comment bodies (TextViews) on screen, top to bottom. */
    private fun bodies(): List<String> {
        val found = mutableListOf<Pair<Int, String>>()
        fun walk(view: View) {
            // isShown skips views that are off screen or hidden. The y coordinate from
            // getLocationOnScreen is kept for sorting.
            if (view is TextView && view.isShown) found += IntArray(2).also { view.getLocationOnScreen(it) }[1] to view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(rule.activity.window.decorView)
        // Sorting by y gives the visual order, so first() is the topmost body.
        return found.sortedBy { it.first }.map { it.second }
    }

    private fun waitForBody(text: String) = rule.waitUntil(15_000) { bodies().any { text in it } }

    private fun waitWithout(text: String) = rule.waitUntil(15_000) { bodies().none { text in it } }

    private fun write(text: String, button: String = "Отправить") {
        // Clears the field first, so in edit mode the prefilled text is replaced rather than
        // appended to.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription(button).performClick()
    }

    /**
     * Rows carry buttons with the same label, so the match is limited to nodes inside a dialog.
     */
    private fun confirmInDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test
    @Config(qualifiers = "w411dp-h420dp")
    fun streamCommentsShowNewestFirstPageOnAndNeedALiveStreamToAnswer() {
        logIn("alice", "alice123")
        show("103", live = false)
        waitForBody("№14 ")
        val first = bodies().filter { "вечеру" in it }
        // Orders by the number after '№': "№14 ..." gives 14. Equal lists mean the comments are
        // shown newest first.
        assertEquals(first.sortedByDescending { it.substringAfter('№').substringBefore(' ').toInt() }, first)
        assertFalse(first.any { "№1 " in it })
        // alice wrote them all, but an ended stream takes no replies or edits.
        assertTrue(rule.onAllNodesWithText("Ответить").fetchSemanticsNodes().isEmpty())
        // Scrolling to row 14 loads the older page, which holds №1.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(14)
        waitForBody("№1 ")
        assertTrue(rule.onAllNodesWithText("Редактировать").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun commentsArriveAndChangeThroughTheSocket() {
        logIn("streamer", "streamer1")
        show("101")
        waitForBody("Привет всем!")
        write("Первый комментарий из композера")
        waitForBody("Первый комментарий из композера")
        assertEquals("Первый комментарий из композера", bodies().first())
        // After sending, the composer no longer holds the text, and the body is a TextView that
        // semantics matchers do not find.
        rule.onNodeWithText("Первый комментарий из композера").assertDoesNotExist()
        // Another user's writes come in through the socket's create and update events.
        val alice = runBlocking { login(base, "alice", "alice123") }
        // This write goes around the UI, so it can reach the screen only through the socket.
        val id = runBlocking { writeComment(base, alice, "PUT", "101", payload = org.json.JSONObject().put("message", "Со стороны")) }!!
        waitForBody("Со стороны")
        runBlocking { writeComment(base, alice, "PATCH", "101", id, org.json.JSONObject().put("message", "Со стороны, исправлено")) }
        waitForBody("исправлено")
    }

    @Test
    fun authorEditsInsideTheEditWindow() {
        logIn("alice", "alice123")
        show("101")
        waitForBody("Этот комментарий ещё можно отредактировать")
        // Newest first: the first edit button is comment 9's.
        rule.onAllNodesWithText("Редактировать").onFirst().performClick()
        rule.onNodeWithText("Редактирование").assertExists()
        write("Отредактированный комментарий", "Сохранить")
        waitForBody("Отредактированный комментарий")
        // The edited comment's old text must be gone, not shown next to the new one.
        waitWithout("ещё можно отредактировать")
        rule.onNodeWithText("Редактирование").assertDoesNotExist()
    }

    @Test
    fun replyShowsItsParentAndJumpsToIt() {
        // Kept in state, so the list can later be shrunk without calling setContent again.
        var height by mutableStateOf(1500.dp)
        logIn("streamer", "streamer1")
        rule.setContent {
            CommentsList(
                "101", base, me?.first, ImageLoader(LocalContext.current), socket, me?.second?.id, me?.second, settings,
                Modifier.height(height),
            )
        }
        waitForBody("Скриншот с прошлого эфира")
        // Rows 9, 8, 7, 6, 5: the fourth reply button answers bob's screenshot.
        rule.onAllNodesWithText("Ответить")[3].performClick()
        rule.onNodeWithText("Ответ: Боб").assertExists()
        write("Хороший скриншот")
        waitForBody("Хороший скриншот")
        // At 260dp, after scrolling to the top, the parent row is off screen, which the next wait
        // confirms.
        height = 260.dp
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.waitUntil(5_000) { bodies().none { "Скриншот" in it } }
        // Tapping the quoted parent's name scrolls the list back to that comment.
        rule.onNodeWithText("Боб").performClick()
        waitForBody("Скриншот с прошлого эфира")
    }

    @Test
    fun aCommentLinkOpensResolvedOnTheServerAndOneThatIsNoUriIsIgnored() {
        val view = TextView(rule.activity)
        // A relative href is resolved against base before the view intent is started.
        CommentLinkSpan(base, URLSpan("/user/profile")).onClick(view)
        assertEquals("$base/user/profile", shadowOf(rule.activity).nextStartedActivity.dataString)
        // The space makes the href an invalid URI, so no activity is started.
        CommentLinkSpan(base, URLSpan("/user/a b")).onClick(view)
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun authorAndModeratorDeleteOthersCannot() {
        logIn("bob", "bob12345")
        show("101")
        waitForBody("Привет всем!")
        // bob's own comment is past the edit window and the others are not his.
        assertTrue(rule.onAllNodesWithText("Удалить").fetchSemanticsNodes().isEmpty())
        logIn("alice", "alice123")
        // Waits for the recomposition as alice, whose two comments may still be deleted.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Удалить").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Удалить").onFirst().performClick()
        confirmInDialog("Удалить")
        waitWithout("ещё можно отредактировать")
        // A moderator deletes registered users' comments (alice's and reader's), not bob's or notices.
        logIn("moder", "moder123")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Удалить").fetchSemanticsNodes().size == 2 }
        // The second Delete belongs to the "Привет всем!" comment, as the wait that follows shows.
        rule.onAllNodesWithText("Удалить")[1].performClick()
        confirmInDialog("Удалить")
        waitWithout("Привет всем!")
        assertTrue(bodies().any { "Скриншот" in it })
    }

    @Test
    fun anImageUploadsForChatUploadersAndOpensInTheViewer() {
        logIn("alice", "alice123")
        show("101")
        waitForBody("Привет всем!")
        // alice may not upload, so the click explains the restriction and opens no picker.
        rule.onNodeWithContentDescription("Прикрепить изображение").performClick()
        rule.onNodeWithText("Загрузка картинок доступна для донатеров. Поддержите наш сервис!").assertExists()
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)

        logIn("bob", "bob12345")
        // Writes the decoded bytes under cacheDir/comment-images, where the FileProvider authority
        // below can serve them.
        val png = File(rule.activity.cacheDir, "comment-images/dot.png").apply {
            parentFile!!.mkdirs()
            writeBytes(Base64.getDecoder().decode(DOT_PNG))
        }
        rule.onNodeWithContentDescription("Прикрепить изображение").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        clearFileProviderCache()
        val uri = FileProvider.getUriForFile(rule.activity, "ru.alsator.streams.comment-images", png)
        // Hands the content URI back to the activity as if the picker had returned it.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithContentDescription("Прикреплённое изображение").assertExists()
        write("Новая картинка")
        waitForBody("Новая картинка")
        val newest = runBlocking { fetchComments(base, "101", null, 0) }.first.first()
        assertEquals("Новая картинка", newest.text)
        // The server stored the upload under /api/image/ on base.
        assertTrue(newest.fileFullUrl!!.startsWith("$base/api/image/"))
        rule.onAllNodesWithContentDescription("Открыть вложение").onFirst().performClick()
        // The viewer offers share and copy actions for the attachment.
        rule.onNodeWithText("Поделиться").assertExists()
        rule.onNodeWithText("Копировать").assertExists()
    }

    @Test
    fun generalChatShowsTheStreamLessChatWhenNothingIsLiveAndKeepsTheDraft() {
        val live = runBlocking { fetchStream(base, null, "101") }
        var stream by mutableStateOf<StreamItem?>(null)
        var onChat by mutableStateOf(true)
        logIn("alice", "alice123")
        rule.setContent {
            // The holder keeps the screen's saveable state under "general-chat" while onChat
            // removes the screen, so the draft survives.
            val holder = rememberSaveableStateHolder()
            if (onChat) holder.SaveableStateProvider("general-chat") {
                GeneralChatScreen(
                    stream, ImageLoader(LocalContext.current), socket, me?.first, me?.second, settings,
                    remember { mutableIntStateOf(0) }, remember { mutableStateOf(false) },
                )
            }
        }
        waitForBody("Всем привет в общем чате")
        assertTrue(bodies().any { "Добро пожаловать!" in it })
        rule.onNodeWithText("Общий чат").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Черновик")
        onChat = false
        rule.waitForIdle()
        onChat = true
        rule.onNodeWithText("Черновик").assertExists()
        // Once a stream is given, the screen switches from the general chat to that stream's
        // comments.
        stream = live
        waitForBody("Привет всем!")
        waitWithout("Всем привет в общем чате")
    }

    @Test
    fun anEditAfterTheWindowIsRefusedByTheServer() {
        var window by mutableStateOf(settings)
        logIn("alice", "alice123")
        rule.setContent {
            CommentsList(
                null, base, me?.first, ImageLoader(LocalContext.current), socket, me?.second?.id, me?.second, window,
            )
        }
        waitForBody("Всем привет в общем чате")
        // The comment is past the real window, so no edit button is shown.
        assertTrue(rule.onAllNodesWithText("Редактировать").fetchSemanticsNodes().isEmpty())
        // With a wider window on this side the button shows, and the server refuses.
        window = settings.copy(editTimeSeconds = 100_000_000)
        rule.onNodeWithText("Редактировать").performClick()
        write("Поздняя правка", "Сохранить")
        // The server's refusal is shown as text, and the original comment stays unchanged.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Время редактирования и удаления истекло").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(bodies().any { "Всем привет в общем чате" in it })
    }

    @Test
    fun theComposerHoldsToFiveHundredCodePoints() {
        var text by mutableStateOf("а".repeat(501))
        rule.setContent {
            CommentComposer(
                text, { text = it }, null, false, false, null, null, androidx.compose.ui.focus.FocusRequester(),
                ImageLoader(LocalContext.current), onFocus = {}, onCancel = {}, onSubmit = {},
            )
        }
        // The counter shows 501/500, and the send button is disabled above the limit.
        rule.onNodeWithText("501/500").assertExists()
        rule.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        // An emoji is one code point though two chars.
        text = "😀".repeat(500)
        // Five hundred emoji are 1000 chars but 500 code points, which is within the limit.
        rule.onNodeWithText("500/500").assertExists()
        rule.onNodeWithContentDescription("Отправить").assertIsEnabled()
    }

    private companion object {
        /**
         * Base64 bytes that the upload test decodes and writes to dot.png.
         */
        const val DOT_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
    }
}
