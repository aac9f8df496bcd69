/*
 * Holds an image's Uri, MIME type and name together as one value compared by content.
 */
package ru.alsator.streams

import android.net.Uri

internal data class SharedCommentImage(
  val uri: Uri,
  val mime: String,
  val name: String,
)
