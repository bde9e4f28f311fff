/*
 * Shows a device's ONVIF on/off switch, a LAN IP readout and a row that opens the password screen.
 * On start it reads the device id from the intent, fetches the current switch state over HTTP,
 * builds the settings engine and then asks that engine for the LAN IP, whose callback fills the IP
 * text. Toggling the switch sends the new state to the server, and the container of extra settings
 * stays visible only while the switch is on.
 */
package com.cydedex.cruise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;

import account.LoginManager;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnvifActivity extends BaseActivity {

    private LoadingSwitch onvifSwitch;
    private ViewGroup container;
    private View settingRow;
    private String deviceId;
    /**
     * Created in initEngine, then destroyed and nulled in onDestroy; requestLanIp checks it for
     * null, so a request made after destruction does nothing.
     */
    private DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.SetResultCallback statusListener;
    private TextView ipText;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        LoginManager.clearPendingLogins();
        setContentView(AppResources.layout.courise_onvif_activity);
        setTitle("Onvif");
        // The password screen reads the id under this same extra key when it is forwarded below,
        // so the two keys must stay in sync.
        deviceId = getIntent().getStringExtra("extra_device_id");
        onvifSwitch = findViewById(AppResources.id.mSwitch);
        container = findViewById(AppResources.id.mContainer);
        settingRow = findViewById(AppResources.id.mRl_setting);
        ipText = findViewById(AppResources.id.mTvIp);
        settingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnvifActivity.this, OnvifSettingActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                startActivity(intent);
            }
        });
        onvifSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int state) {

                // State 0 means off and any other value means on; the container changes only after
                // the server answers, so the screen follows the server's result rather than the
                // tap alone.
                DeviceApi.setOnvifSwitch(deviceId, state, new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject backData) {
                        if (ErrorCodes.isSuccess(code)) {
                            if (state == 0) {
                                container.setVisibility(View.GONE);
                            } else {
                                container.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Request failed: revert the switch to its previous state
                            if (state == 0) {
                                onvifSwitch.setSwitchState(1);
                                container.setVisibility(View.VISIBLE);
                            } else {
                                onvifSwitch.setSwitchState(0);
                                container.setVisibility(View.GONE);
                            }
                            Toast.makeText(OnvifActivity.this, getResources().getString(AppResources.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
        // Order matters here: requestLanIp only sends while accSetEngine is non-null, so
        // initEngine must run before it or the LAN IP is never requested.
        loadOnvifState(deviceId);
        initEngine();
        requestLanIp();
    }

    public void setIpText(String ip) {
        ipText.setText(ip);
    }

    public void requestLanIp() {
        JSONObject obj = new JSONObject();
        try {
            // The engine receives a JSON string of the form
            // {"get_type":"lan_ip","physical_id":<deviceId>}, and the reply arrives through the
            // callback set in initEngine.
            obj.put("get_type", "lan_ip");
            obj.put("physical_id", deviceId);
        } catch (JSONException e) {
        }

        if (null != accSetEngine) {
            accSetEngine.getCommonConfig(obj.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != accSetEngine) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
    }

    /**
     * Any nonzero state counts as on, so a value of 2 shows the container just as 1 does.
     */
    public void updateSwitchState(int state) {
        if (state == 0) {
            onvifSwitch.setSwitchState(0);
            container.setVisibility(View.GONE);
        } else {
            onvifSwitch.setSwitchState(1);
            container.setVisibility(View.VISIBLE);
        }
    }

    public void loadOnvifState(String deviceId) {
        DeviceApi.getDeviceListByIds(deviceId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject backData) {
                try {
                    // Only the first element of data is read, and a missing onvif_switch key
                    // leaves state at 0, so the switch shows off; a null response, an empty array
                    // or a wrong type throws, the exception is swallowed, and the switch keeps
                    // whatever state it had before.
                    JSONArray dataArray = backData.getJSONArray("data");
                    JSONObject data = dataArray.getJSONObject(0);
                    int state = 0;
                    if (data.has("onvif_switch")) {

                        state = data.getInt("onvif_switch");
                    }
                    updateSwitchState(state);
                } catch (Exception e) {
                }
            }
        });
    }

    public void initEngine() {
        accSetEngine = new DeviceAccSetEngine(deviceId);
        statusListener = new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int requestType, boolean success, String config) {
                try {
                    // This is a plain substring test on the raw reply: a match is parsed as JSON
                    // and its lan_ip value is shown, while any other reply shows a single space so
                    // an older IP is cleared; requestType and success are not consulted.
                    if (config.contains("lan_ip")) {
                        JSONObject info = new JSONObject(config);
                        String lanIp = info.getString("lan_ip");
                        setIpText(lanIp);
                    } else {
                        setIpText(" ");
                    }
                } catch (Exception e) {
                }
            }
        };
        accSetEngine.setCallback(statusListener);
    }
}
