/*
 * Holds the raw, untyped item list; ScheduleManager casts it to List<ScheduleEntry> when reading.
 */
package app.schedule2;

import java.util.List;

public class ScheduleList {
    private List items;

    public List getItems() {
        return this.items;
    }

    public void setItems(List list) {
        this.items = list;
    }
}
