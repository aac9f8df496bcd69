/*
 * Cleans up after a player-bound Compose effect. It removes the screen listener and drops the
 * keep-awake request. If this player is still the picture-in-picture one, it also clears that
 * player and refreshes the PiP params. The identity check keeps a player set later from being
 * cleared.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class PlayerDisposable(
    private val activePlayer: MediaController?,
    private val screenListener: Player.Listener,
    private val activity: MainActivity,
    private val keepScreenAwake: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        activePlayer?.removeListener(screenListener)
        keepScreenAwake(false)
        if (activity.playerForPictureInPicture === activePlayer) {
            activity.playerForPictureInPicture = null
            activity.updatePictureInPictureParams(false)
        }
    }
}
