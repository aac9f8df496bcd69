package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.socket.client.Socket

/**
 * Effect body for DisposableEffect; it passes the captured arguments through unchanged, and
 * whatever subscribeToComments returns is disposed when the effect leaves composition.
 */
class CommentsSocketEffect(
    val socket: Socket,
    val streamId: String,
    val token: String,
    val liveIds: MutableSet<Long>,
    val comments: MutableState<List<StreamComment>>,
    val total: MutableIntState,
    val apiCount: MutableIntState,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        subscribeToComments(socket, streamId, token, liveIds, comments, total, apiCount, scope)
}
