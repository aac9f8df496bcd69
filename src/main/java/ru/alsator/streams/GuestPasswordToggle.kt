/*
 * Renders an icon button that flips a caller-owned password-visibility flag. Its icon and
 * accessibility description are both read from that same flag, so they switch together on each
 * click.
 */
package ru.alsator.streams

import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class GuestPasswordToggle(
    private val passwordVisible: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Negating the current value makes repeated taps alternate between shown and hidden.
    IconButton(
      onClick = { passwordVisible.value = passwordVisible.value.not() },
      modifier = Modifier
          .semantics(
            properties = {
                contentDescription = if (passwordVisible.value) {
                        "Скрыть пароль"
                    } else {
                        "Показать пароль"
                    }
            },
          ),
    ) {
      // The slashed eye appears while the password is visible, matching the description offering
      // to hide it.
      SmallFaIcon(
        id = if (passwordVisible.value) {
                R.drawable.ic_fa_eye_slash
            } else {
                R.drawable.ic_fa_eye
            },
        tint = LocalContentColor.current,
        size = 20.dp,
      )
    }
  }
}
