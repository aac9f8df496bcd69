package ru.alsator.streams

import androidx.media3.common.Player

/** Forwards playback state changes to keepScreenAwake. */
internal class ScreenListener(private val activity: MainActivity) : Player.Listener {
    /**
     * Media3 reports false on pause, stop or buffering, so the awake state follows actual
     * playback.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) = keepScreenAwake(activity, isPlaying)
}
