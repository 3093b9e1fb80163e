/*
 * Checks that an empty range text for a beacon pushes nothing and does not start that beacon's
 * postpone timer. A non-empty text is posted and, with the screen off, also starts the popup. A
 * repeat within the 60-second postpone is then held back.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import me.draridor.chopsticks.model.NotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void emptyRangeTextPushesNothingAndRecordsNoTime() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The screen is off, so every delivered message is also expected to start the popup
        // activity.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        NotificationCenter center = new NotificationCenter.Builder(app)
                .setPostponedTime(60).setRedirectActivity(Activity.class).build();
        NotificationMessage message = new NotificationMessage.Builder().setMajor(1).setMinor(1)
                .setMessageNear("").setMessageFar("far").build();

        // The near text is empty, so neither a notification nor a popup follows.
        center.pushBeaconMessage(NotificationCenter.NEAR, message);
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Far goes out at once, which shows the empty near push recorded no time for beacon 1,1.
        center.pushBeaconMessage(NotificationCenter.FAR, message);
        assertEquals("far", shadowOf(notifications.getNotification(0)).getContentText());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("far", popup.getStringExtra(NotificationCenter.PUSH_MESSAGE));

        // cancelAll clears the list, so a size of 0 below means no new notification was posted.
        // The repeat far push inside 60 seconds must be held back.
        manager.cancelAll();
        center.pushBeaconMessage(NotificationCenter.FAR, message);
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
