/*
 * Resolves the DeviceItem a device screen shows, hosts one content fragment and handles losing the
 * login session. onCreate looks for the device in saved state first, then in a discovery extra,
 * then in the regular "device_item" extra. onSaveInstanceState writes the device back under that
 * same key. showFragment records the hosted fragment, and back presses and logout act on it when
 * it is a BasePlayFragment.
 */
package app.playback2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppActivity;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.doorbell.CallingController;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.util2.DialogUtils;

/**
 * 提供设备操作的基本方法
 */
public abstract class BaseDeviceActivity extends BaseActivity {
    /**
     * Assigned in onCreate before the base class's onCreate runs, and saved across recreation
     * under "device_item".
     */
    protected DeviceItem deviceItem = null;
    protected Fragment contentFragment = null;


    /**
     * The local logout happens before the dialog appears, so the session is already gone whichever
     * button is pressed. The positive button tries an automatic login; any other button leads to
     * the start screen.
     */
    public void showForceOfflineDialog() {
        LoginManager.logout(this);
        DialogUtils.showAlertDialogResDefault(this, AppResources.string.title_dlg_force_offline, AppResources.string.txt_logout, AppResources.string.txt_login_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    verifySession();
                } else logoutAndGoToStart();
            }
        });
    }

    /**
     * The channel is zero-based and is shown one-based, with two digits for the first nine: 0
     * gives "CH01", 8 gives "CH09" and 9 gives "CH10". A non-empty label is appended, so 0 with
     * "Door" gives "CH01(Door)".
     */
    protected String getChannelLabel(String label, int channel) {
        StringBuilder builder = new StringBuilder();
        builder.append(channel < 9 ? "CH0" : "CH").append(String.valueOf(channel + 1));
        if (!TextUtils.isEmpty(label)) {
            builder.append("(").append(label).append(")");
        }
        return builder.toString();
    }

	@Override
	protected void getBundleExtras(Bundle bundle) {
		super.getBundleExtras(bundle);
	}

	public Fragment getFragment() {
		return contentFragment != null ? contentFragment : null;
	}

	@Override
	protected BaseAppActivity.TransitionMode getOverridePendingTransitionMode() {
		return BaseAppActivity.TransitionMode.FADE;
	}

	/**
	 * Window.setFlags changes only the bits inside the mask. Passing FLAG_FORCE_NOT_FULLSCREEN
	 * with mask FLAG_FULLSCREEN therefore clears the fullscreen bit and leaves every other flag
	 * alone.
	 */
	public void setFullScreen(boolean fullScreen) {
		if (fullScreen) {
			CallingController controller = CallingController.getInstance(this);
			// during an active or ringing call the window stays fullscreen
			if (controller.getCallState() == CallingController.CALL_STATE_RINGING ||
					controller.getCallState() == CallingController.CALL_STATE_OFFHOOK) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getSupportActionBar().show();
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
		} else {
			getSupportActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    }

    /**
     * The hosted play fragment gets the first chance. If its onBackPressed returns true, the event
     * is consumed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
		Fragment fragment = getFragment();
		if (fragment != null && fragment instanceof BasePlayFragment) {
			if(((BasePlayFragment) fragment).onBackPressed()) return;
		}
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Saved state takes precedence over the intent, so a recreated activity keeps its device
		// even if the intent still carries a discovery item.
		if (savedInstanceState != null && savedInstanceState.containsKey("device_item")) {
            deviceItem = (DeviceItem) savedInstanceState.getSerializable("device_item");
		} else {
			Intent intent = getIntent();
			if (intent == null || !intent.hasExtra("discovery_item")) {
				deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
			} else {
                // A discovery entry becomes a new DeviceItem of type 0 that carries only the
                // physical id, name, time zone and image URL.
                PublicDeviceItem publicDeviceItem = (PublicDeviceItem) intent.getSerializableExtra("discovery_item");
                DeviceItem item = DeviceItem.newInstance(publicDeviceItem.physical_id, 0);
                deviceItem = item;
                item.device_name = publicDeviceItem.device_name;
                item.time_zone = publicDeviceItem.time_zone;
				item.image_url = publicDeviceItem.getImageUrl();
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("device_item", deviceItem);
	}

	public boolean isActionBarShowing() {
		return getSupportActionBar().isShowing();
	}

	public void setActionBarVisible(boolean visible) {
		if (visible) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
    }

	/**
	 * Playback stops before the service does. The service intent is bound to this app's package,
	 * so it can only reach the app's own service.
	 */
	protected void logoutAndGoToStart() {
		if (contentFragment instanceof BasePlayFragment) {
			((BasePlayFragment) contentFragment).stopPlayback();
		}

		Intent service = new Intent(BrandConfig.serviceAction);
		service.setPackage(getPackageName());
		stopService(service);

		Intent intent = new Intent(this, StartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    /**
     * Only a failed automatic login leaves this screen; on success nothing changes.
     */
    protected void verifySession() {
        LoginManager.autoLoginCurrent(new LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(int resultCode, JSONObject resultObject) {
                if (!ErrorCodes.isSuccess(resultCode)) {
                    logoutAndGoToStart();
                }
            }
        });
    }

	/**
	 * Null, or the fragment already shown, is ignored, so repeated calls don't rebuild the
	 * container. contentFragment is updated at once, even though commit applies the replacement
	 * asynchronously.
	 */
	protected void showFragment(Fragment fragment) {
		if (fragment != null && contentFragment != fragment) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(AppResources.id.fragment_content, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
			contentFragment = fragment;
        }
    }
}
