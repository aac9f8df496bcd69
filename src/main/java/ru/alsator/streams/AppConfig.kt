package ru.alsator.streams

/**
 * Trailing slashes are stripped so paths appended with "/" never double the slash.
 */
val Server = "https://media-host.example".trimEnd('/')
const val STREAMS_PAGE_SIZE = 12
