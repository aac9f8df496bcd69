/*
 * Opens one Socket.IO connection while the composable stays in composition and passes stream
 * update, viewer-count and delete events to the caller's callbacks. It also reports each
 * reconnect. Listeners run off the main thread, so each posts its work to the main looper, where
 * the latest callbacks are read. Leaving composition detaches all listeners and closes the socket.
 */
package ru.alsator.streams

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Коннект к серверу, слушатели stream-* событий, дисконнект при уходе.
 */
@Composable
fun rememberStreamSocket(
    onStreamUpdate: (JSONObject) -> Unit,
    onStreamViews: (String, Int) -> Unit,
    onStreamDelete: (String) -> Unit,
    onReconnect: () -> Unit
): Socket {
    // Built once for this composition slot and kept across recompositions.
    val socket = remember {
        IO.socket(server, IO.Options())
    }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Слушатели живут дольше одной рекомпозиции, поэтому берут актуальные колбэки
    val currentOnStreamUpdate by rememberUpdatedState(onStreamUpdate)
    val currentOnStreamViews by rememberUpdatedState(onStreamViews)
    val currentOnStreamDelete by rememberUpdatedState(onStreamDelete)
    val currentOnReconnect by rememberUpdatedState(onReconnect)

    // Keyed on the remembered socket, so listeners are attached once and not on every
    // recomposition.
    DisposableEffect(socket) {
        // Only touched inside main-thread posts. The first connect is skipped, and every later
        // connect counts as a reconnect.
        var firstConnect = true
        val onConnect = Emitter.Listener {
            mainHandler.post {
                if (!firstConnect) currentOnReconnect()
                firstConnect = false
            }
        }
        val onConnectError = Emitter.Listener { }
        val onUpdate = Emitter.Listener { args ->
            val chunk = args.firstOrNull() as? JSONObject
            // A chunk with a missing or blank id is dropped. Otherwise the whole object is passed
            // on.
            if (chunk != null && !chunk.optString("id").isNullOrBlank()) {
                mainHandler.post { currentOnStreamUpdate(chunk) }
            }
        }
        val onViews = Emitter.Listener { args ->
            val chunk = args.firstOrNull() as? JSONObject
            val id = chunk?.optString("id").orEmpty()
            if (chunk != null && id.isNotBlank()) {
                // A missing count becomes 0.
                val viewers = chunk.optInt("viewers_count")
                mainHandler.post { currentOnStreamViews(id, viewers) }
            }
        }
        val onDelete = Emitter.Listener { args ->
            val chunk = args.firstOrNull() as? JSONObject
            val id = chunk?.optString("id").orEmpty()
            // Also rejects the literal text "null" as an id.
            if (id.isNotBlank() && id != "null") {
                mainHandler.post { currentOnStreamDelete(id) }
            }
        }

        val updateEvents = listOf(
            "stream-update", "stream-start", "stream-continue", "stream-chapters"
        )
        // All four event names share one listener, so they reach the same update callback.
        updateEvents.forEach { socket.on(it, onUpdate) }
        socket.on("stream-views", onViews)
        socket.on("stream-delete", onDelete)
        socket.on(Socket.EVENT_CONNECT, onConnect)
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError)

        // Connects only after all listeners are attached, so early events reach them.
        socket.connect()

        onDispose {
            updateEvents.forEach { socket.off(it, onUpdate) }
            socket.off("stream-views", onViews)
            socket.off("stream-delete", onDelete)
            socket.off(Socket.EVENT_CONNECT, onConnect)
            socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
            socket.disconnect()
            socket.close()
        }
    }

    return socket
}
