/*
 * Draws one row of a lazy playback-speed list and applies the chosen speed to the Media3 player.
 * Content maps the item index to a speed and marks the row purple with a check when it matches
 * currentSpeed. Tapping it calls onSpeedSelected, which sets the player speed, closes the menu
 * through speedMenuOpen and then calls controls.show().
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlin.math.abs

internal class SpeedMenuItem(
    private val player: Player,
    private val controls: VideoControlsState,
    private val speedMenuOpen: MutableState<Boolean>,
    private val purple: Color,
    private val currentSpeed: MutableFloatState,
) {
    
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Speeds step by 0.25 from 0.5, so index 0 gives 0.5× and index 2 gives 1.0×.
        val speed = index * 0.25f + 0.5f
        // The lambda is reused across recompositions until player, speed or controls change;
        // speedMenuOpen is not a key.
        val onClick = remember(player, speed, controls) {
            { onSpeedSelected(player, speed, controls, speedMenuOpen) }
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 12.dp),
        ) {
            val text = if (speed == 1f) "1× · Обычная" else playbackRateLabel(speed)
            // A 0.01 tolerance stands in for exact equality, so a stored speed such as 1.0000001
            // still marks the 1.0 row.
            val isSelected = abs(currentSpeed.floatValue - speed) < 0.01f
            val color = if (isSelected) purple else Color.White
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = color,
            )
            if (isSelected) {
                PlayerIcon(R.drawable.ic_fa_check, null, 16f)
            }
        }
    }

    private fun onSpeedSelected(
        player: Player,
        speed: Float,
        controls: VideoControlsState,
        speedMenuOpen: MutableState<Boolean>,
    ) {
        player.setPlaybackSpeed(speed)
        speedMenuOpen.value = false
        controls.show()
    }
}
