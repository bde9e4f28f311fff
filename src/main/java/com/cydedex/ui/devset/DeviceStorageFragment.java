/*
 * Shows a device's SD card storage and runs a format of the card, with a cloud storage panel that
 * initData always puts in its empty state. initData checks local storage support and whether the
 * device is online, then asks a DeviceAccSetEngine for the card status. accSetListener receives
 * every reply: command 21 carries the status and capacities as JSON, and command 22 answers the
 * format request. While no format runs, status replies redraw the view through updateStatusView;
 * during a format they go to changeState instead. startFormat sends the format operation, starts a
 * 100 ms progress timer and enters the formatting phase, and an accepted request moves the flow to
 * a phase that re-queries the status every 5 seconds.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;
import com.cydedex.BrandConfig;
import app.util2.AppUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.JsonUtil;

import java.text.DecimalFormat;
import java.util.Map;

@SuppressLint("ValidFragment")
public class DeviceStorageFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Stores the device under "device_item", which onCreate reads back into deviceItem, so
	 * deviceItem is set before initData runs.
	 */
	public static DeviceStorageFragment newInstance(DeviceItem device)
	{
		DeviceStorageFragment fragment = new DeviceStorageFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("device_item", device);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Phases of the format flow kept in flowState; only STATE_NORMAL lets status replies redraw
	 * the storage view directly.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_IN_FORMATTING = 1;
	private static final int STATE_IN_FORMAT_QUERY = 2;
	private static final int STATE_FORMAT_FAILED = 3;
	private static final int STATE_TIMEOUT = 4;
	private static final int STATE_FORMAT_SUCCESS = 5;

	protected DeviceItem deviceItem;

	private Dialog loadingDialog = null;
	private CountdownTimer timer = null;
	private DeviceAccSetEngine accSetEngine = null;
	/**
	 * Last status passed to updateStatusView; starts at -255, which matches none of the status
	 * codes that method handles.
	 */
	private int storageState = -255;
	/**
	 * Capacities from the last status reply; updateStatusView divides them by 1000 and labels the
	 * result with G.
	 */
	private float usedCapacity = 0;
	private float freeCapacity = 0;
	/**
	 * Counts ticks of the format progress timer; reset to 0 on entering formatting and whenever
	 * the flow ends.
	 */
	private int progressTicks = 0;
	private int flowState = STATE_NORMAL;

	private View localContainer;
	private View cloudContainer;
	private View emptyContainer;
	private View localEmptyIcon;
	private View localEmptyText;
	private View cloudEmptyIcon;
	private View cloudEmptyText;
	private TipsColorTextView sdcardUsedTips;
	private TipsColorTextView sdcardAvailableTips;
	private StoragePieChart sdcardPieChart;
	private TipsColorTextView cloudUsedTips;
	private TipsColorTextView cloudAvailableTips;
	private StoragePieChart cloudPieChart;
	private TextView offlineText;
	private TextView formatButton;
	private CovedProgressBar formatProgressBar;

	/**
	 * True only when deviceItem is set and its isExtendValid(17, false) check passes; a null
	 * device counts as unsupported.
	 */
	private boolean supportsLocalStorage() {
		if (deviceItem != null) {
			return deviceItem.isExtendValid(17, false);
		}
		return false;
	}

	/**
	 * Status 0 hides the cloud chart and tips and shows the empty icon and text; status 1 shows
	 * the chart fully used with both tips at "0G"; any other value changes nothing.
	 */
	private void updateCloudStorageView(int status) {
		switch (status) {
		case 0:
			cloudPieChart.setVisibility(View.GONE);
			cloudUsedTips.setVisibility(View.GONE);
			cloudAvailableTips.setVisibility(View.GONE);
			cloudEmptyIcon.setVisibility(View.VISIBLE);
			cloudEmptyText.setVisibility(View.VISIBLE);
			break;
			
		case 1:
			cloudPieChart.setVisibility(View.VISIBLE);
			cloudUsedTips.setVisibility(View.VISIBLE);
			cloudAvailableTips.setVisibility(View.VISIBLE);
			cloudPieChart.setmUsedStorage(100);
			cloudUsedTips.setTips(getString(
					R.string.tip_storage_local_used_storage, "0G"));
			cloudAvailableTips.setTips(getString(
					R.string.tip_storage_local_free_storage, "0G"));
			break;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_storage, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.title_sdcard_manage);

		// Only an online device with local storage gets a status query; an offline one shows
		// status 4 (offline text) and an unsupported one status -1 (empty local panel plus the
		// cloud panel).
		if (supportsLocalStorage()) {
			if (deviceItem.isOnline()) {
				// The timer and engine are created only on this path, and startFormat and
				// changeState use both of them.
				timer = new CountdownTimer();
				loadingDialog = DialogUtils.showDefaultLoadingDialog(context);

				accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
				accSetEngine.setCallback(accSetListener);
				// The answer arrives in accSetListener as command 21.
				accSetEngine.sendBasicOperation();
			} else {
				updateStatusView(4);
			}
		} else {
			updateStatusView(-1);
		}
		updateCloudStorageView(0);
	}

	/**
	 * Replies that arrive once the fragment is no longer valid are dropped before anything touches
	 * the views.
	 */
	final DeviceAccSetEngine.SetResultCallback accSetListener = new DeviceAccSetEngine.SetResultCallback() {

		@Override
		public void onSetResult(int cmd, boolean result, String content) {
			Logger.logDebugMessage("total content=" + content);
			if (!isFragmentValid()) {
				return;
			}
			// this fixed status reply is taken as a finished format
			if (deviceItem.device_type == 37 && BrandConfig.isCustomBrand() && content.contains("{\"desc\":\"query SD card status ok\",\"free\":0,\"result_code\":0,\"result_reason\":\"OK\",\"sd_card\":3,\"used\":0}")) {
				// Forcing the query phase first lets changeState accept the success, since it
				// moves to success only from STATE_IN_FORMAT_QUERY; this applies only to device
				// type 37 under a custom brand.
				flowState = STATE_IN_FORMAT_QUERY;
				changeState(STATE_FORMAT_SUCCESS);
				timer.cancel();
			}
			if (cmd == 21) {
				// The first status reply closes the loading dialog opened in initData; later
				// replies find it already null.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				// A failed query shows the error view (status -2) only when no format is running;
				// during a format it is ignored and the timers keep the flow going.
				if (!result) {
					if(flowState == STATE_NORMAL) 
						updateStatusView(-2);
					return;
				}

				// Only these four keys are read from the JSON reply; an empty map means nothing
				// usable arrived and the reply is dropped.
				Map<String, String> contents = JsonUtil.toMap(content, new String[]{"desc", "free", "sd_card", "used"});
				if (content == null || contents.size() == 0) {
					return;
				}
				
				// Status stays -1 when the reply has no sd_card key, which outside a format shows
				// the empty local panel.
				int status = -1;
				if (contents.containsKey("sd_card")) {
					status = Integer.valueOf(contents.get("sd_card"));
				}
				if (contents.containsKey("free")) {
					freeCapacity = Float.valueOf(contents.get("free"));
				}
				if (contents.containsKey("used")) {
					usedCapacity = Float.valueOf(contents.get("used"));
				}
				// During a format, status 0 ends the flow as success and status 2 as failure, and
				// other values leave the polling running; for example a reply with sd_card 0 in
				// STATE_IN_FORMAT_QUERY calls changeState(STATE_FORMAT_SUCCESS).
				if (flowState == STATE_NORMAL) {
					updateStatusView(status);
				} else {
					if (status == 0) {
						changeState(STATE_FORMAT_SUCCESS);
					} else if (status == 2) {
						changeState(STATE_FORMAT_FAILED);
					}
				}
			} else if (cmd == 22) {
				// An accepted request moves to the query phase, which changeState allows only from
				// STATE_IN_FORMATTING; a rejected one ends the flow as a failure.
				if (result) {
					changeState(STATE_IN_FORMAT_QUERY);
				} else {
					changeState(STATE_FORMAT_FAILED);
				}
			}
		}
	};

	// ticks every 100 ms while formatting; gives up after 600 ticks
	final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {
		@Override
		public void onTimer(int id) {
			if (!isFragmentValid()) {
				return;
			}
			if (0 != freeCapacity) {
				float total = (freeCapacity + usedCapacity) / 1000;
				if (total <= 16) {
					progressTicks += 1;
				} else if (total <= 32) {
					progressTicks += 1;
				} else {
					progressTicks += 1;
				}
			} else {
				progressTicks += 1;
			}

			// Timing out ends a format that is still running, in either phase; changeState ignores
			// it otherwise.
			if (progressTicks > 6000 / 10) {
				changeState(STATE_TIMEOUT);
			} else {
				if (flowState == STATE_IN_FORMATTING
						|| flowState == STATE_IN_FORMAT_QUERY) {
					
					// Progress is the tick count as a percentage of 600, so 150 ticks (15 s at 100
					// ms) draws 25.
					formatProgressBar.setmProgress(
							(int)(progressTicks * 100f / (6000 / 10)));
				}
			}
		}
	};
	
	@Override
	public void onClick(final View v) {
		// The format starts only after the user confirms with the positive button of the alert.
		if (v.getId() == R.id.btn_format) {
			DialogUtils.showAlertDialogRes(context, R.string.tip_storage_local_format_title,
					R.string.tip_storage_local_format_content,
					R.string.cancel, R.string.txt_sdcard_btn_format, true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								startFormat();
							}
						}
					});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back the device stored by newInstance; initData and the support checks depend on
		// it.
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
	}

	@Override
	public void onDestroyView() {
		// The engine is released, the timer cancelled and the dialog dismissed before the views go
		// away, because their callbacks touch those views.
		if (accSetEngine != null) {
			accSetEngine.destroy();
			accSetEngine = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onDestroyView();
	}

	@Override
	protected void initViews() {
		// Local and cloud widgets are looked up inside their own containers; the four tip views
		// are looked up from the fragment root.
		localContainer = findViewById(R.id.local_container);
		cloudContainer = findViewById(R.id.cloud_container);
		emptyContainer = findViewById(R.id.empty_container);
		localEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
		localEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);
		cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
		cloudEmptyText = cloudContainer.findViewById(R.id.tips_cloud_empty);
		cloudUsedTips = findViewById(
				R.id.tips_status_cloud_used);
		cloudAvailableTips = findViewById(
				R.id.tips_status_cloud_available);
		sdcardUsedTips = findViewById(
				R.id.tips_status_sdcard_used);
		sdcardAvailableTips = findViewById(
				R.id.tips_status_sdcard_available);
		sdcardPieChart = localContainer.findViewById(R.id.cpb_sdcard_storage);
		cloudPieChart = cloudContainer.findViewById(R.id.cpb_cloud_storage);
		offlineText = localContainer.findViewById(R.id.tv_device_off_line);
		formatButton = localContainer.findViewById(R.id.btn_format);
		formatProgressBar = localContainer.findViewById(
				R.id.format_progress_bar);

		formatButton.setOnClickListener(this);
	}

	/**
	 * Decides whether status 0 shows the format button: any device whose type() is not 7
	 * qualifies, and type 7 needs extension 29.
	 */
	private boolean supportsUsageDisplay() {
		return (deviceItem.type() != 7)
				|| deviceItem.isExtendValid(29, false);
	}
	
	/**
	 * Status 0 draws the usage chart, 2 shows the unmounted text with the format button, 3 and 4
	 * the offline text, 1 and -2 the empty local view, and -1 the empty local view together with
	 * the empty cloud panel.
	 */
	private void updateStatusView(int status) {
		storageState = status;
		if (status == -1) {
			localContainer.setVisibility(View.VISIBLE);
			localEmptyIcon.setVisibility(View.VISIBLE);
			localEmptyText.setVisibility(View.VISIBLE);
			
			formatButton.setVisibility(View.GONE);
			sdcardPieChart.setVisibility(View.GONE);
			sdcardUsedTips.setVisibility(View.GONE);
			sdcardAvailableTips.setVisibility(View.GONE);

			cloudContainer.setVisibility(View.VISIBLE);
			updateCloudStorageView(0);
			return;
		}

		localContainer.setVisibility(View.VISIBLE);
		cloudContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.VISIBLE);
		// The button is enabled only for status 0 here; case 2 enables it again below.
		if (status == 0) {
			formatButton.setEnabled(true);
		} else {
			formatButton.setEnabled(false);
		}
		
		switch (status) {
		case -2:
		case 1:
			localEmptyIcon.setVisibility(View.VISIBLE);
			localEmptyText.setVisibility(View.VISIBLE);
			formatButton.setVisibility(View.GONE);
			sdcardPieChart.setVisibility(View.GONE);
			sdcardUsedTips.setVisibility(View.GONE);
			sdcardAvailableTips.setVisibility(View.GONE);
			break;

		case 0:
			localEmptyIcon.setVisibility(View.GONE);
			localEmptyText.setVisibility(View.GONE);
			sdcardPieChart.setVisibility(View.VISIBLE);
			sdcardUsedTips.setVisibility(View.VISIBLE);
			sdcardAvailableTips.setVisibility(View.VISIBLE);
			// Without usage display the button stays INVISIBLE; if the progress bar is still
			// visible after a format, the button comes back only after a 1 s delay.
			if (!supportsUsageDisplay()) {
				formatButton.setVisibility(View.INVISIBLE);
			} else if (formatProgressBar.getVisibility() != View.VISIBLE) {
				formatButton.setVisibility(View.VISIBLE);
			} else {
				formatButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						formatButton.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
			// Used 8000 and free 24000 give a total of 32000, a chart at 25% used, and tips
			// reading 8G and 24G.
			float total = usedCapacity + freeCapacity;
			Logger.logDebugMessage("total mUsedCapacity=" + usedCapacity);
			Logger.logDebugMessage("total mFreeCapacity=" + freeCapacity);
			// A zero total skips the division and shows 0G for both tips.
			if (0 < total) {
				sdcardPieChart.setmUsedStorage(usedCapacity * 100f / total);

				DecimalFormat df = new DecimalFormat("0.##");
				sdcardUsedTips.setTips(getString(
						R.string.tip_storage_local_used_storage, df.format(
								usedCapacity / 1000) + "G"));
				sdcardAvailableTips.setTips(getString(
						R.string.tip_storage_local_free_storage, df.format(
								freeCapacity / 1000) + "G"));
			} else {
				sdcardPieChart.setmUsedStorage(0);
				
				DecimalFormat df = new DecimalFormat("0.##");
				sdcardUsedTips.setTips(getString(
						R.string.tip_storage_local_used_storage,
						df.format(0) + "G"));
				sdcardAvailableTips.setTips(getString(
						R.string.tip_storage_local_free_storage,
						df.format(0) + "G"));
			}
			break;

		case 3:
		case 4:
			sdcardPieChart.setVisibility(View.GONE);
			formatButton.setVisibility(View.GONE);
			sdcardUsedTips.setVisibility(View.GONE);
			sdcardAvailableTips.setVisibility(View.GONE);
			offlineText.setVisibility(View.VISIBLE);
			break;

		// An unmounted card gets an enabled format button, and any progress bar left over is
		// hidden.
		case 2:
			offlineText.setVisibility(View.VISIBLE);
			offlineText.setText(getResources().getString(R.string.txt_sdcard_unmounted));
			formatButton.setEnabled(true);
			formatButton.setVisibility(View.VISIBLE);
			sdcardUsedTips.setVisibility(View.GONE);
			sdcardAvailableTips.setVisibility(View.GONE);
			formatProgressBar.setVisibility(View.GONE);
			sdcardPieChart.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Sends format operation 1 and starts the progress timer at 100 ms before entering
	 * STATE_IN_FORMATTING, which resets progressTicks to 0; the engine answers as command 22.
	 */
	private void startFormat() {
		accSetEngine.sendOperation(1);
		timer.start(timerCallback, 10*10);
		changeState(STATE_IN_FORMATTING);
		formatButton.setVisibility(View.INVISIBLE);
		formatProgressBar.setVisibility(View.VISIBLE);
		offlineText.setVisibility(View.GONE);
	}
	
	/**
	 * Format state machine: FORMATTING, then QUERY, then SUCCESS; FAILED or TIMEOUT from either
	 * phase. Requests that do not fit the current phase are dropped.
	 */
	protected void changeState(int state) {
		// Formatting is entered from any phase; it resets progress and disables the button.
		if (state == STATE_IN_FORMATTING) {
			progressTicks = 0;
			formatButton.setEnabled(false);
			flowState = state;
		} else if (state == STATE_IN_FORMAT_QUERY) {
			// The query phase starts the shared timer with a 5 s callback that re-sends the status
			// query, whose replies arrive as command 21.
			if (flowState == STATE_IN_FORMATTING) {
				flowState = state;
				timer.start(new CountdownTimer.TimerCallback() {
					@Override
					public void onTimer(int id) {
						if (!isFragmentValid()) {
							return;
						}

						accSetEngine.sendBasicOperation();
					}
				}, 5 * 1000);
			}
		} else if (state == STATE_FORMAT_FAILED || state == STATE_TIMEOUT) {
			// A failure or timeout reported while no format is running leaves the state and the
			// views unchanged.
			if (flowState == STATE_IN_FORMATTING || flowState == STATE_IN_FORMAT_QUERY) {
				flowState = state;
				progressTicks = 0;
				timer.cancel();
				// Failure brings back the enabled button, hides the progress bar and shows a
				// failure toast.
				formatButton.setEnabled(true);
				formatProgressBar.setVisibility(View.INVISIBLE);
				formatButton.setVisibility(View.VISIBLE);
				
				AppUtils.showShortToastRes(R.string.tip_failed);
			}
		} else if (state == STATE_FORMAT_SUCCESS && flowState == STATE_IN_FORMAT_QUERY) {
			progressTicks = 0;
			timer.cancel();
			formatButton.setEnabled(true);
			updateStatusView(0);
			formatProgressBar.setDone(new CovedProgressBar.OnFinishListener() {
				@Override
				public void onFinish() {
					formatProgressBar.setVisibility(View.INVISIBLE);
					formatButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							formatButton.setVisibility(View.VISIBLE);
						}
					}, 1000);
					AppUtils.showShortToastRes(R.string.tip_success);
				}
			});
		}
	}
}
