/*
 * Shows notification settings: a master switch and sound, vibrate and light switches stored in
 * local user preferences, plus four AI detection categories held on the server. Local values are
 * read in onInitData and written by the shared switchListener and by onSwitchClick, with the three
 * alert kinds packed as bits 0x01, 0x02 and 0x04 of one int preference. The AI rows start
 * disabled; initSubscribeState scans the device list and, when some device reports if_cvr 1 or 2,
 * enables them and loads their states with fetchMotionConfig. Each AI change passes an
 * at-least-one-on check, is sent as a four-field JSON through saveMotionConfig, and is rolled back
 * to the last saved states if the request fails. For the Smartz brand the screen also shows a
 * subscription link whose text and target depend on cloud and user status codes.
 */
package app.me;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.notify.AlarmNotifier;
import app.prefs.UserPrefs;
import app.util2.AppUtils;

public class NotificationManageFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener {
    /**
     * Each TextTextItemView row supplies the LoadingSwitch kept beside it; initViews takes every
     * switch from its row with getLoadingSwitchView.
     */
    private TextTextItemView notificationItem;
    private LoadingSwitch notificationSwitch;
    /**
     * Holds the sound, vibrate and light rows; it is shown only while the master notification
     * switch is on.
     */
    private LinearLayout subContainer;
    private TextTextItemView soundItem;
    private LoadingSwitch soundSwitch;
    private TextTextItemView vibrateItem;
    private LoadingSwitch vibrateSwitch;
    private TextTextItemView lightItem;
    private LoadingSwitch lightSwitch;

    /**
     * AI category rows and switches; they stay disabled until a device with if_cvr 1 or 2 is
     * found.
     */
    private TextTextItemView aiPeopleItem;
    private LoadingSwitch aiPeopleSwitch;
    private TextTextItemView aiAnimalItem;
    private LoadingSwitch aiAnimalSwitch;
    private TextTextItemView aiVehiclesItem;
    private LoadingSwitch aiVehiclesSwitch;
    private TextTextItemView aiOtherItem;
    private LoadingSwitch aiOtherSwitch;

    /**
     * AI category states use 1 for on and 0 for off. They start at 1 and are replaced when
     * fetchMotionConfig succeeds, when a switch changes, or when a failed save restores them.
     */
    private int peopleState = 1;
    private int animalState = 1;
    private int vehicleState = 1;
    private int otherState = 1;

    /** Last AI category states the server is known to hold. */
    private int savedPeopleState = 1;
    private int savedAnimalState = 1;
    private int savedVehicleState = 1;
    private int savedOtherState = 1;

    /**
     * hintView is shown while the AI rows are disabled on non-Smartz builds; tipView and
     * leadContainer form the subscription link, which only the Smartz branch sets up.
     */
    private TextView hintView;
    private TextView tipView;
    private LinearLayout leadContainer;

    /**
     * Loads the stored local settings into the switches, so the switch fields and subContainer
     * must already be assigned by initViews; a missing master preference counts as on.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        setTitle(AppResources.string.setting_notification_manager);
        boolean isOpNotification = UserPrefs.getUserBoolean("dose_show_notification", true);
        notificationSwitch.setState(isOpNotification ? 1 : 0);
        subContainer.setVisibility(isOpNotification ? View.VISIBLE : View.GONE);

        // The default ~0x0 has every bit set, so with no stored value all three alert kinds show
        // as on; a stored 0x05, for example, turns on sound and light and leaves vibrate off.
        int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
        soundSwitch.setState((action & 0x01) != 0 ? 1 : 0);
        vibrateSwitch.setState((action & 0x02) != 0 ? 1 : 0);
        lightSwitch.setState((action & 0x04) != 0 ? 1 : 0);

    }

    /**
     * Inflated with a null parent, so the layout root's parameters are not resolved against
     * container.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.setting_fragment_notification_manage, null);
    }

    /**
     * Binds rows, switches and labels, starts the AI rows disabled, routes all eight switches to
     * switchListener, then starts the subscription and device checks.
     */
    @Override
    protected void initViews() {
        notificationItem = (TextTextItemView) findView(AppResources.id.item_notification);
        soundItem = (TextTextItemView) findView(AppResources.id.item_notification_mgr_sound);
        vibrateItem = (TextTextItemView) findView(AppResources.id.item_notification_mgr_vibrate);
        lightItem = (TextTextItemView) findView(AppResources.id.item_notification_mgr_light);

        aiPeopleItem = (TextTextItemView) findView(AppResources.id.item_ai_people);
        aiAnimalItem = (TextTextItemView) findView(AppResources.id.item_ai_animal);
        aiVehiclesItem = (TextTextItemView) findView(AppResources.id.item_ai_vehicles);
        aiOtherItem = (TextTextItemView) findView(AppResources.id.item_ai_other);
        hintView = (TextView) findView(AppResources.id.tv_hint);
        tipView = (TextView) findView(AppResources.id.mTvTip);
        leadContainer = (LinearLayout) findView(AppResources.id.mLL_lead);

        // Only the people row's value text is greyed here; no other row's value text is changed in
        // this method.
        aiPeopleItem.getValueView().setTextColor(Color.GRAY);

        notificationSwitch = notificationItem.getLoadingSwitchView();
        soundSwitch = soundItem.getLoadingSwitchView();
        vibrateSwitch = vibrateItem.getLoadingSwitchView();
        lightSwitch = lightItem.getLoadingSwitchView();

        aiPeopleSwitch = aiPeopleItem.getLoadingSwitchView();
        aiVehiclesSwitch = aiVehiclesItem.getLoadingSwitchView();
        aiAnimalSwitch = aiAnimalItem.getLoadingSwitchView();
        aiOtherSwitch = aiOtherItem.getLoadingSwitchView();

        // The AI rows stay disabled until the device scan in initSubscribeState finds an
        // AI-capable device.
        setAiItemsEnabled(false);

        subContainer = (LinearLayout) findView(AppResources.id.item_notification_sub_container);

        // One listener serves all eight switches and tells them apart by comparing the view
        // against each switch field.
        notificationSwitch.setOnCheckedChangedListener(switchListener);
        soundSwitch.setOnCheckedChangedListener(switchListener);
        vibrateSwitch.setOnCheckedChangedListener(switchListener);
        lightSwitch.setOnCheckedChangedListener(switchListener);

        aiPeopleSwitch.setOnCheckedChangedListener(switchListener);
        aiVehiclesSwitch.setOnCheckedChangedListener(switchListener);
        aiAnimalSwitch.setOnCheckedChangedListener(switchListener);
        aiOtherSwitch.setOnCheckedChangedListener(switchListener);

        // Called last because its callbacks use hintView, tipView, leadContainer and the AI
        // switches, which must already be assigned.
        initSubscribeState();
    }

    /**
     * A failed save puts the switches and the cached category states back to the last values the
     * server accepted and tells the user.
     */
    private void saveMotionConfig(String json) {
        // The four states are copied when the request starts; they match the JSON just built by
        // switchListener, so success records exactly what was sent even if a switch changes again
        // before the reply.
        final int people = peopleState;
        final int animal = animalState;
        final int vehicle = vehicleState;
        final int other = otherState;
        LoginManager.setAiNotification(json, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int err_code, JSONObject data) {
                // Success makes the sent values the new rollback point for later failures.
                if (ErrorCodes.isSuccess(err_code)) {
                    Logger.logDebugMessage("---set mode ok ---");
                    savedPeopleState = people;
                    savedAnimalState = animal;
                    savedVehicleState = vehicle;
                    savedOtherState = other;
                }else {
                    Logger.logDebugMessage("---set mode fail ---");
                    peopleState = savedPeopleState;
                    animalState = savedAnimalState;
                    vehicleState = savedVehicleState;
                    otherState = savedOtherState;
                    aiPeopleSwitch.setState(peopleState);
                    aiAnimalSwitch.setState(animalState);
                    aiVehiclesSwitch.setState(vehicleState);
                    aiOtherSwitch.setState(otherState);
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(err_code));
                }
            }
        });
    }

    /**
     * Handles a click by flipping the switch itself and storing the result, for the master and the
     * three local alert switches only; AI switches and any other view only log.
     */
    @Override
    public void onSwitchClick(View view, int state) {
        // state is the switch's current value, so 1 becomes 0 and any other value becomes 1.
        int nstate = state == 1 ? 0 : 1;
        if (view == notificationSwitch) {
            notificationSwitch.setState(nstate);
            subContainer.setVisibility(nstate != 0 ? View.VISIBLE : View.GONE);
            UserPrefs.putUserBoolean("dose_show_notification", nstate != 0);
        } else if (view == soundSwitch) {
            soundSwitch.setState(nstate);
            int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
            // Sets or clears bit 0x01 and keeps the other bits; e.g. stored 0x07 with sound turned
            // off gives 0x07 & ~0x01 = 0x06.
            UserPrefs.putUserInt("notification_alert_action", nstate != 0 ?  action | 0x01 : action & (~0x01));
        } else if (view == vibrateSwitch) {
            vibrateSwitch.setState(nstate);
            int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
            // Same pattern with bit 0x02 for vibrate.
            UserPrefs.putUserInt("notification_alert_action", nstate != 0 ? action | 0x02 : action & (~0x02));
        } else if (view == lightSwitch) {
            lightSwitch.setState(nstate);
            int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
            // Same pattern with bit 0x04 for light.
            UserPrefs.putUserInt("notification_alert_action", nstate != 0 ? action | 0x04 : action & (~0x04));
        } else {
            Logger.logDebug();
        }
    }

    /**
     * Receives the switch's new state after a change, unlike onSwitchClick which gets the old one,
     * so no flip is needed here.
     */
    LoadingSwitch.OnCheckedChangedListener switchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int state) {
            boolean isOpened = state == 1;
            // Set on every change reported here, the AI categories included.
            AlarmNotifier.needNewChannel = true;
            if (view == notificationSwitch) {
                subContainer.setVisibility(isOpened ? View.VISIBLE : View.GONE);
                // Hiding subContainer only affects the view; the sound, vibrate and light bits
                // stay stored as they were.
                UserPrefs.putUserBoolean("dose_show_notification", isOpened);
            } else if (view == soundSwitch) {
                int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
                // Same bit update as in onSwitchClick: 0x01 sound, 0x02 vibrate, 0x04 light, other
                // bits untouched.
                UserPrefs.putUserInt("notification_alert_action", isOpened ?  action | 0x01 : action & (~0x01));
            } else if (view == vibrateSwitch) {
                int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
                UserPrefs.putUserInt("notification_alert_action", isOpened ? action | 0x02 : action & (~0x02));
            } else if (view == lightSwitch) {
                int action = UserPrefs.getUserInt("notification_alert_action", ~0x0);
                UserPrefs.putUserInt("notification_alert_action", isOpened ? action | 0x04 : action & (~0x04));
            } else if (view == aiPeopleSwitch) {
                // A report equal to the cached state is ignored, so no request is sent unless the
                // category value really changes.
                if (state != peopleState) {
                    // The cache is updated before the check so the log and the JSON below carry
                    // the new value.
                    peopleState = state;
                    Logger.logDebugTagged("jb:", "currentState=" + state
                            + " people_motion_state:" + peopleState
                            + " animal_motion_state:"+animalState
                            + " vehicle_motion_state:"+vehicleState
                            + " other_motion_state:"+otherState
                    );
                    // at least one AI category must stay enabled
                    if (state == 0 && animalState == 0 && vehicleState == 0 && otherState == 0){
                        // Example: animal, vehicle and other are 0 and people is switched off; the
                        // toast shows, the switch and peopleState go back to 1, and nothing is
                        // sent.
                        AppUtils.showCenteredToastRes(AppResources.string.setting_notification_manager_ai_atleast_one);
                        aiPeopleSwitch.setState(1);
                        peopleState = 1;
                    }else{
                        try {
                            // The request always carries all four categories: the new value for
                            // the changed one and the cached values for the rest.
                            JSONObject json = new JSONObject();
                            json.put("people_motion", state);
                            json.put("animal_motion", animalState);
                            json.put("vehicle_motion", vehicleState);
                            json.put("other_motion", otherState);
                            Logger.logDebugMessage("jb:"+json.toString());
                            saveMotionConfig(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else if (view == aiAnimalSwitch) {
                // Same flow as the people branch: ignore an unchanged state, apply the
                // at-least-one rule against the other three caches, then send all four values.
                if (state != animalState) {
                    animalState = state;
                    Logger.logDebugTagged("jb:", "currentState=" + state
                            + " people_motion_state:" + peopleState
                            + " animal_motion_state:"+animalState
                            + " vehicle_motion_state:"+vehicleState
                            + " other_motion_state:"+otherState
                    );
                    if (state == 0 && peopleState == 0 && vehicleState == 0 && otherState == 0){
                        AppUtils.showCenteredToastRes(AppResources.string.setting_notification_manager_ai_atleast_one);
                        aiAnimalSwitch.setState(1);
                        animalState = 1;
                    }else {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("people_motion", peopleState);
                            json.put("animal_motion", state);
                            json.put("vehicle_motion", vehicleState);
                            json.put("other_motion", otherState);
                            animalState = state;
                            Logger.logDebugMessage("jb:"+json.toString());
                            saveMotionConfig(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (view == aiVehiclesSwitch) {
                // Same flow as the people branch, for the vehicle category.
                if (state != vehicleState) {
                    vehicleState = state;
                    Logger.logDebugTagged("jb:", "currentState=" + state
                            + " people_motion_state:" + peopleState
                            + " animal_motion_state:"+animalState
                            + " vehicle_motion_state:"+vehicleState
                            + " other_motion_state:"+otherState
                    );
                    if (state == 0 && peopleState == 0 && animalState == 0 && otherState == 0){
                        AppUtils.showCenteredToastRes(AppResources.string.setting_notification_manager_ai_atleast_one);
                        aiVehiclesSwitch.setState(1);
                        vehicleState = 1;
                    }else {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("people_motion", peopleState);
                            json.put("animal_motion", animalState);
                            json.put("vehicle_motion", state);
                            json.put("other_motion", otherState);
                            vehicleState = state;
                            Logger.logDebugMessage("jb:"+json.toString());
                            saveMotionConfig(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (view == aiOtherSwitch) {
                // Same flow as the people branch, for the other category.
                if (state != otherState) {
                    otherState = state;
                    Logger.logDebugTagged("jb:", "currentState=" + state
                            + " people_motion_state:" + peopleState
                            + " animal_motion_state:"+animalState
                            + " vehicle_motion_state:"+vehicleState
                            + " other_motion_state:"+otherState
                    );
                    if (state == 0 && peopleState == 0 && animalState == 0 && vehicleState == 0){
                        AppUtils.showCenteredToastRes(AppResources.string.setting_notification_manager_ai_atleast_one);
                        aiOtherSwitch.setState(1);
                        otherState = 1;
                    }else {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("people_motion", peopleState);
                            json.put("animal_motion", animalState);
                            json.put("vehicle_motion", vehicleState);
                            json.put("other_motion", state);
                            otherState = state;
                            Logger.logDebugMessage("jb:"+json.toString());
                            saveMotionConfig(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Turns the four AI switches and their row taps on or off together, and sets the key text
     * black when enabled and grey when disabled.
     */
    private void setAiItemsEnabled(boolean enable) {
        aiPeopleSwitch.setEnabled(enable);
        aiVehiclesSwitch.setEnabled(enable);
        aiAnimalSwitch.setEnabled(enable);
        aiOtherSwitch.setEnabled(enable);

        aiPeopleItem.setClickForToggle(enable);
        aiAnimalItem.setClickForToggle(enable);
        aiVehiclesItem.setClickForToggle(enable);
        aiOtherItem.setClickForToggle(enable);

        if (!enable) {
            aiPeopleItem.setKeyTextColor(Color.GRAY);
            aiAnimalItem.setKeyTextColor(Color.GRAY);
            aiVehiclesItem.setKeyTextColor(Color.GRAY);
            aiOtherItem.setKeyTextColor(Color.GRAY);
            // When disabled, the hint appears only outside the Smartz brand; for Smartz,
            // initSubscribeState hides it and uses tipView and leadContainer instead.
            if (!BrandConfig.isSmartzBrand()){
                hintView.setVisibility(View.VISIBLE);
            }
        }else {
            aiPeopleItem.setKeyTextColor(Color.BLACK);
            aiAnimalItem.setKeyTextColor(Color.BLACK);
            aiVehiclesItem.setKeyTextColor(Color.BLACK);
            aiOtherItem.setKeyTextColor(Color.BLACK);
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * For the Smartz brand, sets up the subscription link from the cloud status and a click
     * handler keyed on the user status; for every brand it then scans the device list to decide
     * whether the AI rows are usable.
     */
    private void initSubscribeState(){
        if (BrandConfig.isSmartzBrand()){
            hintView.setVisibility(View.GONE);
            tipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            tipView.getPaint().setAntiAlias(true);//抗锯齿
            LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
                @Override
                public void onRecv(int nCloudStatus) {
                    // Cloud status 0 shows the free-trial text, -1, -2 and -3 show the subscribe
                    // text, and both keep the link visible; any other status hides it.
                    if(nCloudStatus == 0) {
                        tipView.setText("Start Free trial");
                        leadContainer.setVisibility(View.VISIBLE);
                    } else if(nCloudStatus == -1
                            || nCloudStatus == -2
                            || nCloudStatus == -3) {
                        tipView.setText("Subscribe now");
                        leadContainer.setVisibility(View.VISIBLE);
                    } else {
                        tipView.setText("Subscribe now");
                        leadContainer.setVisibility(View.GONE);
                    }
                }
            });

            leadContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user status is read at click time; only 0 and -1 to -3 open the
                    // subscription screen, and any other value makes the click do nothing.
                    int nUserStatus = LoginManager.getCurrentUserStatus();
                    if(nUserStatus == 0) {
                        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
                            @Override
                            public void onResult(List items) {
                                // cloud_device_key becomes 0 when at least one device is not
                                // low-power, and 1 when every device is low-power or the list is
                                // empty.
                                boolean bDeviceArg = false;
                                for(DeviceItem deviceItem : (List<DeviceItem>) items) {
                                    if(!deviceItem.isLowpowerDevice()) {
                                        bDeviceArg = true;
                                        break;
                                    }
                                }
                                // Read again after the device list arrives, so cloud_trial_key is
                                // 1 only if the status is still 0 at that point.
                                boolean bTrialArg = (LoginManager.getCurrentUserStatus() == 0);

                                Intent intent = new Intent(getContext(), SubscribeLeadActivity.class);
                                if (bDeviceArg) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                intent.putExtra("cloud_trial_key", bTrialArg? 1:0);
                                getContext().startActivity(intent);
                            }
                        });
                    } else if(nUserStatus == -1
                            || nUserStatus == -2
                            || nUserStatus == -3) {
                        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
                            @Override
                            public void onResult(List items) {
                                boolean bDeviceArg = false;
                                for(DeviceItem deviceItem : (List<DeviceItem>) items) {
                                    if(!deviceItem.isLowpowerDevice()) {
                                        bDeviceArg = true;
                                        break;
                                    }
                                }

                                Intent intent = new Intent(mContext, SubscribeLeadActivity.class);
                                if (bDeviceArg) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                // For statuses -1 to -3 the trial flag is always 0.
                                intent.putExtra("cloud_trial_key", 0);
                                mContext.startActivity(intent);
                            }
                        });
                    }
                }
            });
        }
        // Runs for every brand, after the Smartz setup above.
        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(List itemList) {
                boolean has_ai = false;
                //check ai devices set :device people animal switch items
                for (DeviceItem item : (List<DeviceItem>) itemList) {
                    // A device with if_cvr 1 or 2 counts as AI-capable; one is enough, and an
                    // empty list leaves the AI rows disabled.
                    if (item.if_cvr == 1 || item.if_cvr == 2) {
                        has_ai = true;
                        break;
                    }
                }
                setAiItemsEnabled(has_ai);
                // Without an AI device no config is fetched, so the AI switches keep whatever
                // state they already have.
                if (has_ai) {
                    fetchMotionConfig();
                }
            }
        });
    }

    /**
     * Reads the server's AI settings into both the current and saved states, then pushes the
     * current states into the four switches.
     */
    private void fetchMotionConfig() {
        LoginManager.requestUserConfig(new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int err_code, JSONObject data) {
                if (ErrorCodes.isSuccess(err_code)) {
                    Logger.logDebugMessage("---getConfigMode:"+data.toString());
                    try {
                        // Each value is cast to Integer, so the server must send ai_notification
                        // with whole-number fields under these four keys.
                        JSONObject jsonObject = (JSONObject) data.get("ai_notification");
                        peopleState = (Integer) jsonObject.get("people_motion");
                        animalState = (Integer) jsonObject.get("animal_motion");
                        vehicleState = (Integer) jsonObject.get("vehicle_motion");
                        otherState = (Integer) jsonObject.get("other_motion");
                        // Saved states are set together with the current ones, so a later failed
                        // save rolls back to what the server sent.
                        savedPeopleState = peopleState;
                        savedAnimalState = animalState;
                        savedVehicleState = vehicleState;
                        savedOtherState = otherState;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    Logger.logDebugMessage("---get mode fail ---");
                }
                // Runs after success or failure; on failure the switches show the cached states,
                // which start at 1 unless something has changed them.
                aiPeopleSwitch.setState(peopleState);
                aiAnimalSwitch.setState(animalState);
                aiVehiclesSwitch.setState(vehicleState);
                aiOtherSwitch.setState(otherState);
            }
        });
    }
}
