package ru.alsator.streams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds every argument of GuestProfileScreen so the call can run later as a (Composer, Int)
 * function.
 */
internal class GuestProfileScreenCall(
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
  public override operator fun invoke(composer: Composer?, changed: Int?) {
    // The composer and change flags pass straight through.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int?) -> Unit)(composer, changed)
  }

  // The last three fields are the compiler's change and default masks, which a call from source
  // leaves to the composer.
  private val content: @Composable () -> Unit = { GuestProfileScreen(text, onTextChange, hint, onHintChange, label, enabled, onClick, busy, error, onRetry, footer) }
}
