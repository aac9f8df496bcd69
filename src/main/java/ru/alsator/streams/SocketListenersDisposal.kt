/*
 * Undoes subscribeToComments. It clears the shared flag so main-thread updates still queued do
 * nothing, then removes the three listeners from their events.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult

import io.socket.client.Socket
import io.socket.emitter.Emitter

import kotlin.jvm.internal.Ref

class SocketListenersDisposal(
    internal val listening: Ref.BooleanRef,
    internal val socket: Socket,
    internal val create: Emitter.Listener,
    internal val update: Emitter.Listener,
    internal val delete: Emitter.Listener,
) : DisposableEffectResult {

    override fun dispose() {
        listening.element = false
        socket.off("chat-message-create", create)
        socket.off("chat-message-update", update)
        // Passing the listener to off removes only these instances and leaves other handlers on
        // the same events.
        socket.off("chat-message-delete", delete)
    }
}
