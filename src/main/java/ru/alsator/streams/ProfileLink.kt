/*
 * Pairs a display title with the URL of a profile link.
 */
package ru.alsator.streams

data class ProfileLink(
    val title: String,
    val url: String
)
