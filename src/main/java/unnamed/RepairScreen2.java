/*
 * Runs a repair dialog over the tradeable items in the player's bag. reset() collects their bag
 * indices, and handleKey() picks one item (mode 0) or all of them (mode 1), checks that something
 * is worn, prices it and asks for confirmation, after which startRepair() sends the request.
 * finishRepair() is then polled; only when a request is pending and GameData reports a reply does
 * it apply the repair, show the outcome and move to state 3, whose keys return to the item grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RepairScreen2 {
    private MainCanvas screen;
    /**
     * 0 item grid, 1 confirmation, 2 waiting for the reply, 3 result message.
     */
    private byte state;
    private int count;
    /**
     * Bag indices of the tradeable items in bag order; count is how many there are, and the bag
     * cursor indexes this array.
     */
    private int[] indices;
    private byte mode;
    /**
     * Bag index of the chosen item in mode 0, or 0 in mode 1; sent with the request.
     */
    private byte selected;
    /**
     * Price computed before asking, and subtracted from the pet's money on success.
     */
    private int cost;

    public RepairScreen2(MainCanvas v) {
        this.screen = v;
        this.state = 0;
    }

    public final void reset() {
        this.state = 0;
        PlayerState player = PlayerState.getInstance();

        // The first pass counts to size the array exactly; the second fills it, reusing count as
        // the write position, so count ends with the same value.
        count = 0;
        for (int i = 0; i < player.bagCount; ++i) {
            if (player.bagItems[i].isTradeable()) {
                ++count;
            }
        }

        indices = new int[count];
        count = 0;
        for (int i = 0; i < player.bagCount; ++i) {
            if (player.bagItems[i].isTradeable()) {
                indices[count] = i;
                ++count;
            }
        }

        UiRenderer.initBag();
        UiRenderer.resetBag(true, count);
    }

    public final void finishRepair() {
        // State 2 limits this to times when a request is pending; startRepair clears the in-battle
        // flag, so a new reply has to set it.
        if (this.state == 2 && GameData.isInBattle()) {
            byte result;
            // Judging by the messages shown, result 0 is success, 1 is lack of money and any other
            // value is failure.
            if ((result = GameData.getBattleState()) == 0) {
                this.applyRepair();
                this.state = 3;
                UiRenderer.showMessage("Отремонтировано!!!", (byte) 1);
            } else if (result == 1) {
                this.state = 3;
                UiRenderer.showMessage("Недостаточно денег!", (byte) 1);
            } else {
                this.state = 3;
                UiRenderer.showMessage("Невозможно восстановить", (byte) 1);
            }
        }
    }

    private void applyRepair() {
        if (this.mode == 0) {
            int idx = this.indices[UiRenderer.getBagSelected()];
            EquipmentItem item = PlayerState.getInstance().bagItems[idx];
            int max = ObjectCache.getEntry(item.itemId).frameCount;
            // Repair sets the item's state to the frame count of its cache entry, the same maximum
            // that needsRepair compares against.
            item.setState(max);
        } else if (this.mode == 1) {
            for (int i = 0; i < this.count; ++i) {
                int idx = this.indices[i];
                EquipmentItem item = PlayerState.getInstance().bagItems[idx];
                int max = ObjectCache.getEntry(item.itemId).frameCount;
                item.setState(max);
            }
        }
        PlayerState.getInstance().pet.addMoney(-this.cost);
    }

    /**
     * An item needs repair when its state is below that maximum; in mode 1, one worn item is
     * enough.
     */
    private boolean needsRepair() {
        if (this.mode == 0) {
            int idx = this.indices[UiRenderer.getBagSelected()];
            EquipmentItem item = PlayerState.getInstance().bagItems[idx];
            MapInfo info = ObjectCache.getEntry(item.itemId);
            if (info.frameCount > item.state) {
                return true;
            }
        } else if (this.mode == 1) {
            for (int i = 0; i < this.count; ++i) {
                int idx = this.indices[i];
                EquipmentItem item = PlayerState.getInstance().bagItems[idx];
                MapInfo info = ObjectCache.getEntry(item.itemId);
                if (info.frameCount > item.state) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The price is the sum of getItemSellPrice over the items in scope, so in mode 1 every listed
     * item counts, worn or not.
     */
    private int repairCost() {
        int total = 0;
        if (this.mode == 0) {
            int idx = this.indices[UiRenderer.getBagSelected()];
            total += UiRenderer.getItemSellPrice(PlayerState.getInstance().bagItems[idx]);
        } else if (this.mode == 1) {
            for (int i = 0; i < this.count; ++i) {
                int idx = this.indices[i];
                total += UiRenderer.getItemSellPrice(PlayerState.getInstance().bagItems[idx]);
            }
            return total;
        }
        return total;
    }

    private void startRepair() {
        GameData.setInBattle(false);
        int day;
        PacketSender.sendTriggerEvent(day = PlayerState.getInstance().dayIndex,
                MainCanvas.getShortValue(), this.mode, (byte) 1, this.selected);
        UiRenderer.showMessage("Ремонт… …", (byte) 1);
        this.state = 2;
    }

    private void askConfirm() {
        String question;
        question = new StringBuffer("Вы хотите отремонтировать ?")
                .append(UiRenderer.formatMoney(this.cost)).toString();
        UiRenderer.showChoice(question, "Ремонт",
                "Отмена", (byte) 1);
        this.state = 1;
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            handleMainKey(key);
        } else if (this.state == 3) {
            handleResultKey(key);
        } else if (this.state == 1) {
            handleConfirmKey(key);
        }
    }

    private void handleConfirmKey(int key) {
        if (key == 5 || key == 21) {
            this.startRepair();
            return;
        }
        if (key == 22) {
            this.state = 0;
        }
    }

    private void handleResultKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            this.state = 0;
        }
    }

    private void handleMainKey(int key) {
        // The count check keeps getBagSelected from indexing an empty array.
        if (key == 5 || key == 21) {
            if (this.count > 0) {
                this.mode = 0;
                this.selected = (byte) this.indices[UiRenderer.getBagSelected()];
                if (this.needsRepair()) {
                    this.cost = this.repairCost();
                    this.askConfirm();
                } else {
                    this.state = 3;
                    UiRenderer.showMessage("Ремонт не нужен, вещь цела", (byte) 1);
                }
            }
        } else if (key == 22) {
            this.screen.leaveScreen(14);
            this.screen.changeScreen(12);
        } else if (key == 6) {
            // Key 6 covers all listed items; with none listed, needsRepair returns false and the
            // message is shown.
            this.mode = 1;
            this.selected = 0;
            if (this.needsRepair()) {
                this.cost = this.repairCost();
                this.askConfirm();
            } else {
                this.state = 3;
                UiRenderer.showMessage("Невозможно закончить ремонт вещей", (byte) 1);
            }
        } else {
            // Any other key moves the grid cursor within count items.
            UiRenderer.moveBagCursor(key, this.count);
        }
    }

    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.paintRepair(g);
        } else if (this.state == 2) {
            this.paintRepair(g);
            UiRenderer.paintMessage(g);
        } else if (this.state == 3) {
            this.paintRepair(g);
            UiRenderer.paintMessage(g);
        } else if (this.state == 1) {
            this.paintRepair(g);
            UiRenderer.paintChoice(g);
        }
    }

    private void paintRepair(Graphics g) {
        this.screen.npcMenu.paintWithBackground(g, true);

        int px = UiRenderer.panelTop;

        UiRenderer.paintItemGridIndexed(g, 33, px, this.count, 40, this.indices,
                PlayerState.getInstance().bagItems, false, (byte) 0, true);
        // The hint sits one line height plus 15 pixels above the bottom of the 153-pixel panel.
        UiRenderer.paintHighlightText(g, "1 ремонт всего", 99,
                px + 153 - 15 - UiRenderer.getLineHeight());
    }
}
