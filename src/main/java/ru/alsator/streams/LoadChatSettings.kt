package ru.alsator.streams

import androidx.compose.runtime.MutableState

internal suspend fun loadChatSettings(chatSettings: MutableState<ChatSettings>) {
    // Any failure replaces the current settings with the defaults.
    chatSettings.value = try {
        fetchChatSettings(Server)
    } catch (_: Exception) {
        ChatSettings()
    }
}
