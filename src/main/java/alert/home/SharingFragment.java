package alert.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.devset.shared.ShareMgrActivity;

import java.util.ArrayList;
import java.util.List;

import account.DeviceManager;

/**
 * Me > Sharing: the devices this account owns, each opening its share manager (who it is shared
 * with). Devices shared with this account are not listed: only their owner manages sharing.
 */
public class SharingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private View emptyView;
    private final List<DeviceItem> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sharing, null);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_sharing_mgr);
        listView = findView(R.id.lv_sharing_devices);
        emptyView = findView(R.id.tv_sharing_empty);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        DeviceManager manager = DeviceManager.getInstance();
        if (manager == null) {
            showDevices(null);
            return;
        }
        manager.loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(final List records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDevices(records);
                    }
                });
            }
        });
    }

    private void showDevices(List records) {
        if (listView == null) {
            return;
        }
        devices.clear();
        adapter.clear();
        if (records != null) {
            for (Object record : records) {
                DeviceItem item = (DeviceItem) record;
                if (!item.isShared()) {
                    devices.add(item);
                    adapter.add(item.device_name);
                }
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ShareMgrActivity.class);
        intent.putExtra("device_id", devices.get(position).physical_id);
        startActivity(intent);
    }
}
