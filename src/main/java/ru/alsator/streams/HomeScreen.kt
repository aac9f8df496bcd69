/*
 * Renders a paged list of streams in one of three states: a centred spinner while the first page
 * loads, a full-screen retry prompt when that load fails, and otherwise a pull-to-refresh list of
 * StreamCard items. All data and callbacks come from the caller, and the screen itself holds only
 * the pull gesture state. An effect keyed on the list state watches scrolling and calls onLoadMore
 * when the user nears the end. It does this only while nothing is loading, no error is set and
 * fewer than total items are present.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader

@Composable
fun HomeScreen(
    streams: List<StreamItem>,
    listState: LazyListState,
    total: Int,
    loading: Boolean,
    refreshing: Boolean,
    error: String?,
    baseUrl: String,
    token: String?,
    imageLoader: ImageLoader,
    showStreamAuthor: Boolean,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onStreamClick: (StreamItem) -> Unit,
) {
    // The effect below restarts only when listState changes, so it reads these wrappers to see the
    // latest arguments instead of the values captured when it first started.
    val currentStreams by rememberUpdatedState(streams)
    val currentTotal by rememberUpdatedState(total)
    val currentLoading by rememberUpdatedState(loading)
    val currentError by rememberUpdatedState(error)
    val requestMore by rememberUpdatedState(onLoadMore)

    when {
        // The full-screen spinner appears only while the list is empty; once items exist, further
        // loading shows as a footer row instead.
        loading && streams.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingSpinner(size = 40.dp)
        }
        // An error replaces the whole screen only when nothing is loaded; with items present it
        // becomes a footer retry button.
        error != null && streams.isEmpty() -> Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Не удалось подключиться", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(error, color = muted)
            Spacer(Modifier.height(18.dp))
            Button(onClick = { onRetry() }) { Text("Повторить") }
        }
        else -> {
            LaunchedEffect(listState) {
                snapshotFlow {
                    // With no visible items, such as an empty list, the index falls back to 0.
                    val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    // snapshotFlow emits only when this triple differs from the previous one, so
                    // scrolling that keeps the same last index triggers no check.
                    Triple(lastIndex, currentStreams.size, currentLoading to (currentError != null))
                }.collect { (lastIndex, size, flags) ->
                    val (isLoading, hasError) = flags
                    // Request the next page once the last visible item is within three of the end.
                    val threshold = (size - 3).coerceAtLeast(0)
                    // The loading flag blocks duplicate requests while a page is in flight, and
                    // size < total stops paging once everything has arrived.
                    if (!isLoading && !hasError && size < currentTotal && lastIndex >= threshold) {
                        requestMore()
                    }
                }
            }

            val pullState = rememberPullToRefreshState()
            // The 64 dp pull distance is converted to pixels for the current density.
            val pullTravel = with(LocalDensity.current) { 64.dp.toPx() }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { onRefresh() },
                modifier = Modifier.fillMaxSize(),
                state = pullState,
                indicator = {
                    AnimatedVisibility(
                        visible = refreshing || pullState.distanceFraction > 0f,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        LoadingSpinner(size = 24.dp)
                    }
                },
            ) {
                LazyColumn(
                    modifier = Modifier.graphicsLayer {
                        // The list follows the finger: a pull fraction of 1.0 shifts it 64 dp, and
                        // the clamp caps the shift at 96 dp.
                        translationY = pullTravel * pullState.distanceFraction.coerceIn(0f, 1.5f)
                    },
                    state = listState,
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps item identity stable as pages are appended, and ids must
                    // be unique because LazyColumn rejects duplicate keys.
                    items(streams, key = { it.id }, contentType = { "stream-card" }) { item ->
                        StreamCard(
                            stream = item,
                            baseUrl = baseUrl,
                            token = token,
                            imageLoader = imageLoader,
                            showAvatar = showStreamAuthor,
                            onClick = { onStreamClick(item) },
                        )
                    }
                    // This footer spinner covers paging only, because a pull refresh already shows
                    // the top indicator.
                    if (loading && !refreshing) {
                        item {
                            Row(Modifier.fillMaxSize().padding(vertical = 22.dp), horizontalArrangement = Arrangement.Center) {
                                LoadingSpinner(size = 24.dp)
                            }
                        }
                    }
                    if (error != null) {
                        item {
                            // The footer retry calls onLoadMore directly, because the scroll
                            // watcher skips requests while an error is set.
                            TextButton(onClick = { onLoadMore() }, modifier = Modifier.padding(12.dp)) {
                                Text("Повторить", color = primary)
                            }
                        }
                    }
                }
            }
        }
    }
}
