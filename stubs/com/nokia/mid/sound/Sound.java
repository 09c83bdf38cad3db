// Stand-in for the Nokia UI API's sound device, which no registry serves: a plain replacement
// that lets the game run and plays nothing. Only the members this game uses.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int FORMAT_WAV = 2;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void init(int freq, long duration) {
    }

    /**
     * Plays nothing here, unlike Nokia's Sound, which plays it.
     */
    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
