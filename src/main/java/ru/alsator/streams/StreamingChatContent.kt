package ru.alsator.streams

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import coil.ImageLoader

import io.socket.client.Socket

/**
 * Bundles the shared chat screen's inputs so one instance can be passed wherever a no-argument
 * composable content lambda is expected.
 */
private class StreamingChatContent(
    private val liveStream: StreamItem?,
    private val imageLoader: ImageLoader,
    private val realtimeSocket: Socket?,
    private val tokenState: MutableState<String>,
    private val profileState: MutableState<UserProfile?>,
    private val chatSettingsState: MutableState<ChatSettings>,
    private val chatComposerHeightState: MutableIntState,
    private val imageViewerOpenState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // State values are read here, so a new token, profile or chat settings recomposes the
        // list. Both callbacks write back into the owner's state. streamId is null when nothing is
        // live.
        CommentsList(
            null,
            baseUrl = server,
            authToken = tokenState.value,
            imageLoader = imageLoader,
            realtimeSocket = realtimeSocket,
            currentUserId = profileState.value?.id,
            profile = profileState.value,
            chatSettings = chatSettingsState.value,
            onComposerHeightChange = { chatComposerHeightState.intValue = it },
            streamId = liveStream?.id,
            modifier = Modifier.fillMaxSize(),
            pageHeaderTitle = "Общий чат",
            openProfileOnStart = true,
            showPageHeader = true,
            onImageViewerOpenChange = { imageViewerOpenState.value = it }
        )
    }
}
