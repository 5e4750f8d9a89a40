/*
 * Shows one route with its landmark count and review status, plus an action that selects it and
 * switches to the Route page.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.RouteRow(route: Route, selected: MutableState<String?>, page: MutableState<String>) {
    // Unavailable is checked before ready, so an unavailable route never shows as Reviewed.
    Title(route.name); Text("${route.landmarks.size} landmarks · ${if (route.unavailable) "Unavailable" else if (route.ready) "Reviewed" else "Draft: needs review"}"); Action("Open ${route.name}") { selected.value = route.id; page.value = "Route" }
}
