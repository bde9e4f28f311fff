/*
 * List for a bottom sheet that stops its parent from taking touches once the list is scrolled away
 * from its top.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    /**
     * atBottom is only true when notAtTop is, so the result equals notAtTop: true unless the first
     * item is visible and flush at 0. Null or empty views give false.
     */
    public boolean isListAtEdge(AbsListView view) {
        if (view != null && view.getChildCount() > 0) {
            boolean notAtTop = !(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
            boolean atBottom = notAtTop && view.getLastVisiblePosition() == view.getChildCount();
            if (notAtTop || atBottom) {
                return true;
            }
        }
        return false;
    }

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes every touch, so child rows never get events directly.
        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isListAtEdge(this)) {
            // Keeps ancestors from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }


}
