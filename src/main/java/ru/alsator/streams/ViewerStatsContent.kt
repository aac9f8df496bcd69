/*
 * Draws a recording's viewer counts as a line over time, and moves the player to the moment of a
 * tapped sample. ViewerStatsContent reads the shared MutableState list on every recomposition. It
 * shows a placeholder when the list is empty. Otherwise it passes the list to StreamStatsChart,
 * whose tap callback returns only a sample index, which the caller turns into a seek position from
 * that sample's duration. A row under the chart shows the first and last samples through
 * TimestampPopup, with the peak count between them. StreamStatsChart scales every sample against
 * that peak, so the busiest sample touches the top of the canvas.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlin.math.roundToInt

/**
 * Shows viewer statistics for a recording. Reading stats.value here recomposes this content
 * whenever a new list is assigned.
 */
@Composable
fun AnimatedVisibilityScope.ViewerStatsContent(
    player: Player,
    stats: MutableState<List<StreamStat>>,
) {
    Column(Modifier.fillMaxWidth()) {
                // The empty case must come first, because first(), last() and maxOf below throw on
                // an empty list.
                if (stats.value.isEmpty()) {
                    androidx.compose.material3.Text(
                        "Нет данных статистики",
                        Modifier.padding(vertical = 18.dp),
                        color = muted,
                        fontSize = 13.sp,
                    )
                } else {
                    // The tap callback below reads stats.value when the tap happens, not when it
                    // is composed. seekTo takes milliseconds, so a sample whose duration is 95
                    // seeks to 95000.
                    androidx.compose.material3.Text(
                        "Зрители по времени · нажмите на график, чтобы перейти к моменту записи",
                        Modifier.padding(top = 8.dp),
                        color = muted,
                        fontSize = 12.sp,
                    )
                    // A tapped sample seeks to its moment of the recording: its duration in seconds.
                    StreamStatsChart(stats.value) { index ->
                        player.seekTo(stats.value[index].duration * 1000L)
                    }
                    // SpaceBetween places the first sample at the left, the peak in the middle and
                    // the last sample at the right.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The left end pairs the first sample's timestamp with that sample's own
                        // viewer count, so both ends describe the same instant.
                        TimestampPopup(
                            value = stats.value.first().timestamp,
                            content = {
                                androidx.compose.material3.Text(
                                    "${stats.value.first().viewers} зрителей",
                                    color = ink,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    fontSize = 11.sp,
                                )
                            },
                        )
                        // This is the peak viewer count over all samples, not necessarily a value
                        // at either end.
                        androidx.compose.material3.Text(
                            "${stats.value.maxOf { it.viewers }} зрителей",
                            color = muted,
                            fontSize = 11.sp,
                        )
                        TimestampPopup(
                            value = stats.value.last().timestamp,
                            content = {
                                androidx.compose.material3.Text(
                                    "${stats.value.last().viewers} зрителей",
                                    color = ink,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    fontSize = 11.sp,
                                )
                            },
                        )
                    }
                }
    }
}

/**
 * Viewers over time as a line; a tap picks the nearest sample and hands its index on.
 */
@Composable
fun StreamStatsChart(stats: List<StreamStat>, onSelect: (Int) -> Unit) {
    // maxOf throws on an empty list, so callers must pass at least one sample, as
    // ViewerStatsContent does. The floor of 1 keeps the division below defined when every sample
    // has 0 viewers; such a line then lies along the bottom edge, because y = height * (1 - 0 /
    // 1).
    val peak = stats.maxOf { it.viewers }.coerceAtLeast(1)
    Canvas(
        Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp).semantics { contentDescription = "График зрителей" }.pointerInput(stats) {
            detectTapGestures { offset ->
                val step = if (stats.size > 1) size.width / (stats.size - 1f) else 0f
                // With one sample the step is 0, and index 0 is chosen without dividing. coerceIn
                // keeps a rounded index inside 0..lastIndex even for taps at the very edges.
                onSelect(if (step > 0f) (offset.x / step).roundToInt().coerceIn(0, stats.lastIndex) else 0)
            }
        },
    ) {
        val step = if (stats.size > 1) size.width / (stats.size - 1f) else 0f
        val line = Path()
        stats.forEachIndexed { index, stat ->
            val x = index * step
            // Canvas y grows downward, so the value is inverted: the peak sits at y = 0 and 0
            // viewers at the bottom. For example, 50 viewers against a peak of 200 lands three
            // quarters of the way down.
            val y = size.height * (1f - stat.viewers.toFloat() / peak)
            // The first sample starts the path, and each later one draws a segment from the
            // previous point.
            if (index == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        // The stroke width is given in dp and converted to pixels for the current density.
        drawPath(line, primary, style = Stroke(width = 2.dp.toPx()))
    }
}
