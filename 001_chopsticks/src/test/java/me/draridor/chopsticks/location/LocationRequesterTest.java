/*
 * Checks LocationRequester against Robolectric's shadow location manager. With the network
 * provider on and GPS off, the listener is called once and no dialog appears. With both providers
 * off, set shows a support AlertDialog. Its positive button starts the location-source settings
 * screen for a result under CODE_REQUEST, and its negative button finishes the activity. Neither
 * dialog button calls the listener.
 */
package me.draridor.chopsticks.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationRequesterTest {
    private int enabledCalls;
    private final OnLocationEnabledListener listener = new OnLocationEnabledListener() {
        @Override
        public void onLocationEnabled() {
            enabledCalls++;
        }
    };

    @Test
    public void enabledLocationCallsListenerElseDialogOffersSettingsOrExit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE));
        // Only the network provider is on; the test expects that single enabled provider to be
        // enough.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        LocationRequester.set(activity, listener);
        assertEquals(1, enabledCalls);
        assertNull(ShadowDialog.getLatestDialog());

        // Both providers are now off, so each following set call is expected to show the dialog.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationRequester.set(activity, listener);
        click(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started with startActivityForResult, so the caller can match the
        // return by LocationRequester.CODE_REQUEST.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(LocationRequester.CODE_REQUEST, settings.requestCode);

        // Providers are still off, so a fresh dialog is expected for the negative path.
        LocationRequester.set(activity, listener);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Still 1: neither the settings path nor the exit path calls the listener.
        assertEquals(1, enabledCalls);
    }

    /**
     * The cast requires the requester to build the support-library AlertDialog. The idle
     * afterwards runs any work the click posted to the main looper.
     */
    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
