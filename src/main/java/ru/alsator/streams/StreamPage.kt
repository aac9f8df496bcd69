/*
 * Pairs a list of StreamItem rows with a separately supplied total count.
 */
package ru.alsator.streams

data class StreamPage(
    val rows: List<StreamItem>,
    val total: Int
)
