/*
 * Lets the user name the fingerprint given by the "extra_finger_id" argument on the lock from
 * "device_item". initViewsAndEvents shows a loading dialog and fetches the lock's fingerprint
 * list, so the name field can be filled with that fingerprint's current name if it has one. The
 * finish button sends the entered name through DeviceApi.setLockFingers. Once any response arrives
 * it posts event 411 and pops the back stack. Pressing back does the same without saving. 411 is
 * one of the ids FingerPrintMgrActivity reloads its list on.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.fingerprint.FingerprintResponse;
import app.fingerprint.FingerprintResponse.Fingerprint;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

public class FingerPrintNameFragment extends BaseFragment implements
View.OnClickListener{

	private EditText nameEdit;
	private View finishButton;
	private DeviceItem deviceItem;
	/**
	 * Compared case-insensitively against each fingerprint's id when filling in the name. It must
	 * not be null, because it is the receiver of equalsIgnoreCase.
	 */
	private String fingerId;
	private Dialog progressDialog;
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		progressDialog = DialogUtils
				.showDefaultLoadingDialog(mActivity);
		DeviceApi.getLockFingerList(deviceItem, new HttpRequestManager.OnHttpResultListener(){

			@Override
			public void onHttpResult(int requestCode, JSONObject jResult) {
				// Nothing below runs unless isAttached() is true, and that includes dismissing the
				// dialog.
				if (!isAttached()) {
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					// Set to null so that a later check finds no dialog to dismiss.
					progressDialog = null;
				}
				if (ErrorCodes.isSuccess(requestCode)) {
					List<Fingerprint> dataList = new Gson().fromJson(
							jResult.toString(), FingerprintResponse.class)
							.getData();
					if (!CommonUtils.isListEmpty(dataList)) {
						String name = null;
						// Stops at the first id match. If nothing matches, or the match has an
						// empty name, the field keeps whatever text it had.
						for (Fingerprint print : dataList) {
							if (fingerId.equalsIgnoreCase(print.getFinger_id())) {
								name = print.getFinger_name();
								break;
							}
						}
						if (!TextUtils.isEmpty(name)) {
							nameEdit.setText(name);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_new_fingerprint_finish) {
            String name = nameEdit.getText().toString();
            // An empty name is rejected with a toast and no request is sent; a name of only spaces
            // passes this check, since TextUtils.isEmpty does not trim.
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShortToast("Please input the name for fingerprint");
                return;
            }

            addFingerprint(name);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		fingerId = (String) serializeFromArguments("extra_finger_id");
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	protected void initViews(){
		setTitle(R.string.txt_smartlock_finger_print_add);
        finishButton = findViewById(R.id.btn_add_new_fingerprint_finish);
        finishButton.setOnClickListener(this);
        nameEdit = findViewById(R.id.et_fingerprint_name);
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.fragment_finger_print_add_name, null);
	}
	
	@Override
    public boolean onBackPressed() {
    	// Posts 411 before popping, so the list screen reloads even though no name was saved.
    	NavigationHelper.openPlayer(new EventMessage(411));
        popBackStack();
        return true;
    }
	
	/**
	 * Sends [{finger_id, finger_name}] through setLockFingers, passing 2 as the second argument.
	 * The callback does not look at requestCode: on success or failure alike it dismisses the
	 * dialog, posts 411 and leaves, and the list screen then shows whatever the server holds.
	 */
	private void addFingerprint(String name)
    {
        JSONArray jArr = new JSONArray();
        JSONObject jObj = new JSONObject();
        try {
			jObj.put("finger_id", fingerId);
			jObj.put("finger_name", name);
			jArr.put(jObj);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
        
        final Dialog loadingDialog = DialogUtils
        		.showDefaultLoadingDialog(mActivity);
        
        DeviceApi.setLockFingers(deviceItem, 2,
                jArr.toString(), new HttpRequestManager.OnHttpResultListener() {
                    
                    @Override
                    public void onHttpResult(int requestCode, JSONObject jResult) {
                        if (!isAttached()) {
                            return;
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                    		loadingDialog.dismiss();
                    	}
                    	
                    	NavigationHelper.openPlayer(new EventMessage(411));
            	        popBackStack();
                    }
                });
    }
}
