package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round seek indicator on the side of the seek direction: a pulsing circle, a direction icon and the seek seconds.
@Composable
internal fun SeekFeedback(controls: VideoControlsState, scale: Float) {
    val pulse = remember { Animatable(0f) }
    // Each new seek pulse restarts the circle animation from zero.
    LaunchedEffect(controls.seekPulse) {
        // A pulse of zero or less, as before any seek, draws no ring.
        if (controls.seekPulse <= 0) return@LaunchedEffect
        // A key change cancels the running animation midway, so snapping back to zero makes every
        // pulse start from an empty ring.
        pulse.snapTo(0f)
        pulse.animateTo(1f, tween(400))
    }
    Box(Modifier.fillMaxSize()) {
        // A negative direction puts the indicator on the left, zero or more on the right, over 42%
        // of the width.
        AnimatedVisibility(controls.seeking, Modifier.align(if (controls.seekDirection < 0) Alignment.CenterStart else Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(.42f), enter = fadeIn(tween(80)), exit = fadeOut(tween(200))) {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(Color.Black.copy(.15f)), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // Alpha fades as the ring grows: .18 at start, .09 halfway, 0 at full size.
                    val alpha = (1f - pulse.value) * .18f
                    // The radius ends at the longest side, so the ring outgrows the clipped area;
                    // a 300 by 800 box ends at radius 800.
                    drawCircle(Color.White.copy(alpha), pulse.value * size.maxDimension, Offset(size.width / 2f, size.height / 2f))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PlayerIcon(if (controls.seekDirection < 0) R.drawable.ic_fa_rotate_left else R.drawable.ic_fa_rotate_right, null, 24f * scale)
                    Spacer(Modifier.height(10.dp))
                    Text("${controls.seekSeconds} сек", color = Color.White, fontSize = 13.sp * scale, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
