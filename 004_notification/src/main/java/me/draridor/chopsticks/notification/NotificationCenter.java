/*
 * Turns a text message into a user-facing alert, choosing the form from device state. With the
 * screen on, it posts a status-bar notification that opens the routing activity. If
 * PushableApplication also reports the app in the foreground, it sends a local broadcast for an
 * in-app dialog. With the screen off, it launches PopupNotificationActivity directly. The three
 * range-specific push methods pick the matching text from a NotificationMessage and throttle
 * repeats per unique key: they check the shared timeMessagePush map before sending and record the
 * time after. pushCloudMessage skips that throttle, and instances come only from Builder, which
 * requires a routing activity class.
 */
package me.draridor.chopsticks.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import me.draridor.chopsticks.R;
import me.draridor.chopsticks.U;
import me.draridor.chopsticks.model.NotificationMessage;

public class NotificationCenter {

  /**
   * Action and extra key shared with PushDialogPopper's receiver, which filters on this action and
   * reads the text under KEY_MESSAGE; package-private so both sides use one definition.
   */
  static final String ACTION_PUSH_DIALOG = "ACTION_PUSH_DIALOG";
  static final String KEY_MESSAGE = "KEY_MESSAGE";

  /**
   * Extra keys put on both the navigation and popup intents, telling the opened activity which
   * source triggered the push.
   */
  public static final String PUSH_FROM_SERVICE = "PUSH_FROM_SERVICE";
  public static final String PUSH_FROM_BEACON = "PUSH_FROM_BEACON";
  /**
   * The same key that PopupNotificationActivity reads the text under.
   */
  public static final String MESSAGE_PUSH = "PUSH_MESSAGE";
  static final String PUSH_REDIRECT = "PUSH_REDIRECT";

  private Context context;

  /**
   * time (seconds) during which a message is not pushed again after its last push
   */
  long timePostpone;

  /**
   * key : uniqueID, value: push time
   */
  HashMap<String, Long> timeMessagePush;

  /**
   * Icon resource ids chosen by getNotificationIcon by SDK level; each stays 0 if its builder
   * setter is never called.
   */
  private int iconPushPreLollipop;
  private int iconPushPostLollipop;

  /**
   * Activity opened by tapping the navigation notification and passed by name to the popup;
   * build() rejects null.
   */
  @NonNull
  private Class clazz;

  /**
   * Copies every builder value; timeMessagePush is the map build() has just created, so push
   * history belongs to this instance and starts empty.
   */
  private NotificationCenter(Builder builder) {
    context = builder.getContext();
    timePostpone = builder.getTimePostpone();
    iconPushPreLollipop = builder.getIconPushPreLollipop();
    iconPushPostLollipop = builder.getIconPushPostLollipop();
    timeMessagePush = builder.getTimeMessagePush();
    clazz = builder.getClazz();
  }

  /**
   * builder static inner class.
   */
  public static class Builder {
    private Context context;
    private long timePostpone;
    private int iconPushPreLollipop;
    private int iconPushPostLollipop;
    private HashMap<String, Long> timeMessagePush;
    private Class clazz;

    /**
     * Only the context is required up front; timePostpone and both icons default to 0 if their
     * setters are skipped.
     */
    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTimePostpone(long timePostpone) {
      this.timePostpone = timePostpone;
      return this;
    }

    public Builder setIconPushPreLollipop(int iconPushPreLollipop) {
      this.iconPushPreLollipop = iconPushPreLollipop;
      return this;
    }

    public Builder setIconPushPostLollipop(int iconPushPostLollipop) {
      this.iconPushPostLollipop = iconPushPostLollipop;
      return this;
    }

    public Builder setRoutingActivity(Class clazz) {
      this.clazz = clazz;
      return this;
    }

    public NotificationCenter build() {
      // Allocated here rather than through a setter, so every built center starts with an empty
      // history; calling build() twice yields two centers with separate maps.
      timeMessagePush = new HashMap<>();

      // A missing routing class fails here at build time instead of when the first notification
      // intent is created.
      if (clazz == null) {
        throw new NullPointerException("Notification routing class must not be null");
      }

      return new NotificationCenter(this);
    }

    public Context getContext() {
      return context;
    }

    public long getTimePostpone() {
      return timePostpone;
    }

    public HashMap<String, Long> getTimeMessagePush() {
      return timeMessagePush;
    }

    public int getIconPushPreLollipop() {
      return iconPushPreLollipop;
    }

    public int getIconPushPostLollipop() {
      return iconPushPostLollipop;
    }

    public Class getClazz() {
      return clazz;
    }
  }

  /**
   * Push cloud message.
   */
  public void pushCloudMessage(String msg, boolean isPushFromBeacon, boolean isPushFromService) {

    // pushCloudMessage neither consults nor records the push history, so the same text can be
    // shown any number of times.
    boolean isScreenOn = checkIfScreenOn();
    if (isScreenOn) {
      // When screen on, post a navigation notification, plus a dialog if the app is in foreground
      sendNavigationNotification(msg, isPushFromBeacon, isPushFromService, clazz);
      if (PushableApplication.isAppInForeground) {
        sendDialogNotification(msg, isPushFromBeacon, isPushFromService);
      }
    } else {
      sendFullScreenNotification(msg, isPushFromBeacon, isPushFromService);
    }
  }

  /**
   * Push message for FAR range.
   */
  public void pushMessageFar(NotificationMessage message, boolean isPushFromBeacon,
      boolean isPushFromService) {

    // Throttle before any side effect; a suppressed message leaves the stored time untouched, so
    // the postpone window counts from the last actual push, not the last attempt.
    if (!isPushNeeded(message)) {
      return;
    }

    String msg = message.getMessageFar();

    boolean isScreenOn = checkIfScreenOn();
    if (isScreenOn) {
      // When screen on, post a navigation notification, plus a dialog if the app is in foreground
      sendNavigationNotification(msg, isPushFromBeacon, isPushFromService, clazz);
      if (PushableApplication.isAppInForeground) {
        sendDialogNotification(msg, isPushFromBeacon, isPushFromService);
      }
    } else {
      sendFullScreenNotification(msg, isPushFromBeacon, isPushFromService);
    }

    // Recorded only after sending, which restarts the window for this key; the key is the same for
    // FAR, NEAR and IMMEDIATE, so pushing one range also holds back the others for that message.
    recordPushTime(message);
  }

  /**
   * Push message for NEAR range.
   */
  public void pushMessageNear(NotificationMessage message, boolean isPushFromBeacon,
      boolean isPushFromService) {

    if (!isPushNeeded(message)) {
      return;
    }

    String msg = message.getMessageNear();

    boolean isScreenOn = checkIfScreenOn();
    if (isScreenOn) {
      // When screen on, post a navigation notification, plus a dialog if the app is in foreground
      sendNavigationNotification(msg, isPushFromBeacon, isPushFromService, clazz);
      if (PushableApplication.isAppInForeground) {
        sendDialogNotification(msg, isPushFromBeacon, isPushFromService);
      }
    } else {
      sendFullScreenNotification(msg, isPushFromBeacon, isPushFromService);
    }

    recordPushTime(message);
  }

  /**
   * Push message for IMMEDIATE range.
   */
  public void pushMessageImmediate(NotificationMessage message, boolean isPushFromBeacon,
      boolean isPushFromService) {

    if (!isPushNeeded(message)) {
      return;
    }

    String msg = message.getMessageImmediate();

    boolean isScreenOn = checkIfScreenOn();
    if (isScreenOn) {
      // When screen on, post a navigation notification, plus a dialog if the app is in foreground
      sendNavigationNotification(msg, isPushFromBeacon, isPushFromService, clazz);
      if (PushableApplication.isAppInForeground) {
        sendDialogNotification(msg, isPushFromBeacon, isPushFromService);
      }
    } else {
      sendFullScreenNotification(msg, isPushFromBeacon, isPushFromService);
    }

    recordPushTime(message);
  }


  /**
   * check if the push message need to proceed
   *
   * @param message NotificationMessage
   *
   * @return true : push this Message false: do not push
   */
  private boolean isPushNeeded(NotificationMessage message) {

    // Built exactly as in recordPushTime so lookups hit the entry stored there.
    String key = String.valueOf(message.getUniqueKey());

    // A key with no entry (first push of this message) falls through to true.
    if (timeMessagePush.get(key) != null) {
      long lastTime = timeMessagePush.get(key);
      // Strict comparison against the same clock call recordPushTime uses: with timePostpone 60
      // and a stored value of 1000, a reading of 1030 gives 1060 > 1030 and the push is skipped,
      // while a reading of 1060 gives 1060 > 1060 false and it goes through.
      if (lastTime + timePostpone > U.TIME.getSecondsSinceEpochDay()) {
        return false;
      }
    }
    return true;
  }

  private long postponeSeconds(int minutes) {
    return minutes;
  }

  /**
   * Record the push time of the message
   *
   * @param message NotificationMessage
   */
  private void recordPushTime(NotificationMessage message) {
    String key = String.valueOf(message.getUniqueKey());
    timeMessagePush.put(key, U.TIME.getSecondsSinceEpochDay());
  }

  private boolean checkIfScreenOn() {
    // The result decides between the navigation notification and the full-screen popup in every
    // push method.
    PowerManager pm = (PowerManager)
        context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    return pm.isScreenOn();
  }

  private void sendNavigationNotification(String msg, boolean isPushFromBeacon,
      boolean isPushFromService, Class clazz) {
    // Explicit intent to the routing class, carrying the source flags and text under the same keys
    // the popup path uses.
    Intent notification = new Intent(context, clazz);
    notification.putExtra(PUSH_FROM_BEACON, isPushFromBeacon);
    notification.putExtra(PUSH_FROM_SERVICE, isPushFromService);
    notification.putExtra(MESSAGE_PUSH, msg);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are replaced
    // by the newest message each time.
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, 0, notification, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(context);

    b.setContentTitle(context.getResources().getString(R.string.app_name))
        .setContentText(msg)
        .setSmallIcon(getNotificationIcon())
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setVibrate(new long[]{1000, 1000});

    // Notification visibility exists only from Lollipop on; PUBLIC lets the full text show on the
    // lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      b.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Fixed id 0 makes each new navigation notification replace the previous one instead of
    // stacking.
    manager.notify(0, b.build());
  }

  private void sendFullScreenNotification(String msg, boolean isPushFromBeacon,
      boolean isPushFromService) {
    Intent popup = new Intent(context, PopupNotificationActivity.class);
    popup.putExtra(NotificationCenter.PUSH_FROM_BEACON, isPushFromBeacon);
    popup.putExtra(NotificationCenter.PUSH_FROM_SERVICE, isPushFromService);
    popup.putExtra(NotificationCenter.MESSAGE_PUSH, msg);
    // Passed by name, since the popup resolves the class to open with Class.forName.
    popup.putExtra(NotificationCenter.PUSH_REDIRECT, clazz.getName());
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be an
    // Activity; EXCLUDE_FROM_RECENTS keeps the popup out of the recent-apps list.
    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(popup);
  }

  private void sendDialogNotification(String msg, boolean isPushFromBeacon,
      boolean isPushFromService) {
    // Broadcast with no target component; it reaches only receivers registered through
    // LocalBroadcastManager for ACTION_PUSH_DIALOG, such as PushDialogPopper after register(). The
    // source flags are not forwarded.
    Intent createDialog = new Intent();
    createDialog.setAction(ACTION_PUSH_DIALOG);
    createDialog.putExtra(KEY_MESSAGE, msg);
    LocalBroadcastManager.getInstance(context).sendBroadcast(createDialog);
  }

  private int getNotificationIcon() {
    // From Lollipop on, the post-Lollipop icon is used.
    boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    return useWhiteIcon ? iconPushPostLollipop : iconPushPreLollipop;
  }
}
