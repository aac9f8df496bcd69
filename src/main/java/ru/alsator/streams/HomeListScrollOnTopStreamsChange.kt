/*
 * Brings the home list to its first item with an animated scroll whenever topStreamsRevision
 * changes, including on first composition.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
private fun HomeListScrollOnTopStreamsChange(homeListState: LazyListState, topStreamsRevision: Int) {
    // A new topStreamsRevision cancels any unfinished scroll and restarts it.
    LaunchedEffect(topStreamsRevision) {
        homeListState.animateScrollToItem(0)
    }
}
