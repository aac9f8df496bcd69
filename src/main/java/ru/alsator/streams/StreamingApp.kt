/*
 * Builds the app's root composable on MainActivity. It gets the autofill manager, a private
 * shared-preferences file named streaming and the phone time zone, exposes the time zone through
 * LocalPhoneTimeZone, and draws StreamingAppContent inside AlsatorTheme.
 */
package ru.alsator.streams

import android.content.Context
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalAutofillManager

@Composable
fun MainActivity.StreamingApp() {
    val autofillManager = LocalAutofillManager.current
    // remember keeps one SharedPreferences handle across recompositions instead of looking it up
    // again each time.
    val prefs = remember { getSharedPreferences("streaming", Context.MODE_PRIVATE) }
    val phoneTimeZone = rememberPhoneTimeZone()
    CompositionLocalProvider(LocalPhoneTimeZone provides phoneTimeZone) {
        AlsatorTheme {
            StreamingAppContent(prefs, this@StreamingApp, autofillManager)
        }
    }
}

/**
 * Selected items use primary, with the indicator at 16% opacity of it, while unselected items use
 * muted.
 */
@Composable
internal fun navigationItemColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = primary,
    selectedTextColor = primary,
    indicatorColor = primary.copy(alpha = 0.16f),
    unselectedIconColor = muted,
    unselectedTextColor = muted,
)
