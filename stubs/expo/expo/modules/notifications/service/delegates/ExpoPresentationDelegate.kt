// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.model.triggers.FirebaseNotificationTrigger
import expo.modules.notifications.service.interfaces.PresentationDelegate
import kotlinx.coroutines.runBlocking

/** Builds an Android notification from the content and posts it under the request's identifier. */
open class ExpoPresentationDelegate(protected val context: Context) : PresentationDelegate {
  override fun presentNotification(notification: Notification, behavior: NotificationBehaviorRecord) {
    val built = runBlocking { createNotification(notification, behavior) }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(notification.notificationRequest.identifier, 0, built)
  }

  /** The push's channelId names the Android channel, created on first use. */
  open suspend fun createNotification(
    notification: Notification,
    notificationBehavior: NotificationBehaviorRecord,
  ): android.app.Notification {
    val request = notification.notificationRequest
    val channelId = (request.trigger as? FirebaseNotificationTrigger)?.remoteMessage?.data?.get("channelId")
      ?: "expo_notifications_fallback_notification_channel"
    if (Build.VERSION.SDK_INT >= 26) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (manager.getNotificationChannel(channelId) == null) {
        manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH))
      }
    }
    val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
    return android.app.Notification.Builder(context, channelId)
      .setSmallIcon(icon)
      .setContentTitle(request.content.title)
      .setContentText(request.content.text)
      .setAutoCancel(true)
      .build()
  }
}
