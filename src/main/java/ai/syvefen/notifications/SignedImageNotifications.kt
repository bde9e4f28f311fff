/*
 * Builds Android notifications from Expo push requests, relabels them with a title and body from
 * CameraNotificationLabel, and adds a downloaded picture when the user is signed in. Session state
 * comes from a private shared-preferences file that is read before and after the download. The
 * delegate first builds the standard notification, then rebuilds it twice with recoverBuilder:
 * once for the text and once for the image. Any failed step returns the most recent notification
 * it has built.
 */
package ai.syvefen.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.model.triggers.FirebaseNotificationTrigger
import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.interfaces.PresentationDelegate
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SignedImageNotifications : NotificationsService() {
  override fun getPresentationDelegate(context: Context): PresentationDelegate {
    return object : ExpoPresentationDelegate(context) {
      override suspend fun createNotification(
        notification: Notification,
        notificationBehavior: NotificationBehaviorRecord,
      ): android.app.Notification {
        // The default notification is built first so every early return still has a complete
        // notification to show.
        val base = super.createNotification(notification, notificationBehavior)
        val preferences = context.getSharedPreferences(
          "syvefen_notification_session",
          Context.MODE_PRIVATE,
        )
        val sessionKey = preferences.getString("session_key", null)
        if (!preferences.getBoolean("signed_in", false)) {
          return base
        }
        val request = notification.notificationRequest
        val trigger = request.trigger as? FirebaseNotificationTrigger
        val remoteData = trigger?.remoteMessage?.data
        // Firebase pushes take their fields from the remote message data map; other triggers use
        // the content body, or an empty object when that is null.
        val data = if (remoteData == null) {
          request.content.body ?: JSONObject()
        } else {
          JSONObject(remoteData)
        }
        // Malformed stored device names fall back to an empty object, so a title can still be
        // derived.
        val deviceNames = try {
          JSONObject(preferences.getString("device_names", "{}") ?: "{}")
        } catch (e: Exception) {
          JSONObject()
        }
        val titleText = CameraNotificationLabel.title(
          data,
          request.content.title,
          context.applicationInfo.loadLabel(context.packageManager).toString(),
          deviceNames,
        )
        val bodyText = CameraNotificationLabel.body(request.content.text)
        var builder = android.app.Notification.Builder.recoverBuilder(context, base)
          .setContentTitle(titleText)
          .setContentText(bodyText)
        // A string comparison decides this, so the expanded text style is applied only when the
        // label logic changed the body.
        if (bodyText != request.content.text) {
          builder = builder.setStyle(android.app.Notification.BigTextStyle().bigText(bodyText))
        }
        val styled = builder.build()
        // An absent image_url gives an empty string from optString, which fails URL parsing and
        // returns null.
        val rawUrl = request.content.body?.optString("image_url") ?: return styled
        val bitmap = withContext(Dispatchers.IO) { signedImage(rawUrl) } ?: return styled
        // Drop the image if the user signed out or the session changed during the download.
        if (!preferences.getBoolean("signed_in", false)) return styled
        if (sessionKey != preferences.getString("session_key", null)) return styled
        // Title and text are kept from the styled notification, and the big picture style replaces
        // the big text style.
        return android.app.Notification.Builder.recoverBuilder(context, styled)
          .setLargeIcon(bitmap)
          .setStyle(
            android.app.Notification.BigPictureStyle()
              .bigPicture(bitmap)
              .setBigContentTitle(titleText)
              .setSummaryText(bodyText)
          )
          .build()
      }
    }
  }
}

// Downloads an image only from the trusted image host, within time and size limits, and downsamples it.
private fun signedImage(raw: String): Bitmap? {
  val url = try { URL(raw) } catch (e: Exception) { return null }
  // URL.port is -1 when no port is written, so the URL must state port 8444 explicitly.
  if (url.protocol != "https" || url.host != "images.camera-service.example" ||
    url.port != 8444 || url.userInfo != null) {
    return null
  }
  // This single 8-second budget covers both attempts and every read.
  val deadline = System.nanoTime() + 8_000_000_000L
  repeat(2) { attempt ->
    val connection = try {
      url.openConnection() as HttpURLConnection
    } catch (e: Exception) {
      return null
    }
    try {
      // Turning off redirects keeps the response on the host that passed the check above.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 2_500
      connection.readTimeout = 2_500
      connection.useCaches = false
      val status = connection.responseCode
      // The first 503 response starts one more attempt, and the finally block still disconnects
      // the first connection.
      if (status == HttpURLConnection.HTTP_UNAVAILABLE && attempt == 0 && System.nanoTime() < deadline) {
        return@repeat
      }
      if (status != HttpURLConnection.HTTP_OK) return null
      // Parameters after the semicolon are dropped, so "image/png; x=1" matches, while a missing
      // type fails the check.
      val type = connection.contentType?.substringBefore(';')
      if (type !in listOf("image/jpeg", "image/png") ||
        connection.contentLengthLong > 2 * 1024 * 1024) {
        return null
      }
      val bytes = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
          val remaining = (deadline - System.nanoTime()) / 1_000_000
          if (remaining <= 0) return null
          // The read timeout shrinks to the milliseconds left, so a stalled read cannot run past
          // the deadline.
          connection.readTimeout = minOf(2_500L, remaining).toInt()
          val read = input.read(buffer)
          if (read < 0) break
          if (output.size() + read > 2 * 1024 * 1024) return null
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      // A bounds-only decode reads the image size without allocating any pixels.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
      var sample = 1
      // For a 3000-pixel longest side, the sample size doubles to 8, giving 375 pixels, which is
      // at most 640.
      while (max(bounds.outWidth, bounds.outHeight) / sample > 640) sample *= 2
      return BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.size,
        BitmapFactory.Options().apply { inSampleSize = sample },
      )
    } catch (e: Exception) {
      return null
    } finally {
      connection.disconnect()
    }
  }
  return null
}
