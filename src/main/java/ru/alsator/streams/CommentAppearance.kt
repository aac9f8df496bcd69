package ru.alsator.streams

import androidx.compose.ui.graphics.Color

/**
 * The border defaults to transparent, so only the background shows unless one is given.
 */
data class CommentAppearance(
    val background: Color,
    val border: Color = Color.Transparent,
)
