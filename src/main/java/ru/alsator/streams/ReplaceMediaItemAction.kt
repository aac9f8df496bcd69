/*
 * Refreshes the metadata of the selected item while it is the controller's current media item,
 * keeping its old extras and overlaying the new ones. A changed live flag forces a reload at the
 * same position; otherwise the item is swapped in place at index 0.
 */
package ru.alsator.streams

import androidx.media3.session.MediaController

internal fun replaceMediaItemAction(
    activePlayer: MediaController?,
    selected: androidx.compose.runtime.MutableState<StreamItem?>,
) {
    val player = activePlayer ?: return
    val item = selected.value ?: return
    val current = player.currentMediaItem ?: return
    if (current.mediaId != item.id) return
    val refreshedMetadata = item.playbackItem().mediaMetadata
    // Copying the current extras first lets refreshed keys override while other old keys survive.
    val mergedExtras = android.os.Bundle(current.mediaMetadata.extras ?: android.os.Bundle())
        .apply { refreshedMetadata.extras?.let { putAll(it) } }
    val refreshed = current.buildUpon()
        .setMediaMetadata(
            refreshedMetadata.buildUpon()
                .setExtras(mergedExtras)
                .build(),
        )
        .build()
    // Null when the old extras lack a live key, so no reload happens.
    val previousLive = current.mediaMetadata.extras?.takeIf { it.containsKey("live") }?.getBoolean("live")
    if (previousLive != null && previousLive != item.live) {
        // Live flag changed: reload the item, keeping position and play state.
        val position = player.currentPosition.coerceAtLeast(0L)
        val wasPlaying = player.playWhenReady
        player.setMediaItem(refreshed, position)
        player.prepare()
        player.playWhenReady = wasPlaying
    } else {
        player.replaceMediaItem(0, refreshed)
    }
}
