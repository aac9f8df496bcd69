/*
 * Draws the image-attachment icon at a fixed 20dp, tinted primary when uploading is allowed and a
 * faded muted colour otherwise.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentUploadIcon(canUpload: Boolean) {
    // The icon has no click handling, so the tint is its only response to canUpload.
    Icon(
        painter = painterResource(id = R.drawable.ic_fa_file_image),
        contentDescription = "Прикрепить изображение",
        modifier = Modifier.size(20.dp),
        tint = if (canUpload) primary else muted.copy(alpha = 0.4f),
    )
}
