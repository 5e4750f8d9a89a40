/*
 * Shows a candidate route's name as text, prefixed with "Selected: " when its id equals the shared
 * selected id.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CandidateLabel(candidate: Route, sourceId: MutableState<String>) {
    Text(
        (if (sourceId.value == candidate.id) {
            "Selected: "
        } else {
            ""
        }) + candidate.name
    )
}
