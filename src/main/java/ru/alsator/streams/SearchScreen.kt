/*
 * Lays out the search page as a column: the query field, two filter chips, then one of four bodies
 * chosen from loading, error, hasRun and the stream count. All state lives with the caller, which
 * gets every edit, toggle and tap through callbacks. Paging is driven from here. A derived flag
 * watches whether the list's last item is visible, and an effect asks for more when the caller's
 * totals allow it.
 */
package ru.alsator.streams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader

/**
 * The search page: the query with its phrase and date toggles, then the found streams. A card opens
 * its stream as the home feed does (onOpenAuthor), a matched chapter opens it at the chapter's time
 * in seconds (onOpenStream). The next page loads when the list's end shows.
 */
@Composable
internal fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    phraseSearch: Boolean,
    onPhraseSearchChange: (Boolean) -> Unit,
    sortDate: Boolean,
    onSortByDateChange: (Boolean) -> Unit,
    listState: LazyListState,
    expandedStreamIds: Set<String>,
    onToggleStreamBody: (String) -> Unit,
    onOpenStream: (StreamItem, Int) -> Unit,
    streams: List<StreamItem>,
    totalStreams: Int,
    hasRun: Boolean,
    loading: Boolean,
    error: String?,
    server: String,
    token: String?,
    imageLoader: ImageLoader,
    onLoadMore: () -> Unit,
    onOpenAuthor: (StreamItem) -> Unit,
    onRetry: () -> Unit,
) {
    // Read through updated state so the paging effect always calls the newest onLoadMore without
    // restarting when the lambda changes.
    val requestMore by rememberUpdatedState(onLoadMore)
    val atEnd by remember(listState) {
        // Footer items count toward totalItemsCount, so with 10 streams and a spinner the flag
        // turns true only when index 10 shows. An empty list compares null against -1, which is
        // false.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
    }
    LaunchedEffect(atEnd, streams.size, loading, error) {
        // Re-checked whenever visibility, count, loading or error changes. With 20 of 57 loaded,
        // the end visible, no load running and no error, one page is requested. After it lands the
        // size changes and the check runs again. While error is set, nothing more is requested
        // automatically.
        if (atEnd && streams.isNotEmpty() && streams.size < totalStreams && !loading && error == null) requestMore()
    }
    Column(Modifier.fillMaxSize()) {
        // Typing only updates the query; a search starts from the keyboard's search action or from
        // the trailing icon.
        CompactTextField(
            value = query,
            onValueChange = onQueryChange,
            placeholder = "Поиск трансляций",
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            trailingIcon = {
                IconButton(onClick = onSearch) { SmallFaIcon(R.drawable.ic_fa_magnifying_glass, muted, 16.dp) }
            },
        )
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip passes the flipped value back, and the caller owns the toggles.
            FilterChip(phraseSearch, { onPhraseSearchChange(!phraseSearch) }, { Text("Точная фраза") })
            FilterChip(
                sortDate, { onSortByDateChange(!sortDate) }, { Text("По дате") },
                leadingIcon = { SmallFaIcon(R.drawable.ic_fa_arrow_down_wide_short, Color.White) },
            )
        }
        when {
            // The branches are checked in order. A first load shows the spinner, and a failure
            // with nothing loaded shows the message instead of an empty list.
            loading && streams.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingSpinner(size = 40.dp)
            }
            error != null && streams.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = muted)
                TextButton(onClick = onRetry) { Text("Повторить", color = primary) }
            }
            // Before any search has run, an empty result falls through to an empty list rather
            // than this text.
            hasRun && streams.isEmpty() -> Text("Ничего не найдено", Modifier.padding(28.dp), color = muted)
            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Stream ids must be unique here, since LazyColumn rejects duplicate keys.
                items(streams, key = { it.id }) { stream ->
                    Column {
                        StreamCard(stream, server, token, imageLoader, false) { onOpenAuthor(stream) }
                        // The match counter appears only when the search matched chapters; tapping
                        // it toggles the stream's id in the caller's expanded set.
                        if (stream.searchMatches.isNotEmpty()) {
                            TextButton(onClick = { onToggleStreamBody(stream.id) }) {
                                Text("Найдено в таймкодах: ${stream.searchMatches.size}", color = primary)
                            }
                        }
                        if (stream.id in expandedStreamIds) stream.searchMatches.forEach { chapter ->
                            Text(
                                "${chapter.time}  ${chapter.title}",
                                Modifier.fillMaxWidth().clickable { onOpenStream(stream, chapter.time.parseTimecode()) }
                                    .padding(8.dp),
                                color = Color.White, fontSize = 13.sp,
                            )
                        }
                    }
                }
                // When streams are already shown, an error or a running load adds a footer row
                // instead of replacing the list.
                if (error != null) item {
                    TextButton(onClick = onRetry) { Text("Повторить", color = primary) }
                }
                if (loading) item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { LoadingSpinner(size = 24.dp) }
                }
            }
        }
    }
}
