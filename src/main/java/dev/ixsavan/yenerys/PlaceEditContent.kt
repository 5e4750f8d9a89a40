/*
 * Shows one saved place with its distance and bearing from the current fix, plus an action to edit
 * it.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.PlaceRow(place: Place, engine: Coordinator, fix: Fix, edit: MutableState<Place?>) {
    // The edit action only stores this place in the shared edit state, and place.fix must be
    // non-null or the distance call throws.
    Title(place.name); Text("Approximately ${engine.formatDistance(Geometry.distance(fix, place.fix!!))}, bearing ${Geometry.bearing(fix, place.fix)} degrees from geographic north. ${place.hint}"); Action("Edit ${place.name}") { edit.value = place }
}
