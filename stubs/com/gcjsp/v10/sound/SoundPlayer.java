/*
 * Stand-in for the handset vendor's sound device, which no registry serves. It hands out silent
 * tracks.
 */
package com.gcjsp.v10.sound;

public class SoundPlayer {
    private static final SoundPlayer player = new SoundPlayer();

    public static SoundPlayer getPlayer() {
        return player;
    }

    public SoundTrack getTrack() {
        return new SoundTrack();
    }

    public void disposeTrack(SoundTrack track) {
        track.stop();
    }
}
