/*
 * Runs the app's player inside a media session service. onCreate builds one ExoPlayer with text
 * tracks disabled and wraps it in a MediaSession. Every connecting controller gets that same
 * session, and onDestroy releases both. Media items added by controllers pass through
 * withSubtitles, which attaches a sideloaded WebVTT track only to items whose extras ask for it.
 */
package ru.alsator.streams

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** Owns the app's ExoPlayer and its MediaSession; MainActivity's MediaController plays through it. */
class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy, so onGetSession then returns no session.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        // Captions start off: StreamPlayer's captions button loads the subtitles when it turns them on.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Items are rewritten synchronously and returned in an already completed future.
                // Items without the flag, or without extras, pass through unchanged.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems.mapTo(mutableListOf(), ::withSubtitles))
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is read from the session before the session itself is released.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}

// An item flagged use_sideloaded_subtitles (StreamPlayer's captions button) gets the stream's subtitle.vtt,
// under the id StreamPlayerListener looks for.
private fun withSubtitles(item: MediaItem): MediaItem =
    if (item.mediaMetadata.extras?.getBoolean("use_sideloaded_subtitles") != true) item else item.buildUpon()
        .setSubtitleConfigurations(listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse("$server/api/stream/${item.mediaId}/subtitle.vtt"))
                .setId("alsator-subtitle")
                .setMimeType(MimeTypes.TEXT_VTT)
                .build(),
        ))
        .build()
