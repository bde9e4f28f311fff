/*
 * Builds display text for camera push notifications. The body function trims a trailing
 * clip-length phrase. The title function picks a camera name from the payload, from its nested
 * body or data objects, or from a caller-supplied serial-to-name map, and otherwise keeps the
 * original text.
 */
package ai.syvefen.notifications

import org.json.JSONObject

object CameraNotificationLabel {
  /**
   * For example, "Motion at Front with 12.5 s of video." becomes "Motion at Front", and null stays
   * null.
   */
  fun body(original: String?) =
    original?.replace(Regex("""\s+with\s+\d+(?:\.\d+)?\s*s\s+(?:of\s+)?video[.!]?\s*$""", RegexOption.IGNORE_CASE), "")

  /**
   * Non-string values, including JSON numbers, yield null. Runs of whitespace and control
   * characters collapse to one space, and the result is capped at 160 characters.
   */
  private fun clean(value: Any?) = (value as? String)?.replace(Regex("[\\s\\p{Cntrl}]+"), " ")?.trim()?.take(160)?.takeIf { it.isNotEmpty() }

  fun title(payload: JSONObject, original: String?, brand: String, names: JSONObject): String? {
    val objects = listOf(payload) + listOf("body", "data").mapNotNull {
      when (val value = payload.opt(it)) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrNull()
        else -> null
      }
    }
    // Key order wins over object order: the first key that has a usable value in any object is
    // used.
    fun field(vararg names: String) = names.firstNotNullOfOrNull { key ->
      objects.firstNotNullOfOrNull { clean(it.opt(key)) }
    }
    val cameraType = field("type")
    // These are the same codes as the keys of the LegacyAlarm messages map.
    val commands = listOf(0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 26, 28, 29, 34)
    val eventCommand = objects.any {
      it.optString("cmd_value") == "33554433" && it.optString("type").toIntOrNull() in commands
    }
    // A typed payload that is not an alert, has no alarm_type and is not an event command keeps
    // the original text.
    if (
      cameraType != null && cameraType != "alert" &&
      field("alarm_type") == null && !eventCommand
    ) return original
    val keys = listOf("serial", "device_serial", "deviceSerial", "dev_id", "device_id", "deviceId") +
      if (eventCommand) listOf("from_id") else emptyList()
    // Every cleaned value of every key, across all payload objects.
    val serials = keys.flatMap { key -> objects.mapNotNull { clean(it.opt(key)) } }
    if (serials.isEmpty() && field("alert_id", "alarm_type") == null) return original
    // Example: with no name fields, a serial of ABC and names of {ABC: Porch}, the result is
    // Porch. An original that equals a generic brand word is skipped in favor of the first serial.
    return field("device_name", "camera_name", "dev_name", "deviceName", "cameraName")
      ?: serials.firstNotNullOfOrNull { clean(names.opt(it)) }
      ?: clean(original)?.takeIf { value ->
        listOf(brand, "Evdavel", "Funlux", "cydeDex", "Smartz", "SHO", "SYVEFEN").none {
          it.equals(value, true)
        }
      }
      ?: serials.firstOrNull()
      ?: "Camera alert"
  }
}
