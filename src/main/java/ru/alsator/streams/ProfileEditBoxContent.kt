/*
 * Draws the profile-edit dialog: invoked inside a BoxWithConstraintsScope, it shows a rounded,
 * elevated surface whose content comes from ProfileEditDialogBody. The class does no work of its
 * own. All constructor values are passed on unchanged, in the same order, so the MutableState
 * holders it receives are read and written by the body and by whoever created them. These holders
 * cover form text, loading and busy flags, avatar, error and the reload counter.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * canChooseColor and changed are plain values fixed at construction, unlike the MutableState
 * fields, so a new instance is needed for them to change.
 */
internal class ProfileEditBoxContent(
    private val snackbar: SnackbarHostState,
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
    /**
     * As an operator, an instance can be called like a composable function with the box scope.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, tonalElevation = 6.dp) {
            // Arguments are positional and many share a type (several MutableState<String>), so a
            // swapped order here would still compile but bind the wrong state.
            ProfileEditDialogBody(boxScope, snackbar, picker, loading, busy, original, profile, imageLoader, avatarPreview, username, fullname, email, password, visible, confirmation, colors, canChooseColor, scope, color, error, reload, onDismiss, changed, baseUrl, token, onSaved, avatar).Content()
        }
    }
}
