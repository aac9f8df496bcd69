/*
 * Draws a chapter-segmented seek bar on a Compose Canvas and handles touch scrubbing and
 * accessibility seeks. Chapter start times become stops that bound the segments, and each segment
 * is painted in three layers: track, buffered and played. Touch input writes scrubbing and
 * scrubPosition into the shared VideoControlsState, and the drawing reads them back to show the
 * scrub point and enlarge the active segment and thumb. onSeek is called only when a drag ends
 * with the finger lifted, or from the accessibility action.
 */
package ru.alsator.streams

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

@Composable
fun ChapterTimeline(
    durationMs: Long, position: Long, buffered: Long, chapters: List<PlaybackChapter>,
    controls: VideoControlsState, enabled: Boolean, scale: Float, onSeek: (Long) -> Unit,
) {
    // Stops always start at 0 and end at durationMs. Chapter starts at or before 0, or at or past
    // the end, are dropped, and duplicates are merged; for example, starts 0, 30000 and 30000 with
    // duration 60000 give [0, 30000, 60000], which is two segments.
    val stops = remember(chapters, durationMs) {
        (listOf(0L) + chapters.map { it.startMs }.filter { it in 1..<durationMs } + durationMs)
            .distinct().sorted()
    }
    // The pointerInput coroutine restarts only when durationMs or enabled changes, so it reads the
    // latest onSeek through this state instead of capturing a stale lambda.
    val seekAction by rememberUpdatedState(onSeek)
    val shown = if (controls.scrubbing) controls.scrubPosition else position
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp * scale)
            .semantics(mergeDescendants = false) {
                contentDescription = "Позиция воспроизведения"
                progressBarRangeInfo = ProgressBarRangeInfo(
                    shown.toFloat(), 0f..durationMs.coerceAtLeast(1).toFloat(),
                )
                setProgress { target ->
                    if (!enabled) return@setProgress false
                    seekAction(target.toLong().coerceIn(0, durationMs))
                    controls.show()
                    true
                }
            }
            .pointerInput(durationMs, enabled) {
                if (!enabled || durationMs <= 0) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    controls.scrubPosition = scrubTime(durationMs, down.position.x)
                    controls.scrubbing = true; controls.touch(); down.consume()
                    // Seek only when the pointer is lifted; a cancelled gesture leaves the position unchanged.
                    var released = false
                    do {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: break
                        // A second pointer, or a change consumed elsewhere, ends the scrub with
                        // released still false, so no seek happens.
                        if (event.changes.size > 1 || change.isConsumed) break
                        controls.scrubPosition = scrubTime(durationMs, change.position.x)
                        change.consume()
                        released = !change.pressed
                    } while (change.pressed)
                    if (released) seekAction(controls.scrubPosition)
                    controls.scrubbing = false; controls.show()
                }
            },
    ) {
        if (durationMs <= 0) return@Canvas
        val playedX = (shown.toFloat() / durationMs).coerceIn(0f, 1f) * size.width
        val bufferedX = (buffered.toFloat() / durationMs).coerceIn(0f, 1f) * size.width
        val gapPx = 2.dp.toPx()
        for (index in 0..<stops.lastIndex) {
            // Inner boundaries are trimmed by half the gap on each side, while the outer edges
            // stay flush. With width 300, duration 60000, stops [0, 30000, 60000] and a 4px gap,
            // the segments span 0 to 148 and 152 to 300.
            val start = size.width *
                (stops[index].toDouble() / durationMs).toFloat() +
                if (index > 0) gapPx / 2f else 0f
            val end = size.width *
                (stops[index + 1].toDouble() / durationMs).toFloat() -
                if (index < stops.lastIndex - 1) gapPx / 2f else 0f
            if (end <= start) continue
            // While scrubbing, the segment containing the shown time doubles in thickness. The
            // ranges exclude the final stop, so a position equal to durationMs enlarges no
            // segment.
            val height = (if (controls.scrubbing && shown in stops[index]..<stops[index + 1]) {
                6
            } else {
                3
            }).dp.toPx() * scale
            val top = (size.height - height) / 2f
            fun segment(value: Float, color: Color) {
                if (value > start) drawRoundRect(
                    color,
                    Offset(start, top),
                    Size(value - start, height),
                    CornerRadius(1.dp.toPx(), 1.dp.toPx()),
                )
            }
            segment(end, Color.White.copy(alpha = 0.25f))
            // Clamping keeps each layer inside its own segment, and segment() draws nothing when
            // the value does not pass start.
            segment(bufferedX.coerceIn(start, end), Color.White.copy(alpha = 0.5f))
            segment(playedX.coerceIn(start, end), primary)
        }
        drawCircle(
            Color.White, (if (controls.scrubbing) 7.dp else 5.dp).toPx() * scale,
            Offset(playedX.coerceIn(0f, size.width), size.height / 2f),
        )
    }
}

/**
 * The pointer x is mapped proportionally to a time, with width floored at 1 to avoid dividing by
 * zero. For example, x of 150 on a width of 300 with duration 60000 gives 30000, and drags beyond
 * either edge clamp to 0 or the duration.
 */
private fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.scrubTime(duration: Long, x: Float): Long =
    (x / size.width.coerceAtLeast(1) * duration).toLong().coerceIn(0, duration)
