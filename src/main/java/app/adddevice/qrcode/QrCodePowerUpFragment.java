/*
 * Serves as the first add-device screen: it shows power-up instructions and routes the user
 * onward. The next button requires Wi-Fi and, for the beta and epsilon brands, camera permission.
 * goToNextStep then opens the QR scanner or the silent-mode step with a new AddDeviceStatus(4).
 * Other controls start a LAN device search, switch between two instruction tabs, or toggle a
 * button that leads to the manual add screen.
 */
package app.adddevice.qrcode;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import app.util2.PermissionHelper;
import app.util2.AppUtils;
import devadd.AddDeviceBaseFragment;
import devadd.AddDeviceFragment;
import devadd.LanSearchFailFragment;
import devadd.SelectIpcFragment;

public class QrCodePowerUpFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    /**
     * Created anew on each searchDevices call and kept only in this field.
     */
    protected LanDeviceSearch deviceSearcher = null;
    private View tvNext;
    private TextView tvContent;
    private TextView tvContentSub;
    private TextView tvAddBeam;
    private TextView tvTabLeft;
    private TextView tvTabRight;
    private ImageView ivPowerUp,ivAddOption;
    private LinearLayout footerLayout;
    private Button btnNextStep;


    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.tv_next)
        {
            if (CommonUtils.isWifiConnected(context))
            {
                // Camera permission is requested only for these two brands.
                // onRequestPermissionsResult continues with goToNextStep once it is granted.
                if(!PermissionHelper.hasCameraPermission(context) && (BrandConfig.isBetaBrand() || BrandConfig.isEpsilonBrand())){
                    PermissionHelper.requestCameraFromFragment(this,1);
                }else{
                    goToNextStep();
                 }
            }
            else
            {
                DialogUtils.showResourceMessageDialog(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
        }else if(v.getId() == R.id.tv_add_beam){
            searchDevices(false);
        }else if(v.getId() == R.id.mTable_left){
            switchTab(0);
        }else if(v.getId() == R.id.mTable_right){
            switchTab(1);
        }else if(v.getId() == R.id.mAddOption){
            // The option icon toggles the manual-add button between visible and invisible. Tapping
            // that button hides the icon and opens AddDeviceFragment.
            if(btnNextStep.getVisibility() == View.VISIBLE){
                btnNextStep.setVisibility(View.INVISIBLE);
            }else{
                btnNextStep.setVisibility(View.VISIBLE);
            }
        }else if(v.getId() == R.id.mBtn_next){
            ivAddOption.setVisibility(View.GONE);
            startFragment(new AddDeviceFragment(),true);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the camera request in onClick. The step continues only when at
        // least one result came back and none was denied, so an empty results array counts as
        // refused.
        if (requestCode == 1)
        {
           boolean hasPermission = grantResults.length > 0;
            for(int i = 0; i< grantResults.length;i++){
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    hasPermission = false;
                }
            }
            if(hasPermission){
                goToNextStep();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the warning on every resume while Wi-Fi is disabled, for example after returning
        // from system settings.
        if(!CommonUtils.isWifiEnabled(getContext())){
            AppUtils.showCenteredToastRes(R.string.wifi_not_connect);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        tvNext = findView(R.id.tv_next);
        tvNext.setOnClickListener(this);
        tvAddBeam = (TextView) findView(R.id.tv_add_beam);
        tvAddBeam.setOnClickListener(this);
        ivAddOption = (ImageView) findView(R.id.mAddOption);
        ivAddOption.setOnClickListener(this);
        btnNextStep = (Button) findView(R.id.mBtn_next);
        btnNextStep.setOnClickListener(this);
        if(BrandConfig.isDeltaBrand()) {
            ivAddOption.setVisibility(View.VISIBLE);
        }
        footerLayout = (LinearLayout) findView(R.id.container_adddev_footer);
        if(BrandConfig.isEpsilonBrand() || BrandConfig.isBetaBrand() || BrandConfig.isEtaBrand() || BrandConfig.isThetaBrand()) {
            footerLayout.setVisibility(View.VISIBLE);
        }else {
            footerLayout.setVisibility(View.INVISIBLE);
        }

        // The tab views are bound only for these three brands, so switchTab must be called only
        // for them; for other brands its fields are null.
        if(BrandConfig.isBetaBrand() || BrandConfig.isDeltaBrand() || BrandConfig.isAlphaBrand()){
            tvTabLeft = (TextView) findView(R.id.mTable_left);
            tvTabRight = (TextView) findView(R.id.mTable_right);
            ivPowerUp = (ImageView) findView(R.id.iv_power_up);
            tvContent = (TextView) findView(R.id.tv_content);
            tvContentSub = (TextView) findView(R.id.tv_content_sub);
            tvTabLeft.setOnClickListener(this);
            tvTabRight.setOnClickListener(this);
            findView(R.id.mTvTabGroup).setVisibility(View.VISIBLE);
            switchTab(0);
        }
    }


    private void goToNextStep(){
        // Brands matched here or by isEpsilonBrand go to the QR scanner. Others go to
        // TurnOffSilentFragment with add_mode 1, is_support_5G 0 and an empty product URL.
        if(BrandConfig.isBetaBrand() || BrandConfig.isZetaBrand() || BrandConfig.isEtaBrand()) {
            startFragment(QrScanFragment.newInstance(new AddDeviceStatus(4)), true);
        }else if(BrandConfig.isEpsilonBrand()){
            startFragment(QrScanFragment.newInstance(new AddDeviceStatus(4)), true);
        }else {
            AddDeviceStatus statusInfo = new AddDeviceStatus(4);

            statusInfo.add_mode = 1;
            statusInfo.is_support_5G = 0;
            statusInfo.product_url = "";
            startFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
        }
    }

    /**
     * Shows a loading dialog and searches the LAN. If the fragment is still active when results
     * arrive, a non-empty list opens SelectIpcFragment, and an empty one opens
     * LanSearchFailFragment only when showFail is false, as onClick passes it. Both screens get an
     * AddDeviceStatus(0) with is_new_platform_dev set.
     */
    private void searchDevices(final boolean showFail){
            deviceSearcher = new LanDeviceSearch();
            final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
            deviceSearcher.searchNewIpcs(new LanDeviceSearch.DeviceListListener() {
                @Override
                public void onResult(List list) {
                    if (isActive()) {
                        dialog.dismiss();
                        AddDeviceStatus status = new AddDeviceStatus(0);
                        status.is_new_platform_dev = true;

                        if (!CommonUtils.isListEmpty(list)) {
                            Log.e("aaa","搜索设备数量   "+list.size());
                            startFragment(SelectIpcFragment.newLanSearchInstance(status, (ArrayList) list, true), true);
                        }else {
                            if(!showFail) {
                                startFragment(LanSearchFailFragment.newInstance(status, (ArrayList) list), true);
                            }
                        }
                    }
                }
            });

    }
    /**
     * Tab 0 shows the wireless power image and texts, and any other id shows the low-power set.
     * The selected tab gets accent text on light grey, and the other gets gray text on white.
     */
    public void switchTab(int id){
        if(id == 0){
            tvTabLeft.setTextColor(getResources().getColor(R.color.color_accent));
            tvTabRight.setTextColor(getResources().getColor(R.color.gray));
            ivPowerUp.setImageResource(R.drawable.adddev_wireless_power);
            tvContent.setText(R.string.txt_adddev_wireless_power_up);
            tvContentSub.setText(R.string.dev_add_power_on_hint);
            tvTabLeft.setBackgroundColor(0xffeeeeee);
            tvTabRight.setBackgroundColor(0xffffffff);
        }else{
            tvTabLeft.setTextColor(getResources().getColor(R.color.gray));
            tvTabRight.setTextColor(getResources().getColor(R.color.color_accent));
            ivPowerUp.setImageResource(R.drawable.adddev_wireless_lowpower);
            tvContent.setText(R.string.txt_adddev_wireless_power_up_new);
            tvContentSub.setText(R.string.dev_add_power_on_hint_new);
            tvTabLeft.setBackgroundColor(0xffffffff);
            tvTabRight.setBackgroundColor(0xffeeeeee);
        }
    }
}
