/*
 * Mutable record for one schedule row. ScheduleManager.loadSchedules fills it field by field, and
 * ScheduleManager.updateScheduleJson edits it in place; useOn is an int flag.
 */
package app.schedule2;

public class ScheduleEntry {
    private String offAt;
    private String onAt;
    private String scheduleUserId;
    private int repeatDay;
    private String flag;
    private String scheduleId;
    private String scheduleOwnerId;
    /**
     * toggleUseOn treats any nonzero value as on. loadSchedules stores the use_on value as given,
     * without a range check.
     */
    private int useOn;
    private int isLimit;

    public void setIsLimit(int isLimit) {
        this.isLimit = isLimit;
    }

    public String getOffAt() {
        return offAt;
    }

    public void setRepeatDay(int repeatDay) {
        this.repeatDay = repeatDay;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setScheduleOwnerId(String scheduleOwnerId) {
        this.scheduleOwnerId = scheduleOwnerId;
    }

    public int getUseOn() {
        return this.useOn;
    }

    public void setScheduleUserId(String scheduleUserId) {
        this.scheduleUserId = scheduleUserId;
    }

    public int getRepeatDay() {
        return this.repeatDay;
    }

    /**
     * Any nonzero value, such as 2, becomes 0, and only 0 becomes 1. Two calls therefore do not
     * always restore the starting value: 2 goes to 0 and then to 1.
     */
    public void toggleUseOn() {
        int current = this.useOn;
        if (current == 0) {
            this.useOn = 1;
        } else {
            this.useOn = 0;
        }
    }

    public String getScheduleId() {
        return this.scheduleId;
    }

    public void setOnAt(String onAt) {
        this.onAt = onAt;
    }

    public void setOffAt(String offAt) {
        this.offAt = offAt;
    }

    public String getOnAt() {
        return this.onAt;
    }

    public void setUseOn(int useOn) {
        this.useOn = useOn;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
