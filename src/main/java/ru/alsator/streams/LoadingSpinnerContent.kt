/*
 * Builds the content lambda for an AnimatedVisibility block, drawing a white LoadingSpinner sized
 * 40 dp times scale; for example, 1.5 gives 60 dp.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun LoadingSpinnerContent(
    scale: Float
): @Composable AnimatedVisibilityScope.() -> Unit = {
    LoadingSpinner(40.dp * scale, Color.White)
}
