/*
 * Private helper returning the logical inverse of a Boolean flag.
 */
package ru.alsator.streams

private fun negateFlag(
    value: Boolean,
): Boolean = !value
