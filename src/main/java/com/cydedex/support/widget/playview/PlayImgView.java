package com.cydedex.support.widget.playview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;

/**
 * Fresco image view that sizes itself to a width-to-height ratio, 16:9 by default. The ratio and a
 * scale type can come from ViewPlay XML attributes or from the setters. onMeasure picks a size
 * from the measure-spec modes, or from the display size in fullscreen, and CENTER_CROP fills that
 * box.
 */
public class PlayImgView extends SimpleDraweeView {

    /**
     * Width divided by height; 16/9 gives about 1.7778.
     */
    private float mViewRatio = 1.7777777777777777777f;
    /**
     * Used only by onMeasure's last branch, where FIT_X sets the height from the width.
     */
    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;
    private boolean mIsFullScreen = false;

    /**
     * Read only in fullscreen, where it halves both display dimensions; setting it does not
     * trigger a relayout by itself.
     */
    private boolean isInMultiScreen = false;

    public PlayImgView(Context context) {
        this(context, null);
    }

    public PlayImgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void initAttrs(AttributeSet attrs){
        if (null == attrs){
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
        try {
            for (int i  = 0; i < a.getIndexCount(); i++){
                int attr = a.getIndex(i);
                if (attr == R.styleable.ViewPlay_videoRatio){
                    mViewRatio = a.getFloat(R.styleable.ViewPlay_videoRatio, mViewRatio);
                }else if (attr == R.styleable.ViewPlay_scaleType){
                    // The attribute int is used as an ordinal, so it must be 0 to 2 or the
                    // values() lookup throws ArrayIndexOutOfBoundsException.
                    int index = a.getInt(R.styleable.ViewPlay_scaleType, scaleType.ordinal());
                    scaleType = AbsPlayView.ScaleType.values()[index];
                }
            }
        }finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Fullscreen ignores the parent's specs and takes the display size, or half of each side
        // in multi-screen mode.
        if (mIsFullScreen) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (isInMultiScreen) {
                wSize = dm.widthPixels / 2;
                hSize = dm.heightPixels / 2;
            } else {
                wSize = dm.widthPixels;
                hSize = dm.heightPixels;
            }
        } else if (wMode == MeasureSpec.EXACTLY //
                && (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED)) {
            // With a fixed width the height follows the ratio: 1080 wide at 1.7778 gives 607. By
            // && over || precedence, an UNSPECIFIED height always takes it, while an AT_MOST
            // height takes it only when it is smaller than the limit.
            int h = 0 < mViewRatio ? (int) (wSize / mViewRatio) : hSize;
            if (h < hSize && hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED) {
                hSize = h;
            }
        } else if ((wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.UNSPECIFIED) //
                && hMode == MeasureSpec.EXACTLY) {
            // With a fixed height the width follows the ratio, for example 607 high gives 1079. An
            // UNSPECIFIED width takes it only when no width was offered (wSize 0 or less).
            int w = 0 < mViewRatio ? (int) (hSize * mViewRatio) : wSize;
            if (w < wSize && wMode == MeasureSpec.AT_MOST || wSize <= 0 && wMode == MeasureSpec.UNSPECIFIED) {
                wSize = w;
            }
        } else if (wMode == MeasureSpec.AT_MOST &&  hMode == MeasureSpec.AT_MOST) {
            // Fits the ratio inside an AT_MOST box: 1000x500 gives h=562, which is over 500, so
            // the width shrinks to 888 and the height stays 500.
            if (0 < mViewRatio) {
                int h = (int) (wSize / mViewRatio);
                if (h < hSize) {
                    hSize = h;
                } else {
                    wSize = (int) (hSize * mViewRatio);
                }
            }
        }else if (scaleType == AbsPlayView.ScaleType.FIT_X) {//保持比例往下裁剪
            // Reached when no case above matched, for example both specs EXACTLY; FIT_X keeps the
            // width and derives the height from the ratio.
            hSize = (int) (wSize / mViewRatio);
        }

        setMeasuredDimension(wSize, hSize);
        // Set again on every measure pass, so a background set elsewhere is replaced at the next
        // layout.
        setBackgroundResource(R.drawable.bg_yuv_image);
    }

    /**
     * Relayouts only on a real change, because onMeasure is where fullscreen takes effect.
     */
    public void setFullscreen(boolean isFullScreen) {
        if (mIsFullScreen != isFullScreen) {
            mIsFullScreen = isFullScreen;
            requestLayout();
        }
    }

    public void setIsInMultiScreen(boolean isInMultiScreen) {
        this.isInMultiScreen = isInMultiScreen;
    }

    public void setViewRatio(float viewRatio) {
        mViewRatio = viewRatio;
        requestLayout();
    }

    /**
     * No relayout is requested, so a new scale type applies at the next measure pass.
     */
    public void setYuvScaleType(AbsPlayView.ScaleType scaleType){
        this.scaleType = scaleType;
    }

}
