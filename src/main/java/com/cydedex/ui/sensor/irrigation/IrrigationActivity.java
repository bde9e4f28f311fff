/*
 * Hosts the irrigation screens for one device and access item. Four fragments (watering, schedule
 * list, schedule calendar and history) are built once and switched by hiding and showing them,
 * driven by three tabs and the options menu. currentType records which screen is showing, and
 * onPrepareOptionsMenu reads it to choose the menu actions, so screen changes go through
 * setTitleForType, which also invalidates the menu. The schedule tab reopens whichever of list or
 * calendar was chosen last, held in the static lastListType. Settings open in StandardActivity,
 * and the history action is posted as a MessageCenter event.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.Message2;
import com.cydedex.library.event.MessageCenter;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.BaseFragmentActivity;

/**
 * 农场灌溉(ACT)
 * Description 主界面
 */
public class IrrigationActivity extends BaseFragmentActivity implements View.OnClickListener  {

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private RadioItemView waterRadio;
    private RadioItemView scheduleRadio;
    private RadioItemView historyRadio;

    /**
     * Indexed by fragment type: 0 watering, 1 schedule list, 2 calendar, 3 history. This numbering
     * differs from the tab indexes used by updateRadioSelection, where 2 is history.
     */
    private Fragment[] fragments;
    /**
     * Stays -1 until the first showFragment call, which means there is nothing to hide yet.
     */
    private int currentFragmentIndex = -1;

    private int extraType = 0;
    /**
     * Fragment type whose menu actions onPrepareOptionsMenu shows; normally set through
     * setTitleForType.
     */
    private int currentType = 0;

    /**
     * Static, so the list or calendar choice (1 or 2) carries over to later instances of this
     * activity in the same process; it starts as the list.
     */
    private static int lastListType = 1;// 处理公历和列表的切换问题

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        super.initViewsAndEvents(savedInstanceState);

        setContentView(R.layout.fragment_irrigation);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        // extraType serves at once as fragment index, tab index and title type; for 0 and 1 all
        // three agree, and values outside 0..3 make showFragment throw on the array access.
        extraType = getIntFromExtra("extra_type", 0);

        waterRadio = findViewById(R.id.riv_water);
        scheduleRadio = findViewById(R.id.riv_schedule);
        historyRadio = findViewById(R.id.riv_history);

        // All four fragments are created up front. showFragment adds each one on first use and
        // afterwards only hides and shows it, so a fragment keeps its state while hidden.
        fragments = new Fragment[]{
                WaterFragment.newInstance(deviceItem, accessItem),
                ScheduleListFragment.newInstance(deviceItem, accessItem),
                CalendarFragment.newInstance(deviceItem, accessItem),
                HistoryFragment.newInstance(deviceItem, accessItem)
        };

        showFragment(extraType);

        getSupportActionBar().setTitle(R.string.title_irrigation_water);

        waterRadio.setOnClickListener(this);
        scheduleRadio.setOnClickListener(this);
        historyRadio.setOnClickListener(this);

        updateRadioSelection(extraType);

        setTitleForType(extraType);
    }

    /**
     * 更新选择状态
     *
     * @param type 选择的id
     */
    private void updateRadioSelection(int type) {

        waterRadio.setSelected(false);
        scheduleRadio.setSelected(false);
        historyRadio.setSelected(false);

        // Tab indexes are 0 water, 1 schedule (covering both the list and calendar fragments) and
        // 2 history; any other value leaves all three tabs unselected.
        switch (type) {

            case 2:

                historyRadio.setSelected(true);
                break;

            case 1:

                scheduleRadio.setSelected(true);
                break;

            case 0:

                waterRadio.setSelected(true);
                break;
        }
    }

    /**
     * 设置标题并刷新菜单
     *
     * @param type 类型
     */
    public void setTitleForType(int type) {

        // Stored before the menu is invalidated, so the following onPrepareOptionsMenu shows the
        // actions for this type.
        currentType = type;

        switch (type)
        {
            case 3:
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                break;

            case 1:
            case 2:
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                break;

            case 0:
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                break;
        }

        //重新调用onPrepareOptionsMenu
        supportInvalidateOptionsMenu();
    }

    /**
     * 显示Fragment
     *
     * @param type 类型
     */
    public void showFragment(int type) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The visible fragment is hidden in the same transaction that shows the new one, so only
        // one is visible after commit; if type equals the current index, the fragment is hidden
        // and shown again within one transaction.
        if (currentFragmentIndex != -1) {

            transaction.hide(fragments[currentFragmentIndex]);
        }

        Fragment fragment = fragments[type];

        // The isAdded check keeps the same instance from being added twice, which FragmentManager
        // rejects with an exception.
        if (!fragment.isAdded()) {
            transaction.add(R.id.main_activity_content, fragment).commit();
        } else {
            transaction.show(fragment).commit();
        }

        currentFragmentIndex = type;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // 浇水
            case R.id.riv_water:

                updateRadioSelection(0);
                showFragment(0);
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                setTitleForType(0);
                break;

            // 计划
            case R.id.riv_schedule:

                // A tap on the schedule tab while it is already selected is ignored, which skips a
                // redundant transaction and menu refresh.
                if (scheduleRadio.isSelected()) {
                    return;
                }

                updateRadioSelection(1);

                // For example, after the calendar menu action lastListType is 2, so moving to the
                // history tab and back to schedule shows the calendar rather than the list.
                showFragment(lastListType);// 处理公历和列表的来回切换

                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                setTitleForType(lastListType);
                break;

            // 历史
            case R.id.riv_history:

                updateRadioSelection(2);
                // History is tab index 2 but fragment index 3.
                showFragment(3);
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                setTitleForType(3);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_irrigation_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // 显示日历
            case R.id.option_cal:

                // The calendar replaces the list inside the schedule tab, and the tab selection
                // stays as it is; lastListType remembers the choice for the next schedule tap.
                currentType = 2;
                lastListType = 2;

                setTitleForType(lastListType);
                showFragment(currentType);
                return true;

            // 设置
            case R.id.option_setting:

                // currentType becomes 0 without a menu refresh, so the menu changes only when
                // something next invalidates it.
                currentType = 0;// 类型

                Intent intent = new Intent(mContext, StandardActivity.class);
                // StandardActivity receives the fragment class to host, plus the device and access
                // item under these keys.
                intent.putExtra("extra_fragment", IrrigationSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("access_item", accessItem);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;

            // 历史
            case R.id.option_history:

                currentType = 3;
                // Only an event is posted and no fragment is switched here; whatever is registered
                // with MessageCenter for code 28 handles it.
                MessageCenter.post(new Message2(28));
                return true;

            // 显示列表
            case R.id.option_list:

                currentType = 1;
                lastListType = 1;

                setTitleForType(lastListType);
                showFragment(currentType);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // findItem returns null for ids that menu_irrigation_group lacks, so all five ids must
        // exist there or the setVisible calls below throw.
        MenuItem setting = menu.findItem(R.id.option_setting);
        MenuItem list = menu.findItem(R.id.option_list);
        MenuItem cal = menu.findItem(R.id.option_cal);
        MenuItem history = menu.findItem(R.id.option_history);
        MenuItem statist = menu.findItem(R.id.option_statis);

        // Each type shows one action: 0 settings, 1 calendar (offered while the list shows), 2
        // list, 3 history; statistics stays hidden. Any other value keeps the previous visibility.
        switch (currentType) {

            case 0:

                setting.setVisible(true);
                cal.setVisible(false);
                list.setVisible(false);
                history.setVisible(false);
                statist.setVisible(false);
                break;

            case 2:

                setting.setVisible(false);
                cal.setVisible(false);
                list.setVisible(true);
                history.setVisible(false);
                statist.setVisible(false);
                break;

            case 1:

                setting.setVisible(false);
                cal.setVisible(true);
                list.setVisible(false);
                history.setVisible(false);
                statist.setVisible(false);
                break;

            case 3:

                setting.setVisible(false);
                cal.setVisible(false);
                list.setVisible(false);
                history.setVisible(true);
                statist.setVisible(false);
                break;

            default:
                break;

        }


        return super.onPrepareOptionsMenu(menu);
    }
}
