package com.cydedex.ui.sensor.irrigation;

import android.view.View;
import android.widget.AdapterView;

import com.cydedex.R;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;

import java.util.ArrayList;
import java.util.List;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;

/**
 * 浇水: the controller's zones, each with its watering state; tapping a zone starts watering it,
 * or stops it when it is watering.
 */
public class WaterFragment extends IrrigationPage {

    static final String HOLE_LIST_PATH = "/device/irrigation_hole_list";
    static final String HOLE_SET_PATH = "/device/irrigation_hole_set";

    private List<HoleItem> holes = new ArrayList<>();

    public static WaterFragment newInstance(DeviceItem device, AccessItem access) {
        return withItems(new WaterFragment(), device, access);
    }

    @Override
    protected void loadData() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleWatering(holes.get(position));
            }
        });
        loadHoles();
    }

    private void loadHoles() {
        HttpRequestManager.postRequest(request(HOLE_LIST_PATH), new MomentCallbacks.ListCallback(HoleItem.class,
                new MomentCallbacks.ListListener() {
                    @Override
                    public void onResult(int code, List list) {
                        if (!ErrorCodes.isSuccess(code) || list == null || !isViewAlive()) {
                            return;
                        }
                        holes = list;
                        IrrigationUtil.setHoles(holes);
                        List<String> texts = new ArrayList<>();
                        for (HoleItem hole : holes) {
                            texts.add(hole.isWatering() ? hole.getHoleName() + " - " + getString(R.string.txt_irrigation_watering)
                                    : hole.getHoleName());
                        }
                        showRows(texts);
                    }
                }));
    }

    private void toggleWatering(HoleItem hole) {
        HttpRequest request = request(HOLE_SET_PATH);
        request.addParam("hole_id", hole.hole_id);
        request.addParam("watering", hole.isWatering() ? 0 : 1);
        if (!hubId().equals(controllerId())) {
            request.addParam("hub_id", hubId());
        }
        HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, org.json.JSONObject json) {
                if (isViewAlive()) {
                    loadHoles();
                }
            }
        });
    }
}
