/*
 * Shows one scene mode for editing: it loads the mode's per-device switch settings and its
 * schedules, lets the user rename custom modes, and on the right title action sends every device's
 * settings back with LoginManager.updateSceneMode. loadSchedules starts both requests at once.
 * Device results are grouped on a worker thread, handed to the main thread through uiHandler, and
 * copied into deviceDisplayList, which DeviceAdapter renders. Schedules live in scheduleList,
 * which ends with a placeholder row after each load, and later changes to devices or schedules
 * arrive as EventMessage codes handled in onEvent. Mode types 0 and 1 cannot be deleted or renamed
 * here; their button restores recommended settings instead.
 */
package app.scenemode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

/**
 * Clicks on the delete/restore button and on the mode-name row both arrive in onClick; the title
 * bar's left and right actions arrive in onLeftClick and onRightClick.
 */
public class SceneModeInfosFragment extends TitleBarActivity implements View.OnClickListener {
    /**
     * Holds the most recently shown loading dialog. Each request callback dismisses whatever this
     * field points to at that moment, so in loadSchedules the first of the two replies to arrive
     * closes the dialog.
     */
    private Dialog loadingDialog;
    private TextTextItemView itemModeName;
    private ScrollableListView deviceListView;
    private ScrollableListView scheduleListView;
    private LoadingBtn deleteOrRestoreBtn;
    private TextView noDevTips;

    private DeviceAdapter deviceAdapter;
    private ScheduleAdapter scheduleAdapter;

    /**
     * False only for mode types 0 and 1. It switches the button between delete and restore,
     * controls the name row's arrow, and decides whether renaming is allowed.
     */
    private boolean isDeletable;
    private ModeInfo modeInfo;
    private DeviceManager deviceManager;
    /**
     * Grouped device settings from the last load. onEvent edits it in place and onRightClick
     * serializes it; the whole list is replaced only inside the runnable posted to uiHandler.
     */
    private ArrayList<PushAlarmItem> deviceList = new ArrayList<PushAlarmItem>();
    /**
     * The copy that DeviceAdapter and the device row click read. It is refreshed only when
     * STATUS_CHANGE is handled, so changes to deviceList show on screen only after that message.
     */
    private ArrayList<PushAlarmItem> deviceDisplayList = new ArrayList<PushAlarmItem>();
    /**
     * Real schedules followed by a placeholder with fakeType 1. ScheduleAdapter reads this list
     * directly, so every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<ScheduleInfo> scheduleList = new ArrayList<>();

    private MomentCallbacks.ListListener deviceListCallback = new MomentCallbacks.ListListener() {
        @Override
        public void onResult(int result, final List items) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // On failure or a null list, the previous device list stays on screen, the loading
            // dialog is already gone, and nothing is shown to the user.
            if (!ErrorCodes.isSuccess(result) || items == null)
                return;

            // Grouping runs off the main thread but fills only local lists; deviceList itself is
            // replaced later on the main thread by the posted runnable.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final List<PushAlarmItem> sortedList = new ArrayList<PushAlarmItem>();
                    List<PushAlarmItem> cameraList = new ArrayList<PushAlarmItem>();
                    List<PushAlarmItem> baseList = new ArrayList<PushAlarmItem>();
                    for (int i = 0; i < items.size(); i++) {

                        PushAlarmItem item = (PushAlarmItem) items.get(i);
                        // The first group holds active items plus type 31, which is forced to
                        // is_passive 0 here so later checks treat it as active. Owned items always
                        // stay; unowned ones are dropped for types 15, 16, 30 and 2. An item whose
                        // is_owner is neither 0 nor 1 passes neither test and is dropped.
                        if ((item.is_passive == 0) || item.device_type == 31) {
                            if (item.device_type == 31)
                                item.is_passive = 0;
                            if (item.is_owner == 1) {
                                cameraList.add(item);
                            }

                            if (item.is_owner == 0) {
                                if (item.device_type != 15 && item.device_type != 16 &&
                                        item.device_type != 30 && item.device_type != 2)
                                    cameraList.add(item);
                            }

                        } else {
                            // Passive items form the second group, except types 17, 18 and 29,
                            // which are left out of both the screen and the saved update.
                            switch (item.device_type) {
                                case 17:
                                case 18:
                                case 29:
                                    break;
                                default:
                                    baseList.add(item);
                                    break;
                            }
                        }
                    }

                    // The result holds the kept first-group items, then the kept passive items,
                    // each in input order. For example, the input [passive type 5, owned active
                    // camera, unowned active type 15] yields [camera, passive type 5].
                    sortedList.addAll(cameraList);
                    sortedList.addAll(baseList);
                    // Replaces deviceList on the main thread, then queues STATUS_CHANGE so the
                    // display copy and the empty-state views are rebuilt from the new contents.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deviceList.clear();
                            deviceList.addAll(sortedList);
                            Message message = Message.obtain();
                            message.what = STATUS_CHANGE;
                            uiHandler.sendMessage(message);
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Closes the soft keyboard opened for the rename field, using that EditText's window token. It
     * is called on both the cancel path and the accepted path of the rename dialog.
     */
    private void hideInputMethod(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Must run after findViews has assigned the views; initData calls it once, before any data is
     * loaded.
     */
    private void bindListeners() {
        deleteOrRestoreBtn.setOnClickListener(this);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes deviceDisplayList because DeviceAdapter is backed by that list,
                // not by deviceList.
                startFragment(ModeDeviceSwitchFragment.newInstance(modeInfo, deviceDisplayList.get(position)));

            }
        });

        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The trailing placeholder row opens the schedule editor with a null schedule,
                // which makes it an add. Any other row passes its own ScheduleInfo for editing.
                // Both paths use request code 10001.
                if (scheduleList.get(position).fakeType == 1) {
                    startFragmentForResult(ScheduleAddFragment.newInstance(modeInfo.mode_type, null), 10001);
                } else {
                    startFragmentForResult(ScheduleAddFragment.newInstance(modeInfo.mode_type, scheduleList.get(position)),
                            10001);
                }
            }
        });
    }

    /**
     * Message codes for uiHandler. STATUS_CHANGE rebuilds the device list view, STATUS_DELETE runs
     * deleteMode, and STATUS_RESTORE asks the server to reset the mode.
     */
    private static final int STATUS_CHANGE = 1;
    private static final int STATUS_DELETE = 2;
    private static final int STATUS_RESTORE = 3;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object. Work handed over from the worker thread in deviceListCallback
     * therefore runs on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_CHANGE:
                    Logger.logDebugMessage("mDeviceModeInfoList = " + deviceList.size());
                    // Copies item references, not item values. Field edits made by onEvent on
                    // deviceList entries are already visible here; the copy only matters for
                    // additions and removals.
                    deviceDisplayList.clear();
                    for (PushAlarmItem item : deviceList) {
                        deviceDisplayList.add(item);
                    }
                    // An empty result hides the list view and shows the no-devices tip in its
                    // place.
                    if (deviceList.size() > 0) {
                        noDevTips.setVisibility(View.GONE);
                        deviceListView.setVisibility(View.VISIBLE);
                    } else {
                        noDevTips.setVisibility(View.VISIBLE);
                        deviceListView.setVisibility(View.GONE);
                    }
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case STATUS_DELETE:
                    deleteMode();
                    break;
                case STATUS_RESTORE:
                    // Restore has no confirmation dialog. On success, the whole screen reloads
                    // through loadSchedules, which fetches devices as well as schedules. A failed
                    // reset shows nothing.
                    DeviceApi.resetDeviceMode(modeInfo.mode_type, new MomentCallbacks.ResultListener() {
                        @Override
                        public void onResult(int result) {
                            if (ErrorCodes.isSuccess(result)) {
                                AppUtils.showShortToastRes(AppResources.string.restore_success);
                                loadSchedules();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Deletes the mode on the server. On success it removes the mode from ModeInfo's local store,
     * returns the deleted ModeInfo under "extra_data_mode_info" with RESULT_OK, and closes. On
     * failure only an error toast appears and the screen stays open.
     */
    private void deleteMode() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        // The user may dismiss the loading dialog, but the request keeps running, and a later
        // success still finishes the screen.
        loadingDialog.setCancelable(true);
        LoginManager.deleteSceneMode(modeInfo.mode_type, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(int httpResultCode, JSONObject json) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(httpResultCode)) {
                    ModeInfo.delModeInfo(modeInfo.mode_type);
                    Intent i = new Intent();
                    i.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            }
        });
    }

    private void showModeNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppResources.string.mode_name);

        View view = LayoutInflater.from(context).inflate(AppResources.layout.dialog_edit, null);
        final EditText editText = view.findViewById(AppResources.id.edit);
        editText.setText(modeInfo.mode_name);
        // Limits typing to 15 characters. The filter is set after setText, so it does not shorten
        // a name that is already longer.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        editText.setSelection(modeInfo.mode_name.length());
        builder.setView(view);
        // The positive listener is null here and is attached after show(), because the button
        // exists only once the dialog is shown. A listener set directly on the button does not
        // dismiss the dialog by itself, so invalid input keeps the dialog open.
        builder.setPositiveButton(AppResources.string.ok, null);
        builder.setNegativeButton(AppResources.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideInputMethod(editText);
            }
        });
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects an empty name here and, in the next check, a name made only of space
                // characters. For example, "   " becomes "" once spaces are removed, so it is
                // refused. Only the space character is removed; tabs are not.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    Toast.makeText(getContext(), getResources().getString(AppResources.string.tip_mode_name_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(editText.getText().toString().replace(" ", ""))) {
                    Toast.makeText(getContext(), getResources().getString(AppResources.string.tip_mode_name_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is stored exactly as typed, including leading or trailing spaces, and
                // changes modeInfo only in memory. It reaches the server only when onRightClick
                // sends the update.
                modeInfo.mode_name = editText.getText().toString();
                itemModeName.setKeyText(modeInfo.mode_name);
                hideInputMethod(editText);
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the device request and the schedule request together under one loading dialog. Devices
     * return through deviceListCallback and schedules through the listener below. It is also the
     * reload path after a successful restore.
     */
    private void loadSchedules() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceApi.getDeviceModeList(null, modeInfo.mode_type, deviceListCallback);
        LoginManager.requestSchedules(modeInfo.mode_type, new MomentCallbacks.ListListener() {

            @Override
            public void onResult(int result, List items) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // The list is cleared even when the request fails, so a failed load leaves only
                // the add row.
                scheduleList.clear();
                if (ErrorCodes.isSuccess(result) && items != null && items.size() > 0) {
                    scheduleList.addAll(items);
                }

                // fakeType 1 marks the trailing "add schedule" row
                ScheduleInfo fakeScheduleInfo = new ScheduleInfo();
                fakeScheduleInfo.fakeType = 1;
                scheduleList.add(fakeScheduleInfo);

                scheduleAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Stores the mode under "extra_mode_info", the key that initData reads back and casts to
     * ModeInfo.
     */
    public static SceneModeInfosFragment newInstance(ModeInfo modeInfo) {
        SceneModeInfosFragment fragment = new SceneModeInfosFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_mode_info", modeInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onLeftClick() {
        // Leaves without sending anything, so device switch edits and a renamed mode are
        // discarded.
        finish();
    }

    @Override
    protected void onRightClick() {
        // Saves the whole mode: it builds one JSON object per device from deviceList and sends
        // that with the mode type and, for custom modes, the name.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        loadingDialog.setCancelable(true);
        JSONArray deviceModeSwitchArray = new JSONArray();
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                PushAlarmItem item = deviceList.get(i);
                // Type 9 devices are never included in the update.
                if (item.device_type == 9) {
                    continue;
                }

                JSONObject obj = new JSONObject();
                obj.put("physical_id", item.physical_id);
                obj.put("device_type", item.device_type);

                // alarm_push is added only when it is neither 2 nor 3, whichever branch runs.
                // device_on is added only when is_passive is not 1 and is_owner is not 0. Example:
                // an owned, active type 6 item with alarm_push 2, use_on -1 and motion_detection 0
                // yields physical_id, device_type, device_on, share_on, motion_detection and
                // light_switch.
                if (item.is_passive == 1 || item.is_owner == 0) {
                    if ((item.alarm_push != 2) && (item.alarm_push != 3))
                        obj.put("alarm_push", item.alarm_push);
                } else {
                    if ((item.alarm_push != 2) && (item.alarm_push != 3))
                        obj.put("alarm_push", item.alarm_push);
                    obj.put("device_on", item.device_on);
                }

                // use_on, share_on and motion_detection are sent only for owned devices. A use_on
                // or motion_detection of -1 leaves that key out, and share_on also requires
                // is_passive 0.
                if ((item.use_on != -1) && (item.is_owner == 1))
                    obj.put("use_on", item.use_on);
                if ((item.is_owner == 1) && (item.is_passive == 0)) {
                    obj.put("share_on", item.share_on);
                }

                if (item.motion_detection != -1 && item.is_owner == 1)
                    obj.put("motion_detection", item.motion_detection);

                if (item.device_type == 14
                        || item.device_type == 6) {
                    obj.put("light_switch", item.light_switch);
                }
                deviceModeSwitchArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int modeType = modeInfo.mode_type;
        String modeName = null;
        // Mode types 0 and 1 always send null in place of the name.
        if (modeType != 1 && modeType != 0) {
            modeName = modeInfo.mode_name;
        }
        // An empty device array is sent as null rather than as an empty JSON array.
        LoginManager.updateSceneMode(modeType, modeName, deviceModeSwitchArray.length() > 0 ? deviceModeSwitchArray.toString() : null, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int resultKey, JSONObject data) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(resultKey)) {
                    // Success posts EventMessage 27 through NavigationHelper.openPlayer and then
                    // finishes. On failure the screen stays open and a toast is shown.
                    NavigationHelper.openPlayer(new EventMessage(27));
                    finish();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.operate_failed);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Uses views assigned in findViews, so it depends on findViews having run first. Both
        // adapters are created and attached before loadSchedules, because both request callbacks
        // call notifyDataSetChanged on them.
        modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");

        // Mode types 0 and 1 are the non-deletable ones. Their button restores recommended
        // settings, and their name cannot be edited here.
        if ((modeInfo.mode_type == 0) || (modeInfo.mode_type == 1)) {
            isDeletable = false;
        } else {
            isDeletable = true;
        }

        itemModeName.setRightArrowVisibility(isDeletable);
        deleteOrRestoreBtn.setText(isDeletable ? AppResources.string.delete_mode : AppResources.string.restore_recommended_settings);

        setTitle(AppResources.string.edit_mode);
        itemModeName.setKeyText(modeInfo.mode_name);
        deviceManager = DeviceManager.getInstance();
        deviceAdapter = new DeviceAdapter();
        scheduleAdapter = new ScheduleAdapter();

        deviceListView.setAdapter(deviceAdapter);
        scheduleListView.setAdapter(scheduleAdapter);
        bindListeners();
        loadSchedules();
    }

    @Override
    public void onClick(View v) {
        // Deleting needs confirmation and then goes through uiHandler as STATUS_DELETE. Restoring
        // is queued at once as STATUS_RESTORE. Taps on the name row open the rename dialog only
        // for deletable modes.
        if (v.getId() == AppResources.id.button_delete_or_restore) {
            if (isDeletable) {
                DialogUtils.showAlertDialogResDefault(context, AppResources.string.delete_mode_tips, AppResources.string.cancel, AppResources.string.txt_confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the confirm button triggers deletion; any other button just
                                // closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    uiHandler.sendEmptyMessage(STATUS_DELETE);
                                }
                            }
                        });
            } else {
                uiHandler.sendEmptyMessage(STATUS_RESTORE);
            }
        } else if (v.getId() == AppResources.id.item_mode_name) {
            if (isDeletable) {
                showModeNameDialog();
            }
        }
    }

    @Override
    protected void findViews() {
        itemModeName = findViewById(AppResources.id.item_mode_name);
        deviceListView = findViewById(AppResources.id.lv_device);
        scheduleListView = findViewById(AppResources.id.lv_schedule);
        deleteOrRestoreBtn = findViewById(AppResources.id.button_delete_or_restore);
        noDevTips = findViewById(AppResources.id.text_no_dev_tips);

        // Registers this screen as the name row's click listener, which is how those taps reach
        // onClick.
        itemModeName.setOnClickListener(this);
        itemModeName.setBgColor(getContext().getResources().getColor(AppResources.color.window_background));
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the root's layout parameters are not resolved against a
        // container.
        return inflater.inflate(AppResources.layout.fragment_scene_mode_infos, null);
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);

        switch (event.what) {
            // Event 316 carries an updated PushAlarmItem. The first deviceList entry with the same
            // physical_id takes its values: device_on only when that entry is owned and active,
            // light_switch only when the incoming type is 14 or 6, and alarm_push,
            // motion_detection, use_on and share_on always.
            case 316:
                PushAlarmItem item = (PushAlarmItem) event.obj;
                for (PushAlarmItem listed : deviceList) {
                    if (item.physical_id.equals(listed.physical_id)) {
                        Logger.logDebugMessage("Dev name = " + item.device_name + " -- device_on = "
                                + item.device_on + " -- alarm_push = " + item.alarm_push);
                        if ((listed.is_owner == 1) && (listed.is_passive == 0)) {
                            listed.device_on = item.device_on;
                            listed.alarm_push = item.alarm_push;
                        } else {
                            listed.alarm_push = item.alarm_push;
                        }
                        if (item.device_type == 14
                                || item.device_type == 6) {
                            listed.light_switch = item.light_switch;
                        }

                        listed.motion_detection = item.motion_detection;
                        listed.use_on = item.use_on;
                        listed.share_on = item.share_on;

                        break;
                    }
                }
                // STATUS_CHANGE is sent even when no entry matched, so the display copy is rebuilt
                // either way.
                Message message = Message.obtain();
                message.what = STATUS_CHANGE;
                uiHandler.sendMessage(message);
                break;
            // Event 320 carries a schedule id in arg1; only the first schedule with that id is
            // removed.
            case 320:
                int delScheduleId = event.arg1;

                for (int i = 0; i < scheduleList.size(); i++) {
                    if (scheduleList.get(i).id == delScheduleId) {
                        scheduleList.remove(i);
                        break;
                    }
                }
                scheduleAdapter.notifyDataSetChanged();

                break;
            // Event 318 adds a schedule. Inserting at size - 1 keeps the add row last; for
            // example, [A, B, add] becomes [A, B, new, add].
            case 318:
                ScheduleInfo newScheduleInfo = (ScheduleInfo) event.obj;
                scheduleList.add(scheduleList.size() - 1, newScheduleInfo);
                scheduleAdapter.notifyDataSetChanged();
                break;
            // Event 319 replaces the real schedule with the same id. The fakeType 0 test keeps the
            // add row from being matched.
            case 319:
                ScheduleInfo scheduleInfo = (ScheduleInfo) event.obj;
                for (int i = 0; i < scheduleList.size(); i++) {
                    if (scheduleList.get(i).id == scheduleInfo.id && scheduleList.get(i).fakeType == 0) {

                        scheduleList.set(i, scheduleInfo);
                        break;
                    }
                }
                scheduleAdapter.notifyDataSetChanged();

                break;

        }
    }

    /**
     * Renders scheduleList directly. getItemId returns the position, so row ids shift whenever the
     * list changes.
     */
    private class ScheduleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scheduleList.size();
        }

        @Override
        public ScheduleInfo getItem(int position) {
            return scheduleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is recycled, the row's cached views come back from its tag;
            // otherwise the row is inflated and its views are cached on it.
            ScheduleViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(AppResources.layout.item_scene_mode_info_schedule, null);
                holder = new ScheduleViewHolder();
                holder.contentView = convertView.findViewById(AppResources.id.ll_schedule_content);
                holder.addScheduleView = convertView.findViewById(AppResources.id.ll_add_schedule);
                holder.timeInfoView = convertView.findViewById(AppResources.id.tv_time_info);
                holder.weekInfoView = convertView.findViewById(AppResources.id.tv_week_info);
                holder.dividerView = convertView.findViewById(AppResources.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleViewHolder) convertView.getTag();
            }

            // The first row gets the top background, the last the bottom one, and the others the
            // middle one. The divider is then hidden on the last row, when there is only one row,
            // and on the second-to-last row, which is the last real schedule because the add row
            // follows it. Example with 3 rows: row 0 is top with a divider, row 1 is middle
            // without one, and row 2 is bottom without one.
            if (position == 0) {
                holder.contentView.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
                holder.dividerView.setVisibility(View.VISIBLE);
            } else if (position == getCount() - 1) {
                holder.contentView.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.contentView.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            if (getCount() == 1) {
                holder.dividerView.setVisibility(View.GONE);
            }

            if (position == getCount() - 2) {
                holder.dividerView.setVisibility(View.GONE);
            }

            ScheduleInfo info = getItem(position);
            // The placeholder shows only the add view, with its own background. Real rows hide the
            // add view again, because a recycled view may have shown it.
            if (info.fakeType == 1) {
                holder.addScheduleView.setVisibility(View.VISIBLE);
                holder.addScheduleView.setBackgroundResource(AppResources.drawable.bg_home_function_mode_new);
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.addScheduleView.setVisibility(View.GONE);
                holder.contentView.setVisibility(View.VISIBLE);
                bindSchedule(holder, info);
            }
            return convertView;
        }

        private void bindSchedule(ScheduleViewHolder holder, ScheduleInfo info) {
            // Shows start[0] as the hour and start[1] as the minute in local time, and shifts the
            // repeat-day flags when the conversion crosses midnight.
            int hour24 = info.start[0];
            // The whole local offset is applied, as in ScheduleAddFragment: an offset of +330
            // minutes adds 5 hours and 30 minutes, and a minute overflow carries into the hour.
            int offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
            hour24 += offsetMin / 60;
            // With a negative offset both parts are negative, because Java division and remainder
            // truncate toward zero. An offset of -570 gives -9 hours and -30 minutes, so a start
            // of 00:15 becomes hour -9 and minute -15, then minute 45 and hour -10, and finally
            // 14:45 on the previous day.
            int minute = info.start[1] + offsetMin % 60;
            if (minute < 0) {
                minute += 60;
                hour24--;
            } else if (minute >= 60) {
                minute -= 60;
                hour24++;
            }

            // repeatDayTemp keeps repeat_day unchanged unless the local hour falls outside 0 to
            // 23.
            int repeatDayTemp = info.repeat_day;
            if (hour24 < 0) {
                //日跳变
                hour24 += 24;
                repeatDayTemp = 0;
                // Moving to the previous day shifts each repeat flag from index i to i - 1, with
                // index 0 wrapping to 6; for example, a flag at index 3 ends up at index 2.
                for (int i = 0; i < 7; ++i) {
                    int endIndex = ((i - 1) < 0 ? 6 : (i - 1)) % 7;
                    int startIndex = i;

                    int isSet = CommonUtils.getBit(info.repeat_day, startIndex);
                    repeatDayTemp = (int) CommonUtils.setBit(repeatDayTemp, isSet, endIndex);
                }
            } else if (hour24 >= 24) {
                //日跳变
                hour24 -= 24;
                repeatDayTemp = 0;
                // Moving to the next day shifts each flag from index i to i + 1, with index 6
                // wrapping to 0.
                for (int i = 0; i < 7; ++i) {
                    int startIndex = i;
                    int endIndex = ((i + 1) > 6 ? 0 : (i + 1)) % 7;

                    int isSet = CommonUtils.getBit(info.repeat_day, startIndex);
                    repeatDayTemp = (int) CommonUtils.setBit(repeatDayTemp, isSet, endIndex);
                }
            }

            String timeInfoString = formatTime(hour24, minute);

            StringBuilder timeTxtBuilder = new StringBuilder();
            // The format resource receives the 12-hour text and an AM/PM label chosen from the
            // 24-hour value.
            timeTxtBuilder.append(String.format(getResources().getString(AppResources.string.scene_schedule_time_format),
                    timeInfoString, getAmPmText(hour24)));

            holder.timeInfoView.setText(timeTxtBuilder);
            holder.weekInfoView.setText(ScheduleInfo.getDaysString(repeatDayTemp));

        }

        /**
         * Converts to a 12-hour clock with two-digit parts. Hours 13 to 23 lose 12, while 12 stays
         * 12 and 0 stays 0. Examples: 14:05 gives "02:05", 12:30 gives "12:30" and 0:07 gives
         * "00:07".
         */
        private String formatTime(int hour, int minute) {
            if (hour >= 12) {
                if (hour > 12) {
                    hour -= 12;
                }
                return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
            } else {
                if (hour == 0) {
                    hour = 0;
                }
                return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
            }
        }

        /**
         * Hours 12 and above read as PM, so noon shows as 12 PM and midnight, through formatTime,
         * as 00 AM.
         */
        private String getAmPmText(int hour) {
            if (hour >= 12) {
                return AppUtils.getStringRes(AppResources.string.pm);
            }
            return AppUtils.getStringRes(AppResources.string.am);
        }

        /**
         * Cached child views of one schedule row, stored as that row's tag.
         */
        private class ScheduleViewHolder {
            private View contentView;
            private View addScheduleView;
            private TextView timeInfoView;
            private TextView weekInfoView;
            private View dividerView;
        }
    }

    /**
     * Renders deviceDisplayList. Each row shows a status line only for the settings that apply to
     * that device's type, ownership and passive flag.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceDisplayList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceDisplayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(AppResources.layout.item_scene_mode_device, null);
                holder = new DeviceViewHolder();
                holder.iconView = convertView.findViewById(AppResources.id.iv_device_icon);
                holder.nameView = convertView.findViewById(AppResources.id.tv_device_name);
                holder.sharedByView = convertView.findViewById(AppResources.id.tv_shared_by);
                holder.cameraStatusView = convertView.findViewById(AppResources.id.tv_camera_status);
                holder.accessStatusView = convertView.findViewById(AppResources.id.tv_access_status);
                holder.motionStatusView = convertView.findViewById(AppResources.id.tv_motion_detection_status);
                holder.notificationStatusView = convertView.findViewById(AppResources.id.tv_notification_status);
                holder.shareStatusView = convertView.findViewById(AppResources.id.tv_share_status);
                holder.contentLayout = convertView.findViewById(AppResources.id.ll);
                holder.dividerLine = convertView.findViewById(AppResources.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            // Uses the same backgrounds as the schedule list, but only the last row drops its
            // divider. With a single row, the first-row branch wins, so that row gets the top
            // background and a visible divider.
            if (position == 0) {
                holder.contentLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
                holder.dividerLine.setVisibility(View.VISIBLE);
            } else if (position == getCount() - 1) {

                holder.contentLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
                holder.dividerLine.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
                holder.dividerLine.setVisibility(View.VISIBLE);
            }


            bindItem(position, holder);
            return convertView;
        }

        private void bindItem(int position, final DeviceViewHolder holder) {
            final PushAlarmItem item = deviceDisplayList.get(position);
            if (item == null)
                return;

            holder.nameView.setText(item.device_name);

            String physicalId = item.physical_id;
            // For a passive item with a hub_id, the shared-by lookup uses the hub's id instead of
            // the item's own physical_id.
            if (item.is_passive == 1 && !TextUtils.isEmpty(item.hub_id))
                physicalId = item.hub_id;

            // The shared-by line is filled asynchronously from the DeviceItem's from_email. When
            // there is no device or no email, the line is hidden.
            DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem device) {

                    if (device != null && !TextUtils.isEmpty(device.from_email)) {
                        holder.sharedByView.setVisibility(View.VISIBLE);
                        String sharedBy = String.format(getResources().getString(AppResources.string.txt_item_device_mode_from), device.from_email);
                        holder.sharedByView.setText(sharedBy);
                    } else {
                        holder.sharedByView.setVisibility(View.GONE);
                    }
                }
            });

            // The camera line is hidden for type 36. Otherwise it shows only for owned, active
            // items whose device_on is not -1 and whose type is outside the listed set; device_on
            // 1 reads as on, any other value as off.
            if (item.device_type == 36) {
                holder.cameraStatusView.setVisibility(View.GONE);
            } else {
                if (item.is_owner == 1 && item.device_on != -1 && item.device_type != 6 &&
                        item.device_type != 3 && item.device_type != 8 &&
                        item.device_type != 1 && item.device_type != 30 &&
                        item.device_type != 15 && item.device_type != 16 &&
                        item.device_type != 2 && item.device_type != 19 && item.is_passive == 0) {
                    holder.cameraStatusView.setVisibility(View.VISIBLE);
                    if (item.device_on == 1) {
                        holder.cameraStatusView.setText(getString(AppResources.string.switch_type_camera) + " "
                                + getString(AppResources.string.status_turn_on));
                    } else {
                        holder.cameraStatusView.setText(getString(AppResources.string.switch_type_camera) + " "
                                + getString(AppResources.string.status_turn_off));
                    }
                } else {
                    holder.cameraStatusView.setVisibility(View.GONE);
                }
            }

            // The access line needs an owned item, a use_on other than -1, and a type outside 20,
            // 19, 28, 31, 33, 32 and 25. use_on 1 reads as on; any other value reads as off.
            if ((item.is_owner == 1) && (item.use_on != -1) && (item.device_type != 20)
                    && (item.device_type != 19) &&
                    (item.device_type != 28) && (item.device_type != 31) &&
                    (item.device_type != 33) && (item.device_type != 32) &&
                    (item.device_type != 25)) {
                if (item.use_on == 1) {
                    holder.accessStatusView.setText(getString(AppResources.string.switch_type_access) + " "
                            + getString(AppResources.string.status_turn_on));
                } else {
                    holder.accessStatusView.setText(getString(AppResources.string.switch_type_access) + " "
                            + getString(AppResources.string.status_turn_off));
                }
                holder.accessStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.accessStatusView.setVisibility(View.GONE);
            }

            // The motion detection line shows only for owned type 31 items whose value is not -1.
            if ((item.is_owner == 1) && (item.motion_detection != -1)
                    && (item.device_type == 31)) {
                if (item.motion_detection == 1) {
                    holder.motionStatusView.setText(getString(AppResources.string.switch_type_motion_detection) + " "
                            + getString(AppResources.string.status_turn_on));
                } else {
                    holder.motionStatusView.setText(getString(AppResources.string.switch_type_motion_detection) + " "
                            + getString(AppResources.string.status_turn_off));
                }
                holder.motionStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.motionStatusView.setVisibility(View.GONE);
            }

            // The notification line is hidden for types 30, 15, 16, 19 and 2, and for alarm_push
            // values other than 0 and 1. For example, alarm_push 2 sets the no-change text but
            // leaves the line hidden.
            if (item.device_type == 30 ||
                    item.device_type == 15 ||
                    item.device_type == 16 ||
                    item.device_type == 19 ||
                    item.device_type == 2) {
                holder.notificationStatusView.setVisibility(View.GONE);
            } else if (item.alarm_push == 1) {
                holder.notificationStatusView.setText(getString(AppResources.string.switch_type_notification) + " "
                        + getString(AppResources.string.status_turn_on));
                holder.notificationStatusView.setVisibility(View.VISIBLE);
            } else if (item.alarm_push == 0) {
                holder.notificationStatusView.setText(getString(AppResources.string.switch_type_notification) + " "
                        + getString(AppResources.string.status_turn_off));
                holder.notificationStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.notificationStatusView.setText(getString(AppResources.string.status_no_change));
                holder.notificationStatusView.setVisibility(View.GONE);
            }

            // The share line shows for owned, active devices other than type 31; share_on 1 reads
            // as on, anything else as off.
            if ((item.is_owner == 1) && (item.is_passive == 0)
                    && (item.device_type != 31)) {
                holder.shareStatusView.setVisibility(View.VISIBLE);
                if (item.share_on == 1) {
                    holder.shareStatusView.setText(getString(AppResources.string.switch_type_share) + " "
                            + getString(AppResources.string.status_turn_on));
                } else {
                    holder.shareStatusView.setText(getString(AppResources.string.switch_type_share) + " "
                            + getString(AppResources.string.status_turn_off));
                }
            } else {
                holder.shareStatusView.setVisibility(View.GONE);
            }

            // A bundled drawable from getDeviceIcon is set first. When a device_model is known,
            // either on the item or, for active items, from the DeviceManager lookup, its icon URL
            // with token is also passed to ImageLoader for the same view. Passive items without a
            // model keep the bundled drawable.
            int resId = getDeviceIcon(item);

            holder.iconView.setActualImageResource(resId);

            if (CommonUtils.isNullOrEmpty(item.device_model)) {
                if (item.is_passive == 0) {
                    deviceManager.getDeviceAsync(item.physical_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem device) {
                            if (device == null) {
                                return;
                            }
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(device.device_model)), holder.iconView);
                        }
                    });
                }
            } else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(item.device_model)), holder.iconView);
            }
        }

        /**
         * Maps the type to a bundled drawable: types 3 and 8 share one, 6 and 14 share another,
         * and 28 and 33 share a third. Types without a case get dev_icon_ipc when active and
         * AccessItem.getAccIcon when passive.
         */
        private int getDeviceIcon(PushAlarmItem item) {
            int resId = 0;
            switch (item.device_type) {
                case 1:
                    resId = AppResources.drawable.dev_icon_nvr;
                    break;
                case 2:
                    resId = AppResources.drawable.dev_icon_dvr;
                    break;
                case 3:
                case 8:
                    resId = AppResources.drawable.dev_icon_bell;
                    break;
                case 6:
                case 14:
                    resId = AppResources.drawable.dev_icon_lamp;
                    break;
                case 7:
                    resId = AppResources.drawable.dev_icon_pivot;
                    break;
                case 28:
                case 33:
                    resId = AppResources.drawable.dev_icon_curtain;
                    break;
                case 32:
                    resId = AppResources.drawable.dev_icon_ceiling_lamp;
                    break;
                case 29:
                    resId = AppResources.drawable.product_icon_lock;
                    break;
                default:
                    if (item.is_passive == 0) {
                        resId = AppResources.drawable.dev_icon_ipc;
                    } else {
                        resId = AccessItem.getAccIcon(item.device_type);
                    }
                    break;
            }
            return resId;
        }

        /**
         * Cached child views of one device row, stored as that row's tag.
         */
        private class DeviceViewHolder {
            SimpleDraweeView iconView;
            TextView nameView;
            TextView sharedByView;
            TextView cameraStatusView;
            TextView accessStatusView;
            TextView motionStatusView;
            TextView notificationStatusView;
            TextView shareStatusView;
            LinearLayout contentLayout;
            View dividerLine;
        }
    }
}
