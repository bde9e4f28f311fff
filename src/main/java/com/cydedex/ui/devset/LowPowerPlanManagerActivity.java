/*
 * Shows a device's low-power alert plans as a checkable list and deletes the checked ones by
 * saving back only the unchecked plans. onCreate fills the day names, reads the device id and
 * wires the delete button, then asks the server for the schedule list. The reply is parsed with
 * Gson into the adapter and a checkedStates array of the same length, with every entry set to
 * false. Each row shows its on/off times through formatTime and its repeat days through
 * formatDays, and its checkbox toggles checkedStates at that position. Delete gathers the ids of
 * unchecked rows, has ScheduleManager build the JSON for them, saves it and closes the activity.
 */
package com.cydedex.ui.devset;

import app.schedule2.ScheduleList;
import app.schedule2.ScheduleManager;
import app.schedule2.ScheduleEntry;
import app.api.DeviceApi;
import app.http.HttpRequestManager;
import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanManagerActivity extends CustomToolbarActivity implements View.OnClickListener {

    private ListView listView;
    private String deviceId;
    /**
     * Parallel to the adapter's items by position; true means the plan will be removed. It stays
     * null until a non-empty list arrives, which is what the delete handler checks first.
     */
    private Boolean[] checkedStates;
    private AlertPlanAdapter adapter;
    /**
     * Filled in onCreate from string resources before any row can be drawn; indexed by bit number
     * in formatDays.
     */
    private String[] dayNames = new String[7];

    public LowPowerPlanManagerActivity() {
        super();
    }

    // Bit i of repeatDay stands for dayNames[i], starting with Sunday
    private String formatDays(int repeatDay) {
        String sRecurrence = "";
        int i;

        // Example: repeatDay 34 (binary 0100010) has bits 1 and 5 set, giving dayNames[1] + ", " +
        // dayNames[5] + ", ".
        for (i = 0; i < 7; i++) {
            if ((1 << i & repeatDay) != 0) {
                sRecurrence += dayNames[i] + ", ";
            }
        }

        // Drops the trailing separator; with no bits set the loop adds nothing and an empty string
        // is returned.
        if (sRecurrence.endsWith(", ")) {
            sRecurrence = sRecurrence.substring(0,sRecurrence.length()-2);
        }
        return sRecurrence;
    }

    /**
     * Both toolbar buttons just close the screen without saving.
     */
    @Override
    protected void onRightClick() {
        finish();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    /**
     * Converts a 24-hour hour to a 12-hour form with zero-padded fields. Hour 0 becomes 12AM, hour
     * 12 stays 12PM, and 13 to 23 have 12 subtracted, so (14, 5) gives "02:05PM" and (0, 30) gives
     * "12:30AM".
     */
    public String formatTime(int hour, int minute) {
        String result = "";
        if (hour > 0) {
            if (hour < 12) {
                result = String.format("%02d:%02dAM", hour, minute);
            } else if (hour == 12) {
                result = String.format("%02d:%02dPM", 12, minute);
            } else
                result = String.format("%02d:%02dPM", hour - 12, minute);
        } else
            result = String.format("%02d:%02dAM", 12, minute);

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mBtDel) {
            // Checked plans are deleted; the unchecked ones are sent as the new list
            if (checkedStates == null) {
                return;
            }
            // Unchecked rows are the plans to keep, so their ids form the list that is sent.
            ArrayList<String> scheduleIdList = new ArrayList<>();
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i] == false) {
                    ScheduleEntry item = adapter.getItem(i);
                    scheduleIdList.add(item.getScheduleId());
                }
            }
            // The kept ids go to ScheduleManager, which returns the JSON body that
            // saveScheduleListType6 stores for this device.
            String jsonData = ScheduleManager.getInstance().filterScheduleJson(scheduleIdList);
            DeviceApi.saveScheduleListType6(deviceId, jsonData, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject jsonObject) {
                        // The activity closes as soon as the request answers, whatever the result
                        // code.
                        finish();
                }
            });
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dayNames[0] = getResources().getString(R.string.sun);
        dayNames[1] = getResources().getString(R.string.mon);
        dayNames[2] = getResources().getString(R.string.tue);
        dayNames[3] = getResources().getString(R.string.wed);
        dayNames[4] = getResources().getString(R.string.thu);
        dayNames[5] = getResources().getString(R.string.fri);
        dayNames[6] = getResources().getString(R.string.sat);
        setContentView(R.layout.activity_lowpower_alert_edit);
        setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan));

        // The same id is used both to load the plans here and to save them on delete.
        this.deviceId = getIntent().getStringExtra("extra_device_id");

        showToolbar();

        listView = findViewById(R.id.mLv);
        findViewById(R.id.mBtDel).setOnClickListener(this);

        // The callback runs later, so adapter and checkedStates stay null until then. A null or
        // empty list leaves both unset, and delete then does nothing.
        DeviceApi.getScheduleListType6(deviceId, (resultCode,resultJson) -> {
            Gson gson = new Gson();
            ScheduleList scheduleList = gson.fromJson(resultJson.toString(), ScheduleList.class);
            if (scheduleList != null && !scheduleList.getItems().isEmpty()) {
                adapter = new AlertPlanAdapter(scheduleList.getItems());
                listView.setAdapter(adapter);
                // One flag per item, all false, so every plan starts unchecked and would be kept.
                checkedStates = new Boolean[scheduleList.getItems().size()];
                for (int i = 0; i < checkedStates.length; i++) {
                    checkedStates[i] = false;
                }
            }
        });
    }

    class AlertPlanAdapter extends BaseAdapter {

        /**
         * Raw list; getItem and getView cast each element back to ScheduleEntry.
         */
        private List items;

        public AlertPlanAdapter(List<ScheduleEntry> scheduleEntryList) {
            this.items = scheduleEntryList;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ScheduleEntry getItem(int i) {
            return (ScheduleEntry)items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            AlertPlanViewHolder alertPlanViewHolder;
            // Rows are inflated only when no recycled view is passed in. The holder is kept in the
            // view's tag so later binds skip the findViewById lookups.
            if (view == null) {
                alertPlanViewHolder = new AlertPlanViewHolder();
                view = View.inflate(LowPowerPlanManagerActivity.this, R.layout.item_lowpower_alert_edit, null);
                alertPlanViewHolder.rowLayout = view.findViewById(R.id.mRl);
                alertPlanViewHolder.checkBox = view.findViewById(R.id.mCheckBox);
                alertPlanViewHolder.dayText = view.findViewById(R.id.mTvDay);
                alertPlanViewHolder.timeText = view.findViewById(R.id.mTvTime);
                view.setTag(alertPlanViewHolder);
            } else {
                alertPlanViewHolder = (AlertPlanViewHolder)view.getTag();
            }

            ScheduleEntry entry = (ScheduleEntry)items.get(position);
            // onAt is split at the colon, and the first two parts are read as hour and minute. For
            // example, "22:30" gives 22 and 30 and is shown as "10:30PM".
            String[] onAtArray = entry.getOnAt().split(":");
            String onAtHourStr = onAtArray[0];
            String onAtMinuteStr = onAtArray[1];
            int onAtHour = Integer.parseInt(onAtHourStr);
            int onAtMinute = Integer.parseInt(onAtMinuteStr);
            String startTimeString = formatTime(onAtHour, onAtMinute);

            String[] offAtArray = entry.getOffAt().split(":");
            String offAtHourStr = offAtArray[0];
            String offAtMinuteStr = offAtArray[1];
            int offAtHour = Integer.parseInt(offAtHourStr);
            int offAtMinute = Integer.parseInt(offAtMinuteStr);
            String endTimeString = formatTime(offAtHour, offAtMinute);

            alertPlanViewHolder.timeText.setText(startTimeString+" - "+endTimeString);
            alertPlanViewHolder.dayText.setText(formatDays(entry.getRepeatDay()));
            // Restores the checkbox from checkedStates, because a recycled row would otherwise
            // keep the previous row's check mark.
            alertPlanViewHolder.checkBox.setChecked(checkedStates[position]);

            alertPlanViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("aaa","点击的位置   " + position);
                }
            });

            // The listener is set again on every bind, so it captures the position the view shows
            // now and not the one it was first created for.
            alertPlanViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    checkedStates[position]=!checkedStates[position];
                    Log.e("aaa","点击的位置   " + position + "  是否选中   " + checkedStates[position]);
                }
            });

            return view;
        }
    }

    class AlertPlanViewHolder {
        RelativeLayout rowLayout;
        CheckBox checkBox;
        TextView dayText;
        TextView timeText;
    }

}
