/*
 * Renders an attach button that, through the supplied perform wrapper, passes the chosen route and
 * current from/to values to onAttach, then closes the shared dialog.
 */
package dev.ixsavan.yenerys

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RouteAttachButton(
    source: Route?,
    perform: (action: () -> Unit) -> Unit,
    onAttach: (source: Route, from: Int, to: Int) -> Unit,
    from: MutableIntState,
    to: MutableIntState,
    sharedDialog: MutableState<Boolean>
) {
    // Enabled only with a route and to strictly above from: from 2, to 3 enables; 3 and 3 does
    // not.
    TextButton(
        onClick = {
            source?.also { s ->
                perform {
                    onAttach(s, from.intValue, to.intValue)
                    // The dialog closes only after onAttach returns, inside the same perform call.
                    sharedDialog.value = false
                }
            }
        },
        enabled = source != null && to.intValue > from.intValue
    ) { Text(text = stringResource(R.string.attach)) }
}
