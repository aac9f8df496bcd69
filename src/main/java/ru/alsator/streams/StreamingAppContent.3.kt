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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StreamingAppContent(
    prefs: SharedPreferences,
    activity: MainActivity,
    autofillManager: AutofillManager?
) {
    val imageLoader = remember {
        ImageLoader.Builder(activity.applicationContext).build()
    }
    var token by remember { mutableStateOf(prefs.getString("token", null)) }
    var profile by remember(token) { mutableStateOf<UserProfile?>(null) }
    var profileLoading by remember(token) { mutableStateOf(false) }
    var profileError by remember(token) { mutableStateOf<String?>(null) }
    var showProfileEditor by remember(token) { mutableStateOf(false) }
    var profileVersion by remember(token) { mutableIntStateOf(0) }
    val homeListState = rememberLazyListState()
    var streams by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    val sortedStreams = remember(streams) {
        streams.sortedByDescending { it.live }
    }
    val liveStream = sortedStreams.firstOrNull { it.live }
    val scrolledDownBeyondLive by remember {
        derivedStateOf {
            homeListState.firstVisibleItemIndex > 0
        }
    }
    var totalStreams by remember { mutableIntStateOf(0) }
    var newStreamsAvailable by remember { mutableStateOf(false) }
    val deletedStreamIds = remember { mutableSetOf<String>() }
    var reconnectCount by remember { mutableIntStateOf(0) }
    var refreshGeneration by remember { mutableIntStateOf(0) }
    // While set, realtime updates are also collected here so they can be re-applied after a reload.
    var bufferStreamUpdates by remember { mutableStateOf(false) }
    val pendingStreamUpdates = remember { mutableMapOf<String, JSONObject>() }
    val searchListState = rememberLazyListState()
    var searchSelectedIds by remember { mutableStateOf(emptySet<String>()) }
    var searchDeepSearch by remember { mutableStateOf(false) }
    var searchSortNewest by remember { mutableStateOf(false) }
    var searchParameters by remember { mutableStateOf(Triple("", false, false)) }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var searchGeneration by remember { mutableIntStateOf(0) }
    var playbackResume by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var searchQuery by remember { mutableStateOf("") }
    var searchStreams by remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    var searchTotal by remember { mutableIntStateOf(0) }
    var searching by remember { mutableStateOf(false) }
    var searchLoading by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    val saveableStateHolder = key(token) { rememberSaveableStateHolder() }
    var playerOpenGeneration by remember { mutableIntStateOf(0) }
    var chatSettings by remember { mutableStateOf(ChatSettings()) }
    val showStreamAuthor = chatSettings.showStreamAuthor
    var selected by remember { mutableStateOf<StreamItem?>(null) }
    var playerCollapsed by remember { mutableStateOf(false) }
    var closedFromExpandedPlayer by remember { mutableStateOf(false) }
    var lastSelected by remember { mutableStateOf<StreamItem?>(null) }
    SideEffect {
        if (selected != null) lastSelected = selected
    }
    var selectedTab by remember { mutableStateOf(AppTab.HOME) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var infoDialogText by remember { mutableStateOf<String?>(null) }
    var showNotificationPrompt by remember { mutableStateOf(false) }
    val availableAppUpdateState = remember { mutableStateOf<AppVersionInfo?>(null) }
    var availableAppUpdate by availableAppUpdateState
    val showAppUpdateState = remember { mutableStateOf(false) }
    var showAppUpdate by showAppUpdateState
    val checkingAppUpdateState = remember { mutableStateOf(false) }
    val checkingAppUpdate by checkingAppUpdateState
    var feedbackText by remember { mutableStateOf("") }
    var feedbackContact by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val downloadManager = remember {
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    fun checkAppUpdate(showResult: Boolean = false) =
        scope.checkAppUpdate(activity, checkingAppUpdateState, availableAppUpdateState, showAppUpdateState, showResult)

    fun updateHomeStreams(rows: List<StreamItem>) {
        val wasAtTop = homeListState.firstVisibleItemIndex == 0 &&
            homeListState.firstVisibleItemScrollOffset == 0
        val previousLiveId = streams.firstOrNull { it.live }?.id
        val newLiveId = rows.firstOrNull { it.live }?.id
        streams = rows
        if (newLiveId != null && newLiveId != previousLiveId &&
            wasAtTop && selectedTab == AppTab.HOME &&
            (selected == null || playerCollapsed)
        ) {
            homeListState.requestScrollToItem(0)
        }
    }

    fun refresh(pullToRefresh: Boolean = false) {
        refreshGeneration += 1
        loading = true
        refreshing = pullToRefresh
        error = null
        scope.launch {
            try {
                val page = fetchStreams(server, token, 0, 12)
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

    fun loadMore() {
        if (loading || streams.size >= totalStreams || streams.isEmpty()) return
        val offset = streams.size
        loading = true
        error = null
        scope.launch {
            try {
                val page = fetchStreams(server, token, offset, 12)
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

    fun search(offset: Int = 0, append: Boolean = false) {
        if (append && searchLoading) return
        val parameters = if (append) {
            searchParameters
        } else {
            Triple(searchQuery.trim(), searchDeepSearch, searchSortNewest)
        }
        if (parameters.first.length < 2) return

        searchJob?.cancel()
        searchGeneration += 1
        val generation = searchGeneration
        searchParameters = parameters
        searching = true
        if (!append) {
            searchStreams = emptyList()
            searchTotal = 0
            searchSelectedIds = emptySet()
            searchListState.requestScrollToItem(0)
        }
        searchLoading = true
        searchError = null
        searchJob = scope.launch {
            try {
                val page = fetchStreams(
                    server,
                    token,
                    offset,
                    12,
                    parameters.first,
                    parameters.second,
                    parameters.third,
                )
                if (generation != searchGeneration) return@launch
                searchStreams = if (append) {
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
                if (generation == searchGeneration) {
                    searchLoading = false
                }
            }
        }
    }

    DisposableEffect(downloadManager) {
        val receiver = DownloadCompleteReceiver(prefs, downloadManager, activity)
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { activity.unregisterReceiver(receiver) }
    }

    LaunchedEffect(Unit) {
        StreamingAppCheckUpdateAction(scope, checkingAppUpdateState, activity, availableAppUpdateState, showAppUpdateState)()
    }

    val currentConfiguration = LocalConfiguration.current
    val controller = activity.playbackController
    var playbackPrepared by remember(controller) { mutableStateOf(false) }
    LaunchedEffect(controller) {
        playbackPrepared = controller != null
    }
    LaunchedEffect(controller, selected?.id, playbackPrepared, playbackResume) {
        val stream = selected ?: return@LaunchedEffect
        if (controller == null || !playbackPrepared) return@LaunchedEffect
        if (controller.currentMediaItem?.mediaId == stream.id) return@LaunchedEffect
        val startPosition = playbackResume?.takeIf { it.first == stream.id }?.second ?: 0L
        controller.setMediaItem(stream.playbackItem(), startPosition)
        controller.prepare()
        controller.play()
    }
    LaunchedEffect(controller, selected) {
        if (selected == null) {
            controller?.stop()
            controller?.clearMediaItems()
        }
    }

    var playerSuspended by remember { mutableStateOf(false) }
    val videoOrientationEnabled = selected != null &&
        controller != null &&
        !playerCollapsed &&
        !activity.inPictureInPicture &&
        !playerSuspended
    LaunchedEffect(videoOrientationEnabled) {
        activity.setVideoOrientationEnabled(videoOrientationEnabled)
    }

    val showFullscreenPlayer = selected != null &&
        !playerCollapsed &&
        !activity.inPictureInPicture &&
        !playerSuspended &&
        (
            activity.manualFullscreen ||
                currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
            )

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
        onDispose {
            if (showFullscreenPlayer) {
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    val socket = rememberStreamSocket(
        { payload: JSONObject ->
            val streamId = payload.optString("id")
            if (streamId !in deletedStreamIds) {
                if (bufferStreamUpdates) {
                    val pending = pendingStreamUpdates.getOrPut(streamId) { JSONObject() }
                    val keys = payload.keys()
                    while (keys.hasNext()) {
                        val name = keys.next()
                        pending.put(name, payload.get(name))
                    }
                }
                if (streams.none { it.id == streamId } &&
                    (payload.optBoolean("live") || payload.has("started_at") && payload.isNull("started_at"))
                ) {
                    newStreamsAvailable = true
                }
                updateHomeStreams(
                    streams.map { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
                )
                searchStreams = searchStreams.map { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
                selected = selected?.let { if (it.id == streamId) mergeStreamUpdate(it, payload) else it }
            }
        },
        { streamId: String, viewers: Int ->
            if (bufferStreamUpdates) {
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
                    totalStreams = (totalStreams - 1).coerceAtLeast(0)
                }
                if (searchStreams.any { it.id == streamId }) {
                    searchTotal = (searchTotal - 1).coerceAtLeast(0)
                }
                updateHomeStreams(streams.filter { it.id != streamId })
                searchStreams = searchStreams.filter { it.id != streamId }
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

    LaunchedEffect(reconnectCount, token) {
        if (reconnectCount == 0 || loading) return@LaunchedEffect
        bufferStreamUpdates = true
        pendingStreamUpdates.clear()
        try {
            val page = fetchStreams(server, token, 0, maxOf(12, sortedStreams.size))
            streams = page.rows
                .filterNot { it.id in deletedStreamIds }
                .map { row -> pendingStreamUpdates[row.id]?.let { mergeStreamUpdate(row, it) } ?: row }
            totalStreams = page.total
            newStreamsAvailable = false
        } catch (exception: Exception) {
            error = exception.message
        } finally {
            bufferStreamUpdates = false
            pendingStreamUpdates.clear()
        }
    }

    LaunchedEffect(newStreamsAvailable, token) {
        if (!newStreamsAvailable) return@LaunchedEffect
        bufferStreamUpdates = true
        try {
            val page = fetchStreams(server, token, 0, 12)
            updateHomeStreams(page.rows.filterNot { it.id in deletedStreamIds })
            totalStreams = page.total
        } catch (_: Exception) {
            // The next realtime event or manual refresh retries.
        } finally {
            newStreamsAvailable = false
            bufferStreamUpdates = false
        }
    }

    DisposableEffect(controller, selected?.id) {
        activity.playerForPictureInPicture = if (selected != null) controller else null
        activity.updatePictureInPictureParams(controller != null && selected != null)
        val screenListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                keepScreenAwake(activity, isPlaying)
            }
        }
        controller?.addListener(screenListener)
        keepScreenAwake(activity, controller != null && controller.isPlaying)
        onDispose {
            controller?.removeListener(screenListener)
            keepScreenAwake(activity, false)
        }
    }

    LaunchedEffect(token) {
        refresh()
        if (searching) search()
    }

    if (showProfileEditor && token != null && profile != null) {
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
                    profileVersion += 1
                },
            )
        }
    }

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
        runCatching { fetchChatSettings(server) }
            .onSuccess { chatSettings = it }
    }

    LaunchedEffect(selected?.id, token) {
        val streamId = selected?.id ?: return@LaunchedEffect
        runCatching { fetchStream(server, token, streamId) }
            .onSuccess { fresh -> if (selected?.id == streamId) selected = fresh }
    }

    BackHandler(enabled = selectedTab == AppTab.SEARCH && (selected == null || playerCollapsed)) {
        selectedTab = AppTab.HOME
    }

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

    if (activity.inPictureInPicture && selected != null && controller != null) {
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    useController = false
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
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Ink)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .clipToBounds()
        ) {
            StreamingMainScreen(
                activity = activity,
                prefs = prefs,
                autofillManager = autofillManager,
                imageLoader = imageLoader,
                socket = socket,
                saveableStateHolder = saveableStateHolder,
                controller = controller,
                token = token,
                onTokenChange = { token = it },
                profile = profile,
                profileLoading = profileLoading,
                profileError = profileError,
                onEditProfile = { showProfileEditor = true },
                chatSettings = chatSettings,
                onChatSettingsChange = { chatSettings = it },
                showStreamAuthor = showStreamAuthor,
                selectedTab = selectedTab,
                onSelectedTabChange = { selectedTab = it },
                homeListState = homeListState,
                streams = sortedStreams,
                liveStream = liveStream,
                scrolledDownBeyondLive = scrolledDownBeyondLive,
                totalStreams = totalStreams,
                loading = loading,
                refreshing = refreshing,
                error = error,
                onRefresh = { refresh(pullToRefresh = true) },
                onLoadMore = { loadMore() },
                searchListState = searchListState,
                searchQuery = searchQuery,
                onSearchQueryChange = { searchQuery = it },
                searchDeepSearch = searchDeepSearch,
                onSearchDeepSearchChange = { searchDeepSearch = it },
                searchSortNewest = searchSortNewest,
                onSearchSortNewestChange = { searchSortNewest = it },
                searchSelectedIds = searchSelectedIds,
                onSearchSelectedIdsChange = { searchSelectedIds = it },
                searching = searching,
                searchLoading = searchLoading,
                searchError = searchError,
                searchStreams = searchStreams,
                searchTotal = searchTotal,
                onSearch = { search() },
                onSearchMore = { search(searchStreams.size, true) },
                selected = selected,
                lastSelected = lastSelected,
                playerCollapsed = playerCollapsed,
                closedFromExpandedPlayer = closedFromExpandedPlayer,
                playerSuspended = playerSuspended,
                onPlayerSuspendedChange = { playerSuspended = it },
                playerOpenGeneration = playerOpenGeneration,
                onOpenStream = { stream: StreamItem ->
                    playerOpenGeneration += 1
                    selected = stream
                    playerCollapsed = false
                },
                onExpandPlayer = { playerCollapsed = false },
                onPlaybackResumeChange = { playbackResume = it },
                showInfoDialog = showInfoDialog,
                onShowInfoDialogChange = { showInfoDialog = it },
                infoDialogText = infoDialogText,
                onInfoDialogTextChange = { infoDialogText = it },
                feedbackText = feedbackText,
                onFeedbackTextChange = { feedbackText = it },
                feedbackContact = feedbackContact,
                onFeedbackContactChange = { feedbackContact = it },
                onShowNotificationPrompt = { showNotificationPrompt = true },
                checkingAppUpdate = checkingAppUpdate,
                onCheckAppUpdate = { checkAppUpdate(showResult = true) },
            )
        }
    }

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

    if (showAppUpdate) {
        val update = availableAppUpdate
        if (update != null) {
            ModalBottomSheet(onDismissRequest = { showAppUpdate = false }) {
                StreamingAppModalSheetContent(update, activity, scope, downloadManager, prefs, showAppUpdateState)()
            }
        }
    }
}

internal fun keepScreenAwake(activity: MainActivity, awake: Boolean) {
    if (awake) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
