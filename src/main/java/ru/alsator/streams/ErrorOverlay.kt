/*
 * Draws a dark rounded panel with a message above a tappable label, and tapping the label restarts
 * the given Media3 player and shows the controls through the shared VideoControlsState.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

@Composable
internal fun AnimatedVisibilityScope.ErrorOverlay(
    player: Player,
    controls: VideoControlsState,
    purple: Color,
) {
    // The 80% alpha black sits behind a 12 dp rounded shape, and the inner padding keeps the text
    // clear of the rounded corners.
    Column(
        modifier = Modifier
            .background(Color.Black.copy(alpha = .8f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(text = "Не удалось загрузить видео", color = Color.White, fontSize = 13.sp)
        Text(
            text = "Повторить",
            color = purple,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clickable {
                    // A Media3 player that stopped on an error stays idle until prepare is called
                    // again, so prepare must come before play.
                    player.prepare()
                    player.play()
                    // Makes the controls visible again after the retry.
                    controls.show()
                }
                .padding(10.dp),
        )
    }
}
