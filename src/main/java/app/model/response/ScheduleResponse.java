/*
 * Serializable holder for a schedule list reply: result and addition strings plus ScheduleItem
 * entries, of which only the list has a getter; each item mixes string fields with int fields.
 */
package app.model.response;

import java.io.Serializable;
import java.util.List;

public class ScheduleResponse implements Serializable {


    private String result;
    private String addition;
    private List<ScheduleItem> data;


    public List<ScheduleItem> getData() {
        return data;
    }


    public static class ScheduleItem implements Serializable {

        public String schedule_type;
        public String schedule_id;
        public String schedule_owner_id;
        public String  schedule_user_id;
        public int  interval;
        public int  repeat_day;
        public String on_at;
        public String off_at;
        public int  is_limit;


    }

}
