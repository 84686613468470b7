/*
 * A scrollable menu over the seven CATEGORIES entries that edits a per-player category bitmask and
 * opens the message log filtered to one category. Up and down keys move cursor and scrollOffset
 * together. Keys 0 and 2 flip the selected entry's bit in PlayerState.category and mark the change
 * pending. Select, back or key 10 first flush any pending mask through sendCategory and then
 * leave. paint draws the labels, a per-row status string read from the same bits, and arrows
 * around the cursor row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CategoryMenu {

    private ScreenManager game;
    /**
     * Index into CATEGORIES, 0..6; reset leaves it unchanged, so the cursor position survives
     * reopening the menu.
     */
    private int cursor;
    /**
     * Index of the first visible row; reset puts it back to 0.
     */
    private int scrollOffset;

    public static final String[] CATEGORIES = {
        "Все",
        "Приват",
        "Раса",
        "Локация",
        "Клан",
        "Этнический",
        "Мир",
    };

    /**
     * Set by any bit toggle and cleared by sendCategory, so several toggles produce a single send
     * on the next exit key.
     */
    private boolean pendingSelect;

    public CategoryMenu(ScreenManager game) {
        this.game = game;
        reset();
    }

    public final void reset() {
        pendingSelect = false;

        scrollOffset = 0;
        UiRenderer.setDialogActive(false);
    }

    /**
     * Only raises the global repaint flag; it does not touch this menu's state.
     */
    public static void call() {
        GameLoop.repaintPending = true;
    }

    public final void onKey(final int key) {
        // While a dialog is shown, every key is swallowed; only 5, 21 and 22 close the dialog.
        if (UiRenderer.isDialogActive()) {
            switch (key) {
                case 5:
                    // fall through
                case 21:
                    // fall through
                case 22:
                    UiRenderer.setDialogActive(false);
                    // fall through
                default:
                    break;
            }
            return;
        }

        switch (key) {
            case 5:
                // fall through
            case 21:
                // Flush a pending mask before navigating away, otherwise the toggles would be lost
                // on exit.
                if (pendingSelect) {
                    sendCategory();
                }
                selectCategory(cursor);
                return;
            case 22:
                if (pendingSelect) {
                    sendCategory();
                }
                game.disposeScreen(4);
                game.switchScreen(0);
                return;
            case 10:
                if (pendingSelect) {
                    sendCategory();
                }
                game.loadingScreen.releaseIcons();
                game.disposeScreen(4);
                GameManager.changeScreen(1);
                return;
            case 3:
                if (cursor > 0) {
                    cursor--;
                    // Moving above the first visible row scrolls the window up by exactly one row.
                    if (scrollOffset > cursor) {
                        scrollOffset--;
                    }
                }
                return;
            case 1:
                if (cursor < CATEGORIES.length - 1) {
                    cursor++;
                    // With 4 visible lines and scrollOffset 0, moving the cursor to 4 gives 0 + 4
                    // <= 4, so the offset becomes 1 and rows 1..4 are shown.
                    if (scrollOffset + UiRenderer.getMaxVisibleLines() <= cursor) {
                        scrollOffset++;
                    }
                }
                return;
            case 0:
                // fall through
            case 2:
                // Entry 0 has no bit; categoryFilter(0) would return -1, so toggling is skipped
                // there.
                if (cursor > 0) {
                    // toggle the selected category's bit in the player's filter mask
                    final PlayerState p = PlayerState.getInstance();
                    final byte mask = p.category;
                    final byte type = categoryFilter(cursor);
                    // The bit is flipped: enabled becomes true exactly when the bit is currently
                    // clear.
                    final boolean enabled = !ScreenUtil.hasFlag(mask, type);
                    p.category = ScreenUtil.setFlag(mask, type, enabled);
                    pendingSelect = true;
                }
        }
    }

    private void sendCategory() {
        pendingSelect = false;
        final PlayerState p = PlayerState.getInstance();
        // Sends the player's dayIndex, command byte 1 and the whole current mask, not just the
        // changed bit.
        PacketSender.sendByteCommand(p.dayIndex, (byte) 1, p.category);
    }

    private void selectCategory(final int selected) {
        // Entry 0 filters with -1; every other entry uses its mapped bit number.
        MessageLog.setFilter(selected == 0 ? (byte) -1 : categoryFilter(selected));
        game.changeScreen(7);
        // Sets the default screen to 4, the same id this menu passes to disposeScreen.
        ScreenManager.setDefaultScreen(4);
    }

    private static final int LABEL_START_X = 33;
    private static final int STATUS_X = 129;
    private static final int STATUS_INSET = 15;

    public final void paint(final Graphics g) {
        UiRenderer.paintLeftPanel(g);
        UiRenderer.paintScrollMarkers(g, LABEL_START_X, UiRenderer.panelTop, STATUS_INSET,
                CATEGORIES.length, scrollOffset, UiRenderer.getMaxVisibleLines(), UiRenderer.getLineHeight());
        game.loadingScreen.paint(g, true);
        // Resets the clip to the full area given by GameConstants, since earlier painting may have
        // narrowed it.
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        UiRenderer.paintOptionList(g, CATEGORIES, cursor, scrollOffset, LABEL_START_X);

        final PlayerState p = PlayerState.getInstance();
        final int lineH = UiRenderer.getLineHeight();
        final int originY = UiRenderer.panelTop + STATUS_INSET;
        // Width of one wide glyph, used to place the right arrow just past the status text.
        final int pad = g.getFont().charWidth('\u5f00');

        for (byte i = 0; i < UiRenderer.getMaxVisibleLines(); ++i) {
            // Skips row 0 (the entry with no bit) and any row past the end of the list; both tests
            // are plain comparisons, so the non-short-circuit & changes nothing.
            if ((i + scrollOffset > 0) & (i + scrollOffset < CATEGORIES.length)) {
                final byte filter = categoryFilter(i + scrollOffset);
                final boolean enabled = ScreenUtil.hasFlag(p.category, filter);
                g.setColor(0xffffff);
                g.drawString(enabled ? "Откр." : "Спец.", STATUS_X, originY + lineH * i + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Arrows are drawn only on the cursor row, and never when the cursor is on entry 0.
            if ((scrollOffset + i == cursor) & (cursor != 0)) {
                GameImages.drawArrowUp(g, 120, originY + lineH * i + 3);
                GameImages.drawArrowDown(g, STATUS_X + pad + 2, originY + lineH * i + 3);
            }
        }

        if (UiRenderer.isDialogActive()) {
            UiRenderer.paintMessage(g);
        }

        UiRenderer.paintFrameBottom(g);
    }

    /**
     * Maps list index to a bit number: 1→5, 2→3, 3→2, 4→4, 5→1, 6→0, and anything else to -1. For
     * example, index 3 returns 2.
     */
    private static byte categoryFilter(final int index) {
        int category = -1;
        if (index == 1) {
            category = 5;
        } else if (index == 2) {
            category = 3;
        } else if (index == 3) {
            category = 2;
        } else if (index == 4) {
            category = 4;
        } else if (index == 5) {
            category = 1;
        } else if (index == 6) {
            category = 0;
        }
        return (byte) category;
    }

}
