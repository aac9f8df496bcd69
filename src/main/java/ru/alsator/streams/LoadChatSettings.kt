package ru.alsator.streams

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadChatSettings(chatSettings: MutableState<ChatSettings>) {
    // Any failure but cancellation replaces the current settings with the defaults.
    chatSettings.value = try {
        fetchChatSettings(server)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ChatSettings()
    }
}
