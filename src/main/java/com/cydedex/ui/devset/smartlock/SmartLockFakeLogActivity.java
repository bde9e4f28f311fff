/*
 * Shows a smart lock access log whose entries come from a JSON string resource, loaded on a worker
 * thread to imitate a server reply. initViewsAndEvents attaches an adapter with no data yet and
 * shows a loading dialog. It then starts a thread that waits 1.5 seconds, parses the JSON array
 * into AlarmItem objects and posts the list to the handler as MSG_DATA_LOADED. The handler runs on
 * the main thread: it dismisses the dialog, stores the list in alarmItems and refreshes the
 * adapter. The adapter draws two row kinds chosen by AlarmItem.type: date header rows and lock or
 * unlock event rows.
 */
package com.cydedex.ui.devset.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.base.BaseActivity;
import app.util2.DialogUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartLockFakeLogActivity extends BaseActivity {

    private ListView listView;
    private AlarmAdapter adapter ;
    private AccessItem accessItem ;
    private Dialog loadingDialog ;
    private List<AlarmItem> alarmItems;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smart_lock_fake_log);
        setTitle(R.string.title_smart_lock_log);

        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        listView = findViewById(R.id.lv_alarm_list);
        adapter = new AlarmAdapter() ;
        listView.setAdapter(adapter);
        // The dialog is shown before the worker thread starts, and only the handler dismisses it,
        // so it stays up until the message arrives.
        loadingDialog = DialogUtils.showLoadingDialog(this) ;

        // simulate data from server
        new Thread(new Runnable() {
            @Override
            public void run() {

                // simulate delay
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // An interrupted sleep only cuts the delay short; parsing and posting still go
                    // ahead.
                    e.printStackTrace();
                }

                final String fake_alarm_list = getString(R.string.smart_lock_fake_alarm_list);
                final List<AlarmItem> items = new ArrayList<>();
                try {
                    // A new list is built before parsing and handed to the main thread. If the JSON
                    // fails partway, the items parsed so far remain and are shown.
                    JSONArray alarmsArray = new JSONArray(fake_alarm_list);
                    for (int i = 0; i < alarmsArray.length(); i++) {
                        JSONObject data = alarmsArray.getJSONObject(i);
                        AlarmItem item = new AlarmItem() ;
                        // Each key is read only if present, so a missing key leaves the Java
                        // default: locked and type stay 0, and the strings stay null.
                        if (data.has("locked")) {
                            item.locked = data.getInt("locked");
                        }
                        if (data.has("type")) {
                            item.type = data.getInt("type");
                        }
                        if (data.has("name")) {
                            item.name = data.getString("name");
                        }
                        if (data.has("time")) {
                            item.time = data.getString("time");
                        }
                        if (data.has("date")) {
                            item.date = data.getString("date");
                        }
                        if (data.has("roomName")) {
                            item.roomName = data.getString("roomName");
                        }
                        if (data.has("deviceName")) {
                            item.deviceName = data.getString("deviceName");
                        }
                        items.add(item) ;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list is posted even when it is empty or only partly filled, so the dialog is
                // always dismissed.
                Message start = Message.obtain();
                start.what = MSG_DATA_LOADED;
                start.obj = items;
                handler.sendMessage(start);
            }
        }).start();
    }

    final int MSG_DATA_LOADED = 1001 ;

    /**
     * The Handler is built during activity construction on the main thread, so it uses the main
     * looper and handleMessage may touch views and adapter state.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed for any message, before the what code is checked.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            switch (msg.what) {
                case MSG_DATA_LOADED :
                    // alarmItems is assigned here on the main thread, not by the worker thread, so
                    // the adapter reads a list that no other thread still changes.
                    alarmItems = (List<AlarmItem>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private class AlarmAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports 0 rows until the loaded list has been assigned on the main thread.
            return alarmItems != null && alarmItems.size() > 0 ? alarmItems.size() : 0;
        }

        @Override
        public Object getItem(int location) {
            return alarmItems != null ? alarmItems.get(location) : null;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header rows and event rows separately, so each
            // builder gets back a view from its own layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 gives an event row; any other value, such as 1, gives a date header row.
            return alarmItems.get(position).type == 0 ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final int viewType = getItemViewType(position);
            Logger.debug("==============position=" + position + ",viewType=" + viewType);

            switch (viewType) {

                case 0 :
                    convertView = buildAlarmView(position, convertView, parent) ;
                    break;
                case 1 :
                    convertView = buildTimeView(position, convertView, parent);
                    break;
            }

            return convertView;
        }

        private View buildTimeView(int position, View convertView, ViewGroup parent) {

            AlarmViewHolder holder ;
            if (convertView == null) {
                // Header rows fill only dateText; the other holder fields stay null for this
                // layout.
                convertView =  View.inflate(SmartLockFakeLogActivity.this, R.layout.item_smart_lock_fake_log_time, null);
                holder = new AlarmViewHolder() ;
                holder.dateText = convertView.findViewById(R.id.tv_item_date);
                convertView.setTag(holder);
            } else {
                holder = (AlarmViewHolder) convertView.getTag() ;
            }


            final AlarmItem item = alarmItems.get(position) ;
            holder.dateText.setText(item.date);
            return convertView;
        }

        private View buildAlarmView(int position, View convertView, ViewGroup parent) {
            AlarmViewHolder holder ;
            if (convertView == null) {
                convertView =  View.inflate(SmartLockFakeLogActivity.this,R.layout.item_smart_lock_fake_log,null);
                holder = new AlarmViewHolder() ;
                holder.timelineUnder = convertView.findViewById(R.id.timeline_under);
                holder.timelineUpper = convertView.findViewById(R.id.timeline_upper);
                holder.lockText = convertView.findViewById(R.id.tv_lock);
                holder.timeText = convertView.findViewById(R.id.tv_time);
                holder.alarmIcon = convertView.findViewById(R.id.iv_alarm_icon);
                convertView.setTag(holder);
            } else {
                holder = (AlarmViewHolder) convertView.getTag() ;
            }

            final AlarmItem item = alarmItems.get(position) ;

            // The upper timeline segment is hidden when the row above is a date header, so the
            // line starts below the header; after another event row it stays visible and joins the
            // two rows.
            if (getItemViewType(position - 1) == 1) {
                holder.timelineUpper.setVisibility(View.GONE);
            } else {
                holder.timelineUpper.setVisibility(View.VISIBLE);
            }
            // Only locked == 1 counts as locked; 0 or any other value shows the unlocked icon and
            // the "Unlocked by" text.
            if (item.locked == 1) {
                holder.alarmIcon.setImageResource(R.drawable.alert_smart_lock_locked);
                holder.lockText.setText(item.name + " was locked");
            } else {
                holder.alarmIcon.setImageResource(R.drawable.alert_smart_lock_unlocked);
                holder.lockText.setText("Unlocked by " + item.name);
            }
            // For example, time "08:30" and roomName "Hall" give "08:30 - Hall".
            holder.timeText.setText(item.time + " - " + item.roomName);

            return convertView;
        }

        /**
         * One holder class serves both layouts; each builder fills only the fields its layout
         * contains.
         */
        class AlarmViewHolder {
            View timelineUpper;
            View timelineUnder;
            TextView dateText;
            ImageView alarmIcon;
            TextView lockText;
            TextView timeText;
        }
    }

    /**
     * One parsed log entry; each field is filled from the JSON key of the same name.
     */
    class AlarmItem {
        int locked;
        String name;
        String time;
        String date;
        String roomName;
        String deviceName;
        int type; // is time or not , 0 : alarm , 1: time

        @Override
        public String toString() {
            return "AlarmItem{" +
                    "locked=" + locked +
                    ", name='" + name + '\'' +
                    ", time='" + time + '\'' +
                    ", date='" + date + '\'' +
                    ", roomName='" + roomName + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
