/*
 * Bridges JavaScript to the ClientCore streaming SDK: it initializes the core, connects to and
 * disconnects from an access server, and turns the SDK's global events into a stored status plus
 * onAccessServerStatus emits. The platform value set by initialize is passed to every later
 * ClientCore call that takes one, so initialize must run before connect. lastStatus and lastCode
 * are written by OnGlobalEvent, cleared by connect and the disconnect calls, and read by
 * getStatus. Segment downloads, codec inspection, still decoding and clip recording are handed to
 * helper objects or the current IxviZaView, with progress sent back as events. A small
 * SharedPreferences store ties cached notification device names to a hashed session token.
 */
package com.ixviza

import android.annotation.SuppressLint
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.libcore.ClientCore
import com.libcore.GlobalObserver
import com.libcore.ZEventCode
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Passes itself to ClientCore.Initialize as the GlobalObserver, so SDK events arrive in
 * OnGlobalEvent.
 */
class IxviZaModule(private val reactCtx: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactCtx), GlobalObserver {

    override fun getName(): String = "IxviZa"

    /** Android package name of the app. */
    @ReactMethod
    fun bundleIdentifier(promise: Promise) {
        promise.resolve(reactCtx.packageName)
    }

    /**
     * Stays 0 until initialize runs, so ClientCore calls made before then use platform 0.
     */
    private var platform = 0

    /**
     * Volatile because it is written on the UI queue thread and in OnGlobalEvent, and read by
     * getStatus on the bridge's thread.
     */
    @Volatile private var lastStatus: String? = null
    /**
     * Pairs with lastStatus; getStatus reports it only while lastStatus is non-null.
     */
    @Volatile private var lastCode: Int = 0

    @ReactMethod
    fun initialize(uuid: String?, platform: Double, promise: Promise) {
        // Rejects before touching the SDK, so platform and core state stay unchanged on a null or
        // empty uuid.
        if (uuid.isNullOrEmpty()) {
            promise.reject("no_uuid", "initialize needs a stable device uuid"); return
        }
        // JS numbers arrive as Double; toInt truncates, e.g. 1.0 becomes 1.
        this.platform = platform.toInt()
        // coerceAtLeast keeps the core count passed to the SDK at 1 or more.
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        ClientCore.Initialize(this.platform, this, uuid, cores)
        // Decode mode is set right after Initialize, for the same platform value.
        ClientCore.SetDecodeMode(this.platform, RGB_DECODE)

        // The trace directory is set before the first trace line is written.
        EvdavelTrace.setDirectory(reactCtx.filesDir)
        EvdavelTrace.line("init core=${ClientCore.GetVersion() ?: "?"} cores=$cores mode=RGB")

        // Resolves {version}; a null version becomes an empty string here but "?" in the trace
        // line.
        promise.resolve(Arguments.createMap().apply {
            putString("version", ClientCore.GetVersion() ?: "")
        })
    }

    @ReactMethod
    fun connect(params: ReadableMap?, promise: Promise) {
        // Each key must be present and a non-empty string; a null params map fails on the first
        // key, acc_srv_ip.
        val keys = listOf("acc_srv_ip", "token_id", "client_id", "cid")
        for (key in keys) {
            val value = params?.let { if (it.hasKey(key)) it.getString(key) else null }
            if (value.isNullOrEmpty()) {
                promise.reject("bad_params", "connect needs a non-empty string for $key")
                return
            }
        }
        // Only presence of the port is checked here; its value is read as a number below.
        if (params == null || !params.hasKey("acc_srv_port")) {
            promise.reject("bad_params", "acc_srv_port must be a number")
            return
        }

        val json = JSONObject().apply {
            // encrypt_key and encrypt_key_id are optional and default to an empty string.
            listOf("acc_srv_ip", "token_id", "client_id", "cid", "encrypt_key", "encrypt_key_id").forEach {
                put(it, if (params.hasKey(it)) params.getString(it) ?: "" else "")
            }
            // Port is sent as an integer, e.g. 8443.0 becomes 8443.
            put("acc_srv_port", params.getDouble("acc_srv_port").toInt())
            put("client_version", ClientCore.GetVersion() ?: "")
            put("client_type", 3)
            put("data_type", 0)
            // paramDic repeats cid, which the loop above already required to be non-empty.
            put("paramDic", if (params.hasKey("cid")) params.getString("cid") ?: "" else "")
        }

        // Connects on the UI queue thread, then resolves.
        reactCtx.runOnUiQueueThread {
            // Clearing here means getStatus returns null until OnGlobalEvent stores an event from
            // this attempt.
            lastStatus = null
            lastCode = 0
            ClientCore.ConnectServer(platform, json.toString())
            // The promise only confirms that ConnectServer was called; the connection outcome
            // comes through OnGlobalEvent's status.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        // Read once so the null check and the map use the same value.
        val status = lastStatus
        // Resolves null before any status event or after a reset; otherwise {status, code}.
        if (status == null) promise.resolve(null) else promise.resolve(
            Arguments.createMap().apply {
                putString("status", status)
                putInt("code", lastCode)
            }
        )
    }

    /**
     * SSID of Wi-Fi the system considers the active network, else null. Never throws or rejects:
     * any failure to read an SSID resolves null.
     *
     * @SuppressLint: lint cannot prove the caller holds ACCESS_FINE_LOCATION; the catch below
     * covers a missing grant.
     */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun currentSsid(promise: Promise) {
        try {
            val cm = reactCtx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as android.net.ConnectivityManager
            // A null active network or missing capabilities yields false through the ?. chain and
            // == true.
            val onWifi = cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
            if (!onWifi) {
                promise.resolve(null)
                return
            }

            // The SSID is reported with surrounding quotes; trim removes them, e.g. "\"Home\""
            // becomes Home.
            @Suppress("DEPRECATION")
            val raw = (reactCtx.applicationContext
                .getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager)
                .connectionInfo.ssid
                .orEmpty()
                .trim('"')
            // Empty or unknown means no readable SSID. Return null instead of an empty match.
            promise.resolve(
                if (raw.isEmpty() || raw.contains("unknown", ignoreCase = true)) null else raw
            )
        } catch (t: Throwable) {
            // Also covers a SecurityException from a missing location grant, so JS sees null.
            promise.resolve(null)
        }
    }

    // Android has no APNs; this answers the same call as the Apple bridge.
    @ReactMethod
    fun apnsEnvironment(promise: Promise) {
        promise.resolve("production")
    }

    /**
     * Shares the module's monitor with setNotificationDeviceNames, so a token change cannot
     * interleave with its check-then-write.
     */
    @Synchronized
    @ReactMethod
    fun setNotificationAccessToken(token: String?, promise: Promise) {
        // Must use the same preferences name as setNotificationDeviceNames.
        val prefs = reactCtx.getSharedPreferences("syvefen_notification_session", android.content.Context.MODE_PRIVATE)
        // Key rotation/sign-out erases the cached device map with its session, so a next account
        // cannot read the previous account's names.
        val written = prefs.edit()
            .remove("device_names")
            .putBoolean("signed_in", !token.isNullOrBlank())
            .putString("session_key", token?.let { key ->
                MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
                    .joinToString("") {
                        // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so the
                        // stored key is 64 characters; a null token writes null, which
                        // SharedPreferences treats as removing session_key.
                        java.lang.String.format("%02x", it)
                    }
            })
            .commit()
        // Resolves commit's result: true only if the edit reached storage.
        promise.resolve(written)
    }

    @Synchronized
    @ReactMethod
    fun setNotificationDeviceNames(names: String, token: String, promise: Promise) {
        val prefs = reactCtx.getSharedPreferences("syvefen_notification_session", android.content.Context.MODE_PRIVATE)
        // Hashed exactly as in setNotificationAccessToken so equal tokens give equal strings.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") {
                java.lang.String.format("%02x", it)
            }
        // A blank token stores a digest but signed_in false, so names are still refused for it.
        val signedIn = prefs.getBoolean("signed_in", false)
        val matchesSession = signedIn &&
            prefs.getString("session_key", null) == digest
        if (!matchesSession) {
            promise.resolve(false)
            return
        }
        try {
            // Parsed only to validate; the input must be a JSON object, so "[]" resolves false.
            org.json.JSONObject(names)
        } catch (_: Exception) {
            promise.resolve(false)
            return
        }
        val written = prefs.edit().putString("device_names", names).commit()
        promise.resolve(written)
    }

    /** Progress arrives as per-event emits, because a promise resolves once and the bridge has
     *  event emitters. [key] lets JS tag tiles when more than one download runs. */
    @ReactMethod
    fun downloadSegment(url: String, headers: ReadableMap?, key: String, promise: Promise) {
        // Progress is tagged with key; counts become doubles because JS numbers are doubles.
        EvdavelSegmentDownloader.start(reactCtx, url, headers, key, promise) { received, total ->
            emit("onSegmentProgress", Arguments.createMap().apply {
                putString("key", key)
                putDouble("received", received.toDouble())
                putDouble("total", total.toDouble())
            })
        }
    }

    /** Like [downloadSegment], with the downloader's boolean option set to true. */
    @ReactMethod
    fun downloadRawSegment(url: String, headers: ReadableMap?, key: String, promise: Promise) {
        // Same progress payload as downloadSegment; only the extra true argument differs.
        EvdavelSegmentDownloader.start(reactCtx, url, headers, key, promise, true) {
            received,
            total,
            ->
            emit("onSegmentProgress", Arguments.createMap().apply {
                putString("key", key)
                putDouble("received", received.toDouble())
                putDouble("total", total.toDouble())
            })
        }
    }

    /** Reads a downloaded segment's video codec on a background thread. Only files under
     *  cacheDir/segments are read; any failure resolves null. */
    @ReactMethod
    fun recordingCodec(path: String, key: String, promise: Promise) {
        // Each call starts its own thread, keeping file reads off the bridge thread.
        Thread {
            try {
                // Canonical paths resolve ".." and symlinks, so cacheDir/segments/../x falls
                // outside root.
                val root = File(reactCtx.cacheDir, "segments").canonicalFile
                val file = File(path).canonicalFile
                // Appending the separator rejects the root itself and siblings such as segments2.
                if (!file.path.startsWith(root.path + File.separator)) {
                    promise.resolve(null)
                } else {
                    promise.resolve(EvdavelRecordingCodec.inspect(file, key))
                }
            } catch (_: Exception) {
                // Covers canonicalization I/O errors and failures inside inspect.
                promise.resolve(null)
            }
        }.start()
    }

    /** Hands one already-downloaded recording segment to [EvdavelStillDecoder] for a still frame. */
    @ReactMethod
    fun decodeStillFrame(path: String, key: String, hevc: Boolean, promise: Promise) {
        EvdavelStillDecoder.submit(reactCtx.cacheDir, path, key, hevc, promise)
    }

    /**
     * No promise: JS gets no confirmation that a download was cancelled.
     */
    @ReactMethod
    fun cancelSegment(key: String) {
        EvdavelSegmentDownloader.cancel(key)
    }

    @ReactMethod
    fun discardSegment(key: String) {
        EvdavelSegmentDownloader.discard(reactCtx, key)
    }

    /**
     * Takes no key and no promise; JS gets no confirmation.
     */
    @ReactMethod
    fun discardAllSegments() {
        EvdavelSegmentDownloader.discardAll(reactCtx)
    }

    /** Starts a clip of the recording playing in the current view. */
    @ReactMethod
    fun startPlaybackRecording(serial: String, promise: Promise) {
        // Runs on the UI queue thread, which also serializes it with the other recorder calls.
        reactCtx.runOnUiQueueThread {
            // == true turns a missing view into false, which rejects.
            val started = IxviZaView.currentView()?.startPlaybackRecordingForSerial(serial) == true
            if (started) promise.resolve(PlaybackClipRecorder.status())
            else promise.reject("clip_unavailable", "Wait for the recording to play, then try again.")
        }
    }

    @ReactMethod
    fun stopPlaybackRecording(promise: Promise) {
        reactCtx.runOnUiQueueThread {
            // The recorder stops first, then the view refreshes audio; with no current view only
            // the recorder stops.
            PlaybackClipRecorder.stop()
            IxviZaView.currentView()?.refreshPlaybackAudio()
            promise.resolve(PlaybackClipRecorder.status())
        }
    }

    @ReactMethod
    fun playbackRecordingStatus(promise: Promise) {
        // Queued on the same thread as start and stop, so the status reflects calls made before
        // it.
        reactCtx.runOnUiQueueThread { promise.resolve(PlaybackClipRecorder.status()) }
    }

    @ReactMethod
    fun discardPlaybackRecording(id: String, promise: Promise) {
        reactCtx.runOnUiQueueThread { PlaybackClipRecorder.discard(id); promise.resolve(null) }
    }

    /** Starts a clip of the live stream shown in the current view. */
    @ReactMethod
    fun startRecording(serial: String, promise: Promise) {
        reactCtx.runOnUiQueueThread {
            // Fails when no view is current or the view refuses to start for this serial.
            val started = IxviZaView.currentView()?.startRecordingForSerial(serial) == true
            if (started) promise.resolve(LiveClipRecorder.status())
            else promise.reject(
                "record_unavailable",
                "Recording is not ready. Check the live video and available storage, then try again."
            )
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        reactCtx.runOnUiQueueThread {
            // Resolves the status read after stopping.
            LiveClipRecorder.stop()
            promise.resolve(LiveClipRecorder.status())
        }
    }

    /** Discards a recorded take. */
    @ReactMethod
    fun discardRecording(id: String, promise: Promise) {
        // Resolves null whether or not the id matched a take.
        reactCtx.runOnUiQueueThread { LiveClipRecorder.discard(id); promise.resolve(null) }
    }

    @ReactMethod
    fun recordingStatus(promise: Promise) {
        // Read on the UI queue thread, after any earlier queued start or stop.
        reactCtx.runOnUiQueueThread { promise.resolve(LiveClipRecorder.status()) }
    }

    /** Writes the current view's frame to a PNG in cacheDir; resolves its path, or null. */
    @ReactMethod
    fun snapshot(promise: Promise) {
        reactCtx.runOnUiQueueThread {
            val view = IxviZaView.currentView()
            if (view == null) {
                promise.resolve(null)
                return@runOnUiQueueThread
            }
            // A new file per call, named by currentTimeMillis; nothing here removes old snapshots.
            val dest = File(reactCtx.cacheDir, "evdavel-snap-${System.currentTimeMillis()}.png")
            // Resolves null when writeSnapshotTo reports failure.
            promise.resolve(if (view.writeSnapshotTo(dest.absolutePath)) dest.absolutePath else null)
        }
    }

    @ReactMethod
    fun disconnectAccessServer() {
        // Runs on the UI queue, in order with connect.
        reactCtx.runOnUiQueueThread {
            // Cleared first; a later disconnect event stores "disconnected" again.
            lastStatus = null
            lastCode = 0
            ClientCore.DisConnectServer(platform)
        }
    }

    /**
     * Unlike disconnectAccessServer, this also stops live recording and ends talk before
     * disconnecting.
     */
    @ReactMethod
    fun disconnect() {
        reactCtx.runOnUiQueueThread {
            LiveClipRecorder.stop()
            IxviZaView.currentView()?.endTalk()
            lastStatus = null
            lastCode = 0
            ClientCore.DisConnectServer(platform)
        }
    }

    /**
     * Ends talk and disconnects before UnInitialize tears down the core for this platform.
     */
    @ReactMethod
    fun shutdown() {
        reactCtx.runOnUiQueueThread {
            IxviZaView.currentView()?.endTalk()
            ClientCore.DisConnectServer(platform)
            ClientCore.UnInitialize(platform)
            lastStatus = null
        }
    }

    // --- GlobalObserver -----------------------------------------------------------------

    /**
     * Maps the SDK's access-server events to a status, stores it with its [code] and emits
     * onAccessServerStatus. Recording events are handed to [LiveClipRecorder] first.
     */
    override fun OnGlobalEvent(code: Int, content: String?) {
        // code is used as an ordinal into ZEventCode.values(); e.g. 5 names the sixth constant,
        // and an out-of-range code is ignored.
        val name = ZEventCode.values().getOrNull(code)?.name ?: return
        // Recording control events must not leak into live connection status.
        if (LiveClipRecorder.conversionEvent(name, content)) return
        // Only these six events change status; every other name returns without storing or
        // emitting.
        val status = when (name) {
            "Z_CONN_ACC_SRV_OK" -> "connected"
            "Z_DISCONN_ACC_SRV_OK" -> "disconnected"
            "Z_RECV_FORCE_OFFLINE" -> "forcedOffline"
            "Z_CONN_ACC_TOKEN_INVALID" -> "tokenInvalid"
            "Z_CONN_ACC_SRV_BROKEN" -> "broken"
            "Z_CONN_ACC_SRV_FAILED" -> "failed"
            else -> return
        }
        // Stored before the emit so getStatus already agrees with the event JS receives.
        lastStatus = status
        lastCode = code
        emit("onAccessServerStatus", Arguments.createMap().apply {
            putString("status", status)
            putInt("code", code)
            // Free-text detail, passed only when the SDK supplies some.
            if (!content.isNullOrEmpty()) putString("message", content)
        })
    }

    private fun emit(name: String, body: WritableMap) {
        // Skips the emit when no React instance is active, e.g. during teardown.
        if (!reactCtx.hasActiveReactInstance()) return
        reactCtx.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, body)
    }

    /**
     * No-op; React Native's NativeEventEmitter calls these, and events are emitted regardless of
     * listeners.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    companion object {
        /** RGB decode mode for ClientCore.SetDecodeMode. */
        private const val RGB_DECODE = 2
    }
}
