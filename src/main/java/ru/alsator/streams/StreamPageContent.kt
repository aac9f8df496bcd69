/*
 * Chooses what fills the page area: either the chat for the current stream, or the tab pages with
 * an animated slide into and out of search. All state lives in the holders passed to the
 * constructor, and the class keeps only references to them. Writes made by the chat or tab content
 * therefore reach every other reader of the same holders. invoke takes a Boolean from its caller.
 * True draws StreamChatContent with the active player. False runs an AnimatedContent keyed on
 * whether selectedTab is SEARCH and hands each page's scope and search flag to
 * StreamingAppTabContent.
 */
package ru.alsator.streams

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.unit.IntOffset
import androidx.media3.session.MediaController
import coil.ImageLoader
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plain constructor values such as activePlayer, showStreamAuthor, liveStream, homeStreams and
 * deletedStreamIds stay fixed for the life of an instance, so a new value only shows up in a new
 * StreamPageContent. The MutableState and MutableIntState holders are read when invoke runs, so
 * Compose redraws the readers whenever another part of the app writes them.
 */
internal class StreamPageContent(
    private val selected: MutableState<StreamItem?>,
    private val lastSelected: MutableState<StreamItem?>,
    private val chatDraftHolder: SaveableStateHolder,
    private val activePlayer: MediaController?,
    private val showStreamAuthor: Boolean,
    private val imageLoader: ImageLoader,
    private val realtimeSocket: Socket,
    private val pageTransition: Transition<Boolean>,
    private val token: MutableState<String?>,
    private val profile: MutableState<UserProfile?>,
    private val chatSettings: MutableState<ChatSettings>,
    private val imageViewerOpen: MutableState<Boolean>,
    private val selectedTab: MutableState<AppTab>,
    private val searchListState: LazyListState,
    private val scope: CoroutineScope,
    private val deletedStreamIds: Set<String>,
    private val autofillManager: AutofillManager?,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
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
    private val error: MutableState<String?>,
    private val feedGeneration: MutableIntState,
    private val streams: MutableState<List<StreamItem>>,
    private val playerCollapsed: MutableState<Boolean>,
    private val pageNavigation: MutableState<Boolean>,
    private val showDonate: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchPhrase: MutableState<Boolean>,
    private val searchSortDate: MutableState<Boolean>,
    private val expandedSearchIds: MutableState<Set<String>>,
    private val searchStreams: MutableState<List<StreamItem>>,
    private val searchTotal: MutableIntState,
    private val searchHasRun: MutableState<Boolean>,
    private val searchLoading: MutableState<Boolean>,
    private val searchError: MutableState<String?>,
    private val submittedSearch: MutableState<Triple<String, Boolean, Boolean>?>,
    private val searchJob: MutableState<Job?>,
    private val searchGeneration: MutableIntState,
    private val requestedPlayback: MutableState<Pair<String, Long>?>,
    private val chatComposerHeight: MutableIntState,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val loginError: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val checkingAppUpdate: MutableState<Boolean>,
    private val availableAppUpdate: MutableState<AppVersionInfo?>,
    private val showAppUpdate: MutableState<Boolean>,
    private val profileRefreshError: MutableState<String?>,
) {
    // In the tab branch, AnimatedContent keeps both the leaving and the entering page composed
    // until the 320 ms slide ends. For that time two StreamingAppTabContent calls run side by
    // side, one with searchMode true and one with false. Both read and write the same holders,
    // such as searchQuery, searchStreams and selected. The scope passed as this to
    // StreamingAppTabContent is the one AnimatedContent gives that page's content lambda.
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, targetEmbeddedChat: Boolean) {
                // Falls back to lastSelected so the chat still has a stream while selected is
                // null. With both null, or with no player, nothing is drawn. The holder key "stream-<id>" gives each
                // stream its own saved draft, so switching back to a stream restores its unsent
                // text.
                if (targetEmbeddedChat) {
                    // Because activePlayer is a constructor val, a player that becomes available
                    // later only reaches this branch through a new instance built with it.
                    val player = activePlayer ?: return
                    (selected.value ?: lastSelected.value)?.let { stream ->
                        chatDraftHolder.SaveableStateProvider("stream-${stream.id}") {
                            // token, profile, chatSettings and imageViewerOpen go in as holders
                            // rather than values, so changes the chat writes are seen by the tab
                            // pages, which receive the same holders. realtimeSocket and
                            // pageTransition are shared with the rest of the page in the same way.
                            StreamChatContent(
                                stream = stream,
                                player = player,
                                showAuthor = showStreamAuthor,
                                imageLoader = imageLoader,
                                socket = realtimeSocket,
                                transition = pageTransition,
                                token = token,
                                profile = profile,
                                settings = chatSettings,
                                imageViewerOpen = imageViewerOpen,
                            )
                        }
                    }
                } else {
                    // Slides over 320 ms. Opening search: the search page enters from the right
                    // edge at full width, and the old page drifts left by a third. On a 1080 px
                    // wide page, they start at x = 1080 and end at x = -360. Closing runs the
                    // reverse. The z-index keeps the search page on top both ways: 1 as it enters,
                    // 0 for the incoming page on the way back. SizeTransform without clipping
                    // keeps the offset pages from being cut at the bounds. StreamingAppTabContent takes its
                    // arguments by position, so their order must match its parameter list.
                    AnimatedContent(
                        targetState = selectedTab.value == AppTab.SEARCH,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = {
                            val spec = tween<IntOffset>(320, easing = FastOutSlowInEasing)
                            if (targetState) {
                                (slideInHorizontally(spec) { it } togetherWith slideOutHorizontally(spec) { -it / 3 }).apply { targetContentZIndex = 1f }
                            } else {
                                (slideInHorizontally(spec) { -it / 3 } togetherWith slideOutHorizontally(spec) { it }).apply { targetContentZIndex = 0f }
                            }.using(SizeTransform(clip = false))
                        },
                        label = "searchNavigation",
                    ) { searchMode ->
                StreamingAppTabContent(
                    selectedTab,
                    searchListState,
                    scope,
                    deletedStreamIds,
                    imageLoader,
                    chatDraftHolder,
                    autofillManager,
                    prefs,
                    activity,
                    profile,
                    profileRefreshing,
                    profileReload,
                    editingProfile,
                    liveStream,
                    homeListState,
                    homeStreams,
                    showStreamAuthor,
                    showLiveBanner,
                    totalStreams,
                    loading,
                    refreshing,
                    error,
                    token,
                    feedGeneration,
                    streams,
                    selected,
                    playerCollapsed,
                    pageNavigation,
                    showDonate,
                    searchQuery,
                    searchPhrase,
                    searchSortDate,
                    expandedSearchIds,
                    searchStreams,
                    searchTotal,
                    searchHasRun,
                    searchLoading,
                    searchError,
                    submittedSearch,
                    searchJob,
                    searchGeneration,
                    requestedPlayback,
                    realtimeSocket,
                    chatSettings,
                    chatComposerHeight,
                    imageViewerOpen,
                    username,
                    password,
                    loginError,
                    loginBusy,
                    checkingAppUpdate,
                    availableAppUpdate,
                    showAppUpdate,
                    profileRefreshError,
                )(this, searchMode)
            }
        }
    }
}
