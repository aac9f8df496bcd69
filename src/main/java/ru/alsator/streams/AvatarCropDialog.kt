/*
 * Shows a dialog where the user pans and zooms a square crop window over the draft's bitmap, then
 * saves that square. Zoom and a crop centre, in bitmap pixels, are the shared state; each
 * recomposition derives the crop square from them, and the canvas draws exactly that square.
 * Pinch, drag and the slider only change the state. Saving copies the draft's upload JSON through
 * a string round trip, so the draft's object is not changed. It then writes the square under
 * "metadata"/"crop" (getJSONObject throws if "metadata" is absent) and passes the JSON and a
 * bitmap cut to the same square to onApply.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
fun AvatarCropDialog(
    draft: AvatarDraft,
    onDismiss: () -> Unit,
    onApply: (JSONObject, Bitmap) -> Unit,
) {
    val bitmap = draft.bitmap
    // Converting once per bitmap keeps recompositions from wrapping the bitmap again.
    val bitmapImage = remember(bitmap) { bitmap.asImageBitmap() }
    // Keyed on draft, so a different draft restarts at zoom 1 with the centre on the bitmap's
    // middle.
    var zoom by remember(draft) { mutableFloatStateOf(1f) }
    var center by remember(draft) {
        mutableStateOf(Offset(bitmap.width / 2f, bitmap.height / 2f))
    }
    val shortSide = minOf(bitmap.width, bitmap.height)
    // Zoom shrinks the square from the short side: a 1000x800 bitmap at zoom 2 gives 400, at zoom
    // 1 gives 800.
    val cropSize = (shortSide / zoom).roundToInt().coerceIn(1, shortSide)
    val cropHalf = cropSize / 2f
    // Clamping the corner, not the centre, keeps the square inside the bitmap even after the
    // slider grows it near an edge. For example, a 400 square centred at (500,400) gives left 300
    // and top 200.
    val cropLeft = (center.x - cropHalf).roundToInt().coerceIn(0, bitmap.width - cropSize)
    val cropTop = (center.y - cropHalf).roundToInt().coerceIn(0, bitmap.height - cropSize)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Обрезка аватарки")
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .pointerInput(draft) {
                            // Reads of zoom and center go through state delegates, so each event
                            // sees current values. Keying pointerInput on draft restarts detection
                            // for a new draft.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                                // The size uses the zoom just updated, so pan scaling and clamping
                                // match the square that will be drawn.
                                val freshShortSide = minOf(bitmap.width, bitmap.height)
                                val freshSize = freshShortSide / zoom
                                val half = freshSize / 2f
                                // Pan is in view pixels; scale it to bitmap pixels of the visible crop.
                                val movedX = (center.x - pan.x * freshSize / size.width)
                                    .coerceIn(half, bitmap.width - half)
                                // Subtracting the pan moves the crop opposite to the finger, so
                                // the image appears to follow the drag. Clamping by half keeps the
                                // centre far enough from the edges that the square fits.
                                val movedY = (center.y - pan.y * freshSize / size.height)
                                    .coerceIn(half, bitmap.height - half)
                                center = Offset(movedX, movedY)
                            }
                        },
                ) {
                    // The crop square is stretched over the whole square canvas, so the preview
                    // shows exactly what will be saved.
                    drawImage(
                        image = bitmapImage,
                        srcOffset = IntOffset(cropLeft, cropTop),
                        srcSize = IntSize(cropSize, cropSize),
                        dstOffset = IntOffset.Zero,
                        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                    )
                    // Inset by the stroke width so the guide circle's outline is not clipped at
                    // the canvas edge.
                    drawCircle(
                        color = Color.White.copy(alpha = 0.8f),
                        radius = size.minDimension / 2f - 2.dp.toPx(),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
                Text("Перемещайте изображение и меняйте масштаб")
                // The range matches the gesture clamp of 1 to 5. The centre is only clamped when
                // the square is derived.
                Slider(value = zoom, onValueChange = { zoom = it }, valueRange = 1f..5f)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val upload = JSONObject(draft.upload.toString())
                upload.getJSONObject("metadata").put(
                    "crop",
                    JSONObject()
                        .put("left", cropLeft)
                        .put("top", cropTop)
                        .put("width", cropSize)
                        .put("height", cropSize),
                )
                val cropped = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropSize, cropSize)
                onApply(upload, cropped)
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
