/*
 * Loads a user's profile and the server's settings over HTTP, holds an edit form's state, and
 * shows that form in a full-width dialog. profileRequest sends an authenticated GET, or a PATCH
 * when a JSON body is given, to baseUrl/api/route on the IO dispatcher and turns failed responses
 * into user-facing messages. ProfileEditDialog creates each form value as a remembered
 * MutableState, fills them from a LaunchedEffect keyed on an attempt counter, and hands the same
 * state objects to ProfileEditBoxContent so both read and write one set of holders. A picked file
 * passes through readAvatarDraft and AvatarCropDialog before the cropped payload is kept for
 * saving.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val profileEditClient by lazy {
    // Built lazily on first use and shared by every request. Redirects are not followed, so a 3xx
    // reply counts as unsuccessful below and gets the generic HTTP message.
    OkHttpClient().newBuilder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
}

/**
 * The blocking execute runs on Dispatchers.IO, so callers on the main thread are not blocked; the
 * result is the parsed body, or an exception carrying a message fit to show.
 */
internal suspend fun profileRequest(baseUrl: String, token: String, route: String, data: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url("${baseUrl.trimEnd('/')}/api/$route").header("Authorization", "Bearer $token").header("Accept", "application/json")
    // With no data the builder stays a GET; no other method can be sent.
    if (data != null) builder.patch(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    profileEditClient.newCall(builder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // isSuccessful covers codes 200 to 299 only.
        if (!response.isSuccessful) {
            // Server error codes are mapped to user-facing messages
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
            throw IllegalStateException(when (message) {
                "errors.user.username_exists" -> "Этот логин уже занят"
                "errors.user.no_username" -> "Укажите корректный логин"
                "errors.user.email_exists" -> "Этот Email уже используется"
                "errors.user.no_email" -> "Укажите корректный Email"
                "errors.user.no_fullname" -> "Укажите никнейм"
                "errors.user.fullname_exists" -> "Этот никнейм уже занят"
                else -> when {
                    // These substring checks run before the 401 check, so a 401 whose message
                    // contains "limit_size" still reports the size message.
                    message?.contains("limit_size") == true -> "Аватарка превышает разрешённый сервером размер"
                    message?.contains("mime") == true -> "Сервер не поддерживает этот формат аватарки"
                    response.code == 401 -> "Сессия истекла. Войдите в аккаунт заново"
                    else -> "Не удалось сохранить профиль (HTTP ${response.code})"
                }
            })
        }
        // A success reply with a non-JSON body throws here, and callers treat that like any failed
        // request.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}

/**
 * Shows the profile editor; onSaved and onDismiss are only forwarded to the content, and dismissal
 * is refused while saving is true.
 */
@Composable
fun ProfileEditDialog(
    profile: UserProfile,
    imageLoader: ImageLoader,
    baseUrl: String,
    token: String,
    onDismiss: () -> Unit,
    onSaved: (UserProfile) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The form below reads and writes these same holders.
    val userState = remember { mutableStateOf<JSONObject?>(null) }
    var user by userState
    val colorsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var colors by colorsState
    val selectedColorState = remember { mutableStateOf<String?>(null) }
    var selectedColor by selectedColorState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val fullnameState = remember { mutableStateOf("") }
    var fullname by fullnameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val avatarPreviewState = remember { mutableStateOf<Bitmap?>(null) }
    var avatarPreview by avatarPreviewState
    // Not passed to the content; while it is non-null the crop dialog below is shown.
    var avatarDraft by remember { mutableStateOf<AvatarDraft?>(null) }
    val passwordState = remember { mutableStateOf("") }
    val password by passwordState
    val passwordRepeatState = remember { mutableStateOf("") }
    val showPasswordState = remember { mutableStateOf(false) }
    val uploadedAvatarState = remember { mutableStateOf<JSONObject?>(null) }
    var uploadedAvatar by uploadedAvatarState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val attemptState = remember { mutableIntStateOf(0) }
    val attempt by attemptState
    // Colour choice is allowed only for these five account types; the flag is passed to the
    // content.
    val colorAllowed = profile.type in setOf("donater", "top-donater", "admin", "moderator", "author")

    // Keyed on attempt, so bumping attemptState reruns the whole load with loading set and error
    // cleared.
    LaunchedEffect(attempt) {
        loading = true
        error = null
        try {
            // The two requests run in order; a failure in either skips the rest and shows the load
            // error.
            val profileResponse = profileRequest(baseUrl, token, "user/profile")
            val profileUser = profileResponse.getJSONObject("user")
            val webSettings = profileRequest(baseUrl, token, "web/settings")
            // Only strings that are exactly "#" plus six hex digits are kept: "#FFAA00" stays,
            // "#FA0" and "red" are dropped; a missing array gives an empty list.
            val availableColors = webSettings.getJSONObject("variables").optJSONArray("USER_COLORS")?.let { array ->
                buildList { for (index in 0 until array.length()) array.optString(index).takeIf { value -> value.matches(Regex("#[0-9a-fA-F]{6}")) }?.let(::add) }
            }.orEmpty()
            colors = availableColors
            // A saved colour not in the filtered list leaves nothing selected.
            selectedColor = profileUser.optString("color").takeIf { value -> value in availableColors }
            username = profileUser.getString("username")
            fullname = profileUser.getString("fullname")
            // optString gives the text "null" for a JSON null, so that case becomes an empty
            // field.
            email = profileUser.optString("email").takeUnless { value -> value == "null" }.orEmpty()
            // Set last, so the form sees a user only after all fields are filled.
            user = profileUser
        } catch (error: CancellationException) {
            // Rethrown so a cancelled load, from a new attempt or the dialog leaving composition,
            // is not shown as an error.
            throw error
        } catch (e: Exception) {
            error = "Не удалось загрузить настройки профиля"
        } finally {
            // Runs on success, failure and cancellation alike.
            loading = false
        }
    }

    // A cancelled picker gives a null uri and does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { readAvatarDraft(context, it, { saving }, { saving = it }, { error = it }, { avatarDraft = it }) } }
    }
    // Confirming the crop stores the upload payload and preview and closes the crop dialog;
    // dismissing only clears the draft.
    avatarDraft?.let { draft ->
        AvatarCropDialog(draft, { avatarDraft = null }) { payload, preview ->
            uploadedAvatar = payload
            avatarPreview = preview
            avatarDraft = null
        }
    }
    // Inputs are trimmed before comparison, so added spaces alone are no change; before the load
    // finishes user is null and this is false.
    val hasProfileChanges = user?.let {
        username.trim() != it.optString("username") ||
            fullname.trim() != it.optString("fullname") ||
            email.trim() != it.optString("email")
    } ?: false
    // The initial colour is filtered the same way as at load, so an unlisted saved colour with
    // nothing selected is not a change.
    val hasChanges = hasProfileChanges || uploadedAvatar != null || password.isNotEmpty() || user?.let { source ->
        val initialColor = source.optString("color").takeIf { it in colors }
        selectedColor != initialColor
    } ?: false

    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
            // ProfileEditBoxContent returns a function that is called at once with this
            // BoxWithConstraints scope.
            ProfileEditBoxContent(snackbarHostState, picker, loadingState, savingState, userState, profile, imageLoader, avatarPreviewState, usernameState, fullnameState, emailState, passwordState, showPasswordState, passwordRepeatState, colorsState, colorAllowed, scope, selectedColorState, errorState, attemptState, onDismiss, hasChanges, baseUrl, token, onSaved, uploadedAvatarState)(this)
        }
    }
}

/** The edit dialog's field labels and button texts. */
internal object ProfileEditDialogLabels {
    /**
     * Kept as composable lambdas so they can be passed straight into label and button content
     * slots.
     */
    val usernameLabel: @Composable () -> Unit = { Text("Логин") }
    val fullnameLabel: @Composable () -> Unit = { Text("Никнейм") }
    val emailLabel: @Composable () -> Unit = { Text("Email") }
    val passwordLabel: @Composable () -> Unit = { Text("Новый пароль") }
    val confirmationLabel: @Composable () -> Unit = { Text("Повторите пароль") }
    val retryLabel: @Composable () -> Unit = { Text("Повторить") }
    val cancelLabel: @Composable () -> Unit = { Text("Отмена") }
    val saveLabel: @Composable () -> Unit = { Text("Сохранить") }
}
