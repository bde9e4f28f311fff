/*
 * Formats timestamps with a SimpleDateFormat pattern and builds localized duration text such as
 * hours, minutes and seconds from string resources.
 */
package app.media;

import android.content.Context;

import com.cydedex.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeUtils {

    public static String formatMillis(long millis, String format) {
        // Converts the number to its decimal text and passes it to formatSeconds, which reads that
        // text as seconds.
        String dayStr = millis + "";
        return formatSeconds(dayStr, format);
    }

    public static String formatSeconds(String dayStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // the value is in seconds; appending "000" turns it into milliseconds
        Date date = new Date(Long.valueOf(dayStr + "000"));
        dayStr = sdf.format(date);
        return dayStr;
    }

    /**
     * Durations under one second return "0" plus the second label. Otherwise, for example, 3725000
     * ms gives 3725 s, which splits into 1 hour, 2 minutes and 5 seconds, output as "1", "02",
     * "05" with their unit strings.
     */
    public static String formatDuration(Context context, long ms) {
        if (ms < 1000) return "0" + context.getResources().getString(AppResources.string.second);

        long sec = (ms/1000) % 60;
        long min = (ms/1000) / 60;
        long hour = 0;
        if (min >= 60) {
            hour = min / 60;
            min = min % 60;;
        }

        String secStr = null;
        if (sec < 10) {
            secStr = "0" + sec + context.getResources().getString(AppResources.string.txt_thermostat_fan_second);
        }
        else {
            secStr = sec + context.getResources().getString(AppResources.string.txt_thermostat_fan_second);
        }

        String minStr = null;
        // Minutes are zero-padded only when an hour part is shown, so 65000 ms becomes "1" minutes
        // and "05" seconds.
        if (min < 10 && hour < 1) {
            minStr = min + context.getResources().getString(AppResources.string.txt_thermostat_fan_min);
        }
        else if (min < 10) {
            minStr = "0" + min + context.getResources().getString(AppResources.string.txt_thermostat_fan_min);
        }
        else {
            minStr = min + context.getResources().getString(AppResources.string.txt_thermostat_fan_min);
        }

        String hourStr = null;
        // Both branches build the same text, so hours are never zero-padded.
        if (hour < 10) {
            hourStr = hour + context.getResources().getString(AppResources.string.txt_thermostat_fan_hour);
        }
        else {
            hourStr = hour + context.getResources().getString(AppResources.string.txt_thermostat_fan_hour);
        }

        if (hour != 0) {
            return hourStr + minStr + secStr;
        }

        return minStr + secStr;
    }
}
