/*
 * Smoothly animates the given list back to its first item.
 */
package ru.alsator.streams

internal suspend fun scrollToStart(pageScrollState: androidx.compose.foundation.lazy.LazyListState) {
    pageScrollState.animateScrollToItem(0)
}
