/*
 * Reconnects the UI to a session already playing in the media controller, restoring the selected
 * stream and expanding the player.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

internal class StreamingAppRestorePlaybackAction(
    private val activePlayer: MediaController?,
    private val selected: MutableState<StreamItem?>,
    private val playerCollapsed: MutableState<Boolean>,
    private val playbackAttached: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val controller = activePlayer ?: return
        controller.currentMediaItem?.let { item ->
            selected.value = item.mediaMetadata.extras?.getString("stream_snapshot")?.let(::restorePlaybackStream)
            playerCollapsed.value = false
        }
        playbackAttached.value = true
    }
}
