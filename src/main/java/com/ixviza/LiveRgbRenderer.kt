/*
 * Copies incoming ARGB frames into pooled arrays, queues them in a LiveFramePacer, and on its own
 * HandlerThread paints each frame the pacer releases into one reused Bitmap passed to present.
 * offer runs on the caller's thread under lock. The render pass polls under lock, then draws under
 * displayLock so close cannot interrupt a draw. close must be the last call.
 */
package com.ixviza

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.ArrayDeque

internal class LiveRgbRenderer(private val present: (Bitmap) -> Unit) {
    private data class Frame(val pixels: IntArray, val width: Int, val height: Int)

    private val thread = HandlerThread("Evdavel-live-render").apply { start() }
    private val handler = Handler(thread.looper)
    private val lock = Any()
    private val displayLock = Any()
    private val pool = ArrayDeque<IntArray>()
    /**
     * Frames handed back through this callback return their arrays to the pool.
     */
    private val pacer = LiveFramePacer<Frame> { recycle(it) }
    private var bitmap: Bitmap? = null
    private var width = 0
    private var height = 0
    private var scheduled = false
    @Volatile private var closed = false

    private val render = Runnable {
        val frame = synchronized(lock) {
            scheduled = false
            if (closed) return@Runnable
            pacer.poll(SystemClock.uptimeMillis())
        }
        if (frame != null) {
            try {
                synchronized(displayLock) {
                    if (closed) return@synchronized
                    var current = bitmap
                    // The Bitmap is rebuilt only on a size change, e.g. 1280x720 to 640x480
                    // recycles the old one.
                    if (current == null || current.width != frame.width || current.height != frame.height) {
                        current?.recycle()
                        current = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
                        bitmap = current
                    }
                    current.setPixels(frame.pixels, 0, frame.width, 0, 0, frame.width, frame.height)
                    present(current)
                }
            } finally {
                // Runs even if present throws; skipped once closed because close already cleared
                // the pool.
                synchronized(lock) { if (!closed) recycle(frame) }
            }
        }
        // Rescheduling after every pass keeps queued frames draining without a new offer.
        synchronized(lock) { schedule() }
    }

    /** Copies the caller's buffer so it can be presented later. */
    fun offer(rgb: IntArray, w: Int, h: Int) {
        synchronized(lock) {
            val pixels = w.toLong() * h
            // Caps input at 4K pixel count and requires rgb to hold w*h ints.
            if (closed || w <= 0 || h <= 0 || pixels > 3840L * 2160L || rgb.size < pixels) return
            if (w != width || h != height) {
                pacer.reset()
                pool.clear()
                width = w
                height = h
                // E.g. 1920x1080 gives 12582912 / 8294400 = 1 frame; 640x480 gives 10, clamped to
                // 8.
                pacer.capacity = (MAX_RETAINED_BYTES / (w * h * 4)).coerceIn(1, MAX_FRAMES)
            }
            val reusable = if (pool.isEmpty()) IntArray(w * h) else pool.removeFirst()
            System.arraycopy(rgb, 0, reusable, 0, w * h)
            pacer.offer(Frame(reusable, w, h), SystemClock.uptimeMillis())
            schedule()
        }
    }

    private fun schedule() {
        if (scheduled || closed) return
        // A null delay means nothing is due, so nothing is posted.
        val delay = pacer.delay(SystemClock.uptimeMillis()) ?: return
        scheduled = true
        handler.postDelayed(render, delay)
    }

    private fun recycle(frame: Frame) {
        // Keeps at most capacity+1 arrays, only of the current size.
        if (frame.width == width && frame.height == height && pool.size < pacer.capacity + 1) pool.addLast(frame.pixels)
    }

    /** Stops presentation, then recycles the Bitmap on the render thread. */
    fun close() {
        // Taking displayLock waits for any draw in progress to finish first.
        synchronized(displayLock) { closed = true }
        synchronized(lock) {
            handler.removeCallbacksAndMessages(null)
            pacer.reset()
            pool.clear()
            scheduled = false
        }
        handler.post {
            bitmap?.recycle()
            bitmap = null
        }
        thread.quitSafely()
    }

    private companion object {
        const val MAX_FRAMES = 8
        const val MAX_RETAINED_BYTES = 12 * 1024 * 1024
    }
}
