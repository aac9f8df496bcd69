/*
 * Calls the network functions directly against StandIn.base and a few throwaway local servers. The
 * checks cover paging, search options, login refusals, profiles, chat settings, app updates,
 * subtitles and how a stream update merges into a StreamItem. Every test starts StandIn first, and
 * most run inside runBlocking because the functions suspend.
 */
package ru.alsator.streams

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamingApiTest {
    private val base = StandIn.base

    @Before
    fun standIn() {
        StandIn.start()
    }

    /**
     * Returns the message of whatever login threw, or null when it succeeded, so refusals are
     * compared by their text.
     */
    private fun loginError(username: String, password: String, server: String = base): String? =
        runCatching { runBlocking { login(server, username, password) } }.exceptionOrNull()?.message

    @Test
    fun feedPagesTwelveAtATimeLiveFirst() = runBlocking {
        // Offset 0 with a limit of 12 out of 15 rows; the second call at offset 12 gets the
        // remaining 15 − 12 = 3.
        val first = fetchStreams(base, null, 0, 12)
        assertEquals(12, first.rows.size)
        assertEquals(15, first.total)
        // The live stream 101 comes first.
        assertEquals("101", first.rows[0].id)
        assertTrue(first.rows[0].live && first.rows[0].started)
        assertEquals(listOf("Начало", "Разбор кода", "Ответы на вопросы"), first.rows[0].chapters.map { it.title })
        assertEquals(3, fetchStreams(base, null, 12, 12).rows.size)
        assertFalse(first.rows.first { it.id == "104" }.started)
        assertFalse(first.rows.first { it.id == "105" }.access)
    }

    @Test
    fun searchTakesPhraseAndDateSort() = runBlocking {
        // Without phrase mode the words may match separately. Stream 102's hit is in a chapter
        // title, so it is listed in searchMatches while chapters stays empty.
        val words = fetchStreams(base, null, 0, 12, "разбор кода")
        assertEquals(listOf("101", "102"), words.rows.map { it.id })
        assertEquals(listOf("Jetpack Compose и разбор экранов"), words.rows[1].searchMatches.map { it.title })
        assertTrue(words.rows[1].chapters.isEmpty())
        // Phrase mode keeps only the stream that has the words together.
        assertEquals(listOf("101"), fetchStreams(base, null, 0, 12, "разбор кода", phrase = true).rows.map { it.id })
        assertEquals(listOf("102", "104"), fetchStreams(base, null, 0, 12, "android gradle compose kotlin").rows.map { it.id })
        // sortDate reverses the order of the same two results.
        assertEquals(listOf("104", "102"), fetchStreams(base, null, 0, 12, "android gradle compose kotlin", sortDate = true).rows.map { it.id })
    }

    @Test
    fun oneStreamCarriesTheUsersWatchPosition() = runBlocking {
        val token = login(base, "alice", "alice123")
        val stream = fetchStream(base, token, "102")
        // The token adds this user's saved position; without a token the field is null.
        assertEquals(1234L, stream.watchTimeSeconds)
        assertTrue(stream.watchUpdatedAt > 0)
        assertNull(fetchStream(base, null, "102").watchTimeSeconds)
    }

    @Test
    fun streamStatsComeFromTheStatRoute() = runBlocking {
        val stats = fetchStreamStats(base, "102", null)
        assertTrue(stats.size > 1)
        assertTrue(stats.all { it.timestamp.parseCalendarTimestamp() != null })
        // An unknown id gives an empty list, not an exception.
        assertTrue(fetchStreamStats(base, "999", null).isEmpty())
    }

    @Test
    fun commentsPageNewestFirstWithRepliesAndDonations() = runBlocking {
        val (rows, total) = fetchComments(base, "102", null, 0)
        assertEquals(5, total)
        // The rows must already be in descending order of creation time.
        assertEquals(rows.sortedByDescending { it.createdAt.parseCalendarTimestamp() }, rows)
        val reply = rows.first { it.id == 2L }
        assertEquals(1L, reply.parentId)
        assertEquals(2L, reply.parentUserId)
        val donation = rows.first { it.id == 4L }
        assertTrue(donation.special)
        assertEquals("donation", donation.specialType)
        assertTrue(donation.html.contains("задонатил"))
        // A page holds 12 rows: a full first page, then 2 rows at offset 12.
        assertEquals(12, fetchComments(base, "103", null, 0).first.size)
        assertEquals(2, fetchComments(base, "103", null, 12).first.size)
    }

    @Test
    fun loginGivesATokenOrTellsTheRefusalsApart() {
        assertTrue(runBlocking { login(base, "alice", "alice123") }.isNotBlank())
        assertEquals("Неверный логин или пароль", loginError("alice", "wrong-password"))
        // Empty credentials get the same message as a wrong password.
        assertEquals("Неверный логин или пароль", loginError("", ""))
        assertEquals("Аккаунт заблокирован или не активирован", loginError("blocked", "blocked123"))
        // A refusal with no body at all reads the same.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
            start()
        }
        try {
            assertEquals("Неверный логин или пароль", loginError("alice", "wrong-password", "http://127.0.0.1:${bare.address.port}"))
        } finally {
            // Stopped in finally so the server goes away even when the assertion fails.
            bare.stop(0)
        }
    }

    @Test
    fun profileJoinsThePublicAndPrivateParts() = runBlocking {
        val bob = fetchUserProfile(base, login(base, "bob", "bob12345"))!!
        assertEquals("bob", bob.username)
        assertEquals(3L, bob.id)
        // The type and the chat upload flag come from the user's private part, while username and
        // id are public.
        assertEquals("donater", bob.type)
        assertTrue(bob.chatUploader)
        assertNull(bob.avatarUrl)
        val moder = fetchUserProfile(base, login(base, "moder", "moder123"))!!
        // The avatar comes back as a full URL under the base's image route.
        assertEquals("$base/api/image/0f0e1a2b-0000-4000-8000-00000000000420250303100000000", moder.avatarUrl)
        assertFalse(moder.chatUploader)
        assertTrue(moder.hasChatScope("moderator"))
        // A rejected token yields null and no exception.
        assertNull(fetchUserProfile(base, "not-a-token"))
    }

    @Test
    fun chatSettingsComeFromTheServerVariables() = runBlocking {
        // Values from the server settings: the author is shown, edits are allowed for 600 s and
        // the register role is 2.
        assertEquals(ChatSettings(showStreamAuthor = true, editTimeSeconds = 600, registerRoleId = 2), fetchChatSettings(base))
    }

    @Test
    fun latestVersionIsOfferedWhenNewerAndDownloads() = runBlocking {
        val latest = fetchLatestAppVersion(base)!!
        assertEquals("1.33", latest.version)
        assertTrue(latest.changelog!!.isNotBlank())
        // The offered version must compare newer than the app's own BuildConfig.VERSION_NAME.
        assertTrue(versionCodeFromName(latest.version) > versionCodeFromName(BuildConfig.VERSION_NAME))
        // "1.3.2" gives 10_302, while a name with one part or a non-numeric part gives 0.
        assertEquals(10_302, versionCodeFromName("1.3.2"))
        assertEquals(0, versionCodeFromName("1"))
        assertEquals(0, versionCodeFromName("1.x"))
        // The temp file is deleted so the download has to create it.
        val target = File.createTempFile("update", ".apk").apply { delete() }
        downloadAppVersion(base, target)
        // The bytes must match the APK in the directory named by the streams.stubs system
        // property.
        assertArrayEquals(File(System.getProperty("streams.stubs"), "app-1.33.apk").readBytes(), target.readBytes())
        try {
            // Nothing listens on port 1 of localhost, so the download must throw.
            downloadAppVersion("http://127.0.0.1:1", File.createTempFile("none", ".apk"))
            fail("a download without a server must fail")
        } catch (expected: Exception) {
        }
    }

    @Test
    fun subtitlesArePresentOnlyWhereTheServerHasThem() = runBlocking {
        assertTrue(hasPlaybackSubtitles(base, "102", null))
        assertFalse(hasPlaybackSubtitles(base, "101", null))
    }

    @Test
    fun streamUpdatesMergeOnlyTheKeysTheyCarry() {
        // A minimal stream with no chapters and a set poster time, the starting point of each
        // merge.
        val stream = StreamItem(
            "7", "Old", "A", null, null, emptyList(), emptyList(), live = true, access = true, views = 1, viewers = 5,
            started = true, durationSeconds = 60, scheduledAt = null, date = "2024-01-01T00:00:00.000Z", hasChapters = false,
            chapters = emptyList(), posterUpdatedAt = "p1",
        )
        // Only viewers_count changes; the id key leaves the stream as it was.
        assertEquals(stream.copy(viewers = 9), mergeStreamUpdate(stream, JSONObject("""{"id":"7","viewers_count":9}""")))
        // An empty title is ignored and a null poster clears posterUpdatedAt. The chapters object
        // becomes a time-ordered list with hasChapters set.
        val ended = mergeStreamUpdate(
            stream,
            JSONObject("""{"live":false,"duration":3600,"title":"","poster":null,"chapters":{"1:00:00":"B","0:05:00":"A"}}"""),
        )
        assertEquals(stream.copy(live = false, durationSeconds = 3600, posterUpdatedAt = null, hasChapters = true,
            chapters = listOf(StreamChapter("0:05:00", "A"), StreamChapter("1:00:00", "B"))), ended)
        // A null started_at marks the stream as not started.
        assertFalse(mergeStreamUpdate(stream, JSONObject("""{"started_at":null}""")).started)
    }
}
