/*
 * Enumerates four tabs, HOME through PROFILE; each ordinal follows declaration order.
 */
package ru.alsator.streams

enum class AppTab {
    HOME,
    SEARCH,
    CHAT,
    PROFILE
}
