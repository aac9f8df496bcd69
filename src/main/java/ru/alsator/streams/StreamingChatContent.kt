package ru.alsator.streams

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import coil.ImageLoader

import io.socket.client.Socket

/**
 * The Чат tab: the live stream's comments, or the stream-less chat when nothing is live. The
 * composer's height and the image viewer's state are written back into the caller's holders.
 */
@Composable
fun GeneralChatScreen(
    stream: StreamItem?,
    imageLoader: ImageLoader,
    socket: Socket,
    token: String?,
    currentUser: UserProfile?,
    chatSettings: ChatSettings,
    composerHeight: MutableIntState,
    imageViewerOpen: MutableState<Boolean>
) {
    // streamId is null when nothing is live.
    CommentsList(
        baseUrl = server,
        token = token,
        imageLoader = imageLoader,
        socket = socket,
        currentUserId = currentUser?.id,
        profile = currentUser,
        chatSettings = chatSettings,
        onComposerHeightChange = { composerHeight.intValue = it },
        streamId = stream?.id,
        modifier = Modifier.fillMaxSize(),
        title = "Общий чат",
        pinnedHeader = true,
        onImageViewerChanged = { imageViewerOpen.value = it }
    )
}
