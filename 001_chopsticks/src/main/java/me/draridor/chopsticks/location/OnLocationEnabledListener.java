/*
 * A callback that LocationRequester.set runs when location is already enabled.
 */
package me.draridor.chopsticks.location;

public interface OnLocationEnabledListener {
    void onLocationEnabled();
}
