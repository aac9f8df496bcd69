/*
 * Draws the play/pause icon and animates between the two glyphs whenever the shared playRequested
 * state flips.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayPauseContent(
    private val playRequested: MutableState<Boolean>,
    private val scale: Float,
) {
    
    @Composable
    fun Content() {
        // The new icon fades in over 150 ms while growing from 75% size, and the old one fades out
        // over 100 ms while shrinking to 75%, so the outgoing glyph clears first.
        AnimatedContent(
            targetState = playRequested.value,
            transitionSpec = {
                (fadeIn(animationSpec = tween(150), initialAlpha = 0f) + scaleIn(initialScale = 0.75f)) togetherWith
                    (fadeOut(animationSpec = tween(100), targetAlpha = 0f) + scaleOut(targetScale = 0.75f))
            },
            label = "playPause",
        ) {
            // it is the animated target state: true shows pause and false shows play, at 27 times
            // scale.
            PlayerIcon(
                if (it) R.drawable.ic_fa_pause else R.drawable.ic_fa_play,
                if (it) "Пауза" else "Воспроизвести",
                scale * 27f,
            )
        }
    }
}
