package ru.alsator.streams

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Same 320 ms FastOutSlowIn timing as the search slide, so the two page transitions match.
 */
private object PageSlideSpec {
    @Composable
    operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> =

        tween(320, easing = FastOutSlowInEasing)
}
