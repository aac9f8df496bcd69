package ru.alsator.streams

/**
 * The system property streams.server points the app at another server (the stand-in in stubs/).
 * Trailing slashes are stripped so paths appended with "/" never double the slash.
 */
val server = (System.getProperty("streams.server") ?: "https://media-host.example").trimEnd('/')
const val STREAMS_PAGE_SIZE = 12
