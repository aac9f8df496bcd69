/*
 * Composes the app's root screen: it creates every feed, search, player, profile and dialog
 * holder, starts the effects that keep them in step with the server, the realtime socket and the
 * media controller, and chooses between a bare picture-in-picture video, a fullscreen player and
 * the main screen. Holders are passed down by reference, so StreamingMainScreen and
 * StreamingAppPageContent write them directly. StreamingMainScreen slides between list pages and
 * the video page and floats the video above both. updateHomeStreams, refresh, loadMore and search
 * change the holders, the last three from coroutines launched in the caller's scope, and search
 * discards stale results by a generation counter.
 */
package ru.alsator.streams

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillManager
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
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
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import io.socket.client.Socket
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding

/**
 * Holders remembered with token as key (profile, its loading and error flags, the editor flag and
 * profileVersion) are recreated with defaults whenever the token changes, so a new session starts
 * without the old profile; every other holder survives a login or logout. All state is created
 * here and handed down as holders, so children change it by writing those holders rather than
 * through callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StreamingAppContent(
    prefs: SharedPreferences,
    activity: MainActivity,
    autofillManager: AutofillManager?
) {
    // Created once for this composition and handed to every image consumer below, so they all
    // share one loader and its caches.
    val imageLoader = remember {
        ImageLoader.Builder(activity.applicationContext).build()
    }
    // Starts from the saved "token" preference, or null when none is saved; the login code writes
    // both this holder and that preference, so the session survives a restart.
    val tokenState = remember { mutableStateOf(prefs.getString("token", null)) }
    var token by tokenState
    val profileState = remember(token) { mutableStateOf<UserProfile?>(null) }
    var profile by profileState
    val profileLoadingState = remember(token) { mutableStateOf(false) }
    var profileLoading by profileLoadingState
    val profileErrorState = remember(token) { mutableStateOf<String?>(null) }
    var profileError by profileErrorState
    val showProfileEditorState = remember(token) { mutableStateOf(false) }
    var showProfileEditor by showProfileEditorState
    // A counter whose increment makes the profile effect refetch; the profile editor's save bumps
    // it, and it is also passed down as profileReload.
    val profileVersionState = remember(token) { mutableIntStateOf(0) }
    var profileVersion by profileVersionState
    // Home feed scroll state; updateHomeStreams reads it to decide whether a new live stream
    // should scroll the list to its top.
    val homeListState = rememberLazyListState()
    val streamsState = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var streams by streamsState
    // Live rows first, the rest after, each group in server order because the sort is stable; e.g.
    // [A, B live, C, D live] becomes [B, D, A, C]. Recomputed only when streams holds a new list
    // instance, which every update in this file produces.
    val sortedStreams = remember(streams) {
        streams.sortedByDescending { it.live }
    }
    // The first live stream of the sorted list, or null when none is live; passed down as
    // liveStream.
    val liveStream = sortedStreams.firstOrNull { it.live }
    // True once a row past the first is at the top of the viewport; derivedStateOf makes readers
    // recompose only when this flips, not on every scroll offset.
    val scrolledDownBeyondLive = remember {
        derivedStateOf {
            homeListState.firstVisibleItemIndex > 0
        }
    }
    // The server's count of feed rows. loadMore stops once the loaded list reaches it, and each
    // socket deletion of a loaded row lowers it by one, never below zero.
    val totalStreamsState = remember { mutableIntStateOf(0) }
    var totalStreams by totalStreamsState
    // Raised by a socket update for a stream that is not loaded but looks newly started; the
    // syncFeed effect keys on it and also receives the holder.
    val newStreamsAvailableState = remember { mutableStateOf(false) }
    var newStreamsAvailable by newStreamsAvailableState
    // Ids deleted over the socket during this composition. It is a plain set, not Compose state,
    // so adding to it recomposes nothing; refresh, loadMore, search and the update handler all
    // filter against it, which keeps deleted streams out of later pages and late updates.
    val deletedStreamIds = remember { mutableSetOf<String>() }
    // Bumped by the socket's reconnect handler; the reconcile effect keys on it.
    val reconnectCountState = remember { mutableIntStateOf(0) }
    var reconnectCount by reconnectCountState
    // Incremented by refresh at each reload, and passed down as feedGeneration and into
    // reconcileFeed.
    val refreshGenerationState = remember { mutableIntStateOf(0) }
    // While set, realtime updates are also collected here so they can be re-applied after a reload.
    var bufferStreamUpdates by remember { mutableStateOf(false) }
    // One JSON object per stream id holding the union of buffered fields, where a later value for
    // a key overwrites the earlier one. It is read by reconcileFeed and is not Compose state.
    val pendingStreamUpdates = remember { mutableMapOf<String, JSONObject>() }
    val searchListState = rememberLazyListState()
    // Ids of search rows shown expanded; every fresh search empties it.
    val expandedSearchIdsState = remember { mutableStateOf(emptySet<String>()) }
    val searchPhraseState = remember { mutableStateOf(false) }
    val searchSortDateState = remember { mutableStateOf(false) }
    // The last run search as trimmed query, phrase flag and date-sort flag. It starts as a blank
    // query rather than null, so an append before any search gets this triple and is then stopped
    // by the two-character minimum in search.
    val submittedSearchState = remember { mutableStateOf<Triple<String, Boolean, Boolean>?>(Triple("", false, false)) }
    // The search coroutine in flight; search cancels it before launching another.
    val searchJobState = remember { mutableStateOf<Job?>(null) }
    // Bumped by each search that gets past its guards; a result or error is applied only while its
    // captured value still equals this counter.
    val searchGenerationState = remember { mutableIntStateOf(0) }
    // A stream id with a start position for playerSyncAction; the playback effect restarts
    // whenever this changes.
    val requestedPlaybackState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    var requestedPlayback by requestedPlaybackState
    val searchQueryState = remember { mutableStateOf("") }
    val searchStreamsState = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var searchStreams by searchStreamsState
    val searchTotalState = remember { mutableIntStateOf(0) }
    var searchTotal by searchTotalState
    val searchHasRunState = remember { mutableStateOf(false) }
    val searchLoadingState = remember { mutableStateOf(false) }
    val searchErrorState = remember { mutableStateOf<String?>(null) }
    // Saveable holder for chat drafts, created under key(token), so a token change builds a new
    // holder and drafts from the previous session are dropped.
    val saveableStateHolder = key(token) { rememberSaveableStateHolder() }
    var playerOpenGeneration by remember { mutableIntStateOf(0) }
    val chatSettingsState = remember { mutableStateOf(ChatSettings()) }
    var chatSettings by chatSettingsState
    // Read on every composition, so a settings change recomposes with the new flag for the main
    // screen.
    val showStreamAuthor = chatSettings.showStreamAuthor
    val selectedState = remember { mutableStateOf<StreamItem?>(null) }
    var selected by selectedState
    val playerCollapsedState = remember { mutableStateOf(false) }
    var playerCollapsed by playerCollapsedState
    var closedFromExpandedPlayer by remember { mutableStateOf(false) }
    val lastSelectedState = remember { mutableStateOf<StreamItem?>(null) }
    var lastSelected by lastSelectedState
    // Runs after each successful composition and copies a non-null selection into lastSelected.
    // This effect never writes null, so after selected becomes null lastSelected still names the
    // stream that was open.
    SideEffect {
        if (selected != null) lastSelected = selected
    }
    val selectedTabState = remember { mutableStateOf(AppTab.HOME) }
    var selectedTab by selectedTabState
    val loadingState = remember { mutableStateOf(false) }
    val refreshingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var infoDialogText by remember { mutableStateOf<String?>(null) }
    var showNotificationPrompt by remember { mutableStateOf(false) }
    val availableAppUpdateState = remember { mutableStateOf<AppVersionInfo?>(null) }
    var availableAppUpdate by availableAppUpdateState
    val showAppUpdateState = remember { mutableStateOf(false) }
    var showAppUpdate by showAppUpdateState
    val checkingAppUpdateState = remember { mutableStateOf(false) }
    var feedbackText by remember { mutableStateOf("") }
    var feedbackContact by remember { mutableStateOf("") }
    // Whether the floating video follows the page slide: the collapse button sets it, a drag
    // collapse or an expand clears it, and StreamingMainScreen tests it together with the running
    // transition.
    val pageNavigation = remember { mutableStateOf(false) }
    val imageViewerOpen = remember { mutableStateOf(false) }
    val showDonate = remember { mutableStateOf(false) }
    // Composer height in pixels, written by the chat; the floating video reserves that space on
    // the chat tab.
    val chatComposerHeight = remember { mutableIntStateOf(0) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf<String?>(null) }
    val loginBusy = remember { mutableStateOf(false) }
    val reconcilingFeed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The system download service, looked up once; the completion receiver and the update sheet
    // both use it.
    val downloadManager = remember {
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    // Shorthand that binds the shared holders, so the socket handlers below pass only the new
    // rows.
    fun updateHomeStreams(rows: List<StreamItem>) =
        updateHomeStreams(homeListState, streamsState, selectedTabState, selectedState, playerCollapsedState, rows)

    // The completion receiver is registered when this effect enters composition and is registered
    // as not exported, so other apps cannot deliver it this broadcast; ReceiverDisposable, the
    // effect's result, is what runs on disposal.
    DisposableEffect(downloadManager) {
        val receiver = DownloadCompleteReceiver(prefs, downloadManager, activity)
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ReceiverDisposable(activity, receiver)
    }

    // Runs once on first composition; the check fills the checking, available and show holders
    // that drive the update sheet further down.
    LaunchedEffect(Unit) {
        StreamingAppCheckUpdateAction(scope, checkingAppUpdateState, activity, availableAppUpdateState, showAppUpdateState)()
    }

    // Read so that a rotation recomposes this function and re-evaluates showFullscreenPlayer.
    val currentConfiguration = LocalConfiguration.current
    // Read from the activity on each composition; effects keyed on it restart when the activity
    // holds another controller, and playbackAttached is recreated as false for the new one.
    val controller = activity.playbackController
    val playbackAttachedState = remember(controller) { mutableStateOf(false) }
    var playbackAttached by playbackAttachedState
    // A controller that already plays a stream restores its selection, then playback is attached.
    LaunchedEffect(controller) {
        StreamingAppRestorePlaybackAction(controller, selectedState, playerCollapsedState, playbackAttachedState)()
    }
    // The controller follows the selection: a requested position (seconds), else the watch history.
    LaunchedEffect(controller, selected?.id, playbackAttached, requestedPlayback) {
        playerSyncAction(controller, playbackAttachedState, selectedState, requestedPlaybackState, playerCollapsedState, tokenState)
    }
    // A merged update of the playing stream refreshes its media item.
    LaunchedEffect(controller, selected) {
        // Keyed on the whole selection, not its id, so any merged change to the selected stream
        // restarts this effect.
        replaceMediaItemAction(controller, selectedState)
    }

    var playerSuspended by remember { mutableStateOf(false) }
    // Orientation handling for video is on only while an expanded player with a controller is on
    // screen, outside picture-in-picture and not suspended; the effect below hands each change to
    // the activity.
    val videoOrientationEnabled = selected != null &&
        controller != null &&
        !playerCollapsed &&
        !activity.inPictureInPicture &&
        !playerSuspended
    LaunchedEffect(videoOrientationEnabled) {
        videoOrientationAction(activity, videoOrientationEnabled)
    }

    // Fullscreen takes the same expanded, non-PiP, non-suspended conditions plus either the
    // activity's manual fullscreen or landscape. It does not test the controller; the layout
    // branch below additionally requires one.
    val showFullscreenPlayer = selected != null &&
        !playerCollapsed &&
        !activity.inPictureInPicture &&
        !playerSuspended &&
        (
            activity.manualFullscreen ||
                currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
            )

    // Keyed on the flag, so each flip disposes the previous run before this one starts. Fullscreen
    // hides the status and navigation bars and lets a swipe show them briefly; otherwise they are
    // shown with default behavior.
    DisposableEffect(showFullscreenPlayer) {
        val window = activity.window
        val root = window.decorView
        val insetsController = WindowCompat.getInsetsController(window, root)
        insetsController.systemBarsBehavior = if (showFullscreenPlayer) {
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        }
        if (showFullscreenPlayer) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
        // Only a fullscreen run has bars to restore, so leaving composition while fullscreen
        // brings them back; a non-fullscreen run leaves them as they are.
        onDispose {
            if (showFullscreenPlayer) {
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Handlers, in order: a stream update payload, a viewer count, a deletion and a reconnect.
    val socket = rememberStreamSocket(
        { payload: JSONObject ->
            val streamId = payload.optString("id")
            if (streamId !in deletedStreamIds) {
                // During a reconcile the payload is also copied field by field into the stream's
                // pending entry, so a later update overwrites only the keys it carries: {"live":
                // true} followed by {"viewers_count": 5} leaves both keys. The update is still
                // applied to the lists below right away.
                if (bufferStreamUpdates) {
                    val pending = pendingStreamUpdates.getOrPut(streamId) { JSONObject() }
                    val keys = payload.keys()
                    while (keys.hasNext()) {
                        val name = keys.next()
                        pending.put(name, payload.get(name))
                    }
                }
                // A payload for a stream that is not loaded counts as new when it says live, or
                // when it carries started_at explicitly set to null; && binds tighter than ||, so
                // a missing started_at does not qualify. The stream is not inserted here: the map
                // below only changes rows already present, and only the flag is raised for
                // syncFeed.
                if (streams.none { it.id == streamId } &&
                    (payload.optBoolean("live") || payload.has("started_at") && payload.isNull("started_at"))
                ) {
                    newStreamsAvailable = true
                }
                // The same merge goes to home rows, search results and the selection, so the three
                // copies agree; a changed selection also restarts the media-item effect above.
                updateHomeStreams(
                    streams.map { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
                )
                searchStreams = searchStreams.map { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
                selected = selected?.let { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
            }
        },
        { streamId: String, viewers: Int ->
            if (bufferStreamUpdates) {
                // Stored as a viewers_count field in the same pending entry that full updates
                // fill.
                pendingStreamUpdates.getOrPut(streamId) { JSONObject() }.put("viewers_count", viewers)
            }
            updateHomeStreams(
                streams.map { if (it.id == streamId) it.copy(viewers = viewers) else it }
            )
            searchStreams = searchStreams.map { if (it.id == streamId) it.copy(viewers = viewers) else it }
            selected = selected?.let { if (it.id == streamId) it.copy(viewers = viewers) else it }
        },
        { streamId: String ->
            if (deletedStreamIds.add(streamId)) {
                if (streams.any { it.id == streamId }) {
                    // Each total drops only when the row was loaded in that list, and never below
                    // zero.
                    totalStreams = (totalStreams - 1).coerceAtLeast(0)
                }
                if (searchStreams.any { it.id == streamId }) {
                    searchTotal = (searchTotal - 1).coerceAtLeast(0)
                }
                updateHomeStreams(streams.filter { it.id != streamId })
                searchStreams = searchStreams.filter { it.id != streamId }
                // Deleting the open stream stops and clears the controller, closes the player,
                // returns to the home tab and turns video orientation handling off.
                if (selected?.id == streamId) {
                    controller?.stop()
                    controller?.clearMediaItems()
                    selected = null
                    playerCollapsed = false
                    selectedTab = AppTab.HOME
                    activity.setVideoOrientationEnabled(false)
                }
            }
        },
        { reconnectCount += 1 },
    )

    // Runs at start, on every reconnect and on a token change, and a new key cancels the running
    // one. Buffering is switched on before the reconcile and off in finally, so it also ends when
    // the reconcile throws or is cancelled.
    LaunchedEffect(reconnectCount, token) {
        bufferStreamUpdates = true
        try {
            reconcileFeed(
                pendingStreamUpdates, homeListState, sortedStreams, reconnectCountState, loadingState,
                newStreamsAvailableState, refreshGenerationState, reconcilingFeed, streamsState, totalStreamsState,
                tokenState, deletedStreamIds, errorState,
            )
        } finally {
            bufferStreamUpdates = false
        }
    }

    // Runs at start and whenever the new-streams flag or the token changes.
    LaunchedEffect(newStreamsAvailable, token) {
        syncFeed(
            newStreamsAvailableState, reconcilingFeed, tokenState, deletedStreamIds, streamsState, homeListState,
            selectedTabState, selectedState, playerCollapsedState, totalStreamsState,
        )
    }

    // Keyed on controller and selection id, so each change disposes the previous listener and
    // binding first. The activity gets the controller for picture-in-picture only while a stream
    // is selected, keep-screen-on starts from whether the controller is playing now, and
    // PlayerDisposable receives keepScreenAwake as a callback.
    DisposableEffect(controller, selected?.id) {
        activity.playerForPictureInPicture = if (selected != null) controller else null
        activity.updatePictureInPictureParams(controller != null && selected != null)
        val screenListener = ScreenListener(activity)
        controller?.addListener(screenListener)
        keepScreenAwake(activity, controller != null && controller.isPlaying)
        PlayerDisposable(controller, screenListener, activity) { keepScreenAwake(activity, it) }
    }

    // Passes every feed and search holder to refreshAndSearch at start and again on each token
    // change, so a login or logout works with the new token.
    LaunchedEffect(token) {
        refreshAndSearch(
            scope, refreshGenerationState, loadingState, refreshingState, errorState, tokenState, deletedStreamIds,
            homeListState, streamsState, selectedTabState, selectedState, playerCollapsedState, totalStreamsState,
            searchHasRunState, searchListState, searchLoadingState, submittedSearchState, searchQueryState,
            searchPhraseState, searchSortDateState, searchJobState, searchGenerationState, searchStreamsState,
            searchTotalState, expandedSearchIdsState, searchErrorState,
        )
    }

    // Delegated properties do not smart-cast, so the null checks here are repeated as !! in the
    // call below, which reads them in the same composition.
    if (showProfileEditor && token != null && profile != null) {
        // key(token) drops the dialog's internal state when the session changes.
        key(token) {
            ProfileEditDialog(
                profile!!,
                imageLoader,
                server,
                token!!,
                { showProfileEditor = false },
                { updated: UserProfile ->
                    profile = updated
                    showProfileEditor = false
                    // Bumping profileVersion restarts the profile effect, which fetches the saved
                    // profile again from the server.
                    profileVersion += 1
                },
            )
        }
    }

    // Loads the profile for the current token and clears it when there is none. Copying token into
    // sessionToken fixes the value for this run; a token change cancels the run and starts
    // another. A failure keeps whatever profile was loaded and records the exception's message.
    LaunchedEffect(token, profileVersion) {
        val sessionToken = token
        if (sessionToken == null) {
            profile = null
            return@LaunchedEffect
        }
        profileLoading = true
        profileError = null
        try {
            profile = fetchUserProfile(server, sessionToken)
        } catch (exception: Exception) {
            profileError = exception.message
        } finally {
            profileLoading = false
        }
    }

    LaunchedEffect(Unit) {
        loadChatSettings(chatSettingsState)
    }

    // Refetches the selected stream on each new selection or token. The id check after the fetch
    // drops the result if another stream was picked meanwhile; a failed fetch is ignored and
    // chapters are still loaded.
    LaunchedEffect(selected?.id, token) {
        val streamId = selected?.id ?: return@LaunchedEffect
        runCatching { fetchStream(server, token, streamId) }
            .onSuccess { fresh -> if (selected?.id == streamId) selected = fresh }
        loadSelectedChapters(selectedState, tokenState)
    }

    // Back on the search tab with no expanded player returns to home. On the search tab this
    // condition is the exact negation of the next handler's, so there exactly one of the two is
    // enabled.
    BackHandler(enabled = selectedTab == AppTab.SEARCH && (selected == null || playerCollapsed)) {
        selectedTab = AppTab.HOME
    }

    // Back with a stream selected: a collapsed player closes; an expanded one collapses while
    // playing, switching to home unless on search, and closes when paused or without a controller.
    // closedFromExpandedPlayer records whether it was expanded.
    BackHandler(enabled = selected != null && (selectedTab != AppTab.SEARCH || !playerCollapsed)) {
        closedFromExpandedPlayer = !playerCollapsed
        if (playerCollapsed) {
            selected = null
            playerCollapsed = false
        } else if (controller != null && controller.isPlaying) {
            playerCollapsed = true
            if (selectedTab != AppTab.SEARCH) {
                selectedTab = AppTab.HOME
            }
        } else {
            selected = null
            playerCollapsed = false
        }
    }

    // Three layouts: picture-in-picture shows only a controls-free video view, fullscreen shows a
    // video view with its own controls, and otherwise the main screen; both video views need a
    // selection and a controller.
    if (activity.inPictureInPicture && selected != null && controller != null) {
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    useController = false
                    // claimVideoOutput binds this view at creation and releaseVideoBinding undoes
                    // it in onRelease; update re-binds only when the view holds another player.
                    claimVideoOutput(controller)
                    applyAlsatorSubtitleStyle()
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize().background(Color.Black),
            onRelease = { it.releaseVideoBinding() },
            update = {
                if (it.player != controller) {
                    it.claimVideoOutput(controller)
                }
            },
        )
    } else if (showFullscreenPlayer && selected != null && controller != null) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(Color.Black)
        ) {
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        claimVideoOutput(controller)
                        applyAlsatorSubtitleStyle()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.releaseVideoBinding() },
                update = {
                    if (it.player != controller) {
                        it.claimVideoOutput(controller)
                    }
                },
            )
        }
    } else {
        // The main screen keeps clear of the status bar, navigation bar and keyboard, and clips
        // its children to its bounds.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(ink)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .clipToBounds()
        ) {
            // A plain object built on each recomposition with the current values, then invoked
            // with this box scope, which supplies the size limits for the floating video.
            StreamingMainScreen(
                activePlayer = controller,
                imageLoader = imageLoader,
                activity = activity,
                selected = selectedState,
                playerCollapsed = playerCollapsedState,
                pageNavigation = pageNavigation,
                lastSelected = lastSelectedState,
                chatDraftHolder = saveableStateHolder,
                showStreamAuthor = showStreamAuthor,
                realtimeSocket = socket,
                token = tokenState,
                profile = profileState,
                chatSettings = chatSettingsState,
                imageViewerOpen = imageViewerOpen,
                selectedTab = selectedTabState,
                searchListState = searchListState,
                scope = scope,
                deletedStreamIds = deletedStreamIds,
                autofillManager = autofillManager,
                prefs = prefs,
                profileRefreshing = profileLoadingState,
                profileReload = profileVersionState,
                editingProfile = showProfileEditorState,
                liveStream = liveStream,
                homeListState = homeListState,
                homeStreams = sortedStreams,
                showLiveBanner = scrolledDownBeyondLive,
                totalStreams = totalStreamsState,
                loading = loadingState,
                refreshing = refreshingState,
                error = errorState,
                feedGeneration = refreshGenerationState,
                streams = streamsState,
                showDonate = showDonate,
                searchQuery = searchQueryState,
                searchPhrase = searchPhraseState,
                searchSortDate = searchSortDateState,
                expandedSearchIds = expandedSearchIdsState,
                searchStreams = searchStreamsState,
                searchTotal = searchTotalState,
                searchHasRun = searchHasRunState,
                searchLoading = searchLoadingState,
                searchError = searchErrorState,
                submittedSearch = submittedSearchState,
                searchJob = searchJobState,
                searchGeneration = searchGenerationState,
                requestedPlayback = requestedPlaybackState,
                chatComposerHeight = chatComposerHeight,
                username = username,
                password = password,
                loginError = loginError,
                loginBusy = loginBusy,
                checkingAppUpdate = checkingAppUpdateState,
                availableAppUpdate = availableAppUpdateState,
                showAppUpdate = showAppUpdateState,
                profileRefreshError = profileErrorState,
            )(this)
        }
    }

    // Shown while showNotificationPrompt is set; confirming opens this app's notification settings
    // screen, and both buttons close the prompt.
    if (showNotificationPrompt) {
        AlertDialog(
            onDismissRequest = { showNotificationPrompt = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showNotificationPrompt = false
                        activity.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        )
                    }
                ) {
                    Text("Открыть настройки")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNotificationPrompt = false }) {
                    Text("Позже")
                }
            },
            title = { Text("Уведомления") },
            text = { Text("Разрешите уведомления, чтобы не пропускать начало трансляций") },
        )
    }

    // The sheet needs update details; with showAppUpdate set but no update known, nothing is
    // drawn.
    if (showAppUpdate) {
        val update = availableAppUpdate
        if (update != null) {
            ModalBottomSheet(onDismissRequest = { showAppUpdate = false }) {
                StreamingAppModalSheetContent(update, activity, scope, downloadManager, prefs, showAppUpdateState)()
            }
        }
    }

    // Opening a stream without access while logged in asks for a donation.
    if (showDonate.value) {
        AlertDialog(
            onDismissRequest = { showDonate.value = false },
            confirmButton = { DonateButton(activity, showDonate)() },
            dismissButton = { DonateDismissButton(showDonate)() },
            text = { Text("Эта трансляция доступна донатерам") },
        )
    }
}

/**
 * Adds or clears the window's keep-screen-on flag; calling it again with the same value leaves the
 * window unchanged.
 */
internal fun keepScreenAwake(activity: MainActivity, awake: Boolean) {
    if (awake) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/**
 * Carries every holder and value the main screen needs and composes it when invoked with the
 * parent's BoxWithConstraints scope. Values such as showStreamAuthor, liveStream and homeStreams
 * are fixed at construction, which is why StreamingAppContent builds a new instance on each
 * recomposition; holders are shared, so writes made from here reach the caller's state.
 */
private class StreamingMainScreen(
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
    private val token: MutableState<String?>,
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
    private val error: MutableState<String?>,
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
    // Drives one transition between list pages and the video page, true only for a selected stream
    // with a controller and an expanded player. The same transition switches the AnimatedContent
    // slots and animates a float, 0 on the video page and 1 off it, for the floating video, which
    // is drawn after the pages and so above them.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
                // These limits are passed unchanged to the floating video as maxWidth and
                // maxHeight.
                val maxWidth = boxScope.maxWidth
                val maxHeight = boxScope.maxHeight
                val selectedStream = selected.value
                // Falls back to the last selection so the video layer still has a stream while it
                // slides away.
                val currentStream = selectedStream ?: lastSelected.value
                val videoNavigation = updateTransition(
                    targetState = selectedStream != null && activePlayer != null && !playerCollapsed.value,
                    label = "streamNavigation",
                )
                // Sits at 0 while the video page is open and moves to 1 with pageSlideSpec when it
                // closes; the floating video receives it only while slidingVideoLayer holds.
                val videoPage = videoNavigation.animateFloat(
                    transitionSpec = { pageSlideSpec() },
                    label = "videoPageSlide",
                ) { showVideoPage ->
                    if (showVideoPage) 0f else 1f
                }
                // The video layer follows the page slide only while a page navigation is animating.
                val slidingVideoLayer = pageNavigation.value &&
                    (videoNavigation.isRunning || videoNavigation.currentState != videoNavigation.targetState)
                // Opening the video page slides it in from the right edge while the list moves a
                // third of a width left, and closing reverses this: at 1080 px wide the video page
                // enters from 1080 and the list leaves to -360. The video page gets zIndex 1 so it
                // draws above the outgoing list, and SizeTransform(clip = false) lets the slides
                // draw outside the bounds.
                videoNavigation.AnimatedContent(
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        val pageSpec = tween<IntOffset>(
                            durationMillis = 320,
                            easing = FastOutSlowInEasing,
                        )
                        val page = if (targetState) {
                            slideInHorizontally(animationSpec = pageSpec) { full -> full } togetherWith
                                slideOutHorizontally(animationSpec = pageSpec) { full -> -full / 3 }
                        } else {
                            slideInHorizontally(animationSpec = pageSpec) { full -> -full / 3 } togetherWith
                                slideOutHorizontally(animationSpec = pageSpec) { full -> full }
                        }
                        page.apply {
                            targetContentZIndex = if (targetState) {
                                1f
                            } else {
                                0f
                            }
                        }.using(SizeTransform(clip = false))
                    },
                ) { showVideoPage ->
                    // Both slots render the one page, built on the same state holders.
                    val page = StreamPageContent(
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
                        token = token,
                        username = username,
                        password = password,
                        loginError = loginError,
                        loginBusy = loginBusy,
                        profile = profile,
                        profileReload = profileReload,
                        pageTransition = videoNavigation,
                        chatSettings = chatSettings,
                        imageViewerOpen = imageViewerOpen,
                        selectedTab = selectedTab,
                        pageNavigation = pageNavigation,
                        searchListState = searchListState,
                        scope = scope,
                        deletedStreamIds = deletedStreamIds,
                        autofillManager = autofillManager,
                        prefs = prefs,
                        activity = activity,
                        lastSelected = lastSelected,
                        chatDraftHolder = chatDraftHolder,
                        activePlayer = activePlayer,
                        showStreamAuthor = showStreamAuthor,
                        imageLoader = imageLoader,
                        realtimeSocket = realtimeSocket,
                        profileRefreshing = profileRefreshing,
                        profileRefreshError = profileRefreshError,
                        editingProfile = editingProfile,
                        liveStream = liveStream,
                        homeListState = homeListState,
                        homeStreams = homeStreams,
                        showLiveBanner = showLiveBanner,
                        totalStreams = totalStreams,
                        checkingAppUpdate = checkingAppUpdate,
                        availableAppUpdate = availableAppUpdate,
                        showAppUpdate = showAppUpdate,
                    )
                    Box(Modifier.fillMaxSize()) {
                        // Within one content slot showVideoPage never changes, so each slot shows
                        // the page once. ExitTransition.None leaves all outgoing motion to the
                        // AnimatedContent slide.
                        AnimatedVisibility(
                            visible = !showVideoPage,
                            enter = fadeIn(tween(180)),
                            exit = ExitTransition.None,
                        ) {
                            // Each slot hands the page the outer AnimatedContent scope together
                            // with the slot's flag.
                            page(this@AnimatedContent, showVideoPage)
                        }
                        // The video page keeps its stream after selected is cleared and during its
                        // own exit slide: the page falls back to lastSelected.
                        AnimatedVisibility(
                            visible = showVideoPage,
                            enter = fadeIn(tween(1)),
                            exit = ExitTransition.None,
                        ) {
                            // The video slot fades in over 1 ms, effectively at once, while the
                            // list slot fades in over 180 ms.
                            page(this@AnimatedContent, showVideoPage)
                        }
                    }
                }
                (selectedStream ?: currentStream.takeIf { slidingVideoLayer })?.let { stream ->
                    activePlayer?.let { player ->
                        AnimatedStreamVideo(
                            stream = stream,
                            player = player,
                            baseUrl = server,
                            authToken = token.value,
                            imageLoader = imageLoader,
                            expanded = !playerCollapsed.value,
                            reservedHeight = if (selectedTab.value == AppTab.CHAT) {
                                // On the chat tab the video keeps clear of the composer: its pixel
                                // height in dp plus 12 dp with the keyboard open or 92 dp without.
                                // At density 2.0 a 168 px composer gives 84 + 92 = 176 dp; every
                                // other tab reserves 92 dp.
                                with(LocalDensity.current) { chatComposerHeight.intValue.toDp() } +
                                    if (WindowInsets.ime.getBottom(LocalDensity.current) > 0) {
                                        12.dp
                                    } else {
                                        92.dp
                                    }
                            } else {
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
                                    // Collapsing from search keeps the search tab; from any other
                                    // tab it switches to home.
                                    selectedTab.value = AppTab.HOME
                                }
                            },
                            onGestureCollapse = {
                                pageNavigation.value = false
                                playerCollapsed.value = true
                                if (selectedTab.value != AppTab.SEARCH) {
                                    // Same tab rule as onCollapse, but pageNavigation is cleared,
                                    // so after a drag collapse the video layer does not follow a
                                    // page slide.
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

/**
 * Adapts the main scaffold body into a composable that takes the scaffold's content padding. It
 * owns no state of its own. Every MutableState is the caller's holder, handed unchanged to
 * AnimatedSectionContent, so writes made inside any section land directly in the caller's state and
 * survive section switches. Plain values such as liveStream, homeStreams and deletedStreamIds are
 * captured when the instance is built, so a change to them needs a new instance. Only displayedTab
 * drives which section is animated in.
 */
internal class StreamingAppPageContent(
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
    private val realtimeSocket: Socket,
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
) {
    // Invoked with the padding still owed to the scaffold's bars (none from StreamingAppTabContent,
    // whose column already keeps it). It is applied once here rather than inside each section.
    @Composable
    operator fun invoke(contentPadding: PaddingValues) {
        // Tab switches crossfade without overlap: the old section fades out in 90 ms and the new
        // one fades in over 180 ms after a 90 ms delay, so it is fully shown at 270 ms. Every
        // section receives the same holders.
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
        ) { section ->
            AnimatedSectionContent(
                section = section,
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
        }
    }
}

/** The home feed's rows replaced; a new live stream at the top scrolls the list there when the home feed shows. */
internal fun updateHomeStreams(
    homeListState: LazyListState,
    streamsState: MutableState<List<StreamItem>>,
    selectedTabState: MutableState<AppTab>,
    selectedState: MutableState<StreamItem?>,
    playerCollapsedState: MutableState<Boolean>,
    rows: List<StreamItem>,
) {
    var streams by streamsState
    val selectedTab by selectedTabState
    val selected by selectedState
    val playerCollapsed by playerCollapsedState
    // Captured before the rows are replaced. Only index 0 with zero offset counts as the top;
    // index 0 scrolled by 12 px does not.
    val wasAtTop = homeListState.firstVisibleItemIndex == 0 &&
        homeListState.firstVisibleItemScrollOffset == 0
    // Comparing the first live id before and after means only a different leading live stream
    // scrolls, not an update of the same one.
    val previousLiveId = streams.firstOrNull { it.live }?.id
    val newLiveId = rows.firstOrNull { it.live }?.id
    streams = rows
    // All must hold: a new leading live id, the list at its top, the home tab showing and no
    // expanded player; e.g. with the player expanded over home nothing scrolls.
    if (newLiveId != null && newLiveId != previousLiveId &&
        wasAtTop && selectedTab == AppTab.HOME &&
        (selected == null || playerCollapsed)
    ) {
        homeListState.requestScrollToItem(0)
    }
}

/** Reloads the feed's first page; reset marks a pull to refresh. */
internal fun CoroutineScope.refresh(
    generationState: MutableIntState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    tokenState: MutableState<String?>,
    deletedStreamIds: Set<String>,
    listState: LazyListState,
    streamsState: MutableState<List<StreamItem>>,
    selectedTabState: MutableState<AppTab>,
    selectedState: MutableState<StreamItem?>,
    playerCollapsedState: MutableState<Boolean>,
    totalStreamsState: MutableIntState,
    reset: Boolean = false,
) {
    var refreshGeneration by generationState
    var loading by loadingState
    var refreshing by refreshingState
    var error by errorState
    val token by tokenState
    var totalStreams by totalStreamsState
    fun updateHomeStreams(rows: List<StreamItem>) =
        updateHomeStreams(listState, streamsState, selectedTabState, selectedState, playerCollapsedState, rows)
    // The counter and flags change before the launch, so loading shows before any network work
    // starts.
    refreshGeneration += 1
    loading = true
    // refreshing is true only for a reset; finally clears both flags whether the fetch succeeds or
    // fails.
    refreshing = reset
    error = null
    launch {
        try {
            // Always STREAMS_PAGE_SIZE rows from offset 0, and the result replaces the list, so
            // rows beyond the first page are dropped until loadMore fetches them again.
            val page = fetchStreams(server, token, 0, STREAMS_PAGE_SIZE)
            // Rows deleted over the socket are left out even when the server still returns them.
            updateHomeStreams(page.rows.filterNot { it.id in deletedStreamIds })
            totalStreams = page.total
        } catch (exception: Exception) {
            error = exception.message ?: "Не удалось загрузить список"
        } finally {
            loading = false
            refreshing = false
        }
    }
}

/** Appends the feed's next page. */
internal fun CoroutineScope.loadMore(
    loadingState: MutableState<Boolean>,
    streamsState: MutableState<List<StreamItem>>,
    totalStreamsState: MutableIntState,
    errorState: MutableState<String?>,
    tokenState: MutableState<String?>,
    deletedStreamIds: Set<String>,
    listState: LazyListState,
    selectedTabState: MutableState<AppTab>,
    selectedState: MutableState<StreamItem?>,
    playerCollapsedState: MutableState<Boolean>,
) {
    var loading by loadingState
    val streams by streamsState
    var totalStreams by totalStreamsState
    var error by errorState
    val token by tokenState
    fun updateHomeStreams(rows: List<StreamItem>) =
        updateHomeStreams(listState, streamsState, selectedTabState, selectedState, playerCollapsedState, rows)
    // Skips while any load runs, once every server row is loaded, or with an empty list, whose
    // first page comes from refresh; e.g. 40 rows loaded of a total of 40 return here.
    if (loading || streams.size >= totalStreams || streams.isEmpty()) return
    // The next page starts after the loaded rows: with 20 loaded it requests from offset 20.
    val offset = streams.size
    loading = true
    error = null
    launch {
        try {
            val page = fetchStreams(server, token, offset, STREAMS_PAGE_SIZE)
            // Known ids are read after the fetch, so rows that arrived meanwhile count too; rows
            // already loaded and deleted ids are dropped from the page.
            val knownIds = streams.mapTo(LinkedHashSet()) { it.id }
            updateHomeStreams(
                streams + page.rows.filter { row ->
                    row.id !in knownIds && row.id !in deletedStreamIds
                }
            )
            totalStreams = page.total
        } catch (exception: Exception) {
            error = exception.message ?: "Не удалось загрузить список"
        } finally {
            loading = false
        }
    }
}

/** Runs the query (or, with append, the next page of the submitted one). */
internal fun CoroutineScope.search(
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    submittedSearchState: MutableState<Triple<String, Boolean, Boolean>?>,
    queryState: MutableState<String>,
    phraseState: MutableState<Boolean>,
    sortDateState: MutableState<Boolean>,
    searchJobState: MutableState<Job?>,
    searchGenerationState: MutableIntState,
    searchHasRunState: MutableState<Boolean>,
    streamsState: MutableState<List<StreamItem>>,
    totalStreamsState: MutableIntState,
    expandedSearchIdsState: MutableState<Set<String>>,
    errorState: MutableState<String?>,
    tokenState: MutableState<String?>,
    deletedStreamIds: Set<String>,
    offset: Int = 0,
    append: Boolean = false,
) {
    var searchLoading by loadingState
    var submittedSearch by submittedSearchState
    val searchQuery by queryState
    val searchPhrase by phraseState
    val searchSortDate by sortDateState
    var searchJob by searchJobState
    var searchGeneration by searchGenerationState
    var searchHasRun by searchHasRunState
    var searchStreams by streamsState
    var searchTotal by totalStreamsState
    var expandedSearchIds by expandedSearchIdsState
    var searchError by errorState
    val token by tokenState
    // An append waits out a running search rather than cancelling it; a fresh search goes on and
    // cancels it below.
    if (append && searchLoading) return
    // An append reuses the last submitted triple and stops when there is none; a fresh search
    // pairs the trimmed query with the current flags.
    val parameters = if (append) {
        submittedSearch ?: return
    } else {
        Triple(searchQuery.trim(), searchPhrase, searchSortDate)
    }
    // Queries shorter than two characters after trimming run nothing and change no state: " a "
    // trims to "a", length 1.
    if (parameters.first.length < 2) return

    // Cancel first, then bump and capture the generation, so an older coroutine that resumes after
    // its fetch sees a newer counter and leaves the results, error and loading flag alone.
    searchJob?.cancel()
    searchGeneration += 1
    val generation = searchGeneration
    submittedSearch = parameters
    searchHasRun = true
    // A fresh search clears the rows, total and expanded set and scrolls to the top before
    // fetching; an append keeps all of them.
    if (!append) {
        searchStreams = emptyList()
        searchTotal = 0
        expandedSearchIds = emptySet()
        listState.requestScrollToItem(0)
    }
    searchLoading = true
    searchError = null
    searchJob = launch {
        try {
            // The caller's offset with the submitted query, phrase flag and date-sort flag.
            val page = fetchStreams(
                server,
                token,
                offset,
                STREAMS_PAGE_SIZE,
                parameters.first,
                parameters.second,
                parameters.third,
            )
            if (generation != searchGeneration) return@launch
            searchStreams = if (append) {
                // Appends drop ids already shown or deleted: rows [a, b] plus a page [b, c] give
                // [a, b, c].
                val knownIds = searchStreams.mapTo(LinkedHashSet()) { it.id }
                searchStreams + page.rows.filter { row ->
                    row.id !in knownIds && row.id !in deletedStreamIds
                }
            } else {
                page.rows.filterNot { row -> row.id in deletedStreamIds }
            }
            searchTotal = page.total
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (generation == searchGeneration) {
                searchError = "Не удалось выполнить поиск. Проверьте подключение к сети"
            }
        } finally {
            // Only the newest generation clears loading, so a search cancelled by a newer one
            // cannot turn off the newer one's indicator.
            if (generation == searchGeneration) {
                searchLoading = false
            }
        }
    }
}
