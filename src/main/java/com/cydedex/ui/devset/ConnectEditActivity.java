/*
 * Edit screen for a device's linked accessories: it hosts ConnectAccessFragment in edit mode, fed
 * with the list from the intent, and submits the removals on save. Save sends the ids from the
 * fragment's delete list through delRedevs. On success it returns the remaining list under
 * REQUEST_RESULT with RESULT_OK; on failure it shows a toast and stays open. Cancel, or save with
 * nothing removed, finishes without setting a result, so the caller keeps its list.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关联配件 编辑
 */
public class ConnectEditActivity extends BaseSwipeSaveCancelActivity{

	public static final String EXTRA_DEVICE_ITEM 	  = "device_item";
	public static final String EXTRA_ACCESS_LIST 	  = "access_list";
	/**
	 * Key under which the remaining accessory list is returned to
	 * ConnectAccessFragment.onActivityResult.
	 */
	public static final String REQUEST_RESULT = "result";

	private DeviceItem mDeviceItem;

	protected ConnectAccessFragment   mFragment;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_container_save_cancel);
		setTitle(R.string.title_devset_accessories);

		mDeviceItem = (DeviceItem)getSerializeFromExtra(EXTRA_DEVICE_ITEM);
		// The list is handed to the fragment before it is attached, since edit mode never fetches
		// one.
		List<AccessItem> lst = (List<AccessItem>)getIntent().getSerializableExtra(EXTRA_ACCESS_LIST);
		initFragment(lst);

		startActionMode();
	}

	@Override
	protected void onClickLeftItem() {
		finish();
	}

	@Override
	protected void onClickRightItem() {
		// Null or empty when no delete button was pressed.
		List<AccessItem> lst = mFragment.getAccessList(true);
		if(!Utils.isEmpty(lst)){
			final Dialog dlg = DlgHelper.showLoadingDlg(this);
			// Removal happens only here, after the user saves; the fragment itself only moves
			// items between its two lists.
			DeviceRequest.delRedevs(mDeviceItem, convertString(lst), new HttpResult.OnCommonListener() {

				@Override
				public void onResult(int result) {
					dlg.dismiss();

					if(NetUtil.IsSuccess(result))
					{
						Intent intent = new Intent();
						intent.putExtra(REQUEST_RESULT, (Serializable)mFragment.getAccessList(false));
						setResult(RESULT_OK, intent);
						finish();
					}else{
						UIHelper.showToast(ConnectEditActivity.this, NetUtil.errorDetail(result));
					}
				}
			});
		}else{
			finish();
		}
	}

	/**
	 * 加载Fragment
	 */
	private void initFragment(List<AccessItem> lst)
	{
		mFragment = ConnectAccessFragment.getInstance(mDeviceItem, true);
		mFragment.setAccessList(lst);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.fragment_content, mFragment);
		ft.commit();
	}

	/**
	 * Builds the delete body, one object per removed item, for example
	 * [{"physical_id":"A1"},{"physical_id":"B2"}].
	 */
	private static String convertString(List<AccessItem> lst)
	{
		JSONArray jsonArr = new JSONArray();

		try{
			for(AccessItem info : lst){
				JSONObject obj = new JSONObject();
				obj.put("physical_id", info.physical_id);
				jsonArr.put(obj);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return jsonArr.toString();
	}
}
