package com.cydedex.thermostat.usage;

import static devadd.AddDeviceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import account.DeviceManager;
import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import devadd.AddDeviceTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * Thermostat usage data: the device settings' usage row opens the pie chart of the thermostat's run
 * times that the cloud keeps for the shown range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class TemperatureUsageDataActivityTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
        cloud.addHardware(new JSONObject().put("device_id", "th1").put("dev_type", 19).put("dev_name", "Thermostat"));
        cloud.bindDevice("ann@example.com", "th1", "Hall");
        AddDeviceTestSupport.loadDevices();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long today = day.getTimeInMillis() / 1000;
        cloud.addUsage("th1", 0, today + 60, today + 3660);         // 1 h cooling
        cloud.addUsage("th1", 1, today + 7200, today + 9000);       // 0.5 h heating
        cloud.addUsage("th1", 3, today + 9000, today + 9900);       // stopped: not in the total
        cloud.addUsage("th1", 0, today - 7200, today - 3600);       // yesterday
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    private static String centre(TemperatureUsageDataActivity activity) {
        CharSequence text = ((PieChart) activity.findViewById(R.id.chart1)).getCenterText();
        return text == null ? null : text.toString();
    }

    @Test
    public void usageRowOfAThermostatChartsTodaysRunTimes() throws Exception {
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), StandardActivity2.class)
                .putExtra("extra_fragment", DeviceSettingFragment.class).putExtra("extra_physical_id", "th1");
        StandardActivity2 settings = Robolectric.buildActivity(StandardActivity2.class, hub).setup().get();
        GridView items = settings.findViewById(R.id.items_conatiner);
        await(() -> items.getAdapter() != null);
        String usageRow = settings.getString(R.string.txt_setting_item_thermostat_usage_data);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (usageRow.equals(((TextTextItemView) row.findViewById(R.id.item_setting)).getKeyView().getText().toString())) {
                items.performItemClick(row, i, i);
            }
        }
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(TemperatureUsageDataActivity.class.getName(), start.getComponent().getClassName());

        TemperatureUsageDataActivity usage = Robolectric.buildActivity(TemperatureUsageDataActivity.class, start).setup().get();

        // today (day range): 1 h cooling + 0.5 h heating; the stop time is charted but not counted
        await(() -> centre(usage) != null);
        assertEquals(usage.getString(R.string.txt_thermostat_usage_runtime) + "\n1.5", centre(usage));
        PieDataSet slices = ((PieChart) usage.findViewById(R.id.chart1)).getData().getDataSet();
        assertEquals(3600f, slices.getEntryForIndex(0).getValue(), 0);
        assertEquals(900f, slices.getEntryForIndex(3).getValue(), 0);
    }

    @Test
    public void allRangeCountsEarlierDaysAndStopsTheArrows() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TemperatureUsageDataActivity.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("th1"));
        TemperatureUsageDataActivity usage = Robolectric.buildActivity(TemperatureUsageDataActivity.class, start).setup().get();
        await(() -> centre(usage) != null);

        usage.findViewById(R.id.tv_time).performClick();
        ListView ranges = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ranges.performItemClick(null, 0, 0);

        await(() -> centre(usage).endsWith("\n2.5"));
        assertFalse(usage.findViewById(R.id.img_left).isEnabled());
        assertFalse(usage.findViewById(R.id.img_right).isEnabled());
        assertEquals("All", ((TextView) usage.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void aThermostatTheCloudDoesNotKnowOnlyGetsTheErrorToast() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TemperatureUsageDataActivity.class)
                .putExtra("device_item", new DeviceItem("th9", 19));
        TemperatureUsageDataActivity usage = Robolectric.buildActivity(TemperatureUsageDataActivity.class, start).setup().get();

        await(() -> ShadowToast.getLatestToast() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCodes.getErrorMessage(100100161), ShadowToast.getTextOfLatestToast());
        assertEquals(null, centre(usage));
    }
}
