/*
 * Runs as a restarting background service that keeps either a MessageEngine or a ServerEngine
 * loaded for the logged-in user and turns their events into in-app broadcasts, activity launches
 * and notifications. Engine events arrive at onReceiveEvent, which re-broadcasts push alarms
 * inside the package; the receiver registered in onCreate then sends calling alarms to
 * startCalling and other alarms to InformationActivity or a status-bar notification. Which engine
 * loads depends on mLoadPlayEngine, which bound clients set through startPlayEngine and clear
 * through stopPlayEngine or by unbinding. Lost connections and invalid tokens lead to
 * tryReloginWeb, which reloads the engine on success and retries every 12 seconds after ordinary
 * failures.
 */
package com.cydedex.ui.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.libcore.ZEventCode;
import com.cydedex.CydedexApp;
import com.cydedex.MessageEngine;
import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.ui.doorbell.DoorbellPlayActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CydedexService extends Service
{
	private static final String EXTRA_ALARM_INFO = "alarm_info";
	/**
	 * Notification ids, also used as PendingIntent request codes in showNotification;
	 * clearNotification cancels both.
	 */
	public static final int NOTIFY_ID_COSTOM = 1;
	public static final int NOTIFY_ID_RING = 2;
	/**
	 * Delay in milliseconds before the next relogin attempt after a failed tryReloginWeb.
	 */
	private static final int RELOGIN_TIME_INTERVAL = 12*1000;

	private NotificationManager mNotificationManager;

	/**
	 * Returned from onBind so local clients can reach the service instance and call
	 * startPlayEngine, stopPlayEngine or clearNotification.
	 */
	public class CydedexBinder extends Binder
	{
		public CydedexService getService()
		{
			return CydedexService.this;
		}
	}

	private MessageEngine mMsgEngine = null;
	private ServerEngine mPlayEngine = null;

	/**
	 * The same instance is added and removed in loadServerEngine and unloadServerEngine, so it
	 * must stay this one object for removal to match.
	 */
	MessageEngine.OnMessageObserver mMessageObserver = new MessageEngine.OnMessageObserver() {

		@Override
		public void onEvent(ZEventCode event, String data) {
			onReceiveEvent(event, data);
		}
	};

	/**
	 * Created anew on each play-engine load and null while this service holds no ServerEngine.
	 */
	ServerEngine.OnServerObserver mServerObserver = null;

	/**
	 * Chooses which engine loadServerEngine loads: true for ServerEngine, false for MessageEngine.
	 * Changing it alone switches nothing until loadServerEngine runs again.
	 */
	private boolean mLoadPlayEngine = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdavel.receiver.TOKENID_INVALID.ACTION");
        filter.addAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
        filter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
        filter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
        filter.addAction("com.evdavel.receive.CALLING_STOPPED.ACTION");
        filter.addAction("com.evdavel.receiver.CHAT_NEW_MSG.ACTION");
		// Not exported, so only broadcasts from this app reach mBroadReceiver; onReceiveEvent sets
		// the package on its alarm broadcasts to match.
		ContextCompat.registerReceiver(this, mBroadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With a successful login and a non-null intent the engine loads at once; if no login
		// exists, it is restored asynchronously, which loads the engine or stops the service. A
		// null intent skips the direct load and falls through to the login check.
		if (UserManager.IsLoginSuccess() && intent!=null)
			loadServerEngine();
		else if (!UserManager.IsLogin())
			restoreLoginInfo();
		
		// Asks the system to recreate the service after it is killed; the recreated start may pass
		// a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return new CydedexBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Only the flag changes, so the next loadServerEngine call falls back to the
		// MessageEngine; the engine loaded now stays as it is.
		mLoadPlayEngine = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy()
	{
		// Stops relogin retries before unloading, so no pending timer calls tryReloginWeb after
		// the engines are gone.
		mTimer.clearTimer();
		unloadServerEngine();

		unregisterReceiver(mBroadReceiver);

		if (mNotificationManager != null)
		{
			mNotificationManager.cancelAll();
			mNotificationManager = null;
		}

		super.onDestroy();
	}

	/**
	 * Switches to the ServerEngine right away, unloading the MessageEngine in loadServerEngine.
	 */
	public void startPlayEngine() {
		mLoadPlayEngine = true;
		loadServerEngine();
	}

	/**
	 * Clears the flag only; the ServerEngine stays loaded until loadServerEngine runs again, for
	 * example after a relogin.
	 */
	public void stopPlayEngine() {
		mLoadPlayEngine = false;
	}

	final BroadcastReceiver mBroadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!TextUtils.isEmpty(action))
				Logger.i("CydedexService -- onReceive() -- action = " + action);

			// Invalid tokens trigger a relogin; alerts of alarm type 24 open InformationActivity
			// directly, other alerts become notifications only while the call state is neither 1
			// nor 2; calling alarms go to startCalling.
			if (action.equals("com.evdavel.receiver.TOKENID_INVALID.ACTION"))
				tryReloginWeb();
			else if (action.equals("com.evdavel.receive.RECEIVE_ALERT.ACTION"))
			{
				// Set by onReceiveEvent under EXTRA_ALARM_INFO before the broadcast was sent.
				PushAlarmInfo alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(EXTRA_ALARM_INFO);
				Logger.i("CydedexService -- ACTION_RECEIVE_ALERT -- alarm_type = " + alarmInfo.alarm_type);
				if (alarmInfo.alarm_type == 24)
					showBuzzerAlertDialog(context, alarmInfo);
				else if (CallingController.getInstance(context).getCallState() != 1 && CallingController.getInstance(context).getCallState() != 2)
					showNotification(alarmInfo);
			}
			else if (action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION") || action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION"))
				startCalling(context, intent);
			else if (action.equals("com.evdavel.receive.CALLING_STOPPED.ACTION"))
            {
                // The wake lock taken in onReceiveEvent for a calling alarm is released only once
                // the call controller reports state 0.
                if (CallingController.getInstance(context).getCallState() == 0)
                    CydedexApp.getInstance().releaseWakeLockIfNeed(false);
            }
			else if (action.equals("com.evdavel.receiver.CHAT_NEW_MSG.ACTION"))
				;
		}
	};

	/**
	 * Clears alarm notifications, then, unless the call state is 2, looks for the device whose
	 * physical_id equals the alarm's dev_id and opens DoorbellPlayActivity with call_state 1.
	 * Without a loaded device table it opens InformationActivity with the alarm instead. No match,
	 * or an alarm that is not a call, opens nothing.
	 */
	private void startCalling(Context context, Intent intent)
	{
		clearNotification();      
        if (CallingController.getInstance(context).getCallState() != 2) {
			final PushAlarmInfo alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(EXTRA_ALARM_INFO);
			if (DeviceMgr.getCurrInstance() != null && DeviceMgr.getCurrInstance().getTable() != null) {
				DeviceMgr.getCurrInstance().getDevices(new DeviceMgr.OnGetDevicesListener() {
					@Override
					public void onResult(List<DeviceItem> lst) {
						DeviceItem deviceItem = null;
						for (DeviceItem dev : lst) {
							if (alarmInfo.dev_id.equals(dev.physical_id)) {
								deviceItem = dev;
								break;
							}
						}
						if (deviceItem != null && alarmInfo.isCalling()) {
							Intent intnet = new Intent(context, DoorbellPlayActivity.class);
							// NEW_TASK is required because the activity is started from a service
							// rather than an activity.
							intnet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intnet.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intnet.putExtra("device_item", deviceItem);
							intnet.putExtra("call_state", 1);
							CydedexService.this.startActivity(intnet);
						}
					}
				});
			} else {
				Intent intent1 = new Intent( CydedexService.this, InformationActivity.class);
				intent1.putExtra(EXTRA_ALARM_INFO, alarmInfo);
                intent1.addCategory(Intent.CATEGORY_LAUNCHER);
  	            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
			}
		}
	}

	private void showBuzzerAlertDialog(Context context, PushAlarmInfo alarmInfo)
	{
		if (alarmInfo != null)
		{
            Intent intent = new Intent(context, InformationActivity.class);
            intent.putExtra(EXTRA_ALARM_INFO, alarmInfo);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
		}
	}

	/**
	 * Reloads on every call. In play mode it unloads the MessageEngine, detaches the old server
	 * observer and attaches a new MyOnServerObserver to ServerEngine.loadInstance. Otherwise it
	 * unloads the ServerEngine and attaches mMessageObserver to MessageEngine.loadInstance. Both
	 * read the current UserManager.loginInfo(), so a call after relogin uses the new login.
	 * Removing an observer before adding it keeps a single registration if loadInstance returns
	 * the same engine.
	 */
	protected void loadServerEngine()
	{
		if (mLoadPlayEngine) {
			if (mMsgEngine != null) {
				mMsgEngine.removeObserver(mMessageObserver);
				MessageEngine.unloadInstance();
				mMsgEngine = null;
			}
			if(mPlayEngine!=null && mServerObserver!=null)
				mPlayEngine.removeObserver(mServerObserver);
			mServerObserver = new MyOnServerObserver();
			mPlayEngine = ServerEngine.loadInstance(UserManager.loginInfo());
			mPlayEngine.addObserver(mServerObserver);
		} else {
			if (mPlayEngine != null && mServerObserver != null) {
				mPlayEngine.removeObserver(mServerObserver);
				ServerEngine.unloadInstance();
				mServerObserver = null;
				mPlayEngine = null;
			}
			if (mMsgEngine != null)
				mMsgEngine.removeObserver(mMessageObserver);
			mMsgEngine = MessageEngine.loadInstance(UserManager.loginInfo());
			mMsgEngine.addObserver(mMessageObserver);
		}

	}

	/**
	 * Receives events from both engines. Push alarms, live or sent back, are parsed and
	 * re-broadcast inside this package as calling or alert actions for mBroadReceiver. A calling
	 * alarm first acquires a wake lock, which the CALLING_STOPPED handling releases later. Other
	 * events update UserProfile before broadcasting, so receivers read the new values.
	 */
	protected void onReceiveEvent(ZEventCode event, String data)
	{
		Logger.d("CydedexService -- onReceiveEvent() -- code = " + event + " -- content = " + data);
		switch (event)
		{
		case Z_RECV_PUSH_ALARM:
			{
				Intent intent = new Intent();
				PushAlarmInfo info = PushAlarmInfo.createFromString(data);
				if (info.isCalling())
				{
					intent.setAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
					CydedexApp.getInstance().acquireWakeLockIfNeed();
				}
				else
					intent.setAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
				intent.putExtra(EXTRA_ALARM_INFO, info);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			break;
		case Z_RECV_PUSH_ALARM_BACK:
			{
				Intent intent = new Intent();
				PushAlarmInfo info = PushAlarmInfo.createFromString(data);
				if (info.isCalling()) {
					intent.setAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
					CydedexApp.getInstance().acquireWakeLockIfNeed();
				} else
					intent.setAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
				intent.putExtra(EXTRA_ALARM_INFO, info);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			break;
		// A failed or broken access-server connection triggers a relogin, which reloads the engine
		// on success.
		case Z_CONN_ACC_SRV_FAILED:
		case Z_CONN_ACC_SRV_BROKEN:
			tryReloginWeb();
			break;
		case Z_RECV_FORCE_OFFLINE:
			sendBroadcast(new Intent("com.evdavel.receiver.TOKENID_FORCE.OFFLINE"));
			break;
		case Z_RECV_SHARE_OPERATE:
			// Resets the stored share-operate value before telling listeners.
			UserProfile.writeString("key_push_share_operate", "");
			sendBroadcast(new Intent("com.evdavel.receiver.SHARE_OPERATE.ACTION"));
			break;
        case Z_RECV_FRIEND_ADD:
            UserProfile.writeBool("has_new_friend", true);
            sendBroadcast(new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION"));
            break;
        case Z_CHAT_NEW_MSG:
            UserProfile.writeBool("has_unread_message", true);
            sendBroadcast(new Intent("com.evdavel.receiver.CHAT_NEW_MSG.ACTION"));
            break;
        case Z_REFRESH_DEVLIST:
            sendBroadcast(new Intent("com.evdavel.receiver.REFRESH_DEVLIST.ACTION"));
            break;
		case Z_MODE_CHANGE:
			saveSceneMode(data);
			break;
		default:
			break;
		}
	}

	/**
	 * For data such as {"mode":2}, stores 2 under key_scene_mode; JSON without "mode", or text
	 * that does not parse, leaves the stored value unchanged.
	 */
	private void saveSceneMode(String data) {
		JSONObject json = null;
		try {
			json = new JSONObject(data);
			if (json.has("mode")) {
				int mode = json.getInt("mode");
				UserProfile.writeInt("key_scene_mode", mode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches each observer before unloading its singleton, so no later event reaches this
	 * service.
	 */
	private void unloadServerEngine()
	{
		if (mPlayEngine != null)
		{
			mPlayEngine.removeObserver(mServerObserver);
			ServerEngine.unloadInstance();
			mServerObserver = null;
			mPlayEngine = null;
		}

		if (mMsgEngine != null)
		{
			mMsgEngine.removeObserver(mMessageObserver);
			MessageEngine.unloadInstance();
			mMsgEngine = null;
		}
	}

	class MyOnServerObserver implements ServerEngine.OnServerObserver
	{
		@Override
		public void onEvent(ZEventCode event, String data)
		{
			 onReceiveEvent(event, data);
		}
	}

	/**
	 * Restores the saved login asynchronously. On success it loads the engine and refreshes the
	 * device list with no listener; otherwise it stops the service.
	 */
	protected void restoreLoginInfo()
	{
		UserManager.restoreLoginInfo(new UserManager.OnSerializeListener() {
		
			@Override
			public void onComplete() {
				if(UserManager.IsLoginSuccess())
				{
					loadServerEngine();
	
					DeviceMgr mgr = DeviceMgr.getCurrInstance();
					if (mgr != null)
						mgr.getDevices(null);
				}
				else
					stopSelf();
			}
		});
	}

	final IntervalTimer mTimer = new IntervalTimer();

	/**
	 * Each tick retries the login; mIsLogining keeps ticks from starting overlapping attempts.
	 */
	final IntervalTimer.OnTimerListener mReloginObserver = new IntervalTimer.OnTimerListener()
	{
		@Override
		public void onTimer(int index)
		{
			tryReloginWeb();
		}
	};

	/**
	 * True while a relogin request is outstanding; it takes tryRelogin's return value, so a
	 * request that does not start leaves it false.
	 */
	private boolean mIsLogining = false;

	/**
	 * Success clears the retry timer and reloads the engine; forced offline clears it and
	 * broadcasts the offline action; code 100000003 or an invalid token clears it without
	 * retrying. Any other error schedules another try after RELOGIN_TIME_INTERVAL.
	 */
	protected void tryReloginWeb()
	{
		if (!mIsLogining)
			mIsLogining = UserManager.tryRelogin(new UserManager.OnUserListener() {
			
				@Override
				public void onResult(int iErrCode) {
					mIsLogining = false;
					if(NetUtil.IsSuccess(iErrCode))
					{
						mTimer.clearTimer();
						loadServerEngine();
					}
					else if(NetUtil.isForceOffline(iErrCode))
					{
						mTimer.clearTimer();
						sendBroadcast(new Intent("com.evdavel.receiver.TOKENID_FORCE.OFFLINE"));
					}
					else if(iErrCode == 100000003)
						mTimer.clearTimer();
					else if(NetUtil.isTokenInvalid(iErrCode))
						mTimer.clearTimer();
					else
						mTimer.addTimer(mReloginObserver, RELOGIN_TIME_INTERVAL);
				}
			});
	}

	/**
	 * The alarm string is stored under key_alarm_info even when nothing is shown; only a non-empty
	 * description posts a notification. Calling alarms use NOTIFY_ID_RING and others
	 * NOTIFY_ID_COSTOM, so a new alarm replaces the earlier one with the same id, and
	 * FLAG_CANCEL_CURRENT replaces the old pending intent and its extras.
	 */
	protected void showNotification(PushAlarmInfo info) {
        try {
            int notify_id = NOTIFY_ID_COSTOM;
            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String describe = info.getNotifyDescribe(this);
            UserProfile.writeString("key_alarm_info", info.toString());
            if (!TextUtils.isEmpty(describe)) {
                if (info.isCalling())
                    notify_id = NOTIFY_ID_RING;
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra(EXTRA_ALARM_INFO, info);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(this, notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setTicker(info.getNotifyTitle(this));
                builder.setSmallIcon(R.drawable.ic_statusbar);

                builder.setContentTitle(info.getNotifyTitle(this));
                builder.setContentText(describe);
                builder.setContentIntent(contentIntent);

                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL; //设置点击自动清理
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // Sound, vibration and a blue light that stays on for 1000 ms per blink.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                notification.ledARGB = Color.BLUE;
                notification.ledOnMS = 1000;
                mNotificationManager.notify(notify_id, notification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Gets the manager lazily, so cancelling both ids works even before any notification was
	 * shown.
	 */
	public void clearNotification()
	{
		try
		{
			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFY_ID_RING);
			mNotificationManager.cancel(NOTIFY_ID_COSTOM);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
