/*
 * Sends the edited profile form and hands the reloaded profile to onSaved. While it runs, busy is
 * raised and error cleared. Any failure except cancellation becomes a message in error, and busy
 * is reset on every exit.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveProfile(
    canChooseColor: Boolean,
    baseUrl: String,
    token: String,
    profile: UserProfile,
    onSaved: (UserProfile) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    username: MutableState<String>,
    fullname: MutableState<String>,
    email: MutableState<String>,
    color: MutableState<String?>,
    original: MutableState<JSONObject?>,
    password: MutableState<String>,
    avatar: MutableState<JSONObject?>,
    confirmation: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        val body = JSONObject().put("username", username.value.trim()).put("fullname", fullname.value.trim())
            .put("email", email.value.trim()).put("color", if (canChooseColor) color.value ?: JSONObject.NULL else original.value!!.opt("color") ?: JSONObject.NULL)
        if (password.value.isNotEmpty()) body.put("password", password.value)
        avatar.value?.let { body.put("new_avatar", it) }
        profileRequest(baseUrl, token, "user/profile", body)
        // Cleared only after the request succeeds, so a failed save keeps the typed passwords.
        password.value = ""
        confirmation.value = ""
        // Fall back to the given profile if reloading it fails
        val saved = try {
            fetchUserProfile(baseUrl, token) ?: profile
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            profile
        }
        onSaved(saved)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that stopping the coroutine is not shown as a save error.
        throw e
    } catch (e: Exception) {
        // Network IOExceptions get the connection message. Other failures show their own message,
        // or the generic one when it is null.
        error.value = if (e is IOException) "Не удалось сохранить профиль. Проверьте подключение к сети" else e.message ?: "Не удалось сохранить профиль"
    } finally {
        busy.value = false
    }
}
