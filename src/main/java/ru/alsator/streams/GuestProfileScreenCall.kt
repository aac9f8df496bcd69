package ru.alsator.streams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds every argument of GuestProfileScreen so the call can run later as a (Composer, Int)
 * function.
 */
internal class ProfileScreensLambda6(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val hint: String,
    private val onHintChange: (String) -> Unit,
    private val label: String,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val busy: Boolean,
    private val error: String?,
    private val onRetry: () -> Unit,
    private val footer: String,
    private val index: Int,
    private val count: Int,
    private val total: Int,
) : Function2<Composer?, Int?, Unit> {
  public override operator fun invoke(p1: Composer?, p2: Int?) {
    // p1 and p2 pass straight through as the composer and change flags.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int?) -> Unit)(p1, p2)
  }

  // The last three fields are the compiler's change and default masks, which a call from source
  // leaves to the composer.
  private val content: @Composable () -> Unit = { GuestProfileScreen(text, onTextChange, hint, onHintChange, label, enabled, onClick, busy, error, onRetry, footer) }
}
