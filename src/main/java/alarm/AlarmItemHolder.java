/*
 * Wraps an AlarmItem together with an enabled flag that starts out false.
 */
package alarm;

import com.cydedex.data.AlarmItem;

public class AlarmItemHolder {
    AlarmItem alarmItem;
    public boolean enabled = false;

    public AlarmItemHolder(AlarmItem item) {
        alarmItem = item;
    }
}
