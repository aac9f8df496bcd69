/*
 * Runs the whole app through AppHost and checks the profile tab against the StandIn server:
 * logging in and out, refused logins, and the account view. The login token lives in the streaming
 * preferences under token. Tests seed or read it there to see what the app keeps across activity
 * recreation. StandIn is reset before and after each test, and the host is closed first.
 */
package ru.alsator.streams

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Профиль tab of the running app: login form or account, over the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTabTest {
    /**
     * The rule launches no activity; AppHost starts the app and the rule finds its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null when a test fails before creating a host, so teardown then skips closing.
     */
    private var host: AppHost? = null

    private val prefs: SharedPreferences
        get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("streaming", Context.MODE_PRIVATE)

    @Before
    fun standIn() {
        StandIn.start()
        StandIn.control("reset")
    }

    @After
    fun seedAgain() {
        host?.close()
        StandIn.control("reset")
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openProfileTab() {
        waitForText("Профиль")
        // Requiring a selected-state key picks the navigation item rather than other text reading
        // Профиль.
        compose.onNode(hasText("Профиль") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
    }

    private fun logIn(username: String, password: String) {
        compose.onNodeWithText("Логин").performTextReplacement(username)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun loginKeepsTheTokenAcrossActivitiesUntilLogout() {
        host = AppHost()
        openProfileTab()
        // The padded login still logs in as alice, so the field is trimmed before sending.
        logIn("  alice ", "alice123")
        waitForText("@alice")
        compose.onNodeWithText("Алиса").assertExists()
        val token = prefs.getString("token", null)!!
        // The stored token is a live session for alice.
        assertEquals("alice", runBlocking { fetchUserProfile(server, token) }!!.username)

        // The new activity reads the token back and opens logged in.
        host!!.app.recreate()
        openProfileTab()
        waitForText("@alice")

        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        waitForText("Войти")
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun refusedLoginsSayWhyAndEmptyFieldsCannotBeSent() {
        host = AppHost()
        openProfileTab()
        logIn("alice", "wrong-password")
        waitForText("Неверный логин или пароль")
        logIn("blocked", "blocked123")
        waitForText("Аккаунт заблокирован или не активирован")
        // Neither refusal stored a token.
        assertNull(prefs.getString("token", null))
        // A login of only spaces counts as empty.
        compose.onNodeWithText("Логин").performTextReplacement("   ")
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNodeWithText("Логин").performTextReplacement("alice")
        compose.onNodeWithText("Пароль").performTextReplacement("")
        compose.onNodeWithText("Войти").assertIsNotEnabled()
    }

    @Test
    fun accountShowsTheServersProfileRefreshesAndOpensSupport() {
        val token = runBlocking { login(server, "bob", "bob12345") }
        // commit writes synchronously, so the app already finds the token when it starts.
        prefs.edit().putString("token", token).commit()
        host = AppHost()
        openProfileTab()
        waitForText("@bob")
        compose.onNodeWithText("Боб").assertExists()
        compose.onNodeWithText("Вы — донатер!").assertExists()
        // The name changes only on the server, and the screen shows it after the pull-down
        // refresh.
        runBlocking { profileRequest(server, token, "user/profile", JSONObject().put("fullname", "Боб Второй")) }
        // A swipe down on the first scrollable node triggers the refresh.
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        waitForText("Боб Второй")
        compose.onNodeWithText("Поддержать Жмича").performScrollTo().performClick()
        // Robolectric records the activity the button started, so its intent can be checked.
        val page = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("$server/donate", page.dataString)
    }
}
