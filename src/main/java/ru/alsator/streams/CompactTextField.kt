/*
 * Draws a compact rounded text input on top of BasicTextField, with the editable text, a
 * placeholder and a trailing slot laid out by its decoration box. The caller owns the text state:
 * each edit leaves through onValueChange and shows only once the caller passes the new value back
 * in as value.
 */
package ru.alsator.streams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CompactTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    maxLines: Int = 4,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingIcon: @Composable () -> Unit = {}
) {
    // One shape serves both the background and the error border, so the outline follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(22.4.dp)
    // Copies bodyLarge but forces white text at 12.8sp with a 19.2sp line height; the placeholder
    // reuses this style with only its colour changed, so both sit on the same baseline.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = Color.White,
        fontSize = 12.8.sp,
        lineHeight = 19.2.sp
    )
    // When singleLine is true, maxLines is passed as 1 whatever the argument says, so singleLine =
    // true with the default 4 still gives one line.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        cursorBrush = SolidColor(primary),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.8.dp)
                    .background(panel, shape)
                    .then(
                        if (isError) {
                            // The error state adds a 1dp border in the shared shape, and the else
                            // branch's bare Modifier leaves the chain unchanged.
                            Modifier.border(1.dp, Color(0xFFFF817B), shape)
                        } else {
                            Modifier
                        }
                    )
                    .padding(start = 12.8.dp, end = 3.2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight(1f) Box takes all the width the trailing icon leaves free, and its
                // 12.8dp vertical padding sits inside the row's 44.8dp minimum height.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 12.8.dp)
                ) {
                    // The placeholder appears only while value is empty and is drawn first in the
                    // same Box, so innerTextField stacks over it.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            style = textStyle.copy(color = muted)
                        )
                    }
                    innerTextField()
                }
                // The trailing slot aligns to the bottom of the row with 3.2dp below it, so in a
                // multi-line field it stays near the last line instead of centring.
                Box(modifier = Modifier.align(Alignment.Bottom).padding(bottom = 3.2.dp)) {
                    trailingIcon()
                }
            }
        }
    )
}
