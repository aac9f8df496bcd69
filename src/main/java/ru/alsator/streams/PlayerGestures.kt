/*
 * Handles one touch sequence for the video surface, following a single pointer from its first down
 * until release or cancellation. A mostly downward drag past touch slop becomes a drag gesture
 * that reports its deltas and final vertical velocity through the callbacks. A still tap is sorted
 * by horizontal zone, and it either seeks or schedules a delayed controls toggle so that a second
 * tap on the same side can become a seek. The Ref arguments carry the pending tap job, last tap
 * time and last zone between calls, so the caller must pass the same instances each time.
 */
package ru.alsator.streams

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.playerGestures(
    controls: VideoControlsState,
    pendingTap: Ref.ObjectRef<Job?>,
    previousTapTime: Ref.LongRef,
    previousZone: Ref.IntRef,
    coroutineScope: CoroutineScope,
    dragStart: androidx.compose.runtime.State<() -> Unit>,
    dragMove: androidx.compose.runtime.State<(Float) -> Unit>,
    dragEnd: androidx.compose.runtime.State<(Float, Boolean) -> Unit>,
    seekAction: androidx.compose.runtime.State<(Int) -> Unit>,
) {
    val down = awaitFirstDown()
    val pointerId = down.id
    val start = down.position
    var totalDrag = Offset.Zero
    val tracker = VelocityTracker()
    // The tracker records the offset accumulated since the down, starting at zero.
    tracker.addPosition(down.uptimeMillis, totalDrag)
    var verticalDrag = false
    var pointerMoved = false
    var cancelled = false

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == pointerId }
        // A vanished pointer, a second finger or a change consumed elsewhere cancels the whole
        // gesture.
        if (change == null || event.changes.size > 1 || change.isConsumed) {
            cancelled = true
            break
        }
        val drag = change.positionChange()
        totalDrag += drag
        tracker.addPosition(change.uptimeMillis, totalDrag)

        // A downward drag past the touch slop that is mostly vertical starts a drag gesture
        if (!verticalDrag && totalDrag.y > viewConfiguration.touchSlop &&
            abs(totalDrag.y) > abs(totalDrag.x)
        ) {
            verticalDrag = true
            controls.hide()
            dragStart.value()
            // This reports the distance travelled before this frame, and the next line adds the
            // current delta. With totalDrag.y 30 and drag.y 5, it reports 25 and then 5.
            dragMove.value(totalDrag.y - drag.y)
        }
        if (verticalDrag) dragMove.value(drag.y)
        // Movement past slop in any direction cancels the pending tap, so the release is not
        // treated as a tap.
        if (totalDrag.getDistance() > viewConfiguration.touchSlop) {
            pendingTap.element?.cancel()
            change.consume()
            pointerMoved = true
        }
        if (!change.pressed) break
    }

    if (cancelled) {
        pendingTap.element?.cancel()
    }
    if (verticalDrag) {
        dragEnd.value(tracker.calculateVelocity().y, cancelled)
        return
    }
    if (cancelled || pointerMoved) return

    // On a width of 1000, x below 400 gives -1, x above 600 gives 1, and the middle gives 0.
    val zone = when {
        start.x < size.width * .4f -> -1
        start.x > size.width * .6f -> 1
        else -> 0
    }
    val now = SystemClock.uptimeMillis()
    // In seeking mode every side tap seeks at once. Zeroing the tap time stops the next tap from
    // pairing as a double tap.
    if (zone != 0 && controls.seeking) {
        pendingTap.element?.cancel()
        seekAction.value(zone)
        previousTapTime.element = 0L
    } else if (
        zone != 0 &&
        pendingTap.element?.isActive == true &&
        previousZone.element == zone &&
        now - previousTapTime.element <= viewConfiguration.doubleTapTimeoutMillis
    ) {
        // This is a second tap on the same side within the timeout while the first toggle is still
        // pending, so it seeks instead of toggling.
        pendingTap.element?.cancel()
        seekAction.value(zone)
        previousTapTime.element = 0L
    } else {
        pendingTap.element?.cancel()
        previousZone.element = zone
        previousTapTime.element = now
        pendingTap.element = coroutineScope.launch {
            delay(viewConfiguration.doubleTapTimeoutMillis)
            controls.toggle()
        }
    }
}
