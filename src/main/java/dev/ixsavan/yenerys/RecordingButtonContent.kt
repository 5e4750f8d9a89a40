package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Button that ends the recording dialog; the label is supplied by the caller.
@Composable
internal fun RecordingDialogButton(recording: MutableState<Boolean>, label: @Composable RowScope.() -> Unit) {
    // The click only sets recording to false; the supplied label adds no behavior.
    TextButton({ recording.value = false }, content = label)
}
