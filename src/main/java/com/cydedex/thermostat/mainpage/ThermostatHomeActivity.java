/*
 * Hosts a thermostat's main screen: two check boxes act as tabs over a two-page ViewPager, and the
 * page background is tinted by the device's work mode. Tapping a box moves the pager, and swiping
 * the pager sets the boxes, so both paths end in updateTextColors. applyMode stores the mode,
 * recolors the root layout and then recolors the tab text. Event-bus messages can replace the
 * cached device item (what 8) or switch the mode (what 406). The menu item with id 16 opens the
 * settings fragment inside StandardActivity, and any other menu item closes the screen.
 */
package com.cydedex.thermostat.mainpage;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.Message2;
import com.cydedex.modules.settings.ThermostatSettingFragment;
import com.cydedex.support.util.ToastUtil;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ThermostatHomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Its background is written by applyMode, so it must be looked up before the first applyMode
     * call in initViewsAndEvents.
     */
    private LinearLayout rootLayout;

    private CheckBox leftCheckBox;
    private CheckBox rightCheckBox;

    private ViewPager viewPager;

    /**
     * List order is pager order: index 0 is the left tab's page and index 1 the right tab's page,
     * matching the positions used in onPageSelected and onClick.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private ModeFragment firstFragment;
    private HistoryFragment secondFragment;
    private DeviceItem deviceItem;

    /**
     * Expected range is 0 to 3. Any other value leaves the background and the tab text colors as
     * they were.
     */
    private int currentMode;

    // 切换模式,改变页面背景展示，并改变模式切换文本颜色
    public void applyMode(int mode) {
        // Stored before recoloring because updateTextColors reads this field rather than taking
        // the mode as an argument.
        currentMode = mode;
        switch (mode) {
            case 0:
                rootLayout.setBackgroundColor(ToastUtil.getColor(R.color.bg_color_thermostat_mode_auto));
                break;

            case 1:
                rootLayout.setBackgroundColor(ToastUtil.getColor(R.color.bg_color_thermostat_mode_cool));
                break;

            case 2:
                rootLayout.setBackgroundColor(ToastUtil.getColor(R.color.bg_color_thermostat_mode_hot));
                break;

            case 3:
                rootLayout.setBackgroundColor(ToastUtil.getColor(R.color.bg_color_thermostat_mode_off));
                break;
        }

        //更新文本颜色
        updateTextColors();
    }

    // 更新模式文本颜色
    public void updateTextColors() {
        // Recolors only when exactly one box is checked. If both are checked or both are
        // unchecked, there is no single selected tab, so the colors stay as they are.
        if (leftCheckBox.isChecked() == rightCheckBox.isChecked()) {
            return;
        }

        // The checked box takes the mode color and the other box is white. For example, in mode 1
        // with the right box checked, the left text turns white and the right text takes the cool
        // color.
        switch (currentMode) {
            case 0:
                leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources().getColor(R.color.white));
                rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources().getColor(R.color.white));
                break;

            case 1:
                leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources().getColor(R.color.white));
                rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources().getColor(R.color.white));
                break;

            case 2:
                leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources().getColor(R.color.white));
                rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources().getColor(R.color.white));
                break;

            case 3:
                leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources().getColor(R.color.white));
                rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources().getColor(R.color.white));
                break;
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void initViewsAndEvents(Bundle bundle) {
        setContentView(R.layout.activity_thermostat_home);
        setTitle(R.string.txt_title_thermostat);

        // Both fragments and the initial mode come from this extra. If the extra is absent,
        // reading work_mode below throws.
        deviceItem = (DeviceItem)getSerializeFromExtra("device_item");

        leftCheckBox = findViewById(R.id.mCb_left);
        rightCheckBox = findViewById(R.id.mCb_right);

        leftCheckBox.setOnClickListener(this);
        rightCheckBox.setOnClickListener(this);

        firstFragment = ModeFragment.newInstance(deviceItem);
        secondFragment = HistoryFragment.newInstance(deviceItem);
        viewPager = findViewById(R.id.view_pager);

        fragments.add(firstFragment);
        fragments.add(secondFragment);
        // The adapter is given this same list, so its page count is always the two fragments added
        // above.
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments));
        // Keeps the check boxes in step when the user swipes instead of tapping a tab.
        viewPager.setOnPageChangeListener(this);

        rootLayout = findViewById(R.id.mRoot);
        currentMode = deviceItem.work_mode;
        // Runs after rootLayout is found, because applyMode sets that layout's background.
        applyMode(currentMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id 16 is the one matched in onOptionsItemSelected. The item has an empty title, so
        // it shows as an icon only, and it is always placed in the action bar.
        menu.add(0, 16, 0, "").setIcon(R.drawable.menu_icon_setting_white).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16) {
            Intent intent = new Intent(mContext, StandardActivity.class);
            intent.putExtra("device_item", deviceItem);
            // StandardActivity receives both the device and the fragment class to show.
            intent.putExtra("extra_fragment", ThermostatSettingFragment.class);
            startActivity(intent);
            return true;
        }

        // Every other item, such as the toolbar's up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onEventComming(Message2 event) {
        super.onEventComming(event);
        // Replaces the cached device item, so a settings screen opened later is given the latest
        // one.
        if (event.what == 8 && event.obj != null) {
            deviceItem = (DeviceItem) event.obj;
        }

        // The new mode is carried in arg1 and goes through the same recoloring path used at
        // startup.
        if (event.what == 406) {
            applyMode(event.arg1);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Sets exactly one box as checked, so the equality check in updateTextColors passes and
        // the text is recolored.
        leftCheckBox.setChecked(position == 0);
        rightCheckBox.setChecked(position == 1);

        updateTextColors();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // A CheckBox toggles itself before this listener runs, so this call sees the toggled
        // state. When the pager then moves to a new page, onPageSelected recolors again using the
        // corrected states.
        updateTextColors();

        switch (view.getId()) {
            case R.id.mCb_left:
                // Forces the states back, because tapping an already-checked box would otherwise
                // leave it unchecked.
                leftCheckBox.setChecked(true);
                rightCheckBox.setChecked(false);
                viewPager.setCurrentItem(0);
                break;

            case R.id.mCb_right:
                leftCheckBox.setChecked(false);
                rightCheckBox.setChecked(true);
                viewPager.setCurrentItem(1);
                break;

            default:
                break;
        }
    }

    /**
     * Serves pages straight from the list it is given. Position 0 is the mode page and position 1
     * is the history page.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
