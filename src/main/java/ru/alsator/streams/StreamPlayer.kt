/*
 * Renders a Media3 video player in Compose and keeps track of which PlayerView owns each player's
 * video output. A weak map records the last PlayerView that claimed a player, so releasing an
 * older view does not clear a newer view's claim. StreamPlayerContent copies player state into
 * Compose state in two ways: through a Player.Listener and through a 200 ms polling loop. From
 * that state it draws either an expanded overlay with controls and bottom sheets for speed and
 * quality, or a mini player with drag and swipe-to-dismiss. Drag gestures go back to the caller
 * through the onVideoDrag callbacks. Small helpers format speed labels, find the selected quality
 * option and style the subtitle view.
 */
package ru.alsator.streams

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both the Player key and the PlayerView are held weakly, so an entry never keeps either one
 * alive. Each player maps to the view that claimed its output most recently.
 */
private val videoOutputs = WeakHashMap<Player, WeakReference<PlayerView>>()

/**
 * The claim is recorded before the player is attached. A later claim by another view overwrites
 * the entry, and after that ownsVideoOutput on the earlier view returns false.
 */
fun PlayerView.claimVideoOutput(value: Player) {
    videoOutputs[value] = WeakReference(this)
    setPlayer(value)
}

/**
 * Uses an identity comparison. The result is false when there is no entry for the player or when
 * the referenced view has already been collected.
 */
internal fun PlayerView.ownsVideoOutput(value: Player): Boolean =
    videoOutputs[value]?.get() === this

/**
 * Undoes what the AndroidView factory in StreamPlayerContent sets up: it runs the release closure
 * stored in tag, clears tag and detaches the player. The ownership entry is removed only if this
 * view still holds it, so releasing a view after another view has claimed the same player leaves
 * the newer view's entry in place.
 */
fun PlayerView.releaseVideoBinding() {
    // The player has to be read before setPlayer(null) below, because getPlayer() returns null
    // after that call.
    val player = getPlayer()
    val binding = tag as? VideoViewBinding
    // The tag is only treated as a binding when it really is a VideoViewBinding; any other tag
    // value is skipped and still cleared on the next line.
    binding?.release?.invoke()
    tag = null
    setPlayer(null)
    if (player != null && ownsVideoOutput(player)) {
        videoOutputs.remove(player)
    }
}

/**
 * Full player screen for one media item. Expanded mode shows an overlay with play/pause, captions,
 * speed, quality, chapters and a seekable timeline, plus tap, double-tap and vertical-drag
 * gestures. Collapsed mode shows a mini player that expands on click, dismisses on a long
 * horizontal swipe and reports vertical drags. The Player is owned by the caller; this function
 * only adds and removes listeners, sends playback commands and changes track selection parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamPlayerContent(
    mediaId: String,
    player: Player,
    live: Boolean,
    durationSeconds: Int,
    chapters: List<PlaybackChapter>,
    baseUrl: String,
    token: String?,
    poster: ImageRequest,
    imageLoader: ImageLoader,
    expanded: Boolean,
    landscape: Boolean,
    onPlayerViewChanged: (PlayerView) -> Unit,
    onCollapse: () -> Unit,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    onToggleFullscreen: () -> Unit,
    dragging: Boolean,
    onVideoDragStart: () -> Unit,
    onVideoDrag: (Float) -> Unit,
    onVideoDragEnd: (Float, Boolean) -> Unit,
) {
    // When either mediaId or player changes, this whole subtree is rebuilt, so every remembered
    // value, effect and the AndroidView below start fresh for the new pair.
    key(mediaId, player) {
        // The pointerInput blocks below restart only when their own keys change. Reading the
        // callbacks through these State holders lets an ongoing gesture call the latest lambdas
        // passed in.
        val videoDragStart = rememberUpdatedState(onVideoDragStart)
        val videoDrag = rememberUpdatedState(onVideoDrag)
        val videoDragEnd = rememberUpdatedState(onVideoDragEnd)

        // The MutableState objects are kept as well as the delegated vars, because
        // loadStreamExtras receives the holders and writes previews and the subtitle flag into
        // them directly.
        val previewsState = remember(mediaId) { mutableStateOf<List<PreviewFrame>>(emptyList()) }
        var previews by previewsState
        val hasSubtitlesState = remember(mediaId) { mutableStateOf(false) }
        var hasSubtitles by hasSubtitlesState
        // Captions count as enabled unless text tracks are disabled in the player's track
        // selection parameters. onTracksChanged re-reads this so the button follows changes made
        // elsewhere.
        var captionsEnabled by remember(player) {
            mutableStateOf(!player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        }

        // Keeps reloading once a minute until both previews and subtitles are available.
        LaunchedEffect(mediaId, live, token) {
            // Both values are cleared first, so results left over from an earlier token or media
            // cannot end the retry loop. Live streams return right after the reset and never load
            // previews or subtitles.
            previews = emptyList()
            hasSubtitles = false
            if (live) return@LaunchedEffect
            // coroutineScope only returns once every child coroutine started inside it has
            // finished, so the loop condition sees the results of this round.
            coroutineScope { loadStreamExtras(baseUrl, mediaId, token, previewsState, hasSubtitlesState) }
            // The loop ends only when both values are present. If one of them never arrives, a
            // reload is attempted every 60,000 ms until a key change or leaving composition
            // cancels the effect.
            while (previews.isEmpty() || !hasSubtitles) {
                delay(60L * 1_000)
                if (previews.isEmpty() || !hasSubtitles) coroutineScope { loadStreamExtras(baseUrl, mediaId, token, previewsState, hasSubtitlesState) }
            }
        }

        // Composition locals can only be read during composition, so the context is captured here
        // for the sprite request built inside the effect below.
        val context = LocalContext.current
        // Warms the image cache with the first preview sprite.
        LaunchedEffect(previews.firstOrNull(), token) {
            val frame = previews.firstOrNull() ?: return@LaunchedEffect
            // The request result is discarded; the call only fills the loader's cache for
            // ChapterPreview. Coil's execute returns an error result instead of throwing, so a
            // failed load ends the effect quietly.
            imageLoader.execute(spriteRequest(context, frame, baseUrl, token))
        }

        // One controls state per media item. The listener, the timers, the gestures, the
        // PlayerView tag, SeekFeedback and ChapterTimeline all share it.
        val controls = remember(mediaId) { VideoControlsState() }
        // Copies playWhenReady, not actual playback, so the value stays true while the player
        // buffers. The buffering spinner logic depends on that.
        var isPlaying by remember(player) { mutableStateOf(player.playWhenReady) }
        var playbackState by remember(player) { mutableIntStateOf(player.playbackState) }
        var error by remember(player) { mutableStateOf(player.playerError) }
        var position by remember(mediaId) { mutableLongStateOf(player.currentPosition) }
        // Seeded from the known length until the polling loop reads the player, e.g.
        // durationSeconds 90 gives 90_000 ms.
        var duration by remember(mediaId) { mutableLongStateOf(durationSeconds * 1_000L) }
        var buffered by remember(mediaId) { mutableLongStateOf(player.bufferedPosition) }
        var posterHidden by remember(mediaId) { mutableStateOf(false) }
        var bufferingIndicatorVisible by remember(mediaId) { mutableStateOf(false) }
        var showRemainingTime by remember(mediaId) { mutableStateOf(false) }
        var rate by remember(player) { mutableFloatStateOf(player.playbackParameters.speed) }
        var speedMenuVisible by remember { mutableStateOf(false) }
        var qualityOptions by remember(mediaId) { mutableStateOf<List<VideoQualityOption>>(emptyList()) }
        // -1 means Auto, meaning no video track override. Any other value indexes into
        // qualityOptions.
        var selectedQualityIndex by remember(mediaId) { mutableIntStateOf(-1) }
        var qualityMenuVisible by remember { mutableStateOf(false) }

        // Collapsing the player or starting a drag closes both bottom sheets, so a sheet never
        // stays open over the mini player.
        LaunchedEffect(expanded, dragging) {
            if (!expanded || dragging) {
                speedMenuVisible = false
                qualityMenuVisible = false
            }
        }

        // Every control size below is multiplied by this factor, e.g. a 40 dp button becomes 50 dp
        // in expanded landscape.
        val scale = if (expanded && landscape) 1.25f else 1f
        val currentExpand = rememberUpdatedState(onExpand)
        val currentDismiss = rememberUpdatedState(onDismiss)
        val currentLive = rememberUpdatedState(live)
        // seekBy receives this State instead of a plain value, so the remembered doubleTapSeek
        // lambda always reads the latest polled duration.
        val currentDuration = rememberUpdatedState(duration)
        val purple = primary

        // The listener is removed on dispose, so a replaced player or controls instance stops
        // writing into this composition's state.
        DisposableEffect(player, controls) {
            val listener = object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    isPlaying = playWhenReady
                }

                override fun onPlaybackStateChanged(state: Int) {
                    playbackState = state
                    // Controls are forced visible at the end of playback and on error, so the play
                    // or retry action can be reached.
                    if (state == Player.STATE_ENDED) controls.show()
                }

                override fun onPlayerErrorChanged(playbackError: PlaybackException?) {
                    error = playbackError
                    if (playbackError != null) controls.show()
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                    rate = playbackParameters.speed
                }

                override fun onTracksChanged(tracks: Tracks) {
                    // Quality options are rebuilt from each new track list. If the previous
                    // selection now points past the end, it falls back to Auto; e.g. index 2 with
                    // a new list of two options becomes -1. This keeps the qualityOptions lookup
                    // in the quality button in range.
                    qualityOptions = videoQualityOptions(tracks)
                    if (selectedQualityIndex >= qualityOptions.size) selectedQualityIndex = -1
                    // Track changes can come with changed selection parameters, so the caption
                    // state is read again here instead of relying only on the button's local
                    // toggle.
                    captionsEnabled = !player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                }
            }
            player.addListener(listener)
            onDispose { player.removeListener(listener) }
        }

        // Polls playback progress; live streams never report less than the known duration.
        LaunchedEffect(player, durationSeconds, live) {
            while (true) {
                position = player.currentPosition.coerceAtLeast(0L)
                // Media3 reports C.TIME_UNSET while the duration is unknown. That value and any
                // non-positive value become 0 so they lose in the max below.
                val playerDuration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
                // Live keeps at least the known length: with durationSeconds 600 and a player
                // value of 580_000, the result is 600_000. For non-live media, a player value of
                // 95_000 wins. If both inputs are 0, the code falls back to durationSeconds, e.g.
                // 120 gives 120_000.
                duration = max(playerDuration, if (live) durationSeconds * 1_000L else 0L)
                    .takeIf { it > 0L } ?: (durationSeconds * 1_000L)
                buffered = player.bufferedPosition.coerceAtLeast(0L)
                delay(200L)
            }
        }

        // The buffering spinner shows up only when buffering lasts longer than half a second.
        LaunchedEffect(playbackState, isPlaying) {
            // The spinner is hidden on every state change. The 500 ms delay is cancelled if the
            // state changes again before it ends, so short buffering never shows the spinner.
            bufferingIndicatorVisible = false
            if (playbackState == Player.STATE_BUFFERING && isPlaying) {
                delay(500L)
                bufferingIndicatorVisible = true
            }
        }

        // Auto-hide timer. Any change to a listed key, including controls.interaction, restarts
        // the effect and so the 3,000 ms countdown. The controls hide only while expanded playback
        // runs steadily with no error, no scrubbing and no open menu.
        LaunchedEffect(
            expanded,
            controls.visible,
            controls.interaction,
            controls.scrubbing,
            isPlaying,
            playbackState,
            error,
            speedMenuVisible,
            qualityMenuVisible,
        ) {
            if (expanded && controls.visible && !controls.scrubbing && isPlaying &&
                playbackState == Player.STATE_READY && error == null && !speedMenuVisible && !qualityMenuVisible
            ) {
                delay(3_000L)
                controls.hide()
            }
        }

        LaunchedEffect(expanded, dragging) {
            // Collapsing or starting a drag hides the controls at once, without waiting for the
            // timer.
            if (!expanded || dragging) controls.hide()
        }

        // Every new seekPulse cancels the previous wait. Repeated double taps therefore keep the
        // seek indicator up until 850 ms after the last one. Then seeking ends and touch() gives
        // the controls a fresh interaction.
        LaunchedEffect(controls.seekPulse) {
            if (controls.seeking) {
                delay(850L)
                controls.seeking = false
                controls.touch()
            }
        }

        // The sign selects the direction: -1 seeks back, 1 seeks forward. The accessibility
        // actions and the double-tap handler call this lambda.
        val doubleTapSeek = remember(controls, player, currentDuration, currentLive) {
            { sign: Int -> seekBy(controls, player, currentDuration, currentLive, sign) }
        }
        val currentDoubleTapSeek = rememberUpdatedState(doubleTapSeek)

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The factory runs once per key scope. It claims the video output and adds a listener
            // that hides the poster when the first frame is rendered. It stores a binding in tag
            // whose release closure removes that listener; onRelease runs the closure through
            // releaseVideoBinding.
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        // The built-in controller is turned off because all controls are drawn by
                        // the Compose overlay below.
                        useController = false
                        claimVideoOutput(player)
                        val firstFrameListener = object : Player.Listener {
                            override fun onRenderedFirstFrame() {
                                posterHidden = true
                            }
                        }
                        player.addListener(firstFrameListener)
                        tag = VideoViewBinding(controls, release = { player.removeListener(firstFrameListener) })
                    }
                },
                modifier = Modifier
                        .fillMaxSize(),
                onRelease = { it.releaseVideoBinding() },
                update = { playerView ->
                    val subtitleBottomFraction = if (expanded && controls.visible && !controls.seeking) 0.30f else 0.08f
                    playerView.subtitleView?.setBottomPaddingFraction(subtitleBottomFraction)
                    onPlayerViewChanged(playerView)
                },
            )
            // The poster covers the video until the first frame is rendered. posterHidden is keyed
            // on mediaId, so a new item shows its poster again.
            AnimatedVisibility(
                visible = !posterHidden,
                enter = fadeIn(),
                exit = fadeOut(tween(180)),
            ) {
                AsyncImage(
                    model = poster,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                )
            }
            if (expanded) {
                // The semantics give accessibility services the same actions as the gestures:
                // toggling the controls and seeking back or forward.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics {
                            contentDescription = "Видео"
                            onClick(
                                label = if (controls.visible) "Скрыть управление" else "Показать управление",
                            ) {
                                controls.toggle()
                                true
                            }
                            customActions = listOf(
                                CustomAccessibilityAction("Назад на 10 секунд") {
                                    currentDoubleTapSeek.value(-1)
                                    true
                                },
                                CustomAccessibilityAction("Вперёд на 10 секунд") {
                                    currentDoubleTapSeek.value(1)
                                    true
                                },
                            )
                        }
                        .pointerInput(mediaId, player) {
                            // Both detectors run at the same time in one pointer scope, so taps
                            // and vertical drags on the same area are both recognised. Drag events
                            // are consumed so they are not also seen as taps.
                            coroutineScope {
                                launch {
                                    detectTapGestures(
                                        onTap = { controls.toggle() },
                                        onDoubleTap = { offset ->
                                            currentDoubleTapSeek.value(if (offset.x < size.width / 2f) -1 else 1)
                                        },
                                    )
                                }
                                launch {
                                    val tracker = VelocityTracker()
                                    // The tracker records absolute pointer positions. A finished
                                    // drag reports its vertical velocity with false; a cancelled
                                    // drag reports 0 with true.
                                    detectVerticalDragGestures(
                                        onDragStart = {
                                            tracker.resetTracking()
                                            videoDragStart.value()
                                        },
                                        onDragEnd = { videoDragEnd.value(tracker.calculateVelocity().y, false) },
                                        onDragCancel = { videoDragEnd.value(0f, true) },
                                        onVerticalDrag = { change, amount ->
                                            tracker.addPosition(change.uptimeMillis, change.position)
                                            videoDrag.value(amount)
                                            change.consume()
                                        },
                                    )
                                }
                            }
                        },
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { currentExpand.value() }
                        .pointerInput(mediaId) {
                            // totalDrag holds the offset since the drag started. The tracker is
                            // fed that accumulated offset, starting with a zero sample, so the
                            // velocity describes the drag itself and not the pointer's place on
                            // screen.
                            var totalDrag = Offset.Zero
                            val tracker = VelocityTracker()
                            detectDragGestures(
                                onDragStart = {
                                    totalDrag = Offset.Zero
                                    tracker.resetTracking()
                                    tracker.addPosition(SystemClock.uptimeMillis(), totalDrag)
                                    videoDragStart.value()
                                },
                                onDragEnd = {
                                    // A long horizontal swipe dismisses the mini player.
                                    if (abs(totalDrag.x) > abs(totalDrag.y) && abs(totalDrag.x) > 56.dp.toPx()) {
                                        // The dismiss path ends the drag with 0 velocity and true
                                        // before dismissing. Example at density 3: the threshold
                                        // is 168 px, so a drag of (-200, 40) dismisses and (-100,
                                        // 40) is treated as a vertical drag end.
                                        videoDragEnd.value(0f, true)
                                        currentDismiss.value()
                                    } else {
                                        videoDragEnd.value(tracker.calculateVelocity().y, false)
                                    }
                                },
                                onDragCancel = { videoDragEnd.value(0f, true) },
                                onDrag = { change, dragAmount ->
                                    totalDrag += dragAmount
                                    tracker.addPosition(change.uptimeMillis, totalDrag)
                                    if (abs(totalDrag.y) >= abs(totalDrag.x)) {
                                        videoDrag.value(dragAmount.y)
                                    }
                                    change.consume()
                                },
                            )
                        },
                )
            }
            // The overlay is hidden while the seek feedback shows and during drags, even when
            // controls.visible is true.
            AnimatedVisibility(
                visible = expanded && controls.visible && !controls.seeking && !dragging,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.5f),
                                    Color.Black.copy(alpha = 0.08f),
                                    Color.Black.copy(alpha = 0.7f),
                                ),
                            ),
                        ),
                ) {
                    Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .size(40.dp * scale)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.45f))
                            .clickable(onClick = onCollapse),
                        contentAlignment = Alignment.Center,
                    ) {
                        PlayerIcon(R.drawable.ic_fa_chevron_down, "Свернуть видео", 18f * scale)
                    }
                    // The central play button gives way to the spinner, the error message and the
                    // scrub preview.
                    if (!bufferingIndicatorVisible && error == null && !controls.scrubbing) {
                        Box(Modifier.align(Alignment.Center)) {
                            IconButton(
                                onClick = {
                                    if (isPlaying) {
                                        player.pause()
                                    } else {
                                        // In Media3, play() alone does not restart an ended item,
                                        // so the player first seeks to the default position.
                                        if (playbackState == Player.STATE_ENDED) {
                                            player.seekToDefaultPosition()
                                        }
                                        player.play()
                                    }
                                    controls.show()
                                },
                                modifier = Modifier
                                    .size(64.dp * scale)
                                    .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                            ) {
                                PlayerIcon(
                                    if (isPlaying) R.drawable.ic_fa_pause else R.drawable.ic_fa_play,
                                    if (isPlaying) "Пауза" else "Воспроизвести",
                                    28f * scale,
                                )
                            }
                        }
                    }
                    Row(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Captions can only be offered for non-live media on which subtitles were
                        // found by the extras loader.
                        if (!live && hasSubtitles && !controls.scrubbing) {
                            Box(
                                Modifier
                                    .size(40.dp * scale)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (captionsEnabled) purple else Color.Black.copy(alpha = 0.45f))
                                    .clickable {
                                        // The click flips the current state; disable is true when
                                        // captions are on now.
                                        val disable = captionsEnabled
                                        if (!disable) {
                                            val extras = player.currentMediaItem?.mediaMetadata?.extras
                                            // Sideloaded subtitles are attached by reloading the item at the same position.
                                            if (extras?.getBoolean("use_sideloaded_subtitles") != true) {
                                                val item = player.currentMediaItem
                                                if (item != null) {
                                                    // The existing extras are copied into a new Bundle
                                                    // and the flag is added to the copy, so the current
                                                    // item's metadata object is not changed in place.
                                                    val bundle = Bundle(item.mediaMetadata.extras ?: Bundle())
                                                    bundle.putBoolean("use_sideloaded_subtitles", true)
                                                    // The play state and position are read before the
                                                    // item is replaced. The new item starts at that
                                                    // position and the play state is applied again after
                                                    // prepare().
                                                    val playWhenReady = player.playWhenReady
                                                    val currentPosition = player.currentPosition
                                                    player.setMediaItem(
                                                        item.buildUpon()
                                                            .setMediaMetadata(
                                                                item.mediaMetadata.buildUpon().setExtras(bundle).build(),
                                                            )
                                                            .build(),
                                                        currentPosition,
                                                    )
                                                    player.prepare()
                                                    if (playWhenReady) player.play() else player.pause()
                                                }
                                            }
                                        }
                                        // The text type is enabled or disabled, manual text
                                        // overrides are dropped, "ru"/"rus" tracks are preferred,
                                        // and tracks with an undetermined language may be picked,
                                        // so a subtitle track without a language tag still
                                        // qualifies.
                                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disable)
                                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                            .setPreferredTextLanguages("ru", "rus")
                                            .setSelectUndeterminedTextLanguage(true)
                                            .build()
                                        // Local state flips at once for the button colour;
                                        // onTracksChanged re-reads the real parameters later.
                                        captionsEnabled = !disable
                                        controls.touch()
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                PlayerIcon(
                                    R.drawable.ic_fa_closed_captioning,
                                    if (captionsEnabled) "Выключить субтитры" else "Включить субтитры",
                                    20f * scale,
                                )
                            }
                        }
                        if (!controls.scrubbing) {
                            Box {
                                Row(
                                    Modifier
                                        .height(40.dp * scale)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color.Black.copy(alpha = 0.45f))
                                        .clickable {
                                            controls.show()
                                            speedMenuVisible = true
                                        }
                                        .padding(horizontal = (if (rate == 1f) 11 else 9).dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    PlayerIcon(R.drawable.ic_fa_gauge_high, "Скорость воспроизведения", 17f * scale)
                                    if (rate != 1f) {
                                        Text(playbackRateLabel(rate), color = Color.White, fontSize = 12.sp * scale)
                                    }
                                }
                            }
                        }
                        // The quality button appears only when there is a real choice, i.e. at
                        // least two options.
                        if (!controls.scrubbing && qualityOptions.size > 1) {
                            Box {
                                Row(
                                    Modifier
                                        .height(40.dp * scale)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color.Black.copy(alpha = 0.45f))
                                        .clickable {
                                            controls.show()
                                            qualityMenuVisible = true
                                        }
                                        .padding(horizontal = if (selectedQualityIndex >= 0) 9.dp else 11.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    PlayerIcon(R.drawable.ic_fa_sliders, "Качество видео", 17f * scale)
                                    if (selectedQualityIndex >= 0) {
                                        // onTracksChanged resets out-of-range selections to -1, so
                                        // any non-negative index read here is within
                                        // qualityOptions.
                                        Text(
                                            qualityOptions[selectedQualityIndex].label,
                                            color = Color.White,
                                            fontSize = 12.sp * scale,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Column(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                    ) {
                        if (controls.scrubbing) {
                            ChapterPreview(
                                controls.scrubPosition,
                                chapters,
                                previews,
                                baseUrl,
                                token,
                                imageLoader,
                                Modifier.align(Alignment.CenterHorizontally),
                            )
                        }
                        // Takes the last chapter starting at or before the position, e.g. starts
                        // 0, 60_000 and 120_000 with position 75_000 give the second chapter. This
                        // matches the chapter actually playing only when chapters are ordered by
                        // startMs.
                        val chapter = chapters.lastOrNull { it.startMs <= position }
                        if (chapters.isNotEmpty()) {
                            Text(
                                if (controls.scrubbing) " " else chapter?.title ?: "",
                                color = Color.White,
                                fontSize = 11.sp * scale,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(36.dp * scale),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // During scrubbing the time label follows the scrub position instead
                            // of the polled playback position.
                            val shownPosition = if (controls.scrubbing) controls.scrubPosition else position
                            Text(
                                (if (showRemainingTime) {
                                    "\u2212" + playerTime((duration - shownPosition).coerceAtLeast(0L))
                                } else {
                                    playerTime(shownPosition)
                                }) + " / " + playerTime(duration),
                                modifier = Modifier
                                    .clickable {
                                        showRemainingTime = !showRemainingTime
                                        controls.touch()
                                    }
                                    .padding(vertical = 8.dp),
                                color = Color.White,
                                fontSize = 12.sp * scale,
                            )
                            if (live) {
                                Text(
                                    "● Эфир",
                                    modifier = Modifier
                                        .padding(start = 12.dp)
                                        .clickable {
                                            // If the player reports a live item, it jumps to the
                                            // default position. Otherwise it seeks 1.5 s before
                                            // the known end, e.g. duration 600_000 gives 598_500,
                                            // and durations under 1500 give 0.
                                            if (player.isCurrentMediaItemLive) {
                                                player.seekToDefaultPosition()
                                            } else {
                                                player.seekTo((duration - 1500).coerceAtLeast(0L))
                                            }
                                            player.play()
                                            controls.show()
                                        }
                                        .padding(vertical = 8.dp),
                                    color = if (duration - position <= 10_000L) danger else Color.White,
                                    fontSize = 12.sp * scale,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            IconButton(
                                onClick = {
                                    controls.touch()
                                    onToggleFullscreen()
                                },
                                modifier = Modifier.size(40.dp * scale),
                            ) {
                                PlayerIcon(
                                    if (landscape) R.drawable.ic_fa_compress else R.drawable.ic_fa_expand,
                                    if (landscape) "Выйти из полноэкранного режима" else "Во весь экран",
                                    18f * scale,
                                )
                            }
                        }
                        // Seeking on the timeline is enabled only when a positive duration is
                        // known and the player allows seeking within the current item. The
                        // callback seeks to the chosen millisecond position.
                        ChapterTimeline(
                            duration,
                            position,
                            buffered,
                            chapters,
                            controls,
                            duration > 0L && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
                            scale,
                        ) { player.seekTo(it) }
                    }
                }
            }
            if (expanded && !dragging) {
                AnimatedVisibility(
                    visible = bufferingIndicatorVisible && error == null,
                    modifier = Modifier.align(Alignment.Center),
                    enter = fadeIn(tween(150)),
                    exit = fadeOut(tween(150)),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp * scale), color = Color.White)
                }
                AnimatedVisibility(
                    visible = error != null,
                    modifier = Modifier.align(Alignment.Center),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Не удалось воспроизвести видео", color = Color.White)
                        Text(
                            "Повторить",
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(purple)
                                .clickable {
                                    // After a Media3 playback error the player sits idle, and
                                    // prepare() starts loading again before play() resumes.
                                    player.prepare()
                                    player.play()
                                    controls.show()
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.White,
                        )
                    }
                }
                SeekFeedback(controls, scale)
            } else if (!dragging) {
                // The mini player toggles on the player's current playWhenReady instead of the
                // copied isPlaying state. The icon and circle sizes are 10.5 and 26 dp.
                PlayerCircleButton(
                    if (isPlaying) R.drawable.ic_fa_pause else R.drawable.ic_fa_play,
                    if (isPlaying) "Пауза" else "Воспроизвести",
                    {
                        if (player.playWhenReady) {
                            player.pause()
                        } else {
                            player.play()
                        }
                    },
                    Modifier.align(Alignment.TopStart),
                    10.5f,
                    26f,
                )
                // Closing calls the caller's onDismiss directly, with no drag-end report.
                PlayerCircleButton(
                    R.drawable.ic_fa_xmark,
                    "Закрыть видео",
                    onDismiss,
                    Modifier.align(Alignment.TopEnd),
                    10.5f,
                    26f,
                )
            }
        }

        // The sheet is shown only while expanded; the effect above also clears the flag when
        // collapsing or dragging.
        if (speedMenuVisible && expanded) {
            ModalBottomSheet(
                onDismissRequest = {
                    speedMenuVisible = false
                    controls.touch()
                },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = panel,
            ) {
                Text(
                    "Скорость воспроизведения",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .padding(bottom = 16.dp),
                ) {
                    // Eleven speeds from 0.5 to 3.0 in steps of 0.25: index 0 gives 0.5, index 2
                    // gives 1.0 and index 10 gives 3.0.
                    items(11) { index ->
                        val option = 0.5f + index * 0.25f
                        // Multiples of 0.25 are exact in binary floating point, so equality works
                        // for speeds chosen here. A speed set elsewhere to another value
                        // highlights no row.
                        val selected = rate == option
                        Text(
                            playbackRateLabel(option),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The local rate is set at once so the button updates without
                                    // waiting for onPlaybackParametersChanged.
                                    player.setPlaybackSpeed(option)
                                    rate = option
                                    speedMenuVisible = false
                                    controls.touch()
                                }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            color = if (selected) purple else Color.White,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
        if (qualityMenuVisible && expanded) {
            ModalBottomSheet(
                onDismissRequest = {
                    qualityMenuVisible = false
                    controls.touch()
                },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = panel,
            ) {
                Text(
                    "Качество видео",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .padding(bottom = 16.dp),
                ) {
                    item {
                        val selected = selectedQualityIndex < 0
                        Text(
                            "Авто",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Auto clears every video override, which returns the choice
                                    // of video track to the track selector.
                                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                        .build()
                                    selectedQualityIndex = -1
                                    qualityMenuVisible = false
                                    controls.touch()
                                }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            color = if (selected) purple else Color.White,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    items(qualityOptions.size) { index ->
                        val option = qualityOptions[index]
                        val selected = selectedQualityIndex == index
                        Text(
                            option.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Pins the single track of this option inside its group.
                                    // setOverrideForType replaces any existing override for video
                                    // tracks.
                                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                        .setOverrideForType(TrackSelectionOverride(option.group, listOf(option.index)))
                                        .build()
                                    selectedQualityIndex = index
                                    qualityMenuVisible = false
                                    controls.touch()
                                }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            color = if (selected) purple else Color.White,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

// Round seek indicator on the side of the seek direction: a pulsing circle, a direction icon and the seek seconds.
@Composable
private fun SeekFeedback(controls: VideoControlsState, scale: Float) {
    // Remembered across recompositions, so each restart of the effect below animates the same
    // value again.
    val pulse = remember { Animatable(0f) }
    // Each new seek pulse restarts the circle animation from zero.
    LaunchedEffect(controls.seekPulse) {
        // seekPulse values of zero or less mean no seek has happened yet, so nothing animates at
        // first composition.
        if (controls.seekPulse <= 0) return@LaunchedEffect
        pulse.snapTo(0f)
        pulse.animateTo(1f, tween(400))
    }
    Box(Modifier.fillMaxSize()) {
        // The indicator takes 42% of the width on the left for backward seeks and on the right
        // otherwise. It fades in quickly and fades out more slowly.
        AnimatedVisibility(controls.seeking, Modifier.align(if (controls.seekDirection < 0) Alignment.CenterStart else Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(.42f), enter = fadeIn(tween(80)), exit = fadeOut(tween(200))) {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(Color.Black.copy(.15f)), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The ring grows as it fades: at pulse 0.5 the alpha is 0.09 and the radius is
                    // half of the larger side. At pulse 1 it is fully transparent.
                    val alpha = (1f - pulse.value) * .18f
                    drawCircle(Color.White.copy(alpha), pulse.value * size.maxDimension, Offset(size.width / 2f, size.height / 2f))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PlayerIcon(if (controls.seekDirection < 0) R.drawable.ic_fa_rotate_left else R.drawable.ic_fa_rotate_right, null, 24f * scale)
                    Spacer(Modifier.height(10.dp))
                    Text("${controls.seekSeconds} сек", color = Color.White, fontSize = 13.sp * scale, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The touch target is at least 40 dp even when the drawn circle is smaller, e.g. a 26 dp circle
 * sits in a 40 dp button.
 */
@Composable
private fun PlayerCircleButton(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier, iconSize: Float, circleSize: Float) {
    IconButton(onClick = onClick, modifier = modifier.size(maxOf(40f, circleSize).dp)) {
        Box(
            modifier = Modifier.size(circleSize.dp)
                .background(Color.Black.copy(alpha = .5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            PlayerIcon(icon, label, iconSize)
        }
    }
}

/**
 * Draws a drawable tinted white. A null label gives no content description, so the icon is treated
 * as decorative by accessibility.
 */
@Composable
internal fun PlayerIcon(icon: Int, label: String?, iconSize: Float) {
    Image(
        painterResource(icon),
        label,
        Modifier.size(iconSize.dp),
        colorFilter = ColorFilter.tint(Color.White)
    )
}

/**
 * Delegates to formatPlaybackTime so every time label in this file uses the same formatting.
 */
private fun playerTime(ms: Long): String = ms.formatPlaybackTime()

/**
 * BigDecimal keeps the short decimal form and stripTrailingZeros drops zeros, e.g. 1.5f gives
 * "1,5×", 2.0f gives "2×" and 0.75f gives "0,75×". toPlainString avoids exponent notation after
 * the zeros are stripped.
 */
internal fun playbackRateLabel(rate: Float): String =
    "${BigDecimal.valueOf(rate.toDouble()).stripTrailingZeros().toPlainString().replace('.', ',')}×"

// Index of the option matching the current video track override, or -1 if there is none.
internal fun selectedQualityIndex(parameters: TrackSelectionParameters, options: List<VideoQualityOption>): Int {
    // Takes the first video override found in the parameters. Without one there is no manual
    // choice, so the result is -1 (Auto).
    val selected = parameters.overrides.values.firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
        ?: return -1
    // An option matches when it belongs to the overridden group and its track index is in the
    // override. If the options no longer contain that track, indexOfFirst yields -1.
    return options.indexOfFirst {
        it.group == selected.mediaTrackGroup &&
        selected.trackIndices.contains(it.index)
    }
}

/**
 * Sets up the subtitle view once per PlayerView. Bottom padding is 6 dp converted to pixels, e.g.
 * at density 2.75 that is 16 px after truncation. Embedded styles are switched off so cues use
 * only the style below.
 */
fun PlayerView.applyAlsatorSubtitleStyle() {
    subtitleView?.run {
        setPadding(paddingLeft, paddingTop, paddingRight, (6.dp.value * resources.displayMetrics.density).toInt())
        setApplyEmbeddedStyles(false)
        // The foreground gets full alpha OR-ed into its RGB value, so it is opaque. The background
        // is translucent black, the window is transparent, and text has a black outline in the
        // default bold typeface.
        setStyle(CaptionStyleCompat(
            0xFF9800 or (0xFF shl 24),
            0x66000000,
            android.graphics.Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            android.graphics.Color.BLACK,
            android.graphics.Typeface.DEFAULT_BOLD
        ))
    }
}
