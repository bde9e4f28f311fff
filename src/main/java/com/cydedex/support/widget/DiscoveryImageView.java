/*
 * Lays out a single image cell whose height is tied to its width at 9:16. The cell is built from a
 * vertical LinearLayout holding one weighted horizontal row, and that row holds one inflated item
 * containing the drawee view. initView reads the optional attributes and then builds the children.
 * onMeasure fixes the height from the width, records the measured size and then measures the
 * children against that exact height. resetImages puts the default image from the attributes back
 * into the drawee view.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;

public class DiscoveryImageView extends LinearLayout {

    private SimpleDraweeView mSdv;
    private static final int DEFAULT_MARGIN = 1;
    /**
     * The value 0.5625 is 9/16, the height-to-width ratio applied in onMeasure.
     */
    private static final float DEF_VIDEO_RATIO = 0.5625f;

    private Drawable mDefaultImage;

    private int mMarginOfCell = DEFAULT_MARGIN;

    private int mChildWidth = 0;
    private int mChildHeight = 0;

    public DiscoveryImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public DiscoveryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.cydedex);
            try {
                mMarginOfCell = a.getInt(AppResources.styleable.cydedex_inside_margin, DEFAULT_MARGIN);
                mDefaultImage = a.getDrawable(AppResources.styleable.cydedex_default_image);
            } finally {
                // Recycling in finally releases the styled attribute array even if reading an
                // attribute throws.
                a.recycle();
            }
        }
        createChildren();
    }

    private void createChildren() {
        // Clearing first keeps repeated calls from stacking extra rows.
        removeAllViews();
        LinearLayout llH = new LinearLayout(getContext());
        llH.setOrientation(LinearLayout.HORIZONTAL);
        // A height of 0 with weight 1 makes the row take all of this layout's height.
        addView(llH, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        View v = View.inflate(getContext(), AppResources.layout.item_discovery_imageview, null);
        mSdv = v.findViewById(AppResources.id.iv_public_discovery);
        llH.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * Gives back the spec size for AT_MOST and EXACTLY; with UNSPECIFIED it returns 0, and the
     * height then becomes 0 too.
     */
    private int measureSpec(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
            return size;

        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureSpec(widthMeasureSpec);
        // For example, a width of 1080 gives 607.5, which the int cast cuts to 607.
        int h = (int) (w * DEF_VIDEO_RATIO);

        setMeasuredDimension(w, h);
        // This has to run after setMeasuredDimension, because it reads the measured size just set.
        resetMeasureSize();

        // The height is passed as EXACTLY, so the weighted row and its item fill the computed
        // height, while the width spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Stores the measured size only when a default image was set; otherwise getChildWidth and
     * getChildHeight keep returning 0.
     */
    private void resetMeasureSize() {
        int oldW = this.getMeasuredWidth();
        int oldH = this.getMeasuredHeight();
        if (mChildWidth == oldW && mChildHeight == oldH)
            return;

        if (mDefaultImage != null) {
            mChildWidth = oldW;
            mChildHeight = oldH;
        }
    }

    public int getChildHeight() {
        return mChildHeight;
    }

    public int getChildWidth() {
        return mChildWidth;
    }

    public SimpleDraweeView getImageView() {
        return mSdv;
    }

    public void resetImages() {
        mSdv.setImageDrawable(mDefaultImage);
    }
}
