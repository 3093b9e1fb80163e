/*
 * Decides how to deliver a text notification from the screen and app state, and throttles repeated
 * beacon messages. A Builder collects the context, postpone interval, icons and the activity that
 * notifications open, and build() refuses a missing activity class. pushBeaconMessage checks a
 * per-message timestamp map, picks the text for the range state, delivers it through pushMessage
 * and then records the time; pushCloudMessage skips both the check and the recording. pushMessage
 * chooses between a local broadcast, a status bar notification, or a lock-screen popup together
 * with a status bar notification.
 */
package me.draridor.chopsticks.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import me.draridor.chopsticks.R;
import me.draridor.chopsticks.U;
import me.draridor.chopsticks.model.NotificationMessage;

public class NotificationCenter {
    //activity need to handle this message in onCreate()
    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
    public static final String PUSH_REDIRECT = "PUSH_REDIRECT";
    public static final String ACTION_PUSH_DIALOG = "ACTION_PUSH_DIALOG";

    public static final int IMMEDIATE = 1;
    public static final int NEAR      = 2;
    public static final int FAR       = 3;

    private Context context;
    /**
     * Maps the string form of a message's unique key to the time it was last pushed, in the units
     * of U.TIME.getSecondsSinceEpochDay().
     */
    private HashMap<String, Long> timestampsPushed;
    /**
     * Minimum gap before the same message may be pushed again; if it is never set it stays 0, so
     * every push is allowed.
     */
    private long timePostponed;
    private int iconPushPreLollipop;
    private int iconPushPostLollipop;
    private Class classRedirect;

    private NotificationCenter(Builder builder) {
        this.context = builder.getContext();
        this.timePostponed = builder.getPostponedTime();
        this.iconPushPreLollipop = builder.getPreLollipopPushIcon();
        this.iconPushPostLollipop = builder.getPostLollipopPushIcon();
        this.timestampsPushed = builder.getPushedTimestamps();
        this.classRedirect = builder.getRedirectClass();
    }

    public static class Builder {
        private Context context;
        private long timePostpone;
        private int iconPushPreLollipop;
        private int iconPushPostLollipop;
        private HashMap<String, Long> timestampsPushed;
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
            // Each build() gets a fresh, empty timestamp map, so throttling history is never
            // shared between NotificationCenter instances.
            this.timestampsPushed = new HashMap<String, Long>();

            // Only the redirect class is validated; the context and icons are not checked.
            if (this.classRedirect == null)
                throw new NullPointerException("Notification routing class must not be null");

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

    /**
     * On Lollipop and later the post-Lollipop icon is used; an icon that was never set is 0.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return useWhiteIcon ? iconPushPostLollipop : iconPushPreLollipop;
    }

    /**
     * if relevant content was pushed already, check if the delay has passed
     */
    private boolean isPushNeeded(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());

        // A push is due when the key has never been recorded or the gap has elapsed, e.g. last
        // push at 100 with timePostponed 30 allows the next one once the time reaches 130.
        if (timestampsPushed.get(key) == null ||
                timestampsPushed.get(key) + timePostponed <= U.TIME.getSecondsSinceEpochDay()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * PowerManager.isScreenOn() is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private boolean isDeviceScreenOn() {
        PowerManager powerManager = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        return powerManager.isScreenOn();
    }

    private void recordPushTime(NotificationMessage data) {
        String key = String.valueOf(data.getUniqueKey());

        timestampsPushed.put(key, U.TIME.getSecondsSinceEpochDay());
    }

    public void pushCloudMessage(String message) {
        pushMessage(message);
    }

    public void pushBeaconMessage(int rangeState, NotificationMessage data) {
        // A message still inside its postponement window is dropped without delivery and without
        // updating its timestamp.
        if (!isPushNeeded(data))
            return;

        // range state: far, near, immediate
        String message = null;
        // Any other rangeState leaves message null, and that null is still pushed and recorded.
        switch(rangeState){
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

        pushMessage(message);

        // The time is recorded only after delivery, so the window is measured from the latest
        // actual push.
        recordPushTime(data);
    }

    private void pushMessage(String message) {
        // Screen on and app in the foreground gives an in-app broadcast; screen on in the
        // background gives a status bar entry; screen off gives both a popup and a status bar
        // entry.
        if (isDeviceScreenOn()) {
            if (PushableApplication.isAppInForeground)
                sendForegroundNotification(message);
            else
                sendStatusbarNotification(message, classRedirect);
        } else {
            sendPopupNotification(message);
            sendStatusbarNotification(message, classRedirect);
        }
    }

    private void sendStatusbarNotification(String message, Class redirectClass) {
        Intent notification = new Intent(context, redirectClass);

        notification.putExtra(PUSH_MESSAGE, message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the redirect activity with the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notification, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[] {1000, 1000});
        // Public visibility lets the message text appear on the lock screen on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is fixed, so each new status bar notification replaces the previous
        // one.
        notificationManager.notify(0, builder.build());
    }

    private void sendForegroundNotification(String message) {
        // The intent has no target component; only a receiver registered for ACTION_PUSH_DIALOG
        // with LocalBroadcastManager, such as PushDialogPopper's, picks it up.
        Intent createDialog = new Intent();

        createDialog.setAction(ACTION_PUSH_DIALOG);
        createDialog.putExtra(PUSH_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(createDialog);
    }

    private void sendPopupNotification(String message) {
        Intent popup = new Intent(context, PopupNotificationActivity.class);

        popup.putExtra(PUSH_MESSAGE, message);
        // The redirect activity is passed by class name because PopupNotificationActivity resolves
        // it with Class.forName.
        popup.putExtra(PUSH_REDIRECT, classRedirect.getName());
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK and
        // EXCLUDE_FROM_RECENTS keep the popup in its own fresh task that stays out of the recents
        // list.
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(popup);
    }
}
