package ru.alsator.streams

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import coil.ImageLoader
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Профиль tab as the shell joins it: login form or account, over the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val prefs: SharedPreferences
        get() = compose.activity.getSharedPreferences("streaming", Context.MODE_PRIVATE)

    @Before
    fun standIn() {
        StandIn.start()
        StandIn.control("reset")
    }

    @After
    fun seedAgain() {
        StandIn.control("reset")
    }

    @Composable
    private fun ProfileTab() {
        val scope = rememberCoroutineScope()
        val token = remember { mutableStateOf(prefs.getString("token", null)) }
        val username = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val loginError = remember { mutableStateOf<String?>(null) }
        val loginBusy = remember { mutableStateOf(false) }
        val profile = remember { mutableStateOf<UserProfile?>(null) }
        val refreshing = remember { mutableStateOf(false) }
        val refreshError = remember { mutableStateOf<String?>(null) }
        val reload = remember { mutableIntStateOf(0) }
        LaunchedEffect(token.value, reload.intValue) { refreshProfile(token, refreshing, refreshError, profile) }
        if (token.value.isNullOrBlank()) {
            GuestProfileScreen(username.value, { username.value = it }, password.value, { password.value = it }, loginError.value, loginBusy.value, onLogin = {
                loginBusy.value = true
                scope.launch { performLogin(null, prefs, username, password, token, loginError, loginBusy) }
            })
        } else {
            AccountProfileScreen(profile.value, ImageLoader(LocalContext.current), server, onLogout = {
                prefs.logout()
                token.value = defaultToken
                profile.value = null
            }, refreshing.value, refreshError.value, onRefresh = { reload.intValue++ })
        }
    }

    private fun showTab() = compose.setContent { AlsatorTheme { ProfileTab() } }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(username: String, password: String) {
        compose.onNodeWithText("Логин").performTextReplacement(username)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun loginKeepsTheTokenAcrossActivitiesUntilLogout() {
        showTab()
        logIn("  alice ", "alice123")
        waitForText("@alice")
        compose.onNodeWithText("Алиса").assertExists()
        compose.onNodeWithText("Вы — зритель").assertExists()
        val token = prefs.getString("token", null)!!
        assertEquals("alice", runBlocking { fetchUserProfile(server, token) }!!.username)

        compose.activityRule.scenario.recreate()
        compose.activity.setContent { AlsatorTheme { ProfileTab() } }
        waitForText("@alice")

        compose.onNodeWithText("Выйти").performClick()
        compose.onNodeWithText("Войти").assertExists()
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun refusedLoginsSayWhyAndEmptyFieldsCannotBeSent() {
        showTab()
        logIn("alice", "wrong-password")
        waitForText("Неверный логин или пароль")
        logIn("blocked", "blocked123")
        waitForText("Аккаунт заблокирован или не активирован")
        assertNull(prefs.getString("token", null))
        compose.onNodeWithText("Логин").performTextReplacement("   ")
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNodeWithText("Логин").performTextReplacement("alice")
        compose.onNodeWithText("Пароль").performTextReplacement("")
        compose.onNodeWithText("Войти").assertIsNotEnabled()
    }

    @Test
    fun accountShowsTheServersProfileAndPullToRefreshReloadsIt() {
        val token = runBlocking { login(server, "bob", "bob12345") }
        prefs.edit().putString("token", token).commit()
        showTab()
        waitForText("@bob")
        compose.onNodeWithText("Боб").assertExists()
        compose.onNodeWithText("Вы — донатер!").assertExists()
        runBlocking { profileRequest(server, token, "user/profile", JSONObject().put("fullname", "Боб Второй")) }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Боб Второй")
    }

    @Test
    fun supportAndDonateButtonsOpenTheDonatePage() {
        val showDonate = mutableStateOf(true)
        compose.setContent {
            Column {
                DonateButton(compose.activity, showDonate)()
                DonateDismissButton(showDonate)()
                SupportAlsatorButton(server)
            }
        }
        compose.onNodeWithText("Поддержать").performClick()
        assertEquals(false, showDonate.value)
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("$server/donate", page.dataString)
        showDonate.value = true
        compose.onNodeWithText("Позже").performClick()
        assertEquals(false, showDonate.value)
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        compose.onNodeWithText("Поддержать Жмича").performClick()
        assertEquals("$server/donate", shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
