/*
 * Shows the devices connected to one device in a list: newInstance puts a DeviceItem into the
 * arguments, onCreate reads it back, and loadConnectedDevices requests the connected devices for
 * it and hands the parsed entries to the adapter. The nested ConnectedDevice turns each JSON
 * object of the reply's data array into a name, a MAC and a picture URL. ConnectedDevicesAdapter
 * renders those three fields per row and holds the list that each reply replaces.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

@SuppressLint(value = {"ValidFragment"})
public class ConnectedDevicesFragment extends BaseFragment {
    private ConnectedDevicesAdapter adapter;
    private DeviceItem deviceItem;

    private ListView listView;

    static class ConnectedDevice implements Serializable {
        private static final long serialVersionUID = 1;
        public String device_name;
        public String mac;
        public String pic_url;

        /**
         * Copies each of the three keys only when it is present, so a missing key leaves its field
         * null. If a read throws, the exception is printed and the object is returned with the
         * fields read so far; for example, a failure on device_name keeps mac but leaves
         * device_name and pic_url null.
         */
        public static ConnectedDevice createFromJsonObj(JSONObject json) {
            ConnectedDevice connectedDevice = new ConnectedDevice();
            try {
                if (json.has("mac")) {
                    connectedDevice.mac = json.getString("mac");
                }
                if (json.has("device_name")) {
                    connectedDevice.device_name = json.getString("device_name");
                }
                if (json.has("pic_url")) {
                    connectedDevice.pic_url = json.getString("pic_url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connectedDevice;
        }
    }

    public static ConnectedDevicesFragment newInstance(DeviceItem deviceItem) {
        ConnectedDevicesFragment connectedDevicesFragment = new ConnectedDevicesFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onCreate reads with serializeFromArguments.
        bundle.putSerializable("device_item", deviceItem);
        connectedDevicesFragment.setArguments(bundle);
        return connectedDevicesFragment;
    }

    @Override
    protected void initViews() {
        // The list starts with an empty adapter, whose getCount is 0 until the first reply calls
        // setDevices.
        this.listView = (ListView) findView(AppResources.id.connected_devices_list);
        this.adapter = new ConnectedDevicesAdapter();
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Inflated with a null root, so the layout's root layout_ attributes are not applied as
        // LayoutParams here.
        return layoutInflater.inflate(AppResources.layout.fragment_connected_devices, null);
    }

    // Shows a loading dialog, sends DeviceApi.getConnectedDevices for deviceItem and fills the adapter
    // from the data array of the reply.
    @Override
    protected void loadConnectedDevices(Bundle bundle) {
        setTitle(AppResources.string.txt_repeater_connected_devices);
        final Dialog loadingDialogRes = DialogUtils.showLoadingDialogRes(this.context, AppResources.string.txt_wait_loading);
        DeviceApi.getConnectedDevices(this.deviceItem, new OnHttpResultListener() {

            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                // The dialog is dismissed before parsing, on success and failure alike.
                if (loadingDialogRes != null && loadingDialogRes.isShowing()) {
                    loadingDialogRes.dismiss();
                }
                // Stays null when the request fails, so the adapter then reports zero rows; if
                // parsing throws partway, it keeps the devices read before the bad entry.
                List list = null;
                try {
                    if (ErrorCodes.isSuccess(resultCode)) {
                        list = new ArrayList();
                        // getJSONArray throws when data is missing or not an array, which lands in
                        // the catch with the list still empty.
                        JSONArray devicesJson = response.getJSONArray("data");
                        for (int i = 0; i < devicesJson.length(); i++) {
                            ConnectedDevice device = ConnectedDevice.createFromJsonObj(devicesJson.getJSONObject(i));
                            if (device != null) {
                                list.add(device);
                            }

                        }
                    } else {
                        // Failures show the message ErrorCodes maps from the result code.
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The adapter is refreshed on every result, also with no list or a partly parsed one
                    ConnectedDevicesFragment.this.adapter.setDevices(list);
                    ConnectedDevicesFragment.this.adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restores the DeviceItem that newInstance stored; loadConnectedDevices sends this field
        // with the request.
        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    class ConnectedDevicesAdapter extends BaseAdapter {
        List<ConnectedDevice> devices = null;

        ConnectedDevicesAdapter() {
        }

        public int getCount() {
            // Null and empty lists both count as zero rows, so setDevices(null) clears the list.
            return CommonUtils.isListEmpty(this.devices) ? 0 : this.devices.size();
        }

        public ConnectedDevice getItem(int i) {
            return CommonUtils.isListEmpty(this.devices) ? null : this.devices.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            ConnectedDevice item = getItem(i);
            if (view == null) {
                // A recycled row view is reused as is, and only its three child views are
                // refilled.
                view = View.inflate(ConnectedDevicesFragment.this.context, AppResources.layout.item_repeater_connected_device, null);
            }
            SimpleDraweeView simpleDraweeView = view.findViewById(AppResources.id.iv_device_image);
            TextView nameText = view.findViewById(AppResources.id.tv_device_name);
            TextView macText = view.findViewById(AppResources.id.tv_device_mac);
            // Items without a picture URL show the bundled default drawable; the others load the
            // URL after UrlUtils adds the token to it.
            if (TextUtils.isEmpty(item.pic_url)) {
                simpleDraweeView.setActualImageResource(AppResources.drawable.repeater_connected_device_default);
            } else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.pic_url), simpleDraweeView);
            }
            nameText.setText(item.device_name);
            macText.setText(item.mac);
            return view;
        }

        public void setDevices(List<ConnectedDevice> list) {
            // Replaces the reference without copying; callers call notifyDataSetChanged
            // afterwards, as loadConnectedDevices does, so the list redraws.
            this.devices = list;
        }
    }
}
