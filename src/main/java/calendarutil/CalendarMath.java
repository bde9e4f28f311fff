package calendarutil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month arithmetic for the month calendar; months run 1 to 12, and 0 or 13 is the month next to
 * the year.
 */
public final class CalendarMath {

    private CalendarMath() {
    }

    public static int daysInMonth(int year, int month) {
        CalendarDay day = new CalendarDay(year, month, 1);
        return new GregorianCalendar(day.year, day.month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Column (0 Sunday to 6 Saturday) of the month's first day. */
    public static int firstDayOffset(int year, int month) {
        CalendarDay day = new CalendarDay(year, month, 1);
        return new GregorianCalendar(day.year, day.month - 1, 1).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }
}
