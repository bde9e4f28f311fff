package com.cydedex.support.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose header grows while the content is pulled down at its top and springs back on release.
 * The header is the descendant tagged "header" and the view that grows is the one tagged "zoom"
 * (android:tag in the layout); with parallax on, the zoom view moves at half the scroll speed.
 */
public class PullZoomView extends ScrollView {

    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);

        void onHeaderScroll(int currentY, int maxY);

        void onContentScroll(int currentY, int maxY, int dy, int oy);
    }

    public interface OnPullZoomListener {
        void onPullZoom(int originHeight, int currentHeight);

        void onZoomFinish();
    }

    private boolean isParallax = true;
    private boolean isZoomEnable = true;
    private float sensitive = 1.5f;
    private int zoomTime = 500;
    private OnScrollListener scrollListener;
    private OnPullZoomListener pullZoomListener;

    private View headerView;
    private View zoomView;
    private int zoomViewOriginHeight = -1;
    private float downY = -1;
    private boolean isZooming;
    private ValueAnimator zoomAnimator;

    public PullZoomView(Context context) {
        super(context);
    }

    public PullZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsParallax(boolean parallax) {
        isParallax = parallax;
    }

    public void setIsZoomEnable(boolean zoomEnable) {
        isZoomEnable = zoomEnable;
    }

    public void setSensitive(float sensitive) {
        this.sensitive = sensitive;
    }

    public void setZoomTime(int zoomTime) {
        this.zoomTime = zoomTime;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnPullZoomListener(OnPullZoomListener listener) {
        pullZoomListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewWithTag("header");
        zoomView = findViewWithTag("zoom");
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
        int headerHeight = headerView != null ? headerView.getHeight() : 0;
        if (t <= headerHeight) {
            if (scrollListener != null) {
                scrollListener.onHeaderScroll(t, headerHeight);
            }
            if (isParallax && zoomView != null) {
                zoomView.setTranslationY(t / 2f);
            }
        } else if (scrollListener != null) {
            View content = getChildAt(0);
            int maxY = content != null ? content.getHeight() - getHeight() : 0;
            scrollListener.onContentScroll(t - headerHeight, maxY - headerHeight, t - oldt, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isZoomEnable || zoomView == null) {
            return super.onTouchEvent(ev);
        }
        if (zoomViewOriginHeight < 0) {
            zoomViewOriginHeight = zoomView.getHeight();
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() == 0) {
                    if (downY < 0) {
                        downY = ev.getY();
                    }
                    float pulled = (ev.getY() - downY) / sensitive;
                    if (pulled > 0 || isZooming) {
                        isZooming = true;
                        if (zoomAnimator != null) {
                            zoomAnimator.cancel();
                        }
                        setZoomHeight((int) (zoomViewOriginHeight + Math.max(0, pulled)));
                        if (pullZoomListener != null) {
                            pullZoomListener.onPullZoom(zoomViewOriginHeight, zoomView.getLayoutParams().height);
                        }
                        return true;
                    }
                } else {
                    downY = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (isZooming) {
                    isZooming = false;
                    restoreZoom();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setZoomHeight(int height) {
        ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
        lp.height = height;
        zoomView.setLayoutParams(lp);
    }

    private void restoreZoom() {
        final ValueAnimator animator = ValueAnimator.ofInt(zoomView.getLayoutParams().height, zoomViewOriginHeight);
        zoomAnimator = animator;
        animator.setDuration(zoomTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoomHeight((Integer) animation.getAnimatedValue());
                if ((Integer) animation.getAnimatedValue() == zoomViewOriginHeight && pullZoomListener != null) {
                    pullZoomListener.onZoomFinish();
                }
            }
        });
        animator.start();
    }
}
