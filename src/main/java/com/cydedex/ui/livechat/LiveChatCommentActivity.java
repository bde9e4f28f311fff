/*
 * Lets the user leave a comment and end a live chat conversation. Both toolbar items send the
 * trimmed comment, the stored conversation token and the interaction key to ServiceRequest.chatEnd
 * while a loading dialog is shown. The left item closes the screen whatever the result. The right
 * item closes it only on success.
 */
package com.cydedex.ui.livechat;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.bean.service.EndBean;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.request.ServiceRequest;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.DlgHelper;

public class LiveChatCommentActivity extends BaseSwipeSaveCancelActivity {
	public static final String KEY = "key";
    private EditText mEtComment;
    private Dialog mLoadingDlg = null;
    /**
     * Interaction key taken from the KEY intent extra; it stays 0 when the launching intent
     * carries none.
     */
    private int mKey = 0;
    private String mToken;
	@Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_live_chat_comment);
		setRightItemText(R.string.submit);
		setLeftItemText(R.string.cancel);
		setTitle(R.string.title_comment);
		//此处可以写互动的key
		mKey =  getIntent().getIntExtra(KEY, 0);
		mEtComment = findViewById(R.id.et_comment);
		startActionMode();
	}
	@Override
	protected void onClickLeftItem() {
		mLoadingDlg = DlgHelper.showLoadingDlg(this);
		String comment = mEtComment.getText().toString().trim();
		// The token is re-read from UserProfile on every click and is null if it was never stored.
		mToken = UserProfile.readString("conversation_token", null);
		ServiceRequest.chatEnd(mToken, mKey, comment, new HttpResult.OnSerializeItemListener<EndBean>() {
			
			@Override
			public void onResult(int result, EndBean data) {
				mLoadingDlg.dismiss();
				// The screen finishes whether or not chatEnd succeeded.
				finish();

				}
		});
		}
	
	@Override
	protected void onClickRightItem() {

		String comment = mEtComment.getText().toString().trim();
		mLoadingDlg = DlgHelper.showLoadingDlg(this);
		mToken = UserProfile.readString("conversation_token", null);
		ServiceRequest.chatEnd(mToken, mKey, comment, new HttpResult.OnSerializeItemListener<EndBean>() {
			
			@Override
			public void onResult(int result, EndBean data) {
				mLoadingDlg.dismiss();
				// On failure the dialog is closed but the screen stays open, so the user can press
				// submit again.
				if(NetUtil.IsSuccess(result)){
					finish();
				}
			}
		});
	}
	
}
