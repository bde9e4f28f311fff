/*
 * Declares the contract for an OpenGL surface that plays video: subclasses take frames either as
 * three separate YUV planes or as RGB ints, scale and size them, take snapshots and run
 * auto-scrolling by direction. The nested observer and move-listener interfaces report angle
 * values to callers.
 */
package com.cydedex.support.widget.playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class AbsPlayView extends GLSurfaceView {

    public interface PlayerObserver {

        void onAngleChanged(float vRadius, float hRadius);

    }

    public enum Direction {

        /**
         * NULL is a real constant meaning no direction, not a Java null.
         */
        LEFT, UP, RIGHT, DOWN, NULL;

    }

    public enum ScaleType {
        /**
         * nativeInt mirrors each constant's ordinal; the image views turn a layout attribute int
         * into a constant through values()[ordinal], so the declaration order must stay as it is.
         */
        FIT_XY(0), FIT_X(1), FIT_Y(2);

        final int nativeInt;

        ScaleType(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    public AbsPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsPlayView(Context context) {
        super(context);
    }

    /**
     * 视图的显示大小
     * @param viewRatio 视频与view的比例
     */
    public abstract void setViewRatio(float viewRatio);

    /**
     * 设置画面显示比例
     */
    public abstract void setScaleType(ScaleType type);

    public abstract void setFullscreen(boolean isFullScreen);

    /**
     * 填充数据
     */
    public abstract void setVideoData(byte[] ydata, byte[] udata, byte[] vdata);

    /**
     * 填充RGB
     */
    public abstract void setRenderRgb(int[] data);

    /**
     * 立即重置画面到默认大小
     */
    public abstract void resetScale();

    public abstract void setVideoSize(int min, int max);

    public abstract Point getVideoSize();

    public abstract Bitmap getSnapBitmap();

    public abstract Bitmap getSnapBitmap(int w, int h);

    public abstract void cancelAutoScroll();

    public abstract void sendAutoScrollMsg(Direction direction);

    public abstract void setPlayViewMoveListener(PlayViewMoveListener playViewMoveListener);

    public abstract boolean checkNeedMove(Direction direct);

    public interface PlayViewMoveListener {
        void canMoveFrame(float vbaseRadius, float hbaseRadius, boolean canMove);
    }

}
