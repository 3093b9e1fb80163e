/*
 * Extends the beacon model with RSSI, transmit power, timestamp and distance readings for a
 * sighted beacon, each with its own getter and setter.
 */
package me.draridor.chopsticks.beacon.nearest;

import me.draridor.chopsticks.model.IBeacon;

public interface INearestBeacon extends IBeacon {

    public int getRssi();
    public void setRssi(int rssi);

    public int getTxPower();
    public void setTxPower(int txPower);

    public long getTimestamp();
    public void setTimestamp(long timestamp);

    public double getDistance();
    public void setDistance(double distance);

}
