/*
 * Shows a scrollable message over the NPC menu: showMessage loads MainCanvas's current string into
 * UiRenderer, and onKey scrolls it with keys 3 and 1 or leaves screen 4 for screen 0 on confirm or
 * back keys. paint draws the menu first and then the message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {
    private MainCanvas screen;

    public MessageScreen(MainCanvas screen) {
        this.screen = screen;
    }

    public static void showMessage() {
        UiRenderer.showMessage(MainCanvas.getStringValue(), (byte) 1);
    }

    public final void onKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            screen.leaveScreen(4);
            screen.changeScreen(0);
        } else if (key == 3) {
            UiRenderer.scrollMessageUp();
        } else if (key == 1) {
            UiRenderer.scrollMessageDown();
        }
    }

    public final void paint(Graphics g) {
        screen.npcMenu2.paint(g, false);
        UiRenderer.paintMessage(g);
    }
}
