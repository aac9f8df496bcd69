/*
 * Reloads the user profile with the stored token and exposes a busy flag and an error message for
 * the UI. Nothing happens without a non-blank token.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun refreshProfile(
    token: MutableState<String?>,
    profileRefreshing: MutableState<Boolean>,
    profileRefreshError: MutableState<String?>,
    profile: MutableState<UserProfile?>
) {
    val currentToken = token.value
    if (currentToken.isNullOrBlank()) return
    profileRefreshing.value = true
    profileRefreshError.value = null
    try {
        // A null profile is raised as an error so that it gets the same user-facing message as
        // network failures.
        profile.value = fetchUserProfile(server, currentToken)
            ?: error("Не удалось обновить профиль")
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        profileRefreshError.value = "Не удалось обновить профиль. Проверьте подключение к сети"
    } finally {
        profileRefreshing.value = false
    }
}
