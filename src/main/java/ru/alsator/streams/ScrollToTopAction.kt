/*
 * When invoked from a coroutine, jumps the list to its first item at once, with no animation.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToTopAction(private val listState: LazyListState) {
    suspend operator fun invoke() {
        listState.scrollToItem(0)
    }
}
