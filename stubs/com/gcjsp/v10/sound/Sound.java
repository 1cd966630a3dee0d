/*
 * Stand-in for the handset vendor's sound data, which no registry serves. It only keeps the bytes
 * it is given; nothing is decoded or played.
 */
package com.gcjsp.v10.sound;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data) {
        this.data = data;
    }
}
