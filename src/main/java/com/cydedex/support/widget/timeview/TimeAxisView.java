/*
 * Combines a scrolling time scale with a time label above it and a fixed center indicator (a
 * downward triangle plus a vertical line) drawn over both. The constructor reads styled
 * attributes, adds the label TextView, then adds the TimeAxisScroll child and routes that child's
 * touch, zoom and scroll callbacks through three listener fields declared here. Each scroll change
 * turns the scroll position into a time, stores it in mCurrTime, refreshes the label and notifies
 * the change listener. After a drag ends, a delayed task polls the position until it stops and
 * only then reports the final time. setTimeRange has to run first, because scrollToTime does
 * nothing while mBeginTime is null.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.support.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.util2.AppUtils;

/**
 * 刻度轴视图控件，包括中间指示轴线，上面的时间文本,滑块滚动区 <br>
 */
@SuppressLint("NewApi")
public class TimeAxisView extends LinearLayout {
    private final String TAG = "TimeAxisView";

    /**
     * Ratio used by calcTriangleHeight: with the default 6dp base the triangle is 1.2 * 6 / 2 =
     * 3.6dp tall.
     */
    public static final float SQRT3 = 1.2f; // 三角形的高 = SQRT3 * 底宽 / 2
    /**
     * 86,400 seconds; DAY_MILLISECONDS below is 86,400,000.
     */
    public static final long DAY_SECONDS = 24 * 60 * 60;// 天的秒数
    public static final long DAY_MILLISECONDS = DAY_SECONDS * 1000;
    /**
     * Milliseconds between position checks in checkScrollTask; a drag counts as finished only once
     * two readings this far apart match.
     */
    public static final int CHECK_SCROLL_INTERVAL = 280; // 检查不活动的时间间隔
    /**
     * Default color for both the label background and the indicator triangle and line.
     */
    public static final int DEF_AXLE_LINE_COLOR = 0xFF505050;

    public final static int DEF_TEXT_COLOR = 0xFFFFFFFF;

    private TimeAxisScroll mTimeAxisScroll;
    private TextView mTvTimeIndicator;
    private Paint mViewIndicatorTrianglePaint; // 刻度指示轴线三角形的Paint
    private float mTriangleWidth; // 刻度指示轴三角形的宽度
    private int mViewIndicatorTriangleColor = DEF_AXLE_LINE_COLOR; // 刻度指示轴三角形的颜色
    // 时间文本显示控件参数
    private float mTextScrollMargin; // 文本与滚动区域在竖直方向上的距离
    /**
     * Read only in the constructor; initAttrs never changes it, so with this default the label is
     * always built.
     */
    private boolean mTextShow = true;
    private int mIndicatorTextColor = DEF_TEXT_COLOR;
    private int mIndicatorBgColor = DEF_AXLE_LINE_COLOR;
    /**
     * Zero means the TextView keeps its own size; only positive pixel sizes are applied.
     */
    private int mTextSize = 0; // 文本大小
    private float mTextPadding; // 文本与背景的间距
    // 保存之前的实际开始时间
    private CalendarDate mBeginTime;
    // 保存上一次检查时刻度滚动到的位置x
    private int mOldScrollX = 0;
    private OnTimeDragListener mDragListener;
    private OnTimeZoomListener mZoomListener;
    // 时间切换监听
    private OnTimeChangeListener mChangeListener;
    // 天回调监听
    private OnDayEndListener mOnDayEndListener;

    /**
     * Times passed here are already converted from scroll positions; onDragFinish fires only after
     * scrolling settles, not at finger release.
     */
    public interface OnTimeDragListener {
        void onTouchStart(long time);

        void onDragFinish(long time); // 拖拽结束回调事件，返回当前时间
    }

    /**
     * These callbacks carry no data; the scale change itself goes to the scroll child through
     * setStretchScale.
     */
    public interface OnTimeZoomListener {
        void onZoomStart();

        void onZoomFinish();
    }

    /**
     * Called on every scroll change with the time at the new position and the raw scroll offset.
     */
    public interface OnTimeChangeListener {
        void onScroll(long currTime, int newLeft);
    }

    // 当天结束
    public interface OnDayEndListener {
        void onDayEnd(int date);
    }

    public void setOnTimeDragListener(OnTimeDragListener l) {
        mDragListener = l;
    }

    public void setOnTouchZoomListener(OnTimeZoomListener l) {
        mZoomListener = l;
    }

    public void setOnTimeChangeListener(OnTimeChangeListener l) {
        mChangeListener = l;
    }

    public void setOnDayEndListener(OnDayEndListener l) {
        mOnDayEndListener = l;
    }

    /** 时间文本的格式 */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d h:mm:ssa");
    /**
     * Optional text placed before the formatted time; null shows the time alone.
     */
    private CharSequence mPrefixText = null;
    /**
     * Last shown time in milliseconds; -1 means none yet, which leaves the label without a time
     * and makes setTimeRange fall back to the begin time.
     */
    private long mCurrTime = -1;

    public TimeAxisView(Context context) {
        this(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: attributes are read before the label is built so its size, colors, padding
     * and margins use them, and the label is added before the scroll child so it sits above it in
     * this vertical layout.
     */
    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        initAttrs(attrs);
        if (mTextShow) {
            // The vertical margins leave room for the gap and the triangle drawn under the label;
            // at one pixel per dp the defaults give 3 + 3.6 = 6.6, truncated to 6 px.
            float v1 = mTextScrollMargin + calcTriangleHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int margin = (int) v1;
            params.setMargins(0, margin, 0, margin);

            // Passing attrs lets the label also pick up ordinary TextView attributes from the same
            // layout tag.
            mTvTimeIndicator = new TextView(context, attrs);
            if (mTextSize > 0)
                mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mTvTimeIndicator.setTextColor(mIndicatorTextColor);
            mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
            // Padding is truncated to int before tripling, so horizontal padding is three times
            // the vertical: default 4dp gives 12 on the sides and 4 on top and bottom.
            mTvTimeIndicator.setPadding((int) mTextPadding * 3, (int) mTextPadding,
                    (int) mTextPadding * 3, (int) mTextPadding);
            // Forced so the label starts with the prefix, or empty, even though mCurrTime is still
            // -1.
            setShowTime(mCurrTime, true);
            addView(mTvTimeIndicator, params);
        }

        mTimeAxisScroll = new TimeAxisScroll(context, attrs);
        mTimeAxisScroll.setOnTouchDragListener(onTouchDragListener);
        mTimeAxisScroll.setOnTouchZoomListener(onTouchZoomListener);
        mTimeAxisScroll.setOnScrollListener(onScrollListener);
        // Fills the width so the indicator drawn at half its width marks the center of the scale.
        addView(mTimeAxisScroll, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    // 根据底宽计算三角形的高
    private float calcTriangleHeight() {
        return SQRT3 * mTriangleWidth / 2f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the indicator over the label and scale; save and restore
        // leave the canvas state unchanged for later drawing.
        super.dispatchDraw(canvas);
        canvas.save();
        drawAxleLine(canvas);
        canvas.restore();
    }

    /**
     * Size of one dp in pixels from a dimension resource; every default size is a multiple of it.
     */
    private float oneDimenPixel() {
        return getResources().getDimension(AppResources.dimen.one_dip);
    }

    private void initAttrs(AttributeSet attrs) {
        // Without attrs the field defaults stand and the triangle width stays 0, so the triangle
        // has zero width and height.
        if (attrs == null)
            return;
        // get attribute from style
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs,
                AppResources.styleable.TimeAxisView);
        try {
            float density = oneDimenPixel();

            float triangleWidth = typeArray.getDimension(
                    AppResources.styleable.TimeAxisView_viewIndicatorTriangleWidth, 6 * density);

            float textScrollMargin = typeArray.getDimension(
                    AppResources.styleable.TimeAxisView_viewTextScrollMargin, 3 * density);
            float textPadding = typeArray.getDimension(
                    AppResources.styleable.TimeAxisView_viewTextPadding, 4 * density);
            CharSequence textPrefix = typeArray
                    .getText(AppResources.styleable.TimeAxisView_viewTextPrefix);

            int textSize = typeArray.getDimensionPixelSize(
                    AppResources.styleable.TimeAxisView_viewTextSize, 0);
            int textColor = typeArray
                    .getColor(AppResources.styleable.TimeAxisView_viewTextColor, DEF_TEXT_COLOR);
            int textBgColor = typeArray.getColor(
                    AppResources.styleable.TimeAxisView_viewTextBkgColor, DEF_AXLE_LINE_COLOR);

            int axleLineColor = typeArray.getColor(
                    AppResources.styleable.TimeAxisView_viewIndicatorTriangleColor,
                    DEF_AXLE_LINE_COLOR);

            // Values go through the setters so the change checks live in one place; setTextPrefix
            // also refreshes the label, which here only sets mCurrTime because the label is not
            // built yet.
            setTriangleWidth(triangleWidth);
            setTextScrollMargin(textScrollMargin);
            setTextPrefix(textPrefix);
            setTextSize(textSize);
            setTextPadding(textPadding);
            setTextColor(textColor);
            setTextBgColor(textBgColor);
            setViewIndicatorTriangleColor(axleLineColor);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            typeArray.recycle();
        }
    }

    // 检查间隔时长内是否活动，如果不活动，则通知拖拽结束
    final Runnable checkScrollTask = new Runnable() {
        @Override
        public void run() {
            // Compares the position now with the one saved one interval earlier. Example: release
            // at 500, a fling reaches 620 by the first check and is still 620 at the next, so
            // onDragFinish reports the time at 620. A differing reading is saved and the task
            // reschedules itself; a match resets the saved value and stops polling.
            int newcheck = mTimeAxisScroll.getScrollX();
            if (mOldScrollX == newcheck) {
                mOldScrollX = 0;
                long scrollToTime = scrollPosToTime(newcheck);
                if (mDragListener != null) {
                    mDragListener.onDragFinish(scrollToTime);

                }
            } else {
                mOldScrollX = newcheck;
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
    };

    /**
     * Bridges the scroll child's raw touch events to OnTimeDragListener, converting positions to
     * times; both callbacks do nothing while dragging is disabled.
     */
    TimeAxisScroll.OnTouchDragListener onTouchDragListener = new TimeAxisScroll.OnTouchDragListener() {

        @Override
        public void onTouchStart(MotionEvent event) {
            if (isDragEnabled() && mDragListener != null) {
                long scrollPosToTime = scrollPosToTime(mTimeAxisScroll.getScrollX());
                mDragListener.onTouchStart(scrollPosToTime);
            }
        }

        @Override
        public void onDragFinish(MotionEvent event) {
            Logger.logDebugMessage("---onDragFinish---");
            if (isDragEnabled()) {
                Logger.logDebugMessage("---onDragFinish--2-");
                // Seeds the poll with the release position, so the first check ends the drag at
                // once if nothing moved.
                mOldScrollX = mTimeAxisScroll.getScrollX();
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
    };

    /**
     * Turns two-finger horizontal spread into stretch-scale changes; mLastDis holds the finger
     * distance at the last applied step, and 0 means no zoom is in progress.
     */
    TimeAxisScroll.OnTouchZoomListener onTouchZoomListener = new TimeAxisScroll.OnTouchZoomListener() {
        private float mLastDis = 0;

        @Override
        public void onZoomStart(MotionEvent event) {
            // Only the x distance counts; vertical finger spread is ignored.
            mLastDis = Math.abs(event.getX(1) - event.getX(0));
            if (mZoomListener != null) {
                mZoomListener.onZoomStart();
            }
        }

        @Override
        public void onZoomMove(MotionEvent event) {
            final float newDis = Math.abs(event.getX(1) - event.getX(0));
            final float step = 10; // 两个指头间的距离间断值，不能太小
            final float EPSILON = 0.002f; // 缩放的比例误差值
            // Skips fingers under 10 px apart, and needs a known start distance, which also keeps
            // the division from using 0. Example: 200 px growing to 240 px gives scaleDt 1.2, so
            // the scale is multiplied by 1.2.
            if (0 < mLastDis && step <= newDis) {
                float scaleDt = newDis / mLastDis;
                // Changes within 0.2% are ignored and mLastDis is kept, so slow movement adds up
                // until it passes the threshold instead of being lost.
                if (EPSILON < Math.abs(scaleDt - 1)) {
                    float stretchScale = getStretchScale();
                    setStretchScale(stretchScale * scaleDt);
                    mLastDis = newDis;
                }
            }
        }

        @Override
        public void onZoomFinish(MotionEvent event) {
            // Reset so a later move event without a fresh start applies nothing.
            mLastDis = 0;
            if (mZoomListener != null) {
                mZoomListener.onZoomFinish();
            }
        }
    };

    TimeAxisScroll.OnScrollListener onScrollListener = new TimeAxisScroll.OnScrollListener() {

        @Override
        public void onScrollChanged(int newLeft, int oldLeft) {
            Logger.logDebugTagged(TAG, "newLeft:" + newLeft + " oldLeft:" + oldLeft);
            long time = scrollPosToTime(newLeft);
            setShowTime(time, false);
            if (mChangeListener != null) {
                mChangeListener.onScroll(time, newLeft);
            }
        }
    };

    /**
     * 将滚动条的绝对位置值转换为当前时间<br>
     * 
     * @param position
     *            滚动条的位置
     * @return 时间值为当前滚动的时间
     */
    public long scrollPosToTime(int position) {
        return mTimeAxisScroll.positionToTime(position);
    }

    /**
     * 滚动刻度到当前的某一时间<br>
     * 
     * @param time
     *            目标时间
     * @return 时间转换位置的滚动条绝对位置
     */
    public int scrollToTime(long time) {
        // Before any setTimeRange there is no range to map into, so nothing moves and 0 is
        // returned.
        if (mBeginTime == null) {
            return 0;
        }
        int newScroll = mTimeAxisScroll.timeToPosition(time);
        mTimeAxisScroll.smoothScrollTo(newScroll);
        // Shows the target time at once instead of waiting for the smooth scroll to report it.
        setShowTime(time, false);
        return newScroll;
    }

    /**
     * 滚动刻度某一时间增量<br>
     * 
     * @param time
     *            刻度滚动增量
     * @return 时间转换位置的滚动条绝对位置
     */
    public int scrollByTime(long time) {
        // Offset is taken from the last shown time with no clamping here. Example: mCurrTime
        // 10,000 and time 5,000 scroll to 15,000.
        return scrollToTime(mCurrTime + time);
    }

    /**
     * 获取可拖动区域的刻度滚动条开始时间<br>
     * 
     * @return 开始时间的毫秒时间值
     */
    public long getBeginTime() {
        return mTimeAxisScroll.getBeginTime();
    }

    /**
     * 获取可拖动区域的刻度滚动条结束时间<br>
     * 
     * @return 结束时间的毫秒时间值
     */
    public long getEndTime() {
        return mTimeAxisScroll.getEndTime();
    }

    // 保持开始时间不变，设置新的结束时间
    public void setEndTime(long endTime) {
        // The begin time is read back from the scroll child; mBeginTime is left as it is and the
        // position does not move.
        mTimeAxisScroll.setTimeRange(getBeginTime(), endTime);
    }

    /**
     * 设置可拖动区域刻度滚动条的开始时间和结束时间<br>
     * 如果当前时间超出了该开始和结束时间，则自动停在离当前时间最近的点<br>
     * 
     * @param beginTime
     *            开始时间
     * @param endTime
     *            结束时间
     */
    public void setTimeRange(CalendarDate beginTime, long endTime) {
        // Passes the current time as the scroll target, so it is kept inside the range and clamped
        // to the nearest end outside it; with no time shown yet (-1) the view goes to the begin.
        setTimeRange(beginTime, endTime, mCurrTime);
    }

    /**
     * 设置可拖动区域刻度滚动条的开始时间和结束时间,和指定的时间<br>
     * 如果指定时间超出了该开始和结束时间，则自动停在离指定时间最近的点<br>
     * 
     * @param beginTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @param scrollToTime
     *            需要滚动到的指定的时间
     */
    public void setTimeRange(CalendarDate beginTime, long endTime, long scrollToTime) {
        // oldTime is -1 on the first call; after the next line mBeginTime is non-null, which is
        // what lets scrollToTime act.
        long oldTime = mBeginTime != null ? mBeginTime.getBeginMillis() : -1;
        mBeginTime = new CalendarDate(beginTime);
        long millis = mBeginTime.getBeginMillis();
        Logger.logDebugMessage("----startTime:" + millis + " ---endtime:" + endTime);
        mTimeAxisScroll.setTimeRange(millis, endTime);
        // 如果刻度位置有效、未指定滚动时间，并且之前的设置的开始时间值保持不变，则维持原来位置数值
        if (0 <= mCurrTime && scrollToTime < 0 && oldTime == millis) {
            return;
        }
        // Clamps the target into the range. Example: begin 1,000 and end 5,000 turn a target of -1
        // into 1,000 and 6,000 into 5,000; the end check runs second, so it wins if end is before
        // begin.
        long newTime = scrollToTime;
        if (newTime < millis) {
            newTime = millis;
        }
        if (newTime > endTime) {
            newTime = endTime;
        }
        scrollToTime(newTime);
    }

    public void setOnArrivedEdgeListener(
            TimeAxisScroll.OnArrivedEdgeListener onArrivedEdgeListener) {
        mTimeAxisScroll.setOnArrivedEdgeListener(onArrivedEdgeListener);
    }

    /**
     * force updates the label even with no date format, showing just the prefix or clearing it;
     * without force and without a format the label keeps its text, though mCurrTime still changes.
     */
    protected void setShowTime(long ms, boolean force) {
        mCurrTime = ms;
        if (mTvTimeIndicator != null && (mDateFormat != null || force)) {
            String infoText = null;
            if (mDateFormat != null && 0 <= ms) {
                // A zero-offset GMT zone makes the label show the millisecond value as UTC
                // wall-clock time, not local time; negative times produce no time text.
                mDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                infoText = mDateFormat.format(new Date(mCurrTime));
            }
            // Each branch sets the label and sends the same text to NavigationHelper.openPlayer in
            // an EventMessage with code 405; with no prefix and no time, the label is set to null.
            if (mPrefixText == null) {
                mTvTimeIndicator.setText(infoText);
                NavigationHelper.openPlayer(new EventMessage(405, infoText));
            } else if (infoText == null) {
                mTvTimeIndicator.setText(mPrefixText);
                NavigationHelper.openPlayer(new EventMessage(405, mPrefixText));
            } else {
                mTvTimeIndicator.setText(mPrefixText + infoText);
                NavigationHelper.openPlayer(new EventMessage(405, mPrefixText
                        + infoText));
            }
        }
    }

    /**
     * Draws a downward triangle whose base lies on the label's bottom edge, then a vertical line
     * down to the bottom padding. Example at one pixel per dp: a label bottom at 40 and a 3.6 tall
     * triangle give an apex at 43.
     */
    private void drawAxleLine(Canvas canvas) {
        int top = 0;
        if (mTvTimeIndicator != null) {
            top = mTvTimeIndicator.getTop() + mTvTimeIndicator.getHeight();
        }
        int bottom = top + (int) (calcTriangleHeight());
        // 绘制中间的刻度指示线
        int centerx = getPaddingLeft() + mTimeAxisScroll.getWidth() / 2;
        canvas.drawPath(calcTrianglePath(centerx, bottom), getLinePaint());
        float startX = centerx;
        // The line starts 2 px above the apex so it overlaps the triangle with no gap.
        float startY = bottom - 2;
        float endX = centerx;
        float endY = getHeight() - getPaddingBottom();
        canvas.drawLine(startX, startY, endX, endY, getLinePaint());
    }

    /**
     * Built once and shared by triangle and line; setViewIndicatorTriangleColor clears it so the
     * next draw uses the new color. FILL colors the triangle and the one-dp stroke width sets the
     * line thickness.
     */
    private Paint getLinePaint() {
        if (mViewIndicatorTrianglePaint == null) {
            mViewIndicatorTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mViewIndicatorTrianglePaint.setAntiAlias(true);
            mViewIndicatorTrianglePaint.setColor(mViewIndicatorTriangleColor);
            mViewIndicatorTrianglePaint.setStyle(Paint.Style.FILL);
            mViewIndicatorTrianglePaint.setStrokeWidth(oneDimenPixel());
        }
        return mViewIndicatorTrianglePaint;
    }

    // 绘制底在上、顶点在下的三角形Path
    private Path calcTrianglePath(int centerx, int bottom) {
        // Apex at (centerx, bottom) with base corners half the width to either side, one triangle
        // height higher; width 6 at center 100 gives a base from 97 to 103.
        int top = (int) ((float) bottom - calcTriangleHeight());
        Path p = new Path();
        p.moveTo(centerx, (float) bottom);
        p.lineTo((float) centerx - mTriangleWidth / 2f, (float) top);
        p.lineTo((float) centerx + mTriangleWidth / 2f, (float) top);
        p.close();
        return p;
    }

    /**
     * 设置是否显示文本指示器<br>
     * 
     * @param show
     *            是否显示文本指示器
     */
    public void setTextShow(boolean show) {
        mTextShow = show;
    }

    /**
     * 设置是否可以进行拖拽<br>
     * 
     * @param enabled
     *            是否可以进行拖拽
     */
    public void setDragEnabled(boolean enabled) {
        // The scroll child's enabled state is the drag switch; the drag callbacks and
        // isDragEnabled both read it.
        mTimeAxisScroll.setEnabled(enabled);
    }

    /**
     * 判断是否可以进行拖拽<br>
     */
    public boolean isDragEnabled() {
        return mTimeAxisScroll.isEnabled();
    }

    /**
     * 设置是否显示时间指示器<br>
     * 如果设置为true，将会在刻度的上面显示一个滚动条对应的当前的显示时间<br>
     * 如果设置为false，将隐藏该时间指示器<br>
     * 
     * @param show
     *            是否显示时间指示器
     */
    public void showTimeIndicator(boolean show) {
        mTvTimeIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setTriangleWidth(float width) {
        if (mTriangleWidth != width) {
            mTriangleWidth = width;
        }
    }

    private void setViewIndicatorTriangleColor(int color) {
        if (mViewIndicatorTriangleColor != color) {
            mViewIndicatorTriangleColor = color;
            mViewIndicatorTrianglePaint = null;
        }
    }

    /**
     * 设置时间文本的前缀显示<br>
     * 
     * @param text
     *            前缀文本
     */
    public void setTextPrefix(CharSequence text) {
        // Refreshes with force, so the prefix appears even with no time or no format.
        mPrefixText = text;
        setShowTime(mCurrTime, true);
    }

    public void setTextPrefix(int id) {
        setTextPrefix(AppUtils.getStringRes(id));
    }

    // 背景颜色变化的drawable，实现圆角控件
    private void setTextBgColor(int color) {
        // Rebuilt only when the color really changes; during initAttrs the label does not exist
        // yet, and the constructor applies the stored color itself.
        if (mIndicatorBgColor != color) {
            mIndicatorBgColor = color;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
            }
        }
    }

    private void setTextColor(int color) {
        if (mIndicatorTextColor != color) {
            mIndicatorTextColor = color;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setTextColor(mIndicatorTextColor);
            }
        }
    }

    // 设置文本与控件边距
    private void setTextPadding(float pad) {
        if (mTextPadding != pad) {
            mTextPadding = pad;
        }
    }

    // 设置文本与滚动区域在竖直方向上的距离
    private void setTextScrollMargin(float margin) {
        if (mTextScrollMargin != margin) {
            mTextScrollMargin = margin;
        }
    }

    private void setTextSize(int textSize) {
        // Zero or negative sizes are ignored, so the attribute default of 0 cannot shrink the
        // text.
        if (textSize > 0 && mTextSize != textSize) {
            mTextSize = textSize;
            if (mTvTimeIndicator != null) {
                mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
        }
    }

    /**
     * 设置时间轴的批注信息<br>
     * 
     * @param listOfListTag
     *            批注区间列表<br>
     */
    public void setSectionByOfftime(List<List<TimeSliceItem>> listOfListTag) {
        mTimeAxisScroll.setSectionByOfftime(listOfListTag);
    }

    /**
     * 添加区间索引<br>
     * 
     * @param listTag
     *            获取的源数据<br>
     */
    public void addSectionByOfftime(List<TimeSliceItem> listTag) {
        mTimeAxisScroll.addSectionByOfftime(listTag);
    }

    public List<List<TimeSliceItem>> getSectionByOfftime() {
        return mTimeAxisScroll.getSectionByOfftime();
    }

    /**
     * 设置时间轴的裁剪区域<br>
     *
     * @param clipTime
     *            裁剪区域对应的时间<br>
     */
    public void setClipTimeRegion(TimeSliceItem clipTime) {
        mTimeAxisScroll.setClipTimeRegion(clipTime);
    }

    /**
     * 移除时间轴的裁剪区域<br>
     */
    public void removeClipTimeRegion() {
        mTimeAxisScroll.removeClipTimeRegion();
    }

    /** 设置时间格式 */
    @SuppressLint("SimpleDateFormat")
    public void setDateFormat(String format) {
        // The pattern is tried on the current date before being adopted. An empty format turns
        // time text off; a pattern the formatter rejects throws, is caught here and leaves the old
        // format in place.
        try {
            if (TextUtils.isEmpty(format)) {
                mDateFormat = null;
            } else {
                SimpleDateFormat newDf = new SimpleDateFormat(format);
                String showText = newDf.format(new Date());
                if (!TextUtils.isEmpty(showText)) {
                    mDateFormat = newDf;
                    setShowTime(mCurrTime, true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextLeftIcon(Drawable left) {
        if (mTvTimeIndicator != null) {
            // Keeps the top, right and bottom drawables and replaces only the left one; horizontal
            // padding grows to 12 dp to fit the icon.
            Drawable[] ds = mTvTimeIndicator.getCompoundDrawables();
            mTvTimeIndicator.setCompoundDrawablesWithIntrinsicBounds(left, ds[1], ds[2], ds[3]);
            mTvTimeIndicator.setCompoundDrawablePadding((int) mTextPadding);
            float hPad = 12 * oneDimenPixel();
            mTvTimeIndicator.setPadding((int) hPad, (int) mTextPadding, (int) hPad,
                    (int) mTextPadding);
        }
    }

    /**
     * -1 until a time has been shown.
     */
    public long getCurrTime() {
        return mCurrTime;
    }

    /**
     * 设置时间轴是否仅显示正常录像区域
     * 
     * @param isContentOnly
     *            true时间轴只有正常录像区域滚动
     */
    public void setTimeAxisScrollOnlyContentVisible(boolean isContentOnly) {
        mTimeAxisScroll.setTimeAxisScrollOnlyContentVisible(isContentOnly);
    }

    /**
     * 设置时间缩放的范围<br>
     *
     * @param minRange
     *            最小时间缩放的范围。<br>
     * @param maxRange
     *            最大时间缩放的范围。<br>
     */
    public void setScaleRange(float minRange, float maxRange) {
        mTimeAxisScroll.setScaleRange(minRange, maxRange);
    }

    public PointF getScaleRange() {
        return mTimeAxisScroll.getScaleRange();
    }

    public float getStretchScale() {
        return mTimeAxisScroll.getStretchScale();
    }

    public boolean setStretchScale(float factor) {
        // Passes mCurrTime along with the factor and returns the scroll child's result; the zoom
        // handler multiplies the current scale before calling this.
        return mTimeAxisScroll.setStretchScale(factor, mCurrTime);
    }
}
