/*
 * Shows a single scrollable row: a GridView inside a HorizontalScrollView gets one column per
 * adapter item and a total width covering all columns, so the scroll view pans across it. Column
 * width is the view width divided by a visible-item count (4.5, 4, or a custom float from XML or
 * setShowCustomCount) and stays cached until that count changes. Item taps and setSelIndex both
 * pass through innerSelIndex, which refreshes the adapter so items can redraw their selected state
 * and notifies the listener; fromUser tells the two callers apart. Set the custom count before
 * setAdapter, because setAdapter measures the width.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.AppResources;

import app.util2.DisplayUtil;

public class HorizontalGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {

    public interface OnSelectListener {

        /**
         * value is the newly selected position; fromUser is true for taps and false for
         * setSelIndex.
         */
        void onSelected(int value, boolean fromUser);
    }

    private BaseAdapter mGridAdapter;
    private GridView mGridView;


    private int mShowCount;

    private int mColumnWidth;

    /**
     * Cleared once a column width has been computed, and set again by setShowCustomCount to force
     * a recompute.
     */
    private boolean mNeedLayout;

    /**
     * The number of columns that fit across the visible width; zero or a negative value falls back
     * to 4.5 or 4.
     */
    private float mShowCustomCount;

    protected int mSelIndex;

    protected OnSelectListener mListener;

    /**
     * Read from XML. When true, the grid keeps this view's measured height and shows 4 columns per
     * width for up to four items; when false, the height comes from the screen width and 4.5
     * columns always fit.
     */
    private boolean mIsDefaultHeight;

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGridAdapter = null;
        mGridView = null;
        mShowCount = 4;
        mColumnWidth = -1;
        mNeedLayout = true;
        mShowCustomCount = -1;
        mSelIndex = -1;
        init(context, attrs);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGridAdapter = null;
        mGridView = null;
        mShowCount = 4;
        mColumnWidth = -1;
        mNeedLayout = true;
        mShowCustomCount = -1;
        mSelIndex = -1;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The lookup uses no default style, so missing attributes yield false and -1.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.styleable.HorizontalGridView, 0, 0);
        mIsDefaultHeight = a.getBoolean(AppResources.styleable.HorizontalGridView_is_default_height, false);
        mShowCustomCount = a.getFloat(AppResources.styleable.HorizontalGridView_show_custom_count, -1);
        a.recycle();

        setHorizontalScrollBarEnabled(false);
        View view = LayoutInflater.from(context).inflate(AppResources.layout.layout_horizontal_grid_view, null);
        mGridView = view.findViewById(AppResources.id.gv1);
        mGridView.setOnItemClickListener(this);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void innerSelIndex(int value, boolean fromUser) {
        // Negative positions and a repeat of the current selection are ignored, so the listener
        // fires only on a real change.
        if (value < 0 || mSelIndex == value) {
            return;
        }
        mSelIndex = value;
        if (this.mGridAdapter != null) {
            // The refresh lets the adapter's views redraw against the new mSelIndex.
            this.mGridAdapter.notifyDataSetChanged();
        }
        if (this.mListener != null) {
            this.mListener.onSelected(this.mSelIndex, fromUser);
        }
    }

    private int measureViewWidth() {
        // getWidth() is 0 before the first layout, so the display width is used in its place.
        int viewWidth = getWidth();
        if (viewWidth <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            viewWidth = dm.widthPixels;
        }

        return viewWidth;
    }

    /**
     * The result is cached, and columnCount matters only when is_default_height is set. A 1080 px
     * view with no padding gives 1080 / 4.5 + 0.5 = 240 px, or 309 px with a custom count of 3.5
     * (308.57 rounded). With 4.5 columns, half of the next item shows at the edge.
     */
    public int measureColumnWidth(int columnCount) {
        if (mNeedLayout || mColumnWidth <= 0) {
            if (mShowCustomCount <= 0) {
                if (!mIsDefaultHeight) {
                    mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4.5f + 0.5f);
                } else {
                    if (columnCount > 4) {
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4.5f + 0.5f);
                    } else {
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4.0f + 0.5f);
                    }
                }
            } else {
                mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / mShowCustomCount + 0.5f);
            }
            mNeedLayout = false;
        }
        return mColumnWidth;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        innerSelIndex(position, true);

    }

    public void scrollToSelIndex(int posIndex) {
        int i = 0;
        if (posIndex > 0) {
            i = posIndex - 1;
        }
        // With 240 px columns, index 3 gives 3 * 240 + 2 * 0.5 = 721 px; smoothScrollTo keeps the
        // target within the scrollable range.
        int newX = (int) (posIndex * measureColumnWidth(mGridAdapter.getCount()) + (i * 0.5f));
        smoothScrollTo(newX, 0);
    }

    public void setAdapter(BaseAdapter adapter) {
        // A null or empty adapter is ignored, and the previous adapter stays attached.
        if (adapter != null && adapter.getCount() > 0) {
            int count = adapter.getCount();
            int columnWidth = measureColumnWidth(count);
            int containerHeight;
            if (!mIsDefaultHeight) {
                // The height is 9/64 of the screen width plus vertical padding; for example, 1080
                // * 9 / 64 = 151 px after integer division, before padding.
                containerHeight = DisplayUtil.getScreenWidth(getContext()) * 9 / 64 + getPaddingTop() + getPaddingBottom();
            } else {
                // getMeasuredHeight() is 0 until this view has been measured.
                containerHeight = getMeasuredHeight();
            }
            // Each item gets one column plus the grid's horizontal spacing, so 6 items of 240 px
            // with 10 px spacing make the grid 1500 px wide.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (columnWidth + mGridView.getHorizontalSpacing()) * count,
                    containerHeight);
            mGridView.setLayoutParams(lp);
            mGridView.setColumnWidth(columnWidth);
            mGridView.setNumColumns(count);
            this.mGridAdapter = adapter;
            mGridView.setAdapter(this.mGridAdapter);
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    public void setSelIndex(int value) {
        // Exceptions from the adapter refresh or the listener are caught and logged rather than
        // passed on.
        try {
            innerSelIndex(value, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new count only takes effect when setAdapter or scrollToSelIndex next measures the width;
     * a grid already laid out keeps its size.
     */
    public void setShowCustomCount(int showCount) {
        mShowCustomCount = showCount;
        mNeedLayout = true;
    }

}
