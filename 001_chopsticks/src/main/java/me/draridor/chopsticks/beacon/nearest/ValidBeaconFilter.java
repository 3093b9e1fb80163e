/*
 * Keeps the latest reading for each beacon and, on each call to filterNearestBeacon, picks the
 * strongest one that is both fresh and whitelisted. Readings are cached by major and minor, aged
 * out by timestamp, matched against the whitelist and sorted by RSSI, strongest first. The finder
 * then gets success with the top beacon, or failure when none remain.
 */
package me.draridor.chopsticks.beacon.nearest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.draridor.chopsticks.model.BeaconObject;

public class ValidBeaconFilter {

    private long timeExpired = FindingOptions.TIME_EXPIRED;
    private final List<BeaconObject> whitelist;
    /**
     * A later reading for the same major and minor replaces the earlier one. Entries are never
     * removed, only marked stale.
     */
    private HashMap<BeaconObject, INearestBeacon> mapBeaconsCache;
    private NearestBeaconFinder nearestBeaconFilteredCallback;

    public ValidBeaconFilter(final List<BeaconObject> whitelist) {
        this.whitelist = whitelist;
        this.mapBeaconsCache = new HashMap<>();
    }

    public void updateFilterCandidates(List<INearestBeacon> items) {
        for (INearestBeacon beacon : items) {
            BeaconObject key = new BeaconObject(beacon.getMajor(), beacon.getMinor());
            mapBeaconsCache.put(key, beacon);
        }
    }

    public void filterNearestBeacon() {
        List<INearestBeacon> beaconsValid = new ArrayList<>();
        filterActiveBeacons(beaconsValid);

        List<INearestBeacon> beaconsWhitelisted = new ArrayList<>();
        filterBeaconsInWhitelist(beaconsWhitelisted, beaconsValid);

        List<INearestBeacon> beaconsFiltered = sortListByRssi(beaconsWhitelisted);

        // An empty list reports failure, which includes the case of an empty cache or whitelist,
        // so the finder announces that no beacon was found.
        if (beaconsFiltered.size() == 0) {
            nearestBeaconFilteredCallback.onFilterFailed();
            return;
        }

        if (beaconsFiltered.size() > 0) {
            nearestBeaconFilteredCallback.onFilterSuccess(beaconsFiltered.get(0));
        }


    }

    private void filterActiveBeacons(List<INearestBeacon> beacons) {
        // 過濾超過有效期的信標訊號
        long timestampCurrent = System.currentTimeMillis();
        for (BeaconObject key : mapBeaconsCache.keySet()) {
            INearestBeacon beacon = mapBeaconsCache.get(key);
            // Example with the 10000 ms default: at a current time of 50000, a timestamp of 45000
            // passes, while 40000 fails because the comparison is strict.
            if (beacon.getTimestamp() > timestampCurrent - timeExpired) {
                beacons.add(beacon);
            } else {
                // A stale entry stays in the cache with its RSSI forced to -100 and is left out of
                // this pass.
                beacon.setRssi(-100);
                mapBeaconsCache.put(key, beacon);
            }
        }
    }

    private void filterBeaconsInWhitelist(List<INearestBeacon> beaconsWhitelisted, List<INearestBeacon> beaconsValid) {
        // filter beacons with whitelist
        for (INearestBeacon beacon : beaconsValid) {
            for (BeaconObject itemWhite : whitelist) {
                // A beacon is added once per matching whitelist entry, so duplicate whitelist
                // entries produce duplicates in the result.
                if (itemWhite.getMajor() == beacon.getMajor() && itemWhite.getMinor() == beacon.getMinor()) {
                    beaconsWhitelisted.add(beacon);
                }
            }
        }
    }

    private List<INearestBeacon> sortListByRssi(List<INearestBeacon> beaconsWhitelisted) {
        // sort by rssi, strongest first
        Collections.sort(beaconsWhitelisted, new Comparator<INearestBeacon>() {
            @Override
            public int compare(INearestBeacon b1, INearestBeacon b2) {
                int result;
                if (b1.getRssi() > b2.getRssi()) {
                    result = -1;
                } else if (b1.getRssi() < b2.getRssi()) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            }
        });
        return beaconsWhitelisted;
    }


    public void setNearestBeaconFilteredCallback(NearestBeaconFinder callback) {
        nearestBeaconFilteredCallback = callback;
    }


    public void setExpiredTime(long ms) {
        timeExpired = ms;
    }

    public interface ValidBeaconFilteredCallback {
        void onFilterFailed();
        void onFilterSuccess(INearestBeacon beacon);
    }
}
