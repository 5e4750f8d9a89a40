package dev.ixsavan.yenerys

private class PlaceNameComparator : Comparator<Place> {
    /**
     * Natural ordering of names; for strings this is case-sensitive, not locale-aware.
     */
    override fun compare(a: Place, b: Place): Int = compareValues(a.name, b.name)
}
