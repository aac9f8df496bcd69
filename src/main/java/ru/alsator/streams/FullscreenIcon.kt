/*
 * Renders the player's fullscreen toggle icon: a compress icon in landscape, an expand icon
 * otherwise, sized at 17 times scale.
 */
package ru.alsator.streams

import androidx.compose.runtime.Composable

internal class FullscreenIcon(
    private val landscape: Boolean,
    private val scale: Float,
) {
    
    @Composable
    fun Content() {
        val icon = if (landscape) R.drawable.ic_fa_compress else R.drawable.ic_fa_expand
        val desc = if (landscape) "Выйти из полного экрана" else "Полный экран"
        PlayerIcon(icon, desc, scale * 17f)
    }
}
