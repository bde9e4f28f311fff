/*
 * Shows one ceiling lamp attached to a hub and switches it on or off. On start it reads the hub
 * DeviceItem and the lamp AccessItem from the extras, queries the hub's passive devices and sets
 * the view from the matching entry's light_switch. A tap sends a command for the opposite of
 * lampState. lampState and the image change only when the callback reports success, so a failed
 * request leaves the view unchanged.
 */
package com.cydedex.ui.sensor.ceilinglamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;

public class CeilingLampActivity extends BaseActivity2 {
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    /**
     * Starts as off until the device query answers, so a tap before then sends an on command.
     */
    private LampState lampState = LampState.LAMP_OFF;
    private ImageView lampImage;
    private ImageButton switchButton;

    public enum LampState {
        LAMP_OFF,
        LAMP_ON
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ceiling_lamp);
        setTitle(R.string.txt_ceiling_lamp);
        mToolbar.setBackgroundResource(R.drawable.transparent);
        lampImage = findViewById(R.id.image);
        switchButton = findViewById(R.id.iv_turn_off);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLampCommand(lampState == LampState.LAMP_OFF ? LampState.LAMP_ON : LampState.LAMP_OFF);
            }
        });
        // Reads the extras that sendLampCommand and buildSwitchJson depend on.
        loadDeviceState();
    }

    private void sendLampCommand(final LampState state) {
        DeviceApi.setHubDeviceList(deviceItem, buildSwitchJson(state), new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int resultCode) {
                if (ErrorCodes.isSuccess(resultCode)) {
                    updateLampView(state);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Builds a one-element array, for example [{"physical_id":<lamp id>,"light_switch":1}] for
     * LAMP_ON, or 0 in place of 1 for LAMP_OFF.
     */
    private String buildSwitchJson(LampState state) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("physical_id", accessItem.physical_id);
            jsonObject.put("light_switch", (state == LampState.LAMP_ON) ? 1 : 0);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * lampState is changed only here, which keeps the image, the button's selected state and the
     * next toggle direction in step.
     */
    private void updateLampView(LampState state) {
        lampImage.setImageResource((state == LampState.LAMP_OFF) ? R.drawable.light_switch_off : R.drawable.bg_sunlight);
        lampState = state;
        switchButton.setSelected(state == LampState.LAMP_ON);
    }

    private void loadDeviceState() {
        // Both extras are required, since accessItem is used right away for the title and the
        // query.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        setTitle(accessItem.device_name);
        DeviceApi.getPassiveDevices(deviceItem.physical_id, deviceItem.type(), accessItem.physical_id, accessItem.device_type, new MomentCallbacks.ListResultListener() {
            @Override
            public void onResult(int resultCode, List items) {
                if (ErrorCodes.isSuccess(resultCode)) {
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            // Takes the fresh copy whose physical_id matches and stops at the
                            // first match. If nothing matches or items is null, the view stays off
                            // and no message is shown.
                            if (accessItem.physical_id.equals(((AccessItem) items.get(i)).physical_id)) {
                                accessItem = (AccessItem) items.get(i);
                                updateLampView(accessItem.light_switch == 1 ? LampState.LAMP_ON : LampState.LAMP_OFF);
                                return;
                            }
                        }
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }
}
