/*
 * Draws tinted drawables with Compose: a fixed-size decorative icon, and a loading spinner that
 * turns a circle-notch drawable once every 850 ms. The spinner's turn comes from an infinite
 * transition that feeds a rotation angle into the image's graphics layer.
 */
package ru.alsator.streams

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The image has no content description, so accessibility services skip it. The tint recolors the
 * drawable, which defaults to white at 12.dp.
 */
@Composable
fun SmallFaIcon(id: Int, tint: Color = Color.White, size: Dp = 12.dp) {
    Image(
        painter = painterResource(id),
        contentDescription = null,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(tint)
    )
}

@Composable
fun LoadingSpinner(size: Dp, color: Color = primary) {
    val transition = rememberInfiniteTransition(label = "fa-spinner")
    // Linear easing with Restart sweeps from 0 to 360 degrees in 850 ms and then jumps back to 0.
    // The jump looks seamless because 360 and 0 are the same angle.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )
    // Rotation is applied inside graphicsLayer, so each frame changes only the drawing transform,
    // not the layout.
    Image(
        painter = painterResource(R.drawable.ic_fa_circle_notch),
        contentDescription = "Загрузка",
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
        colorFilter = ColorFilter.tint(color)
    )
}
