package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.widget.Calendar.FontUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Month grid with Sunday in column 0. Each row is a header band holding the day number plus a body
 * band for the irrigation icon. Height follows the number of week rows.
 */
public class MonthView extends View {

	private int headerColor = 0x00000000;
	private int bodyColor = 0x00000000;

	// 已选择的时间图标
	private int selectedIconRes = R.drawable.icon_irrigation_blue;

	// 未选择的时间图标
	private int unselectedIconRes = R.drawable.icon_irrigation_gray;

	/**
	 * the color of day textviews
	 */
	private int normalTextColor = 0xff888888;
	private float textSize = 8 * 4;
	private Paint textPaint; // for day text and header text
	private Paint fillPaint; // for background circle and marks

	/**
	 * selected color
	 */
	private int selectedTextColor = 0xffffffff;
	private int selectedBackgroundColor = 0xff11a8c7;
	private float selectedCircleRadius = 50;

	/**
	 * default layout parameters
	 */
	private float paddingTop = 10;
	private float gapHeight = 6;

	private float headerTextHeight;
	private float dayTextHeight;
	private int columnWidth;
	private float rowHeight;

	private Date currentMonth;
	private int daysInMonth;
	private int firstWeekday;
	private int weekCount;
	private int firstRowDays;
	private int lastWeekDays;
	private int selectedDay;
	private int todayDay;

	/**
	 * touching point 点击点
	 */
	private PointF touchPoint;

	/**
	 * DayEntries
	 */
	private ArrayList<DayEntry> entries;

	/**
	 * used for draw marks
	 */
	private Map<Integer, DayEntry> dayEntries;

	/**
	 * whether to should fire marked click 触发事件
	 */
	private boolean canNotify = false;

	/**
	 * remember selected day for one day once
	 */
	private int lastNotifiedDay;

	/**
	 * on day clicked listener
	 */
	private DaySelectListener listener;

	/**
	 * Constructor
	 *
	 * @param context
	 *            context
	 */
	public MonthView(Context context) {

		this(context, null);
	}

	/**
	 * Constructor
	 *
	 * @param context
	 *            context
	 * @param attrs
	 *            attibutes
	 */
	public MonthView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 *
	 * @param context
	 *            context
	 * @param attrs
	 *            attibutes
	 * @param defStyle
	 *            style id
	 */
	public MonthView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		entries = new ArrayList<MonthView.DayEntry>();
		touchPoint = new PointF();

		// Attributes are read by index into the MonthView styleable, and the defaults are raw
		// pixel values.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MonthView, defStyle, 0);

		textSize = a.getDimension(R.styleable.MonthView_mv_textSize, 32);
		paddingTop = a.getDimension(R.styleable.MonthView_mv_paddingTop, 20);
		gapHeight = a.getDimension(R.styleable.MonthView_mv_gapHeight, 20);
		selectedBackgroundColor = getResources().getColor(R.color.color_accent);
		selectedCircleRadius = a.getDimension(R.styleable.MonthView_mv_selectedCircleRadius, 20);

		a.recycle();

		initPaints();
	}

	/**
	 * init the tool for drawing the month view
	 * 初始化画笔
	 */
	public void initPaints() {

		textPaint = new Paint();
		fillPaint = new Paint();
		textPaint.setAntiAlias(true);
		fillPaint.setAntiAlias(true);

		dayEntries = new HashMap<Integer, MonthView.DayEntry>();

		// measure
		textPaint.setTextSize(textSize);
		headerTextHeight = FontUtil.getFontHeight(textPaint);
		dayTextHeight = FontUtil.getFontHeight(textPaint);

		// One week row stacks top padding, header text, gap and a second text height. onMeasure
		// multiplies this by weekCount.
		rowHeight = paddingTop + headerTextHeight + gapHeight + dayTextHeight;

		setMonth(formatMonth(new Date()));
	}

	/**
	 * get selection day
	 * @return yyyy-m-d
	 */
	public String getSelectDay() {
		if (selectedDay == 0)
			return "";
		// The year is computed as an int before string concatenation starts, because + runs left
		// to right. Day 5 of month 3 gives year-3-5, with no padding. Returns "" when no day is
		// selected.
		return currentMonth.getYear() + 1900 + "" + "-" + (currentMonth.getMonth() + 1) + "-" + selectedDay;
	}

	/**
	 * get selection day
	 * @return yyyy-mm-dd
	 */
	public String getSelectFormatDay() {

		if (selectedDay == 0)
			return "";

		String month = "" + (currentMonth.getMonth() + 1);
		String day = "" + selectedDay;

		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}

		// Same as above but zero-padded: day 5 of month 3 gives year-03-05.
		return currentMonth.getYear() + 1900 + "" + "-" + month + "-" + day;
	}

	@Override
	public void invalidate() {

		// requestLayout makes a changed weekCount (4 to 6 rows) resize the view on every redraw or
		// selection.
		requestLayout();
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		drawDays(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Integer division, so up to 6 pixels at the right edge belong to no column.
		columnWidth = MeasureSpec.getSize(widthMeasureSpec) / 7;

		float finalHeight = weekCount * rowHeight;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) finalHeight);
	}

	/**
	 * get touch event for mark click
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			touchPoint.set(event.getX(), event.getY());
			handleTouch(touchPoint, false);
			break;

		case MotionEvent.ACTION_MOVE:

			touchPoint.set(event.getX(), event.getY());
			handleTouch(touchPoint, false);

			break;

		case MotionEvent.ACTION_CANCEL:
			canNotify = false;
			break;

		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			touchPoint.set(event.getX(), event.getY());
			handleTouch(touchPoint, true);
			break;

		default:
		}
		return true;
	}

        /**
         * draw days 绘制天数
         * @param canvas Canvas对象
         */
        private void drawDays(Canvas canvas) {
	    float rowOffset = 0;
	    for (int i = 0; i < weekCount; i++) {
	        if (i == 0) {
	            // Only the first row starts at the month's first weekday. Later rows start at
	            // column 0 and continue numbering after firstRowDays.
	            drawWeekRow(canvas, rowOffset, firstRowDays, 0, firstWeekday);
	        }
	        else if (i == weekCount - 1) {
	            rowOffset += rowHeight;
	            drawWeekRow(canvas, rowOffset, lastWeekDays, firstRowDays + 7 * (i - 1), 0);
	        }
	        else {
	            rowOffset += rowHeight;
	            drawWeekRow(canvas, rowOffset, 7, firstRowDays + 7 * (i - 1), 0);
	        }
	    }
    }

    /**
     * draw a week row of the month view 绘制一周内容
     *
     * @param canvas the canvas
     * @param rowOffset the top position of the row in the month view
     * @param itemCount how many days in the row
     * @param firstDay add how many days to get the day real number
     * @param columnPos where to start drawing in a row
     */
    private void drawWeekRow(Canvas canvas, final float rowOffset, int itemCount, int firstDay, int columnPos) {
	    // draw header
	    final float headerBottom = rowOffset + paddingTop + headerTextHeight;

	    fillPaint.setColor(headerColor);
	    canvas.drawRect(new RectF(0, rowOffset, getWidth(), headerBottom), fillPaint);

	    // draw body
	    final float bodyTop = headerBottom;
	    final float bodyBottom = headerBottom + gapHeight + headerTextHeight;

	    fillPaint.setColor(bodyColor);
	    canvas.drawRect(new RectF(0, bodyTop, getWidth(), bodyBottom), fillPaint);

	    // draw marks and the selected background, then the day texts 绘制日期
	    textPaint.setTextSize(textSize);

	    final float dayTextMarginTop = FontUtil.getFontLeading(textPaint);

	    for (int i = 0; i < itemCount; i++) {

	        // draw text for day 绘制天数
	        int dayText = firstDay + i + 1; // 1 2 3 4 5 6 7
	        int columnIndex = columnPos + i;
	        final float cellLeft = columnWidth * columnIndex;
	        final float dayTextTop = paddingTop + rowOffset;

		// mark entries of the shown month
		if (dayEntries.get(dayText) != null && entries != null)
			for (DayEntry entry : entries) {
				if (currentMonth.getMonth() + 1 == entry.month)
					dayEntries.get(entry.day).setMarked(true);
				else
					dayEntries.get(entry.day).setMarked(false);
			}

		if (irrigationDays != null && irrigationDays.size() != 0) {


			for (Integer irrigationDay : irrigationDays) {
				// An icon is drawn only for a day whose date key is in irrigationDays, that is not
				// before today, and that is not skipped. Blue means still pending, gray means
				// completed.
				if (DateUtil.toDateKey(currentMonth.getYear() + 1900, currentMonth.getMonth() + 1, dayText) == irrigationDay && !isBeforeToday(currentMonth.getYear() + 1900, currentMonth.getMonth() + 1 , dayText) && !IrrigationUtil.isSkipped(currentMonth.getYear() + 1900, currentMonth.getMonth() + 1 , dayText)) {
					if (!IrrigationUtil.isCompleted(currentMonth.getYear() + 1900, currentMonth.getMonth() + 1 , dayText)) {
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), selectedIconRes);
						canvas.drawBitmap(bmp, (columnWidth / 2) + cellLeft - bmp.getWidth() / 2, paddingTop + rowOffset + headerTextHeight, new Paint());
					}else{
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), unselectedIconRes);
						canvas.drawBitmap(bmp, (columnWidth / 2) + cellLeft - bmp.getWidth() / 2, paddingTop + rowOffset + headerTextHeight, new Paint());
					}

				}
			}

		}
			DayEntry currentEntry = dayEntries.get(dayText);

			textPaint.setTextSize(textSize);
		fillPaint.setPathEffect(null);
		fillPaint.setStrokeWidth(0);
		fillPaint.setStyle(Paint.Style.FILL);


			if (externalSelection != null) {

				boolean hasEntry = false;

				for (DayEntry de : entries) {
					// externalSelection moves the highlight only if it matches an entry and lies
					// in the month shown.
					if (externalSelection.day() == de.day && externalSelection.month() == de.month && externalSelection.year() == de.year) {
						hasEntry = true;
					}
				}

				if (hasEntry && externalSelection.year() == currentMonth.getYear() + 1900 && externalSelection.month() == currentMonth.getMonth() + 1) {
					selectedDay = externalSelection.day();
				}
			}

			/** 绘制已被选中的天数 */

			if (selectedDay == dayText) {
				textPaint.setColor(selectedTextColor);
				fillPaint.setColor(selectedBackgroundColor);

				canvas.drawCircle((columnWidth / 2) + cellLeft, paddingTop + rowOffset + headerTextHeight / 2, selectedCircleRadius, fillPaint);
			}
			else if (currentEntry != null) {

				if (currentEntry.getMarked()) {
					textPaint.setColor(normalTextColor);
				}
				else {
					// draw normal background
					textPaint.setColor(0xff999999);
				}
			}

			else {
				textPaint.setColor(normalTextColor);
			}

			/** 绘制日期数字，填充内容 */
			int textWidth = (int) FontUtil.getFontlength(textPaint, dayText + "");
			int blank = (columnWidth - textWidth) / 2;

			int currentYear = currentMonth.getYear() + 1900;
			int currentMonths = currentMonth.getMonth() + 1;

			// This decides the final text color and overrides the one chosen above: white when
			// selected, gray before today, dark otherwise.
			if (selectedDay == dayText) {
				textPaint.setColor(Color.WHITE); // 已选的文字为白色
			}
			else {
				if (isBeforeToday(currentYear, currentMonths, dayText))
					textPaint.setColor(0xff888888); // 表示今天之前的一个日期
				else
					textPaint.setColor(0xff333333);
			}
			canvas.drawText(dayText + "", cellLeft + blank, dayTextTop + dayTextMarginTop, textPaint);

		}
	}

	/**
	 * output is in format yyyy年MM月
	 */
	private String formatMonth(Date date) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
		return formatter.format(date);
	}

	private Date parseMonth(String ds) {

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
			return formatter.parse(ds);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * handle touch event, respond to day click event only if clicked on day
	 * area
	 *
	 * @param touch
	 *            point
	 */
	public void handleTouch(PointF touch, boolean touchEnd) {

		selectDayAt(touch, touchEnd);
	}

	/**
	 * select the day at the touch point
	 *
	 * @param touch
	 *            touch point
	 */
	private void selectDayAt(PointF touch, boolean touchEnd) {

		float currentRowBottom = rowHeight;
		boolean touchInsideDays = false;
		int rowIndex = 1;
		// rowIndex is 1-based. A touch below the last row leaves touchInsideDays false.
		for (rowIndex = 1; rowIndex <= weekCount; rowIndex++) {
			if (currentRowBottom >= touch.y) {
				touchInsideDays = true;
				break;
			}

			currentRowBottom += rowHeight;
		}

		// touch is in body area, then select day
		if (touchInsideDays) {
			// Turn x into a 1-based column clamped to 1..7. Any fractional part rounds up, so x =
			// 2.5 × columnWidth gives column 3.
			int columnIndex = (int) touch.x / columnWidth;
			float remainX = touch.x / columnWidth - columnIndex;
			if (remainX > 0) {
				columnIndex++;
			}
			columnIndex = columnIndex <= 0 ? 1 : columnIndex;
			columnIndex = columnIndex > 7 ? 7 : columnIndex;

			// both are index in days represented by two numbers
			if (rowIndex == 1) {
				// Leading blank cells keep the old selection. With firstWeekday 3, column 5 is day
				// 2.
				if (columnIndex <= firstWeekday) {
					selectDay(selectedDay, true);
				}
				else {
					selectDay(columnIndex - firstWeekday, touchEnd);
				}
			}
			else if (rowIndex == weekCount) {
				if (columnIndex > lastWeekDays) {
					selectDay(selectedDay, true);
				}
				else {
					// Row 2 starts at day firstRowDays + 1. For example, firstRowDays 4, row 3,
					// column 2 gives day 13.
					selectDay(firstRowDays + (rowIndex - 2) * 7 + columnIndex, touchEnd);
				}
			}
			else {
				selectDay(firstRowDays + (rowIndex - 2) * 7 + columnIndex, touchEnd);
			}
		}
		else {
			selectDay(selectedDay, true);
		}
	}

	/**
	 * performClick on day area
	 *
	 * @param selectedDay
	 *            the clicked day
	 */
	private void selectDay(int selectedDay, boolean touchEnd) {

		this.selectedDay = selectedDay;
		invalidate();

		// The listener fires only on a touch end that follows a down or move, and only for a day
		// different from the last one reported. Tapping the same day again reports nothing.
		if (listener != null && touchEnd && canNotify && lastNotifiedDay != this.selectedDay) {
			lastNotifiedDay = this.selectedDay;

			listener.onDateSelected(DateUtil.toDateKey(
				currentMonth.getYear() + 1900, currentMonth.getMonth() + 1, lastNotifiedDay
			));

			listener.onChecked(currentMonth.getYear() + 1900, currentMonth.getMonth() + 1, selectedDay);
		}

		// A down or move arms notification for the next end event. An end event disarms it.
		canNotify = !touchEnd;
	}

	/**
	 * shift calendar to previous or next month
	 *
	 * @param forward
	 *            number of months to shift, negative to shift backwards
	 */
	public void shiftMonth(int forward) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentMonth);
		calendar.add(Calendar.MONTH, forward);
		String ds = formatMonth(calendar.getTime());

		setMonth(ds);

		// Entries are keyed by day number of the old month, so they are dropped when the month
		// changes.
		dayEntries.clear();;
		invalidate();
	}

	/**
	 * set the month to show in the view
	 *
	 * @param month
	 *            month in the format like this: 2012年12月
	 */
	public void setMonth(String month) {

		currentMonth = parseMonth(month);
		lastNotifiedDay = 0;

		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		todayDay = today.get(Calendar.DAY_OF_MONTH);

		// whether the shown month is the current month
		if (parseMonth(formatMonth(new Date())).getTime() == currentMonth.getTime()) {
			selectedDay = todayDay;
		}
		else {
			selectedDay = 0;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(currentMonth);
		daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

		// DAY_OF_WEEK counts Sunday as 1, so this gives 0 for Sunday up to 6 for Saturday, which
		// is also the number of blank leading cells.
		firstWeekday = c.get(Calendar.DAY_OF_WEEK) - 1;

		weekCount = 1;
		firstRowDays = 7 - firstWeekday;
		lastWeekDays = 0;

		// Example: 31 days starting on a Wednesday gives firstRowDays 4, then three full weeks,
		// then lastWeekDays 6, so weekCount is 5. If the remainder is exactly 7, it becomes the
		// last row.
		int days = daysInMonth - firstRowDays;

		while (days > 7) {
			weekCount++;
			days -= 7;
		}
		if (days > 0) {
			weekCount++;
			lastWeekDays = days;
		}
	}

	/**
	 * set the on day clcik listener
	 *
	 * @param l
	 *            DaySelectListener
	 */
	public void setOnClickListener(DaySelectListener l) {

		listener = l;
	}

	/**
	 * 判断日期是否为今天之前
	 */
	public boolean isBeforeToday(int year, int month, int day) {

		Calendar today = Calendar.getInstance();
		today.setTime(new Date());

		int currentYear = today.get(Calendar.YEAR);
		int currentMonth = today.get(Calendar.MONTH) + 1;
		int currentDay = today.get(Calendar.DAY_OF_MONTH);

		// Compares year, then 1-based month, then day, against the device clock.
		if (year < currentYear) {
			return true;
		}
		else if (year == currentYear && (month < currentMonth)) {
			return true;
		}
		else if (year == currentYear && month == currentMonth && (day < currentDay)) {
			return true;
		}

		return false;
	}

	/**
	 * interface for day click
	 */
	public interface DaySelectListener {

		public void onDateSelected(int dateKey);

		public void onChecked(int year, int month, int day);
	}

	/**
	 * a marked day
	 */
	public class DayEntry {

		boolean marked;
		int month;
		int year;
                int day;

		public boolean getMarked() {
			return marked;
		}

		public void setMarked(boolean marked) {
			this.marked = marked;
		}
	}

	public CalendarDate externalSelection;

	ArrayList<Integer> irrigationDays;

	/**
	 * Date keys are compared with DateUtil.toDateKey(year, month, day) while drawing. Passing null
	 * or an empty list draws no icons.
	 */
	public void setFirstInfo(ArrayList<Integer> irrigationDays) {
		this.irrigationDays = irrigationDays;
		invalidate();
	}
}
