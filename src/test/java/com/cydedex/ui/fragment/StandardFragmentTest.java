package com.cydedex.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.navigation.EventBusHelper;
import app.navigation.EventMessage;

/**
 * Pages hosted by the "extra_fragment" activities: the page starts with its arguments, stacks a page
 * for a result and gets that result back when the stacked page finishes; events reach the pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandardFragmentTest {

    public static class ListPage extends StandardFragment {
        final List<String> calls = new ArrayList<>();
        int requestCode, resultCode;
        Intent data;

        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
            calls.add("create");
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected void initView(View root, Bundle savedInstanceState) {
            calls.add("view:" + devIdFromArguments());
        }

        @Override
        protected void initFragment(Bundle savedInstanceState) {
            calls.add("fragment");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public static class EditPage extends StandardFragment {
        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
            return new FrameLayout(inflater.getContext());
        }
    }

    /** A page of the other hook names: arguments before the view, data after it. */
    public static class HookPage extends BaseFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container) {
            calls.add("view");
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected void initArguments(Bundle savedInstanceState) {
            calls.add("args:" + stringFromArguments("k"));
        }

        @Override
        protected void initViews() {
            calls.add("views");
        }

        @Override
        protected void initData(Bundle savedInstanceState) {
            calls.add("data");
        }

        @Override
        protected boolean handlesEvents() {
            return true;
        }

        @Override
        protected void onDeviceUpdated(EventMessage event) {
            calls.add("event:" + event.what);
        }
    }

    private static <T extends Activity> T open(Class<T> host, Class<? extends Fragment> page, Intent extras) {
        Intent intent = extras.putExtra("extra_fragment", page);
        ActivityController<T> controller = Robolectric.buildActivity(host, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment top(StandardActivity host) {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void pageStartsWithArgumentsAndGetsTheStackedPagesResult() {
        StandardActivity host = open(StandardActivity2.class, ListPage.class,
                new Intent().putExtra("extra_physical_id", "cam-7"));
        ListPage list = (ListPage) top(host);
        assertEquals("[create, view:cam-7, fragment]", list.calls.toString());

        list.startFragmentForResult(EditPage.class, null, 7);
        shadowOf(Looper.getMainLooper()).idle();
        EditPage edit = (EditPage) top(host);
        assertSame(list, edit.getRequestFragment());
        assertEquals(2, host.getSupportFragmentManager().getBackStackEntryCount());

        Intent result = new Intent().putExtra("name", "new");
        edit.setResult(Activity.RESULT_OK, result);
        edit.finishFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.requestCode);
        assertEquals(Activity.RESULT_OK, list.resultCode);
        assertSame(result, list.data);
        assertEquals(1, host.getSupportFragmentManager().getBackStackEntryCount());

        // The result is handed over once; finishing the bottom page closes the host.
        list.requestCode = 0;
        edit.setRequestFragmentResult();
        list.finishFragment();
        assertEquals(0, list.requestCode);
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageFinishedWithoutResultHandsNothingBack() {
        StandardActivity host = open(StandardActivity.class, ListPage.class, new Intent());
        ListPage list = (ListPage) top(host);
        list.startFragment(EditPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditPage) top(host)).finishFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.requestCode);
        assertNull(list.data);
    }

    @Test
    public void hooksRunInOrderAndEventsReachEveryPage() {
        StandardActivity host = open(StandardActivity.class, HookPage.class, new Intent().putExtra("k", "v"));
        HookPage hooks = (HookPage) top(host);
        assertEquals("[args:v, view, views, data]", hooks.calls.toString());

        host.getSupportFragmentManager().beginTransaction().hide(hooks).commitNow();
        EventBusHelper.post(new EventMessage(401, "ch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("event:401", hooks.calls.get(hooks.calls.size() - 1));
    }
}
