/*
 * Shows a floating preview card for a playback position. It finds the storyboard frame that covers
 * the position and loads that frame's sprite region through Coil. The card shows the region above
 * the current chapter title and the formatted time. The frame lookup runs on every recomposition.
 * A LaunchedEffect keyed on the sprite URI and token collects the newest frame and writes the
 * decoded bitmap into remembered state.
 */
package ru.alsator.streams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull

@Composable
fun ChapterPreview(
    positionMs: Long,
    chapters: List<PlaybackChapter>,
    frames: List<PreviewFrame>,
    baseUrl: String,
    token: String?,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
) {
    // Кадр покрывает [startMs, endMs); последний кадр также включает
    // свой endMs, чтобы в самом конце таймлайна оставалось превью.
    val current = frames.getOrNull(
        frames.binarySearch {
            // The comparator assumes frames are sorted by startMs and do not overlap: 1 searches
            // left, -1 searches right. With frames [0,5000) and [5000,10000), position 5000
            // matches the second frame. Position 10000 matches nothing, so the negative index
            // makes getOrNull return null and the fallback picks the last frame.
            when {
                positionMs < it.startMs -> 1
                positionMs >= it.endMs -> -1
                else -> 0
            }
        },
    ) ?: frames.lastOrNull().takeIf { positionMs == it?.endMs }
    val context = LocalContext.current
    // Frames that share one sprite URI but differ in region do not restart the effect. They only
    // update this state, and the running snapshotFlow emits them.
    val currentFrame by rememberUpdatedState(current)
    val currentUri = current?.uri
    // Keyed on the URI, so a new sprite sheet resets the bitmap to null and shows the spinner.
    // Within the same sheet, the previous region stays visible until the next one decodes.
    val bitmap = remember(currentUri) { mutableStateOf<Bitmap?>(null) }
    // A change of URI or token cancels the running collection and any load in flight.
    LaunchedEffect(currentUri, token) {
        // A successful result whose drawable is not a BitmapDrawable clears the bitmap. An
        // ErrorResult leaves the last bitmap in place.
        snapshotFlow { currentFrame }
            .filterNotNull()
            // При быстром перемещении промежуточные кадры пропускаются.
            .conflate()
            .collect { frame ->
                when (val result = imageLoader.execute(spriteRequest(context, frame, baseUrl, token))) {
                    is SuccessResult -> bitmap.value = result.drawable.let { drawable ->
                        (drawable as? BitmapDrawable)?.bitmap
                    }
                    is ErrorResult -> Unit
                }
            }
    }
    Column(
        modifier = modifier
            .widthIn(max = 190.dp)
            .background(Color.Black.copy(0.85f), RoundedCornerShape(10.dp))
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (current != null) {
            // The width is fixed and the height follows the frame's ratio. For example, a 160×90
            // frame gives a box of 150 × about 84 dp.
            Box(
                modifier = Modifier
                    .width(150.dp)
                    .aspectRatio(current.width.toFloat() / current.height.toFloat())
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black)
                    .border(1.dp, Color.White.copy(0.4f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                val loaded = bitmap.value
                if (loaded != null) {
                    Image(
                        bitmap = loaded.asImageBitmap(),
                        contentDescription = "Превью выбранного момента",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    LoadingSpinner(18.dp, Color.White)
                }
            }
        }
        // Assumes chapters are sorted by startMs. Before the first chapter starts, nothing matches
        // and the title line is left out.
        val chapter = chapters.lastOrNull { it.startMs <= positionMs }
        if (chapter != null) {
            Text(
                text = chapter.title,
                color = Color.White,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Text(
            text = positionMs.formatPlaybackTime(),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
/**
 * The memory key includes the region and a hash of the token, so each region of a sheet is cached
 * separately. The disk key uses only the URI and the token hash, so one downloaded sheet serves
 * all of its regions. SpriteRegionDecoder receives the frame for decoding.
 */
internal fun spriteRequest(
    context: Context,
    frame: PreviewFrame,
    baseUrl: String,
    token: String?,
): ImageRequest = ImageRequest.Builder(context)
    .data(frame.uri)
    .apply {
        // The bearer token is attached only when it is non-blank and the frame's host equals the
        // host of baseUrl. Frames on any other host are requested without it.
        if (!token.isNullOrBlank() && Uri.parse(frame.uri).host == Uri.parse(baseUrl).host) {
            addHeader("Authorization", "Bearer $token")
        }
    }
    .memoryCacheKey("preview:${frame.uri}:${frame.x}:${frame.y}:${frame.width}:${frame.height}:${token?.hashCode()}")
    .diskCacheKey("storyboard:${frame.uri}:${token?.hashCode()}")
    .decoderFactory(SpriteRegionDecoder.Factory(frame))
    // Запросить программный bitmap вместо аппаратного.
    .allowHardware(false)
    .build()
