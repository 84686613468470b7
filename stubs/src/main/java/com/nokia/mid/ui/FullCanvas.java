/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry here serves. It is not Nokia's code: a plain MIDP 2.0 Canvas that
 * takes the whole screen, with only what the game's GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here is not refused with an IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
