/*
 * Pairs a controls state with a release callback supplied by its creator.
 */
package ru.alsator.streams

class VideoViewBinding(
    val controls: VideoControlsState,
    val release: () -> Unit
)
