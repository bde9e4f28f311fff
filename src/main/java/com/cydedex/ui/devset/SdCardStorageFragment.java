/*
 * Shows SD-card and cloud storage for one device and runs card formatting. A DeviceAccSetEngine
 * built in initExtra sends queries, and its results arrive in resultCallback. That callback
 * renders the card status through updateStatus and drives formatStage through setFormatStage.
 * Three timers share this state: timer runs the info and format-progress queries, pollTimer starts
 * a format by itself once the device is awake when the arguments carry format type 5, and
 * countdownTimer re-queries status after a format request is acknowledged. initExtra and initViews
 * rely on deviceItem and formatType, which onCreate reads from the arguments.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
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

import app.api.DeviceApi;
import app.http.HttpRequestManager;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.JsonUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
*   camera sdcard fragment
*/
@SuppressLint("ValidFragment")
public class SdCardStorageFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Read from the "device_item" argument in onCreate. initExtra dereferences its physical_id, so
     * it must be present.
     */
    protected DeviceItem deviceItem;

    private View localContainer;
    private View cloudContainer;
    private View emptyContainer;

	private View sdcardEmptyIcon;
	private View sdcardEmptyText;

    private View         cloudEmptyIcon;
    private View         cloudEmptyTips;
    private StoragePieChart cloudChart;
    private TipsColorTextView cloudUsedTips;
    private TipsColorTextView cloudAvailableTips;

    private StoragePieChart sdcardChart;
	private TipsColorTextView sdcardUsedTips;
	private TipsColorTextView sdcardAvailableTips;

	private TextView formatButton;
	private TextView offlineText;

	private Dialog loadingDialog = null;
	private CountdownTimer countdownTimer = null;

	private DeviceAccSetEngine engine = null;

	private CovedProgressBar formatProgressBar;

	private int status = -0xff;
	/**
	 * Capacities parsed from the "free" and "used" fields of a status reply. They are shown
	 * divided by 1000 with a "G" suffix, so a used value of 2500 displays as "2.5G".
	 */
	private float usedCapacity = 0;
	private float freeCapacity = 0;

	/**
	 * Shared by infoTask and progressTask and cancelled in onDestroy. A cancelled java.util.Timer
	 * rejects any further schedule call.
	 */
	Timer timer  = new Timer();
	TimerTask progressTask;
	TimerTask infoTask;
	int formatType = -1; //默认正常模式
	/**
	 * Makes pollTask start a format at most once per fragment.
	 */
	boolean autoFormatStarted = false;//格式化开始
    Timer pollTimer = new Timer();
    /**
     * Runs every second once startPolling is called. On the first tick after the device is awake
     * it starts a format, and every tick requests basic status. Exceptions are swallowed, for
     * instance while engine is still null, so the timer thread keeps running.
     */
    TimerTask pollTask = new TimerTask() {
        
        @Override
        public void run() {
        	if(awake&&!autoFormatStarted){
        		startFormat();
        		autoFormatStarted = true;
        	}
        	try {
				engine.sendBasicOperation();
			} catch (Exception e) {
			}
        }
    };
    /**
     * Set once any engine result contains "low_power_ipc". Both the format button and the
     * automatic format wait for it.
     */
    boolean awake =false;
    private int retryCount = 0;

    /**
     * setFormatStage sets 1 from any stage, and stage 5 from any stage returns it to 0. It moves to
     * 2 only from 1, and to 3 or 4 only from 1 or 2.
     */
    private int formatStage = 0; // 0: getting status, 1: format requested, 2: formatting, 3/4: format ended, 5: format finished
	/**
	 * Any device type other than 7 supports formatting; type 7 also needs extend flag 29 to be
	 * valid.
	 */
	private boolean isFormatSupported(){
		return deviceItem.type() != 7 || deviceItem.isExtendValid(29, false);
	}
	abstract static class PlaceholderDialog extends Dialog {
		protected PlaceholderDialog() {
			super(null);
		}
	}
    /**
     * create a new storage fragment
     */
    public static SdCardStorageFragment newInstance(DeviceItem deviceItem)
    {
        SdCardStorageFragment fragment = new SdCardStorageFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * check camera has sd card or not
     * @return true if has SDCard
     */
    private boolean hasSdCardCapability()
    {
    	// A missing device counts as having no card, which leads initExtra to show the -1 layout.
    	if (deviceItem != null) {
    		return deviceItem.isExtendValid(17, false);
    	} else {
    		return false;
    	}
    }

    /**
     * update cloud layout
     */
    private void updateCloudLayout(int status) {
        //云空间状态，0 没开通，1 开通
        switch (status) {
            // Status 0 swaps the cloud chart and tips for the empty icon and text.
            case 0:
                cloudChart.setVisibility(View.GONE);
                cloudUsedTips.setVisibility(View.GONE);
                cloudAvailableTips.setVisibility(View.GONE);
                cloudEmptyIcon.setVisibility(View.VISIBLE);
                cloudEmptyTips.setVisibility(View.VISIBLE);
                break;
            // Status 1 shows the chart filled to 100 with fixed "0G" tips. Any other value leaves
            // the cloud views unchanged.
            case 1:
                cloudChart.setVisibility(View.VISIBLE);
                cloudUsedTips.setVisibility(View.VISIBLE);
                cloudAvailableTips.setVisibility(View.VISIBLE);
                cloudChart.setmUsedStorage(100);
                cloudUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, "0G"));
                cloudAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, "0G"));
                break;
        }
    }

    /**
     * update sdcard layout
     */
    private void updateStatus(int status) {
        Logger.logDebugMessage("total status==="+status);
        this.status = status;
        // The first switch sets up the containers. -1 shows the no-card local views plus the
        // unopened cloud layout and returns early; every other value shows the local and empty
        // containers and hides the cloud.
        switch (status) {
            case -1:
                localContainer.setVisibility(View.VISIBLE);
            	sdcardEmptyIcon.setVisibility(View.VISIBLE);
            	sdcardEmptyText.setVisibility(View.VISIBLE);
            	formatButton.setVisibility(View.GONE);
                sdcardChart.setVisibility(View.GONE);
                sdcardUsedTips.setVisibility(View.GONE);
                sdcardAvailableTips.setVisibility(View.GONE);

                cloudContainer.setVisibility(View.VISIBLE);
                updateCloudLayout(0);
            	return;
            default:
                localContainer.setVisibility(View.VISIBLE);
                cloudContainer.setVisibility(View.GONE);
                 emptyContainer.setVisibility(View.VISIBLE);
        }

        // Only status 0 enables the button; case 2 below re-enables it for its own layout.
        if (status == 0) {
        	formatButton.setEnabled(true);
        } else {
        	formatButton.setEnabled(false);
        }

        // Unlisted values keep whatever the first switch left. -2 and 1 show the no-card look, 0
        // and 3 show the chart, 2 shows the low-power format title, and 4 shows the no-card
        // message.
        switch(status) {
            case -2:
            	sdcardEmptyIcon.setVisibility(View.VISIBLE);
            	sdcardEmptyText.setVisibility(View.VISIBLE);
            	formatButton.setVisibility(View.GONE);
                sdcardChart.setVisibility(View.GONE);
                sdcardUsedTips.setVisibility(View.GONE);
                sdcardAvailableTips.setVisibility(View.GONE);
                break;
            case 0:
            case 3:
                sdcardEmptyIcon.setVisibility(View.GONE);
                sdcardEmptyText.setVisibility(View.GONE);
                sdcardChart.setVisibility(View.VISIBLE);

                // While the format progress bar is still visible, the button reappears only after
                // 1000 ms, the same delay that setFormatStage uses after the finish animation.
                if (isFormatSupported()) {
					if (formatProgressBar.getVisibility() != View.VISIBLE) {
						formatButton.setVisibility(View.VISIBLE);
					} else {
						formatButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								formatButton.setVisibility(View.VISIBLE);
							}
						}, 1000);
					}
                } else {
					formatButton.setVisibility(View.INVISIBLE);
                }

				float totalCapacity = this.usedCapacity + this.freeCapacity;
				Log.e("aaa","total mUsedCapacity="+this.usedCapacity);
				Log.e("aaa", "total mFreeCapacity=" + this.freeCapacity);
                String format;
                // A zero total avoids dividing by zero and shows 0% with "0G" tips. Otherwise,
                // used 3000 and free 1000 give a total of 4000, a 75% chart, and tips "3G" and
                // "1G".
                if (0 < totalCapacity) {
                    sdcardChart.setmUsedStorage(100 * this.usedCapacity / totalCapacity);
                    NumberFormat df = new DecimalFormat("0.##");
                    format = df.format(usedCapacity / 1000) + "G";
                    sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, format));
                    format = df.format(freeCapacity / 1000) + "G";
                    sdcardAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, format));
                } else {
                    sdcardChart.setmUsedStorage(0);
                    NumberFormat df = new DecimalFormat("0.##");
                    format = df.format(0) + "G";
                    sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, format));
                    format = df.format(0) + "G";
                    sdcardAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, format));
                }
                break;
			case 1:
                sdcardEmptyIcon.setVisibility(View.VISIBLE);
                sdcardEmptyText.setVisibility(View.VISIBLE);
                formatButton.setVisibility(View.GONE);
                sdcardChart.setVisibility(View.GONE);
            	sdcardUsedTips.setVisibility(View.GONE);
            	sdcardAvailableTips.setVisibility(View.GONE);
				break;
			case 2:
				offlineText.setVisibility(View.VISIBLE);
				offlineText.setText(getString(R.string.txt_lowpower_sdcard_format_title));
				formatButton.setEnabled(true);
				formatButton.setVisibility(View.VISIBLE);
				sdcardUsedTips.setVisibility(View.GONE);
				sdcardAvailableTips.setVisibility(View.GONE);
				formatProgressBar.setVisibility(View.GONE);
				sdcardChart.setVisibility(View.GONE);
				break;
			case 4:
                sdcardChart.setVisibility(View.GONE);
				formatButton.setVisibility(View.GONE);
				sdcardUsedTips.setVisibility(View.GONE);
				sdcardAvailableTips.setVisibility(View.GONE);
				offlineText.setVisibility(View.VISIBLE);
				offlineText.setText("No microSD card in your camera.");
            default:
                break;
        }
    }

    /**
     * Posts its work through runOnUi because it is called both from the dialog and from pollTask's
     * timer thread. It sends operation 1, enters stage 1, resets the bar to 0 and starts progress
     * polling.
     */
    private void startFormat() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                //开始格式化
                engine.sendOperation(1);
                setFormatStage(1);
                formatButton.setVisibility(View.INVISIBLE);
                formatProgressBar.setmProgress(0);
                formatProgressBar.setVisibility(View.VISIBLE);
                offlineText.setVisibility(View.GONE);
                startProgressPolling();
            }
        });
    }

	/**
	 * Cancels the auto-format poll and resets formatType to -1, so later countdown ticks in stage
	 * 2 query status again. A cancelled pollTimer cannot be scheduled again.
	 */
	public void stopPolling() {
		try{
			this.pollTimer.cancel();
			this.pollTask.cancel();
			formatType = -1;
		}catch(Exception e){
			
		}
	}
	/**
	 * From now on, every 1500 ms it sends an op_type 5 request for this device through
	 * getCommonConfig, until onDestroy cancels the task. When no engine exists, as in the no-card
	 * branch of initExtra, each tick sends nothing.
	 */
	public void startInfoPolling(final String physicalId){
		DeviceApi.getDeviceDetail(physicalId, new HttpRequestManager.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int resultCode, JSONObject result) {
				
			}
		});
		infoTask = new TimerTask() {
			public void run() {
				
				JSONObject adsObject = new JSONObject();
				try {
					adsObject.put("op_type", 5);
					adsObject.put("physical_id", physicalId);
				} catch (JSONException e) {
					
				}
				if (engine!=null) {
					engine.getCommonConfig(adsObject.toString());
				}
	    }};
	    timer.schedule(infoTask, 0, 1500);																					
	
	}
	/**
	 * With card capability, it shows a loading dialog, wires the engine to resultCallback and
	 * requests basic status; the dialog is dismissed when an operation-21 result arrives. Without
	 * it, the -1 layout is shown at once. Info polling starts in both cases.
	 */
	@Override
	protected void initExtra(Bundle savedInstanceState) {
		setTitle(R.string.title_sdcard_manage);

		if (hasSdCardCapability()) {
			countdownTimer = new CountdownTimer();

			loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
			engine = new DeviceAccSetEngine(deviceItem.physical_id);
			engine.setCallback(resultCallback);
			engine.sendBasicOperation();
		} else {
			updateStatus(-1);
		}

		updateCloudLayout(0);

		startInfoPolling(deviceItem.physical_id);
	}
	
	/**
	 * Every result first goes through the wake and progress checks, whatever its operation code.
	 * After that, 21 carries card status and 22 acknowledges a format request. Results that arrive
	 * after the view is gone are dropped.
	 */
	final DeviceAccSetEngine.SetResultCallback resultCallback = new DeviceAccSetEngine.SetResultCallback()
    {
		@Override
		public void onSetResult(int operation, boolean success, String content) {
			Log.e("aaa","total content="+content);
			if (!isViewAlive()) 
			{
				return;
			}
			try {
				if (content.contains("low_power_ipc")&&awake==false) {
					awake = true;
					Log.e("aaa","唤醒成功 #############################################################");
				}
				// A progress reply forces stage 2. At 100 or more, stage 4 ends the format and
				// stage 5 refreshes the status: both are queued on the UI thread and run in that
				// order, 2 to 4 to 0.
				if (content.contains("tf_card_format_progress")) {
					JSONObject jo = new JSONObject(content);
					int progress = jo.getInt("tf_card_format_progress");
					formatProgressBar.setmProgress(progress);
					// Set directly, not through setFormatStage, so the stage-4 step below, which
					// only applies from stage 1 or 2, is accepted.
					formatStage = 2;
	                	Log.e("aaa", "========================================   格式化进度   "+progress+"%");
					if(progress >= 100){
						setFormatStage(4);
						progressTask.cancel();
						progressTask = null;
						formatButton.setEnabled(true);
						formatProgressBar.setVisibility(View.INVISIBLE);
						formatButton.setVisibility(View.VISIBLE);
						setFormatStage(5);
					}
				}
			} catch (Exception e) {
			}
			
			if (operation == 21) {
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				// A failure before any format shows the -2 layout. A failure during a format is
				// ignored, so the next scheduled query can still succeed.
				if (!success) {
					if (formatStage == 0){
						// failed to get status info
						updateStatus(-2);
						return;
					}
				}
				else{
				Log.e("aaa","底层返回   "+content);
                Map<String, String> map = JsonUtil.parseMap(content, new String[]{"desc", "free", "sd_card", "used"});
                // An empty reply leaves the screen as it is, although the loading dialog is
                // already gone.
                if (content == null || map.size() == 0) {
                	return;
                }

				// Without an "sd_card" field the status stays -1, which shows the no-card layout.
				int status = -1;
                String statusKey = "sd_card";
				if (map.containsKey(statusKey)) {
					status = Integer.valueOf(map.get(statusKey));
				}
                String key = "free";
                if (map.containsKey(key)) {
                    String value = map.get(key);
					freeCapacity = Float.valueOf(value).floatValue();
					Log.e("aaa", "查询数据mFreeCapacity   " + freeCapacity);
                }
                key = "used";
                if (map.containsKey(key)) {
                    String value = map.get(key);
					usedCapacity = Float.valueOf(value).floatValue();
					Log.e("aaa", "查询数据mUsedCapacity   " + usedCapacity);
                }

                // Outside a format, the status is rendered. During one, status 0 completes it
                // through stage 5 and status 2 ends it through stage 3; other values change
                // nothing.
                if (formatStage == 0){
					updateStatus(status);
				}else{
                	// format in progress
					if (status == 0) {
						setFormatStage(5);
					} else if( status == 2 ){
						setFormatStage(3);
					}
				}
				}
				
				return;
			}
   
			if (operation == 22) {
				// A failure moves to stage 3 only if stage 1 or 2 was already reached.
				if (success) {
					setFormatStage(2);
				} else {
					setFormatStage(3);
				}
				return;
			}
		}
    };

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.btn_format) {//execute formatting
			// Taps are ignored until the device has reported it is awake; only the positive button
			// of the confirmation dialog starts the format.
			if (!awake) {
				Log.e("aaa","正在唤醒   ==================  ");
				return;
			}
			DialogUtils.showAlertDialogRes(context, R.string.tip_storage_local_format_title,
					R.string.tip_storage_local_format_content, R.string.cancel, R.string.txt_sdcard_btn_format, true, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						startFormat();
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Reading EXTRA_FORMAT_TYPE may fail when the argument is absent, since unboxing null
		// throws; formatType then stays -1. Only type 5 starts the automatic format poll.
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		try{
			formatType = (Integer) serializeFromArguments("EXTRA_FORMAT_TYPE");
		}catch(Exception e){
		}
		if(formatType == 5){
            Log.e("aaa", "进入格式化   ========================================  ");
            startPolling();
		}
	}

	@Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling the shared timer also discards any pending progressTask.
        if (infoTask!=null) {
        	infoTask.cancel();
        }
        timer.cancel();
    }
    
    @Override
    public void onDestroyView()
    {
        // The engine is cleared before the timers stop, so progressTask and infoTask, which check
        // engine for null, send nothing afterwards.
        if (null != engine)
        {
            engine.destroy();
            engine = null;
        }

		if (countdownTimer != null)
		{
			countdownTimer.cancel();
		}
        
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        stopPolling();
        super.onDestroyView();
    }

	@Override
	protected void initViews() {
		localContainer = findViewById(R.id.local_container);
		cloudContainer = findViewById(R.id.cloud_container);
		emptyContainer = findViewById(R.id.empty_container);

		sdcardEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
		sdcardEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);

		cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
		cloudEmptyTips = cloudContainer.findViewById(R.id.tips_cloud_empty);
		// The tips views are found from the root, while the charts, button and bar come from their
		// containers.
		cloudUsedTips = findViewById(R.id.tips_status_cloud_used);
		cloudAvailableTips = findViewById(R.id.tips_status_cloud_available);

		sdcardUsedTips = findViewById(R.id.tips_status_sdcard_used);
		sdcardAvailableTips = findViewById(R.id.tips_status_sdcard_available);
		sdcardChart = localContainer.findViewById(R.id.cpb_sdcard_storage);
		cloudChart = cloudContainer.findViewById(R.id.cpb_cloud_storage);
		
		offlineText = localContainer.findViewById(R.id.tv_device_off_line);

		formatButton = localContainer.findViewById(R.id.btn_format);
		formatProgressBar = localContainer.findViewById(R.id.format_progress_bar);
		formatButton.setOnClickListener(this);
		
		// With type 5 the format starts by itself, so the button is hidden.
		if (formatType == 5) {
			formatButton.setVisibility(View.GONE);
		}
    }
	
	/**
	 * All changes run on the UI thread through runOnUi. Stage 2 schedules the countdown with 5000
	 * to request basic status, except in auto-format mode. Stages 3 and 4 stop progress polling
	 * and restore the button.
	 */
	protected void setFormatStage(final int stage) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (stage == 1) {
					retryCount = 0;
					formatButton.setEnabled(false);
					formatStage = stage;
				} else if ( stage == 2 ) {
					if (formatStage == 1){
						formatStage = stage;
						countdownTimer.schedule(new CountdownTimer.TimerCallback() {
							@Override
							public void onTimer(int timer) {
								if ( !isViewAlive() ) {
									return;
								}

								// do not query sdcard status while the camera is in auto formatting mode
								if (formatType != 5) {
									engine.sendBasicOperation();
								}
							}
						}, 5000);
					}
				} else if ( stage == 3 || stage == 4 ){
					if (formatStage == 1 || formatStage == 2){
						formatStage = stage;
						retryCount = 0;
						countdownTimer.cancel();
						if (progressTask != null) {
							progressTask.cancel();
							progressTask = null;
						}
						formatButton.setEnabled(true);
						formatProgressBar.setVisibility(View.INVISIBLE);
						formatButton.setVisibility(View.VISIBLE);
					}
				} else if ( stage == 5 ) {
					formatStage = 0;
					retryCount = 0;
					if (progressTask != null) {
						progressTask.cancel();
						progressTask = null;
					}
					countdownTimer.cancel();
					formatButton.setEnabled(true);
					// update status
					usedCapacity = 0;

					updateStatus(0);
					engine.sendBasicOperation();

					sdcardAvailableTips.setVisibility(View.VISIBLE);
					sdcardUsedTips.setVisibility(View.VISIBLE);
                    stopPolling();
					// When the bar's finish animation ends, it hides the bar and shows the button
					// 1000 ms later.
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
						}
					});
				}
			}
		});
	}
	
	/**
	 * 格式化时查询进度轮询
	 */
	public void startProgressPolling() {
	    // Starting 500 ms after scheduling, it asks for tf_card_format_progress once per second;
	    // replies go to the progress branch of resultCallback. The engine is copied into a local
	    // so that the null check and the call use the same reference even if onDestroyView clears
	    // the field meanwhile.
	    progressTask = new TimerTask() {
	        public void run() {
	            JSONObject adsObject = new JSONObject();
	            try {
	                adsObject.put("get_type", "tf_card_format_progress");
	                adsObject.put("physical_id", deviceItem.physical_id);
	                Log.e("aaa", "发送指令============2  "+adsObject.toString());
	            } catch (JSONException e) {
	                
	            }
	            DeviceAccSetEngine currentEngine = engine;
	            if (currentEngine!=null) {
	                currentEngine.getCommonConfig(adsObject.toString());
	            }
	    }};
	    timer.schedule(progressTask, 500, 1000);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_storage, null);
	}

	public void startPolling() {
	   // Starts after 1 s and repeats every 1 s. A TimerTask can be scheduled only once, so a
	   // second call throws IllegalStateException.
	   pollTimer.schedule(pollTask, 1000, 1000);
	}
}
