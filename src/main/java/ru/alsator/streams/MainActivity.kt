/*
 * Hosts the Compose UI and connects asynchronously to PlaybackService, exposing the
 * MediaController as Compose state that is null until connected. Screen orientation is handled in
 * two ways: a portrait lock or free rotation, and a fullscreen toggle that forces the sensor into
 * landscape or portrait. A sensor watcher releases that forced orientation once the device is
 * physically held that way. It also handles picture-in-picture entry and tracks the mode, and
 * hides the visible player's controls when the user touches outside the video.
 */
package ru.alsator.streams

import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.MotionEvent
import android.view.OrientationEventListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.ListenableFuture

class MainActivity : ComponentActivity() {
    /**
     * Stays null until the controller future completes, and is cleared again in onDestroy.
     */
    internal var playbackController by mutableStateOf<MediaController?>(null)
    internal var inPictureInPicture by mutableStateOf(false)
    internal var manualFullscreen by mutableStateOf(false)
    /**
     * Only its non-null check matters here: it gates manual picture-in-picture entry.
     */
    internal var playerForPictureInPicture: Player? = null
    /**
     * Its tag is expected to hold a VideoViewBinding, whose controls are hidden by outside touches
     * and whose binding is released on destroy.
     */
    internal var visiblePlayerView: PlayerView? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var orientationWatcher: OrientationEventListener? = null
    /**
     * Decides where a released orientation goes: UNSPECIFIED when true, PORTRAIT when false.
     */
    private var videoOrientationEnabled = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            visiblePlayerView?.let { view ->
                val videoBounds = Rect()
                // getGlobalVisibleRect returns false when the view is not on screen, so controls
                // are hidden only for a visible view and a touch outside its bounds. The event is
                // still dispatched normally.
                val outsideVideo = view.getGlobalVisibleRect(videoBounds) &&
                    !videoBounds.contains(event.rawX.toInt(), event.rawY.toInt())
                if (outsideVideo) {
                    (view.tag as? VideoViewBinding)?.controls?.hide()
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        DebugTls.allowSelfSignedTestCertificate()
        WatchHistory.initialize(applicationContext)
        // Releases a sensor-forced orientation once the device is physically held that way.
        orientationWatcher = object : OrientationEventListener(this) {
            override fun onOrientationChanged(angle: Int) {
                if (angle == ORIENTATION_UNKNOWN) return
                // The gaps between ranges keep diagonal holds, such as 45 degrees, from counting
                // as either orientation.
                val isLandscapeSensor = angle in 60..120 || angle in 240..300
                val isPortraitSensor = angle in 0..30 || angle in 150..210 || angle in 330..359
                when {
                    // While manualFullscreen is set, the forced orientation is never released, so
                    // a fullscreen entered with the toggle stays landscape.
                    !manualFullscreen && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && isLandscapeSensor ->
                        requestedOrientation = if (videoOrientationEnabled) {
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }

                    !manualFullscreen && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && isPortraitSensor ->
                        requestedOrientation = if (videoOrientationEnabled) {
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                }
            }
        }
        // Without an orientation sensor the watcher is never enabled, and a forced sensor
        // orientation stays until toggled again.
        if (orientationWatcher?.canDetectOrientation() == true) {
            orientationWatcher?.enable()
        }
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future
        // The listener runs on the main thread. The isDestroyed check keeps a late connection from
        // reviving state that onDestroy cleared. A failed connection is logged and leaves the
        // controller null.
        future.addListener(
            {
                if (!isDestroyed) {
                    try {
                        playbackController = future.get()
                    } catch (e: Exception) {
                        Log.e("StreamingPlayback", "Cannot connect to playback service", e)
                    }
                }
            },
            ContextCompat.getMainExecutor(this),
        )
        setContent { StreamingApp() }
    }

    /**
     * Returns early when the value is unchanged. Disabling also drops manual fullscreen and locks
     * the screen to portrait.
     */
    internal fun setVideoOrientationEnabled(enabled: Boolean) {
        if (videoOrientationEnabled == enabled) return
        videoOrientationEnabled = enabled
        if (!enabled) manualFullscreen = false
        requestedOrientation = if (enabled) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    internal fun toggleVideoFullscreen() {
        // A landscape configuration counts as fullscreen even without the manual flag. For
        // example, a device rotated freely to landscape toggles to SENSOR_PORTRAIT with
        // manualFullscreen false.
        val wasFullscreen = manualFullscreen ||
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        manualFullscreen = !wasFullscreen
        requestedOrientation = if (wasFullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onDestroy() {
        orientationWatcher?.disable()
        orientationWatcher = null
        visiblePlayerView?.releaseVideoBinding()
        visiblePlayerView = null
        playbackController = null
        // releaseFuture releases the controller if connected, or cancels the pending connection.
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Covers API 26 through 30 only. On 31 and later, entry relies on auto-enter set in
        // updatePictureInPictureParams.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S && playerForPictureInPicture != null) {
            enterPictureInPictureMode(pictureInPictureParams())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPictureInPicture = isInPictureInPictureMode
    }

    /**
     * On API 31 and later, enabled switches auto-enter. Below that, only the 16:9 aspect ratio is
     * applied.
     */
    internal fun updatePictureInPictureParams(enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setAutoEnterEnabled(enabled)
        }
        setPictureInPictureParams(params.build())
    }

    private fun pictureInPictureParams(): PictureInPictureParams =
        PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
}
