// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model

/** A notification that arrived: what was asked to be shown. */
class Notification(val notificationRequest: NotificationRequest)
