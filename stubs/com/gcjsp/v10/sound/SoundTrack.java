/*
 * Stand-in for a track of the handset vendor's sound device, which no registry serves. It plays no
 * audio but keeps what the game reads back: the sound set last, and state 2 while a looping play(0)
 * runs. A single play() ends at once and reports event -1 to the listener.
 */
package com.gcjsp.v10.sound;

public class SoundTrack {
    private Sound sound;
    private boolean looping;
    private SoundTrackListener listener;

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public Sound getSound() {
        return sound;
    }

    public void removeSound() {
        looping = false;
        sound = null;
    }

    public void setVolume(int volume) {
    }

    public void mute(boolean muted) {
    }

    public void setEventListener(SoundTrackListener listener) {
        this.listener = listener;
    }

    public void play() {
        play(1);
    }

    public void play(int loops) {
        looping = loops == 0;
        if (!looping && listener != null) {
            listener.eventOccurred(-1);
        }
    }

    public void stop() {
        looping = false;
    }

    public int getState() {
        return looping ? 2 : 1;
    }
}
