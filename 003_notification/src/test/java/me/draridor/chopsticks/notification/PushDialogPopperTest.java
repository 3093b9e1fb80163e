/*
 * Checks that a second foreground cloud push makes the registered PushDialogPopper drop its shown
 * dialog and display a new one. The popper is taken from its shared instance and unregistered at
 * the end.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogPopperTest {

    @Test
    public void secondMessageReplacesFirstOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationCenter center = new NotificationCenter.Builder(activity).setRedirectActivity(Activity.class).build();
        PushDialogPopper.getInstance(activity).register();
        PushScenario.appInForeground();

        center.pushCloudMessage("first");
        // Idle lets the main looper deliver the broadcast that builds the first dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        center.pushCloudMessage("second");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();

        // The first dialog is dismissed once the second message arrives.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        // The visible dialog carries the newest message text.
        assertEquals("second", shadowOf(second).getMessage());
        PushDialogPopper.getInstance(activity).unregister();
    }
}
