/*
 * Pairs a playback offset in seconds with its update time.
 */
package ru.alsator.streams

data class WatchPosition(val seconds: Long, val updatedAt: Long)
