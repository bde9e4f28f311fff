package com.cydedex.support.widget.dragsortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, moving the finger carries it, and
 * lifting the finger over another row drops it there; the DropListener hears (from, to) and reorders the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private boolean mDragEnabled = true;
    private int mDragFrom = INVALID_POSITION;
    private View mDraggedView;
    private float mDownY;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mDragEnabled || mDropListener == null || position < getHeaderViewsCount()
                        || position >= getCount() - getFooterViewsCount()) {
                    return false;
                }
                mDragFrom = position - getHeaderViewsCount();
                mDraggedView = view;
                view.setAlpha(0.5f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownY = ev.getY();
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDraggedView != null) {
                    mDraggedView.setTranslationY(ev.getY() - mDownY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                int from = mDragFrom;
                endDrag();
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                int count = getAdapter() == null ? 0 : getCount() - getHeaderViewsCount() - getFooterViewsCount();
                to = to == INVALID_POSITION ? (ev.getY() < 0 ? 0 : count - 1) : to - getHeaderViewsCount();
                to = Math.max(0, Math.min(count - 1, to));
                if (mDropListener != null && from != to && count > 0) {
                    mDropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    private void endDrag() {
        if (mDraggedView != null) {
            mDraggedView.setAlpha(1f);
            mDraggedView.setTranslationY(0);
        }
        mDraggedView = null;
        mDragFrom = INVALID_POSITION;
    }
}
