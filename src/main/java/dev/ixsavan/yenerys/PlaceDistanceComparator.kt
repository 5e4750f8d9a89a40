/*
 * Orders places nearest first by distance from the given fix; each compared place must have a
 * non-null fix.
 */
package dev.ixsavan.yenerys

internal class PlaceDistanceComparator(private val fix: Fix) : Comparator<Place> {
    override fun compare(a: Place, b: Place): Int = compareValues(Geometry.distance(fix, a.fix!!), Geometry.distance(fix, b.fix!!))
}
