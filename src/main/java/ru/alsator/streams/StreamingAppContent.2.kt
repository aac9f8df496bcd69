package ru.alsator.streams

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import coil.ImageLoader
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the app's shared state handles and composes two layers. The lower layer switches between
 * the home page and the video page; the upper layer is the floating video.
 */
private class StreamingAppContent(
    private val activePlayer: MediaController?,
    private val imageLoader: ImageLoader,
    private val activity: MainActivity,
    private val selected: MutableState<StreamItem?>,
    private val playerCollapsed: MutableState<Boolean>,
    private val pageNavigation: MutableState<Boolean>,
    private val lastSelected: MutableState<StreamItem?>,
    private val chatDraftHolder: SaveableStateHolder,
    private val showStreamAuthor: Boolean,
    private val realtimeSocket: Socket,
    private val token: MutableState<String>,
    private val profile: MutableState<UserProfile?>,
    private val chatSettings: MutableState<ChatSettings>,
    private val imageViewerOpen: MutableState<Boolean>,
    private val selectedTab: MutableState<AppTab>,
    private val searchListState: LazyListState,
    private val scope: CoroutineScope,
    private val deletedStreamIds: MutableSet<String>,
    private val autofillManager: AutofillManager?,
    private val prefs: SharedPreferences,
    private val profileRefreshing: MutableState<Boolean>,
    private val profileReload: MutableIntState,
    private val editingProfile: MutableState<Boolean>,
    private val liveStream: StreamItem?,
    private val homeListState: LazyListState,
    private val homeStreams: List<StreamItem>,
    private val showLiveBanner: State<Boolean>,
    private val totalStreams: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val feedGeneration: MutableIntState,
    private val streams: MutableState<List<StreamItem>>,
    private val showDonate: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchPhrase: MutableState<Boolean>,
    private val searchSortDate: MutableState<Boolean>,
    private val expandedSearchIds: MutableState<Set<String>>,
    private val searchStreams: MutableState<List<StreamItem>>,
    private val searchTotal: MutableIntState,
    private val searchHasRun: MutableState<Boolean>,
    private val searchLoading: MutableState<Boolean>,
    private val searchError: MutableState<String>,
    private val submittedSearch: MutableState<Triple<String, Boolean, Boolean>?>,
    private val searchJob: MutableState<Job?>,
    private val searchGeneration: MutableIntState,
    private val requestedPlayback: MutableState<Pair<String, Long>?>,
    private val chatComposerHeight: MutableIntState,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val loginError: MutableState<String>,
    private val loginBusy: MutableState<Boolean>,
    private val checkingAppUpdate: MutableState<Boolean>,
    private val availableAppUpdate: MutableState<AppVersionInfo?>,
    private val showAppUpdate: MutableState<Boolean>,
    private val profileRefreshError: MutableState<String?>,
) {
    // The lower layer is an AnimatedContent keyed on whether the expanded video page should show.
    // The upper layer is the video, drawn above it while a stream is selected or while a page
    // slide is still moving it. The caller's BoxWithConstraints supplies the size limits for the
    // video.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
                // These limits are passed unchanged to the floating video as availableWidth and
                // availableHeight.
                val maxWidth = boxScope.maxWidth
                val maxHeight = boxScope.maxHeight
                // This is null as soon as a stream is closed, even while the close animation is
                // still running.
                val previousStream = selected.value
                // Falls back to lastSelected so the video page and floating video still have a
                // stream while they slide out after selected is cleared. It is null only if
                // nothing has ever been selected.
                val currentStream = previousStream ?: lastSelected.value
                // Target is true only when a stream is selected, a player exists and the player is
                // expanded. Collapsing or closing the player, or losing the player, all navigate
                // back to the home page.
                val videoNavigation = updateTransition(
                    targetState = previousStream != null && activePlayer != null && !playerCollapsed.value,
                    label = "streamNavigation",
                )
                // 0f means the video page is fully shown and 1f means fully off-screen. This value
                // drives the floating video only while slidingVideoLayer is true.
                val videoPage = videoNavigation.animateFloat(
                    transitionSpec = { pageSlideSpec() },
                    label = "videoPageSlide",
                ) { stream ->
                    if (stream) 0f else 1f
                }
                // The video layer follows the page slide only while a page navigation is animating.
                val slidingVideoLayer = pageNavigation.value &&
                    (videoNavigation.isRunning || videoNavigation.currentState != videoNavigation.targetState)
                // Entering the video page slides it in from the right edge while the home page
                // drifts a third of the width to the left. Going back reverses this.
                // SizeTransform(clip = false) keeps both pages from being clipped while they
                // overlap.
                videoNavigation.AnimatedContent(
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        val pageSpec = tween<IntOffset>(
                            durationMillis = 320,
                            easing = FastOutSlowInEasing,
                        )
                        val page = if (targetState) {
                            // Each slide lambda receives the full width in pixels and returns the
                            // start or end x-offset for that page.
                            slideInHorizontally(animationSpec = pageSpec) { full -> full } togetherWith
                                slideOutHorizontally(animationSpec = pageSpec) { full -> -full / 3 }
                        } else {
                            slideInHorizontally(animationSpec = pageSpec) { full -> -full / 3 } togetherWith
                                slideOutHorizontally(animationSpec = pageSpec) { full -> full }
                        }
                        page.apply {
                            // The video page gets the higher z-index when it enters. Going back,
                            // the incoming home page gets 0, so the outgoing video page is still
                            // drawn above it as it slides away.
                            targetContentZIndex = if (targetState) {
                                1f
                            } else {
                                0f
                            }
                        }.using(SizeTransform(clip = false))
                    },
                ) { showVideoPage ->
                    Box(Modifier.fillMaxSize()) {
                        // Within one content slot showVideoPage never changes, so each slot shows
                        // exactly one of the two MainScreen copies. ExitTransition.None leaves all
                        // outgoing motion to the AnimatedContent slide.
                        AnimatedVisibility(
                            visible = !showVideoPage,
                            enter = fadeIn(tween(180)),
                            exit = ExitTransition.None,
                        ) {
                            // Logout resets every session field. It also sets playerCollapsed to
                            // true and pageNavigation to false, so leaving the video page after
                            // logout does not animate the floating video with the page.
                            MainScreen(
                                loading = loading,
                            refreshing = refreshing,
                            error = error,
                            feedGeneration = feedGeneration,
                            streams = streams,
                            selected = selected,
                            playerCollapsed = playerCollapsed,
                            showDonate = showDonate,
                            searchQuery = searchQuery,
                            searchPhrase = searchPhrase,
                            searchSortDate = searchSortDate,
                            expandedSearchIds = expandedSearchIds,
                            searchStreams = searchStreams,
                            searchTotal = searchTotal,
                            searchHasRun = searchHasRun,
                            searchLoading = searchLoading,
                            searchError = searchError,
                            submittedSearch = submittedSearch,
                            searchJob = searchJob,
                            searchGeneration = searchGeneration,
                            requestedPlayback = requestedPlayback,
                            chatComposerHeight = chatComposerHeight,
                            activeStream = previousStream,
                            token = token.value,
                            username = username.value,
                            password = password.value,
                            onUsernameChange = { username.value = it; loginError.value = "" },
                            onPasswordChange = { password.value = it; loginError.value = "" },
                            loginError = loginError.value,
                            loginBusy = loginBusy.value,
                            profile = profile.value,
                            profileReload = profileReload,
                            isVideoTransitioning = videoNavigation.isRunning ||
                                videoNavigation.currentState != videoNavigation.targetState,
                            onLogin = { loginBusy.value = true; scope.launch { performLogin(autofillManager, prefs, username, password, token, loginError, loginBusy) } },
                            chatSettings = chatSettings.value,
                            imageViewerOpen = imageViewerOpen.value,
                            selectedTab = selectedTab.value,
                            onTabSelected = {
                                selectedTab.value = it
                                if (it != AppTab.SEARCH) pageNavigation.value = true
                            },
                            searchListState = searchListState,
                            scope = scope,
                            deletedStreamIds = deletedStreamIds,
                            onLogout = {
                                autofillManager?.cancel()
                                prefs.logout()
                                token.value = defaultToken
                                profile.value = null
                                chatSettings.value = ChatSettings()
                                deletedStreamIds.clear()
                                selectedTab.value = AppTab.HOME
                                selected.value = null
                                lastSelected.value = null
                                playerCollapsed.value = true
                                pageNavigation.value = false
                            },
                            profileRefreshing = profileRefreshing.value,
                            profileRefreshError = profileRefreshError.value,
                            editingProfile = editingProfile.value,
                            onRetryAuth = { profileReload.intValue++ },
                            onRefreshProfile = { profileReload.intValue++ },
                            onStartEditingProfile = { editingProfile.value = true },
                            onStopEditingProfile = { editingProfile.value = false },
                            userFeed = liveStream,
                            streamsListState = homeListState,
                            userFeedStreams = homeStreams,
                            userFeedLoading = showLiveBanner.value,
                            totalStreams = totalStreams.intValue,
                            appUpdateAvailable = availableAppUpdate.value,
                            appUpdateChecking = checkingAppUpdate.value,
                            onCheckAppUpdate = { scope.checkAppUpdate(activity, checkingAppUpdate, availableAppUpdate, showAppUpdate, manual = true) },
                            onOpenAppUpdate = { showAppUpdate.value = true },
                            onDismissAppUpdate = { showAppUpdate.value = false },
                            profileAvatarMessage = null,
                        )
                        }
                        // This copy passes currentStream instead of previousStream, so the page
                        // keeps its stream after selected is cleared and during its own exit
                        // slide.
                        AnimatedVisibility(
                            visible = showVideoPage,
                            enter = fadeIn(tween(1)),
                            exit = ExitTransition.None,
                        ) {
                            // Both copies share the same state holders and callbacks. A change
                            // made to one copy's arguments must be mirrored in the other, or the
                            // two pages will act differently.
                            MainScreen(
                                loading = loading,
                            refreshing = refreshing,
                            error = error,
                            feedGeneration = feedGeneration,
                            streams = streams,
                            selected = selected,
                            playerCollapsed = playerCollapsed,
                            showDonate = showDonate,
                            searchQuery = searchQuery,
                            searchPhrase = searchPhrase,
                            searchSortDate = searchSortDate,
                            expandedSearchIds = expandedSearchIds,
                            searchStreams = searchStreams,
                            searchTotal = searchTotal,
                            searchHasRun = searchHasRun,
                            searchLoading = searchLoading,
                            searchError = searchError,
                            submittedSearch = submittedSearch,
                            searchJob = searchJob,
                            searchGeneration = searchGeneration,
                            requestedPlayback = requestedPlayback,
                            chatComposerHeight = chatComposerHeight,
                            activeStream = currentStream,
                            token = token.value,
                            username = username.value,
                            password = password.value,
                            onUsernameChange = { username.value = it; loginError.value = "" },
                            onPasswordChange = { password.value = it; loginError.value = "" },
                            loginError = loginError.value,
                            loginBusy = loginBusy.value,
                            profile = profile.value,
                            profileReload = profileReload,
                            isVideoTransitioning = videoNavigation.isRunning ||
                                videoNavigation.currentState != videoNavigation.targetState,
                            onLogin = { loginBusy.value = true; scope.launch { performLogin(autofillManager, prefs, username, password, token, loginError, loginBusy) } },
                            chatSettings = chatSettings.value,
                            imageViewerOpen = imageViewerOpen.value,
                            selectedTab = selectedTab.value,
                            onTabSelected = {
                                selectedTab.value = it
                                if (it != AppTab.SEARCH) pageNavigation.value = true
                            },
                            searchListState = searchListState,
                            scope = scope,
                            deletedStreamIds = deletedStreamIds,
                            onLogout = {
                                autofillManager?.cancel()
                                prefs.logout()
                                token.value = defaultToken
                                profile.value = null
                                chatSettings.value = ChatSettings()
                                deletedStreamIds.clear()
                                selectedTab.value = AppTab.HOME
                                selected.value = null
                                lastSelected.value = null
                                playerCollapsed.value = true
                                pageNavigation.value = false
                            },
                            profileRefreshing = profileRefreshing.value,
                            profileRefreshError = profileRefreshError.value,
                            editingProfile = editingProfile.value,
                            onRetryAuth = { profileReload.intValue++ },
                            onRefreshProfile = { profileReload.intValue++ },
                            onStartEditingProfile = { editingProfile.value = true },
                            onStopEditingProfile = { editingProfile.value = false },
                            userFeed = liveStream,
                            streamsListState = homeListState,
                            userFeedStreams = homeStreams,
                            userFeedLoading = showLiveBanner.value,
                            totalStreams = totalStreams.intValue,
                            appUpdateAvailable = availableAppUpdate.value,
                            appUpdateChecking = checkingAppUpdate.value,
                            onCheckAppUpdate = { scope.checkAppUpdate(activity, checkingAppUpdate, availableAppUpdate, showAppUpdate, manual = true) },
                            onOpenAppUpdate = { showAppUpdate.value = true },
                            onDismissAppUpdate = { showAppUpdate.value = false },
                            profileAvatarMessage = null,
                        )
                        }
                    }
                }
                (previousStream ?: currentStream.takeIf { slidingVideoLayer })?.let { video ->
                    activePlayer?.let { player ->
                        AnimatedStreamVideo(
                            stream = video,
                            player = player,
                            baseUrl = server,
                            authToken = token.value,
                            imageLoader = imageLoader,
                            expanded = !playerCollapsed.value,
                            reservedHeight = if (selectedTab.value == AppTab.CHAT) {
                                // chatComposerHeight is in pixels and is converted to dp before
                                // the gap is added. With a 168 px composer at density 2 and the
                                // keyboard closed, this gives 84 dp + 92 dp = 176 dp.
                                with(LocalDensity.current) { chatComposerHeight.intValue.toDp() } +
                                    if (WindowInsets.ime.getBottom(LocalDensity.current) > 0) {
                                        // While the keyboard inset is non-zero, a 12 dp gap is
                                        // added above the composer instead of 92 dp.
                                        12.dp
                                    } else {
                                        92.dp
                                    }
                            } else {
                                // Outside the chat tab the dock height ignores the composer and
                                // the keyboard.
                                92.dp
                            },
                            slideProgress = videoPage.takeIf { slidingVideoLayer },
                            onPlayerViewChanged = { activity.visiblePlayerView = it },
                            maxWidth = maxWidth,
                            maxHeight = maxHeight,
                            onDismiss = { selected.value = null; playerCollapsed.value = false },
                            onCollapse = {
                                pageNavigation.value = true
                                playerCollapsed.value = true
                                if (selectedTab.value != AppTab.SEARCH) {
                                    // A button collapse sets pageNavigation so the floating video
                                    // slides with the page. It returns to HOME unless the user is
                                    // on SEARCH, which keeps search results in place.
                                    selectedTab.value = AppTab.HOME
                                }
                            },
                            onGestureCollapse = {
                                pageNavigation.value = false
                                playerCollapsed.value = true
                                if (selectedTab.value != AppTab.SEARCH) {
                                    // A swipe collapse clears pageNavigation, so the video does
                                    // not also follow the page slide. Otherwise the tab handling
                                    // matches onCollapse.
                                    selectedTab.value = AppTab.HOME
                                }
                            },
                            onExpand = { pageNavigation.value = false; playerCollapsed.value = false },
                            onToggleFullscreen = activity::toggleVideoFullscreen,
                        )
                    }
                }
    }
}
