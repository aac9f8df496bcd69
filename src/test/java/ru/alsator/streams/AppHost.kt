package ru.alsator.streams

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as a user does, doing only the host's part: the stand-in runs, and the
 * binding that the MediaController asks for is given PlaybackService's binder. close() ends both.
 */
class AppHost : Closeable {
    private val service = Robolectric.buildService(PlaybackService::class.java)
    val app: ActivityScenario<MainActivity>

    init {
        StandIn.start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java), binder)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    override fun close() {
        app.close()
        service.destroy()
    }
}
