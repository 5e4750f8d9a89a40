package dev.ixsavan.yenerys

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Base64
import java.io.File

/**
 * Records and plays back short voice notes, exchanged as base64 text.
 * A recording is capped at 60 seconds and 500 kB.
 */
class VoiceNote(private val context: Context) {

    /**
     * Recording and playback both use this single cache file.
     */
    private val file = File(context.cacheDir, "voice-note-${newId()}.m4a")
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null

    fun start() {
        check(recorder == null)
        val r = MediaRecorder()
        // MediaRecorder needs the source, format and encoder set in this order before prepare.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(32_000)
        r.setAudioSamplingRate(16_000)
        r.setMaxDuration(60_000)
        r.setMaxFileSize(500_000)
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
        recorder = r
    }

    /** Stops and returns the finished note base64-encoded (empty if nothing
     *  was being recorded). The file is deleted either way. */
    fun stop(): String {
        val r = recorder ?: return ""
        return try {
            r.stop()
            // Exceeding the size cap throws IllegalArgumentException, and no text is returned.
            require(file.length() <= 500_000)
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } finally {
            // Runs even when stop throws, so the recorder is still released and the file removed.
            r.release()
            recorder = null
            file.delete()
        }
    }

    fun play(data: String) {
        // Any note still playing is released before the file is overwritten.
        player?.release()
        file.writeBytes(Base64.decode(data, Base64.NO_WRAP))
        player = MediaPlayer().apply {
            try {
                setDataSource(file.absolutePath)
                setOnCompletionListener {
                    release()
                    player = null
                    file.delete()
                }
                prepare()
                start()
            } catch (e: Exception) {
                // A note the player cannot read frees the player and its file before the error goes on.
                release()
                file.delete()
                throw e
            }
        }
    }

    fun close() {
        // stop may throw if nothing was captured; ignoring it lets release still run.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        player?.release()
        player = null
        file.delete()
    }
}
