// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model

/** How JavaScript asked a notification to behave; this stand-in always shows it. */
class NotificationBehaviorRecord
