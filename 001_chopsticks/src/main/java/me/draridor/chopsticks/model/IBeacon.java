package me.draridor.chopsticks.model;

/**
 * Interface for a class that wants to be modeled as beacon in the app
 */
public interface IBeacon {

    /**
     * Major and minor are the two ids a beacon is modeled by.
     */
    int getMajor();
    int getMinor();
}
