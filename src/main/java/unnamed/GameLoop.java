/*
 * Drives the game on its own thread. Each pass of run initialises or updates the current scene,
 * repaints the canvas and dispatches at most one queued RecordReader event; when running turns
 * false, the MIDlet is destroyed. The static state selects the scene (1 GameFlow, 2 GameManager).
 * setState requests a switch by raising needsInit, which the next pass handles through initState.
 * updateState consumes the key values left on GameCanvas and resets them afterwards, and render
 * forwards painting to the active scene.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {
    private static GameLoop instance;
    public static Tumo2MIDlet midlet;
    public static GameCanvas display;
    private GameFlow mainScene;
    private GameManager secondScene;
    public static int state;
    /**
     * Set by setState; while true, run calls initState instead of updateState.
     */
    public static boolean needsInit;
    public static boolean running;
    public static boolean paused;
    public static boolean repaintPending;
    private static Vector eventQueue = new Vector(5, 3);
    /**
     * Mirrors the Vector's size so run can test for work; enqueue and dequeue keep the two in
     * step.
     */
    private static short queueSize;

    public GameLoop() {
        this.display = GameCanvas.getInstance();
        // Registers this loop with the canvas before the scenes are built.
        this.display.screen = this;
        this.mainScene = new GameFlow();
        new PacketSender();
        new ServerPacketHandler();
        this.secondScene = new GameManager();
        this.state = 1;
        this.needsInit = true;
        running = true;
        this.repaintPending = true;
    }

    public static synchronized GameLoop getInstance() {
        if (instance == null) instance = new GameLoop();
        return instance;
    }

    public final void run() {
        while (running) {
            try {
                ScreenUtil.advanceFrameCounter();
                // With a state of 0 or lower, a pass only advances the frame counter.
                if (this.state > 0) {
                    if (this.needsInit) {
                        this.initState();
                        sleep(GameConstants.levelCap);
                    } else {
                        // While paused the pass ends here, so no update, repaint or event dispatch
                        // happens.
                        if (paused) continue;
                        this.updateState();
                        sleep(GameConstants.levelCap);
                        // initState sets repaintPending for state 1, and repaintCanvas keeps it on
                        // while the canvas is the current display.
                        if (this.repaintPending) {
                            this.repaintCanvas();
                            sleep(GameConstants.maxPlayers);
                        }
                    }
                    // At most one event is dispatched per pass, after the scene has run.
                    if (queueSize > 0) {
                        PacketSender.dispatchByState(dequeue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!running) midlet.destroyApp(true);
    }

    private void initState() {
        switch (this.state) {
            case 1:
                if (this.mainScene == null) this.mainScene = new GameFlow();
                this.mainScene.enterState();
                this.repaintPending = true;
                break;
            case 2:
                if (this.secondScene == null) this.secondScene = new GameManager();
                this.secondScene.update();
                break;
        }
        this.needsInit = false;
    }

    private void updateState() {
        if (this.needsInit) return;
        switch (this.state) {
            case 1:
                if (this.mainScene != null) {
                    this.mainScene.handleKey(GameCanvas.lastAction);
                    // State 1 clears keyHeld right after handling, so the reset below always runs;
                    // in state 2 a held key keeps its values for the next pass.
                    GameCanvas.keyHeld = false;
                    this.mainScene.updateState();
                }
                break;
            case 2:
                if (this.secondScene != null) {
                    this.secondScene.onKey(GameCanvas.lastAction);
                    this.resetSelection();
                    this.secondScene.updateLogic();
                }
                break;
        }
        if (!GameCanvas.keyHeld) {
            GameCanvas.lastAction = -1;
            GameCanvas.lastKeyCode = -1;
            GameCanvas.lastGameAction = -1;
        }
    }

    public static void sleep(short ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void setState(int state) {
        GameLoop.state = state;
        GameLoop.needsInit = true;
        // State 2 gets a 5000 ms network timeout; any other state resets the packet handler's
        // sequence and received flag and uses 500 ms.
        if (state == 2) {
            NetConfig.timeoutMs = 5000;
        } else {
            ServerPacketHandler.setMessageSeq((byte) 0);
            ServerPacketHandler.received = false;
            NetConfig.timeoutMs = 500;
        }
        // Repainting stops here; in this class only initState for state 1 turns it back on.
        GameLoop.repaintPending = false;
    }

    private void repaintCanvas() {
        if (Tumo2MIDlet.display.getCurrent() == this.display) {
            if (this.display != null) {
                this.repaintPending = true;
                this.display.repaint();
                if ((GameManager.screen != 1 || GameManager.screen != 5) && this.state != 2) {
                    // serviceRepaints makes the loop wait until the queued paint is done.
                    this.display.serviceRepaints();
                }
            }
        } else {
            // When another displayable is current, repainting stops and, if a GameFlow exists, the
            // nick form is shown.
            this.repaintPending = false;
            if (this.mainScene != null) AccountForm.getInstance().showNickForm();
        }
    }

    /**
     * Callers must check queueSize first; removing element 0 gives first-in, first-out order.
     */
    private static RecordReader dequeue() {
        queueSize--;
        RecordReader event = (RecordReader) eventQueue.elementAt(0);
        eventQueue.removeElementAt(0);
        return event;
    }

    public static void enqueue(RecordReader event) {
        queueSize++;
        eventQueue.addElement(event);
    }

    public final void render(Graphics g) {
        switch (this.state) {
            case 1:
                if (this.mainScene != null) this.mainScene.render(g);
                break;
            case 2:
                if (this.secondScene != null) this.secondScene.paint(g);
                break;
        }
    }

    /**
     * A recorded release clears the map target on GameManager screen 1 or resets layoutMode on
     * screen 8; the release value is cleared on every pass.
     */
    private void resetSelection() {
        if (GameCanvas.lastReleasedAction != -1) {
            if (GameManager.screen == 1) {
                this.secondScene.map.clearTarget();
            } else if (GameManager.screen == 8) {
                this.secondScene.map.layoutMode = -1;
            }
        }
        GameCanvas.lastReleasedAction = -1;
    }
}
