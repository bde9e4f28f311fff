package com.cydedex.thermostat.mainpage;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.database.DatabaseHelper;
import app.prefs.DecodePrefs;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.modules.settings.ThermostatSettingFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import devadd.AddDeviceTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The thermostat's home screen: the Home list opens it for a type-19 device; its mode page saves the
 * work mode (the screen takes the mode's colour) and the set-points, and its settings page the unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class ThermostatHomeActivityTest {
    private CloudServer cloud;
    private JSONObject row;

    @Before
    public void setUp() throws Exception {
        DecodePrefs.setContext(RuntimeEnvironment.getApplication());
        DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
        DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "th1").put("dev_type", 19).put("dev_name", "Thermostat"));
        row = cloud.bindDevice("ann@example.com", "th1", "Hall");
        row.put("work_mode", 0).put("heat_temp", 68).put("cool_temp", 75).put("current_temp", 72).put("current_hum", 40);
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private static int background(ThermostatHomeActivity home) {
        return ((ColorDrawable) home.findViewById(R.id.mRoot).getBackground()).getColor();
    }

    @Test
    public void homeRowOpensTheThermostatWhoseModePageSavesModeAndSetPoints() throws Exception {
        cloud.addAlarm("th1", new JSONObject().put("type", 5));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.get().setTheme(R.style.AppTheme);
        ListView list = main.setup().get().findViewById(R.id.dev_list);
        await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list).findViewById(R.id.ll).performClick();
        ThermostatHomeActivity home = Screens.open(ThermostatHomeActivity.class);
        assertEquals(home.getColor(R.color.bg_color_thermostat_mode_auto), background(home));

        await(() -> home.findViewById(R.id.rg_thermostat_mode));
        // the history page (next in the pager) lists the thermostat's message
        ListView history = await(() -> home.findViewById(R.id.lv_thermostat_history));
        await(() -> history.getAdapter().getCount() == 1);
        assertTrue(history.getAdapter().getItem(0).toString().endsWith(home.getString(R.string.txt_events_alert_video)));
        assertEquals(home.getString(R.string.txt_thermostat_temp_humi, 72, 40), ((TextView) home.findViewById(R.id.tv_thermostat_current)).getText().toString());
        home.findViewById(R.id.rb_thermostat_cool).performClick();
        await(() -> row.optInt("work_mode") == 1 && background(home) == home.getColor(R.color.bg_color_thermostat_mode_cool));
        // in cool mode only cool-to changes: its plus raises it one step, saved after the taps stop
        DoubleCtrlView ctrl = home.findViewById(R.id.dcv_thermostat);
        ctrl.getRightView().IncreseTemp();
        await(() -> row.optInt("cool_temp") == 76);
        assertFalse(ctrl.getLeftView().getAddBtn().isEnabled());

        home.onOptionsItemSelected(new RoboMenuItem(16));
        StandardActivity settings = Screens.open(StandardActivity.class);
        assertTrue(Screens.page(settings) instanceof ThermostatSettingFragment);
        Screens.bar(settings, "<-", settings.getString(R.string.txt_device_set));
        ((TextTextItemView) settings.findViewById(R.id.item_thermostat_celsius)).getLoadingSwitchView().toggle();
        await(() -> row.optInt("temp_show_type") == 1);
        // the mode page takes the new unit: 72 °F is 22 °C
        await(() -> ((TextView) home.findViewById(R.id.tv_thermostat_current)).getText().toString()
                .equals(home.getString(R.string.txt_thermostat_temp_humi, 22, 40)));
    }

    @Test
    public void theTabBoxesAndThePagerKeepExactlyOneBoxChecked() throws Exception {
        AddDeviceTestSupport.loadDevices();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThermostatHomeActivity.class)
                .putExtra("device_item", account.DeviceManager.getInstance().getDevice("th1"));
        ThermostatHomeActivity home = Robolectric.buildActivity(ThermostatHomeActivity.class, intent).setup().get();
        CheckBox left = home.findViewById(R.id.mCb_left);
        CheckBox right = home.findViewById(R.id.mCb_right);
        ViewPager pager = home.findViewById(R.id.view_pager);
        int auto = home.getColor(R.color.bg_color_thermostat_mode_auto);
        assertEquals(auto, left.getCurrentTextColor());

        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(right.isChecked() && !left.isChecked());
        assertEquals(auto, right.getCurrentTextColor());
        assertEquals(home.getColor(R.color.white), left.getCurrentTextColor());
        // tapping the checked tab again leaves it checked
        right.performClick();
        assertTrue(right.isChecked() && !left.isChecked());
        // a swipe back to the mode page moves the check with it
        pager.setCurrentItem(0);
        assertTrue(left.isChecked() && !right.isChecked());
        assertEquals(auto, left.getCurrentTextColor());
    }
}
