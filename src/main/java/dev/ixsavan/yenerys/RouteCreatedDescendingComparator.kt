/*
 * Orders routes so the latest created value comes first, by comparing b before a.
 */
package dev.ixsavan.yenerys

internal class RouteCreatedDescendingComparator : Comparator<Route> {
    override fun compare(a: Route, b: Route): Int = compareValues(b.created, a.created)
}
