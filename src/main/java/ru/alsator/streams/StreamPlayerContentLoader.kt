/*
 * Loads preview frames and the subtitle flag concurrently in the caller's scope, reusing values
 * the given states already hold.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadStreamExtras(
    baseUrl: String,
    mediaId: String,
    token: String?,
    previews: MutableState<List<PreviewFrame>>,
    hasSubtitles: MutableState<Boolean>
) {
    val imagesDeferred = async {
        // Fetches only when the previews list is empty.
        previews.value.takeIf { it.isNotEmpty() } ?: fetchPreviewFrames(baseUrl, mediaId, token)
    }
    val captionsDeferred = async {
        // Once true, the flag stays true and no new request is made.
        hasSubtitles.value || hasPlaybackSubtitles(baseUrl, mediaId, token)
    }

    // An exception from either async block is rethrown by its await.
    previews.value = imagesDeferred.await()
    hasSubtitles.value = captionsDeferred.await()
}
