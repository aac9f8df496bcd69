/*
 * Draws one stream as a card: a 16:9 poster loaded through Coil, status badges and chips over it,
 * an optional watch-progress bar, then the title with an optional author avatar and a footer with
 * the date and a chapters badge. Everything shown comes from the StreamItem and from a
 * WatchHistory lookup. The only state the card keeps is the remembered ImageRequest. Taps reach
 * onClick only for started streams. Started streams without access get a dark mask with a lock,
 * drawn last so it covers the whole card.
 */
package ru.alsator.streams

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * baseUrl and token feed the poster request only; the avatar loads from authorAvatarUrl as given.
 * Both images share the caller's imageLoader.
 */
@Composable
fun StreamCard(
    stream: StreamItem,
    baseUrl: String,
    token: String?,
    imageLoader: ImageLoader,
    showAvatar: Boolean,
    onClick: () -> Unit,
) {
    // This is read outside remember because CompositionLocals can only be read in composable
    // scope. The remember block then captures it, although context is not one of its keys.
    val context = LocalContext.current
    /*
     * Параметр `t` из цифр posterUpdatedAt меняет URL обложки при её
     * обновлении, чтобы кэш Coil не отдавал старую картинку.
     */
    val request = remember(stream.id, baseUrl, token, stream.posterUpdatedAt) {
        // Worked example: posterUpdatedAt "170.5" is cut to "170" at the first dot, keeps only
        // digits, and becomes "?t=170". A null value gives no query at all.
        val tSuffix = stream.posterUpdatedAt
            ?.substringBefore('.')
            ?.filter { it.isDigit() }
            ?.let { "?t=$it" } ?: ""
        // trimEnd removes every trailing slash from baseUrl, so a base ending in "/" still yields
        // a single slash before "api". The headers returned by authHeaders(token) are added pair
        // by pair to the request.
        ImageRequest.Builder(context)
            .data("${baseUrl.trimEnd('/')}/api/stream/${stream.id}/poster/640$tSuffix")
            .apply { authHeaders(token).forEach { (k, v) -> addHeader(k, v) } }
            // ENABLED on both layers means a card scrolled off-screen and
            // then back on can render from the in-process bitmap cache
            // instead of decoding the image again from the disk cache.
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
    }
    // The same shape is used for both the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here. The clip comes before the background and click ripple so
    // neither spills past the corners. For announcements, enabled = false turns off the click
    // entirely.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(panel)
            .clickable(enabled = stream.started, onClick = onClick)
            .border(1.dp, if (stream.live) danger.copy(alpha = 0.5f) else border, shape),
    ) {
        Column {
            // The dark fill shows while the poster loads or if it fails. aspectRatio fixes the
            // height from the width, so the card does not jump when the image arrives.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color(0xFF292A30)),
            ) {
                // Crop fills the 16:9 box even when the poster has a different ratio, trimming the
                // overflow.
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Top-left badges: «АНОНС» для ещё не начавшихся потоков,
                // красный «В эфире» для идущих в прямом эфире.
                if (!stream.started) {
                    // Both badges sit at TopStart. This one needs !started and the live badge
                    // needs started, so the two can never overlap.
                    Text(
                        text = "АНОНС",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .background(primary, RoundedCornerShape(4.dp))
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Requiring started as well as live means an announcement that is already flagged
                // live still shows only "АНОНС".
                if (stream.live && stream.started) {
                    Text(
                        text = "● В ЭФИРЕ",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .background(danger, RoundedCornerShape(4.dp))
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Bottom-left overlay — только пока поток идёт: текущие зрители
                // и накопленные просмотры. Для анонсов показываем время
                // начала в нижнем правом углу (см. ниже).
                if (stream.started && (stream.viewers > 0 || stream.views > 0)) {
                    // Once shown, both counters appear even if one of them is zero. With 0 viewers
                    // and 12 views the row reads "0" and "12".
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(4.dp)
                            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SmallFaIcon(R.drawable.ic_fa_user)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            stream.viewers.toString(),
                            color = Color.White, fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(10.dp))
                        SmallFaIcon(R.drawable.ic_fa_eye)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            stream.views.toString(),
                            color = Color.White, fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                // Чип в нижнем правом углу обложки: для начавшихся потоков —
                // длительность с иконкой часов, для анонсов — время начала
                // (HH:mm) с иконкой календаря. Для анонсов TimestampPopup
                // получает исходный scheduledAt.
                val chipLabel = when {
                    // A started stream with durationSeconds of 0 falls through to else, so the
                    // chip is hidden rather than showing a zero duration.
                    stream.started && stream.durationSeconds > 0 ->
                        formatSeconds(stream.durationSeconds)
                    // If scheduledAt is null, or formatCalendarTimestamp returns null, the label
                    // becomes "", which also hides the chip.
                    !stream.started -> stream.scheduledAt?.let {
                        formatCalendarTimestamp(it, "HH:mm", LocalPhoneTimeZone.current)
                    } ?: ""
                    else -> ""
                }
                // The popup gets null for started streams because the chip then shows a duration,
                // not a moment in time.
                if (chipLabel.isNotBlank()) {
                    TimestampPopup(
                        value = if (stream.started)
                            null else stream.scheduledAt,
                        modifier = Modifier.align(Alignment.BottomEnd),
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(4.dp)
                                .background(
                                    Color.Black.copy(alpha = 0.8f),
                                    RoundedCornerShape(4.dp),
                                )
                                .padding(horizontal = 5.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon uses the same started check as chipLabel, so the clock
                            // always goes with a duration and the calendar with a start time.
                            SmallFaIcon(
                                if (stream.started) R.drawable.ic_fa_clock
                                else R.drawable.ic_fa_calendar,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                chipLabel,
                                color = Color.White, fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }
            // Poster-bottom watch-progress bar. Only for started, non-live
            // streams where watch-history has a saved position.
            val pos = WatchHistory.latest(
                token,
                stream.id,
                stream.watchTimeSeconds,
                stream.watchUpdatedAt,
            )
            // Live streams are excluded because their duration has no fixed end to measure
            // progress against.
            if (stream.started && !stream.live && pos != null) {
                val total = stream.durationSeconds
                // Both checks guard the division. total > 0 avoids dividing by zero, and a zero
                // position would draw an empty bar.
                if (pos.seconds > 0L && total > 0) {
                    // Example: 1800 s watched of 3600 gives 0.5. A saved position past the end,
                    // such as 4000 of 3600, is clamped to 1.0.
                    val ratio =
                        (pos.seconds.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color.White.copy(alpha = 0.15f))
                            // Описание для screen reader-а: доля просмотра.
                            .semantics {
                                // The percentage is truncated, not rounded: 3500 of 3600 gives
                                // 0.972, which is announced as 97%.
                                contentDescription = "Просмотрено ${(ratio * 100).toInt()}%"
                            },
                    ) {
                        // Above 0.95 the fill snaps to full width, so the 3500/3600 case above
                        // draws a complete bar.
                        Box(
                            Modifier
                                .fillMaxWidth(if (ratio > 0.95f) 1f else ratio)
                                .fillMaxHeight()
                                .background(primary),
                        )
                    }
                }
            }
            // This text area is part of the Column, so the lock mask sized by the outer Box covers
            // it too.
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all the width the avatar does not take, so a long
                    // title wraps to two lines and ends in an ellipsis instead of pushing the
                    // avatar out.
                    Text(
                        text = stream.title,
                        fontSize = 16.sp,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (showAvatar) {
                        // The grey background behind the image shows while it loads or if it
                        // fails. That is the same grey as the placeholder circle below, so both
                        // cases look alike.
                        if (stream.authorAvatarUrl != null) {
                            AsyncImage(
                                model = stream.authorAvatarUrl,
                                contentDescription = stream.author,
                                imageLoader = imageLoader,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF55565C)),
                            )
                        } else {
                            // The placeholder keeps the same 32 dp circle as the avatar, so the
                            // title width does not change between streams with and without an
                            // avatar.
                            Box(
                                Modifier.size(32.dp).clip(CircleShape)
                                    .background(Color(0xFF55565C)),
                                contentAlignment = Alignment.Center,
                            ) {
                                SmallFaIcon(R.drawable.ic_fa_user, tint = Color.White)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // SpaceBetween puts the date badge at the left and the chapters badge at the
                // right. When only one is present, it sits at the left.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    stream.date?.let { date ->
                        // Короткая дата в бейдже; TimestampPopup получает
                        // исходную строку даты.
                        val shortDate =
                            formatCalendarTimestamp(date, "dd.MM.yyyy", LocalPhoneTimeZone.current) ?: "—"
                        // This popup is not given a modifier, so it is placed only by the
                        // surrounding Row.
                        TimestampPopup(date) {
                            Row(
                                modifier = Modifier
                                    .background(ink, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SmallFaIcon(R.drawable.ic_fa_calendar)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    shortDate,
                                    color = Color.White, fontSize = 10.sp,
                                )
                            }
                        }
                    }
                    // The badge is shown only when hasChapters is true; nothing in this code
                    // counts the chapters.
                    if (stream.hasChapters) {
                        Row(
                            modifier = Modifier
                                .background(ink, RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SmallFaIcon(R.drawable.ic_fa_check, tint = Color(0xFF198754))
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "Таймкоды", color = Color(0xFF198754),
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
        // Нет доступа: поверх всей карты чёрная маска с замком по центру.
        if (stream.started && !stream.access) {
            // This Box and the Image are the last children of the outer Box, so they draw above
            // the poster and the text. fillMaxSize takes the size the Column gave the card.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.75f)),
            )
            // The lock carries its own contentDescription, so a screen reader can announce the
            // restriction even though the mask itself is silent.
            Image(
                painter = painterResource(R.drawable.ic_stream_lock),
                contentDescription = "Доступ ограничен",
                modifier = Modifier.size(50.dp).align(Alignment.Center),
            )
        }
    }
}
