/*
 * Shows one stream's details above its comment list, plus an optional chart of stream statistics.
 * The screen holds the per-stream UI flags (description, chapters, chart) and the stats list, and
 * passes them into StreamInfoContent and StreamSummaryHeader. Those two render as the leading
 * items of CommentsList. The stats are fetched over HTTP when the chart is opened, and while it
 * stays open they are extended by "stream-update" socket events. A 16:9 empty band sits above the
 * list.
 */
package ru.alsator.streams

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.media3.common.Player
import coil.ImageLoader
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.time.Instant
import org.json.JSONObject

@Composable
fun StreamDetailsScreen(
    stream: StreamItem, player: Player, baseUrl: String, token: String?, fullscreen: Boolean,
    imageLoader: ImageLoader, socket: Socket, currentUserId: Long? = null,
    profile: UserProfile? = null, settings: ChatSettings = ChatSettings(),
    contentReady: Boolean = true,
    onImageViewerChanged: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on stream.id, so switching streams resets it to false; the effect below latches it to
    // true and never sets it back to false when contentReady drops.
    var commentsReady by remember(stream.id) { mutableStateOf(false) }
    LaunchedEffect(contentReady) { if (contentReady) commentsReady = true }
    val listState = rememberLazyListState()
    // The keyboard counts as visible whenever the IME inset has a non-zero bottom in pixels.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val listScrolled by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // The sticky summary is shown when the keyboard is up or the list has scrolled past its first
    // item.
    val stickyVisible = keyboardVisible || listScrolled
    val coroutineScope = rememberCoroutineScope()
    var chaptersExpanded by remember(stream.id) { mutableStateOf(false) }
    var chartVisible by remember(stream.id) { mutableStateOf(false) }
    val chaptersIconRotation by animateFloatAsState(
        if (chaptersExpanded) 180f else 0f,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing), label = "chaptersRotation",
    )
    val chartIconRotation by animateFloatAsState(
        if (chartVisible) 180f else 0f,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing), label = "chartRotation",
    )
    var showFullDescription by remember(stream.id) { mutableStateOf(false) }
    // Kept as a State object so the same instance can be handed to StreamInfoContent, while
    // `stats` below delegates reads and writes to it.
    val statsState = remember(stream.id) { mutableStateOf<List<StreamStat>>(emptyList()) }
    var stats by statsState

    // Restarts whenever chartVisible flips, but fetches only when it turns true; any exception
    // leaves an empty list. Closing the chart does not clear stats.
    LaunchedEffect(stream.id, token, chartVisible) {
        if (chartVisible) stats = try {
            fetchStreamStats(baseUrl, stream.id, token)
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Re-runs on every chartVisible change, so the listener is removed and re-created each time
    // the chart is toggled.
    DisposableEffect(socket, stream.id, chartVisible) {
        val mainHandler = Handler(Looper.getMainLooper())
        // A one-element array the listener shares with onDispose, so runnables already posted to
        // the main thread can see that this effect was disposed.
        val chartVisibleState = booleanArrayOf(chartVisible)
        // Ignores the event unless the payload is a JSONObject for this stream with live=true, a
        // parseable updated_at, and both duration and viewers_count present.
        val listener = Emitter.Listener { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@Listener
            if (payload.optString("id") != stream.id || !payload.optBoolean("live", false)) return@Listener
            val updatedAt = payload.optString("updated_at")
            val updatedInstant = runCatching { Instant.parse(updatedAt) }.getOrNull() ?: return@Listener
            val stat = if (payload.has("duration") && payload.has("viewers_count")) {
                StreamStat(updatedAt, payload.optInt("duration"), payload.optInt("viewers_count"))
            } else return@Listener

            // Compose state is mutated only on the main looper, never on the socket callback
            // thread.
            mainHandler.post {
                if (!chartVisibleState[0]) return@post
                val previous = stats.lastOrNull()
                val previousInstant = previous?.timestamp?.let { runCatching { Instant.parse(it) }.getOrNull() }
                // Adds at most one point per 60 seconds. For example, with the last point at
                // 12:00:00, an update at 12:00:45 is dropped and one at 12:01:00 is appended. If
                // there is no previous point, or its timestamp does not parse, the update is
                // always appended.
                if (previousInstant == null || updatedInstant.epochSecond - previousInstant.epochSecond >= 60L)
                    stats = stats + stat
            }
        }
        if (chartVisible) socket.on("stream-update", listener)
        // Marking the flag false first makes any still-queued runnable from this listener return
        // without touching stats.
        onDispose { chartVisibleState[0] = false; socket.off("stream-update", listener) }
    }
    Column(modifier = Modifier.fillMaxSize().background(ink)) {
        Spacer(modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f))
        // leadingItemCount = 2 matches the two items declared in leadingContent: the info item and
        // the sticky summary header.
        CommentsList(
            streamId = stream.id, baseUrl = baseUrl, token = token, imageLoader = imageLoader, socket = socket,
            currentUserId = currentUserId, profile = profile, chatSettings = settings,
            streamLive = stream.live,
            modifier = Modifier.fillMaxWidth().weight(1f), enabled = commentsReady,
            listState = listState, refreshEnabled = true,
            leadingItemCount = 2, onImageViewerChanged = onImageViewerChanged,
            leadingContent = {
                item(key = "stream-info", contentType = "stream-info") {
                    // The toggle callbacks flip state owned by this screen, and that state is
                    // keyed on stream.id, so it resets for each new stream.
                    StreamInfoContent(
                        keyboardVisible, stream, imageLoader, showFullDescription, fullscreen,
                        context, chaptersExpanded, chartVisible, chaptersIconRotation,
                        chartIconRotation, player, statsState,
                        onToggleDescription = { showFullDescription = !showFullDescription },
                        onToggleChapters = { chaptersExpanded = !chaptersExpanded },
                        onToggleChart = { chartVisible = !chartVisible },
                    )
                }
                stickyHeader(key = "stream-summary") {
                    // Receives stickyVisible, which combines the keyboard and scroll checks above,
                    // together with the shared list state and coroutine scope.
                    StreamSummaryHeader(stream, stickyVisible, coroutineScope, listState)
                }
            },
        )
    }
}
