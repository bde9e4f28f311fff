/*
 * Keeps one of two server engines loaded for the logged-in user and turns their events into app
 * broadcasts. It then reacts to those broadcasts by showing alarm notifications, a buzzer dialog
 * or the doorbell call screen. onStartCommand loads an engine once login has succeeded, or
 * restores the saved login first. The mLoadPlayEngine flag, set by startPlayEngine through the
 * binder, makes loadServerEngine choose ServerEngine over MessageEngine. Observers on both engines
 * feed onReceiveEvent, and alarm events come back through the receiver registered in onCreate.
 * Connection failures go to tryReloginWeb, which retries every 12 seconds on unrecognised results
 * until it gets success or a result that stops it.
 */
package com.cydedex;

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
import com.cydedex.ui.devset.buzzer.BuzzerAlertDialogAcitivity;
import com.cydedex.ui.doorbell.CallingController;
import com.cydedex.ui.doorbell.DoorbellPlayActivity;

import java.util.List;

/**
 * 后台服务：维护服务器连接、处理推送报警与来电
 */
public class CydedexService extends Service
{
    public static final String TAG = "CydedexService";

    /**
     * Message engine used while no play engine is requested; after each loadServerEngine call only
     * one of the two engines is held.
     */
    private MessageEngine mMsgEngine = null;
    private ServerEngine mPlayEngine = null;
    
    /**
     * True while a bound client wants the play engine: set by startPlayEngine, cleared by
     * stopPlayEngine and onUnbind, and read only by loadServerEngine.
     */
    private boolean mLoadPlayEngine = false;
    
    /**
     * NOTIFY_ID_RING is used for calling alarms and NOTIFY_ID_COSTOM for the rest; each id is also
     * the PendingIntent request code, and clearNotification cancels both.
     */
    public static final int NOTIFY_ID_COSTOM = 1;
    public static final int NOTIFY_ID_RING = 2;

    /**
     * Created lazily by showNotification or clearNotification, and set back to null in onDestroy
     * after cancelAll.
     */
    private NotificationManager mNotificationManager;          // 通知管理器

    @Override
    public void onCreate()
    {
        // The receiver is registered here and unregistered in onDestroy, so it covers the whole
        // life of the service.
        super.onCreate();

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evdavel.receiver.TOKENID_INVALID.ACTION");
        intentFilter.addAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
        intentFilter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
        intentFilter.addAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
        intentFilter.addAction("com.evdavel.receive.CALLING_STOPPED.ACTION");
        intentFilter.addAction("com.evdavel.receiver.CHAT_NEW_MSG.ACTION");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; alarm broadcasts sent by
        // onReceiveEvent carry this app's package so they still arrive.
        ContextCompat.registerReceiver(this, mBroadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart arrives with a null intent, so the engine is then loaded only through
        // restoreLoginInfo, and only when no login exists at all; a login that exists but has not
        // succeeded does nothing here.
        if (UserManager.IsLoginSuccess() && intent != null)
        {
            loadServerEngine();
        }
        else if (!UserManager.IsLogin())
        {
            restoreLoginInfo();
        }

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder whose getService hands back this instance, giving direct
        // access from within the same process.
        return new CydedexBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {    
        // Unbinding only clears the request; the play engine stays loaded until the next
        // loadServerEngine call swaps it out.
        mLoadPlayEngine = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        // The retry timer is cleared before the engines are unloaded, so a pending relogin cannot
        // reload them afterwards.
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
    
    public void startPlayEngine()
    {
        // The flag must be set before loading so loadServerEngine takes the play branch and
        // unloads the message engine.
        mLoadPlayEngine = true;
        loadServerEngine();
    }
    
    public void stopPlayEngine()
    {
        // Only the flag changes; the play engine stays loaded until loadServerEngine runs again,
        // for example after a successful relogin.
        mLoadPlayEngine = false;
    }
    
    /**
     * Lets a bound client in this process reach the service to call startPlayEngine and
     * stopPlayEngine.
     */
    public class CydedexBinder extends Binder
    {
        public CydedexService getService()
        {
            return CydedexService.this;
        }
    }

    /**
     * 广播接收动作状态
     */
    final BroadcastReceiver mBroadReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Token ID失效
            if (action.equals("com.evdavel.receiver.TOKENID_INVALID.ACTION"))
            {
                // While a relogin is already in flight, tryReloginWeb returns at once, so repeated
                // invalid-token broadcasts do not stack attempts.
                tryReloginWeb();
            }
            else if (action.equals("com.evdavel.receive.RECEIVE_ALERT.ACTION"))
            {
                // Alerts are dropped entirely while the call controller reports any state other
                // than 0.
                if (CallingController.getInstance(context).getCallState() != 0) return;
                PushAlarmInfo info = (PushAlarmInfo)intent.getSerializableExtra("alarm_info");
                // Alarm type 24 opens the buzzer dialog; every other type becomes a status-bar
                // notification.
                if (info.alarm_type == 24)
                    showBuzzerAlertDialog(context, info);
                else
                    showNotification(info);
            }
            else if (action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION")
                    || action.equals("com.evdavel.receive.RECEIVE_CALLING.ACTION"))
            {
                startCalling(context, intent);
            }
            else if (action.equals("com.evdavel.receive.CALLING_STOPPED.ACTION"))
            {
                // The wake lock taken in onReceiveEvent for a call is released only when the
                // stored call state reads 0.
                int state = UserProfile.readInt("callingcontroller_bell_call_state", 0);
                if (state == 0) CydedexApp.getInstance().releaseWakeLockIfNeed(false);
            }
            else if (action.equals("com.evdavel.receiver.CHAT_NEW_MSG.ACTION"))
            {

            }
        }
    };

    /** 
     * 消息接收观察者
     */
    MessageEngine.OnMessageObserver mMessageObserver = new MessageEngine.OnMessageObserver()
    {
        // Both engines' observers route into the same onReceiveEvent, so events are handled the
        // same way whichever engine is loaded.
        public void onEvent(ZEventCode event, String eventInfo)
        {
            onReceiveEvent(event, eventInfo);
        }
    };
    
    /**
     * A new instance is made on each play-engine load, so the previous one can be detached by
     * reference.
     */
    class MyOnServerObserver implements ServerEngine.OnServerObserver
    {
        @Override
        public void onEvent(ZEventCode event, String eventInfo)
        {
            onReceiveEvent(event, eventInfo);
        }
    }
    
    /**
     * Null whenever no play engine is held; loadServerEngine unloads the play engine only when
     * this field and mPlayEngine are both non-null.
     */
    ServerEngine.OnServerObserver mServerObserver = null;    

    /**
     * Picks the engine from mLoadPlayEngine. The other engine is fully unloaded, and the chosen
     * one is loaded with the current login info and given an observer.
     */
    protected void loadServerEngine()
    {
        if (mLoadPlayEngine)
        {
            if (mMsgEngine != null)
            {
                mMsgEngine.removeObserver(mMessageObserver);
                MessageEngine.unloadInstance();
                mMsgEngine = null;
            }
            // The existing play engine is not unloaded here; its old observer is detached so it
            // stops receiving events before the new one is attached.
            if (mPlayEngine != null && mServerObserver != null)
            {
                mPlayEngine.removeObserver(mServerObserver);
            }
            mServerObserver = new MyOnServerObserver();
            mPlayEngine = ServerEngine.loadInstance(UserManager.loginInfo());
            mPlayEngine.addObserver(mServerObserver);
        }
        else
        {
            if (mPlayEngine != null && mServerObserver != null)
            {
                mPlayEngine.removeObserver(mServerObserver);
                ServerEngine.unloadInstance();
                mServerObserver = null;
                mPlayEngine = null;
            }
            // The same mMessageObserver object is removed before it is added again, so reloading
            // never registers it twice.
            if (mMsgEngine != null)
            {
                mMsgEngine.removeObserver(mMessageObserver);
            }
            mMsgEngine = MessageEngine.loadInstance(UserManager.loginInfo());
            mMsgEngine.addObserver(mMessageObserver);
        }
    }

    /**
     * 连接信息接收处理
     */
    protected void onReceiveEvent(ZEventCode event, String info)
    {
        // Events with no case here are ignored.
        switch (event)
        {
            case Z_RECV_PUSH_ALARM_BACK:
            case Z_RECV_PUSH_ALARM:
            {
                Intent intent = new Intent();
                PushAlarmInfo alarmInfo = PushAlarmInfo.createFromString(info);
                // For a call, a wake lock is taken before broadcasting so the device stays awake
                // until the call screen opens; the CALLING_STOPPED handling releases it.
                if (alarmInfo.isCalling())
                {
                    intent.setAction("com.evdavel.receive.RECEIVE_CALLING.ACTION");
                    CydedexApp.getInstance().acquireWakeLockIfNeed();
                }
                else
                {
                    intent.setAction("com.evdavel.receive.RECEIVE_ALERT.ACTION");
                }
                intent.putExtra("alarm_info", alarmInfo);
                // Restricting the broadcast to this package lets the not-exported receiver from
                // onCreate accept it.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
            break;

            // Both connection failures go to tryReloginWeb, which reloads the engine on success or
            // schedules a retry.
            case Z_CONN_ACC_SRV_FAILED:
            case Z_CONN_ACC_SRV_BROKEN:
                tryReloginWeb();
                break;

            case Z_RECV_FORCE_OFFLINE:// 被顶号下线
                // The receiver here does not listen for this action; it is only sent out for other
                // receivers.
                sendBroadcast(new Intent("com.evdavel.receiver.TOKENID_FORCE.OFFLINE"));
                break;

            // 消息中心收到服务端推过来的分享设备请求
            case Z_RECV_SHARE_OPERATE:
                Logger.d("Shared device ---");
                // The stored share value is cleared before listeners are told to refresh.
                UserProfile.writeString("key_push_share_operate", "");
                sendBroadcast(new Intent("com.evdavel.receiver.SHARE_OPERATE.ACTION"));
                break;
            case Z_RECV_FRIEND_ADD:
                // The flag is saved before the broadcast, so a screen opened later can still read
                // it.
                UserProfile.writeBool("has_new_friend", true);
                sendBroadcast(new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION"));
                break;
            case Z_CHAT_NEW_MSG:
                UserProfile.writeBool("has_unread_message", true);
                sendBroadcast(new Intent("com.evdavel.receiver.CHAT_NEW_MSG.ACTION"));
                break;
            // 刷新设备列表
            case Z_REFRESH_DEVLIST:
                sendBroadcast(new Intent("com.evdavel.receiver.REFRESH_DEVLIST.ACTION"));
                break;
        }
    }

    /**
     * 卸载服务器相关
     */
    private void unloadServerEngine()
    {
        // Used by onDestroy to tear down both engines. Unlike loadServerEngine, it unloads the
        // play engine whenever one is held, whether or not an observer is set.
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

    /**
     * 恢复登录信息
     */
    protected void restoreLoginInfo()
    {
        // Restoring runs asynchronously, and the engine is loaded only inside the completion
        // callback.
        UserManager.restoreLoginInfo(new UserManager.OnSerializeListener()
        {
            @Override
            public void onComplete()
            {
                if (UserManager.IsLoginSuccess())
                {
                    // After loading the engine, the device list is refreshed with a null listener,
                    // so no result is handled here.
                    loadServerEngine();
                    if (DeviceMgr.getCurrInstance() != null)
                        DeviceMgr.getCurrInstance().getDevices(null);
                }
                else
                {
                    // Without a successful login the service has nothing to keep connected, so it
                    // stops itself.
                    stopSelf();
                }
            }
        });
    }

    /** 是否在重连过程中 */
    private boolean mIsLogining = false;
    /** 重连时间间隔 */
    private static final int RELOGIN_TIME_INTERVAL = 12000;
    /** 用于重连的定时器 */
    final IntervalTimer mTimer = new IntervalTimer();
    /** 定时器回调 */
    final IntervalTimer.OnTimerListener mReloginObserver = new IntervalTimer.OnTimerListener()
    {
        // Fired by mTimer after RELOGIN_TIME_INTERVAL ms, and simply retries the relogin.
        public void onTimer(int timerId)
        {
            tryReloginWeb();
        }
    };

    /**
     * 重连
     */
    protected void tryReloginWeb()
    {
        if (mIsLogining) return;
        
        // The flag takes tryRelogin's return value, so when no attempt is started, the next call
        // may try again right away.
        mIsLogining = UserManager.tryRelogin(new UserManager.OnUserListener()
        {
            public void onResult(int result)
            {
                mIsLogining = false;
                // 在线
                if (NetUtil.IsSuccess(result))
                {
                    // On success the retry timer is cleared and the engine is reloaded with the
                    // renewed login.
                    mTimer.clearTimer();
                    loadServerEngine();
                }
                // 顶号下线
                else if (NetUtil.isForceOffline(result))
                {
                    mTimer.clearTimer();
                    sendBroadcast(new Intent("com.evdavel.receiver.TOKENID_FORCE.OFFLINE"));
                }
                else if (result == 100000003)
                {
                    mTimer.clearTimer();
                }
                // Token ID失效
                else if (NetUtil.isTokenInvalid(result))
                {
                    mTimer.clearTimer();
                }
                // 未知错误，过一段时间再重新连接
                else
                {
                    // Any other result schedules one more attempt 12000 ms later; each failure
                    // schedules the next.
                    mTimer.addTimer(mReloginObserver, RELOGIN_TIME_INTERVAL);
                }
            }
        });
    }
    
    protected void showNotification(PushAlarmInfo alarmInfo)
    {
        try{
            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
            String notifyTxt = alarmInfo.getNotifyDescribe(this);
            // The alarm is saved as a string even when there is no text and nothing is shown.
            UserProfile.writeString("key_alarm_info", alarmInfo.toString());

            if (TextUtils.isEmpty(notifyTxt)) return;

            // Because the id is also the PendingIntent request code, FLAG_CANCEL_CURRENT replaces
            // the previous pending intent of the same kind together with its alarm extra.
            int id = alarmInfo.isCalling() ? NOTIFY_ID_RING : NOTIFY_ID_COSTOM;
            Intent alertIntent = new Intent(this, InformationActivity.class);
            alertIntent.putExtra("alarm_info", alarmInfo);
            alertIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, alertIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
            notifyBuilder.setTicker(alarmInfo.getNotifyTitle(this));
            notifyBuilder.setSmallIcon(R.drawable.ic_statusbar);
            notifyBuilder.setContentTitle(alarmInfo.getNotifyTitle(this));
            notifyBuilder.setContentText(notifyTxt);
            notifyBuilder.setContentIntent(pendingIntent);
            Notification notification = notifyBuilder.build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 1000;
            mNotificationManager.notify(id, notification);
        }
        catch(Exception e)
        {
            // Any failure while building or posting is only printed, and no notification appears.
            e.printStackTrace();
        }
    }

    /**
     * 取消通知
     */
    public void clearNotification()
    {
        try{
            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Both ids are cancelled because startCalling calls this before opening the call
            // screen.
            mNotificationManager.cancel(NOTIFY_ID_RING);
            mNotificationManager.cancel(NOTIFY_ID_COSTOM);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startCalling(Context context, Intent callingIntent)
    {
        clearNotification();

        int state = UserProfile.readInt("callingcontroller_bell_call_state", 0);
        // A stored call state of 2 makes the incoming call be ignored.
        if (state == 2)
        {
            return;
        }
        
        final PushAlarmInfo alarmInfo = (PushAlarmInfo)callingIntent.getSerializableExtra("alarm_info");
        // Without a device manager or device table, the alarm opens the information screen instead
        // of the call screen.
        if (DeviceMgr.getCurrInstance() == null || DeviceMgr.getCurrInstance().getTable() == null)
        {
            // 设备列表不可用时，跳转到信息页面
            Intent videoRingIntent = new Intent(this, InformationActivity.class);
            
            videoRingIntent.putExtra("alarm_info", alarmInfo);
            videoRingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            videoRingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(videoRingIntent);
            return;
        }
        
        // 获取设备列表，遍历查找到Calling的Device，进入响铃页面
        DeviceMgr.getCurrInstance().getDevices(new DeviceMgr.OnGetDevicesListener()
        {
            @Override
            public void onResult(List<DeviceItem> devList)
            {
                DeviceItem callingDev = null;
                for (DeviceItem device : devList)
                {
                    // The first device whose physical_id equals the alarm's dev_id is taken; if
                    // none matches, nothing is shown.
                    if (alarmInfo.dev_id.equals(device.physical_id))
                    {
                        callingDev = device;
                        break;
                    }
                }

                if (callingDev == null) return;

                if (alarmInfo.isCalling())
                {
                    Intent playIntent = new Intent(context, DoorbellPlayActivity.class);
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playIntent.putExtra("device_item", callingDev);
                    // The call screen opens only for calling alarms, with call_state 1 and the
                    // matched device.
                    playIntent.putExtra("call_state", 1);
                    startActivity(playIntent);
                }
            }
        });
    }
    
    private void showBuzzerAlertDialog(Context context, final PushAlarmInfo alarmInfo)
    {
        if (alarmInfo == null)
        {
            return;
        }
        Intent intent = new Intent(context, BuzzerAlertDialogAcitivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The dialog receives the alarm info itself under the device_item key.
        intent.putExtra("device_item", alarmInfo);
        startActivity(intent);
    }
}
