/*
 * Shows the messages that NotificationCenter broadcasts locally with ACTION_PUSH_DIALOG. A caller
 * gets the shared instance through getInstance, which also replaces the static context used for
 * registration and for building dialogs. The caller then calls register before any broadcast is
 * expected and unregister when done. A received message is dropped unless the app is in the
 * foreground. Otherwise it goes to the callback if one is set, or else to a dialog that replaces
 * any dialog still tracked.
 */
package me.draridor.chopsticks.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import me.draridor.chopsticks.R;

/**
 * Singleton that shows foreground push messages in a dialog.
 */
public class PushDialogPopper {

    private static PushDialogPopper instance = null;
    private static Context context;

    private AlertDialog dialogsShowing;
    private IntentFilter filter;
    private BroadcastReceiver receiver;


    public static PushDialogPopper getInstance(Context activity) {
        // The context is replaced on every call, even when the instance already exists, so later
        // dialogs are built on the most recent caller's context.
        context = activity;
        if (instance == null) {
            instance = new PushDialogPopper();
        }
        return instance;
    }


    private PushDialogPopper() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(NotificationCenter.ACTION_PUSH_DIALOG);
        }

        if (receiver == null) {
            receiver = new DialogNotificationReceiver();
        }
    }


    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }


    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


    private class DialogNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!PushableApplication.isAppInForeground) {
                return;
            }

            if (intent.getAction().equals(NotificationCenter.ACTION_PUSH_DIALOG)) {
                String msg = intent.getStringExtra(NotificationCenter.PUSH_MESSAGE);

                // A set callback takes over completely; the built-in dialog appears only when no
                // callback is set.
                if (foregroundPushCallback != null) {
                    foregroundPushCallback.onForegroundPush(msg);
                } else {
                    showPushDialog(msg);
                }
            }
        }
    }


    private void showPushDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.push_dialog_title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.push_dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });


        final AlertDialog dialog = builder.create();

        if (dialogsShowing == null){
            dialogsShowing = dialog;
            dialogsShowing.show();

        } else {
            // The old dialog's context is unwrapped to reach its activity, and the dialog is
            // dismissed only while that activity is neither finishing nor destroyed, because
            // dismissing a dialog whose window is gone can throw.
            Context context = ((ContextWrapper) dialogsShowing.getContext()).getBaseContext();

            if (context instanceof Activity && !((Activity)context).isFinishing()
                    && !((Activity) context).isDestroyed()) {
                dialogsShowing.dismiss();
            }

            // In both branches the new dialog becomes the tracked one, so only the latest dialog
            // can be dismissed by the next message.
            dialogsShowing = dialog;
            dialogsShowing.show();
        }
    }


    private ForegroundPushCallback foregroundPushCallback;


    public static interface ForegroundPushCallback {
        public void onForegroundPush(String message);
    }


    /**
     * Passing null brings back the built-in dialog for later messages.
     */
    public void setForegroundPushCallback(ForegroundPushCallback foregroundPushCallback) {
        this.foregroundPushCallback = foregroundPushCallback;
    }
}
