/*
 * Keeps a count for one day string. The count starts at zero, rises by one per increment call, and
 * is shown by toString.
 */
package cydedex.storage;

public class DayInfo2 {
    String day;
    int count;

    public DayInfo2(String day) {
        this.day = day;
        this.count = 0;
    }

    public void increment() {
        count += 1;
    }

    @Override
    public String toString() {
        return "DayInfo{day='" + day + "', count=" + count + '}';
    }
}
