/*
 * Turns incoming push alarms into alerts for the user. onPushAlarm sends each PushAlarmInfo to one
 * of four handlers: a doorbell call screen or call notification, a full-screen alarm activity, a
 * dismissal event, or an ordinary alarm notification. Ordinary alarms go through
 * showAlarmNotification. On Android O and newer it hands off to createChannelAndNotify or
 * createAlarmChannel, which call postAlarmNotification to register a "chat" channel named with a
 * counter and post on it. Below O it builds a legacy Notification itself, using the same
 * "notification_alert_action" bits for sound, vibration and light. The singleton shares its lazily
 * fetched NotificationManager, custom RemoteViews, channel counter and list of used channel ids
 * across calls.
 */
package app.notify;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.doorbell.CallingController;
import com.squareup.picasso.Picasso;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.util2.BitmapLoader;
import app.util2.CommonUtils;
import app.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per process, obtained through getInstance.
 */
public class AlarmNotifier {

    /**
     * Background timer that cancels a legacy (below O) notification 3 seconds after posting when
     * the screen is not locked; a newer alarm interrupts the previous timer before starting its
     * own.
     */
    private Thread alarmThread;
    /**
     * When true, the next channel-based post advances channelCounter so the notification lands on
     * a new "chat" channel. Both channel methods reset it to false after reading it. It is public
     * and static, so it can be set from outside the instance.
     */
    public static boolean needNewChannel = false;
    /**
     * Lazily created singleton; see getInstance.
     */
    private static AlarmNotifier instance;
    /**
     * Fetched on first use by showAlarmNotification or cancelAllNotifications.
     * postAlarmNotification and deleteStaleChannels call it without fetching it, so one of those
     * two entry points must run first.
     */
    private NotificationManager notificationManager;
    /**
     * Custom notification layout held as instance state. It is reassigned only on the motion-alarm
     * and type-37 paths, so its value persists between calls.
     */
    private RemoteViews remoteView=null;
    /**
     * Every channel id used by this instance, appended after each channel-based post; a repeated
     * id is stored again. deleteStaleChannels never removes a channel listed here.
     */
    private List channelIds=new ArrayList();
    /**
     * Suffix for the "chat" channel id. It starts at 0, so the first channel is "chat0", and grows
     * by one each time needNewChannel is seen set.
     */
    private int channelCounter=0;


    /**
     * Private so instances come only from getInstance.
     */
    private AlarmNotifier() {
    }


    /**
     * 统计某个Notification Channel下的通知数量
     * @param channelId 要统计的Notification Channel的id。
     * @return 返回该Notification Channel下的通知数量。
     */
    private int countNotificationsByChannel(String channelId) {
        if (notificationManager == null || TextUtils.isEmpty(channelId)) {
            return -1;
        }
        // getActiveNotifications lists only this app's notifications currently shown, so the count
        // covers what this app has posted on that channel.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        int count = 0;
        for (StatusBarNotification notification : notifications) {
            Notification notify = notification.getNotification();
            // Notifications with no channel id never match, because equals is called on the
            // non-empty channelId.
            if (notify != null && channelId.equals(notify.getChannelId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * 创建Notification对象并发送通知。
     *
     * @param notifyId              通知的id。
     * @param channelId         Notification Channel的id。
     * @param channelName        Notification Channel的名称。
     * @param importance           Notification Channel的重要性。
     * @param pushAlarmInfo         推送的报警信息。
     * @param pendingIntent      PendingIntent 对象。
     */
    private void postAlarmNotification(Context  context, int notifyId, String channelId, String channelName, int importance, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        // 先进行Notification Channel的数量统计
        deleteStaleChannels(channelIds);


        // Built fresh on each post. If a channel with this id already exists, the platform keeps
        // its earlier sound, vibration and light settings, so changed preferences apply only once
        // needNewChannel moves to a new id.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // The preference is a bit set: 1 keeps sound, 2 enables vibration, 4 enables the light.
        // The default -1 has all bits set, so with no saved value all three are on. Example: 5
        // (1+4) gives sound and a green light but no vibration.
        int action = UserPrefs.getUserInt("notification_alert_action", -1);
        if ((action & 2) != 0) {
            //震动
            notificationChannel.enableVibration(true);
            // Pattern: wait 0 ms, then vibrate for 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000});
        } else {
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
        }
        // With bit 1 set, the channel's default sound is left in place; only a clear bit removes
        // it.
        if ((action & 1) == 0) {
            //静音
            notificationChannel.setSound(null, null);
        }
        if ((action & 4) != 0) {
            //指示灯
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
        } else {
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.TRANSPARENT);
        }
        // Detection kind used for the wording and the icon. It stays empty for any alarm_type
        // other than 0.
        String ai = "";
        if (pushAlarmInfo.alarm_type == 0) {

            if(!TextUtils.isEmpty(pushAlarmInfo.moving_object)){
                ai = pushAlarmInfo.moving_object;
                // "Normal" is folded into "Motion" here. formatNotifyTitle and formatNotifyText
                // give "Motion" the 'other' label.
                if(ai.equals("Normal")){
                    ai = "Motion";
                }

            } else {
                ai = "Motion";
            }

            // Android 12 (S) and newer use a separate layout resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteView =  new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice_new);
            } else {
                remoteView =  new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice);
            }
            remoteView.setTextViewText(AppResources.id.tv_title, formatNotifyTitle(context,ai,pushAlarmInfo.getNotifyTitle()));
            remoteView.setTextViewText(AppResources.id.tv_content, formatNotifyText(context,ai,pushAlarmInfo.getNotifyDescribe()));

            // Night mode is read from the UI mode bits; in it, the title and content text are set
            // to white.
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) { // 当前处于暗黑模式中
                Logger.logDebugMessage(" dark mode: yes");
                remoteView.setTextColor(AppResources.id.tv_title, context.getResources().getColor(AppResources.color.white));
                remoteView.setTextColor(AppResources.id.tv_content, context.getResources().getColor(AppResources.color.white));

            }


            // Icon chosen by detection kind; "Motion" and any unknown kind fall back to the
            // generic alert icon.
            if (!TextUtils.isEmpty(ai)) {
                if (ai.equals("People")) {
                    remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_people_detected);
                } else if (ai.equals("Vehicle")) {
                    remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_car_detected);
                } else if (ai.equals("Animal")) {
                    remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_pets_detected);
                } else {
                    remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_alert_detected);
                }
            } else {
                remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_alert_detected);
            }


            Intent detailsIntent = new Intent(context,InformationActivity.class);
            // The live button gets a copy of the alarm, while the close broadcast below carries
            // the original object.
            PushAlarmInfo finalPushAlarmInfo = (PushAlarmInfo) pushAlarmInfo.copy();
            Logger.logDebugTagged("GOGO","pushAlarmInfo: "+finalPushAlarmInfo.toString());
            detailsIntent.putExtra("alarm_info", finalPushAlarmInfo);
            detailsIntent.putExtra("alarm_id", notifyId);
            detailsIntent.addCategory("android.intent.category.DEFAULT");
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent livePendingIntent = null;
            // The request code is the notification id, so each notification keeps its own
            // PendingIntent. S and newer require an explicit mutability flag, hence
            // FLAG_IMMUTABLE; older versions use FLAG_CANCEL_CURRENT, which replaces an earlier
            // intent with the same request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                livePendingIntent = PendingIntent.getActivity(context, notifyId, detailsIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                livePendingIntent = PendingIntent.getActivity(context, notifyId, detailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            remoteView.setOnClickPendingIntent(AppResources.id.bt_live, livePendingIntent);


            Logger.logDebugTagged("GOGO","pushAlarmInfo  id: "+notifyId);
            // Broadcast with the configured action, fired when the close icon is tapped; it
            // carries the alarm and the notification id.
            Intent closeIntent = new Intent(BrandConfig.notificationClickAction);
            closeIntent.putExtra("alarm_info", pushAlarmInfo);
            closeIntent.putExtra("alarm_id", notifyId);

            PendingIntent closePendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                closePendingIntent = PendingIntent.getBroadcast(context, notifyId, closeIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                closePendingIntent = PendingIntent.getBroadcast(context, notifyId, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            remoteView.setOnClickPendingIntent(AppResources.id.iv_close, closePendingIntent);

        }

        // The channel is registered before the builder targets channelId, since on O and newer a
        // notification is shown only on an existing channel.
        notificationManager.createNotificationChannel(notificationChannel);
        // Title and text use the detection wording only for motion alarms (type 0); other types
        // show the raw title and description. Tapping the body fires the caller's pendingIntent,
        // not the live-button intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(pushAlarmInfo.alarm_type==0?formatNotifyTitle(context,ai,pushAlarmInfo.getNotifyTitle()):pushAlarmInfo.getNotifyTitle())
                .setContentText(pushAlarmInfo.alarm_type==0?formatNotifyText(context,ai,pushAlarmInfo.getNotifyDescribe()):pushAlarmInfo.getNotifyDescribe())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(AppResources.drawable.ic_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.drawable.ic_logo))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The custom collapsed layout applies only to motion alarms.
        if(pushAlarmInfo.alarm_type== 0) {
            if (remoteView != null) {
                builder.setCustomContentView(remoteView);
            }
        }

        // Type 37 alarms with an image URL get a big-picture style from BitmapLoader.load before
        // the notification is built.
        if (pushAlarmInfo.alarm_type == 37 && !TextUtils.isEmpty(pushAlarmInfo.image_url)) {
            Logger.logDebugMessage(" notification with pic");
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(BitmapLoader.load(pushAlarmInfo.image_url)));
        }
        Notification notification = builder.build();
        // A later post with the same notifyId replaces this notification.
        notificationManager.notify(notifyId, notification);


        // Picasso's RemoteViews target must be called on the main thread, hence the post to the
        // main looper. Once the image at image_url loads into rm_iv, Picasso re-posts this
        // notification under notifyId so the picture appears.
        if (!TextUtils.isEmpty(pushAlarmInfo.image_url) && remoteView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Captures the current layout, since a later alarm may replace the remoteView field
            // before the runnable runs.
            final RemoteViews notifyView = remoteView;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(pushAlarmInfo.image_url).into(notifyView, AppResources.id.rm_iv, notifyId, notification);

                }
            });
        }

    }

    /*
     * 判断是否处于锁屏状态
     */
    private boolean isKeyguardLocked(Context context) {
        // True while the lock screen restricts input.
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager.inKeyguardRestrictedInputMode();
    }

    private void postDismissEvent() {
        // Sends EventMessage code 213 through NavigationHelper.openPlayer; onPushAlarm calls this
        // when is_urgent is 2.
        NavigationHelper.openPlayer(new EventMessage(213));
    }


    /**
     删除多余的Notification Channel
     @param channelIds 参与检测的Notification Channel的id列表。
     */
    private void deleteStaleChannels(List channelIds) {
        // 获取所有的Notification Channel列表，判断数量是否达到最大值
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        // Pruning starts only once the app has 5 or more channels. That count includes non-"chat"
        // channels such as "call_1", but only "chat" channels are removed.
        if (!CommonUtils.isListEmpty(channels) && channels.size() >= 5) {
            // 找出不在列表中且没有活动通知的chat通知通道
            for (NotificationChannel channel : channels) {
                if (!channelIds.isEmpty()) {
                    // A channel is only removed when it has no active notification.
                    // countNotificationsByChannel returns -1 for a missing manager or an empty id,
                    // and that never equals 0, so such channels are kept. With an empty id list
                    // nothing is deleted.
                    if (channel.getId() != null && channel.getId().startsWith("chat") && !channelIds.contains(channel.getId()) && countNotificationsByChannel(channel.getId()) == 0) {
                        // 删除这个通知通道及其下的所有通知
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
            }
        }
    }


    /**
     @param context 上下文
     @param id 通知的ID
     @param pushAlarmInfo 当前通知的信息对象
     @param pendingIntent 当用户点击通知时，跳转到指定Activity的PendingIntent
     */
    private void createChannelAndNotify(Context context, int id, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        // 只有在需要创建新的Notification Channel时才生成新的channelId
        String channelId;
        // Example: with channelCounter at 2 and needNewChannel true, the id becomes "chat3". Later
        // calls keep using "chat3" until the flag is set again.
        if (needNewChannel) {
            // 计数器加一
            channelCounter++;
        }
        Logger.logDebugMessage("ffffffa>" + channelCounter);
        // 重置需要创建新的Notification Channel标记
        needNewChannel = false;
        // 构造通知通道的id
        channelId = "chat" + channelCounter;

        // 发送通知
        postAlarmNotification(context, id, channelId, "General Updates", NotificationManager.IMPORTANCE_MAX, pushAlarmInfo, pendingIntent);

        // 将新的Notification Channel的id添加到channelIds中
        channelIds.add(channelId);


    }

    /**
     * Same channel choice and posting as createChannelAndNotify, but returns the chosen "chat" id
     * for the caller's own builder.
     */
    private String createAlarmChannel(Context context, int id, PushAlarmInfo pushAlarmInfo, PendingIntent pendingIntent) {
        // 只有在需要创建新的Notification Channel时才生成新的channelId
        String channelId;
        if (needNewChannel) {
            // 计数器加一
            channelCounter++;
        }
        Logger.logDebugMessage("ffffffa>" + channelCounter);
        // 重置需要创建新的Notification Channel标记
        needNewChannel = false;
        // 构造通知通道的id
        channelId = "chat" + channelCounter;

        // 发送通知
        postAlarmNotification(context, id, channelId, "General Updates", NotificationManager.IMPORTANCE_MAX, pushAlarmInfo, pendingIntent);

        // 将新的Notification Channel的id添加到channelIds中
        channelIds.add(channelId);

        // By now the notification has been posted on this id and the id recorded in channelIds.
        return channelId;
    }



    /**
     * Double-checked creation. The outer check skips locking once the instance exists; the inner
     * check stops a thread that waited on the lock from creating a second one.
     */
    public static AlarmNotifier getInstance() {
        if (instance == null) {
            synchronized (AlarmNotifier.class) {
                if (instance == null) {
                    instance = new AlarmNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the alarm details screen directly instead of posting a notification; a null alarm does
     * nothing. FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    private void launchAlarmActivity(Context context, PushAlarmInfo pushAlarmInfo) {
        if (pushAlarmInfo != null) {
            Intent intent = new Intent(context, InformationActivity.class);
            intent.putExtra("alarm_info", pushAlarmInfo);
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Posts an ordinary alarm notification by platform version: S and newer go through
     * createAlarmChannel, O up to S through createChannelAndNotify, and older versions build a
     * legacy Notification here. Any exception is caught and printed, so a failure shows nothing.
     */
    private void showAlarmNotification(Context context, PushAlarmInfo pushAlarmInfo) {
        try {

            // Fetched here because the channel methods called below use this field without
            // fetching it.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // The cast binds before the division: the millisecond clock is truncated to int, then
            // divided by 1000. The result is both the notification id and the PendingIntent
            // request code.
            int id = (int) System.currentTimeMillis() / 1000;
            String text = pushAlarmInfo.getNotifyDescribe();
            // Saved under "key_alarm_info" before any check, so the alarm is stored even when no
            // notification follows.
            UserPrefs.putUserString("key_alarm_info", pushAlarmInfo.toString());


            // An alarm with an empty description posts nothing.
            if (!TextUtils.isEmpty(text)) {
                // Used only in the cancel call made when a new legacy timer replaces a running
                // one.
                String tag = id + "_push";
                Intent all_intent = new Intent(context, InformationActivity.class);
                all_intent.putExtra("alarm_info", pushAlarmInfo);
                all_intent.addCategory("android.intent.category.LAUNCHER");
                all_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pIntent = null;
                // Tapping the body opens InformationActivity with the alarm. Request code id keeps
                // each notification's intent separate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pIntent = PendingIntent.getActivity(context, id, all_intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pIntent = PendingIntent.getActivity(context, id, all_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                // Unlike postAlarmNotification, this does not rewrite "Normal", so "Normal"
                // reaches formatNotifyTitle and formatNotifyText and gets its own label.
                String ai = "";
                if (pushAlarmInfo.alarm_type == 0) {
                    if (!TextUtils.isEmpty(pushAlarmInfo.moving_object)) {
                        ai = pushAlarmInfo.moving_object;
                    } else {
                        ai = "Motion";
                    }
                }

                Notification.Builder builder = null;

                // On S and newer, createAlarmChannel posts the notification itself and returns the
                // channel id this builder uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    NotificationChannelHelper.createNotificationChannel();
                    String channelId = createAlarmChannel(context, id, pushAlarmInfo, pIntent);

                    builder = NotificationHelper.createBuilder(context, channelId)
                            .setTicker(pushAlarmInfo.getNotifyTitle())
                            .setSmallIcon(AppResources.drawable.ic_statusbar)


                            .setContentTitle(pushAlarmInfo.alarm_type==0?formatNotifyTitle(context,ai,pushAlarmInfo.getNotifyTitle()):pushAlarmInfo.getNotifyTitle())
                            .setContentText(pushAlarmInfo.alarm_type==0?formatNotifyText(context,ai,pushAlarmInfo.getNotifyDescribe()):pushAlarmInfo.getNotifyDescribe())

                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
                } else {
                    // Pre-O builder with no channel; sound, vibration and light come from the
                    // defaults and flags set below.
                    builder = new Notification.Builder(context)
                            .setTicker(pushAlarmInfo.getNotifyTitle())
                            .setSmallIcon(AppResources.drawable.ic_statusbar)

                            .setContentTitle(pushAlarmInfo.alarm_type==0?formatNotifyTitle(context,ai,pushAlarmInfo.getNotifyTitle()):pushAlarmInfo.getNotifyTitle())
                            .setContentText(pushAlarmInfo.alarm_type==0?formatNotifyText(context,ai,pushAlarmInfo.getNotifyDescribe()):pushAlarmInfo.getNotifyDescribe())

                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
                }

                // Legacy path below O: the notification is built first and its fields are then set
                // directly before posting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification notification = builder.build();

                    // Within this branch, custom layouts are prepared only on API 24 and 25.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (pushAlarmInfo.alarm_type == 0) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                this.remoteView = new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice_new);
                            } else {
                                this.remoteView = new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice);
                            }
                            this.remoteView.setTextViewText(AppResources.id.tv_title, formatNotifyTitle(context,ai,pushAlarmInfo.getNotifyTitle()));
                            this.remoteView.setTextViewText(AppResources.id.tv_content, formatNotifyText(context,ai,pushAlarmInfo.getNotifyDescribe()));

                            if (!TextUtils.isEmpty(ai)) {
                                if (ai.equals("People")) {
                                    this.remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_people_detected);
                                } else if (ai.equals("Vehicle")) {
                                    this.remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_car_detected);
                                } else if (ai.equals("Animal")) {
                                    this.remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_pets_detected);
                                } else {
                                    this.remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_alert_detected);
                                }
                            } else {
                                this.remoteView.setImageViewResource(AppResources.id.iv_ai_type, AppResources.drawable.icon_alert_detected);
                            }
                            Intent detailsIntent = new Intent(context, InformationActivity.class);
                            PushAlarmInfo finalPushAlarmInfo = (PushAlarmInfo) pushAlarmInfo.copy();
                            // The copy given to the live button is relabelled as alarm_type 33;
                            // the original alarm keeps its type.
                            finalPushAlarmInfo.alarm_type = 33;
                            Logger.logDebugTagged("GOGO", "pushAlarmInfo: " + finalPushAlarmInfo.toString());
                            detailsIntent.putExtra("alarm_info", finalPushAlarmInfo);
                            detailsIntent.addCategory("android.intent.category.DEFAULT");
                            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent livePendingIntent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                livePendingIntent = PendingIntent.getActivity(context, id, detailsIntent, PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                livePendingIntent = PendingIntent.getActivity(context, id, detailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }

                            this.remoteView.setOnClickPendingIntent(AppResources.id.bt_live, livePendingIntent);


                            Intent closeIntent = new Intent(BrandConfig.notificationClickAction);
                            // Unlike postAlarmNotification, this close broadcast carries only the
                            // notification id.
                            closeIntent.putExtra("alarm_id", id);

                            PendingIntent closePendingIntent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                closePendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                closePendingIntent = PendingIntent.getBroadcast(context, id, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }

                            this.remoteView.setOnClickPendingIntent(AppResources.id.iv_close, closePendingIntent);

                            if (remoteView != null) {
                                builder.setCustomBigContentView(remoteView);
                            }
                        }

                        // Type 37 alarms with an image get a layout whose title is
                        // pushAlarmInfo.text.
                        if (pushAlarmInfo.alarm_type == 37 && !TextUtils.isEmpty(pushAlarmInfo.image_url)) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                this.remoteView = new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice_new);
                            } else {
                                this.remoteView = new RemoteViews(context.getPackageName(), AppResources.layout.layout_remote_notice);
                            }

                            this.remoteView.setTextViewText(AppResources.id.tv_title, pushAlarmInfo.text);
                            if (remoteView != null) {
                                builder.setCustomBigContentView(remoteView);
                            }
                        }

                    }


                    // Same bits as the channel path: 1 sound, 2 vibrate, 4 light, and the default
                    // -1 turns on all three. Example: 3 gives DEFAULT_SOUND | DEFAULT_VIBRATE with
                    // no light flag.
                    int action = UserPrefs.getUserInt("notification_alert_action", -1);
                    int flags = notification.flags;
                    flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.flags = flags;
                    // defaults is cleared first so only the chosen bits apply. Sound is assigned
                    // rather than OR-ed because it is the first bit applied.
                    notification.defaults = 0;
                    if ((action & 1) != 0) {
                        //声音
                        notification.defaults = Notification.DEFAULT_SOUND;
                    }
                    if ((action & 2) != 0) {
                        //震动
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if ((action & 4) != 0) {
                        //指示灯
                        notification.flags = flags | Notification.FLAG_SHOW_LIGHTS;
                    }

                    // Green LED, on 1000 ms and off 1000 ms; these fields take effect only with
                    // FLAG_SHOW_LIGHTS from bit 4.
                    notification.ledARGB = 0xff00ff00;
                    notification.ledOnMS = 1000;
                    notification.ledOffMS = 1000;
                    notificationManager.notify(id, notification);

                    Logger.logDebugTagged("andy", "--push--image_url---" + pushAlarmInfo.image_url);
                    final int notifyId = id;
                    // Same Picasso refresh as in postAlarmNotification: it runs on the main thread
                    // and re-posts under notifyId once the image loads into rm_iv.
                    if (!TextUtils.isEmpty(pushAlarmInfo.image_url) && remoteView != null) {

                        Handler handler = new Handler(Looper.getMainLooper());
                        final RemoteViews notifyView = remoteView;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.get().load(pushAlarmInfo.image_url).into(notifyView, AppResources.id.rm_iv, notifyId, notification);

                            }
                        });

                    }


                    // Auto-removal runs only when the screen is not locked; on the lock screen the
                    // notification stays.
                    if (!isKeyguardLocked(context)) {
                        builder.setFullScreenIntent(null, true);

                        // Before a new timer starts, a still-running one is interrupted, and
                        // cancel is called with this alarm's tag and id.
                        if (alarmThread != null && alarmThread.isAlive()) {
                            notificationManager.cancel(tag, id);
                            alarmThread.interrupt();
                        }

                        // 3秒后自动移除该通知
                        alarmThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Sleeps 3 s, then cancels by id; an interrupt during the
                                    // sleep ends the thread without cancelling.
                                    Thread.sleep(3000L);
                                    notificationManager.cancel(id);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        alarmThread.start();
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // O up to but not including S: createChannelAndNotify creates the channel and
                    // posts.
                    createChannelAndNotify(context, id, pushAlarmInfo, pIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an incoming doorbell call. Unless the call state is 1 or 2, it opens MainActivity in
     * the foreground, starts InformationActivity directly in the background below Q, or raises a
     * full-screen call notification on Q and newer.
     */
    private void showCallNotification(Context context, PushAlarmInfo pushAlarmInfo) {
        // Runs before the call-state check, so existing notifications are cleared even when the
        // call is then ignored.
        cancelAllNotifications(context);

        //未响应来电
        Logger.logDebugMessage("call state = " + CallingController.getInstance(context).getCallState());
        if (CallingController.getInstance(context).getCallState() != 2
                && CallingController.getInstance(context).getCallState() != 1) {
            if (CydedexApp.isAppInForeground()) {
                Logger.logDebugMessage("front");
                Intent callingIntent = new Intent(context, MainActivity.class);
                callingIntent.putExtra("alarm_info", pushAlarmInfo);
                callingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(callingIntent);
            } else {
                Logger.logDebugMessage("background");
                // Android 10 (Q) restricts starting activities from the background, so only older
                // versions launch the screen directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    final Intent all_intent = new Intent(context, InformationActivity.class);
                    all_intent.putExtra("alarm_info", pushAlarmInfo);
                    all_intent.addCategory("android.intent.category.LAUNCHER");
                    all_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(all_intent);



                } else {
                    Intent callingIntent = new Intent(context, InformationActivity.class);
                    callingIntent.putExtra("alarm_info", pushAlarmInfo);
                    callingIntent.addCategory("android.intent.category.LAUNCHER");
                    callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingCalling = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Request code 0 with FLAG_UPDATE_CURRENT: every call reuses one
                        // PendingIntent, and its extras are replaced with the latest alarm.
                        pendingCalling = PendingIntent.getActivity(context, 0, callingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendingCalling = PendingIntent.getActivity(context, 0, callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    // Fixed channel using the bundled calling sound with ringtone usage and
                    // CallingController's vibration pattern.
                    final String CHANNEL_ID = "call_1";
                    // This local manager shadows the field, so this path works even before
                    // notificationManager is set.
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Doorbell Call", NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(Uri.parse("android.resource://" + ToastUtils.getPackageName() + "/" + AppResources.raw.sound_calling),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    channel.enableVibration(true);
                    channel.setVibrationPattern(CallingController.VIBRATE_PATTERN);
                    notificationManager.createNotificationChannel(channel);
                    // An empty detection kind is passed, so for type 0 the wording uses the
                    // 'other' label. The full-screen intent lets the system open
                    // InformationActivity directly or show the call as a heads-up.
                    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(AppResources.drawable.ic_statusbar)
                            .setContentTitle(pushAlarmInfo.alarm_type == 0 ? formatNotifyTitle(context, "", pushAlarmInfo.getNotifyTitle()) : pushAlarmInfo.getNotifyTitle())
                            .setContentText(pushAlarmInfo.alarm_type == 0 ? formatNotifyText(context, "", pushAlarmInfo.getNotifyDescribe()) : pushAlarmInfo.getNotifyDescribe())
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("call")
                            .setVibrate(CallingController.VIBRATE_PATTERN)
                            .setSound(Uri.parse("android.resource://" + ToastUtils.getPackageName() + "/" + AppResources.raw.sound_calling))
                            .setAutoCancel(true)
                            .setFullScreenIntent(pendingCalling, true)
                            .build();
                    // Fixed id 1, so a new call replaces the previous call notification.
                    notificationManager.notify(1, notification);
                }
            }
        }
    }

    /**
     * Entry point for each push alarm. After the type-28 check, the branches are tested in order
     * and at most one runs.
     */
    public void onPushAlarm(Context context, PushAlarmInfo pushAlarmInfo) {
        Logger.logDebugMessage("PushAlarmInfo = " + pushAlarmInfo.toString());
        // Type 28 also sends EventMessage 21 with the alarm, and processing continues into the
        // branches below.
        if (pushAlarmInfo.alarm_type == 28)
            NavigationHelper.openPlayer(new EventMessage(21, pushAlarmInfo));
        if (pushAlarmInfo.isCalling()) {
            // Call alerts show only when "dose_show_notification" is true, which is the default.
            if (UserPrefs.getUserBoolean("dose_show_notification", true)) {
                showCallNotification(context, pushAlarmInfo);
            }

        } else if (pushAlarmInfo.isUrgent() && pushAlarmInfo.alarm_type != 24
                && pushAlarmInfo.alarm_type != 25) {
            //紧急报警
            UserPrefs.putUserLong("key_urgent_time", pushAlarmInfo.create_time);
            // Opens the alarm screen directly with no notification; create_time was saved under
            // "key_urgent_time" just before.
            launchAlarmActivity(context, pushAlarmInfo);
        } else if (pushAlarmInfo.is_urgent == 2) {
            //取消紧急
            postDismissEvent();
        } else if (CallingController.getInstance(context).getCallState() == 1
                || CallingController.getInstance(context).getCallState() == 2) {
            //已经正在来电中
        } else {
            //普通信息报警
            if ((pushAlarmInfo.alarm_type != 24
                    && pushAlarmInfo.alarm_type != 25) && UserPrefs.getUserBoolean("dose_show_notification", true)) {
                // Reached only when no call is in state 1 or 2. Types 24 and 25, or a disabled
                // preference, post nothing.
                showAlarmNotification(context, pushAlarmInfo);

            }
        }
    }

    /**
     * Builds the body text from a detection kind and the description. Kinds match exactly and
     * case-sensitively: People, Vehicle, Animal, Normal and Package have their own labels.
     * Anything else, including "Motion" and the empty string, uses the 'other' label.
     */
    public String formatNotifyText(Context context, String ai, String description) {
        String text, label;

        Resources resources = context.getResources();
        label = resources.getString(AppResources.string.txt_notification_type_other);
        if(ai.contentEquals("People")){
            label =  resources.getString(AppResources.string.txt_notification_type_people);
        }else if(ai.contentEquals("Vehicle")){
            label =  resources.getString(AppResources.string.txt_notification_type_vehicle);
        }else if(ai.contentEquals("Animal")){
            label =  resources.getString(AppResources.string.txt_notification_type_animal);
        }else if(ai.contentEquals("Normal")){
            label =  resources.getString(AppResources.string.txt_notification_type_normal);
        }else if(ai.contentEquals("Package")){
            label =  resources.getString(AppResources.string.txt_notification_type_package);
        }

        // English, Spanish, Portuguese, Dutch and German put the label before the description, and
        // Chinese puts it after. Example: "Vehicle" in English gives the vehicle label, a space,
        // then the description.
        if(CommonUtils.isEnglishLocale()){
            text = label +" "+description;
        }else if(CommonUtils.isSpanishLocale()){
            text = label +" "+description;
        }else if(CommonUtils.isPortugueseLocale()){
            text = label +" "+description;
        }else if(CommonUtils.isDutchLocale()){
            text = label +" "+description;
        }else if(CommonUtils.isGermanLocale()){
            text = label +" "+description;
        }else if(CommonUtils.isChineseLocale()){
            text = description+" "+label;
        }else{
            // Other locales show only the label and " detected"; the description is left out.
            text = label  +" detected";
        }

        return text;

    }


    /**
     * Builds the title from the same label lookup as formatNotifyText, then adds wording that
     * depends on the locale.
     */
    public String formatNotifyTitle(Context context, String ai, String notifyTitle) {
        String title, label;

        Resources resources = context.getResources();
        label = resources.getString(AppResources.string.txt_notification_type_other);
        if(ai.contentEquals("People")){
            label =  resources.getString(AppResources.string.txt_notification_type_people);
        }else if(ai.contentEquals("Vehicle")){
            label =  resources.getString(AppResources.string.txt_notification_type_vehicle);
        }else if(ai.contentEquals("Animal")){
            label =  resources.getString(AppResources.string.txt_notification_type_animal);
        }else if(ai.contentEquals("Normal")){
            label =  resources.getString(AppResources.string.txt_notification_type_normal);
        }else if(ai.contentEquals("Package")){
            label =  resources.getString(AppResources.string.txt_notification_type_package);
        }

        // Example: "People" in a Dutch locale gives the people label followed by " gedetecteerd".
        if(CommonUtils.isEnglishLocale()){
            title = label +" detected";
        }else if(CommonUtils.isSpanishLocale()){
            title = label +" detectadas";
        }else if(CommonUtils.isPortugueseLocale()){
            title = label +" detectadas";
        }else if(CommonUtils.isDutchLocale()){
            title = label +" gedetecteerd";
        }else if(CommonUtils.isGermanLocale()){
            // Within the German branch, a language string containing "it" selects " rilevate";
            // otherwise " entdeckt" is used.
            title = label +(CommonUtils.getLanguage().toLowerCase().contains("it") ? " rilevate" : " entdeckt");
        }else if(CommonUtils.isChineseLocale()){
            // Chinese puts a fixed prefix before the label instead of a suffix.
            title = "\u4fa6\u6d4b\u5230"+label;
        }else{
            // Any other locale falls back to the English suffix.
            title = label +" detected";
        }

        return title;

    }


    /**
     * Removes every notification this app has posted, fetching the manager first if needed;
     * failures are printed and ignored.
     */
    public void cancelAllNotifications(Context context) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.cancelAll();//消除旧通知
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
