/*
 * Sorts live items first: arguments are swapped, so true precedes false.
 */
package ru.alsator.streams

import kotlin.comparisons.compareValues

internal class LiveFirstComparator : Comparator<StreamItem> {
    override fun compare(left: StreamItem, right: StreamItem): Int =
        compareValues(right.live, left.live)
}
