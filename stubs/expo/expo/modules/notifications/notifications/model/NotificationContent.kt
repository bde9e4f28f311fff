// Stand-in of the Expo host (expo.modules), which no registry serves: only the members the app calls.
package expo.modules.notifications.notifications.model

import org.json.JSONObject

/** The shown title and text, and the data [body] that goes along. */
class NotificationContent(val title: String?, val text: String?, val body: JSONObject?)
