/*
 * One selectable track: a Format plus its index within a TrackGroup.
 */
package ru.alsator.streams

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup

internal data class VideoQualityOption(
    val format: Format,
    val group: TrackGroup,
    val index: Int
) {
    /**
     * Uses height when known, e.g. 720p; otherwise bitrate, so 2500000 gives 2500 kbps; otherwise
     * the 1-based index.
     */
    val label: String
        get() = when {
            format.height > 0 -> "${format.height}p"
            format.bitrate > 0 -> "${format.bitrate / 1000} kbps"
            else -> "Дорожка ${index + 1}"
        }
}
