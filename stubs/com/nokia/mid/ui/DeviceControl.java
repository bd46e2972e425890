// Stand-in for the phone's backlight API (a device): no registry serves it, so this
// plain replacement only lets the clock run on MicroEmulator, which has no backlight.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Ignores both arguments, unlike Nokia's class, which sets the backlight level.
     */
    public static void setLights(int num, int level) {
    }
}
