/*
 * Shows a tap-to-reveal tooltip with a full date and time in the phone's time zone, and keeps that
 * zone id current. rememberPhoneTimeZone holds the default zone id in Compose state and refreshes
 * it from a time zone change broadcast and on every resume. TimestampPopup reads the zone from
 * LocalPhoneTimeZone, formats the value, records the wrapped content's window bounds on each
 * layout, and on click opens a Popup above or below the content, clamped to window margins.
 * TooltipArrow repeats the provider's horizontal clamping so its triangle lines up with the
 * anchor's center.
 */
package ru.alsator.streams

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.TimeZone

/**
 * The default lambda runs only where no value is provided; since the local is static, providing a
 * new id recomposes the whole subtree below the provider.
 */
val LocalPhoneTimeZone = staticCompositionLocalOf { TimeZone.getDefault().id }

@Composable
fun rememberPhoneTimeZone(): String {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Unkeyed remember keeps one state across recompositions, and it starts from the current
    // default so the first frame already has a zone.
    val timeZoneId = remember { mutableStateOf(TimeZone.getDefault().id) }

    // Keyed on context and owner, so a change to either disposes the old receiver and observer and
    // registers new ones.
    DisposableEffect(context, owner) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The id is read from TimeZone.getDefault() rather than from the intent, the same
                // way the resume path reads it.
                timeZoneId.value = TimeZone.getDefault().id
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Each ON_RESUME re-reads the default zone, so the value is refreshed even when no
        // broadcast reached the receiver.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                timeZoneId.value = TimeZone.getDefault().id
            }
        }
        owner.lifecycle.addObserver(observer)
        // Both registrations are undone here; skipping this would leave a live receiver and
        // observer behind after every re-key or removal from composition.
        onDispose {
            context.unregisterReceiver(receiver)
            owner.lifecycle.removeObserver(observer)
        }
    }

    // Reading the state here makes the caller recompose whenever either update path changes the
    // id.
    return timeZoneId.value
}

@Composable
fun TimestampPopup(
    value: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val phoneTimeZoneId = LocalPhoneTimeZone.current
    // A null value gives a null formatted string, which leaves the content unclickable and the
    // popup never shown.
    val formatted = value?.let { formatCalendarTimestamp(it, "dd.MM.yyyy HH:mm:ss", phoneTimeZoneId) }
    // Keyed on value, so a new timestamp always starts with the tooltip hidden.
    val isVisible = remember(value) { mutableStateOf(false) }
    // sourceBounds follows every layout, while capturedBounds is a snapshot taken at click time
    // and is used to detect movement.
    val sourceBounds = remember { mutableStateOf(Rect.Zero) }
    val capturedBounds = remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    val edgeMarginPx = with(density) { 8.dp.roundToPx() }
    val tooltipGapPx = with(density) { 4.dp.roundToPx() }
    val rootView = LocalView.current.rootView
    val windowWidthPx = rootView.width
    // At density 2, 48dp is 96px: content whose top is at 80px gets the tooltip below, and content
    // at 300px gets it above.
    val placeBelow = with(density) { sourceBounds.value.top <= 48.dp.toPx() }

    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Any change in window bounds after opening, such as a scroll from top 200 to 180,
                // closes the tooltip, because the arrow was placed for the old bounds.
                val closeNow = isVisible.value &&
                    bounds != capturedBounds.value
                if (closeNow) {
                    isVisible.value = false
                }
                sourceBounds.value = bounds
            }
            .then(
                if (formatted != null) {
                    Modifier.clickable(
                        onClickLabel = "Полная дата и время",
                        onClick = {
                            capturedBounds.value = sourceBounds.value
                            isVisible.value = true
                        },
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        content()

        if (isVisible.value && formatted != null) {
            // Rebuilt only when placement, margin or gap change, so an open popup keeps the same
            // provider across recompositions.
            val tooltipPositionProvider = remember(
                placeBelow,
                edgeMarginPx,
                tooltipGapPx,
            ) {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Example: anchor center 300, popup width 200, window 1080, margin 16
                        // gives centeredX 200 and maximum 864, so x is 200; an anchor center of 50
                        // gives -50, which is clamped to 16.
                        val centeredX = anchorBounds.center.x - popupContentSize.width / 2
                        // coerceAtLeast keeps the maximum from dropping below the minimum when the
                        // popup is wider than the window minus margins, since coerceIn throws if
                        // the maximum is below the minimum.
                        val x = centeredX.coerceIn(
                            minimumValue = edgeMarginPx,
                            maximumValue = (windowSize.width - popupContentSize.width - edgeMarginPx)
                                .coerceAtLeast(edgeMarginPx),
                        )
                        // The popup goes below the anchor bottom or above the anchor top, with the
                        // gap either way, and is then clamped vertically like x.
                        val y = if (placeBelow) {
                            anchorBounds.bottom + tooltipGapPx
                        } else {
                            anchorBounds.top - popupContentSize.height - tooltipGapPx
                        }.coerceIn(
                            minimumValue = edgeMarginPx,
                            maximumValue = (windowSize.height - popupContentSize.height - edgeMarginPx)
                                .coerceAtLeast(edgeMarginPx),
                        )
                        return IntOffset(x, y)
                    }
                }
            }

            Popup(
                popupPositionProvider = tooltipPositionProvider,
                onDismissRequest = { isVisible.value = false },
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                // One color is shared by the bubble and the arrow so they read as a single shape.
                val tooltipColor = Color(0xF5000000)
                // IntrinsicSize.Max sizes the column to the text, so the arrow's fillMaxWidth
                // canvas is as wide as the popup the provider places.
                Column(modifier = Modifier.width(IntrinsicSize.Max)) {
                    // When the tooltip sits below the content, the arrow goes on top and points
                    // up.
                    if (placeBelow) {
                        TooltipArrow(
                            color = tooltipColor,
                            pointingDown = false,
                            anchorCenterX = sourceBounds.value.center.x,
                            windowWidthPx = windowWidthPx,
                            edgeMarginPx = edgeMarginPx,
                        )
                    }
                    Text(
                        text = formatted,
                        modifier = Modifier
                            .background(tooltipColor, RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                    if (!placeBelow) {
                        TooltipArrow(
                            color = tooltipColor,
                            pointingDown = true,
                            anchorCenterX = sourceBounds.value.center.x,
                            windowWidthPx = windowWidthPx,
                            edgeMarginPx = edgeMarginPx,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TooltipArrow(
    color: Color,
    pointingDown: Boolean,
    anchorCenterX: Float,
    windowWidthPx: Int,
    edgeMarginPx: Int,
) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp),
    ) {
        // This is half the triangle's base, and also the inset kept from each canvas edge.
        val width = 6.dp.toPx()
        // Left edge of the popup, placed the same way as by the position provider.
        val popupLeftX = (anchorCenterX.toInt() - size.width.toInt() / 2).coerceIn(
            minimumValue = edgeMarginPx,
            maximumValue = (windowWidthPx - size.width.toInt() - edgeMarginPx).coerceAtLeast(edgeMarginPx),
        )
        // The anchor center relative to the popup's left edge: anchor center 50, popup width 200,
        // margin 16 gives popupLeftX 16 and centerX 34.
        val centerX = anchorCenterX - popupLeftX
        // Keeps the whole base inside the canvas: with a half-base of 12px, centerX 34 stays,
        // while 4 becomes 12.
        val clampedCenterX = centerX.coerceIn(
            minimumValue = width,
            maximumValue = (size.width - width).coerceAtLeast(width),
        )

        val triangle = Path()
        // When pointing down, the base lies on the top edge and the tip on the bottom; otherwise
        // the base is at the bottom and the tip at the top.
        triangle.moveTo(clampedCenterX - width, if (pointingDown) 0f else size.height)
        triangle.lineTo(clampedCenterX + width, if (pointingDown) 0f else size.height)
        triangle.lineTo(clampedCenterX, if (pointingDown) size.height else 0f)
        triangle.close()
        drawPath(triangle, color)
    }
}
