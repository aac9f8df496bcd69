/*
 * Pins shouldReturnToNormalLiveSpeed, which decides when sped-up live playback drops back to
 * normal speed.
 */
package ru.alsator.streams

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackPolicyTest {
    @Test
    fun spedUpLivePlaybackReturnsToNormalSpeedOnceCaughtUp() {
        // Within 1.5 s of the window's end, or within 0.5 s of the target live offset.
        assertTrue(shouldReturnToNormalLiveSpeed(true, true, 1.5f, 58_500, 60_000, null, null))
        // Offset 3 400 against target 3 000 is 400 ms off, inside the 0.5 s band. Offset 3 600 is
        // 600 ms off, which is outside it.
        assertTrue(shouldReturnToNormalLiveSpeed(true, true, 2f, 10_000, 60_000, 3_400, 3_000))
        assertFalse(shouldReturnToNormalLiveSpeed(true, true, 2f, 10_000, 60_000, 3_600, 3_000))
        // Unknown or negative figures, normal speed, a paused player or a recording never do.
        assertFalse(shouldReturnToNormalLiveSpeed(true, true, 2f, 10_000, null, -1, 3_000))
        assertFalse(shouldReturnToNormalLiveSpeed(true, true, 1f, 59_000, 60_000, 0, 3_000))
        // Either leading flag being false blocks the return, even 1 s from the window's end and
        // exactly at the target.
        assertFalse(shouldReturnToNormalLiveSpeed(true, false, 2f, 59_000, 60_000, 0, 3_000))
        assertFalse(shouldReturnToNormalLiveSpeed(false, true, 2f, 59_000, 60_000, 0, 3_000))
    }
}
