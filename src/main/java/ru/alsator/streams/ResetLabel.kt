/*
 * Draws the "Auto" label of the quality reset row so that it fills the row's remaining width. It
 * turns purple and gets a trailing check icon when qualityIndex is -1, the index that marks the
 * Auto choice here.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ResetLabel(
    private val purple: Color,
    private val qualityIndex: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = "Auto",
            modifier = rowScope.run { Modifier.weight(1f) },
            color = if (qualityIndex.value == -1) purple else Color.White,
        )
        if (qualityIndex.value == -1) {
            PlayerIcon(R.drawable.ic_fa_check, null, 16f)
        }
    }
}
