/*
 * Runs two-way 8 kHz mono 16-bit PCM audio on Android. A capture thread reads 320-byte frames from
 * the microphone into a small queue, and a main-thread pump hands them to onFrame every 20 ms. In
 * the other direction, enqueue splits incoming bytes into timestamped packets that a playback
 * thread writes to an AudioTrack. Each start builds one Session that holds the queues, the devices
 * and the audio mode and speaker state to restore, after stopping any earlier session. Focus loss
 * or a device error reaches onInterrupted on the main thread.
 */
package com.ixviza

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class EvdavelAudioIO(
    private val context: Context,
    private val onFrame: (ByteArray) -> Unit,
    private val onInterrupted: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var session: Session? = null
    /**
     * Negative focus changes are losses, transient or permanent, and are reported only while some
     * session exists.
     */
    private val focus = AudioManager.OnAudioFocusChangeListener { change ->
        if (change < 0) main.post { if (session != null) onInterrupted() }
    }

    @SuppressLint("MissingPermission")
    fun start(recording: Boolean, listening: Boolean): Boolean {
        // Throws IllegalStateException when called off the main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
        // A running session with the same flags is kept as is, without reopening any device.
        session?.takeIf {
            it.running && it.recording == recording && it.listening == listening
        }?.let { return true }
        stop()
        if (!recording && !listening) return true
        if (recording && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val current = Session(recording, listening)
        // Mode and speaker are saved for every session, but stop restores them only when
        // recording.
        current.previousMode = manager.mode
        current.previousSpeaker = manager.isSpeakerphoneOn
        // The session is published before device setup so that stop() on the failure paths can
        // find it and release audio focus.
        session = current
        try {
            if (manager.requestAudioFocus(focus, if (recording) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stop(); return false
            }
            if (recording) {
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
                manager.isSpeakerphoneOn = true
            }
            if (listening) {
                // At 8000 Hz and 2 bytes per sample, 320 bytes is 20 ms, so the 3200-byte floor
                // buffers at least 100 ms.
                val size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // Any require failure throws IllegalArgumentException, which the catch below turns
                // into a false return.
                require(size > 0)
                current.player = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(if (recording) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(8000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(size, 3200))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                require(current.player!!.state == AudioTrack.STATE_INITIALIZED)
                current.player!!.play()
            }
            if (recording) {
                val size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                require(size > 0)
                current.recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(size, 3200))
                require(current.recorder!!.state == AudioRecord.STATE_INITIALIZED)
                if (AcousticEchoCanceler.isAvailable()) {
                    current.echo = AcousticEchoCanceler.create(current.recorder!!.audioSessionId)?.apply { enabled = true }
                }
                current.recorder!!.startRecording()
                require(current.recorder!!.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            }
        } catch (e: Exception) {
            current.running = false
            try { current.recorder?.release() } catch (e: Exception) {}
            try { current.player?.release() } catch (e: Exception) {}
            // The devices are released here because the worker threads, which release them
            // otherwise, have not been started yet.
            current.echo?.release(); current.recorder = null; current.player = null; current.echo = null
            stop()
            return false
        }

        current.player?.let { player ->
            Thread {
                try {
                    while (current.running) {
                        // The 50 ms timeout lets the loop recheck running even when no packets
                        // arrive.
                        val packet = current.output.poll(50, TimeUnit.MILLISECONDS) ?: continue
                        // enqueue sets this after an overflow; pause plus flush drops audio
                        // already buffered in the track, so playback resumes with the newest
                        // packets.
                        if (current.flushOutput.getAndSet(false)) {
                            player.pause(); player.flush()
                            if (!current.running) break
                            player.play()
                        }
                        // Drop packets that waited too long to be played.
                        if (SystemClock.elapsedRealtime() - packet.received > 200) continue
                        var written = 0
                        // A blocking write may accept only part of a packet. A result of zero or
                        // less throws, and the catch reports an interruption.
                        while (current.running && written < packet.bytes.size) {
                            val n = player.write(packet.bytes, written, packet.bytes.size - written, AudioTrack.WRITE_BLOCKING)
                            check(n > 0) { "audio output stopped" }
                            written += n
                        }
                    }
                } catch (e: Exception) {
                    // interrupt ignores sessions that stop() has already replaced or ended.
                    interrupt(current)
                } finally {
                    // This thread owns the player's release; stop() only pauses and flushes it.
                    try { player.release() } catch (e: Exception) {}
                }
            }.apply { name = "Evdavel-audio-output"; start() }
        }
        current.recorder?.let { recorder ->
            Thread {
                try {
                    var frame = ByteArray(320)
                    while (current.running) {
                        var read = 0
                        while (current.running && read < frame.size) {
                            val n = recorder.read(frame, read, frame.size - read, AudioRecord.READ_BLOCKING)
                            check(n > 0) { "microphone stopped" }
                            read += n
                        }
                        // A short frame happens only when running turned false mid-read, and it is
                        // discarded.
                        if (read < frame.size) break
                        // When the queue is full, both the backlog and this frame are dropped.
                        if (!current.input.offer(frame)) {
                            current.input.clear()
                        }
                        // A fresh array is needed because the queued array is passed to onFrame as
                        // is.
                        frame = ByteArray(320)
                    }
                } catch (e: Exception) {
                    interrupt(current)
                } finally {
                    // The echo canceler is tied to the recorder's session id, so it is released
                    // with the recorder.
                    current.echo?.release()
                    try { recorder.release() } catch (e: Exception) {}
                }
            }.apply { name = "Evdavel-audio-input"; start() }
        }
        main.post(pump)
        return true
    }

    private val pump = object : Runnable {
        override fun run() {
            val current = session ?: return
            if (!current.running) return

            // A full queue of 5 frames (100 ms) means the pump fell behind, so the backlog is
            // dropped rather than delivered late. Otherwise up to 5 frames go out per tick.
            if (current.input.remainingCapacity() == 0) {
                current.input.clear()
            } else {
                repeat(5) { current.input.poll()?.let(onFrame) }
            }

            // The pump reschedules only for the same running session, so a newer session's pump
            // never runs twice.
            if (session === current && current.running) main.postDelayed(this, 20)
        }
    }

    private fun interrupt(source: Session) {
        main.post { if (session === source && source.running) onInterrupted() }
    }

    fun enqueue(data: ByteArray, length: Int) {
        val current = session ?: return
        // Lengths must be even, at most 6400 bytes (200 ms) and within the array. For example,
        // length 700 becomes chunks of 320, 320 and 60 bytes.
        if (!current.running || !current.listening || length <= 0 || length > 6400 || length > data.size || length % 2 != 0) return
        for (start in 0 until length step 320) {
            val output = Packet(data.copyOfRange(start, minOf(start + 320, length)), SystemClock.elapsedRealtime())
            // On overflow (20 packets, up to 400 ms), queued packets are discarded and the
            // playback thread is told to flush the track, then this packet is queued.
            if (!current.output.offer(output)) {
                current.output.clear()
                current.flushOutput.set(true)
                current.output.offer(output)
            }
        }
    }

    fun stop() {
        main.removeCallbacks(pump)
        val current = session ?: return
        // Clearing session first makes callbacks posted by interrupt and the focus listener see no
        // current session.
        session = null
        current.running = false
        current.input.clear(); current.output.clear()
        // Stopping the devices unblocks the worker threads' reads and writes, and the threads then
        // exit and release them.
        try { current.recorder?.stop() } catch (e: Exception) {}
        try { current.player?.pause(); current.player?.flush() } catch (e: Exception) {}
        if (current.recording) {
            manager.mode = current.previousMode
            manager.isSpeakerphoneOn = current.previousSpeaker
        }
        manager.abandonAudioFocus(focus)
    }

    /**
     * Holds per-start state shared by the main thread and both worker threads. The volatile
     * running flag is how they are told to stop.
     */
    private class Session(val recording: Boolean, val listening: Boolean) {
        @Volatile var running = true
        /**
         * 5 frames hold 100 ms of microphone audio.
         */
        val input = ArrayBlockingQueue<ByteArray>(5)
        val output = ArrayBlockingQueue<Packet>(20)
        val flushOutput = AtomicBoolean(false)
        var recorder: AudioRecord? = null
        var player: AudioTrack? = null
        var echo: AcousticEchoCanceler? = null
        var previousMode = AudioManager.MODE_NORMAL
        var previousSpeaker = false
    }

    /**
     * received is an elapsedRealtime timestamp, used by the playback thread's 200 ms staleness
     * check.
     */
    private data class Packet(val bytes: ByteArray, val received: Long)
}
