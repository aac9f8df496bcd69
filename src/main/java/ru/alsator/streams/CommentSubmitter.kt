/*
 * Sends a new comment, a reply or an edit to an existing comment, and reports the outcome through
 * Compose state. submit first checks and prepares the optional image with uploadImage, then builds
 * the JSON body and sends it with writeComment. After success it clears the draft (new comments
 * only) and leaves reply or edit mode through cancelTarget. Any failure other than cancellation
 * becomes a message in writeError, and busy is set back to false in every case.
 */
package ru.alsator.streams

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class CommentSubmitter(
    private val selectedImage: String?,
    private val deleteImage: Boolean,
    private val profile: UserProfile?,
    private val baseUrl: String,
    private val token: String,
    private val wasEditing: Boolean,
    private val postingStreamId: String?,
    private val text: String,
    private val context: Context,
    private val targetId: MutableState<Long?>,
    private val sentMessageId: MutableState<Long?>,
    private val draft: MutableState<String>,
    private val draftImage: MutableState<String?>,
    private val editing: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val editImage: MutableState<String?>,
    private val removeExistingImage: MutableState<Boolean>,
    private val writeError: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun submit() {
        try {
            // Runs before any request, so a refused or unreadable image stops the send and its
            // message ends up in writeError.
            val uploaded = uploadImage()
            // When editing, the target id is passed as editedId; otherwise it goes in the body as
            // parent_id.
            val editedId = if (wasEditing) targetId.value else null
            // PATCH updates the comment whose id is editedId; PUT creates a new comment or reply.
            val method = if (wasEditing) "PATCH" else "PUT"
            val message = JSONObject().put("message", text).apply {
                if (!wasEditing && targetId.value != null) {
                    put("parent_id", targetId.value)
                }
                // An uploaded image goes in new_file, and false asks for the existing image to be
                // removed. With no new image and deleteImage false, the key is left out.
                if (uploaded != null) put("new_file", uploaded) else if (deleteImage) put("new_file", false)
            }
            val sentId = writeComment(baseUrl, token, method, postingStreamId, editedId, message)
            // Only a newly created comment records the id returned by writeComment; an edit keeps
            // the previous value.
            if (!wasEditing) sentMessageId.value = sentId
            if (!wasEditing) {
                draft.value = ""
                draftImage.value = null
            }
            cancelTarget(targetId, editing, editText, editImage, removeExistingImage, writeError)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown to the user as a send error.
            throw e
        } catch (e: Exception) {
            // An IOException gets the network message. Other errors show their own message, such
            // as the IllegalStateException texts from uploadImage, or a generic fallback when the
            // message is null.
            writeError.value = if (e is IOException) "Не удалось отправить комментарий. Проверьте подключение к сети" else e.message ?: "Не удалось отправить комментарий"
        } finally {
            busy.value = false
        }
    }

    private suspend fun uploadImage(): JSONObject? {
        // Any image change, including removal, needs chatUploader to be true; a null profile
        // counts as not allowed.
        if ((selectedImage != null || deleteImage) && profile?.chatUploader != true) {
            throw IllegalStateException("Загрузка картинок доступна для донатеров. Поддержите наш сервис!")
        }
        // With no new image this returns null, even when deleteImage is set.
        val image = selectedImage ?: return null
        return try {
            prepareCommentUpload(context, Uri.parse(image))
        } catch (e: SecurityException) {
            throw IllegalStateException("Нет доступа к изображению. Выберите его ещё раз", e)
        } catch (e: IOException) {
            throw IllegalStateException("Не удалось прочитать изображение. Выберите другой файл", e)
        }
    }
}

/** Leaves reply or edit mode: the target, the edit text and image, and the error are cleared. */
internal fun cancelTarget(
    targetId: MutableState<Long?>,
    editing: MutableState<Boolean>,
    editText: MutableState<String>,
    editImage: MutableState<String?>,
    removeExistingImage: MutableState<Boolean>,
    writeError: MutableState<String?>,
) {
    targetId.value = null
    editing.value = false
    editText.value = ""
    editImage.value = null
    removeExistingImage.value = false
    writeError.value = null
}
