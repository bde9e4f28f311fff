/*
 * Stand-in for the DoubleTapGestureListener of Fresco's "zoomable" sample (not published): a double tap
 * zooms a ZoomableDraweeView to 2x at the tapped point, or back to 1x when it is zoomed; a single tap
 * is the view's click.
 */
package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final ZoomableDraweeView mDraweeView;

    public DoubleTapGestureListener(ZoomableDraweeView zoomableDraweeView) {
        mDraweeView = zoomableDraweeView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float target = mDraweeView.getScaleFactor() > 1f ? 1f : 2f;
        mDraweeView.zoomTo(target, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return mDraweeView.performClick();
    }
}
