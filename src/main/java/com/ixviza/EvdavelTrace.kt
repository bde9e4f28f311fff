package com.ixviza

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Minimal persistent trace log. Timestamped lines are appended to
 * live-trace.txt in the configured directory, with no rotation and no cap.
 * Nothing is written until a directory is set.
 */
object EvdavelTrace {

    private var path: File? = null
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun setDirectory(dir: File) {
        path = File(dir, "live-trace.txt")
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe and appends from several threads
     * must not interleave.
     */
    @Synchronized
    fun line(message: String) {
        // Messages logged before setDirectory are dropped.
        val target = path ?: return
        try {
            target.appendText(clock.format(Date()) + " " + message + "\n")
        } catch (_: Throwable) {
            // never let logging break the caller
        }
    }
}
