/*
 * Brings up the whole app for a test in a fixed order: StandIn first, then PlaybackHost, and
 * MainActivity last, so both are running before the activity starts. close() closes the activity
 * before it stops PlaybackHost, and it leaves StandIn running.
 */
package ru.alsator.streams

import androidx.test.core.app.ActivityScenario
import java.io.Closeable

/**
 * Starts MainActivity as a user does, doing only the host's part: the stand-in runs, and
 * PlaybackHost gives the MediaController's binding PlaybackService's binder, whose player plays
 * what the app asks for. close() ends both.
 */
class AppHost : Closeable {
    val app: ActivityScenario<MainActivity>
    val service: PlaybackService

    init {
        StandIn.start()
        service = PlaybackHost.start()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    override fun close() {
        app.close()
        PlaybackHost.stop()
    }
}
