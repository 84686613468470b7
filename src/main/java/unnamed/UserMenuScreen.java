/*
 * Shows a five-entry user menu as a row of icons with a scrolling selection and turns a confirm
 * key into a switch, through the parent ScreenManager, to the screen that entry names.
 * selectedIndex and scrollOffset are static, so all instances share them and each constructor call
 * resets both to 0. When the clan entry is refused, a message opens and keys then only close it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserMenuScreen {

    private ScreenManager parent;
    public static int selectedIndex;
    public static int scrollOffset;

    private static final String[] menuLabels = {
        "\u041b\u044e\u0434\u0438 \u043f\u0440\u0438\u043f\u0438\u0441\u044b\u0432\u0430\u044e\u0442",
        "\u041d\u0430\u0432\u044b\u043a\u0438",
        "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043a\u0432\u0435\u0441\u0442\u043e\u0432",
        "\u041a\u043b\u0430\u043d",
        "\u0411\u043e\u0433 \u0441\u043e\u0432\u0435\u0449\u0430\u0435\u0442\u0441\u044f"
    };

    private boolean showingWarning;
    private Image[] icons;

    public UserMenuScreen(ScreenManager parent) {
        this.parent = parent;
        scrollOffset = 0;
        selectedIndex = 0;
    }

    public final void loadIcons() {
        if (this.icons == null) {
            // The array is made once, but all five images are reloaded on every call; icons stays
            // null until the first call.
            this.icons = new Image[menuLabels.length];
        }
        this.icons[0] = ScreenUtil.loadImage("usermenu/67");
        this.icons[1] = ScreenUtil.loadImage("usermenu/66");
        this.icons[2] = ScreenUtil.loadImage("usermenu/68");
        this.icons[3] = ScreenUtil.loadImage("usermenu/89");
        this.icons[4] = ScreenUtil.loadImage("usermenu/93");
        this.showingWarning = false;
    }

    public final void handleKey(int keyCode) {
        // While the message is open, only confirm or back close it and every other key is ignored.
        if (this.showingWarning) {
            if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
                this.showingWarning = false;
                return;
            }
        } else {
            if (keyCode == 5 || keyCode == 21) {
                activateItem(selectedIndex);
                return;
            }
            if (keyCode == 22) {
                this.parent.disposeScreen(1);
                this.parent.changeScreen(0);
                return;
            }
            if (keyCode == 3) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                // Moving up past the window's top row pulls the window up by one.
                if (scrollOffset > selectedIndex) {
                    scrollOffset--;
                }
            } else if (keyCode == 1) {
                if (selectedIndex + 1 < menuLabels.length) {
                    selectedIndex++;
                }
                // Keeps the selection inside a window of UiRenderer.visibleCount entries. Example:
                // visibleCount 3 and offset 0, moving down from 2 to 3 gives 0 + 3 <= 3, so the
                // offset becomes 1.
                if (scrollOffset + UiRenderer.visibleCount <= selectedIndex) {
                    scrollOffset++;
                }
            }
        }
    }

    public final void activateItem(int index) {
        if (index == 0) {
            // Sets WashScreen's choice to 1 before switching to screen 8.
            WashScreen.setChoice(1);
            this.parent.changeScreen(8);
        } else if (index == 1) {
            this.parent.changeScreen(12);
        } else if (index == 2) {
            this.parent.changeScreen(9);
        } else if (index == 3) {
            // The clan screen opens only when ClanData's state is above 0; otherwise the warning
            // message opens and no screen change happens.
            if (ClanData.getState() <= 0) {
                this.showingWarning = true;
                UiRenderer.showMessage("\u0412\u044b \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442\u0435 \u043d\u0438\u043a\u0430\u043a\u043e\u043c\u0443 \u043a\u043b\u0430\u043d\u0443", (byte) 1);
                return;
            }
            this.parent.changeScreen(22);
        } else if (index == 4) {
            this.parent.changeScreen(24);
        }
    }

    public final void render(Graphics g, boolean focused) {
        // Always draws as active; renderMenu lets other callers pass false.
        renderMenu(g, focused, true);
    }

    public final void renderMenu(Graphics g, boolean focused, boolean active) {
        UiRenderer.paintImageRowFull(g, scrollOffset, selectedIndex, this.icons, focused, active);
        if (this.showingWarning) {
            UiRenderer.paintMessage(g);
        }
    }
}
