/*
 * Holds a static foreground flag, read by NotificationCenter and PushDialogPopper, and set through
 * PushScenario.
 */
package me.draridor.chopsticks.notification;

import android.app.Application;

public class PushableApplication extends Application {
    public static boolean isAppInForeground = false;
}
