package com.ixviza

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class IxviZaViewManager : SimpleViewManager<IxviZaView>() {
  override fun getName(): String = "IxviZaView"

  override fun createViewInstance(ctx: ThemedReactContext): IxviZaView = IxviZaView(ctx)

  /**
   * Runs once after each batch of prop updates, so several props changed together reach
   * didSetProps in a single call.
   */
  override fun onAfterUpdateTransaction(view: IxviZaView) {
    super.onAfterUpdateTransaction(view)
    view.didSetProps()
  }

  /**
   * Tears the view down before the base class drops it, while the view is still usable.
   */
  override fun onDropViewInstance(view: IxviZaView) {
    view.teardown()
    super.onDropViewInstance(view)
  }

  /**
   * Each name is a direct event, delivered only to the view that raised it, with no bubbling.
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
   * Props that call markDirty take effect at the next didSetProps, either at the end of the update
   * batch or on a "play" command.
   */
  @ReactProp(name = "deviceId") fun setDeviceId(v: IxviZaView, x: String?) { v.setDeviceId(x); v.markDirty() }
  @ReactProp(name = "channel") fun setChannel(v: IxviZaView, x: Int) { v.setChannel(x); v.markDirty() }
  @ReactProp(name = "platform") fun setPlatform(v: IxviZaView, x: Int) { v.setPlatform(x); v.markDirty() }
  @ReactProp(name = "videoType") fun setVideoType(v: IxviZaView, x: Int) { v.setVideoType(x); v.markDirty() }
  @ReactProp(name = "deviceIp") fun setDeviceIp(v: IxviZaView, x: String?) { v.setDeviceIp(x); v.markDirty() }
  @ReactProp(name = "devicePort") fun setDevicePort(v: IxviZaView, x: Int) { v.setDevicePort(x); v.markDirty() }
  @ReactProp(name = "registerCode") fun setRegisterCode(v: IxviZaView, x: String?) { v.setRegisterCode(x); v.markDirty() }
  @ReactProp(name = "mediaType") fun setMediaType(v: IxviZaView, x: Int) { v.setMediaType(x); v.markDirty() }
  @ReactProp(name = "reqConnMode") fun setReqConnMode(v: IxviZaView, x: Int) { v.setReqConnMode(x); v.markDirty() }
  /**
   * React Native uses 20000 when the prop is unset or removed, not 0.
   */
  @ReactProp(name = "timeoutMs", defaultInt = 20000) fun setTimeoutMs(v: IxviZaView, x: Int) { v.setTimeoutMs(x); v.markDirty() }
  @ReactProp(name = "aesKey") fun setAesKey(v: IxviZaView, x: String?) { v.setAesKey(x); v.markDirty() }
  @ReactProp(name = "audioEncryption") fun setAudioEncryption(v: IxviZaView, x: Boolean) { v.setAudioEncryption(x); v.markDirty() }
  @ReactProp(name = "autoPlay") fun setAutoPlay(v: IxviZaView, x: Boolean) { v.setAutoPlay(x); v.markDirty() }
  /**
   * Muting goes through soundRequested rather than markDirty.
   */
  @ReactProp(name = "muted") fun setMuted(v: IxviZaView, x: Boolean) { v.setMuted(x); v.soundRequested() }
  /**
   * The PTZ and talk props change view state only and never mark the view dirty.
   */
  @ReactProp(name = "ptzEnabled") fun setPtzEnabled(v: IxviZaView, x: Boolean) { v.setPtzEnabled(x) }
  @ReactProp(name = "talkEnabled") fun setTalkEnabled(v: IxviZaView, x: Boolean) { v.setTalkEnabled(x) }
  @ReactProp(name = "talkRequested") fun setTalkRequested(v: IxviZaView, x: Boolean) { v.setTalkRequested(x) }
  @ReactProp(name = "talkFullDuplex") fun setTalkFullDuplex(v: IxviZaView, x: Boolean) { v.setTalkFullDuplex(x) }
  @ReactProp(name = "playMode") fun setPlayMode(v: IxviZaView, x: String?) { v.setPlayMode(x); v.markDirty() }
  @ReactProp(name = "startTime") fun setStartTime(v: IxviZaView, x: String?) { v.setStartTime(x); v.markDirty() }
  @ReactProp(name = "filePath") fun setFilePath(v: IxviZaView, x: String?) { v.setFilePath(x); v.markDirty() }
  @ReactProp(name = "paused") fun setPaused(v: IxviZaView, x: Boolean) { v.setPaused(x); v.markDirty() }
  @ReactProp(name = "timeZoneOffset") fun setTimeZoneOffset(v: IxviZaView, x: Int) { v.setTimeZoneOffset(x); v.markDirty() }
  @ReactProp(name = "isRemote") fun setIsRemote(v: IxviZaView, x: Boolean) { v.setRemote(x); v.markDirty() }
  @ReactProp(name = "hidden") fun setHidden(v: IxviZaView, x: Boolean) { v.setHidden(x); v.markDirty() }

  /**
   * Unknown commands are ignored. movePtz falls back to 0 unless exactly one argument is given.
   */
  override fun receiveCommand(view: IxviZaView, command: String?, args: ReadableArray?) {
    when (command) {
      "play" -> view.didSetProps()
      "movePtz" -> view.movePtz(if (args != null && args.size() == 1) args.getInt(0) else 0)
      "stop" -> view.teardown()
    }
  }
}
