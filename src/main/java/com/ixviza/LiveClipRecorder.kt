/*
 * Runs one live clip recording at a time through ClientCore: start writes a raw .h264 file, native
 * stream events move the phase forward, and Z_RECORD_OK starts conversion to .mp4, which
 * conversionEvent then checks for a playable video. Native events and timers are posted to the
 * main looper, so their state changes run one at a time there. Each start increments generation,
 * so timers and checks left over from an earlier recording do nothing. Callbacks queued by
 * finishHandle run once the handle is released, whether the recording succeeded or failed.
 */
package com.ixviza

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.libcore.ClientCore
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Holds the live recording state; callers read it through [status]. */
object LiveClipRecorder {
  private val main = Handler(Looper.getMainLooper())
  private var phase = "idle" // idle → starting → recording → stopping → converting → ready|failed
  /**
   * Timers and the verification thread capture this value and stop acting once it has changed.
   */
  private var generation = 0
  private var id = ""
  private var serial = ""
  /**
   * Stream handle of the active recording; 0 means none.
   */
  private var handle = 0
  private var startedAt = 0L
  private var mp4: File? = null
  private var raw: File? = null
  private var error: String? = null
  /**
   * Completion callbacks from finishHandle that wait for the handle to be released.
   */
  private val afterStop = ArrayList<() -> Unit>()

  fun status(): WritableMap = Arguments.createMap().apply {
    putString("phase", phase)
    putString("id", id)
    putString("serial", serial)
    putDouble("startedAt", startedAt.toDouble())
    // The phase only reaches ready after a start has set mp4, so the forced non-null is reached
    // only with a file.
    if (phase == "ready") putString("path", Uri.fromFile(mp4!!).toString())
    error?.let { putString("error", it) }
  }

  fun start(context: Context, stream: Int, device: String): Boolean {
    // A new recording may start only from idle or a finished state, and stream 0 counts as no
    // stream.
    if (stream == 0 || phase !in listOf("idle", "ready", "failed")) return false
    val dir = File(context.filesDir, "LiveClips").apply {
      if (!isDirectory && !mkdirs()) return false
    }
    // Requires at least 100 MiB (104,857,600 bytes) of usable space in the clip folder.
    if (dir.usableSpace < 100L * 1024 * 1024) return false
    id = UUID.randomUUID().toString()
    serial = device
    error = null
    raw = File(dir, "$id.h264")
    mp4 = File(dir, "$id.mp4")
    handle = stream
    startedAt = System.currentTimeMillis()
    phase = "starting"
    val owner = ++generation
    ClientCore.StartRecord(handle, raw!!.absolutePath, 0)
    // If Z_START_RECORD_OK has not arrived within 15 s, the deadline calls stop instead of fail.
    deadline(15_000, owner, "starting")
    checkLimit(owner)
    return true
  }

  // Every asynchronous step owns a deadline. A late native callback from an old generation
  // cannot change the active recording.
  private fun deadline(ms: Long, owner: Int, expected: String) {
    main.postDelayed({
      // Acts only if the same recording is still in the phase this deadline was set for.
      if (owner != generation || phase != expected) return@postDelayed
      if (expected == "starting") stop() else fail("Could not finish the recording. Please try again.")
    }, ms)
  }

  // Stops the recording once it reaches five minutes or 128 MiB.
  private fun checkLimit(owner: Int) {
    main.postDelayed({
      if (owner != generation || phase !in listOf("starting", "recording")) return@postDelayed
      // startedAt is reset on Z_START_RECORD_OK, so the five minutes count from the confirmed
      // start.
      val tooOld = System.currentTimeMillis() - startedAt >= 5 * 60 * 1000L
      val tooLarge = (raw?.length() ?: 0L) >= 128L * 1024 * 1024
      // Reschedules itself every second until a limit is hit or the phase leaves starting and
      // recording.
      if (tooOld || tooLarge) stop() else checkLimit(owner)
    }, 1_000L)
  }

  fun discard(identifier: String) {
    // Only the current id can be discarded, and only after it has finished.
    if (identifier != id || phase !in listOf("ready", "failed")) return
    mp4?.delete()
    raw?.delete()
    phase = "idle"
    error = null
  }

  fun stop() {
    if (phase !in listOf("starting", "recording")) return
    phase = "stopping"
    ClientCore.StopRecord(handle)
    // If stopping takes longer than 20 s, fail releases the handle and runs the queued callbacks.
    deadline(20_000, generation, "stopping")
  }

  // If the handle is still recording, runs done only after the recording has stopped.
  fun finishHandle(stream: Int, done: () -> Unit) {
    // When this stream is not being recorded, done runs immediately.
    if (stream == 0 || stream != handle || phase !in listOf("starting", "recording", "stopping")) {
      done()
      return
    }
    afterStop.add(done)
    stop()
  }

  private fun releaseHandle() {
    handle = 0
    // The list is copied and cleared first, so each callback runs once even if one of them queues
    // more.
    val returns = afterStop.toList()
    afterStop.clear()
    returns.forEach { it() }
  }

  private fun fail(message: String) {
    phase = "failed"
    error = message
    releaseHandle()
  }

  fun streamEvent(name: String, stream: Int) {
    main.post {
      // Events for another stream, or for a handle that has already been released, are ignored.
      if (stream == 0 || stream != handle) return@post
      // Z_RECORD_OK releases the handle before the mp4 conversion starts, and the conversion gets
      // a 120 s deadline; playback-ending events and Z_RECORD_BROKEN go to stop.
      when (name) {
        "Z_START_RECORD_OK" -> if (phase == "starting") { phase = "recording"; startedAt = System.currentTimeMillis() }
        "Z_START_RECORD_FAILED" -> fail("Could not save this recording. Try recording for a few seconds longer.")
        "Z_RECORD_OK" -> { phase = "converting"; releaseHandle(); ClientCore.H264ToMP4(raw!!.absolutePath, mp4!!.absolutePath); deadline(120_000, generation, "converting") }
        "Z_RECORD_FAILED" -> fail("Could not save this recording. Try recording for a few seconds longer.")
        "Z_STOP_PLAY_OK", "Z_PLAY_BROKEN", "Z_START_PLAY_FAILED", "Z_PLAY_FINISH", "Z_RECORD_BROKEN" -> stop()
      }
    }
  }

  // This event has no stream identity, so it is accepted only from the converting phase.
  fun conversionEvent(name: String, content: String?): Boolean {
    // Returns false so the caller can handle other event names; true means the event was taken,
    // even if it is ignored later.
    if (name !in listOf("Z_H264_TO_MP4_OK", "Z_H264_TO_MP4_FAILED")) return false
    main.post {
      if (phase != "converting") return@post
      val path = runCatching { JSONObject(content ?: "{}").optString("file_path") }.getOrDefault("")
      // A reported path for a different file is ignored; an empty or unparsable path goes on to
      // fail on the next line.
      if (path.isNotEmpty() && path != mp4?.absolutePath) return@post
      if (name == "Z_H264_TO_MP4_FAILED" || path != mp4?.absolutePath) return@post fail("Could not create the video file.")
      val owner = generation
      // Playability is checked off the main thread: the file needs a positive duration and a video
      // track.
      Thread {
        val playable = runCatching {
          MediaMetadataRetriever().run {
            try {
              setDataSource(path)
              (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) > 0 &&
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
            } finally { release() }
          }
        }.getOrDefault(false)
        main.post {
          // The result applies only if the recording is still converting, for example if its
          // deadline has not already failed it.
          if (owner != generation || phase != "converting") return@post
          // The raw .h264 file is deleted only on success; after a failure both files stay until
          // discard.
          if (playable) { phase = "ready"; raw?.delete() } else fail("The recorded video could not be opened. Please try again.")
        }
      }.start()
    }
    return true
  }
}
