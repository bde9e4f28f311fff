package com.cydedex.support.widget.Calendar;

/** One day for CustomCalendar: a full date (a day with records), or a day of the month with its mark. */
public class DayInfo {

    public int year;
    public int month;
    public int day;
    public boolean marked;

    public DayInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.marked = true;
    }

    public DayInfo(int day, boolean marked) {
        this.day = day;
        this.marked = marked;
    }
}
