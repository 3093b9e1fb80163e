package me.draridor.chopsticks.notification;

public class PushScenario {
    /**
     * Sets {@link PushableApplication#isAppInForeground} to true
     */
    public static void appInForeground() {
        // NotificationCenter and PushDialogPopper read this flag to choose foreground or
        // background delivery.
        PushableApplication.isAppInForeground = true;
    }

    /**
     * Sets {@link PushableApplication#isAppInForeground} to false
     */
    public static void appInBackground() {
        PushableApplication.isAppInForeground = false;
    }
}
