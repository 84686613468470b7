/*
 * Starts the game under the MIDP lifecycle. The constructor links the shared Display and the
 * object from GameLoop.getInstance() to this MIDlet. The first startApp then runs the game loop
 * and a SyncThread on their own threads and shows GameLoop.display.
 */
package com.evrabex.tumo2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.SyncThread;

public class Tumo2MIDlet extends MIDlet {
    // Description: The MIDlet's Display object.
    public static Display display;

    // Description: The main game loop.
    public GameLoop gameLoop;
    private Thread gameThread;

    private SyncThread syncThread;

    public Tumo2MIDlet() {
        Tumo2MIDlet.display = Display.getDisplay(this);
        this.gameLoop = GameLoop.getInstance();
        GameLoop.midlet = this;
    }

    public void startApp() {
        // The guard keeps a resume after pauseApp from starting a second game loop or sync thread.
        if (this.gameThread == null) { 
            this.gameThread = new Thread(this.gameLoop);
            this.gameThread.start();
            this.syncThread = new SyncThread();
            this.syncThread.start();
        }

        Tumo2MIDlet.display.setCurrent(GameLoop.display);
        System.gc();
    }
    
    public void pauseApp() {
        return;
    }

    /**
     * The flag is ignored, so the MIDlet always reports itself destroyed.
     */
    public void destroyApp(boolean destroy) {
        this.notifyDestroyed();
    }
}
