/*
 * Waits while the lock enrolls a new fingerprint, polling the hub through DeviceAccSetEngine every
 * three seconds. onViewReady schedules the first poll, the handler's message 1 sends an op_type 3
 * query, and onSetResult either schedules the next poll, opens the naming page with the new
 * finger_id, or switches to a failure state. The single button sends op_type 5 to cancel in the
 * normal state, or op_type 4 in the failure state; those replies arrive on target 31. onDestroy
 * removes pending polls before destroying the engine.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.JsonUtil;

/**
 * 添加指纹--等待扫描获取指纹的Fragment
 */
public class FingerPrintAddWaitFragment extends BaseFragment implements View.OnClickListener,
        DeviceAccSetEngine.SetResultCallback {
    private DeviceItem deviceItem;
    /**
     * Created in onCreate for the device's hub_id with this page as the callback; destroyed and
     * set to null in onDestroy.
     */
    private DeviceAccSetEngine accSetEngine;

    private TextView tipView;
    private LoadingBtn actionButton;
    /**
     * Chooses what the button sends: true sends op_type 4, false sends op_type 5.
     */
    private boolean isAddFailed = false;

    /**
     * Polling is a chain: each empty or status-2 reply schedules the next message 1 three seconds
     * later, and any other outcome ends the chain.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    requestAddStatus();
                    break;
            }
        }
    };

    /**
     * op_type 5 goes through setCommonConfig. A successful reply on target 31 posts event 411 and
     * closes the page.
     */
    private void requestCancelAdd() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 5);
            JSONObject requestData = new JSONObject();
            requestData.put("passive_id", deviceItem.physical_id);
            jsonObject.put("request_data", requestData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonConfig(jsonObject.toString());
    }

    /**
     * op_type 3 queries the add status. The reply arrives in onSetResult on target 32.
     */
    private void requestAddStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 3);
            JSONObject requestData = new JSONObject();
            requestData.put("passive_id", deviceItem.physical_id);
            jsonObject.put("request_data", requestData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The status query uses getCommonConfig, while op_types 4 and 5 use setCommonConfig and
        // answer on target 31.
        accSetEngine.getCommonConfig(jsonObject.toString());
    }

    /**
     * Passes the same device plus the new finger_id to FingerPrintNameFragment.
     */
    private void openAddResult(String fingerId) {
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putString("extra_finger_id", fingerId);

        startFragment(FingerPrintNameFragment.class, args);
    }

    /**
     * op_type 4 is sent from the failure state. A successful reply restores the tip text and
     * restarts polling.
     */
    private void requestStopAdd() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 4);
            JSONObject requestData = new JSONObject();
            requestData.put("passive_id", deviceItem.physical_id);
            jsonObject.put("request_data", requestData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonConfig(jsonObject.toString());
    }

    /**
     * Sets the flag together with the texts so the next button press sends op_type 4.
     */
    private void showAddFailed() {
        isAddFailed = true;
        tipView.setText(R.string.txt_smartlock_finger_print_add_failed);
        actionButton.setText(R.string.retry);
    }

    /**
     * Clears the flag so the next button press cancels with op_type 5.
     */
    private void showAddTip() {
        isAddFailed = false;
        tipView.setText(R.string.txt_smartlock_finger_print_add_new_add_tip);
        actionButton.setText(R.string.cancel);
    }

    @Override
    public void onSetResult(int target, boolean success, String value) {
        switch (target) {
            case 32:
                if (success) {
                    // A successful reply with any other op_type schedules no new poll, so polling
                    // stops there.
                    if (3 == JsonUtil.getInt(value, "op_type")) {
                        String data = JsonUtil.getString(value, "result_data");
                        // Empty result_data means no status yet, so another query is sent after
                        // 3000 ms.
                        if (TextUtils.isEmpty(data)) {
                            handler.sendEmptyMessageDelayed(1, 3 * 1000);
                        } else {
                            int status = JsonUtil.getInt(data, "cur_fingerprint_status");
                            // Status 1 ends polling and opens the naming page with finger_id.
                            // Status 2 keeps polling. Any other status stops polling and shows
                            // the failure state.
                            if (1 == status) {
                                // Event 411 is posted before leaving, the same event the cancel
                                // path posts.
                                NavigationHelper.openPlayer(new EventMessage(411));
                                openAddResult(JsonUtil.getString(data, "finger_id"));
                            } else if (2 == status) {
                                handler.sendEmptyMessageDelayed(1, 3 * 1000);
                            } else {
                                showAddFailed();
                            }
                        }
                    }
                } else {
                    // A failed query ends polling and shows the retry state.
                    showAddFailed();
                }
                break;
            case 31:
                if (success) {
                    int opType = JsonUtil.getInt(value, "op_type");
                    if (5 == opType) {
                        NavigationHelper.openPlayer(new EventMessage(411));
                        finishPage();
                    } else if (4 == opType) {
                        showAddTip();
                        handler.sendEmptyMessageDelayed(1, 3 * 1000);
                    }
                } else {
                    // A failed stop or cancel only shows the returned text; isAddFailed and
                    // polling are unchanged.
                    AppUtils.showShortToast(value);
                }
                break;
        }
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // The first status query goes out three seconds after the view is ready.
        handler.sendEmptyMessageDelayed(1, 3 * 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The action button is the only clicked view; its label and its request both follow
        // isAddFailed.
        if (id == R.id.btn_add_new_fingerprint_cancel) {
            if (isAddFailed) {
                requestStopAdd();
            } else {
                requestCancelAdd();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Requires a device in the arguments; the engine is keyed by hub_id, while each request
        // names the lock by physical_id as passive_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Drops any queued message 1 so requestAddStatus cannot run after the engine is nulled
        // below.
        handler.removeCallbacksAndMessages(null);
        accSetEngine.destroy();
        accSetEngine = null;

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);

        tipView = (TextView) findView(R.id.tv_add_tip);
        actionButton = (LoadingBtn) findView(R.id.btn_add_new_fingerprint_cancel);
        actionButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent, so root layout params in the XML are not applied.
        return inflater.inflate(R.layout.fragment_finger_print_add_wait, null);
    }
}
