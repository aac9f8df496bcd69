/*
 * Defines a fixed dark palette and wraps content in a Material 3 dark color scheme built from it,
 * with the app's own typography supplied through a composition local. Composables inside
 * AlsatorTheme read colors from MaterialTheme and the caption style from
 * LocalAppTypography.current.
 */
package ru.alsator.streams

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

internal val ink = Color(0xFF101114)
internal val panel = Color(0xFF1B1C21)
internal val muted = Color(0xFF9A9BA3)
internal val primary = Color(0xFF8456FE)
internal val danger = Color(0xFFE1493E)
internal val border = Color(0xFF343A40)

/** The app's own text styles beside Material's: caption labels the bottom bar's tabs. */
internal class AppTypography(val caption: TextStyle = TextStyle(fontSize = 12.sp))
/**
 * Static local: changing the provided value recomposes the whole subtree, and code outside
 * AlsatorTheme gets this default AppTypography.
 */
internal val LocalAppTypography = staticCompositionLocalOf { AppTypography() }

@Composable
internal fun AlsatorTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAppTypography provides AppTypography()) {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = primary,
                background = ink,
                surface = panel
            ),
            content = content
        )
    }
}
