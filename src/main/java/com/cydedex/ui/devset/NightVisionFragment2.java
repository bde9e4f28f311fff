/*
 * Shows a device's night-vision mode as three tabs and changes it when one is tapped. setupViews
 * finds the tabs and hint text, attaches click listeners and loads the device record. The first
 * element of the reply is parsed into a DeviceItem and kept in device. updateTabStyles then
 * highlights the tab that matches device.nightvision. A tap maps to mode 1, 4 or 5 and is sent
 * with the device's physical_id; on success the local copy is updated and the tabs are restyled.
 * Each request shows a loading dialog that its reply dismisses.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.schedule2.ScheduleManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NightVisionFragment2 extends BaseFragment implements View.OnClickListener {
    private DeviceItem device;
    private String deviceId;
    /**
     * Starts at 1 and is set from the loaded device, but the tab styling reads device.nightvision
     * directly.
     */
    private int nightVisionMode;
    private TextView oneTab;
    private TextView twoTab;
    private TextView threeTab;
    private TextView hintText;

    /**
     * Both requests store their dialog here; each reply dismisses whichever dialog is in the field
     * at that moment.
     */
    private Dialog progressDialog;

    public NightVisionFragment2() {
        super();
        nightVisionMode = 1;
    }

    /**
     * Packs the device id, type and channel id into the arguments; in this class only the device
     * id is read back, in onCreate.
     */
    public static NightVisionFragment2 newInstance(String deviceId, int type, int cid) {
        NightVisionFragment2 f = new NightVisionFragment2();

        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putInt("type", type);
        args.putInt("EXTRA_CHANNEL_ID", cid);

        f.setArguments(args);

        return f;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_night_vision);
    }

    @Override
    protected void setupViews() {
        this.oneTab = (TextView)findView(R.id.mTvOne);
        this.twoTab = (TextView)findView(R.id.mTvTwo);
        this.threeTab = (TextView)findView(R.id.mTvThree);
        this.hintText = (TextView)findView(R.id.tv_hint);

        this.oneTab.setOnClickListener(this);
        this.twoTab.setOnClickListener(this);
        this.threeTab.setOnClickListener(this);

        loadDeviceInfo();
    }
    public void setNightVisionMode(final int mode) {
        // Until loadDeviceInfo has set device, taps send no request.
        if (this.device == null) {
            return;
        }
        progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        // This call identifies the device by physical_id rather than by the deviceId used for
        // loading.
        ScheduleManager.getInstance().setNightVision(this.device.physical_id, mode,new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultJson) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccess(resultCode)) {
                    // The local copy changes only on success, so the tabs always show the last
                    // mode the server accepted.
                    device.nightvision = mode;
                    updateTabStyles();
                }
            }
        });
    }

    public void loadDeviceInfo() {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceListByIds(this.deviceId, (resultCode, resultJson) -> {
            progressDialog.dismiss();
                    if (ErrorCodes.isSuccess(resultCode)) {
                        try {
                            JSONArray jArr = resultJson.getJSONArray("data");
                            // Only the first device in "data" is parsed.
                            device = DeviceItem.createFromJson(jArr.getJSONObject(0));
                            nightVisionMode = device.nightvision;
                            updateTabStyles();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Covers both a parse failure and a JSONException thrown before device was
                        // set; either way the user sees the same error toast as for a failed
                        // request.
                        if (device == null) {
                            AppUtils.showShortToastRes(R.string.errcode_100100107);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
            }
        );
    }

    public void updateTabStyles() {
        // Mode 1 highlights the first tab, 4 the second and 5 the third: accent background with
        // white text, the others white with black text. Any other mode leaves the styles and hint
        // unchanged.
        switch (device.nightvision) {
        case 1:
            this.oneTab.setBackgroundColor(getResources().getColor(R.color.color_accent));
            this.twoTab.setBackgroundColor(Color.WHITE);
            this.threeTab.setBackgroundColor(Color.WHITE);

            this.oneTab.setTextColor(Color.WHITE);
            this.twoTab.setTextColor(Color.BLACK);
            this.threeTab.setTextColor(Color.BLACK);

            hintText.setText(R.string.tips_txt_night_vision_lowpower_desc_one);

            break;

        case 4:
            this.oneTab.setBackgroundColor(Color.WHITE);
            this.twoTab.setBackgroundColor(getResources().getColor(R.color.color_accent));
            this.threeTab.setBackgroundColor(Color.WHITE);

            this.oneTab.setTextColor(Color.BLACK);
            this.twoTab.setTextColor(Color.WHITE);
            this.threeTab.setTextColor(Color.BLACK);

            hintText.setText(R.string.tips_txt_night_vision_lowpower_desc_two);
            break;

        case 5:
            this.oneTab.setBackgroundColor(Color.WHITE);
            this.twoTab.setBackgroundColor(Color.WHITE);
            this.threeTab.setBackgroundColor(getResources().getColor(R.color.color_accent));

            this.oneTab.setTextColor(Color.BLACK);
            this.twoTab.setTextColor(Color.BLACK);
            this.threeTab.setTextColor(Color.WHITE);

            hintText.setText(R.string.tips_txt_night_vision_lowpower_desc_three);
            break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without a parent; the base class decides where the returned view
        // goes.
        View view = inflater.inflate(R.layout.fragment_night_vision_lowpower_setting, null);

        return view;
    }

    @Override
    public void onClick(View v) {
        // These tab-to-mode values must match the cases in updateTabStyles, or a successful change
        // would leave no tab highlighted.
        if (v.getId() == R.id.mTvOne) {
            setNightVisionMode(1);
        } else if (v.getId() == R.id.mTvTwo) {
            setNightVisionMode(4);
        } else if (v.getId() == R.id.mTvThree) {
            setNightVisionMode(5);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from the arguments set in newInstance and is used by loadDeviceInfo.
        this.deviceId = getArguments().getString("extra_device_id");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the options-menu item with id 5 whenever the menu is prepared, if the menu has
            // one.
            MenuItem menuItem = menu.findItem(5);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }
}
