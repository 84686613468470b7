package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {
    private MainCanvas screen;

    public MessageScreen(MainCanvas screen) {
        this.screen = screen;
    }

    public static void showMessage() {
        UiRenderer.showMessage(MainCanvas.getMessageText(), (byte) 1);
    }

    public final void onKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            screen.showScreen(4);
            screen.setMenuFocus(0);
        } else if (key == 3) {
            UiRenderer.scrollMessageUp();
        } else if (key == 1) {
            UiRenderer.scrollMessageDown();
        }
    }

    public final void paint(Graphics g) {
        screen.background.paint(g, false);
        UiRenderer.paintMessage(g);
    }
}
