/*
 * Refetches the home feed after a reconnect and swaps it in while keeping the user's scroll spot.
 * It waits until no load or head sync is running, then claims a new feed generation and pages
 * through fetchStreams. It then applies reconnect updates, drops deleted ids and scrolls back to
 * the anchor stream in live-first order. If the generation changes meanwhile, this run's result is
 * discarded.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal suspend fun reconcileFeed(
    reconnectUpdates: MutableMap<String, JSONObject>,
    homeListState: LazyListState,
    homeStreams: List<StreamItem>,
    reconnectGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    syncFeedHead: MutableState<Boolean>,
    feedGeneration: MutableIntState,
    reconcilingFeed: MutableState<Boolean>,
    streams: MutableState<List<StreamItem>>,
    totalStreams: MutableIntState,
    token: MutableState<String?>,
    deletedStreamIds: Set<String>,
    error: MutableState<String?>,
) {
    // Zero means no reconnect has happened yet, so there is nothing to reconcile.
    if (reconnectGeneration.intValue == 0) {
        return
    }
    // Suspends until both loading and syncFeedHead are false.
    snapshotFlow {
        loading.value ||
            syncFeedHead.value
    }.first { !it }
    // Any later bump marks this run as stale. The checks below then skip the swap and leave
    // loading to the newer owner.
    feedGeneration.intValue++
    val generation = feedGeneration.intValue
    reconcilingFeed.value = true
    loading.value = true
    reconnectUpdates.clear()
    // This fetches one page beyond what is held. For example, 45 held streams and a
    // STREAMS_PAGE_SIZE of 20 give a target of 65.
    val target = maxOf(
        streams.value.size,
        STREAMS_PAGE_SIZE,
    ) + STREAMS_PAGE_SIZE
    val loaded = mutableListOf<StreamItem>()
    var total = totalStreams.intValue
    try {
        // Offset is the count loaded so far. The loop stops on an empty page, at the target, or at
        // the server's total.
        do {
            val page = fetchStreams(
                baseUrl = server,
                token = token.value,
                offset = loaded.size,
                limit = STREAMS_PAGE_SIZE,
            )
            total = page.total
            loaded += page.rows
        } while (page.rows.isNotEmpty() && loaded.size < target && loaded.size < total)
        if (generation == feedGeneration.intValue) {
            val oldIndex = homeListState.firstVisibleItemIndex
            val oldOffset = homeListState.firstVisibleItemScrollOffset
            // The anchor comes from the list as currently shown, so it can be found again after
            // re-sorting.
            val anchorId = homeStreams.getOrNull(oldIndex)?.id
            val wasTop = oldIndex == 0 && oldOffset == 0
            val merged = loaded
                .distinctBy { it.id }
                .filterNot { it.id in deletedStreamIds }
                .map { stream ->
                    val update = reconnectUpdates[stream.id]
                    // The map was cleared at the start, so only updates that arrived during the
                    // fetch apply. A null merge keeps the fetched row.
                    if (update == null) stream else mergeStreamUpdate(stream, update) ?: stream
                }
            streams.value = merged
            totalStreams.intValue = total
            error.value = null
            val sorted = merged.sortedWith(LiveFirstComparator())
            // At the very top the list stays at the top. Otherwise it goes to the anchor's new
            // index. If the anchor is gone, it goes to the old index clamped to the last row, so
            // old index 30 with 12 rows gives 11.
            val targetIndex = if (wasTop) {
                0
            } else {
                sorted.indexOfFirst { it.id == anchorId }
                    .takeIf { it >= 0 }
                    ?: oldIndex.coerceAtMost((sorted.size - 1).coerceAtLeast(0))
            }
            homeListState.requestScrollToItem(
                targetIndex,
                if (wasTop) 0 else oldOffset,
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Keep the cached feed visible if the refresh fails.
    } finally {
        // These are reset on every outcome. loading is only released if no newer generation has
        // taken it.
        reconcilingFeed.value = false
        reconnectUpdates.clear()
        if (generation == feedGeneration.intValue) loading.value = false
    }
}
