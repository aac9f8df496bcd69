/*
 * Checks a picked image's media type and animation flag, then builds an avatar crop draft on a
 * background dispatcher. State lives with the caller: busy blocks re-entry, error holds the
 * message shown, and the draft is set only on success.
 */
package ru.alsator.streams

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readAvatarDraft(
    context: Context,
    uri: Uri,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCropDraft: (AvatarDraft?) -> Unit,
) {
    // A second pick during a run is ignored and leaves the current error untouched.
    if (busy()) return
    setBusy(true)
    setError(null)
    try {
        val mediaType = context.contentResolver.getType(uri)
        require(mediaType in setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")) {
            "Выберите JPEG, PNG, WebP или HEIC"
        }
        val upload = prepareCommentUpload(context, uri)
        require(!upload.getJSONObject("metadata").optBoolean("animated")) { "Выберите статичное изображение для аватарки" }
        setCropDraft(withContext(Dispatchers.Default) { prepareAvatarDraft(upload) })
    } catch (throwable: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing as an error.
        throw throwable
    } catch (throwable: Exception) {
        setError(throwable.message ?: "Не удалось подготовить аватарку")
    } finally {
        setBusy(false)
    }
}
