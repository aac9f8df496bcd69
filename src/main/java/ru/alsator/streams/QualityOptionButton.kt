/*
 * Renders one row of the lazy quality menu as a full-width button that pins video playback to one
 * track. The row index picks an entry from the shared qualityOptions list. A click replaces any
 * video override with one for that option's group and track index, closes the menu and shows the
 * controls. QualityOptionLabel draws the row and reads qualityIndex to mark the chosen one.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

internal class QualityOptionButton(
    private val player: Player,
    private val controls: VideoControlsState,
    private val qualityOptions: MutableState<List<VideoQualityOption>>,
    private val qualityMenuOpen: MutableState<Boolean>,
    private val purple: Color,
    private val qualityIndex: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within qualityOptions.value, or this lookup throws.
        val option = qualityOptions.value[index]
        // qualityIndex is not set here. It changes when StreamPlayerListener recomputes it from
        // the new track selection parameters, and that moves the check mark to this row.
        TextButton(
            onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setOverrideForType(
                        TrackSelectionOverride(option.group, listOf(option.index)),
                    )
                    .build()
                qualityMenuOpen.value = false
                controls.show()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
            content = QualityOptionLabel(option, index, purple, qualityIndex),
        )
    }
}
