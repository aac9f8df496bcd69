/*
 * Draws the text of one quality menu row so that it fills the row's remaining width. The row is
 * marked as current, with purple text and a trailing check icon, when qualityIndex equals this
 * row's index.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class QualityOptionLabel(
    private val option: VideoQualityOption,
    private val index: Int,
    private val purple: Color,
    private val qualityIndex: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        val label = option.label
        val color = if (qualityIndex.value == index) purple else Color.White
        // Modifier.weight needs the RowScope receiver, so the call runs inside it. This pushes the
        // check icon to the row's end.
        Text(
            text = label,
            modifier = rowScope.run { Modifier.weight(1f) },
            color = color,
        )
        if (qualityIndex.value == index) {
            PlayerIcon(R.drawable.ic_fa_check, null, 16f)
        }
    }
}
