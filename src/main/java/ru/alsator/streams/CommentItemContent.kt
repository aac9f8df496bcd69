/*
 * Renders one comment row of a lazy list by index and wires its callbacks to Compose state owned
 * by the caller. invoke picks the comment, works out its allowed actions and hands CommentRow
 * three handlers kept across recompositions with remember. The handlers only write to shared state
 * holders: the image selection, the parent scroll target and highlight, the composer target and
 * text, and a pending confirmation. Restore is the only action that sends a request, through
 * writeCommentAction, which toggles the busy flag that every row reads.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import coil.ImageLoader

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Being a (LazyItemScope, Int) function, one instance can be passed where per-index item content
 * is expected and serves every index of items.
 */
internal class CommentItemContent(
    private val items: List<StreamComment>,
    private val baseUrl: String,
    private val imageLoader: ImageLoader,
    private val attachmentSelection: MutableState<CommentImageSelection?>,
    private val onImageViewerChanged: (Boolean) -> Unit,
    private val parentScrollJob: MutableState<Job?>,
    private val highlightedComment: MutableState<Long?>,
    private val parentTarget: MutableState<Long?>,
    private val currentUserId: Long?,
    private val profile: UserProfile?,
    private val chatSettings: ChatSettings,
    private val writeError: MutableState<String?>,
    private val targetId: MutableState<Long?>,
    private val editing: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val editImage: MutableState<String?>,
    private val removeExistingImage: MutableState<Boolean>,
    private val onComposerFocus: () -> Unit,
    private val streamLive: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val busy: MutableState<Boolean>,
    private val token: String?,
    private val latestFeed: State<CommentsState>,
    private val scope: CoroutineScope,
    private val confirmation: MutableState<Pair<Long, String>?>,
    private val now: MutableLongState,
    private val focusRequester: FocusRequester,
    private val snackbar: SnackbarHostState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or this throws.
        val item = items[index]
        // Keyed on its two inputs, so the row gets the same handler instance until one of them
        // changes.
        val selectAttachment = remember(attachmentSelection, onImageViewerChanged) {
            AttachmentSelectHandler(
                onImageViewerChanged,
                attachmentSelection
            )
        }
        val openParentComment = remember(parentScrollJob, highlightedComment, parentTarget) {
            OpenParentCommentHandler(
                parentScrollJob,
                highlightedComment,
                parentTarget
            )
        }
        // A null highlight compares as null, so no row is highlighted then.
        val isHighlighted = highlightedComment.value
            ?.let { id -> id == item.id } == true
        // Outside a live stream the first two permissions are revoked
        val permissions = commentPermissions(
            comment = item,
            user = profile,
            settings = chatSettings,
            now = now.longValue
        ).run {
            // copy takes the first two constructor parameters positionally; the remaining
            // permissions keep their computed values.
            if (streamLive) this else copy(false, false)
        }

        // Reading busy here makes the row recompose when any write starts or ends, so its actions
        // can be disabled meanwhile.
        val isBusy = busy.value
        // item is among the keys, so each row's handler stays bound to its own comment.
        val onCommentAction = remember(
            profile, chatSettings, writeError, targetId, editing, editText, editImage,
            removeExistingImage, onComposerFocus, streamLive, keyboard, busy, token,
            latestFeed, scope, baseUrl, confirmation, item
        ) {
            CommentActionHandler(
                comment = item,
                onComposerFocus = onComposerFocus,
                profile = profile,
                streamLive = streamLive,
                focusRequester = focusRequester,
                keyboard = keyboard,
                chatSettings = chatSettings,
                writeError = writeError,
                targetId = targetId,
                editing = editing,
                editText = editText,
                editImage = editImage,
                removeExistingImage = removeExistingImage,
                token = token,
                scope = scope,
                busy = busy,
                latestFeed = latestFeed,
                snackbar = snackbar,
                baseUrl = baseUrl,
                confirmation = confirmation
            )
        }

        CommentRow(
            comment = item,
            baseUrl = baseUrl,
            imageLoader = imageLoader,
            onAttachment = selectAttachment,
            onParent = openParentComment,
            currentUserId = currentUserId,
            highlighted = isHighlighted,
            permissions = permissions,
            actionBusy = isBusy,
            onAction = onCommentAction
        )
    }
}

/** Opens the image viewer on the chosen attachment. */
internal class AttachmentSelectHandler(
    private val onImageViewerChanged: (Boolean) -> Unit,
    private val attachmentSelection: MutableState<CommentImageSelection?>,
) : (CommentImageSelection) -> Unit {
    override fun invoke(selection: CommentImageSelection) {
        // The selection is stored before the viewer is told to open, so by then the state already
        // names the image.
        attachmentSelection.value = selection
        onImageViewerChanged(true)
    }
}

/** Asks the list to scroll to a reply's parent; a running scroll and the old highlight are dropped. */
internal class OpenParentCommentHandler(
    private val parentScrollJob: MutableState<Job?>,
    private val highlightedComment: MutableState<Long?>,
    private val parentTarget: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(parentId: Long) {
        // The safe call skips the cancel when no scroll is running.
        parentScrollJob.value?.cancel()
        highlightedComment.value = null
        // Only the target is set here; the handler does not scroll by itself.
        parentTarget.value = parentId
    }
}

/** A row's action: reply and edit fill the composer, delete and destroy ask first, restore writes at once. */
internal class CommentActionHandler(
    private val comment: StreamComment,
    private val onComposerFocus: () -> Unit,
    profile: UserProfile?,
    streamLive: Boolean,
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    chatSettings: ChatSettings,
    private val writeError: MutableState<String?>,
    private val targetId: MutableState<Long?>,
    private val editing: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val editImage: MutableState<String?>,
    private val removeExistingImage: MutableState<Boolean>,
    private val token: String?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    latestFeed: State<CommentsState>,
    snackbar: SnackbarHostState,
    private val baseUrl: String,
    private val confirmation: MutableState<Pair<Long, String>?>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        when (action) {
            "reply", "edit" -> {
                // cancelTarget runs first, so the assignments below override anything it writes to
                // the same state.
                cancelTarget(targetId, editing, editText, editImage, removeExistingImage, writeError)
                targetId.value = comment.id
                // A reply sets only the target; an edit also switches the composer into edit mode
                // and fills it with the current text.
                if (action == "edit") {
                    editing.value = true
                    editText.value = comment.text
                }
                // Focus comes before showing the keyboard, and the caller's callback runs last.
                focusRequester.requestFocus()
                keyboard?.show()
                onComposerFocus()
            }
            "delete", "destroy" -> confirmation.value = comment.id to action
            "restore" -> scope.writeCommentAction(busy, writeError) {
                // A null token is sent as an empty string; the body sets active to true. An action
                // string matching no branch does nothing.
                writeComment(baseUrl, token.orEmpty(), "PATCH", comment.streamId, comment.id, JSONObject().put("active", true))
            }
        }
    }
}

/** Runs one write with the actions disabled; a refusal shows under the composer. */
internal fun CoroutineScope.writeCommentAction(
    busy: MutableState<Boolean>,
    writeError: MutableState<String?>,
    write: suspend () -> Unit,
) = launch {
    // The error is cleared before the write, so a message left from an earlier write disappears
    // while this one runs.
    busy.value = true
    writeError.value = null
    try {
        write()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled instead of showing an
        // error.
        throw e
    } catch (e: Exception) {
        // Network failures get a fixed connection message; any other exception shows its own
        // message, and a null message leaves the error cleared.
        writeError.value = if (e is IOException) "Не удалось выполнить действие. Проверьте подключение к сети" else e.message
    } finally {
        // Runs on success, failure and cancellation alike, so the actions are enabled again.
        busy.value = false
    }
}
