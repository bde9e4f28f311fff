package calendarutil;

/**
 * A day of the month calendar (month 1 to 12) and its column in the week (0 Sunday).
 */
public class CalendarDay {
    public int year;
    public int month;
    public int day;
    public int week;

    public CalendarDay(int year, int month, int day) {
        // A month one past either end (0 or 13) is the month of the year next to it.
        if (month > 12) {
            month = 1;
            year++;
        } else if (month < 1) {
            month = 12;
            year--;
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /** The same year and month as date, on the given day. */
    public static CalendarDay modifyDayForObject(CalendarDay date, int day) {
        return new CalendarDay(date.year, date.month, day);
    }
}
