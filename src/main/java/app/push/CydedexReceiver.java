/*
 * Keeps the account's server connection alive in response to connectivity and token-invalid
 * broadcasts, and turns server events into alarm notifications, preference flags, broadcasts and
 * navigation. A broadcast either connects at once or schedules a login on the handler. A
 * successful login calls connectServer, which registers an observer whose events go to
 * handleServerEvent. That method loops back into connectServer, scheduleLogin or scheduleReconnect
 * depending on the event, using retryCount and reconnectDelay as shared backoff state. A
 * password-change common message tears the session down through resetAccountData, which hands off
 * to TokenCompleteListener and then to navigateToStart.
 */
package app.push;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessaging;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.FileDownloader;
import app.http.HttpRequestManager;
import app.http.RequestManager;
import app.http.UrlConfig;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.notify.AlarmNotifier;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;
import app.util2.DateFormatUtil;

public class CydedexReceiver extends BroadcastReceiver {
    private final String LOG_TAG = "MeshareReceiver2";
    /**
     * Set by TokenCompleteListener when the unbind request has started, so navigation waits for
     * that request's callback; resetAccountData clears it again.
     */
    boolean tokenUploaded = false;
    /**
     * Counts consecutive Z_CONN_ACC_SRV_BROKEN events answered with a direct reconnect; the
     * token-invalid, failed, OK and disconnect-OK events set it back to zero.
     */
    private int retryCount = 0;
    /**
     * Reconnect wait in seconds, multiplied by 1000 when scheduled; updateBackoff moves it through
     * 1, 4, 16, 64 and back to 1.
     */
    private int reconnectDelay = 1;
    private final int minReconnectDelay = 1;
    private final int maxRetries = 2;
    /**
     * Wait in milliseconds before retrying a login whose result code matches none of the stopping
     * cases in startLogin.
     */
    private final int loginTimeoutMillis = 12000;
    /**
     * Engine built by the last connectServer call, kept so the next call can clear that engine's
     * observers first.
     */
    private ServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;
    /**
     * Handler() binds to the looper of the constructing thread. Message 2 is a 30 s watchdog that
     * clears mIsLogining if the login callback never comes. Message 1 is posted by
     * scheduleReconnect, where it does nothing when handled, and by scheduleLogin, where it carries
     * the login as its callback; login results remove it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    break;

                case 2:
                    mIsLogining = false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Guards against overlapping logins: set from autoLoginCurrent's return value and cleared by
     * the login callback or by the watchdog message.
     */
    private boolean mIsLogining = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logDebugMessage("action = " + action);
        // With network, a valid token lets the receiver connect directly, otherwise a login runs
        // after 200 ms; losing the network disconnects the current engine if one exists.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (CommonUtils.isNetworkAvailable(context)) {
                if (LoginManager.hasValidToken()) {
                    connectServer(context);
                } else {
                    scheduleLogin(context, 200);
                }
            } else {
                ServerEngine engine = ServerEngine.getInstance();
                if (engine != null) {
                    engine.disconnect();
                }
            }
        } else if (action.equals(BrandConfig.tokenInvalidAction)) {
            // A token-invalid broadcast schedules a login after 1 ms, skipping the randomized
            // delay.
            scheduleLogin(context, 1);
        }
    }

    /**
     * Example: with reset false the delay goes 1, 4, 16, 64; the next step gives 256, which
     * exceeds 4^3 = 64 and wraps back to the minimum of 1.
     */
    private void updateBackoff(boolean reset) {
        if (reset) {
            reconnectDelay = minReconnectDelay;
        } else {
            reconnectDelay *= 4;
            int maxBackoff = (int) Math.pow(4, 3);
            if (reconnectDelay > maxBackoff) {
                reconnectDelay = minReconnectDelay;
            }
        }
    }

    /**
     * Delay is in milliseconds; the message shares what = 1 with pending logins, so a login
     * result's removeMessages(1) cancels both kinds.
     */
    protected void scheduleReconnect(int delay) {
        handler.sendEmptyMessageDelayed(1, delay);
    }

    protected void scheduleLogin(Context context, long delay) {
        // A negative delay asks for a randomized value: 10–2999 ms in the foreground, 60000–79999
        // ms in the background with FCM, 1000–14999 ms in the background without it, and 10 ms
        // when random waiting is off. The login starts once the delay has passed.
        if (delay < 0) {
            if (DecodePrefs.getDecodeBoolean("key_wait_random_second", true)) {
                if (CydedexApp.isAppInForeground()) {
                    delay = 10 + (int) (Math.random() * 2990);
                } else {
                    if (DecodePrefs.getDecodeBoolean("key_wait_random_second", true) && !CydedexApp.isAppInForeground() && CydedexApp.getInstance().isFcmSupported()) {
                        delay = 60000 + (int) (Math.random() * 20 * 1000);
                    } else {
                        delay = 1000 + (int) (Math.random() * 14 * 1000);
                    }
                }
            } else {
                delay = 10;
            }
        }
        Logger.logDebugMessage("random = " + delay);
        // Because the Message carries a Runnable, Handler.dispatchMessage runs startLogin on the
        // handler's thread instead of calling handleMessage; what = 1 only tags it for
        // removeMessages.
        Message login = Message.obtain(handler, () -> startLogin(context));
        login.what = 1;
        handler.sendMessageDelayed(login, delay);
    }

    private void startLogin(Context context) {
        Logger.logDebugMessage("mIsLogining = " + mIsLogining);
        // checkIntervalAllowed is evaluated first, so each attempt is recorded by DateFormatUtil's
        // limiter even when a login is running or the network is down; if any of the three checks
        // fails the attempt is dropped and not rescheduled.
        if (DateFormatUtil.checkIntervalAllowed() && !mIsLogining && CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
            // Posted before the login starts, so a callback that never arrives still releases
            // mIsLogining after 30 s.
            handler.sendEmptyMessageDelayed(2, 30000);
            mIsLogining = LoginManager.autoLoginCurrent(new LoginManager.LoginCallback() {
                @Override
                public void onLoginResult(int resultCode, JSONObject data) {
                    handler.removeMessages(2);
                    mIsLogining = false;
                    // Success and the stopping codes cancel every pending what = 1 message; any
                    // other code except 1002 retries after loginTimeoutMillis, 12 s.
                    if (ErrorCodes.isSuccess(resultCode)) {
                        handler.removeMessages(1);
                        connectServer(context);
                    } else if (ErrorCodes.isCode1003(resultCode)) {
                        handler.removeMessages(1);
                        context.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                    } else if (resultCode == 100000003) {
                        handler.removeMessages(1);
                    } else {
                        if (ErrorCodes.isCode1002(resultCode)) {
                            handler.removeMessages(1);
                        } else {
                            scheduleLogin(context, loginTimeoutMillis);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the previous engine to clear its observers before a new engine is built from the
     * current login info, so events reach handleServerEvent through the newest observer.
     */
    protected void connectServer(Context context) {
        if (serverEngine != null) {
            serverEngine.clearObservers();
        }
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String arg) {
                handleServerEvent(context, code, arg);
            }
        };
        serverEngine = ServerEngine.initialize(LoginManager.getLoginInfo());
        serverEngine.addObserver(serverObserver);
    }


    /**
     * Stops network work, disconnects both engines and resets tokenUploaded; only when FCM is
     * supported does it go on to fetch the token, whose listener unbinds the device and then calls
     * navigateToStart.
     */
    private void resetAccountData(Context context) {
        UserPrefs.putUserBoolean("key_frist_refresh_data", true);
        HttpRequestManager.shutdown();
        FileDownloader.stopAll();
        RequestManager.cancelAll();
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();
        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
        }
        tokenUploaded = false;
        if (CydedexApp.getInstance().isFcmSupported()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(this, context));
        }
    }

    private void handleServerEvent(Context context, ZEventCode code, String arg) {
        Logger.logDebugMessage("code = " + code + " -- content = " + arg);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                // Alarms are shown only while a token exists and the ignore flag is unset.
                if (LoginManager.getToken() != null && !UserPrefs.getUserBoolean("key_is_ignore_evdavel_push_msg", false)) {
                    AlarmNotifier.getInstance().onPushAlarm(context, PushAlarmInfo.createFromString(arg));
                }
                break;
            case Z_RECV_FORCE_OFFLINE:
                context.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                // A hostCount of -1 falls back to 4. The post-increment compares the old value:
                // with 4, breaks one to four reconnect at once, and the fifth, or any break
                // without a valid token, schedules a login with a randomized delay.
                int count = UrlConfig.hostCount(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION);
                if (count == -1) {
                    count = 4;
                }
                if ((retryCount++ >= count || !LoginManager.hasValidToken())) {
                    scheduleLogin(context, -1);
                    break;
                } else {
                    connectServer(context);
                    break;
                }
            case Z_CONN_ACC_TOKEN_INVALID:
                retryCount = 0;
                scheduleLogin(context, 1);
                break;
            case Z_MODE_CHANGE:
                handleSceneMode(arg);
                break;
            case Z_CONN_ACC_SRV_FAILED:
                // The reconnect message is posted with the current delay before updateBackoff
                // raises it, so successive failures wait 1, 4, 16 and 64 s, then 1 s again.
                retryCount = 0;
                scheduleReconnect(reconnectDelay * 1000);
                updateBackoff(false);
                break;
            case Z_CONN_ACC_SRV_OK:
                retryCount = 0;
                // A good connection resets both the retry count and the backoff to 1 s.
                updateBackoff(true);
                break;
            case Z_DISCONN_ACC_SRV_OK:
                retryCount = 0;
                break;
            case Z_RECV_SHARE_OPERATE:
                // Server notices go to the UI as EventMessage codes through
                // NavigationHelper.openPlayer; friend and chat events first set a user flag and
                // send a broadcast.
                NavigationHelper.openPlayer(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                UserPrefs.putUserBoolean("has_new_friend", true);
                context.sendBroadcast(new Intent(BrandConfig.friendsListChangedAction));
                NavigationHelper.openPlayer(new EventMessage(309, true));
                break;
            case Z_CHAT_NEW_MSG:
                UserPrefs.putUserBoolean("has_unread_message", true);
                context.sendBroadcast(new Intent(BrandConfig.chatNewMsgAction));
                NavigationHelper.openPlayer(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                NavigationHelper.openPlayer(new EventMessage(308));
                break;
            case Z_RECV_COMMON_MSG:
                handleCommonMessage(arg, context);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels shown alarm notifications, then starts StartActivity from the logout callback
     * whatever resultCode it receives.
     */
    final void navigateToStart(Context context) {
        AlarmNotifier.getInstance().cancelAllNotifications(context);

        LoginManager.logoutRemote(new LoginManager.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // NEW_TASK because the receiver's context need not be an activity.
                context.startActivity(new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * Expects JSON such as {"mode": 2}; without a mode key nothing is stored, and malformed JSON
     * or a non-integer mode is only printed.
     */
    private void handleSceneMode(String mode) {
        try {
            JSONObject json = new JSONObject(mode);
            if (json.has("mode")) {
                UserPrefs.putUserInt("key_current_scene_mode", json.getInt("mode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects msg_type as an int and content as a string that itself holds JSON; if either fails
     * to parse the message is dropped, even for types 2 and 4 that ignore the content.
     */
    private void handleCommonMessage(String contentJsonStr, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(contentJsonStr);
            int msgType = jsonObject.getInt("msg_type");
            JSONObject jsonContent = new JSONObject(jsonObject.getString("content"));
            switch (msgType) {
                case 2:
                    Logger.logDebugMessage("-----COM_MSG_USER_UPDATE_PADDWD-----");
                    // key_app_reset_pwd suppresses the reset for one message only, because it is
                    // cleared afterwards whether or not the reset ran.
                    if (!UserPrefs.getUserBoolean("key_app_reset_pwd", false)) {
                        Logger.logDebugMessage("-----COM_MSG_USER_UPDATE_PADDWD-----1");
                        resetAccountData(context);
                    }
                    UserPrefs.putUserBoolean("key_app_reset_pwd", false);
                    break;
                case 3:
                    // Types 3, 5 and 6 pass the parsed content along; unknown types are ignored.
                    NavigationHelper.openPlayer(new EventMessage(314, jsonContent));
                    break;
                case 4:
                    NavigationHelper.openPlayer(new EventMessage(315));
                    break;
                case 5:
                    NavigationHelper.openPlayer(new EventMessage(330, jsonContent));
                    break;
                case 6:
                    NavigationHelper.openPlayer(new EventMessage(326, jsonContent));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
