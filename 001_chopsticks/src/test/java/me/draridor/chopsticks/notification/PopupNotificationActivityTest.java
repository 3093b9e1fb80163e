/*
 * Starts PopupNotificationActivity with and without intent extras. Given a message and a redirect
 * class name, it shows the message, and a tap on the popup layout starts the named activity and
 * finishes the popup. Without extras, a tap starts nothing and the popup stays open.
 */
package me.draridor.chopsticks.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import me.draridor.chopsticks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupNotificationActivityTest {

    @Test
    public void showsMessageAndTapOpensRedirectActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupNotificationActivity.class)
                .putExtra(NotificationCenter.PUSH_MESSAGE, "hello")
                .putExtra(NotificationCenter.PUSH_REDIRECT, NotificationCenterTest.Redirect.class.getName());
        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class, intent).setup().get();

        assertEquals("hello", ((TextView) popup.findViewById(R.id.tv_popup_message)).getText().toString());
        // The click goes to the enclosing layout, not to the message text view.
        popup.findViewById(R.id.ll_popup_notification).performClick();

        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(NotificationCenterTest.Redirect.class.getName(), next.getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void tapWithoutExtrasOpensNothing() {
        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class).setup().get();

        popup.findViewById(R.id.ll_popup_notification).performClick();

        // With no redirect extra, the tap starts nothing and the popup does not finish itself.
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertFalse(popup.isFinishing());
    }
}
