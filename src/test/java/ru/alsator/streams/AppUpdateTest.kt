/*
 * Exercises the app-update flow with the real pieces composed on a plain ComponentActivity.
 * startApp runs the update check once, shows the sheet while show is true and an update is held,
 * and registers the download-complete receiver for as long as the content lives. The shared states
 * checking, update and show are passed to both the check and the sheet, and tests assert on them
 * directly. The DownloadManager part is played through Robolectric shadows: finishDownload reads
 * the id the app stored, sets the request's status, broadcasts completion and drains the main
 * looper so the receiver has run before any assertion.
 */
package ru.alsator.streams

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.ContextCompat
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The update job: check on start, the sheet, DownloadManager, and the completion receiver. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppUpdateTest {
    /**
     * A bare ComponentActivity is used, so only the update pieces given to setContent run, not
     * MainActivity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val checking = mutableStateOf(false)
    private val update = mutableStateOf<AppVersionInfo?>(null)
    private val show = mutableStateOf(false)
    private val activity get() = compose.activity
    /**
     * The update code keeps the pending download id in this preferences file under
     * "app_update_download_id". -1 means none is pending.
     */
    private val prefs get() = activity.getSharedPreferences("streaming", Context.MODE_PRIVATE)
    private val downloads get() = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Before
    fun standIn() = StandIn.start()

    @After
    fun republish() {
        // Resets StandIn after each test, so data swapped in by control("apps", ...) does not leak
        // into the next test.
        StandIn.control("reset")
    }

    /** What the app's start does: a check, the sheet while an update is offered, the completion receiver. */
    private fun startApp() {
        compose.setContent {
            val scope = rememberCoroutineScope()
            // LaunchedEffect(Unit) runs the check once when the content first composes. The action
            // is built first and then invoked with ().
            LaunchedEffect(Unit) { StreamingAppCheckUpdateAction(scope, checking, activity, update, show)() }
            DisposableEffect(Unit) {
                val receiver = DownloadCompleteReceiver(prefs, downloads, activity)
                // The receiver is registered as not exported. It is unregistered in onDispose, so
                // it does not outlive the test's content.
                ContextCompat.registerReceiver(activity, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED)
                onDispose { activity.unregisterReceiver(receiver) }
            }
            // The sheet is composed only while an update is held and show is true. Clicking
            // download sets show to false, which removes the sheet.
            update.value?.takeIf { show.value }?.let { StreamingAppModalSheetContent(it, activity, scope, downloads, prefs, show)() }
        }
        // Waits for the sheet to offer version 1.33, which StandIn's reset data provides. Every
        // test that calls startApp depends on that.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Версия 1.33")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The download manager's part: the download ends with the given status and says so. */
    private fun finishDownload(status: Int) {
        val id = prefs.getLong("app_update_download_id", -1L)
        // Robolectric's download manager only records the request. Its status is set here so the
        // receiver reads this outcome when it queries the id.
        shadowOf(shadowOf(downloads).getRequest(id)).status = status
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Drains the main looper so the broadcast is delivered and the receiver's work is done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNewerVersionIsOfferedAndItsDownloadOpensTheInstaller() {
        // With the install right granted, the download button enqueues a download instead of
        // opening settings.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        startApp()
        compose.onNodeWithText("Главы и превью на таймлайне", substring = true).assertExists()
        compose.onNodeWithText("Скачать").performClick()
        assertFalse(show.value)
        val id = prefs.getLong("app_update_download_id", -1L)
        // The request points at StandIn's endpoint for the latest app build.
        assertEquals("$server/api/web/apps/latest/download", shadowOf(shadowOf(downloads).getRequest(id)).uri.toString())

        finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        // nextStartedActivity removes the intent it returns, so each started activity is checked
        // once.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(downloads.getUriForDownloadedFile(id), installer.data)
        // After a successful download, the receiver clears the stored id.
        assertEquals(-1L, prefs.getLong("app_update_download_id", -1L))
    }

    @Test
    fun aDownloadNeedsTheInstallRightAndAFailedOneSaysSo() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        startApp()
        compose.onNodeWithText("Скачать").performClick()
        // Without the install right, the click opens the unknown-sources settings screen and
        // enqueues nothing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, shadowOf(downloads).requestCount)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Sets show back to true so the sheet is composed again for the second attempt.
        show.value = true
        compose.onNodeWithText("Скачать").performClick()
        finishDownload(DownloadManager.STATUS_FAILED)
        assertEquals("Не удалось скачать обновление", ShadowToast.getTextOfLatestToast())
        // null means that no installer was started after the failed download.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aManualCheckSaysUpToDateOrThatItCouldNotCheck() {
        // coroutineScope waits for every coroutine started in its block, so the latest toast is
        // read only after the manual check has finished.
        fun check(): String? = runBlocking {
            coroutineScope { checkAppUpdate(activity, checking, update, show, manual = true) }
            ShadowToast.getTextOfLatestToast()
        }
        // A latest row of 1.32 is not newer than the installed build, while the default 1.33 is,
        // so this check reports up to date and clears nothing into update or show.
        StandIn.control("apps", """{"rows":[{"id":1,"version":"1.32","changelog":"—"}]}""")
        assertEquals("Установлена актуальная версия", check())
        assertNull(update.value)
        assertFalse(show.value)
        // An empty list of rows gives the could-not-check message rather than up to date.
        StandIn.control("apps", """{"rows":[]}""")
        assertEquals("Не удалось проверить обновления", check())
    }
}
