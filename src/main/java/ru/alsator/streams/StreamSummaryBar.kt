/*
 * Draws a tappable summary card for one stream item, or nothing when it is hidden or absent. The
 * card stacks two rows: a title row, led by a small dot when the item is live, and a details row
 * with the item's date in the phone's time zone and its duration. A tap anywhere on the padded
 * card passes the same item back through onClick.
 */
package ru.alsator.streams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StreamSummaryBar(
    item: StreamItem?,
    visible: Boolean,
    onClick: (StreamItem) -> Unit
) {
    // Returning early emits nothing, so the bar takes no space, and smart-casts item to non-null
    // below.
    if (!visible || item == null) return
    // Shared by clip and border so the fill and the outline have matching corners.
    val shape = RoundedCornerShape(6.dp)
    // Modifier order matters: clip before background rounds the fill, and clickable before padding
    // makes the padding tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(panel)
            .border(1.dp, border, shape)
            .clickable { onClick(item) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (item.live) {
                Box(Modifier.size(7.dp).background(danger, CircleShape))
            }
            Text(
                item.title,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the date the leftover width, pushing the duration to the right
            // edge; a null date shows a dash.
            Text(
                item.date?.let { formatCalendarTimestamp(it, "dd.MM.yyyy HH:mm", LocalPhoneTimeZone.current) } ?: "—",
                Modifier.weight(1f),
                color = muted,
                fontSize = 12.sp
            )
            // Monospace keeps digits equal width.
            Text(
                formatSeconds(item.durationSeconds),
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
