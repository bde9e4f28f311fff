/*
 * Shows and edits a smart lock's auto-lock setting for the DeviceItem passed in the fragment
 * arguments under "device_item". initViews fills in the switch and the "lock after" row from that
 * item. Toggling the switch sends the new value through updateAutoLock to DeviceApi.setHubDevices.
 * On success the item is updated locally and handed to NavigationHelper.openPlayer as event 415.
 * onEventComming handles event 415 by replacing deviceItem with the event's object and refreshing
 * the duration text. Tapping the "lock after" row opens AutoLockSettingFragment in
 * StandardActivity2 with the same item.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.DialogUtils;

public class AutoLockFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Device being edited. It is read from the arguments in onCreate, changed in place on a
     * successful update, and replaced by the object carried in any event 415.
     */
    private DeviceItem deviceItem;
    private TextTextItemView autoLockSwitch;
    private TextTextItemView lockAfterItem;
    /**
     * Loading dialog shared between the start of the request and its result callback. It is reused
     * while it is showing, so repeated toggles don't stack dialogs.
     */
    Dialog progressDialog = null;
    /**
     * Sends a one-element JSON array [{physical_id, auto_lock}] as the hub device update; autoLock
     * is the switch state, and any value above 0 shows the lock-after row. The dialog is shown
     * only when setHubDevices returns true, and the result listener dismisses it whether or not
     * the request succeeded.
     */
    private void updateAutoLock(final int autoLock){
    	JSONArray jArr = new JSONArray();
    	JSONObject jObj = new JSONObject();
    	try {
			jObj.put("physical_id", deviceItem.physical_id);
			jObj.put("auto_lock", autoLock);
			jArr.put(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	if (DeviceApi.setHubDevices(deviceItem, jArr.toString(), new HttpRequestManager.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int requestCode, JSONObject jResult) {
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				// Local state changes only after the server reports success; on failure deviceItem
				// and the lock-after row are left as they were.
				if (ErrorCodes.isSuccess(requestCode)) {
					lockAfterItem.setVisibility(autoLock > 0 ? View.VISIBLE : View.GONE);
					deviceItem.auto_lock = autoLock;
					// Hands the updated item to NavigationHelper.openPlayer as event 415, the same
					// id that onEventComming in this class handles.
					EventMessage message = new EventMessage();
					message.what = 415;
					message.obj = deviceItem;
					NavigationHelper.openPlayer(message);
				}
			}
		})) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = DialogUtils
						.showDefaultLoadingDialog(getContext());
			}
		}
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_autolock, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setTitle("Auto Locking");
    }

    @Override
    protected void initViews() {
        autoLockSwitch = findViewById(R.id.item_auto_lock);
        lockAfterItem = findViewById(R.id.item_auto_lockafter);
        lockAfterItem.setOnClickListener(this);
        // The switch is set from the stored auto_lock before the listener is attached below, so
        // this setState cannot reach updateAutoLock.
        autoLockSwitch.getLoadingSwitchView().setState(deviceItem.auto_lock);
        lockAfterItem.setVisibility(deviceItem.auto_lock > 0 ? View.VISIBLE : View.GONE);
        // A stored duration of 0 is treated as unset and shown as 20 seconds. The 20 is written
        // into deviceItem itself, so the same value travels to the settings screen opened from
        // onClick.
        if (deviceItem.lock_duration == 0) {
			deviceItem.lock_duration = 20;
		}
        lockAfterItem.setValueText(deviceItem.lock_duration + " seconds");
        autoLockSwitch.getLoadingSwitchView()
                .setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

                    @Override
                    public void onCheckedChanged(View v,
                            int check) {
                    	
                        // check is passed straight through as the auto_lock value sent to the hub,
                        // and it also decides the row's visibility once the update succeeds.
                        updateAutoLock(check);
                    }
                });
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Replacing the field means later toggles and the settings screen work on the newest copy.
        // Only the duration text is refreshed here, not the switch or the row's visibility.
        if (event.what == 415) {
            deviceItem = (DeviceItem)event.obj;
            lockAfterItem.setValueText(deviceItem.lock_duration + " seconds");
            Logger.logDebugTagged("robin","------autolock-----"+deviceItem.lock_duration);
        }
    }
    
    @Override
    public void onClick(View v) {
        // The intent is built on every click but started only for the lock-after row, carrying the
        // fragment class in "extra_fragment" and the item in "device_item".
        Intent intent = new Intent(mActivity, StandardActivity2.class);
        if (v.getId() == R.id.item_auto_lockafter) {
            intent.putExtra("extra_fragment", AutoLockSettingFragment.class);
            intent.putExtra("device_item", deviceItem);
            mActivity.startActivity(intent);
        }
    }
}
