/*
 * Stand-in for the handset vendor's sprite canvas, which no registry serves. It holds only the
 * members that GameCanvas calls and draws nothing on the phone's screen: the sprite renderer is not
 * rebuilt.
 */
package com.gcjsp.v10.graphics.sprite;

import javax.microedition.lcdui.Canvas;

public abstract class SpriteCanvas extends Canvas {
    public SpriteCanvas(int width, int height) {
    }

    public void createFrameBuffer(int width, int height) {
    }

    public void disposeFrameBuffer() {
    }

    public void setPattern(int patternNo, byte[] data) {
    }

    public void setPalette(int index, int color) {
    }

    public static short createCharacterCommand(int offset, boolean transparent, int rotation,
            boolean flipVertical, boolean flipHorizontal, int patternNo) {
        return (short) patternNo;
    }

    public void drawSpriteChar(short command, short x, short y) {
    }

    public void copyArea(int x, int y, int width, int height, int destX, int destY) {
    }

    public void drawFrameBuffer(int x, int y) {
    }
}
