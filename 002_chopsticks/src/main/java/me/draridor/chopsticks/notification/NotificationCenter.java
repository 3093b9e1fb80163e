/*
 * Decides how to deliver a push message and then delivers it. Cloud messages go straight to
 * pushMessage. Beacon messages first pass a per-key throttle and pick their text by proximity
 * type, and their push time is recorded only after a push. pushMessage chooses by screen and app
 * state: a local broadcast when the screen is on and the app is in front, a status-bar
 * notification when the screen is on but the app is not in front, and a popup activity plus a
 * status-bar notification when the screen is off. Instances come only from Builder, which requires
 * a redirect activity class.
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
import android.text.TextUtils;

import java.util.HashMap;

import me.draridor.chopsticks.R;
import me.draridor.chopsticks.U;
import me.draridor.chopsticks.model.NotificationMessage;

public class NotificationCenter {

    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
    public static final String PUSH_REDIRECT = "PUSH_REDIRECT";
    public static final String ACTION_PUSH_DIALOG = "ACTION_PUSH_DIALOG";

    /**
     * Proximity types accepted by pushBeaconMessage; any other value leaves the message null, so
     * nothing is pushed.
     */
    public static final int IMMEDIATE = 1;
    public static final int NEAR      = 2;
    public static final int FAR       = 3;


    private long timePostponed;
    private Context context;
    private int iconPushPreLollipop;
    private int iconPushPostLollipop;
    private Class classRedirect;
    /**
     * Last push time per message key, held only in memory by this instance; each key is
     * String.valueOf(getUniqueKey()).
     */
    private HashMap<String, Long> timestampsPushed;


    public static class Builder {
        private Context context;
        private HashMap<String, Long> timestampsPushed;
        private long timePostpone;
        private int iconPushPreLollipop;
        private int iconPushPostLollipop;
        private Class classRedirect;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setPostponedTime(long timePostpone) {
            this.timePostpone = timePostpone;
            return this;
        }


        public Builder setPushIconPreLollipop(int iconPushPreLollipop) {
            this.iconPushPreLollipop = iconPushPreLollipop;
            return this;
        }


        public Builder setPushIcon(int iconPushPostLollipop) {
            this.iconPushPostLollipop = iconPushPostLollipop;
            return this;
        }


        public Builder setRedirectActivity(Class clazz) {
            this.classRedirect = clazz;
            return this;
        }


        public NotificationCenter build() {
            // The map is created at build time, so every built center starts with an empty push
            // history.
            timestampsPushed = new HashMap<String, Long>();
            // A redirect class is required because both the status-bar intent and the popup's
            // extra are built from it.
            if (classRedirect == null) {
                throw new NullPointerException("Notification routing class must not be null");
            }
            return new NotificationCenter(this);
        }


        public Context getContext() {
            return context;
        }


        public long getPostponedTime() {
            return timePostpone;
        }


        public HashMap<String, Long> getPushedTimestamps() {
            return timestampsPushed;
        }


        public int getPreLollipopPushIcon() {
            return iconPushPreLollipop;
        }


        public int getPostLollipopPushIcon() {
            return iconPushPostLollipop;
        }


        public Class getRedirectClass() {
            return classRedirect;
        }
    }


    private NotificationCenter(Builder builder) {
        context = builder.getContext();
        timePostponed = builder.getPostponedTime();
        iconPushPreLollipop= builder.getPreLollipopPushIcon();
        iconPushPostLollipop= builder.getPostLollipopPushIcon();
        timestampsPushed = builder.getPushedTimestamps();
        classRedirect = builder.getRedirectClass();
    }


    private int getNotificationIcon() {
        // Lollipop and later get the post-Lollipop icon and older releases get the pre-Lollipop
        // one; an icon never set stays 0.
        boolean useWhiteIcon =(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? iconPushPostLollipop : iconPushPreLollipop;
    }


    /**
     * A key never pushed passes. Otherwise it passes once its recorded time plus timePostponed
     * reaches the current U.TIME value: recorded at 100 with timePostponed 60, it is blocked at
     * 159 and passes from 160 on. With timePostponed left at its default of 0, every repeat
     * passes.
     */
    private boolean isPushNeeded(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());

        if (timestampsPushed.get(key) == null) {
            return true;
        }

        if (timestampsPushed.get(key) + timePostponed <= U.TIME.getSecondsSinceEpochDay()) {
            return true;
        }

        return false;
    }


    private boolean isDeviceScreenOn() {
        PowerManager powerManager = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }


    private void recordPushTime(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());
        timestampsPushed.put(key, U.TIME.getSecondsSinceEpochDay());
    }


    /*
     * Notify immediately after getting the message from cloud service.
     */
    public void pushCloudMessage(String message) {
        pushMessage(message);
    }


    /*
     * Notify immediately after entering the beacon's range
     */
    public void pushBeaconMessage(int type, NotificationMessage data) {
        // check if the message is pushed within a certain duration.
        if (!isPushNeeded(data)) {
            return;
        }

        String message = null;

        switch (type) {
            case IMMEDIATE:
                message = data.getMessageImmediate();
                break;

            case NEAR:
                message = data.getMessageNear();
                break;

            case FAR:
                message = data.getMessageFar();
                break;
        }

        // An unknown type and a blank text for the type both stop here before any push, so no time
        // is recorded and the next call tries again.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        pushMessage(message);
        // The time is recorded after the push, so the throttle counts only messages that were
        // actually sent.
        recordPushTime(data);
    }


    private void pushMessage(String message) {
        if (isDeviceScreenOn()) {
            // With the screen on and the app in front, the message goes to the visible activity
            // through a local broadcast instead of the status bar.
            if (PushableApplication.isAppInForeground) {
                sendForegroundNotification(message);

            } else {
                sendStatusbarNotification(message, classRedirect);
            }

        } else {
            // With the screen off, the popup activity shows the message, and a status-bar
            // notification is posted as well.
            sendPopupNotification(message);
            sendStatusbarNotification(message, classRedirect);
        }
    }


    /*
     * Pop up the notification in status bar, user can find it when scroll down the status bar.
     */
    private void sendStatusbarNotification(String message, Class redirectClass) {
        Intent notification = new Intent(context, redirectClass);
        notification.putExtra(PUSH_MESSAGE, message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the same redirect
        // class, so its message extra is replaced by the newest one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notification, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Tapping the notification opens the redirect activity and clears the notification; the
        // vibrate pattern waits 1000 ms, then vibrates for 1000 ms.
        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setVibrate(new long[]{1000, 1000});

        // On Lollipop and later, public visibility lets the full message show on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so each new message replaces the previous status-bar
        // notification instead of adding another.
        notificationManager.notify(0, builder.build());
    }




    /*
     * Handle the notification message received when the device screen is ON
     * and the app is in foreground: broadcast it so the foreground activity can show it,
     * check how to implement the callback in `PushDialogPopper`
     */
    private void sendForegroundNotification(String message) {
        Intent createDialog = new Intent();
        createDialog.setAction(ACTION_PUSH_DIALOG);
        createDialog.putExtra(PUSH_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(createDialog);
    }


    private void sendPopupNotification(String message) {
        Intent popup = new Intent(context, PopupNotificationActivity.class);
        popup.putExtra(PUSH_MESSAGE, message);
        popup.putExtra(PUSH_REDIRECT, classRedirect.getName());
        // NEW_TASK lets the activity start from a context that is not an Activity, CLEAR_TASK
        // clears that task first, and EXCLUDE_FROM_RECENTS keeps the popup out of the recents
        // list.
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(popup);
    }
}
