/*
 * Connects a Media3 Player to the video screen's Compose state. observePlayer registers
 * PlayerStateListener, which writes aspect ratio, quality list, buffering, end, error and retry
 * count into the caller's states; its onDispose removes the listener again. createPlayerView
 * inflates a PlayerView for custom controls and sets playing once frames show, using FrameListener
 * and a TextureView listener that wraps the view's own. seekBy and the menu dismissers update
 * VideoControlsState in response to taps.
 */
package ru.alsator.streams

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.LayoutInflater
import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

// The video qualities of the current tracks, dropping duplicates
// (same height, bitrate and codecs) and ordering them from best to worst.
internal fun videoQualityOptions(tracks: Tracks): List<VideoQualityOption> {
    // Every track of every video group becomes an option, remembering its group and its index
    // within that group.
    val options = mutableListOf<VideoQualityOption>()
    tracks.groups
        .filter { it.type == C.TRACK_TYPE_VIDEO }
        .forEach { group ->
            for (index in 0 until group.length) {
                options += VideoQualityOption(group.getTrackFormat(index), group.mediaTrackGroup, index)
            }
        }
    // filter keeps the first option for each height, bitrate and codecs triple, since seen.add
    // returns false for a repeat.
    val seen = mutableSetOf<Triple<Int, Int, String?>>()
    // Sorted by height * 100000 + bitrate, highest first. For example, 1080 at 5,000,000 gives
    // 113,000,000, ahead of 720 at 3,000,000, which gives 75,000,000. An unknown height or bitrate
    // is Format.NO_VALUE (-1), which lowers the key.
    return options
        .filter { seen.add(Triple(it.format.height, it.format.bitrate, it.format.codecs)) }
        .sortedWith { first, second ->
            compareValues(
                second.format.height * 100000L + second.format.bitrate,
                first.format.height * 100000L + first.format.bitrate,
            )
        }
}

// Rebuilds the list of video qualities from the current tracks.
internal fun updateQualityOptions(
    player: Player,
    qualityOptions: MutableState<List<VideoQualityOption>>,
    selectedQuality: MutableIntState,
    tracks: Tracks,
) {
    // Runs on every track change and once at registration in observePlayer.
    qualityOptions.value = videoQualityOptions(tracks)
    // The list has just been replaced and its indices may have shifted, so the selection is
    // recomputed against it.
    selectedQuality.intValue = selectedQualityIndex(player.trackSelectionParameters, qualityOptions.value)
}

/**
 * Must be called from a DisposableEffect; the returned result removes the listener when the effect
 * leaves or its keys change.
 */
internal fun DisposableEffectScope.observePlayer(
    player: Player,
    controls: VideoControlsState,
    videoAspect: MutableFloatState,
    qualityOptions: MutableState<List<VideoQualityOption>>,
    selectedQuality: MutableIntState,
    playbackError: MutableState<PlaybackException?>,
    buffering: MutableState<Boolean>,
    retryCount: MutableIntState,
    ended: MutableState<Boolean>,
): DisposableEffectResult {
    val listener = PlayerStateListener(
        videoAspect,
        player,
        qualityOptions,
        selectedQuality,
        playbackError,
        controls,
        buffering,
        retryCount,
        ended,
    )
    player.addListener(listener)
    // The listener only hears later track changes, so tracks that are already loaded are read once
    // here.
    updateQualityOptions(player, qualityOptions, selectedQuality, player.currentTracks)
    // Paused and ready: keep the controls visible.
    if (!player.playWhenReady && player.playbackState == Player.STATE_READY) {
        controls.show()
    }
    return onDispose {
        player.removeListener(listener)
    }
}

// Seeks 10 seconds in the given direction; repeated seeks in the same direction add up the shown seconds.
internal fun seekBy(
    controls: VideoControlsState,
    player: Player,
    durationMillis: State<Long>,
    isLive: State<Boolean>,
    direction: Int,
) {
    // No seek happens while the user is scrubbing or while the player refuses seeking in the
    // current item.
    if (controls.scrubbing || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
        return
    }
    val duration = durationMillis.value
    // A negative current position counts as 0.
    val position = player.currentPosition.coerceAtLeast(0L)
    // On a live stream, a forward seek is refused within 10 seconds of the duration. At 55,000 of
    // 60,000 it does nothing.
    if (direction > 0 && isLive.value && duration - position < 10_000L) {
        return
    }
    // Position 4,000 seeking back gives -6,000, which is clamped to 0. A duration of 0 or less
    // sets no upper bound.
    var target = (direction * 10_000L + position).coerceAtLeast(0L)
    if (duration > 0L) {
        target = target.coerceAtMost(duration)
    }
    // A seek that would not move, such as back at 0 or forward at the end, shows no seek feedback.
    if (target == position) {
        return
    }
    // Taps in the same direction during an ongoing seek add up: 10, then 20, then 30. Any other
    // tap restarts at 10.
    controls.seekSeconds =
        if (controls.seeking && controls.seekDirection == direction) controls.seekSeconds + 10 else 10
    // Recording the direction and the seeking flag lets the next tap tell whether it continues
    // this run.
    controls.seekDirection = direction
    controls.seeking = true
    // The pulse changes on every accepted seek, so observers react even when the seconds and
    // direction repeat.
    controls.seekPulse = controls.seekPulse + 1
    controls.touch()
    player.seekTo(target)
}

internal fun createPlayerView(
    player: Player,
    controls: VideoControlsState,
    tunedUrl: String,
    playing: MutableState<Boolean>,
    context: Context,
): PlayerView {
    // Inflated without a parent, so the layout's root is returned unattached.
    val view = LayoutInflater.from(context).inflate(R.layout.stream_player, null, false) as PlayerView
    // The built-in controller is turned off, so only the app's own controls appear.
    view.useController = false
    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    // Registered on the player here and removed only by the release stored in the view's tag.
    val frameListener = FrameListener(view, player, tunedUrl, playing)
    player.addListener(frameListener)
    view.claimVideoOutput(player)
    view.applyAlsatorSubtitleStyle()
    // Null when the layout's surface is not a TextureView; in that case no surface listener is
    // installed or restored.
    val textureView = view.videoSurfaceView as? TextureView
    // The view's own texture listener is kept and every callback is forwarded to it.
    val previousListener = textureView?.surfaceTextureListener
    textureView?.surfaceTextureListener =
        FrameSurfaceListener(view, player, previousListener, tunedUrl, playing)
    // Release runs its cleanup only once, however often it is called.
    var released = false
    // The tag carries the controls and the release action for whatever code tears the view down.
    view.tag = VideoViewBinding(controls) {
        if (!released) {
            released = true
            player.removeListener(frameListener)
            // Only hand the previous listener back while this view still owns the video output.
            textureView?.surfaceTextureListener =
                if (view.ownsVideoOutput(player)) previousListener else null
        }
    }
    return view
}

/**
 * Closes the settings menu and calls controls.touch, as every accepted seek does.
 */
internal fun dismissSettingsMenu(controls: VideoControlsState, settingsOpen: MutableState<Boolean>) {
    settingsOpen.value = false
    controls.touch()
}

/**
 * The quality-menu counterpart of dismissSettingsMenu.
 */
internal fun dismissQualityMenu(controls: VideoControlsState, qualityOpen: MutableState<Boolean>) {
    qualityOpen.value = false
    controls.touch()
}

/**
 * Mirrors player events into the Compose states passed to observePlayer.
 */
private class PlayerStateListener(
    private val videoAspect: MutableFloatState,
    private val player: Player,
    private val qualityOptions: MutableState<List<VideoQualityOption>>,
    private val selectedQuality: MutableIntState,
    private val playbackError: MutableState<PlaybackException?>,
    private val controls: VideoControlsState,
    private val buffering: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val ended: MutableState<Boolean>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // Any track change rebuilds the options and re-matches the selection against them.
        updateQualityOptions(player, qualityOptions, selectedQuality, tracks)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // An unknown size (0 x 0) keeps the last ratio.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Computed as width times the pixel ratio over height. 1920 x 1080 with ratio 1 gives
            // about 1.78, and 1440 x 1080 with ratio 1.33 gives the same.
            videoAspect.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Both flags are set on every state change, so leaving buffering or the ended state clears
        // them.
        buffering.value = playbackState == Player.STATE_BUFFERING
        ended.value = playbackState == Player.STATE_ENDED
        // Ending forces the controls visible, so replay is reachable.
        if (playbackState == Player.STATE_ENDED) controls.show()
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        // An error that a new prepare() clears counts as a retry.
        if (error == null && playbackError.value != null) retryCount.intValue += 1
        playbackError.value = error
        // Clearing an error leaves the controls as they are.
        if (error != null) controls.show()
    }
}

/**
 * Tracks first-frame playback and, for http sources, keeps this view bound as the player's video
 * output.
 */
private class FrameListener(
    private val view: PlayerView,
    private val player: Player,
    private val tunedUrl: String,
    private val playing: MutableState<Boolean>,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // For http streams, the view claims the video output again on every event batch while the
        // player is ready.
        if (tunedUrl.startsWith("http") && player.playbackState == Player.STATE_READY) {
            view.claimVideoOutput(player)
        }
    }

    override fun onRenderedFirstFrame() {
        // A first frame rendered while paused does not mark playback as started.
        if (player.playWhenReady) {
            playing.value = true
        }
    }
}

/**
 * Wraps the TextureView's own listener: each callback runs the playing check where it applies and
 * then forwards to the original.
 */
private class FrameSurfaceListener(
    private val view: PlayerView,
    private val player: Player,
    private val delegate: TextureView.SurfaceTextureListener?,
    private val tunedUrl: String,
    private val playing: MutableState<Boolean>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // A new or resized surface posts the playing check.
        postFrame()
        // The wrapped listener is still called, keeping the view's own surface handling.
        delegate?.onSurfaceTextureAvailable(surface, width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        postFrame()
        delegate?.onSurfaceTextureSizeChanged(surface, width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // With no delegate, true lets the TextureView release the surface.
        return delegate?.onSurfaceTextureDestroyed(surface) ?: true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Frame updates are forwarded without a playing check.
        delegate?.onSurfaceTextureUpdated(surface)
    }

    private fun postFrame() {
        // The check runs when the posted task executes, not when the surface changed.
        view.post {
            if (
                tunedUrl.startsWith("http") &&
                player.playbackState == Player.STATE_READY &&
                player.playWhenReady
            ) {
                // This listener only ever sets playing to true.
                playing.value = true
            }
        }
    }
}
