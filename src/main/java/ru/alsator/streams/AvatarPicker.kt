package ru.alsator.streams

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    cropDraft: MutableState<AvatarDraft?>
) {
    busy.value = true
    error.value = null
    try {
        val mediaType = context.contentResolver.getType(uri)
        // A null type from the resolver also fails here; the require message becomes the shown
        // error.
        require(mediaType in setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")) {
            "Выберите JPEG, PNG, WebP или HEIC"
        }
        val upload = prepareCommentUpload(context, uri)
        require(!upload.getJSONObject("metadata").optBoolean("animated")) { "Выберите статичное изображение для аватарки" }
        cropDraft.value = withContext(Dispatchers.Default) { buildAvatarDraft(upload) }
    } catch (throwable: CancellationException) {
        // Rethrown so cancellation stops the caller instead of landing in the generic catch as an
        // error message.
        throw throwable
    } catch (throwable: Exception) {
        error.value = throwable.message ?: "Не удалось подготовить аватарку"
    } finally {
        busy.value = false
    }
}
