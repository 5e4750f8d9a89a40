package dev.ixsavan.yenerys

/**
 * Orders places by name alone, so places with equal names compare as 0.
 * Natural ordering of names; for strings this is case-sensitive, not locale-aware.
 */
class PlaceNameComparator : Comparator<Place> {
    override fun compare(o1: Place, o2: Place): Int = compareValues(o1.name, o2.name)
}
