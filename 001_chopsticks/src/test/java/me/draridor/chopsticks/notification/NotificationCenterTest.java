/*
 * Exercises NotificationCenter under Robolectric: per-beacon throttling of range messages by the
 * postponed time, the builder's need for a redirect activity, and routing of cloud messages by
 * foreground and screen state. PushScenario switches the app's foreground state. The shadow
 * notification manager, a local broadcast receiver and the started-activity queue capture the
 * three delivery paths: status bar, in-app dialog and popup activity.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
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

import me.draridor.chopsticks.U;
import me.draridor.chopsticks.model.NotificationMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    /**
     * Empty activity whose class name the notification and popup intents must carry.
     */
    public static class Redirect extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // Every test starts with the app in background unless it switches explicitly.
        PushScenario.appInBackground();
    }

    @Test
    public void beaconMessageIsHeldBackUntilPostponeTimeHasPassed() throws InterruptedException {
        NotificationCenter center = new NotificationCenter.Builder(app)
                .setPostponedTime(1).setRedirectActivity(Redirect.class).build();
        // Sleeps until 5 ms past the next whole second; for example, at 300 ms into a second it
        // sleeps 705 ms. pushed is then read just after a second boundary, so the later wait lasts
        // a full second on the whole-second clock.
        center.pushCloudMessage("warm up");
        Thread.sleep(1005 - System.currentTimeMillis() % 1000);
        long pushed = U.TIME.getSecondsSinceEpochDay();

        center.pushBeaconMessage(NotificationCenter.NEAR, message(1, 2));
        assertEquals("near 2", latestText());
        // Same beacon 1,2 within the one-second postpone, so the far text is held back and "near
        // 2" stays.
        center.pushBeaconMessage(NotificationCenter.FAR, message(1, 2));
        assertEquals("near 2", latestText());
        // Beacon 1,3 is a different beacon, so it is not throttled by the 1,2 push.
        center.pushBeaconMessage(NotificationCenter.IMMEDIATE, message(1, 3));
        assertEquals("immediate 3", latestText());

        // Waits until the whole-second clock passes pushed + 1, the postpone time set above.
        while (U.TIME.getSecondsSinceEpochDay() < pushed + 1)
            Thread.sleep(10);
        center.pushBeaconMessage(NotificationCenter.FAR, message(1, 2));
        assertEquals("far 2", latestText());
    }

    /**
     * The builder is expected to fail with NullPointerException when no redirect activity is set.
     */
    @Test(expected = NullPointerException.class)
    public void buildWithoutRedirectActivityThrows() {
        new NotificationCenter.Builder(app).build();
    }

    @Test
    public void cloudMessageIsDeliveredByScreenAndForegroundState() {
        NotificationCenter center = new NotificationCenter.Builder(app).setRedirectActivity(Redirect.class).build();
        final List<String> dialogs = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialogs.add(intent.getStringExtra(NotificationCenter.PUSH_MESSAGE));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(NotificationCenter.ACTION_PUSH_DIALOG));

        PushScenario.appInForeground();
        center.pushCloudMessage("front");
        // LocalBroadcastManager delivers through the main looper, so the dialog broadcast arrives
        // only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("front"), dialogs);
        assertEquals(0, notifications.size());

        PushScenario.appInBackground();
        center.pushCloudMessage("behind");
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(0);
        assertEquals("Chopsticks", shadowOf(notification).getContentTitle());
        // The tap intent is expected to open Redirect and carry the message text under
        // PUSH_MESSAGE.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Redirect.class.getName(), tap.getComponent().getClassName());
        assertEquals("behind", tap.getStringExtra(NotificationCenter.PUSH_MESSAGE));
        assertEquals(1, dialogs.size());
        // No popup starts while the screen is on.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // Runs twice to show that repeated cloud pushes are not suppressed. Each one starts the
        // popup with both the message and the redirect class name.
        for (int i = 0; i < 2; i++) {
            center.pushCloudMessage("dark");
            Intent popup = shadowOf(app).getNextStartedActivity();
            assertEquals(PopupNotificationActivity.class.getName(), popup.getComponent().getClassName());
            assertEquals("dark", popup.getStringExtra(NotificationCenter.PUSH_MESSAGE));
            assertEquals(Redirect.class.getName(), popup.getStringExtra(NotificationCenter.PUSH_REDIRECT));
        }
        assertEquals("dark", latestText());
        // No dialog broadcast is sent while the screen is off.
        assertTrue(dialogs.size() == 1);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String latestText() {
        return shadowOf(notifications.getNotification(0)).getContentText().toString();
    }

    /**
     * Puts the minor into each range text, so an assertion can tell both the range and the beacon
     * from the shown text.
     */
    private static NotificationMessage message(int major, int minor) {
        return new NotificationMessage.Builder().setMajor(major).setMinor(minor)
                .setMessageImmediate("immediate " + minor).setMessageNear("near " + minor)
                .setMessageFar("far " + minor).build();
    }
}
