/*
 * Shows a live video stream in a surface and lets the user zoom and pan it. When isSupportOpengl
 * is set, YUV frames go through setVideoData to a YuvRenderer and are drawn on request. Otherwise
 * RGB pixels go through setRenderRgb into an ARGB bitmap that is drawn straight onto the
 * SurfaceHolder canvas. Two rectangles hold the geometry: mLayoutView is the frame's rest position
 * from onLayout, and mDrawView is its zoomed and panned position, so the zoom factor is read as
 * the ratio of their widths. Drags, gyroscope readings, flings and timed auto-scroll steps end in
 * setMoveFrame, and pinches and double taps end in computeDrawView. Frames are dropped until the
 * surface exists and setVideoSize has sized the renderer or bitmap.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.lang.reflect.Field;

import com.cydedex.AppResources;
import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.Logger;

import app.util2.CommonUtils;
import app.util2.SupportCheck;

public class YuvPlayView extends AbsPlayView
{
    /**
     * Read once when the class loads. It picks the render path for every instance and also gates
     * drag, pinch and fling tracking in both onActionEvent methods.
     */
    public static final boolean isSupportOpengl = SupportCheck.isEnabled();

    /**
     * Milliseconds a single tap waits before it reaches the click listener; a second tap inside
     * this window cancels it and becomes a double tap.
     */
    private static final int DOUBLE_CLICK_MAX_TIME_STEP = 200;    // 双击的时间间隔
    public static final int MSG_REQUEST_LAYOUT = 1;         // 重新Layout
    public static final int MSG_INVALID_BITMAP = 2;         // 显示当前bitmap
    public static final int MSG_SINGLE_CLICK_EVENT = 3;     // 单击事件
    /**
     * Each such message carries one 24-pixel step, and the handler reissues setAutoScroll while
     * room is left.
     */
    public static final int MSG_AUTO_SCROLL = 4;            // 画面自动移动
    /**
     * Minimum swipe length in pixels, from touch-down to touch-up, for onActionUp to report a
     * swipe to the PlayViewMoveListener.
     */
    public static final int GLIDE_MIN_PIX = 40;             // 最小滑动像素

    /* touch事件的触摸模式 */
    private enum TouchMode
    {
        /* 无操作 */
        NONE,
        /* 移动 */
        DRAG,
        /* 缩放 */
        ZOOM
    }

    /**
     * Created only by initSensor. While non-null it also receives every touch event and
     * computeScroll tick, so it can track velocity and run flings.
     */
    private GySensorEventListener mSensorListener;
    private SensorManager mSensorManager;

    private VelocityTracker mVelocityTracker;
    /**
     * Drives flings started on touch-up. Its coordinates are virtual, starting at 1000 inside a
     * 0..2000 box, and only the change per tick is applied to mDrawView.
     */
    private Scroller mScroller = new Scroller(getContext());

    /**
     * Set on each drag step from the vertical bounds check; when it is false, onActionUp reports a
     * vertical swipe that the frame itself could not follow.
     */
    private boolean canMoveFramePort = true;//图像是否能上下移动
    /**
     * Horizontal counterpart of canMoveFramePort, also read by onActionUp and, for a single
     * camera, by the parent intercept request.
     */
    private boolean canMoveFrameLand = true;//图像是否能左右移动

    private GestureDetector mGestureDetector;

    private YuvRenderer mYUVRender = null;
    private Bitmap mRenderBitmap = null;
    private SurfaceHolder mHolder;

    private int                 mStreamWidth  = 0;
    private int                 mStreamHeight = 0;
    /**
     * Width-to-height ratio used to letterbox in onLayout and resetScale and to derive the missing
     * dimension in onMeasure.
     */
    private float               mViewRatio = 16f/9f;

    /**
     * Stays false until a stream size is known and, on the GL path, while the renderer is being
     * reconfigured; frames that arrive meanwhile are dropped.
     */
    private boolean             mIsLayoutOk       = false;         // 布局完成？
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; both frame entry points check it.
     */
    private boolean             mIsSurfaceOk      = false;         // SurfaceView创建完成？

    /* 原始布局取景矩形 */
    private final Rect         mLayoutView = new Rect(0, 0, 0, 0);
    /* 当前变换取景矩形 */
    private final Rect         mDrawView   = new Rect(0, 0, 0, 0);

    /* 允许缩放的最大倍数 */
    private float mMaxScale = 3f;
    /* 允许缩放的最小倍数 */
    private float mMinScale = 1f;

    /* ScaleType */
    private ScaleType scaleType = ScaleType.FIT_XY;
    /* support scale */
    private boolean mScaleEnabled = true;

    // Touch
    /* 触摸模式 */
    private TouchMode touchMode = TouchMode.NONE;
    /* 触摸开始位置 */
    private PointF             mStartPoint = new PointF(0, 0);
    /* 触摸结束位置 */
    private PointF             mEndPoint = new PointF(0, 0);
    /* 缩放中点：[图像放大后，任然以该点为中心放大] */
    private Point              mCenterPoint = new Point();
    /* 两个手指触摸的起始距离 */
    private float               mStartDist;
    /* 两个手指触摸的结束距离 */
    private float               mEndDist;
    /* click listener */
    private OnClickListener mOnClickListener;
    /* touch listener */
    private OnTouchListener mOnTouchListener;
    /* PlayViewMoveListener */
    private PlayViewMoveListener mPlayViewMoveListener;
    /* PlayerObserver */
    private PlayerObserver playerObserver;
    /* 单击时间戳*/
    private long singleClickTime = 0;

    /* 当前View是否全屏幕显示了 */
    private boolean mIsFullScreen = false;
    /**
     * When true and not full screen, onLayout caps zoom at 1.0 and lets the minimum fall below 1,
     * so the frame can shrink to a 16:9 band.
     */
    private boolean canNarrowDown = true; //是否允许缩小到小于原始的大小

    /**
     * Matters only in FIT_Y with canNarrowDown; when it is false, resetScale and onLayout place
     * the frame as a full-width band of mViewRatio instead of the FIT_Y rest rect.
     */
    private boolean doseNeedScaled = true; // 默认视频大小
    /**
     * In full screen, makes onMeasure take half the display width and height.
     */
    private boolean isInMultiScreen = false; //是否是多屏状态

    /**
     * When set, each drag step lets the parent intercept touches only while the frame cannot move
     * sideways.
     */
    private boolean is_single_camera = false;

    /**
     * Passing -1 makes the two-argument form fall back to the stream size.
     */
    @Override
    public Bitmap getSnapBitmap()
    {
        return getSnapBitmap(-1, -1);
    }

    /**
     * A zero or negative dimension selects the stream size, so (0, 720) yields mStreamWidth x
     * mStreamHeight. The GL path asks the renderer. The software path scales the last drawn bitmap
     * under its lock, so setRenderRgb cannot write into it during the copy. Returns null when
     * neither source is ready.
     */
    @Override
    public Bitmap getSnapBitmap(int width, int height)
    {
        if(width <= 0 || height <= 0)
        {
            width  = mStreamWidth;
            height = mStreamHeight;
        }

        if(isSupportOpengl)
        {
            if(mYUVRender != null)
            {
                return mYUVRender.toBitmap(width, height);
            }
        }else if(mRenderBitmap != null && !mRenderBitmap.isRecycled())
        {
            synchronized (mRenderBitmap)
            {
                return CommonUtils.scaleBitmap(mRenderBitmap, width, height);
            }
        }

        return null;
    }

    /**
     * Returns a new Point on each call, so callers may change it.
     */
    @Override
    public Point getVideoSize()
    {
        return new Point(mStreamWidth, mStreamHeight);
    }

    /**
     * Ignores a repeat of the current size. A change posts the relayout through mHandler, so
     * requestLayout runs on the handler's thread, and then resizes the render target.
     */
    @Override
    public void setVideoSize(int width, int height)
    {
        if(mStreamWidth != width || mStreamHeight != height)
        {
            mStreamWidth  = width;
            mStreamHeight = height;
            mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
            SetRenderWH();
        }
    }

    /**
     * Drops any zoom or pan. In FIT_Y with canNarrowDown and no default scaling, the frame becomes
     * a full-width band of height width / mViewRatio, centered vertically: a 1080x1920 view at
     * 16:9 gives 607 high, top 656, bottom 1263. Otherwise it returns to mLayoutView.
     */
    @Override
    public void resetScale() {
        Logger.logDebug();
        if (scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
            int w = getWidth();
            int h = getHeight();
            int offset = (int) (w / mViewRatio);
            mDrawView.left   = 0;
            mDrawView.right  = w;
            mDrawView.top    = (h - offset) / 2;
            mDrawView.bottom = (h + offset) / 2;
        } else {
            mDrawView.left   = mLayoutView.left;
            mDrawView.right  = mLayoutView.right;
            mDrawView.top    = mLayoutView.top;
            mDrawView.bottom = mLayoutView.bottom;
        }

        requestRender();
    }

    /**
     * Relayouts only on a real change, since onMeasure takes the display size in full screen and
     * onLayout picks different zoom limits.
     */
    @Override
    public void setFullscreen(boolean isFullScreen)
    {
        if(mIsFullScreen != isFullScreen)
        {
            mIsFullScreen = isFullScreen;
            requestLayout();
        }
    }

    /**
     * GL path only. The three planes go to the renderer and a redraw is requested; frames before
     * the surface exists or while SetRenderWH is reconfiguring are dropped.
     */
    @Override
    public void setVideoData(byte[] yData, byte[] uvData, byte[] vData)
    {
        if(isSupportOpengl && mIsSurfaceOk && mIsLayoutOk && mYUVRender != null)
        {
            mYUVRender.updateFrame(yData, uvData, vData);
            requestRender();
        }
    }

    /**
     * Software path only. pixels must hold at least mStreamWidth x mStreamHeight ARGB ints with a
     * row stride of mStreamWidth. The whole image is stretched into mDrawView, so zoom and pan
     * apply here too, and the canvas is posted only if lockCanvas returned one.
     */
    @Override
    public void setRenderRgb(int[] pixels)
    {
        if(!isSupportOpengl && mIsSurfaceOk && mIsLayoutOk && mHolder != null && mRenderBitmap != null && !mRenderBitmap.isRecycled())
        {
            synchronized(mRenderBitmap)
            {
                mRenderBitmap.setPixels(pixels, 0, mStreamWidth, 0, 0, mStreamWidth, mStreamHeight);
                Canvas canvas = mHolder.lockCanvas();
                if(canvas != null && mRenderBitmap != null && !mRenderBitmap.isRecycled())
                {
                    canvas.drawBitmap(mRenderBitmap, new Rect(0, 0, mStreamWidth, mStreamHeight), mDrawView, null);
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public void setViewRatio(float ratio){
        // Values of 0 or less, or 10 or more, are ignored and the old ratio is kept.
        if(0f < ratio && ratio < 10f)
            this.mViewRatio = ratio;
    }

    /**
     * onLayout rewrites the limits in full screen or when canNarrowDown is set, so a value set
     * here may be replaced on the next layout.
     */
    public void setMaxScale(float scale){
        this.mMaxScale = scale;
    }
    public void setMinScale(float scale){
        this.mMinScale = scale;
    }

    /**
     * Set scale enable.
     * @param enable : enable
     */
    public void setScaleEnabled(boolean enable){
        this.mScaleEnabled = enable;
    }

    public void doseNeedDefaultScaled(boolean isNeeded){
        this.doseNeedScaled = isNeeded;
    }

    public void setIsInMultiScreen(boolean isInMultiScreen){
        this.isInMultiScreen = isInMultiScreen;
    }

    public void IsSingleCamera(boolean is_single_camera){
        this.is_single_camera = is_single_camera;
    }

    /**
     * The listener is stored rather than passed to View; mHandler calls it
     * DOUBLE_CLICK_MAX_TIME_STEP ms after a single tap unless a double tap removes the message.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        if(!isClickable())
        {
            setClickable(true);
        }
        mOnClickListener = onClickListener;
    }

    /**
     * Stored, not installed: the constructor owns the real View listener and calls this one after
     * its own zoom and pan handling. Returning true from it keeps the event from the gesture
     * detector, so no tap or double tap is seen.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener)
    {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public void setPlayViewMoveListener(PlayViewMoveListener playViewMoveListener){
        mPlayViewMoveListener = playViewMoveListener;
    }

    public void setPlayerObserver(PlayerObserver playerObserver){
        this.playerObserver = playerObserver;
    }

    @Override
    public void setScaleType(ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    /**
     * @param context : context
     */
    public YuvPlayView(Context context) {
        // All setup lives in the two-argument constructor.
        this( context , null );
    }

    /**
     * Moves the frame one 24-pixel step against the named direction, so LEFT shifts it right to
     * reveal its left side. The room check comes before the step; if it passes, the same step is
     * queued again in 40 ms. The loop ends when checkNeedMove fails or cancelAutoScroll removes
     * the message.
     */
    private void setAutoScroll(Direction direction){
        int movex = 0,movey = 0;
        switch(direction){
            case LEFT :
                movex = 24;
                break;
            case UP :
                movey = 24;
                break;
            case RIGHT :
                movex = -24;
                break;
            case DOWN :
                movey = -24;
                break;
        }
        if(checkNeedMove(direction)){
            setMoveFrame(mDrawView, movex, movey);
            Message msg = new Message();
            msg.what = MSG_AUTO_SCROLL;
            msg.arg1 = movex;
            msg.arg2 = movey;
            msg.obj  = direction;
            mHandler.sendMessageDelayed(msg,40);
        }
    }

    /**
     * True when more than 24 pixels of frame are still hidden beyond the named edge, so a full
     * step fits: with left at -30, LEFT returns true; at -24 it returns false.
     */
    @Override
    public boolean checkNeedMove(Direction direction){
        switch(direction){
            case LEFT:
                if (mDrawView.left < -24){
                    return true;
                }
                break;
            case UP:
                if (mDrawView.top < -24){
                    return true;
                }
                break;
            case RIGHT:
                if (mDrawView.right > getWidth() + 24){
                    return true;
                }
                break;
            case DOWN:
                if (mDrawView.bottom > getHeight() + 24){
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void sendAutoScrollMsg(Direction direction){
        // Starts a loop only when none is queued, so repeated calls during a scroll do not stack
        // extra 40 ms chains.
        if (!mHandler.hasMessages(MSG_AUTO_SCROLL)){
            setAutoScroll(direction);
        }
    }
    @Override
    public void cancelAutoScroll()
    {
        mHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    /**
     * Cached status bar height in pixels. setCenterPoint subtracts it outside full screen, and it
     * stays 0 until getStatusHeight succeeds.
     */
    private int statusHeight = 0;
    /**
     * Reads the status bar height through reflection on the platform's internal dimension class. A
     * value of 0 means not yet known, so a failed lookup returns 0 and is tried again on the next
     * call.
     */
    private int getStatusHeight(Context context) {
        if(statusHeight != 0){
            return statusHeight;
        }
        try {
            Class<?> clazz           = Class.forName("com.android.internal.R$dimen");
            Object   obj             = clazz.newInstance();
            Field    field           = clazz.getField("status_bar_height");
            int      resourceId      = Integer.parseInt(field.get(obj).toString());
            statusHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return statusHeight;
    }

    /**
     * Largest or smallest allowed frame width: the rest width times mMaxScale or mMinScale,
     * rounded, so a 1000-pixel layout with a maximum of 3 allows 3000.
     */
    private float widthRange(boolean isMax){
        return  Math.round((mLayoutView.right - mLayoutView.left) * (isMax?mMaxScale:mMinScale));
    }

    /**
     * Height counterpart of widthRange.
     */
    private float heightRange(boolean isMax) {
        return Math.round((mLayoutView.bottom - mLayoutView.top) * (isMax?mMaxScale:mMinScale));
    }

    /**
     * Straight-line distance between the first two pointers; the event must have at least two
     * pointers down.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Sets the zoom pivot to the midpoint of the first two pointers, or to the only pointer.
     * Outside full screen the y is shifted up by statusHeight, and a null event leaves the pivot
     * as it was.
     */
    private void setCenterPoint(MotionEvent event) {
        if (event != null) {
            float x, y;
            if (event.getPointerCount() > 1) {
                x = (event.getX(0) + event.getX(1)) / 2;
                y = (event.getY(0) + event.getY(1)) / 2;
            } else {
                x = event.getX();
                y = event.getY();
            }

            if(mIsFullScreen){
                mCenterPoint.set(Math.round(x), Math.round(y));
            }else{
                mCenterPoint.set(Math.round(x), Math.round(y) - statusHeight);
            }
        }
    }

    /*帧缩放，返回true 如果没有缩放则返回false*/
    private boolean setScale(float scale){
        if(!mScaleEnabled){
            Logger.logDebugMessage("setScale  scaleEnabled:"+mScaleEnabled);
            return false;
        }
        // Zoom is read from widths only: a 2000-pixel draw rect over a 1000-pixel layout is 2.0.
        float curScale = (float) mDrawView.width() / mLayoutView.width();
        float newScale = curScale;
        // Only the pinch direction matters. Each step changes zoom by a fixed 0.05 whatever the
        // finger ratio, so going from 1 to 3 takes 40 steps.
        if (1 < scale && curScale < mMaxScale) {
            newScale += 0.05f;

        } else if (scale < 1 && mMinScale < curScale) {
            newScale -= 0.05f;
        }

        // Clamps the stepped value into the current limits, which may have changed since the last
        // step.
        if(newScale < mMinScale){
            newScale = mMinScale;
        }
        if (newScale > mMaxScale){
            newScale = mMaxScale;
        }
        Rect rect = computeDrawView(newScale, curScale);
        Logger.logDebugMessage("setScale  before check:" );

        // A candidate that fails the bounds check is dropped, leaving mDrawView unchanged and
        // returning false.
        if (check(rect.left, rect.top, rect.right, rect.bottom)) {
            Logger.logDebugMessage("setScale  check:" );

            mDrawView.set(rect);
            calcViewAngle();
            requestRender();

            return true;
        }
        return false;
    }

    /**
     * Works in three passes. First it undoes the current zoom around mCenterPoint to get a frame
     * the size of the layout, and shifts that frame so it covers the view. Then it scales that
     * frame by newScale around mCenterPoint. Last, it shifts the result so its center lands on the
     * layout center, so the final position does not depend on the pivot.
     */
    private Rect computeDrawView(float newScale, float curScale) {
        Rect drawView = new Rect();
        // Undoes the current zoom about the pivot. With layout (0,0,1000,500), mDrawView
        // (-500,-250,1500,750) at 2.0 and pivot (500,250), xx = 500 - 1000/2 - 0 = 0 and yy = 0,
        // so the unzoomed frame equals the layout.
        float xx = mCenterPoint.x - (mCenterPoint.x - (float)mDrawView.left) / curScale - mLayoutView.left;
        float yy = mCenterPoint.y - (mCenterPoint.y - (float)mDrawView.top) / curScale - mLayoutView.top;
        drawView.left   = Math.round(mLayoutView.left + xx);
        drawView.top    = Math.round(mLayoutView.top + yy);
        drawView.right  = Math.round(mLayoutView.right + xx);
        drawView.bottom = Math.round(mLayoutView.bottom + yy);

        // Pins the unzoomed frame to the top-left and bottom-right view edges. The left test uses
        // >= and the top test uses >, so a top of exactly 0 is left alone.
        if(drawView.left >= 0){
            drawView.right -= drawView.left;
            drawView.left = 0;
        }
        if(drawView.top > 0){
            drawView.bottom -= drawView.top;
            drawView.top = 0;
        }
        if(drawView.right < getWidth() ){
            drawView.left += getWidth() - drawView.right;
            drawView.right = getWidth();
        }
        if(drawView.bottom < getHeight() ){
            drawView.top += getHeight() - drawView.bottom;
            drawView.bottom = getHeight();
        }

        Rect rect = new Rect();

        // Scales about the pivot with x' = x*s + p*(1-s), plus 0.5 before rounding. With s = 2.05
        // and pivot x 500, the left edge is round(-524.5) = -524 and the right edge is
        // round(1525.5) = 1526.
        rect.left   = Math.round(drawView.left   * newScale + mCenterPoint.x * (1 - newScale) + 0.5f);
        rect.top    = Math.round(drawView.top    * newScale + mCenterPoint.y * (1 - newScale) + 0.5f);
        rect.right  = Math.round(drawView.right  * newScale + mCenterPoint.x * (1 - newScale) + 0.5f);
        rect.bottom = Math.round(drawView.bottom * newScale + mCenterPoint.y * (1 - newScale) + 0.5f);

        // Re-centers on the layout center using integer halves. In the example the center x is
        // (-524+1526)/2 = 501 against 500, so both edges shift by -1, to -525 and 1525.
        int mlayoutCenterY = (mLayoutView.top + mLayoutView.bottom) / 2;
        int mdrawViewCenterY = (rect.bottom + rect.top)/2;
        int offsetY = mlayoutCenterY - mdrawViewCenterY;
        rect.top += offsetY;
        rect.bottom += offsetY;

        int mlayoutCenterX = (mLayoutView.left + mLayoutView.right) / 2;
        int mdrawViewCenterX = (rect.left + rect.right)/2;
        int offsetX = mlayoutCenterX - mdrawViewCenterX;
        rect.left += offsetX;
        rect.right += offsetX;

        // If the frame now sits wholly to one side, with both edges left of the view edges or both
        // right of them, it snaps to exactly the view width.
        if(rect.left < 0 && rect.right < getWidth() || rect.left > 0 && rect.right > getWidth() ){
            rect.left = 0;
            rect.right = getWidth();
        }
        if(rect.top < 0 && rect.bottom < getHeight() || rect.top > 0 && rect.bottom > getHeight() ){
            rect.top = 0;
            rect.bottom = getHeight();
        }

        return rect;
    }

    /**
     * Maps the frame's full width to 180 and reports how much of it the view shows and where the
     * view's center falls. With a 1000-pixel view and mDrawView from -500 to 1500, the span is
     * 1000/2000*180 = 90 and the center is 1000*180/2000 = 90. Nothing is sent in full screen or
     * without an observer.
     */
    private void calcViewAngle()
    {
        float width = 0;

        width = ((float)getWidth() / (float)mDrawView.width()) * 180f;

        int center = getWidth()/2;

        float cent = ((float)(center - mDrawView.left) * 180f) / (float)(mDrawView.width());

        if (playerObserver != null && !mIsFullScreen)
        {
            playerObserver.onAngleChanged(cent, width);
        }
    }

    /**
     * Check whether the rect stays within the allowed bounds.
     * @param left : left of bounds
     * @param up : up of bounds
     * @param right : right of bounds
     * @param down : down of bounds
     * @return : true-within bounds; false-out of bounds;
     */
    private boolean check(float left, float up, float right, float down){
        float w = right - left;
        float h = down - up;
        float maxWidth   = widthRange(true);
        float maxHeight  = heightRange(true);
        float minWidth   = widthRange(false);
        float minHeight  = heightRange(false);
        // Rejects the rect when it leaves a gap at the left or right, when its left or top lies
        // further out than a maximum-size frame allows, or when its size is outside the range. Top
        // and bottom gaps are not tested here. With a view 1000 wide and a maximum of 3000, a left
        // of -2100 fails.
        return !(
            //不缩小
                    (right < getWidth()) || (0 < left)
                            //不移动
                            || ( left < getWidth()-maxWidth) || (up < getHeight()-maxHeight) ||
                            //不大于最大，并且不小于最小
                            (maxWidth < w) || (maxHeight < h) ||(w < minWidth) || (h < minHeight)
        );
    }

    /**
     * Horizontal half of check. With a 1000-wide view and layout, a frame from -10 to 990 fails
     * because its right edge falls short of 1000.
     */
    private boolean checkLeftAndRight(float left, float right){
        boolean valid = false;

        float w = right - left;
        float maxWidth   = widthRange(true);
        float minWidth   = widthRange(false);

        valid = !(
                //不左右移动
                (right < getWidth()) || (0 < left)
                        //正常范围
                        || ( left < getWidth()-maxWidth)
                        //不大于最大，并且不小于最小
                        || (w < minWidth) || (w > maxWidth));

        return  valid;

    }

    //上下图像是否能移动
    private boolean checkUpAndDown(float up, float down){
        float h = down - up;
        float maxHeight  = heightRange(true);
        float minHeight  = heightRange(false);
        // move up and down
        return !((down < getHeight()) || (0 < up) ||
                (( up < getHeight() - maxHeight) ) ||
                (( minHeight > h) ) || (( h > maxHeight) ) );
    }

    /**
     * Tests each axis on its own, so a diagonal drag that hits a side edge still moves vertically.
     * A rejected horizontal step also stops a running fling, so it does not keep pushing against
     * that edge. The result is always written into mDrawView, and true means either axis moved.
     */
    private boolean setMoveFrame(Rect curDrawView, float x, float y){
        if (!checkLeftAndRight(curDrawView.left + x, curDrawView.right + x)){
            if (mScroller.computeScrollOffset())
                mScroller.forceFinished(true);
            x = 0;
        }
        if (!checkUpAndDown(curDrawView.top + y , curDrawView.bottom + y)){
            y = 0;
        }
        if ( x != 0 || y != 0 ){
            mDrawView.set(Math.round(curDrawView.left   + x),
                    Math.round(curDrawView.top    + y),
                    Math.round(curDrawView.right  + x),
                    Math.round(curDrawView.bottom + y)
            );
            calcViewAngle();
            requestRender();
            return true;
        }
        return false;
    }


    /**
     * Unlike setScale, it jumps straight to newScale and applies the result without a bounds check
     * or an observer update; the double-tap toggle uses it.
     */
    private boolean setSpecialScale(float newScale, float curScale){
        if(!mScaleEnabled){
            return false;
        }

        Rect rect = computeDrawView(newScale, curScale);
        mDrawView.set(rect);
        requestRender();
        return true;
    }

    /**
     * Reads only attributes present in the XML, so unset ones keep the field defaults. scaleType
     * is stored as an enum ordinal, so XML values must follow ScaleType's declaration order.
     */
    private void initAttrs(final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.styleable.ViewPlay);
            try {
                for (int i = 0; i < a.getIndexCount(); i++) {
                    int index = a.getIndex(i);
                    if (index == AppResources.styleable.ViewPlay_videoRatio)
                        mViewRatio = a.getFloat(AppResources.styleable.ViewPlay_videoRatio, mViewRatio);
                    else if (index == AppResources.styleable.ViewPlay_maxScale)
                        mMaxScale = a.getFloat(AppResources.styleable.ViewPlay_maxScale, mMaxScale);
                    else if (index == AppResources.styleable.ViewPlay_minScale)
                        mMinScale = a.getFloat(AppResources.styleable.ViewPlay_minScale, mMinScale);
                    else if (index == AppResources.styleable.ViewPlay_scaleType) {
                        int i1 = a.getInt(AppResources.styleable.ViewPlay_scaleType, scaleType.ordinal());
                        scaleType = ScaleType.values()[i1];
                    }
                    else if (index == AppResources.styleable.ViewPlay_scaleEnabled)
                        mScaleEnabled = a.getBoolean(AppResources.styleable.ViewPlay_scaleEnabled, mScaleEnabled);
                    else if (index == AppResources.styleable.ViewPlay_can_narrow_down)
                        canNarrowDown = a.getBoolean(AppResources.styleable.ViewPlay_can_narrow_down, canNarrowDown);
                }
            }
            finally {
                a.recycle();
            }
        }
    }

    /**
     * Each first finger starts a drag, and both points start at the touch so the first move delta
     * is measured from here.
     */
    private void onActionDown(MotionEvent event) {
        touchMode = TouchMode.DRAG;
        mStartPoint.set(event.getX(), event.getY());
        mEndPoint.set(event.getX(), event.getY());
    }

    /**
     * A second finger turns the gesture into a pinch and records the starting span and the pivot
     * used by setScale.
     */
    private void onActionPointerDown(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            touchMode = TouchMode.ZOOM;
            mStartDist = getDistance(event);
            setCenterPoint(event);
        }
    }

    private void onActionPointerUp(MotionEvent event) {

    }
    private void onActionMove(MotionEvent event)
    {
        Logger.logDebugMessage("onActionMove  touchMode:"+touchMode );
        if (touchMode == TouchMode.DRAG) {
            float x = event.getX() - mEndPoint.x;
            float y = event.getY() - mEndPoint.y;
            // Moves of 10 pixels or less add up, because mEndPoint advances only when a step is
            // applied.
            if(Math.abs(x)>10||Math.abs(y) >10){
                // Both flags are computed for this step before the move and keep their values
                // until onActionUp reads them.
                canMoveFramePort = checkUpAndDown(mDrawView.top + y,mDrawView.bottom + y);
                canMoveFrameLand = checkLeftAndRight(mDrawView.left + x,mDrawView.right + x);
                if(is_single_camera){
                    getParent().requestDisallowInterceptTouchEvent(canMoveFrameLand);
                }
                setMoveFrame(mDrawView, x, y);
                mEndPoint.set(event.getX(), event.getY());
            }
        } else if (touchMode == TouchMode.ZOOM) {
            mEndDist = getDistance(event);
            float dist = mEndDist - mStartDist;

            Logger.logDebugMessage("onActionMove  dist:"+dist );
            // Uses the same 10-pixel deadband, and mStartDist advances only after a step, so small
            // pinches add up. The pivot is updated after scaling, so each step zooms around the
            // previous midpoint.
            if (Math.abs(dist) > 10){
                float scale = mEndDist / mStartDist;
                mStartDist = mEndDist;
                setScale(scale);
                setCenterPoint(event);
            }
        }

    }

    /**
     * Reports a swipe of more than GLIDE_MIN_PIX along its main axis when the last drag step found
     * the frame unable to move that way, testing vertical first. A drag of dx 20 and dy -80 with
     * canMoveFramePort false calls canMoveFrame(20, -80, true).
     */
    private void onActionUp(MotionEvent event){
        mEndPoint.set(event.getX(), event.getY());
        float x = event.getX()-mStartPoint.x;
        float y = event.getY()-mStartPoint.y;
        if (!canMoveFramePort && Math.abs(y)>GLIDE_MIN_PIX && Math.abs(y)>Math.abs(x)){
            if (mPlayViewMoveListener != null){
                mPlayViewMoveListener.canMoveFrame(x,y,true);
            }
        }else if(!canMoveFrameLand && Math.abs(x)>GLIDE_MIN_PIX && Math.abs(x)>Math.abs(y)){
            if (mPlayViewMoveListener != null){
                mPlayViewMoveListener.canMoveFrame(x,y,false);
            }
        }

    }

    /**
     * The fling tracker sees every event first; drag and pinch handling run only on the GL path.
     */
    private void onActionEvent(MotionEvent event) {
        if(mSensorListener != null){
            mSensorListener.onActionEvent(event);
        }
        if(isSupportOpengl){
            switch (event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    Logger.logDebugMessage("-- ACTION_DOWN  -- ");
                    onActionDown(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.logDebugMessage("-- ACTION_POINTER_DOWN  -- ");
                    onActionPointerDown(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Logger.logDebugMessage("-- ACTION_MOVE  -- ");
                    onActionMove(event);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Logger.logDebugMessage("-- ACTION_POINTER_UP  -- ");
                    onActionPointerUp(event);
                    // Lifting any one of several fingers ends the gesture, so the remaining finger
                    // does not pan until a new touch-down.
                    touchMode = TouchMode.NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.logDebugMessage("-- ACTION_UP  -- ");
                    onActionUp(event);
                    touchMode = TouchMode.NONE;
                    break;

                // Cancel and other actions also clear the mode.
                default:
                    touchMode = TouchMode.NONE;
                    break;
            }
        }
    }

    /**
     * Runs layout requests, delayed clicks and auto-scroll steps on the thread that built the
     * view; onDetachedFromWindow clears everything queued.
     */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_REQUEST_LAYOUT)
            {
                requestLayout();
            }
            else if(msg.what == MSG_SINGLE_CLICK_EVENT)
            {
                if(mOnClickListener != null)
                {
                    mOnClickListener.onClick(YuvPlayView.this);
                }
            }else if(msg.what == MSG_AUTO_SCROLL){
                setAutoScroll((Direction) msg.obj);
            }
        }
    };

    /**
     * On the GL path the renderer is configured later through queueEvent, and mIsLayoutOk stays
     * false until that runs, so setVideoData drops frames sized for the old stream. The software
     * path allocates a bitmap of the stream size at once.
     */
    private void SetRenderWH()
    {
        if(isSupportOpengl){
            if(mYUVRender != null && mStreamWidth > 0 && mStreamHeight > 0)
            {
                mIsLayoutOk = false;
                queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mYUVRender.configure(mStreamWidth, mStreamHeight);
                        mIsLayoutOk = true;
                    }
                });
            }
        }else{
            mRenderBitmap = Bitmap.createBitmap(mStreamWidth, mStreamHeight, Bitmap.Config.ARGB_8888);
            mIsLayoutOk = true;
        }
    }

    /**
     * Only taps are used here; fling and scroll return false and are left to onActionEvent and the
     * fling tracker.
     */
    final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Logger.logDebugTagged("rowan", "---onDoubleTap---scaleEnabled:" + mScaleEnabled);

            if(mScaleEnabled != true)
            {
                return false;
            }

            // A double tap counts only if the first tap's onSingleTapUp was within 200 ms; it then
            // removes the pending click.
            if(System.currentTimeMillis() - singleClickTime <= DOUBLE_CLICK_MAX_TIME_STEP)
            {
                mHandler.removeMessages(MSG_SINGLE_CLICK_EVENT);
                singleClickTime = 0;
                float curScale = (float) mDrawView.width() / mLayoutView.width();

                // Toggles zoom at the midpoint of the limits, 2.0 for 1 and 3. Below it, the view
                // zooms to mMaxScale around the tap. Otherwise it returns to mMinScale around the
                // layout center, moving the event there first so setCenterPoint picks that point
                // up.
                if(curScale < (mMinScale + mMaxScale)/2){
                    setCenterPoint(e);
                    setSpecialScale(mMaxScale,curScale);

                }else{
                    e.setLocation(mLayoutView.centerX(), mLayoutView.centerY());
                    setCenterPoint(e);

                    setSpecialScale(mMinScale,curScale);

                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each tap records its time and queues the click, which fires after 200 ms unless
            // onDoubleTap removes it.
            singleClickTime = System.currentTimeMillis();
            mHandler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK_EVENT, DOUBLE_CLICK_MAX_TIME_STEP);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            return false;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Exceptions from super are logged and swallowed so that the handler cleanup after it
        // still runs, and no click, layout or scroll step fires after the view leaves the window.
        try {
            super.onDetachedFromWindow();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int modeWidth  = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int sizeWidth  = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Full screen ignores the parent's spec and takes the display size, halved in each
        // direction in multi-screen mode.
        if(mIsFullScreen){
            if(isInMultiScreen){
                DisplayMetrics dm = getResources().getDisplayMetrics();
                sizeWidth = dm.widthPixels/2;
                sizeHeight = dm.heightPixels/2;
            }else{
                DisplayMetrics dm = getResources().getDisplayMetrics();
                sizeWidth = dm.widthPixels;
                sizeHeight = dm.heightPixels;
            }
        }else{

            // With an exact width and a loose height, the height is derived: 1080 wide at 16:9
            // gives 607. An AT_MOST height only shrinks, and an UNSPECIFIED height is replaced
            // only if it is 0 or less.
            if (modeWidth == MeasureSpec.EXACTLY && (modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED)) {
                int report = 0;
                // mViewRatio comes first. The stream shape is used only when the ratio is 0 or
                // less, and without either the spec height stays.
                if(0 < mViewRatio){
                    report = (int) (sizeWidth / mViewRatio);
                }
                else if(0 != mStreamWidth && 0 != mStreamHeight){
                    report = (sizeWidth * mStreamHeight) / mStreamWidth;
                }
                else {
                    report = sizeHeight;
                }

                if (report < sizeHeight && modeHeight == MeasureSpec.AT_MOST || sizeHeight <= 0 && modeHeight == MeasureSpec.UNSPECIFIED) {
                    sizeHeight = report;
                }

            } else if ((modeWidth == MeasureSpec.AT_MOST || modeWidth == MeasureSpec.UNSPECIFIED) && modeHeight == MeasureSpec.EXACTLY) {
                // Mirror case: an exact height derives the width, so 1080 high at 16:9 gives 1920.
                int report = 0;
                if(0 < mViewRatio){
                    report = (int) (sizeHeight * mViewRatio);
                }
                else if(0 != mStreamWidth && 0 != mStreamHeight){
                    report = (sizeHeight * mStreamWidth) / mStreamHeight;
                }
                else {
                    report = sizeWidth;
                }

                if (report < sizeWidth && modeWidth == MeasureSpec.AT_MOST || sizeWidth <= 0 && modeWidth == MeasureSpec.UNSPECIFIED) {
                    sizeWidth = report;
                }

            } else if (modeWidth == MeasureSpec.AT_MOST && modeHeight == MeasureSpec.AT_MOST) {
                // When both are AT_MOST, the ratio is fitted inside the box: 1080x800 at 16:9
                // gives height 607, while 1080x500 gives width 888 because 607 exceeds 500.
                float ratio = mViewRatio;
                if(ratio <= 0 && 0 != mStreamWidth && 0 != mStreamHeight)
                {
                    ratio = (float) mStreamWidth / (float) mStreamHeight;
                }

                if(0 < ratio){
                    int report = (int) (sizeWidth / ratio);
                    if (report < sizeHeight) {
                        sizeHeight = report;
                    } else {
                        sizeWidth = (int) (sizeHeight * ratio);
                    }
                }
            }
        }

        // 设置宽高
        setMeasuredDimension(sizeWidth, sizeHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The rest rect is rebuilt only when the bounds changed. FIT_X keeps full width and
        // centers a band of width / mViewRatio, FIT_Y keeps full height and centers a band of
        // height * mViewRatio (1920x1080 at 16:9 is 1920 wide, left 0), and other types fill the
        // view.
        if (changed)
        {
            int len_w = getWidth();
            int len_h = getHeight();
            switch (scaleType)
            {
                case FIT_X:
                {
                    int offset = (int) (len_w / mViewRatio);
                    mLayoutView.left   = 0;
                    mDrawView.left     = 0;
                    mLayoutView.right  = len_w;
                    mDrawView.right    = len_w;
                    mLayoutView.top    = (len_h - offset) / 2;
                    mDrawView.top      = (len_h - offset) / 2;
                    mLayoutView.bottom = (len_h + offset) / 2;
                    mDrawView.bottom   = (len_h + offset) / 2;
                }
                break;

                case FIT_Y:
                {
                    int offset = (int) (len_h * mViewRatio);
                    mLayoutView.top    = 0;
                    mDrawView.top      = 0;
                    mLayoutView.bottom = len_h;
                    mDrawView.bottom   = len_h;
                    mLayoutView.left   = (len_w - offset) / 2;
                    mDrawView.left     = (len_w - offset) / 2;
                    mLayoutView.right  = (len_w + offset) / 2;
                    mDrawView.right    = (len_w + offset) / 2;
                }
                break;

                default:
                {
                    // 处理取景矩形
                    mLayoutView.left   = 0;
                    mDrawView.left     = 0;
                    mLayoutView.top    = 0;
                    mDrawView.top      = 0;
                    mLayoutView.right  = len_w;
                    mDrawView.right    = len_w;
                    mLayoutView.bottom = len_h;
                    mDrawView.bottom   = len_h;
                }
                break;
            }

            if(isSupportOpengl && mYUVRender != null)
            {
                // The renderer receives mDrawView itself, along with the layout height.
                mYUVRender.setViewport(mDrawView, mLayoutView.height());
                if(mIsSurfaceOk && mIsLayoutOk)
                    requestRender();
            }
        }

        // Runs on every layout pass, changed or not, so zoom and pan return to the rest position
        // whenever the view is laid out; it follows the same rule as resetScale.
        if (scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
            int w = getWidth();
            int h = getHeight();
            int offset = (int) (w / mViewRatio);
            mDrawView.left   = 0;
            mDrawView.right  = w;
            mDrawView.top    = (h - offset) / 2;
            mDrawView.bottom = (h + offset) / 2;
        } else {
            mDrawView.left   = mLayoutView.left;
            mDrawView.right  = mLayoutView.right;
            mDrawView.top    = mLayoutView.top;
            mDrawView.bottom = mLayoutView.bottom;
        }

        // A landscape layout wider than the view caps zoom at 1.88, but the full-screen branch
        // below replaces that cap with 3.
        if (mLayoutView.width() > mLayoutView.height() && mLayoutView.width() > getWidth()) {
            mMaxScale = 1.88f;
        }
        calcViewAngle();
        if(mIsFullScreen){
            setMaxScale(3f);
            setMinScale(1f);
        }else{
            // Outside full screen with canNarrowDown, zooming in is disabled and the minimum
            // becomes the 16:9 height for the view width over its height: 1080x1920 gives
            // 607.5/1920, about 0.32.
            if(canNarrowDown) {
                setMaxScale(1.0f);
                setMinScale(getWidth() * (9f / 16f) / getHeight());
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The GL path forwards to super with exceptions logged, and both paths then mark the
        // surface ready.
        if(isSupportOpengl){
            try
            {
                super.surfaceCreated(holder);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        mIsSurfaceOk = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the GL path reacts, and zoom is reset before the super call.
        if(isSupportOpengl){
            try {
                resetScale();
                super.surfaceChanged(holder, format, width, height);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logInfo();
        // Cleared before super runs, so setVideoData and setRenderRgb stop drawing first.
        mIsSurfaceOk = false;

        try {
            super.surfaceDestroyed(holder);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each scroll tick advances a running fling.
        if(mSensorListener != null){
            mSensorListener.computerScroll();
        }
    }

    /**
     * @param context : context
     * @param attrs : attrs
     */
    public YuvPlayView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        Logger.logInfo();
        initAttrs(attrs);
        mHolder = getHolder();
        // Both render paths use an RGB_565 surface format.
        mHolder.setFormat(PixelFormat.RGB_565);
        if(isSupportOpengl){
            setEGLContextClientVersion(2);          // 设置Opengl渲染版本.
            mYUVRender = new YuvRenderer(getContext());
            // The rects are still empty here; onLayout fills them later.
            mYUVRender.setViewport(mDrawView, mLayoutView.height());
            setRenderer(mYUVRender);                 // 设置Opengl渲染器.
            setRenderMode(RENDERMODE_WHEN_DIRTY);    // 当surface被创建的时候或者调用requestRender的时候才进行渲染.
            // Calls this class's own surfaceChanged with the still-empty size, which also runs
            // resetScale.
            surfaceChanged(mHolder, PixelFormat.RGB_565, mDrawView.width(), mDrawView.height());
            requestRender();
        }else{
            // The software path registers itself for surface callbacks so mIsSurfaceOk is tracked.
            mHolder.addCallback(this);
        }
        mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
        // The real touch listener: the view's own zoom and pan run first, then the caller's
        // listener, and the gesture detector only if that listener did not consume the event.
        super.setOnTouchListener(new OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Logger.logDebugMessage("-- onTouch  -- ");
                onActionEvent(event);
                boolean r = false;
                if(mOnTouchListener != null)
                {
                    r |= mOnTouchListener.onTouch(v, event);
                }

                if(!r)
                {
                    r |= mGestureDetector.onTouchEvent(event);
                }

                return r;
            }
        });
    }

    /**
     * Registers a gyroscope listener at game rate; pair it with releaseSensor. While registered,
     * rotation pans the frame.
     */
    public void initSensor(){
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);//获取传感器管理服务
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); //陀螺仪
        mSensorListener = new GySensorEventListener();
        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void releaseSensor(){
        // Only unregisters; mSensorListener is kept, so touch tracking and flings go on after
        // release.
        if (mSensorManager != null && mSensorListener != null){
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    public void cleanRenderbuffer(){
        // Has no effect on the software path, where mYUVRender is null.
        if (mYUVRender != null){
            mYUVRender.clearBuffers();
        }
    }

    /**
     * Pans the frame from gyroscope readings and also holds the fling tracking state.
     */
    private class GySensorEventListener implements SensorEventListener{

        /**
         * Last fling position applied, so each tick moves only by the change since then.
         */
        private int oldX,oldY;
        private int newX,newY;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Rotation rate about the y axis pans horizontally and about the x axis vertically, 15
            // pixels per rad/s per reading. Readings are ignored in full screen.
            if (!mIsFullScreen){
                float[] values = sensorEvent.values;
                float valueX = values[1];
                float valueY = values[0];

                setMoveFrame(mDrawView, valueX * 15,valueY * 15);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * Applies the change since the last tick; a fling that hits a side edge is stopped inside
         * setMoveFrame.
         */
        public void computerScroll() {
            if (mScroller != null && mScroller.computeScrollOffset()){
                newX = mScroller.getCurrX();
                newY = mScroller.getCurrY();
                int ax = newX - oldX;
                int ay = newY - oldY;
                setMoveFrame(mDrawView, ax,ay);
                oldX = newX;
                oldY = newY;
            }
        }

        public void onActionEvent(MotionEvent event){
            if(isSupportOpengl) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                        }
                        // A fresh tracker for each gesture, and any running fling stops so the
                        // finger takes over.
                        mVelocityTracker = VelocityTracker.obtain();
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                        }
                        if (mScroller.computeScrollOffset()) {
                            mScroller.forceFinished(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mVelocityTracker != null)
                            mVelocityTracker.addMovement(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                            // Velocity in pixels per second. The fling starts mid-box at
                            // (1000,1000) within 0..2000, so it travels at most 1000 pixels each
                            // way, and the old positions reset to that start.
                            mVelocityTracker.computeCurrentVelocity(1000);
                            final int x = 1000;
                            final int y = 1000;
                            int velocityX = (int) mVelocityTracker.getXVelocity();
                            int velocityY = (int) mVelocityTracker.getYVelocity();
                            mScroller.fling(x, y, velocityX, velocityY, 0, 2000, 0, 2000);
                            oldX = 1000;
                            oldY = 1000;
                        }
                        break;
                }
            }
        }

    }

}
