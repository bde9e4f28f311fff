/*
 * Shows one accessory's buzzer settings under a hub device: a trigger switch and away, home and
 * sleep mode switches, with the custom row always hidden. onCreate reads deviceItem and accessItem
 * from the arguments that newInstance packs. initView then binds the views and fills them from
 * accessItem. A trigger toggle sends a JSON array through DeviceApi.setHubDeviceList, while a mode
 * toggle goes through setBuzzerMode, which computes a new bit mask and sends it through
 * DeviceManager. On success accessItem is updated in place and notifyDataChanged posts it; on
 * failure the switch's cancel is called and accessItem is left as it was.
 */
package app.trigger;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.UrlUtils;

@SuppressLint("ValidFragment")
public class BuzzerDetailFragment extends BaseFragment {

    /**
     * Hub that owns the accessory; every request from this screen is sent against it.
     */
    protected DeviceItem deviceItem;
    /**
     * Source of the initial switch states, and changed in place after each successful write, so it
     * tracks the values the server accepted; it is also the object sent out by notifyDataChanged.
     */
    private AccessItem accessItem;
    private TextTextItemView triggerBuzzerItem, homeModeItem, awayModeItem, sleepModeItem, customModeItem;
    private TextView safeTipsView, accessNameView, accessIdView;
    private ImageView accessIconView;
    /**
     * Switch widgets taken from the rows in bindPageViews, so that callbacks can show and clear a
     * loading state on them.
     */
    private LoadingSwitch triggerSwitch, homeModeSwitch, awayModeSwitch, sleepModeSwitch, customModeSwitch;
    private DeviceManager deviceManager;

    /**
     * The bundle keys here must match the ones onCreate reads back.
     */
    public static BuzzerDetailFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        BuzzerDetailFragment fragment = new BuzzerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("extra_access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_buzzer_setting_detail, null);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    protected void initView() {
        // bindPageViews must run first, because initData writes into the view fields that it
        // assigns.
        bindPageViews();
        initData();
    }

    private void initData() {
        // The icon URL is built from the accessory's device model and then passed through the
        // token helper.
        ImageLoader.setViewImage(accessIconView, UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(accessItem.device_model)));
        accessNameView.setText(accessItem.device_name);
        accessIdView.setText("ID:" + accessItem.physical_id);

        // setBuzzerMode relies on this field, so mode changes work only after initView has run.
        deviceManager = DeviceManager.getInstance();

        //按access_item中数据初始化各个开关
        awayModeItem.setSwitchState((accessItem.mode_buzzer & 1) != 0 ? 1 : 0);
        // mode_buzzer is a bit mask: 1 away (set on the line above), 2 home, 4 sleep and 8 custom.
        // For example, a value of 5 turns on away and sleep and leaves home off.
        homeModeItem.setSwitchState((accessItem.mode_buzzer & 2) != 0 ? 1 : 0);
        sleepModeItem.setSwitchState((accessItem.mode_buzzer & 4) != 0 ? 1 : 0);
        customModeItem.setSwitchState((accessItem.mode_buzzer & 8) != 0 ? 1 : 0);
        // The trigger shows as on only when buzzer_trigger is exactly 1; any other value shows it
        // as off.
        triggerBuzzerItem.setSwitchState(accessItem.buzzer_trigger == 1 ? 1 : 0);

        // 这几类设备显示提示，且触发开关不可操作
        if (accessItem.device_type == 12 || accessItem.device_type == 11 || accessItem.device_type == 13) {
            // For device types 11, 12 and 13 the tip is shown and both the trigger row and its
            // switch are disabled. The mode switches stay usable if the trigger is already on.
            safeTipsView.setVisibility(View.VISIBLE);
            triggerBuzzerItem.setClickable(false);
            triggerBuzzerItem.getLoadingSwitchView().setEnabled(false);
        } else {
            safeTipsView.setVisibility(View.GONE);
        }

        // Mode rows are shown only while the trigger is on. The custom row stays hidden either
        // way, because updateModeVisibility never touches it.
        updateModeVisibility(accessItem.buzzer_trigger == 1);
    }

    private void bindPageViews() {
        accessIconView = (ImageView) findView(R.id.iv_access_icon);
        accessNameView = (TextView) findView(R.id.access_name);
        accessIdView = (TextView) findView(R.id.access_id);
        safeTipsView = (TextView) findView(R.id.safe_tips);
        triggerBuzzerItem = (TextTextItemView) findView(R.id.item_trigger_buzzer);
        homeModeItem = (TextTextItemView) findView(R.id.item_buzzing_home_mode);
        awayModeItem = (TextTextItemView) findView(R.id.item_buzzing_away_mode);
        sleepModeItem = (TextTextItemView) findView(R.id.item_buzzing_sleep_mode);
        customModeItem = (TextTextItemView) findView(R.id.item_buzzing_custom_mode);

        triggerSwitch = triggerBuzzerItem.getLoadingSwitchView();
        homeModeSwitch = homeModeItem.getLoadingSwitchView();
        awayModeSwitch = awayModeItem.getLoadingSwitchView();
        sleepModeSwitch = sleepModeItem.getLoadingSwitchView();
        customModeSwitch = customModeItem.getLoadingSwitchView();

        //自定义模式隐藏
        customModeItem.setVisibility(View.GONE);

        // The trigger listener is attached to the switch itself, while the mode listener is
        // attached to the rows. For example, turning the switch on sends
        // [{"physical_id":…,"buzzer_trigger":1}], and on success the three mode rows appear.
        triggerSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int check) {
                boolean checked = check == 1;
                // The loading state is cleared in the callback before the branch, so both success
                // and failure end the spinner.
                triggerSwitch.setLoading(true);
                DeviceApi.setHubDeviceList(deviceItem, buildTriggerJson(checked), new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int code) {
                        triggerSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(code)) {
                            // The local copy changes only after the server reports success, so a
                            // failed request leaves accessItem untouched.
                            accessItem.buzzer_trigger = checked ? 1 : 0;
                            updateModeVisibility(checked);
                            notifyDataChanged();
                        } else {
                            triggerSwitch.cancel();
                        }
                    }
                });
            }
        });
        // One listener serves all mode switches and branches on the id of the row handed to the
        // callback.
        homeModeItem.setOnCheckedChangedListener(modeSwitchListener);
        awayModeItem.setOnCheckedChangedListener(modeSwitchListener);
        sleepModeItem.setOnCheckedChangedListener(modeSwitchListener);
        customModeItem.setOnCheckedChangedListener(modeSwitchListener);
    }

    /**
     * Posts an EventMessage with code 7 that carries the updated accessItem. Every caller shown
     * runs it only after a successful write.
     */
    private void notifyDataChanged() {
        NavigationHelper.openPlayer(new EventMessage(7, accessItem));
    }

    /**
     * A field initializer, so it is already set when bindPageViews registers it on the rows. The
     * row ids map to setBuzzerMode types as home→1, away→0 and sleep→2.
     */
    LoadingSwitch.OnCheckedChangedListener modeSwitchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View v, int check) {
            // The id is that of the row the listener was registered on, not of the inner switch.
            int id = v.getId();
            if (id == R.id.item_trigger_buzzer) {
                boolean checked = check == 1;
                triggerSwitch.setLoading(true);
                DeviceApi.setHubDeviceList(deviceItem, buildTriggerJson(checked), new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int code) {
                        triggerSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(code)) {
                            accessItem.buzzer_trigger = checked ? 1 : 0;
                            updateModeVisibility(checked);
                            notifyDataChanged();
                        } else {
                            triggerSwitch.cancel();
                        }
                    }
                });

            } else if (id == R.id.item_buzzing_home_mode) {
                setBuzzerMode(1, check);

            } else if (id == R.id.item_buzzing_away_mode) {
                setBuzzerMode(0, check);

            } else if (id == R.id.item_buzzing_sleep_mode) {
                setBuzzerMode(2, check);

            }
        }
    };

    /**
     * 设置非trigger的三个模式
     *
     * @param modeType 0为离开模式，1为在家模式，2为睡眠模式
     * @param check    开关状态，1为开
     */
    private void setBuzzerMode(int modeType, int check) {
        // Flips the mode's bit only when the requested state differs from the current mask, then
        // always sends the mask. For example, with mask 3 and away set to off, (3&1)!=0 holds, so
        // bit 1 flips and 2 is sent. Setting away on with mask 3 leaves 3 unchanged, and 3 is
        // still sent.
        int buzzerMode = accessItem.mode_buzzer;
        boolean checked = false;
        switch (modeType) {
            case 0: {
                // For bit 1, the test "!= 1" is the same as "bit is clear".
                checked = check == 1 ? (buzzerMode & 1) != 1
                        : (buzzerMode & 1) != 0;
                if (checked)
                    buzzerMode = buzzerMode ^ 1;
                awayModeSwitch.setLoading(true);
                deviceManager.setBuzzerMode(deviceItem, accessItem.physical_id, buzzerMode, new DeviceManager.IntPairCallback() {
                    @Override
                    public void onCompleted(int code, int data) {
                        awayModeSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(code)) {
                            // The stored mask is the one the server returns in data, not the
                            // locally computed buzzerMode.
                            accessItem.mode_buzzer = data;
                            notifyDataChanged();
                        } else {
                            awayModeSwitch.cancel();
                        }
                    }
                });
            }
            break;
            case 1: {
                // Home uses bit 2. For example, mask 1 with check 1 gives (1&2)!=2, so the bit
                // flips and 3 is sent.
                checked = check == 1 ? (buzzerMode & 2) != 2
                        : (buzzerMode & 2) != 0;
                if (checked)
                    buzzerMode = buzzerMode ^ 2;
                homeModeSwitch.setLoading(true);
                deviceManager.setBuzzerMode(deviceItem, accessItem.physical_id, buzzerMode, new DeviceManager.IntPairCallback() {
                    @Override
                    public void onCompleted(int code, int data) {
                        homeModeSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(code)) {
                            accessItem.mode_buzzer = data;
                            notifyDataChanged();
                        } else {
                            homeModeSwitch.cancel();
                        }
                    }
                });
            }
            break;
            case 2:
                // Sleep uses bit 4. For example, mask 6 with check 0 gives (6&4)!=0, so the bit
                // flips and 2 is sent.
                checked = check == 1 ? (buzzerMode & 4) != 4
                        : (buzzerMode & 4) != 0;
                if (checked) {
                    buzzerMode = buzzerMode ^ 4;
                }
                sleepModeSwitch.setLoading(true);
                deviceManager.setBuzzerMode(deviceItem, accessItem.physical_id, buzzerMode, new DeviceManager.IntPairCallback() {
                    @Override
                    public void onCompleted(int code, int data) {
                        sleepModeSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(code)) {
                            accessItem.mode_buzzer = data;
                            notifyDataChanged();
                        } else {
                            sleepModeSwitch.cancel();
                        }
                    }
                });
                break;
            // Any other modeType sends nothing and shows no loading state.
            default:
                break;
        }
    }

    /**
     * Builds a one-element array such as [{"physical_id":…,"buzzer_trigger":0}]. If put throws
     * before the object is added, the caught exception leaves the array empty and "[]" is
     * returned.
     */
    private String buildTriggerJson(boolean checked) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("physical_id", accessItem.physical_id);
            jsonObject.put("buzzer_trigger", checked ? 1 : 0);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Toggles only the away, home and sleep rows; the custom row keeps whatever visibility it
     * already has.
     */
    private void updateModeVisibility(boolean checked) {
        if (checked) {
            awayModeItem.setVisibility(View.VISIBLE);
            homeModeItem.setVisibility(View.VISIBLE);
            sleepModeItem.setVisibility(View.VISIBLE);
        } else {
            awayModeItem.setVisibility(View.GONE);
            homeModeItem.setVisibility(View.GONE);
            sleepModeItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match newInstance. getArguments is set only when the fragment was built through
        // newInstance.
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
        accessItem = (AccessItem) getArguments().getSerializable("extra_access_item");
    }
}
