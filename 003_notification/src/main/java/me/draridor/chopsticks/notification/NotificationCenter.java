/*
 * Delivers a text message to the user through up to three channels and throttles repeat beacon
 * pushes per message key. Callers build one instance through Builder, which requires a redirect
 * Activity class, then call pushCloudMessage or pushBeaconMessage. Both funnel into pushMessage,
 * which picks a dialog broadcast or a full-screen popup from the screen and foreground state, then
 * always posts a status bar notification. The map of last push times lives only in this instance,
 * so throttling covers only beacon pushes made through the same object.
 */
package me.draridor.chopsticks.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;

import me.draridor.chopsticks.R;
import me.draridor.chopsticks.U;
import me.draridor.chopsticks.model.NotificationMessage;

/*
 * 通知中心，负责管理推送消息
 * 推送类型分为：
 * （1）后台通知栏推送
 * （2）前台对话框弹出推送
 * （3）全屏弹出推送（基于popup activity实现）
 */
public class NotificationCenter {

    /**
     * Extra key that carries the message text in every Intent this class sends; PUSH_REDIRECT
     * carries the redirect class name to the popup, and ACTION_PUSH_DIALOG is the local broadcast
     * action PushDialogPopper listens for.
     */
    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
    public static final String PUSH_REDIRECT = "PUSH_REDIRECT";
    public static final String ACTION_PUSH_DIALOG = "ACTION_PUSH_DIALOG";
    /**
     * Beacon distance codes accepted by pushBeaconMessage; each picks one of the three texts
     * stored in the message.
     */
    public static final int IMMEDIATE = 1;
    public static final int NEAR = 2;
    public static final int FAR = 3;

    private Context context;
    /**
     * Suppression window after a beacon push; with the builder default of zero, a repeat is never
     * blocked while the clock moves forward.
     */
    private long timePostponed;
    private int iconPushPreLollipop;
    private int iconPushPostLollipop;
    /**
     * Last push time per message key, in the units returned by U.TIME.getSecondsSinceEpochDay;
     * only recordPushTime fills it.
     */
    private HashMap<String, Long> timestampsPushed;
    private Class classRedirect;

    private NotificationCenter(Builder builder) {
        this.context = builder.getContext();
        this.timePostponed = builder.getPostponedTime();
        this.iconPushPreLollipop = builder.getPreLollipopPushIcon();
        this.iconPushPostLollipop = builder.getPostLollipopPushIcon();
        this.timestampsPushed = builder.getPushedTimestamps();
        this.classRedirect = builder.getRedirectClass();
    }

    /*
     * 初始化Notification center的builder，方便业务初始化不同参数
     */
    public static class Builder {

        private Context context;
        private long timePostpone;  // 推送延期时间，单位秒
        private HashMap<String, Long> timestampsPushed;  // 开始推送的时间点
        private int iconPushPreLollipop;  // 推送时显示的图标，5.0前版本
        private int iconPushPostLollipop;  // 推送时显示的图标，5.0版本后
        private Class classRedirect;  // 点击通知后需要跳转的class

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPostponedTime(long time) {
            this.timePostpone = time;
            return this;
        }

        public Builder setPushIconPreLollipop(int icon) {
            this.iconPushPreLollipop = icon;
            return this;
        }

        public Builder setPushIcon(int icon) {
            this.iconPushPostLollipop = icon;
            return this;
        }

        public Builder setRedirectActivity(Class classRedirect) {
            this.classRedirect = classRedirect;
            return this;
        }

        /**
         * A new empty timestamp map is made on each build, so every center starts with no push
         * history; a missing redirect class fails here rather than at the first notification.
         */
        public NotificationCenter build() {
            timestampsPushed = new HashMap<String, Long>();
            if(classRedirect == null) {
                throw new NullPointerException("Notification routing class must not be null");
            }
            return new NotificationCenter(this);
        }

        public Context getContext() {
            return this.context;
        }

        public long getPostponedTime() {
            return this.timePostpone;
        }

        public HashMap<String, Long> getPushedTimestamps() {
            return this.timestampsPushed;
        }

        public int getPreLollipopPushIcon() {
            return this.iconPushPreLollipop;
        }

        public int getPostLollipopPushIcon() {
            return this.iconPushPostLollipop;
        }

        public Class getRedirectClass() {
            return this.classRedirect;
        }
    }

    private int getNotificationIcon() {
        // API 21 and later get the icon set with setPushIcon, older releases the one from
        // setPushIconPreLollipop; either stays 0 if its setter was never called.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? iconPushPostLollipop : iconPushPreLollipop;
    }

    private boolean isPushNeeded(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());
        // Example: a key pushed at 1000 with timePostponed 60 is blocked while now is below 1060
        // and allowed again from 1060 on; a key never recorded is always allowed.
        if(timestampsPushed.get(key) != null && (timestampsPushed.get(key) + timePostponed) > U.TIME.getSecondsSinceEpochDay()) {
            return false;
        }
        return true;
    }

    private boolean isDeviceScreenOn() {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    private void recordPushTime(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());
        timestampsPushed.put(key, U.TIME.getSecondsSinceEpochDay());
    }

    /*
     * 云推送消息处理
     */
    public void pushCloudMessage(String message) {
        // Cloud messages skip the throttle and are never recorded, so identical cloud pushes each
        // reach the user.
        pushMessage(message);
    }

    /*
     * Beacon推送消息处理
     */
    public void pushBeaconMessage(int type, NotificationMessage data) {
        // Checked before the text is chosen, so a suppressed message does no work and does not
        // refresh its timestamp.
        if (!isPushNeeded(data)) {
            return;
        }

        // Any type other than the three constants leaves message null, and it is still pushed and
        // recorded.
        String message = null;
        switch (type) {
            case IMMEDIATE:
                message = data.getMessageImmediate();
                Log.e("debug", "IMMEDIATE");
                break;
            case NEAR:
                message = data.getMessageNear();
                Log.e("debug", "NEAR");
                break;
            case FAR:
                message = data.getMessageFar();
                Log.e("debug", "FAR");
                break;
            default:
                break;
        }
        pushMessage(message);
        // Recording after delivery makes the suppression window start from this push.
        recordPushTime(data);
    }

    /*
     * 解析推送消息信息
     */
    private void pushMessage(String message) {
        Log.e("debug", "pushMessage");

        // Screen on with the app in front sends the dialog broadcast; screen on with the app in
        // the background adds nothing extra; screen off opens the full-screen popup; every case
        // then posts the status bar notification.
        boolean isScreenOn = isDeviceScreenOn();
        if (isScreenOn) {
            if (PushableApplication.isAppInForeground) {
                sendForegroundNotification(message);
            }
        } else {
            sendPopupNotification(message);
        }
        sendStatusbarNotification(message, classRedirect);
    }

    /*
     * 通知栏推送
     */
    private void sendStatusbarNotification(String message, Class redirectClass) {
        Log.e("debug", "sendStatusbarNotification");

        // 如果app在后台时，点击通知需要打开app，且跳转到指定页面
        Intent notification = new Intent(context, redirectClass);
        notification.putExtra(PUSH_MESSAGE, message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // overwriting its extras with the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notification,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 发送通知到通知栏
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);

        // The title is always the app name, and auto-cancel removes the notification once it is
        // tapped.
        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(android.app.Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{1000, 1000});
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_PUBLIC shows the full text on the lock screen; the setting only exists
            // from API 21.
            builder.setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        manager.notify(0, builder.build());
    }

    /*
     * 对话框弹出推送
     */
    private void sendForegroundNotification(String message) {
        Log.e("debug", "sendForegroundNotification");

        Intent createDialog = new Intent();
        // A local broadcast stays inside this app's process and has an effect only while
        // PushDialogPopper has its receiver registered.
        createDialog.setAction(ACTION_PUSH_DIALOG);
        createDialog.putExtra(PUSH_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(createDialog);
    }

    /*
     * 全屏弹出推送
     */
    private void sendPopupNotification(String message) {
        Intent popup = new Intent(context, PopupNotificationActivity.class);
        popup.putExtra(PUSH_MESSAGE, message);
        popup.putExtra(PUSH_REDIRECT, classRedirect.getName());
        // NEW_TASK is needed to start an Activity from a non-Activity context;
        // EXCLUDE_FROM_RECENTS keeps the popup out of the recent apps list.
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(popup);
    }
}
