package com.cydedex.support.widget.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.common.CalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A one-month calendar drawn by hand: a title row ("<", year-month, ">", close "x"), the weekdays, and the
 * days of the month. Days with records show a dot (refrshPoint), the chosen day a circle (setCircleBg).
 * Taps on the arrows, the close mark and a day go to the onClickListener; months are 1..12.
 */
public class CustomCalendar extends View {

    public interface onClickListener {
        void onRightRowClick();

        void onLeftRowClick();

        void onChecked(int year, int month, int day);

        void onCloseClick();
    }

    private static final String[] WEEK = {"S", "M", "T", "W", "T", "F", "S"};

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRowHeight;

    private int mYear;
    private int mMonth;
    private List<DayInfo> mDays = new ArrayList<>();
    private final List<DayInfo> mPoints = new ArrayList<>();
    private CalendarDate mCircle;
    private onClickListener mListener;

    public CustomCalendar(Context context) {
        this(context, null);
    }

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.DKGRAY);
        mDotPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        mCirclePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        setCurrentMonth();
    }

    public void setOnClickListener(onClickListener listener) {
        mListener = listener;
    }

    public void setCurrentMonth() {
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        invalidate();
    }

    /** The day cells of the shown month (day numbers past the month's length are left out). */
    public void setFirstInfo(List<DayInfo> days) {
        mDays = days == null ? new ArrayList<DayInfo>() : days;
        invalidate();
    }

    /** Full dates that have records; those in the shown month get a dot. */
    public void refrshPoint(List<DayInfo> points) {
        mPoints.clear();
        if (points != null) {
            mPoints.addAll(points);
        }
        invalidate();
    }

    public void clearPoint() {
        mPoints.clear();
        invalidate();
    }

    public void setCircleBg(CalendarDate date) {
        mCircle = date;
        if (date != null) {
            mYear = date.year();
            mMonth = date.month();
        }
        invalidate();
    }

    public void clearCircleBg() {
        mCircle = null;
        invalidate();
    }

    /** Moves the shown month by delta months (negative: back). */
    public void monthChange(int delta) {
        int index = mYear * 12 + (mMonth - 1) + delta;
        mYear = index / 12;
        mMonth = index % 12 + 1;
        invalidate();
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    private int daysInMonth() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private int firstWeekday() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, 1);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private boolean hasPoint(int day) {
        for (DayInfo p : mPoints) {
            if (p.year == mYear && p.month == mMonth && p.day == day) {
                return true;
            }
        }
        for (DayInfo d : mDays) {
            if (d.day == day && d.marked && d.year == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (mRowHeight * 8);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 7f;
        float textOffset = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        float y = mRowHeight / 2f + textOffset;
        canvas.drawText("<", cell / 2f, y, mTextPaint);
        canvas.drawText(String.format(Locale.US, "%04d-%02d", mYear, mMonth), getWidth() / 2f, y, mTextPaint);
        canvas.drawText(">", cell * 5.5f, y, mTextPaint);
        canvas.drawText("x", cell * 6.5f, y, mTextPaint);
        y += mRowHeight;
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cell * (i + 0.5f), y, mTextPaint);
        }
        int first = firstWeekday();
        int count = daysInMonth();
        for (DayInfo info : mDays) {
            int day = info.day;
            if (day < 1 || day > count) {
                continue;
            }
            int slot = first + day - 1;
            float cx = cell * (slot % 7 + 0.5f);
            float cy = mRowHeight * (2 + slot / 7) + mRowHeight / 2f;
            boolean circled = mCircle != null && mCircle.year() == mYear && mCircle.month() == mMonth && mCircle.day() == day;
            if (circled) {
                canvas.drawCircle(cx, cy, mRowHeight * 0.4f, mCirclePaint);
            }
            mTextPaint.setColor(circled ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), cx, cy + textOffset, mTextPaint);
            mTextPaint.setColor(Color.DKGRAY);
            if (hasPoint(day)) {
                canvas.drawCircle(cx, cy + mRowHeight * 0.32f, mRowHeight * 0.06f, mDotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (mListener == null || getWidth() == 0) {
            return true;
        }
        float cell = getWidth() / 7f;
        int col = Math.min(6, (int) (event.getX() / cell));
        int row = (int) (event.getY() / mRowHeight);
        if (row == 0) {
            if (col == 0) {
                mListener.onLeftRowClick();
            } else if (col == 5) {
                mListener.onRightRowClick();
            } else if (col == 6) {
                mListener.onCloseClick();
            }
        } else if (row >= 2) {
            int day = (row - 2) * 7 + col - firstWeekday() + 1;
            if (day >= 1 && day <= daysInMonth()) {
                mListener.onChecked(mYear, mMonth, day);
            }
        }
        return true;
    }
}
