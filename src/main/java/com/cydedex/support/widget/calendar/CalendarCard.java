package com.cydedex.support.widget.calendar;

import android.content.Context;
import android.widget.FrameLayout;

import com.cydedex.common.CalendarDate;
import com.cydedex.common.SimpleDate;

import java.util.ArrayList;
import java.util.List;

import calendarutil.CalendarDay;

/**
 * The month card of the date picking screen: the player's calendar card (ui.media.calendar.CalendarCard),
 * spoken to with SimpleDate marks and CustomDate results, and turned a month by leftSlide/rightSlide.
 */
public class CalendarCard extends FrameLayout {

    public interface OnCellClickListener {
        void clickDate(CustomDate date);

        void changeDate(CustomDate date);
    }

    private final com.cydedex.ui.media.calendar.CalendarCard mCard;

    public CalendarCard(Context context, final OnCellClickListener listener) {
        super(context);
        mCard = new com.cydedex.ui.media.calendar.CalendarCard(context, new CalendarDate(),
                new com.cydedex.ui.media.calendar.CalendarCard.DateSelectionListener() {
                    @Override
                    public void onMonthChanged(CalendarDay date) {
                        if (listener != null) {
                            listener.changeDate(new CustomDate(date.year, date.month, date.day));
                        }
                    }

                    @Override
                    public void onDayClicked(CalendarDay date) {
                        if (listener != null) {
                            listener.clickDate(new CustomDate(date.year, date.month, date.day));
                        }
                    }
                });
        addView(mCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Marks the days that have recordings. */
    public void setDates(List<SimpleDate> dates) {
        if (dates == null) {
            mCard.setDates(null);
            return;
        }
        List<CalendarDate> marks = new ArrayList<>();
        for (SimpleDate d : dates) {
            CalendarDate date = CalendarDate.fromYMD(d.year(), d.month(), d.day());
            if (date != null) {
                marks.add(date);
            }
        }
        mCard.setDates(marks);
    }

    public void leftSlide() {
        mCard.previousMonth();
    }

    public void rightSlide() {
        mCard.nextMonth();
    }
}
