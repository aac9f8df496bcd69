/*
 * Builds the content for whichever bottom tab is active, as an extension on AnimatedContentScope
 * so the caller can animate between tabs. Every piece of state is hoisted into the caller and
 * passed in as a MutableState, State or plain value. The branches only read that state for display
 * and write it from event callbacks. Loading work goes to refresh, loadMore, search,
 * checkAppUpdate and ApiService.login, each run in the given CoroutineScope with the same state
 * objects, so results land where this function reads them on the next recomposition. Opening a
 * stream, showing the donate prompt and sending guests to the profile tab all follow one
 * started/access/token check, repeated in each place a stream can be opened.
 */
package ru.alsator.streams

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.SaveableStateHolder
import coil.ImageLoader
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.Pair
import kotlin.Triple

/**
 * Takes the states themselves rather than their values wherever the branch or a callee writes them
 * back, such as composerHeight and imageViewerOpen for the chat. deletedStreamIds, homeStreams,
 * liveStream and showStreamAuthor are read-only snapshots from the caller; they are passed on
 * unchanged to the feed and search loaders and the screens.
 */
@Composable
internal fun AnimatedContentScope.AnimatedSectionContent(
    section: AppTab,
    imageLoader: ImageLoader,
    realtimeSocket: Socket,
    prefs: SharedPreferences,
    autofillManager: AutofillManager?,
    activity: MainActivity,
    scope: CoroutineScope,
    chatDraftHolder: SaveableStateHolder,
    homeListState: LazyListState,
    searchListState: LazyListState,
    streamsState: MutableState<List<StreamItem>>,
    homeStreams: List<StreamItem>,
    liveStream: StreamItem?,
    selectedState: MutableState<StreamItem?>,
    feedGenerationState: MutableIntState,
    searchQueryState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    tokenState: MutableState<String?>,
    totalStreamsState: MutableIntState,
    searchTotalState: MutableIntState,
    selectedTabState: MutableState<AppTab>,
    playerCollapsedState: MutableState<Boolean>,
    pageNavigationState: MutableState<Boolean>,
    showDonateState: MutableState<Boolean>,
    profileState: MutableState<UserProfile?>,
    profileRefreshingState: MutableState<Boolean>,
    profileRefreshErrorState: MutableState<String?>,
    profileReloadState: MutableIntState,
    editingProfileState: MutableState<Boolean>,
    chatSettingsState: MutableState<ChatSettings>,
    chatComposerHeightState: MutableIntState,
    imageViewerOpenState: MutableState<Boolean>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    loginErrorState: MutableState<String?>,
    loginBusyState: MutableState<Boolean>,
    checkingAppUpdateState: MutableState<Boolean>,
    availableAppUpdateState: MutableState<AppVersionInfo?>,
    showAppUpdateState: MutableState<Boolean>,
    showStreamAuthor: Boolean,
    showLiveBannerState: State<Boolean>,
    deletedStreamIds: Set<String>,
    searchPhraseState: MutableState<Boolean>,
    searchSortDateState: MutableState<Boolean>,
    searchStreamsState: MutableState<List<StreamItem>>,
    searchLoadingState: MutableState<Boolean>,
    searchErrorState: MutableState<String?>,
    expandedSearchIdsState: MutableState<Set<String>>,
    searchHasRunState: MutableState<Boolean>,
    submittedSearchState: MutableState<Triple<String, Boolean, Boolean>?>,
    searchJobState: MutableState<Job?>,
    searchGenerationState: MutableIntState,
    requestedPlaybackState: MutableState<Pair<String, Long>?>,
) {
    // The when covers each tab by value, and only the matching branch is composed. Switching
    // selectedTabState from a callback makes the caller pass a new section and the old branch
    // leaves composition.
    when (section) {
        // The home tab stacks three parts from the top: a 48 dp bar, the live-stream summary
        // banner, then the feed list.
        AppTab.HOME -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the logo button to the left edge and the search button to the
            // right, with any free width between them.
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp).background(ink),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The press state drives a tint of primary at 20% alpha that fades in and out over
                // 120 ms. The same interaction source must be passed to the button, or the tint
                // never changes.
                val logoInteraction = remember { MutableInteractionSource() }
                val logoPressed by logoInteraction.collectIsPressedAsState()
                // A tween of 120 ms is short enough to track a quick tap. When the press ends, the
                // colour animates back to transparent instead of snapping.
                val logoBackground by animateColorAsState(
                    targetValue = if (logoPressed) primary.copy(alpha = 0.2f) else Color.Transparent,
                    animationSpec = tween(120),
                    label = "logoPress"
                )
                // Tapping the app name scrolls the home feed to its first item. ScrollToTopAction
                // is built per click and invoked inside the launched coroutine, since scrolling a
                // LazyListState suspends.
                TextButton(
                    onClick = { scope.launch { ScrollToTopAction(homeListState)() } },
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(logoBackground),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    interactionSource = logoInteraction
                ) {
                    Text(stringResource(R.string.app_name), color = primary)
                }
                // Each button has its own interaction source, so pressing one tints only that
                // button.
                val searchInteraction = remember { MutableInteractionSource() }
                val searchPressed by searchInteraction.collectIsPressedAsState()
                val searchBackground by animateColorAsState(
                    targetValue = if (searchPressed) primary.copy(alpha = 0.2f) else Color.Transparent,
                    animationSpec = tween(120),
                    label = "searchPress"
                )
                // This button only switches the tab; the search branch then renders with whatever
                // query and results its states already hold.
                IconButton(
                    onClick = { selectedTabState.value = AppTab.SEARCH },
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(searchBackground),
                    interactionSource = searchInteraction
                ) {
                    // The icon has no content description.
                    Icon(Icons.Filled.Search, contentDescription = null)
                }
            }
            // The banner shows liveStream only while showLiveBannerState is true. Tapping it runs
            // the same scroll-to-top as the logo, not a stream open.
            StreamSummaryBar(
                item = liveStream,
                visible = showLiveBannerState.value,
                onClick = { scope.launch { ScrollToTopAction(homeListState)() } }
            )
            // The pull to refresh passes reset = true. The retry after a failed load omits reset and
            // leaves it to refresh's default. Both use the feed generation counter and
            // deletedStreamIds so the same rules apply to the reloaded list.
            HomeScreen(
                streams = homeStreams,
                listState = homeListState,
                total = totalStreamsState.intValue,
                loading = loadingState.value,
                refreshing = refreshingState.value,
                error = errorState.value,
                baseUrl = server,
                token = tokenState.value,
                imageLoader = imageLoader,
                showStreamAuthor = showStreamAuthor,
                onRefresh = {
                    scope.refresh(
                        reset = true,
                        generationState = feedGenerationState,
                        loadingState = loadingState,
                        refreshingState = refreshingState,
                        errorState = errorState,
                        tokenState = tokenState,
                        deletedStreamIds = deletedStreamIds,
                        listState = homeListState,
                        streamsState = streamsState,
                        selectedTabState = selectedTabState,
                        selectedState = selectedState,
                        playerCollapsedState = playerCollapsedState,
                        totalStreamsState = totalStreamsState
                    )
                },
                onRetry = {
                    scope.refresh(
                        generationState = feedGenerationState,
                        loadingState = loadingState,
                        refreshingState = refreshingState,
                        errorState = errorState,
                        tokenState = tokenState,
                        deletedStreamIds = deletedStreamIds,
                        listState = homeListState,
                        streamsState = streamsState,
                        selectedTabState = selectedTabState,
                        selectedState = selectedState,
                        playerCollapsedState = playerCollapsedState,
                        totalStreamsState = totalStreamsState
                    )
                },
                onLoadMore = {
                    scope.loadMore(
                        loadingState = loadingState,
                        streamsState = streamsState,
                        totalStreamsState = totalStreamsState,
                        errorState = errorState,
                        tokenState = tokenState,
                        deletedStreamIds = deletedStreamIds,
                        listState = homeListState,
                        selectedTabState = selectedTabState,
                        selectedState = selectedState,
                        playerCollapsedState = playerCollapsedState
                    )
                },
                onStreamClick = { stream ->
                    if (stream.started) {
                        // Clicks on streams that have not started do nothing. For a started stream
                        // there are three outcomes: play it when access is granted, offer a
                        // donation when the user is signed in without access, or send a guest to
                        // the profile tab to sign in.
                        if (stream.access) {
                            pageNavigationState.value = true
                            // The selected item is replaced only when the id differs, so tapping
                            // the stream already loaded keeps the current StreamItem object in
                            // selectedState.
                            if (selectedState.value?.id != stream.id) {
                                selectedState.value = stream
                            }
                            // Clearing the collapsed flag opens the player at full size. Together
                            // with pageNavigationState = true, this differs from opening the same
                            // stream from a search hit.
                            playerCollapsedState.value = false
                        } else if (!tokenState.value.isNullOrBlank()) {
                            // A non-blank token means the user is signed in but lacks access, so
                            // the donate prompt is shown instead of the player.
                            showDonateState.value = true
                        } else {
                            // With no token, the profile branch below renders the guest login
                            // form.
                            selectedTabState.value = AppTab.PROFILE
                        }
                    }
                }
            )
        }

        // Every search action, including the phrase and sort toggles, goes through scope.search
        // with the same fifteen state arguments. The toggles first store the new flag, so the
        // search they start reads the updated value from phraseState or sortDateState.
        AppTab.SEARCH -> SearchScreen(
            query = searchQueryState.value,
            onQueryChange = { searchQueryState.value = it },
            onSearch = {
                scope.search(
                    listState = searchListState,
                    loadingState = searchLoadingState,
                    submittedSearchState = submittedSearchState,
                    queryState = searchQueryState,
                    phraseState = searchPhraseState,
                    sortDateState = searchSortDateState,
                    searchJobState = searchJobState,
                    searchGenerationState = searchGenerationState,
                    searchHasRunState = searchHasRunState,
                    streamsState = searchStreamsState,
                    totalStreamsState = searchTotalState,
                    expandedSearchIdsState = expandedSearchIdsState,
                    errorState = searchErrorState,
                    tokenState = tokenState,
                    deletedStreamIds = deletedStreamIds
                )
            },
            phraseSearch = searchPhraseState.value,
            onPhraseSearchChange = { value ->
                searchPhraseState.value = value
                scope.search(
                    listState = searchListState,
                    loadingState = searchLoadingState,
                    submittedSearchState = submittedSearchState,
                    queryState = searchQueryState,
                    phraseState = searchPhraseState,
                    sortDateState = searchSortDateState,
                    searchJobState = searchJobState,
                    searchGenerationState = searchGenerationState,
                    searchHasRunState = searchHasRunState,
                    streamsState = searchStreamsState,
                    totalStreamsState = searchTotalState,
                    expandedSearchIdsState = expandedSearchIdsState,
                    errorState = searchErrorState,
                    tokenState = tokenState,
                    deletedStreamIds = deletedStreamIds
                )
            },
            sortDate = searchSortDateState.value,
            onSortByDateChange = { value ->
                searchSortDateState.value = value
                scope.search(
                    listState = searchListState,
                    loadingState = searchLoadingState,
                    submittedSearchState = submittedSearchState,
                    queryState = searchQueryState,
                    phraseState = searchPhraseState,
                    sortDateState = searchSortDateState,
                    searchJobState = searchJobState,
                    searchGenerationState = searchGenerationState,
                    searchHasRunState = searchHasRunState,
                    streamsState = searchStreamsState,
                    totalStreamsState = searchTotalState,
                    expandedSearchIdsState = expandedSearchIdsState,
                    errorState = searchErrorState,
                    tokenState = tokenState,
                    deletedStreamIds = deletedStreamIds
                )
            },
            listState = searchListState,
            expandedStreamIds = expandedSearchIdsState.value,
            onToggleStreamBody = { id ->
                expandedSearchIdsState.value = if (id in expandedSearchIdsState.value) expandedSearchIdsState.value - id
                else expandedSearchIdsState.value + id
            },
            onOpenStream = { stream, position ->
                if (stream.started) {
                    // Only started streams respond here too, with the same donate and login
                    // fallbacks as the home feed.
                    if (stream.access) {
                        // Opening from a search hit sets pageNavigationState to false, while the
                        // home feed and onOpenAuthor set it to true.
                        pageNavigationState.value = false
                        // The requested start point is stored before the stream is selected, so it
                        // is already there when selectedState changes. For example, position 95
                        // becomes the pair of stream.id and 95L.
                        requestedPlaybackState.value = stream.id to position.toLong()
                        // Unlike the home feed, selectedState is assigned even when the id matches
                        // the current stream, so the new requested position goes with a fresh
                        // selection.
                        selectedState.value = stream
                        // The player opens collapsed for a search hit, keeping the search results
                        // on screen.
                        playerCollapsedState.value = true
                    } else if (!tokenState.value.isNullOrBlank()) {
                        // Signed in but without access: show the donate prompt.
                        showDonateState.value = true
                    } else {
                        // Guests are sent to the profile tab to sign in.
                        selectedTabState.value = AppTab.PROFILE
                    }
                }
            },
            streams = searchStreamsState.value,
            totalStreams = searchTotalState.intValue,
            hasRun = searchHasRunState.value,
            loading = searchLoadingState.value,
            error = searchErrorState.value,
            server = server,
            token = tokenState.value,
            imageLoader = imageLoader,
            onLoadMore = {
                scope.search(
                    listState = searchListState,
                    loadingState = searchLoadingState,
                    submittedSearchState = submittedSearchState,
                    queryState = searchQueryState,
                    phraseState = searchPhraseState,
                    sortDateState = searchSortDateState,
                    searchJobState = searchJobState,
                    searchGenerationState = searchGenerationState,
                    searchHasRunState = searchHasRunState,
                    streamsState = searchStreamsState,
                    totalStreamsState = searchTotalState,
                    expandedSearchIdsState = expandedSearchIdsState,
                    errorState = searchErrorState,
                    tokenState = tokenState,
                    deletedStreamIds = deletedStreamIds,
                    offset = searchStreamsState.value.size,
                    append = true
                )
            },
            onOpenAuthor = { stream ->
                if (stream.started) {
                    // onOpenAuthor uses the same handling as a home feed click. It opens the
                    // stream page with the player expanded and replaces the selection only when
                    // the id changes.
                    if (stream.access) {
                        // pageNavigationState is true here, as in the home feed, not false as for
                        // a search hit.
                        pageNavigationState.value = true
                        if (selectedState.value?.id != stream.id) {
                            selectedState.value = stream
                        }
                        playerCollapsedState.value = false
                    } else if (!tokenState.value.isNullOrBlank()) {
                        showDonateState.value = true
                    } else {
                        selectedTabState.value = AppTab.PROFILE
                    }
                }
            },
            onRetry = {
                // Appends to the existing results, or starts over when there are none yet.
                scope.search(
                    listState = searchListState,
                    loadingState = searchLoadingState,
                    submittedSearchState = submittedSearchState,
                    queryState = searchQueryState,
                    phraseState = searchPhraseState,
                    sortDateState = searchSortDateState,
                    searchJobState = searchJobState,
                    searchGenerationState = searchGenerationState,
                    searchHasRunState = searchHasRunState,
                    streamsState = searchStreamsState,
                    totalStreamsState = searchTotalState,
                    expandedSearchIdsState = expandedSearchIdsState,
                    errorState = searchErrorState,
                    tokenState = tokenState,
                    deletedStreamIds = deletedStreamIds,
                    offset = if (searchStreamsState.value.isEmpty()) 0 else searchStreamsState.value.size,
                    append = searchStreamsState.value.isNotEmpty()
                )
            }
        )

        // The chat tab shows the general chat for the current live stream, or for null when there
        // is none.
        AppTab.CHAT -> {
            // The fixed key "general-chat" lets chatDraftHolder keep the chat screen's saveable
            // state while another tab is shown, and restore it when the user returns.
            chatDraftHolder.SaveableStateProvider("general-chat") {
                // composerHeight and imageViewerOpen are passed as state holders, not values, so
                // the chat screen can write them and the caller can read them.
                GeneralChatScreen(
                    stream = liveStream,
                    imageLoader = imageLoader,
                    socket = realtimeSocket,
                    token = tokenState.value,
                    currentUser = profileState.value,
                    chatSettings = chatSettingsState.value,
                    composerHeight = chatComposerHeightState,
                    imageViewerOpen = imageViewerOpenState
                )
            }
        }

        // A null or blank token selects the guest login form; any other token selects the account
        // screen. Writing or clearing tokenState in the callbacks below switches between the two
        // on the next recomposition.
        AppTab.PROFILE -> if (tokenState.value.isNullOrBlank()) {
            // The username and password fields are fully controlled. Every keystroke goes through
            // usernameState and passwordState, and onLogin reads those states when it runs.
            GuestProfileScreen(
                username = usernameState.value,
                onUsernameChange = { usernameState.value = it },
                password = passwordState.value,
                onPasswordChange = { passwordState.value = it },
                error = loginErrorState.value,
                busy = loginBusyState.value,
                onLogin = {
                    loginBusyState.value = true
                    loginErrorState.value = null
                    scope.launch {
                        // busy is set and the old error cleared before the coroutine starts, so
                        // the form reflects the attempt at once. The finally block clears busy
                        // whether the login succeeds or fails.
                        try {
                            // The autofill manager is passed with the credentials, so the login
                            // call can use it with the values typed into the form.
                            val login = ApiService.login(
                                autofillManager = autofillManager,
                                server = server,
                                username = usernameState.value,
                                password = passwordState.value
                            )
                            // Setting the token in state swaps this branch to the account screen.
                            // Writing it to prefs under the "token" key keeps the login across
                            // restarts, and logout removes the same key.
                            tokenState.value = login.token
                            // apply() writes the preference asynchronously and does not block this
                            // coroutine.
                            prefs.edit().putString("token", login.token).apply()
                        } catch (throwable: Throwable) {
                            // A failure with no message falls back to a fixed text, so the error
                            // state is never left null after a failure.
                            loginErrorState.value = throwable.message ?: "Ошибка входа"
                        } finally {
                            // onCheckUpdate below reuses a version that is already known: it only
                            // reopens the dialog. It runs a new manual check only when
                            // availableAppUpdateState is null.
                            loginBusyState.value = false
                        }
                    }
                },
                checkingUpdate = checkingAppUpdateState.value,
                availableUpdateVersion = availableAppUpdateState.value?.version,
                onCheckUpdate = {
                    if (availableAppUpdateState.value != null) showAppUpdateState.value = true
                    else scope.checkAppUpdate(
                        activity = activity,
                        checkingState = checkingAppUpdateState,
                        updateState = availableAppUpdateState,
                        showDialogState = showAppUpdateState,
                        manual = true
                    )
                }
            )
        } else AccountProfileScreen(
            profile = profileState.value,
            imageLoader = imageLoader,
            baseUrl = server,
            onLogout = {
                tokenState.value = null
                profileState.value = null
                prefs.edit().remove("token").apply()
            },
            refreshing = profileRefreshingState.value,
            refreshError = profileRefreshErrorState.value,
            onRefresh = {
                if (!profileRefreshingState.value) profileReloadState.intValue++
            },
            onEdit = { editingProfileState.value = true },
            checkingUpdate = checkingAppUpdateState.value,
            availableUpdateVersion = availableAppUpdateState.value?.version,
            onCheckUpdate = {
                if (availableAppUpdateState.value != null) showAppUpdateState.value = true
                else scope.checkAppUpdate(
                    activity = activity,
                    checkingState = checkingAppUpdateState,
                    updateState = availableAppUpdateState,
                    showDialogState = showAppUpdateState,
                    manual = true
                )
            }
        )
    }
}
