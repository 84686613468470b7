/*
 * Runs an NPC shop as a small state machine driven by stage. reset asks the server for the goods,
 * and update polls GameData flags to move from loading to the item list, then from a pending
 * purchase to a result message. Key handlers move between the list, the item details, quantity
 * entry and the result. completePurchase checks money and bag space locally before sending the
 * purchase. paint chooses a waiting screen, list, details or overlay from the same stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
    private MainCanvas owner;
    // 5 loading the list, 0 item list, 1 item details, 2 quantity entry, 3 purchase pending, 4 result message
    private int stage;

    /**
     * Indexed by the result code read in update; index 1 and index 2 are also shown directly by
     * completePurchase for too little money and a full bag.
     */
    private static final String[] messages = { "Покупка завершина", "Qian Bugou", "Рюкзак полон ", "Нет таких изделий" };

    public ShopScreen(MainCanvas owner) {
        this.owner = owner;
        this.stage = 5;
    }

    /**
     * Clearing the busy flag before sending the request lets update tell when the item list has
     * arrived.
     */
    public final void reset() {
        this.stage = 5;
        ScreenUtil.frameCounter = 0;
        GameData.setBusy(false);
        PacketSender.sendShortCommand(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue());
        UiRenderer.initBag();
    }

    private static void clearPending() {
        GameData.clearQuests();
    }

    /**
     * Polled every frame. When the list arrives, the selection starts at 0, or at -1 if the shop
     * has no items. When a purchase finishes, the result code picks a message, and any code
     * outside 0 to 3 gets a generic error text.
     */
    public final void update() {
        byte result;
        if (this.stage == 5 && GameData.isBusy()) {
            this.stage = 0;
            UiRenderer.setBagScroll(0);
            UiRenderer.setBagSelected((byte) (GameData.getQuestIndex() > 0 ? 0 : -1));
        }
        if (this.stage == 3 && GameData.isPaused()) {
            result = GameData.getMode();
            StringBuffer text = new StringBuffer();
            if (result < messages.length && result >= 0) {
                text.append(messages[result]);
            } else {
                text.append("Неожиданная ошибка");
            }

            EquipmentItem item = GameData.getQuest(UiRenderer.getBagSelected());
            // Only success (code 0) changes local state: the item is added to the bag and its
            // price subtracted, e.g. quantity 5 at 20 coins takes 100.
            if (result == 0) {
                PlayerState.getInstance().addBagItem(item);
                int price = item.hasFlag128() ? item.subType * item.coins : item.coins;
                PlayerState.getInstance().pet.addMoney(-price);
                text.append(UiRenderer.formatMoney(price));
            }

            UiRenderer.showMessage(text.toString(), (byte) 1);
            this.stage = 4;
        }
    }

    /**
     * Builds the description text for the selected item and switches to the details stage; also
     * used to leave quantity entry.
     */
    private void showPurchasePrompt() {
        EquipmentItem item = GameData.getQuest(UiRenderer.getBagSelected());
        short itemId = item.itemId;
        StringBuffer description;
        UiRenderer.setList((description = UiRenderer.buildItemDescription(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item)).toString(), 132, 153 - UiRenderer.getLineHeight());
        this.stage = 1;
    }

    public final void handleKey(int key) {
        if (this.stage == 0) {
            this.handleMenuKey(key);
        } else if (this.stage == 1) {
            this.handlePromptKey(key);
        } else if (this.stage == 2) {
            this.handleSelectionKey(key);
        } else if (this.stage == 4) {
            this.handleResultKey(key);
        }
    }

    /**
     * Confirm opens the details and back leaves the shop. Other keys move the grid cursor, but
     * only when the shop has items.
     */
    private void handleMenuKey(int key) {
        if (key == 5 || key == 21) {
            this.showPurchasePrompt();
        } else if (key == 22) {
            clearPending();
            this.owner.leaveScreen(8);
            this.owner.setScreen(3);
        } else if (GameData.getQuestIndex() > 0) {
            UiRenderer.moveBagCursor(key, GameData.getQuestIndex());
        }

    }

    /**
     * Key 6 buys. Items with flag 128 first ask for a quantity starting at 1; other items are
     * bought as they stand. Confirm and back both return to the list.
     */
    private void handlePromptKey(int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 6) {
                EquipmentItem item;
                if ((item = GameData.getQuest(UiRenderer.getBagSelected())).hasFlag128()) {
                    this.stage = 2;
                    UiRenderer.setNumberInput(1);
                } else {
                    this.completePurchase((byte) 0);
                }
            } else if (key == 3) {
                UiRenderer.scrollListUp();
            } else if (key == 1) {
                UiRenderer.scrollListDown();
            }

        } else {
            this.stage = 0;
        }
    }

    /**
     * A non-zero quantity overwrites the item's subType, which is then used as the multiplier in
     * the price. A refusal for money or bag space goes straight to the result stage without
     * sending anything.
     */
    private void completePurchase(byte quantity) {
        this.stage = 3;
        ScreenUtil.frameCounter = 0;
        GameData.setPaused(false);
        int dayIndex = PlayerState.getInstance().dayIndex;
        EquipmentItem item = GameData.getQuest(UiRenderer.getBagSelected());
        if (quantity != 0) {
            item.subType = quantity;
        }

        // Marks an item with a price of 0 when the purchase is sent.
        byte isFree = (byte) (item.coins == 0 ? 1 : 0);
        int price = item.hasFlag128() ? item.subType * item.coins : item.coins;
        if (PlayerState.getInstance().pet.exp < price) {
            UiRenderer.showMessage(messages[1], (byte) 1);
            this.stage = 4;
        } else if (PlayerState.getInstance().isBagFull(item)) {
            UiRenderer.showMessage(messages[2], (byte) 1);
            this.stage = 4;
        } else {
            PacketSender.sendItemEquip(dayIndex, MainCanvas.getShortValue(), isFree, item);
        }
    }

    /**
     * Back deletes a digit, and once nothing is left to delete it returns to the details. Confirm
     * buys only a non-zero quantity.
     */
    private void handleSelectionKey(int key) {
        if (key != 21 && key != 5) {
            if (key == 22) {
                if (!UiRenderer.backspaceNumber()) {
                    this.showPurchasePrompt();
                }
            } else {
                int keyCode;
                // digits 0-9 extend the quantity
                if (key != -1 && (keyCode = GameCanvas.lastKeyCode) >= 48 & keyCode <= 57) {
                    UiRenderer.appendDigit(keyCode - 48);
                }
            }
        } else {
            byte quantity;
            if ((quantity = (byte) UiRenderer.getNumberInput()) != 0) {
                this.completePurchase(quantity);
            }

        }
    }

    /**
     * Stays on the message until UiRenderer reports it was dismissed, then returns to the list.
     */
    private void handleResultKey(int key) {
        if (UiRenderer.handleKey(key)) {
            this.stage = 0;
        }

    }

    /**
     * Stages 5 and 3 both wait on the server, so both only show the waiting screen.
     */
    public final void paint(Graphics graphics) {
        if (this.stage == 5) {
            UiRenderer.paintWaiting(graphics);
        } else if (this.stage == 3) {
            UiRenderer.paintWaiting(graphics);
        } else if (this.stage == 0) {
            this.paintMenu(graphics);
            UiRenderer.paintFrameBottom(graphics);
        } else if (this.stage == 1) {
            this.paintPrompt(graphics);
        } else if (this.stage == 2) {
            this.paintPrompt(graphics);
            UiRenderer.paintNumberPad(graphics, 33);
        } else if (this.stage == 4) {
            this.paintMenu(graphics);
            UiRenderer.paintMessage(graphics);
        }
    }

    private void paintMenu(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        this.owner.npcDialogMenu.paint(graphics, true);
        // Draws the shop goods as a grid, using the same count that the key handler uses to bound
        // the cursor.
        UiRenderer.paintItemGridSimple(graphics, 33, UiRenderer.panelTop, GameData.getQuestIndex(), 10000, GameData.getQuests(), true, (byte) 1, false);
        UiRenderer.paintFrameBottom(graphics);
    }

    private void paintPrompt(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        this.owner.npcDialogMenu.paint(graphics, true);
        EquipmentItem item = GameData.getQuest(UiRenderer.getBagSelected());
        UiRenderer.paintListWithColor(graphics, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
        // Hint for key 6, the buy key in handlePromptKey, drawn one line above the bottom of the
        // panel.
        UiRenderer.paintHighlightText(graphics, "1 купить", 99, UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight());
    }
}
