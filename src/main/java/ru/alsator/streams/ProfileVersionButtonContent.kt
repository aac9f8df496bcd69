/*
 * Fills a row with a 14 dp muted spinner while an update check runs, and otherwise with a centred
 * 12 sp version line.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfileVersionButtonContent(
    private val checkingUpdate: Boolean,
    private val availableUpdateVersion: String?,
) {
  @Composable
  operator fun RowScope.invoke() {
    if (checkingUpdate) {
          LoadingSpinner(
        size = 14.dp,
        color = muted,
      )
        } else {
          Text(
            text = buildString {
              append("Версия 1.32")
              // For availableUpdateVersion "2.0" the text ends with " (доступна 2.0)"; null
              // appends nothing.
              availableUpdateVersion?.let { append(" (доступна $it)") }
            },
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
          )
        }
  }
}
