/*
 * Shared Compose controls used by every screen: a heading, full-width buttons and text fields, and
 * checkbox and radio rows where the whole row is the touch and accessibility target. The file also
 * holds date formatting and perform, which turns an action's exception into the message shown by
 * the error dialog.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
internal fun Title(text: String) {
    // heading() semantics lets screen readers jump from title to title.
    Text(text, Modifier.padding(top = 12.dp).semantics { heading() }, style = MaterialTheme.typography.titleLarge)
}

@Composable
internal fun Action(label: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 2.dp)) { Text(label) }
}

@Composable
internal fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
internal fun Check(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // The row carries the toggle and the role, and the Checkbox gets a null callback, so the whole
    // row is one touch target announced as a checkbox.
    Row(Modifier.fillMaxWidth().toggleable(value, role = Role.Checkbox, onValueChange = onChange)) {
        Checkbox(value, null); Text(label, Modifier.padding(12.dp))
    }
}

@Composable
internal fun Choice(label: String, options: List<String>, value: String, onChange: (String) -> Unit) {
    Text(label)
    options.forEach { option ->
        Row(Modifier.fillMaxWidth().selectable(option == value, role = Role.RadioButton) { onChange(option) }) {
            RadioButton(option == value, null); Text(option, Modifier.padding(12.dp))
        }
    }
}

/**
 * Formats with the device's default locale and time zone, using a medium date and a short time.
 */
internal fun date(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time))

/** Runs an action, showing its refusal or failure in the error state instead of throwing. */
internal fun perform(error: MutableState<String?>, action: () -> Unit) {
    // Only Exception is caught, so Errors still propagate. A null message falls back to the
    // class's simple name. Exceptions thrown later inside coroutines the action launches are not
    // caught here.
    try { action() } catch (failure: Exception) { error.value = failure.message ?: failure.javaClass.simpleName }
}
