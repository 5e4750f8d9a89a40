/*
 * Saves edits to one landmark of a route: inside perform it checks the typed step count, swaps in
 * an edited copy of the landmark at index, passes the new route to revise, then clears editIndex
 * to end editing.
 */
package dev.ixsavan.yenerys

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RouteEditorApplyStepsButton(
    perform: (action: () -> Unit) -> Unit,
    steps: MutableState<String>,
    revise: (route: Route) -> Unit,
    r: Route,
    index: Int,
    instruction: MutableState<String>,
    lm: Landmark,
    indoor: MutableState<Boolean>,
    editIndex: MutableState<Int?>
) {
    TextButton(
        onClick = {
            perform {
                val count = steps.value.toIntOrNull()
                // Blank text passes and stores null steps; otherwise the text must parse to
                // 0..1,000,000, so "abc" (null, treated as -1) or "-5" fails require with
                // IllegalArgumentException.
                require(steps.value.isBlank() || (0 <= (count ?: -1) && count!! <= 1_000_000)) {
                    "Invalid step count"
                }
                val landmarks = r.landmarks.mapIndexed { i, x ->
                    if (i == index) {
                        // stepSource keeps lm.stepSource only when the text equals lm.steps as a
                        // string (empty when null); any other text becomes "Manual count".
                        x.copy(
                            instruction = instruction.value,
                            steps = steps.value.toIntOrNull(),
                            stepSource = if (steps.value == (lm.steps?.toString() ?: ""))
                                lm.stepSource else "Manual count",
                            indoor = indoor.value
                        )
                    } else {
                        // Every other landmark is kept unchanged and in its original order.
                        x
                    }
                }
                revise(r.copy(landmarks = landmarks))
                editIndex.value = null
            }
        },
    ) { Text(text = stringResource(R.string.save)) }
}
