package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult

/**
 * Lets an effect with nothing registered still return a result.
 */
class NoOpEffectResult : DisposableEffectResult {
    // Nothing to release when the effect leaves composition.
    override fun dispose() {
    }
}
