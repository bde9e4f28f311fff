// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.service.interfaces

import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord

/** Shows notifications in the system tray. */
interface PresentationDelegate {
  fun presentNotification(notification: Notification, behavior: NotificationBehaviorRecord)
}
