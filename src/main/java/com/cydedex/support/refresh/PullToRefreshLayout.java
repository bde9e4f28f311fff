/*
 * Implements pull-down-to-refresh for a device list. dispatchTouchEvent grows pullDistance while
 * the list sits at its top and moves the state between idle, release-to-refresh and refreshing.
 * onLayout places the header above the content, both offset by pullDistance. After release, a
 * Timer fires every 5 ms and posts to a Handler that shrinks pullDistance, either to zero or,
 * while refreshing, to the threshold, where the header stays pinned until finishRefresh is called.
 * The header must be child 0 and the content child 1, and setListView and setDevAdapter must be
 * called before touches and layout reach this view.
 */
package com.cydedex.support.refresh;

import alert.home.Interpolation;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.device_swipe.DeviceListView;

import app.home.DeviceListAdapter;
import app.home.SceneModeAdapter;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import listener.RefreshListener;

public class PullToRefreshLayout extends RelativeLayout implements View.OnTouchListener
{
    // 状态：0 初始，1 释放刷新，2 正在刷新，3 刷新完成
    private int state = 0;

    /**
     * Downward offset in pixels of the header bottom and content top; dragging keeps it between 0
     * and the view's measured height.
     */
    public float pullDistance = 0.0f;

    /**
     * Set on first layout to 60% of headerHeight, so a headerHeight of 100 needs 60 pixels of pull
     * to reach release-to-refresh.
     */
    private float refreshThreshold = 0.0f;

    // 记住下拉刷新头部视图的高度
    private float headerHeight;

    /**
     * Pixels taken off pullDistance on each 5 ms retraction tick; each tick recomputes it.
     */
    public float scrollStep = 8.0f;

    // 标记是否是第一次加载布局，为了确定上拉刷新头部和下部内容的边界
    private boolean initialized = false;

    /**
     * When false, dispatchTouchEvent treats the list as not at its top, so no pulling happens;
     * every release or cancel sets it back to true.
     */
    public boolean pullEnabled = true;

    /**
     * While true, moves drag the header and onLayout does its own placement instead of the
     * RelativeLayout one.
     */
    public boolean atListTop = true;

    /**
     * Previous move position, used to tell whether a move is mostly vertical.
     */
    float lastX;

    float lastY;

    // 开始下拉前的Y值，Y轴就是随手指移动而滚动的那个轴
    private float downY;

    // 平滑拖动的计时器
    private Timer timer;

    private PullTimerTask timerTask;

    private Handler handler;

    /**
     * Set when the user drags during a refresh; while set, the tick does not pin the header at the
     * threshold, so it retracts to zero.
     */
    private boolean pastThreshold = false;

    /**
     * Finger movement is divided by this before it is added to pullDistance.
     */
    private float dragRatio = 2.0f;

    private float lastDragY;

    float downX;

    float downStartY;

    // 下拉刷新头部视图
    private View headerView;

    private View iconView;

    private View textView;

    private RotateAnimation rotateAnimation;

    /**
     * Clicks on its items are switched off while the header is pulled out; it must be set before a
     * layout with atListTop true.
     */
    private DeviceListAdapter devAdapter;

    SceneModeAdapter sceneAdapter;

    private RefreshListener refreshListener;

    // 内容视图
    private View contentView;

    /**
     * Queried on every touch to test whether the list is at its top, so it must be set before the
     * first touch.
     */
    private DeviceListView listView;

    /**
     * Uses reflection on AbsListView's private fields to drop the list's pending long-press
     * callback and set its touch mode to -1, then clears the selector state, so a drag that became
     * a pull is not also taken by the list as a press; failures are only logged.
     */
    private void resetListViewTouch()
    {
        AbsListView list = contentView.findViewById(R.id.dev_list);
        try
        {
            Field[] fileds = AbsListView.class.getDeclaredFields();
            for (int i = 0; i < fileds.length; i++)
            {
                Field f = fileds[i];
                if (f.getName().equals("mPendingCheckForLongPress"))
                {
                    f.setAccessible(true);
                    list.getHandler().removeCallbacks((Runnable) f.get(list));
                }
                else
                {
                    if (f.getName().equals("mTouchMode"))
                    {
                        f.setAccessible(true);
                        f.set(list, -1);
                    }
                }
            }
            list.getSelector().setState(new int[] { 0 });
        }
        catch (Exception e)
        {
            Logger.logDebugMessage("error : " + e.toString());
        }
    }

    public PullToRefreshLayout(Context context)
    {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the view, so retraction
     * ticks change views on that thread.
     */
    private void init(Context context)
    {
        timer = new Timer();
        handler = new Handler()
        {

            // Each message is one tick: scrollStep = 5·tan(π/2·pullDistance/height) + 8, so in a
            // 1000 px view it is 8 at 0 px and 13 at 500 px.
            @Override
            public void handleMessage(Message msg)
            {
                // 回弹速度随下拉距离增大而增大
                scrollStep = (float) (Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDistance) * 5 + 8);
                // 如果松开时候移动到刷新临界值以上，刷新会一直进行，并且把ListView定死在刷新位置
                if (state == 2 && pullDistance <= refreshThreshold && !pastThreshold)
                {
                    // Holds the header at the threshold during a refresh and stops ticking until
                    // finishRefresh schedules a new task.
                    pullDistance = refreshThreshold;
                    timerTask.cancel();
                    requestLayout();
                    return;
                }

                // 将头部移动自定速度向上移动，一直移动到完全隐藏头部
                if (atListTop)
                {
                    // Only shrinks while at top; otherwise the tick just lays out again.
                    pullDistance -= scrollStep;
                }

                if (pullDistance <= 0)
                {
                    // Reaching zero ends retraction: state returns to 0 unless a refresh is
                    // running, the task stops and the icon's spin is cleared.
                    pullDistance = 0;
                    if (state != 2)
                    {
                        changeState(0);
                    }
                    timerTask.cancel();
                    iconView.clearAnimation();
                }

                requestLayout();
            }

        };
        timerTask = new PullTimerTask(handler);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation.setInterpolator(lir);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a fresh one replaces it, firing at once
     * and then every 5 ms.
     */
    private void scheduleTimer()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new PullTimerTask(handler);
        timer.schedule(timerTask, 0, 5);
    }

    /**
     * Starts retraction after delay ms (a negative delay counts as 0) and sets state 3; because
     * state is no longer 2, the tick does not pin the header, so it retracts to zero and state
     * returns to 0.
     */
    public void finishRefresh(int delay)
    {
        if (timerTask != null)
        {
            timerTask.cancel();
        }
        timerTask = new PullTimerTask(handler);
        timer.schedule(timerTask, Math.max(delay, 0), 5);
        changeState(3);
    }

    class PullTimerTask extends TimerTask
    {
        Handler handler;

        public PullTimerTask(Handler hdl)
        {
            handler = hdl;
        }

        @Override
        public void run()
        {
            // Runs on the Timer's thread, so it only posts a message and leaves view work to the
            // Handler.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    private void findHeaderViews()
    {
        iconView = headerView.findViewById(R.id.mIv);
        textView = headerView.findViewById(R.id.mTv);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // First layout only; headerHeight is the measured height of the header's first child, not
        // of the header itself.
        if (!initialized)
        {
            // 获得子View
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            contentView.setOnTouchListener(this);
            initialized = true;
            // 初始化头部图标和文字
            findHeaderViews();
            ViewGroup header = (ViewGroup) headerView;
            headerHeight = header.getChildAt(0).getMeasuredHeight();
            refreshThreshold = headerHeight * 0.6f;
        }

        if (atListTop)
        {
            float deltaPd = pullDistance / headerHeight;

            // Items stay clickable below 10% of headerHeight; with headerHeight 100, a pull of 9
            // gives 0.09 and stays clickable, while 10 disables them.
            if (deltaPd < 0.1f)
            {
                devAdapter.setClickable(true);
                if (sceneAdapter != null)
                {
                    sceneAdapter.enabled = true;
                }
            }
            else
            {
                devAdapter.setClickable(false);
                if (sceneAdapter != null)
                {
                    sceneAdapter.enabled = false;
                }
            }

            // Clamped to 1, so past a full header height the icon's rotation and scale and the
            // text offset stop changing; the ratio goes to Interpolation.lerp with each pair of
            // end values.
            deltaPd = deltaPd >= 1 ? 1 : deltaPd;
            float rotation = 0;
            float scale = 0.2f;
            iconView.setRotation(Interpolation.lerp(deltaPd, rotation, -360f));
            iconView.setScaleX(Interpolation.lerp(deltaPd, scale, 1.0f));
            iconView.setScaleY(Interpolation.lerp(deltaPd, scale, 1.0f));
            textView.setTranslationY(Interpolation.lerp(deltaPd, 0f, 60f));

            // 第一个孩子布局是下拉刷新头布局
            if (pullDistance - headerHeight > 0)
            {
                // Past headerHeight the header stops following and keeps its bottom at
                // headerHeight, while the content keeps moving down.
                headerView.layout(0, (int) headerHeight - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(),
                            (int) headerHeight);
            }
            else
            {
                headerView
                            .layout(0, (int) pullDistance - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(),
                                        (int) pullDistance);
            }

            // 第二个布局是包含listView的内容
            contentView.layout(0, (int) pullDistance, contentView.getMeasuredWidth(),
                        (int) pullDistance + contentView.getMeasuredHeight());
        }
        else
        {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (pullEnabled)
        {
            // Recomputed on every event: the list is at its top only if it has children, shows
            // position 0 first and that child's top is not above the list's top padding.
            atListTop = listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                        && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
        }
        else
        {
            atListTop = false;
        }

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                downX = ev.getX();
                downStartY = ev.getY();
                downY = ev.getY();
                lastDragY = downY;
                // Stops any retraction so a new touch catches the header where it is.
                if (timerTask != null)
                {
                    timerTask.cancel();
                }
                // A press inside the exposed header is consumed and not passed to the children.
                if (ev.getY() < pullDistance)
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Only a mostly vertical move checks the top again.
                if (Math.abs(x - lastX) < Math.abs(y - lastY))
                {
                    atListTop = listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
                    if (atListTop)
                    {
                        pullEnabled = true;
                        atListTop = true;
                    }
                }
                lastX = x;
                lastY = y;

                if (atListTop)
                {
                    // With dragRatio 2, a 40 px finger move adds 20 px.
                    float span = (ev.getY() - lastDragY) / dragRatio;
                    pullDistance += span;
                    if (pullDistance < 0)
                    {
                        pullDistance = 0;
                    }
                    if (pullDistance > getMeasuredHeight())
                    {
                        pullDistance = getMeasuredHeight();
                    }
                    if (state == 2)
                    {
                        pastThreshold = true;
                    }
                }
                // Updated even when not at top, so movement made while the list scrolled is not
                // added later; the next dragRatio is 2 at 0 px and 4 at half the height, so
                // pulling stiffens.
                lastDragY = ev.getY();
                // 根据下拉距离改变比例
                dragRatio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDistance));
                requestLayout();

                // Crossing the threshold switches between states 0 and 1; in states 2 and 3 these
                // checks do nothing.
                if (pullDistance <= refreshThreshold && state == 1)
                {
                    changeState(0);
                }
                if (pullDistance >= refreshThreshold && state == 0)
                {
                    changeState(1);
                }

                // More than 4 px of pull cancels the list's own press handling.
                if (pullDistance > 4.0f)
                {
                    resetListViewTouch();
                }

                // 头部已被拉出时消费事件，不再分发给列表
                if (pullDistance > 0.0f)
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Releasing beyond the threshold clears pastThreshold, so during a refresh the
                // tick pins the header there again.
                if (pullDistance > refreshThreshold)
                {
                    pastThreshold = false;
                }
                // A cancel never starts a refresh; state 1 falls back to 0.
                if (state == 1)
                {
                    changeState(0);
                }
                pullEnabled = true;
                atListTop = true;
                scheduleTimer();
                break;
            case MotionEvent.ACTION_UP:
                if (pullDistance > refreshThreshold)
                {
                    pastThreshold = false;
                }
                // Only a release in state 1 starts a refresh and calls the listener; the tick then
                // brings the header back to the threshold and holds it.
                if (state == 1)
                {
                    changeState(2);
                    if (refreshListener != null)
                    {
                        refreshListener.onRefresh();
                    }
                }
                pullEnabled = true;
                atListTop = true;
                scheduleTimer();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only state 2 changes anything visible: it replaces the icon's animation with an endless
     * 2-second linear spin around the icon centre; other values are just stored.
     */
    private void changeState(int state)
    {
        this.state = state;
        switch (this.state)
        {
            case 3:
                this.state = 3;
                break;
            case 2:
                iconView.clearAnimation();
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator lir = new LinearInterpolator();
                rotate.setInterpolator(lir);
                rotate.setDuration(2000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setFillAfter(true);
                iconView.setAnimation(rotate);
                break;
        }
    }

    public void setScenceAdapter(SceneModeAdapter scence_adapter)
    {
        this.sceneAdapter = scence_adapter;
    }

    public void setDevAdapter(DeviceListAdapter dev_apdater)
    {
        this.devAdapter = dev_apdater;
    }

    public void setOnRefreshListener(RefreshListener listener)
    {
        refreshListener = listener;
    }

    public void setListView(DeviceListView listView)
    {
        this.listView = listView;
    }

}
