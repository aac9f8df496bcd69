package ru.alsator.streams

import androidx.compose.runtime.Composer

/**
 * Holds every argument of profileFormContent so the call can run later as a (Composer, Int)
 * function.
 */
internal class ProfileScreensLambda6(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val hint: String?,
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
    profileFormContent(
        text = text,
        onTextChange = onTextChange,
        hint = hint,
        onHintChange = onHintChange,
        label = label,
        enabled = enabled,
        onClick = onClick,
        busy = busy,
        error = error,
        onRetry = onRetry,
        footer = footer,
        index = index,
        count = count,
        total = total,
        `$composer` = p1,
        `$changed` = p2,
    )
  }
}
