// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model

/** What to show ([content]) and what made it arrive ([trigger]). */
class NotificationRequest(val identifier: String, val content: NotificationContent, val trigger: NotificationTrigger?)
