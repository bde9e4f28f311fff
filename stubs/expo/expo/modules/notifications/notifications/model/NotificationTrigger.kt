// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model

/** What made a notification arrive. */
interface NotificationTrigger
