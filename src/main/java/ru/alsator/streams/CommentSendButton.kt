/*
 * Icon button that sends or saves a comment, delegating its look to CommentSendIcon.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentSendButton(
    onSubmit: () -> Unit,
    canSubmit: Boolean,
    busy: Boolean,
    text: String,
    editing: Boolean,
) {
    // The button is enabled only when canSubmit is set, nothing is busy, and the text is non-blank
    // with at most 500 code points, so an emoji counts as one.
    IconButton(
        onClick = onSubmit,
        modifier = Modifier.size(38.4.dp),
        enabled = canSubmit && !busy && text.isNotBlank() && text.codePointCount(0, text.length) <= 500,
        content = { CommentSendIcon(busy, editing, text) },
    )
}
