/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves. The
 * phone's tone generator is the device itself: this holds the tone sequence and whether it plays.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    public final byte[] data;
    /** Loops left to play (-1 without end), or 0 when stopped. */
    public int loops;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        // Only records the count. Nothing sounds, unlike the phone.
        loops = loop;
    }

    public void stop()
    {
        loops = 0;
    }
}
