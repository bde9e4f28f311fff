/*
 * Offers to run the LAN device search again or to go back. startSearch runs a new LanDeviceSearch
 * behind a loading dialog and, when it reports a non-empty list, opens SelectIpcFragment with a
 * fresh status object. onDestroy resets and drops any search task it holds. The device list passed
 * to newInstance is read in onCreate and indexed by onItemClick to hand a single chosen device to
 * NameDevicesFragment.
 */
package devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class LanSearchFailFragment extends AddDeviceBaseFragment implements AdapterView.OnItemClickListener {

    protected LoadingBtn addButton;
    protected LoadingBtn cancelButton;
    protected ListView deviceListView;
    protected List deviceList;
    /**
     * Null until the first retry; each tap on add replaces it with a new search.
     */
    protected LanDeviceSearch searchTask = null;

    public LanSearchFailFragment() {
    }

    public static LanSearchFailFragment newInstance(AddDeviceStatus deviceInfo, ArrayList devInfoList) {
        Logger.logDebug();
        LanSearchFailFragment fragment = new LanSearchFailFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", deviceInfo);
        args.putParcelableArrayList("device_list", devInfoList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_ipc_fail, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same key that newInstance writes; onItemClick reads this list by position.
        deviceList = parcelableArrayListFromArguments("device_list");
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_adddev_add_wireless_lansearch);

        addButton = (LoadingBtn) findView(R.id.btn_add_new);
        cancelButton = (LoadingBtn) findView(R.id.btn_add_new_cancel);
        deviceListView = (ListView) findView(R.id.lv_device_list);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void startSearch() {
        searchTask = new LanDeviceSearch();
        // The dialog is dismissed in onResult once results arrive while the fragment is still
        // active.
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        searchTask.searchNewIpcs(new LanDeviceSearch.DeviceListListener() {
            @Override
            public void onResult(List deviceList) {
                if (isActive()) {
                    dialog.dismiss();
                    // The deviceList here is the search result, shadowing the field of the same
                    // name. Results go forward on a new status object flagged as new-platform
                    // rather than on statusInfo; an empty list only closes the dialog and leaves
                    // the user on this screen.
                    AddDeviceStatus devStatus = new AddDeviceStatus(0);
                    devStatus.is_new_platform_dev = true;
                    if (!CommonUtils.isListEmpty(deviceList)) {
                        startFragment(SelectIpcFragment.newInstance(devStatus, (ArrayList) deviceList), true);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Resets the search before super.onDestroy and clears the field, so a second destroy call
        // finds null and skips the reset.
        if (null != searchTask) {
            searchTask.reset();
            searchTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Wraps the one device at position in a new list, since NameDevicesFragment takes a list.
        ArrayList devIdList = new ArrayList();
        devIdList.add((AddDevInfo) deviceList.get(position));

        startFragment(NameDevicesFragment.newInstance(statusInfo, devIdList), true);
    }
}
