package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around one refreshable view (a list, a grid or a scroll view). Pulling the view down
 * past its top shows the header and, once released beyond the header's height, asks for a refresh; pulling
 * up past its bottom does the same with the footer (load more). The header and footer sit outside the
 * layout's bounds (negative padding) and come into sight by scrolling the layout.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    static final float FRICTION = 2.0f;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private final T mRefreshableView;
    private final TextView mHeaderLayout;
    private final TextView mFooterLayout;
    private final int mLoadingViewSize;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private int mState = STATE_RESET;
    private boolean mIsBeingDragged;
    private float mInitialMotionY, mLastMotionY, mLastMotionX;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingViewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mRefreshableView = createRefreshableView(context, attrs);
        mHeaderLayout = createLoadingView(context);
        mFooterLayout = createLoadingView(context);
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingViewSize));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingViewSize));
        updateUIForMode();
    }

    /** Creates the view that is pulled (the list, grid or scroll view). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first item at its top edge. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last item at its bottom edge. */
    protected abstract boolean isReadyForPullEnd();

    private TextView createLoadingView(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            updateUIForMode();
        }
    }

    public final boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Hides the header or footer again once the refresh or load that a pull started has finished. */
    public final void onRefreshComplete() {
        if (mState != STATE_RESET) {
            setState(STATE_RESET);
        }
    }

    private void updateUIForMode() {
        mHeaderLayout.setVisibility(mMode.permitsPullFromStart() ? View.VISIBLE : View.INVISIBLE);
        mFooterLayout.setVisibility(mMode.permitsPullFromEnd() ? View.VISIBLE : View.INVISIBLE);
        setPadding(getPaddingLeft(), -mLoadingViewSize, getPaddingRight(), -mLoadingViewSize);
        scrollTo(0, 0);
        mCurrentMode = mMode != Mode.PULL_FROM_END ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
    }

    private void setState(int state) {
        mState = state;
        TextView label = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
        switch (state) {
            case STATE_RESET:
                mIsBeingDragged = false;
                label.setText("");
                scrollTo(0, 0);
                break;
            case STATE_PULLING:
                label.setText(mCurrentMode == Mode.PULL_FROM_END ? "Pull up to load more" : "Pull down to refresh");
                break;
            case STATE_RELEASE_TO_REFRESH:
                label.setText("Release to refresh");
                break;
            case STATE_REFRESHING:
                label.setText("Loading...");
                scrollTo(0, mCurrentMode == Mode.PULL_FROM_END ? mLoadingViewSize : -mLoadingViewSize);
                callRefreshListener();
                break;
        }
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    private boolean isReadyForPull() {
        switch (mMode) {
            case PULL_FROM_START:
                return isReadyForPullStart();
            case PULL_FROM_END:
                return isReadyForPullEnd();
            case BOTH:
                return isReadyForPullStart() || isReadyForPullEnd();
            default:
                return false;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mMode == Mode.MANUAL_REFRESH_ONLY) {
            return false;
        }
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRefreshing()) {
                    return true;
                }
                checkStartDrag(event);
                break;
        }
        return mIsBeingDragged;
    }

    /** Starts a pull once the finger has moved past the touch slop, mostly up or down, where a pull may begin. */
    private void checkStartDrag(MotionEvent event) {
        if (!isReadyForPull()) {
            return;
        }
        final float dy = event.getY() - mLastMotionY;
        final float dx = event.getX() - mLastMotionX;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            if (dy >= 1f && mMode.permitsPullFromStart() && isReadyForPullStart()) {
                mLastMotionY = event.getY();
                mIsBeingDragged = true;
                mCurrentMode = Mode.PULL_FROM_START;
            } else if (dy <= -1f && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
                mLastMotionY = event.getY();
                mIsBeingDragged = true;
                mCurrentMode = Mode.PULL_FROM_END;
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mMode == Mode.MANUAL_REFRESH_ONLY) {
            return false;
        }
        if (isRefreshing()) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == STATE_RELEASE_TO_REFRESH) {
                        setState(STATE_REFRESHING);
                    } else {
                        setState(STATE_RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /** Scrolls the layout by the pulled distance and flips the label once the pull passes the header's height. */
    private void pullEvent() {
        final int newScrollValue;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        } else {
            newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        }
        scrollTo(0, newScrollValue);
        if (newScrollValue != 0) {
            setState(Math.abs(newScrollValue) >= mLoadingViewSize ? STATE_RELEASE_TO_REFRESH : STATE_PULLING);
        }
    }
}
