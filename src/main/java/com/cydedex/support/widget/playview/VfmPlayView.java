/*
 * Plays planar YUV frames through the native VfmCore library on an OpenGL ES 2.0 surface, and
 * turns one-finger drags, pinches and, in VR mode, gyroscope and gravity readings into
 * pan/tilt/zoom changes. Frames go from setVideoData into the renderer's direct buffers under a
 * lock; each render reads them back into one array and passes it to VfmCore before drawing.
 * Dewarp, mount and VR settings are stored as pending values on the caller's thread and applied by
 * onDrawFrame on the GL thread. The view caches the PTZ triple after each set, and the gesture
 * code reads that cache to clamp tilt and zoom. Sensor listeners are registered on attach and
 * removed on detach.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import com.libvfmcore.VfmCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class VfmPlayView extends AbsPlayView {

    /**
     * A compile-time false, so the logging in onTouchEvent and the config dump in chooseConfig do
     * not run unless this is changed.
     */
    private static final boolean DEBUG = false;

    private static String TAG = "VfmPlayView";

    /**
     * The single renderer created in init. Every mode getter and setter here delegates to it, and
     * the gesture code reads its pending mode values from the UI thread.
     */
    private VfmRenderer mYUVRender;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * True between a single-pointer DOWN and UP. It is cleared as soon as a second pointer
     * appears, so a drag does not resume after a pinch until a new DOWN arrives.
     */
    private boolean mTouched = false;
    /**
     * Reset to the latest point after each handled move, so each move applies only the delta since
     * the previous event and not the distance from the drag's start.
     */
    private PointF mTouchBeg = new PointF();
    private PointF mTouchEnd = new PointF();
    private SensorManager mSensorManager;

    private OnVrRotationChangeListener mOnVrRotationChangeListener;

    /**
     * The message code posted by onSingleTapUp and handled by mHandler.
     */
    public static final int MSG_SINGLE_CLICK_EVENT = 1;

    //PTZ
    private float[] mPTZ = { 0.0f, 0.0f, 2.0f };

    /**
     * The click callback is delivered through this handler rather than from inside the gesture
     * detector. A no-argument Handler binds to the looper of the thread that constructs the view.
     */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SINGLE_CLICK_EVENT:
                    // Stays null until setOnClickListener is called, so taps before that are
                    // dropped.
                    if (onClickListener != null) {
                        onClickListener.onClick(VfmPlayView.this);
                    }

                    break;

                default:
                    break;
            }

        }
    };

    GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returns false, but onTouchEvent ignores the detector's result and consumes the event
            // anyway.
            mHandler.sendEmptyMessage(VfmPlayView.MSG_SINGLE_CLICK_EVENT);
            return false;
        }
    };

    ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale calls for this gesture.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // In VR mode a pinch is swallowed without effect, and the gravity handler fixes zoom
            // at 2.0.
            if (mYUVRender.isVrViewMode()) {
                return true;
            } else {
                // Zoom stops for these cases: device type 27 in dewarp mode 6 stops zooming out at
                // zoom 2.0 or below, and device type 26 in mode 6 stops zooming in at 2.0 or
                // above. For example, type 27 at zoom 2.0 with a factor of 0.97 returns without
                // any change.
                if ((mYUVRender.getDeviceType() == 27)
                        && (mYUVRender.getDewarpMode() == 6)
                        && (getZoom() <= 2.0f) && (detector.getScaleFactor() < 1.0f)) {
                    return true;
                } else if ((mYUVRender.getDeviceType() == 26)
                        && (mYUVRender.getDewarpMode() == 6)
                        && (getZoom() >= 2.0f) && (detector.getScaleFactor() > 1.0f)) {
                    return true;
                } else {
                    // Each onScale call moves zoom by a fixed 0.05 step, whatever the size of the
                    // factor. A factor of exactly 1.0 changes nothing but still returns true.
                    if (detector.getScaleFactor() < 1.0f) {

                        setRelativePanTiltZoom(0.0f, 0.0f, -0.05f);

                        int dewarpMode = mYUVRender.getDewarpMode();

                        //处理超出现实垂直角度范围时，不在放大
                        if ((mYUVRender.getDeviceType() == 27)
                                && (dewarpMode == 6)) {
                            // After the zoom-out step, tilt is pulled back inside the boundary
                            // VfmCore now reports. Mount type 1 limits tilt from above by
                            // tiltBoundary[1]. For example, tilt 50 with an upper bound of 45
                            // gives upDis 5 and a relative tilt of -5, landing at 45.
                            float[] tiltBoundary = VfmCore.getCurrentTiltBoundary();

                            if (mYUVRender.getMountType() == 1) {
                                float upDis = mPTZ[1] - tiltBoundary[1];
                                if (upDis > 0) {
                                    setRelativePanTiltZoom(0.0f, -upDis, 0.0f);
                                }
                            } else {
                                // The mirrored case for other mount types limits tilt from below
                                // by tiltBoundary[0]. For example, tilt -50 with a lower bound of
                                // -45 gives upDis -5 and a relative tilt of +5.
                                float upDis = mPTZ[1] - tiltBoundary[0];
                                if (upDis < 0) {
                                    setRelativePanTiltZoom(0.0f, -upDis, 0.0f);
                                }
                            }
                        }

                        // The redraw is queued onto the GL thread. The PTZ change above has
                        // already gone to VfmCore directly.
                        reDrawFrame();
                    } else if (detector.getScaleFactor() > 1.0f) {

                        setRelativePanTiltZoom(0.0f, 0.0f, 0.05f);

                        reDrawFrame();
                    }
                }
                return true;
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The listeners stay registered while the view is attached, but readings are ignored
            // outside VR mode.
            if (!mYUVRender.isVrViewMode()) {
                return;
            }

            switch (event.sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE:
                    //偏航角
                    float y = event.values[0];

                    // values[0] is the gyroscope's angular speed around the device x axis in
                    // rad/s. Readings within ±0.001 count as no motion. Otherwise pan moves by
                    // -1.18 times the rate, so a rate of 0.5 gives a pan delta of -0.59.
                    if (!(y < 0.001f && y > -0.001f)) {
                        setRelativePanTiltZoom(-y * 1.18f, 0.0f, 0.0f);
                        reDrawFrame();
                    }
                    break;

                case Sensor.TYPE_GRAVITY:
                    float zx1 = event.values[0];
                    float zy1 = event.values[1];

                    // atan2 yields degrees in [-180, 180], and subtracting 180 puts faceDir in
                    // [-360, 0]. Gravity along +z gives -90, along -z gives -270, and along +x
                    // gives -180. So the first branch below is taken when the x component of
                    // gravity is zero or positive.
                    double faceDir = (Math.atan2(event.values[2], zx1) - Math.PI) * 180.0 / Math.PI;

                    if ((faceDir >= -270.0) && (faceDir <= -90.0)) {
                        //竖直方向为正
                        //属于检测到的角度
                        VfmCore.setRotation(0, 0, 0);
                        if (mOnVrRotationChangeListener != null) {
                            mOnVrRotationChangeListener.onVrRotationChange(true);
                        }

                        float[] tiltBoundary = VfmCore.getCurrentTiltBoundary();
                        float tiltRang = tiltBoundary[1] - tiltBoundary[0];
                        float originTilt = (tiltBoundary[1] + tiltBoundary[0]) / 2.0f;
                        // range maps faceDir linearly: -180 gives 0, -90 gives -1 and -270 gives
                        // +1. Tilt is then set to the boundary centre plus half the span times
                        // range. With bounds [-60, 60], a faceDir of -135 gives range -0.5 and a
                        // tilt of -30.
                        float range = (float) (-1.0 * (faceDir - (-180.0f)) / 90.0f);
                        float newTilt = originTilt + tiltRang / 2.0f * range;

                        // Pan is kept from the cache, and zoom is forced back to 2.0 on every
                        // gravity reading.
                        setAbsolutePanTiltZoom(mPTZ[0], newTilt, 2.0f);
                    } else {
                        //竖直方向为负
                        //属于检测到的角度
                        VfmCore.setRotation(180, 0, 0);
                        if (mOnVrRotationChangeListener != null) {
                            mOnVrRotationChangeListener.onVrRotationChange(false);
                        }

                        // Shifting [-90, 0] down by 360 joins this branch's two pieces into one
                        // run from -450 to -270. A faceDir of -30 becomes -390, which gives range
                        // 0.333 below. Similarly -360 gives 0 and -270 gives -1.
                        if ((faceDir >= -90.0) && (faceDir <= -0.0)) {
                            faceDir = faceDir + (-360.0);
                        }

                        float[] tiltBoundary = VfmCore.getCurrentTiltBoundary();
                        float tiltRang = tiltBoundary[1] - tiltBoundary[0];
                        float originTilt = (tiltBoundary[1] + tiltBoundary[0]) / 2.0f;
                        float range = (float) (-1.0 * (faceDir - (-360.0f)) / 90.0f);
                        float newTilt = originTilt + tiltRang / 2.0f * range;

                        setAbsolutePanTiltZoom(mPTZ[0], newTilt, 2.0f);
                    }
                    // One redraw is queued after either branch, once the new absolute PTZ has been
                    // set.
                    reDrawFrame();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The XML and plain constructors both ask for an opaque surface with an 8-bit depth buffer and
     * no stencil.
     */
    public VfmPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false, 8, 0);
    }

    public VfmPlayView(Context context) {
        super(context);
        init(false, 8, 0);
    }

    public VfmPlayView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        init(translucent, depth, stencil);
    }

    /**
     * GLSurfaceView requires the context factory and config chooser to be set before setRenderer,
     * and setRenderMode after it. Reordering these calls throws IllegalStateException.
     */
    private void init(boolean translucent, int depth, int stencil) {

        /* By default, GLSurfaceView() creates a RGB_565 opaque surface.
         * If we want a translucent one, we should change the surface's
         * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
         * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
         */
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        /* Setup the context factory for 2.0 rendering.
         * See ContextFactory class definition below
         */
        setEGLContextFactory(new ContextFactory());

        /* We need to choose an EGLConfig that matches the format of
         * our surface exactly. This is going to be done in our
         * custom config chooser. See ConfigChooser class definition
         * below.
         */
        setEGLConfigChooser(translucent ?
                new ConfigChooser(8, 8, 8, 8, depth, stencil) :
                new ConfigChooser(5, 6, 5, 0, depth, stencil));

        /* Set the renderer responsible for frame rendering */
        mYUVRender = new VfmRenderer();
        // From here the renderer's callbacks run on the GL thread, while its setters are still
        // called from the UI thread.
        setRenderer(mYUVRender);

        // Frames are drawn only on requestRender, which setVideoData, the mode setters and
        // reDrawFrame issue.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Both detectors are fed from onTouchEvent: the tap detector for single-pointer events and
        // the scale detector for multi-pointer events.
        mGestureDetector = new GestureDetector(getContext(), mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mOnScaleGestureListener);

        // The sensor manager is obtained only when this check passes. Otherwise mSensorManager
        // stays null and VR tilt follows nothing.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Exceptions from the base surface callbacks are printed and not rethrown, so the holder's
        // callback chain keeps going.
        try {
            super.surfaceCreated(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            super.surfaceChanged(holder, format, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        try {
            super.surfaceDestroyed(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect at once. Gesture handling and onDrawFrame both branch on this value.
     */
    public void setDeviceType(int deviceType) {
        mYUVRender.setDeviceType(deviceType);
    }

    public int getDeviceType() {
        return mYUVRender.getDeviceType();
    }

    public void setMountType(int mountType) {
        mYUVRender.setMountType(mountType);
    }

    public int getMountType() {
        return mYUVRender.getMountType();
    }

    /**
     * Stores a pending mode and also clears VR mode. onDrawFrame applies it on the render this
     * triggers, or later if no frame buffers exist yet.
     */
    public void setDewarpMode(int mode) {
        mYUVRender.setDewarpMode(mode);

        requestRender();
    }

    public int getDewarpMode() {
        return mYUVRender.getDewarpMode();
    }

    /**
     * VR mode stays on until the next setDewarpMode call, which is the only thing here that turns
     * it off.
     */
    public void setVrViewMode() {
        mYUVRender.setVrViewMode();

        requestRender();
    }

    public boolean isVrViewMode() {
        return mYUVRender.isVrViewMode();
    }

    public void setOnVrRotationChangeListener(OnVrRotationChangeListener onVrRotationChangeListener) {
        mOnVrRotationChangeListener = onVrRotationChangeListener;
    }

    @Override
    public void setVideoSize(int w, int h) {
        // Reallocates the frame buffers for the new size. setVideoData drops frames until this has
        // been called at least once.
        mYUVRender.SetRenderWH(w, h);
    }

    @Override
    public void setFullscreen(boolean bFullscreen) {
    }

    @Override
    public Bitmap getSnapBitmap() {
        return null;
    }

    @Override
    public Bitmap getSnapBitmap(int width, int height) {
        return null;
    }

    @Override
    public Point getVideoSize() {
        return null;
    }

    @Override
    public void setRenderRgb(int[] bmp) {
    }

    @Override
    public void setVideoData(byte[] y, byte[] u, byte[] v) {

        // ByteBuffer.put copies the bytes before this returns, so the caller may reuse its arrays.
        // The arrays must hold at least the Y and UV plane sizes set by setVideoSize.
        mYUVRender.setVideoData(y, u, v);

        requestRender();
    }

    @Override
    public void resetScale() {
    }

    @Override
    public void setViewRatio(float ratio) {
    }

    @Override
    public void setScaleType(AbsPlayView.ScaleType scaleType) {

    }

    @Override
    public void setPlayViewMoveListener(PlayViewMoveListener listener) {

    }

    @Override
    public boolean checkNeedMove(Direction direction) {
        return false;
    }

    @Override
    public void sendAutoScrollMsg(Direction direction) {

    }

    @Override
    public void cancelAutoScroll() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-pointer events drive dragging and tap detection. Any event with more pointers
        // goes only to the scale detector and ends the drag.
        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Both points start at the touch-down position, so the first move's delta is
                    // measured from here.
                    mTouched = true;
                    mTouchBeg.set(event.getX(), event.getY());
                    mTouchEnd.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:

                    //VR 全景模式，不响应触摸事件
                    if (mYUVRender.isVrViewMode()) {
                        return true;
                    }

                    if (mTouched) {
                        mTouchEnd.set(event.getX(), event.getY());

                        // The deltas are in pixels since the previous handled move, because
                        // mTouchBeg is reset at the end of this block.
                        float changeX = mTouchEnd.x - mTouchBeg.x;
                        float changeY = mTouchEnd.y - mTouchBeg.y;
                        int dewarpMode = mYUVRender.getDewarpMode();

                        int deviceType = mYUVRender.getDeviceType();

                        //处理超出现实水平&垂直角度范围时，继续旋转角度
                        if ((deviceType == 26) && (dewarpMode == 6)) {
                            setRelativePanTiltZoom(-changeX * 0.09f, changeY * 0.08f, 0.0f);
                        } else if ((deviceType == 27) && (dewarpMode == 6)) {
                            // For device type 27 in mode 6, tilt is kept on one side of the
                            // boundary. Below the upper bound the full move is applied and any
                            // overshoot is removed. At the bound exactly, only upward drags
                            // (changeY < 0) still change tilt. Above it, only pan changes. For
                            // example, tilt 44, bound 45 and changeY 20 give 45.6, which is then
                            // pulled back to 45.
                            float[] tiltBoundary = VfmCore.getCurrentTiltBoundary();
                            if (mYUVRender.getMountType() == 1) {
                                float upDis = mPTZ[1] - tiltBoundary[1];
                                if (upDis < 0.0f) {
                                    setRelativePanTiltZoom(-changeX * 0.09f, changeY * 0.08f, 0.0f);

                                    upDis = mPTZ[1] - tiltBoundary[1];
                                    if (upDis > 0) {
                                        setRelativePanTiltZoom(0.0f, -upDis, 0.0f);
                                    }
                                } else if (upDis == 0.0f) {
                                    if (changeY < 0.0f) {
                                        setRelativePanTiltZoom(-changeX * 0.09f, changeY * 0.08f, 0.0f);
                                    } else {
                                        setRelativePanTiltZoom(-changeX * 0.09f, 0.0f, 0.0f);
                                    }
                                } else {
                                    setRelativePanTiltZoom(-changeX * 0.09f, 0.0f, 0.0f);
                                }
                            } else {
                                // The mirror case for other mount types. Tilt is kept at or above
                                // tiltBoundary[0], and at the bound only downward drags (changeY >
                                // 0) still change tilt.
                                float upDis = mPTZ[1] - tiltBoundary[0];
                                if (upDis > 0.0f) {
                                    setRelativePanTiltZoom(-changeX * 0.09f, changeY * 0.08f, 0.0f);

                                    upDis = mPTZ[1] - tiltBoundary[0];
                                    if (upDis < 0) {
                                        setRelativePanTiltZoom(0.0f, -upDis, 0.0f);
                                    }
                                } else if (upDis == 0.0f) {
                                    if (changeY > 0.0f) {
                                        setRelativePanTiltZoom(-changeX * 0.09f, changeY * 0.08f, 0.0f);
                                    } else {
                                        setRelativePanTiltZoom(-changeX * 0.09f, 0.0f, 0.0f);
                                    }
                                } else {
                                    setRelativePanTiltZoom(-changeX * 0.09f, 0.0f, 0.0f);
                                }
                            }
                        } else {
                            // In all other modes both axes use a 0.2 factor, and the direction
                            // flips at zoom 3.0. A 10 px drag right gives pan +2 below zoom 3 and
                            // -2 at zoom 3 or above.
                            float curZoom = getZoom();
                            if (curZoom < 3.0f) {
                                setRelativePanTiltZoom(changeX * 0.2f, -changeY * 0.2f, 0.0f);
                            } else {
                                setRelativePanTiltZoom(-changeX * 0.2f, changeY * 0.2f, 0.0f);
                            }
                        }

                        if (DEBUG) {
                            Log.e(TAG, "onTouchEvent : changeX = " + changeX + " ; changeY = " + changeY);
                            Log.e(TAG, "onTouchEvent : mPTZ = {" + mPTZ[0] + "," + mPTZ[1] + "," + mPTZ[2] + " } ; mDewarpMode = " + mYUVRender.getDewarpMode() + "; mDeviceType = " + mYUVRender.getDeviceType());
                        }

                        reDrawFrame();
                        // Moving the start point forward makes the next move's delta incremental.
                        mTouchBeg.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the drag. The next move does nothing until a new DOWN sets mTouched
                    // again.
                    mTouched = false;
                    mTouchBeg.set(event.getX(), event.getY());
                    mTouchEnd.set(event.getX(), event.getY());
                    break;

                default:
                    break;
            }
            // The tap detector sees every single-pointer event, including DOWN and UP, after the
            // drag handling, so a tap is still reported after a short move.
            if (mGestureDetector != null) {
                mGestureDetector.onTouchEvent(event);
            }
        } else {
            // Clearing this stops a pinch from turning into a drag when one finger lifts, because
            // the remaining MOVE events are ignored until a fresh DOWN.
            mTouched = false;

            if (mScaleGestureDetector != null) {
                mScaleGestureDetector.onTouchEvent(event);
            }
        }

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Kept here instead of passed to super, so the listener is called only through the tap
     * detector and mHandler.
     */
    private View.OnClickListener onClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Makes the view clickable, as View's own setOnClickListener does.
        if (!isClickable()) {
            setClickable(true);
        }
        onClickListener = listener;
    }

    /*
     * 设置绝对PTZ值
     */
    public void setAbsolutePanTiltZoom(float pan, float tilt, float zoom) {
        // Mode 0 is passed here and mode 1 in setRelativePanTiltZoom. Re-reading afterwards means
        // the cache holds what VfmCore reports, not the values requested.
        VfmCore.setPanTiltZoom(0, pan, tilt, zoom);

        mPTZ = VfmCore.getPanTiltZoom();
    }

    /*
     * 设置相对PTZ值
     */
    public void setRelativePanTiltZoom(float panDelta, float tiltDelta, float zoomDelta) {
        // The same VfmCore call as the absolute setter, but with mode 1 and the three deltas.
        VfmCore.setPanTiltZoom(1, panDelta, tiltDelta, zoomDelta);

        //记录操作后的PTZ值
        mPTZ = VfmCore.getPanTiltZoom();
    }

    /*
     * 获取平移度
     */
    public float getPan() {
        // These getters return the cached triple. onDrawFrame resets PTZ in VfmCore directly on
        // dewarp or VR changes without touching this cache, so the cache may lag until the next
        // set call here.
        return mPTZ[0];
    }

    /*
     * 获取俯仰角
     */
    public float getTilt() {
        return mPTZ[1];
    }

    /*
     * 获取变焦系数
     */
    public float getZoom() {
        return mPTZ[2];
    }

    /**
     * Posts to the GL thread's event queue, so the render request is made after any events queued
     * before it.
     */
    public void reDrawFrame() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSensorManager != null) {
            // Gyroscope and gravity share one listener, which tells them apart by sensor type.
            // Both use the game-rate delay.
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag makes the next onSurfaceChanged call VfmCore.initial again instead of
        // setWH.
        if (mYUVRender != null) {
            mYUVRender.setIsInitialized(false);
        }

        if (mSensorManager != null) {
            // Unregisters both sensors at once. Registration happens in onAttachedToWindow, so a
            // view that is attached again gets sensor updates back.
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * eglGetError returns one pending error and then clears it, so the loop logs each queued error
     * until it returns EGL_SUCCESS.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Creates contexts for OpenGL ES 2.0, to match the ES2 renderable bit required by
     * ConfigChooser.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            VfmPlayView.checkEglError("Before eglCreateContext", egl);
            // The attribute list asks for client version 2 and is ended by EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Two passes: EGL first lists every config with at least 4-bit RGB that renders ES2, and then
     * this class picks the first one that matches the requested sizes.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        private static int EGL_OPENGL_ES2_BIT = 4;

        /**
         * These are minimum sizes. The exact channel match is made in the three-argument
         * chooseConfig.
         */
        private static int[] s_configAttribs2 =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            /* Get the number of minimally matching EGL configurations
             */
            int[] num_config = new int[1];
            // With a null array and size 0, this call only writes the count of matching configs
            // into num_config.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // Throws if EGL reports no candidates, so the surface cannot be set up on such a
            // display.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            /* Allocate then read the array of minimally matching EGL configs
             */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            if (DEBUG) {
                printConfigs(egl, display, configs);
            }
            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                                      EGLConfig[] configs) {
            // Returns the first config with depth and stencil at least the requested sizes and an
            // exact RGBA match. For the opaque chooser (5, 6, 5, 0, depth 8, stencil 0), a 5/6/5/0
            // config with a 16-bit depth buffer qualifies, but an 8/8/8/8 config does not.
            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE, 0);

                /* We need at least mDepthSize and mStencilSize bits
                 */
                if (d < mDepthSize || s < mStencilSize) {
                    continue;
                }

                /* We want an *exact* match for red/green/blue/alpha
                 */
                int r = findConfigAttrib(egl, display, config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config,
                        EGL10.EGL_ALPHA_SIZE, 0);

                if (r == mRedSize && g == mGreenSize
                        && b == mBlueSize && a == mAlphaSize) {
                    return config;
                }
            }

            // Null when no candidate matches, and that result goes straight back to GLSurfaceView.
            return null;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                     EGLConfig config, int attribute, int defaultValue) {
            // mValue is a shared one-element scratch array. A failed query yields the default,
            // which is 0 at every call site here.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        /**
         * Only called from chooseConfig when DEBUG is set. It logs every candidate config.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display,
                                  EGLConfig[] configs) {
            int numConfigs = configs.length;
            Log.w(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }

        private void printConfig(EGL10 egl, EGLDisplay display,
                                 EGLConfig config) {
            int[] attributes =
                    {
                            EGL10.EGL_BUFFER_SIZE,
                            EGL10.EGL_ALPHA_SIZE,
                            EGL10.EGL_BLUE_SIZE,
                            EGL10.EGL_GREEN_SIZE,
                            EGL10.EGL_RED_SIZE,
                            EGL10.EGL_DEPTH_SIZE,
                            EGL10.EGL_STENCIL_SIZE,
                            EGL10.EGL_CONFIG_CAVEAT,
                            EGL10.EGL_CONFIG_ID,
                            EGL10.EGL_LEVEL,
                            EGL10.EGL_MAX_PBUFFER_HEIGHT,
                            EGL10.EGL_MAX_PBUFFER_PIXELS,
                            EGL10.EGL_MAX_PBUFFER_WIDTH,
                            EGL10.EGL_NATIVE_RENDERABLE,
                            EGL10.EGL_NATIVE_VISUAL_ID,
                            EGL10.EGL_NATIVE_VISUAL_TYPE,
                            12336, // EGL_PRESERVED_RESOURCES (EGL 1.0)
                            EGL10.EGL_SAMPLES,
                            EGL10.EGL_SAMPLE_BUFFERS,
                            EGL10.EGL_SURFACE_TYPE,
                            EGL10.EGL_TRANSPARENT_TYPE,
                            EGL10.EGL_TRANSPARENT_RED_VALUE,
                            EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                            EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                            12345, // EGL_BIND_TO_TEXTURE_RGB
                            12346, // EGL_BIND_TO_TEXTURE_RGBA
                            12347, // EGL_MIN_SWAP_INTERVAL
                            12348, // EGL_MAX_SWAP_INTERVAL
                            EGL10.EGL_LUMINANCE_SIZE,
                            EGL10.EGL_ALPHA_MASK_SIZE,
                            EGL10.EGL_COLOR_BUFFER_TYPE,
                            EGL10.EGL_RENDERABLE_TYPE,
                            12354 // EGL_CONFORMANT
                    };
            String[] names =
                    {
                            "EGL_BUFFER_SIZE",
                            "EGL_ALPHA_SIZE",
                            "EGL_BLUE_SIZE",
                            "EGL_GREEN_SIZE",
                            "EGL_RED_SIZE",
                            "EGL_DEPTH_SIZE",
                            "EGL_STENCIL_SIZE",
                            "EGL_CONFIG_CAVEAT",
                            "EGL_CONFIG_ID",
                            "EGL_LEVEL",
                            "EGL_MAX_PBUFFER_HEIGHT",
                            "EGL_MAX_PBUFFER_PIXELS",
                            "EGL_MAX_PBUFFER_WIDTH",
                            "EGL_NATIVE_RENDERABLE",
                            "EGL_NATIVE_VISUAL_ID",
                            "EGL_NATIVE_VISUAL_TYPE",
                            "EGL_PRESERVED_RESOURCES",
                            "EGL_SAMPLES",
                            "EGL_SAMPLE_BUFFERS",
                            "EGL_SURFACE_TYPE",
                            "EGL_TRANSPARENT_TYPE",
                            "EGL_TRANSPARENT_RED_VALUE",
                            "EGL_TRANSPARENT_GREEN_VALUE",
                            "EGL_TRANSPARENT_BLUE_VALUE",
                            "EGL_BIND_TO_TEXTURE_RGB",
                            "EGL_BIND_TO_TEXTURE_RGBA",
                            "EGL_MIN_SWAP_INTERVAL",
                            "EGL_MAX_SWAP_INTERVAL",
                            "EGL_LUMINANCE_SIZE",
                            "EGL_ALPHA_MASK_SIZE",
                            "EGL_COLOR_BUFFER_TYPE",
                            "EGL_RENDERABLE_TYPE",
                            "EGL_CONFORMANT"
                    };
            // names is matched to attributes by index, so both arrays must keep the same length
            // and order.
            int[] value = new int[1];
            for (int i = 0; i < attributes.length; i++) {
                int attribute = attributes[i];
                String name = names[i];
                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    // A failed attribute query leaves an EGL error pending. Draining it here keeps
                    // a later checkEglError from reporting it.
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                        ;
                    }
                }
            }
        }

        // Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        /**
         * Scratch array for findConfigAttrib, reused for every query.
         */
        private int[] mValue = new int[1];
    }

    /**
     * Runs on the GL thread. Settings arrive as pending "New" values from the UI thread and are
     * copied to the "Cur" values in onDrawFrame, which calls VfmCore only when the two differ.
     */
    private static class VfmRenderer implements GLSurfaceView.Renderer {

        /**
         * Chooses between VfmCore.initial and setWH in onSurfaceChanged. The view resets it on
         * detach.
         */
        private boolean mIsInitialized = false;
        private int mDeviceType = -1;
        /**
         * Set by the first readYUVData call that gets past its null check, and never cleared.
         * Until then onDrawFrame only clears the screen.
         */
        private boolean mIsGetVideo = false;

        /**
         * Both start at -1, so if no mode is ever set they stay equal and VfmCore.setDewarpType is
         * never called.
         */
        private int mCurDewarpMode = -1;
        private int mNewDewarpMode = -1;

        private int mCurMountType = -1;
        private int mNewMountType = -1;

        /**
         * A change in either direction resets PTZ in onDrawFrame: zoom 2.0 when entering VR and
         * 1.0 when leaving it.
         */
        private boolean mCurIsVrPlay = false;
        private boolean mNewIsVrPlay = false;

        private ByteBuffer mDataY;
        private ByteBuffer mDataU;
        private ByteBuffer mDataV;
        /**
         * Guards the buffers and the size fields together, so a frame is never copied in or read
         * out while SetupRender is replacing them.
         */
        private final Object mDataLock = new Object();

        private int mViewWidth = 0;
        private int mViewHeight = 0;

        public int mWidth = 0;
        public int mHeight = 0;

        /**
         * Sizes for a 4:2:0 frame. At 640×480 the Y plane is 307200 bytes, each chroma plane 76800
         * and the full frame 460800. The shift rounds odd products down.
         */
        public int mFSize = 0;
        public int mYSize = 0;
        public int mUVSize = 0;

        public void setIsInitialized(boolean isInitialized) {
            mIsInitialized = isInitialized;
        }

        public void setDeviceType(int deviceType) {
            mDeviceType = deviceType;
        }

        public int getDeviceType() {
            return mDeviceType;
        }

        public void setMountType(int mountType) {
            mNewMountType = mountType;
        }

        public int getMountType() {
            // Returns the pending value, so callers see a change before it has been drawn.
            return mNewMountType;
        }

        public void setDewarpMode(int mode) {
            mNewDewarpMode = mode;

            // Choosing a dewarp mode always ends VR mode.
            mNewIsVrPlay = false;
        }

        public int getDewarpMode() {
            return mNewDewarpMode;
        }

        public void setVrViewMode() {
            if (!mNewIsVrPlay) {
                mNewIsVrPlay = true;
            }
        }

        public boolean isVrViewMode() {
            return mNewIsVrPlay;
        }

        public void SetRenderWH(int width, int height) {
            SetupRender(width, height);
        }


        /**
         * Replaces all three buffers with new ones at the new size. Their positions start at 0,
         * but they hold no frame until setVideoData fills them.
         */
        public void SetupRender(int width, int height) {

            synchronized (mDataLock) {
                mWidth = width;
                mHeight = height;
                mFSize = mHeight * mWidth * 3 / 2;
                mYSize = mHeight * mWidth;
                mUVSize = (mHeight * mWidth) >> 2;


                mDataY = null;
                mDataU = null;
                mDataV = null;

                // The buffers are created at the new size while the data lock is held.
                mDataY = ByteBuffer.allocateDirect(mYSize).order(ByteOrder.nativeOrder());
                mDataY.position(0);
                mDataU = ByteBuffer.allocateDirect(mUVSize).order(ByteOrder.nativeOrder());
                mDataU.position(0);
                mDataV = ByteBuffer.allocateDirect(mUVSize).order(ByteOrder.nativeOrder());
                mDataV.position(0);
            }

        }

        public void setVideoData(byte[] y, byte[] u, byte[] v) {

            synchronized (mDataLock) {
                // Frames are dropped until SetupRender has created the buffers.
                if ((mDataY == null) || (mDataY.capacity() < mYSize)) {
                    return;
                }

                try {
                    mDataY.position(0);
                    // Each put copies exactly the plane size from the start of the array. A
                    // shorter array throws, the exception is printed, and the planes are left
                    // partly filled. Resetting the position to 0 makes the whole plane readable
                    // again.
                    mDataY.put(y, 0, mYSize).position(0);

                    mDataU.position(0);
                    mDataU.put(u, 0, mUVSize).position(0);

                    mDataV.position(0);
                    mDataV.put(v, 0, mUVSize).position(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Called from onDrawFrame on the GL thread to hand the newest frame to VfmCore.
         */
        public void readYUVData() {

            if (mDataY == null) {
                return;
            }

            try {
                //加锁防止延时渲染到一半把对象置空或者改变大小
                synchronized (mDataLock) {
                    if (mWidth == 0 || mHeight == 0) {
                        return;
                    }
                    // The reads below advance each buffer to its end, so remaining drops to 0. The
                    // same frame is therefore not sent again until setVideoData resets the
                    // positions.
                    if (mDataY.remaining() >= mYSize && mDataU.remaining() >= mUVSize && mDataV.remaining() >= mUVSize) {
                        // Packs one array as the Y plane followed by the U and then the V plane.
                        byte[] Video_buff = new byte[mFSize];
                        mDataY.get(Video_buff, 0, mYSize);
                        mDataU.get(Video_buff, mYSize, mUVSize);
                        mDataV.get(Video_buff, (mYSize + mUVSize), mUVSize);

                        // The width is passed twice, the second time in the stride position,
                        // because the packed Y rows have no padding.
                        VfmCore.setYUVBuffer(mWidth, mHeight, mWidth, Video_buff);

                        System.gc();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when nothing was read or an exception was caught, which starts mode
                // handling and drawing from then on.
                mIsGetVideo = true;
            }
        }

        /**
         * Clears, uploads any new frame, applies pending mode changes in order (dewarp, mount,
         * mode-6 reset, VR), and then draws.
         */
        public void onDrawFrame(GL10 gl) {

            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            readYUVData();

            if (mIsGetVideo) {

                //设置去畸变模式
                boolean isDewarpChanged = false;
                if (mNewDewarpMode != mCurDewarpMode) {
                    isDewarpChanged = true;

                    mCurDewarpMode = mNewDewarpMode;

                    VfmCore.setDewarpType(mCurDewarpMode);
                }

                if (mNewMountType != mCurMountType) {
                    mCurMountType = mNewMountType;

                    VfmCore.setMountType(mCurMountType);
                }

                // Entering mode 6 outside VR resets the view. Device type 26 gets pan 0, tilt 0
                // and zoom 1. Device type 27 gets tilt at the boundary chosen by mount type and
                // zoom 2. The view's cached PTZ is not updated.
                if (isDewarpChanged && (mCurDewarpMode == 6) && !mNewIsVrPlay) {
                    if (mDeviceType == 26) {
                        //设置为平望（水平0度，垂直0度）
                        VfmCore.setPanTiltZoom(0, 0.0f, 0.0f, 1.0f);
                    } else if (mDeviceType == 27) {

                        float[] tiltBoundary = VfmCore.getCurrentTiltBoundary();
                        if (mNewMountType == 1) {
                            //设置为平望（水平0度，垂直N度）
                            VfmCore.setPanTiltZoom(0, 0.0f, tiltBoundary[1], 2.0f);
                        } else {
                            //设置为平望（水平0度，垂直N度）
                            VfmCore.setPanTiltZoom(0, 0.0f, tiltBoundary[0], 2.0f);
                        }
                    }
                }

                // Compared after the dewarp step, so a setDewarpMode call that ends VR also
                // triggers the zoom 1.0 reset here.
                if (mNewIsVrPlay != mCurIsVrPlay) {
                    mCurIsVrPlay = mNewIsVrPlay;

                    if (mCurIsVrPlay) {
                        VfmCore.setPanTiltZoom(0, 0.0f, 0.0f, 2.0f);
                    } else {
                        VfmCore.setPanTiltZoom(0, 0.0f, 0.0f, 1.0f);
                    }
                }

                //设置渲染框大小
                if (mCurIsVrPlay) {
                    // VR draws two side-by-side halves in mode 6. A 1080-pixel-wide surface gets
                    // two 540-wide viewports at x 0 and x 540, and an odd width loses one pixel to
                    // rounding.
                    VfmCore.drawObject(0, 0, mViewWidth / 2, mViewHeight, 6);
                    VfmCore.drawObject(mViewWidth / 2, 0, mViewWidth / 2, mViewHeight, 6);
                } else {
                    VfmCore.drawObject(0, 0, mViewWidth, mViewHeight, mNewDewarpMode);
                }
            }
        }

        /**
         * Stores the surface size that onDrawFrame uses for its viewports.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;

            // The first surface after creation or after a detach initialises VfmCore. Later size
            // changes only resize it.
            if (!mIsInitialized) {
                VfmCore.initial(width, height);

                mIsInitialized = true;
            } else {
                VfmCore.setWH(width, height);
            }
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }

    /**
     * Called on each gravity reading in VR mode: with true from the first gravity branch, which
     * applies rotation 0, and with false from the other, which applies rotation 180.
     */
    public interface OnVrRotationChangeListener {
        void onVrRotationChange(boolean pegged);
    }
}
