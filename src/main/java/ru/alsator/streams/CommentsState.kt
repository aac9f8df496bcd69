package ru.alsator.streams

/** State of a comment list: loaded rows, paging and status flags, plus refresh and retry callbacks. */
data class CommentsState(
    val rows: List<StreamComment>,
    val total: Int,
    val loading: Boolean,
    val failed: Boolean,
    val refreshing: Boolean,
    val hasMore: Boolean,
    val onRefresh: () -> Unit,
    val onRetry: () -> Unit,
)
