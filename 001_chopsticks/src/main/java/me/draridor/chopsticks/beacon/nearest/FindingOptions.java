/*
 * Holds the tunable settings for nearest-beacon finding: the finding interval, the cache expiry
 * time and the Gaussian window size. Each starts from a static default and is changed through
 * chainable setters that return this.
 */
package me.draridor.chopsticks.beacon.nearest;

public class FindingOptions {

    /**
     * These defaults are in milliseconds, so 10 * 1000 is ten seconds. They are not final and also
     * seed the fields of the finder and both filters, so assigning them affects objects created
     * afterwards.
     */
    public static long INTERVAL_FINDING = 1000;
    public static long TIME_EXPIRED = 10 * 1000;
    public static int SIZE_SAMPLE = 5;

    private long intervalFinding = INTERVAL_FINDING;
    private long timeFilterExpired = TIME_EXPIRED;
    private int sizeGaussianSampleLimit = SIZE_SAMPLE;

    public FindingOptions setFindingInterval(long ms) {
        intervalFinding = ms;
        return this;
    }

    public FindingOptions setFilterExpiredTime(long ms) {
        timeFilterExpired = ms;
        return this;
    }

    public FindingOptions setGaussianSampleSize(int sizeLimit) {
        sizeGaussianSampleLimit = sizeLimit;
        return this;
    }


    public long getFindingInterval() {
        return intervalFinding;
    }

    public long getFilterExpiredTime() {
        return timeFilterExpired;
    }

    public int getGaussianSampleSize() {
        return sizeGaussianSampleLimit;
    }
}
