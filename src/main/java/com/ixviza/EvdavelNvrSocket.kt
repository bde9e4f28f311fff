/*
 * Exposes keyed TCP connections to a recorder as a React Native module: JavaScript opens a socket
 * under a key of its choosing, then reads Base64 chunks from it and writes Base64 commands to it.
 * Live sockets sit in a concurrent map by key. Connects and reads run on a cached thread pool,
 * while writes go through one thread, so commands are sent in the order they were queued. Host
 * pause sets the paused flag and closes every socket, and resume only clears the flag, so the
 * caller must open connections again.
 */
package com.ixviza

import android.util.Base64
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EvdavelNvrSocket(
  private val ctx: ReactApplicationContext,
) : ReactContextBaseJavaModule(ctx), LifecycleEventListener {
  @Volatile private var paused = false
  /**
   * The key is entered here before the connect starts, so close() and the paused check can act on
   * a connection that is still connecting.
   */
  private val sockets = ConcurrentHashMap<String, Socket>()
  private val reads: ExecutorService = Executors.newCachedThreadPool()
  private val writes: ExecutorService = Executors.newSingleThreadExecutor()
  init {
    ctx.addLifecycleEventListener(this)
  }

  override fun getName(): String = "EvdavelNvrSocket"

  @ReactMethod
  fun open(key: String, host: String, port: Int, promise: Promise) {
    // Rejects at once while paused or when the port is outside 1..65535 or the host is blank; no
    // socket is created.
    if (paused || port !in 1..65535 || host.isBlank()) {
      promise.reject("NVR_SOCKET", "Recorder connection unavailable.")
      return
    }
    val socket = Socket()
    // putIfAbsent reserves the key atomically, so a second open with the same key is refused even
    // while the first is still connecting.
    if (sockets.putIfAbsent(key, socket) != null) {
      socket.close()
      promise.reject("NVR_SOCKET", "Duplicate connection.")
      return
    }
    reads.execute {
      try {
        socket.connect(InetSocketAddress(host, port), 10_000)
        socket.soTimeout = 20_000
        socket.tcpNoDelay = true
        // If close() removed or replaced this key during the connect, or the host paused, the
        // connect is treated as failed; remove(key, socket) below deletes only this socket's own
        // entry.
        if (paused || sockets[key] !== socket) throw IllegalStateException("Closed")
        promise.resolve(true)
      } catch (_: Exception) {
        sockets.remove(key, socket)
        runCatching { socket.close() }
        promise.reject("NVR_SOCKET", "Could not connect to the recorder.")
      }
    }
  }

  @ReactMethod
  fun read(key: String, promise: Promise) {
    val current = sockets[key]
    if (current == null) {
      promise.reject("NVR_CLOSED", "Recorder connection closed.")
      return
    }
    reads.execute {
      try {
        val data = ByteArray(65_536)
        // A single read returns whatever arrived, up to 64 KiB, and blocks for at most the 20 s
        // soTimeout; a timeout, end of stream (-1) or a closed socket all reject.
        val count = current.getInputStream().read(data)
        if (count <= 0) throw IllegalStateException("Closed")
        promise.resolve(Base64.encodeToString(data, 0, count, Base64.NO_WRAP))
      } catch (_: Exception) {
        promise.reject("NVR_CLOSED", "Recorder connection closed or timed out.")
      }
    }
  }

  @ReactMethod
  fun write(key: String, data: String, promise: Promise) {
    // The socket is looked up when the call arrives, but a missing key is only reported from the
    // writer thread, so rejections keep queue order.
    val current = sockets[key]
    writes.execute {
      try {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        // Decoded payloads over 4096 bytes are refused without writing anything.
        if (current == null || bytes.size > 4096) throw IllegalStateException("Closed")
        current.getOutputStream().write(bytes)
        promise.resolve(true)
      } catch (_: Exception) {
        promise.reject("NVR_WRITE", "Could not send recorder command.")
      }
    }
  }

  @ReactMethod
  fun close(key: String) {
    // Closing the socket also makes a read blocked on it throw, so its pending promise rejects.
    sockets.remove(key)?.let { closing -> runCatching { closing.close() } }
  }

  private fun closeAll() {
    // The keys are copied first because close() removes entries from the map while it is being
    // iterated.
    sockets.keys.toList().forEach(::close)
  }

  override fun onHostPause() {
    paused = true
    closeAll()
  }

  override fun onHostResume() {
    paused = false
  }

  override fun onHostDestroy() {
    closeAll()
  }

  /**
   * Closes the sockets and detaches the listener before stopping both pools.
   */
  override fun invalidate() {
    closeAll()
    ctx.removeLifecycleEventListener(this)
    reads.shutdownNow()
    writes.shutdownNow()
    super.invalidate()
  }
}
