@file:JvmName("WatchHistoryKt")

package ru.alsator.streams

import java.time.Instant

/**
 * Null or unparseable input gives 0, so such a server position never replaces a cached one with a
 * non-negative time.
 */
fun parseWatchTimestamp(value: String?): Long = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
