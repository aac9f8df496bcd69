package ru.alsator.streams

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Returns the content lambda for an AnimatedContent keyed on a Boolean, where true means the
 * search page is showing. Every page and the dock share the same Scaffold and bottom bar, so only
 * the page area changes during the transition. The insets are set to zero, so Scaffold puts no
 * system-bar insets into scaffoldPadding; that padding only reserves room for the bottom bar. The
 * Scaffold container and the Column both paint ink, so no other background shows through while the
 * content animates.
 */
@Composable
internal fun StreamingAppTabContent(
    selectedTab: androidx.compose.runtime.MutableState<AppTab>,
    searchListState: LazyListState,
    scope: kotlinx.coroutines.CoroutineScope,
    deletedStreamIds: Set<String>,
    imageLoader: ImageLoader,
    chatDraftHolder: SaveableStateHolder,
    autofillManager: AutofillManager?,
    prefs: SharedPreferences,
    activity: MainActivity,
    profile: androidx.compose.runtime.MutableState<UserProfile?>,
    profileRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    profileReload: MutableIntState,
    editingProfile: androidx.compose.runtime.MutableState<Boolean>,
    liveStream: StreamItem?,
    homeListState: LazyListState,
    homeStreams: List<StreamItem>,
    showStreamAuthor: Boolean,
    showLiveBanner: State<Boolean>,
    totalStreams: MutableIntState,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    token: androidx.compose.runtime.MutableState<String?>,
    feedGeneration: MutableIntState,
    streams: androidx.compose.runtime.MutableState<List<StreamItem>>,
    selected: androidx.compose.runtime.MutableState<StreamItem?>,
    playerCollapsed: androidx.compose.runtime.MutableState<Boolean>,
    pageNavigation: androidx.compose.runtime.MutableState<Boolean>,
    showDonate: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    searchPhrase: androidx.compose.runtime.MutableState<Boolean>,
    searchSortDate: androidx.compose.runtime.MutableState<Boolean>,
    expandedSearchIds: androidx.compose.runtime.MutableState<Set<String>>,
    searchStreams: androidx.compose.runtime.MutableState<List<StreamItem>>,
    searchTotal: MutableIntState,
    searchHasRun: androidx.compose.runtime.MutableState<Boolean>,
    searchLoading: androidx.compose.runtime.MutableState<Boolean>,
    searchError: androidx.compose.runtime.MutableState<String?>,
    submittedSearch: androidx.compose.runtime.MutableState<Triple<String, Boolean, Boolean>?>,
    searchJob: androidx.compose.runtime.MutableState<Job?>,
    searchGeneration: MutableIntState,
    requestedPlayback: androidx.compose.runtime.MutableState<Pair<String, Long>?>,
    realtimeSocket: Socket,
    chatSettings: androidx.compose.runtime.MutableState<ChatSettings>,
    chatComposerHeight: MutableIntState,
    imageViewerOpen: androidx.compose.runtime.MutableState<Boolean>,
    username: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    loginError: androidx.compose.runtime.MutableState<String?>,
    loginBusy: androidx.compose.runtime.MutableState<Boolean>,
    checkingAppUpdate: androidx.compose.runtime.MutableState<Boolean>,
    availableAppUpdate: androidx.compose.runtime.MutableState<AppVersionInfo?>,
    showAppUpdate: androidx.compose.runtime.MutableState<Boolean>,
    profileRefreshError: androidx.compose.runtime.MutableState<String?>,
): @Composable AnimatedContentScope.(Boolean) -> Unit = { searchMode ->
    // The search page wins when requested; a stored SEARCH tab otherwise falls back to HOME.
    val tab = if (searchMode) AppTab.SEARCH else selectedTab.value.takeUnless { it == AppTab.SEARCH } ?: AppTab.HOME
    Scaffold(
        bottomBar = { NavigationBarHost(selectedTab) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = ink,
    ) { scaffoldPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ink)
                .padding(scaffoldPadding),
        ) {
            // weight(1f) gives the page only the height left after the player dock is measured.
            // The dock therefore keeps its own height and is never pushed off screen by a long
            // page. Without the weight, a fillMaxSize page would take the whole column and leave
            // the dock no room.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // The page is given the resolved tab rather than selectedTab.value, so a stored
                // SEARCH value is never rendered while searchMode is false. selectedTab is still
                // passed in full so pages can change the tab. All other state is forwarded
                // unchanged, and the page owns what it does with it.
                StreamingAppPageContent(
                    tab,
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
                    selectedTab,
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
                )(PaddingValues())
            }
            // The dock comes after the weighted Box, so it always sits between the page and the
            // bottom bar. It gets selectedTab and pageNavigation as mutable state, so it can
            // switch the page itself. It receives none of the search state, so search changes do
            // not reach it through these parameters.
            StreamingAppPlayerDock(
                liveStream = liveStream,
                selected = selected,
                playerCollapsed = playerCollapsed,
                selectedTab = selectedTab,
                pageNavigation = pageNavigation,
            )
        }
    }
}

/**
 * Room under the page for the collapsed floating video (a 216 dp wide 16:9 card with its margin),
 * so the card never covers the page's end. The chat tab keeps the card above its composer instead.
 */
@Composable
internal fun StreamingAppPlayerDock(
    liveStream: StreamItem?,
    selected: MutableState<StreamItem?>,
    playerCollapsed: MutableState<Boolean>,
    selectedTab: MutableState<AppTab>,
    pageNavigation: MutableState<Boolean>,
) {
    if (selected.value != null && playerCollapsed.value && selectedTab.value != AppTab.CHAT) {
        Spacer(Modifier.height(216.dp * 9f / 16f + 12.dp))
    }
}
