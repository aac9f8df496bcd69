package ru.alsator.streams

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.math.BigDecimal

@Composable
internal fun PlayerCircleButton(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier, iconSize: Float, circleSize: Float) {
    // The tap target is at least 40dp even when the drawn circle is smaller.
    IconButton(onClick = onClick, modifier = modifier.size(maxOf(40f, circleSize).dp)) {
        Box(
            modifier = Modifier.size(circleSize.dp)
                .background(Color.Black.copy(alpha = .5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            PlayerIcon(icon, label, iconSize)
        }
    }
}

@Composable
internal fun PlayerIcon(icon: Int, label: String, iconSize: Float) {
    Image(
        painterResource(icon),
        label,
        Modifier.size(iconSize.dp),
        colorFilter = ColorFilter.tint(Color.White)
    )
}

internal fun playerTime(ms: Long): String = ms.formatPlaybackTime()

/**
 * Trailing zeros are stripped and a comma is used as the separator, so 1.5 gives "1,5×" and 2.0
 * gives "2×".
 */
internal fun playbackRateLabel(rate: Float): String =
    "${BigDecimal.valueOf(rate.toDouble()).stripTrailingZeros().toPlainString().replace('.', ',')}×"

// Index of the option matching the current video track override, or -1 if there is none.
internal fun selectedQualityIndex(parameters: TrackSelectionParameters, options: List<VideoQualityOption>): Int {
    // Only the first video override is considered.
    @Suppress("DEPRECATION", "UnstableApiUsage")
    val selected = parameters.overrides.values.firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
        ?: return -1
    return options.indexOfFirst {
        it.group == selected.mediaTrackGroup &&
        @Suppress("DEPRECATION")
        selected.trackIndices.contains(it.index)
    }
}

fun PlayerView.applyAlsatorSubtitleStyle() {
    subtitleView?.run {
        // Bottom padding is 6dp converted to pixels and truncated, so density 2.75 gives 16px; the
        // other three sides keep their current padding.
        setPadding(paddingLeft, paddingTop, paddingRight, (6.dp.value * resources.displayMetrics.density).toInt())
        // Styling embedded in the cues is ignored, so the style set below applies to every
        // subtitle.
        setApplyEmbeddedStyles(false)
        // The foreground gets a 0xFF alpha byte so it is fully opaque; the background is black at
        // 0x66 alpha.
        setStyle(CaptionStyleCompat(
            0xFF9800.toInt() or (0xFF shl 24),
            0x66000000,
            android.graphics.Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            android.graphics.Color.BLACK,
            android.graphics.Typeface.DEFAULT_BOLD
        ))
    }
}
