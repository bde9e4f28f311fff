/*
 * Records a stream of YUV420 frames and 16-bit mono PCM chunks into an MP4 file, using an H.264
 * encoder, an AAC encoder and a muxer. start checks the arguments and free space, creates a
 * Session and sets up the codecs on a single worker thread. video and audio copy the caller's data
 * and queue it on that same worker, so codec and muxer work runs in one serial order. Encoded
 * packets are held until both tracks report their formats, then the muxer starts and writes them.
 * stop ends both streams, finishes and checks the file, then posts the result to the main thread,
 * which clears active and sets phase; discard deletes a finished clip.
 */
package com.ixviza

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object PlaybackClipRecorder {
    /**
     * The length limit is enforced by the delayed stop that start posts.
     */
    private const val MaxSeconds = 5 * 60
    /**
     * 150 MiB of usable space is needed in the clip directory, or start refuses.
     */
    private const val MinimumFreeBytes = 150L * 1024 * 1024
    /**
     * Mono 16-bit PCM at 8 kHz: 2 bytes per sample and 125 µs per sample, so 6,400 bytes is 3,200
     * samples, or 400 ms.
     */
    private const val AudioRate = 8_000
    private const val MaxAudioChunkBytes = 6_400
    /**
     * 66,666 µs between accepted frames, which matches the 15 fps set on the encoder.
     */
    private const val FrameIntervalMicros = 1_000_000L / 15
    /**
     * Caps on jobs queued on the worker; once a cap is reached, new frames or chunks are dropped
     * rather than queued.
     */
    private const val MaxPendingVideo = 2
    private const val MaxPendingAudio = 8

    /**
     * These describe the latest clip for status and discard, and they keep their values after the
     * session ends.
     */
    private var id = ""
    private var serial = ""
    private var startedAt = 0L
    private var file: File? = null
    private var error: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so setup, encoding, draining and stopping never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Evdavel-playback-clip") }

    /**
     * Holds idle, recording, stopping, ready or failed, and is read by status from the caller's
     * thread.
     */
    @Volatile private var phase = "idle"
    @Volatile private var active: Session? = null

    /**
     * Per-recording state, kept apart from the object fields so a late worker job only touches its
     * own session.
     */
    private class Session(
        val handle: Int,
        val width: Int,
        val height: Int,
        val file: File
    ) {
        /**
         * Timestamps are microseconds since this point, through now().
         */
        val origin = SystemClock.elapsedRealtimeNanos()
        val pendingVideo = AtomicInteger()
        val pendingAudio = AtomicInteger()
        var video: MediaCodec? = null
        var audio: MediaCodec? = null
        var mux: MediaMuxer? = null
        var videoTrack = -1
        var audioTrack = -1
        var started = false
        /**
         * Size of the packets held in waiting, capped at 4 MiB by the require in drain.
         */
        var waitingBytes = 0
        /**
         * Starts far enough back that the first frame passes the throttle: 0 - (-100,000) ≥
         * 66,666.
         */
        var lastVideo = -100_000L
        /**
         * Presentation time where the next PCM chunk begins; audio timestamps come from the bytes
         * fed, not from arrival time.
         */
        var lastAudioEnd = 0L
        /**
         * stop only saves the clip if at least one frame was queued.
         */
        var frames = 0
        /**
         * Volatile because captures reads it on the caller's threads while stop sets it.
         */
        @Volatile var stopping = false
        var failed = false
        val waiting = ArrayList<Packet>()
        fun now() = (SystemClock.elapsedRealtimeNanos() - origin) / 1_000L
        data class Packet(val video: Boolean, val bytes: ByteArray, val pts: Long, val flags: Int)
    }

    /**
     * path is added only in the ready phase.
     */
    fun status(): WritableMap = Arguments.createMap().apply {
        putString("phase", phase)
        putString("id", id)
        putString("serial", serial)
        putDouble("startedAt", startedAt.toDouble())
        if (phase == "ready") putString("path", Uri.fromFile(file).toString())
        error?.let { putString("error", it) }
    }

    fun captures(handle: Int) = active?.let { it.handle == handle && !it.stopping } == true

    fun start(
        context: Context,
        handle: Int,
        camera: String,
        width: Int,
        height: Int
    ): Boolean {
        // Dimensions must be even because the chroma planes are half width and half height.
        if (active != null || phase == "stopping" || handle == 0 || width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) return false
        val directory = File(context.filesDir, "PlaybackClips").apply { mkdirs() }
        if (directory.usableSpace < MinimumFreeBytes) return false
        id = UUID.randomUUID().toString()
        serial = camera
        startedAt = System.currentTimeMillis()
        error = null
        val session = Session(handle, width, height, File(directory, "$id.mp4"))
        file = session.file
        // active and phase are set before setup runs, so frames that arrive at once are accepted
        // and queue behind setup on the worker.
        active = session
        phase = "recording"

        worker.execute {
            try {
                session.mux = MediaMuxer(session.file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    // For example, 640×480×3 = 921,600 is raised to 1,000,000, and 1920×1080×3 =
                    // 6,220,800 is kept.
                    setInteger(MediaFormat.KEY_BIT_RATE, (width * height * 3).coerceIn(1_000_000, 8_000_000))
                    setInteger(MediaFormat.KEY_FRAME_RATE, 15)
                    // One key frame every 2 seconds.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                }
                video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                video.start()
                session.video = video

                val audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AudioRate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MaxAudioChunkBytes)
                }
                audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                audio.start()
                session.audio = audio
                // Feeds 160 samples of silence (20 ms) at time 0, so the audio track starts before
                // any real audio arrives.
                pcm(session, ByteArray(320), 0)
            } catch (_: Exception) {
                fail(session)
            }
        }
        // Auto-stop after 300 s, but only if this same session is still active.
        main.postDelayed({ if (active === session) stop() }, MaxSeconds * 1_000L)
        return true
    }

    fun video(handle: Int, y: ByteArray, u: ByteArray, v: ByteArray, width: Int, height: Int) {
        val session = active ?: return
        if (!captures(handle)) return
        // The encoder was configured for a fixed size, so a size change ends the recording.
        if (width != session.width || height != session.height) {
            main.post { if (active === session) stop() }
            return
        }
        // Frames with planes too short for the stated size are ignored.
        if (y.size < width * height || u.size < width * height / 4 || v.size < width * height / 4) return
        val timestamp = session.now()
        // Throttle to the encoder frame rate and drop frames while the worker is behind
        synchronized(session) {
            // With 30 fps input, a frame 33,333 µs after the last accepted one is dropped, so
            // about every second frame is kept; lastVideo moves only when a frame is accepted.
            if (timestamp - session.lastVideo < FrameIntervalMicros || session.pendingVideo.get() >= MaxPendingVideo) return
            session.lastVideo = timestamp
            session.pendingVideo.incrementAndGet()
        }
        // Copies are taken because the caller may reuse its arrays after this returns; each copy
        // is trimmed to the exact plane size.
        val yCopy = y.copyOf(width * height)
        val uCopy = u.copyOf(width * height / 4)
        val vCopy = v.copyOf(width * height / 4)
        worker.execute {
            try {
                if (!session.failed) {
                    session.video?.let { codec ->
                        val input = codec.dequeueInputBuffer(0)
                        if (input >= 0) {
                            val image = codec.getInputImage(input) ?: throw IllegalStateException("No encoder image")
                            val planes = arrayOf(yCopy, uCopy, vCopy)
                            try {
                                for (plane in 0..2) {
                                    val planeWidth = if (plane == 0) width else width / 2
                                    val planeHeight = if (plane == 0) height else height / 2
                                    val output = image.planes[plane]
                                    val buffer = output.buffer
                                    // Writes go through absolute put with the image's row and
                                    // pixel strides, so planar and interleaved chroma layouts both
                                    // work; the source rows are packed at planeWidth.
                                    val base = buffer.position()
                                    for (row in 0 until planeHeight) {
                                        for (column in 0 until planeWidth) {
                                            buffer.put(
                                                base +
                                                    row * output.rowStride +
                                                    column * output.pixelStride,
                                                planes[plane][row * planeWidth + column]
                                            )
                                        }
                                    }
                                }
                            } finally {
                                image.close()
                            }
                            // w×h×3/2 is the total size of the three YUV420 planes.
                            codec.queueInputBuffer(
                                input,
                                0,
                                width * height * 3 / 2,
                                timestamp,
                                0
                            )
                            session.frames += 1
                        }
                        drain(session, true)
                    }
                }
            } catch (_: Exception) {
                fail(session)
            } finally {
                // The count is decremented in finally, so a failed job still frees its slot under
                // MaxPendingVideo.
                session.pendingVideo.decrementAndGet()
            }
        }
    }

    fun audio(handle: Int, bytes: ByteArray, length: Int) {
        val session = active ?: return
        // An even length means whole 16-bit samples; chunks beyond MaxAudioChunkBytes or over the
        // pending cap are dropped.
        if (!captures(handle) || length <= 0 || length > MaxAudioChunkBytes || length > bytes.size || length % 2 != 0 || session.pendingAudio.get() >= MaxPendingAudio) return
        // The arrival time only decides how much silence goes in before this chunk.
        val timestamp = session.now()
        val copy = bytes.copyOf(length)
        session.pendingAudio.incrementAndGet()
        worker.execute {
            try {
                if (!session.failed) pcm(session, copy, timestamp)
            } catch (_: Exception) {
                fail(session)
            } finally {
                session.pendingAudio.decrementAndGet()
            }
        }
    }

    // Pads the audio track with silence (one sample is 125 µs) up to the given time
    private fun silenceUntil(session: Session, timestamp: Long) {
        // For a 1,000,000 µs gap, each pass feeds min(800, gap/125) = 800 samples (1,600 bytes,
        // 100 ms), so ten passes. The loop ends when the gap is under 125 µs or when feedPCM finds
        // no input buffer.
        while (timestamp - session.lastAudioEnd >= 125L &&
            feedPCM(session, ByteArray(minOf(800L, (timestamp - session.lastAudioEnd) / 125).toInt() * 2))) {
        }
    }

    private fun pcm(session: Session, bytes: ByteArray, timestamp: Long) {
        // If the chunk arrives at or before lastAudioEnd, no silence is added and the chunk is
        // appended straight after the previous audio.
        silenceUntil(session, timestamp)
        feedPCM(session, bytes)
    }

    private fun feedPCM(session: Session, bytes: ByteArray): Boolean {
        val codec = session.audio ?: return false
        // Draining first frees output buffers, so the codec can give back input buffers.
        drain(session, false)
        // Waits up to 10 ms; if none is free, the chunk is dropped and false stops any silence
        // loop.
        val input = codec.dequeueInputBuffer(10_000)
        if (input < 0) return false
        codec.getInputBuffer(input)!!.apply { clear(); put(bytes) }
        codec.queueInputBuffer(input, 0, bytes.size, session.lastAudioEnd, 0)
        // For example, 320 bytes is 160 samples, which adds 20,000 µs.
        session.lastAudioEnd += bytes.size / 2 * 1_000_000L / AudioRate
        drain(session, false)
        return true
    }

    // Returns true once the end of stream has been reached (or there is no codec)
    private fun drain(session: Session, video: Boolean): Boolean {
        // A codec that was never created counts as finished, so stop does not wait for it.
        val codec = (if (video) session.video else session.audio) ?: return true
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A timeout of 0 makes this non-blocking; it returns false once no output is ready.
            val output = codec.dequeueOutputBuffer(info, 0)
            when {
                output == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Each encoder reports its format once, and that format becomes its muxer
                    // track.
                    val track = session.mux!!.addTrack(codec.outputFormat)
                    if (video) session.videoTrack = track else session.audioTrack = track
                    // The muxer can only start after both tracks are added; held packets are then
                    // written in the order they came.
                    if (!session.started && session.videoTrack >= 0 && session.audioTrack >= 0) {
                        session.mux!!.start()
                        session.started = true
                        session.waiting.forEach { write(session, it) }
                        session.waiting.clear()
                        session.waitingBytes = 0
                    }
                }
                output >= 0 -> {
                    // An end-of-stream buffer can still carry data, so the flag is read before the
                    // buffer is written and released.
                    val done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    try {
                        // Codec config buffers are skipped because the muxer gets that data from
                        // the track format.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val bytes = ByteArray(info.size)
                            codec.getOutputBuffer(output)!!.run { position(info.offset); limit(info.offset + info.size); get(bytes) }
                            val packet = Session.Packet(video, bytes, info.presentationTimeUs, info.flags)
                            if (session.started) {
                                write(session, packet)
                            } else {
                                // Buffer packets until both tracks are known and the muxer has started
                                session.waitingBytes += bytes.size
                                // Past 4 MiB, require throws, and the caller's catch fails the
                                // session.
                                require(session.waitingBytes <= 4 * 1024 * 1024)
                                session.waiting.add(packet)
                            }
                        }
                    } finally {
                        // Released in finally, so the encoder does not run out of output buffers
                        // after an error.
                        codec.releaseOutputBuffer(output, false)
                    }
                    if (done) return true
                }
            }
        }
    }

    private fun write(session: Session, packet: Session.Packet) {
        val info = MediaCodec.BufferInfo().apply {
            set(0, packet.bytes.size, maxOf(0, packet.pts), packet.flags)
        }
        session.mux!!.writeSampleData(
            if (packet.video) session.videoTrack else session.audioTrack,
            ByteBuffer.wrap(packet.bytes),
            info
        )
    }

    /**
     * Called on the worker; stopping goes through the main thread and happens only if this session
     * is still active.
     */
    private fun fail(session: Session) {
        session.failed = true
        main.post { if (active === session) stop() }
    }

    fun stop() {
        val session = active ?: return
        // Repeated calls do nothing once a stop is under way.
        if (session.stopping) return
        session.stopping = true
        phase = "stopping"
        worker.execute {
            var saved = false
            try {
                if (!session.failed) {
                    // Pads the audio to the current time, so both tracks end at about the same
                    // point.
                    silenceUntil(session, session.now())
                    listOfNotNull(session.video, session.audio).forEach { codec ->
                        val input = codec.dequeueInputBuffer(100_000)
                        if (input < 0) throw IllegalStateException("Encoder did not finish")
                        codec.queueInputBuffer(input, 0, 0, session.now(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    }
                    val deadline = SystemClock.elapsedRealtime() + 5_000
                    var videoDone = false
                    var audioDone = false
                    // Both encoders are polled every 5 ms, for up to 5 s in total.
                    while (!(videoDone && audioDone) && SystemClock.elapsedRealtime() < deadline) {
                        if (!videoDone) videoDone = drain(session, true)
                        if (!audioDone) audioDone = drain(session, false)
                        if (!videoDone || !audioDone) Thread.sleep(5)
                    }
                    // Without both end-of-stream markers, a started muxer and at least one frame,
                    // the clip is marked failed.
                    require(videoDone && audioDone && session.started && session.frames > 0)
                    session.mux!!.stop()
                    saved = true
                }
            } catch (_: Exception) {
                saved = false
            } finally {
                // Codecs and the muxer are released whether or not saving worked, and errors from
                // release are ignored.
                listOfNotNull(session.video, session.audio).forEach {
                    try { it.stop() } catch (_: Exception) {}
                    try { it.release() } catch (_: Exception) {}
                }
                try { session.mux?.release() } catch (_: Exception) {}
            }
            if (saved) {
                // Make sure the written file is playable
                val retriever = MediaMetadataRetriever()
                saved = try {
                    retriever.setDataSource(session.file.absolutePath)
                    // The file must report a video track and a duration above zero to count as
                    // saved.
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes" &&
                        (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) > 0L
                } catch (_: Exception) {
                    false
                } finally {
                    retriever.release()
                }
            }
            // The outcome is applied on the main thread, and only if no other session has replaced
            // this one.
            main.post {
                if (active === session) {
                    active = null
                    phase = if (saved) "ready" else "failed"
                    error = if (saved) null else "Could not save this clip. Play for a few seconds and try again."
                }
            }
        }
    }

    fun discard(identifier: String) {
        // Only a finished clip whose id matches is deleted, never the one being recorded.
        if (active == null && identifier == id) {
            file?.delete()
            phase = "idle"
            error = null
        }
    }
}
