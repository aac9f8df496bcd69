/*
 * Signs in against server with the trimmed username and the password as typed, then commits
 * autofill once the token comes back. performLogin writes the token, any error and the busy flag
 * into Compose holders and saves the token, while ApiService.login returns it wrapped in Login.
 */
package ru.alsator.streams

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.AutofillManager

private suspend fun performLogin(
    autofillManager: AutofillManager?,
    prefs: SharedPreferences,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    tokenState: MutableState<String>,
    loginErrorState: MutableState<String>,
    loginBusyState: MutableState<Boolean>
) {
    try {
        val cleanUsername = usernameState.value.trim()
        val token = login(server, cleanUsername, passwordState.value)
        autofillManager?.commit()
        tokenState.value = token
        prefs.edit().putString("token", token).apply()
    } catch (error: Exception) {
        loginErrorState.value = error.message ?: "Не удалось войти"
    } finally {
        // finally clears the busy flag after success and failure alike.
        loginBusyState.value = false
    }
}

/** The login form's sign-in: login with the trimmed username, then autofill is told to save. */
object ApiService {
    class Login(val token: String)

    suspend fun login(autofillManager: AutofillManager?, server: String, username: String, password: String): Login {
        val token = login(server, username.trim(), password)
        autofillManager?.commit()
        return Login(token)
    }
}
