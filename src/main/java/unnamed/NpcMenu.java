/*
 * Shows a two-entry icon menu and routes the choice to the owner's screens. Keys 3 and 1 cycle the
 * highlight with wraparound, and 5 or 21 open screen 13 or 14 for the highlighted entry. Key 22
 * releases the icons and leaves for screen 11. loadIcons must run before painting or releasing,
 * since the icon array is only created there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcMenu {
    private MainCanvas owner;
    private int selectedLabel;
    private static final String[] MENU_LABELS = new String[]{"Рюкзаки", "Вещь"};
    private Image[] menuIcons;
    /**
     * Input and painting happen only while this is 0. The shown code never sets any other value.
     */
    private byte visibleState;

    public NpcMenu(MainCanvas owner) {
        this.owner = owner;
        this.selectedLabel = 0;
        this.visibleState = 0;
    }

    public final void loadIcons() {
        this.visibleState = 0;
        if (this.menuIcons == null) {
            this.menuIcons = new Image[MENU_LABELS.length];
        }

        this.menuIcons[0] = ScreenUtil.loadImage("npcmenu/45");
        this.menuIcons[1] = ScreenUtil.loadImage("npcmenu/47");
    }

    /**
     * Drops the loaded images. The array itself is kept, so loadIcons can refill it.
     */
    private void releaseIcons() {
        this.menuIcons[0] = null;
        this.menuIcons[1] = null;
    }

    public final void onKey(int keyAction) {
        if (this.visibleState == 0) {
            handleKey(keyAction);
        }
    }

    private void handleKey(int keyAction) {
        if (keyAction != 5 && keyAction != 21) {
            if (keyAction == 22) {
                this.releaseIcons();
                this.owner.leaveScreen(12);
                this.owner.changeScreen(11);
            } else if (keyAction == 3) {
                // Adding the length before the modulo keeps the index non-negative: from 0 it goes
                // to (0 - 1 + 2) % 2 = 1.
                this.selectedLabel = (this.selectedLabel - 1 + MENU_LABELS.length) % MENU_LABELS.length;
            } else if (keyAction == 1) {
                this.selectedLabel = (this.selectedLabel + 1) % MENU_LABELS.length;
            }
        } else if (this.selectedLabel == 0) {
            this.owner.changeScreen(13);
        } else if (this.selectedLabel == 1) {
            this.owner.changeScreen(14);
        }
    }

    public final void paint(Graphics graphics) {
        if (this.visibleState == 0) {
            this.paintWithBackground(graphics, false);
        }
    }

    public final void paintWithBackground(Graphics graphics, boolean hasBackground) {
        if (hasBackground) {
            UiRenderer.paintLeftPanel(graphics);
        }
        UiRenderer.paintImageRow(graphics, 0, this.selectedLabel, this.menuIcons, hasBackground);
    }
}
