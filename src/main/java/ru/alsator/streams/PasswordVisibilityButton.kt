/*
 * Toggles a shared boolean that callers use to show or hide a password. It shows an eye icon while
 * the password is hidden and a slashed eye while it is visible.
 */
package ru.alsator.streams

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun PasswordVisibilityButton(
    visible: MutableState<Boolean>
) {
    run {
        IconButton(onClick = {
            visible.value = visible.value.not()
        }, modifier = Modifier.semantics {
            // The label names the action a tap performs, not the current state: "Скрыть пароль"
            // when visible is true, "Показать пароль" otherwise.
            contentDescription =
                if (visible.value) "Скрыть пароль" else "Показать пароль"
        }, content = {
            SmallFaIcon(
                if (visible.value) R.drawable.ic_fa_eye_slash else R.drawable.ic_fa_eye,
                muted,
                20.dp
            )
        })
    }
}
