/*
 * Runs PlaybackService inside a Robolectric test the way the system would. start registers an
 * H.264 decoder with Robolectric, creates the service and routes binds to its binder. controller
 * connects a MediaController through that binder, and stop destroys the service. idleUntil drives
 * the paused main looper, where the connection and player callbacks run. PlaybackRule strings
 * these steps together around each test.
 */
package ru.alsator.streams

import android.content.ComponentName
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Plays the host's part for PlaybackService under Robolectric: gives Robolectric an H.264 decoder, creates the
 * service and hands its binder to whoever binds it (MainActivity's MediaController, or [controller] here).
 */
object PlaybackHost {
    /**
     * The same name links the codec list entry to the decoding behaviour given to
     * ShadowMediaCodec.
     */
    private const val DECODER = "stand-in.avc.decoder"
    /**
     * Kept so stop can destroy the service; null when none is running.
     */
    private var running: ServiceController<PlaybackService>? = null

    fun start(): PlaybackService {
        // Advertises a video/avc decoder up to 1280x720 at High profile, so a decoder lookup for
        // H.264 content finds one.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build(),
            ).build(),
        )
        // Input and output buffers are 100 000 bytes, and each input buffer is copied to the
        // output unchanged.
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        // create runs only onCreate, and no start command is sent.
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create().also { running = it }.get()
        // From here on, a bind with an equal intent is answered with the binder that onBind
        // returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent))
        return service
    }

    /** Destroys the service, and with it its session and player. */
    fun stop() {
        running?.destroy()
        // Lets a second stop do nothing.
        running = null
    }

    /** A controller connected the way MainActivity connects one. */
    fun controller(): MediaController {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // The connection completes through main-looper tasks, so the looper has to be run; get
        // then returns without blocking.
        idleUntil { future.isDone }
        return future.get()
    }

    /** Lets the fake clock run and the stand-in answer until [done] holds. */
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The timeout is measured in wall time, because idleFor advances only the looper's own
        // clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Gives other threads real time to post their results to the looper.
            Thread.sleep(2)
        }
    }
}

/** A started PlaybackService with a controller connected to it, both dropped after the test. */
class PlaybackRule : ExternalResource() {
    lateinit var service: PlaybackService
    lateinit var controller: MediaController
    /**
     * single throws unless the service holds exactly one session.
     */
    val player get() = service.sessions.single().player

    /**
     * The controller can only connect once the service exists.
     */
    override fun before() {
        StandIn.start()
        service = PlaybackHost.start()
        controller = PlaybackHost.controller()
    }

    /**
     * The controller is released while the service still exists.
     */
    override fun after() {
        controller.release()
        PlaybackHost.stop()
    }
}
