package ru.alsator.streams

import android.content.SharedPreferences

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager

import coil.ImageLoader

import io.socket.client.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Adapts the main scaffold body into a composable that takes the scaffold's content padding. It
 * owns no state of its own. Every MutableState is the caller's holder, handed unchanged to
 * MainSectionsContent, so writes made inside any section land directly in the caller's state and
 * survive section switches. Plain values such as liveStream, homeStreams and deletedStreamIds are
 * captured when the instance is built, so a change to them needs a new instance. Only displayedTab
 * drives which section is animated in.
 */
private class StreamingAppContent(
    private val displayedTab: AppTab,
    private val searchListState: LazyListState,
    private val scope: CoroutineScope,
    private val deletedStreamIds: Set<String>,
    private val imageLoader: ImageLoader,
    private val chatDraftHolder: SaveableStateHolder,
    private val autofillManager: AutofillManager?,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val profileState: MutableState<UserProfile?>,
    private val profileRefreshingState: MutableState<Boolean>,
    private val profileReloadState: MutableIntState,
    private val editingProfileState: MutableState<Boolean>,
    private val liveStream: StreamItem?,
    private val homeListState: LazyListState,
    private val homeStreams: List<StreamItem>,
    private val showStreamAuthor: Boolean,
    private val selectedTabState: MutableState<AppTab>,
    private val showLiveBannerState: State<Boolean>,
    private val totalStreamsState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val tokenState: MutableState<String?>,
    private val feedGenerationState: MutableIntState,
    private val streamsState: MutableState<List<StreamItem>>,
    private val selectedState: MutableState<StreamItem?>,
    private val playerCollapsedState: MutableState<Boolean>,
    private val pageNavigationState: MutableState<Boolean>,
    private val showDonateState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
    private val searchPhraseState: MutableState<Boolean>,
    private val searchSortDateState: MutableState<Boolean>,
    private val expandedSearchIdsState: MutableState<Set<String>>,
    private val searchStreamsState: MutableState<List<StreamItem>>,
    private val searchTotalState: MutableIntState,
    private val searchHasRunState: MutableState<Boolean>,
    private val searchLoadingState: MutableState<Boolean>,
    private val searchErrorState: MutableState<String?>,
    private val submittedSearchState: MutableState<Triple<String, Boolean, Boolean>?>,
    private val searchJobState: MutableState<Job?>,
    private val searchGenerationState: MutableIntState,
    private val requestedPlaybackState: MutableState<Pair<String, Long>?>,
    private val realtimeSocket: Socket?,
    private val chatSettingsState: MutableState<ChatSettings>,
    private val chatComposerHeightState: MutableIntState,
    private val imageViewerOpenState: MutableState<Boolean>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val loginErrorState: MutableState<String?>,
    private val loginBusyState: MutableState<Boolean>,
    private val checkingAppUpdateState: MutableState<Boolean>,
    private val availableAppUpdateState: MutableState<AppVersionInfo?>,
    private val showAppUpdateState: MutableState<Boolean>,
    private val profileRefreshErrorState: MutableState<String?>
) : @Composable (PaddingValues) -> Unit {
    // Invoked with the padding the scaffold reserves for its bars. It is applied once here rather
    // than inside each section.
    @Composable
    override fun invoke(contentPadding: PaddingValues) {
        // Modifier order matters: background comes before padding, so the ink colour also fills
        // the inset area while the sections are laid out inside the padding. Swapping the two
        // would leave that inset unpainted by this container. Timing: fade-out lasts 90 ms and
        // fade-in waits 90 ms before running for 180 ms, so the outgoing section is fully
        // transparent before the incoming one starts to show. A switch therefore takes 270 ms, and
        // two sections are never visible at once. SizeTransform(clip = false) keeps content from
        // being cut off while the container animates between the two sections' sizes. The label
        // names this transition in Compose animation tooling.
        AnimatedContent(
            targetState = displayedTab,
            modifier = Modifier
                .fillMaxSize()
                .background(ink)
                .padding(contentPadding),
            transitionSpec = {
                fadeIn(animationSpec = tween(durationMillis = 180, delayMillis = 90)) togetherWith
                    fadeOut(animationSpec = tween(durationMillis = 90)) using SizeTransform(clip = false)
            },
            label = "mainSections",
            content = MainSectionsContent(
                searchListState = searchListState,
                scope = scope,
                deletedStreamIds = deletedStreamIds,
                imageLoader = imageLoader,
                chatDraftHolder = chatDraftHolder,
                autofillManager = autofillManager,
                prefs = prefs,
                activity = activity,
                profileState = profileState,
                profileRefreshingState = profileRefreshingState,
                profileReloadState = profileReloadState,
                editingProfileState = editingProfileState,
                liveStream = liveStream,
                homeListState = homeListState,
                homeStreams = homeStreams,
                showStreamAuthor = showStreamAuthor,
                selectedTabState = selectedTabState,
                showLiveBannerState = showLiveBannerState,
                totalStreamsState = totalStreamsState,
                loadingState = loadingState,
                refreshingState = refreshingState,
                errorState = errorState,
                tokenState = tokenState,
                feedGenerationState = feedGenerationState,
                streamsState = streamsState,
                selectedState = selectedState,
                playerCollapsedState = playerCollapsedState,
                pageNavigationState = pageNavigationState,
                showDonateState = showDonateState,
                searchQueryState = searchQueryState,
                searchPhraseState = searchPhraseState,
                searchSortDateState = searchSortDateState,
                expandedSearchIdsState = expandedSearchIdsState,
                searchStreamsState = searchStreamsState,
                searchTotalState = searchTotalState,
                searchHasRunState = searchHasRunState,
                searchLoadingState = searchLoadingState,
                searchErrorState = searchErrorState,
                submittedSearchState = submittedSearchState,
                searchJobState = searchJobState,
                searchGenerationState = searchGenerationState,
                requestedPlaybackState = requestedPlaybackState,
                realtimeSocket = realtimeSocket,
                chatSettingsState = chatSettingsState,
                chatComposerHeightState = chatComposerHeightState,
                imageViewerOpenState = imageViewerOpenState,
                usernameState = usernameState,
                passwordState = passwordState,
                loginErrorState = loginErrorState,
                loginBusyState = loginBusyState,
                checkingAppUpdateState = checkingAppUpdateState,
                availableAppUpdateState = availableAppUpdateState,
                showAppUpdateState = showAppUpdateState,
                profileRefreshErrorState = profileRefreshErrorState
            )
        )
    }
}
