package ru.alsator.streams

/**
 * The system property streams.server points the app at another server (the stand-in in stubs/).
 * Trailing slashes are stripped so paths appended with "/" never double the slash.
 */
val Server = (System.getProperty("streams.server") ?: "https://media-host.example").trimEnd('/')
val server @JvmName("server") get() = Server
const val STREAMS_PAGE_SIZE = 12
