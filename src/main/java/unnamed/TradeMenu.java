/*
 * A bag screen that moves items from the player's bag into the store or discards them, driven by
 * the int state. From the bag list, select opens item info. There, key 6 stores the item, directly
 * or after a count entry for stackable items. buyItem sends the request and waits in
 * STATE_OPERATION_RESULT, where update polls GameData and, on rank 0, applies completeSale locally
 * before showing a message. Key 8 asks for confirmation to discard, and commitSale sends the
 * discard and removes the item at once. items and bagCount mirror PlayerState and are refreshed
 * after each change. The selected slot, number input and dialog flags live in UiRenderer and are
 * shared across states.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TradeMenu {

    private MainCanvas owner;

    /**
     * Holds one of the STATE_ constants (0..7) declared further down.
     */
    private int state;
    /**
     * Assigned straight from PlayerState.bagItems, and indexed by UiRenderer's bag selection.
     */
    private EquipmentItem[] items;

    private byte bagCount;
    /**
     * Count chosen for storing; it is kept so completeSale removes the same amount from the bag
     * once the reply arrives.
     */
    private byte quantity;

    /**
     * Indexed by the rank from GameData; a rank outside 0..2 shows a generic error instead.
     */
    private static final String[] MESSAGES = {
        "Успешно",
        "У вас есть свой склад",
        "Пакет удалён из неправельного пункта",
    };

    /**
     * The item copy actually sent to the store, with subType set to the chosen count; it is added
     * to the local store only on success.
     */
    private EquipmentItem pendingItem;

    public TradeMenu(MainCanvas owner) {
        this.owner = owner;
        state = STATE_BAG;
    }

    public final void reset() {
        UiRenderer.initBag();
        // true asks resetBag for a fresh selection; refreshes after an operation pass false to
        // keep the cursor.
        refreshBag(true);

        UiRenderer.setConfirmFlag(false);

        UiRenderer.setDialogActive(false);

        state = STATE_BAG;
    }

    private void refreshBag(boolean reset) {
        items = PlayerState.getInstance().bagItems;
        bagCount = PlayerState.getInstance().bagCount;
        UiRenderer.resetBag(reset, bagCount);
    }

    public final void update() {
        switch (state) {
            case STATE_OPERATION_RESULT:
                // Polled each frame until a reply arrives; buyItem cleared hasReward before
                // sending.
                if (GameData.hasReward()) {
                    byte rank;
                    if ((rank = GameData.getRank()) == 0) {
                        // Rank 0 is success, and only then is the item moved locally; the message
                        // is shown for every rank.
                        completeSale();
                    }
                    final StringBuffer b = new StringBuffer();
                    if (rank >= MESSAGES.length || rank < 0) {
                        b.append("Неожиданная ошибка");
                    } else {
                        b.append(MESSAGES[rank]);
                    }
                    showMessage(b.toString());
                }
                break;
        }
    }

    private void completeSale() {
        addToStore(pendingItem);
        // Uses the current bag selection, so the selection must not change between sending and the
        // reply.
        PlayerState.getInstance().consumeBagItem(UiRenderer.getBagSelected(), quantity);
        items = PlayerState.getInstance().bagItems;
        bagCount = PlayerState.getInstance().bagCount;
        UiRenderer.resetBag(false, bagCount);
    }

    private static void addToStore(final EquipmentItem item) {
        // A shop selection of -1 is set to 0 so the store has a valid selection once it holds an
        // item.
        if (UiRenderer.getShopSelected() == -1) {
            UiRenderer.setShopSelected((byte) 0);
        }

        final PlayerState p = PlayerState.getInstance();

        // Stackable items top up existing stacks of the same id to 99. For example, a stack of 95
        // plus 10 becomes 99, leaving 6, which goes on to the next matching stack or into a new
        // slot. qty + rest is computed as an int, at most 198, so the comparison cannot overflow a
        // byte.
        if (item.hasFlag128()) {
            // stackable: fill existing stacks up to 99, the rest goes to a new slot
            byte rest = item.subType;
            for (int i = 0; i < p.storeCount; ++i) {
                if (p.storeItems[i].itemId == item.itemId) {
                    final byte qty;
                    if ((qty = p.storeItems[i].subType) < 99) {
                        if (qty + rest > 99) {
                            p.storeItems[i].subType = 99;
                            rest = (byte) (qty + rest - 99);
                        } else {
                            final byte newQty = (byte) (p.storeItems[i].subType + rest);
                            p.storeItems[i].subType = newQty;
                            rest = 0;
                        }
                    }
                    if (rest == 0) {
                        break;
                    }
                }
            }
            if (rest > 0) {
                final byte offset = p.storeCount;
                p.storeItems[offset] = item.copy();
                p.storeItems[offset].subType = rest;
                ++p.storeCount;
            }
            return;
        }

        // Non-stackable items take the next free slot; room is assumed from the isStoreFull check
        // in buyItem.
        final byte offset = p.storeCount;
        p.storeItems[offset] = item.copy();
        ++p.storeCount;
    }

    private void clearItems() {
        items = null;
        bagCount = 0;
    }

    private void showSelectedItemInfo() {
        // Requires a valid bag selection; handleListKey only calls this when the selection is not
        // -1.
        final EquipmentItem item = items[UiRenderer.getBagSelected()];

        final StringBuffer text = UiRenderer.buildItemDescription(
                ShortStringCache.getString(item.itemId), UiRenderer.getItemName(item.itemId), item);

        text.append("/m");

        // Stackable items show their stack size from subType; all others show 1.
        final byte qty = item.hasFlag128() ? item.subType : 1;
        text.append(":");
        text.append(qty);

        // The list is one line shorter than the panel to leave room for the key hint drawn by
        // renderItemInfo.
        UiRenderer.setList(text.toString(), 132, 153 - UiRenderer.getLineHeight());

        this.state = STATE_ITEM_INFO;
    }

    private static final int STATE_BAG = 0;
    private static final int STATE_OPERATION_RESULT = 3;

    private void showMessage(final String msg) {
        UiRenderer.showMessage(msg, (byte) 1);
        state = STATE_DIALOG;
    }

    private static final int STATE_DIALOG = 4;

    public final void onKey(final int key) {
        if (UiRenderer.isDialogActive()) {
            // An open dialog takes every key before any state handler sees it.
            UiRenderer.handleKey(key);
            return;
        }

        if (state == STATE_BAG) {
            handleListKey(key);
        } else if (state == STATE_ITEM_INFO) {
            handleItemKey(key);
        } else if (state == STATE_REMOVE_COUNT) {
            handleCountKey(key);
        } else if (state == STATE_DIALOG) {
            handleMessageKey(key);
        } else if (state == STATE_CONFIRM_DISPOSE) {
            handleConfirmKey(key);
        } else if (state == STATE_SELL_COUNT) {
            handleQuantityKey(key);
        } else if (state == STATE_SELL_ERROR) {
            handleErrorKey(key);
        }
    }

    private static final int STATE_SELL_ERROR = 6;

    private void handleErrorKey(final int key) {
        switch (key) {
            case 5:
                // fall through
            case 21:
                // fall through
            case 22:
                // Dismissing the range error returns to item info rather than the count entry.
                state = STATE_ITEM_INFO;
                return;
        }
    }

    private static final int STATE_SELL_COUNT = 5;

    /**
     * Handles the count entry for discarding a stackable item. The input is cast to a byte and
     * compared with the stack size. For a stack of 5, input 7 shows an error and switches to
     * STATE_SELL_ERROR. Zero does nothing and stays in this state, and any other value calls
     * commitSale.
     */
    private void handleQuantityKey(final int key) {
        switch (key) {
            case 5:
                // fall through
            case 21:
                byte qty;
                if ((qty = (byte) UiRenderer.getNumberInput()) > items[UiRenderer.getBagSelected()].subType) {
                    UiRenderer.showMessage("Введи Число из диапазона!", (byte) 2);
                    state = STATE_SELL_ERROR;
                    return;
                }
                if (qty != 0) {
                    commitSale(qty);
                }
                return;
            case 22:
                // Backspace returns false when there is nothing left to erase, which leaves count
                // entry for item info.
                if (!UiRenderer.backspaceNumber()) {
                    state = STATE_ITEM_INFO;
                }
                return;
            default:
                if (key != -1) {
                    // Digits come from the raw key code, not the mapped key value.
                    final int c = GameCanvas.lastKeyCode;
                    if ((c >= '0') & (c <= '9')) {
                        final int digit = c - '0';
                        UiRenderer.appendDigit(digit);
                    }
                }
        }
    }

    private void handleListKey(final int key) {
        // Select opens item info only when a bag slot is selected (-1 means none).
        if (key == 5 || key == 21) {
            if (UiRenderer.getBagSelected() == -1) {
                return;
            }
            GameData.setVisible(false);
            showSelectedItemInfo();
            return;
        }
        if (key == 22) {
            clearItems();
            // Back drops the bag reference and hands control to owner screen 10.
            owner.screen = 10;
            return;
        }
        // Cursor movement is skipped entirely when the bag is empty.
        if (bagCount <= 0) {
            return;
        }
        UiRenderer.moveBagCursor(key, bagCount);
    }

    private void buyItem(final byte qty) {
        GameData.setHasReward(false);
        final int dayIndex = PlayerState.getInstance().dayIndex;
        // Works on a fresh copy of the bag item so setting the count does not alter the bag entry
        // before the server answers.
        pendingItem = PlayerState.getInstance().copyBagItem(UiRenderer.getBagSelected()).copy();
        pendingItem.subType = qty;

        // If the store has no room, a message is shown and nothing is sent.
        if (PlayerState.getInstance().isStoreFull(pendingItem)) {
            showMessage("Склад полон");
            return;
        }

        final byte dest = UiRenderer.getBagSelected();

        // Sends dayIndex, MainCanvas.getShortValue(), 0, the bag slot and the copied item, then
        // waits for the reply in update.
        PacketSender.sendStoreOpen(dayIndex, MainCanvas.getShortValue(), (byte) 0, dest, pendingItem);
        state = STATE_OPERATION_RESULT;
    }

    private void handleItemKey(final int key) {
        // While the discard choice is shown, only choice index 0 reacts: 5 or 21 confirms and 22
        // cancels.
        if (UiRenderer.isConfirmFlag()) {
            if (UiRenderer.getSelectedIndex() == 0) {
                if (key == 5 || key == 21) {
                    UiRenderer.setConfirmFlag(false);
                    final EquipmentItem item = items[UiRenderer.getBagSelected()];
                    // A stack larger than one asks how many to discard, starting the input at 1;
                    // otherwise one unit is discarded at once.
                    if (item.hasFlag128() & item.subType > 1) {
                        UiRenderer.setNumberInput(1);
                        state = STATE_SELL_COUNT;
                    } else {
                        commitSale((byte) 1);
                    }
                    return;
                }
                if (key == 22) {
                    UiRenderer.setConfirmFlag(false);
                }
            }
            return;
        }

        switch (key) {
            case 5:
                // fall through
            case 21:
                // fall through
            case 22:
                state = STATE_BAG;
                return;

            // Key 6 stores the item: non-stackable items go straight to buyItem with a count of 1,
            // and stackable ones open count entry.
            case 6:
                final EquipmentItem item = items[UiRenderer.getBagSelected()];
                if (!item.hasFlag128()) {
                    quantity = 1;
                    buyItem((byte) 1);
                    return;
                }
                state = STATE_REMOVE_COUNT;
                UiRenderer.setNumberInput(1);
                return;

            // Key 8 opens the discard confirmation with option 0 preselected; handling then
            // continues at the top of this method.
            case 8:
                UiRenderer.setConfirmFlag(true);
                UiRenderer.setSelectedIndex(0);
                UiRenderer.showChoice("Вы хотите выкинуть вещь?", "ОК", "Отмена", (byte) 1);
                break;
            case 3:
                UiRenderer.scrollListUp();
                break;
            case 1:
                UiRenderer.scrollListDown();
                break;
        }
    }

    /**
     * Sends a copy whose subType is the chosen count, then updates the bag locally without waiting
     * for a reply. Stackable items consume that count, and others pass 0. Any exception from
     * consumeBagItem is printed so the refresh, the message and the return to the list still
     * happen.
     */
    private void commitSale(final byte quantity) {
        GameState.setCanJoin(false);
        EquipmentItem item;
        (item = items[UiRenderer.getBagSelected()].copy()).subType = quantity;
        PacketSender.sendSlotAction(PlayerState.getInstance().dayIndex, UiRenderer.getBagSelected(), (byte) 1, item);
        item = items[UiRenderer.getBagSelected()];
        try {
            PlayerState.getInstance().consumeBagItem(UiRenderer.getBagSelected(), item.hasFlag128() ? quantity : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshBag(false);
        UiRenderer.showMessage("Вещь выброшена", (byte) 1);
        UiRenderer.setDialogActive(true);
        state = STATE_BAG;
    }

    private static final int STATE_ITEM_INFO = 1;

    private static final int STATE_CONFIRM_DISPOSE = 7;
    private static final int STATE_REMOVE_COUNT = 2;

    /**
     * Handles the count entry for storing. A positive count no larger than the stack goes to
     * buyItem, and zero is ignored. A count above the stack shows a message and switches to
     * STATE_CONFIRM_DISPOSE; from there, 5, 21 or 22 returns here.
     */
    private void handleCountKey(final int key) {
        switch (key) {
            case 21:
                // fall through
            case 5:
                byte qty;
                if ((qty = (byte) UiRenderer.getNumberInput()) <= items[UiRenderer.getBagSelected()].subType) {
                    if (qty > 0) {
                        quantity = qty;
                        buyItem(qty);
                    }
                    return;
                }
                UiRenderer.showMessage("Неодекватное число", (byte) 1);
                state = STATE_CONFIRM_DISPOSE;
                return;
            case 22:
                if (!UiRenderer.backspaceNumber()) {
                    // Erasing past the first digit rebuilds the item info text and returns to that
                    // state.
                    showSelectedItemInfo();
                }
                return;
            default:
                if (key != -1) {
                    final int c = GameCanvas.lastKeyCode;
                    if ((c >= '0') & (c <= '9')) {
                        final int digit = c - '0';
                        UiRenderer.appendDigit(digit);
                    }
                }
        }
    }

    /**
     * Closing a result message returns to the bag list.
     */
    private void handleMessageKey(final int key) {
        switch (key) {
            case 5:
                // fall through
            case 21:
                // fall through
            case 22:
                state = STATE_BAG;
                break;
        }
    }

    private void handleConfirmKey(final int key) {
        switch (key) {
            case 5:
                // fall through
            case 21:
                // fall through
            case 22:
                state = STATE_REMOVE_COUNT;
                return;
        }
    }

    public final void paint(final Graphics g) {
        // Only the waiting indicator is drawn while a store reply is pending.
        if (state == STATE_OPERATION_RESULT) {
            UiRenderer.paintWaiting(g);
            return;
        }
        if (state == STATE_BAG) {
            renderList(g);
        } else if (state == STATE_ITEM_INFO) {
            renderItemInfo(g);
        } else if (state == STATE_REMOVE_COUNT) {
            renderItemInfo(g);
            UiRenderer.paintNumberPad(g, 33);
        } else if (state == STATE_DIALOG || state == STATE_CONFIRM_DISPOSE) {
            renderList(g);
            UiRenderer.paintMessage(g);
        } else if (state == STATE_SELL_COUNT) {
            renderItemInfo(g);
            UiRenderer.paintNumberPad(g, 33);
        } else if (state == STATE_SELL_ERROR) {
            renderItemInfo(g);
            UiRenderer.paintMessage(g);
        }
        // Dialog and choice overlays are drawn last, on top of whatever the state painted.
        if (UiRenderer.isDialogActive()) {
            UiRenderer.paintMessage(g);
        }
        if (UiRenderer.isConfirmFlag()) {
            UiRenderer.paintChoice(g);
        }
    }

    private void renderList(final Graphics g) {
        UiRenderer.paintLeftPanel(g);
        owner.npcMenu2.paint(g, true);
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, bagCount, 40,
                items, true, (byte) 0, true);
        UiRenderer.paintFrameBottom(g);
    }

    private void renderItemInfo(final Graphics g) {
        UiRenderer.paintLeftPanel(g);
        owner.npcMenu2.paint(g, true);
        final EquipmentItem item = items[UiRenderer.getBagSelected()];
        UiRenderer.paintListWithColor(g, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
        // The hint sits one line above the panel's inner bottom (panelTop + 153 - 15 -
        // lineHeight), in the space left by the shortened list.
        UiRenderer.paintHighlightText(g, "1 положить3 отмена", 99, UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight());
    }

}
