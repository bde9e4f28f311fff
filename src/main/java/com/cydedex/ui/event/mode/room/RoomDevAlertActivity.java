/*
 * Hosts a tabbed pager of alert lists for one room, taking the room id and an alert type from the
 * launching intent. The type picks the tab set: the answer flag gets a single tab and a hidden tab
 * strip, and any other type gets the default four tabs and starts on the matching page. Each tab's
 * TabInfo from ALL_TABS decides which fragment it gets and the filter flag that fragment loads.
 * Edit mode is held here and pushed to every page. Only the visible page reports selection counts
 * and emptiness back, which drive the delete button and the edit menu item.
 */
package com.cydedex.ui.event.mode.room;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.RoomItem;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.manager.RoomMgr;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomDevAlertActivity extends BaseSwipeSaveCancelActivity implements View.OnClickListener {

    public static final String EXTRA_ALERT_TYPE = "alert_type";
    public static final String EXTRA_DEVICE_ITEM = "device_item";
    public static final String EXTRA_ROOM_ID = "extra_room_id";
    public static final int ALERT_FLAG_ALL = 0;
    /** only get the alert of smoke */
    public static final int ALERT_FLAG_SMOKE = 0x80000000;
    public static final int ALERT_FLAG_DOORLAMP = 0x80000001;
    /** only get the alert of human detected */
    public static final int ALERT_FLAG_MOTION = 0x00010001;
    public static final int ALERT_FLAG_DOOR = 0x00003000;
    /** only get the alert of answered and remissible */
    public static final int ALERT_FLAG_ANSWER = 0x00000C80;

    /**
     * Tab id order here fixes page indexes, so setCurrentPosition's hard-coded positions (motion
     * 1, door 2, smoke 3) depend on it.
     */
    static final int[] DEFAULT_TABS = {
        R.id.alert_tab_all,
        R.id.alert_tab_motion,
        R.id.alert_tab_door,
        R.id.alert_tab_smoke
    };

    static final int[] DOORBELL_TABS = {
        R.id.alert_tab_all,
        R.id.alert_tab_answer,
        R.id.alert_tab_motion
    };

    static final int[] DOORDLAMP_TABS = {
        R.id.alert_tab_doorlamp
    };

    static final int[] RINGALERT_TABS = {
        R.id.alert_tab_answer
    };

    /**
     * Maps every tab id to its title, filter flag and empty-list text; createTabAndPager only
     * looks up ids from the chosen tab array.
     */
    static final SparseArray<TabInfo> ALL_TABS = new SparseArray<>();
    static {
        ALL_TABS.put(R.id.alert_tab_all, new TabInfo(R.string.txt_alert_type_all, ALERT_FLAG_ALL, R.string.txt_no_content));
        ALL_TABS.put(R.id.alert_tab_motion, new TabInfo(R.string.txt_alert_type_motion, ALERT_FLAG_MOTION, R.string.txt_no_content));
        ALL_TABS.put(R.id.alert_tab_answer, new TabInfo(R.string.txt_alert_type_answer, ALERT_FLAG_ANSWER, R.string.txt_no_content));
        ALL_TABS.put(R.id.alert_tab_door, new TabInfo(R.string.txt_alert_type_door, ALERT_FLAG_DOOR, R.string.txt_lack_window_sensor));
        ALL_TABS.put(R.id.alert_tab_smoke, new TabInfo(R.string.txt_alert_type_smoke, ALERT_FLAG_SMOKE, R.string.txt_lack_smoke_sensor));
        ALL_TABS.put(R.id.alert_tab_doorlamp, new TabInfo(R.string.txt_alert_type_all, ALERT_FLAG_DOORLAMP, R.string.txt_lack_simple_door_bell));
    }

    static class TabInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public final int Name;
        public final int Flag;
        public final int noContentDesc;

        public TabInfo(int name, int flag, int noConDesc) {
            Name = name;
            Flag = flag;
            noContentDesc = noConDesc;
        }

        /**
         * Falls back to returning this same instance if the copy throws, so callers may get a
         * shared object rather than a new one.
         */
        @Override
        protected TabInfo clone() {
            TabInfo info;
            try {
                info = (TabInfo) super.clone();
            } catch (Exception e) {
                info = this;
            }
            return info;
        }
    }
    /**
     * One entry per pager page, in page order; the pager adapter, the edit-mode loop and the
     * current-page lookups all index into it by page position.
     */
    final List<TabItem> mTabItems = new ArrayList<>();
    static class TabItem {
        /**
         * Not final because the pager adapter swaps in the instance the FragmentManager actually
         * attaches.
         */
        public RoomDevAlertFragment mFragment;
        public final TabInfo mInfo;

        public TabItem(TabInfo info) {
            mInfo = info;
        }
    }

    private PagerSlidingTabStrip tabs;
    private ViewPager mViewPager;
    private DeleteNumView mBtnDelete;

    /**
     * Starts true so the setEditMode(false) call during init passes the equality guard, which
     * hides the delete button and exits action mode on first show.
     */
    private boolean mEditMode = true;
    /**
     * Hides the edit menu item until the visible page reports it has alerts.
     */
    private boolean pageDataEmpty = true;
    private  int mType = 0;
    private int mCurrentPostion = 0;
    private int mRoomId = -1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // -1 means no room id; the fragments then skip loading, and the RoomMgr lookup receives
        // -1.
        mRoomId = getIntent().getIntExtra(RoomDevAlertActivity.EXTRA_ROOM_ID, -1);
        mType = getIntent().getIntExtra(EXTRA_ALERT_TYPE, -1);
        setContentView(R.layout.activity_device_alerts);
        initActionBar();
        initViews();
        createTabAndPager();
        setEditMode(false);
        // For the answer type there is only one tab, so there is no page to choose and the strip
        // is hidden instead.
        if (mType != ALERT_FLAG_ANSWER)
            setCurrentPosition();
        else
            tabs.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        mTabItems.clear();
        super.onDestroy();
    }

    private void initActionBar() {
        // The title arrives through an asynchronous callback, so the screen may briefly show no
        // room name.
        RoomMgr.getCurrInstance().getRoomById(mRoomId, new RoomMgr.OnGetRoomListner() {
            @Override
            public void onResult(RoomItem item) {
                RoomDevAlertActivity.this.setTitle(item.getName());
            }
        });
        setRightItemText(R.string.txt_alert_btn_select);
    }

    private void initViews() {
        tabs = findViewById(R.id.tabs);

        mViewPager = findViewById(R.id.view_pager);

        mBtnDelete = findViewById(R.id.btn_delete);
        mBtnDelete.setDeleNum(0);
        mBtnDelete.setOnClickListener(this);
    }

    private void createTabAndPager() {
        // Any type other than the answer flag, including -1 when the extra is missing, gets the
        // default tabs.
        final int[] IDS = (mType == ALERT_FLAG_ANSWER) ? RINGALERT_TABS : DEFAULT_TABS;
        for (int id : IDS) {
            TabInfo tab = ALL_TABS.get(id);
            TabItem item = new TabItem(tab);
            // Smoke and door-lamp tabs get the empty-placeholder fragment with type 0 in place of
            // their flag; every other tab loads alerts filtered by its own flag.
            if (id == R.id.alert_tab_smoke || id == R.id.alert_tab_doorlamp) {
                item.mFragment = RoomEmptyAlertFragment.getInstance(mRoomId, 0, tab.noContentDesc);
            } else {
                item.mFragment = RoomDevAlertFragment.getInstance(mRoomId, tab.Flag, tab.noContentDesc);
            }
            mTabItems.add(item);
        }
        // The adapter must be set only after mTabItems is filled, because getCount reads the list
        // size.
        mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(mViewPager);
    }

    private void setCurrentPosition() {
        // Example: mType equal to ALERT_FLAG_DOOR gives position 2, which is alert_tab_door in
        // DEFAULT_TABS; unknown types fall back to the All tab.
        switch (mType) {
        case ALERT_FLAG_DOOR:
            mCurrentPostion = 2;
            break;
        case ALERT_FLAG_MOTION:
            mCurrentPostion = 1;
            break;
        case (ALERT_FLAG_SMOKE):
            mCurrentPostion = 3;
            break;
        default:
            mCurrentPostion = 0;
            break;
        }
        mViewPager.setCurrentItem(mCurrentPostion);
    }
    
    /**
     * Repeated calls with the current state return early, so action mode is not started or exited
     * twice.
     */
    public void setEditMode(boolean edit) {
        if (mEditMode == edit)
            return;

        if (edit) {
            startActionMode();
        } else {
            exitActionMode();
        }
        // The edit state is applied to the delete button and to every page, not just the visible
        // one, so swiping between pages keeps the same mode.
        mBtnDelete.setVisibility(edit ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mTabItems.size(); i++) {
            mTabItems.get(i).mFragment.setEditMode(edit);
        }

        this.mEditMode = edit;
        // Invalidating the menu reruns onPrepareOptionsMenu, which hides the edit item while
        // editing.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete) {
            DlgHelper.show(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the dialog's positive (delete) button removes alerts; cancel does
                    // nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAlerts();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    private void deleteAlerts() {
        // Deletes only the selection on the visible page; the page reports the new counts back
        // through mDataChangedListener once the delete result arrives.
        RoomDevAlertFragment page = mTabItems.get(mViewPager.getCurrentItem()).mFragment;
        page.delSelectAlerts();
    }

    @Override
    protected void onClickLeftItem() {
        setEditMode(false);
    }

    @Override
    protected void onClickRightItem() {
        // The current page's switchSelected is called and the delete button then shows that page's
        // selection count.
        RoomDevAlertFragment page = mTabItems.get(mViewPager.getCurrentItem()).mFragment;
        page.switchSelected();
        mBtnDelete.setDeleNum(page.getSelected().size());
    }

    /**
     * Only the page at index keeps a data listener, so callbacks from off-screen pages cannot
     * overwrite the button count or the empty flag. In edit mode it refreshes the delete count;
     * otherwise it recomputes pageDataEmpty from the page's list and refreshes the menu.
     */
    protected void selectTabView(int index) {
        if (index < 0 || index >= mTabItems.size())
            return;

        for (int i = 0; i < mTabItems.size(); i++) {
            final TabItem tabItem = mTabItems.get(i);
            RoomDevAlertFragment page = tabItem.mFragment;
            if (i == index) {
                page.setDataChangedListener(mDataChangedListener);
                if (mEditMode) {
                    mBtnDelete.setDeleNum(page.getSelected().size());
                } else {
                    pageDataEmpty = Utils.isEmpty(page.getList());
                    supportInvalidateOptionsMenu();
                }
            } else {
                page.setDataChangedListener(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is matched again in onPrepareOptionsMenu and onOptionsItemSelected, so all
        // three must use the same id.
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.edit));
        menuItem.setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemEdit = menu.findItem(1);
        // Example: a page with no alerts sets pageDataEmpty true, so the edit item stays hidden
        // even outside edit mode.
        if (pageDataEmpty || mEditMode) {
            itemEdit.setVisible(false);
        } else {
            itemEdit.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            setEditMode(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTabItems.get(position).mInfo.Name);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabItems.get(position).mFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return a previously attached fragment instead of the one
            // from getItem, so the list is updated to keep later calls on the live instance.
            RoomDevAlertFragment fragment = (RoomDevAlertFragment) super.instantiateItem(container, position);
            mTabItems.get(position).mFragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabItems.size();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            selectTabView(mViewPager.getCurrentItem());
        }
    }
    /**
     * Shared by whichever page selectTabView last made current.
     */
    final RoomDevAlertFragment.OnDataChangedListener mDataChangedListener = new RoomDevAlertFragment.OnDataChangedListener() {
        @Override
        public void onSelChanged(int selectCount) {
            mBtnDelete.setDeleNum(selectCount);
        }

        @Override
        public void onDataChanged(boolean empty) {
            pageDataEmpty = empty;
            supportInvalidateOptionsMenu();
        }
    };
}
