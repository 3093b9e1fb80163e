/*
 * Robolectric test checking that cloud messages pushed through a NotificationCenter appear as
 * alert dialogs on the activity whose PushDialogPopper is registered. Each new message must leave
 * only the newest dialog showing. The center is built once and reused, so after the first activity
 * is destroyed and a second one registers, later pushes must follow the new registration.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogPopperTest {

  @Test
  public void eachNewMessageDismissesEarlierDialogsAndShows() {
    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = first.get();
    NotificationCenter center = new NotificationCenter.Builder(activity).setRoutingActivity(Activity.class).build();
    PushDialogPopper.getInstance(activity).register();
    PushScenario.appInForeground();

    List<AlertDialog> shown = new ArrayList<>();
    for (String msg : new String[] {"one", "two", "three"}) {
      center.pushCloudMessage(msg, false, true);
      // Idling the main looper runs the posted work, so the dialog for this message exists before
      // it is captured.
      shadowOf(Looper.getMainLooper()).idle();
      shown.add(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Three pushes capture three dialogs; the two earlier ones must be closed and only the last
    // still showing.
    assertFalse(shown.get(0).isShowing());
    assertFalse(shown.get(1).isShowing());
    AlertDialog newest = shown.get(2);
    assertTrue(newest.isShowing());
    assertEquals("three", shadowOf(newest).getMessage());
    assertEquals("推播訊息", shadowOf(newest).getTitle());
    assertEquals("確定", newest.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // Unregistering before the destroy stops the popper from targeting the finished activity.
    PushDialogPopper.getInstance(activity).unregister();

    first.pause().stop().destroy();
    Activity next = Robolectric.buildActivity(Activity.class).setup().get();
    PushDialogPopper.getInstance(next).register();
    center.pushCloudMessage("four", false, true);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog onNext = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("four", shadowOf(onNext).getMessage());
    // The dialog's context wraps its activity, so unwrapping one level proves it was built on next
    // rather than the destroyed first activity.
    assertSame(next, ((ContextWrapper) onNext.getContext()).getBaseContext());
    PushDialogPopper.getInstance(next).unregister();
  }
}
