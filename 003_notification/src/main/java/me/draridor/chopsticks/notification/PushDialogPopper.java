/*
 * Shows foreground push messages from NotificationCenter's local broadcast as an alert dialog on
 * the current Activity, or hands them to a registered callback instead. One shared instance holds
 * the receiver. Callers pass an Activity to getInstance, call register while it is visible, and
 * call unregister with the same context before it goes away. At most one dialog is tracked, and a
 * newer message replaces the one on screen.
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
import android.util.Log;

import me.draridor.chopsticks.R;

/*
 * 推送对话框弹出类
 */
public class PushDialogPopper {
    private static PushDialogPopper instance = null;
    /**
     * Static and overwritten on every getInstance call, so register, unregister and showPushDialog
     * all act on the Activity passed most recently.
     */
    private static Context context;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private AlertDialog dialogsShowing;

    public interface ForegroundPushCallback {
        void onForegroundPush(String message);
    }

    private ForegroundPushCallback foregroundPushCallback;

    public static PushDialogPopper getInstance(Context activity) {
        context = activity;

        if(instance == null) {
            instance = new PushDialogPopper();
        }
        return instance;
    }

    /**
     * On a new instance both fields are null, so the ACTION_PUSH_DIALOG filter and the receiver
     * are always built here.
     */
    private PushDialogPopper() {
        if(filter == null) {
            filter = new IntentFilter();
            filter.addAction(NotificationCenter.ACTION_PUSH_DIALOG);
        }

        if(receiver == null) {
            receiver = new DialogNotificationReceiver();
        }
    }

    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /*
         * 显示自定义对话框
         */
    private void showPushDialog(String message) {
        Log.e("debug", "showPushDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.push_dialog_title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.push_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The cast requires context to be an Activity; if that Activity is finishing, the new
        // dialog is dropped and the stored one is left as it is.
        if (!((Activity) context).isFinishing()) {
            if(dialogsShowing == null) {
                dialogsShowing = dialog;
                dialogsShowing.show();
            } else {
                Log.e("debug", "is dialog showing="+ dialogsShowing.isShowing());
                // The stored dialog's context wraps the Activity it was built for; dismiss is
                // called only while that Activity still exists, and either way the new dialog
                // replaces the stored one.
                boolean isDestroyed = ((Activity)((ContextWrapper)dialogsShowing.getContext()).getBaseContext()).isDestroyed();
                Log.e("debug", "isDestroyed="+isDestroyed);
                if(!isDestroyed) {
                    dialogsShowing.dismiss();
                }
                dialogsShowing = dialog;
                dialogsShowing.show();
            }
        } else {
            Log.e("debug", "class is finishing");
        }
    }

    public void setForegroundPushCallback(ForegroundPushCallback callback) {
        this.foregroundPushCallback = callback;
    }

    /*
 * 前台广播接收器
 */
    private class DialogNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the app is in the background are ignored even though
            // the receiver is still registered.
            if(!PushableApplication.isAppInForeground) return;
            if (intent.getAction().equals(NotificationCenter.ACTION_PUSH_DIALOG)) {
                String msg = intent.getStringExtra(NotificationCenter.PUSH_MESSAGE);
                // A callback that has been set takes the message in place of the built-in dialog.
                if(foregroundPushCallback != null) {
                    foregroundPushCallback.onForegroundPush(msg);
                } else {
                    showPushDialog(msg);
                }
            }
        }
    }
}
