/*
 * Shows the device list for live viewing. Devices load asynchronously through DeviceManager, are
 * filtered down to items passing isFuncCapacityValid(0) or isGroup(), and are pushed into a
 * DeviceListAdapter that is created once. Tapping an item launches camera playback. createView
 * must run before initViews, because initViews finds every child view through rootView. initViews
 * shows an empty list at once, then requests devices; the result callback refreshes the list and
 * toggles the loading bar and the empty view.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.room.DeviceListAdapter;

import account.DeviceManager;
import app.playback2.CameraPlayLauncher;
import app.util2.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveDeviceListFragment extends BaseFragment
{
    private View rootView = null;
    private View emptyView;
    private View contentLayout;

    private ListView deviceList;
    private DeviceListAdapter adapter;

    private ProgressBar loadingBar;

    private DeviceManager deviceManager;

    /**
     * Keeps the items for which isFuncCapacityValid(0) or isGroup() is true, in source order; null
     * input gives an empty list. Groups are collected only after filtering ends, so each group's
     * fillDevices receives the complete filtered list, groups included. Example: [camera A valid,
     * camera B invalid, group G] gives [A, G], and G.fillDevices([A, G]) is called. Every element
     * must be a DeviceItem or the cast throws.
     */
    private List filterDevices(List src)
    {
        List<DeviceItem> filter = new ArrayList<DeviceItem>();
        if(src != null)
        {
            for(int i = 0; i < src.size(); i++)
            {
                DeviceItem item = (DeviceItem) src.get(i);
                if(item.isFuncCapacityValid(0) || item.isGroup())
                {
                    filter.add(item);
                }
            }

            List<DeviceItem> parent = null;
            for(DeviceItem item : filter)
            {
                if(item.isGroup())
                {
                    if(null == parent)
                    {
                        parent = new ArrayList<>();
                    }
                    parent.add(item);
                }
            }

            if(parent != null)
            {
                for(DeviceItem item : parent)
                {
                    item.fillDevices(filter);
                }
            }
        }

        return filter;
    }

    private void loadDevices()
    {
        deviceManager.loadAllDevices(new DeviceManager.DeviceListCallback()
        {
            @Override
            public void onResult(List deviceList)
            {
                // The loading bar stays up while the result is empty. The empty view appears only
                // when both the raw result and the adapter's items, read after updateList has
                // replaced them, are empty.
                updateList(deviceList);
                setLoadingVisible(CommonUtils.isListEmpty(deviceList));
                setEmptyVisible(CommonUtils.isListEmpty(deviceList) && CommonUtils.isListEmpty(adapter.getItems()));
            }
        });
    }

    @Override
    protected void initExtra(Bundle savedInstanceState)
    {

    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.live);
        deviceManager = DeviceManager.getInstance();
        emptyView = rootView.findViewById(R.id.rl_device_empty);
        contentLayout = rootView.findViewById(R.id.ll_device_content);
        deviceList = rootView.findViewById(R.id.device_list);
        loadingBar = rootView.findViewById(R.id.progress_loading_device);
        // Attaches the adapter with an empty list before the asynchronous load starts, so the
        // ListView has an adapter even if no result ever arrives.
        updateList(null);
        loadDevices();
    }

    private void updateList(List deviceList)
    {
        // The adapter and its click listener are created on the first call only; later calls just
        // replace the items.
        if(adapter == null)
        {
            adapter = new DeviceListAdapter(context, true);
            adapter.setItemClickListener(itemClickListener);
            this.deviceList.setAdapter(adapter);
        }
        // Copies the raw list into a typed one. Null or empty input gives an empty list, which
        // filterDevices returns empty.
        List<DeviceItem> device = new ArrayList<>();
        if(!CommonUtils.isListEmpty(deviceList))
        {
            for (Object o : deviceList)
            {
                device.add((DeviceItem) o);
            }
        }
        adapter.setItems(filterDevices(device));
        adapter.notifyDataSetChanged();
    }

    protected void setEmptyVisible(boolean isVisible)
    {
        if(isVisible)
        {
            emptyView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setLoadingVisible(boolean isVisible)
    {
        // Skips calls made before initViews has found the views. Each branch acts only when the
        // list's current visibility disagrees with the request. For example, true while the list
        // is already GONE changes nothing, so repeated calls are harmless.
        if(deviceList != null)
        {
            if(isVisible && deviceList.getVisibility() == View.VISIBLE)
            {
                loadingBar.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            }
            else if(!isVisible && deviceList.getVisibility() != View.VISIBLE)
            {
                loadingBar.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_room_device_live_list,null);
        return rootView;
    }

    final DeviceListAdapter.OnItemClickListener itemClickListener = new DeviceListAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(View view, DeviceItem deviceItem, int position)
        {
            // Passes the tapped item and its adapter position to the playback launcher.
            CameraPlayLauncher.launch(context, deviceItem, position,0,0L);
        }
    };
}
