/*
 * Renders a text button that only clears the shared showDonate flag, the same holder DonateButton
 * clears before opening its page.
 */
package ru.alsator.streams

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DonateDismissButton(
    private val showDonate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showDonate.value = false }) {
            Text("Позже")
        }
    }
}
