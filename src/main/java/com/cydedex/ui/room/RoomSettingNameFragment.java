/*
 * Edits a room's name: the room arrives as a serialized argument, its current name fills the
 * input, and the done button writes a changed, non-empty name into mRoomItem.nickName and starts
 * the base class's update. onUpdateResult then either returns the item to the caller with
 * RESULT_OK and closes, or shows a toast and puts the old name back. The soft keyboard is hidden
 * when the view or the fragment is destroyed.
 */
package com.cydedex.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.RoomItem;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class RoomSettingNameFragment extends BaseSettingRoomFragment {
	private InputEditTextView mEditName;
	private LoadingBtn mBtnDone;
	private String oldName;
	private Dialog mLoadingDialog;
	private InputMethodManager mImm;

	/**
	 * Stores the room under "extra_room_item", the same key the result intent uses.
	 */
	public static RoomSettingNameFragment getInstance(RoomItem item) {
		RoomSettingNameFragment mFragment = new RoomSettingNameFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_room_item", item);
		mFragment.setArguments(bundle);
		return mFragment;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_setting_room_name, null);
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		super.initView(view, savedInstanceState);

		mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		mEditName = view.findViewById(R.id.createroom_set_edit_name);
		mEditName.setText(mRoomItem.getName());
		// The name before editing; new input is compared with it, and it is restored on failure.
		oldName = mRoomItem.getName();
		mBtnDone = view.findViewById(R.id.btn_done);
		mBtnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = mEditName.getText().toString();
				// An empty or unchanged name does nothing, so no dialog or request is started.
				if (!TextUtils.isEmpty(newName) && !oldName.equals(newName)) {
					mRoomItem.nickName = newName;
					mLoadingDialog = DlgHelper.showLoadingDlg(getContext());
					updateRoomData();
				}
			}
		});
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// Restores the typed text, or an empty string if none was saved.
		String name = savedInstanceState.getString("name", "");
		mEditName.setText(name);
	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		outState.putString("name", mEditName.getContent());
	}

	private void hideSoftInput() {
		if (mImm.isActive()) mImm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		hideSoftInput();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		hideSoftInput();
		super.onDestroy();
	}

	@Override
	protected void onUpdateResult(int result, RoomItem item) {
		mLoadingDialog.dismiss();
		if (NetUtil.IsSuccess(result)) {
			// On success the new name becomes the baseline, and the item goes back under
			// "extra_room_item" to RoomSettingFragment's onActivityResult.
			oldName = mRoomItem.getName();
			Intent i = new Intent();
			i.putExtra("extra_room_item", mRoomItem);
			setResult(Activity.RESULT_OK, i);
			finishFragment();
		} else {
			Toast.makeText(getContext(), R.string.operate_failed, Toast.LENGTH_SHORT).show();
			// On failure nickName goes back to oldName, so mRoomItem no longer holds the unsaved
			// name.
			mRoomItem.nickName = oldName;
		}

	}
}
