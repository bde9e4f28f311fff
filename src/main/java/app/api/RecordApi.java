/*
 * Offers several entry points for submitting a JSON array of records under a device id, event type
 * and interval. Each entry point funnels into submitRecords with null data and isMoment false.
 */
package app.api;

import org.json.JSONArray;

public abstract class RecordApi
{
    public static boolean submitRecordsDefault(String deviceId, String eventType, String interval, JSONArray records) {
        return submitRecords(deviceId, eventType, interval, records, null, false);
    }

    public static boolean submitRecordsByCode(String deviceId, String source, int statusCode, JSONArray records) {
        // A statusCode of 0 becomes "200", and other codes pass through as text, so 404 becomes
        // "404". source becomes the event type and this text becomes the interval.
        String type = String.valueOf(statusCode == 0 ? 200 : statusCode);
        return submitRecordsByType(deviceId, source, type, records);
    }

    public static boolean submitRecordsByType(String deviceId, String eventType, String interval, JSONArray records) {
        return submitRecords(deviceId, eventType, interval, records, null, false);
    }

    public static boolean submitRecords(String deviceId, String eventType, String interval, JSONArray records,
                                        final String data, final boolean isMoment) {
        return true;
    }
}
