package dev.ixsavan.yenerys

/**
 * Orders places by name alone, so places with equal names compare as 0.
 * Natural ordering of names; for strings this is case-sensitive, not locale-aware.
 */
class PlaceNameComparator<T : Place> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(o1.name, o2.name)
}
