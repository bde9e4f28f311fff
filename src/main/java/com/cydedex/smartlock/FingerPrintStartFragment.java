/*
 * Starts adding a fingerprint on a lock by sending a hub command through DeviceAccSetEngine. The
 * engine is created in onCreate for the device's hub_id, with this fragment as its result
 * callback. The start button sends {op_type: 4, request_data: {passive_id: physical_id}} and shows
 * a loading dialog. onSetResult handles message 31 by closing the dialog and then either showing
 * the error text as a toast or, when the reply's op_type is 4, opening FingerPrintAddWaitFragment
 * with the same device item. onDestroy releases the engine.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DialogUtils;
import app.util2.JsonUtil;
import app.util2.ToastUtils;

public class FingerPrintStartFragment extends BaseFragment implements View.OnClickListener, DeviceAccSetEngine.SetResultCallback{

	private View startButton;
	private DeviceItem deviceItem;
	private DeviceAccSetEngine accSetEngine;
	private Dialog progressDialog;
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_new_fingerprint_start) {
			JSONObject jHubObj = new JSONObject();
		    try {
				jHubObj.put("op_type", 4);
					
				JSONObject jObj = new JSONObject();
				jObj.put("passive_id", deviceItem.physical_id);
				jHubObj.put("request_data", jObj);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
	        
	        accSetEngine.setCommonConfig(jHubObj.toString());
	        // The dialog stays up until onSetResult receives message 31.
	        progressDialog = DialogUtils
					.showDefaultLoadingDialog(mActivity);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		// The engine is bound to the hub, not to the lock; the lock is named only by passive_id
		// inside each request.
		accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
		accSetEngine.setCallback(this);
	}

	@Override
    public void onDestroy() {
		// Released here because onCreate built it; creating the fragment again builds a new one.
		accSetEngine.destroy();
		accSetEngine = null;
        super.onDestroy();
    }
	
	@Override
	protected void initViews() {
		setTitle(R.string.txt_smartlock_finger_print_add);
        startButton = findViewById(R.id.btn_add_new_fingerprint_start);
        startButton.setOnClickListener(this);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.fragment_finger_print_add_start, null);
	}

	@Override
	public void onSetResult(int msgId, boolean success, String msgContent) {
		// Other message ids are ignored and leave any dialog showing.
		if(msgId == 31){
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// On failure msgContent is used as the toast text; on success it is read as JSON.
			if(!success){
				ToastUtils.showShortToast(msgContent);
			}
			else{
				// op_type 4 is the fingerprint add request sent in onClick
				int op_type = JsonUtil.getInt(msgContent, "op_type");
				// A successful reply with any other op_type closes the dialog without moving on.
				if (op_type == 4) {
					openFingerprintList();
				}
			}
		}
		
	}
	
	/**
	 * Passes the item under "device_item", the same key this fragment reads its own arguments
	 * from.
	 */
	private void openFingerprintList(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        startFragment(FingerPrintAddWaitFragment.class, bundle);
    }
}
