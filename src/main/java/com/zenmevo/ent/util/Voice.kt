/*
 * Records microphone audio to an AAC file in the app cache and plays received audio bytes back
 * through a temporary file. Every entry point synchronizes on the shared lock, and starting a
 * recording or a playback first stops any current playback. The recorder and outFile fields hold
 * the recording state between startRecording and stopRecording, while player is released and
 * cleared by stopPlayback or by its own completion and error callbacks. Failures come back as null
 * or false instead of being thrown.
 */
package com.zenmevo.ent.util

import android.media.MediaPlayer
import android.media.MediaRecorder
import com.zenmevo.ent.Store
import java.io.File

object Voice {
    // 同步锁，防止语音录制和播放的并发竞争
    private val lock = Any()

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null

    /**
     * Returns the file being written, or null if any setup step throws; in that case recorder and
     * outFile keep their previous values.
     */
    fun startRecording(): File? = synchronized(lock) {
        var r: MediaRecorder? = null
        try {
            stopPlayback()
            val file = File(Store.context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            r = MediaRecorder()
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = r
            outFile = file
            file
        } catch (e: Exception) {
            r?.release()
            null
        }
    }

    fun isRecording(): Boolean = synchronized(lock) { recorder != null }

    fun stopRecording(): File? = synchronized(lock) {
        try {
            // A failed stop leaves an incomplete file, which is deleted; release runs either way.
            // Errors from release are swallowed, and the finally block still clears recorder so
            // that isRecording reports false.
            recorder?.apply { try { stop() } catch (_: Exception) { outFile?.delete() }; release() }
        } catch (_: Exception) {
        } finally {
            recorder = null
        }
        val f = outFile
        outFile = null
        // Only an existing, non-empty file is returned, so an aborted or empty take yields null.
        if (f != null && f.exists() && f.length() > 0) f else null
    }

    private var player: MediaPlayer? = null
    fun play(bytes: ByteArray): Boolean = synchronized(lock) {
        var f: File? = null
        try {
            stopPlayback()
            // The bytes go to a temp file because the player is given a file path as its source;
            // the player keeps the file open, so it is deleted once play returns.
            f = File.createTempFile("voice_play", ".m4a", Store.context.cacheDir)
            f.writeBytes(bytes)
            MediaPlayer().apply {
                // Held at once, so a failed prepare is released by stopPlayback below.
                player = this
                setDataSource(f.absolutePath)
                // Releasing and clearing player under the same lock makes isPlaying turn false
                // once playback ends.
                setOnCompletionListener {
                    synchronized(lock) { it.release(); player = null }
                }
                setOnErrorListener { mp, _, _ ->
                    synchronized(lock) { mp.release(); player = null }
                    true
                }
                prepare()
                start()
            }
            true
        } catch (_: Exception) { stopPlayback(); false } finally { f?.delete() }
    }
    fun isPlaying(): Boolean = synchronized(lock) { player != null }
    /**
     * This is called from inside play and startRecording while they hold the lock, which works
     * because JVM monitors are reentrant. Stop and release are guarded separately, so release
     * still runs if stop fails.
     */
    fun stopPlayback() = synchronized(lock) {
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }
}
