/*
 * Maps a legacy alarm payload's alarm_type code to fixed English text for a notification body.
 */
package ai.syvefen.notifications

object LegacyAlarm {
  private val messages = mapOf(
    "0" to "Motion detected",
    "7" to "Doorbell answered",
    "8" to "Abnormal sound detected",
    "9" to "Baby crying detected",
    "10" to "Missed doorbell",
    "11" to "Doorbell pressed",
    "12" to "Door opened",
    "13" to "Door closed",
    "14" to "Motion detected",
    "15" to "Doorbell pressed",
    "16" to "Motion detected",
    "17" to "Smoke detected",
    "18" to "Gas detected",
    "19" to "Emergency button pressed",
    "26" to "Motion detected",
    "28" to "Water detected",
    "29" to "Motion detected",
    "34" to "Person detected"
  )

  fun message(data: Map<String, String>): String? {
    // Returns null unless dev_id and id are non-blank and alarm_type is a listed code. For
    // example, alarm_type 17 gives "Smoke detected", and an unlisted code gives null.
    if (data["dev_id"].isNullOrBlank() || data["id"].isNullOrBlank()) return null
    return messages[data["alarm_type"] ?: return null]
  }
}
