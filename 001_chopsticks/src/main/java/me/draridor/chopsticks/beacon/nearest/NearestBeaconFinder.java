/*
 * Drives nearest-beacon detection. Scan results passed to findThese land in the filter's cache,
 * and a Handler loop periodically asks the filter for the strongest fresh, whitelisted beacon. A
 * failed pass reports not-found at once, while a successful pass goes through the Gaussian filter,
 * and only the readings it accepts are reported as found. The constructor registers the finder as
 * the callback of both filters.
 */
package me.draridor.chopsticks.beacon.nearest;

import android.os.Handler;

import java.util.List;

import me.draridor.chopsticks.model.BeaconObject;

public class NearestBeaconFinder implements ValidBeaconFilter.ValidBeaconFilteredCallback, GaussianSignalFilter.ValidSampleCallback {

    private long intervalFinding = FindingOptions.INTERVAL_FINDING;

    private ValidBeaconFilter filter;
    private GaussianSignalFilter gaussian;
    private NearestBeaconFoundCallback nearestBeaconFoundCallback;

    private Handler handler;
    private Runnable runnableFinding;

    public NearestBeaconFinder(List<BeaconObject> whitelist, NearestBeaconFoundCallback callback) {
        filter = new ValidBeaconFilter(whitelist);
        filter.setNearestBeaconFilteredCallback(this);
        gaussian = new GaussianSignalFilter();
        gaussian.setValidSampleCallback(this);
        nearestBeaconFoundCallback = callback;
        // A Handler built without a Looper uses the constructing thread's Looper, so the finding
        // loop and all callbacks run on that thread.
        handler = new Handler();
    }

    public NearestBeaconFinder(List<BeaconObject> whitelist, NearestBeaconFoundCallback callback, FindingOptions options) {
        this(whitelist, callback);
        // The options override the defaults set by the chained constructor.
        intervalFinding = options.getFindingInterval();
        filter.setExpiredTime(options.getFilterExpiredTime());
        gaussian.setSampleSizeLimit(options.getGaussianSampleSize());
    }

    public void startFinding() {
        // A loop already running is stopped first, so only one runnable ticks at a time.
        stopFinding();
        runnableFinding = scheduleFindingRunnable();
        handler.post(runnableFinding);
    }

    public void stopFinding() {
        if (runnableFinding != null) {
            handler.removeCallbacks(runnableFinding);
        }
    }

    public void findThese(List<INearestBeacon> beacons) {
        filter.updateFilterCandidates(beacons);
    }

    private Runnable scheduleFindingRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                filter.filterNearestBeacon();
                // Reposting itself after each pass keeps the loop running every intervalFinding
                // milliseconds until stopFinding removes it.
                handler.postDelayed(this, intervalFinding);
            }
        };
    }

    @Override
    public void onFilterFailed() {
        nearestBeaconFoundCallback.onNearestBeaconNotFound();
    }

    @Override
    public void onFilterSuccess(INearestBeacon beacon) {
        gaussian.filter(beacon);
    }

    @Override
    public void onSampleValid(INearestBeacon beacon) {
        nearestBeaconFoundCallback.onNearestBeaconFound(beacon);
    }
}
