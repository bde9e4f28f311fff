/*
 * Plays a stream of 16-bit mono PCM at 8 kHz through a bounded queue that one writer thread per
 * session drains. start(), on the main thread, takes transient focus, builds and starts the track,
 * then launches the writer thread. enqueue() cuts incoming audio into time-stamped packets. stop()
 * ends the session, and the writer thread then exits and releases the track. Each start creates a
 * new Session, and every failure path compares against the current session by identity, so a stale
 * session never interrupts a newer one; the interrupted callback is always posted to the main
 * looper.
 */
package com.ixviza

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays 8 kHz mono 16-bit PCM on a media AudioTrack while holding transient
 * audio focus. A loss of focus or an output failure calls [interrupted].
 */
internal class EvdavelPlaybackAudio(
  context: Context,
  private val interrupted: () -> Unit,
) {
  /**
   * Volatile because the focus listener and the writer thread read it off the main thread.
   */
  @Volatile private var session: Session? = null
  private val manager =
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private val focus = AudioManager.OnAudioFocusChangeListener { change ->
    if (change < 0) {
      val lost = session
      main.post { if (lost != null && session === lost) interrupted() }
    }
  }

  /** False when focus is refused or the output track can't be started. */
  fun start(): Boolean {
    // Throws IllegalStateException when called off the main thread.
    check(Looper.myLooper() == Looper.getMainLooper())
    // A running session returns true without asking for focus again.
    if (session?.running == true) return true
    @Suppress("DEPRECATION")
    val result = manager.requestAudioFocus(
      focus,
      AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    )
    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false

    var playback: AudioTrack? = null
    return try {
      val minimum = AudioTrack.getMinBufferSize(
        8000,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      // getMinBufferSize returns a negative error code on unsupported formats; require sends that
      // into the catch below.
      require(minimum > 0)
      // 640 bytes is two 320-byte packets, 40 ms at 16000 bytes per second.
      playback = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build()
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(8000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        )
        .setBufferSizeInBytes(maxOf(minimum, 640))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      require(playback.state == AudioTrack.STATE_INITIALIZED)
      playback.play()

      val current = Session(playback)
      session = current
      Thread({
        try {
          while (current.running) {
            // The 20 ms timeout lets the loop notice stop() clearing running even when no audio
            // arrives.
            val packet = current.queue.poll(20, TimeUnit.MILLISECONDS)
              ?: continue
            // Packets older than 100 ms are skipped to keep latency low.
            if (SystemClock.elapsedRealtime() - packet.received > 100L) {
              continue
            }
            var offset = 0
            // A blocking write may accept only part of the packet, so the loop keeps writing from
            // the new offset.
            while (current.running && offset < packet.bytes.size) {
              val written = current.track.write(
                packet.bytes,
                offset,
                packet.bytes.size - offset,
                AudioTrack.WRITE_BLOCKING
              )
              // Zero or a negative error code means the track can no longer play.
              if (written <= 0) {
                throw IllegalStateException("Playback audio output stopped")
              }
              offset += written
            }
          }
        } catch (_: Exception) {
          main.post {
            // A failure after stop(), or in a replaced session, is not reported.
            if (session === current && current.running) interrupted()
          }
        } finally {
          // The writer thread owns the track's release; stop() only pauses and flushes it.
          try { current.track.release() } catch (_: Exception) {}
        }
      }, "Evdavel-playback-audio").start()
      true
    } catch (_: Exception) {
      // On any setup failure the track is released and focus is given back, leaving no session.
      try { playback?.release() } catch (_: Exception) {}
      session = null
      @Suppress("DEPRECATION")
      manager.abandonAudioFocus(focus)
      false
    }
  }

  /** PCM16 bytes split into 320-byte packets; the backlog is dropped when full. */
  fun enqueue(data: ByteArray, length: Int) {
    val current = session
    // Input must be positive, within the array, at most 1600 bytes (100 ms) and even, so no 16-bit
    // sample is split.
    if (current?.running != true || length <= 0 || length > data.size ||
      length > 1600 || length % 2 != 0
    ) return
    val received = SystemClock.elapsedRealtime()
    var offset = 0
    while (offset < length) {
      // For example, 1000 bytes become packets of 320, 320, 320 and 40 bytes, all with the same
      // received time.
      val chunk = minOf(320, length - offset)
      val copy = Packet(data.copyOfRange(offset, offset + chunk), received)
      // The queue holds 5 packets (100 ms); when it is full, the whole backlog is dropped and only
      // the newest packet is kept.
      if (!current.queue.offer(copy)) {
        current.queue.clear()
        current.queue.offer(copy)
      }
      offset += 320
    }
  }

  fun stop() {
    val current = session ?: return
    // Clearing the session first makes any interrupted() already posted see a mismatch and do
    // nothing.
    session = null
    current.running = false
    current.queue.clear()
    try {
      current.track.pause()
      current.track.flush()
    } catch (_: Exception) {}
    @Suppress("DEPRECATION")
    manager.abandonAudioFocus(focus)
  }

  private class Session(val track: AudioTrack) {
    @Volatile var running = true
    val queue = ArrayBlockingQueue<Packet>(5)
  }

  private data class Packet(val bytes: ByteArray, val received: Long)
}
