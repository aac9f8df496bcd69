/*
 * Draws the stream page's header block from a StreamItem and the player. The title toggles the
 * description, the author's links and donate links open in other apps, chapters seek the player,
 * and a section hosts ViewerStatsContent. Expansion flags and icon rotations come from the caller,
 * which also gets the toggle callbacks, so this code keeps no state of its own.
 */
package ru.alsator.streams

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.ImageLoader
import coil.compose.AsyncImage

/**
 * The stream page's first item: title, author, the author's links and donate links, the chapters
 * (a tap seeks the player) and the viewers chart. It folds away while the keyboard is open or the
 * video is fullscreen, so the comments keep the room.
 */
@Composable
fun StreamInfoContent(
    keyboardVisible: Boolean,
    stream: StreamItem,
    imageLoader: ImageLoader,
    showFullDescription: Boolean,
    fullscreen: Boolean,
    context: Context,
    chaptersExpanded: Boolean,
    chartVisible: Boolean,
    chaptersIconRotation: Float,
    chartIconRotation: Float,
    player: Player,
    stats: MutableState<List<StreamStat>>,
    onToggleDescription: () -> Unit,
    onToggleChapters: () -> Unit,
    onToggleChart: () -> Unit,
) {
    // Nothing is emitted in these cases, so the whole block leaves the layout.
    if (keyboardVisible || fullscreen) return
    // runCatching drops any failure to start the activity, such as no app for the link, so a bad
    // URL does nothing instead of crashing.
    fun open(url: String) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clicking the title toggles the description; while collapsed, the title is cut to two
        // lines.
        Text(
            stream.title,
            Modifier.clickable(onClick = onToggleDescription),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = if (showFullDescription) Int.MAX_VALUE else 2,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AsyncImage(stream.authorAvatarUrl, null, imageLoader, Modifier.size(28.dp).clip(CircleShape))
            Text(stream.author, color = Color.White, fontSize = 14.sp)
            // A live stream shows its current viewer count, and a finished one shows its total
            // views.
            if (stream.live) Text("В эфире · ${stream.viewers.formatCount()}", color = danger, fontSize = 13.sp)
            else Text("${stream.views.formatCount()} просмотров", color = muted, fontSize = 13.sp)
        }
        // The link row is added only when at least one author or donate link exists.
        if (stream.authorLinks.isNotEmpty() || stream.donateLinks.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                stream.authorLinks.forEach { link ->
                    TextButton(onClick = { open(link.url) }) { Text(link.title, color = primary) }
                }
                stream.donateLinks.forEach { link ->
                    TextButton(onClick = { open(link.url) }) {
                        SmallFaIcon(R.drawable.ic_fa_handshake_angle, danger, 14.dp)
                        Text(" ${link.title}", color = danger)
                    }
                }
            }
        }
        // The chapters header and list exist only when the stream has chapters, and the header
        // carries their count.
        if (stream.chapters.isNotEmpty()) {
            ToggleRow("Главы (${stream.chapters.size})", chaptersIconRotation, onToggleChapters)
            AnimatedVisibility(chaptersExpanded) {
                Column {
                    // Each row's parsed timecode is multiplied by 1000L, a Long, before seekTo,
                    // which takes milliseconds: a parsed 90 seeks to 90,000.
                    stream.chapters.forEach { chapter ->
                        Row(
                            Modifier.fillMaxWidth().clickable { player.seekTo(chapter.time.parseTimecode() * 1000L) }.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(chapter.time, color = primary, fontSize = 13.sp)
                            Text(chapter.title, color = Color.White, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        // The viewers chart is offered only for streams that have started; it shares the player
        // and the caller's stats state.
        if (stream.started) {
            ToggleRow("Статистика зрителей", chartIconRotation, onToggleChart)
            AnimatedVisibility(chartVisible) { ViewerStatsContent(player, stats) }
        }
    }
}

/**
 * A full-width clickable header: the title takes the spare width and the chevron turns by
 * iconRotation degrees.
 */
@Composable
private fun ToggleRow(title: String, iconRotation: Float, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Column(Modifier.rotate(iconRotation)) { SmallFaIcon(R.drawable.ic_fa_chevron_down, muted, 12.dp) }
    }
}
