/*
 * Shows the settings screen for one device: its name, id and icon, who it came from (first
 * `from_email`, then the owner's contact name), and a grid of features limited to the permissions
 * the device grants. `initViews` calls `collectPermissions` to build a bitmask and a count. These
 * decide whether the grid and the permission label appear, and they configure the adapter. Tapping
 * a grid cell opens the matching activity or fragment for the device. Toolbar item 5 starts
 * deletion through a confirm dialog, whose listener calls `DeviceManager` and, on success, returns
 * to `MainActivity`. Every path reads the `deviceItem` that `onCreate` takes from the arguments.
 */
package app.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;
import account.ContactDao;
import account.DeviceManager;
import bluetooth.ui.BluetoothPivotFragment;
import bluetooth.ui.BluetoothSettingFragment;

@SuppressLint("ValidFragment")
public class SharedDeviceSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Read from the "device_item" argument in `onCreate` and dereferenced without null checks
     * everywhere else, so callers must supply it.
     */
    protected DeviceItem deviceItem;
    private DeviceSettingAdapter adapter;
    /**
     * One bit per granted permission, set in `collectPermissions` from 0x1 ("rb") up to 0x100
     * ("bluetooth"). `permissionCount` holds how many bits are set, and both go to the adapter.
     */
    private int permissionFlags = 0;
    private int permissionCount = 0;
    private GridView gridView;
    private TextView deviceNameView;
    private TextView deviceIdView;
    private SimpleDraweeView deviceIconView;
    private TextView sharePermissionView;
    private TextView shareInfoView;
    /**
     * Filled lazily by `getContactManager`.
     */
    private ContactDao contactManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(false);
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Item id 5 links this entry to `onOptionsItemSelected`, which starts deletion, and to
        // `onPrepareOptionsMenu`, which makes it visible.
        menu.add(0, 5, 0, getString(AppResources.string.txt_title_device_setting_general))
                .setIcon(AppResources.drawable.menu_icon_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter exists whenever this runs, because `initViews` registers this listener only
        // in the branch that creates the adapter.
        switch (adapter.getItemIndex(position)) {

            case 4: {
                Intent intent = new Intent(context, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                intent.putExtra("schedule_type", 8);
                startActivity(intent);

                break;
            }
            case 5: {
                String deviceId = deviceItem.physical_id;
                // For type 8 with a bound lamp, the light screen is opened for the bound device's
                // id rather than this device's `physical_id`.
                if (deviceItem.type() == 8 && deviceItem.hasBindDLampDevice()) {
                    deviceId = deviceItem.getBindDeviceId();
                }

                Intent intent = new Intent(context, LightControlActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                startActivity(intent);
                break;
            }
            case 6: {
                Intent intent = new Intent(context, TemperatureActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            }
            case 7: {
                Intent intent = new Intent(context, HumidActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            }
            case 8: {

                // Type 7 devices get the pivot fragment; every other type gets the plain Bluetooth
                // settings fragment.
                if (deviceItem.type() == 7) {
                    openFragment(BluetoothPivotFragment.newInstance(deviceItem));
                } else {
                    openFragment(BluetoothSettingFragment.newInstance(deviceItem));
                }
            }
            default:
                break;
        }

    }

    private void confirmDeleteDevice() {
        // The device name fills the dialog title's format string. The listener captures the
        // current `deviceItem` for the delete call.
        DialogUtils.showConfirmDialog(context, String.format(getString(AppResources.string.title_dlg_home_delete_device), deviceItem.device_name), AppResources.string.cancel, AppResources.string.ok,
                new DeleteDeviceClickListener(deviceItem));
    }

    private ContactDao getContactManager() {
        // Fetched on first use and then reused from the field.
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 5) {
            confirmDeleteDevice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Finds the item added with id 5 in `onCreateOptionsMenu`.
        MenuItem menuAdd = menu.findItem(5);
        menuAdd.setVisible(true);
    }

    @Override
    protected void initViews() {
        findViewById(AppResources.id.common_toolbar).setBackgroundResource(AppResources.color.transparent);
        setTitle("");
        shareInfoView = findViewById(AppResources.id.tv_share_info);
        gridView = findViewById(AppResources.id.items_conatiner);
        deviceNameView = findViewById(AppResources.id.tv_device_name);
        deviceIdView = findViewById(AppResources.id.tv_device_id);
        deviceIconView = findViewById(AppResources.id.iv_device_icon);
        sharePermissionView = findViewById(AppResources.id.tv_share_info_permission);

        // Must run before the checks below, since they read the flags and count it fills.
        collectPermissions();

        // No permissions means no adapter and no click listener, so the grid is hidden.
        if (permissionFlags == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            adapter = new DeviceSettingAdapter(getContext(), permissionFlags, permissionCount);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setVisibility(View.VISIBLE);
        }

        bindDeviceInfo();

        // With zero permissions, the permission label is hidden as well.
        if (permissionCount == 0) {
            sharePermissionView.setVisibility(View.GONE);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the layout's root parameters are not resolved against a
        // container here.
        return inflater.inflate(AppResources.layout.fragment_set_shared_set, null);
    }

    private void navigateToMain() {
        //close current activity and start new one
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing `MainActivity` in the task is brought
        // forward with the activities above it removed, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishActivity();
    }

    private void bindDeviceInfo() {
        String name = deviceItem.device_name;

        // Names over 25 characters are cut to 22 plus "...". A 30-character name therefore shows
        // as exactly 25 characters.
        if (name.length() > 25) {
            name = name.substring(0, 22) + "...";
        }

        deviceNameView.setText(name);
        deviceIdView.setText(String.format(context.getString(AppResources.string.device_setting_device_id), deviceItem.physical_id));
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), deviceIconView);
    }

    @Override
    protected void loadShareInfo(Bundle bundle) {
        // The email is shown at once. The contact lookup below may replace it with a display name.
        showShareFrom(deviceItem.from_email);

        if (getContactManager() != null) {
            getContactManager().queryContact(deviceItem.owner_id, new ContactDao.ContactCallback() {
                @Override
                public void onContact(ContactInfo contact) {

                    // The callback can run after the fragment is no longer active, so it returns
                    // before touching views.
                    if (!isActive()) {
                        return;
                    }
                    String nameResult = deviceItem.from_email;

                    // Without a contact record, the email stays as the shown name.
                    if (contact != null) {
                        nameResult = contact.showName();
                    }

                    showShareFrom(nameResult);
                }
            });
        }
    }

    private void showShareFrom(String str) {
        final String format = context.getString(AppResources.string.txt_home_dev_item_share_from);
        String formatString = String.format(format, str);
        Logger.logDebugMessage("format font = " + formatString);

        SpannableString sb = new SpannableString(formatString);
        // The last occurrence of the inserted name is coloured blue. If the name cannot be found,
        // the text is shown without colour.
        int index = formatString.lastIndexOf(str);
        if (index != -1) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(AppResources.color.text_color_blue));
            sb.setSpan(foregroundColorSpan, index, index + str.length(), 0);
        }

        shareInfoView.setText(sb);
    }

    protected void collectPermissions() {

        // Type 2 devices skip all checks, leaving flags and count at zero and hiding both the grid
        // and the permission label.
        if (deviceItem.type() == 2) {
            return;
        }

        // Each granted permission ORs in its own bit and adds one. For example, "rb" plus
        // "lighting" gives flags 0x21 and count 2.
        if (deviceItem.hasPermission("rb")) {
            permissionFlags |= 0x1;
            permissionCount++;
        }


        if (deviceItem.hasPermission("rotation")) {
            permissionFlags |= 0x2;
            permissionCount++;
        }

        if (deviceItem.hasPermission("pb")) {
            permissionFlags |= 0x4;
            permissionCount++;
        }

        if (deviceItem.hasPermission("vdownload")) {
            permissionFlags |= 0x8;
            permissionCount++;
        }

        if (deviceItem.hasPermission("answering")) {
            permissionFlags |= 0x10;
            permissionCount++;
        }

        if (deviceItem.hasPermission("lighting")) {
            permissionFlags |= 0x20;
            permissionCount++;
        }

        if (deviceItem.hasPermission("temperature")) {
            permissionFlags |= 0x40;
            permissionCount++;
        }

        if (deviceItem.hasPermission("humidity")) {
            permissionFlags |= 0x80;
            permissionCount++;
        }
        if (deviceItem.hasPermission("bluetooth")) {
            permissionFlags |= 0x100;
            permissionCount++;
        }

    }

    /**
     * Runs the delete once the user confirms. It holds its own reference to the device passed in.
     */
    class DeleteDeviceClickListener implements DialogInterface.OnClickListener {

        final DeviceItem deviceItem;

        public DeleteDeviceClickListener(DeviceItem item) {
            deviceItem = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button deletes; cancel just closes the dialog.
            if (which == Dialog.BUTTON_POSITIVE) {
                final Dialog dlg = DialogUtils.showDefaultLoadingDialog(context);
                MomentCallbacks.ResultListener listener = new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        // The loading dialog is dismissed before the `isActive` check, so it
                        // closes even when the fragment is gone.
                        dlg.dismiss();

                        if (!isActive()) {
                            return;
                        }

                        if (ErrorCodes.isSuccess(result)) {
                            // On success, an event with code 308 and the device id is sent through
                            // `NavigationHelper`, then the host activity is replaced by
                            // `MainActivity`.
                            NavigationHelper.openPlayer(new EventMessage(308, deviceItem.physical_id));
                            navigateToMain();
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                        }

                    }
                };

                final DeviceManager deviceManager = DeviceManager.getInstance();
                // Groups are checked first and use `deleteGroup`. Owned and shared devices both
                // use `deleteDevice`, and a device matching none of the three gets no call.
                if (deviceItem.isGroup()) {
                    deviceManager.deleteGroup(deviceItem, listener);
                } else if (deviceItem.isOwned()) {
                    deviceManager.deleteDevice(deviceItem.physical_id, listener);
                } else if (deviceItem.isShared()) {
                    deviceManager.deleteDevice(deviceItem.physical_id, listener);
                }
            }
        }
    }

}
