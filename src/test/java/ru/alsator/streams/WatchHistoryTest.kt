/*
 * Robolectric tests for WatchHistory: lookups are separated per token, a server-supplied position
 * replaces the stored one only when its second value is strictly larger, and only records made
 * with persist set survive a reload from the "watch_history" preferences. WatchHistory is a shared
 * singleton, so each test uses its own ids.
 */
package ru.alsator.streams

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchHistoryTest {
    @Test
    fun entriesAreNamespacedByToken() {
        assertNotEquals(WatchHistory.key("token-a", "1"), WatchHistory.key("token-b", "1"))
        WatchHistory.record("token-a", "ns", WatchPosition(40, 100), persist = false)
        assertEquals(WatchPosition(40, 100), WatchHistory.latest("token-a", "ns", null, 0))
        assertNull(WatchHistory.latest("token-b", "ns", null, 0))
        // A null token yields null even when the server offers a position.
        assertNull(WatchHistory.latest(null, "ns", 10, 200))
    }

    @Test
    fun serverPositionWinsOnlyWhenNewer() {
        WatchHistory.record("t", "newer", WatchPosition(40, 100), persist = false)
        // A tie at 100 keeps the recorded 40 rather than the server's 90.
        assertEquals(WatchPosition(40, 100), WatchHistory.latest("t", "newer", 90, 100))
        // The server's 101 beats the stored 100, and its position -3 comes back as 0.
        assertEquals(WatchPosition(0, 101), WatchHistory.latest("t", "newer", -3, 101))
        assertEquals(WatchPosition(15, 5), WatchHistory.latest("t", "unknown", 15, 5))
    }

    @Test
    fun persistedPositionsComeBackOnANewLoad() {
        val context = RuntimeEnvironment.getApplication()
        newLoad(context)
        WatchHistory.record("t", "kept", WatchPosition(70, 300), persist = true)
        WatchHistory.record("t", "memory-only", WatchPosition(5, 300), persist = false)
        val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        // Only the persisted record reaches preferences, stored under its namespaced key.
        assertEquals(setOf(WatchHistory.key("t", "kept")), prefs.all.keys)
        newLoad(context)
        assertEquals(WatchPosition(70, 300), WatchHistory.latest("t", "kept", null, 0))
        assertNull(WatchHistory.latest("t", "memory-only", null, 0))
    }

    /** A new process: nothing in memory, the history loaded again from this test's preferences. */
    private fun newLoad(context: Context) {
        // Clearing preferences and the in-memory map before initialize forces positions to be read
        // back from storage.
        WatchHistory::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(WatchHistory, null)
        (WatchHistory::class.java.getDeclaredField("positions").apply { isAccessible = true }.get(WatchHistory) as MutableMap<*, *>).clear()
        WatchHistory.initialize(context)
    }
}
