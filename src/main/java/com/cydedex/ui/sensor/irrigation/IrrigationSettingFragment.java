package com.cydedex.ui.sensor.irrigation;

import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.Irrigation.IrrigationUtil;
import com.cydedex.data.device.HoleItem;

import java.util.ArrayList;
import java.util.List;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;

/**
 * 设置 (in StandardActivity, extras "device_item" and "access_item"): the controller's zones, each
 * checked when enabled; tapping one turns it on or off. Schedules water enabled zones only.
 */
public class IrrigationSettingFragment extends IrrigationPage {

    private List<HoleItem> holes = new ArrayList<>();

    @Override
    protected int rowLayout() {
        return android.R.layout.simple_list_item_multiple_choice;
    }

    @Override
    protected void loadData() {
        setTitle(R.string.txt_device_set);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, view, position, id) -> setEnabled(holes.get(position), listView.isItemChecked(position)));
        HttpRequestManager.postRequest(request(WaterFragment.HOLE_LIST_PATH), new MomentCallbacks.ListCallback(HoleItem.class, (code, list) -> {
            if (!ErrorCodes.isSuccess(code) || list == null || !isViewAlive()) {
                return;
            }
            holes = list;
            IrrigationUtil.setHoles(holes);
            List<String> names = new ArrayList<>();
            for (HoleItem hole : holes) {
                names.add(hole.getHoleName());
            }
            showRows(names);
            for (int i = 0; i < holes.size(); i++) {
                listView.setItemChecked(i, holes.get(i).enabled == 1);
            }
        }));
    }

    private void setEnabled(final HoleItem hole, final boolean enabled) {
        HttpRequest request = request(WaterFragment.HOLE_SET_PATH);
        request.addParam("hole_id", hole.hole_id);
        request.addParam("enabled", enabled ? 1 : 0);
        HttpRequestManager.postRequest(request, (code, json) -> {
            if (ErrorCodes.isSuccess(code)) {
                hole.enabled = enabled ? 1 : 0;
            } else if (isViewAlive() && holes.indexOf(hole) >= 0) {
                listView.setItemChecked(holes.indexOf(hole), hole.enabled == 1);
            }
        });
    }
}
