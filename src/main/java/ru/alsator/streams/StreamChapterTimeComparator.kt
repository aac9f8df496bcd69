/*
 * Orders stream chapters by their time fields, each parsed as a timecode.
 */
package ru.alsator.streams

class StreamChapterTimeComparator : Comparator<StreamChapter> {
    override fun compare(a: StreamChapter, b: StreamChapter): Int =
        compareValues(a.time.parseTimecode(), b.time.parseTimecode())
}
