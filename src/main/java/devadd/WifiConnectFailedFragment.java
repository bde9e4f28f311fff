/*
 * Shows the end page after Wi-Fi setup of a device failed. The cancel button closes the whole
 * activity. The support button opens live chat for import brands or the help and support page
 * otherwise, and then steps back one page. The extra failure text is shown only when statusInfo
 * carries error code 1.
 */
package devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;

@SuppressLint("ValidFragment")
public class WifiConnectFailedFragment extends AddDeviceBaseFragment {
	protected View failedContentView;
	protected TextView cancelButton;
	protected TextView supportButton;

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == AppResources.id.btn_cancel) {
				// Cancel ends the whole activity rather than going back one page.
				closeActivity();
			}
			else if (id == AppResources.id.btn_support) {
				if (BrandConfig.isImportBrand()) {
					WebLauncher.openLiveChatDirect(activity);
				} else {
					WebLauncher.openHelpAndSupport(activity);
				}
                goBack();
			}
		}
	};

	public static WifiConnectFailedFragment newInstance(AddDeviceStatus statusInfo) {
		Logger.logDebug();
		WifiConnectFailedFragment fragment = new WifiConnectFailedFragment();
		Bundle args = new Bundle();
    	args.putSerializable("status_info", statusInfo);
		fragment.setArguments(args);
		return fragment;
	}

	// 重写基类方法
	@Override
    protected void onInitData(final Bundle savedInstanceState) {
		// WifiConnectFragment sets errorCode 1 on its second failed try. failedContentView is
		// assigned in initViews, which must therefore have run first.
		if (statusInfo.errorCode == 1) { // 连接超过指定次数
			failedContentView.setVisibility(View.VISIBLE);
		}
    }

	@Override
	protected void initViews() {
    	if (statusInfo.isWireless()) {
    		setTitle(AppResources.string.title_adddev_add_wireless);
    	}
    	else if (statusInfo.isSmartKit()) {
    		setTitle(AppResources.string.title_adddev_add_smart_kit);
    	}
    	else if (statusInfo.isAccessory()) {
    		setTitle(AppResources.string.title_adddev_add_accessory);
        }

    	failedContentView = findView(AppResources.id.ll_failed_content);
    	cancelButton = (TextView)findView(AppResources.id.btn_cancel);
    	supportButton = (TextView)findView(AppResources.id.btn_support);
    	cancelButton.setOnClickListener(clickListener);
    	supportButton.setOnClickListener(clickListener);
	}

	@Override
	protected View inflateView(final LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_connect_failed, null);
	}
}
