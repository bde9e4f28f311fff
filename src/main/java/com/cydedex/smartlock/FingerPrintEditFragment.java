/*
 * Edits one saved fingerprint of a lock: its name is shown for editing, the title bar's right
 * button renames it over HTTP through DeviceApi.setLockFingers, and the delete button sends
 * op_type 7 through DeviceAccSetEngine. onCreate needs both the device and the fingerprint in the
 * arguments. A delete reply on target 31 closes the loading dialog and, on success, posts event
 * 412 and closes the page. A rename result posts event 413 and closes the page while it is still
 * alive.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.fingerprint.FingerprintResponse;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.JsonUtil;

public class FingerPrintEditFragment extends com.cydedex.library.base.TitleBarActivity
        implements DeviceAccSetEngine.SetResultCallback, View.OnClickListener {

    /**
     * Argument key for the FingerprintResponse.Fingerprint being edited.
     */
    public static String EXTRA_FINGERPRINT_ITEM = "extra_fingerprint_item";

    private DeviceItem deviceItem;
    private FingerprintResponse.Fingerprint fingerPrintItem;
    private EditText nameEdit;

    private View deleteButton;
    /**
     * Used only by the delete flow; rename keeps its own local dialog.
     */
    private Dialog loadingDialog;

    private DeviceAccSetEngine accSetEngine;

    /**
     * op_type 7 sends finger_id as a one-element array. The loading dialog opens after the request
     * and is closed in onSetResult on target 31.
     */
    private void requestDeleteFinger() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 7);
            JSONObject requestData = new JSONObject();
            requestData.put("passive_id", deviceItem.physical_id);

            JSONArray array = new JSONArray();
            // The single finger_id is wrapped in an array.
            array.put(fingerPrintItem.getFinger_id());

            requestData.put("finger_id", array);
            jsonObject.put("request_data", requestData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonConfig(jsonObject.toString());
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
    }

    /**
     * Sends [{"finger_id": <id>, "finger_name": name}] with 2 as the second argument of
     * setLockFingers.
     */
    private void submitRenameFinger(String name) {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("finger_id", fingerPrintItem.getFinger_id());
            object.put("finger_name", name);

            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceApi.setLockFingers(deviceItem, 2, array.toString(),
                new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int operateId, JSONObject jsonObject) {
                        // Posted for every result whatever operateId is, and before the liveness
                        // check, so it is sent even after the screen has gone.
                        NavigationHelper.openPlayer(new EventMessage(413));

                        // Stops here if the screen is gone, so the dialog and finishPage are not
                        // touched.
                        if (!isAlive()) return;
                        if (loading != null && loading.isShowing()) loading.dismiss();
                        finishPage();
                    }
                });
    }

    @Override
    protected void onLeftClick() {
        finishPage();
    }

    @Override
    protected void onRightClick() {
        // TextUtils.isEmpty checks only length, so a name of just spaces passes and is sent.
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            AppUtils.showShortToast("The finger name can not be null");
            return;
        }

        submitRenameFinger(name);
    }

    @Override
    public void onSetResult(int target, boolean success, String value) {
        // Results arriving after the screen is gone are dropped, including the dismissal of the
        // dialog.
        if (!isAlive()) return;
        switch (target) {
            case 31:
                // Dismissed before success is checked, so the dialog closes on both outcomes.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (!success) {
                    AppUtils.showShortToast(value);
                    return;
                }

                // Successful replies with other op_types leave the page open.
                if (7 == JsonUtil.getInt(value, "op_type")) {
                    NavigationHelper.openPlayer(new EventMessage(412));
                    finishPage();
                }
                break;
        }
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_delete_fingerprint) {
            requestDeleteFinger();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fingerPrintItem = (FingerprintResponse.Fingerprint) serializeFromArguments(EXTRA_FINGERPRINT_ITEM);
        // Requires a device in the arguments; the engine is keyed by the hub, while requests name
        // the lock by physical_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy; later callbacks are also dropped by the isAlive check.
        accSetEngine.destroy();
        accSetEngine = null;

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_prints);

        nameEdit = (EditText) findView(R.id.et_fingerprint_name);
        // Pre-fills the current name so an unchanged save resends it.
        nameEdit.setText(fingerPrintItem.getFinger_name());

        deleteButton = findView(R.id.btn_delete_fingerprint);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_edit, null);
    }
}
