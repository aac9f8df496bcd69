/*
 * Ends a fullscreen effect by showing the system bars again on dispose, but only when the effect
 * ran in landscape fullscreen.
 */
package ru.alsator.streams

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class FullscreenDisposable(
    private val landscapeFullscreen: Boolean,
    private val controller: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        if (landscapeFullscreen) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
