/*
 * Shows a cloud-service lead screen with one button for a device passed in the arguments. A click
 * sends an owned device to the cloud dashboard on the dashboard brand or to a prefixed URL
 * otherwise; an unowned device gets a permission toast.
 */
package milevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.WebLauncher;

public class MileVexOpenFragment1 extends BaseFragment implements View.OnClickListener {

    private DeviceItem device;
    private LoadingBtn button;

    /**
     * Round-trips the device through the "device_item" argument key, which onCreateContentView
     * reads.
     */
    public static MileVexOpenFragment1 newInstance(DeviceItem device) {
        MileVexOpenFragment1 fragment = new MileVexOpenFragment1();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // No cloud status is checked here; the route depends only on ownership and the brand flag.
        if(device.isOwned()){
            if(BrandConfig.isDashboardBrand()){
                WebLauncher.openCloudDashboard(context,device.physical_id);
            }else{
                WebLauncher.openPrefixedUrl(context,device.physical_id);
            }
        }else{
            Toast.makeText(getContext(), AppResources.string.txt_cloud_lead_open_permission,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onInitViews() {
        button.setOnClickListener(this);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Reads device and binds button here, before onInitViews attaches the listener to it.
        device = (DeviceItem) serializeFromArguments("device_item");

        View view = inflater.inflate(AppResources.layout.fragment_lead_open_cloud1,null);
        button = view.findViewById(AppResources.id.mBt_submit);

        return view;
    }
}
