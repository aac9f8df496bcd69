/*
 * Declares only an empty class with no members or behavior.
 */
package ru.alsator.streams

class StreamPlayerBackports
