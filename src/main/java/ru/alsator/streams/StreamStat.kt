/*
 * Immutable value pairing a timestamp string with duration and viewers.
 */
package ru.alsator.streams

data class StreamStat(
    val timestamp: String,
    val duration: Int,
    val viewers: Int
)
