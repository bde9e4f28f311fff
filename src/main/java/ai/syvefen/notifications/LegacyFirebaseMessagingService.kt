package ai.syvefen.notifications

import android.util.Log

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import org.json.JSONObject

class LegacyFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val alarm = LegacyAlarm.message(message.data)
    // A body starting with "{" is taken as JSON, not display text.
    val body = alarm ?: message.data["message"] ?: message.data["body"]?.takeIf {
      !it.startsWith("{")
    }
    // Messages with a notification block, or with no usable text, go to Expo unchanged.
    if (body == null || message.notification != null) return super.onMessageReceived(message)
    // Alarms arriving while signed out are dropped without display.
    if (!getSharedPreferences("syvefen_notification_session", MODE_PRIVATE).getBoolean("signed_in", false)) return
    val data = message.data.toMutableMap().apply {
      // Fall back to the app label when the payload has no usable title.
      val appLabel = applicationInfo.loadLabel(packageManager).toString()
      val sourceTitle = message.data["title"]?.takeIf { it.isNotBlank() }
      put("title", sourceTitle ?: appLabel)
      put(
        "message",
        // Strip the trailing video-length phrase from the provider text.
        CameraNotificationLabel.body(body) ?: body
      )

      // Display hints for the Expo notification handler.
      put("channelId", "alerts")
      put("sound", "default")
      // The full original data goes along as a JSON string, so nested fields can be parsed back.
      put("body", JSONObject(message.data).toString())
    }
    // When the sender is missing, this package name is used as the address.
    val forwarded = RemoteMessage.Builder(message.from ?: packageName)
      // Data-only delivery can omit messageId; derive a stable one from the alarm fields.
      .setMessageId(message.messageId ?: "legacy-${data["dev_id"]}-${data["id"]}")
      .setData(data)
      .build()
    Log.i("LegacyPush", "Legacy Android alarm received; forwarding visible content to Expo")
    super.onMessageReceived(forwarded)
  }
}
