/*
 * Runs SmartLink Wi-Fi setup with the network name and password from the arguments, then waits for
 * devices to report. onInitData arms a countdown timer and starts SmartLink. The timer and a
 * SmartLink error both force a decision through checkResult(true), while a successful SmartLink
 * result stores the found list and checks it without forcing. Found devices lead to
 * NameDevicesFragment, and none lead to onConfigFailed, which counts tries in the shared
 * statusInfo. onDestroy stops the timer, SmartLink and the animation.
 */
package devadd;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.AnimationFrames;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.evdavel.wifi.SmartLink;

import java.util.ArrayList;
import java.util.List;

import app.http.ErrorCodes;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.NetworkUtils;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {
	private TextView foundTipView;
	private String ssid;
	private String password;
	private CountdownTimer timer;
	/**
	 * The last device list reported by SmartLink, null until the first successful result.
	 */
	private ArrayList foundDevices;
	private AnimateImage animateImage;

	final CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {
		@Override
		public void onTimer(int elapseSeconds) {
			// The timer can fire after the page is gone, and then nothing happens.
			if (!isAlive()) {
 				return;
			}
			checkResult(true);
		}
	};

	final SmartLink.OnRespondListener smartLinkListener = new SmartLink.OnRespondListener() {
		@Override
		public void onResult(int err, List found) {
			if (!isAlive()) {
				return;
			}
			if (ErrorCodes.isSuccess(err)) {
				WifiConnectFragment.this.foundDevices = (ArrayList)found;
				checkResult(false);

			} else {
				// An error ends the search at once, keeping whatever an earlier result had found.
				checkResult(true);
			}
			}
	};

	public static WifiConnectFragment newInstance(AddDeviceStatus statusInfo, String ssid, String password) {
		Logger.logDebug();
		WifiConnectFragment fragment = new WifiConnectFragment();
		Bundle args = new Bundle();
    	args.putSerializable("status_info", statusInfo);
    	args.putString("ssid", ssid);
    	args.putString("pwd", password);
		fragment.setArguments(args);
		return fragment;
	}

	protected void onConfigFailed() {
		// wifiTryTimes is kept in statusInfo, which passes from fragment to fragment, so the count
		// carries over a retry through WifiConfigFragment. The first failure offers a retry, and
		// the second opens the failed page.
		if (++statusInfo.wifiTryTimes >= 2) {
			// 第二次失败进入失败页面
            statusInfo.errorCode = 1;
			startFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
			return;
		}

		// 第一次失败弹出提示
		DialogUtils.showIntMessageDialog(activity, AppResources.string.dlg_adddev_wifi_config_failed, AppResources.string.try_again, false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startFragment(WifiConfigFragment.newInstance(statusInfo), true);
						}
					}
				});
	}

	protected void checkResult(boolean force) {
		// With no devices, an unforced check just keeps waiting. A forced check stops the search
		// and counts a failure.
		if (NetworkUtils.isListEmpty(foundDevices)) {
			if (force) {
				SmartLink.stop();
				timer.cancel(timerListener);
				onConfigFailed();
			}
			return;
		}

		String textString = getString(AppResources.string.txt_adddev_device_found_tip, Integer.valueOf(foundDevices.size()));
		if (foundDevices.size() <= 1) {
            // For a single device, the plural phrase is made singular if the text contains it.
            // Other text stays unchanged.
            textString = textString.replace("devices are", "device is");
		}
		foundTipView.setText(textString);
        // Example: with totalDeviceCount 3 and 2 devices found, the tip is updated and the search
        // goes on. A third device or a forced check stops it and moves on with the devices found.
        if (force || statusInfo.totalDeviceCount <= foundDevices.size()) {
            // 找到全部设备或超时后停止搜索并进入命名
            SmartLink.stop();
            timer.cancel(timerListener);

            startFragment(NameDevicesFragment.newInstance(statusInfo, foundDevices), true);
        }
	}

	// 重写基类方法
	@Override
	protected void onInitData(final Bundle savedInstanceState) {
        timer = new CountdownTimer();
        // The timer is armed before SmartLink starts, so a forced check still follows if SmartLink
        // never answers.
        timer.schedule(timerListener, 100*1000);

        SmartLink.start(ssid, password, smartLinkListener);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The keys match those written in newInstance.
    	ssid = stringFromArguments("ssid");
    	password = stringFromArguments("pwd");
    }

	@Override
	public void onDestroy() {
		// The timer is cancelled so it no longer holds this page. animateImage requires that
		// initViews ran.
		if (timer != null)
			timer.cancel(timerListener);
		timer = null;
		SmartLink.stop();
		animateImage.stopAnimation();
		super.onDestroy();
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

    	foundTipView = (TextView)findView(AppResources.id.tv_device_found);

		animateImage = (AnimateImage)findView(AppResources.id.piv_content);
		animateImage.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
		animateImage.startAnimation(750);
	}

	@Override
	protected View inflateView(final LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_connect, null);
	}
}
