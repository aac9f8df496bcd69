/*
 * Holds one chapter entry as a time string and a title, compared by value.
 */
package ru.alsator.streams

data class StreamChapter(
    val time: String,
    val title: String,
)
