/*
 * One timed text cue, with its start and end given in milliseconds.
 */
package ru.alsator.streams

data class VttEntry(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
