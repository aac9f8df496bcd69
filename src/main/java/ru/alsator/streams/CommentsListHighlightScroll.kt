package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun scrollToHighlightedComment(
    listState: LazyListState,
    leadingItemCount: Int,
    id: Long,
    latestComments: State<List<StreamComment>>,
    pinnedHeader: Boolean,
    highlightedComment: MutableState<Long?>,
    highlightGeneration: MutableIntState
) {
    // The position is within the comments only; an id that is not in the list is ignored and
    // nothing scrolls or highlights.
    val index = latestComments.value.indexOfFirst { it.id == id }
    if (index < 0) return
    val layout = listState.layoutInfo
    val bottom = layout.viewportEndOffset - layout.afterContentPadding
    val rowVisible = layout.visibleItemsInfo.firstOrNull { visible -> visible.key == "comment-$id" }
    val header = layout.visibleItemsInfo.firstOrNull { visible ->
        (visible.key == "comments-header" && pinnedHeader) ||
            visible.key == "stream-summary"
    }
    // With no header visible, the usable top edge is the viewport start.
    val headerBottom = if (header != null) header.offset + header.size else layout.viewportStartOffset
    val alignTop = maxOf(layout.viewportStartOffset, headerBottom)
    // Scroll only when the row is off screen or hidden under the header.
    val needsScroll = rowVisible == null ||
        rowVisible.offset >= bottom ||
        rowVisible.offset + rowVisible.size <= alignTop
    if (needsScroll) {
        // The comments header follows the leading items, and one index more is the row after the
        // target: its top at the bottom edge brings the target's bottom there, in view.
        listState.animateScrollToItem(leadingItemCount + index + 2, scrollOffset = -bottom)
    }
    // Check again after the suspending scroll, because the list may have changed while the
    // animation ran.
    if (latestComments.value.any { it.id == id }) {
        highlightedComment.value = id
        // Bumping the generation restarts the highlight even when the same id is already
        // highlighted.
        highlightGeneration.intValue += 1
    }
}
