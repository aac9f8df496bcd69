/*
 * Exercises ProfileEditDialog over the StandIn server, checking each change by reading the account
 * back with profileRequest rather than trusting the screen. openDialog logs in, loads the profile
 * and composes the dialog. It can take an ActivityResultRegistry that answers the avatar picker at
 * once. save clicks the button and waits for a given condition. The server is reset before and
 * after each test, so edits such as a new login never carry over between tests.
 */
package ru.alsator.streams

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import coil.ImageLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account's edit dialog against the stand-in: load, change, save, server errors, colours, avatar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileEditDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set by the dialog's save callback; non-null means a save went through.
     */
    private var saved: UserProfile? = null
    private lateinit var token: String

    @Before
    fun standIn() {
        StandIn.start()
        StandIn.control("reset")
    }

    @After
    fun seedAgain() {
        StandIn.control("reset")
    }

    /**
     * Reads a route with the current token and returns its user object.
     */
    private fun server(route: String) = runBlocking { profileRequest(server, token, route) }.getJSONObject("user")

    private fun openDialog(username: String, password: String, registry: ActivityResultRegistry? = null) {
        token = runBlocking { login(server, username, password) }
        val profile = runBlocking { fetchUserProfile(server, token) }!!
        compose.setContent {
            // A given registry replaces the activity's, so any picker the dialog launches is
            // answered by it.
            val owner = registry?.let { object : ActivityResultRegistryOwner { override val activityResultRegistry = it } }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides (owner ?: compose.activity)) {
                ProfileEditDialog(profile, ImageLoader(compose.activity), server, token, {}) { saved = it }
            }
        }
        // The full name appearing means the loaded profile is on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(profile.fullName)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun save(until: () -> Boolean = { saved != null }) {
        // onNodeWithText needs exactly one match, which holds only while the crop dialog is
        // closed.
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000, until)
    }

    @Test
    fun changedFieldsAreSavedAndTheServersFieldErrorIsShown() {
        openDialog("alice", "alice123")
        compose.onNodeWithText("Логин").performTextReplacement("bob")
        // bob is another account's login, so the save fails with a field error and the stored
        // login stays alice.
        save { compose.onAllNodes(hasText("Этот логин уже занят")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("alice", server("user/profile").getString("username"))

        compose.onNodeWithText("Логин").performTextReplacement("alice2")
        compose.onNodeWithText("Никнейм").performTextReplacement("Алиса Вторая")
        save()
        assertEquals("Алиса Вторая", saved!!.fullName)
        val user = server("user/profile")
        assertEquals("alice2", user.getString("username"))
        // The email was not touched and keeps its value.
        assertEquals("alice@example.org", user.getString("email"))
    }

    @Test
    fun colourChoicesComeFromTheSettingsAndTheChosenOneIsSaved() {
        openDialog("bob", "bob12345")
        val colors = runBlocking { profileRequest(server, token, "web/settings") }.getJSONObject("variables").getJSONArray("USER_COLORS")
        // Five colours in the settings give five swatches, and no other node on screen carries a
        // selected state.
        assertEquals(5, colors.length())
        for (i in 0 until colors.length()) compose.onNodeWithContentDescription("Цвет ${colors.getString(i)}").assertExists()
        assertEquals(5, compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Цвет #1e88e5").assertIsSelected()
        compose.onNodeWithContentDescription("Цвет #43a047").performClick()
        save()
        assertEquals("#43a047", server("user/profile").getString("color"))
    }

    @Test
    fun aPickedAndCroppedAvatarIsSentWithItsCrop() {
        // The app's FileProvider names the type; the picked file's bytes come straight from the resolver.
        clearFileProviderCache()
        // The file is never written; only its name and authority matter.
        val uri = FileProvider.getUriForFile(compose.activity, "ru.alsator.streams.comment-images", File(compose.activity.cacheDir, "comment-images/avatar.png"))
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Every launch is answered at once with RESULT_OK and the picked URI, so no picker UI
        // runs.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        openDialog("bob", "bob12345", registry)
        compose.onNodeWithContentDescription("Выбрать аватарку").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Обрезка аватарки")).fetchSemanticsNodes().isNotEmpty() }
        // Two Сохранить buttons exist now, and this picks the crop dialog's.
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(hasAnyDescendant(hasText("Обрезка аватарки")))).performClick()
        save()
        val avatar = runBlocking { profileRequest(server, token, "user/profile?public=1") }.getJSONObject("user").getJSONObject("avatar")
        // The crop is the centred square of the 300x200 picture: side min(300, 200) = 200, left
        // (300 - 200) / 2 = 50, top 0.
        assertEquals("""{"left":50,"top":0,"width":200,"height":200}""", avatar.getJSONObject("crop").toString())
        assertNotEquals(null, saved!!.avatarUrl)
    }

    @Test
    fun profileRequestPatchesAndTellsTheServersRefusals() = runBlocking {
        token = login(server, "alice", "alice123")
        val reply = profileRequest(server, token, "user/profile", JSONObject().put("fullname", "Алиса Б."))
        assertEquals("Алиса Б.", reply.getJSONObject("user").getString("fullname"))
        // A refusal surfaces as an IllegalStateException carrying the server's message. fail
        // throws an AssertionError, which is not caught, so an accepted request fails the test.
        fun refusal(token: String, body: JSONObject) = try {
            runBlocking { profileRequest(server, token, "user/profile", body) }
            fail("the server must refuse $body")
        } catch (expected: IllegalStateException) {
            expected.message
        }
        // bob already uses that email.
        assertEquals("Этот Email уже используется", refusal(token, JSONObject().put("email", "bob@example.org")))
        // An unknown token gets the expired-session message.
        assertEquals("Сессия истекла. Войдите в аккаунт заново", refusal("not-a-token", JSONObject().put("fullname", "X")))
    }
}
