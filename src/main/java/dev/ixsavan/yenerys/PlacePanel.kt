/*
 * Renders one place's details and actions inside a column: editing, opening its coordinates in a
 * map app, binding or clearing an NFC marker, jumping to linked routes, and deleting. Binding and
 * deletion are not run at once; they go through confirmAction, which holds a prompt and the
 * callback to run once confirmed. The edit, selected and page states are written directly, and
 * other screens react to those changes.
 */
package dev.ixsavan.yenerys

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.PlacePanel(
    p: Place,
    activity: MainActivity,
    archive: State<Archive>,
    repo: Repository,
    engine: Coordinator,
    edit: MutableState<Place?>,
    error: MutableState<String?>,
    confirmAction: MutableState<Pair<String, () -> Unit>?>,
    selected: MutableState<String?>,
    page: MutableState<String>,
) {
    Title(p.name)
    Text("${p.category} · ${if (p.fix == null) "Unpositioned" else "Positioned estimate"}")
    Text(p.hint)
    Action("Edit ${p.name}") { edit.value = p }
    if (p.fix != null) Action("Open ${p.name} in a map app") {
        activity.open(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${p.fix.lat},${p.fix.lon}?q=${p.fix.lat},${p.fix.lon}")))
    }
    Action("Bind NFC marker to ${p.name}") {
        confirmAction.value = Pair(
            "Bind only a tag installed at ${p.name} with permission. Tag identity does not establish current position if the tag is moved.",
            {
                activity.scanMarker { id ->
                    perform(error) {
                        // Rejects a tag already bound to a different place, but rebinding the same
                        // tag to this place passes because this place's own id is excluded from
                        // the check.
                        require(archive.value.places.none { it.marker == id && it.id != p.id }) {
                            "This tag is already assigned to another place."
                        }
                        repo.place(p.copy(marker = id))
                        engine.say("Marker associated with ${p.name}.")
                    }
                }
            },
        )
    }
    if (p.marker.isNotBlank()) Action("Remove NFC association") {
        repo.place(p.copy(marker = ""))
    }
    // Lists only top-level routes (no parent) that have at least one landmark pointing at this
    // place.
    val linked = archive.value.routes.filter { route ->
        route.parent == null && route.landmarks.any { it.placeId == p.id }
    }
    linked.forEach { linkedRoute ->
        Action("Route: ${linkedRoute.name}") {
            selected.value = linkedRoute.id
            page.value = "Route"
        }
    }
    Action("Delete ${p.name}") {
        confirmAction.value = Pair(
            "Delete ${p.name}? Routes using this place must be edited first.",
            {
                perform(error) { repo.removePlace(p.id) }
            },
        )
    }
}
