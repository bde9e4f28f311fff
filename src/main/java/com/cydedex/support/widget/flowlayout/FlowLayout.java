package com.cydedex.support.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, starting a new row when one does not fit. After
 * relayoutToCompress, each row is filled with the first children that still fit in it, so short tags
 * fill the gaps that long ones leave (the children keep their indexes; only their places change).
 */
public class FlowLayout extends ViewGroup {

    private boolean mCompress;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void relayoutToCompress() {
        mCompress = true;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private static int outerWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int outerHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /** The children of each row, in the order they are placed. */
    private List<List<View>> rows(int maxWidth) {
        List<View> remaining = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                remaining.add(getChildAt(i));
            }
        }
        List<List<View>> rows = new ArrayList<>();
        while (!remaining.isEmpty()) {
            List<View> row = new ArrayList<>();
            int used = 0;
            for (int i = 0; i < remaining.size(); ) {
                View child = remaining.get(i);
                int w = outerWidth(child);
                if (row.isEmpty() || used + w <= maxWidth) {
                    row.add(child);
                    used += w;
                    remaining.remove(i);
                } else if (mCompress) {
                    i++;
                } else {
                    break;
                }
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        }
        measureChildrenWithMargins(widthMeasureSpec, heightMeasureSpec);
        int height = 0, width = 0;
        for (List<View> row : rows(maxWidth)) {
            int rowHeight = 0, rowWidth = 0;
            for (View child : row) {
                rowHeight = Math.max(rowHeight, outerHeight(child));
                rowWidth += outerWidth(child);
            }
            height += rowHeight;
            width = Math.max(width, rowWidth);
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private void measureChildrenWithMargins(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (List<View> row : rows(maxWidth)) {
            int left = getPaddingLeft();
            int rowHeight = 0;
            for (View child : row) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int cl = left + lp.leftMargin, ct = top + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
                left += outerWidth(child);
                rowHeight = Math.max(rowHeight, outerHeight(child));
            }
            top += rowHeight;
        }
    }
}
