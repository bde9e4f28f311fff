/*
 * Registers the native IxviZaView with React Native: it creates views, copies JavaScript props
 * onto view fields, exports four direct events and forwards three commands. Most props store their
 * value and call markDirty. After each prop batch, onAfterUpdateTransaction calls didSetProps. The
 * muted prop calls soundRequested instead, and the PTZ and talk props only store their field.
 * Dropping a view tears it down before the base class runs.
 */
package com.ixviza

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class IxviZaViewManager : SimpleViewManager<IxviZaView>() {
  override fun getName(): String = "IxviZaView"

  override fun createViewInstance(ctx: ThemedReactContext): IxviZaView = IxviZaView(ctx)

  override fun onAfterUpdateTransaction(view: IxviZaView) {
    super.onAfterUpdateTransaction(view)
    // Runs once after every batch of prop updates, after all the setters for that batch.
    view.didSetProps()
  }

  override fun onDropViewInstance(view: IxviZaView) {
    view.teardown()
    super.onDropViewInstance(view)
  }

  /**
   * Each event's registrationName equals its name, which is the prop the JavaScript side uses to
   * listen.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    MapBuilder.of(
      "onPtzError",
      MapBuilder.of("registrationName", "onPtzError"),
      "onPlayStatus",
      MapBuilder.of("registrationName", "onPlayStatus"),
      "onPlayTime",
      MapBuilder.of("registrationName", "onPlayTime"),
      "onTalkStatus",
      MapBuilder.of("registrationName", "onTalkStatus"),
    )

  /**
   * Setters only record the value and mark it dirty; the follow-up is left to didSetProps after
   * the batch.
   */
  @ReactProp(name = "deviceId") fun setDeviceId(v: IxviZaView, x: String?) { v.deviceId = x; v.markDirty() }
  @ReactProp(name = "channel") fun setChannel(v: IxviZaView, x: Int) { v.channel = x; v.markDirty() }
  @ReactProp(name = "platform") fun setPlatform(v: IxviZaView, x: Int) { v.platform = x; v.markDirty() }
  @ReactProp(name = "videoType") fun setVideoType(v: IxviZaView, x: Int) { v.videoType = x; v.markDirty() }
  @ReactProp(name = "deviceIp") fun setDeviceIp(v: IxviZaView, x: String?) { v.deviceIp = x; v.markDirty() }
  @ReactProp(name = "devicePort") fun setDevicePort(v: IxviZaView, x: Int) { v.devicePort = x; v.markDirty() }
  @ReactProp(name = "registerCode") fun setRegisterCode(v: IxviZaView, x: String?) { v.registerCode = x; v.markDirty() }
  @ReactProp(name = "mediaType") fun setMediaType(v: IxviZaView, x: Int) { v.mediaType = x; v.markDirty() }
  @ReactProp(name = "reqConnMode") fun setReqConnMode(v: IxviZaView, x: Int) { v.reqConnMode = x; v.markDirty() }
  /**
   * When unset, timeoutMs falls back to 20000, while the other Int props fall back to 0 and the
   * Boolean props to false.
   */
  @ReactProp(name = "timeoutMs", defaultInt = 20000) fun setTimeoutMs(v: IxviZaView, x: Int) { v.timeoutMs = x; v.markDirty() }
  @ReactProp(name = "aesKey") fun setAesKey(v: IxviZaView, x: String?) { v.aesKey = x; v.markDirty() }
  @ReactProp(name = "audioEncryption") fun setAudioEncryption(v: IxviZaView, x: Boolean) { v.audioEncryption = x; v.markDirty() }
  @ReactProp(name = "autoPlay") fun setAutoPlay(v: IxviZaView, x: Boolean) { v.autoPlay = x; v.markDirty() }
  /**
   * Sound changes go through soundRequested rather than the dirty mark.
   */
  @ReactProp(name = "muted") fun setMuted(v: IxviZaView, x: Boolean) { v.muted = x; v.soundRequested() }
  /**
   * This prop and the three below only store a field and mark nothing dirty.
   */
  @ReactProp(name = "ptzEnabled") fun setPtzEnabled(v: IxviZaView, x: Boolean) { v.ptzEnabled = x }
  @ReactProp(name = "talkEnabled") fun setTalkEnabled(v: IxviZaView, x: Boolean) { v.talkEnabled = x }
  @ReactProp(name = "talkRequested") fun setTalkRequested(v: IxviZaView, x: Boolean) { v.talkRequested = x }
  @ReactProp(name = "talkFullDuplex") fun setTalkFullDuplex(v: IxviZaView, x: Boolean) { v.talkFullDuplex = x }
  @ReactProp(name = "playMode") fun setPlayMode(v: IxviZaView, x: String?) { v.playMode = x; v.markDirty() }
  @ReactProp(name = "startTime") fun setStartTime(v: IxviZaView, x: String?) { v.startTime = x; v.markDirty() }
  @ReactProp(name = "filePath") fun setFilePath(v: IxviZaView, x: String?) { v.filePath = x; v.markDirty() }
  @ReactProp(name = "paused") fun setPaused(v: IxviZaView, x: Boolean) { v.paused = x; v.markDirty() }
  @ReactProp(name = "timeZoneOffset") fun setTimeZoneOffset(v: IxviZaView, x: Int) { v.timeZoneOffset = x; v.markDirty() }
  @ReactProp(name = "isRemote") fun setIsRemote(v: IxviZaView, x: Boolean) { v.isRemote = x; v.markDirty() }
  @ReactProp(name = "hidden") fun setHidden(v: IxviZaView, x: Boolean) { v.hidden = x; v.markDirty() }

  /**
   * "play" runs didSetProps again, "movePtz" sends its single Int argument or 0 when the argument
   * count isn't one, "stop" tears down, and unknown commands are ignored.
   */
  override fun receiveCommand(view: IxviZaView, command: String?, args: ReadableArray?) {
    when (command) {
      "play" -> view.didSetProps()
      "movePtz" -> view.movePtz(if (args != null && args.size() == 1) args.getInt(0) else 0)
      "stop" -> view.teardown()
    }
  }
}
