/*
 * Holds a version string and a changelog that may be null.
 */
package ru.alsator.streams

data class AppVersionInfo(
    val version: String,
    val changelog: String?
)
