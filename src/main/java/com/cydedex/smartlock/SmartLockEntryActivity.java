/*
 * Shows a smart lock's status and lets the user drag a circle from the top of the screen down to a
 * bottom target, which sends a lock-switch command through a DeviceAccSetEngine bound to the
 * device's hub. A CountDownTimer queries the lock status every five seconds. Every set and get
 * result comes back through one callback, handleCommandResult, which updates lockState and redraws
 * through setViewState. onTouch moves the circle by its top margin between centerTopY and
 * bottomLimit, both computed in onWindowFocusChanged, and animateToBottom, animateToTop or
 * animateToTopAndSend finish the gesture. Sending starts a 12-second command timer that reports
 * failure and resets the layout if no switch reply confirmed the command, while a java.util.Timer
 * separately refreshes the last-alarm line.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.smartlock.CircularProgress;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import account.AlarmRequestManager;
import account.LoginManager;

import app.fingerprint.FingerprintResponse;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DisplayUtil;
import app.util2.JsonUtil;
import app.util2.VibratorHelper;

/**
 * Serves as the touch listener for the draggable circle and as the click listener for the circle,
 * the alert text and the history text.
 */
public class SmartLockEntryActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
    private TextView titleText1;
    private DeviceAccSetEngine accSetEngine;
    private ImageView progressIcon;
    private TextView titleText2;
    private TextView lockText;
    private TextView alertText;
    private CircularProgress circularProgress;
    private TextView historyText;
    private LinearLayout infoLayout;
    /**
     * Twelve-second timeout for one lock-switch command; beginCommand replaces it and onDestroy
     * cancels it.
     */
    private CountDownTimer commandTimer;
    private RelativeLayout bottomLayout, dotLayout, progressLayout, rootLayout;
    RelativeLayout maskLayout;
    private ImageView topIcon;
    private TextView titleText0;
    private RelativeLayout circleTopLayout;
    private int statusBarHeight = 0; // 状态栏高度
    private int actionBarHeight = 0; // actionbar高度
    private int screenHeight = 0;
    private int circleTopMargin = 0; // 上部圆圈距top
    private int bottomMargin = 0; // 锁距bottom
    private int centerTopY = 0; // 中心点距屏幕top
    int lockState = -1; // 锁的三种状态，0，1，-1
    /**
     * Becomes true once a status get reply arrives, whether it succeeded or failed; until then
     * state 10 leaves titleText0's text unchanged for an unknown lock.
     */
    private boolean statusLoaded = false;
    /**
     * Cleared when a command is sent and set when its op_type 8 reply carries lock_switch 0 or 1;
     * both timeout paths report failure only while it is false.
     */
    private boolean commandPending = false;
    private  TextView lastStatusText,lastTimeText;
    /**
     * Gap between the finger's raw Y and the circle's top margin at ACTION_DOWN, so that dragging
     * keeps this gap constant.
     */
    private int touchOffset;
    /**
     * Screen Y of the circle's centre during a drag, derived from its top margin plus half its
     * height and the two bar heights.
     */
    private int currentTop = 0;
    private int bottomLimit = 0;// 底部锁位置边界
    private int circleHalfHeight = 0;
    /**
     * True from beginCommand until the command timer finishes; while it is set, setViewState(10)
     * does nothing, so status polls cannot redraw over the progress view.
     */
    private boolean busy = false;
    /**
     * Width in dp of the zone above bottomLimit where dragging vibrates and switches to view state
     * 3.
     */
    private int edgeSnapDp = 20;
    /**
     * On release, a circle centre more than this many dp above bottomLimit goes back to the top
     * without sending; a centre closer than that snaps to the bottom and sends.
     */
    private int swipeDistanceDp = 50;
    /**
     * Number of progress ticks handled by handler message 0 since the last beginCommand.
     */
    private int tickCount = 0;
	/**
	 * Five-second pollers: queryTimer requests the lock status and statusTimer runs
	 * StatusWatchTask.
	 */
	private CountDownTimer queryTimer,statusTimer;
	private DeviceItem deviceItem;
	/**
	 * Background timer driving refreshLastAlarm; stopTimers cancels and nulls it together with
	 * timerTask.
	 */
	Timer timer;
	TimerTask timerTask;

	/**
	 * Loads the device's fingerprints first so the alarm line can name a fingerprint, then fetches
	 * the first alarm page for this hub and device and renders only its first item; if the
	 * fingerprint load fails, nothing is updated.
	 */
	private void refreshLastAlarm() {
		FingerPrintListLoader.getInstance().loadFingerPrints(deviceItem, new FingerPrintListLoader.FingerPrintListCallback() {
			@Override
			public void onResult(boolean success, List fingerprints) {
				if (success) {
					AlarmRequestManager.getInstance().queryAlarmsFirstPage(deviceItem.hub_id, deviceItem.physical_id, null, "", 0L,
							new AlarmRequestManager.PageListener() {
								@Override
								public void onPageLoaded(int resultCode, List alarms, int currentPage) {
									try {
										// A failed query or an empty page hides the last-time line
										// instead of leaving stale text on screen.
										if(!ErrorCodes.isSuccess(resultCode)){
											lastTimeText.setVisibility(View.GONE);
											return;
										}
										if(null==alarms || alarms.isEmpty()){
											lastTimeText.setVisibility(View.GONE);
											return;
										}
										AlarmItem alarmItem = (AlarmItem) alarms.get(0);
										// Type 38 selects the last-unlock label and type 39 the
										// last-locked label; any other type leaves the previous
										// label in place.
										if (alarmItem.type == 38) {
											lastStatusText.setText(AppResources.string.txt_smartlock_last_unlock);
										} else if (alarmItem.type == 39) {
											lastStatusText.setText(AppResources.string.txt_smartlock_last_locked);
										}
										String fingerName = "";
										// The name lookup runs only when the alarm carries a
										// finger id and the list is non-empty; otherwise
										// fingerName stays empty.
										if(!TextUtils.isEmpty(alarmItem.finger_id) && null!=fingerprints && !fingerprints.isEmpty()){
											fingerName = findFingerName(alarmItem, fingerprints);
										}
										String userName = alarmItem.from_username;
										// Attribution priority is the fingerprint name, then the
										// sending user's name, else the time alone; for example,
										// create_time formatted as hh:mm:ss a, followed by " by "
										// and the name.
										if((!TextUtils.isEmpty(fingerName))){
											lastTimeText.setText(DateUtils.formatInGmtZone("hh:mm:ss a", alarmItem.create_time) + " by " + fingerName);
										}else{
											if((!TextUtils.isEmpty(userName))){
												lastTimeText.setText(DateUtils.formatInGmtZone("hh:mm:ss a", alarmItem.create_time) + " by " + userName);
											}else{
												lastTimeText.setText(DateUtils.formatInGmtZone("hh:mm:ss a", alarmItem.create_time));
											}
										}
										lastTimeText.setVisibility(View.VISIBLE);
									}catch (Exception e){
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Binds the engine to the device's hub and routes every set and get result into
	 * handleCommandResult; this must run before queryLockStatus or sendLockCommand, because both
	 * use accSetEngine.
	 */
	private void initAccSetEngine()
    {
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setResultCallback(new DeviceAccSetEngine.SetResultCallback()
        {
			@Override
			public void onSetResult(int errorCode, boolean success, String result) {
				handleCommandResult(errorCode, success, result);
			}
		});
    }

	/**
	 * Cancels the refresh task and timer and nulls both, so that a later startRefreshTimer builds
	 * fresh ones, since java.util.Timer rejects scheduling on a cancelled timer or task.
	 * Exceptions are swallowed.
	 */
	public void stopTimers(){
		try {
			if(timerTask != null){
				timerTask.cancel();
			}

			if(timer != null) {
				timer.cancel();
			}

			timerTask = null;
			timer = null;
		}catch (Exception e){
		}
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// Reads the device passed under "device_item", caches views and layout margins, and starts
		// polling; the geometry that needs measured heights waits for onWindowFocusChanged.
		setContentView(AppResources.layout.activity_smart_lock);
		setTitle(AppResources.string.txt_smartlock_unlock_title);
		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
		statusBarHeight = AppUtils.getStatusBarHeight();
		actionBarHeight = (int) getResources().getDimension(AppResources.dimen.action_bar_height);
		circularProgress = findViewById(AppResources.id.mCricleProgress);
		rootLayout = (RelativeLayout) findViewById(AppResources.id.root);
		progressLayout = (RelativeLayout) findViewById(AppResources.id.mRl_progress);
		dotLayout = (RelativeLayout) findViewById(AppResources.id.mRl_dot);
		maskLayout = findViewById(AppResources.id.mRl_mask);
		infoLayout = findViewById(AppResources.id.mLl_info);
		lockText = findViewById(AppResources.id.mTv_lock);
		progressIcon = findViewById(AppResources.id.mIv_progress);
		titleText0 = findViewById(AppResources.id.mTv_title_0);
		titleText1 = findViewById(AppResources.id.mTv_title_1);
		titleText2 = findViewById(AppResources.id.mTv_title_2);
		alertText = findViewById(AppResources.id.mTv_alert);
		historyText = findViewById(AppResources.id.mTv_history);
		topIcon = findViewById(AppResources.id.mIv_top);
		circleTopLayout = findViewById(AppResources.id.mCricle_top);
		bottomLayout = findViewById(AppResources.id.mIv_bottom);
		lastStatusText = findViewById(AppResources.id.mTv_laststatus);
		lastTimeText = (TextView) findViewById(AppResources.id.mTv_lastTime);

		// Rest top margin of the circle and bottom margin of the target, used later to convert
		// between margins and screen Y.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTopLayout.getLayoutParams();
		circleTopMargin = params.topMargin;
		params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
		bottomMargin = params.bottomMargin;
		screenHeight = DisplayUtil.getScreenHeight(this);
		circleTopLayout.setOnTouchListener(this);
		circleTopLayout.setOnClickListener(this);
		alertText.setOnClickListener(this);
		historyText.setOnClickListener(this);

		// The engine must exist before the timers start, because the query timer's first tick
		// calls queryLockStatus almost at once.
		initAccSetEngine();
		startQueryTimer();
		startStatusTimer();
		startRefreshTimer();
	}

    public void startStatusTimer()
    {
        // Ticks every five seconds for Integer.MAX_VALUE milliseconds, so in practice it runs
        // until onDestroy cancels it.
        statusTimer = new StatusWatchTimer(this, 0x7FFFFFFF, 5 * 1000);
        statusTimer.start();
    }

	/**
	 * Scans the whole list and returns the name of the last fingerprint whose id equals the
	 * alarm's finger_id, or an empty string if none matches; the raw list is cast to Fingerprint
	 * elements.
	 */
	public String findFingerName(AlarmItem item, List fingerprintList) {
		String fingerName = "";
		for (FingerprintResponse.Fingerprint mFinger : (List<FingerprintResponse.Fingerprint>) fingerprintList) {
			if (mFinger.getFinger_id().contentEquals(item.finger_id)) {
				fingerName = mFinger.getFinger_name();
			}
		}
		return fingerName;
	}

	/**
	 * Slides the circle from its current centre down to bottomLimit in 100 ms; for example,
	 * currentTop 1650 and bottomLimit 1750 give a 100 px translation.
	 */
	public void animateToBottom()
    {
        dotLayout.setVisibility(View.INVISIBLE);
        int offset = bottomLimit - currentTop;
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE,  0, Animation.ABSOLUTE, offset);
        animation.setDuration(100);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Replaces the translation with a real top margin that puts the centre on
				// bottomLimit, then schedules message 1, which animates back and sends the command
				// after 200 ms.
				circleTopLayout.clearAnimation();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)circleTopLayout.getLayoutParams();
				currentTop = centerTopY;
				params.topMargin = (bottomLimit - circleHalfHeight - actionBarHeight - statusBarHeight);
				circleTopLayout.setLayoutParams(params);
				handler.sendEmptyMessageDelayed(1, 200);
				setViewState(7);
			}
		});
        circleTopLayout.startAnimation(animation);
    }

	@Override
	public void onClick(View view) {
		// Tapping the circle forgets the current state and re-queries the lock; the alert text
		// opens the alert screen for this device.
		int viewId = view.getId();
		if (viewId == AppResources.id.mCricle_top) {
			// Setting -1 also blocks dragging in onTouch until a status reply sets lockState
			// again.
			lockState = -1;
			queryLockStatus();
		} else if (viewId == AppResources.id.mTv_history) {
		} else if (viewId == AppResources.id.mTv_alert) {
			Intent i = new Intent(this, SmartLockAlertActivity.class);
			i.putExtra("device_item", deviceItem);
			startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 5 must match the case in onOptionsItemSelected that opens the settings screen.
		MenuItem grid = menu.add(0, 5, 0, "");
		grid.setIcon(AppResources.drawable.menu_icon_setting_white);
		grid.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Stops the three CountDownTimers, any vibration, pending handler messages and the refresh
		// timer.
		super.onDestroy();
		if(commandTimer != null)
		{
			commandTimer.cancel();
			commandTimer = null;
		}
		if(queryTimer != null)
		{
			queryTimer.cancel();
			queryTimer = null;
		}
		if(statusTimer != null)
		{
			statusTimer.cancel();
			statusTimer = null;
		}
		VibratorHelper.getInstance(SmartLockEntryActivity.this);
		VibratorHelper.cancelVibrate();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		stopTimers();
	}

	@Override
	protected boolean isBindEventBusHere() {
		return true;
	}

	@Override
	protected void onEventComming(EventMessage event) {
		super.onEventComming(event);
		switch (event.what) {
			case 415:
				// 更新设备数据
				DeviceItem item=(DeviceItem)event.obj;
				deviceItem=item;
				break;
			// Event 101 carries a physical id; a case-insensitive match with this device closes
			// the screen.
			case 101:
				String physicalId = (String) event.obj;
				if (deviceItem.physical_id.equalsIgnoreCase(physicalId)) {
					finish();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 5:
				Intent i = new Intent(this, StandardActivity.class);
				i.putExtra("extra_fragment", SmartLockSettingFragment.class);
				i.putExtra("device_item", deviceItem);
				startActivity(i);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int rawY = (int) event.getRawY();
		// With the lock state unknown the circle cannot be dragged: a release is turned into a
		// click, which re-queries the status, the mask is shown, and returning false leaves the
		// event unconsumed.
		if (lockState == -1) {
			circleTopLayout.requestDisallowInterceptTouchEvent(true);
            if(event.getAction() == MotionEvent.ACTION_UP){
                circleTopLayout.performClick();
            }

			maskLayout.setVisibility(View.VISIBLE);
			return false;
		}
		circleTopLayout.requestDisallowInterceptTouchEvent(false);
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				setViewState(1);
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// Keeps the finger's offset from the top margin so the circle does not jump under
				// the finger.
				touchOffset = rawY - layoutParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
                // A release exactly at bottomLimit, where ACTION_MOVE clamps it, sends after 200
                // ms. Otherwise, more than swipeDistanceDp above the bottom returns to the top,
                // and anything closer snaps down and sends. Example at density 3: 50 dp is 150 px,
                // so bottomLimit 1750 and currentTop 1650 (100 px apart) snap down.
                if(currentTop == bottomLimit){
                    handler.sendEmptyMessageDelayed(1, 200);
                }else{
                    if ((bottomLimit - currentTop) > AppUtils.dpToPx(this, swipeDistanceDp)) {
                        animateToTop();
                    } else {
                        animateToBottom();
                    }
                }
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams2.topMargin = rawY - touchOffset;
				// top is the screen Y of the circle's centre for the unclamped margin; a value
				// above centerTopY pins the circle to its rest position.
				int top = rawY - touchOffset + circleHalfHeight + statusBarHeight + actionBarHeight;
				if (top < centerTopY) {
					layoutParams2.topMargin = (centerTopY - circleHalfHeight - actionBarHeight - statusBarHeight);
				}
				// Within edgeSnapDp of the top nothing changes; in the middle, view state 2 shows;
				// within edgeSnapDp of bottomLimit, view state 3 shows and the phone vibrates.
				if (top < centerTopY + AppUtils.dpToPx(this, edgeSnapDp)) {
                    VibratorHelper.getInstance(SmartLockEntryActivity.this);
                    VibratorHelper.cancelVibrate();
				} else if (top < bottomLimit - AppUtils.dpToPx(this, edgeSnapDp)) {
					setViewState(2);
                    VibratorHelper.getInstance(SmartLockEntryActivity.this);
                    VibratorHelper.cancelVibrate();
				} else {
					setViewState(3);
                    VibratorHelper.getInstance(SmartLockEntryActivity.this);
                    VibratorHelper.startVibrate();
				}
				// The clamp stops the centre from passing bottomLimit; currentTop is then
				// recomputed from the clamped margin, which is what lets ACTION_UP test equality
				// with bottomLimit.
				if (top > bottomLimit) {
					layoutParams2.topMargin = (bottomLimit - circleHalfHeight - actionBarHeight - statusBarHeight);
				}
				currentTop = layoutParams2.topMargin + circleHalfHeight + actionBarHeight + statusBarHeight;
				view.setLayoutParams(layoutParams2);
				break;
			default:
				break;
		}
		rootLayout.invalidate();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Measured heights exist only once the window has focus. Example: status bar 60,
			// action bar 150, top margin 100 and circle height 300 give centerTopY 460; screen
			// 2000, bottom margin 200 and target height 100 give bottomLimit 1750.
			int facHeight = circleTopLayout.getMeasuredHeight();
			int dotHeight = bottomLayout.getMeasuredHeight();
			centerTopY = statusBarHeight + actionBarHeight + (circleTopMargin) + facHeight / 2;
			bottomLimit = screenHeight - bottomMargin - dotHeight / 2;
			circleHalfHeight = facHeight / 2;
		}
	}

	/**
	 * Reached through handler message 1; moves the circle from bottomLimit back to the rest
	 * position over 300 ms, restores the resting layout with state 6, then sends the command.
	 */
	public void animateToTopAndSend() {
        VibratorHelper.getInstance(SmartLockEntryActivity.this);
        VibratorHelper.cancelVibrate();
		// The translation is the full track length; for example, 1750 - 460 = 1290 px upward.
		int offsetY = bottomLimit - centerTopY;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -offsetY);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)circleTopLayout.getLayoutParams();
				params.topMargin = (circleTopMargin);
				circleTopLayout.setLayoutParams(params);
				setViewState(6);
				currentTop = centerTopY;
				circleTopLayout.clearAnimation();
				sendLockCommand();
			}
		});
		circleTopLayout.startAnimation(animation);
	}

	/**
	 * With no known state it only re-queries the lock; otherwise it starts the progress timeout
	 * and sends an op_type 8 request.
	 */
	public void sendLockCommand() {
		if(lockState==-1){
			queryLockStatus();
			return;
		}
		// beginCommand runs first and commandPending is cleared after it, so the timeout waits on
		// this command's reply.
		beginCommand();
        commandPending = false;
		JSONObject json = new JSONObject();
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("passive_id", deviceItem.physical_id);
			requestData.put("user_id", LoginManager.getLoggedInfo().userId());
			// lockState 0 sends lock_switch 1 and lockState 1 sends lock_switch 0.
			if (lockState == 0) {
				requestData.put("lock_switch", 1);
				Logger.logErrorTagged("jni","----------------------------------------------- 开锁");
			} else if (lockState == 1) {
				Logger.logErrorTagged("jni","----------------------------------------------- 关锁");
				requestData.put("lock_switch", 0);
			}
			json.put("op_type", 8);
			// request_data is sent as a JSON string nested inside the outer object, not as a child
			// object.
			json.put("request_data", requestData.toString());
			accSetEngine.setCommonConfig(json.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the circle from the release point to the rest position over 200 ms without sending
	 * anything; for example, currentTop 1200 and centerTopY 460 give a 740 px upward translation.
	 */
	public void animateToTop() {
        VibratorHelper.getInstance(SmartLockEntryActivity.this);
        VibratorHelper.cancelVibrate();
		int offsetY = currentTop - centerTopY;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -offsetY);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTopLayout.getLayoutParams();
				params.topMargin = circleTopMargin;
				circleTopLayout.setLayoutParams(params);
				setViewState(6);
				currentTop = centerTopY;
				circleTopLayout.clearAnimation();
			}
		});
		circleTopLayout.startAnimation(animation);
	}

	/**
	 * True only while the view holds an AlphaAnimation; setViewState(1) uses it so a repeated
	 * press does not restart a fade.
	 */
	public boolean isAlphaAnimating(View view) {
		if (view.getAnimation() == null) {
			return false;
		}
		else if (view.getAnimation() instanceof AlphaAnimation) {
			return true;
		}
		return false;
	}

	public boolean isScaleAnimating(View view) {
		if (view.getAnimation() == null) {
			return false;
		}
		else if (view.getAnimation() instanceof ScaleAnimation) {
			return true;
		}
		return false;
	}

	/**
	 * Single handler for every engine result; the desc text is checked before the success flag, so
	 * get replies remove the mask and set statusLoaded even when success is false.
	 */
	public void handleCommandResult(int errorCode, boolean success, String result) {
		final String desc = JsonUtil.getString(result, "desc");
		Logger.logErrorTagged("jni","jni返回  --------   " + result);
		// A failed set re-queries the real state and requests a redraw; state 10 does nothing
		// while busy is still true, so the command timeout performs the visible reset.
		if(!TextUtils.isEmpty(desc) && desc.contentEquals("common set failed")){
			queryLockStatus();
			setViewState(10);
			return;
		}
        // A failed get still counts as loaded, so the unknown-state title can appear, and it
        // removes the mask.
        if(!TextUtils.isEmpty(desc) && desc.contentEquals("common get failed")){
            statusLoaded = true;
            maskLayout.setVisibility(View.GONE);
            setViewState(10);
            return;
        }
		if(!TextUtils.isEmpty(desc) && desc.contentEquals("common get ok")){
            statusLoaded = true;
            maskLayout.setVisibility(View.GONE);
		}
		if(success) {
			// op_type 2 is a status reply and op_type 8 a switch reply, matching the requests
			// built in queryLockStatus and sendLockCommand.
			int opType = JsonUtil.getInt(result, "op_type");
			switch (opType) {
				case 2:
					try{
				    final String resultData=JsonUtil.getString(result,"result_data");
						// result_data is itself a JSON string; current_lock_status is parsed to an
						// int and stored as lockState, and any parse failure leaves lockState
						// unchanged.
						final int currentLockState= Integer.parseInt(JsonUtil.getString(resultData, "current_lock_status"));
						lockState = currentLockState;
						setViewState(10);
					}catch (Exception e){
					}
					break;
				case 8:
					if (success) {
						// lock_switch 0 or 1 becomes the new lockState and marks the command
						// confirmed, which keeps both timeout paths from reporting failure; for
						// example, lock_switch 1 gives lockState 1 and view state 9.
						int lockSwitch = Integer.parseInt(JsonUtil.getString(result, "lock_switch"));
						if (lockSwitch == 0) {
							lockState = 0;
                            commandPending = true;
						}
						else if (lockSwitch == 1) {
							lockState = 1;
                            commandPending = true;
						}
						if (commandPending && lockState == 0) {
							setViewState(8);
                            Logger.logErrorTagged("pic","----------------- 8  001");
							Logger.logErrorTagged("jni","---------------------------------开锁返回===");
						}
						else if (commandPending && lockState == 1) {
							setViewState(9);
                            Logger.logErrorTagged("pic","----------------- 9  001");
							Logger.logErrorTagged("jni","---------------------------------关锁返回===");
						}


						// Five seconds after a confirmed switch, an EventMessage 308 is handed to
						// NavigationHelper.openPlayer.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								NavigationHelper.openPlayer(new EventMessage(308));
							}
						},5000);

					}
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Requests the lock status as op_type 2, with the device's physical id nested as a JSON
	 * string; the reply arrives later in handleCommandResult.
	 */
	public void queryLockStatus() {
		JSONObject json = new JSONObject();
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("passive_id", deviceItem.physical_id);
			json.put("op_type", 2);
			json.put("request_data", requestData.toString());
			accSetEngine.getCommonConfig(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one of eleven numbered layouts: 0 idle info, 1 drag start, 2 mid-drag, 3 near the
	 * bottom, 4 command progress, 5 circle reset, 6 return to top, 7 at the bottom, 8 and 9 the
	 * two status icons, and 10 a redraw from lockState.
	 */
	public void setViewState(int state) {
		switch (state) {

			case 0:
				Logger.logErrorTagged("vvv","-----------------------------------------------000");
				infoLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
				titleText0.setVisibility(View.GONE);
				titleText1.setVisibility(View.VISIBLE);
				titleText2.setVisibility(View.VISIBLE);
				dotLayout.setVisibility(View.INVISIBLE);
				// The title texts follow lockState; -1 and 0 use the same pair.
				if (lockState ==-1) {

					titleText1.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type1));
					titleText2.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type7));
				}
				else if (lockState == 0) {

					titleText1.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type1));
					titleText2.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type7));
				}
				else if (lockState == 1) {
					titleText1.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type3));
					titleText2.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type5));
				}
				break;
			case 1:
				Logger.logErrorTagged("vvv","-----------------------------------------------001    "+lockState);
				infoLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				titleText0.setVisibility(View.VISIBLE);
				titleText1.setVisibility(View.INVISIBLE);
				titleText2.setVisibility(View.INVISIBLE);
				dotLayout.setVisibility(View.VISIBLE);
				titleText0.setText(AppUtils.getStringRes((lockState == 0)? AppResources.string.txt_smartlock_title_type8: AppResources.string.txt_smartlock_title_type6));
				topIcon.setVisibility(View.INVISIBLE);
				dotLayout.setVisibility(View.VISIBLE);
				// Shrinks the circle to 80% around its centre, fades the bottom target in and
				// fades the info out; each guard stops a repeated press from restarting an
				// attached animation of the same type.
				if (!isScaleAnimating(circleTopLayout)) {
					Animation scaleAnim = new ScaleAnimation(1.0F, 0.8F, 1.0F, 0.8F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
					scaleAnim.setDuration(200);
					scaleAnim.setFillAfter(true);
					circleTopLayout.setAnimation(scaleAnim);
				}
				if (!isAlphaAnimating(bottomLayout)) {
					Logger.logErrorTagged("lock","执行动画--------------001");
					Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setDuration(600);
					alphaAnim.setFillAfter(true);
					bottomLayout.setAnimation(alphaAnim);
				}
				if (!isAlphaAnimating(infoLayout)) {
					Logger.logErrorTagged("lock","执行动画--------------002");
					Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
					fadeOutAnim.setDuration(600);
					fadeOutAnim.setFillAfter(true);
					infoLayout.setAnimation(fadeOutAnim);
				}
				break;
			case 2:
				Logger.logErrorTagged("vvv","-----------------------------------------------002");
				dotLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				lockText.setVisibility(View.VISIBLE);
				titleText0.setVisibility(View.VISIBLE);
				titleText1.setVisibility(View.GONE);
				titleText2.setVisibility(View.GONE);
				titleText0.setText(AppUtils.getStringRes((lockState == 0)
						? AppResources.string.txt_smartlock_title_type8
						: AppResources.string.txt_smartlock_title_type6));
				break;
			case 3:

				Logger.logErrorTagged("vvv","-----------------------------------------------003");
				dotLayout.setVisibility(View.INVISIBLE);
				infoLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				lockText.setVisibility(View.INVISIBLE);
				break;
			case 4:
				Logger.logErrorTagged("vvv","-----------------------------------------------004");
				// Hides the circle behind the circular progress while a command is in flight; the
				// title depends on which switch was sent.
				circularProgress.setVisibility(View.VISIBLE);
				circleTopLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
				dotLayout.setVisibility(View.INVISIBLE);
				titleText0.setVisibility(View.VISIBLE);
				titleText0.setText(AppUtils.getStringRes((lockState == 0)
						? AppResources.string.txt_smartlock_title_type4
						: AppResources.string.txt_smartlock_title_type2));
				titleText1.setVisibility(View.GONE);
				titleText2.setVisibility(View.GONE);
				break;
			case 5:
				Logger.logErrorTagged("vvv","-----------------------------------------------005");
				circleTopLayout.setVisibility(View.VISIBLE);
				circleTopLayout.setScaleX(1.0f);
				circleTopLayout.setScaleY(1.0f);
				circleTopLayout.clearAnimation();
				progressLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
				dotLayout.setVisibility(View.INVISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTopLayout.getLayoutParams();
				// This works out to circleTopMargin, because centerTopY already adds the two bar
				// heights and half the circle height to it.
				params.topMargin = centerTopY - circleHalfHeight - statusBarHeight - actionBarHeight;
				circleTopLayout.setLayoutParams(params);
				rootLayout.invalidate();
				break;
			case 6:
				Logger.logErrorTagged("vvv","-----------------------------------------------006");
				// Fades the bottom target out and the info in over 300 ms.
				bottomLayout.clearAnimation();
				Logger.logErrorTagged("lock","执行动画--------------003");
				Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(300);
				alphaAnim.setFillAfter(true);
				bottomLayout.setAnimation(alphaAnim);
				infoLayout.setVisibility(View.VISIBLE);
				infoLayout.clearAnimation();
				Logger.logErrorTagged("lock","执行动画--------------004");
				Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(300);
				alphaAnimation.setFillAfter(true);
				infoLayout.setAnimation(alphaAnimation);

				// After the 300 ms fades, the fill-after animations are cleared before the target
				// is hidden, since a view that still holds an animation keeps being drawn.
				handler.postDelayed(new Runnable() {
					public void run() {
						bottomLayout.clearAnimation();
						infoLayout.clearAnimation();
						bottomLayout.setVisibility(View.INVISIBLE);
					}
				}, 300);

				titleText0.setVisibility(View.GONE);
				titleText1.setVisibility(View.VISIBLE);
				titleText2.setVisibility(View.VISIBLE);
				dotLayout.setVisibility(View.INVISIBLE);
				topIcon.setVisibility(View.VISIBLE);
				circleTopLayout.setScaleX(1.0f);
				circleTopLayout.setScaleY(1.0f);
				circleTopLayout.clearAnimation();
				break;
			case 7:
				Logger.logErrorTagged("vvv","-----------------------------------------------007");
				bottomLayout.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.INVISIBLE);
				break;
			case 8:
				Logger.logErrorTagged("vvv","-----------------------------------------------008");
				topIcon.setImageResource(AppResources.drawable.icon_smartlock_status_locked);
                Logger.logErrorTagged("pic","----------------- lock");
				progressLayout.setVisibility(View.GONE);
				circleTopLayout.setVisibility(View.VISIBLE);

				titleText0.setVisibility(View.GONE);
				titleText1.setVisibility(View.VISIBLE);
				titleText2.setVisibility(View.VISIBLE);
				titleText1.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type1));
				titleText2.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type7));
				break;
			case 9:
				Logger.logErrorTagged("vvv","-----------------------------------------------009");
				topIcon.setImageResource(AppResources.drawable.icon_smartlock_status_unlock);
				Logger.logErrorTagged("pic","----------------- unlock");
				progressLayout.setVisibility(View.GONE);
				circleTopLayout.setVisibility(View.VISIBLE);
				titleText0.setVisibility(View.GONE);
				titleText1.setVisibility(View.VISIBLE);
				titleText2.setVisibility(View.VISIBLE);
				titleText1.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type3));
				titleText2.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type5));
				break;
			case 10:
				Logger.logErrorTagged("vvv","-----------------------------------------------010    "+busy);
				// Skipped while a command is in progress, so polling replies do not replace the
				// progress view.
				if(busy) {
					break;
				}
				if (lockState == -1) {
					titleText0.setVisibility(View.VISIBLE);
					titleText1.setVisibility(View.GONE);
					titleText2.setVisibility(View.GONE);

					// The unknown-state title is set only after the first status reply; before
					// that, the previous text stays.
					if(statusLoaded){
						titleText0.setText(AppUtils.getStringRes(AppResources.string.txt_smartlock_title_type0));
					}
					topIcon.setImageResource(AppResources.drawable.icon_smartlock_rotate);
                    Logger.logErrorTagged("pic","----------------- failed");
				}
				else if (lockState == 0) {
					// Known states delegate to the two status layouts.
					setViewState(8);
                    Logger.logErrorTagged("pic","----------------- 8  002");
				}
				else if (lockState == 1) {
					setViewState(9);
                    Logger.logErrorTagged("pic","----------------- 9  002");
				}

				break;
			default:
				break;
		}
	}

	public void startQueryTimer() {
		// Creates the status poller only once; repeated calls keep the existing timer, which ticks
		// every five seconds for Integer.MAX_VALUE milliseconds.
		if (queryTimer == null) {
			queryTimer = new CountDownTimer(0x7FFFFFFF, 5 * 1000){
				@Override
				public void onFinish() {
				}

				@Override
				public void onTick(long millisUntilFinished) {
					Logger.logErrorTagged("jni","------------------------------------------------------------------------------------------------------------------------------  查询");
					queryLockStatus();
				}
			};
			queryTimer.start();
		}
	}



	/**
	 * Marks a command in flight, shows progress and starts a 12 s timeout ticking every 100 ms,
	 * replacing any earlier timeout; each tick posts message 0.
	 */
	public void beginCommand() {
		busy = true;
		tickCount = 0;
		setViewState(4);
		VibratorHelper.getInstance(SmartLockEntryActivity.this);
		VibratorHelper.cancelVibrate();
		if(commandTimer != null)
		{
			commandTimer.cancel();
			commandTimer = null;
		}
		commandTimer = new CountDownTimer(12000, 100){

			@Override
			public void onFinish() {
				// Without a confirmed switch reply, the failure toast shows and states 0 and 5
				// restore the idle layout; busy is cleared before state 10 so that this redraw
				// runs.
				if(!commandPending) {
					showToast(getString(AppResources.string.tip_operation_failed));
					setViewState(0);
					setViewState(5);
				}
				busy = false;
				setViewState(10);

			}

			@Override
			public void onTick(long millisUntilFinished) {
				handler.sendEmptyMessage(0);
			}
		};
		commandTimer.start();
	}

	/**
	 * Reuses the existing timer and task; refreshLastAlarm first runs after 2 s and then every 4 s
	 * on the Timer's thread. Calling this again without stopTimers schedules an already scheduled
	 * task, which java.util.Timer rejects.
	 */
	public void startRefreshTimer(){
		if(timer == null){
			timer = new Timer();
		}
	    if(timerTask == null){
			timerTask = new TimerTask() {
				@Override
				public void run() {
					refreshLastAlarm();
				}
			};
		}
		timer.schedule(timerTask, 2000, 4000);

    }


	// 0: command progress tick, 1: slider released at the bottom
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Reached from ACTION_UP at the bottom and from the end of animateToBottom, both
				// after a 200 ms delay.
				case 1:
					animateToTopAndSend();
					break;
				case 0: {
					// Counts ticks up to 800; the failure report fires once, on the tick that
					// reaches 800, and only if no switch reply arrived.
					if(tickCount < 800) {
						tickCount++;

						if(tickCount == 800 && !commandPending) {
							showToast(getString(AppResources.string.tip_operation_failed));
							setViewState(0);
							setViewState(5);
						}
					}

					break;
				}
			}
		}
	};

}
