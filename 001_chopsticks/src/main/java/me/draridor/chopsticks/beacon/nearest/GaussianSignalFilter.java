/*
 * Passes on a beacon reading only if its RSSI lies within one sample standard deviation of a
 * sliding window of recent readings, and sends accepted readings to the finder through
 * onSampleValid. Every reading joins the window whatever the verdict, and the oldest reading is
 * dropped once the window exceeds its limit.
 */
package me.draridor.chopsticks.beacon.nearest;

import java.util.ArrayList;
import java.util.List;

public class GaussianSignalFilter {

    private int sizeLimit = FindingOptions.SIZE_SAMPLE;
    private List<INearestBeacon> samplesValid = new ArrayList<>();
    private NearestBeaconFinder validSampleCallback;

    public GaussianSignalFilter() {

    }

    public void filter(INearestBeacon beacon) {
        // With fewer than two samples there is no deviation to test, so the first two readings are
        // accepted unconditionally. The callback must be set before this runs.
        if (samplesValid.size() <= 1) {
            samplesValid.add(beacon);
            validSampleCallback.onSampleValid(beacon);
        } else {
            // The reading is judged before it is added, so it never widens its own acceptance
            // range.
            if (sampleInOneSigma(beacon)) {
                validSampleCallback.onSampleValid(beacon);
            }
            samplesValid.add(beacon);
            updateSamples();
        }
    }

    private boolean sampleInOneSigma(INearestBeacon beacon) {

        double sum = 0;
        double mean = 0;
        double sigmaPower = 0;
        double sigma = 0;

        for (INearestBeacon sample : samplesValid) {
            sum += sample.getRssi();
        }

        mean = sum / samplesValid.size();

        sum = 0; // clear


        for (INearestBeacon sample : samplesValid) {
            sum += Math.pow(sample.getRssi() - mean, 2);
        }

        // Sample variance divides by n - 1, and n is at least 2 here. Example: a window of -60 and
        // -70 gives mean -65, variance 50 and sigma about 7.07, so -75 is rejected and -62 is
        // accepted.
        sigmaPower = sum / (samplesValid.size() - 1);

        sigma = Math.sqrt(sigmaPower);

        if (beacon.getRssi() >= mean - sigma && beacon.getRssi() <= mean + sigma) {
            return true;
        }

        return false;
    }

    private void updateSamples() {
        if (samplesValid.size() > sizeLimit) {
            samplesValid.remove(0);
        }
    }

    public void setValidSampleCallback(NearestBeaconFinder callback) {
        validSampleCallback = callback;
    }

    public void setSampleSizeLimit(int size) {
        sizeLimit = size;
    }

    public interface ValidSampleCallback {
        void onSampleValid(INearestBeacon beacon);
    }
}
