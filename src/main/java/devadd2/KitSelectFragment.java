/*
 * Drives the kit-type step of adding devices. Tapping the wireless or wired row ORs a bit into
 * statusInfo.kit_type_bit (0x01 wireless, 0x02 wired) and starts the next-step fragment with that
 * same statusInfo. The same bits mark already chosen kits as installed in initViews and decide
 * whether the done menu item is shown. Tapping done clears the activity's messages and hands back
 * devices built from the activity's excluded-device map. It then opens a cloud page for their ids
 * when hasOtherDeviceTypes allows, and closes the activity.
 */
package devadd2;

import devadd.AddDeviceBaseFragment;

import app.adddevice.qrcode.TurnOffSilentFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.WebLauncher;

import app.devadd2.ConnectPhoneTipFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.CommonUtils;

public class KitSelectFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /**
     * View references filled in initViews; a row's icon and text are replaced when its kit bit is
     * already set.
     */
    private TextView wiredText;
    private ImageView wiredIcon;
    private ImageView wirelessIcon;
    private TextView wirelessText;
    private View wiredItem;
    private View wirelessItem;

    /**
     * Builds one DeviceItem per entry of the host activity's excluded-device map, using the key as
     * id and copying type, model and channel count from the AddDevInfo. The order follows the
     * HashMap key set, so it is not stable between calls. An empty map yields an empty list. The
     * cast requires the host to be an AddDeviceActivity.
     */
    private List collectDevices ()
    {
        Logger.logDebug();
        HashMap<String,AddDevInfo> excludedDevices = ((AddDeviceActivity)getActivity()).getExcludedDevices();

        List<DeviceItem> devices = new ArrayList<>();
        List<String> ids = new ArrayList<>(excludedDevices.keySet());
        for (String id : ids) {
            AddDevInfo devInfo = excludedDevices.get(id);
            DeviceItem deviceItem = new DeviceItem(id,devInfo.devType);
            deviceItem.device_model = devInfo.devModel;
            deviceItem.device_channel = devInfo.channel_count;
            devices.add(deviceItem);
        }

        return devices;

    }

    /**
     * Puts statusInfo into the arguments as a Serializable under "status_info".
     */
    public static KitSelectFragment newInstance(AddDeviceBaseFragment.AddDeviceStatus statusInfo)
    {
        KitSelectFragment fragment = new KitSelectFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Joins the excluded-device ids with "-" and opens a formatted cloud URL with the result.
     * Example: ids A and B build "A-B-", the trailing dash is removed, and "A-B" is passed. With a
     * null or empty map the builder stays empty and no page is opened.
     */
    private void showDeviceNames() {
        StringBuilder strNames = new StringBuilder();
        HashMap<String,AddDevInfo> excludedDevices = ((AddDeviceActivity)getActivity()).getExcludedDevices();
        if (excludedDevices != null) {
            List<String> deviceSnList = new ArrayList<>(excludedDevices.keySet());
            for (String id : deviceSnList) {
                strNames.append(id);
                strNames.append("-");
            }
        }
        if (strNames.length() > 0) {
            strNames.deleteCharAt(strNames.length() - 1);
            WebLauncher.openFormattedCloudUrl(getContext(), strNames.toString());
        }
    }

    /**
     * Sets the wired bit 0x02 without clearing the wireless bit, so 1 becomes 3 when both kits are
     * chosen. It then pushes ConnectPhoneTipFragment with the updated statusInfo.
     */
    private void selectWiredKit()
    {
        statusInfo.kit_type_bit |= 2;
        startFragment(ConnectPhoneTipFragment.newInstance(statusInfo), true);
    }

    /**
     * Sets the wireless bit 0x01 the same way (2 becomes 3) and pushes TurnOffSilentFragment.
     */
    private void selectWirelessKit()
    {
        statusInfo.kit_type_bit |= 1;
        startFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
    }

    // true unless every added device has type 30, 15 or 16
    private boolean hasOtherDeviceTypes () {
        List<DeviceItem> addedDevices = collectDevices();
        boolean hasOtherDevices = true;

        // With no devices the loop is skipped and the result stays true; showDeviceNames then
        // finds no ids and opens nothing.
        if (!CommonUtils.isListEmpty(addedDevices)) {
            hasOtherDevices = false;
            for (DeviceItem item: addedDevices) {
                // The first device outside those types settles the result, so the loop breaks
                // there.
                if (item.type() != 30 &&
                        item.type() != 15 &&
                        item.type() != 16) {
                    hasOtherDevices = true;
                    break;
                }
            }
        }

        return hasOtherDevices;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Only the two kit rows register this listener in initViews; any other id falls through and
     * does nothing.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.item_wireless_device) {
            selectWirelessKit();
        }
        else if (id == R.id.item_wired_device) {
            selectWiredKit();
        }
    }

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are not invoked, and the
        // done item never appears.
        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 15 is the value onOptionsItemSelected and onPrepareOptionsMenu look up, so all
        // three places must use the same number.
        MenuItem item = menu.add(Menu.NONE, 15, 0, getString(R.string.done));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 15) {
            ((AddDeviceActivity)getActivity()).clearMessages();
            // Devices are returned and the names page is opened before closeActivity(), so both happen
            // while the fragment is still attached.
            returnAddedDevices(collectDevices());
            // closeActivity runs whether or not the names page was opened.
            if (hasOtherDeviceTypes()) {
                showDeviceNames();
            }
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Done is shown once at least one kit bit is set: kit_type_bit 0 hides it, while 1, 2 or 3
        // show it.
        boolean installWirelessKit = ((statusInfo.kit_type_bit & 0x01) != 0);
        boolean installWiredKit = ((statusInfo.kit_type_bit & 0x02) != 0);
        MenuItem item = menu.findItem(15);
        item.setVisible(installWirelessKit || installWiredKit);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        wirelessItem = findView(R.id.item_wireless_device);
        wirelessIcon = (ImageView) findView(R.id.iv_wireless_device);
        wirelessText = (TextView) findView(R.id.tv_wireless_device);

        wiredItem = findView(R.id.item_wired_device);
        wiredIcon = (ImageView) findView(R.id.iv_wired_device);
        wiredText = (TextView) findView(R.id.tv_wired_device);

        // Rows stay clickable even when their kit is marked installed; choosing one again leaves
        // the bit unchanged because it is ORed in.
        wirelessItem.setOnClickListener(this);
        wiredItem.setOnClickListener(this);

        // For each kit already set in kit_type_bit, the row switches to the installed icon and
        // text and drops its compound drawables.
        boolean installWirelessKit = ((statusInfo.kit_type_bit & 0x01) != 0);
        boolean installWiredKit = ((statusInfo.kit_type_bit & 0x02) != 0);
        if (installWirelessKit) {
            wirelessIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);

            wirelessText.setText(R.string.txt_adddev_type_kit_select_add_type_wireless_installed);
            wirelessText.setCompoundDrawables(null, null, null, null);
        }

        if (installWiredKit) {
            wiredIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);
            wiredText.setText(R.string.txt_adddev_type_kit_select_add_type_wired_installed);
            wiredText.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null root, so the inflater applies no parent layout parameters to the
        // layout's root element.
        return inflater.inflate(R.layout.devadd_kit_select_add_type, null);
    }

}
