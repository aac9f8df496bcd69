/*
 * Pairs an upload's JSON with its bitmap; equality compares both by reference.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import org.json.JSONObject

data class AvatarDraft(
    val upload: JSONObject,
    val bitmap: Bitmap
)
