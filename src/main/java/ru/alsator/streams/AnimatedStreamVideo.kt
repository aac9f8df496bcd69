/*
 * Draws a stream's video box whose width, offset and corner radius all follow one progress value,
 * where 0 is the expanded player and 1 is the 216dp card near the bottom-right. That value comes
 * from a spring Animatable, from a drag override fed by the StreamPlayerContent callbacks, or is
 * pinned to 0 when slideProgress is given, which then only slides the box sideways. On drag
 * release the Animatable is snapped to the drag's last value before the override is cleared, so
 * the spring resumes from there. A remembered poster request with auth headers and a chapter list
 * are passed into the player content.
 */
package ru.alsator.streams

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.launch

// Video surface that moves between the expanded player and a small 16:9 card. The width is animated and the
// aspect ratio gives the height.
@Composable
fun AnimatedStreamVideo(
    stream: StreamItem,
    player: Player,
    baseUrl: String,
    authToken: String?,
    imageLoader: ImageLoader,
    expanded: Boolean,
    fullscreen: Boolean = false,
    reservedHeight: Dp = 92.dp,
    slideProgress: State<Float>? = null,
    onPlayerViewChanged: (PlayerView?) -> Unit,
    maxWidth: Dp,
    maxHeight: Dp,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onGestureCollapse: () -> Unit = onCollapse,
    onDismiss: () -> Unit,
    onToggleFullscreen: () -> Unit,
) {
    // One Animatable drives the expand/collapse transition; while a drag is in progress its value is
    // overridden by the drag progress.
    val progress = remember(stream.id) { Animatable(if (expanded) 0f else 1f) }
    // Null means no drag; any non-null value replaces progress.value. Both are keyed on stream.id,
    // so a new stream starts fresh.
    val drag = remember(stream.id) { mutableStateOf<Float?>(null) }
    val scope = rememberCoroutineScope()
    // Used as a LaunchedEffect key, so starting a drag relaunches the effect and cancels a running
    // spring.
    val gesture = drag.value != null

    // Springs to the resting position whenever no drag is in progress.
    LaunchedEffect(expanded, gesture) {
        if (!gesture) {
            progress.animateTo(
                targetValue = if (expanded) 0f else 1f,
                animationSpec = spring(
                    dampingRatio = 0.9f,
                    stiffness = 450f,
                ),
            )
        }
    }

    val videoAspect = 16f / 9f
    // Fits 16:9 into the bounds: 400x800 gives width min(400, 1422) = 400, height 225; 800x360
    // gives min(800, 640) = 640, height 360.
    val targetWidth = minOf(maxWidth, maxHeight * 16f / 9f)
    val targetHeight = targetWidth * 9f / 16f

    // Card height is 216 * 9/16 = 121.5dp, so with maxHeight 800 and reservedHeight 92 the card's
    // top rests at 586.5dp.
    val scrollFreeSpace = (maxHeight - 216.dp * 9f / 16f - reservedHeight)
        .coerceAtLeast(0.dp)
    // In portrait the expanded player is pinned to the top; otherwise it is centered vertically.
    val expandedTop = if (maxHeight > maxWidth) 0.dp else (maxHeight - targetHeight) / 2
    val travel = scrollFreeSpace - expandedTop
    // Floored at 1 so the drag math never divides by zero or a negative span.
    val verticalTravel = travel.value.coerceAtLeast(1f)

    val pxPerDp = LocalDensity.current.density
    // With slideProgress present, the geometry stays at the expanded layout regardless of the
    // Animatable.
    val p = (if (slideProgress != null) 0f else (drag.value ?: progress.value))

    // Progress 0 is the expanded player, progress 1 the 216dp card at the right edge.
    val width = (216.dp - targetWidth) * p + targetWidth
    // Linear blend of the centered left edge and the right edge minus a 12dp margin; with maxWidth
    // 400 and targetWidth 400, x runs from 0 to 172.
    val x = (maxWidth - targetWidth) / 2 * (1f - p) + (maxWidth - 216.dp - 12.dp).coerceAtLeast(0.dp) * p
    val y = expandedTop + travel * p
    // No rounded corners or border in fullscreen.
    val radius = if (fullscreen) 0.dp else 6.dp + 8.dp * p

    val context = LocalContext.current
    // The poster update time is appended so a replaced poster is not served from cache.
    val posterRequest = remember(stream.id, baseUrl, authToken, stream.posterUpdatedAt) {
        // Keeps only digits before the first '.', e.g. "17-05.9" becomes "1705"; null leaves the
        // URL without a query.
        val posterVersion = stream.posterUpdatedAt?.substringBefore('.')?.filter(Char::isDigit)
        // trimEnd stops a trailing slash in baseUrl from doubling before /api.
        ImageRequest.Builder(context)
            .data("${baseUrl.trimEnd('/')}/api/stream/${stream.id}/poster/640${posterVersion?.let { "?t=$it" }.orEmpty()}")
            .apply { authHeaders(authToken).forEach { (key, value) -> addHeader(key, value) } }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
    }
    // Shared by clip and border so both use the same radius.
    val shape = RoundedCornerShape(radius)
    val streamChapters = remember(stream.chapters) {
        // Timecodes are parsed to seconds and scaled to milliseconds; recomputed only when the
        // chapter list changes.
        stream.chapters.map { PlaybackChapter(it.time.parseTimecode() * 1_000L, it.title) }
    }

    Box(
        modifier = Modifier
            .offset(x, y)
            .width(width)
            .aspectRatio(videoAspect)
            .graphicsLayer {
                // The state is read inside the graphicsLayer block, so a changing slideProgress
                // redraws the layer without relayout; 1 shifts the box a full width right.
                translationX = maxWidth.toPx() * (slideProgress?.value ?: 0f)
            }
            .zIndex(5f)
            .clip(shape)
            .background(Color.Black)
            .then(
                if (fullscreen) Modifier else Modifier.border(
                    width = 1.dp,
                    color = border,
                    shape = shape,
                ),
            ),
    ) {
        // landscape is derived from the bounds, not from the fullscreen flag.
        StreamPlayerContent(
            mediaId = stream.id,
            player = player,
            live = stream.live,
            durationSeconds = stream.durationSeconds,
            chapters = streamChapters,
            baseUrl = baseUrl,
            token = authToken,
            poster = posterRequest,
            imageLoader = imageLoader,
            expanded = expanded,
            landscape = maxWidth > maxHeight,
            onPlayerViewChanged = onPlayerViewChanged,
            onCollapse = onCollapse,
            onExpand = onExpand,
            onDismiss = onDismiss,
            onToggleFullscreen = onToggleFullscreen,
            dragging = gesture,
            onVideoDragStart = { drag.value = progress.value },
            onVideoDrag = { deltaY ->
                val current = drag.value ?: progress.value
                drag.value = (current + deltaY / pxPerDp / verticalTravel).coerceIn(0f, 1f)
            },
            onVideoDragEnd = { velocity, cancelled ->
                // A cancelled drag keeps the state; otherwise a fast release follows its velocity and a slow one
                // decides by the 0.45 threshold.
                val current = drag.value ?: progress.value
                val collapse = when {
                    // A cancelled drag collapses only if the player was already collapsed, keeping
                    // the current state.
                    cancelled -> !expanded
                    // The 700dp threshold is scaled by density to compare with the pixel velocity;
                    // positive (downward) collapses.
                    velocity > 700f * pxPerDp -> true
                    velocity < -700f * pxPerDp -> false
                    else -> current > 0.45f
                }
                scope.launch {
                    // Snapping before clearing drag avoids a frame where the old progress shows;
                    // clearing drag then relaunches the spring effect from this value.
                    progress.snapTo(current)
                    drag.value = null
                    // Gesture collapses go to onGestureCollapse, which defaults to onCollapse.
                    if (collapse) onGestureCollapse() else onExpand()
                }
            },
        )
    }
}
