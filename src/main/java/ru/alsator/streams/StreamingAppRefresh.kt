/*
 * Reloads the home feed and reruns the last search if one has been run, both as extensions on the
 * given coroutine scope. The feed call gets the feed state, and the search call gets the search
 * state plus searchHasRun. Both get the same token and deleted stream ids, so they work from one
 * session and one set of deletions.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each holder passes through unchanged to refresh or search, and only token and deletedStreamIds
 * go to both.
 */
internal suspend fun refreshAndSearch(
    scope: CoroutineScope,
    feedGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    token: MutableState<String?>,
    deletedStreamIds: Set<String>,
    homeListState: LazyListState,
    streams: MutableState<List<StreamItem>>,
    selectedTab: MutableState<AppTab>,
    selected: MutableState<StreamItem?>,
    playerCollapsed: MutableState<Boolean>,
    totalStreams: MutableIntState,
    searchHasRun: MutableState<Boolean>,
    searchListState: LazyListState,
    searchLoading: MutableState<Boolean>,
    submittedSearch: MutableState<Triple<String, Boolean, Boolean>?>,
    searchQuery: MutableState<String>,
    searchPhrase: MutableState<Boolean>,
    searchSortDate: MutableState<Boolean>,
    searchJob: MutableState<Job?>,
    searchGeneration: MutableIntState,
    searchStreams: MutableState<List<StreamItem>>,
    searchTotal: MutableIntState,
    expandedSearchIds: MutableState<Set<String>>,
    searchError: MutableState<String?>,
) {
    scope.refresh(
        feedGeneration, loading, refreshing, error, token, deletedStreamIds, homeListState, streams,
        selectedTab, selected, playerCollapsed, totalStreams,
    )
    // With no earlier search there is nothing to rerun, so only the feed refreshes.
    if (searchHasRun.value) {
        scope.search(
            searchListState, searchLoading, submittedSearch,
            searchQuery, searchPhrase, searchSortDate, searchJob, searchGeneration, searchHasRun,
            searchStreams, searchTotal, expandedSearchIds, searchError,
            token, deletedStreamIds,
        )
    }
}
