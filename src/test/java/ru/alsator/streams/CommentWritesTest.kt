/*
 * Calls writeComment directly against StandIn, reached at StandIn.base, and reads back with
 * fetchComments. The first test checks what each write returns: the new id for PUT, and null for
 * PATCH and DELETE. The second test checks that each server refusal reaches the caller as an
 * exception whose message is Russian text meant for the user. Every test starts from StandIn's
 * reset state.
 */
package ru.alsator.streams

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** writeComment (CommentComposer.kt) against the stand-in: the writes and the refusals' texts. */
@RunWith(RobolectricTestRunner::class)
class CommentWritesTest {
    private val base = StandIn.base

    @Before
    fun standIn() {
        StandIn.start()
        // Resetting before each test restores the seeded comments, so ids such as 101, 102 and 103
        // and the seeded comments keep their state.
        StandIn.control("reset")
    }

    private fun token(username: String, password: String) = runBlocking { login(base, username, password) }

    private fun message(text: String) = JSONObject().put("message", text)

    /**
     * Returns the thrown message, or null if the write succeeded. A refusal always surfaces as an
     * exception from writeComment.
     */
    private fun refusal(token: String, method: String, streamId: String?, id: Long? = null, payload: JSONObject = JSONObject()) =
        runCatching { runBlocking { writeComment(base, token, method, streamId, id, payload) } }.exceptionOrNull()?.message

    @Test
    fun createEditAndDeleteGoThroughWriteComment() = runBlocking {
        val streamer = token("streamer", "streamer1")
        // PUT returns the new comment's id, which is never null on success.
        val id = writeComment(base, streamer, "PUT", "101", payload = message("Новый"))!!
        // fetchComments returns a pair whose first item is the list, newest first, so a fresh
        // comment is its first element.
        assertEquals(id, fetchComments(base, "101", null, 0).first.first().id)
        assertNull(writeComment(base, streamer, "PATCH", "101", id, message("Правка")))
        assertEquals("Правка", fetchComments(base, "101", null, 0).first.first { it.id == id }.text)
        assertNull(writeComment(base, streamer, "DELETE", "101", id))
        assertTrue(fetchComments(base, "101", null, 0).first.none { it.id == id })
        // Without a stream the comment goes to the general chat.
        val general = writeComment(base, streamer, "PUT", payload = message("В общий чат").put("parent_id", 10))!!
        assertEquals(10L, fetchComments(base, null, null, 0).first.first { it.id == general }.parentId)
    }

    @Test
    fun serverRefusalsAreToldInTheUsersWords() {
        val alice = token("alice", "alice123")
        // Each line triggers one refusal: blank text, 501 characters, ended stream 103, missing
        // parent 999, comment 1 past its window, comment 7 already answered, deleting comment 6
        // without rights, a barred account, and a token the server does not accept.
        assertEquals("Добавьте текст комментария", refusal(alice, "PUT", "101", payload = message("   ")))
        assertEquals("Максимум 500 символов", refusal(alice, "PUT", "101", payload = message("а".repeat(501))))
        assertEquals("Этот чат уже не активен", refusal(alice, "PUT", "103", payload = message("Поздно")))
        assertEquals("Комментарий, на который вы отвечаете, удалён", refusal(alice, "PUT", "101", payload = message("Ответ").put("parent_id", 999)))
        assertEquals("Время редактирования и удаления истекло", refusal(alice, "PATCH", "102", 1, message("Правка")))
        assertEquals("На это сообщение уже ответили — его нельзя редактировать", refusal(alice, "PATCH", "101", 7, message("Правка")))
        assertEquals("Недостаточно прав для этого действия", refusal(alice, "DELETE", null, 6))
        assertEquals("Вам запрещено писать в чат", refusal(token("reader", "reader123"), "PUT", "101", payload = message("Можно?")))
        assertEquals("Войдите в профиль снова", refusal("not-a-token", "PUT", "101", payload = message("Кто я?")))
        val bob = token("bob", "bob12345")
        val text = JSONObject().put("file", "data:text/plain;base64,aGVsbG8=")
        // A data URI declared as text/plain is refused as an unsupported image format.
        assertEquals("Этот формат изображения не поддерживается", refusal(bob, "PUT", "101", payload = message("Файл").put("new_file", text)))
        // The first write succeeds. An immediate second write by the same account is then refused
        // for sending too often, so this check must come last for bob.
        runBlocking { writeComment(base, bob, "PUT", "101", payload = message("Раз")) }
        assertEquals("Вы отправляете сообщения слишком часто. Попробуйте чуть позже", refusal(bob, "PUT", "101", payload = message("Два")))
    }
}
