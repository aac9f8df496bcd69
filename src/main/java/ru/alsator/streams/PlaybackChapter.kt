/*
 * Chapter marker: a start offset in milliseconds and its title.
 */
package ru.alsator.streams

data class PlaybackChapter(val startMs: Long, val title: String)
