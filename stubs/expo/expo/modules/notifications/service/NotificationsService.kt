// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.interfaces.PresentationDelegate

/**
 * Expo's notification service. An app replaces it by declaring its subclass as the receiver of
 * [NOTIFICATION_EVENT_ACTION]; this stand-in hands a received notification to that class by a direct call.
 */
open class NotificationsService : BroadcastReceiver() {
  companion object {
    const val NOTIFICATION_EVENT_ACTION = "expo.modules.notifications.NOTIFICATION_EVENT"

    /** Presents [notification] through the app's designated service, else through this class. */
    fun receive(context: Context, notification: Notification) {
      val intent = Intent(NOTIFICATION_EVENT_ACTION).setPackage(context.packageName)
      val name = context.packageManager.queryBroadcastReceivers(intent, 0).firstOrNull()?.activityInfo?.name
      val service = name?.let { Class.forName(it).getDeclaredConstructor().newInstance() as NotificationsService }
        ?: NotificationsService()
      service.getPresentationDelegate(context).presentNotification(notification, NotificationBehaviorRecord())
    }
  }

  protected open fun getPresentationDelegate(context: Context): PresentationDelegate = ExpoPresentationDelegate(context)

  /** Notifications reach this stand-in through [receive], not as broadcasts. */
  override fun onReceive(context: Context, intent: Intent) = Unit
}
