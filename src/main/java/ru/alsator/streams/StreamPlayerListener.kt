/*
 * Mirrors Media3 player events into Compose state that the player UI reads: speed, playback state,
 * play request, error, captions flag, quality options and selected quality index. On a track
 * change the quality list is rebuilt. While text tracks are enabled, the listener also forces
 * selection of the app's own subtitle track. A change of track selection parameters refreshes the
 * captions flag and the highlighted quality. A pause, the end of playback and an error each show
 * the controls.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup

internal class StreamPlayerListener(
    private val speed: MutableFloatState,
    private val player: Player,
    private val qualityOptions: MutableState<List<VideoQualityOption>>,
    private val qualityIndex: MutableIntState,
    private val captionsEnabled: MutableState<Boolean>,
    private val controls: VideoControlsState,
    private val playRequested: MutableState<Boolean>,
    private val playbackState: MutableIntState,
    private val error: MutableState<PlaybackException?>,
) : Player.Listener {
    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
        speed.floatValue = parameters.speed
    }

    override fun onTracksChanged(tracks: Tracks) {
        updateQualityOptions(player, qualityOptions, qualityIndex, tracks)
        // When text is a disabled track type, captions are off, so no subtitle override is
        // applied.
        if (C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes) return
        // Captions are on: make sure the app's own subtitle track is the selected one
        val subtitles = tracks.groups.firstOrNull {
            // Only the id of the group's first format is checked.
            it.type == C.TRACK_TYPE_TEXT && it.mediaTrackGroup.getFormat(0).id == "alsator-subtitle"
        } ?: return
        // Returning here keeps the override from being reapplied on every track change. Setting
        // new parameters fires onTrackSelectionParametersChanged and can lead to another
        // onTracksChanged.
        if (subtitles.isSelected) return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(
                TrackSelectionOverride(subtitles.mediaTrackGroup, 0),
            )
            .build()
    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
        captionsEnabled.value = C.TRACK_TYPE_TEXT !in parameters.disabledTrackTypes
        // The index is computed against the current qualityOptions list, so it matches the row
        // indices that QualityOptionButton uses.
        qualityIndex.intValue = selectedQualityIndex(parameters, qualityOptions.value)
    }

    override fun onCues(cueGroup: CueGroup) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playRequested.value = playWhenReady
        // A pause shows the controls. Resuming leaves their visibility as it is.
        if (!playWhenReady) controls.show()
    }

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.intValue = state
        // playerError is read on every state change, so error is cleared once the player no longer
        // reports one.
        error.value = player.playerError
        if (state == Player.STATE_ENDED) controls.show()
    }

    override fun onPlayerError(value: PlaybackException) {
        // error is also set in onPlaybackStateChanged from player.playerError. Both paths show the
        // controls.
        error.value = value
        controls.show()
    }
}
