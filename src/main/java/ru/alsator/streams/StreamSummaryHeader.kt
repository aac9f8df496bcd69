package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.StreamSummaryHeader(
    stream: StreamItem,
    showSummary: Boolean,
    scope: CoroutineScope,
    pageScrollState: LazyListState,
) {
    // animateScrollToItem is suspending, so a tap launches it in the given scope instead of
    // calling it from the click callback.
    StreamSummaryBar(
        item = stream,
        visible = showSummary,
        onClick = { scope.launch { scrollToStart(pageScrollState) } },
    )
}
