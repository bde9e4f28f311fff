/*
 * A vertical LinearLayout that builds a grid of rows and columns from item_device cells. Each row
 * is an equally weighted horizontal LinearLayout, and each cell is stored in mChildImage under the
 * key row·cols + col. onMeasure takes the offered width, sets the height to width ×
 * DEF_VIDEO_RATIO, and measures the children at exactly that height. Lookups find the image or
 * status view inside a cell by key, resetImages sets images on all cells, and setGridCount
 * rebuilds the cells when the grid size changes.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppResources;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class GridImgView extends LinearLayout {

    /**
     * Static, so it is shared by all instances: any instance inflated with the ratio attribute
     * overwrites it for the others. The default 9/16 gives a height of 0.5625 × width.
     */
    public static float DEF_VIDEO_RATIO = 9f/16f;

    /**
     * Read with getInt, so the number is used directly as a pixel margin between cells.
     */
    private static final int DEFAULT_MARGIN = 1;
    /** 默认行数 */
    private static final int DEFAULT_ROW = 0;

    private static final int DEFAULT_COL = 0;

    private int mMarginOfCell = DEFAULT_MARGIN;

    private int mRowCount = DEFAULT_ROW;

    private int mColCount = DEFAULT_COL;

    private int mChildWidth = 0;

    private int mChildHeight = 0;

    /**
     * The key is row × colCount + col; with 3 columns, row 1 column 2 is stored under 5.
     */
    Map<Integer, View> mChildImage = new HashMap<Integer, View>();

    private Drawable mDefaultImage = null;

    public GridImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public GridImgView(Context context) {
        super(context);
        initView(context, null);
    }

    @SuppressLint("Recycle")
    private void initView(Context context,AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        if (attrs != null) {

            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.cydedex);
            // Recycled in finally so the TypedArray is released even if a read throws.
            try {
                mMarginOfCell = a.getInt(AppResources.styleable.cydedex_inside_margin, DEFAULT_MARGIN);
                mDefaultImage = a.getDrawable(AppResources.styleable.cydedex_default_image);
                mRowCount = a.getInt(AppResources.styleable.cydedex_gridimg_rowCount, DEFAULT_ROW);
                mColCount = a.getInt(AppResources.styleable.cydedex_gridimg_colCount, DEFAULT_COL);
                DEF_VIDEO_RATIO = a.getFloat(AppResources.styleable.cydedex_gridimg_video_ratio, DEF_VIDEO_RATIO);
            } finally {
                a.recycle();
            }

        }
        createChildren();
    }
    private void createChildren(){
        // Old cells and their map entries are dropped first, so views returned earlier are no
        // longer part of the grid.
        removeAllViews();
        mChildImage.clear();
        for (int i = 0; i < mRowCount; i++) {
            LinearLayout layoutOfRow = new LinearLayout(getContext());
            layoutOfRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
            // Margins go only between rows and between columns, never after the last one.
            if (i != mRowCount - 1) {
                rowParams.bottomMargin = mMarginOfCell;
            }
            addView(layoutOfRow, rowParams);
            for (int j = 0; j < mColCount; j++) {
                Integer key = i * mColCount + j;
                // Inflated with no parent; addView then supplies the weighted LayoutParams.
                View subView = inflate(getContext(), AppResources.layout.item_device, null);
                mChildImage.put(key, subView);
                LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                if (j != mColCount - 1) {
                    colParams.rightMargin = mMarginOfCell;
                }
                layoutOfRow.addView(subView, colParams);
            }
        }
    }
    /**
     * 获取全部展示的数量
     */
    public int getAllCounts() {
        return mRowCount*mColCount;
    }
    /**
     * 获取按钮高度
     */
    public int getChildHeight() {
        return mChildHeight;
    }
    /**
     * 获取按钮宽度
     */
    public int getChildWidth() {
        return mChildWidth;
    }
    /**
     * 获取列数
     */
    public int getColCount() {
        return mColCount;
    }
    /**
     * 获取视图
     */
    public SimpleDraweeView getImageView(int posX, int posY) {
        // Only upper bounds are checked. A negative index yields a key with no entry, and
        // getViewByIndex turns that into null.
        if (posX < mRowCount && posY < mColCount) {
            return getViewByIndex(posX * mColCount + posY);
        }
        return null;
    }
    /**
     * 获取 行数
     */
    public int getRowCount() {
        return mRowCount;
    }

    public TextView getStatusTextViewByIndex(int index) {
        try {
            return ((ViewGroup) mChildImage.get(index)).findViewById(AppResources.id.tv_dev_status);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SimpleDraweeView getViewByIndex(int index) {
        try {
            // A missing key makes the map return null, so the call throws, and the catch converts
            // that into a null result.
            return ((ViewGroup) mChildImage.get(index)).findViewById(AppResources.id.iv_device_bk);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 根据测量模式获取尺寸
     */
    private int measureSpec(int length) {
        // UNSPECIFIED gives 0, so the grid collapses to zero size inside an unbounded horizontal
        // parent.
        int specMode = MeasureSpec.getMode(length);
        int specSize = MeasureSpec.getSize(length);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.UNSPECIFIED:
            default:
                return 0;
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureSpec(widthMeasureSpec);

        // For example, a width of 1080 with the default ratio gives a height of 607.
        int height =(int) (width*DEF_VIDEO_RATIO);

        // Set before resetMeasureSize so it can read the measured size; super.onMeasure then
        // replaces these values.
        setMeasuredDimension(width, height);

        if (mColCount > 0 && mRowCount > 0) {

            resetMeasureSize();

        }

        // Passing the height as EXACTLY lets the weighted rows split it evenly.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

    }


    private void resetMeasureSize() {

        // With a width of 1080, 3 columns and a 1 px margin: (1080 − 2)/3 = 359. With a height of
        // 607 and 2 rows: (607 − 1)/2 = 303.
        int measureWidth = (getMeasuredWidth() - (mColCount - 1)* mMarginOfCell) / mColCount;

        int measureHeight = (getMeasuredHeight() - (mRowCount - 1)* mMarginOfCell) / mRowCount;

        // The stored sizes change only when a default image was set; otherwise getChildWidth and
        // getChildHeight stay 0.
        if ((mChildWidth != measureWidth || mChildHeight != measureHeight) && (mDefaultImage != null)) {

            mChildWidth = measureWidth;

            mChildHeight = measureHeight;

        }
    }

    public void recycle(){
        for (View view : mChildImage.values()) {

            SimpleDraweeView imageView = view.findViewById(AppResources.id.iv_device_bk);

        }
    }

    public void resetImages(int res) {
        for (View view : mChildImage.values()) {
            SimpleDraweeView imageView = view.findViewById(AppResources.id.iv_device_bk);
            imageView.setActualImageResource(res);
        }
    }

    /**
     * Also applies the shared ratio to each image before setting the default cover.
     */
    public void resetImages() {
        for (View view : mChildImage.values()) {
            SimpleDraweeView imageView = view.findViewById(AppResources.id.iv_device_bk);
            imageView.setAspectRatio(DEF_VIDEO_RATIO);
            imageView.setActualImageResource(AppResources.drawable.default_device_cover);
        }
    }
    /**
     * 设置展示按钮数量
     */
    public void setGridCount(int rowCount, int colCount) {
        // Same dimensions return early, so existing cells and their images are kept.
        if (mRowCount == rowCount && mColCount == colCount) {
            return;
        }

        mRowCount = rowCount;
        mColCount = colCount;

        if (mColCount > 0 && mRowCount > 0) {
            // Uses the last measured size, which still belongs to the previous layout until the
            // next measure pass.
            resetMeasureSize();
        }

        createChildren();

    }
}
