/*
 * Button label that reads "Уничтожить" only when the action is "destroy", and "Удалить" for any
 * other value.
 */
package ru.alsator.streams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeleteOrDestroyLabel(action: String) {
    Text(if (action == "destroy") "Уничтожить" else "Удалить")
}
