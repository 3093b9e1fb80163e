/*
 * Checks this NotificationCenter's API, configured with setTimePostpone and setRoutingActivity,
 * and its range and cloud pushes that take two boolean flags. A foreground far push posts a
 * notification that opens the routing activity and also sends a dialog broadcast. A near push for
 * the same beacon within the postpone sends nothing. A screen-off cloud push posts no notification
 * and starts a popup that routes onward on tap.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.draridor.chopsticks.R;
import me.draridor.chopsticks.model.NotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
  /**
   * Empty activity whose class name the tap and popup intents must carry.
   */
  public static class Routing extends Activity {
  }

  @Test
  public void rangeMessageIsThrottledAndRoutedByScreenState() {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // 60-second postpone, so the near push later in the test falls inside it.
    NotificationCenter center = new NotificationCenter.Builder(app)
        .setTimePostpone(60).setRoutingActivity(Routing.class).build();
    NotificationMessage message = new NotificationMessage.Builder().setMajor(3).setMinor(4)
        .setMessageFar("far").setMessageNear("near").build();
    final List<String> dialogs = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        dialogs.add(intent.getStringExtra(NotificationCenter.KEY_MESSAGE));
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(NotificationCenter.ACTION_PUSH_DIALOG));

    PushScenario.appInForeground();
    // The flags here are true, false. The tap intent below is expected to carry PUSH_FROM_BEACON
    // true and PUSH_FROM_SERVICE false.
    center.pushMessageFar(message, true, false);
    shadowOf(Looper.getMainLooper()).idle();
    Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
    assertEquals(Routing.class.getName(), tap.getComponent().getClassName());
    // The tap intent holds the text under MESSAGE_PUSH, while the dialog broadcast uses
    // KEY_MESSAGE.
    assertEquals("far", tap.getStringExtra(NotificationCenter.MESSAGE_PUSH));
    assertTrue(tap.getBooleanExtra(NotificationCenter.PUSH_FROM_BEACON, false));
    assertTrue(!tap.getBooleanExtra(NotificationCenter.PUSH_FROM_SERVICE, true));
    assertEquals(Arrays.asList("far"), dialogs);

    // After the list is cleared, a near push for the same beacon 3,4 within 60 seconds posts
    // nothing and sends no dialog. The postpone applies across ranges for one beacon.
    manager.cancelAll();
    center.pushMessageNear(message, true, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(manager).size());
    assertEquals(1, dialogs.size());
    // The receiver is removed before the screen-off part, so later pushes are no longer counted as
    // dialogs.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    // With the screen off and flags false, true, no notification is posted and only the popup is
    // started.
    center.pushCloudMessage("dark", false, true);
    assertEquals(0, shadowOf(manager).size());
    Intent started = shadowOf(app).getNextStartedActivity();
    // Builds the popup from the intent actually started, so the extras the center put in are what
    // the popup reads.
    PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class, started).setup().get();
    assertEquals("dark", ((TextView) popup.findViewById(R.id.tv_popup_message)).getText().toString());
    popup.findViewById(R.id.ll_popup_notification).performClick();
    assertEquals(Routing.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    // The popup started only the routing activity.
    assertNull(shadowOf(popup).getNextStartedActivity());
  }
}
