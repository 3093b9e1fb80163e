package me.draridor.chopsticks.model;

/**
 * A beacon identified by its major and minor; equal ids give equal objects and hash codes.
 */
public class BeaconObject implements IBeacon {
    int major;
    int minor;

    public BeaconObject(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconObject))
            return false;

        BeaconObject other = (BeaconObject) o;

        return major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }
}
