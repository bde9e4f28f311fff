package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cydedex.support.widget.dragsortlistview.DragSortListView;

/** A DragSortListView that is as tall as all its rows, to sit inside a ScrollView. */
public class ScrollableDragSortListView extends DragSortListView {

    public ScrollableDragSortListView(Context context) {
        super(context);
    }

    public ScrollableDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
