/*
 * Pins the text formatters and parsers to worked inputs: playback durations, grouped counts, colon
 * timecodes and calendar timestamps, whose parse result carries epoch milliseconds in time.
 */
package ru.alsator.streams

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormattersTest {
    @Test
    fun formatsPlaybackTimesAndCounts() {
        assertEquals("00:00:00", (-5_000L).formatPlaybackTime())
        // 90 061 s is 25 h 1 min 1 s, and the hours do not wrap at 24.
        assertEquals("25:01:01", 90_061_000L.formatPlaybackTime())
        assertEquals("02:00:05", formatSeconds(7_205))
        assertEquals("1 234 567", 1_234_567.formatCount())
    }

    @Test
    fun parsesTimecodes() {
        assertEquals(3_723, "1:02:03".parseTimecode())
        // The non-numeric hour field adds nothing: 1*60 + 5 = 65.
        assertEquals(65, "x:01:05".parseTimecode())
    }

    @Test
    fun parsesCalendarTimestamps() {
        assertEquals(1_704_164_645_500L, "2024-01-02T03:04:05.5Z".parseCalendarTimestamp()?.time)
        // Lands on the same second as the Z form, since 06:04 at +0300 is 03:04 UTC. Only the
        // first three fraction digits are kept.
        assertEquals(1_704_164_645_123L, "2024-01-02 06:04:05.123456+0300".parseCalendarTimestamp()?.time)
        assertEquals(1_704_164_645_000L, "2024-01-02T03:04:05".parseCalendarTimestamp()?.time)
        assertNull("2024-01-02T03:04:05Z trailing".parseCalendarTimestamp())
        // A day that does not exist is refused rather than rolled into March.
        assertNull("2024-02-30T03:04:05Z".parseCalendarTimestamp())
    }

    @Test
    fun formatsCalendarTimestampsInTheGivenZone() {
        assertEquals("02.01.2024 06:04", formatCalendarTimestamp("2024-01-02T03:04:05.000Z", "dd.MM.yyyy HH:mm", "Europe/Moscow"))
        assertEquals("03:04:05", formatCalendarTimestamp("2024-01-02T03:04:05.000Z", "HH:mm:ss", "UTC"))
        assertNull(formatCalendarTimestamp("yesterday", "HH:mm", "UTC"))
    }
}
