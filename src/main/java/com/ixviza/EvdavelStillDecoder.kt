/*
 * Turns one recorded keyframe file from the app cache into a PNG still image, off the caller's
 * thread. `submit` checks the path and queues work on a single background thread. `decode` then
 * chains four steps: `payload` reads and optionally decrypts the frame, `format` builds the codec
 * configuration from its parameter sets, `decodeWith` runs one MediaCodec decoder, and `bitmap`
 * converts the YUV output to ARGB. The frame buffer is shared by these steps and is zeroed once
 * decoding finishes, whether it succeeded or failed.
 */
package com.ixviza

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import androidx.media3.container.NalUnitUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EvdavelStillDecoder {
  /**
   * Holds the absolute path of the written PNG and the cropped picture size reported back to
   * JavaScript.
   */
  data class Result(val path: String, val width: Int, val height: Int)

  private const val MAX_FRAME = 8 * 1024 * 1024
  private const val MAX_PIXELS = MAX_FRAME
  /**
   * One worker thread with room for four waiting jobs: while one decode runs and four wait, a
   * sixth submission is rejected. The idle thread exits after 30 seconds.
   */
  private val worker = ThreadPoolExecutor(
    1,
    1,
    30,
    TimeUnit.SECONDS,
    ArrayBlockingQueue(4),
  ).apply { allowCoreThreadTimeOut(true) }

  /**
   * Resolves `promise` with a map of path, width and height. Every failure inside the job is
   * reported as the same generic rejection, so callers never see the underlying cause.
   */
  fun submit(cache: File, path: String, key: String, hevc: Boolean, promise: Promise) {
    try {
      worker.execute {
        try {
          val file = File(path).canonicalFile
          // Comparing against the canonical cache path plus a separator rejects the cache
          // directory itself, sibling folders such as "cache2", and symlinks or ".." paths that
          // resolve outside it.
          require(file.path.startsWith(cache.canonicalPath + File.separator)) {
            "Recording must be in the app cache"
          }
          val result = decode(file, cache, key, hevc)
          promise.resolve(
            Arguments.createMap().apply {
              putString("path", result.path)
              putInt("width", result.width)
              putInt("height", result.height)
            },
          )
        } catch (_: Exception) {
          promise.reject("still_decode_failed", "Could not decode recording image")
        }
      }
    } catch (_: RejectedExecutionException) {
      // Thrown synchronously by `execute` when the queue is full, so the promise is settled on the
      // caller's thread.
      promise.reject("still_decoder_busy", "Recording decoder is busy")
    }
  }

  /**
   * The file must be a 32-byte header followed by exactly the payload. For a length of 1000 bytes,
   * the file must be 1032 bytes for "00dc" or 1160 bytes for "10dc".
   */
  internal fun payload(file: File, key: String): ByteArray =
    RandomAccessFile(file, "r").use { input ->
      val size = input.length()
      // This is a coarse bound checked before any read; the exact size is checked once the tag and
      // length are known.
      require(size >= 32L + 1L && size <= MAX_FRAME + 160L) { "Invalid recording size" }
      val header = ByteArray(32).also(input::readFully)
      val tag = String(header, 0, 4, Charsets.US_ASCII)
      require(tag == "00dc" || tag == "10dc") { "Not a keyframe" }
      // Little-endian payload length follows the four-byte tag
      val length = (0..3).fold(0L) { result, offset ->
        result or ((header[offset + 4].toLong() and 0xffL) shl (offset * 8))
      }
      // "10dc" frames carry an extra 128-byte header block
      val skip = if (tag == "10dc") 32 + 128 else 32
      // Requiring an exact match rejects both truncated files and trailing bytes. For example,
      // header bytes 10 27 00 00 give a length of 10000.
      require(length in 1..MAX_FRAME.toLong() && input.length() == skip + length) {
        "Incomplete keyframe"
      }
      input.seek(skip.toLong())
      ByteArray(length.toInt()).also(input::readFully).also { bytes ->
        if (key.isNotEmpty()) {
          // A non-empty key must encode to exactly 32 UTF-8 bytes (an AES-256 key), and the
          // payload must hold at least the 256 bytes that get decrypted.
          val keyBytes = key.toByteArray(Charsets.UTF_8)
          try {
            require(
              keyBytes.size == 32 && bytes.size >= 256,
            ) { "Invalid encryption keyframe" }
            // Only the first 256 bytes of an encrypted keyframe are encrypted
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(
              Cipher.DECRYPT_MODE,
              SecretKeySpec(keyBytes, "AES"),
              IvParameterSpec(ByteArray(16)),
            )
            // The decrypted block overwrites the start of the payload in place. Both the temporary
            // copy and the key bytes are zeroed so no plaintext key material lingers.
            cipher.doFinal(bytes, 0, 256).also { decrypted ->
              decrypted.copyInto(bytes)
              decrypted.fill(0)
            }
          } finally {
            keyBytes.fill(0)
          }
        }
      }
    }

  /**
   * Splits an Annex B stream at 00 00 01 and 00 00 00 01 start codes and returns the NAL bodies
   * without their prefixes. Any bytes before the first start code are dropped. Between 1 and 256
   * units are accepted.
   */
  internal fun nalUnits(bytes: ByteArray): List<ByteArray> {
    val starts = ArrayList<Pair<Int, Int>>()
    var index = 0
    while (index + 3 <= bytes.size) {
      val length = when {
        index + 4 <= bytes.size &&
          bytes[index].toInt() == 0 &&
          bytes[index + 1].toInt() == 0 &&
          bytes[index + 2].toInt() == 0 &&
          bytes[index + 3].toInt() == 1 -> 4
        // The four-byte form is tested first so that 00 00 00 01 is not read as a stray zero
        // followed by a three-byte code.
        bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 && bytes[index + 2].toInt() == 1 -> 3
        else -> 0
      }
      if (length > 0) {
        starts.add(index to index + length)
        index += length
      } else {
        index++
      }
    }
    require(starts.size in 1..256) { "Invalid NAL units" }
    return starts.mapIndexed { index, start ->
      val from = start.second
      val to = starts.getOrNull(index + 1)?.first ?: bytes.size
      // Two adjacent start codes would give an empty unit, which is rejected rather than returned.
      require(to > from) { "Empty NAL unit" }
      bytes.copyOfRange(from, to)
    }
  }

  /**
   * Re-adds a four-byte start code before each unit, the layout placed into the codec-specific
   * data buffers below.
   */
  private fun annexB(nals: List<ByteArray>): ByteArray =
    ByteArrayOutputStream().use { output ->
      val prefix = byteArrayOf(0, 0, 0, 1)
      nals.forEach { nal ->
        output.write(prefix)
        output.write(nal)
      }
      output.toByteArray()
    }

  internal fun format(bytes: ByteArray, hevcHint: Boolean): MediaFormat {
    // The detected codec overrides the caller's hint; the hint is used only when detection gives
    // neither "h264" nor "hevc".
    val hevc = when (EvdavelRecordingCodec.detect(bytes)) {
      "h264" -> false
      "hevc" -> true
      else -> hevcHint
    }
    val nals = nalUnits(bytes)
    // Reads the NAL type from the first header byte. For example, H.264 byte 0x67 gives 0x67 &
    // 0x1f = 7 (SPS), and HEVC byte 0x42 gives (0x42 >> 1) & 0x3f = 33 (SPS).
    fun type(nal: ByteArray) = if (hevc) (nal[0].toInt() shr 1) and 0x3f else nal[0].toInt() and 0x1f
    fun parameter(expected: Int) =
      nals.firstOrNull { type(it) == expected } ?: error("Missing codec parameter set")
    val sps = parameter(if (hevc) 33 else 7)
    val size = if (hevc) {
      NalUnitUtil.parseH265SpsNalUnit(sps, 0, sps.size).let { it.width to it.height }
    } else {
      NalUnitUtil.parseSpsNalUnit(sps, 0, sps.size).let { it.width to it.height }
    }
    // The width and height come from the SPS, and their product is capped at MAX_PIXELS before any
    // decoder is allocated.
    require(size.first > 0 && size.second > 0 && size.first.toLong() * size.second <= MAX_PIXELS) {
      "Invalid recording dimensions"
    }
    return MediaFormat.createVideoFormat(if (hevc) "video/hevc" else "video/avc", size.first, size.second).apply {
      setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
      )
      // The whole frame is queued as one input buffer, so the decoder must accept at least its
      // full size.
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bytes.size)
      if (hevc) {
        // HEVC takes VPS (32), SPS and PPS (34) together in csd-0. H.264 splits them, with the SPS
        // in csd-0 and the PPS (8) in csd-1.
        setByteBuffer(
          "csd-0",
          ByteBuffer.wrap(
            annexB(listOf(parameter(32), sps, parameter(34))),
          ),
        )
      } else {
        setByteBuffer("csd-0", ByteBuffer.wrap(annexB(listOf(sps))))
        setByteBuffer("csd-1", ByteBuffer.wrap(annexB(listOf(parameter(8)))))
      }
    }
  }

  internal fun decode(file: File, cache: File, key: String, hevcHint: Boolean): Result {
    val frame = payload(file, key)
    try {
      // This call only derives the MIME type. Each decoder attempt below builds a fresh format,
      // because a configured MediaFormat is not reused across codecs.
      val mime = format(frame, hevcHint).getString(MediaFormat.KEY_MIME)!!
      // Software decoders are tried first, at most two distinct decoders
      val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        .filterNot(MediaCodecInfo::isEncoder)
        .filter { info -> info.supportedTypes.any { it.equals(mime, true) } }
        .sortedBy { info ->
          !(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly else
            info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android."))
        }
        .distinctBy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.canonicalName else it.name }
        .take(2)
      // Each attempt is independent. A failure deletes any partly written PNG and moves on to the
      // next decoder; only when both candidates fail does the method throw.
      for (decoder in decoders) {
        var bitmap: Bitmap? = null
        var output: File? = null
        try {
          bitmap = decodeWith(decoder.name, format(frame, hevcHint), frame)
          output = File.createTempFile("smart-still-", ".png", cache)
          FileOutputStream(output).use { file ->
            require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, file))
          }
          return Result(output.absolutePath, bitmap.width, bitmap.height)
        } catch (_: Exception) {
          output?.delete()
        } finally {
          // Recycling happens after `Result` has already captured the width and height, so success
          // is unaffected.
          bitmap?.recycle()
        }
      }
      error("No decoder produced a recording image")
    } finally {
      frame.fill(0)
    }
  }

  /**
   * Feeds the frame once at timestamp 0 and then an end-of-stream buffer, and returns the first
   * non-empty output as a bitmap. The whole loop has a 3-second budget, polling input and output
   * in 10 ms steps, and it stops early if the thread is interrupted.
   */
  private fun decodeWith(name: String, format: MediaFormat, bytes: ByteArray): Bitmap =
    MediaCodec.createByCodecName(name).run {
      var started = false
      try {
        configure(format, null, null, 0)
        start()
        started = true
        val deadline = SystemClock.elapsedRealtime() + 3_000
        val info = MediaCodec.BufferInfo()
        var fed = false
        var ended = false
        while (SystemClock.elapsedRealtime() < deadline && !Thread.currentThread().isInterrupted) {
          if (!ended) {
            val index = dequeueInputBuffer(10_000)
            if (index >= 0) {
              if (!fed) {
                getInputBuffer(index)?.apply {
                  clear()
                  // This fails if the codec's buffer is smaller than the frame, even though
                  // KEY_MAX_INPUT_SIZE asked for room.
                  require(remaining() >= bytes.size)
                  put(bytes)
                } ?: error("No decoder input")
                queueInputBuffer(index, 0, bytes.size, 0, 0)
                fed = true
              } else {
                queueInputBuffer(index, 0, 0, 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                ended = true
              }
            }
          }
          val index = dequeueOutputBuffer(info, 10_000)
          if (index >= 0) {
            if (info.size <= 0) {
              releaseOutputBuffer(index, false)
              // An empty end-of-stream buffer means the decoder finished without producing a
              // picture.
              if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) error("Recording image timed out")
              continue
            }
            try {
              val image = getOutputImage(index) ?: error("No decoded image")
              return try {
                bitmap(image, outputFormat)
              } finally {
                image.close()
              }
            } finally {
              // The image is closed before its output buffer is released, and the buffer is
              // released even if conversion throws.
              releaseOutputBuffer(index, false)
            }
          }
        }
        error("Recording image timed out")
      } finally {
        // `stop` is attempted only after `start` succeeded, and its errors are ignored so that
        // `release` always runs.
        if (started) {
          try {
            stop()
          } catch (_: Exception) {}
        }
        release()
      }
    }

  // Converts a YUV 4:2:0 image to ARGB using BT.601 or BT.709 coefficients for limited or full range
  private fun bitmap(image: Image, format: MediaFormat): Bitmap {
    // Chroma is sampled at half resolution in both directions, using each plane's own row and
    // pixel strides, so both planar and semi-planar layouts work.
    require(image.format == ImageFormat.YUV_420_888 && image.planes.size == 3)
    val crop = image.cropRect
    val width = crop.width()
    val height = crop.height()
    require(width > 0 && height > 0 && width.toLong() * height <= MAX_PIXELS)
    val pixels = IntArray(width * height)
    val planes = image.planes
    fun sample(index: Int, x: Int, y: Int): Int {
      val plane = planes[index]
      return plane.buffer.get(
        plane.buffer.position() + y * plane.rowStride + x * plane.pixelStride,
      ).toInt() and 0xff
    }
    fun value(name: String, fallback: Int) =
      if (format.containsKey(name)) format.getInteger(name) else fallback
    // If the output format lacks these keys, the conversion assumes limited range and BT.601.
    val full = value(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED) ==
      MediaFormat.COLOR_RANGE_FULL
    val bt709 = value(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL) ==
      MediaFormat.COLOR_STANDARD_BT709
    for (y in 0 until height) {
      for (x in 0 until width) {
        val picture = crop.left + x
        val frame = crop.top + y
        val luma = sample(0, picture, frame)
        val u = sample(1, picture / 2, frame / 2) - 128
        val v = sample(2, picture / 2, frame / 2) - 128
        // In limited range, luma 16 with zero chroma maps to 0 and luma 235 maps to 219 × 1.164383
        // ≈ 255. Out-of-range results are clamped below.
        val red = (if (full) luma.toDouble() else (luma - 16) * 1.164383) +
          v * (if (bt709) {
            if (full) 1.5748 else 1.792741
          } else if (full) {
            1.402
          } else {
            1.596027
          })
        val green = (if (full) luma.toDouble() else (luma - 16) * 1.164383) -
          u * (if (bt709) {
            if (full) 0.187324 else 0.213249
          } else if (full) {
            0.344136
          } else {
            0.391762
          }) -
          v * (if (bt709) {
            if (full) 0.468124 else 0.532909
          } else if (full) {
            0.714136
          } else {
            0.812968
          })
        val blue = (if (full) luma.toDouble() else (luma - 16) * 1.164383) +
          u * (if (bt709) {
            if (full) 1.8556 else 2.112402
          } else if (full) {
            1.772
          } else {
            2.017232
          })
        // Each pixel is packed as opaque ARGB with 8 bits per channel.
        pixels[y * width + x] =
          (0xff shl 24) or
          (red.toInt().coerceIn(0, 255) shl 16) or
          (green.toInt().coerceIn(0, 255) shl 8) or
          blue.toInt().coerceIn(0, 255)
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
  }
}
