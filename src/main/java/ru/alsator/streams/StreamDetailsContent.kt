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
internal fun StreamChatContent(
    stream: StreamItem,
    player: MediaController,
    showAuthor: Boolean,
    imageLoader: ImageLoader,
    socket: Socket,
    transition: Transition<Boolean>,
    token: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    settings: MutableState<ChatSettings>,
    imageViewerOpen: MutableState<Boolean>
) {
    StreamDetailsScreen(
        stream = stream,
        player = player,
        baseUrl = server,
        token = token.value,
        // The page is never composed under a fullscreen video: the state owner shows the video alone.
        fullscreen = false,
        imageLoader = imageLoader,
        socket = socket,
        currentUserId = profile.value?.id,
        profile = profile.value,
        settings = settings.value,
        // Only once the page transition has finished and settled on the visible state
        contentReady = !transition.isRunning &&
            transition.currentState &&
            transition.targetState,
        onImageViewerChanged = { isOpen -> imageViewerOpen.value = isOpen }
    )
}
