/*
 * Draws one round 48dp swatch per hex string in the shared colors list and lets the user toggle a
 * single choice kept in the shared color state. The chosen swatch gets a 3dp white border and is
 * marked selected for accessibility. When choosing is not allowed, swatches are drawn at 30% alpha
 * and a tap shows a snackbar through the given coroutine scope instead. Taps are disabled while
 * busy or loading is true.
 */
package ru.alsator.streams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ColorPickerRow(
    colors: MutableState<List<String>>,
    canChooseColor: Boolean,
    scope: CoroutineScope,
    color: MutableState<String?>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    run {
        // Each entry must be a string that android.graphics.Color.parseColor accepts, for example
        // "#FF0000". Otherwise parseColor throws and composition fails.
        for (hex in colors.value) {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        Color(android.graphics.Color.parseColor(hex))
                            .copy(alpha = if (canChooseColor) 1f else 0.3f)
                    )
                    .border(
                        (if (color.value == hex) 3 else 0).dp,
                        Color.White,
                        CircleShape
                    )
                    .semantics {
                        contentDescription = "Цвет $hex"
                        // This mirrors the border rule, so screen readers report the same swatch
                        // that is drawn with the white ring.
                        selected = color.value == hex
                    }
                    .clickable(
                        enabled = !busy.value && !loading.value
                    ) {
                        // Tapping the selected swatch again clears the choice;
                        // users who may not choose only get a hint.
                        if (canChooseColor) color.value =
                            if (color.value == hex) null else hex
                        else scope.launch {
                            // showSnackbar queues messages, so repeated taps would pile them up.
                            // Dismissing the visible one first lets each new tap replace it.
                            snackbar.currentSnackbarData?.dismiss()
                            snackbar.showSnackbar("Выбор цвета доступен донатерам. Поддержите наш сервис!")
                        }
                    }
            )
        }
    }
}
