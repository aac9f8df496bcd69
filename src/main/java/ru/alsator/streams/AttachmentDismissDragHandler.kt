/*
 * Tracks a vertical drag as a signed offset in a shared float state and, on release, either calls
 * the dismiss callback or resets the offset to zero.
 */
package ru.alsator.streams

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.abs

internal class AttachmentDismissDragHandler(
    internal val threshold: Float,
    internal val onDismiss: () -> Unit,
    internal val drag: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                // Dismiss once dragged past the threshold, otherwise snap back.
                if (abs(drag.floatValue) > threshold) {
                    // The test uses the absolute value, so dragging up or down counts the same.
                    // With a threshold of 200, an offset of -250 dismisses. The offset is not
                    // reset here.
                    onDismiss()
                } else {
                    drag.floatValue = 0.0f
                }
            },
            onDragCancel = { drag.floatValue = 0.0f },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                drag.floatValue = drag.floatValue + dragAmount
            },
        )
    }
}
