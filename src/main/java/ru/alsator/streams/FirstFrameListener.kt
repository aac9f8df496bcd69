/*
 * Player listener that sets the shared firstFrame state to true once a first frame renders for
 * this view's media item.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

class FirstFrameListener internal constructor(
    private val outputView: PlayerView,
    private val player: Player,
    private val mediaId: String,
    private val firstFrame: MutableState<Boolean>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // A null current item never matches, so the flag stays unchanged.
        if (outputView.ownsVideoOutput(player) && player.currentMediaItem?.mediaId == mediaId) {
            firstFrame.value = true
        }
    }
}
