/*
 * Runs a background check for a newer app version and publishes the result through Compose state
 * shared with the UI: a busy flag, the found update and whether its dialog is shown. The action
 * class leaves out the manual flag, so its invoke never shows a toast and returns once the check
 * is launched, not when it ends.
 */
package ru.alsator.streams

import android.app.Activity
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StreamingAppCheckUpdateAction(
    private val scope: CoroutineScope,
    private val checkingAppUpdate: MutableState<Boolean>,
    private val activity: Activity,
    private val availableAppUpdate: MutableState<AppVersionInfo?>,
    private val showAppUpdate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        scope.checkAppUpdate(
            activity,
            checkingAppUpdate,
            availableAppUpdate,
            showAppUpdate,
        )
    }
}

/**
 * Asks the server for the latest version and offers it when it is newer than this one (BuildConfig.VERSION_NAME). A
 * manual check also says when there is nothing newer or the check failed.
 */
internal fun CoroutineScope.checkAppUpdate(
    activity: Activity,
    checkingState: MutableState<Boolean>,
    updateState: MutableState<AppVersionInfo?>,
    showDialogState: MutableState<Boolean>,
    manual: Boolean = false,
) {
    var checkingAppUpdate by checkingState
    var availableAppUpdate by updateState
    var showAppUpdate by showDialogState
    // While a check is in flight, further calls return at once; the flag is cleared only at the
    // end of the launched coroutine.
    if (checkingAppUpdate) return
    checkingAppUpdate = true
    launch {
        val latest = runCatching { fetchLatestAppVersion(server) }.getOrNull()
        // Only a strictly greater version code keeps the result; an equal or older version, or a
        // failed fetch, leaves null.
        availableAppUpdate = latest?.takeIf { versionCodeFromName(it.version) > versionCodeFromName(BuildConfig.VERSION_NAME) }
        showAppUpdate = availableAppUpdate != null
        if (manual && availableAppUpdate == null) {
            Toast.makeText(
                activity,
                if (latest == null) "Не удалось проверить обновления" else "Установлена актуальная версия",
                Toast.LENGTH_SHORT,
            ).show()
        }
        checkingAppUpdate = false
    }
}
