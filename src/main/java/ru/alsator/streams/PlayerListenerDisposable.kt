/*
 * Detaches a listener from a player when a Compose disposable effect ends, by removing it in
 * dispose.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class PlayerListenerDisposable(
    private val player: Player,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
