/*
 * Stand-in for the handset vendor's track listener, which no registry serves.
 */
package com.gcjsp.v10.sound;

public interface SoundTrackListener {
    void eventOccurred(int event);
}
