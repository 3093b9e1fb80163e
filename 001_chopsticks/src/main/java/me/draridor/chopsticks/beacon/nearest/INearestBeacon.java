/*
 * A beacon reading that adds a mutable RSSI, transmit power and capture timestamp to the identity
 * it inherits from IBeacon.
 */
package me.draridor.chopsticks.beacon.nearest;

import me.draridor.chopsticks.model.IBeacon;

public interface INearestBeacon extends IBeacon {

    int getRssi();
    void setRssi(int rssi);

    int getTxPower();
    void setTxPower(int txPow);

    long getTimestamp();
    void setTimestamp(long timestamp);

}
