// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.notifications.model.triggers.FirebaseNotificationTrigger
import java.util.UUID
import org.json.JSONObject

/**
 * Expo's Firebase service: turns a push into a notification (title and text from the notification block, else
 * from the data keys title and message; the data key body as its JSON data) and presents it.
 */
open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val content = NotificationContent(
      message.notification?.title ?: message.data["title"],
      message.notification?.body ?: message.data["message"],
      message.data["body"]?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    val request = NotificationRequest(message.messageId ?: UUID.randomUUID().toString(), content, FirebaseNotificationTrigger(message))
    NotificationsService.receive(this, Notification(request))
  }
}
