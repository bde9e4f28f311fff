/*
 * Plays a device stream, a recorded playback or an alert-video file on a texture and reports
 * progress to JS. JS props fill the public fields, and didSetProps applies them, starting or
 * tearing down the native play handle. play() picks a decode mode, creates audio helpers and wraps
 * this view in a per-mode ChannelObserver, then creates and starts the handle. Every callback
 * captures streamGeneration, and teardown bumps it, so work from an old handle is dropped. Two-way
 * talk and PTZ are small state machines: core events, main-thread timeouts and host lifecycle
 * events drive them.
 */
package com.ixviza

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.libcore.ChannelObserver
import com.libcore.ClientCore
import com.libcore.ZEventCode
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * React Native view that plays a Evdavel device stream on a [TextureView]:
 * real-time play, SD-card or cloud playback, or an alert-video file.
 *
 * Live play receives RGB32 frames ([OnRGBData]); recorded playback receives
 * YUV frames ([OnVideoData]) that are converted to RGB32. Each frame is put
 * into a [Bitmap], letterboxed and drawn onto the texture.
 */
class IxviZaView(context: Context) : TextureView(context),
    ChannelObserver, TextureView.SurfaceTextureListener, LifecycleEventListener {

    /**
     * DEV_* values are passed as the stream type to CreateDeviceHandle. The decode modes go to
     * SetDecodeMode and to the create calls.
     */
    companion object {
        private const val TAG = "IxviZaView"
        const val DEV_REAL_PLAY = 0
        const val DEV_PLAY_BACK = 1   // device (SD-card) playback
        const val DEV_APP_CLOUD_PLAY = 4 // Evdavel cloud-file playback
        const val SOFTWARE_DECODE = 0
        const val RGB_DECODE = 2

        // The view that most recently started playing
        private var currentRef: WeakReference<IxviZaView>? = null
        /**
         * Returns null once teardown has cleared the reference for this view, or once the view has
         * been garbage-collected.
         */
        fun currentView(): IxviZaView? = currentRef?.get()
    }

    // ---- Play inputs (set from JS props) ----
    var registerCode: String? = null
    /**
     * Passed as the first argument to SetDecodeMode and to every handle-create call.
     */
    var platform: Int = 0
    var deviceId: String? = null
    var deviceIp: String? = null
    var devicePort: Int = 0
    /**
     * Used only by StartRealPlay.
     */
    var reqConnMode: Int = 0
    var videoType: Int = 0
    var channel: Int = 0
    /**
     * Passed to StartRealPlay, StartPlayBack and StartAppCloudPlay. Alert-file play takes no
     * timeout.
     */
    var timeoutMs: Int = 20000

    // ---- Encryption params (applied via SetParams after create) ----
    // The stream's AES key; when set, it is handed to the core after the
    // play handle is created.
    var aesKey: String? = null
    /**
     * Sent as 1 or 0 under "audio_encrypt", and only when aesKey is non-empty.
     */
    var audioEncryption: Boolean = false

    /** Play once props are set, and restart when the source changes. */
    var autoPlay: Boolean = false
    /** Mute: opens or closes sound on the native play handle. */
    var muted: Boolean = true

    /** Two-way talk over the live stream. */
    var talkEnabled: Boolean = false
    /**
     * didSetProps compares this with talkApplied, so a talk start happens once per false-to-true
     * change and not on every prop update.
     */
    var talkRequested: Boolean = false
    /** Keep the device's sound playing while talking. */
    var talkFullDuplex: Boolean = false
    /**
     * The talkRequested value seen by the previous didSetProps call.
     */
    private var talkApplied = false
    /**
     * Set when the core confirms the start (Z_START_TALK_OK). While true, microphone PCM is sent
     * and device sound stays closed unless talkFullDuplex is set.
     */
    private var talkActive = false
    /**
     * Set from StartTalk until the start reply arrives or talk ends. A 5 s timeout guards it.
     */
    private var talkStarting = false
    /**
     * Set from a stop request until settleTalk sees no core replies outstanding, then JS gets
     * "idle".
     */
    private var talkStopping = false
    /**
     * True while a StartTalk reply (OK or FAILED) is still expected from the core.
     */
    private var talkWaitStart = false
    /**
     * True while a StopTalk reply is still expected. settleTalk waits for it.
     */
    private var talkWaitStop = false
    /**
     * Makes beginTalk refuse after a timeout, a send or stop failure, or a remote stop during
     * start. Only teardown clears it.
     */
    private var talkBlocked = false
    /**
     * Bumped on each talk transition, so a pending 5 s timeout from an earlier step sees a
     * mismatch and does nothing.
     */
    private var talkGeneration = 0
    /**
     * Counts PCM frames sent since the last beginTalk. It appears only in trace lines.
     */
    private var talkFramesSent = 0
    private var audioIO: EvdavelAudioIO? = null
    /**
     * Set by an audio interruption, pause, teardown or a terminal play event. While set,
     * applyMuted keeps sound closed until soundRequested, beginTalk or onHostResume clears it.
     */
    private var audioInterrupted = false
    private var playbackAudio: EvdavelPlaybackAudio? = null
    /**
     * Volatile because OnAudioData reads it on the core callback thread while applyMuted writes it
     * on the main thread.
     */
    @Volatile private var playbackAudioEnabled = false
    private var playbackAudioFrames = 0
    /**
     * Main-thread handler for posted core events, first-frame reports and the talk and PTZ
     * timeouts.
     */
    private val audioMain = Handler(Looper.getMainLooper())
    private var liveRenderer: LiveRgbRenderer? = null
    /**
     * Bumped by play and teardown. Callbacks and posts compare it with the value they captured and
     * do nothing on a mismatch.
     */
    @Volatile private var streamGeneration = 0

    /** Allows PTZ moves; off by default. */
    var ptzEnabled: Boolean = false
    /**
     * The PTZ direction currently moving, or 0 when none.
     */
    private var ptzMoving = 0
    /**
     * Bumped by every stopPtz, so the delayed auto-stop of an earlier move becomes a no-op.
     */
    private var ptzGeneration = 0
    /**
     * False between onHostPause (or onHostDestroy) and onHostResume. It also gates recordings, PTZ
     * moves and playback sound.
     */
    private var ptzForeground = true

    /**
     * Set when live play was wanted but the host was not resumed, or when live play was torn down
     * on pause. onHostResume consumes it to call play().
     */
    private var resumeLiveWhenActive = false

    /** Alert-video file played when [playMode] is "file". */
    var filePath: String? = null
    /** Remote flag passed to SD-card playback. */
    var isRemote: Boolean = false
    /** Playback start time; file playback falls back to "0". */
    var startTime: String? = null
    /** "file" plays [filePath]; "sd" and "cloud" play back recordings from
     *  the device or the cloud; anything else is real-time play. */
    var playMode: String? = null
    /** Time-zone offset passed to cloud playback. */
    var timeZoneOffset: Int = 0
    /** Pauses or resumes the play handle. */
    var paused: Boolean = false
    /** A hidden view tears its stream down. */
    var hidden: Boolean = false

    /** Media type passed to the core when starting play. */
    var mediaType: Int = 0

    // ---- internal state ----
    private var handle: Int = 0
    /**
     * True from a successful handle creation in play() until teardown.
     */
    private var playing = false
    /**
     * Set by markDirty and cleared by didSetProps. It also lets onSurfaceTextureAvailable run a
     * start that was deferred.
     */
    private var propsDirty = false
    /**
     * Volatile because the surface callbacks write it and draw() reads it from frame callbacks.
     */
    @Volatile private var surfaceReady = false
    /**
     * Reused for every frame of the same size. It is reallocated only when the frame size changes.
     */
    private var bitmap: Bitmap? = null
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Counts frames received since play(). renderedCount counts only frames that were actually
     * drawn.
     */
    private var frameCount = 0
    private var renderedCount = 0
    /**
     * Volatile because frame callbacks set it while main-thread checks read it. It gates
     * recording, talk and PTZ until a frame has been shown.
     */
    @Volatile private var reportedFirstFrame = false

    // What the current play was started with — to detect real prop changes.
    private var openRegisterCode: String? = null
    /**
     * Snapshot of the source that play() opened. needsRestart compares it with the current props.
     */
    private var openDeviceId: String? = null
    private var openFilePath: String? = null
    private var openChannel: Int = -1
    private var openMediaType: Int = -1

    /**
     * The view is its own surface listener, so surface availability can trigger the deferred start
     * in onSurfaceTextureAvailable.
     */
    init {
        surfaceTextureListener = this
        isOpaque = true
        // sentinels: nothing has been opened yet
        openChannel = -1
        openMediaType = -1
    }

    /** Coalesce a prop change (RN may set several props in one tick). */
    fun markDirty() { propsDirty = true }

    /**
     * Grab the texture's current frame as a PNG at [path].
     * Returns whether the PNG was written.
     */
    fun writeSnapshotTo(path: String): Boolean {
        // Any failure to read the texture, or a null bitmap, returns false before a file is
        // created.
        val bmp = try { getBitmap() } catch (_: Throwable) { null } ?: return false
        return try {
            // The result is whatever compress reports. An exception while opening or writing the
            // file also yields false.
            FileOutputStream(File(path)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (_: Throwable) {
            false
        }
    }

    /** Called after JS props are applied. */
    fun didSetProps() {
        // PTZ and talk are handled on every call, even when no prop is dirty. Talk ends when it is
        // disabled or unrequested, and begins only on a new request: two calls with talkRequested
        // true call beginTalk once.
        if (!ptzEnabled) stopPtz()
        if (!talkEnabled || !talkRequested) endTalk()
        if (talkRequested && !talkApplied) beginTalk()
        talkApplied = talkRequested
        if (propsDirty) {
            propsDirty = false
            // Hidden wins over every other prop. Mute and pause are not applied, and no play
            // starts.
            if (hidden) { teardown(); return }
            applyMuted()
            applyPaused()
            // A dirty prop that is not a source prop, such as muted, only reapplies sound and
            // pause. The handle is torn down and recreated only with autoPlay, and only when
            // nothing is playing or needsRestart reports a change.
            if (autoPlay && (!playing || needsRestart())) {
                teardown()
                play()
            }
        }
    }

    /**
     * Compares only these five fields with the values snapshotted by play().
     */
    private fun needsRestart(): Boolean =
        openRegisterCode != registerCode ||
            openDeviceId != deviceId ||
            openFilePath != filePath ||
            openChannel != channel ||
            openMediaType != mediaType

    private fun isFileMode(): Boolean = playMode == "file"
    /**
     * Both "sd" and "cloud" count as recorded playback. Any other value except "file" means live
     * play.
     */
    private fun isPlaybackMode(): Boolean = playMode == "sd" || playMode == "cloud"

    private fun play() {
        // Resolves the app-level React context for a themed context, falling back to the view's
        // own context.
        val host = (context as? ThemedReactContext)?.reactApplicationContext
            ?: context as? ReactContext
        val hostState = host?.lifecycleState
        val nativeState = (context as? ReactContext)?.lifecycleState
        if (!isFileMode() && !isPlaybackMode()) {
            Log.i(TAG, "live lifecycle host=$hostState view=$nativeState")
        }
        // Live play starts only while the host is RESUMED. Otherwise the request is parked in
        // resumeLiveWhenActive and onHostResume retries it.
        if (!isFileMode() && !isPlaybackMode() && host?.lifecycleState != LifecycleState.RESUMED) {
            resumeLiveWhenActive = true
            return
        }
        resumeLiveWhenActive = false
        // Validation failures emit startFailed with code 0 and create no handle, so playing stays
        // false.
        if (deviceId.isNullOrEmpty() && !isFileMode()) { emit("startFailed", 0, "no deviceId"); return }
        if (isFileMode() && filePath.isNullOrEmpty()) { emit("startFailed", 0, "file playback needs a filePath"); return }
        if (isPlaybackMode() && startTime.isNullOrEmpty()) {
            emit("startFailed", 0, "playback needs a startTime")
            return
        }
        // Recorded playback decodes to YUV frames (OnVideoData); live play
        // gets RGB32 frames (OnRGBData).
        val decodeMode = if (isFileMode() || isPlaybackMode()) SOFTWARE_DECODE else RGB_DECODE
        // The decode mode is set on the core before the handle is created. Recorded modes use
        // SOFTWARE_DECODE, live uses RGB_DECODE.
        ClientCore.SetDecodeMode(platform, decodeMode)
        // Starts a new generation. All callbacks built below capture it, and teardown invalidates
        // it.
        streamGeneration++
        val generation = streamGeneration
        val audioSink = if (isFileMode() || isPlaybackMode()) {
            // The callback runs on an audio interruption and suspends sound only if this stream is
            // still current.
            EvdavelPlaybackAudio(context) { if (generation == streamGeneration) suspendAudio() }
        } else null
        playbackAudio = audioSink
        playbackAudioEnabled = false
        playbackAudioFrames = 0

        val liveAudio = if (!isFileMode() && !isPlaybackMode()) {
            // The microphone callback sends PCM only while talk is active, requested and enabled,
            // the handle exists and the generation is current.
            EvdavelAudioIO(context, { pcm ->
                if (!talkActive || !talkRequested || !talkEnabled || handle == 0 ||
                    generation != streamGeneration) return@EvdavelAudioIO
                ClientCore.TalkSendData(handle, pcm, 320)
                talkFramesSent++
            }) { if (generation == streamGeneration) suspendAudio() }
        } else null
        val renderer = if (liveAudio != null) {
            // Live frames go through the renderer, which calls back with a bitmap. Only a
            // successful draw counts as rendered.
            LiveRgbRenderer { bitmap ->
                if (generation != streamGeneration || !draw(bitmap)) return@LiveRgbRenderer
                renderedCount++
                if (!reportedFirstFrame) {
                    // The flag is set before the post, so later frames do not post a second
                    // firstFrame. The emit itself is checked again against the generation on the
                    // main thread.
                    reportedFirstFrame = true
                    val size = "${bitmap.width}x${bitmap.height}"
                    audioMain.post {
                        if (generation == streamGeneration) {
                            Log.i(TAG, "first paced RGB frame $size")
                            emit("firstFrame", 0, "frames drawn $renderedCount $size")
                        }
                    }
                }
            }
        } else null
        liveRenderer = renderer
        audioIO = liveAudio
        audioInterrupted = false
        // Callbacks from a core handle reach this view only while the stream
        // generation assigned above is still current.
        val sink: ChannelObserver = if (audioSink != null) object : ChannelObserver by this@IxviZaView {
            // Recorded playback: YUV frames and PCM audio, also fed to the clip recorder.
            override fun OnVideoData(y: ByteArray?, u: ByteArray?, v: ByteArray?,
                                     w: Int, h: Int, t: Int) {
                // Frames are drawn only while playing and current. OnAbsoluteTime and OnRawData
                // are not overridden and go straight to the view through delegation.
                if (generation == streamGeneration && playing) {
                this@IxviZaView.OnVideoData(y, u, v, w, h, t)
                }
            }
            // Events hop to the main thread and are dropped unless the stream is current, still
            // playing and from the current handle.
            override fun OnChannelEvent(code: Int, extra: String?, eventHandle: Int) {
                audioMain.post {
                    if (generation == streamGeneration && playing && eventHandle == handle) {
                        this@IxviZaView.OnChannelEvent(code, extra, eventHandle)
                    }
                }
            }
            override fun OnAudioData(data: ByteArray?, length: Int) {
                // PCM is dropped until applyMuted enables playback audio. When enabled only for a
                // recording, the clip recorder still gets data while the speaker sink does not.
                if (generation != streamGeneration || !playbackAudioEnabled || data == null) return
                PlaybackClipRecorder.audio(handle, data, length)
                if (!muted) audioSink.enqueue(data, length)
                playbackAudioFrames++
                if (playbackAudioFrames == 1 || playbackAudioFrames == 50) {
                    EvdavelTrace.line("playback audio handle=$handle pcm_callbacks=$playbackAudioFrames bytes=$length")
                }
            }
        } else if (liveAudio != null) object : ChannelObserver by this@IxviZaView {
            // Live RGB frames go to the renderer instead of being drawn here. Other callbacks
            // delegate to the view.
            override fun OnRGBData(rgb: IntArray?, w: Int, h: Int, t: Int) {
                if (rgb != null && generation == streamGeneration) renderer?.offer(rgb, w, h)
            }
            override fun OnAudioData(data: ByteArray?, length: Int) {
                // Live audio PCM goes to the audio helper whatever the generation.
                if (data != null) liveAudio.enqueue(data, length)
            }
            override fun OnChannelEvent(code: Int, extra: String?, eventHandle: Int) {
                // The clip recorder learns of the event on the callback thread, before the
                // main-thread post. Codes outside ZEventCode.entries are ignored.
                ZEventCode.entries.getOrNull(code)?.name?.let {
                    LiveClipRecorder.streamEvent(it, eventHandle)
                }
                audioMain.post {
                    if (generation == streamGeneration) this@IxviZaView.OnChannelEvent(code, extra, eventHandle)
                }
            }
            // Live play gets RGB frames, so YUV callbacks are ignored.
            override fun OnVideoData(y: ByteArray?, u: ByteArray?, v: ByteArray?,
                                     w: Int, h: Int, t: Int) {}
        } else this

        // 1) Create the handle, routed by source: alert file, SD-card
        //    playback, app cloud, or real-time play.
        handle = when {
            // Alert files get their own handle type. "sd" passes stream type 1, "cloud"
            // DEV_APP_CLOUD_PLAY, and live DEV_REAL_PLAY.
            isFileMode() ->
                ClientCore.CreateAlertPlayHandle(platform, filePath, sink, decodeMode)
            playMode == "sd" ->
                ClientCore.CreateDeviceHandle(platform, deviceId, channel, sink, 1, decodeMode)
            playMode == "cloud" ->
                ClientCore.CreateDeviceHandle(platform, deviceId, channel, sink, DEV_APP_CLOUD_PLAY, decodeMode)
            else ->
                ClientCore.CreateDeviceHandle(platform, deviceId, channel, sink, DEV_REAL_PLAY, decodeMode)
        }
        // A handle of 0 means creation failed. The snapshot and playing stay untouched, so the
        // next dirty props still count as not playing.
        if (handle == 0) {
            liveRenderer?.close(); liveRenderer = null
            emit("startFailed", 0, "could not create a play handle"); return
        }
        // 1b) Hand the AES key and audio encryption flag to the core; live
        //     play also gets a play speed.
        aesKey?.takeIf { it.isNotEmpty() }?.let { key ->
            val json = JSONObject().apply {
                // Sent only when aesKey is non-empty. The play_speed entry is added for live play
                // alone.
                put("aes_key", key)
                put("audio_encrypt", if (audioEncryption) 1 else 0)
                if (!isFileMode() && !isPlaybackMode()) put("play_speed", 16.0)
            }
            ClientCore.SetParams(handle, json.toString())
        }
        // Snapshot for needsRestart. It is also used for the serial checks in the recording
        // methods and for talk events.
        openRegisterCode = registerCode; openDeviceId = deviceId; openFilePath = filePath
        openChannel = channel; openMediaType = mediaType
        playing = true
        // Only the last view to start play is reachable through currentView().
        currentRef = WeakReference(this)
        // The counters and first-frame flag restart for each new handle.
        frameCount = 0; renderedCount = 0; reportedFirstFrame = false

        if (isFileMode()) {
            // Alert playback starts at "0" when no startTime is set. File and live play emit
            // startOK right away, while "sd" and "cloud" wait for Z_START_PLAY_OK, which
            // OnChannelEvent maps to startOK.
            ClientCore.StartAlertPlay(
                handle,
                filePath,
                if (startTime.isNullOrEmpty()) "0" else startTime,
            )
            applyMuted()
            applyPaused()
            emit("startOK", 0, "")
        } else if (playMode == "sd") {
            ClientCore.StartPlayBack(
                handle,
                timeoutMs,
                startTime,
                deviceIp.orEmpty(),
                devicePort,
                mediaType,
                if (isRemote) 1 else 0,
            )
        } else if (playMode == "cloud") {
            ClientCore.StartAppCloudPlay(handle, timeoutMs, startTime, timeZoneOffset)
        } else {
            ClientCore.StartRealPlay(handle, timeoutMs, mediaType, deviceIp.orEmpty(), devicePort, reqConnMode)
            applyMuted()
            emit("startOK", 0, "")
        }
        if (isFileMode() || isPlaybackMode()) {
            // Apply sound and pause state to the started recorded playback.
            applyMuted()
            applyPaused()
        }
    }

    /**
     * Start recording the playing alert file for [serial], once it is
     * running, unpaused and has drawn a frame.
     */
    fun startPlaybackRecordingForSerial(serial: String): Boolean {
        // Requires an unpaused alert file that has shown a frame, is attached and in the
        // foreground, and was opened for this serial. Any mismatch returns false without side
        // effects.
        if (!playing || handle == 0 || !isFileMode() || paused ||
            !reportedFirstFrame || !isAttachedToWindow() || !ptzForeground ||
            openDeviceId != serial) return false
        // The recorder gets the size of the last decoded frame.
        val started = PlaybackClipRecorder.start(context, handle, serial, frameWidth, frameHeight)
        // Reapplies sound so that applyMuted keeps the sound open for the recording, even when
        // muted.
        if (started) applyMuted()
        return started
    }

    /**
     * Reapplies sound state for recorded modes only. Live audio is left alone.
     */
    fun refreshPlaybackAudio() {
        if (isFileMode() || isPlaybackMode()) applyMuted()
    }

    /**
     * Start a manual recording of the live stream for [serial], if one is
     * playing and has produced a frame.
     */
    fun startRecordingForSerial(serial: String): Boolean {
        // Only live play qualifies, and only once a frame has been shown and the opened device
        // matches the serial.
        if (!playing || handle == 0 || isFileMode() || isPlaybackMode() ||
            !reportedFirstFrame || !isAttachedToWindow() ||
            !ptzForeground || openDeviceId != serial) return false
        return LiveClipRecorder.start(context, handle, serial)
    }

    /**
     * Stops everything tied to the current handle: recordings, PTZ, renderer, audio and talk. Then
     * it bumps both generations so pending callbacks and timeouts become no-ops. It can be called
     * repeatedly: a second call with no handle changes only flags.
     */
    fun teardown() {
        if (PlaybackClipRecorder.captures(handle)) PlaybackClipRecorder.stop()
        resumeLiveWhenActive = false
        stopPtz()
        liveRenderer?.close(); liveRenderer = null
        audioInterrupted = true
        // endTalk must run while handle is still set, so StopTalk reaches the core. The talk flags
        // it sets are cleared just below.
        endTalk()
        audioIO?.stop(); audioIO = null
        playbackAudioEnabled = false
        playbackAudio?.stop(); playbackAudio = null
        talkGeneration++; streamGeneration++
        talkStarting = false; talkActive = false; talkStopping = false
        talkWaitStart = false; talkWaitStop = false; talkBlocked = false
        // The shared reference is cleared only when it still points at this view.
        if (currentView() === this) currentRef = null
        if (handle != 0 || playing) {
            EvdavelTrace.line("down dev=${openDeviceId ?: "(nil)"} handle=$handle frames=$frameCount drawn=$renderedCount")
        }
        if (handle != 0) {
            // Captured because handle is zeroed next and playMode may change before the recorder
            // runs the callback. Only alert-file handles get StopPlay before DestroyHandle.
            val doomed = handle; val file = isFileMode()
            LiveClipRecorder.finishHandle(doomed) {
                if (file) ClientCore.StopPlay(doomed)
                ClientCore.DestroyHandle(doomed)
            }
            handle = 0
        }
        if (playing) {
            playing = false
            // Clearing these makes needsRestart differ on the next props and makes the recording
            // serial checks fail.
            openDeviceId = null
            openFilePath = null
            clearToBlack()
        }
    }

    private fun stopPtz() {
        // Always invalidates a pending auto-stop, but sends a stop command only when a move is in
        // progress.
        ptzGeneration++
        if (ptzMoving == 0) return
        ptzMoving = 0
        if (handle != 0) ClientCore.PtzConfigEx(handle, 0, 0, 0)
    }

    /** Directions 1..4 start a move that stops by itself after 8 s; any other value only stops. */
    fun movePtz(direction: Int) {
        // Stopping first means a new direction replaces the old one. For example, movePtz(5) only
        // stops.
        stopPtz()
        if (direction !in 1..4 || !ptzEnabled || !ptzForeground || hidden || !isAttachedToWindow() ||
            !hasWindowFocus() || !playing || handle == 0 || !reportedFirstFrame ||
            isFileMode() || isPlaybackMode()) return
        ptzMoving = direction
        ClientCore.PtzConfigEx(handle, direction, 0, 0)
        val expected = ptzGeneration
        // Auto-stop after 8 s unless another stopPtz or movePtz has bumped the generation since.
        audioMain.postDelayed({ if (expected == ptzGeneration) stopPtz() }, 8_000)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus ends any PTZ move. movePtz also refuses to start without focus.
        if (!hasWindowFocus) stopPtz()
    }

    private fun applyMuted() {
        // Sound state needs a handle. Both branches are called again whenever talk, pause,
        // recording or lifecycle state changes.
        if (handle == 0) return
        val recorded = isFileMode() || isPlaybackMode()
        if (!recorded && !isPlaybackMode()) {
            // Live device sound is open only when unmuted, uninterrupted and not talking, unless
            // full duplex. For example, muted=false and talkActive=true without full duplex gives
            // CloseSound.
            val enable = !muted && (!talkActive || talkFullDuplex) && !audioInterrupted
            if (enable) ClientCore.OpenSound(handle) else ClientCore.CloseSound(handle)
            if (recorded || isPlaybackMode()) return
            // The audio helper gets the microphone flag and the speaker flag. A false result while
            // talking ends talk and reports audioUnavailable.
            if (audioIO?.start(talkActive && !audioInterrupted, enable) == false &&
                talkActive
            ) {
                endTalk()
                talkEvent("failed", "audioUnavailable")
            }
        } else {
            // A running clip recording of this handle keeps sound open so the recorder keeps
            // receiving PCM.
            val recording = PlaybackClipRecorder.captures(handle)
            if (playing && !muted && !paused && !audioInterrupted &&
                ptzForeground && isAttachedToWindow()) {
                // Playback sound opens if the speaker sink starts or a recording needs the data.
                // Either way OnAudioData starts accepting PCM.
                playbackAudioEnabled = playbackAudio?.start() == true || recording
                if (playbackAudioEnabled) ClientCore.OpenSound(handle) else ClientCore.CloseSound(handle)
                return
            }
            // Paused, muted, interrupted, backgrounded or detached: sound stays open only for a
            // recording, and the speaker sink stops.
            playbackAudioEnabled = recording
            if (recording) ClientCore.OpenSound(handle) else ClientCore.CloseSound(handle)
            playbackAudio?.stop()
        }
    }

    /** An explicit sound action clears the passive audio interruption. */
    fun soundRequested() {
        // markDirty makes the next didSetProps reapply sound.
        audioInterrupted = false
        markDirty()
    }

    /**
     * Each talk transition is logged, then sent to JS as onTalkStatus with state, reason and
     * device id.
     */
    private fun talkEvent(state: String, reason: String = "") {
        EvdavelTrace.line("talk state=$state reason=$reason handle=$handle pcm_frames=$talkFramesSent")
        val event = Arguments.createMap().apply {
            putString("state", state)
            putString("reason", reason)
            // Prefer the opened device, falling back to the requested id.
            putString("deviceId", openDeviceId ?: deviceId.orEmpty())
        }
        (context as? ReactContext)
            ?.getJSModule(RCTEventEmitter::class.java)
            ?.receiveEvent(id, "onTalkStatus", event)
    }

    private fun beginTalk() {
        // Talk needs focused, attached live play that has shown a frame, with props unchanged
        // since play() and no talk step in progress or blocked. Otherwise "failed/notReady" is
        // reported and no state changes.
        val canStart = talkEnabled && talkRequested && hasWindowFocus() && playing && handle != 0 &&
            reportedFirstFrame && isAttachedToWindow() &&
            !needsRestart() && !isFileMode() && !isPlaybackMode() && !talkStarting && !talkActive && !talkStopping && !talkBlocked
        if (!canStart) { talkEvent("failed", "notReady"); return }
        // Microphone permission is checked before any core call. A denial changes no state.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            talkEvent("failed", "microphoneDenied")
            return
        }
        // A talk request clears a passive audio interruption.
        audioInterrupted = false
        talkStarting = true
        talkWaitStart = true
        talkFramesSent = 0
        talkEvent("starting")
        ClientCore.StartTalk(handle)
        // Give up if the core has not confirmed the start within 5 s.
        val generation = ++talkGeneration
        audioMain.postDelayed({
            if (generation == talkGeneration && talkStarting) {
                endTalk(); talkBlocked = true; talkEvent("failed", "timeout")
            }
        }, 5_000)
    }

    fun endTalk() {
        // A no-op unless a start is pending or talk is active. Otherwise talk moves to stopping,
        // which only Z_STOP_TALK_OK or settleTalk resolves.
        if (!talkStarting && !talkActive) return
        talkStarting = false
        talkActive = false
        talkStopping = true
        talkWaitStop = true
        audioIO?.stop()
        if (handle != 0) ClientCore.StopTalk(handle)
        talkEvent("stopping")
        // With talkActive now false, applyMuted can reopen device sound.
        applyMuted()
        val generation = ++talkGeneration
        // If no stop reply arrives within 5 s, talk is blocked and stopTimeout is reported. The
        // flags stay as they are.
        audioMain.postDelayed({
            if (generation == talkGeneration && talkStopping) {
                talkBlocked = true; talkEvent("failed", "stopTimeout")
            }
        }, 5_000)
    }

    private fun settleTalk() {
        // Reports idle only once both core replies have arrived, so a late start or stop reply
        // cannot revive state.
        if (!talkStopping || talkWaitStart || talkWaitStop) return
        talkStopping = false
        talkGeneration++
        talkEvent("idle")
    }

    /**
     * Returns true when the event is a talk event. OnChannelEvent then stops, so talk events never
     * reach onPlayStatus.
     */
    private fun receiveTalk(event: String): Boolean {
        when (event) {
            "Z_START_TALK_OK" -> {
                // A start confirmed while still wanted makes talk active. A start confirmed after
                // cancellation is stopped at once unless a stop is already pending.
                talkWaitStart = false
                if (talkStarting && talkRequested && talkEnabled && !talkBlocked &&
                    !audioInterrupted) {
                    talkStarting = false
                    talkActive = true
                    talkGeneration++
                    applyMuted()
                    // applyMuted may have ended talk if audio could not start, so "active" is
                    // reported only when it survived.
                    if (talkActive) talkEvent("active")
                } else {
                    if (!talkWaitStop && handle != 0) {
                        talkWaitStop = true
                        talkStopping = true
                        ClientCore.StopTalk(handle)
                    }
                    settleTalk()
                }
                return true
            }
            "Z_START_TALK_FAILED" -> {
                // endTalk issues StopTalk and sets talkWaitStop, so settleTalk here reaches idle
                // only once that stop reply arrives.
                talkWaitStart = false
                endTalk()
                settleTalk()
                talkEvent("failed", "startFailed")
                return true
            }
            "Z_SEND_TALK_FAILED", "Z_STOP_TALK_FAILED" -> {
                // After a send or stop failure, talk is blocked until teardown.
                endTalk()
                talkBlocked = true
                talkEvent("failed", if (event == "Z_SEND_TALK_FAILED") "sendFailed" else "stopFailed")
                return true
            }
            "Z_STOP_TALK_OK" -> {
                // If talk was still starting or active, the device stopped it without a local
                // request. A remote stop during start blocks further attempts, and a pending start
                // reply keeps talk in stopping.
                talkWaitStop = false
                val wasAttemptingOrActive = talkStarting || talkActive
                if (wasAttemptingOrActive) {
                    // The device ended talk on its own; a stop during start
                    // blocks further attempts.
                    talkBlocked = talkStarting
                    talkStarting = false
                    talkActive = false
                    talkStopping = talkWaitStart
                    audioIO?.stop()
                    applyMuted()
                    talkEvent("idle", "remoteEnded")
                }
                settleTalk()
                return true
            }
            else -> return false
        }
    }

    /** Stop sound and talk after an audio interruption. */
    private fun suspendAudio() {
        // Live: talk ends, the audio helper stops, and JS gets "idle/interrupted".
        // audioInterrupted keeps sound closed until cleared.
        if (!isFileMode() && !isPlaybackMode()) {
            audioInterrupted = true
            endTalk()
            audioIO?.stop()
            talkEvent("idle", "interrupted")
            return
        }
        // Recorded playback: finish any running clip recording, then stay
        // muted until sound is requested again.
        if (PlaybackClipRecorder.captures(handle)) PlaybackClipRecorder.stop()
        // applyMuted then closes playback sound, since audioInterrupted is set.
        audioInterrupted = true
        applyMuted()
    }

    override fun onHostPause() {
        // Pausing ends any live clip recording and marks the view as backgrounded.
        LiveClipRecorder.stop()
        ptzForeground = false
        if (isFileMode() || isPlaybackMode()) {
            // Recorded modes keep their handle while paused. Only PTZ and sound stop.
            stopPtz(); suspendAudio(); return
        }
        // Live play is torn down on pause and restarted on resume.
        val shouldResume = autoPlay && !hidden && (playing || resumeLiveWhenActive)
        EvdavelTrace.line("lifecycle pause live teardown handle=$handle")
        teardown()
        resumeLiveWhenActive = shouldResume
    }
    /**
     * Destroy always tears the stream down, whatever the mode.
     */
    override fun onHostDestroy() { ptzForeground = false; teardown() }
    override fun onHostResume() {
        // Resumes parked live play when autoPlay still holds, the view is visible and attached,
        // and the mode is still live.
        ptzForeground = true
        val shouldResume = resumeLiveWhenActive
        resumeLiveWhenActive = false
        if (shouldResume && autoPlay && !hidden && isAttachedToWindow() &&
            !isFileMode() && !isPlaybackMode()) play()
        // Clear the pause-time interruption and reapply sound, unless talk is running.
        if (isFileMode() || isPlaybackMode()) { audioInterrupted = false; applyMuted() }
        // Live sound is reapplied only when no talk step is running, so talk flags are not
        // disturbed.
        if (!talkActive && !talkStarting && !isFileMode() && !isPlaybackMode()) {
            audioInterrupted = false
            applyMuted()
        }
    }

    // Audio output becoming noisy (e.g. headphones unplugged) suspends sound and talk.
    private val noisy = object : BroadcastReceiver() {
        // Any noisy-audio broadcast, such as an output device being removed, suspends sound and
        // talk the same way as an interruption.
        override fun onReceive(c: Context, i: Intent) { suspendAudio() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? ReactContext)?.addLifecycleEventListener(this)
        // From Android 13, a runtime receiver must declare whether it is exported. This one is
        // not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") context.registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    }

    override fun onDetachedFromWindow() {
        // Leaving the window stops PTZ and suspends audio.
        stopPtz(); suspendAudio()
        (context as? ReactContext)?.removeLifecycleEventListener(this)
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored.
        try { context.unregisterReceiver(noisy) } catch (_: IllegalArgumentException) {}
        super.onDetachedFromWindow()
    }

    private fun applyPaused() {
        // Pause and resume go to the core. For recorded modes, pausing ends a running clip
        // recording of this handle and reapplies sound.
        if (handle == 0) return
        if (paused) ClientCore.PausePlay(handle) else ClientCore.ResumePlay(handle)
        if (isFileMode() || isPlaybackMode()) {
            if (paused && PlaybackClipRecorder.captures(handle)) PlaybackClipRecorder.stop()
            applyMuted()
        }
    }

    // ---- ChannelObserver ----

    override fun OnRGBData(rgb: IntArray?, w: Int, h: Int, time: Int) {
        // Frames with no data or a non-positive size are dropped before counting.
        if (rgb == null || w <= 0 || h <= 0) return
        frameCount++
        if (frameWidth != w || frameHeight != h) {
            frameWidth = w; frameHeight = h
            // A size change reallocates the bitmap. For example, 1280x720 followed by 640x360
            // creates a new 640x360 bitmap.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        }
        val bmp = bitmap ?: return
        if (frameCount == 1) android.util.Log.i("IxviZaView", "first RGB frame ${w}x$h surfaceReady=$surfaceReady available=${isAvailable}")
        // The row stride equals the width, so the array holds exactly w*h packed ARGB pixels.
        bmp.setPixels(rgb, 0, w, 0, 0, w, h)
        draw(bmp)
        renderedCount++
        if (!reportedFirstFrame) {
            reportedFirstFrame = true
            emit("firstFrame", 0, "frames $frameCount drawn $renderedCount ${w}x${h}")
        }
    }

    /**
     * YUV frames (software decode, used for recorded playback): converted to
     * RGB32 with [ClientCore.Yuv2Rgb32] and drawn.
     */
    override fun OnVideoData(y: ByteArray?, u: ByteArray?, v: ByteArray?, w: Int, h: Int, time: Int) {
        // Any missing plane or non-positive size drops the frame uncounted.
        if (y == null || u == null || v == null || w <= 0 || h <= 0) return
        frameCount++
        if (frameWidth != w || frameHeight != h) {
            frameWidth = w; frameHeight = h
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        }
        val bmp = bitmap ?: return
        if (frameCount == 1) android.util.Log.i("IxviZaView", "first YUV frame ${w}x$h surfaceReady=$surfaceReady available=${isAvailable}")
        // Alert-file playback also feeds its frames to the clip recorder.
        if (isFileMode()) PlaybackClipRecorder.video(handle, y, u, v, w, h)
        // Converts into the reused bitmap. Only a return of 0 counts as success, so failed frames
        // are counted but not drawn.
        val ret = ClientCore.Yuv2Rgb32(y, u, v, w, h, bmp, w, h)
        if (ret == 0) {
            draw(bmp)
            renderedCount++
            if (!reportedFirstFrame) {
                reportedFirstFrame = true
                emit("firstFrame", 0, "frames $frameCount drawn $renderedCount ${w}x${h}")
            }
        }
    }

    /**
     * Each absolute time from the core goes to JS as onPlayTime.
     */
    override fun OnAbsoluteTime(time: Int) = emitTime(time)

    /**
     * Unknown codes and non-play events are swallowed. Talk events go to receiveTalk. Start, fail,
     * break, finish and stop events reach JS as onPlayStatus with the core code and extra text.
     */
    override fun OnChannelEvent(code: Int, extra: String?, eventHandle: Int) {
        // Live events already reached the recorder in the live wrapper, before the post.
        if (isFileMode() || isPlaybackMode()) {
            ZEventCode.entries.getOrNull(code)?.name?.let { LiveClipRecorder.streamEvent(it, eventHandle) }
        }
        // Live events are dropped when not playing or not from the current handle. Recorded events
        // were already filtered in the playback wrapper.
        if (!isFileMode() && !isPlaybackMode() && (!playing || eventHandle != handle)) return
        val name = ZEventCode.entries.getOrNull(code)?.name ?: return
        if (receiveTalk(name)) return
        if (name in listOf("Z_START_PLAY_FAILED", "Z_PLAY_BROKEN", "Z_PLAY_FINISH", "Z_STOP_PLAY_OK")) {
            val generation = streamGeneration
            // Posted with a generation check, so a later play() is not affected.
            audioMain.post { if (generation == streamGeneration) stopPtz() }
            audioInterrupted = true
            endTalk()
            audioIO?.stop()
            // Finish a running clip recording of this handle.
            audioMain.post { if (PlaybackClipRecorder.captures(eventHandle)) PlaybackClipRecorder.stop() }
            playbackAudioEnabled = false; playbackAudio?.stop()
        }
        val type = when (name) {
            "Z_START_PLAY_OK" -> "startOK"
            "Z_START_PLAY_FAILED" -> "startFailed"
            "Z_PLAY_BROKEN" -> "broken"
            "Z_PLAY_FINISH" -> "finished"
            "Z_STOP_PLAY_OK" -> "stopped"
            else -> return
        }
        emit(type, code, extra ?: "")
    }

    // ---- Drawing ----

    private fun draw(bmp: Bitmap): Boolean {
        // Returns false when the surface is not usable or the canvas cannot be locked. The frame
        // is letterboxed: a 1920x1080 frame in a 1080x1920 view gives scale 0.5625, a 1080x607
        // rect, left 0 and top 656.
        if (!surfaceReady || !isAvailable) return false
        val canvas = runCatching { lockCanvas() }.getOrNull() ?: return false
        try {
            canvas.drawColor(Color.BLACK)
            val vw = width.toFloat(); val vh = height.toFloat()
            val scale = min(vw / bmp.width, vh / bmp.height)
            val dw = (bmp.width * scale).toInt(); val dh = (bmp.height * scale).toInt()
            val left = ((vw - dw) / 2).toInt(); val top = ((vh - dh) / 2).toInt()
            canvas.drawBitmap(bmp, null, Rect(left, top, left + dw, top + dh), null)
        } finally {
            // A failed unlock makes draw report false, so the frame is not counted as rendered.
            try { unlockCanvasAndPost(canvas) } catch (_: Throwable) { return false }
        }
        return true
    }

    private fun clearToBlack() {
        // Paints the texture black after teardown, and only when the surface is usable. Lock and
        // unlock failures are ignored.
        if (!surfaceReady || !isAvailable) return
        val canvas = runCatching { lockCanvas() }.getOrNull() ?: return
        canvas.drawColor(Color.BLACK)
        runCatching { unlockCanvasAndPost(canvas) }
    }

    // ---- TextureView.SurfaceTextureListener ----

    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
        // Runs a start that was deferred because props arrived before the surface, or an autoPlay
        // that has not started yet.
        surfaceReady = true
        android.util.Log.i("IxviZaView", "surface available ${w}x$h")
        if (propsDirty || (autoPlay && !playing)) {
            didSetProps()
        }
    }
    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
        // Losing the surface tears the stream down. Returning true lets the texture release the
        // SurfaceTexture.
        surfaceReady = false
        teardown()
        return true
    }
    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}

    // ---- Event emission to JS ----

    private fun emit(event: String, code: Int, content: String) {
        // Every play status carries the event name, the core code (0 for local results), text and
        // the current filePath.
        val map = Arguments.createMap().apply {
            putString("event", event)
            putInt("code", code)
            putString("content", content)
            putString("filePath", filePath ?: "")
        }
        (context as? ReactContext)
            ?.getJSModule(RCTEventEmitter::class.java)
            ?.receiveEvent(id, "onPlayStatus", map)
    }

    /**
     * The filePath is included so JS can match times to the file being played.
     */
    private fun emitTime(time: Int) {
        val map = Arguments.createMap().apply {
            putInt("time", time)
            putString("filePath", filePath ?: "")
        }
        (context as? ReactContext)
            ?.getJSModule(RCTEventEmitter::class.java)
            ?.receiveEvent(id, "onPlayTime", map)
    }

    /**
     * The view ignores audio and raw data itself. Playback and live audio are handled in the
     * observers that play() creates.
     */
    override fun OnAudioData(data: ByteArray?, length: Int) = Unit
    override fun OnRawData(data: ByteArray?, length: Int, time: Int) = Unit

}
