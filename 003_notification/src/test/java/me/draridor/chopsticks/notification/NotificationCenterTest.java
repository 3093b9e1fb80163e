/*
 * Checks how this NotificationCenter routes cloud pushes. In foreground with the screen on, it
 * sends a dialog broadcast. In background, it posts a status-bar notification. With the screen
 * off, it starts the popup activity and posts a status-bar notification even while in foreground.
 * A local broadcast receiver counts the dialog broadcasts.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void statusBarAlwaysPlusDialogInFrontOrPopupWhenScreenOff() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCenter center = new NotificationCenter.Builder(app).setRedirectActivity(Activity.class).build();
        final List<String> dialogs = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialogs.add(intent.getStringExtra(NotificationCenter.PUSH_MESSAGE));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(NotificationCenter.ACTION_PUSH_DIALOG));

        PushScenario.appInForeground();
        // Both pushes happen before the idle. The "front" broadcast still arrives after the app
        // went to background, so the route is chosen when pushing, not when delivering.
        center.pushCloudMessage("front");
        PushScenario.appInBackground();
        center.pushCloudMessage("behind");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("front"), dialogs);
        // The notification at index 0 shows the latest background text.
        assertEquals("behind", shadowOf(notifications.getNotification(0)).getContentText());
        // No popup starts while the screen is on.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The screen is off while the app is in foreground, so the popup path is chosen over the
        // dialog.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        PushScenario.appInForeground();
        center.pushCloudMessage("dark");
        shadowOf(Looper.getMainLooper()).idle();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupNotificationActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("dark", popup.getStringExtra(NotificationCenter.PUSH_MESSAGE));
        assertEquals("dark", shadowOf(notifications.getNotification(0)).getContentText());
        // Still one dialog: the screen-off push sent no dialog broadcast.
        assertEquals(1, dialogs.size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
