package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * When the effect leaves composition, reports false through state.value.
 */
class LatestImageViewerDisposable(
    private val state: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        state.value(false)
    }
}
