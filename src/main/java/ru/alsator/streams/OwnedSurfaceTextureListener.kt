/*
 * Wraps an optional TextureView surface listener and forwards each callback to it only while
 * outputView ownsVideoOutput(player), so a view that does not hold the player never drives the
 * delegate. Texture updates also act as a first-frame signal, setting the shared firstFrame state
 * when the current item's mediaId matches.
 */
package ru.alsator.streams

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

class OwnedSurfaceTextureListener internal constructor(
    private val outputView: PlayerView,
    private val player: Player,
    private val delegate: TextureView.SurfaceTextureListener?,
    private val mediaId: String,
    private val firstFrame: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (outputView.ownsVideoOutput(player)) delegate?.onSurfaceTextureAvailable(surface, width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (outputView.ownsVideoOutput(player)) delegate?.onSurfaceTextureSizeChanged(surface, width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returns true when not owning or when delegate is null, letting the texture be released;
        // otherwise the delegate decides.
        return !outputView.ownsVideoOutput(player) || (delegate?.onSurfaceTextureDestroyed(surface) ?: true)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (outputView.ownsVideoOutput(player)) delegate?.onSurfaceTextureUpdated(surface)
        // Ownership is checked separately here, so the flag is set even when delegate is null.
        if (outputView.ownsVideoOutput(player) && player.currentMediaItem?.mediaId == mediaId) {
            firstFrame.value = true
        }
    }
}
