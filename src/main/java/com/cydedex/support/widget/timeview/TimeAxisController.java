/*
 * Renders a horizontal time axis whose tick marks, section band, time labels, coloured region bars
 * and clip highlight are painted into an off-screen bitmap three view-widths wide, which onDraw
 * blits and reuses while scrolling stays inside it. The zoom level is a grade (sections per day)
 * plus a pixel width per section, set by setStretchScale. That call also rebuilds a one-section
 * tile that a repeating BitmapShader stamps across the axis. setStretchScale must have run before
 * onDraw, timeToPosition or positionToTime, because it sets mTimeGrade, mSectionWidth and
 * mOneScalePaint. Region, clip, range and visibility setters drop the cached bitmap so the next
 * onDraw repaints it.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommonUtils;

public class TimeAxisController {
    /**
     * Zoom grades, each mapped by gradeToScale to a number of sections per day; nativeInt equals
     * the ordinal, which is how XML attributes select a grade.
     */
    enum TimeGrade {
        ONE_DAY(0),
        HALF_DAY(1),
        FOUR_HOUR(2),
        TWO_HOUR(3),
        ONE_HOUR(4),
        HALF_HOUR(5),
        QUAR_HOUR(6),
        FIVE_MIN(7),
        TWO_MIN(8),
        ONE_MIN(9);

        final int nativeInt;

        TimeGrade(int ni) {
            nativeInt = ni;
        }
    }

    public static final int DEF_SECTION_COLOR = 0xFFEFEFF4;
    public static final int DEF_SECTION_HEIGHT = 12;
    public static final int DEF_SECTION_WIDTH = 180;
    public static final int DEF_TEXT_COLOR = 0xFF7F7F7F;
    public static final int DEF_LINE_COLOR = 0xFF7F7F7F;
    public static final int DEF_LINE_HEIGHT = 62;
    public static final float DEF_LINE_HEIGHT_RATE = 0.3f;
    /**
     * 2880: twice the ONE_MIN section count, so the finest grade can stretch to double the default
     * section width.
     */
    public static final float MAX_SCALE = gradeToScale(TimeGrade.ONE_MIN) * 2;

    /**
     * Width multiplier of the cached bitmap relative to the visible width, giving one spare width
     * on each side for scrolling.
     */
    private final int BITMAP_WIDTH_TIMES = 3;
    private final long DAY_SECONDS = 24 * 60 * 60;
    private final long DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000L;

    private Context mContext = null;
    private int mTextSize = 0;
    private int mTimeAxisLineColor = TimeAxisController.DEF_LINE_COLOR;
    private int mTextColor = TimeAxisController.DEF_TEXT_COLOR;
    private int mSectionColor = TimeAxisController.DEF_SECTION_COLOR;
    private int mSectionHeight = TimeAxisController.DEF_SECTION_HEIGHT;
    private int mLongLineHeight = TimeAxisController.DEF_LINE_HEIGHT;
    private int mShortLineHeight = (int)(mLongLineHeight * DEF_LINE_HEIGHT_RATE);
    private TimeGrade mTimeGrade = null;
    /**
     * Current on-screen width of one section; with mTimeGrade it fixes how many pixels one
     * millisecond occupies.
     */
    private int mSectionWidth = 0;  // in unit px
    private int mDefSectionWidth = TimeAxisController.DEF_SECTION_WIDTH;       // in unit px
    private long mBeginTime = 0;    // in unit millisecond
    private long mEndTime = 0;      // in unit millisecond
    private boolean mIs12Hour = true;   // is 12 hour mode
    private float mMinScale = 1;
    private float mMaxScale = MAX_SCALE;

    /**
     * Each inner list is scanned by the binary search in beginIndex and by an early break in
     * drawTimeRegion, so its items must be sorted by start and must not overlap.
     */
    final List<List<TimeSliceItem>> mTimeRegion = new ArrayList<List<TimeSliceItem>>(); // 间隔时间段, 时间要求有序
    /**
     * Content x (after left padding) of the cached bitmap's left edge; mCacheWidth is zero
     * whenever the cache has been dropped.
     */
    private int mCacheStart = 0;
    private int mCacheWidth = 0;
    private Bitmap mCacheBitmap = null;
    private Canvas mCacheCanvas = new Canvas();
    private DrawInfo mDrawInfo = null;
    /**
     * Paint whose repeating shader tiles mOneScaleBitmap, a single section's band and ticks,
     * across the whole axis.
     */
    private Paint mOneScalePaint = null;
    private Bitmap mOneScaleBitmap = null;

    private boolean mIsOnlyContentVisible = false;
    private TimeSliceItem mClipTimeRegion; // 裁剪时间段

    /**
     * Pixel size of one dip, loaded once per process from the first context passed in; -1 means
     * not yet loaded.
     */
    private static float mMinDimension = -1;

    private Paint mLinePaint;       // 绘制实线的画笔

    private Paint mTextPaint;       // 绘制文本的画笔

    private Paint mFillBgPaint;     // 填充背景的画笔

    private Paint mSelBgPaint;      // 自由填充的画笔

    private Paint mClipPaint;       // 剪裁片段的画笔

    protected int mPaddingLeft = 0;
    protected int mPaddingRight = 0;

    /**
     * Reads colours and sizes from XML when attrs is given. Without attrs, no grade or section
     * width is set, and setStretchScale must be called before drawing.
     */
    public TimeAxisController(Context context, AttributeSet attrs) {
        mContext = context;
        if(null != attrs) {
            final TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.styleable.TimeAxisView);
            try {
                mTextColor = ta.getColor(AppResources.styleable.TimeAxisView_contentTextColor,
                        TimeAxisController.DEF_TEXT_COLOR);
                mTimeAxisLineColor = ta.getColor(AppResources.styleable.TimeAxisView_contentLineColor,
                        TimeAxisController.DEF_LINE_COLOR);

                mSectionColor = ta.getColor(AppResources.styleable.TimeAxisView_contentSectionColor,
                        TimeAxisController.DEF_SECTION_COLOR);
                mSectionHeight = (int)ta.getDimension(AppResources.styleable.TimeAxisView_contentSectionHeight,
                        TimeAxisController.DEF_SECTION_HEIGHT);
                mDefSectionWidth = (int)ta.getDimension(AppResources.styleable.TimeAxisView_contentSectionWidth,
                        TimeAxisController.DEF_SECTION_WIDTH);

                mLongLineHeight = (int)ta.getDimension(AppResources.styleable.TimeAxisView_contentLineHeight,
                        TimeAxisController.DEF_LINE_HEIGHT);
                mShortLineHeight = (int)(mLongLineHeight * TimeAxisController.DEF_LINE_HEIGHT_RATE);

                mIs12Hour = ta.getBoolean(AppResources.styleable.TimeAxisView_content12HourClock, mIs12Hour);

                mTextSize = ta.getDimensionPixelSize(AppResources.styleable.TimeAxisView_contentTextSize,
                        (int)(minDimension(mContext) * 12));

                // Scale attributes hold TimeGrade ordinals, indexed into values(). The defaults,
                // ONE_DAY and ONE_MIN, give the range 1 to 1440.
                int iScaleMin = ta.getInt(AppResources.styleable.TimeAxisView_contentScaleMin,
                        TimeGrade.ONE_DAY.ordinal());
                int iScaleMax = ta.getInt(AppResources.styleable.TimeAxisView_contentScaleMax,
                        TimeGrade.ONE_MIN.ordinal());
                float fScaleMin = gradeToScale(TimeGrade.values()[iScaleMin]);
                float fScaleMax = gradeToScale(TimeGrade.values()[iScaleMax]);
                setScaleRange(fScaleMin, fScaleMax);
                // The default FIVE_MIN grade gives scale 288, which maps back to FIVE_MIN with
                // exactly the default section width.
                int timeScale = ta.getInt(AppResources.styleable.TimeAxisView_contentTimeScale,
                        TimeGrade.FIVE_MIN.ordinal());
                setStretchScale(gradeToScale(TimeGrade.values()[timeScale]));
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Appends one more bar list, drawn after and therefore above the earlier ones; empty lists are
     * ignored.
     */
    public void addRegionOfftime(final List<TimeSliceItem> region) {
        if(!CommonUtils.isListEmpty(region)) {
            mTimeRegion.add(region);
            resetCache();
        }
    }

    public int calcContentHeight() {
        return getDrawInfo().height;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    /**
     * Returns the live internal list, so changes made through it skip the cache reset.
     */
    public List<List<TimeSliceItem>> getRegionOfftime() {
        return mTimeRegion;
    }

    public PointF getScaleRange() {
        return new PointF(mMinScale, mMaxScale);
    }

    /**
     * Inverse of setStretchScale: grade sections per day times the stretch of the section width.
     * For example, FIVE_MIN (288) with width 250 and default 180 gives 400.
     */
    public float getStretchScale() {
        return gradeToScale(mTimeGrade) * mSectionWidth / mDefSectionWidth;
    }

    /**
     * Repaints the cache only when needed: when it is missing, when the width changed, or when the
     * visible span [itemScrollX, itemScrollX + width] is no longer inside it.
     */
    public void onDraw(final Canvas canvas, final int scrollX, final int width) {
        if(width <= 0) {
            return;
        }
        final int itemScrollX = scrollX - getPaddingLeft();
        boolean drawNow = mCacheBitmap != null && mCacheStart <= itemScrollX;
        final int nNewCacheWidth = width * BITMAP_WIDTH_TIMES;
        // A width change (or a reset, which zeroes mCacheWidth) forces a fresh bitmap of three
        // times the new width.
        if(nNewCacheWidth != mCacheWidth) {
            resetCache();
            mCacheWidth = nNewCacheWidth;
            drawNow = false;
        } else if(mCacheStart + mCacheWidth < itemScrollX + width) {
            drawNow = false;
        }

        if(!drawNow) {
            // An existing bitmap of the right size is cleared and reused. Otherwise a new one is
            // allocated at the current DrawInfo height and bound to mCacheCanvas.
            if(mCacheBitmap != null && false == mCacheBitmap.isRecycled()) {
                mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                mCacheBitmap = Bitmap.createBitmap(mCacheWidth, getDrawInfo().height, Bitmap.Config.ARGB_8888);
                mCacheCanvas.setBitmap(mCacheBitmap);
            }
            // Centres the cache on the visible span: it starts one width to the left. With width
            // 400 and itemScrollX 1000, the cache covers 600..1800 and is reused while itemScrollX
            // stays within 600..1400.
            mCacheStart = itemScrollX - (mCacheWidth - width) / 2;
            int save = mCacheCanvas.save();
            drawCanvas(mCacheCanvas, mCacheStart, mCacheWidth);
            mCacheCanvas.restoreToCount(save);
        }

        // Shifts the cache so its content x lines up with the view's scroll offset.
        canvas.drawBitmap(mCacheBitmap, mCacheStart - itemScrollX, 0, null);
    }

    /**
     * Pixel position times milliseconds per pixel, offset by mBeginTime. For example, at FIVE_MIN
     * with 180 px sections a day is 51840 px, so 180 px adds 300000 ms.
     */
    public long positionToTime(int position) {
        return mBeginTime + (long)(position * milliTimeByWidth());
    }

    public void removeClipTimeRegion() {
        mClipTimeRegion = null;
        resetCache();
    }

    public void setClipRegionTime(final TimeSliceItem clipTimeRegion) {
        mClipTimeRegion = clipTimeRegion;
        resetCache();
    }


    /**
     * Padding only shifts onDraw's scroll origin; it does not drop the cache.
     */
    public void setPadding(int left, int right) {
        mPaddingLeft = left;
        mPaddingRight = right;
    }

    /**
     * An empty argument clears the bars, resetting the cache only if there were any. Otherwise the
     * inner lists are kept by reference, minus empty ones.
     */
    public void setRegionOfftime(final List<List<TimeSliceItem>> region) {
        if(CommonUtils.isListEmpty(region)) {
            if(!mTimeRegion.isEmpty()) {
                mTimeRegion.clear();
                resetCache();
            }
            return;
        }

        mTimeRegion.clear();
        for(final List<TimeSliceItem> item : region) {
            if(!CommonUtils.isListEmpty(item)) {
                mTimeRegion.add(item);
            }
        }
        resetCache();
    }

    /**
     * Ignored unless 1 <= min < max <= 2880. An invalid pair leaves the previous range in place.
     */
    public void setScaleRange(float min, float max) {
        if(1 <= min && min < max && max <= MAX_SCALE) {
            mMinScale = min;
            mMaxScale = max;
        }
    }

    /**
     * Clamps the scale into the range, then splits it into the coarsest grade it reaches plus a
     * section width. Redraws only when the grade changes or the width moves by more than 1 px, and
     * returns whether that happened.
     */
    public boolean setStretchScale(float scale) {
        if(scale < mMinScale) {
            scale = mMinScale;
        }
        if(mMaxScale < scale) {
            scale = mMaxScale;
        }
        TimeGrade tg = scaleToGrade(scale);
        // For example, scale 400 with default width 180 gives FIVE_MIN (288) and width 400*180/288
        // = 250. The width grows with the scale until the next grade threshold.
        int width = (int)(scale * mDefSectionWidth / gradeToScale(tg));
        if(mTimeGrade != tg || false == (1 >= Math.abs(mSectionWidth - width))) {
            mTimeGrade = tg;
            mSectionWidth = width;
            createDrawingCache();
            return true;
        }
        return false;
    }

    public void setTimeAxisScrollOnlyContentVisible(boolean isOnlyContentVisible) {
        mIsOnlyContentVisible = isOnlyContentVisible;
        createDrawingCache();
    }

    /**
     * Orders the two ends. Only a change of the begin time drops the cache, since drawing depends
     * on it and not on the end.
     */
    public void setTimeRange(long left, long right) {
        mEndTime = Math.max(left, right);
        left = Math.min(left, right);
        if(mBeginTime != left) {
            mBeginTime = left;
            resetCache();
        }
    }

    /**
     * Inverse of positionToTime, truncated to a whole pixel.
     */
    public int timeToPosition(long time) {
        return (int)((time - mBeginTime) / milliTimeByWidth());
    }

    /**
     * Paints labels, region bars and clip into a canvas whose x = 0 is content position scrollX.
     * When scrollX is negative, the canvas is shifted right so drawing starts where content
     * position 0 falls, and the rest is computed from 0.
     */
    private void drawCanvas(Canvas canvas, int scrollX, int width) {
        if(scrollX < 0) {
            canvas.translate(-scrollX, 0);
        }
        scrollX = Math.max(scrollX, 0);
        double fMilliTimeByWidth = milliTimeByWidth();
        int save = canvas.save();

        // Sections per day, used to find which section of the day the left edge falls in.
        int nGroup = (int)gradeToScale(mTimeGrade);
        // Index within the day of the section before the one containing scrollX. For example,
        // scrollX 1000, width 180, 288 sections: 1000 % 51840 / 180 - 1 = 4.
        int start = scrollX % (nGroup * mSectionWidth) / mSectionWidth - 1;
        // Distance back to that earlier section's start. In the same example, 1000 % 180 + 180 =
        // 280, so the translated x = 0 lands on content position 720, the start of section 4.
        int offset = (scrollX % mSectionWidth + mSectionWidth);
        int beginPos = scrollX;
        int endPos = width + (mSectionWidth + offset);
        canvas.translate(-offset, 0);
        // Because the translation aligns the origin with a section boundary, the tiled shader puts
        // each long tick exactly at a section start.
        canvas.drawPaint(mOneScalePaint);
        // Starts the labels at section `start`. In the example that is 4 * 5 min = 00:20. A start
        // of -1 wraps to the last label of the previous day.
        TimeIterator timeIt = new TimeIterator(mTimeGrade, start);
        for(int x = 0; x < endPos; x += mSectionWidth) {
            // The text paint is centre-aligned, so each label sits centred on its long tick.
            canvas.drawText(timeIt.toString(mIs12Hour), x, getDrawInfo().textTop, getTextPaint());
            timeIt.next();
        }
        canvas.restoreToCount(save);

        if(!mTimeRegion.isEmpty()) {
            // Converts the drawn pixel span into the same millisecond frame as the bars. Bar times
            // are turned into pixels without subtracting mBeginTime.
            long milliBTime = (long)(beginPos * fMilliTimeByWidth);
            long milliETime = milliBTime + (long)(endPos * fMilliTimeByWidth);
            for (final List<TimeSliceItem> region : mTimeRegion) {
                drawTimeRegion(canvas, region, milliBTime, milliETime, beginPos);
            }
        }

        if(null != mClipTimeRegion) {
            double milliTimeByWidth = milliTimeByWidth();
            long milliBTime = (long)(beginPos * milliTimeByWidth);
            // Draws the clip only when it overlaps the drawn span, full height, clamped to the
            // left edge.
            if(mClipTimeRegion.start < (long)(endPos * milliTimeByWidth) + milliBTime
                    && milliBTime < mClipTimeRegion.end) {
                canvas.drawRect(Math.max((float)(mClipTimeRegion.start * (1.0 / milliTimeByWidth) - beginPos), 0),
                        0,
                        (float)(mClipTimeRegion.end * (1.0 / milliTimeByWidth) - beginPos),
                        getDrawInfo().height, getClipPaint());
            }
        }
    }

    /**
     * Steps through section labels of one day in hours and minutes, wrapping around midnight in
     * either direction.
     */
    @SuppressLint("DefaultLocale")
    static class TimeIterator {
        private int count;
        private int step;
        private int curHour = 0;
        private int curMin = 0;

        /**
         * Step is minutes per section: 1440 / sections per day, e.g. 5 for FIVE_MIN and 1440 for
         * ONE_DAY.
         */
        public TimeIterator(TimeGrade grad) {
            count = (int)gradeToScale(grad);
            step = 24 * 60 / count;
        }

        public TimeIterator(TimeGrade grad, int offset) {
            this(grad);
            if(offset != 0) {
                addMinutes(step * offset);
            }
        }

        /**
         * Adds signed minutes and keeps the hour within 0..23, returning false when the day
         * wrapped.
         */
        private boolean addMinutes(int minutes) {

            if(60 <= minutes) {
                curMin += minutes % 60;
                curHour += minutes / 60;
            } else if(0 <= minutes) {
                curMin += minutes;
            } else {
                // Negative input borrows one hour and adds back the remainder. For example, -5
                // from 00:00 gives minute 55 and hour -1, which wraps to 23:55. For -60 the minute
                // reaches 60 and carries, ending at 23:00.
                curMin += 60 - (-minutes) % 60;
                curHour -= (-minutes) / 60 + 1;
            }
            if(60 <= curMin) {
                curMin -= 60;
                ++curHour;
            }
            // For example, ONE_DAY adds 1440 minutes, which makes the hour 24; it becomes 0 and
            // returns false.
            if(24 <= curHour) {
                curHour %= 24;
                return false;
            } else if(curHour < 0) {
                curHour = 24 - (-curHour) % 24;
                if(24 == curHour) {
                    curHour = 0;
                }
                return false;
            }
            return true;
        }

        public boolean next() {
            return addMinutes(step);
        }

        public int size() {
            return count;
        }

        @Override
        public String toString() {
            return toString(true);
        }

        /**
         * The 12-hour form shows hour 0 as 12 AM, hour 12 as 12 PM and later hours minus 12, so
         * 13:05 becomes 01:05PM.
         */
        public String toString(boolean b12Hour) {
            if(b12Hour) {
                if(curHour <= 0) {
                    return String.format("%02d:%02dAM", 12, curMin);
                } else if(curHour < 12) {
                    return String.format("%02d:%02dAM", curHour, curMin);
                } else if(curHour == 12) {
                    return String.format("%02d:%02dPM", 12, curMin);
                } else {
                    return String.format("%02d:%02dPM", curHour - 12, curMin);
                }
            } else {
                return String.format("%02d:%02d", curHour, curMin);
            }
        }
    }

    /**
     * Draws one sorted bar list inside the section band, each bar in its own colour, starting from
     * the first item that overlaps [leftTime, rightTime).
     */
    private void drawTimeRegion(Canvas canvas, final List<TimeSliceItem> item,
            long leftTime, long rightTime, int scrollX) {
        if(null == item || item.size() <= 0) {
            return ;
        }
        // Binary search skips items that end before the window; -1 means none overlap.
        final int index = beginIndex(item, leftTime, rightTime);
        if(index < 0) {
            return ;
        }

        Paint paint = getSelBgPaint();
        double fScrollWidth = 1.0 / milliTimeByWidth();
        int i = index;
        for(int len = item.size(); i < len; ++i) {
            TimeSliceItem region = item.get(i);
            // Sorted order means the first item outside the window ends the scan.
            if(region.start >= rightTime || leftTime >= region.end) {
                break;
            }
            paint.setColor(region.color);
            canvas.drawRect(Math.max((float)(region.start * fScrollWidth - scrollX), 0),
                    getDrawInfo().sectionTop,
                    (float)(region.end * fScrollWidth - scrollX),
                    getDrawInfo().sectionTop + mSectionHeight,
                    paint);
        }
    }

    private Paint getClipPaint() {
        if(null == mClipPaint) {
            mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mClipPaint.setAntiAlias(true);
            mClipPaint.setStyle(Paint.Style.FILL);
            mClipPaint.setStrokeWidth(2);
            mClipPaint.setColor(BrandConfig.getBrandCode());
        }
        return mClipPaint;
    }

    /**
     * Height is recomputed on every call from the text metrics and visibility mode. The top
     * offsets are fixed when the object is first built, so later size changes alter only height.
     */
    private DrawInfo getDrawInfo() {
        Paint.FontMetrics fm = getTextPaint().getFontMetrics();
        int fontHeight = (int)(fm.bottom - fm.top);
        // Content-only mode keeps just the section band. Otherwise the height adds the text
        // margin, long tick height and font height below it.
        int height = mIsOnlyContentVisible ? mSectionHeight
                : (defaultTextMargin() + mLongLineHeight + mSectionHeight + fontHeight);
        if(null == mDrawInfo) {
            // textTop starts at the font's ascent (-fm.top), so adding the band, tick and margin
            // offsets yields a baseline.
            mDrawInfo = new DrawInfo(height, (int)-fm.top);
            mDrawInfo.sectionTop = 0;
            mDrawInfo.longLineTop = mSectionHeight;
            mDrawInfo.shortLineTop = mDrawInfo.longLineTop + mShortLineHeight / 2;
            // text baseline sits below the section and the scale lines
            mDrawInfo.textTop += mDrawInfo.sectionTop + mSectionHeight + mLongLineHeight + defaultTextMargin();
        } else {
            mDrawInfo.height = height;
        }
        return mDrawInfo;
    }

    private Paint getFillBgPaint() {
        if(null == mFillBgPaint) {
            mFillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillBgPaint.setAntiAlias(true);
            mFillBgPaint.setColor(mSectionColor);
            mFillBgPaint.setStyle(Paint.Style.FILL);
            mFillBgPaint.setStrokeWidth(2);
        }
        return mFillBgPaint;
    }

    private Paint getSelBgPaint() {
        if(null == mSelBgPaint) {
            mSelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelBgPaint.setAntiAlias(true);
            mSelBgPaint.setStyle(Paint.Style.FILL);
            mSelBgPaint.setStrokeWidth(2);
        }
        return mSelBgPaint;
    }

    private Paint getTextPaint() {
        if(null == mTextPaint) {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setStrokeWidth(1);
        }
        return mTextPaint;
    }

    private Paint getTimeAxisLinePaint() {
        if(null == mLinePaint) {
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(mTimeAxisLineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(mContext.getResources().getDimension(AppResources.dimen.time_axis_scroll_line_width));
        }
        return mLinePaint;
    }

    /**
     * Recycles the cached bitmap and zeroes start and width, so the next onDraw always allocates
     * and repaints.
     */
    private void resetCache() {
        if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
        }
        mCacheStart = 0;
        mCacheWidth = 0;
        mCacheBitmap = null;
    }

    /**
     * Picks the coarsest grade whose section count the scale reaches. HALF_HOUR is never returned:
     * scale 48 maps to ONE_HOUR with doubled sections.
     */
    static TimeGrade scaleToGrade(float scale) {
        if(1440.f <= scale)
            return TimeGrade.ONE_MIN;
        else if(720.f <= scale)
            return TimeGrade.TWO_MIN;
        else if(288.f <= scale)
            return TimeGrade.FIVE_MIN;
        else if(96.f <= scale)
            return TimeGrade.QUAR_HOUR;
        else if(24.f <= scale)
            return TimeGrade.ONE_HOUR;
        else if(12.f <= scale)
            return TimeGrade.TWO_HOUR;
        else if(6.f <= scale)
            return TimeGrade.FOUR_HOUR;
        else if(2.f <= scale)
            return TimeGrade.HALF_DAY;
        else
            return TimeGrade.ONE_DAY;
    }

    /**
     * Sections per day for a grade; a null grade throws from the switch.
     */
    static float gradeToScale(TimeGrade grade) {
        switch (grade) {
            case ONE_MIN:
                return 24 * 60;
            case TWO_MIN:
                return 12 * 60;
            case FIVE_MIN:
                return 4 * 12 * 6;
            case QUAR_HOUR:
                return 4 * 24;
            case HALF_HOUR:
                return 2 * 24;
            case ONE_HOUR:
                return 24;
            case TWO_HOUR:
                return 12;
            case FOUR_HOUR:
                return 6;
            case HALF_DAY:
                return 2;
            default:
                return 1;
        }
    }

    private int defaultTextMargin() {
        return (int)(minDimension(mContext) * 2);
    }

    /**
     * Milliseconds per pixel: one day divided by the pixel length of a day. For example, 86400000
     * / (288 * 180) ≈ 1666.7.
     */
    private double milliTimeByWidth() {
        return (double) DAY_MILLI_SECONDS / (gradeToScale(mTimeGrade) * mSectionWidth);
    }

    public static float minDimension(Context context) {
        if (mMinDimension < 0) {
            Resources r = context.getResources();
            mMinDimension = r.getDimension(AppResources.dimen.one_dip);
        }
        return mMinDimension;
    }

    /**
     * Index of the lowest item overlapping [left, right), or -1 for an empty list or no overlap.
     */
    static int beginIndex(final List<TimeSliceItem> list, long left, long right) {
        if(CommonUtils.isListEmpty(list)) {
            return -1;
        }
        return beginIndexIn(list, 0, list.size() - 1, left, right);
    }

    /**
     * Halves the range toward whichever side the pivot lies off. On an overlap it keeps searching
     * [begin, pivot] for an earlier one. For example, items 0-10, 20-30, 40-50 with window 25..45
     * lands on index 1.
     */
    static int beginIndexIn(final List<TimeSliceItem> list, int begin, int end, long left, long right) {
        while(begin <= end) {
            int pivot = (begin + end) / 2;
            TimeSliceItem p = list.get(pivot);
            if(right <= p.start) {
                end = pivot - 1;
            } else if(p.end <= left) {
                begin = pivot + 1;
            } else if(begin == pivot) {
                return pivot;
            } else {
                return beginIndexIn(list, begin, pivot, left, right);
            }
        }
        return -1;
    }

    /**
     * Splits a time length into grade-specific subdivisions (5 for FIVE_MIN, 4 for the hour grades
     * and TWO_MIN, else 3). Returns the part, or Float.MAX_VALUE when it is under 8 dp. For
     * example, 180 px at FIVE_MIN gives 36.
     */
    private float caclMinLineSpace(TimeGrade grad, float timeLen) {
        int divide = 3;
        switch (grad) {
            case FOUR_HOUR:
            case TWO_HOUR:
            case ONE_HOUR:
            case TWO_MIN:
                divide = 4;
                break;
            case FIVE_MIN:
                divide = 5;
                break;
            default:
                divide = 3;
                break;
        }
        timeLen = timeLen / divide;
        return (8 * minDimension(mContext)) <= timeLen ? timeLen : Float.MAX_VALUE;
    }

    /**
     * Vertical layout of one axis row in pixels, shared by the section tile and the label and bar
     * drawing.
     */
    private class DrawInfo {
        public int height;      // canvas height
        public int sectionTop;
        public int longLineTop;
        public int shortLineTop;
        public int textTop;

        public DrawInfo(int h, int tt) {
            height = h;
            textTop = tt;
            longLineTop = 0;
            shortLineTop = 0;
        }
    }

    /**
     * Rebuilds the single-section tile for the current width and height and drops the axis cache.
     * Runs whenever the grade, width or visibility mode changes.
     */
    private void createDrawingCache() {
        resetCache();
        if (null != mOneScaleBitmap) {
            mOneScaleBitmap.recycle();
        }
        DrawInfo dri = getDrawInfo();
        mOneScaleBitmap = Bitmap.createBitmap(mSectionWidth, dri.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mOneScaleBitmap);
        Paint linePaint = getTimeAxisLinePaint();
        canvas.drawRect(0, dri.sectionTop, mSectionWidth, dri.sectionTop + mSectionHeight, getFillBgPaint());
        // Four short ticks at fifths of the section, in the lower half of the tick area. With
        // width 180 they fall at 36, 72, 108 and 144.
        for (int nLineIndex = 1; nLineIndex < 5; nLineIndex++) {
            float lineX = mSectionWidth * nLineIndex / 5;
            canvas.drawLine(lineX,
                    dri.sectionTop + mSectionHeight + mLongLineHeight / 2,
                    lineX,
                    dri.sectionTop + mSectionHeight + mLongLineHeight,
                    linePaint);
        }
        float startX = 0;
        // The full-height long tick at the section's left edge marks the labelled time.
        canvas.drawLine(startX,
                dri.sectionTop + mSectionHeight,
                startX,
                dri.sectionTop + mSectionHeight + mLongLineHeight,
                linePaint);
        // REPEAT tiling lets one drawPaint cover any width with the same section pattern.
        Shader shader = new BitmapShader(mOneScaleBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mOneScalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOneScalePaint.setShader(shader);
    }
}
