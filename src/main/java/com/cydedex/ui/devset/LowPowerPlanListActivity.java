/*
 * Shows one device's low-power schedules, loaded through ScheduleManager.loadSchedules, in either
 * a normal view or an edit view. In the normal view each row shows its time range, repeat days and
 * an on/off switch that calls ScheduleManager.updateScheduleEnabled; tapping a row or the bottom
 * button opens LowPowerPlanAddOrEditActivity to edit (mode 1) or add (mode 2). In the edit view
 * rows show checkboxes tracked by position in checkedFlags, and the bottom button sends the
 * unchecked schedules' list to the device with DeviceApi.saveScheduleListType6. editMode is shared
 * by the click handlers and bindRow, and each return from the editor reloads the list.
 */
package com.cydedex.ui.devset;

import app.schedule2.ScheduleEntry;
import app.schedule2.ScheduleList;
import app.schedule2.ScheduleManager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // 计划 列表
    private ListView listView;
    /**
     * Same view as R.id.mBtn; its label switches between add and delete as editMode changes.
     */
    private LoadingBtn addButton;
    private PlanAdapter adapter;
    private TextView titleView;
    private Dialog loadingDialog;
    // 记录是编辑状态 还是 正常状态
    private boolean editMode = false;
    /**
     * Cancel and Done in the header, visible only in edit mode; each of them only leaves edit
     * mode.
     */
    private TextView leftText;
    private TextView rightText;
    /**
     * Enters edit mode; it is hidden while in edit mode and after a load that returned no list.
     */
    private TextView editText;

    /**
     * Last loaded list; the adapter is built from its items and onItemClick indexes them by the
     * same row positions.
     */
    private ScheduleList scheduleList;

    private String deviceId;
    //切换开关时的等待弹框
    Dialog waitDialog;

    /**
     * Its length is the item count of the last successful load; it is rebuilt on each load and
     * cleared on entering edit mode, and it stays null until the first load succeeds.
     */
    private Boolean[] checkedFlags; //每个CheckBox是否选中   初始化都是false

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_alert_list);


        // Passed on to the editor and used for the enable and delete requests.
        deviceId = getIntent().getStringExtra("extra_device_id");

        listView = this.findViewById(R.id.mLv);
        leftText = this.findViewById(R.id.text_left);
        titleView = this.findViewById(R.id.text_title);
        rightText = this.findViewById(R.id.text_right);
        rightText.setVisibility(View.GONE);
        leftText.setText(R.string.cancel);
        rightText.setText(R.string.done);
        editText = this.findViewById(R.id.text_edit);
        editText.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);

        findViewById(R.id.mBtn).setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView.setText(getResources().getString(R.string.txt_lowpower_title_setting));
        titleView.setVisibility(View.VISIBLE);
        // The page starts in the normal view: header Cancel and Done hidden, Edit shown.
        leftText.setVisibility(View.INVISIBLE);
        rightText.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.VISIBLE);

        addButton = this.findViewById(R.id.mBtn);
//请求列表的数据
        loadPlans(true);
    }

    /**
     * Wraps the raw item list and casts each element to ScheduleEntry.
     */
    class PlanAdapter extends BaseAdapter {
        private List plans;

        public PlanAdapter(List plans) {
            this.plans = plans;
        }

        @Override
        public ScheduleEntry getItem(int position) {
            return (ScheduleEntry) plans.get(position);
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the code here works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder = null;
            View view = convertView;
            // Rows are recycled: a new row is inflated and its views cached in a RowHolder tag
            // only when there is no convertView.
            if (null == convertView) {
                holder = new RowHolder();
                view = View.inflate(LowPowerPlanListActivity.this, R.layout.item_lowpower_alert_list, null);
                holder.switchView = view.findViewById(R.id.mSwitch);
                holder.checkBox = view.findViewById(R.id.mCheckBox);
                holder.dayView = view.findViewById(R.id.mTvDay);
                holder.timeView = view.findViewById(R.id.mTvTime);

                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            bindRow(holder, (ScheduleEntry) plans.get(position));
            // The checkbox state comes from checkedFlags, not from the recycled view, so a reused
            // row does not keep another schedule's tick.
            holder.checkBox.setChecked(checkedFlags[position]);
            // Listeners are bound again on every bind because they capture position, which changes
            // when a row is reused.
            bindRowListeners(holder, position);

            return view;
        }

    }

    class RowHolder {
        LoadingSwitch switchView;
        TextView timeView;
        TextView dayView;
        CheckBox checkBox;

    }

    /**
     * Times are stored as "hour:minute" and reformatted with formatTime, e.g. "13:7" and "18:30"
     * show as "01:07PM - 06:30PM".
     */
    private void bindRow(RowHolder holder, ScheduleEntry schedule) {

        String[] startTime = schedule.getOnAt().split(":");
        String startHour = startTime[0];
        String startMinute = startTime[1];
        String startStr = formatTime(Integer.parseInt(startHour), Integer.parseInt(startMinute));

        String[] stopTime = schedule.getOffAt().split(":");
        String stopHour = stopTime[0];
        String stopMinute = stopTime[1];
        String stopStr = formatTime(Integer.parseInt(stopHour), Integer.parseInt(stopMinute));

        holder.timeView.setText(startStr + " - " + stopStr);
        holder.dayView.setText(formatDays(schedule.getRepeatDay()));
        // Any useOn value other than 1 shows the switch as off.
        holder.switchView.setSwitchState(schedule.getUseOn() == 1 ? 1 : 0);

        // editMode decides which control the row shows: the switch in the normal view, the
        // checkbox in the edit view.
        holder.switchView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

    }

    /**
     * Bit i of the mask selects day i starting from Sunday, the same order the editor uses; mask 9
     * (binary 1001) lists the sun and wed strings separated by ", ". Mask 0 gives an empty string,
     * and bits above 6 are ignored.
     */
    private String formatDays(int repeatMask) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] daysArray = new String[]{getString(R.string.sun), getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat)};

        for (int i = 0; i < 7; i++) {
            if ((repeatMask & (1 << i)) != 0) {
                stringBuilder.append(daysArray[i] + ", ");

            }
        }
        String daysStr = stringBuilder.toString();
        // Removes the separator left after the last day appended.
        if (daysStr.endsWith(", ")) {
            return daysStr.substring(0, daysStr.length() - 2);
        }
        return daysStr;
    }

    private void bindRowListeners(RowHolder holder, final int position) {

        final LowPowerPlanListActivity activity = this;
        // The change is sent first: the wait dialog and the switch's loading state stay up until
        // ScheduleManager calls back.
        holder.switchView.setOnClickListener(v -> {
            activity.waitDialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
            holder.switchView.setLoading(true);

            // The id is looked up at click time from the adapter, using the position captured when
            // the row was bound.
            String scheduleId = activity.adapter.getItem(position).getScheduleId();
            ScheduleManager.getInstance().updateScheduleEnabled(activity.deviceId, scheduleId, response -> {

                holder.switchView.setLoading(false);
                // When the reply arrives the local entry is flipped with toggleUseOn and the list
                // redrawn, instead of reloading from the device.
                if (activity.waitDialog != null) {
                    //取消等待弹框
                    activity.waitDialog.dismiss();
                    //切换当前条目的开关状态，刷新ui
                    activity.adapter.getItem(position).toggleUseOn();
                    activity.adapter.notifyDataSetChanged();
                }
            });
        });
        holder.checkBox.setOnClickListener(v -> {
            // Only flips this row's flag; the delete itself happens when the bottom button is
            // pressed in edit mode.
            checkedFlags[position] = !checkedFlags[position];
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every return from the editor, saved or backed out, reloads quietly without the loading
        // dialog.
        super.onActivityResult(requestCode, resultCode, data);
//请求列表的数据
        loadPlans(false);
    }

    public void loadPlans(boolean showLoading) {
        // Only the first load from onCreate shows a dialog; the callback dismisses it and clears
        // the field so a later quiet load leaves it alone.
        if (showLoading) {
            loadingDialog = DialogUtils.showLoadingDialogRes(LowPowerPlanListActivity.this, R.string.txt_wait_loading);
        }
        final LowPowerPlanListActivity activity = this;
        ScheduleManager.getInstance().loadSchedules(deviceId, scheduleList -> {

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // A null list shows the empty screen mContentA and hides Edit, so edit mode is not
            // offered without data.
            if (scheduleList == null) {//显示空白界面，将编辑按钮隐藏

                findViewById(R.id.mContentA).setVisibility(View.VISIBLE);
                findViewById(R.id.mContentB).setVisibility(View.GONE);
                editText.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.mContentA).setVisibility(View.GONE);
                findViewById(R.id.mContentB).setVisibility(View.VISIBLE);

                // Each load builds a new adapter and new flags, so checkbox ticks start fresh.
                adapter = new PlanAdapter(scheduleList.getItems());
                listView.setAdapter(adapter);
                activity.scheduleList = scheduleList;

                editText.setVisibility(View.VISIBLE);

                //设置的都是false  没有选择
                checkedFlags = new Boolean[activity.scheduleList.getItems().size()];
                for (int i = 0; i < checkedFlags.length; i++) {
                    checkedFlags[i] = false;
                }
                //列表中的某个item被点击--进入编辑界面
                listView.setOnItemClickListener(activity);
            }

        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mBtn) {

            //当前是编辑的状态
            if (editMode) {
                // The device gets the whole list to keep, so deleting works by leaving the ticked
                // ids out; with nothing ticked every id is passed.
                ArrayList<String> scheduleIds = new ArrayList<>();
                for (int i = 0; i < scheduleList.getItems().size(); i++) {
                    if (!checkedFlags[i]) {//没有被选中的才会被发送到  应该是选中的被删除
                        String scheduleId = adapter.getItem(i).getScheduleId();
                        scheduleIds.add(scheduleId);
                    }
                }

                String scheduleListJson = ScheduleManager.getInstance().filterScheduleJson(scheduleIds);
                DeviceApi.saveScheduleListType6(deviceId, scheduleListJson, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int requestCode, JSONObject response) {
                        // Only a success code leaves edit mode and reloads; on failure a toast
                        // shows and the ticks remain so the user can try again.
                        if (ErrorCodes.isSuccess(requestCode)) {
                            editMode = false;
                            loadPlans(false);
                            addButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
                            leftText.setVisibility(View.INVISIBLE);
                            rightText.setVisibility(View.INVISIBLE);
                            editText.setVisibility(View.VISIBLE);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        } else {
                            Toast.makeText(LowPowerPlanListActivity.this, getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();

                        }
                    }
                });

            } else {
                // Request code 666 is shared with onItemClick; onActivityResult does not look at
                // it.
                Intent intent = new Intent(this, LowPowerPlanAddOrEditActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                intent.putExtra("mode", 2);
                startActivityForResult(intent, 666);
            }

        } else if (v.getId() == R.id.text_edit) {
            // Entering edit mode clears every tick and redraws, so rows swap their switches for
            // checkboxes.
            editMode = true;
            addButton.setText(getResources().getString(R.string.txt_lowpower_btn_delete_plan));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            leftText.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);
            editText.setVisibility(View.INVISIBLE);

            //然后都是false了
            for (int i = 0; i < checkedFlags.length; i++) {
                checkedFlags[i] = false;
            }
            adapter.notifyDataSetChanged();

        } else if (v.getId() == R.id.text_left) {
            // Cancel leaves edit mode without sending anything; ticks stay in checkedFlags until
            // the next entry into edit mode clears them.
            editMode = false;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            addButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
            leftText.setVisibility(View.INVISIBLE);
            rightText.setVisibility(View.INVISIBLE);
            editText.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

        } else if (v.getId() == R.id.text_right) {
            // Done does the same as Cancel: nothing is deleted here, only the bottom button does
            // that.
            editMode = false;
            addButton.setText(getResources().getString(R.string.txt_lowpower_btn_add_plan));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            leftText.setVisibility(View.INVISIBLE);
            rightText.setVisibility(View.INVISIBLE);
            editText.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * 格式化时间
     *
     * @param hour
     * @param minute
     */
    public String formatTime(int hour, int minute) {
        // Returns 12-hour text with the suffix attached: hour 0 or below gives 12 AM (0:05 shows
        // "12:05AM"), 1 to 11 stay AM, 12 gives "12:..PM", and 13 to 23 drop by 12, so 13:07 shows
        // "01:07PM".
        if (hour <= 0) {
            return String.format("%02d:%02dAM", 12, minute);
        } else if (hour < 12) {
            return String.format("%02d:%02dAM", hour, minute);
        } else if (hour == 12) {
            return String.format("%02d:%02dPM", 12, minute);
        } else {
            return String.format("%02d:%02dPM", hour - 12, minute);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Opens the editor in mode 1 for this row; the editor reloads the entry by scheduleId from
        // ScheduleManager and only logs the time extras.
        Intent intent = new Intent(this, LowPowerPlanAddOrEditActivity.class);
        ScheduleEntry schedule = (ScheduleEntry) scheduleList.getItems().get(position);//当前item是哪条数据
        intent.putExtra("mode", 1);
        intent.putExtra("extra_device_id", deviceId);
        intent.putExtra("scheduleId", schedule.getScheduleId());
        intent.putExtra("startTime", schedule.getOnAt());
        intent.putExtra("stopTime", schedule.getOffAt());
        startActivityForResult(intent, 666);

    }
}
