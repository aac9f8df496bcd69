package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

/**
 * Shows viewer statistics for a recording. Reading stats.value here recomposes this content
 * whenever a new list is assigned.
 */
@Composable
fun AnimatedVisibilityScope.StreamDetailsAnimatedContent(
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
                    androidx.compose.material3.Text(
                        "Зрители по времени · нажмите на график, чтобы перейти к моменту записи",
                        Modifier.padding(top = 8.dp),
                        color = muted,
                        fontSize = 12.sp,
                    )
                    // The tapped sample index is taken as seconds into the recording, e.g. index
                    // 90 seeks to 90000 ms (1:30).
                    StreamStatsChart(stats.value) { index ->
                        player.seekTo(index * 1000L)
                    }
                    // SpaceBetween places the first sample at the left, the peak in the middle and
                    // the last sample at the right.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TimestampPopup(
                            timestamp = stats.value.first().timestamp,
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
                            timestamp = stats.value.last().timestamp,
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
