/*
 * Draws a bottom navigation bar with three tabs, all tied to one shared MutableState of AppTab.
 * Each item derives its selected flag and icon tint from that state and writes its own tab into it
 * on click. The bar is left out of composition entirely while the on-screen keyboard has any
 * bottom inset.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * The keyboard check reads the IME bottom inset in pixels through LocalDensity, so any nonzero
 * value removes the bar, and zero window insets keep it from padding itself for system bars.
 */
@Composable
internal fun NavigationBarHost(selectedTabState: MutableState<AppTab>) {
    // Hidden while the on-screen keyboard is shown
    if (WindowInsets.ime.getBottom(LocalDensity.current) == 0) NavigationBar(
        containerColor = panel,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // Selection and tint use the same comparison, so with the state at CHAT this item is
        // unselected and its house icon is muted.
        NavigationBarItem(
            selected = selectedTabState.value == AppTab.HOME,
            onClick = { selectedTabState.value = AppTab.HOME },
            icon = {
                SmallFaIcon(
                    id = R.drawable.ic_fa_house,
                    tint = if (selectedTabState.value == AppTab.HOME) primary else muted,
                    size = 24.dp
                )
            },
            label = { Text("Эфиры", style = LocalAppTypography.current.caption) },
            colors = navigationItemColors()
        )
        // Selecting this tab replaces whatever tab was stored, so only one item is selected at a
        // time.
        NavigationBarItem(
            selected = selectedTabState.value == AppTab.CHAT,
            onClick = { selectedTabState.value = AppTab.CHAT },
            icon = {
                SmallFaIcon(
                    id = R.drawable.ic_fa_comments,
                    tint = if (selectedTabState.value == AppTab.CHAT) primary else muted,
                    size = 24.dp
                )
            },
            label = { Text("Чат", style = LocalAppTypography.current.caption) },
            colors = navigationItemColors()
        )
        // Clicking the already selected tab writes the same value again.
        NavigationBarItem(
            selected = selectedTabState.value == AppTab.PROFILE,
            onClick = { selectedTabState.value = AppTab.PROFILE },
            icon = {
                SmallFaIcon(
                    id = R.drawable.ic_fa_user,
                    tint = if (selectedTabState.value == AppTab.PROFILE) primary else muted,
                    size = 24.dp
                )
            },
            label = { Text("Профиль", style = LocalAppTypography.current.caption) },
            colors = navigationItemColors()
        )
    }
}
