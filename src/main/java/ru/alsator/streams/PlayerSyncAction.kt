/*
 * Syncs a media controller with the selected stream item and a pending (id, seconds) playback
 * request kept in Compose state. Without a controller or attached playback it does nothing, and
 * with no selection or an unstarted one it stops and clears the player. A request matching the
 * selection is applied and then consumed; otherwise a newly selected item loads from saved watch
 * history.
 */
package ru.alsator.streams

import androidx.media3.session.MediaController

internal fun playerSyncAction(
    activePlayer: MediaController?,
    playbackAttached: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<StreamItem?>,
    requestedPlayback: androidx.compose.runtime.MutableState<Pair<String, Long>?>,
    playerCollapsed: androidx.compose.runtime.MutableState<Boolean>,
    token: androidx.compose.runtime.MutableState<String?>,
) {
    val player = activePlayer ?: return
    if (!playbackAttached.value) return
    val item = selected.value ?: run {
        player.stop()
        player.clearMediaItems()
        return
    }
    // Also clears the request, the selection and the collapsed flag, so later calls take the
    // no-selection path.
    if (!item.started) {
        player.stop()
        player.clearMediaItems()
        requestedPlayback.value = null
        selected.value = null
        playerCollapsed.value = false
        return
    }
    val request = requestedPlayback.value
    if (request?.first == item.id) {
        // Clamps to at least zero and, when the duration is known, to at most the duration; for
        // example, 900 with a duration of 600 gives 600.
        val requestedSeconds = request.second.coerceAtLeast(0L).let {
            if (item.durationSeconds > 0) it.coerceAtMost(item.durationSeconds.toLong()) else it
        }
        val sameItem = player.currentMediaItem?.mediaId == item.id
        if (sameItem) {
            player.seekTo(requestedSeconds * 1_000L)
        } else {
            player.setMediaItem(item.playbackItem(), requestedSeconds * 1_000L)
            player.prepare()
        }
        player.play()
        // Clearing the request keeps later calls from seeking again.
        requestedPlayback.value = null
    } else if (player.currentMediaItem?.mediaId == item.id) {
        // The selected item is already loaded; nothing to do.
    } else {
        // Resume non-live items from the latest saved watch position, if any.
        val savedSeconds = if (item.live) {
            null
        } else {
            WatchHistory.latest(
                token.value,
                item.id,
                item.watchTimeSeconds,
                item.watchUpdatedAt,
            )?.seconds?.coerceAtLeast(0L)?.let {
                if (item.durationSeconds > 0) it.coerceAtMost(item.durationSeconds.toLong()) else it
            }
        }
        if (savedSeconds != null) {
            player.setMediaItem(item.playbackItem(), savedSeconds * 1_000L)
        } else {
            player.setMediaItem(item.playbackItem())
        }
        player.prepare()
        player.play()
    }
}
