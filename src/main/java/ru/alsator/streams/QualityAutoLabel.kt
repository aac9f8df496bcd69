/*
 * Draws the "Авто" entry of a row, in purple with a trailing check icon while qualityIndex is
 * negative and in white without the icon otherwise.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class QualityAutoLabel(
    private val purple: Color,
    private val qualityIndex: MutableIntState,
) {
    
    @Composable
    fun RowScope.Content() {
        val color = if (qualityIndex.intValue < 0) purple else Color.White
        // weight(1f) lets the text fill the row, pushing any check icon to the right end.
        Text("Авто", modifier = Modifier.weight(1f), color = color)
        if (qualityIndex.intValue < 0) {
            PlayerIcon(R.drawable.ic_fa_check, null, 16f)
        }
    }
}
