/*
 * Renders the "Auto" row of the quality menu as a full-width button. A click clears every video
 * track override and leaves video selection to the player's track selector. It then closes the
 * menu and shows the controls. ResetLabel draws the text and highlights the row when qualityIndex
 * is -1.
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

internal class QualityResetButton(
    private val player: Player,
    private val controls: VideoControlsState,
    private val qualityMenuOpen: MutableState<Boolean>,
    private val purple: Color,
    private val qualityIndex: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only TRACK_TYPE_VIDEO overrides are cleared. Overrides of other types, such as the
        // subtitle override set by StreamPlayerListener, stay in place.
        TextButton(
            onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .build()
                qualityMenuOpen.value = false
                controls.show()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
            content = ResetLabel(purple, qualityIndex),
        )
    }
}
