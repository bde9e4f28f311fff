package com.ixviza

import java.util.ArrayDeque

/** Paces live video frames to the measured arrival rate and drops frames that wait too long.
 *  Queue size is only a backstop. */
class LiveFramePacer<T>(private val release: (T) -> Unit) {
  private data class Entry<T>(val value: T, val received: Long)

  private val queue = ArrayDeque<Entry<T>>()
  private var nextAt = 0L
  private var lastArrival = -1L
  private var windowStart = -1L
  private var windowFrames = 0
  private var interval = 1000.0 / 15
  var capacity = 8

  val size: Int get() = queue.size

  fun offer(value: T, now: Long) {
    // A gap of more than 1 second counts as a new stream. All queued frames are released.
    if (lastArrival >= 0 && now - lastArrival > 1000) reset()
    if (windowStart < 0) windowStart = now else windowFrames++

    // Every 2 seconds, blend the measured frame interval into the pacing interval.
    if (now - windowStart >= 2000) {
      // Example: 40 frames in 2000 ms gives 50 ms, clamped to 33–200. Averaged with the previous
      // 66.7 ms, this gives 58.3 ms.
      interval = ((now - windowStart).toDouble() / windowFrames.coerceAtLeast(1))
        .coerceIn(33.0, 200.0) * .5 + interval * .5
      windowStart = now
      windowFrames = 0
    }

    // The first frame starts a 200 ms buffer.
    if (lastArrival < 0) nextAt = now + 200
    lastArrival = now
    // When the queue is full, the oldest frames are released. A capacity below 1 acts as 1.
    while (queue.size >= capacity.coerceAtLeast(1)) release(queue.removeFirst().value)
    queue.addLast(Entry(value, now))
  }

  fun poll(now: Long): T? {
    // Drop frames that have waited longer than 450 ms.
    while (queue.isNotEmpty() && now - queue.first.received > 450) release(queue.removeFirst().value)
    if (queue.isEmpty() || now < nextAt) return null
    // The interval is truncated to whole milliseconds.
    nextAt = now + interval.toLong()
    return queue.removeFirst().value
  }

  /**
   * Null means nothing is queued. 0 means a frame is already due.
   */
  fun delay(now: Long): Long? = if (queue.isEmpty()) null else (nextAt - now).coerceAtLeast(0)

  fun reset() {
    while (queue.isNotEmpty()) release(queue.removeFirst().value)
    nextAt = 0
    lastArrival = -1
    windowStart = -1
    windowFrames = 0
    interval = 1000.0 / 15
  }
}
