/*
 * Shows a download dialog that switches between a progress state and a failed state, using content
 * given as a layout resource id or a view. onCreate sets the content, stretches the window to full
 * width with side margins and binds the child views. setProgress and switchView work only after
 * that, because the view fields are null until the dialog is first created. A listener given to
 * setOnClickListener before creation goes to both the cancel and OK buttons.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;

public class HProgressDlg extends Dialog {
	private TextView mTvTitle;
	private ProgressBar mProgressBar;
	private ImageView mIvFailed;
	private TextView mVCancel;
	private TextView mVOk;
	private View mVLine;
	
	private View.OnClickListener listener;
	
	private int mLayoutResID = -1;
	private View mLayoutView = null;

	public HProgressDlg(Context context) {
		super(context);
	}
	
	public HProgressDlg(Context context, int res) {
		super(context);
		mLayoutResID = res;
	}
	
	public HProgressDlg(Context context, View view) {
		super(context);
		mLayoutView = view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A positive resource id takes precedence over a supplied view.
		if (mLayoutResID > 0) {
			setContentView(mLayoutResID);
		} else if (mLayoutView != null) {
			setContentView(mLayoutView);
		}
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 设置width层参数为全屏
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// 设置height参数为自适应(也可以写固定值)
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// horizontalMargin is a fraction of the width, so 600 pixels on a 1080-pixel screen gives
		// about 0.56.
		float left = 600f / getContext().getResources().getDisplayMetrics().widthPixels;
		// 设置左右空白边距
		params.horizontalMargin = left;		
		// 应用以上参数
		getWindow().setAttributes(params);

		initView();
	}

	protected void initView() {
		mTvTitle = findViewById(R.id.title);
		mProgressBar = findViewById(R.id.progress_bar);
		mIvFailed = findViewById(R.id.iv_failed);
		mVLine = findViewById(R.id.line_v);
		mVCancel = findViewById(R.id.btn_cancel);
		mVOk = findViewById(R.id.btn_ok);

		// The listener is read only here, so setting it after the dialog is created does not reach
		// the buttons.
		mVCancel.setOnClickListener(listener);
		mVOk.setOnClickListener(listener);
	}

	public void setProgress(int progress){
		mProgressBar.setProgress(progress);
	}
	
	/**
	 * Failed shows gray cancel text, the failure icon, the divider and the OK button, with the
	 * progress bar gone. Otherwise the cancel text is red and the failure icon is INVISIBLE, so it
	 * keeps its space.
	 */
	public void switchView(boolean isFailed){
		mTvTitle.setText(isFailed ? R.string.txt_download_failed: R.string.txt_download_downloading);
		mProgressBar.setVisibility(isFailed ? View.GONE : View.VISIBLE);
		mIvFailed.setVisibility(isFailed ? View.VISIBLE : View.INVISIBLE);
		mVLine.setVisibility(isFailed ? View.VISIBLE : View.GONE);
		int color = CydedexApp.getAppContext().getResources().getColor(R.color.text_color_red);
		if(isFailed)
			color = CydedexApp.getAppContext().getResources().getColor(R.color.text_color_gray);
		mVCancel.setTextColor(color);
		mVOk.setVisibility(isFailed ? View.VISIBLE : View.GONE);
	}
	
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		this.listener = listener;
	}
}
