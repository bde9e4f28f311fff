// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model.triggers

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.NotificationTrigger

/** A notification made from a Firebase push. */
class FirebaseNotificationTrigger(val remoteMessage: RemoteMessage) : NotificationTrigger
