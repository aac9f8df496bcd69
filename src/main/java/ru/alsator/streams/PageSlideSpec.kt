/*
 * Gives any Boolean transition segment the same 320 ms FastOutSlowInEasing tween, whichever states
 * the segment runs between, matching the search slide timing.
 */
package ru.alsator.streams

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

@Composable
internal fun Transition.Segment<Boolean>.pageSlideSpec(): FiniteAnimationSpec<Float> =
    tween(320, easing = FastOutSlowInEasing)
