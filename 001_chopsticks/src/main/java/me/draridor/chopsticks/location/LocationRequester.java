/*
 * Checks whether any location provider is on and, if none is, asks the user to enable one through
 * a dialog that cannot be dismissed. set calls the listener only when location is already on.
 * Otherwise it shows the dialog and never calls the listener itself, so the activity has to check
 * again when its result for CODE_REQUEST comes back.
 */
package me.draridor.chopsticks.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

public class LocationRequester {

    public static final int CODE_REQUEST = 706;

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either GPS or network-based location is enough.
        return gps_enabled || network_enabled;

    }

    public static void requestLocation(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("請啟用定位以使用本APP功能");
        builder.setTitle("定位未啟用");
        builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings, and the activity receives CODE_REQUEST in
                // onActivityResult when the user returns.
                activity.startActivityForResult(intent, CODE_REQUEST);
            }
        });
        builder.setNegativeButton("離開", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining closes the calling activity, since the dialog offers no other way out.
                activity.finish();
            }
        });
        builder.setCancelable(false);

        builder.create();
        builder.show();

    }

    public static void set(Activity activity, OnLocationEnabledListener listener) {

        if (isLocationEnabled(activity)) {
            listener.onLocationEnabled();
        } else {
            requestLocation(activity);
        }

    }


}
