package com.ixviza

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Repack a Evdavel segment file that contains one or more 10dc blocks.
 *
 * The file is read as a sequence of blocks, each starting with a 4-byte
 * magic (00dc, 10dc, 01dc, 01wb) followed by a little-endian size. When
 * any 10dc block is present, the file is rewritten with every 10dc block
 * turned into a 00dc block: its 160-byte header is replaced by a 32-byte
 * one and its payload is kept. All other blocks are copied unchanged.
 *
 * Files without 10dc blocks are left intact.
 */
object EvdavelSegmentRepack {

    private const val HEADER = 32
    private const val LEGACY_HEADER = 160

    private val MAGICS = mapOf(
        "00dc" to false,
        "10dc" to true,
        "01dc" to false,
        "01wb" to false
    )

    private fun magicAt(b: ByteArray, off: Int): String? {
        if (off + 4 > b.size) return null
        val s = String(b, off, 4, Charsets.US_ASCII)
        return if (MAGICS.containsKey(s)) s else null
    }

    /**
     * Reads four bytes as an unsigned little-endian value, so the result is 0..4294967295; bytes
     * 10 00 00 00 give 16.
     */
    private fun leInt(b: ByteArray, off: Int): Long {
        return ((b[off].toLong() and 0xff)) or
                ((b[off + 1].toLong() and 0xff) shl 8) or
                ((b[off + 2].toLong() and 0xff) shl 16) or
                ((b[off + 3].toLong() and 0xff) shl 24)
    }

    /**
     * @return true if the file was rewritten in place (10dc blocks turned
     * into 00dc blocks), false if it was left untouched.
     */
    fun repackIfNeeded(path: String): Boolean {
        val src = File(path)
        // An unreadable file is reported as not rewritten.
        val bytes = try {
            src.readBytes()
        } catch (_: Throwable) {
            return false
        }

        var offset = 0
        var needsRepack = false
        // Only whole blocks are walked: the scan stops at an unknown magic, at fewer than 32 bytes
        // left, or at a block running past the end.
        while (offset + HEADER <= bytes.size) {
            val magic = magicAt(bytes, offset) ?: break
            val size = leInt(bytes, offset + 4)
            val headerLen = if ("10dc" == magic) LEGACY_HEADER else HEADER
            val dataLen = if ("01wb" == magic) {
                // 01wb sizes are reduced by 16, clamped at 0
                if (size >= 16) size - 16 else 0
            } else {
                size
            }
            // Summed as Long so sizes near 4 GB cannot wrap; a 10dc of size 1000 at offset 0 ends
            // at 1160.
            val total = headerLen.toLong() + offset.toLong() + dataLen
            if (total > bytes.size || total <= offset) break
            if ("10dc" == magic) needsRepack = true
            offset = total.toInt()
        }

        if (!needsRepack) return false

        // Rewrite the parsed blocks: 10dc becomes 00dc with a 32-byte header, others are copied as-is.
        val out = ByteArrayOutputStream(bytes.size)
        // Only the whole blocks found above are rewritten, so dataLen fits in an Int here.
        val end = offset
        offset = 0
        while (offset < end) {
            val magic = magicAt(bytes, offset) ?: break
            val size = leInt(bytes, offset + 4)
            val headerLen = if ("10dc" == magic) LEGACY_HEADER else HEADER
            val dataLen = if ("01wb" == magic) {
                if (size >= 16) size - 16 else 0
            } else {
                size
            }
            val dataEnd = dataLen.toInt()
            if ("10dc" == magic) {
                // Emit a standard 00dc block.
                out.write("00dc".toByteArray(Charsets.US_ASCII))
                // The size field is kept as-is, which suits 00dc since its data length equals
                // size; a 1160-byte 10dc becomes 1032 bytes.
                out.write(bytes, offset + 4, HEADER - 4) // copy remaining 28 header bytes
                out.write(bytes, offset + LEGACY_HEADER, dataEnd)
            } else {
                out.write(bytes, offset, headerLen + dataEnd)
            }
            offset += headerLen + dataEnd
        }

        // Keep any trailing bytes that were not parsed as blocks.
        if (end < bytes.size) {
            out.write(bytes, end, bytes.size - end)
        }
        // Write to a temporary sibling then rename over the original.
        return try {
            // The temporary file sits in the original's directory; the result is whatever renameTo
            // reports.
            val tmp = File(src.parentFile, src.name + ".repack")
            tmp.writeBytes(out.toByteArray())
            tmp.renameTo(src)
        } catch (_: Throwable) {
            false
        }
    }
}
