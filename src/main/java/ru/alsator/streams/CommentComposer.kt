/*
 * Sends chat comment writes to a server and draws the comment action buttons and the comment input
 * panel. writeComment runs on the IO dispatcher. It picks a route from the HTTP method and stream
 * id, sends the payload as JSON, and returns a new id only for PUT. Any failed response becomes an
 * IllegalStateException carrying a Russian user message. CommentActionRow and CommentComposer keep
 * no state of their own: text, target, image, busy and error all come from the caller. User
 * actions go back through callbacks, with actions named by string keys. Both the error highlight
 * and the counter use a 500 code point limit.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.ImageLoader
import coil.compose.AsyncImage

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * One client is shared by every writeComment call and built on first use, with a 15 s connect
 * timeout and 30 s read and write timeouts.
 */
private val commentHttpClient by lazy {
    OkHttpClient().newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
}

suspend fun writeComment(
    baseUrl: String,
    token: String,
    method: String,
    streamId: String? = null,
    id: Long? = null,
    payload: JSONObject = JSONObject()
): Long? = withContext(Dispatchers.IO) {
    // Only PUT or PATCH with a streamId use the stream-scoped path: PUT with streamId "s1" goes to
    // "web/chat/s1/messages". DELETE, POST, or any call without streamId goes to
    // "web/chat/messages".
    val route = if ((method == "PUT" || method == "PATCH") && streamId != null)
        "web/chat/${streamId}/messages" else "web/chat/messages"
    // trimEnd stops a double slash when baseUrl ends with '/'. A non-null id becomes the last
    // segment, e.g. id 42 gives ".../messages/42". DELETE sends no body, and other methods send
    // the payload, which is an empty JSON object by default.
    val request = Request.Builder()
        .url(baseUrl.trimEnd('/') + "/api/$route${if (id == null) "" else "/$id"}")
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $token")
        .method(
            method,
            if (method == "DELETE") null else payload.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        )
        .build()
    // execute() blocks, which is why the whole function runs under Dispatchers.IO. use closes the
    // response even when the error branch throws.
    commentHttpClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // A body that is not JSON, or that has no "message" field, yields "", so the mapping
            // falls through to the HTTP status checks.
            val error = runCatching { JSONObject(body).optString("message") }.getOrDefault("")
            // Server error codes are turned into user-facing messages
            throw IllegalStateException(
                when {
                    // Conditions are checked top to bottom and the first substring match wins, so
                    // a recognised server code takes priority over the 401 and 403 status texts.
                    error.contains("edit_time") ->
                        "Время редактирования и удаления истекло"
                    error.contains("has_reply") ->
                        "На это сообщение уже ответили — его нельзя редактировать"
                    error.contains("cooldown_time") ->
                        "Вы отправляете сообщения слишком часто. Попробуйте чуть позже"
                    error.contains("no_parent") ->
                        "Комментарий, на который вы отвечаете, удалён"
                    error.contains("no_live") ->
                        "Этот чат уже не активен"
                    error.contains("readonly") -> "Вам запрещено писать в чат"
                    error.contains("limit_size") -> "Изображение должно быть не больше 2,5 МБ"
                    error.contains("wrong_mime") || error.contains("no_mime") ->
                        "Этот формат изображения не поддерживается"
                    error.contains("no_message") -> "Добавьте текст комментария"
                    error.contains("message_limit") -> "Максимум 500 символов"
                    response.code == 401 -> "Войдите в профиль снова"
                    response.code == 403 -> "Недостаточно прав для этого действия"
                    else -> "Не удалось выполнить действие (HTTP ${response.code})"
                }
            )
        }
        // For PUT, optLong gives 0 when "id" is absent, and takeIf turns 0 or a negative value
        // into null. A non-JSON success body makes the JSONObject constructor throw. Other
        // successful methods always return null.
        if (method == "PUT") JSONObject(body).optLong("id").takeIf { it > 0 } else null
    }
}

@Composable
fun CommentActionRow(
    permissions: CommentPermissions,
    busy: Boolean,
    onAction: (String) -> Unit
) {
    // The row is skipped entirely when no permission flag is set, so no empty Row takes up layout
    // space.
    if (!permissions.reply && !permissions.edit && !permissions.delete &&
        !permissions.restore && !permissions.destroy
    ) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each button reports a fixed key, "reply", "edit", "delete", "destroy" or "restore", and
        // the caller dispatches on that string.
        if (permissions.reply)
            CommentAction("Ответить", R.drawable.ic_fa_reply, busy) { onAction("reply") }
        if (permissions.edit)
            CommentAction("Редактировать", R.drawable.ic_fa_pen_to_square, busy) { onAction("edit") }
        // The weighted spacer keeps reply and edit on the left and pushes delete, destroy and
        // restore to the right edge.
        Spacer(Modifier.weight(1f))
        if (permissions.delete)
            CommentAction("Удалить", R.drawable.ic_fa_trash, busy) { onAction("delete") }
        if (permissions.destroy)
            CommentAction("Уничтожить", R.drawable.ic_fa_xmark, busy) { onAction("destroy") }
        if (permissions.restore)
            CommentAction("Восстановить", R.drawable.ic_fa_rotate_right, busy) {
                onAction("restore")
            }
    }
}

@Composable
private fun CommentAction(
    label: String,
    icon: Int,
    busy: Boolean,
    onClick: () -> Unit
) {
    // Every action button shares the same busy flag, so all are disabled together while an action
    // is in progress.
    TextButton(
        onClick = onClick,
        enabled = !busy,
        colors = ButtonDefaults.textButtonColors(contentColor = muted),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
    ) {
        // LocalContentColor here is the TextButton's content colour, so the icon follows the
        // label's muted or disabled tint.
        SmallFaIcon(icon, LocalContentColor.current, 12.dp)
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * The header, image preview, input row, counter and error line are stacked in that order. Only
 * disabledReason swaps out the input row; the other parts still show.
 */
@Composable
fun CommentComposer(
    text: String,
    onText: (String) -> Unit,
    target: StreamComment?,
    editing: Boolean,
    busy: Boolean,
    disabledReason: String?,
    error: String?,
    focusRequester: FocusRequester,
    imageLoader: ImageLoader,
    canSubmit: Boolean = true,
    canUpload: Boolean = false,
    image: String? = null,
    onUpload: () -> Unit = {},
    onRemoveImage: () -> Unit = {},
    onFocus: () -> Unit,
    onCancel: () -> Unit,
    onSubmit: () -> Unit
) {
    Surface(color = ink) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // A non-null target adds a header. editing chooses between the edit label and "reply
            // to author", and the target text is cut to one line with an ellipsis. Cancel is
            // blocked while busy.
            if (target != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (editing) "Редактирование" else "Ответ: ${target.author}",
                            color = primary,
                            fontSize = 13.sp
                        )
                        Text(
                            target.text,
                            color = muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    IconButton(onClick = onCancel, enabled = !busy) {
                        SmallFaIcon(R.drawable.ic_fa_xmark, muted, 12.dp)
                    }
                }
            }
            if (image != null) {
                Row(
                    modifier = Modifier.padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The current screen density is passed with the image to build the thumbnail
                    // model, which is drawn fitted inside a 56 dp box.
                    AsyncImage(
                        model = commentThumbnailAtDensity(image, LocalDensity.current.density),
                        contentDescription = "Прикреплённое изображение",
                        imageLoader = imageLoader,
                        modifier = Modifier.size(56.dp),
                        contentScale = ContentScale.Fit
                    )
                    // Removing the image needs both not busy and canUpload.
                    TextButton(onClick = onRemoveImage, enabled = !busy && canUpload) {
                        SmallFaIcon(R.drawable.ic_fa_image, muted, 12.dp)
                        Spacer(Modifier.width(4.dp)); Text("Убрать", fontSize = 12.sp)
                    }
                    // When an image is attached but the text is blank, a hint asks for text.
                    if (text.isBlank()) Text("Добавьте текст", color = muted, fontSize = 12.sp)
                }
            }
            if (disabledReason != null) {
                Text(disabledReason, modifier = Modifier.padding(8.dp), color = muted)
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // The upload button depends only on busy. canUpload changes just the icon
                    // here, and onUpload decides what happens.
                    IconButton(
                        onClick = onUpload,
                        enabled = !busy,
                        modifier = Modifier.size(44.8.dp)
                    ) {
                        CommentUploadIcon(canUpload)
                    }
                    CompactTextField(
                        value = text,
                        onValueChange = { if (!busy) onText(it) },
                        placeholder = "Написать комментарий…",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onFocusChanged { if (it.isFocused) onFocus() },
                        maxLines = 4,
                        isError = text.codePointCount(0, text.length) > 500,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                    ) {
                        CommentSendButton(onSubmit, canSubmit, busy, text, editing)
                    }
                }
            }
            // The counter appears from 451 code points ("451/500") and keeps showing past the
            // limit, e.g. "512/500".
            if (text.codePointCount(0, text.length) > 450)
                Text(
                    "${text.codePointCount(0, text.length)}/500",
                    color = muted,
                    fontSize = 12.sp
                )
            // A non-null error is shown in red at the bottom of the panel.
            error?.let { Text(it, color = Color(0xFFFF817B), fontSize = 13.sp) }
        }
    }
}
