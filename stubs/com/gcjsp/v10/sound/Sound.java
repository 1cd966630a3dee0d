/*
 * Stand-in for the handset vendor's sound data, which no registry serves. Nothing is decoded or
 * played, so the bytes it is given are not kept.
 */
package com.gcjsp.v10.sound;

public class Sound {
    public Sound(byte[] data) {
    }
}
