package ru.alsator.streams

internal class LiveFirstComparator : Comparator<StreamItem> {
    override fun compare(o1: StreamItem, o2: StreamItem): Int {
        // Arguments are swapped so live streams (true) sort before the rest.
        return compareValues(o2.live, o1.live)
    }
}
