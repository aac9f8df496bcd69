/*
 * Formats millisecond positions as clock text and decides when faster-than-normal live playback
 * has caught up enough to return to normal speed.
 */
package ru.alsator.streams

import java.util.Locale

internal fun Long.formatPlaybackTime(): String {
    // Negative input is clamped to zero, so 3_723_999 gives "01:02:03". Hours are not capped: 100
    // hours prints as "100:00:00".
    val totalSeconds = coerceAtLeast(0) / 1_000
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds / 60 % 60
    val seconds = totalSeconds % 60
    return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
}

internal fun shouldReturnToNormalLiveSpeed(
    live: Boolean,
    playWhenReady: Boolean,
    speed: Float,
    positionMs: Long,
    durationMs: Long?,
    liveOffsetMs: Long?,
    targetLiveOffsetMs: Long?,
): Boolean {
    if (!live || !playWhenReady || speed <= 1f) return false
    // Being within 1.5 seconds of the known duration counts as caught up. Failing that, a live
    // offset no more than 500 ms above the target also counts.
    if (durationMs != null && durationMs > 0L && positionMs >= durationMs - 1_500L) return true
    return liveOffsetMs != null &&
        liveOffsetMs >= 0L &&
        targetLiveOffsetMs != null &&
        targetLiveOffsetMs >= 0L &&
        liveOffsetMs <= targetLiveOffsetMs + 500L
}
