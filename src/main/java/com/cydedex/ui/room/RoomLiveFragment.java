/*
 * Shows the device list for live view or, when the is_play_back argument is set, for remote
 * playback, and opens the player or the device settings when an item is tapped. Each resume
 * reloads the list from DeviceManager, either all devices or only the ids passed in the intent.
 * The result flows through deviceListCallback to showDeviceList, which filters the devices,
 * records the online ones and hands the list to DeviceListAdapter. While resumed, a CountdownTimer
 * started with an interval of 30000 sends the online devices as JSON to ImageCache and redraws the
 * list when new images arrive.
 */
package com.cydedex.ui.room;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingPagerFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import app.devset.SharedDeviceSettingFragment;
import app.http.ErrorCodes;
import app.model2.JsonModel;
import app.playback2.CameraPlayLauncher;
import app.prefs.DecodePrefs;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import account.DeviceManager;
import account.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**设备列表页面*/
public class RoomLiveFragment extends BaseFragment 
{
    /**
     * Minimal record of an online device, holding its physical id and type, used to build the
     * status request. It is built from a DeviceItem or parsed from JSON with the keys physical_id
     * and device_type.
     */
    private class OnlineDevice extends JsonModel
    {
        private static final long serialVersionUID = 1L;

        public OnlineDevice(DeviceItem dev)
        {
            // A null device leaves both fields at their defaults.
            if (dev != null) {
                physical_id = dev.physical_id;
                device_type = dev.type();
            }
        }

        @Override
        public boolean fromJsonObj(JSONObject obj)
        {
            // Returns false when a key is missing or has the wrong type; a field set before the
            // failure keeps its new value.
            try {
                physical_id = obj.getString("physical_id");
                device_type = obj.getInt("device_type");

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        public int type()
        {
            return device_type;
        }

        public String physical_id;
        protected int device_type;
    }

    @Override
    protected void onInitData(Bundle extras)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu is called to add the settings entry.
        setHasOptionsMenu(true);
    }
    /**
     * Set from the is_play_back argument in initViews. It switches the title, the device filter in
     * deviceListCallback and the mode passed to the player.
     */
    private boolean playBackMode = false;   
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Menu id 5 adds the settings action only when the intent asked for it and supplied a hub
        // device; onOptionsItemSelected checks the same two conditions.
        if (showSettingMenu && hubDevice != null) {
            menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general)).setIcon(R.drawable.menu_icon_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView()
    {
        // After the views and adapter are dropped here, deviceListCallback and showLoadingState
        // see a null deviceListView, so results that arrive later are ignored.
        refreshTimer.stop();

        deviceListView = null;
        adapter = null;
        
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (showSettingMenu) {
            if (hubDevice != null) {
                if (id == 5) {
                    // Passing the hub's channel count sends a hub with channels to the paged
                    // settings screen and a hub with none to the single settings screen.
                    openDeviceScreen(hubDevice, hubDevice.channelCount());
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Only the tick callback is removed here; the timer itself is stopped in onDestroyView.
        refreshTimer.removeCallback(refreshTickListener);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is reloaded on every resume, and the status refresh callback stays registered
        // only between onResume and onPause.
        loadDeviceList();
        refreshTimer.start(refreshTickListener, 30000);
    }

    @Override
    public void onStart() 
    {
        // The action_refresh_devlist preference is true only while the fragment is started and is
        // cleared again in onStop.
        DecodePrefs.putDecodeBoolean("action_refresh_devlist", true);
    	super.onStart();
    }
    
    @Override
    public void onStop() 
    {    	
        DecodePrefs.putDecodeBoolean("action_refresh_devlist", false);
        super.onStop();
    }

    @Override
    protected void initViews()
    {
        playBackMode = booleanFromArguments("is_play_back", false);
        if(playBackMode){
            //主要功能：远程回放
            setTitleRes(R.string.room_item_play_back);
        }else{
            setTitleRes(R.string.txt_home_function_mode_live);
        }

        Intent intent = activity.getIntent();

        // Intent extras decide whether the settings menu appears, which hub device it refers to,
        // and whether to list all devices or only those in extra_id_list. In the second case
        // extra_title becomes the title.
        showSettingMenu = intent.getBooleanExtra("extra_show_setting", false);
        hubDevice = (DeviceItem) intent.getSerializableExtra("extra_hub_device");

        // allDevices is also passed to the adapter as its filterUnsupported flag in
        // showDeviceList.
        allDevices = intent.getBooleanExtra("all_device", true);
        if (!allDevices) {
            idList = intent.getStringArrayListExtra("extra_id_list");

            setTitle(intent.getStringExtra("extra_title"));
        }

        deviceListManager = DeviceManager.getInstance();
        statusLoader = ImageCache.getInstance();

        emptyView = rootView.findViewById(R.id.rl_device_empty);
        contentView = rootView.findViewById(R.id.ll_device_content);

        deviceListView = rootView.findViewById(R.id.device_list);
        loadingProgress = rootView.findViewById(R.id.progress_loading_device);

        // An empty list is shown first so that the adapter exists and is attached to the list view
        // before the load returns.
        showDeviceList(null);
        loadDeviceList();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) 
    {
        // Inflated without a parent; rootView is kept for the view lookups in initViews.
        rootView = inflater.inflate(R.layout.fragment_room_device_live_list, null);
        return rootView;
    }

    protected void showEmptyState(boolean show) 
    {
        Logger.logDebugMessage("show = " + show);

        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The views change only when needed: showing hides the list only if it is visible, and hiding
     * restores it only if it is hidden. Callers pass true when the loaded list is empty, so an
     * empty result keeps the list hidden behind the progress bar.
     */
    protected void showLoadingState(boolean show) 
    {
        if (deviceListView != null) {
            if (show && deviceListView.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.VISIBLE);
                deviceListView.setVisibility(View.GONE);
            } else if (!show && deviceListView.getVisibility() != View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showForceUpgradeDialog(final DeviceItem item)
    {
        // Shown instead of playback when an online device must be upgraded. The confirm button
        // opens UpdateDeviceActivity for this physical id with request code 6.
        DialogUtils.showTwoButtonDialog(activity, String.format(activity.getString(R.string.dlg_force_upgrade_content), item.device_name), activity.getString(R.string.dlg_force_upgrade_now), false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                intent.putExtra("extra_device_id", item.physical_id);
                startActivityForResult(intent, 6);
            }
        });
    }
    DeviceManager.DeviceListCallback deviceListCallback = new DeviceManager.DeviceListCallback()
    {
        @Override
        public void onResult(List devList) 
        {
            // Ignores results that arrive after onDestroyView has cleared the list view.
            if (deviceListView == null) return;
            //回放模式
            if(playBackMode){
                List<DeviceItem>list=new ArrayList<DeviceItem>();
                if (!CommonUtils.isListEmpty(devList)){                     
                    for(DeviceItem item:(List<DeviceItem>) devList){
                        if(item.support_cvr==1){
                            list.add(item);
                        } else if (item.type() != 1 && item.type() != 2) {
                            if (item.isExtendValid(17, false) && (item.type() != 3 && item.type() != 8)) {
                                list.add(item);
                            }
                        } else {
                            list.add(item);
                        }
                    }
                }
                
                showDeviceList(list);
                showLoadingState(CommonUtils.isListEmpty(list));
                // The empty state appears only when the loaded list is empty and the adapter,
                // already updated by showDeviceList, holds nothing either.
                showEmptyState(CommonUtils.isListEmpty(list) && CommonUtils.isListEmpty(adapter.getItems()));
            } else {
                if (devList != null) {
                    Logger.logDebugMessage("size = " + devList.size());
                }

                showDeviceList(devList);
                showLoadingState(CommonUtils.isListEmpty(devList));
                showEmptyState(CommonUtils.isListEmpty(devList) && CommonUtils.isListEmpty(adapter.getItems()));
            }
        }
    };

    public final DeviceListAdapter.OnItemClickListener itemClickListener = new DeviceListAdapter.OnItemClickListener() 
    {
        @Override
        public void onItemClick(View view, final DeviceItem item, int channel) 
        {
            // Without a network connection only a toast is shown.
            if (CommonUtils.isNetworkAvailable(activity)) {
                // A type 31 item is played through its hub. The hub is fetched by hub_id and
                // copied, and the copy takes this item's channel, name, hub id and hub type. It
                // also takes the battery level of the passive device whose channel_id matches. A
                // null hub result does nothing.
                if (item.type() == 31) {
                    deviceListManager.getDeviceAsync(item.hub_id, new DeviceManager.DeviceItemCallback() {

                        @Override
                        public void onDevice(DeviceItem devitem) 
                        {
                            if (devitem != null) {
                                DeviceItem newDev = (DeviceItem) devitem.copy(); 
                                newDev.channel_id = item.channel_id;
                                newDev.device_name = newDev.real_name = item.device_name;
                                newDev.physical_id = item.hub_id;
                                newDev.device_type = item.hub_type;
                                if (devitem.passive_device != null) {
                                    for (int i = 0; i < devitem.passive_device.size(); i++) {
                                        AccessItem accessItem = devitem.passive_device.get(i);
                                        if (accessItem.channel_id == item.channel_id) {
                                            newDev.battery_level = accessItem.battery_level;
                                        }
                                    }
                                }
                                CameraPlayLauncher.launch(activity, newDev, newDev.channel_id, 0, 0L);
                            }                           
                        }
                    });
                } else {
                    // A forced upgrade blocks playback, but only for online devices.
                    if (item.isOnline() && item.canUpgrade() && item.isForceUpgrade()) {
                        showForceUpgradeDialog(item);
                        return;
                    }
                    // mode 0 is used for live view; in playback mode it is 2 for cvr devices and 1
                    // otherwise.
                    int mode=0;
                    if(playBackMode){
                        
                        mode=(item.support_cvr==1)?2:1;
                    }

                    // A type 30 device with no channels opens its settings instead of the player.
                    if (item.type() == 30 && item.channelCount() < 1) {
                        openDevice(item);
                    } else {
                        CameraPlayLauncher.launch(activity, item, channel, mode, 0L);
                    }
                }
            } else {
                AppUtils.showCenteredToastRes(R.string.tip_network_unavailable);
            }    
        }
    };

    /**
     * Does nothing when no device is online. The image result triggers a redraw only when the
     * fragment is alive, the call succeeded and something was updated.
     */
    private void refreshDeviceStatus() 
    {
        String onlineJson = getOnlineDevicesJson();
        if (!TextUtils.isEmpty(onlineJson)) {
            statusLoader.fetchImages(onlineJson, new ImageCache.ImageResultCallback() {

                @Override
                public void onImageResult(int errCode, boolean updated, List items) 
                {
                    if (isAlive() && ErrorCodes.isSuccess(errCode)) {
                        if (updated && adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps every group and every device whose function capacity 0 is valid. It also resets
     * onlineDevices, adding each online non-group device, and lets each group fill its members
     * from the filtered list. A null input returns an empty list and leaves onlineDevices
     * untouched.
     */
    private List filterDevices(List<DeviceItem> devices)
    {
        ArrayList<DeviceItem> filtered = new ArrayList<DeviceItem>();

        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceItem item = devices.get(i);
                if (item.isFuncCapacityValid(0) || item.isGroup()) {
                    filtered.add(item);
                }
            }

            // Clearing the cached string makes getOnlineDevicesJson rebuild it for the new list.
            onlineDevicesJson = null;
            onlineDevices.clear();

            ArrayList<DeviceItem> groups = null;
            for (DeviceItem item : filtered) {
                if (item.isOnline() && !item.isGroup()) {
                    onlineDevices.add(new OnlineDevice(item));
                }

                if (item.isGroup()) {
                    if (groups == null) groups = new ArrayList<DeviceItem>();
                    groups.add(item);
                }
            }

            // Groups are filled only after the whole filtered list is built, so every possible
            // member is present.
            if (groups != null) {
                for (DeviceItem group : groups) {
                    group.fillDevices(filtered);
                }
            }
        }

        return filtered;
    }

    /**
     * Builds and caches a JSON array of objects with physical_id and dev_type. It returns null
     * when no device is online. If a put fails, the cache stays null and the build is tried again
     * on the next call.
     */
    private String getOnlineDevicesJson() 
    {
        if (onlineDevicesJson == null && onlineDevices.size() > 0) {
            JSONArray array = new JSONArray();
            try {
                for (OnlineDevice dev : onlineDevices) {
                    JSONObject json = new JSONObject();
                    json.put("physical_id", dev.physical_id);
                    json.put("dev_type", dev.type());
                    array.put(json);
                }
                onlineDevicesJson = array.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return onlineDevicesJson;
    }

    private void openDevice(DeviceItem item) 
    {
        openDeviceScreen(item, 0);
    }

    /**
     * With a channel of 0 or less, owned devices open DeviceSettingFragment by physical id, and
     * shared ones open SharedDeviceSettingFragment with the whole item. With a positive channel,
     * owned devices open DeviceSettingPagerFragment with the item and channel 0 selected, while
     * shared ones open the same shared screen.
     */
    private void openDeviceScreen(DeviceItem item, int channel) 
    {
        Logger.logDebug();
        
        Intent intent = new Intent(activity, StandardActivity2.class);
        if (channel <= 0) {
            if (item.isOwned()) {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", item.physical_id);
            } else {
                intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
                intent.putExtra("device_item", item);
            }
        } else {
            if (item.isOwned()) {
                intent.putExtra("extra_fragment", DeviceSettingPagerFragment.class);
                intent.putExtra("device_item", item);
                intent.putExtra("extra_selected_channel", 0);
            } else {
                intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
                intent.putExtra("device_item", item);
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void loadDeviceList() 
    {
        DeviceManager manager = DeviceManager.getInstance();
        
        // idList is set only when the intent's all_device extra is false.
        if (idList == null) {
            manager.loadAllDevices(deviceListCallback);
        } else {
            manager.queryDevicesByIds(idList, deviceListCallback);
        }
    }

    private void showDeviceList(List items) 
    {
        // The adapter is created once per view and then reused; onDestroyView nulls it, so a new
        // one is built for a new list view.
        if (adapter == null) {
            adapter = new DeviceListAdapter(activity, allDevices);
            adapter.setItemClickListener(itemClickListener);
            
            deviceListView.setAdapter(adapter);
        }

        // Copies the input into a typed list. A null or empty input yields an empty list, which
        // still clears the adapter.
        List<DeviceItem> devices = new ArrayList<DeviceItem>();
        if (!CommonUtils.isListEmpty(items)) {
            for (Object object : items) {
                DeviceItem item = (DeviceItem) object;
                devices.add(item);
            }
        }

        devices = filterDevices(devices);
        adapter.setItems(devices);
        adapter.notifyDataSetChanged();
    }

    private View rootView;
    private View emptyView;
    private View contentView;
    private ListView deviceListView;
    private ProgressBar loadingProgress;

    /**
     * Ticks call refreshDeviceStatus. The tick callback is added in onResume and removed in
     * onPause, and the timer is stopped in onDestroyView.
     */
    private final CountdownTimer refreshTimer = new CountdownTimer();
    
    private ArrayList idList;
    private boolean allDevices;
    private DeviceListAdapter adapter;
    private boolean showSettingMenu = false;
    private DeviceItem hubDevice = null;
    
    private ImageCache statusLoader;
    private DeviceManager deviceListManager;

    /**
     * Filled by filterDevices and read by getOnlineDevicesJson; onlineDevicesJson holds the
     * serialized form until the next filter pass.
     */
    private final List<OnlineDevice> onlineDevices = new ArrayList<OnlineDevice>();
    private String onlineDevicesJson = null;

    final CountdownTimer.TimerCallback refreshTickListener = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int passedTime) 
        {
            refreshDeviceStatus();
        }
    };
}
