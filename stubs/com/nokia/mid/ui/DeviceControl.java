/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The phone's
 * backlight and vibrator are the device itself; this keeps their state, which the emulator has no
 * hardware for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    /** The backlight level, 0 (off) to 100. */
    public static int lights;
    /** When the vibrator stops, in System.currentTimeMillis() time; 0 while it is still. */
    public static long vibraUntil;

    public static void setLights(int num, int level)
    {
        // num is ignored here.
        lights = level;
    }

    public static void startVibra(int freq, long duration)
    {
        // freq is ignored; only the stop time is kept.
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra()
    {
        vibraUntil = 0;
    }
}
