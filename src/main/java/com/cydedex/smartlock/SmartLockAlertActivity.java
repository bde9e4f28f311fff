/*
 * Shows a lock's alarm history as a pull-to-refresh list, with each entry labelled by who
 * triggered it. The first load and each pull down call refreshAlarms. refreshAlarms first loads
 * the lock's fingerprints through FingerPrintListLoader and only then queries the first alarm
 * page, which RefreshAlarmsCallback puts in place of the old list. A pull up calls
 * loadOlderAlarms, which passes the last shown entry's create_time as the time argument where
 * refresh passes 0, and OlderAlarmsCallback appends the results. The stored fingerprints let
 * getView show a fingerprint's name in place of a username. showListOrTip swaps in a tip layout
 * when there is nothing to show.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import app.fingerprint.FingerprintResponse.Fingerprint;
import app.http.ErrorCodes;
import app.util2.DateUtils;
import account.AlarmRequestManager;

public class SmartLockAlertActivity extends BaseActivity {
    private AlarmAdapter alarmAdapter;
    private PullToRefreshListView listView;
    private LinearLayout tipLayout;
    private DeviceItem deviceItem;
    /**
     * Stays the empty string in this class; it is passed as the username argument of both alarm
     * queries.
     */
    private String username = "";
    /**
     * Raw list of Fingerprint objects from the last successful refresh. It is null until then, and
     * while it is null rows fall back to usernames.
     */
    private List fingerprints;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smart_lockalert);
        setTitle(R.string.txt_smartlock_title_alert);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        alarmAdapter = new AlarmAdapter();
        listView = findViewById(R.id.mLv_alarm);
        tipLayout = findViewById(R.id.mLL_tip);
        listView.setAdapter(alarmAdapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(refreshListener);
        refreshAlarms();
    }

    class AlarmAdapter extends BaseAdapter {
        /**
         * Alarms in display order; a refresh replaces this list and paging appends to it.
         */
        List alarms = new ArrayList();

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AlarmViewHolder holder = null;
            if (convertView == null) {
                holder = new AlarmViewHolder();
                convertView = View.inflate(SmartLockAlertActivity.this,
                        R.layout.item_layout_lockalarm, null);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.tv_item_date);
                holder.typeIcon = (ImageView) convertView
                        .findViewById(R.id.alarm_type_icon);
                holder.typeText = (TextView) convertView
                        .findViewById(R.id.tv_alarm_type);
                holder.descText = (TextView) convertView
                        .findViewById(R.id.tv_alarm_desc);
                convertView.setTag(holder);
            } else {
                holder = (AlarmViewHolder) convertView.getTag();
            }
            
            // Label order: the fingerprint name when the alarm's finger_id matches a loaded
            // fingerprint, otherwise the alarm's username, otherwise the time alone. For example,
            // a time formatted as 09:15:02 PM and a finger named Thumb give "09:15:02 PM by
            // Thumb".
            AlarmItem item = (AlarmItem)alarms.get(position);
            String fingerName = "";
            if (!TextUtils.isEmpty(item.finger_id) && fingerprints != null && !fingerprints.isEmpty()) {
            	fingerName = findFingerName(item, fingerprints);
            }
            // Hides the activity's username field; this is the alarm's own from_username.
            String username = item.from_username;
            if (!TextUtils.isEmpty(fingerName)) {
                holder.typeText.setText(DateUtils.formatInGmtZone(
                        "hh:mm:ss a",
                        item.create_time) + " by " + fingerName);
            } else if (!TextUtils.isEmpty(username)) {
                holder.typeText.setText(DateUtils.formatInGmtZone(
                        "hh:mm:ss a",
                        item.create_time) + " by " + username);
            } else {
                holder.typeText.setText(DateUtils.formatInGmtZone(
                        "hh:mm:ss a",
                        item.create_time));
            }
            
            holder.dateText
                    .setText(DateUtils.formatInGmtZone(
                                    "MMM dd, yyyy",
                                    ((AlarmItem) alarms.get(position)).create_time));
            // The date header shows only on the first row of each calendar day, as isNewDay
            // decides.
            holder.dateText.setVisibility(isNewDay(alarms, position) ? View.VISIBLE : View.GONE);
            holder.descText.setText(String.format(
                    "%s - %s",
                    DateUtils.formatInGmtZone(
                                    "hh:mm:ss a",
                            ((AlarmItem) alarms.get(position)).create_time),
                    ((AlarmItem) alarms.get(position)).getDeviceName(deviceItem)));
            // Type 38 alarms get the unlock icon; every other type gets the lock icon.
            holder.typeIcon
                    .setImageResource(((AlarmItem) alarms.get(position)).type == 38
                            ? R.drawable.icon_alarm_smartlock_unlock : R.drawable.icon_alarm_smartlock_lock);
            return convertView;
        }

        /**
         * Compares this row's formatted "MMM dd, yyyy" string with the previous row's, and row 0
         * always starts a new day. Two rows a minute apart on either side of midnight format to
         * different strings, so the second one gets a header.
         */
        boolean isNewDay(List list, int pos) {
            if (pos == 0) {
                return true;
            }
            return !DateUtils.formatInGmtZone(
                    "MMM dd, yyyy",
                    ((AlarmItem) list.get(pos - 1)).create_time).contentEquals(
                    DateUtils.formatInGmtZone(
                            "MMM dd, yyyy",
                            ((AlarmItem) list.get(pos)).create_time));
        }

        class AlarmViewHolder {

            public TextView dateText = null;
            public ImageView typeIcon = null;
            public TextView typeText = null;
            public TextView descText = null;

        }

        /**
         * Appends to the current list. After setAlarms this is the very list handed over by the
         * callback, so that list must allow addAll.
         */
        private void addAlarms(List list) {
            this.alarms.addAll(list);
        }

        private void setAlarms(List alarms) {
            this.alarms = alarms;
        }

        private List getAlarms() {
            return this.alarms;
        }
    }

    /**
     * Scans every fingerprint without stopping, so if several share the id the last one's name is
     * kept. Returns the empty string when none match; each getFinger_id() must be non-null, since
     * it is the receiver of contentEquals.
     */
    public String findFingerName(AlarmItem item, List list){
    	String name = "";
    	for (Fingerprint print : (List<Fingerprint>)list) {
			if (print.getFinger_id().contentEquals(item.finger_id)) {
				name = print.getFinger_name();
			}
		}
    	return name;
    }
    
    /**
     * With Mode.BOTH set, the two callbacks split the gestures: pull down reloads from scratch and
     * pull up pages in older alarms.
     */
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            refreshAlarms();
        }

        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadOlderAlarms();
        }
    };

    private void loadOlderAlarms() {
        // With nothing shown there is no timestamp to page from, so the refresh is ended and the
        // tip is shown.
        if (alarmAdapter.getAlarms().isEmpty()) {
            listView.onRefreshComplete();
            showListOrTip(false);
            return;
        }
        // The last entry in the adapter is the starting point for the next page.
        long lastTimeStamp = ((AlarmItem) alarmAdapter.getAlarms().get(
                alarmAdapter.getAlarms().size() - 1)).create_time;
        AlarmRequestManager.getInstance().queryAlarmsFirstPage(deviceItem.hub_id, deviceItem.physical_id,
        		null, username, lastTimeStamp, new SmartLockAlertActivity.OlderAlarmsCallback());
    }

    private class OlderAlarmsCallback implements AlarmRequestManager.PageListener{

        @Override
        public void onPageLoaded(int errorcode, List list, int maxpage) {
            // A failure or an empty page leaves the list unchanged, but the refresh animation is
            // still ended below.
            if (ErrorCodes.isSuccess(errorcode) && !list.isEmpty()) {

                // the page starts with the last alarm already shown
                if (((AlarmItem) list.get(0)).id
                        .contentEquals(((AlarmItem) alarmAdapter.getAlarms()
                                .get(alarmAdapter.getAlarms().size() - 1)).id)) {
                    // Only the first entry is checked, and it is matched by id, not by time.
                    list.remove(0);
                }

                alarmAdapter.addAlarms(list);
                alarmAdapter.notifyDataSetChanged();
            }
            listView.onRefreshComplete();
        }
    }

    private void refreshAlarms() {
    	// Fingerprints are loaded before alarms so their names are ready when rows first bind. If
    	// that load fails, the alarm query is skipped and a failure toast is shown.
    	FingerPrintListLoader.getInstance().loadFingerPrints(deviceItem, new FingerPrintListLoader.FingerPrintListCallback() {
			
			@Override
			public void onResult(boolean succ, List fingerprints) {
				if (succ) {
					SmartLockAlertActivity.this.fingerprints = fingerprints;
					AlarmRequestManager.getInstance().queryAlarmsFirstPage(deviceItem.hub_id, deviceItem.physical_id,
			        		null, username, 0, new SmartLockAlertActivity.RefreshAlarmsCallback());
				}
				else{
					listView.onRefreshComplete();
                    showToast(getString(R.string.tip_operation_failed));
				}
			}
		});
        
    }

    private class RefreshAlarmsCallback implements AlarmRequestManager.PageListener {

        @Override
        public void onPageLoaded(int errorcode, List list, int maxpage) {
            // A successful reply replaces the whole list. An empty page and a failed request both
            // show the tip; on failure the old rows stay in the adapter but are hidden.
            listView.onRefreshComplete();

            if (ErrorCodes.isSuccess(errorcode)) {

                alarmAdapter.setAlarms(list);
                alarmAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                showListOrTip(!list.isEmpty());
            } else {
                showListOrTip(false);
            }
        }
    }

    /**
     * Exactly one of the list and the tip is visible at a time.
     */
    private void showListOrTip(boolean show) {
        listView.setVisibility(show ? View.VISIBLE : View.GONE);
        tipLayout.setVisibility(!show ? View.VISIBLE : View.GONE);
    }
}
