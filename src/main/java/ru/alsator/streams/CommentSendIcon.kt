/*
 * Shows a spinner while busy. Otherwise it shows a check icon when editing or a paper-plane icon
 * when sending, muted while the text is blank.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentSendIcon(busy: Boolean, editing: Boolean, text: String) {
    if (busy) {
        LoadingSpinner(16.dp)
    } else {
        // The editing flag picks both the drawable and the spoken label, so the two always match.
        Icon(
            painter = painterResource(id = if (editing) R.drawable.ic_fa_check else R.drawable.ic_fa_paper_plane),
            contentDescription = if (editing) "Сохранить" else "Отправить",
            modifier = Modifier.size(20.dp),
            tint = if (text.isBlank()) muted else primary,
        )
    }
}
