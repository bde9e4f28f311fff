package com.cydedex.support.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.support.widget.contactlist.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The contact list screen's layout inflates, and its list refreshes when pulled down and loads more when pulled up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        float step = (toY - fromY) / 10f;
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + step * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_phone_select, null);
        assertTrue(root.findViewById(R.id.sidebar_contact_list) instanceof SideBar);
        PullToRefreshListView list = root.findViewById(R.id.listview_contact);
        assertNotNull(list);
        final List<String> calls = new ArrayList<>();
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        drag(list, 100, 400);
        assertEquals(1, calls.size());
        assertEquals("down", calls.get(0));
        assertTrue(list.isRefreshing());
        // While refreshing, another pull asks for nothing more.
        drag(list, 100, 400);
        assertEquals(1, calls.size());

        list.onRefreshComplete();
        assertFalse(list.isRefreshing());
        assertEquals(0, list.getScrollY());

        drag(list, 400, 100);
        assertEquals("up", calls.get(calls.size() - 1));
        list.onRefreshComplete();

        // A short pull is not enough, and a disabled list never asks.
        calls.clear();
        drag(list, 100, 130);
        list.setMode(PullToRefreshBase.Mode.DISABLED);
        drag(list, 100, 400);
        assertTrue(calls.isEmpty());
    }
}
