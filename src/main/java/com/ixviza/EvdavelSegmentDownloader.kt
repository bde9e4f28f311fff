/*
 * Downloads one segment per key into the cache's segments folder, streams the body to a .tfseg
 * file while reporting progress, optionally repacks it, then resolves the promise with the file
 * path and lower-cased response headers. Each in-flight call is kept in calls under its key, so
 * cancel, discard and discardAll can stop it, and a cancelled call resolves null instead of
 * rejecting. Failures reject with a JSON string holding status, headers and message, where status
 * 0 means no HTTP error status applies.
 */
package com.ixviza

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

// Downloads segments into the cache directory, reporting progress, and
// resolves with the saved path and the response headers.
object EvdavelSegmentDownloader {

  /**
   * Connect and read timeouts limit each stage to 30 seconds, while callTimeout caps the whole
   * call, body included, at 900 seconds.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(900, TimeUnit.SECONDS)
    .followRedirects(true)
    .build()

  /**
   * Maps a segment key to its running call; it is shared between the caller's thread and OkHttp's
   * callback threads, hence the concurrent map.
   */
  internal val calls = ConcurrentHashMap<String, Call>()

  private fun fileFor(ctx: ReactApplicationContext, key: String): File =
    File(ctx.cacheDir, "segments/$key.tfseg")

  private fun isInsideSegments(ctx: ReactApplicationContext, file: File): Boolean {
    // The trailing separator stops a sibling such as "segments2" from passing the prefix test; a
    // key like "../x" resolves to cache/x.tfseg and fails.
    val base = File(ctx.cacheDir, "segments").canonicalPath + File.separator
    return file.canonicalPath.startsWith(base)
  }

  fun start(
    ctx: ReactApplicationContext,
    url: String,
    headers: ReadableMap?,
    key: String,
    promise: Promise,
    preserveRaw: Boolean = false,
    onProgress: (received: Long, total: Long) -> Unit,
  ) {
    if (url.isEmpty() || key.isEmpty()) {
      promise.reject("bad_params", "downloadSegment needs a url and a key")
      return
    }

    val dest = fileFor(ctx, key)
    if (!isInsideSegments(ctx, dest)) {
      promise.reject("bad_params", "downloadSegment needs a url and a key")
      return
    }
    dest.parentFile?.mkdirs()

    val request = Request.Builder().url(url).apply {
      // Only String values are added as headers; values of any other type from the map are
      // dropped.
      headers?.toHashMap()?.forEach { (k, v) -> if (v is String) addHeader(k, v) }
    }.build()

    val call = client.newCall(request)
    calls[key] = call

    call.enqueue(
      object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          // The two-argument remove only drops the entry if it still holds this call, so a newer
          // call under the same key stays cancellable.
          calls.remove(key, call)
          // A cancelled call resolves with null instead of rejecting.
          if (call.isCanceled()) {
            promise.resolve(null)
            return
          }
          promise.reject(
            "segment_failed",
            JSONObject().apply {
              put("status", 0)
              put("headers", JSONObject())
              put("message", e.message ?: "the download did not complete")
            }.toString(),
          )
        }

        override fun onResponse(call: Call, response: Response) {
          try {
          response.use {
            // Lower-cased response headers, reported on failures too.
            val responseHeaders = JSONObject().apply {
              // A repeated header name keeps only its last value, since put overwrites.
              for (i in 0 until it.headers.size) {
                put(it.headers.name(i).lowercase(), it.headers.value(i))
              }
            }

            if (!it.isSuccessful) {
              promise.reject(
                "segment_failed",
                JSONObject().apply {
                  put("status", it.code)
                  put("headers", responseHeaders)
                  put("message", it.message)
                }.toString(),
              )
              return
            }

            val body = it.body
            // contentLength is -1 when the size is unknown, and that -1 is passed to onProgress as
            // the total.
            val length = body?.contentLength() ?: -1L
            var received = 0L

            try {
              body!!.byteStream().use { input ->
                dest.outputStream().use { output ->
                  val buffer = ByteArray(64 * 1024)
                  while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    received += read
                    onProgress(received, length)
                  }
                }
              }
            } catch (streamError: Throwable) {
              // Drop the partial file and report the failure.
              dest.delete()
              // Cancelling mid-stream surfaces here as a read error, so the cancel check keeps it
              // a null resolve.
              if (call.isCanceled()) {
                promise.resolve(null)
                return
              }
              promise.reject(
                "segment_failed",
                JSONObject().apply {
                  put("status", 0)
                  put("headers", responseHeaders)
                  put(
                    "message",
                    streamError.message ?: "the download stopped part-way",
                  )
                }.toString(),
                )
              return
            }

            // Repack before reporting the path, unless the raw file was asked for.
            if (!preserveRaw) {
              // Repacking runs on the OkHttp callback thread before the promise settles.
              EvdavelSegmentRepack.repackIfNeeded(dest.absolutePath)
            }

            promise.resolve(
              Arguments.createMap().apply {
                putString("path", dest.absolutePath)
                putMap(
                  "headers",
                  Arguments.createMap().apply {
                    for (i in 0 until it.headers.size) {
                      putString(it.headers.name(i).lowercase(), it.headers.value(i))
                    }
                  },
                )
              },
            )
          }
          } finally {
            // Runs on every path, including the early returns after a reject.
            calls.remove(key, call)
          }
        }
      },
    )
  }

  fun cancel(key: String) {
    // Removing before cancelling means the failure callback finds no entry, then resolves null.
    calls.remove(key)?.cancel()
  }

  fun discard(ctx: ReactApplicationContext, key: String) {
    cancel(key)
    val file = fileFor(ctx, key)
    // The same prefix check keeps a key that resolves elsewhere from deleting outside the folder.
    if (isInsideSegments(ctx, file)) {
      file.delete()
    }
  }

  fun discardAll(ctx: ReactApplicationContext) {
    // Keys are copied first because cancel removes entries while the loop runs.
    calls.keys.toList().forEach { cancel(it) }
    File(ctx.cacheDir, "segments").deleteRecursively()
  }
}
