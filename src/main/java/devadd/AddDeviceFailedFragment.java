/*
 * Failure step of the add-device flow. newInstance stores the status under "status_info" for the
 * base onCreate to read. initViews sets the title by add type, finds the views and wires both
 * buttons. initData, which uses those views, shows the Wi-Fi failure block or the empty-device
 * block by errorCode and changes texts for accessories. Cancel ends the flow; retry goes back or
 * opens a new menu step.
 */
package devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/*
 * 添加设备失败页面
 */
@SuppressLint("ValidFragment")
public class AddDeviceFailedFragment extends AddDeviceBaseFragment {

	protected TextView cancelButton;
	protected TextView retryButton;
	protected View failedContent;
	protected View emptyContent;

	/**
	 * 带有添加信息的参数构造添加设备失败页面对象
	 * @param statusInfo 添加信息
	 * @return 返回当前实例化对象
	 */
	public static AddDeviceFailedFragment newInstance(AddDeviceStatus statusInfo)
	{
		Logger.logDebug();

		AddDeviceFailedFragment fragment = new AddDeviceFailedFragment();

		Bundle args = new Bundle();
		// The key must match the one AddDeviceBaseFragment.onCreate reads.
		args.putSerializable("status_info", statusInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_failed, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		// Only ERR_WIFI_FAIL shows the failed block; ERR_NULL, ERR_DEV_EMPTY and ERR_ACC_EMPTY all
		// show the empty block.
		if (statusInfo.errorCode == AddDeviceStatus.ERR_WIFI_FAIL) {
			failedContent.setVisibility(View.VISIBLE);
			emptyContent.setVisibility(View.GONE);
		} else {
			failedContent.setVisibility(View.GONE);
			emptyContent.setVisibility(View.VISIBLE);
		}

		if (statusInfo.isAccessory()) {
			TextView txtTip1 = emptyContent.findViewById(R.id.tv_empty_tip_1);
			TextView txtTip2 = emptyContent.findViewById(R.id.tv_empty_tip_2);
			// INVISIBLE rather than GONE, so the second tip keeps its place in the layout.
			txtTip2.setVisibility(View.INVISIBLE);
			// For no available device the page keeps one button: cancel is removed and retry is
			// labelled OK; other accessory codes keep the layout's default texts except for the
			// tip.
			if (statusInfo.errorCode == AddDeviceStatus.ERR_DEV_EMPTY) {
				txtTip1.setText(R.string.txt_adddev_failed_no_avail_dev);
				cancelButton.setVisibility(View.GONE);
				retryButton.setText(R.string.ok);
			} else if (statusInfo.errorCode == AddDeviceStatus.ERR_ACC_EMPTY) {
				txtTip1.setText(R.string.txt_adddev_failed_no_accessory);
			}
		}
	}

	@Override
	protected void initViews()
	{
		// Any type that is neither wireless nor smart kit, including QR code, Ezlink and
		// Bluetooth, gets the accessory title.
		if (statusInfo.isWireless()) {
			setTitle(R.string.title_adddev_add_wireless);
		} else if (statusInfo.isSmartKit()) {
			setTitle(R.string.title_adddev_add_smart_kit);
		} else  {
			setTitle(R.string.title_adddev_add_accessory);
		}

		failedContent = findView(R.id.ll_failed_content);
		emptyContent = findView(R.id.ll_empty_content);
		cancelButton = (TextView) findView(R.id.btn_cancel);
		retryButton = (TextView) findView(R.id.btn_retry);

		cancelButton.setOnClickListener(clickListener);
		retryButton.setOnClickListener(clickListener);
	}

	final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.btn_cancel) {
				closeActivity();
			} else if (id == R.id.btn_retry) {
				// An accessory add opened from device settings returns to the previous screen
				// instead of restarting the menu.
				if (statusInfo.isAccessory() && statusInfo.isOperationFromDevSet) {
					goBack();	// 退出到当前配件所在的设备
                    return;
				}

				// The new menu gets no arguments, so none of this status is carried over; the step
				// is added to the back stack.
				AddDeviceBaseFragment fragment = new AddDeviceFragment();
				startFragment(fragment, true);
			}
		}
    };

}
