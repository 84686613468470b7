/*
 * Drives the screen for selling bag items as a state machine: `handleKey` dispatches on `state`,
 * `paint` draws the matching view, and `confirmSale` finishes a sale while waiting. The usual flow
 * is list, then detail, then a notice, quantity input or sending, then waiting, then the result,
 * then back to the list. Items and their count come from `PlayerState`'s bag and are re-read after
 * a successful sale. The selected index lives in `UiRenderer`'s bag cursor, which all these
 * methods share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SellScreen {
    private MainCanvas canvas;
    // 0 item list, 1 item detail, 2 notice, 3 quantity input, 4 waiting for reply, 5 result message
    private int state;
    private EquipmentItem[] items;
    /**
     * Holds the number of bag items, not a price; it bounds the cursor and the grid.
     */
    private byte saleValue;
    /**
     * The amount chosen for stackable (flag 128) items, or 0 when a single item is sold.
     */
    private byte quantity;
    private static final String[] messages = {"Продажа завершина. Доход ", "Продажа не удалась"};

    public SellScreen(MainCanvas mc) {
        this.canvas = mc;
        this.state = 0;
    }

    public final void beginSession() {
        this.items = PlayerState.getInstance().bagItems;
        this.saleValue = PlayerState.getInstance().bagCount;
        this.state = 0;
        UiRenderer.initBag();
        UiRenderer.setBagScroll(0);
        // -1 means nothing is selected, and `handleIdleKey` checks for it before opening details.
        UiRenderer.setBagSelected((byte) (this.saleValue > 0 ? 0 : -1));
    }

    private void resetSelection() {
        this.items = null;
        this.saleValue = 0;
    }

    public final void confirmSale() {
        // Calls made outside state 4, or before `GameData` reports visible, do nothing. Stage 0
        // counts as success and any other stage as failure.
        if (this.state == 4 && GameData.isVisible()) {
            String msg = messages[GameData.getStage() == 0 ? 0 : 1];
            if (GameData.getStage() == 0) {
                EquipmentItem item = this.items[UiRenderer.getBagSelected()];
                // Stackable items are priced per unit. For example, 3 units at 10 coins give 30,
                // and a byte value of 50 turns that into 30*50/100 = 15, with integer division
                // truncating.
                int baseSale = item.hasFlag128() ? this.quantity * item.coins : item.coins;
                int adjustedPrice = baseSale * MainCanvas.getByteValue() / 100;
                PlayerState.getInstance().pet.addMoney(adjustedPrice);
                PlayerState.getInstance().consumeBagItem(UiRenderer.getBagSelected(), this.quantity);
                // The bag contents and count change after consuming, so both are re-read before
                // the grid is reset.
                this.items = PlayerState.getInstance().bagItems;
                this.saleValue = PlayerState.getInstance().bagCount;
                UiRenderer.resetBag(false, this.saleValue);
                msg = new StringBuffer(String.valueOf(msg)).append(UiRenderer.formatMoney(adjustedPrice)).toString();
            }
            showMessage(msg);
        }
    }

    private void showSellPrompt() {
        EquipmentItem item = this.items[UiRenderer.getBagSelected()];
        short itemId = item.itemId;
        StringBuffer desc = UiRenderer.buildItemDescriptionFull(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item, true, false, MainCanvas.getByteValue());
        desc.append("/m");
        if (item.hasFlag128()) {
            desc.append(":");
            desc.append(item.subType);
        }
        UiRenderer.setList(desc.toString(), 132, 153 - UiRenderer.getLineHeight());
        this.state = 1;
    }

    private void showMessage(String message) {
        UiRenderer.showMessage(message, (byte) 1);
        this.state = 5;
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            handleIdleKey(key);
        } else if (this.state == 1) {
            handleConfirmKey(key);
        } else if (this.state == 2) {
            handlePromptKey(key);
        } else if (this.state == 3) {
            handleQuantityKey(key);
        } else if (this.state == 5) {
            handleResultKey(key);
        }
    }

    private void handleIdleKey(int key) {
        // 5 or 21 opens the selected item's details, 22 leaves the screen, and other keys move the
        // cursor only when the bag is not empty.
        if (key == 5 || key == 21) {
            if (UiRenderer.getBagSelected() != -1) {
                GameData.setVisible(false);
                showSellPrompt();
            }
        } else if (key == 22) {
            resetSelection();
            this.canvas.leaveScreen(7);
            this.canvas.changeScreen(3);
        } else if (this.saleValue > 0) {
            UiRenderer.moveBagCursor(key, this.saleValue);
        }
    }

    private void startSale(byte amount) {
        this.state = 4;
        ScreenUtil.frameCounter = 0;
        // Hiding `GameData` makes `confirmSale` wait for a new reply.
        GameData.setVisible(false);
        int timeOfDay = PlayerState.getInstance().dayIndex;
        EquipmentItem item = PlayerState.getInstance().copyBagItem(UiRenderer.getBagSelected());
        // A non-zero amount overwrites `subType` on the item returned by `copyBagItem` before it
        // is sent.
        if (amount != 0) {
            item.subType = amount;
        }
        PacketSender.sendSingleSlotPair(timeOfDay, MainCanvas.getShortValue(), UiRenderer.getBagSelected(), item);
    }

    private void handleConfirmKey(int key) {
        // 5, 21 and 22 return to the list, and 6 tries the sale. Checks run in order: the quest
        // flag 64 blocks, flag 16 is required, then flag 128 decides whether a quantity is asked
        // for.
        if (key == 5 || key == 21 || key == 22) {
            this.state = 0;
        } else if (key == 6) {
            EquipmentItem item = this.items[UiRenderer.getBagSelected()];
            if (item.hasFlag64()) {
                UiRenderer.showMessage("Невозможно продать, Вещь нужна для выполнения квеста", (byte) 1);
                this.state = 2;
            } else if (!item.hasFlag16()) {
                UiRenderer.showMessage("Вещь невозможно продать", (byte) 1);
                this.state = 2;
            } else if (!item.hasFlag128()) {
                this.quantity = 0;
                startSale((byte) 0);
            } else {
                this.state = 3;
                // Quantity entry starts at 1.
                UiRenderer.setNumberInput(1);
            }
        } else if (key == 3) {
            UiRenderer.scrollListUp();
        } else if (key == 1) {
            UiRenderer.scrollListDown();
        }
    }

    private void handlePromptKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            this.state = 1;
        }
    }

    private void handleQuantityKey(int key) {
        if (key == 21 || key == 5) {
            byte amount = (byte) UiRenderer.getNumberInput();
            // Amounts above the held count show an error, and 0 does nothing and stays in state 3.
            // For example, with a `subType` of 5, entering 7 shows the error and entering 3 sends
            // the sale.
            if (amount > this.items[UiRenderer.getBagSelected()].subType) {
                showMessage("Число неадекватно, нельзя продать");
            } else if (amount > 0) {
                this.quantity = amount;
                startSale(amount);
            }
        } else if (key == 22) {
            // When `backspaceNumber` returns false, input goes back to the detail prompt.
            if (!UiRenderer.backspaceNumber()) {
                showSellPrompt();
            }
        } else if (key != -1 && GameCanvas.lastKeyCode >= 48 && GameCanvas.lastKeyCode <= 57) {
            int digit = GameCanvas.lastKeyCode - 48;
            UiRenderer.appendDigit(digit);
        }
    }

    private void handleResultKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            this.state = 0;
        }
    }

    public final void paint(Graphics g) {
        // The list or detail view is drawn first, and the message and number pad overlays are
        // drawn after it so they sit on top.
        if (this.state == 4) {
            UiRenderer.paintWaiting(g);
        } else if (this.state == 0) {
            paintItemList(g);
        } else if (this.state == 1) {
            paintItemDetail(g);
        } else if (this.state == 2) {
            paintItemDetail(g);
            UiRenderer.paintMessage(g);
        } else if (this.state == 3) {
            paintItemDetail(g);
            UiRenderer.paintNumberPad(g, 33);
        } else if (this.state == 5) {
            paintItemList(g);
            UiRenderer.paintMessage(g);
        }
    }

    private void paintItemList(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.canvas.npcDialogMenu.paint(g, true);
        UiRenderer.paintItemGridWithPrice(g, 33, UiRenderer.panelTop, this.saleValue, 40, this.items, true, (byte) 1, MainCanvas.getByteValue(), true);
        UiRenderer.paintFrameBottom(g);
    }

    private void paintItemDetail(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.canvas.npcDialogMenu.paint(g, true);
        EquipmentItem item = this.items[UiRenderer.getBagSelected()];
        UiRenderer.paintListWithColor(g, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
        UiRenderer.paintHighlightText(g, "1 продать", 99, (UiRenderer.panelTop + 153) - 15 - UiRenderer.getLineHeight());
    }
}
