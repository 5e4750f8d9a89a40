/*
 * Renders the dialog's Save button. Clicking it copies the edited fields into the initial Place
 * and passes that Place to save, along with the instruction text, the parsed step count and the
 * indoor flag. The button is disabled while the input is invalid or a voice note is recording.
 */
package dev.ixsavan.yenerys

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PlaceDialogConfirmButton(
    save: (Place, String?, Int?, Boolean) -> Unit,
    name: MutableState<String>,
    hint: MutableState<String>,
    category: MutableState<String>,
    aliases: MutableState<String>,
    building: MutableState<String>,
    floor: MutableState<String>,
    favorite: MutableState<Boolean>,
    review: MutableState<String>,
    voiceData: MutableState<String?>,
    initial: Place,
    instruction: MutableState<String>,
    steps: MutableState<String>,
    indoor: MutableState<Boolean>,
    valid: Boolean,
    recordingVoice: MutableState<Boolean>
) {
    // The lambda is remembered on the MutableState holders, not on their values. It reads each
    // .value only when clicked, so it still sees the latest edits.
    val confirm = remember(
        save,
        name,
        hint,
        category,
        aliases,
        building,
        floor,
        favorite,
        review,
        voiceData,
        initial,
        instruction,
        steps,
        indoor
    ) {
        {
            // Only the name is trimmed. A null voiceData becomes an empty note, and a non-numeric
            // steps string such as "12a" is passed as null.
            save(
                initial.copy(
                    name = name.value.trim(),
                    category = category.value,
                    hint = hint.value,
                    aliases = aliases.value,
                    building = building.value,
                    floor = floor.value,
                    favorite = favorite.value,
                    reviewDate = review.value,
                    voiceNote = voiceData.value ?: ""
                ),
                instruction.value,
                steps.value.toIntOrNull(),
                indoor.value
            )
        }
    }
    TextButton(
        onClick = confirm,
        enabled = valid && !recordingVoice.value
    ) { Text("Save") }
}
