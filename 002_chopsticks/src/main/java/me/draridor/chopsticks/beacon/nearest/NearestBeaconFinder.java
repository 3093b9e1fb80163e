/*
 * Finds the nearest whitelisted beacon by chaining two filters on a repeating Handler loop.
 * Callers feed scans through findThese, which hands the candidates to ValidBeaconFilter, and each
 * tick of the loop asks that filter to pick one. A failure goes straight to the caller as
 * onNearestBeaconNotFound. A success goes to GaussianSignalFilter, and the caller gets
 * onNearestBeaconFound only when that filter calls onSampleValid. Nothing ticks until startFinding
 * is called, and the Handler made in the constructor binds to the constructing thread's Looper.
 */
package me.draridor.chopsticks.beacon.nearest;

import android.os.Handler;

import java.util.List;

import me.draridor.chopsticks.model.BeaconObject;

public class NearestBeaconFinder
        implements ValidBeaconFilter.ValidBeaconFilteredCallback, GaussianSignalFilter.ValidSampleCallback {

    private Handler handler;
    private ValidBeaconFilter filter;
    private Runnable runnableFinding;
    private GaussianSignalFilter gaussian;

    private long intervalFinding = FindingOptions.INTERVAL_FINDING;


    /**
     * Registers this object as the callback of both filters, so their results come back through
     * the callback methods below.
     */
    public NearestBeaconFinder(List<BeaconObject> whitelist, NearestBeaconFoundCallback callback) {
        filter = new ValidBeaconFilter(whitelist);
        filter.setNearestBeaconFilteredCallback(this);
        gaussian = new GaussianSignalFilter();
        gaussian.setValidSampleCallback(this);
        nearestBeaconFoundCallback = callback;
        handler = new Handler();
    }


    /**
     * Runs the default setup first, then overrides the tick interval, the filter's expiry time and
     * the Gaussian sample size from the options.
     */
    public NearestBeaconFinder(List<BeaconObject> whitelist, NearestBeaconFoundCallback callback, FindingOptions options) {
        this(whitelist, callback);
        intervalFinding = options.getFindingInterval();
        filter.setExpiredTime(options.getFilterExpiredTime());
        gaussian.setSampleSizeLimit(options.getGaussianSampleSize());
    }


    public void startFinding() {
        // Each call stops the loop already running before it creates a new runnable, so only one
        // loop ticks and stopFinding ends it.
        stopFinding();
        runnableFinding = scheduleFindingRunnable();
        handler.post(runnableFinding);
    }


    /**
     * Removes pending posts of the current runnable; the field keeps its reference, so a later
     * call just removes nothing.
     */
    public void stopFinding() {
        if (runnableFinding != null) {
            handler.removeCallbacks(runnableFinding);
        }
    }


    /**
     * Only stores the candidates in the filter; no choice is made until the next tick of the loop.
     */
    public void findThese(List<INearestBeacon> beacons) {
        filter.updateFilterCandidates(beacons);
    }


    /*
     * NearestBeaconFinder's runnable
     */
    private Runnable scheduleFindingRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                filter.filterNearestBeacon();
                // Reposting itself after each filter pass keeps the loop ticking every
                // intervalFinding milliseconds until stopFinding removes it.
                handler.postDelayed(this, intervalFinding);
            }
        };
    }


    /*
     * NearestBeaconFound Callback reference
     */
    private NearestBeaconFoundCallback nearestBeaconFoundCallback;


    /*
     * Callbacks of ValidBeaconFilter
     */
    @Override
    public void onFilterFailed() {
        FinderLogger.log("onFilterFailed");
        nearestBeaconFoundCallback.onNearestBeaconNotFound();
    }

    @Override
    public void onFilterSuccess(INearestBeacon beacon) {
        FinderLogger.log("onFilterSuccess. beacon=" + beacon.getMajor() + "," + beacon.getMinor());
        // A beacon that passes the first filter is not reported yet; the Gaussian filter decides
        // whether it reaches the caller through onSampleValid.
        gaussian.filter(beacon);
    }


    /*
     * Callback RSSI Sample Valid
     */
    @Override
    public void onSampleValid(INearestBeacon beacon) {
        FinderLogger.log("onSampleValid. beacon=" + beacon.getMajor() + "," + beacon.getMinor());
        nearestBeaconFoundCallback.onNearestBeaconFound(beacon);
    }
}
