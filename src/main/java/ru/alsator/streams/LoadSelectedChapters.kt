/*
 * Fills the selected stream's chapter list from the server. Nothing changes when the fetch yields
 * null or the selection is gone.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState

internal suspend fun loadSelectedChapters(
    selected: MutableState<StreamItem?>,
    token: MutableState<String?>
) {
    val target = selected.value ?: return
    val chapters = fetchPlaybackChapters(server, target.id, token.value) ?: return
    // The selection may have changed while the chapters were loading
    if (selected.value?.id != target.id) return
    // Milliseconds are truncated to whole seconds, so 90500 ms is formatted from 90.
    selected.value = selected.value?.copy(
        hasChapters = chapters.isNotEmpty(),
        chapters = chapters.map { chapter ->
            StreamChapter(formatSeconds((chapter.startMs / 1000).toInt()), chapter.title)
        }
    )
}
