/*
 * Renders the body of a profile-edit dialog in Compose: a scrollable form with an avatar picker,
 * fields for username, full name, email, password and confirmation, an optional name-colour
 * chooser, and an error or retry line, above a fixed Cancel/Save row. All editable state lives in
 * MutableState holders passed in by the caller, so Content only reads and writes them, and each
 * recomposition recomputes which controls are enabled and whether saving is allowed. Tapping the
 * avatar launches the file picker, whose result is handled wherever picker was registered. Save
 * launches saveProfile in the given scope and hands it the same state holders.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import android.net.Uri
import android.util.Patterns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds every input Content needs as constructor fields. changed, canChooseColor, baseUrl and
 * token are plain values fixed at construction, unlike the MutableState fields, so a new instance
 * must be built for them to change.
 */
internal class ProfileEditDialogBody(
    private val constraintsScope: BoxWithConstraintsScope,
    private val snackbarHostState: SnackbarHostState,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val original: MutableState<JSONObject?>,
    private val profile: UserProfile,
    private val imageLoader: ImageLoader,
    private val avatarPreview: MutableState<Bitmap?>,
    private val username: MutableState<String>,
    private val fullname: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val visible: MutableState<Boolean>,
    private val confirmation: MutableState<String>,
    private val colors: MutableState<List<String>>,
    private val canChooseColor: Boolean,
    private val scope: CoroutineScope,
    private val color: MutableState<String?>,
    private val error: MutableState<String?>,
    private val reload: MutableIntState,
    private val onDismiss: () -> Unit,
    private val changed: Boolean,
    private val baseUrl: String,
    private val token: String,
    private val onSaved: (UserProfile) -> Unit,
    private val avatar: MutableState<JSONObject?>
) {
    @Composable
    fun Content() {
        // The outer column is capped at the height available to the enclosing BoxWithConstraints,
        // so the dialog never grows past the screen.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = constraintsScope.maxHeight)
        ) {
            // weight(1f, fill = false) lets the form area shrink and scroll when space is short,
            // which keeps the button row below it visible at its 56dp height.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp),
                contentAlignment = Alignment.TopStart
            ) {

                // Fields scroll inside this column with 12dp gaps, while the snackbar host stays
                // pinned in the surrounding Box.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The spinner shows while either the initial load or a save is in progress,
                    // and it scrolls with the form.
                    if (loading.value || busy.value) {
                        LoadingSpinner(size = 24.dp)
                    }

                    // The avatar is tappable only when nothing is loading or saving and original
                    // has arrived, so taps before the profile loads do nothing.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(104.dp)
                            .clip(CircleShape)
                            .background(panel)
                            .semantics { contentDescription = "Выбрать аватарку" }
                            .clickable(enabled = !busy.value && !loading.value && original.value != null) {
                                // Restricts the picker to these image MIME types. The picked Uri,
                                // or null on cancel, goes to the launcher's own callback, not to
                                // this class.
                                picker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif"))
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Display priority is the local preview bitmap, then the remote avatarUrl
                        // loaded through Coil, then a user icon, so a newly picked image shows
                        // before it is saved.
                        val preview = avatarPreview.value
                        if (preview != null) Image(
                            preview.asImageBitmap(),
                            null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        ) else if (profile.avatarUrl != null) AsyncImage(
                            profile.avatarUrl,
                            null,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        ) else SmallFaIcon(R.drawable.ic_fa_user, muted, 40.dp)
                    }

                    // Like the next three fields, this is disabled while saving or while original
                    // is still null; loading alone does not disable it.
                    TextField(
                        value = username.value,
                        onValueChange = { username.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && original.value != null,
                        label = ProfileEditDialogLabels.usernameLabel,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                    )

                    TextField(
                        value = fullname.value,
                        onValueChange = { fullname.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && original.value != null,
                        label = ProfileEditDialogLabels.fullnameLabel,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        singleLine = true,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                    )

                    TextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && original.value != null,
                        label = ProfileEditDialogLabels.emailLabel,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next
                        ),
                        isError = email.value.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(
                            email.value.trim()
                        ).matches(),
                        singleLine = true,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                    )

                    // PasswordVisibilityButton flips visible, which switches this field between
                    // plain and masked text. The confirmation field below stays masked either way.
                    TextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && original.value != null,
                        label = ProfileEditDialogLabels.passwordLabel,
                        trailingIcon = { PasswordVisibilityButton(visible = visible) },
                        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                    )

                    // Flags a mismatch only once something is typed. For example, password "abc"
                    // with confirmation "ab" is an error, while an empty confirmation is not,
                    // although canSave still needs exact equality.
                    TextField(
                        value = confirmation.value,
                        onValueChange = { confirmation.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = ProfileEditDialogLabels.confirmationLabel,
                        isError = confirmation.value.isNotEmpty() && confirmation.value != password.value,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                    )
                    // The colour section is hidden when no colours are available. ColorPickerRow
                    // receives canChooseColor and the shared busy and loading state for its own
                    // enablement.
                    if (colors.value.isNotEmpty()) {
                        Text("Цвет имени")
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            ColorPickerRow(
                                colors,
                                canChooseColor,
                                scope,
                                color,
                                busy,
                                loading,
                                snackbarHostState
                            )
                        }
                    }

                    // Shows whatever message error holds and nothing when it is null.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Retry appears only after loading has finished without producing original.
                    // Incrementing reload changes a counter that Content never reads, so any
                    // reload it triggers belongs to the owner of that state.
                    if (!loading.value && original.value == null) TextButton(onClick = { reload.intValue++ }) {
                        ProfileEditDialogLabels.retryLabel()
                    }
                }

                // Aligned to the bottom of the form Box, the snackbar overlays the fields instead
                // of pushing the button row down.
                SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
            }
            val canSave = !loading.value && !busy.value && original.value != null && username.value.isNotBlank() &&
                    fullname.value.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(
                email.value.trim()
            ).matches() && changed && password.value == confirmation.value

            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Cancel stays usable during loading and is disabled only while a save is running.
                OutlinedButton(onDismiss, enabled = !busy.value) {
                    ProfileEditDialogLabels.cancelLabel()
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Runs in the caller's coroutine scope, not inside the click handler.
                            // Passing state holders instead of their values lets saveProfile read
                            // the current inputs and update busy, error and the other fields
                            // directly.
                            saveProfile(
                                canChooseColor,
                                baseUrl,
                                token,
                                profile,
                                onSaved,
                                busy,
                                error,
                                username,
                                fullname,
                                email,
                                color,
                                original,
                                password,
                                avatar,
                                confirmation
                            )
                        }
                    }, enabled = canSave
                ) { ProfileEditDialogLabels.saveLabel() }
            }
        }
    }
}
