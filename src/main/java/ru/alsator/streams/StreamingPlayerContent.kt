/*
 * Renders the selected stream through AnimatedStreamVideo, sized by the box's constraints, and
 * wires its callbacks to shared state. Expanding or collapsing sets playerCollapsed and clears
 * pageNavigation, and collapsing also moves any tab except SEARCH to HOME. Dismissing clears the
 * selection, and the activity keeps the current player view and handles fullscreen.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import coil.ImageLoader

@Composable
internal fun BoxWithConstraintsScope.StreamingPlayerContent(
    activePlayer: MediaController,
    imageLoader: ImageLoader,
    activity: MainActivity,
    selected: MutableState<StreamItem?>,
    token: MutableState<String?>,
    pageNavigation: MutableState<Boolean>,
    playerCollapsed: MutableState<Boolean>,
    selectedTab: MutableState<AppTab>
) {
    // Requires a non-null selection, because the !! throws otherwise.
    AnimatedStreamVideo(
        stream = selected.value!!,
        player = activePlayer,
        baseUrl = server,
        authToken = token.value,
        imageLoader = imageLoader,
        expanded = !playerCollapsed.value,
        onPlayerViewChanged = { activity.visiblePlayerView = it },
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        onExpand = {
            pageNavigation.value = false
            playerCollapsed.value = false
        },
        onCollapse = {
            pageNavigation.value = false
            playerCollapsed.value = true
            if (selectedTab.value != AppTab.SEARCH) selectedTab.value = AppTab.HOME
        },
        onDismiss = {
            selected.value = null
            playerCollapsed.value = false
        },
        onToggleFullscreen = activity::toggleVideoFullscreen
    )
}
