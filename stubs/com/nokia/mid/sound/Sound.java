// Stand-in for the Nokia UI API's Sound class (a device API that no registry serves): it keeps the
// tone data and a playing state so the game runs on MicroEmulator; it plays no audio.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        this.data = data;
        playing = false;
    }

    /**
     * Ignores loop and plays no sound, unlike Nokia's Sound, which plays the tone.
     */
    public void play(int loop) {
        playing = data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}
