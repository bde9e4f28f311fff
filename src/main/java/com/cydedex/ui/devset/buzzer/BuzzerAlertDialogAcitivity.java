/*
 * Shows an alert that a device's buzzer is sounding and lets the user stop it. onCreate reads the
 * alarm info from the intent, builds a controller for that device and shows the dialog. The stop
 * button shows a loading dialog and sends the stop request. The controller answers through
 * onEventCallback, which finishes the activity on success or shows a failure toast. onDestroy
 * releases the controller.
 */
package com.cydedex.ui.devset.buzzer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;

public class BuzzerAlertDialogAcitivity extends Activity implements BuzzerClientController.BuzzerClientCallback
{

	/**
	 * Set only when the stop button is pressed, so a later success can dismiss the dialog that
	 * sent the request.
	 */
	private DialogInterface mDialog = null;

	public static final String EXTRA_DEVICE_ITEM = "device_item";
	PushAlarmInfo mInfo = null;

	private Dialog mLoadingDlg = null;
	private BuzzerClientController mClientController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInfo = (PushAlarmInfo) this.getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
		// Without alarm info there is no device id for the controller, so the activity closes at
		// once.
		if (mInfo == null)
		{
			finish();
			return;
		}
		mClientController = new BuzzerClientController(mInfo.dev_id, this);
		mClientController.initClientHandle();
		setContentView(R.layout.activity_buzzer_alert_dialog);
		String title = String.format(getString(R.string.txt_tip_is_being_triggering), mInfo.device_name);

		DlgHelper.show(this, title, getString(R.string.txt_btn_stop_the_buzzer), false, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON1)
				{
					mLoadingDlg = DlgHelper.showLoadingDlg(BuzzerAlertDialogAcitivity.this);
					mClientController.stopBuzzer();
					mDialog = dialog;

				}
			}
		});
	}



	@Override
	public void onEventCallback(ZEventCode nCode, String content)
	{
		Logger.d("onEventCallback:nCode-"+nCode+"====content:"+content);
		// Runs before the switch so the loading dialog closes for every event code, including ones
		// the default branch ignores.
		closeLoadingDlg();
		switch (nCode)
		{
		case Z_OPRATE_BUZZER_OK:
		{
			UIHelper.showToast(BuzzerAlertDialogAcitivity.this, R.string.errcode_100100074);
			if (mDialog != null)
			{
				mDialog.dismiss();
			}
			finish();
			break;
		}
		// The activity stays open here, so the user can try the stop button again.
		case Z_OPRATE_BUZZER_FAILED:
		{
			UIHelper.showToast(BuzzerAlertDialogAcitivity.this, R.string.errcode_100100107);
			break;
		}
		default:
			break;
		}
	}

	private void closeLoadingDlg()
	{
		if (mLoadingDlg != null && mLoadingDlg.isShowing())
		{
			mLoadingDlg.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Still null if onCreate finished early for missing alarm info.
		if (mClientController != null)
		{
			mClientController.destroyHandle();
		}

	}
}
