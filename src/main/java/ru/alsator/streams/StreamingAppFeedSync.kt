/*
 * Refreshes the head of the home feed when a sync is requested. It waits out any running
 * reconcile, fetches the first page, merges it into the current list and then clears the request.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun syncFeed(
    syncFeedHead: MutableState<Boolean>,
    reconcilingFeed: MutableState<Boolean>,
    token: MutableState<String?>,
    deletedStreamIds: Set<String>,
    streams: MutableState<List<StreamItem>>,
    homeListState: LazyListState,
    selectedTab: MutableState<AppTab>,
    selected: MutableState<StreamItem?>,
    playerCollapsed: MutableState<Boolean>,
    totalStreams: MutableIntState,
) {
    if (!syncFeedHead.value) return
    // Wait until no feed reconcile is running.
    snapshotFlow { reconcilingFeed.value }.first { !it }
    try {
        val page = fetchStreams(server, token.value, 0, STREAMS_PAGE_SIZE)
        val ids = page.rows.mapTo(mutableSetOf()) { it.id }
        // Fresh rows come first, minus deleted ids, then current rows not in the page: page a,b
        // over current b,c,d gives a,b,c,d.
        updateHomeStreams(
            homeListState,
            streams,
            selectedTab,
            selected,
            playerCollapsed,
            page.rows.filter { it.id !in deletedStreamIds } + streams.value.filter { it.id !in ids },
        )
        totalStreams.intValue = page.total
    } catch (e: Exception) {
        // A failed sync keeps the current feed.
    } finally {
        // Cleared in finally, so a failed fetch never leaves the request pending.
        syncFeedHead.value = false
    }
}
