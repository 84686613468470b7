/*
 * A full-screen canvas singleton that turns raw key events into small action codes and stores them
 * in static fields for other code to poll. It hands painting to the current `screen` object. When
 * the canvas is hidden it stops sound and pauses screen 1, and when shown it resumes sound and
 * unpauses. The constructor reads two settings bytes from a resource before recording the display
 * size and laying out the UI.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    private static GameCanvas instance;
    public static int lastAction;
    public static int lastKeyCode;
    public static int lastGameAction;
    public static int releasedAction;
    public static boolean keyHeld = false;
    /**
     * Starts at -1, a value `mapKeyToAction` never returns, so it marks that no key has been
     * released yet.
     */
    public static int lastReleasedAction = -1;
    /**
     * Holds the MIDP game action of the last key that reached the default branch of
     * `mapKeyToAction`, and -1 for keys matched by an explicit case.
     */
    private static int pendingGameAction;

    public GameLoop screen;

    public GameCanvas() {
        GameCanvas.loadSettings();
        // The display width and height are stored as shorts in `statusCode` and `roundTimer`
        // before `UiRenderer.initLayout` runs.
        GameConstants.statusCode = (short)this.getWidth();
        GameConstants.roundTimer = (short)this.getHeight();
        UiRenderer.initLayout();
    }

    public static synchronized GameCanvas getInstance() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        return GameCanvas.instance;
    }

    @Override
    public final void paint(final Graphics g) {
        g.setFont(ScreenUtil.defaultFont);
        // `screen` must be assigned before the first repaint, or this call throws a
        // `NullPointerException`.
        this.screen.render(g);
    }

    @Override
    public final void keyPressed(final int keyCode) {
        // `mapKeyToAction` must run before `pendingGameAction` is copied, because it resets and
        // refills that field.
        GameCanvas.lastAction = this.mapKeyToAction(keyCode);
        GameCanvas.lastKeyCode = keyCode;
        GameCanvas.lastGameAction = GameCanvas.pendingGameAction;
        keyHeld = true;
    }

    @Override
    public final void keyReleased(final int keyCode) {
        keyHeld = false;
        releasedAction = this.mapKeyToAction(keyCode);
        lastReleasedAction = GameCanvas.releasedAction;
    }

    /**
     * Keypad codes 48–57, 42 and 35 are the MIDP '0'–'9', '*' and '#' keys. Other keys go through
     * `getGameAction`, so the direction keys match the keypad: 4 or LEFT→0, 8 or DOWN→1, 6 or
     * RIGHT→2, 2 or UP→3, FIRE→5.
     */
    private byte mapKeyToAction(final int keyCode) {
        // Resetting here leaves `lastGameAction` at -1 for keys that an explicit case handles.
        GameCanvas.pendingGameAction = -1;
        switch (keyCode) {
            case 53:
                if (GameManager.screen == 1) {
                    return 5;
                }
                break;

            case 55:
                return 7;

            case 51:
                return 8;

            case -6:
                return 21;

            case -7:
                return 22;

            case 49:
                break;

            case 42:
                return 11;

            case 48:
                return 10;

            case 35:
                return 12;

            case 57:
                return 9;

            case 50:
                return 3;

            case 52:
                return 0;

            case 54:
                return 2;

            case 56:
                return 1;

            default:
                GameCanvas.pendingGameAction = this.getGameAction(keyCode);
                switch (GameCanvas.pendingGameAction) {
                    case 2:
                        return 0;

                    case 5:
                        return 2;

                    case 1:
                        return 3;

                    case 6:
                        return 1;

                    case 8:
                        return 5;

                    // Unrecognised game actions also yield 0, the same code as left.
                    default:
                        return 0;
                }
        }
        // key 1, and key 5 outside the game screen
        return 6;
    }

    @Override
    public final void hideNotify() {
        if (SoundManager.enabled) {
            SoundManager.stopAll();
        }
        // Only screen 1 is paused, but `showNotify` clears the pause on every screen.
        if (GameManager.screen == 1) {
            GameLoop.paused = true;
        }
    }

    @Override
    public final void showNotify() {
        if (SoundManager.enabled) {
            SoundManager.play(SoundManager.currentTrack);
        }
        GameLoop.paused = false;
    }

    /**
     * Reads a mode byte and then a flag byte, where 1 enables. Any failure, such as a missing or
     * short resource, is swallowed and leaves `GameConstants` unchanged.
     */
    private static void loadSettings() {
        try {
            final DataInputStream dis = TextResources.getInstance().openResource("gs.ini");
            final byte mode = dis.readByte();
            final byte flag = dis.readByte();
            GameConstants.mode = mode;
            GameConstants.enabled = (flag == 1);
            dis.close();
        }
        catch (Exception ex) {
        }
    }
}
