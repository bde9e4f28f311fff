/*
 * Shows one switch for a boolean preference stored under "run_after_exit", which defaults to true
 * when unset. The switch starts in the stored state, and each click sets the opposite state and
 * saves the matching value.
 */
package com.cydedex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

public class MsgPushManagerFragment extends StandardFragment {
	
	private TextTextItemView mItemMsgPush;
	private LoadingSwitch mLoadingSwitch;
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_setting_msg_push_manage, null);
	}
	
	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		super.initView(root, savedInstanceState);
		
		mItemMsgPush = root.findViewById(R.id.item_msg_push_switch);
		// The switch is kept in a field so the click listener can change its state directly.
		mLoadingSwitch = mItemMsgPush.getLoadingSwitchView();
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);
		setTitle(R.string.title_msg_push);
		//是否后台运行
		boolean run = Profile.readBool("run_after_exit", true);
		// Switch state 1 stands for true and 0 for false.
		mItemMsgPush.setSwitchState(run ? 1 : 0);
		mLoadingSwitch.setOnSwitchListener(new LoadingSwitch.OnSwitchListener() {
			
			@Override
			public void onSwitchClick(View view, int state) {
				// 切换开关状态并保存
				boolean close = state == 1;
				// A click reporting state 1 sets the switch to 0 and saves false. A click
				// reporting 0 sets it to 1 and saves true.
				mLoadingSwitch.setState(close ? 0 : 1);
				Profile.writeBool("run_after_exit", !close);
			}
		});
	}
}
