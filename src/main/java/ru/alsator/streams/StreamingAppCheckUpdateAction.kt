package ru.alsator.streams

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the update-check state so callers can run checkAppUpdate without passing arguments.
 */
internal class StreamingAppCheckUpdateAction(
    private val scope: CoroutineScope,
    private val checkingAppUpdate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val availableAppUpdate: MutableState<AppVersionInfo?>,
    private val showAppUpdate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        checkAppUpdate(
            scope,
            checkingAppUpdate,
            activity,
            availableAppUpdate,
            showAppUpdate,
        )
    }
}
