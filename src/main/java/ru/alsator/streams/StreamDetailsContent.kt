package ru.alsator.streams

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import coil.ImageLoader
import io.socket.client.Socket

/**
 * Reading the state values here means a token, profile or chat-settings change recomposes this
 * call with fresh values. A null profile passes null for both user fields.
 */
@Composable
private fun StreamDetailsContent(
    stream: StreamItem,
    activePlayer: MediaController,
    showStreamAuthor: Boolean,
    imageLoader: ImageLoader,
    realtimeSocket: Socket,
    pageTransition: Transition<Boolean>,
    tokenState: MutableState<String>,
    profileState: MutableState<UserProfile?>,
    chatSettingsState: MutableState<ChatSettings>,
    imageViewerOpenState: MutableState<Boolean>
) {
    StreamDetailsScreen(
        stream = stream,
        player = activePlayer,
        baseUrl = server,
        token = tokenState.value,
        // The page is never composed under a fullscreen video: the state owner shows the video alone.
        fullscreen = false,
        imageLoader = imageLoader,
        socket = realtimeSocket,
        profile = profileState.value,
        settings = chatSettingsState.value,
        // Only once the page transition has finished and settled on the visible state
        contentReady = !pageTransition.isRunning &&
            pageTransition.currentState &&
            pageTransition.targetState,
        onImageViewerOpenChange = { isOpen -> imageViewerOpenState.value = isOpen }
    )
}
