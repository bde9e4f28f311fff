package com.cydedex.ui.media.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One sticker box of a DragView. A finger drags it inside the DragView's bounds; unless its size
 * is fixed, a drag that starts in the bottom-right corner resizes it down to its minimum size.
 * While it moves, the DragView's delete target shows; a box let go over that target is removed.
 */
public class MoveLayout extends RelativeLayout {

    /** Told when a box is dropped on the delete target. */
    public interface OnDeleteListener {
        void removeMoveLayout(int identity);
    }

    private static final int CORNER = 60;

    private int identity;
    private int type;
    private int minWidth;
    private int minHeight;
    private boolean fixedSize;
    private int parentWidth;
    private int parentHeight;
    private int deleteWidth;
    private int deleteHeight;
    private View deleteView;
    private OnDeleteListener deleteListener;

    private boolean resizing;
    private float lastX;
    private float lastY;

    public MoveLayout(Context context) {
        super(context);
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getIdentity() {
        return identity;
    }

    public void setDeleteView(View deleteView) {
        this.deleteView = deleteView;
    }

    public void setOnDeleteMoveLayout(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setViewWidthHeight(int width, int height) {
        parentWidth = width;
        parentHeight = height;
    }

    public void setDeleteWidthHeight(int width, int height) {
        deleteWidth = width;
        deleteHeight = height;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps go to the children (the close button); a move is taken over by the box.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getRawX();
            lastY = ev.getRawY();
            resizing = !fixedSize && ev.getX() > getWidth() - CORNER && ev.getY() > getHeight() - CORNER;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                resizing = !fixedSize && event.getX() > getWidth() - CORNER && event.getY() > getHeight() - CORNER;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                if (resizing) {
                    params.width = clamp(getWidth() + dx, minWidth, parentWidth > 0 ? parentWidth - params.leftMargin : Integer.MAX_VALUE);
                    params.height = clamp(getHeight() + dy, minHeight, parentHeight > 0 ? parentHeight - params.topMargin : Integer.MAX_VALUE);
                } else {
                    params.leftMargin = clamp(params.leftMargin + dx, 0, parentWidth > 0 ? parentWidth - getWidth() : Integer.MAX_VALUE);
                    params.topMargin = clamp(params.topMargin + dy, 0, parentHeight > 0 ? parentHeight - getHeight() : Integer.MAX_VALUE);
                    if (deleteView != null) deleteView.setVisibility(View.VISIBLE);
                }
                setLayoutParams(params);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (deleteView != null) deleteView.setVisibility(View.INVISIBLE);
                if (!resizing && deleteView != null && deleteListener != null && overDeleteView(params)) {
                    deleteListener.removeMoveLayout(identity);
                }
                resizing = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The delete target sits in the DragView's top-right corner. */
    private boolean overDeleteView(LayoutParams params) {
        return params.leftMargin + getWidth() > parentWidth - deleteWidth && params.topMargin < deleteHeight;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}
