/*
 * Speaks text through Android TextToSpeech under transient, ducking audio focus for navigation
 * guidance, and plays named vibration waveforms. Construction starts the engine and registers
 * speak and vibrate as the Coordinator's speaker and haptic callbacks. Once initialization
 * succeeds, it selects an offline voice for the default language. Status and failures reach the
 * user by copying a new speech message into the coordinator's state through update. Focus is
 * requested before each utterance and released when the current utterance finishes or errors;
 * close shuts everything down and unregisters the callbacks.
 */
package dev.ixsavan.yenerys

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class SpeechOutput(
    private val context: Context,
    private val engine: Coordinator,
) {
    private var tts: TextToSpeech? = null
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Rewritten on every focus request in speak and by the focus-change listener.
     */
    private var focused = true
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
    ).setOnAudioFocusChangeListener {
        // A positive change code counts as holding focus; any other code stops playback at once.
        focused = it > 0
        if (!focused) tts?.stop()
    }.build()
    /**
     * Stays false until the init callback reports SUCCESS, so speak refuses text before then.
     */
    private var ready = false

    init {
        tts = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                // Callbacks for an older utterance id are ignored, so they cannot release focus
                // taken for the newer one.
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() { override fun onStart(id: String?) {}; override fun onDone(id: String?) { if (id == currentUtterance) audio.abandonAudioFocusRequest(focus) }; @Deprecated("Legacy callback") override fun onError(id: String?) { if (id == currentUtterance) { audio.abandonAudioFocusRequest(focus); engine.update { it.copy(speech = "Speech playback failed. The instruction remains available to read or repeat.") } } } })
                tts?.language = Locale.getDefault()
                // Prefer an offline voice matching the default language
                val preferred = tts?.voices?.firstOrNull { it.isNetworkConnectionRequired.not() && (it.locale.language == Locale.getDefault().language || runCatching { it.locale.isO3Language == Locale.getDefault().isO3Language }.getOrDefault(false)) }
                if (preferred != null) tts?.voice = preferred
                engine.update { it.copy(speech = preferred?.let { voice -> "Local voice selected: ${voice.name}" } ?: "No matching offline voice found. Install a local voice in Android speech settings.") }
            } else {
                engine.update { it.copy(speech = "Speech unavailable. Use your screen reader and speech settings.") }
            }
        }
        // The speaker's second argument is ignored.
        engine.speaker = { text, _ -> speak(text) }; engine.haptic = { vibrate(it) }
    }
    @Volatile
    private var currentUtterance = ""

    fun speak(text: String) {
        if (!ready) {
            engine.update { it.copy(speech = "Speech is not ready. The message remains on screen.") }
            return
        }
        // During a call or communication session it returns silently and leaves the state
        // unchanged.
        if (audio.mode == AudioManager.MODE_IN_CALL || audio.mode == AudioManager.MODE_IN_COMMUNICATION) return
        focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (focused) {
            // Rate and pitch are read from preferences on each call, so changes apply from the
            // next utterance.
            tts?.setSpeechRate(engine.repo.preferences.value.rate)
            tts?.setPitch(engine.repo.preferences.value.pitch)
            currentUtterance = newId()
            // QUEUE_FLUSH drops anything still queued; an ERROR return releases focus right away.
            if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, currentUtterance) == TextToSpeech.ERROR) { audio.abandonAudioFocusRequest(focus); engine.update { it.copy(speech = "Speech failed. Repeat or check Android speech settings.") } }
        }
    }
    fun vibrate(pattern: String) {
        // Arrays alternate pause and buzz times in milliseconds, starting with a pause. For
        // "decision" that is 0 wait, 100 buzz, 100 pause, 250 buzz. Unknown names fall back to two
        // 80 ms pulses.
        val p = when (pattern) {
            "decision" -> longArrayOf(0, 100, 100, 250)
            "uncertain" -> longArrayOf(0, 400, 200, 100)
            "departure" -> longArrayOf(0, 300, 150, 300, 150, 300)
            else -> longArrayOf(0, 80, 80, 80)
        }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(
            VibrationEffect.createWaveform(
                p,
                -1,
            ),
        )
    }
    /**
     * Stops and shuts down the engine, releases focus, then clears the callbacks so the
     * coordinator no longer calls into this object.
     */
    fun close() { tts?.stop(); tts?.shutdown(); audio.abandonAudioFocusRequest(focus); engine.speaker = null; engine.haptic = null }
}
