// Stand-in for the Nokia UI API sound class: the phone's sound device, which this emulator run
// does not have. It takes the calls the game makes and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
