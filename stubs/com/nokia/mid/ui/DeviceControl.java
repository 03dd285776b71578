// Stand-in for the phone maker's UI API, which no registry serves: the emulated phone has no
// vibration motor, so both calls return normally and vibration counts as supported.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Bad frequency or duration is accepted here, unlike the maker's API, which throws.
     */
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
