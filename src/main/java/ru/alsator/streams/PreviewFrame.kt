/*
 * Immutable value pairing a millisecond time span with a URI and a rectangle.
 */
package ru.alsator.streams

data class PreviewFrame(
    val startMs: Long,
    val endMs: Long,
    val uri: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)
