/*
 * Checks that a registered PushDialogPopper turns foreground cloud pushes into one dialog at a
 * time. A newer message replaces the shown one. A set callback receives messages instead of
 * dialogs. Nothing new appears after a switch to background before delivery, or after unregister.
 * The dialog and broadcast both come from NotificationCenter through the main looper, so every
 * push is followed by an idle.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogPopperTest {

    @Test
    public void eachForegroundMessageShowsNewestOrGoesToCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationCenter center = new NotificationCenter.Builder(activity).setRedirectActivity(Activity.class).build();
        // getInstance returns a shared popper, and register must come before any push for dialogs
        // to appear.
        PushDialogPopper popper = PushDialogPopper.getInstance(activity);
        popper.register();
        PushScenario.appInForeground();

        AlertDialog first = push(center, "first");
        assertTrue(first.isShowing());
        // The dialog title is this fixed text.
        assertEquals("推播訊息", shadowOf(first).getTitle());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());

        AlertDialog second = push(center, "second");
        assertEquals("second", shadowOf(second).getMessage());
        assertTrue(second.isShowing());
        AlertDialog third = push(center, "third");
        assertEquals("third", shadowOf(third).getMessage());
        assertTrue(third.isShowing());
        // Showing the third message dismissed the second dialog.
        assertFalse(second.isShowing());

        final List<String> received = new ArrayList<>();
        popper.setForegroundPushCallback(new PushDialogPopper.ForegroundPushCallback() {
            @Override
            public void onForegroundPush(String message) {
                received.add(message);
            }
        });
        // With a callback set, no new dialog appears: the latest dialog is still the third, and
        // the text goes to the callback.
        assertEquals(third, push(center, "to callback"));
        assertEquals(Arrays.asList("to callback"), received);
        popper.setForegroundPushCallback(null);

        // The push happens in foreground, but the app is moved to background before idle delivers
        // it, and no new dialog appears.
        center.pushCloudMessage("sent in front, app behind on arrival");
        PushScenario.appInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(third, ShadowAlertDialog.getLatestAlertDialog());

        popper.unregister();
        PushScenario.appInForeground();
        // After unregister, a foreground push no longer shows a dialog.
        assertEquals(third, push(center, "unregistered"));
    }

    /**
     * Returns the latest dialog after delivery, which is an older dialog if the push showed none.
     */
    private static AlertDialog push(NotificationCenter center, String message) {
        center.pushCloudMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
