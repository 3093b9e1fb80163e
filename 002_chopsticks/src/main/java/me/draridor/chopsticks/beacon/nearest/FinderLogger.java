/*
 * Writes debug messages to Android's error log under the finder's class name, but only after
 * setDebug(true) turns logging on.
 */
package me.draridor.chopsticks.beacon.nearest;

import android.util.Log;

public class FinderLogger {
    private static boolean isLogging = false;

    public static void setDebug(boolean isDebugging) {
        FinderLogger.isLogging = isDebugging;
    }

    public static void log(String msg) {
        if (isLogging) {
            Log.e(NearestBeaconFinder.class.getSimpleName(), msg);
        }
    }
}
