package com.cydedex.thermostat.usage;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cydedex.R;

/**
 * Drop-down list of the usage ranges. A row's position is the range type of
 * TemperatureUsageDataActivity: 0 all, 1 day, 2 week, 3 month.
 */
public class UsageRangePopup extends PopupWindow {

    private static final int[] RANGES = {R.string.txt_alert_category_all, R.string.pivot_tday,
            R.string.txt_thermostat_usage_week, R.string.pivot_tmonth};
    private final ListView list;

    public UsageRangePopup(Activity activity) {
        super(new ListView(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        list = (ListView) getContentView();
        list.setBackgroundColor(0xFFFFFFFF);
        String[] names = new String[RANGES.length];
        for (int i = 0; i < RANGES.length; i++) {
            names[i] = activity.getString(RANGES[i]);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }
}
