package me.draridor.chopsticks;

/**
 * Small utilities, grouped by topic.
 */
public class U {

    public static class TIME {
        /**
         * The current time in whole seconds since 1970-01-01 UTC.
         */
        public static long getSecondsSinceEpochDay() {
            return System.currentTimeMillis() / 1000;
        }
    }
}
