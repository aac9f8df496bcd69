/*
 * Animates the home list back to its first item each time the caller hands in a new
 * listRefreshToken.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
private fun HomeListScrollOnRefresh(homeListState: LazyListState, listRefreshToken: Int) {
    // Runs on first composition and again whenever listRefreshToken changes.
    LaunchedEffect(listRefreshToken) {
        homeListState.animateScrollToItem(0)
    }
}
