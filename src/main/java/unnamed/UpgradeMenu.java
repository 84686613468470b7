/*
 * Drives a two-slot upgrade screen: the left slot takes an equipment item from the bag and the
 * right slot a stone, each picked from a filtered candidate list. state chooses the key handler
 * and the painter. In state 0 a cursor moves over the slots and buttons, in 1 a candidate is
 * picked, in 2 the screen waits after tryUpgrade has sent the request, and in 4 the list shows
 * under a message until a confirm or back key. finishUpgrade applies the answer to the bag and
 * returns to state 0, and while UiRenderer's dialog is active keys only scroll or close the
 * message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu {
    private MainCanvas screen;
    private byte state; // 0=slot select, 1=item list, 2=waiting for result, 4=item list with message
    private byte[] selectedSlots;  // bag indices for upgrade inputs
    private byte[] selectedValues; // counts placed in each slot
    private byte cursorSide; // 0=left, 1=right
    private byte cursorRow; // 0=slot row, 1=button row
    private byte candidateCount;
    private EquipmentItem[] candidates;
    private byte[] candidateSlots; // maps candidate index to bag index
    private static final String[] slotLabels = {"\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435 ", "\u0414\u0440\u0430\u0433\u043e\u0446\u0435\u043d\u043d\u044b\u0439 \u043a\u0430\u043c\u0435\u043d\u044c"};
    /**
     * Static, so it applies to every instance: it picks the stone ids, the grade rule, the request
     * variant and a message prefix.
     */
    private static boolean legacyMode = false;

    public UpgradeMenu(MainCanvas screen) {
        this.screen = screen;
        selectedSlots = new byte[2];
        selectedValues = new byte[2];
    }

    /**
     * Empties both slots (index -1, count 0), puts the cursor on the left slot, hides any dialog
     * and returns to slot selection.
     */
    public final void reset() {
        UiRenderer.initBag();
        selectedSlots[0] = -1;
        selectedSlots[1] = -1;
        selectedValues[0] = (byte) 0;
        selectedValues[1] = (byte) 0;
        cursorSide = 0;
        cursorRow = 0;
        UiRenderer.setDialogActive(false);
        state = 0;
    }

    /**
     * Acts only in state 2 once GameData reports a pending result, which tryUpgrade cleared before
     * sending. Types 0 and 6 write the returned item over the bag entry at the item slot and
     * consume the stone, type 1 consumes only the stone, and these three empty both slots. Any
     * other type leaves the bag and slots unchanged, so the same pair can be sent again. Every
     * path shows the text as a dialog and returns to state 0.
     */
    public final void finishUpgrade() {
        if (state == 2 && GameData.isPending()) {
            cursorSide = 0;
            cursorRow = 0;
            byte type = GameData.getLastType();
            StringBuffer text = new StringBuffer();

            if (type == 0) {
                // Success - put result back in bag, consume stone
                text.append(legacyMode ? "Cuilian " : "\u041e\u0447\u0438\u0441\u0442\u043a\u0430 "); // "Cleaning " prefix
                text.append("\u0423\u0441\u043f\u0435\u0445 "); // "Success "
                PlayerState.getInstance().bagItems[selectedSlots[0]] = GameData.getPendingQuest();
                // Consumes selectedValues[1] units at the stone's bag index, which is still valid
                // here because the slots are cleared only afterwards.
                PlayerState.getInstance().consumeBagItem(selectedSlots[1], selectedValues[1]);
                selectedSlots[0] = -1;
                selectedSlots[1] = -1;
                selectedValues[0] = (byte) 0;
                selectedValues[1] = (byte) 0;
            } else if (type == 1) {
                // Failure - consume stone
                text.append(legacyMode ? "Cuilian " : "\u041e\u0447\u0438\u0441\u0442\u043a\u0430 "); // "Cleaning "
                text.append("\u041d\u0435\u0443\u0434\u0430\u0447\u0430"); // "Failure"
                PlayerState.getInstance().consumeBagItem(selectedSlots[1], selectedValues[1]);
                selectedSlots[0] = -1;
                selectedSlots[1] = -1;
                selectedValues[0] = (byte) 0;
                selectedValues[1] = (byte) 0;
            } else if (type == 2) {
                text.append("\u0412\u0435\u0449\u044c \u043d\u0435\u043f\u0440\u0430\u0432\u0435\u043b\u044c\u043d\u043e \u0440\u0430\u0441\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0430"); // "Item not placed correctly"
            } else if (type == 3) {
                text.append("\u041a\u0430\u043c\u0435\u043d\u044c \u043d\u0435\u043f\u0440\u0430\u0432\u0435\u043b\u044c\u043d\u043e \u0440\u0430\u0441\u043f\u043e\u043b\u043e\u0436\u0435\u043d"); // "Stone not placed correctly"
            } else if (type == 4) {
                text.append("\u042d\u0442\u0430 \u0432\u0435\u0449\u044c \u0434\u043e\u0441\u0442\u0438\u0433\u043b\u0430 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f, \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u043b\u044c\u0437\u044f"); // "Max level reached"
            } else if (type == 5) {
                text.append("\u042d\u0442\u0430 \u0432\u0435\u0449\u044c \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e"); // "This item is impossible"
                text.append(legacyMode ? "Cuilian " : "\u041e\u0447\u0438\u0441\u0442\u043a\u0430 "); // "Cleaning "
            } else if (type == 6) {
                text.append(legacyMode ? "Cuilian " : "\u041e\u0447\u0438\u0441\u0442\u043a\u0430 "); // "Cleaning "
                text.append("\u041e\u0442\u043a\u0430\u0437\u0430\u043d\u043e, \u043d\u0438\u0437\u043a\u0438\u0439 \u0441\u043e\u0440\u0442"); // "Denied, low quality"
                PlayerState.getInstance().bagItems[selectedSlots[0]] = GameData.getPendingQuest();
                PlayerState.getInstance().consumeBagItem(selectedSlots[1], selectedValues[1]);
                selectedSlots[0] = -1;
                selectedSlots[1] = -1;
                selectedValues[0] = (byte) 0;
                selectedValues[1] = (byte) 0;
            } else {
                text.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 "); // "Unexpected error"
            }

            GameData.clearPendingQuest();
            UiRenderer.showMessage(text.toString(), (byte) 1);
            UiRenderer.setDialogActive(true);
            state = 0;
        }
    }

    /**
     * An open dialog takes every key first; state 2 has no branch, so keys are ignored while the
     * result is awaited.
     */
    public final void onKey(int key) {
        if (UiRenderer.isDialogActive()) {
            handleMenuKey(key);
        } else if (state == 0) {
            handleCursorKey(key);
        } else if (state == 1) {
            handleListKey(key);
        } else if (state == 4) {
            handleWaitKey(key);
        }
    }

    private void handleWaitKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            state = 1;
        }
    }

    private static void handleMenuKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            UiRenderer.setDialogActive(false);
        } else if (key == 3) {
            UiRenderer.scrollMessageUp();
        } else if (key == 1) {
            UiRenderer.scrollMessageDown();
        }
    }

    /**
     * Confirm stores the highlighted candidate's bag index in the slot under cursorSide with count
     * 1; candidateSlots does the translation because candidates is filtered. Example: if only bag
     * index 2 qualifies, candidate 0 sets selectedSlots[side] = 2. With no candidates, confirm and
     * cursor keys do nothing.
     */
    private void handleListKey(int key) {
        if (key == 5 || key == 21) {
            if (candidateCount <= 0) return;
            byte side = cursorSide;
            selectedSlots[side] = candidateSlots[UiRenderer.getBagSelected()];
            selectedValues[side] = (byte) 1;
            state = 0;
        } else if (key == 22) {
            state = 0;
        } else if (candidateCount > 0) {
            UiRenderer.moveBagCursor(key, candidateCount);
        }
    }

    // Key codes: 5/21 confirm, 22 back, 3 up, 1 down, 0 left, 2 right
    private void handleCursorKey(int key) {
        if (key == 5 || key == 21) {
            if (cursorRow == 0) {
                buildCandidates();
            } else if (cursorRow == 1) {
                if (cursorSide == 0) {
                    tryUpgrade();
                } else if (cursorSide == 1) {
                    screen.leaveScreen(24);
                    screen.changeScreen(0);
                }
            }
        } else if (key == 22) {
            screen.leaveScreen(24);
            screen.changeScreen(0);
        } else if (key == 3) {
            if (cursorRow > 0) cursorRow--;
        } else if (key == 1) {
            if (cursorRow < 1) {
                cursorRow++;
                if (cursorRow == 1) cursorSide = 0;
            }
        } else if (key == 0) {
            if (cursorSide > 0) cursorSide--;
        } else if (key == 2) {
            if (cursorSide == 0) cursorSide++;
        }
    }

    /**
     * Needs both slots filled. Normal mode accepts grades below 9 and legacy mode only 9 or more,
     * e.g. a grade 9 item is refused in normal mode; a refusal shows a dialog and stays in state
     * 0.
     */
    private void tryUpgrade() {
        boolean canUpgrade = selectedSlots[0] != -1 & selectedSlots[1] != -1;
        if (!canUpgrade) return;

        EquipmentItem item = PlayerState.getInstance().bagItems[selectedSlots[0]].copy();
        boolean allowed = false;

        if (!legacyMode) {
            if (item.grade < 9) {
                allowed = true;
            } else {
                UiRenderer.showMessage("\u0423\u0436\u0435 \u0441\u0430\u043c\u044b\u0439 \u0432\u044b\u0441\u043e\u043a\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c", (byte) 1);
                UiRenderer.setDialogActive(true);
                state = 0;
            }
        } else if (item.grade >= 9) {
            allowed = true;
        } else {
            UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0423\u0440\u043e\u0432\u0435\u043d\u044c", (byte) 1);
            UiRenderer.setDialogActive(true);
            state = 0;
        }

        if (allowed) {
            // Pending is cleared first so finishUpgrade waits for the answer to this request
            // rather than acting on an earlier one.
            GameData.setPending(false);
            // Tag upgrade selections with their counts and send the request
            item.subType = selectedValues[0];
            EquipmentItem stone = PlayerState.getInstance().bagItems[selectedSlots[1]].copy();
            stone.subType = selectedValues[1];
            int dayIndex = PlayerState.getInstance().dayIndex;
            PacketSender.sendSlotPairFlag(legacyMode, dayIndex,
                    MainCanvas.getShortValue(), selectedSlots[0], item,
                    selectedSlots[1], stone);
            // State 2 blocks slot input until finishUpgrade handles the result.
            state = 2;
            UiRenderer.showMessage("\u0423\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0435... ", (byte) 1);
        }
    }

    /**
     * States 2 and 4 overlay the message on their base view; an open dialog is painted over
     * whichever view is shown.
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            paintSlots(g);
        } else if (state == 2) {
            paintSlots(g);
            UiRenderer.paintMessage(g);
        } else if (state == 1) {
            paintList(g);
        } else if (state == 4) {
            paintList(g);
            UiRenderer.paintMessage(g);
        }
        if (UiRenderer.isDialogActive()) {
            UiRenderer.paintMessage(g);
        }
    }

    private void paintList(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        screen.npcMenu2.paint(g, true);
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, candidateCount, 40, candidates, true, (byte) 0, true);
    }

    private void paintSlots(Graphics g) {
        int px, py;
        int iconSize;

        UiRenderer.paintLeftPanel(g);
        screen.npcMenu2.paint(g, true);

        // Draw the two buttons below the slots
        for (int s = 0; s < 2; s++) {
            // Buttons sit 30 pixels apart, at x 69 for upgrade and 99 for cancel, 111 pixels below
            // panelTop.
            px = 99 + (s - 1) * 30;
            py = UiRenderer.panelTop + 76 + 35;

            if (s == 0) {
                g.drawImage(GameImages.getComposeDo(), px + 2, py + 9, 20);
            } else if (s == 1) {
                g.drawImage(GameImages.getComposeCancel(), px + 2, py + 9, 20);
            }

            boolean pointerOn = cursorRow == 1 & cursorSide == s;
            if (pointerOn) {
                ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), px + 14, py + 19, 8192);
            }
        }

        // iconSize holds the y at which the compose box and arrow are centred (anchor 3 is
        // HCENTER|VCENTER).
        iconSize = UiRenderer.panelTop + 15 + 49;
        g.drawImage(GameImages.getComposeBox(), 99, iconSize, 3);
        g.drawImage(GameImages.getComposeArrow(), 99, iconSize - 8, 3);

        // Draw selected items in slot boxes
        for (int sy = 0; sy < 2; sy++) {
            for (int sx = 0; sx < 2; sx++) {
                px = 99;
                py = iconSize;
                // Slot boxes are centred 8 pixels above that y at x 73 and 125; subtracting 13
                // gives their top-left, e.g. the left slot starts at (60, iconSize - 21).
                if (sx == 0) { px = 73; py -= 8; }
                else if (sx == 1) { px = 125; py -= 8; }
                px -= 13;
                py -= 13;

                if (sy == 0) {
                    g.drawImage(GameImages.getSmallIcon71(), px, py, 20);
                    if (selectedSlots[sx] != -1) {
                        EquipmentItem item = PlayerState.getInstance().bagItems[selectedSlots[sx]];
                        MapInfo entry = ObjectCache.getEntryFor(item);
                        ItemImageCache.drawItem(g, entry, px + 14 - 10, py + 14 - 10);
                    }
                } else if (sy == 1 && sx == cursorSide + 2 * cursorRow) {
                    StringBuffer label = new StringBuffer();
                    if (selectedSlots[sx] != -1) {
                        EquipmentItem item = PlayerState.getInstance().bagItems[selectedSlots[sx]];
                        label.append(ShortStringCache.getString(item.itemId));
                        // Items with flag 128 also show the placed count after an asterisk.
                        if (item.hasFlag128()) {
                            label.append("*");
                            label.append(selectedValues[sx]);
                        }
                    } else {
                        label.append(slotLabels[sx]);
                    }
                    int labelW = ScreenUtil.measureTextWidth(label.toString(),
                            g.getFont());
                    int labelH = g.getFont().getHeight();
                    // The label is centred under the slot, 32 pixels below its top, on a black box
                    // one pixel wider on each side.
                    int labelX = px + 14 - labelW / 2;
                    g.setColor(0);
                    g.fillRect(labelX - 1, py + 32 - 1, labelW + 2, labelH + 2);
                    g.setColor(9304319);
                    g.drawString(label.toString(), labelX, py + 32, 20);
                    ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), px + 14, py + 12, 8192);
                }
            }
        }

        UiRenderer.paintFrameBottom(g);
    }

    /**
     * Counts first and fills second so both arrays are sized exactly, and the filter depends on
     * cursorSide at call time. The list cursor and scroll restart at the first entry before
     * switching to state 1.
     */
    private void buildCandidates() {
        PlayerState ps = PlayerState.getInstance();

        candidateCount = 0;
        for (byte i = 0; i < ps.bagCount; i++) {
            EquipmentItem item = ps.bagItems[i];
            if (isCandidate(item)) candidateCount++;
        }
        candidates = new EquipmentItem[candidateCount];
        candidateSlots = new byte[candidateCount];
        candidateCount = 0;
        for (byte i = 0; i < ps.bagCount; i++) {
            EquipmentItem item = ps.bagItems[i];
            if (isCandidate(item)) {
                candidates[candidateCount] = item.copy();
                candidateSlots[candidateCount] = i;
                candidateCount++;
            }
        }
        UiRenderer.setBagSelected((byte) 0);
        UiRenderer.setBagScroll(0);
        state = 1;
    }

    /**
     * The left slot takes items with isIdInRange and not isType19; the right slot takes only the
     * fixed stone ids of the current mode.
     */
    private boolean isCandidate(EquipmentItem item) {
        if (cursorSide == 0) {
            // Left slot: equipment items
            return item.isIdInRange() & !item.isType19();
        } else if (cursorSide == 1) {
            // Right slot: upgrade stones
            int id = item.itemId;
            if (!legacyMode) {
                return id == 4620 || id == 4621;
            }
            return id == 4642;
        }
        return false;
    }

    public static void setLegacyMode(boolean legacy) {
        legacyMode = legacy;
    }
}
