/*
 * Hosts the add-device flow and runs periodic device discovery, driven by messages to one Handler
 * on the main thread. Each scan round queries the server or the LAN and merges results into
 * foundDevices keyed by device_id. It then signals the handler, which posts a numbered
 * EventMessage through EventBusHelper, and schedules its own next round. startDiscovery and
 * startScan each start a scan loop together with its timeout message. Results are read through
 * getNewDevices or getFirstNewDevice, which skip devices added with addExcludedDevice(s).
 * clearMessages and onDestroy stop the loops, and onDestroy also nulls the handler so later
 * callbacks post nothing.
 */
package com.cydedex.ui.devadd;

import app.adddevice.qrcode.QrCodePowerUpFragment;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.navigation.EventBusHelper;
import app.navigation.EventMessage;
import app.prefs.DecodePrefs;
import app.util2.LanDeviceSearch;
import account.LoginManager;
import devadd.AddDeviceBaseFragment;
import devadd.AddDeviceFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.ui.fragment.BaseFragmentActivity;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddDeviceActivity extends BaseFragmentActivity {
    /**
     * Maps the device ids the flow should ignore to their AddDevInfo. It stays null until the
     * first addExcludedDevice or addExcludedDevices call.
     */
    private HashMap excludedDevices;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every case below runs there. Messages 1, 2 and 3 form the discovery timeout
     * chain, and 4, 5, 8 and 9 run scan rounds. Messages 6, 7, 10 and 11 end a scan by cancelling
     * its pending messages and posting an event.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Fires 90 s after startDiscovery unless message 3 cancels it first, then hands
                // over to message 2.
                case 1:
                    EventBusHelper.post(new EventMessage(323));
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(2, 30000L);
                    break;
                // Reposts event 324 every 30 s until message 3 removes it.
                case 2:
                    EventBusHelper.post(new EventMessage(324));
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(2, 30000L);
                    break;
                // Ends the discovery wait by cancelling the timeout chain and posting event 325.
                // Scan rounds already queued keep running.
                case 3:
                    AddDeviceActivity.this.messageHandler.removeMessages(1);
                    AddDeviceActivity.this.messageHandler.removeMessages(2);
                    EventBusHelper.post(new EventMessage(325));
                    break;
                case 4:
                    AddDeviceActivity.this.scanAddingDevices();
                    break;
                case 5:
                    AddDeviceActivity.this.scanUnboundDevices();
                    break;
                // Timeout for the LAN scan started by startScan: after 60 s it stops further
                // rounds and posts 336.
                case 6:
                    AddDeviceActivity.this.messageHandler.removeMessages(8);
                    EventBusHelper.post(new EventMessage(336));
                    break;
                // Success for that LAN scan. It also cancels the 60 s timeout so that 336 is not
                // posted afterwards.
                case 7:
                    AddDeviceActivity.this.messageHandler.removeMessages(6);
                    AddDeviceActivity.this.messageHandler.removeMessages(8);
                    EventBusHelper.post(new EventMessage(337));
                    break;
                case 8:
                    AddDeviceActivity.this.scanNotBoundDevices();
                    break;
                case 9:
                    AddDeviceActivity.this.scanLanDevices();
                    break;
                case 10:
                    AddDeviceActivity.this.messageHandler.removeMessages(9);
                    EventBusHelper.post(new EventMessage(339));
                    break;
                // Plays the part of message 3 for the message 9 loop: it stops those rounds and
                // any pending 10, then posts 325.
                case 11:
                    AddDeviceActivity.this.messageHandler.removeMessages(9);
                    AddDeviceActivity.this.messageHandler.removeMessages(10);
                    EventBusHelper.post(new EventMessage(325));
                    break;
            }
        }
    };
    /**
     * Holds every device found so far, keyed by device_id. The first entry for an id is kept and
     * later duplicates are ignored, and nothing in this class clears it.
     */
    private HashMap foundDevices = new HashMap();
    /**
     * Replaced by a new LanDeviceSearch on each LAN round.
     */
    private LanDeviceSearch scanner = null;
    /**
     * Set once a LAN round has found a new, non-excluded device, so the next round reports
     * success.
     */
    private boolean resultsReady = false;

    /**
     * Server round that fetches the devices being added. Devices in state 2 only raise a toast,
     * and the others are merged into foundDevices. A non-empty foundDevices sends message 3. The
     * next round is scheduled 2 s later whether or not the call succeeded.
     */
    private void scanAddingDevices() {
        DeviceApi.getAddingDeviceList(true, new MomentCallbacks.ListIntListener() {
            @Override
            public void onResultWithInt(int code, List deviceList, int extra) {
                if (ErrorCodes.isSuccess(code) && deviceList != null && deviceList.size() > 0) {
                    for (AddingDeviceItem addingDeviceItem : (List<AddingDeviceItem>) deviceList) {
                        if (addingDeviceItem.device_state == 2) {
                            Log.e("aaa", "其他账号添加A   ========  " + addingDeviceItem.physical_id);
                            Toast.makeText(CydedexApp.getAppContext(), "The device is already linked to another account.", Toast.LENGTH_SHORT).show();
                        } else {
                            LanDevInfo info = new AddDevInfo(addingDeviceItem.physical_id, addingDeviceItem.device_type, addingDeviceItem.pic_url, addingDeviceItem.physical_id, addingDeviceItem.trial_duration);
                            if (!AddDeviceActivity.this.foundDevices.containsKey(info.device_id)) {
                                AddDeviceActivity.this.foundDevices.put(info.device_id, info);
                            }
                        }
                    }
                    // Checks the whole map rather than just this response, so devices from earlier
                    // rounds also trigger message 3.
                    if (AddDeviceActivity.this.foundDevices.size() > 0) {
                        Message message = new Message();
                        message.what = 3;
                        if (AddDeviceActivity.this.messageHandler != null) {
                            AddDeviceActivity.this.messageHandler.sendMessage(message);
                        }
                    }
                }
                // A response that arrives after onDestroy finds the handler null, and the loop
                // ends there.
                if (AddDeviceActivity.this.messageHandler != null) {
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(4, 2000L);
                }
            }
        });
    }

    /**
     * Same server query as scanAddingDevices, except that every returned device is merged
     * regardless of device_state. Success is reported with message 11, and rounds repeat through
     * message 9.
     */
    private void scanLanDevices() {
        DeviceApi.getAddingDeviceList(true, new MomentCallbacks.ListIntListener() {
            @Override
            public void onResultWithInt(int code, List deviceList, int extra) {
                if (ErrorCodes.isSuccess(code) && deviceList != null && deviceList.size() > 0) {
                    for (AddingDeviceItem addingDeviceItem : (List<AddingDeviceItem>) deviceList) {
                        LanDevInfo info = new AddDevInfo(addingDeviceItem.physical_id, addingDeviceItem.device_type, addingDeviceItem.pic_url, addingDeviceItem.physical_id, addingDeviceItem.trial_duration);
                        if (!AddDeviceActivity.this.foundDevices.containsKey(info.device_id)) {
                            AddDeviceActivity.this.foundDevices.put(info.device_id, info);
                        }
                    }
                    if (AddDeviceActivity.this.foundDevices.size() > 0) {
                        Message message = new Message();
                        message.what = 11;
                        if (AddDeviceActivity.this.messageHandler != null) {
                            AddDeviceActivity.this.messageHandler.sendMessage(message);
                        }
                    }
                }
                if (AddDeviceActivity.this.messageHandler != null) {
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(9, 2000L);
                }
            }
        });
    }

    /**
     * LAN round for devices not bound by any account, repeating every 500 ms until message 6 or 7
     * stops it. Success is reported one round late. For example, round 1 finds a new device and
     * sets resultsReady, and round 2, 500 ms later, sends message 7, which cancels the timeout and
     * further rounds.
     */
    private void scanNotBoundDevices() {
        this.scanner = new LanDeviceSearch();
        this.scanner.searchNewDevicesWithBindStatus(new LanDeviceSearch.DeviceListListener() {
            @Override
            public void onResult(List deviceList) {
                if (deviceList != null) {
                    for (AddDevInfo addDevInfo : (List<AddDevInfo>) deviceList) {
                        if (addDevInfo.notBindByAny() && !AddDeviceActivity.this.foundDevices.containsKey(addDevInfo.device_id)) {
                            AddDeviceActivity.this.foundDevices.put(addDevInfo.device_id, addDevInfo);
                        }
                    }
                    if (AddDeviceActivity.this.resultsReady) {
                        Message message = new Message();
                        message.what = 7;
                        if (AddDeviceActivity.this.messageHandler != null) {
                            AddDeviceActivity.this.messageHandler.sendMessage(message);
                        }
                    }
                    // getNewDevices must be non-null, so a round that finds only excluded devices
                    // does not count.
                    if (AddDeviceActivity.this.foundDevices.size() > 0 && AddDeviceActivity.this.getNewDevices() != null) {
                        AddDeviceActivity.this.resultsReady = true;
                    }
                }
                if (AddDeviceActivity.this.messageHandler != null) {
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(8, 500L);
                }
            }
        });
    }

    /**
     * LAN round over NVR search results, in which devices with no binding are merged. A non-empty
     * map sends message 3, and the round repeats every 2 s through message 5.
     */
    private void scanUnboundDevices() {
        this.scanner = new LanDeviceSearch();
        this.scanner.searchNvrsWithBindStatus(new LanDeviceSearch.DeviceListListener() {
            @Override
            public void onResult(List deviceList) {
                if (deviceList != null) {
                    for (AddDevInfo addDevInfo : (List<AddDevInfo>) deviceList) {
                        if (!addDevInfo.hasBind() && !AddDeviceActivity.this.foundDevices.containsKey(addDevInfo.device_id)) {
                            AddDeviceActivity.this.foundDevices.put(addDevInfo.device_id, addDevInfo);
                        }
                    }
                    if (AddDeviceActivity.this.foundDevices.size() > 0) {
                        Message message = new Message();
                        message.what = 3;
                        if (AddDeviceActivity.this.messageHandler != null) {
                            AddDeviceActivity.this.messageHandler.sendMessage(message);
                        }
                    }
                }
                if (AddDeviceActivity.this.messageHandler != null) {
                    AddDeviceActivity.this.messageHandler.sendEmptyMessageDelayed(5, 2000L);
                }
            }
        });
    }

    /**
     * Returns the found devices minus the excluded ids, in HashMap iteration order. When nothing
     * remains it returns null rather than an empty list. Example: found {A, B} with A excluded
     * gives [B], and found {A} with A excluded gives null.
     */
    public ArrayList getNewDevices() {
        ArrayList arrayList = null;
        if (this.foundDevices != null && this.foundDevices.size() > 0) {
            if (this.excludedDevices == null) {
                Iterator it = this.foundDevices.values().iterator();
                while (it.hasNext()) {
                    AddDevInfo addDevInfo = (AddDevInfo) it.next();
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                    }
                    arrayList.add(addDevInfo);
                }
            } else {
                for (Object obj : this.foundDevices.values()) {
                    LanDevInfo lanDevInfo = (AddDevInfo) obj;
                    if (!this.excludedDevices.containsKey(lanDevInfo.device_id)) {
                        if (arrayList == null) {
                            arrayList = new ArrayList();
                        }
                        arrayList.add(obj);
                    }
                }
            }
        }
        return arrayList;
    }

    public HashMap getExcludedDevices() {
        return this.excludedDevices;
    }

    /**
     * Returns the first non-excluded device in HashMap iteration order, which is not insertion
     * order, or null if there is none.
     */
    public AddDevInfo getFirstNewDevice() {
        if (this.foundDevices != null && this.foundDevices.size() > 0) {
            if (this.excludedDevices == null) {
                Iterator it = this.foundDevices.values().iterator();
                if (it.hasNext()) {
                    return (AddDevInfo) it.next();
                }
            } else {
                for (Object obj : this.foundDevices.values()) {
                    if (!this.excludedDevices.containsKey(((AddDevInfo) obj).device_id)) {
                        return (AddDevInfo) obj;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts the LAN scan for unbound devices at once and arms its 60 s timeout, message 6.
     */
    public void startScan() {
        this.messageHandler.sendEmptyMessageDelayed(6, 60000L);
        this.messageHandler.sendEmptyMessage(8);
    }

    /**
     * Starts server polling after 2 s and arms the 90 s timeout chain, message 1.
     */
    public void startDiscovery() {
        this.messageHandler.sendEmptyMessageDelayed(1, 90000L);
        this.messageHandler.sendEmptyMessageDelayed(4, 2000L);
    }

    /**
     * The map is created even when the item is null. An empty map filters nothing, so results stay
     * the same.
     */
    public void addExcludedDevice(AddDevInfo excludedItem) {
        if (this.excludedDevices == null) {
            this.excludedDevices = new HashMap();
        }
        if (excludedItem != null) {
            this.excludedDevices.put(excludedItem.device_id, excludedItem);
        }
    }

    /**
     * devices must be non-null and hold only AddDevInfo elements. A null list throws
     * NullPointerException, and other element types throw ClassCastException. Excluded ids only
     * filter reads, and the entries stay in foundDevices.
     */
    public void addExcludedDevices(ArrayList devices) {
        if (this.excludedDevices == null) {
            this.excludedDevices = new HashMap();
        }
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            LanDevInfo lanDevInfo = (AddDevInfo) it.next();
            this.excludedDevices.put(lanDevInfo.device_id, lanDevInfo);
        }
    }

    /**
     * With no back stack the activity finishes. Otherwise each visible AddDeviceBaseFragment is
     * asked, and any one that returns true consumes the press. If the press is not consumed and
     * one back-stack entry remains, the activity both finishes and calls the default handler.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean handleBack = true;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && (fragment instanceof AddDeviceBaseFragment) && fragment.isVisible() && ((AddDeviceBaseFragment) fragments.get(i)).onBackPressed()) {
                handleBack = false;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && handleBack) {
            finish();
        }
        if (handleBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the screen on and turn it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // key_wait_random_second is held false while this activity exists and set back to true in
        // onDestroy.
        DecodePrefs.putDecodeBoolean("key_wait_random_second", false);
        // Refreshes cloud status only for brands whose BrandConfig enables it, passing null as the
        // argument.
        if (BrandConfig.syncsCloudStatus()) {
            LoginManager.requestCloudStatus(null);
        }
    }

    @Override
    protected void onDestroy() {
        DecodePrefs.putDecodeBoolean("key_wait_random_second", true);
        // Removing every pending message stops all scan loops. Nulling the field makes in-flight
        // scan callbacks see null, so they do not reschedule.
        if (this.messageHandler != null) {
            this.messageHandler.removeCallbacksAndMessages(null);
            this.messageHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
    }

    /** Tints the status bar behind the current step. */
    public void setTintStatusbar(int color) {
        ImmersionBar.with(this).statusBarColorInt(color).init();
    }

    /**
     * Stops every pending scan and timeout but keeps the handler, so startScan or startDiscovery
     * can start again. A scan callback already in flight still schedules its next round.
     */
    public void clearMessages() {
        if (this.messageHandler != null) {
            this.messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Opens the add flow from a fragment, so the result returns to that fragment's
     * onActivityResult with requestCode. Main, partner and QR-capable brands start at
     * QrCodePowerUpFragment, and all others start at AddDeviceFragment. The first fragment is
     * named by the "extra_fragment" class extra.
     */
    public static void launch(Fragment fragment, Context context, int requestCode) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        if (BrandConfig.isMainBrand() || BrandConfig.isPartnerBrand()) {
            intent.putExtra("extra_fragment", QrCodePowerUpFragment.class);
        } else if (BrandConfig.supportsQrSetup()) {
            intent.putExtra("extra_fragment", QrCodePowerUpFragment.class);
        } else {
            intent.putExtra("extra_fragment", AddDeviceFragment.class);
        }
        intent.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(intent, requestCode);
    }
}
