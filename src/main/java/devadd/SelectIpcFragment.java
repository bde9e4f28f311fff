/*
 * Lists devices found on the LAN and lets the user pick one to name, or add a new device instead.
 * The list and an optional LAN-search-only flag arrive through the arguments and are read in
 * onCreate; initViews then binds the list to the list view through DeviceListAdapter. Tapping a
 * row or a row's select icon sends that single device with statusInfo to NameDevicesFragment. The
 * add button goes back when the flag is set, and otherwise starts a power-up step chosen by brand.
 */
package devadd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adddevice.qrcode.QrCodePowerUpFragment;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.UrlUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SelectIpcFragment extends AddDeviceBaseFragment
        implements AdapterView.OnItemClickListener {

    protected LoadingBtn addButton;
    protected ListView deviceListView;
    protected List deviceList;
    protected DeviceListAdapter adapter = null;

    /**
     * Set only through newLanSearchInstance; stays false when the key is absent, as with
     * newInstance.
     */
    private boolean lanSearchOnly = false;

    public SelectIpcFragment() {
    }

    public static SelectIpcFragment newInstance(AddDeviceStatus deviceInfo, ArrayList devInfoList) {
        Logger.logDebug();
        SelectIpcFragment fragment = new SelectIpcFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", deviceInfo);
        args.putParcelableArrayList("device_list", devInfoList);
        fragment.setArguments(args);
        return fragment;
    }

    public static SelectIpcFragment newLanSearchInstance(AddDeviceStatus deviceInfo,
                                                         ArrayList devInfoList,
                                                         boolean lanSearch) {
        Logger.logDebug();
        SelectIpcFragment fragment = new SelectIpcFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", deviceInfo);
        args.putParcelableArrayList("device_list", devInfoList);
        // The key spelling must match the one read in onCreate, or the flag falls back to false.
        args.putBoolean("extra_lan_serach", lanSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_fragment_sel_ipc, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceList = parcelableArrayListFromArguments("device_list");
        lanSearchOnly = booleanFromArguments("extra_lan_serach", false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_adddev_add_wireless_lansearch);
        addButton = (LoadingBtn) findView(R.id.btn_add_new);
        deviceListView = (ListView) findView(R.id.lv_device_list);

        // The adapter shares the list read in onCreate, so row positions match the indexes
        // onItemClick uses.
        adapter = new DeviceListAdapter(context, deviceList);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In LAN-search-only mode the button returns to the previous screen; otherwise
                // OEM, default and partner brands get the QR code power-up step, built without
                // statusInfo, and any other brand gets AddPowerUpFragment with statusInfo.
                if (!lanSearchOnly) {
                    if (BrandConfig.isOemBrand() || BrandConfig.isDefaultBrand() || BrandConfig.isPartnerBrand())
                        startFragment(new QrCodePowerUpFragment(), true);
                    else
                        startFragment(AddPowerUpFragment.newInstance(statusInfo), true);
                } else {
                    goBack();
                }

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList devIdList = new ArrayList();
        devIdList.add((AddDevInfo) deviceList.get(position));

        startFragment(NameDevicesFragment.newInstance(statusInfo, devIdList), true);
    }

    /**
     * Rows use the devadd_item_nvr layout; bindView casts the item and previous item to AddDevInfo
     * and delegates to bindItem.
     */
    class DeviceListAdapter extends InflatingListAdapter {

        public DeviceListAdapter(Context context, List items) {
            super(context, items, R.layout.devadd_item_nvr);
        }

        public void bindItem(ViewFinder viewFinder, final AddDevInfo device, AddDevInfo previousItem) {

            // Fills the prefix string resource with device_id.
            viewFinder.setTextAt(R.id.tv_dev_id, getString(R.string.txt_adddev_devid_prefix, device.device_id));

            SimpleDraweeView deviceImageView = (SimpleDraweeView) viewFinder.findView(R.id.iv_dev_icon);

            // Reference comparison: the placeholder icon and the select-icon listener are set only
            // when the item is not the same object as previousItem, while the id text, select
            // image and icon load run on every bind.
            if (device != previousItem) {
                deviceImageView.setActualImageResource(R.drawable.dev_icon_ipc);
                viewFinder.setOnClickListenerAt(R.id.iv_select, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList devIdList = new ArrayList();
                        // Uses the final device parameter, so each row's listener sends its own
                        // item.
                        devIdList.add(device);
                        startFragment(NameDevicesFragment.newInstance(statusInfo, devIdList), true);
                    }
                });
            }

            viewFinder.setImageResourceAt(R.id.iv_select, R.drawable.adddev_add_ipc);
            // The icon URL is passed through buildUrlWithToken before being loaded into the view
            // that holds the placeholder.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(device.iconUrl()), deviceImageView);
        }

        @Override
        public void bindView(ViewFinder finder, Object item, Object previousItem) {
            bindItem(finder, (AddDevInfo) item, (AddDevInfo) previousItem);
        }
    }
}
