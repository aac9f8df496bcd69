/*
 * Fills a button's row with either a 20 dp white spinner while busy or the fixed label text, never
 * both at once.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class GuestLoginButtonContent(
    private val busy: Boolean,
) {
  @Composable
  operator fun RowScope.invoke() {
    if (busy) {
          LoadingSpinner(
        size = 20.dp,
        color = Color.White,
      )
        } else {
          Text(text = "Войти")
        }
  }
}
