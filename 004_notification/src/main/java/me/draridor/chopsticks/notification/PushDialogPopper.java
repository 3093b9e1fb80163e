/*
 * Shows foreground push messages inside the app. A receiver registered with LocalBroadcastManager
 * listens for NotificationCenter's dialog action. While the app is in the foreground, it hands the
 * text to a ForegroundPushCallback if one is set, otherwise it shows an alert dialog. One shared
 * instance keeps the receiver, its filter and the dialogs on screen, and register() must be called
 * before broadcasts are expected, paired later with unregister().
 */
package me.draridor.chopsticks.notification;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class PushDialogPopper {

  private static PushDialogPopper instance = null;

  private IntentFilter filter;
  private BroadcastReceiver receiver;
  /**
   * Holds at most one dialog after each showPushDialog call; a dialog closed by its button stays
   * listed until the next call clears it.
   */
  private List<AlertDialog> dialogsShowing;

  private ForegroundPushCallback foregroundPushCallback;

  private Context context;

  /**
   * Each call replaces the kept context, and dialogs are built from the one passed last, so it must
   * be able to show windows.
   */
  public static PushDialogPopper getInstance(Context context) {
    if (instance == null) {
      instance = new PushDialogPopper(context);
    }
    instance.context = context;
    return instance;
  }

  private PushDialogPopper(Context context) {
    this.context = context;
    if (filter == null) {
      filter = new IntentFilter();
      filter.addAction(NotificationCenter.ACTION_PUSH_DIALOG);
    }
    if (receiver == null) {
      receiver = new DialogNotificationReceiver();
    }
    if (dialogsShowing == null) {
      dialogsShowing = new ArrayList<>();
    } else {
      dialogsShowing.clear();
    }
  }

  /**
   * register and unregister pass the same receiver object, so they pair up even if getInstance
   * replaced the context in between.
   */
  public void register() {
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  public void unregister() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  /**
   * Show push notification dialog. The dialog consists of content message and single button.
   *
   * @param msg push message
   */
  private void showPushDialog(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("推播訊息");
    builder.setMessage(msg);
    builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    // Earlier dialogs are dismissed and dropped first so only the newest message stays visible.
    if (dialogsShowing.size() > 0) {
      for (AlertDialog dialog : dialogsShowing) {
        dialog.dismiss();
      }
      dialogsShowing.clear();
    }

    AlertDialog dialog = builder.create();
    dialog.show();
    dialogsShowing.add(dialog);
  }

  public void setForegroundPushCallback(ForegroundPushCallback foregroundPushCallback) {
    this.foregroundPushCallback = foregroundPushCallback;
  }

  public interface ForegroundPushCallback {
    void onForegroundPush(String msg);
  }

  private class DialogNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Re-checks the foreground flag on receipt, since the local broadcast is delivered later and
      // the app may have left the foreground after NotificationCenter checked.
      if (!PushableApplication.isAppInForeground) {
        return;
      }
      if (intent.getAction().equals(NotificationCenter.ACTION_PUSH_DIALOG)) {
        String msg = intent.getStringExtra(NotificationCenter.KEY_MESSAGE);

        // A set callback takes over completely, so no dialog appears; setting it back to null
        // restores the dialog.
        if (foregroundPushCallback != null) {
          foregroundPushCallback.onForegroundPush(msg);
        } else {
          showPushDialog(msg);
        }
      }
    }
  }
}
