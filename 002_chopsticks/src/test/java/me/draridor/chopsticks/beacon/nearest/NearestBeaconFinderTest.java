/*
 * Checks FinderLogger's debug switch around NearestBeaconFinder. While it is on, each tick logs
 * its filter result at error level under the tag NearestBeaconFinder; while it is off, nothing is
 * logged. The test also checks that the reported beacon keeps its distance, that a second start
 * adds reports, and that stop ends them.
 */
package me.draridor.chopsticks.beacon.nearest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.draridor.chopsticks.model.BeaconObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NearestBeaconFinderTest {
    private final List<Double> distances = new ArrayList<>();
    private int notFound;

    /**
     * The debug flag is static and outlives the test, so it is reset here even if an assertion
     * fails.
     */
    @After
    public void tearDown() {
        FinderLogger.setDebug(false);
    }

    @Test
    public void debugLogsEachFilterResultOnlyWhenSet() {
        NearestBeaconFinder finder = new NearestBeaconFinder(Arrays.asList(new BeaconObject(1, 1)), new NearestBeaconFoundCallback() {
            @Override
            public void onNearestBeaconFound(INearestBeacon beacon) {
                distances.add(beacon.getDistance());
            }

            @Override
            public void onNearestBeaconNotFound() {
                notFound++;
            }
        });
        // Debug is turned on before the first tick, which has no readings and so logs
        // onFilterFailed and counts one not-found.
        FinderLogger.setDebug(true);
        finder.startFinding();
        shadowOf(Looper.getMainLooper()).idle();
        // Beacon 1,1 is fed with distance 2.5. The next tick reports it and logs onFilterSuccess,
        // then onSampleValid.
        finder.findThese(Collections.<INearestBeacon>singletonList(new Reading(1, 1, -60, 2.5)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindingOptions.INTERVAL_FINDING));

        assertEquals(1, notFound);
        assertEquals(Arrays.asList(2.5), distances);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NearestBeaconFinder")) {
            assertEquals(Log.ERROR, item.type);
            logged.add(item.msg);
        }
        // Every logged message is checked, so their order and count must match exactly.
        assertEquals(Arrays.asList("onFilterFailed", "onFilterSuccess. beacon=1,1", "onSampleValid. beacon=1,1"), logged);

        FinderLogger.setDebug(false);
        ShadowLog.clear();
        // With no new readings, the same fresh reading is reported again, making 2 reports, and
        // nothing is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindingOptions.INTERVAL_FINDING));
        assertEquals(2, distances.size());
        assertTrue(ShadowLog.getLogsForTag("NearestBeaconFinder").isEmpty());

        // A repeated start yields two reports in one interval, bringing the total to 4. Nothing
        // more comes after the stop.
        finder.startFinding();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindingOptions.INTERVAL_FINDING));
        finder.stopFinding();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, distances.size());
    }

    private static class Reading extends BeaconObject implements INearestBeacon {
        private int rssi;
        private int txPower;
        /**
         * The timestamp defaults to creation time, so a new reading counts as fresh.
         */
        private long timestamp = System.currentTimeMillis();
        private double distance;

        Reading(int major, int minor, int rssi, double distance) {
            super(major, minor);
            this.rssi = rssi;
            this.distance = distance;
        }

        public int getRssi() { return rssi; }
        public void setRssi(int rssi) { this.rssi = rssi; }
        public int getTxPower() { return txPower; }
        public void setTxPower(int txPower) { this.txPower = txPower; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        public double getDistance() { return distance; }
        public void setDistance(double distance) { this.distance = distance; }
    }
}
