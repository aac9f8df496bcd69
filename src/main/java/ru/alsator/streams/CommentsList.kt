/*
 * Builds the comment column for a stream: a pull-to-refresh list fed by rememberCommentsFeed, a
 * composer for new comments, replies and edits, and the image viewer and delete dialog as
 * overlays. Most UI state lives in remembered holders created here. These are handed to
 * CommentsListContent, CommentComposer and CommentSubmitter, which read and write them directly.
 * Two flows share the jump-to-comment path: a parent id waiting for its page, and a just-sent
 * comment id waiting for the socket. Both scroll once the id appears in feed.rows, and the comment
 * is then briefly highlighted.
 */
package ru.alsator.streams

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import coil.ImageLoader
import io.socket.client.Socket
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Comments of a stream, or of the stream-less chat when streamId is null, with the composer under
 * them. leadingContent emits leadingItemCount items above the comments' header.
 */
@Composable
fun CommentsList(
    streamId: String?,
    baseUrl: String,
    token: String?,
    imageLoader: ImageLoader,
    socket: Socket,
    currentUserId: Long?,
    profile: UserProfile?,
    chatSettings: ChatSettings,
    modifier: Modifier = Modifier,
    streamLive: Boolean = true,
    enabled: Boolean = true,
    listState: LazyListState = rememberLazyListState(),
    title: String = "Комментарии",
    pinnedHeader: Boolean = false,
    refreshEnabled: Boolean = true,
    leadingItemCount: Int = 0,
    onComposerHeightChange: (Int) -> Unit = {},
    onImageViewerChanged: (Boolean) -> Unit = {},
    leadingContent: LazyListScope.() -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The next page loads once the last three items come into view.
    val nearEnd by remember(listState) {
        // An empty list gives index 0 against -3, so it counts as near the end. With 20 items,
        // showing index 17 is enough.
        derivedStateOf { listState.layoutInfo.run { (visibleItemsInfo.lastOrNull()?.index ?: 0) >= totalItemsCount - 3 } }
    }
    // The feed gets the near-end flag and the enabled switch; this function reads only its rows,
    // refreshing flag and onRefresh.
    val feed = rememberCommentsFeed(streamId, baseUrl, token, nearEnd, socket, enabled)
    // Both are read through State so that coroutines started earlier, such as a running scroll,
    // see the newest feed and rows.
    val latestFeed = rememberUpdatedState(feed)
    val latestComments = rememberUpdatedState(feed.rows)
    val pullState = rememberPullToRefreshState()
    // Id of a parent comment to jump to once it is loaded; set from CommentsListContent and
    // cleared at the jump.
    val parentTarget = remember { mutableStateOf<Long?>(null) }
    val highlightedComment = remember { mutableStateOf<Long?>(null) }
    // Passed with the highlight to the scroll helper; each change restarts the two-second clear
    // below.
    val highlightGeneration = remember { mutableIntStateOf(0) }
    val parentScrollJob = remember { mutableStateOf<Job?>(null) }
    val attachmentSelection = remember { mutableStateOf<CommentImageSelection?>(null) }
    val imageRequest = remember { mutableStateOf<CommentImageRequest?>(null) }
    // Saved with the caller's SaveableStateProvider, so an unsent draft survives a tab switch.
    val draft = rememberSaveable { mutableStateOf("") }
    val draftImage = rememberSaveable { mutableStateOf<String?>(null) }
    // The reply or edit target and the edit buffers use plain remember, so unlike the draft they
    // reset when this leaves composition.
    val targetId = remember { mutableStateOf<Long?>(null) }
    val editing = remember { mutableStateOf(false) }
    val editText = remember { mutableStateOf("") }
    val editImage = remember { mutableStateOf<String?>(null) }
    val removeExistingImage = remember { mutableStateOf(false) }
    // Passed to CommentSubmitter; once it holds an id, the effect below scrolls to that comment
    // when the comment arrives.
    val sentMessageId = remember { mutableStateOf<Long?>(null) }
    val writeError = remember { mutableStateOf<String?>(null) }
    // Set true just before a send is launched; also handed to the delete action.
    val busy = remember { mutableStateOf(false) }
    // Holds the comment id and action awaiting confirmation; "destroy" changes only the dialog's
    // wording.
    val confirmation = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // The clock passed down to judge edit rights; refreshed every second and on composer focus.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val snackbar = remember { SnackbarHostState() }
    // Focusing the composer takes the clock for the rights anew.
    val onComposerFocus = remember { { now.longValue = System.currentTimeMillis() } }
    val latestImageViewerChanged = rememberUpdatedState(onImageViewerChanged)
    // Keyed on Unit, so it is created once and reaches the newest callback through the updated
    // state.
    DisposableEffect(Unit) { LatestImageViewerDisposable(latestImageViewerChanged) }
    // The edit window closes while the list is shown.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // A parent that is not loaded yet is jumped to once a page brings it.
    LaunchedEffect(parentTarget.value, feed.rows) {
        // The effect re-runs on each change of the rows until the parent shows up.
        val id = parentTarget.value ?: return@LaunchedEffect
        if (feed.rows.any { it.id == id }) {
            // Cleared first so later row changes do not jump again. The scroll is launched in
            // scope rather than inside this effect, because clearing the key restarts the effect.
            parentTarget.value = null
            parentScrollJob.value = scope.launch {
                scrollToHighlightedComment(listState, leadingItemCount, id, latestComments, pinnedHeader, highlightedComment, highlightGeneration)
            }
        }
    }
    // Also runs on first composition. Each new generation restarts the delay, so the highlight
    // clears 2 s after the latest one.
    LaunchedEffect(highlightGeneration.intValue) {
        delay(2_000)
        highlightedComment.value = null
    }
    // The comment just sent is shown once the socket brings it.
    LaunchedEffect(sentMessageId.value, feed.rows) {
        val id = sentMessageId.value ?: return@LaunchedEffect
        if (feed.rows.any { it.id == id }) {
            // Cleared before scrolling so the same comment is not scrolled to again.
            sentMessageId.value = null
            scrollToHighlightedComment(listState, leadingItemCount, id, latestComments, pinnedHeader, highlightedComment, highlightGeneration)
        }
    }
    // A null profile counts as having no upload right.
    val canUpload = profile?.chatUploader == true
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri, meaning the picker was left without a choice, changes nothing. An image
        // picked while editing replaces the existing one and cancels a pending removal.
        if (editing.value) {
            editImage.value = uri.toString()
            removeExistingImage.value = false
        } else {
            draftImage.value = uri.toString()
        }
    }
    // Null when nothing is targeted or when the target's row is not loaded.
    val target = feed.rows.firstOrNull { it.id == targetId.value }

    Column(modifier) {
        // The list takes the spare height, so the composer below keeps its own.
        Box(Modifier.weight(1f).pullToRefresh(feed.refreshing, pullState, refreshEnabled, onRefresh = feed.onRefresh)) {
            // CommentsListContent returns the list's content, which is called at once inside this
            // Box.
            CommentsListContent(
                leadingItemCount, 100f, pullState, listState, leadingContent, pinnedHeader, parentTarget,
                highlightedComment, parentScrollJob, scope, feed, title, refreshEnabled, enabled, baseUrl,
                imageLoader, attachmentSelection, onImageViewerChanged, currentUserId, profile, chatSettings,
                streamLive, busy, writeError, targetId, editing, editText, editImage, removeExistingImage,
                onComposerFocus, keyboard, token, latestFeed, confirmation, now, focusRequester, snackbar,
            )()
            // Placed after the list so the indicator draws above it.
            CommentsListPullIndicator(leadingItemCount, feed, pullState)
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
        // Reports the composer's height in pixels each time it changes.
        Box(Modifier.onSizeChanged { onComposerHeightChange(it.height) }) {
            // The composer works on the edit buffers while editing and on the draft otherwise.
            // Submitting captures the text, image, removal flag and target at tap time into a
            // CommentSubmitter. It then marks busy, clears the error and runs the submit in scope.
            CommentComposer(
                text = if (editing.value) editText.value else draft.value,
                onText = { if (editing.value) editText.value = it else draft.value = it },
                target = target,
                editing = editing.value,
                busy = busy.value,
                disabledReason = when {
                    // Signed-out users see the sign-in reason even when their profile is
                    // read-only.
                    token.isNullOrBlank() -> "Войдите, чтобы писать в чат"
                    profile?.readonly == true -> "Вам запрещено писать в чат"
                    else -> null
                },
                error = writeError.value,
                focusRequester = focusRequester,
                imageLoader = imageLoader,
                canUpload = canUpload,
                image = if (editing.value) {
                    // While editing, a newly picked image wins, then the existing thumbnail unless
                    // its removal was asked for.
                    editImage.value ?: target?.fileThumbnailUrl?.takeUnless { removeExistingImage.value }
                } else {
                    draftImage.value
                },
                onUpload = { if (canUpload) picker.launch("image/*") else scope.launch { showDonorImageSnackbar(snackbar) } },
                onRemoveImage = {
                    if (editing.value) {
                        editImage.value = null
                        // The flag hides the old thumbnail and is sent along with the edit.
                        removeExistingImage.value = true
                    } else {
                        draftImage.value = null
                    }
                },
                onFocus = onComposerFocus,
                onCancel = { cancelTarget(targetId, editing, editText, editImage, removeExistingImage, writeError) },
                onSubmit = {
                    val wasEditing = editing.value
                    val submitter = CommentSubmitter(
                        if (wasEditing) editImage.value else draftImage.value, wasEditing && removeExistingImage.value,
                        profile, baseUrl, token.orEmpty(), wasEditing, streamId,
                        if (wasEditing) editText.value else draft.value, context, targetId, sentMessageId, draft,
                        draftImage, editing, editText, editImage, removeExistingImage, writeError, busy,
                    )
                    busy.value = true
                    writeError.value = null
                    scope.launch { submitter.submit() }
                },
            )
        }
    }

    // The viewer shows an image of the selected comment; with no selection the url is null.
    val selection = attachmentSelection.value
    val selected = feed.rows.firstOrNull { it.id == selection?.commentId }
    CommentAttachment(
        url = selection?.let { resolveCommentImage(it, selected, selected?.let { c -> commentInlineImages(c.html, baseUrl) }.orEmpty()) },
        imageLoader = imageLoader,
        actionBusy = imageRequest.value != null,
        onImageAction = { url, action -> imageRequest.value = CommentImageRequest(url, action) },
        onDismiss = {
            attachmentSelection.value = null
            onImageViewerChanged(false)
        },
    )
    // A pending request marks the viewer's actions busy until the callback clears it.
    CommentImageActions(imageRequest.value, baseUrl, token) { imageRequest.value = null }
    // Both buttons clear the dialog. Confirming then runs the delete request, passing busy and
    // writeError to writeCommentAction.
    confirmation.value?.let { (id, action) ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            text = { Text(if (action == "destroy") "Уничтожить комментарий навсегда?" else "Удалить комментарий?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmation.value = null
                    scope.writeCommentAction(busy, writeError) { writeComment(baseUrl, token.orEmpty(), "DELETE", null, id) }
                }) { DeleteOrDestroyLabel(action) }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }) { Text("Отмена") } },
        )
    }
}
