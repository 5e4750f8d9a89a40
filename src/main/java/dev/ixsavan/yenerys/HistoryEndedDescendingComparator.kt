/*
 * Orders histories so the latest ended value comes first, by comparing b before a.
 */
package dev.ixsavan.yenerys

internal class HistoryEndedDescendingComparator : Comparator<History> {
    override fun compare(a: History, b: History): Int = compareValues(b.ended, a.ended)
}
