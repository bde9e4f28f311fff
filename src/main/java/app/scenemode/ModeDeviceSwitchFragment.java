/*
 * Lets the user choose, for one device in one scene mode, whether each of six device settings is
 * turned on, turned off or left unchanged, and edits a PushAlarmItem in place. newInstance packs
 * the ModeInfo and the PushAlarmItem into the arguments. initViews binds the rows and registers
 * this fragment as their click listener. initData reads the arguments, decides which row groups
 * are visible from the item's device_type, ownership and current values, and draws the state of
 * each row. Taps go through onClick to the matching update method, which redraws the row and
 * writes the value back into the item, and onStop posts the edited item onward.
 */
package app.scenemode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

public class ModeDeviceSwitchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys that newInstance uses to store the two parcelables and initData uses to read
     * them back.
     */
    private static final String EXTRA_MODE_INFO = "extra_mode_info";
    private static final String EXTRA_PUSH_ALARM_ITEM = "extra_push_alarm_item";

    /**
     * The mode the device belongs to; only its mode_name is read, for the screen title and the
     * heading text.
     */
    private ModeInfo modeInfo;
    /**
     * The item being edited; the update methods write the chosen values into this object and
     * submitChanges sends this same object on, so no separate copy step is needed.
     */
    private PushAlarmItem alarmItem;

    private TextView modeNameText;

    /**
     * Each setting has a container view whose visibility initData decides, a summary row that
     * shows the current state as text, and an on row and an off row that act as a two-way choice;
     * the other five groups below follow the same pattern.
     */
    private View cameraView;
    private TextTextItemView cameraItem;
    private TextTextItemView cameraTurnOn;
    private TextTextItemView cameraTurnOff;

    private View lightView;
    private TextTextItemView lightItem;
    private TextTextItemView lightTurnOn;
    private TextTextItemView lightTurnOff;

    private View accessView;
    private TextTextItemView accessItem;
    private TextTextItemView accessTurnOn;
    private TextTextItemView accessTurnOff;

    private View motionDetectionView;
    private TextTextItemView motionDetectionItem;
    private TextTextItemView motionDetectionTurnOn;
    private TextTextItemView motionDetectionTurnOff;

    private View notificationView;
    private TextTextItemView notificationItem;
    private TextTextItemView notificationTurnOn;
    private TextTextItemView notificationTurnOff;

    private View shareView;
    private TextTextItemView shareItem;
    private TextTextItemView shareTurnOn;
    private TextTextItemView shareTurnOff;

    /**
     * The platform recreates fragments through a no-argument constructor, so all state must travel
     * in the arguments set by newInstance.
     */
    public ModeDeviceSwitchFragment() {}

    /**
     * Both values must be non-null because initData dereferences them without checks; they travel
     * as parcelables so that they survive the fragment being rebuilt from its arguments.
     */
    public static ModeDeviceSwitchFragment newInstance(ModeInfo modeInfo, PushAlarmItem alarmItem) {
        ModeDeviceSwitchFragment fragment = new ModeDeviceSwitchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MODE_INFO, modeInfo);
        bundle.putParcelable(EXTRA_PUSH_ALARM_ITEM, alarmItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Wraps the edited alarmItem in an EventMessage with what 316 and hands it to
     * NavigationHelper.openPlayer; it runs from onStop, so it fires each time the fragment stops,
     * whether or not any value was changed.
     */
    private void submitChanges() {
        EventMessage msg = new EventMessage();
        msg.what = 316;
        msg.obj = alarmItem;
        NavigationHelper.openPlayer(msg);
    }

    /**
     * Maps a three-state value onto the camera rows: 1 selects the on row, 0 selects the off row,
     * and any other value, such as -1, selects neither and shows the no-change text. The five
     * update methods below apply the same rule to their own rows and field.
     */
    private void updateCamera(int deviceOn) {
        if (deviceOn == 1) {
            cameraTurnOn.setSelect(true);
            cameraTurnOff.setSelect(false);
            cameraItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (deviceOn == 0) {
            cameraTurnOn.setSelect(false);
            cameraTurnOff.setSelect(true);
            cameraItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            cameraTurnOn.setSelect(false);
            cameraTurnOff.setSelect(false);
            cameraItem.setValueText(getString(AppResources.string.status_no_change));
        }
        // This write also happens when initData passes in the item's own value, so the item stays
        // unchanged until the user taps a row.
        alarmItem.device_on = deviceOn;
    }

    private void updateLight(int lightOn) {
        if (lightOn == 1) {
            lightTurnOn.setSelect(true);
            lightTurnOff.setSelect(false);
            lightItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (lightOn == 0) {
            lightTurnOn.setSelect(false);
            lightTurnOff.setSelect(true);
            lightItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            lightTurnOn.setSelect(false);
            lightTurnOff.setSelect(false);
            lightItem.setValueText(getString(AppResources.string.status_no_change));
        }
        alarmItem.light_switch = lightOn;
    }

    private void updateAccess(int onValue) {
        if (onValue == 1) {
            accessTurnOn.setSelect(true);
            accessTurnOff.setSelect(false);
            accessItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (onValue == 0) {
            accessTurnOn.setSelect(false);
            accessTurnOff.setSelect(true);
            accessItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            accessTurnOn.setSelect(false);
            accessTurnOff.setSelect(false);
            accessItem.setValueText(getString(AppResources.string.status_no_change));
        }
        // use_on
        alarmItem.use_on = onValue;
    }

    private void updateMotionDetection(int value) {
        if (value == 1) {
            motionDetectionTurnOn.setSelect(true);
            motionDetectionTurnOff.setSelect(false);
            motionDetectionItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (value == 0) {
            motionDetectionTurnOn.setSelect(false);
            motionDetectionTurnOff.setSelect(true);
            motionDetectionItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            motionDetectionTurnOn.setSelect(false);
            motionDetectionTurnOff.setSelect(false);
            motionDetectionItem.setValueText(getString(AppResources.string.status_no_change));
        }
        // motion_detection
        alarmItem.motion_detection = value;
    }

    private void updateNotification(int value) {
        if (value == 1) {
            notificationTurnOn.setSelect(true);
            notificationTurnOff.setSelect(false);
            notificationItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (value == 0) {
            notificationTurnOn.setSelect(false);
            notificationTurnOff.setSelect(true);
            notificationItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            notificationTurnOn.setSelect(false);
            notificationTurnOff.setSelect(false);
            notificationItem.setValueText(getString(AppResources.string.status_no_change));
        }
        // alarm_push
        alarmItem.alarm_push = value;
    }

    private void updateShare(int value) {
        if (value == 1) {
            shareTurnOn.setSelect(true);
            shareTurnOff.setSelect(false);
            shareItem.setValueText(getString(AppResources.string.status_turn_on));
        } else if (value == 0) {
            shareTurnOn.setSelect(false);
            shareTurnOff.setSelect(true);
            shareItem.setValueText(getString(AppResources.string.status_turn_off));
        } else {
            shareTurnOn.setSelect(false);
            shareTurnOff.setSelect(false);
            shareItem.setValueText(getString(AppResources.string.status_no_change));
        }
        // share_on
        alarmItem.share_on = value;
    }

    /**
     * Relies on initViews having bound every view field first, because every step after reading
     * the arguments touches those fields.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        modeInfo = (ModeInfo) parcelableFromArguments(EXTRA_MODE_INFO);
        alarmItem = (PushAlarmItem) parcelableFromArguments(EXTRA_PUSH_ALARM_ITEM);

        setTitle(modeInfo.mode_name);
        // Import brands get a trailing word: a device "Garage" in mode "Away" reads "Garage in
        // Away mode", and other brands show "Garage in Away".
        if (BrandConfig.isImportBrand()) {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name + " mode");
        } else {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name);
        }

        /** show item by alarmItem */
        if (alarmItem.device_type == 6) {                     // light
            lightView.setVisibility(View.VISIBLE);
        } else {
            lightView.setVisibility(View.GONE);
        }
        if (alarmItem.device_type == 31) {                     // motion detection
            motionDetectionView.setVisibility(View.VISIBLE);
        } else {
            motionDetectionView.setVisibility(View.GONE);
        }
        // camera-on
        if (alarmItem.device_type == 36) {
            // Type 36 hides the camera row outright, before any of the ownership checks below are
            // considered.
            cameraView.setVisibility(View.GONE);
        } else {
            // Otherwise the row shows only for an owner, a known device_on (not -1), a non-passive
            // device and a type outside the listed exclusions; for example, an owner's type 6
            // device with device_on 1 stays hidden because 6 is excluded.
            if (alarmItem.is_owner == 1 && alarmItem.device_on != -1
                    && alarmItem.device_type != 6
                    && alarmItem.device_type != 3
                    && alarmItem.device_type != 8
                    && alarmItem.device_type != 1
                    && alarmItem.device_type != 30
                    && alarmItem.device_type != 15
                    && alarmItem.device_type != 16
                    && alarmItem.device_type != 2
                    && alarmItem.device_type != 19
                    && alarmItem.is_passive == 0) {
                cameraView.setVisibility(View.VISIBLE);
            } else {
                cameraView.setVisibility(View.GONE);
            }
        }
        // access
        if (alarmItem.is_owner == 1 && alarmItem.use_on != -1
                && alarmItem.device_type != 20
                && alarmItem.device_type != 19
                && alarmItem.device_type != 28
                && alarmItem.device_type != 31
                && alarmItem.device_type != 33
                && alarmItem.device_type != 32
                && alarmItem.device_type != 25) {
            // Reached only for an owner whose use_on is not -1 and whose device_type is outside
            // the seven excluded types.
            accessView.setVisibility(View.VISIBLE);
        } else {
            accessView.setVisibility(View.GONE);
        }
        // notification
        if (alarmItem.device_type == 30
                || alarmItem.device_type == 15
                || alarmItem.device_type == 16
                || alarmItem.device_type == 19
                || alarmItem.device_type == 2) {
            // The notification row is only ever hidden in this method, here by the listed types
            // and below by alarm_push 2 or 3; in every other case it keeps the visibility it was
            // inflated with.
            notificationView.setVisibility(View.GONE);
        }

        if (alarmItem.alarm_push == 2
                || alarmItem.alarm_push == 3) {
            // An alarm_push of 2 or 3 also lands in the no-change branch of updateNotification, so
            // neither choice in this hidden group is selected.
            notificationView.setVisibility(View.GONE);
        }
        // share
        if (alarmItem.is_owner == 1 && alarmItem.is_passive == 0
                && alarmItem.device_type != 31) {
            // Sharing is offered to owners of non-passive devices, except for type 31.
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }
        /** set value by alarmItem */
        updateCamera(alarmItem.device_on);
        // These calls ignore visibility, so hidden groups are drawn from the item too.
        updateLight(alarmItem.light_switch);
        updateAccess(alarmItem.use_on);
        updateMotionDetection(alarmItem.motion_detection);
        updateNotification(alarmItem.alarm_push);
        updateShare(alarmItem.share_on);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so layout parameters that depend on the container are not
        // applied here.
        return inflater.inflate(AppResources.layout.fragment_scene_mode_dev_switch, null);
    }

    @Override
    protected void initViews() {
        modeNameText = (TextView) findView(AppResources.id.tv_mode_name);

        cameraView = findView(AppResources.id.item_camera_view);
        cameraItem = (TextTextItemView) findView(AppResources.id.item_camera);
        cameraTurnOn = (TextTextItemView) findView(AppResources.id.item_camera_turn_on);
        cameraTurnOff = (TextTextItemView) findView(AppResources.id.item_camera_turn_off);
        // Both choice rows of every group report to this fragment's onClick, which tells them
        // apart by view id.
        cameraTurnOn.setOnClickListener(this);
        cameraTurnOff.setOnClickListener(this);

        lightView = findView(AppResources.id.item_light_view);
        lightItem = (TextTextItemView) findView(AppResources.id.item_light);
        lightTurnOn = (TextTextItemView) findView(AppResources.id.item_light_turn_on);
        lightTurnOff = (TextTextItemView) findView(AppResources.id.item_light_turn_off);
        lightTurnOn.setOnClickListener(this);
        lightTurnOff.setOnClickListener(this);

        accessView = findView(AppResources.id.item_access_view);
        accessItem = (TextTextItemView) findView(AppResources.id.item_access);
        accessTurnOn = (TextTextItemView) findView(AppResources.id.item_access_turn_on);
        accessTurnOff = (TextTextItemView) findView(AppResources.id.item_access_turn_off);
        accessTurnOn.setOnClickListener(this);
        accessTurnOff.setOnClickListener(this);

        motionDetectionView = findView(AppResources.id.item_motion_detection_view);
        motionDetectionItem = (TextTextItemView) findView(AppResources.id.item_motion_detection);
        motionDetectionTurnOn = (TextTextItemView) findView(AppResources.id.item_motion_detection_turn_on);
        motionDetectionTurnOff = (TextTextItemView) findView(AppResources.id.item_motion_detection_turn_off);
        motionDetectionTurnOn.setOnClickListener(this);
        motionDetectionTurnOff.setOnClickListener(this);

        notificationView = findView(AppResources.id.item_notification_view);
        notificationItem = (TextTextItemView) findView(AppResources.id.item_notification);
        notificationTurnOn = (TextTextItemView) findView(AppResources.id.item_notification_turn_on);
        notificationTurnOff = (TextTextItemView) findView(AppResources.id.item_notification_turn_off);
        notificationTurnOn.setOnClickListener(this);
        notificationTurnOff.setOnClickListener(this);

        shareView = findView(AppResources.id.item_share_view);
        shareItem = (TextTextItemView) findView(AppResources.id.item_share);
        shareTurnOn = (TextTextItemView) findView(AppResources.id.item_share_turn_on);
        shareTurnOff = (TextTextItemView) findView(AppResources.id.item_share_turn_off);
        shareTurnOn.setOnClickListener(this);
        shareTurnOff.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps only ever pass 1 or 0, so once a choice is made the no-change state cannot be
        // chosen again on this screen; ids not listed below fall through with no effect.
        int id = v.getId();
        if (id == AppResources.id.item_camera_turn_on) {                       // camera on
            updateCamera(1);
        } else if (id == AppResources.id.item_camera_turn_off) {               // camera off
            updateCamera(0);
        } else if (id == AppResources.id.item_light_turn_on) {                 // light on
            updateLight(1);
        } else if (id == AppResources.id.item_light_turn_off) {                 // light off
            updateLight(0);
        } else if (id == AppResources.id.item_access_turn_on) {                 // access on
            updateAccess(1);
        } else if (id == AppResources.id.item_access_turn_off) {                 // access off
            updateAccess(0);
        } else if (id == AppResources.id.item_motion_detection_turn_on) {         // motion detection on
            updateMotionDetection(1);
        } else if (id == AppResources.id.item_motion_detection_turn_off) {        // motion detection off
            updateMotionDetection(0);
        } else if (id == AppResources.id.item_notification_turn_on) {           // notification on
            updateNotification(1);
        } else if (id == AppResources.id.item_notification_turn_off) {           // notification off
            updateNotification(0);
        } else if (id == AppResources.id.item_share_turn_on) {         // share on
            updateShare(1);
        } else if (id == AppResources.id.item_share_turn_off) {        // share off
            updateShare(0);
        }
    }

    @Override
    public void onStop() {
        // Sending from here rather than on each tap delivers the item once per stop, with every
        // edit made so far.
        super.onStop();

        // 发送修改后的item
        submitChanges();
    }
}
