/*
 * Shows foreground push messages as an alert dialog in whichever context was last passed to
 * getInstance. After register() the single instance listens through LocalBroadcastManager for
 * ACTION_PUSH_DIALOG until unregister() is called. A received message is ignored unless
 * PushableApplication.isAppInForeground is set; otherwise it goes to the callback when one is set,
 * else to showPushDialog, which holds a single dialog reference and replaces it on each new
 * message.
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

public class PushDialogPopper {
    private static PushDialogPopper instance = null;
    /**
     * Static and overwritten on every getInstance call, so dialogs are built in the most recently
     * supplied context.
     */
    private static Context context;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private ForegroundPushCallback foregroundPushCallback;
    private AlertDialog dialogsShowing;
    /**
     * Set and cleared by the held dialog's show and dismiss listeners; isDismissed starts true so
     * that the first dialog is allowed to show.
     */
    private boolean isShowed;
    private boolean isDismissed = true;

    /**
     * Creates the instance lazily with no synchronization, so calls are expected on a single
     * thread such as the main thread.
     */
    public static PushDialogPopper getInstance(Context activity) {
        context = activity;

        if (instance == null)
            instance = new PushDialogPopper();

        return instance;
    }

    private PushDialogPopper() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(NotificationCenter.ACTION_PUSH_DIALOG);
        }

        if (receiver == null)
            receiver = new DialogNotificationReceiver();
    }

    public void register() {
        // Should be paired with unregister() from the same screen, since the receiver stays
        // registered until then.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

	private void showPushDialog(String message) {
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

        // To address situations with dialogs show up repeatedly, we need to keep reference in memory
        if (dialogsShowing == null) {
            dialogsShowing = dialog;

            dialogsShowing.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    isShowed = true;
                    isDismissed = false;
                }
            });
            dialogsShowing.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isDismissed = true;
                    isShowed = false;
                }
            });

            if (isDismissed)
                dialogsShowing.show();
        } else {
            // A held dialog is dismissed and dropped, then the message is shown as with none held.
            // The cast assumes the dialog's context wraps the activity.
            Context context = ((ContextWrapper)dialogsShowing.getContext()).getBaseContext();

            if (context instanceof Activity) {
                // dismiss existing dialog, then reference it refer to null
                if (!((Activity) context).isFinishing()
                        && !((Activity) context).isDestroyed()
                        && isShowed)
                    dialogsShowing.dismiss();
            }

            dialogsShowing = null;
            // Its dismiss listener runs later, so the new dialog must not wait for it.
            isDismissed = true;
            // The recursive call now finds no held dialog, so it recurses at most once and shows
            // the new message.
            showPushDialog(message);
        }
	}

	public interface ForegroundPushCallback {
		void onForegroundPush(String message);
    }

    private class DialogNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the app is flagged as background are dropped, not
            // queued.
            if (!PushableApplication.isAppInForeground)
                return;

            if (intent.getAction().equals(NotificationCenter.ACTION_PUSH_DIALOG)) {
                String msg = intent.getStringExtra(NotificationCenter.PUSH_MESSAGE);

                // A registered callback replaces the built-in dialog entirely.
                if (foregroundPushCallback != null) {
                    foregroundPushCallback.onForegroundPush(msg);
                } else {
                    showPushDialog(msg);
                }
            }
        }
    }

	public void setForegroundPushCallback(ForegroundPushCallback foregroundPushCallback) {
        this.foregroundPushCallback = foregroundPushCallback;
    }
}
