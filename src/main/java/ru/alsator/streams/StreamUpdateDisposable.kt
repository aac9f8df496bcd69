/*
 * Cleans up a Compose effect's socket subscription on disposal by clearing a shared listening flag
 * and detaching the given stream-update listener.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlin.jvm.internal.Ref

class StreamUpdateDisposable(private val listening: Ref.BooleanRef, private val socket: Socket, private val update: Emitter.Listener) : DisposableEffectResult {
    override fun dispose() {
        // The flag is a shared Ref, so other holders see listening stop.
        listening.element = false
        socket.off("stream-update", update)
    }
}
