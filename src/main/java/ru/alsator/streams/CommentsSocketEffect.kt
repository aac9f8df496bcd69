/*
 * Subscribes to Socket.IO comment create, update and delete events and applies them to Compose
 * state on the main thread. The comment list, total, apiCount and liveIds are shared with
 * CommentsPageLoader, which uses liveIds and apiCount to compute its paging offset. A flag,
 * cleared by the returned SocketListenersDisposal, turns updates queued after disposal into
 * no-ops.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import android.os.Handler
import android.os.Looper
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Adapts subscribeToComments to the lambda shape that DisposableEffect takes.
 */
class CommentsSocketEffect(
    val socket: Socket,
    val streamId: String?,
    val token: String?,
    val liveIds: MutableSet<Long>,
    val comments: MutableState<List<StreamComment>>,
    val total: MutableIntState,
    val apiCount: MutableIntState,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        subscribeToComments(socket, streamId, token, liveIds, comments, total, apiCount, scope)
}

/** Listens to the comment events of one stream (every stream when streamId is null). */
fun subscribeToComments(
    socket: Socket,
    streamId: String?,
    token: String?,
    liveIds: MutableSet<Long>,
    comments: MutableState<List<StreamComment>>,
    total: MutableIntState,
    apiCount: MutableIntState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Эмиттер выполняется в потоке Socket.IO, поэтому все мутации состояния идут на main.
    val handler = Handler(Looper.getMainLooper())
    // One mutable flag shared by all three listeners and the disposal object.
    val active = Ref.BooleanRef().apply { element = true }
    val created = Emitter.Listener { args ->
        (args.firstOrNull() as? JSONObject)?.takeIf {
            // A first argument that is not a JSONObject, or that names a different stream, is
            // dropped before anything is posted.
            streamId == null || it.optString("stream_id") == streamId
        }?.let { json ->
            handler.post {
                if (!active.element) return@post
                val comment = parseStreamComment(json, server)
                val current = comments.value
                if (current.any { it.id == comment.id }) {
                    // Повторный insert с тем же id считаем обновлением, чтобы не вставить дубликат.
                    comments.value = current.map { if (it.id == comment.id) comment else it }
                } else {
                    // Recorded as live so the page loader shifts its offset past it.
                    liveIds += comment.id
                    // New comments go to the front of the list.
                    comments.value = listOf(comment) + current
                    total.intValue += 1
                }
            }
        }
    }
    val updated = Emitter.Listener { args ->
        (args.firstOrNull() as? JSONObject)?.takeIf {
            streamId == null || it.optString("stream_id") == streamId
        }?.let {
            handler.post {
                if (!active.element) return@post
                val updated = parseStreamComment(it, server)
                // An id that is not in the list leaves it unchanged. Updates never add comments or
                // change counts.
                comments.value = comments.value.map { comment ->
                    if (comment.id == updated.id) updated else comment
                }
            }
        }
    }
    val deleted = Emitter.Listener { args ->
        // Событие удаления не фильтруется по потоку.
        val id = args.firstOrNull()?.toString()?.toLongOrNull()
        handler.post {
            if (!active.element) return@post
            if (id != null && comments.value.any { it.id == id }) {
                comments.value = comments.value.filterNot { it.id == id }
                // Only a comment that came from a page lowers apiCount. When apiCount is 0, it
                // stays 0.
                if (id !in liveIds) apiCount.intValue = (apiCount.intValue - 1).coerceAtLeast(0)
                liveIds.remove(id)
                total.intValue = (total.intValue - 1).coerceAtLeast(0)
            }
        }
    }
    socket.on("chat-message-create", created)
    socket.on("chat-message-update", updated)
    socket.on("chat-message-delete", deleted)
    // Listeners are registered before the disposal is returned, and the disposal removes these
    // exact instances.
    return SocketListenersDisposal(active, socket, created, updated, deleted)
}
