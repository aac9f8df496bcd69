/*
 * Builds the scrolling comments list as one LazyColumn. The caller's leading items come first,
 * then a header, then either the comment rows or three skeleton placeholders, then a footer. The
 * header is either a sticky header with a parent breadcrumb or a plain item with an inline refresh
 * spinner. The parentTarget, highlightedComment and parentScrollJob holders are passed both to the
 * breadcrumb and to every comment row, so a parent jump started in one place can be continued or
 * cancelled from the other. The pull-to-refresh feedback has two placements that never apply
 * together: the whole list is shifted when there are no leading items, and a spinner appears
 * inside the header item otherwise.
 */
package ru.alsator.streams

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.ImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CommentsListContent(
    private val leadingItemCount: Int,
    private val pullTravel: Float,
    private val pullState: PullToRefreshState,
    private val listState: LazyListState,
    private val leadingContent: LazyListScope.() -> Unit,
    private val pinnedHeader: Boolean,
    private val parentTarget: MutableState<Long?>,
    private val highlightedComment: MutableState<Long?>,
    private val parentScrollJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val feed: CommentsState,
    private val title: String,
    private val refreshEnabled: Boolean,
    private val enabled: Boolean,
    private val baseUrl: String,
    private val imageLoader: ImageLoader,
    private val attachmentSelection: MutableState<CommentImageSelection?>,
    private val onImageViewerChanged: (Boolean) -> Unit,
    private val currentUserId: Long?,
    private val profile: UserProfile?,
    private val chatSettings: ChatSettings,
    private val streamLive: Boolean,
    private val busy: MutableState<Boolean>,
    private val writeError: MutableState<String?>,
    private val targetId: MutableState<Long?>,
    private val editing: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val editImage: MutableState<String?>,
    private val removeExistingImage: MutableState<Boolean>,
    private val onComposerFocus: () -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val token: String?,
    private val latestFeed: State<CommentsState>,
    private val confirmation: MutableState<Pair<Long, String>?>,
    private val now: MutableLongState,
    private val focusRequester: FocusRequester,
    private val snackbar: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The translation follows pullTravel times the pull fraction, clamped to 0..1.5. With
        // pullTravel 100f, a fraction of 2f gives 150f, a fraction of 0.4f gives 40f, and a
        // negative fraction gives 0f.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Follow the pull gesture only when nothing is shown above the comments
                    translationY =
                        if (leadingItemCount == 0) pullTravel * pullState.distanceFraction.coerceIn(0f, 1.5f) else 0f
                },
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
                // The caller's items are emitted ahead of the header, so they scroll off while a
                // sticky header stays pinned.
                leadingContent()

                if (pinnedHeader) {
                    // Both branches use the key "comments-header". Only one branch runs in a given
                    // composition, so the keys never clash.
                    stickyHeader(key = "comments-header", contentType = "comments-header") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // A pinned header gets no inline spinner, because it never calls
                            // CommentsRefreshIndicator.
                            CommentSectionHeader(feed.total, title, pinnedHeader)
                            // Receives the same parentTarget, highlightedComment and
                            // parentScrollJob holders as every CommentItemContent, so both act on shared
                            // state.
                            ParentBreadcrumb(
                                comments = feed.rows,
                                total = feed.total,
                                listState = listState,
                                scope = scope,
                                parentTarget = parentTarget,
                                highlightedComment = highlightedComment,
                                parentScrollJob = parentScrollJob,
                            )
                        }
                    }
                } else {
                    // The unpinned header is an ordinary item that scrolls away with the list. It
                    // does not get the breadcrumb, so the breadcrumb only shows while the header
                    // is pinned.
                    item(key = "comments-header", contentType = "comments-header") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Draws only when the graphicsLayer shift is off, which is when
                            // leadingItemCount is above zero.
                            CommentsRefreshIndicator(refreshEnabled, leadingItemCount, pullState)
                            CommentSectionHeader(feed.total, title, pinnedHeader)
                        }
                    }
                }

                // Real rows are shown when the list is enabled and the feed is either not loading
                // or already has rows. A refresh that keeps 20 rows still shows them. A first load
                // with no rows, or any disabled state, shows the skeletons.
                if (enabled && (!feed.loading || feed.rows.isNotEmpty())) {
                    // Keys come from comment ids, so rows keep their identity when the list grows
                    // or shrinks. Ids in feed.rows must be unique, because LazyColumn throws on
                    // duplicate keys. Each row builds a CommentItemContent and then calls it with
                    // this item scope and the index.
                    items(
                        count = feed.rows.size,
                        key = { index -> "comment-${feed.rows[index].id}" },
                        contentType = { "comment" },
                    ) { index ->
                        CommentItemContent(
                            items = feed.rows,
                            baseUrl = baseUrl,
                            imageLoader = imageLoader,
                            attachmentSelection = attachmentSelection,
                            onImageViewerChanged = onImageViewerChanged,
                            parentScrollJob = parentScrollJob,
                            highlightedComment = highlightedComment,
                            parentTarget = parentTarget,
                            currentUserId = currentUserId,
                            profile = profile,
                            chatSettings = chatSettings,
                            streamLive = streamLive,
                            busy = busy,
                            writeError = writeError,
                            targetId = targetId,
                            editing = editing,
                            editText = editText,
                            editImage = editImage,
                            removeExistingImage = removeExistingImage,
                            onComposerFocus = onComposerFocus,
                            keyboard = keyboard,
                            token = token,
                            latestFeed = latestFeed,
                            scope = scope,
                            confirmation = confirmation,
                            now = now,
                            focusRequester = focusRequester,
                            snackbar = snackbar,
                        )(this, index)
                    }
                } else {
                    // Exactly three placeholders, keyed by index. Their key and content-type
                    // prefixes differ from those of real rows, so the two kinds never share a key.
                    items(
                        3,
                        key = { index -> "comment-placeholder-$index" },
                        contentType = { "comment-placeholder" },
                    ) { CommentSkeleton() }
                }

                // The footer is always the last item and receives the whole feed. Because of this,
                // scrolling to the last index lands on the footer.
                item(key = "comments-footer", contentType = "comments-footer") {
                    CommentFooterItem(feed)(this)
                }
            }
    }
}

/** Above the header when items precede it (the overlay indicator needs a list without them). */
@Composable
internal fun CommentsRefreshIndicator(refreshEnabled: Boolean, leadingItemCount: Int, pullState: PullToRefreshState) {
    // Three conditions must all hold: refresh is enabled, leading items exist, and a pull has
    // started. The pull condition means distanceFraction is above 0.
    if (refreshEnabled && leadingItemCount > 0 && pullState.distanceFraction > 0f) {
        Box(Modifier.fillMaxWidth().padding(top = 10.dp), Alignment.Center) { LoadingSpinner(20.dp) }
    }
}

/**
 * Shown while the parent asked for is not among the loaded comments: a tap scrolls to the end so
 * the next page loads, the cross gives up the jump.
 */
@Composable
internal fun ParentBreadcrumb(
    comments: List<StreamComment>,
    total: Int,
    listState: LazyListState,
    scope: CoroutineScope,
    parentTarget: MutableState<Long?>,
    highlightedComment: MutableState<Long?>,
    parentScrollJob: MutableState<Job?>,
) {
    // Renders nothing when no parent jump is pending.
    val id = parentTarget.value ?: return
    // Once the target id appears among the loaded comments, the breadcrumb disappears by itself on
    // the next recomposition.
    if (comments.any { it.id == id }) return
    // Shows how many comments are loaded out of the total, for example 40 of 120.
    Row(Modifier.fillMaxWidth().background(panel).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Комментарий ещё не загружен (${comments.size} из $total)",
            Modifier.weight(1f).clickable {
                // Scrolls to index totalItemsCount - 1, which is the footer, to reach the end of
                // the list. The new job is stored in the shared holder so the cross button can
                // cancel it, and so can any code that reads the same holder.
                parentScrollJob.value = scope.launch { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1) }
            },
            color = muted,
            fontSize = 13.sp,
        )
        // Cancels any running scroll, if there is one, and clears both the target and the
        // highlight. This stops the breadcrumb from showing and drops any emphasis on a comment.
        IconButton(onClick = {
            parentScrollJob.value?.cancel()
            parentTarget.value = null
            highlightedComment.value = null
        }) { SmallFaIcon(R.drawable.ic_fa_xmark, muted) }
    }
}
