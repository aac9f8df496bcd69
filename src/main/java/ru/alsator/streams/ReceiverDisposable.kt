/*
 * Unregisters the broadcast receiver from the activity when the Compose effect that registered it
 * is disposed.
 */
package ru.alsator.streams

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val activity: MainActivity,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.unregisterReceiver(receiver)
    }
}
