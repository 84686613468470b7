/*
 * Two-entry icon menu: keys 3 and 1 move the selection, 5 or 21 opens screen 21 or 23 for the
 * selected entry, and 22 disposes screen 22 and returns to screen 1. loadImages must run before
 * paint, since icons stays null until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserMenu {
    private static final String[] labels = {
        "\u0427\u043b\u0435\u043d\u044b",
        "\u041f\u0440\u0438\u0437\u043d\u0430\u043a"
    };

    private ScreenManager owner;
    public int selectedIndex;
    private Image[] icons;

    public UserMenu(ScreenManager owner) {
        this.owner = owner;
        this.selectedIndex = 0;
    }

    public final void loadImages() {
        if (icons == null) icons = new Image[labels.length];
        icons[0] = ScreenUtil.loadImage("usermenu/92");
        icons[1] = ScreenUtil.loadImage("usermenu/67");
    }

    public final void onKey(int key) {
        if (key == 5 || key == 21) {
            activate(this.selectedIndex);
        } else if (key == 22) {
            this.owner.disposeScreen(22);
            this.owner.changeScreen(1);
        } else if (key == 3) {
            // The selection is clamped to 0 and labels.length - 1 and does not wrap.
            if (this.selectedIndex > 0) this.selectedIndex--;
        } else if (key == 1) {
            if (this.selectedIndex + 1 < labels.length) this.selectedIndex++;
        }
    }

    private void activate(int index) {
        if (index == 0) {
            this.owner.changeScreen(21);
        } else if (index == 1) {
            this.owner.changeScreen(23);
        }
    }

    public final void paint(Graphics g, boolean includeBg) {
        paintMenu(g, includeBg, true);
    }

    /**
     * paint always passes true for includeTopBar; the row is drawn from x 0 with the current
     * selection index.
     */
    private void paintMenu(Graphics g, boolean includeBg, boolean includeTopBar) {
        UiRenderer.paintImageRowFull(g, 0, this.selectedIndex, icons, includeBg, includeTopBar);
    }
}
