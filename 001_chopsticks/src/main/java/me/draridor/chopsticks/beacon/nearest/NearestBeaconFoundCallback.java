/*
 * Receives the finder's result: either an accepted nearest beacon or a report that none was found.
 */
package me.draridor.chopsticks.beacon.nearest;

public interface NearestBeaconFoundCallback {
    void onNearestBeaconFound(INearestBeacon beacon);
    void onNearestBeaconNotFound();
}
