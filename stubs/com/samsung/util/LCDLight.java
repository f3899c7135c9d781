package com.samsung.util;

/**
 * Stand-in for the Samsung handset backlight API (a device): GameScreen keeps the light on with
 * on(int); off a phone there is no backlight to drive, so the call does nothing.
 */
public final class LCDLight {
    private LCDLight() {
    }

    public static void on(int millis) {
    }
}
