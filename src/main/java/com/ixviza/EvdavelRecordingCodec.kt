package com.ixviza

import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Finds the video codec of a saved `.tfseg` segment by walking its frame
// headers. When a key is given, the first 256 bytes of a video frame's payload
// are AES/CBC/NoPadding ciphertext with a zero IV and are decrypted before the
// payload is scanned.
object EvdavelRecordingCodec {
  /**
   * Frame tags the walk accepts; any other tag at a frame boundary ends the walk with null.
   */
  private val knownFrames = setOf("00dc", "10dc", "01dc", "01wb")

  fun inspect(file: File, key: String): String? {
    return try {
      RandomAccessFile(file, "r").use { source ->
        var offset = 0L
        // At most 256 frames are visited. The returns inside this inline lambda return from
        // inspect itself.
        repeat(256) {
          if (offset + 32 > source.length()) return null
          source.seek(offset)
          val header = ByteArray(32)
          source.readFully(header)
          val tag = String(header, 0, 4, Charsets.US_ASCII)
          if (tag !in knownFrames) return null
          // Little-endian 32-bit length from header bytes 4..7; bytes 00 10 00 00 give 4096.
          val payloadLength = (0..3).fold(0L) { value, i ->
            value or ((header[i + 4].toLong() and 0xff) shl (i * 8))
          }
          // A "10dc" frame has a 160-byte header; the other frames have 32 bytes.
          val dataOffset = if (tag == "10dc") 160 else 32
          if (payloadLength == 0L || (tag == "01wb" && payloadLength < 16)) return null
          // An "01wb" frame ends 16 bytes short of its length: at offset 0 with length 100 the
          // next frame is at 116.
          val nextFrame = offset + dataOffset + payloadLength -
            if (tag == "01wb") 16 else 0
          if (nextFrame > source.length()) return null
          if (tag == "00dc" || tag == "10dc") {
            source.seek(offset + dataOffset)
            // At most 64 KiB is scanned, so toInt cannot overflow.
            val sample = ByteArray(minOf(payloadLength, 64 * 1024).toInt())
            source.readFully(sample)
            if (key.isNotEmpty()) {
              val keyBytes = key.toByteArray(Charsets.UTF_8)
              // Only a 32-byte key and a full 256-byte head can be decrypted.
              if (keyBytes.size != 32 || sample.size < 256) return null
              val cipher = Cipher.getInstance("AES/CBC/NoPadding")
              cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(keyBytes, "AES"),
                IvParameterSpec(ByteArray(16)),
              )
              // 256 bytes is 16 AES blocks, as NoPadding needs whole blocks; the plaintext
              // replaces the ciphertext at the start of sample.
              val head = cipher.doFinal(sample, 0, 256)
              head.copyInto(sample)
              // Scrub the decrypted copy and the key bytes.
              head.fill(0)
              keyBytes.fill(0)
            }
            // The first video frame decides; later frames are never read.
            return detect(sample)
          }
          offset = nextFrame
        }
      }
      null
    } catch (_: Exception) {
      // Any read or cipher error leaves the codec unknown.
      null
    }
  }

  /**
   * Returns "h264" when an H.264 SPS and PPS are found, "hevc" when an HEVC
   * VPS, SPS and PPS are found, and null when neither or both are.
   */
  internal fun detect(b: ByteArray): String? {
    var h264Sps = false
    var h264Pps = false
    var hevcVps = false
    var hevcSps = false
    var hevcPps = false
    var i = 0
    while (i + 4 <= b.size) {
      val leadIn = when {
        // The four-byte start code is tested first, so the three-byte test does not match its last
        // three bytes.
        b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 0 && b[i + 3].toInt() == 1 -> 4
        b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1 -> 3
        else -> 0
      }
      if (leadIn == 0) {
        i++
        continue
      }
      i += leadIn
      if (i >= b.size) break
      val first = b[i].toInt() and 0xff
      // Skip NAL units with the forbidden bit set.
      if (first and 0x80 != 0) {
        // i already points past the start code, so the scan still moves on.
        continue
      }
      if (first and 0x1f == 7 && i + 4 <= b.size) h264Sps = true
      if (first and 0x1f == 8 && i + 2 <= b.size) h264Pps = true
      // An HEVC NAL header is two bytes; its nuh_temporal_id_plus1 bits are
      // never zero.
      if (i + 2 <= b.size && b[i + 1].toInt() and 0x07 != 0) {
        // The HEVC type is in bits 1..6 of the first byte: 32 VPS, 33 SPS, 34 PPS.
        val nalType = (first shr 1) and 0x3f
        if (nalType == 32 && i + 6 <= b.size) hevcVps = true
        if (nalType == 33 && i + 5 <= b.size) hevcSps = true
        if (nalType == 34 && i + 3 <= b.size) hevcPps = true
      }
    }
    val h264 = h264Sps && h264Pps
    val hevc = hevcVps && hevcSps && hevcPps
    // Both sets found, or neither, gives null.
    if (h264 == hevc) return null
    return if (h264) "h264" else "hevc"
  }
}
