/*
 * Decodes the Base64 image in the JSON "file" field and pairs the bitmap with that JSON in an
 * AvatarDraft.
 */
package ru.alsator.streams

import android.graphics.BitmapFactory
import android.util.Base64
import org.json.JSONObject

internal suspend fun prepareAvatarDraft(prepared: JSONObject): AvatarDraft {
    val source = prepared.getString("file")
    // Text up to the first comma is dropped; with no comma, the whole string is decoded.
    val bytes = Base64.decode(source.substringAfter(','), Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Не удалось открыть изображение")
    return AvatarDraft(prepared, bitmap)
}
