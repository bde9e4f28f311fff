/*
 * Draws a two-thumb range selector over a time span and turns single-finger drags into a chosen
 * start and end time. onTouchEvent picks the thumb near the touch, trackTouchEvent passes its x to
 * normalizedValueFromTouch, and setNormalizedMinValue or setNormalizedMaxValue clamps the result
 * and invalidates so onDraw repaints. Two pairs of fractions are kept: normalizedMin/normalizedMax
 * place the drawn thumbs, while minTimeFraction/maxTimeFraction, measured over the width less both
 * thumb paddings, give the reported times. normalizedValueFromTouch also keeps the thumbs at least
 * minCutTime apart in pixels and sets limitReached when it clamps. onDraw relies on the bitmaps
 * and paints that initDrawing creates.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import java.text.DecimalFormat;

import app.util2.DisplayUtil;

public class RangeSeekBar extends View {
    private final static String logTag = "RangeSeekBar";

    /**
     * Drawn left thumb position; the setters keep 0 <= normalizedMin <= normalizedMax <= 1, but
     * onRestoreInstanceState writes both fields without clamping.
     */
    private double normalizedMin = 0d; // 这里是一百分比,0-1
    private double normalizedMax = 1d;
    /**
     * Smallest span between the thumbs, in the same units as absoluteMin/absoluteMax;
     * normalizedValueFromTouch converts it to pixels, and onTouchEvent ignores drags when the
     * whole range is not larger than it.
     */
    private long minCutTime = 3000;
    private final float zeroOffset = 0;
    /**
     * Top y of the highlight bars and thumb rectangles in onDraw.
     */
    private float trackTop = 0;
    /**
     * Both overlays are decoded in initDrawing; onDraw scales against their widths.
     */
    private Bitmap blackOverlay;
    private Bitmap transOverlay;
    /**
     * Set to 8dp; the drawn thumbs span center +/- thumbPadding, and twice this value is removed
     * from the width when computing time fractions.
     */
    private int thumbPadding;
    /**
     * Base hit radius for isNearThumb and isNearMinThumb.
     */
    private float thumbHalfWidth;
    private int thumbLineHeight;
    /**
     * lineWidth, lineLength, thumbTopOffset and thumbInset size and place the thin grip line drawn
     * on each thumb.
     */
    private int lineWidth;
    private int lineLength;
    private int thumbTopOffset;
    private int thumbInset;

    /**
     * Time range mapped onto the track; only the four-argument constructor sets it, otherwise both
     * stay 0.
     */
    private double absoluteMin, absoluteMax;
    private Paint defaultPaint;
    private Paint highlightPaint; // 上下高亮条颜色
    private Paint thumbLinePaint; // 滑块上细线画笔
    private Paint shadowPaint; // 滑块间中间遮罩颜色
    private int touchSlop; // 界定值，滚动的时候被当成可移动的距离就会被认为是潜在拖拽
    private float lastTouchX; // 第一次点击的坐标
    private float dragOffset = 0;
    private boolean dragging; // 是否拖拽
    private Thumb pressedThumb; // 哪个滑块被点击
    private OnRangeSeekBarChangeListener listener; // 这个坐标发生变化要以此给外界回调
    /**
     * Id of the pointer whose x drives the drag; ACTION_DOWN sets it, and updateActivePointer
     * moves it to another pointer when that one lifts.
     */
    private int activePointerId = 255;
    /**
     * While true, onTouchEvent hands every event to View's default handling.
     */
    private boolean touchDown = false;
    /**
     * Set by normalizedValueFromTouch when a drag is clamped by the minimum span; passed to the
     * listener as minTimeReached.
     */
    private boolean limitReached; // 是否达到了极限

    /**
     * Pixel length of minCutTime, recomputed on every tracked touch.
     */
    private double thumbPixelWidth = 1; // 滑块的实际宽度(像素)
    /**
     * Extra right margin subtracted from the width in every pixel mapping.
     */
    private int rightPadding; // 右下角的最小距离(比如滚轴放在右下角)
    /**
     * When true, ACTION_MOVE notifies the listener with action code 2.
     */
    private boolean notifyWhileDragging = false;

    /**
     * These time fractions, not normalizedMin/Max, feed getSelectedMinValue/getSelectedMaxValue.
     * Touch tracking, state restore and the selected-value setters change them.
     */
    private double minTimeFraction = 0d;
    private double maxTimeFraction = 1d;

    public enum Thumb {
        MIN, MAX
    }

    /**
     * Gets called when the selected values change.
     */
    public interface OnRangeSeekBarChangeListener {
        /**
         * Value parameters are the min & max values selected by the user.
         *
         * @param movingAction: 0	DOWN
         * 						1	UP
         * 						2	MOVE
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int movingAction, boolean minTimeReached, Thumb pressedThumb);
    }
    
    /**
     * 设置最小限制时间
     */
    public void setMin_cut_time(long time){
    	minCutTime = time;
    }

    /**
     * Only this constructor sets the time range; it and the two-argument constructor load the
     * bitmaps and paints that onDraw uses.
     */
    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax, int rightPadding) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.rightPadding = rightPadding;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Loads the sizes, bitmaps and paints that onDraw and the hit tests read.
        initDrawing();
    }

    /**
     * Leaves the time range at 0 and skips initDrawing, so bitmaps and paints stay null.
     */
    public RangeSeekBar(Context context) {
        super(context);
    }

    /**
     * Linear map of a fraction onto the time range, truncated by the cast: with range 1000..61000,
     * 0.5 gives 31000.
     */
    private long fractionToTime(double fraction) {
        return (long) (absoluteMin + fraction * (absoluteMax - absoluteMin));
    }

    /**
     * Converts dp sizes to pixels for the current display, then decodes the overlays and builds
     * the four paints.
     */
    private void initDrawing() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        thumbPadding = DisplayUtil.dpToPx(getContext(), 8);
        thumbLineHeight = DisplayUtil.dpToPx(getContext(), 100);
        // Integer division happens before the float conversion: thumbPadding 21 gives 10, not
        // 10.5.
        thumbHalfWidth = thumbPadding / 2;
        lineWidth = DisplayUtil.dpToPx(getContext(), 2); // 滑块上小线厚度
        lineLength = DisplayUtil.dpToPx(getContext(), 60); // 滑块上小线长度
        thumbTopOffset = DisplayUtil.dpToPx(getContext(), 21);
        thumbInset = DisplayUtil.dpToPx(getContext(), 3);
        blackOverlay = BitmapFactory.decodeResource(getResources(), AppResources.drawable.video_overlay_black);
        transOverlay = BitmapFactory.decodeResource(getResources(), AppResources.drawable.video_overlay_trans);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.parseColor("#FDCC03"));
        thumbLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbLinePaint.setColor(getContext().getResources().getColor(AppResources.color.cccccc));
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(getContext().getResources().getColor(AppResources.color.ff7f000000));
    }

    /**
     * Called on ACTION_POINTER_UP; if the lifted pointer is the active one, the other of the first
     * two pointer indexes becomes active and lastTouchX jumps to its x.
     */
    private void updateActivePointer(MotionEvent ev) {
        // Extracts the index of the pointer this action refers to.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * True when the touch lies within thumbHalfWidth * expandScale of the thumb center; with
     * thumbHalfWidth 10 and scale 2 that is 20 px on either side.
     */
    private boolean isNearThumb(float touchX, double normalizedThumbValue, double expandScale) {
        Logger.logDebugTagged(logTag, "----touchX:" + touchX + "   normalizedThumbValue:" + normalizedThumbValue + " scale:" + expandScale + " thumbHalfWidth:" + thumbHalfWidth);
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth * expandScale;
    }

    /**
     * Same test, but centered thumbPadding to the right of the thumb: with center 100,
     * thumbPadding 21, thumbHalfWidth 10 and scale 0.5, touches at 116..126 match.
     */
    private boolean isNearMinThumb(float touchX, double normalizedThumbValue, double expandScale) {
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue) - thumbPadding) <= thumbHalfWidth * expandScale;
    }

    /**
     * moving_action 0 handles the min thumb and any other value the max thumb. Returns the new
     * drawn fraction and, as side effects, updates limitReached, thumbPixelWidth and one time
     * fraction. Returns 0 before layout (usable width <= 0) without touching the time fractions.
     */
    private double normalizedValueFromTouch(float touchX, int moving_action) {
        int usableWidth = getWidth() - this.rightPadding;
        float mWidth = usableWidth - 0;

        if (mWidth <= 0) {
            return 0;
        }
        limitReached = false;

        float thumbPixelLengthFromNormalized = normalizedToPixel(normalizedMin);
        float thumbPixelLengthToNormalized = normalizedToPixel(normalizedMax);
        // Minimum span in pixels over the width less both paddings: minCutTime 3000, range 60000,
        // usableWidth 1000, thumbPadding 16 gives 3000/60000*968 = 48.4.
        double tmp_pixel_width = (double) minCutTime / (absoluteMax - absoluteMin) * ((double) usableWidth - (double) thumbPadding * 2);
        // Long ranges keep four decimals; otherwise the value is rounded after adding 0.5, so 48.4
        // becomes 49 and an exact 48 also becomes 49.
        if (absoluteMax > 300000) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0000");
            String result = decimalFormat.format(tmp_pixel_width);//字符串
            thumbPixelWidth = Double.parseDouble(result);//转换回数字
        } else {
            thumbPixelWidth = Math.round(tmp_pixel_width + 0.5);
        }

        if (moving_action == 0) {
            // A touch just right of the min thumb keeps its current position and leaves
            // minTimeFraction unchanged.
            if (isNearMinThumb(touchX, normalizedMin, 0.5)) {
                return normalizedMin;
            }
            // Gap in pixels between the max thumb and the right edge of the usable area, floored
            // at 0.
            double tempMax = (double) (getWidth() - thumbPixelLengthToNormalized - rightPadding >= 0 ? getWidth() - thumbPixelLengthToNormalized - rightPadding : 0);
            // Farthest x the min thumb may reach: with width 1000, rightPadding 0, thumbPadding 16
            // (length 968), max thumb at 800 (gap 200) and span 49, the limit is 968 - 249 = 719.
            double max_move_length = getValueLength() - (tempMax + thumbPixelWidth);

            double touch_x = touchX;
            if (touch_x > thumbPixelLengthFromNormalized) {
                touch_x = touch_x - thumbPixelLengthFromNormalized + thumbPixelLengthFromNormalized;
            } else if (touch_x <= thumbPixelLengthFromNormalized) {
                touch_x = thumbPixelLengthFromNormalized - (thumbPixelLengthFromNormalized - touch_x);
            }
            if (touch_x > max_move_length) {
                touch_x = max_move_length;
                limitReached = true;
            } else {
                limitReached = false;
            }
            // Snaps to the left end when within two thirds of thumbPadding, using integer math:
            // thumbPadding 16 gives 32/3 = 10 px.
            if (touch_x < 2 * thumbPadding / 3) { // 最左边滑块拖动最左边
                touch_x = 0;
            }

            double real_x = touch_x - 0;
            real_x = real_x < 0 ? 0 : real_x;
            // The reported time fraction divides by the width minus both paddings, while the drawn
            // position divides by the width minus rightPadding. With usableWidth 1000, thumbPadding
            // 16 and real_x 484, the time fraction is 0.5 and the drawn fraction is 0.484.
            minTimeFraction = Math.min(1d, Math.max(0d, real_x / (usableWidth - 2 * thumbPadding)));
            return Math.min(1d, Math.max(0d, real_x / (mWidth - 0)));
        } else { // 右边滑块

            // A touch within half the hit radius of the max thumb keeps its position and leaves
            // maxTimeFraction unchanged.
            if (isNearThumb(touchX, normalizedMax, 0.5)) {
                return normalizedMax;
            }
            // Largest allowed distance from the right edge: with the min thumb at 200, length 968
            // and span 49, it is 968 - 249 = 719.
            double max_move_length = getValueLength() - (thumbPixelLengthFromNormalized + thumbPixelWidth);

            double touch_x = touchX;
            double tmp_r_pixel = thumbPixelLengthToNormalized;
            if (touch_x > tmp_r_pixel) {
                touch_x = touch_x - tmp_r_pixel + tmp_r_pixel;
            } else if (touch_x <= tmp_r_pixel) {
                touch_x = tmp_r_pixel - (tmp_r_pixel - touch_x);
            }

            // 距离右边界的长度
            double real_r_x = (getWidth() - touch_x - rightPadding);
            // Clamps the distance and moves touch_x back to the matching x so the drawn thumb
            // stops at the limit.
            if (real_r_x > max_move_length) {
                real_r_x = max_move_length;
                limitReached = true;
                touch_x = getWidth() - max_move_length - rightPadding;
            } else {
                limitReached = false;
            }
            // Snaps to the right end when closer than two thirds of thumbPadding.
            if (real_r_x < 2 * thumbPadding / 3) { // 右边滑块拖动最右边
                touch_x = getWidth() - rightPadding;
                real_r_x = 0;
            }
            // Time fraction counts from the right edge: usableWidth 1000, thumbPadding 16 and
            // distance 484 give 1 - 484/968 = 0.5.
            maxTimeFraction = Math.min(1d, Math.max(0d, 1 - real_r_x / (usableWidth - 2 * thumbPadding)));
            // The drawn fraction instead uses touch_x over the width less rightPadding: touch_x
            // 516 gives 0.516.
            real_r_x = touch_x - 0;
            real_r_x = real_r_x < 0 ? 0 : real_r_x;
            return Math.min(1d, Math.max(0d, real_r_x / (mWidth - 0)));
        }
    }

    /**
     * Stops scrolling parents from taking over the gesture once a thumb is being dragged.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Inverse of fractionToTime in double arithmetic: 31000 in 1000..61000 gives 0.5; an empty
     * range gives 0 instead of dividing by zero.
     */
    private double timeToNormalized(long time) {
        if (0 == absoluteMax - absoluteMin) {
            return 0d;
        }
        return (time - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Width less both thumb paddings; rightPadding is not removed here.
     */
    private int getValueLength() {
        return getWidth() - thumbPadding * 2;
    }

    /**
     * Maps a fraction to an x inside the view's own padding and rightPadding: width 1000 with all
     * paddings 0 puts 0.5 at 500.
     */
    private float normalizedToPixel(double normalized) {
        Logger.logDebugTagged(logTag, "getPaddingLeft():" + getPaddingLeft() + "  getWidth():" + getWidth() + " getPaddingRight():" + getPaddingRight());
        return (float) (getPaddingLeft() + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - this.rightPadding)); // 滑块中心位置
    }

    /**
     * 判断按那个点
     */
    private Thumb getPressedThumb(float touchX) {
        boolean minThumbPressed = isNearThumb(touchX, normalizedMin, 2.0);
        boolean maxThumbPressed = isNearThumb(touchX, normalizedMax, 5d);
        Logger.logDebugTagged(logTag, "minThumbPressed:" + minThumbPressed + " maxThumbPressed:" + maxThumbPressed);
        if (minThumbPressed && maxThumbPressed) {
        	return ( touchX / getWidth()  > 0.5f) ? Thumb.MIN :  Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    void startDrag() {
        dragging = true;
    }

    void stopDrag() {
        dragging = false;
    }

    /**
     * Both getters read the time fractions, not the drawn positions, so they can differ slightly
     * from what is shown.
     */
    public long getSelectedMaxValue() {
        return fractionToTime(maxTimeFraction);
    }

    public long getSelectedMinValue() {
        return fractionToTime(minTimeFraction);
    }

    /**
     * Rounds half up: 2dp at density 3 gives 6 px.
     */
    public int dpToPx(final int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Horizontal factor that stretches blackOverlay to the view's width less its right
        // padding.
        float scale_left = (this.getWidth() - this.getPaddingRight() - 0) / (float) transOverlay.getWidth();

        float thumbPixelLengthFromNormalized = normalizedToPixel(normalizedMin);
        float thumbPixelLengthToNormalized = normalizedToPixel(normalizedMax);

        // Pixel gap between the thumbs relative to the overlay width; 0 or less when the thumbs
        // coincide, which skips drawing.
        float transparent_width = ((thumbPixelLengthToNormalized - thumbPixelLengthFromNormalized) / (float) transOverlay.getWidth());

        if (transparent_width > 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postScale(transparent_width, 1f);
                Bitmap.createBitmap(transOverlay, 0, 0, transOverlay.getWidth(), transOverlay.getHeight(), matrix, true);

                Matrix matrix_black = new Matrix();
                matrix_black.postScale(scale_left, 1f);
                Bitmap scaledBlackOverlay = Bitmap.createBitmap(blackOverlay, 0, 0, blackOverlay.getWidth(), blackOverlay.getHeight(), matrix_black, true);

                Bitmap blackOverlay_left = Bitmap.createBitmap(scaledBlackOverlay, 0, 0,
                        (int) (thumbPixelLengthFromNormalized - 0) + thumbPadding / 2,
                        blackOverlay.getHeight());

                Bitmap blackOverlay_right = Bitmap.createBitmap(scaledBlackOverlay, (int) (thumbPixelLengthToNormalized - thumbPadding / 2), 0,
                        (int) (this.getWidth() - thumbPixelLengthToNormalized) + thumbPadding / 2,
                        blackOverlay.getHeight());

                // Top and bottom highlight bars, 2dp tall, span the gap between the thumb centers.
                canvas.drawRect(thumbPixelLengthFromNormalized, trackTop, thumbPixelLengthToNormalized, trackTop + dpToPx(2), highlightPaint);
                canvas.drawRect(thumbPixelLengthFromNormalized, getHeight() - dpToPx(2), thumbPixelLengthToNormalized, getHeight(), highlightPaint);
                // Each thumb is a highlight rectangle 2 * thumbPadding wide, centered on its
                // position.
                canvas.drawRect((normalizedToPixel(normalizedMin) - thumbPadding), trackTop, (normalizedToPixel(normalizedMin) + thumbPadding), trackTop + thumbLineHeight, highlightPaint);
                canvas.drawRect((normalizedToPixel(normalizedMax) - thumbPadding), trackTop, (normalizedToPixel(normalizedMax) + thumbPadding), trackTop + thumbLineHeight, highlightPaint);
                // The min thumb's grip line sits thumbInset right of its center; the max thumb's
                // sits thumbPadding - thumbInset left of its center.
                canvas.drawRect((normalizedToPixel(normalizedMin) + thumbInset),
                        trackTop + thumbTopOffset, (normalizedToPixel(normalizedMin) + thumbInset) + lineWidth, trackTop + thumbTopOffset + lineLength, thumbLinePaint);
                canvas.drawRect((normalizedToPixel(normalizedMax) - thumbPadding + thumbInset),
                        trackTop + thumbTopOffset, (normalizedToPixel(normalizedMax) - thumbPadding + thumbInset) + lineWidth, trackTop + thumbTopOffset + lineLength, thumbLinePaint);
            } catch (Exception e) {
                Log.e(logTag, "IllegalArgumentException--width=" + transOverlay.getWidth() + "Height=" + transOverlay.getHeight() + "scale_pro=" + transparent_width, e);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the offered size for both EXACTLY and AT_MOST, and falls back to 300 x 120 px only
        // when unspecified.
        int width = 300;

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = 120;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle built by onSaveInstanceState; the keys must match there.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
        minTimeFraction = bundle.getDouble("MIN_TIME");
        maxTimeFraction = bundle.getDouble("MAX_TIME");

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // Stores both drawn positions and both time fractions so reported values survive
        // recreation.
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        bundle.putDouble("MIN_TIME", minTimeFraction);
        bundle.putDouble("MAX_TIME", maxTimeFraction);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.logDebugMessage("isTouchDown:" + touchDown);
        // Touches are handled only with one pointer, while enabled, and when the range exceeds
        // minCutTime; otherwise they go to View's handling.
        if (touchDown) {
            return super.onTouchEvent(ev);
        }
        if (ev.getPointerCount() > 1) {
            return super.onTouchEvent(ev);
        }
        if (!isEnabled()) {
            return false;
        }
        if (absoluteMax - absoluteMin <= minCutTime) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Logger.logDebugMessage("----ACTION_DOWN---");
                // Takes the id of the last pointer in the event as the active one.
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final int downMotionX = ev.findPointerIndex(activePointerId);
                lastTouchX = ev.getX(downMotionX);
                Logger.logDebugMessage("----mDownMotionX:" + lastTouchX);
                // With no thumb hit, the event goes to super; pressedThumb stays null, so later
                // MOVE events are ignored.
                pressedThumb = getPressedThumb(lastTouchX);
                if (pressedThumb == null) {
                    Logger.logDebugMessage("----pressedThumb == null---");
                    return super.onTouchEvent(ev);
                }
                setPressed(true);
                startDrag();
                // Tracks the down position so the thumb jumps at once, then notifies with action
                // code 0.
                trackTouchEvent(ev);
                disallowParentIntercept();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), 0, limitReached, pressedThumb);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logDebugMessage("----ACTION_MOVE---");
                if (pressedThumb != null) {
                    if (dragging) {
                        trackTouchEvent(ev); // 这个就是滑动的监听
                    } else {
                        // Scroll to follow the motion event
                        final int activePointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(activePointerIndex);

                        // Starts a drag only after the finger moves more than touchSlop from the
                        // down position.
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            Log.e(logTag, "没有拖住最大最小值");
                            invalidate();
                            startDrag();
                            trackTouchEvent(ev);
                            disallowParentIntercept();
                        }
                    }
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), 2, limitReached, pressedThumb);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Logger.logDebugMessage("----ACTION_UP---");
                // Tracks the final position; a release that never started dragging is treated as a
                // tap and tracked the same way.
                if (dragging) {
                    trackTouchEvent(ev);
                    stopDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold, so should be interpreted as a tap-seekTo action
                    startDrag();
                    trackTouchEvent(ev);
                    stopDrag();
                }
                invalidate();
                // Notifies with action code 1, then clears pressedThumb so stray MOVE events do
                // nothing.
                if (listener != null)
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), 1, limitReached, pressedThumb);
                pressedThumb = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                Logger.logDebugMessage("----ACTION_POINTER_DOWN---");
                final int index = ev.getPointerCount() - 1;
                lastTouchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.logDebugMessage("----ACTION_POINTER_UP---");
                updateActivePointer(ev);
                invalidate();
                break;
            // Stops the drag without notifying the listener and without clearing pressedThumb.
            case MotionEvent.ACTION_CANCEL:
                Logger.logDebugMessage("----ACTION_CANCEL---");
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Tracks touch events for both thumbs.
     */
    private void trackTouchEvent(MotionEvent ev) {
    	
        if (ev.getPointerCount() > 1) {
            return; //如果发现多个指针点倒,忽略这次事件
        } else {
            // Uses the active pointer rather than index 0.
            trackTouchEvent(ev, activePointerId);
        }
    }

    /**
     * findPointerIndex gives -1 for an id not in the event, and getX then throws; the catch leaves
     * the thumbs unchanged.
     */
    private void trackTouchEvent(MotionEvent ev, int pointerId) {
        Log.e(logTag, "trackTouchEvent: " + ev.getAction() + " x: " + ev.getX());
        // Scroll to follow the motion event
        final int pointerIndex = ev.findPointerIndex(pointerId);
        final float x;
        try {
            x = ev.getX(pointerIndex);
        } catch (Exception e) {
            return;
        }

        if (Thumb.MIN.equals(pressedThumb)) {
            // normalizedValueFromTouch updates the time fraction and limitReached before the
            // setter clamps the drawn position.
            setNormalizedMinValue(normalizedValueFromTouch(x, 0));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(normalizedValueFromTouch(x, 1));
        }
    }

    /**
     * Copies the clamped normalizedMin into minTimeFraction, so drawn and reported positions agree
     * after this call; an empty range puts the thumb at 0.
     */
    public void setSelectedMinValue(long value) {
        if (0 == (absoluteMax - absoluteMin))
            setNormalizedMinValue(0d);
        else
            setNormalizedMinValue(timeToNormalized(value));
        minTimeFraction = normalizedMin;
    }

    /**
     * Same for the max thumb; an empty range puts it at 1.
     */
    public void setSelectedMaxValue(long value) {
        if (0 == (absoluteMax - absoluteMin))
            setNormalizedMaxValue(1d);
        else
            setNormalizedMaxValue(timeToNormalized(value));
        maxTimeFraction = normalizedMax;
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value
     * <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Raises value to normalizedMin and caps it at 1: 0.3 with min 0.4 gives 0.4, 1.2 gives 1.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max
     * value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Lowers value to normalizedMax and floors it at 0: 0.9 with max 0.6 gives 0.6, -0.1 gives
        // 0.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Sets a listener to receive notifications of changes to the RangeSeekBar's
     * values.
     *
     * @param listener The listener to notify about changed values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        // May be null; every notification checks for that.
        this.listener = listener;
    }

    public void setTouchDown(boolean value) {
        touchDown = value;
    }

    /**
     * Skips initDrawing and leaves the time range at 0.
     */
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        // The time range stays 0, so onTouchEvent passes all touches to View's handling and the
        // getters return 0.
        super(context, attrs);
        initDrawing();
    }
}
