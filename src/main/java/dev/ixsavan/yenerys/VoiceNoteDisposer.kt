/*
 * A DisposableEffect result that closes the held VoiceNote when the effect is disposed.
 */
package dev.ixsavan.yenerys

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceNoteDisposer(
    private val voice: VoiceNote
) : DisposableEffectResult {

    override fun dispose() {
        voice.close()
    }
}
