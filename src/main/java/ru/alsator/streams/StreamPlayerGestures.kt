package ru.alsator.streams

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * This function installs the PointerInput Gesture handlers. It essentially calls another util to develop the gesture
 * logic, then applies it as a PointerInput listener (with the provided scope).
 */
internal suspend fun CoroutineScope.streamPlayerGestures(
    pointerInputScope: PointerInputScope,
    controls: VideoControlsState,
    dragStart: State<() -> Unit>,
    dragMove: State<(dragAmount: Float) -> Unit>,
    dragEnd: State<(velocity: Float, dragCancelled: Boolean) -> Unit>,
    seekAction: State<(direction: Int) -> Unit>
) {
    // Since the gestures are stateful (and it's all one listener), we need to maintain some state
    val pendingTap = Ref.ObjectRef<Job?>()
    // These are created once, outside awaitEachGesture, so their values carry over from one
    // gesture to the next instead of resetting when each gesture ends.
    val previousTapTime = Ref.LongRef()
    val previousZone = Ref.IntRef()

    // Built once and reused for every gesture. This coroutine scope is passed along so the handler
    // can launch work in it.
    val gestureHandler: suspend AwaitPointerEventScope.() -> Unit = {
        playerGestures(controls, pendingTap, previousTapTime, previousZone, this@streamPlayerGestures, dragStart, dragMove, dragEnd, seekAction)
    }

    // Now apply the above as a gesture handler
    pointerInputScope.awaitEachGesture(gestureHandler)
}
