/*
 * Draws one month as a six-by-seven grid of day cells and turns taps on that month's days into
 * callbacks. currentDate is the displayed month and is moved by previousMonth and nextMonth, while
 * selectedDate, fixed at construction, decides which day is TODAY and which later days of that
 * month are UN_REACH_DAY. buildCalendar fills weeks and records where the month's first and last
 * days sit; onSizeChanged sets cellSize, which both drawing and tap hit-testing depend on. The
 * constructors do not build the grid, so nothing is drawn until setDates, refresh or a month
 * change runs.
 */
package com.cydedex.ui.media.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;

import java.util.ArrayList;
import java.util.List;

import calendarutil.CalendarDay;
import calendarutil.CalendarMath;

public class CalendarCard extends View {

    /**
     * onMonthChanged fires at the end of every grid build, including the rebuild after each tap;
     * onDayClicked fires only for taps on days of the displayed month.
     */
    public interface DateSelectionListener {
        void onMonthChanged(CalendarDay date);

        void onDayClicked(CalendarDay date);
    }

    class WeekRow {
        public DayCell[] cells = new DayCell[7];
        public int index;

        WeekRow(int index) {
            this.index = index;
        }

        /**
         * Cells that are still null are skipped.
         */
        public void draw(Canvas canvas) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].draw(canvas);
                }
            }
        }

    }

    class DayCell {

        public CalendarDay date;

        public DayType type;

        public int column;
        public int row;
        public boolean selected; // 标记该日期

        public DayCell(CalendarDay date, DayType type, int column, int row, boolean selected) {
            this.date = date;
            this.type = type;
            this.column = column;
            this.row = row;
            this.selected = selected;
        }

        /**
         * cx, cy is the centre of a small marker dot near the bottom of the cell, drawn for dates
         * found in selectedDates. The day number is centred horizontally, and its baseline sits at
         * 0.7 of the row, raised by half the width of its first digit. Example: cellSize 100,
         * column 2, row 1 puts the dot at (250, 180). PAST_MONTH_DAY and NEXT_MONTH_DAY cells
         * reach the default branch and draw nothing.
         */
        public void draw(Canvas canvas) {
            float cx = (float) (cellSize * (column + 0.5));
            float cy = (float) (cellSize * row + cellSize * 0.8);

            switch (type) {
                case UN_REACH_DAY:
                    if (selected) {
                        textPaint.setColor(getContext().getResources().getColor(AppResources.color.color_accent));
                        canvas.drawCircle(cx, cy, (float) (getContext().getResources().getDimensionPixelOffset(AppResources.dimen.x2)), textPaint);
                    }
                    textPaint.setColor(Color.GRAY);
                    canvas.drawText(String.valueOf(date.day), (float) ((column + 0.5) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2), (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2), textPaint);
                    break;
                // Today gets a filled accent circle of radius 2/5 of cellSize. When marked, the
                // circle is centred at 0.6 of the row instead of 0.5, a white dot is drawn over it
                // and the number is black instead of gray.
                case TODAY:
                    textPaint.setColor(Color.WHITE);
                    if (selected) {
                        canvas.drawCircle((float) (cellSize * (column + 0.5)), (float) ((row + 0.6) * cellSize), cellSize * 2 / 5, circlePaint);
                        canvas.drawCircle(cx, cy, (float) (getContext().getResources().getDimensionPixelOffset(AppResources.dimen.x2)), textPaint);
                    } else {
                        canvas.drawCircle((float) (cellSize * (column + 0.5)), (float) ((row + 0.5) * cellSize), cellSize * 2 / 5, circlePaint);
                    }
                    if (selected) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }
                    canvas.drawText(String.valueOf(date.day), (float) ((column + 0.5) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2), (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2), textPaint);
                    break;
                case CURRENT_MONTH_DAY:
                    // Marked days get the accent dot and black text; unmarked days are gray.
                    if (selected) {
                        textPaint.setColor(getContext().getResources().getColor(AppResources.color.color_accent));
                        canvas.drawCircle(cx, cy, (float) (getContext().getResources().getDimensionPixelOffset(AppResources.dimen.x2)), textPaint);
                    }
                    textPaint.setColor(Color.BLACK);

                    if (selected) {
                        textPaint.setColor(Color.BLACK);
                    } else {
                        textPaint.setColor(Color.GRAY);
                    }
                    canvas.drawText(String.valueOf(date.day), (float) ((column + 0.5) * cellSize - textPaint.measureText(String.valueOf(date.day)) / 2), (float) ((row + 0.7) * cellSize - textPaint.measureText(String.valueOf(date.day), 0, 1) / 2), textPaint);
                    break;
                default:
                    break;
            }
        }

    }

    enum DayType {
        TODAY, CURRENT_MONTH_DAY, PAST_MONTH_DAY, NEXT_MONTH_DAY, UN_REACH_DAY
    }

    /**
     * Held per card. previousMonth and nextMonth change it in place.
     */
    private CalendarDay currentDate; // 记录操作的年月

    private DateSelectionListener listener;

    // view params
    private int width;
    private int height;
    /**
     * Side of one square cell in pixels, set in onSizeChanged; it stays 0 until the first layout.
     */
    private int cellSize; // 直径

    // canvas paints
    private Paint textPaint;
    private Paint circlePaint;

    /**
     * Rebuilt from scratch by every buildCalendar; entries stay null before the first build.
     */
    private WeekRow[] weeks = new WeekRow[6]; // 记录所有的日期cell
    // position of the last ACTION_DOWN event
    private float downX;
    private float downY;
    /**
     * System touch slop in pixels; a press whose up point moves this far or more on either axis is
     * not a tap.
     */
    private int touchSlop;

    // last pressed Cell for current month
    private DayCell pressedCell;

    // 标示已经初始化了View大小相关的一些变量
    private boolean sizeInitialized;

    /**
     * Grid positions of the displayed month's first and last days, written by buildCalendar and
     * used by handleCellTap to reject taps outside the month.
     */
    private int firstDayRow; // 首个cell的行
    private int firstDayColumn; // 首个cell的列
    private int lastDayRow; // 尾个cell的行
    private int lastDayColumn; // 尾个cell的列

    /**
     * Dates to mark with a dot; only those in the displayed month matter, since isMarkedDate
     * builds its dates from currentDate.
     */
    protected List<CalendarDate> selectedDates = new ArrayList<CalendarDate>();

    public CalendarCard(Context context) {
        super(context);
        initPaints(context);
        initDate(new CalendarDate());
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
        initDate(new CalendarDate());
    }

    public CalendarCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
        initDate(new CalendarDate());
    }

    /**
     * i is a day of the displayed month. List.contains compares with equals, so a match depends on
     * how CalendarDate defines equality.
     */
    private boolean isMarkedDate(int i) {
        if (selectedDates != null && selectedDates.size() > 0) {
            CalendarDate date = CalendarDate.fromYMD(currentDate.year, currentDate.month, i);
            if (selectedDates.contains(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reference date fixed by initDate; month navigation never changes it.
     */
    protected CalendarDate selectedDate = null;

    /**
     * Stores the caller's list itself rather than a copy, so later edits to it appear on the next
     * build. Rebuilds the cells but does not call invalidate; refresh does both.
     */
    public void setDates(List<CalendarDate> dates) {
        if (dates == null) {
            selectedDates = new ArrayList<CalendarDate>();
        } else {
            selectedDates = dates;
        }
        buildCalendar();
    }

    public CalendarCard(Context context, CalendarDate date, DateSelectionListener listener) {
        super(context);
        initPaints(context);
        initDate(date);
        this.listener = listener;
    }

    private void initDate(CalendarDate date) {
        selectedDate = date;
        // currentDate is a separate CalendarDay, so moving between months never alters
        // selectedDate.
        currentDate = new CalendarDay(date.year(), selectedDate.month(), selectedDate.day());
    }

    /**
     * 构建日历中的日期
     */
    private void buildCalendar() {
        // Reads selectedDate (today unless the constructor was given a date) and calls listener
        // when the constructor was given one.
        // Worked example: an offset of 3 and 30 days puts days 1 to 30 in cells 3 to 32. Cell 0
        // shows lastDays - 2, and cell 33 shows day 1 of the next month.
        int selectedDay = selectedDate.day(); // 选择的天数
        int lastDays = CalendarMath.daysInMonth(currentDate.year, currentDate.month - 1);
        int monthDays = CalendarMath.daysInMonth(currentDate.year, currentDate.month);
        int nextStartDays = CalendarMath.firstDayOffset(currentDate.year, currentDate.month); // 本月第一天所在的cell

        // TODAY and UN_REACH_DAY apply only when the displayed month is the reference month.
        // Example: reference day 15 makes days 1 to 14 CURRENT_MONTH_DAY, day 15 TODAY and day 16
        // onward UN_REACH_DAY; in any other month every day is CURRENT_MONTH_DAY.
        boolean sameMonth = isSameMonth(currentDate); // 判断是不是当前月
        int monthIndex = 0; // 月份的第N天
        for (int i = 0; i < 6; i++) {
            weeks[i] = new WeekRow(i);
            for (int j = 0; j < 7; j++) {
                WeekRow weekRow = weeks[i];
                int index = i * 7 + j; // 当前cell的序号
                if (index >= nextStartDays && index < (nextStartDays + monthDays)) {
                    // The first in-month cell records firstDayRow and firstDayColumn; each later
                    // one overwrites lastDayRow and lastDayColumn, which therefore end on the
                    // month's last day.
                    if (monthIndex == 0) {
                        firstDayRow = i;
                        firstDayColumn = j;
                    }
                    monthIndex = monthIndex + 1;
                    boolean isMarked = isMarkedDate(monthIndex);
                    weekRow.cells[j] = new DayCell(CalendarDay.modifyDayForObject(currentDate, monthIndex), DayType.CURRENT_MONTH_DAY, j, i, isMarked);
                    if (sameMonth) {
                        if (monthIndex == selectedDay) {
                            weekRow.cells[j] = new DayCell(CalendarDay.modifyDayForObject(currentDate, monthIndex), DayType.TODAY, j, i, isMarked);
                        }
                        if (monthIndex > selectedDay) {
                            weekRow.cells[j] = new DayCell(CalendarDay.modifyDayForObject(currentDate, monthIndex), DayType.UN_REACH_DAY, j, i, isMarked);
                        }
                    }
                    lastDayRow = i;
                    lastDayColumn = j;
                    continue;
                }

                // Cells before the offset count back from the previous month's last day, and cells
                // after the month count up from day 1 of the next month; neither kind is ever
                // marked.
                if (index < nextStartDays) {
                    weekRow.cells[j] = new DayCell(new CalendarDay(currentDate.year, currentDate.month - 1, lastDays - (nextStartDays - index - 1)), DayType.PAST_MONTH_DAY, j, i, false);
                } else if (index >= (nextStartDays + monthDays)) {
                    weekRow.cells[j] = new DayCell(new CalendarDay(currentDate.year, currentDate.month + 1, index - nextStartDays - monthDays + 1), DayType.NEXT_MONTH_DAY, j, i, false);
                }
            }
        }

        // Fires on every build, so a day tap also reports the month again.
        if (listener != null)
            listener.onMonthChanged(currentDate);
    }

    private void initPaints(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(context.getResources().getColor(AppResources.color.color_accent));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Compares year and month with the reference date, not with any tapped day.
     */
    private boolean isSameMonth(CalendarDay date) {
        return date.getYear() == selectedDate.year() && date.getMonth() == selectedDate.month();
    }

    /**
     * 切换到上一个月
     */
    public void previousMonth() {
        // January wraps to December of the previous year; refresh then rebuilds and redraws.
        if (currentDate.month == 1) {
            currentDate.month = 12;
            currentDate.year -= 1;
        } else {
            currentDate.month -= 1;

        }
        refresh();
    }

    /**
     * 切换到下一个月
     */
    public void nextMonth() {
        // December wraps to January of the next year.
        if (currentDate.month == 12) {
            currentDate.month = 1;
            currentDate.year += 1;

        } else {
            currentDate.month += 1;

        }
        refresh();
    }

    public void refresh() {
        buildCalendar();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int j = 0; j < 6; j++) {
            if (weeks[j] != null) {
                weeks[j].draw(canvas);
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // width / 7, height / 6 以最小的边长作为圆的直径
        int minSide = Math.min(height / 6, width / 7);
        cellSize = minSide;
        if (!sizeInitialized) {
            sizeInitialized = true;
        }

        textPaint.setTextSize(minSide / 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the whole gesture coming to this view; MOVE and
        // CANCEL are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                float offsetX = upX - downX;
                float offsetY = upY - downY;
                // The cell is taken from the down point. Example: cellSize 80 and a press at (170,
                // 90) give column 2, row 1.
                if (Math.abs(offsetX) < touchSlop && Math.abs(offsetY) < touchSlop) {

                    handleCellTap((int) (downX / cellSize), (int) (downY / cellSize));
                }
                break;
        }
        return true;
    }

    /**
     * // 处理tap事件，同时修改上一个按下的和当前按下的 : 置反
     */
    private void handleCellTap(int x, int y) {

        // x is the column and y the row. Only cells from the month's first day through its last
        // day pass, future UN_REACH_DAY days included.
        if ((y > lastDayRow) || (y == lastDayRow && x > lastDayColumn) || x > 6)
            return;

        if ((y < firstDayRow) || (y == firstDayRow && x < firstDayColumn))
            return;

        // Puts the previously saved copy back at its own position before the new cell is saved.
        if (pressedCell != null) {
            weeks[pressedCell.row].cells[pressedCell.column] = pressedCell;
        }
        if (weeks[y] != null) {
            DayCell cell = weeks[y].cells[x];
            // The saved copy always has selected set to false.
            pressedCell = new DayCell(cell.date, cell.type, cell.column, cell.row, false);
            CalendarDay calendarDate = weeks[y].cells[x].date;
            // The tapped CalendarDay is changed in place: its week field gets the column, 0 to 6,
            // before the listener sees it.
            calendarDate.week = x;
            if (listener != null)
                listener.onDayClicked(calendarDate);
            // Rebuilds the whole grid, replacing every cell, the one just restored included.
            refresh();
        }
    }

}
