/*
 * Shows a grid inside a HorizontalScrollView, sized by setSize in one of two ways: a single
 * scrolling row of columnSize columns, or a fixed two-column grid as wide as the screen that
 * ignores drag scrolling. Column width comes from XML or setColumnWidth; otherwise it is computed
 * once from the view width, the grid's padding, the spacing and the show count, then cached. Taps
 * and setSelIndex go through innerSelIndex, which refreshes the adapter and notifies the listener,
 * or calls dismiss when the current item is chosen again. Apply XML attributes and setters before
 * setSize, because setSize reads the cached width and spacing.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.AppResources;

import app.util2.DisplayUtil;

public class HorizontalScrollGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {

    public interface OnSelectListener {

        /**
         * fromUser is true for grid taps and false for setSelIndex.
         */
        void onSelected(int value, boolean fromUser);

        /**
         * Called when the position that is already selected is chosen again.
         */
        void dismiss();
    }

    protected GridView mGridList;


    // 显示宫格数量
    protected int mShowCount;
    // 一格宫格的宽度
    protected int mColumnWidth;
    // 宫格之间的水平间距
    protected int mHorizontalSpacing;

    // 当前选择的宫格下标
    protected int mSelIndex;
    protected OnSelectListener mListener;

    // 是否是单行的宫格列表
    protected boolean mIsSingleRow;

    public HorizontalScrollGridView(Context context) {
        this(context, null);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mGridList = null;
        this.mShowCount = 2;
        // 默认一格宫格的宽度为（屏幕宽度 - 左右内边距 - 宫格之间的水平间距）/ 宫格数
        this.mColumnWidth = -1;
        // The default spacing comes from a dimension resource; it is used both between columns and
        // in width calculations.
        this.mHorizontalSpacing = getResources().getDimensionPixelOffset(AppResources.dimen.x1);
        this.mSelIndex = -1;
        this.mIsSingleRow = true;

        setHorizontalScrollBarEnabled(false);

        View view = LayoutInflater.from(context).inflate(AppResources.layout.scroll_grid_view, null);
        mGridList = view.findViewById(AppResources.id.gv_list);
        mGridList.setOnItemClickListener(this);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.styleable.cydedex);
            try {
                // Each default is the current field value, so an absent attribute changes nothing;
                // the setters also ignore out-of-range values such as the -1 width default.
                int iShowCount = a.getInteger(AppResources.styleable.cydedex_grid_scroll_showCount, this.mShowCount);
                int iColumnWidth = a.getDimensionPixelOffset(AppResources.styleable.cydedex_grid_scroll_ColumnWidth, this.mColumnWidth);
                int iHorizontalSpacing = a.getDimensionPixelOffset(AppResources.styleable.cydedex_grid_scroll_HorizontalSpacing, this.mHorizontalSpacing);

                setShowCount(iShowCount);
                setColumnWidth(iColumnWidth);
                setHorizontalSpacing(iHorizontalSpacing);
            } finally {
                a.recycle();
            }
        }
        // The wrap-content width lets the grid grow wider than this view, which is what allows it
        // to scroll.
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 内置设置选择的索引
     *
     * @param value
     */
    protected void innerSelIndex(int value, boolean fromUser) {
        // Choosing the current index again calls dismiss instead of onSelected; this also happens
        // for setSelIndex(-1) before anything has been selected.
        if (mSelIndex == value) {
            if (mListener != null) {
                mListener.dismiss();
            }
        } else if (value >= 0 && mSelIndex != value) {
            mSelIndex = value;
            if (mGridList != null) {
                // setAdapter only accepts a BaseAdapter, so this cast matches what was set.
                BaseAdapter adapter = (BaseAdapter) mGridList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (this.mListener != null) {
                this.mListener.onSelected(this.mSelIndex, fromUser);
            }
        }
    }

    /**
     * 测量控件最大宽度
     */
    private int measureViewWidth() {
        // getWidth() is 0 before the first layout, so the display width is used instead.
        int maxWidth = getWidth();
        if (maxWidth <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            maxWidth = dm.widthPixels;
        }

        return maxWidth;
    }

    /**
     * 测量一个宫格的宽度
     */
    protected int measureColumnWidth() {
        // Any width from XML, setColumnWidth or an earlier computation is returned unchanged;
        // later changes to the show count or spacing do not recompute it.
        if (this.mColumnWidth != -1) {
            return this.mColumnWidth;
        }
        //获取父容器左内边距
        int paddingLeft = this.mGridList.getPaddingLeft();
        //获取父容器右内边距
        int paddingRight = this.mGridList.getPaddingRight();
        //获取前两个宫格之间的间距
        int start = this.mHorizontalSpacing;
        //获取水平方向宫格之间的间距
        this.mGridList.getHorizontalSpacing();

        int viewWidth = measureViewWidth();
        viewWidth -= paddingLeft + paddingRight;

        // Spacing counts only the gaps between columns. A 1080 px view with 20 px padding on each
        // side, 10 px spacing and a show count of 2 gives (1040 - 10 * 1) / 2 = 515 px.
        mColumnWidth = (viewWidth - (start * (mShowCount - 1))) / mShowCount;

        return this.mColumnWidth;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        innerSelIndex(position, true);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In the two-column layout every touch reaching this view is consumed without calling the
        // scroll view, so dragging does not scroll it.
        if (!mIsSingleRow) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 滚动到选择的项
     *
     * @param posIndex
     */
    public void scrollToSelIndex(int posIndex) {

        int i = 0;
        if (posIndex > 0) {
            i = posIndex - 1;
        }
        // With 515 px columns and 10 px spacing, index 3 scrolls to 3 * 515 + 2 * 10 = 1565 px,
        // and index 0 scrolls to 0.
        int newX = posIndex * measureColumnWidth() + i * mHorizontalSpacing;
        smoothScrollTo(newX, 0);
    }

    public void setAdapter(BaseAdapter adapter) {
        // This only attaches the adapter; the column count and widths come from setSize.
        mGridList.setAdapter(adapter);
    }

    public void setColumnWidth(int value) {
        // Values below 1 are ignored; a width set here replaces automatic measuring.
        if (1 <= value && this.mColumnWidth != value) {
            this.mColumnWidth = value;
        }
    }

    public void setHorizontalSpacing(int value) {
        if (1 <= value && this.mHorizontalSpacing != value) {
            this.mHorizontalSpacing = value;
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.mListener = listener;
    }

    public void setSelIndex(int value) {
        try {
            innerSelIndex(value, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置选择的索引
     *
     * @param position
     */
    public void setSelectedIndexWithResId(int position, int resId, int selectSize) {
        // GridView children are its currently attached item views, so i and position count from
        // the first attached item rather than from adapter position 0. In each child only the view
        // with resId is toggled.
        for (int i = 0; i < selectSize; i++) {
            View view = this.mGridList.getChildAt(i);
            if (view != null) {
                View select = view.findViewById(resId);
                if (select != null) {
                    if (i == position) {
                        select.setSelected(true);
                    } else {
                        select.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * 设置显示的宫格数量
     *
     * @param value
     */
    public void setShowCount(int value) {
        // Accepts 1 to 255; any other value leaves the count unchanged.
        if (1 <= value && value <= 255 && this.mShowCount != value) {
            this.mShowCount = value;
        }
    }

    /**
     * 设置显示的宫格数量
     *
     * @param columnSize 宫格列数量
     */
    public void setSize(int columnSize) {
        setSize(columnSize, true);
    }

    /**
     * 设置显示的宫格数量
     *
     * @param columnSize          宫格列数量
     * @param isSupportScrollHor 是否支持水平滚动
     */
    public void setSize(int columnSize, boolean isSupportScrollHor) {
        // Zero or negative sizes return before anything changes, including mIsSingleRow.
        if (0 >= columnSize) {
            return;
        }
        this.mIsSingleRow = isSupportScrollHor;
        if (isSupportScrollHor) {
            // 支持水平滚动的宫格调用
            int columnWidth = measureColumnWidth();
            int horizontalSpacing = this.mHorizontalSpacing;

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
            // The width covers columnSize columns and only the gaps between them; for example,
            // (515 + 10) * 5 - 10 = 2615 px for five columns.
            lp.width = (columnWidth + horizontalSpacing) * columnSize - horizontalSpacing;

            mGridList.setLayoutParams(lp);
            mGridList.setColumnWidth(columnWidth);
            mGridList.setHorizontalSpacing(this.mHorizontalSpacing);
            mGridList.setNumColumns(columnSize);

        } else {
            // 不支持水平滚动的宫格调用
            int columnWidth = measureColumnWidth();
            // The grid fills the screen width and always uses two columns whatever columnSize is;
            // the measured column width still sets each column's width.
            int screenWidth = DisplayUtil.getScreenWidth(getContext());

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
            lp.width = screenWidth;

            mGridList.setLayoutParams(lp);
            mGridList.setColumnWidth(columnWidth);
            mGridList.setHorizontalSpacing(this.mHorizontalSpacing);
            // 不支持水平滚动代表两列
            mGridList.setNumColumns(2);
        }
    }

}
