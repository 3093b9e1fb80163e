/*
 * Drives NearestBeaconFinder on Robolectric's paused main looper and records every callback, so
 * each test can check what was reported on each tick. Readings go in through findThese, ticks
 * begin with startFinding, idle or idleFor on the main looper moves them forward, and stopFinding
 * ends them. Each found beacon is packed into one integer, so a single list comparison checks both
 * which beacon won and the RSSI it was reported with.
 */
package me.draridor.chopsticks.beacon.nearest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.draridor.chopsticks.model.BeaconObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearestBeaconFinderTest {
    private final List<Integer> found = new ArrayList<>();
    private int notFound;
    private final NearestBeaconFoundCallback callback = new NearestBeaconFoundCallback() {
        @Override
        public void onNearestBeaconFound(INearestBeacon beacon) {
            // Minor times 1000 plus RSSI, so beacon 1,2 at -60 becomes 2000 - 60 = 1940. The
            // packing stays unambiguous while RSSI lies between -999 and 0.
            found.add(beacon.getMinor() * 1000 + beacon.getRssi());
        }

        @Override
        public void onNearestBeaconNotFound() {
            notFound++;
        }
    };
    /**
     * Beacons 9,9 and 7,7 in the readings fall outside this list, and the tests expect them never
     * to be reported.
     */
    private final List<BeaconObject> whitelist = Arrays.asList(new BeaconObject(1, 1), new BeaconObject(1, 2));

    @Test
    public void ticksReportStrongestFreshWhitelistedBeaconUntilStopped() {
        NearestBeaconFinder finder = new NearestBeaconFinder(whitelist, callback);
        // Beacon 9,9 at -40 is the strongest reading here, but it is not whitelisted.
        finder.findThese(readings(reading(1, 1, -70, 0), reading(1, 2, -80, 0), reading(9, 9, -40, 0)));
        // This later reading of 1,2 at -60 must override the earlier -80. The expected first
        // report, 1940, is 1,2 at -60, which beats 1,1 at -70.
        finder.findThese(readings(reading(1, 2, -60, 0)));

        finder.startFinding();
        // idle runs only the tasks due now, so exactly the first tick fires.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2000 - 60), found);

        // Advancing one full interval fires one more tick, which gives the second report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindingOptions.INTERVAL_FINDING));
        assertEquals(2, found.size());

        // A second start while already running is expected to add reports: the count goes from 2
        // to 4 within a single interval.
        finder.startFinding();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindingOptions.INTERVAL_FINDING));
        assertEquals(4, found.size());

        // After the stop, ten seconds of looper time must bring no further reports.
        finder.stopFinding();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, found.size());
        assertEquals(0, notFound);
    }

    @Test
    public void expiredOrUnlistedReadingsAreNotFound() {
        // Expiry is set to 5000 ms, so the 1,1 reading aged 6000 ms is too old to count.
        FindingOptions options = new FindingOptions().setFilterExpiredTime(5000);
        NearestBeaconFinder finder = new NearestBeaconFinder(whitelist, callback, options);
        finder.findThese(readings(reading(1, 1, -50, 6000), reading(7, 7, -40, 0)));

        finder.startFinding();
        shadowOf(Looper.getMainLooper()).idle();

        // The only other reading, 7,7, is not whitelisted, so the single tick ends in not-found.
        assertEquals(1, notFound);
        assertEquals(0, found.size());
    }

    @Test
    public void gaussianFilterDropsSuddenJump() {
        // A 500 ms interval matches the idleFor(500) steps below, so each fed reading gets exactly
        // one tick.
        NearestBeaconFinder finder = new NearestBeaconFinder(whitelist, callback,
                new FindingOptions().setFindingInterval(500));
        finder.findThese(readings(reading(1, 1, -60, 0)));
        finder.startFinding();
        shadowOf(Looper.getMainLooper()).idle();
        // Four ticks run after the start at -60, but only three reports come out. The -90 jump
        // gives neither a found nor a not-found callback.
        for (int rssi : new int[] {-64, -90, -62}) {
            finder.findThese(readings(reading(1, 1, rssi, 0)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        assertEquals(Arrays.asList(1000 - 60, 1000 - 64, 1000 - 62), found);
        assertEquals(0, notFound);
    }

    private static List<INearestBeacon> readings(INearestBeacon... beacons) {
        return Arrays.asList(beacons);
    }

    /**
     * The timestamp is set to now minus the age, so an age of 0 is a fresh reading.
     */
    private static INearestBeacon reading(int major, int minor, int rssi, long ageMs) {
        Reading reading = new Reading(major, minor);
        reading.setRssi(rssi);
        reading.setTimestamp(System.currentTimeMillis() - ageMs);
        return reading;
    }

    /**
     * Test reading with BeaconObject's major/minor equality plus mutable RSSI, tx power and
     * timestamp.
     */
    private static class Reading extends BeaconObject implements INearestBeacon {
        private int rssi;
        private int txPower;
        private long timestamp;

        Reading(int major, int minor) {
            super(major, minor);
        }

        public int getRssi() { return rssi; }
        public void setRssi(int rssi) { this.rssi = rssi; }
        public int getTxPower() { return txPower; }
        public void setTxPower(int txPow) { txPower = txPow; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    }
}
