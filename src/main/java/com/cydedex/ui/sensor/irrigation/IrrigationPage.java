package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.IrrigationAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import account.LoginManager;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.http.UrlConfig.HostType;

/**
 * What the irrigation pages share: the controller they show (arguments "device_item" and
 * "access_item"), a plain list of text rows, and the cloud request naming that controller.
 */
abstract class IrrigationPage extends BaseFragment {

    protected DeviceItem deviceItem;
    protected AccessItem accessItem;
    protected ListView listView;
    protected final List<String> rows = new ArrayList<>();
    protected ArrayAdapter<String> adapter;

    static <T extends IrrigationPage> T withItems(T page, DeviceItem device, AccessItem access) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("access_item", access);
        page.setArguments(bundle);
        return page;
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {
        deviceItem = serializeFromArguments("device_item");
        accessItem = serializeFromArguments("access_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), rowLayout(), rows);
        listView.setAdapter(adapter);
        return listView;
    }

    protected int rowLayout() {
        return android.R.layout.simple_list_item_1;
    }

    /** The controller: the accessory when the page was given one, else the device itself. */
    protected String controllerId() {
        return accessItem != null ? accessItem.physical_id : deviceItem.physical_id;
    }

    /** The hub the controller hangs under: the device's hub, or the device when it is that hub. */
    protected String hubId() {
        return !TextUtils.isEmpty(deviceItem.hub_id) ? deviceItem.hub_id : deviceItem.physical_id;
    }

    /** A request on the device host for this controller, signed with the login. */
    protected HttpRequest request(String path) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_DEVICE_MGR, path);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", controllerId());
        return request;
    }

    /** Loads the controller's schedules into IrrigationUtil, then runs shown. */
    protected void loadSchedules(final Runnable shown) {
        HttpRequestManager.postRequest(request("/device/irrigation_schedule_list"), new MomentCallbacks.ListCallback(
                IrrigationSchedule.class, (code, list) -> {
                    if (ErrorCodes.isSuccess(code) && list != null && isViewAlive()) {
                        IrrigationUtil.setSchedules(list);
                        shown.run();
                    }
                }));
    }

    /** Loads the controller's watering records (its alarms) into IrrigationUtil, then runs shown. */
    protected void loadRecords(final MomentCallbacks.ListListener shown) {
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ALERT, UrlConfig.messageSearchPath, true);
        request.addParam("token", LoginManager.getToken());
        request.addParam("physical_id", hubId());
        if (!hubId().equals(controllerId())) {
            request.addParam("passive_id", controllerId());
        }
        HttpRequestManager.postRequest(request, new MomentCallbacks.ListCallback(IrrigationAlarmItem.class, (code, list) -> {
            if (ErrorCodes.isSuccess(code) && list != null && isViewAlive()) {
                IrrigationUtil.setRecords(list);
                shown.onResult(code, list);
            }
        }));
    }

    protected void showRows(List<String> list) {
        rows.clear();
        rows.addAll(list);
        adapter.notifyDataSetChanged();
    }
}
