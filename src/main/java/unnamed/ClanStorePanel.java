/*
 * Lets the player pick a bag item whose id is 3186, 3187 or 3188, optionally choose a number for
 * it, send that choice to the server and show the reply. open builds a filtered list from the bag.
 * onKey moves through the states, commit sends the request, and showResult turns the ClanData
 * values into a message. paint draws whatever the current state needs, so open must run before the
 * first key or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanStorePanel {
    private MainCanvas host;
    /**
     * Screen state shared by onKey, paint and showResult: 0 browsing the grid, 1 entering a
     * number, 2 message over the grid, 3 waiting for the server, 4 final message after which any
     * of keys 5, 21 or 22 closes the screen.
     */
    private int state;
    /**
     * Number of matching items; open also reuses it as the write index of its second pass, so it
     * ends equal to the array lengths.
     */
    private byte itemCount;
    private EquipmentItem[] items;
    /**
     * Parallel to items: entry k holds the bag slot that items[k] came from, which maps a grid
     * position back to the real bag.
     */
    private byte[] itemIndices;
    /**
     * Item handed to commit; in the number-entry path its subType holds the entered number.
     */
    private EquipmentItem selectedItem;
    /**
     * Bag slot, not grid position, of the chosen item; used in the request and again when the bag
     * is reduced on success.
     */
    private byte selectedIndex;

    /**
     * Indexed by ClanData.getFood() in showResult, so that value must be 0, 1 or 2.
     */
    private String[] categories = {
        "\u0424\u043e\u043d\u0434\u044b",
        "\u041e\u0440\u0443\u0436\u0438\u0435",
        "\u041c\u0430\u0442\u0435\u0440\u0438\u0430\u043b"
    };

    public ClanStorePanel(MainCanvas host) {
        this.host = host;
    }

    /**
     * Two passes over the bag: the first counts matching ids to size the arrays, the second fills
     * them and records each item's slot.
     */
    public final void open() {
        PlayerState p = PlayerState.getInstance();
        this.itemCount = 0;
        for (byte i = 0; i < p.bagCount; i++) {
            short id;
            if ((id = p.bagItems[i].itemId) == 3187 || id == 3188 || id == 3186) {
                this.itemCount++;
            }
        }
        this.items = new EquipmentItem[this.itemCount];
        this.itemIndices = new byte[this.itemCount];
        // With no matches the arrays have length 0 and the screen goes straight to state 4, so the
        // bag widgets are never initialised.
        if (this.itemCount == 0) {
            UiRenderer.showMessage(
                "\u0412 \u0432\u0430\u0448\u0435\u043c \u043a\u043b\u0430\u043d\u0435 \u043d\u0435\u0442 \u0434\u0435\u043d\u0435\u0433",
                (byte) 1);
            this.state = 4;
        } else {
            // Reset so the count serves as the write index for the second pass.
            this.itemCount = 0;
            for (byte i = 0; i < p.bagCount; i++) {
                short id;
                if ((id = p.bagItems[i].itemId) == 3187 || id == 3188 || id == 3186) {
                    this.items[this.itemCount] = p.bagItems[i].copy();
                    this.itemIndices[this.itemCount] = i;
                    this.itemCount++;
                }
            }
            // Selection and scroll start at the first item each time the screen opens.
            UiRenderer.initBag();
            UiRenderer.setBagSelected((byte) 0);
            UiRenderer.setBagScroll(0);
            this.state = 0;
        }
    }

    /**
     * Polled repeatedly; acts only in state 3 and only after commit has cleared the ClanData flag
     * and isRankUp has turned true again.
     */
    public final void showResult() {
        if (this.state == 3 && ClanData.isRankUp()) {
            byte result = ClanData.getWealth();
            StringBuffer sb = new StringBuffer();
            // Result 0 is the success case: the bag is reduced before the message is built from
            // the category, reserve and capacity values.
            if (result == 0) {
                // If the player entered 3 for an item whose subType is 5, the sent copy holds 3
                // and 3 is passed here; without number entry the item's whole subType is passed.
                PlayerState.getInstance().consumeBagItem((int) this.selectedIndex, this.selectedItem.subType);
                String category = this.categories[ClanData.getFood()];
                sb.append("\u0412\u0430\u0448 \u043a\u043b\u0430\u043d ");
                sb.append(category);
                sb.append("\u0417\u0430\u043f\u0430\u0441\u044b \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u044b");
                sb.append(ClanData.getReserve());
                sb.append("\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c \u0443\u0432\u0435\u043b\u0438\u0447\u0438\u043d\u0430 ");
                sb.append(ClanData.getCapacity());
            } else if (result == 1) {
                sb.append("\u0412\u0441\u0435 \u0442\u043e\u0432\u0430\u0440\u044b \u0438 \u0438\u0437\u0434\u0435\u043b\u0438\u044f, \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0435");
            } else if (result == 2) {
                short id;
                if ((id = this.selectedItem.itemId) == 3187) {
                    sb.append("\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0443\u0432\u0435\u043b\u0438\u0447\u0438\u043b\u043e\u0441\u044c \u043a\u043e\u043b-\u0432\u043e \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u0430 "
                        + "\u0432 \u0437\u0430\u043f\u0430\u0441\u0435 \u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0435, "
                        + "\u0437\u0430\u0432\u0442\u0440\u0430 \u043d\u0443\u0436\u043d\u043e \u043e\u0431\u043c\u0435\u043d\u044f\u0442\u044c "
                        + "\u0423\u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u0435\u043d\u0438\u044f \u0417\u0430\u043f\u0430\u0441\u0430 \u0442\u043e\u0432\u0430\u0440\u043e\u0432!");
                } else if (id == 3188) {
                    sb.append("\u0423\u0432\u0435\u043b\u0438\u0447\u0438\u043b\u0441\u044f \u043a\u0430\u043f\u0438\u0442\u0430\u043b, \u0437\u0430\u043f\u0430\u0441 \u0438 \u0430\u043a\u0442\u0438\u0432 \u043f\u043e\u043b\u043e\u043d,"
                        + "\u0438 \u0430\u043a\u0442\u0438\u0432, \u0437\u0430\u0432\u0442\u0440\u0430 \u043e\u0431\u043c\u0435\u043d\u044f\u0439 \u0423\u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u0435\u043d\u0438\u044f \u0417\u0430\u043f\u0430\u0441\u0430 \u0444\u043e\u043d\u0434\u043e\u0432!");
                } else if (id == 3186) {
                    sb.append("\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043b\u043e\u0441\u044c \u043a\u043e\u043b-\u0432\u043e \u043e\u0440\u0443\u0436\u0438\u044f "
                        + "\u0432 \u0437\u0430\u043f\u0430\u0441\u0435 \u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0435, "
                        + "\u0437\u0430\u0432\u0442\u0440\u0430 \u043d\u0443\u0436\u043d\u043e \u043e\u0431\u043c\u0435\u043d\u044f\u0442\u044c "
                        + "\u0423\u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u0435\u043d\u0438\u044f \u0417\u0430\u043f\u0430\u0441\u0430 \u043e\u0440\u0443\u0436\u0438\u044f");
                }
            } else {
                sb.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
            }
            // Every handled result ends in state 4, the closing message.
            UiRenderer.showMessage(sb.toString(), (byte) 1);
            this.state = 4;
        }
    }

    public final void onKey(int key) {
        if (this.state == 4) {
            if (key == 5 || key == 21 || key == 22) {
                // Leaves screen 27 before switching to screen 17, the same pair used by key 22 in
                // state 0.
                this.host.leaveScreen(27);
                this.host.changeScreen(17);
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        } else if (this.state == 0) {
            if (key == 5 || key == 21) {
                // getBagSelected is a grid position, so it indexes items and itemIndices rather
                // than the bag.
                EquipmentItem item = this.items[UiRenderer.getBagSelected()];
                // Items with this flag open number entry starting at 1; any other item is sent at
                // once with its full subType.
                if (item.hasFlag128()) {
                    UiRenderer.setNumberInput(1);
                    this.state = 1;
                } else {
                    this.selectedItem = item;
                    this.selectedIndex = this.itemIndices[UiRenderer.getBagSelected()];
                    this.commit();
                }
            } else if (key == 22) {
                this.host.leaveScreen(27);
                this.host.changeScreen(17);
            } else {
                UiRenderer.moveBagCursor(key, this.itemCount);
            }
        } else if (this.state == 1) {
            if (key == 21 || key == 5) {
                // The typed number is cast to byte, so values above 127 wrap: 200 becomes -56,
                // fails the amount > 0 test and nothing is sent.
                byte amount = (byte) UiRenderer.getNumberInput();
                EquipmentItem item = this.items[UiRenderer.getBagSelected()];
                // Asking for more than the item's subType only shows a message, and zero is
                // ignored; in both cases the state stays 1.
                if (amount > item.subType) {
                    UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e", (byte) 1);
                } else if (amount > 0) {
                    // The sent item takes the chosen amount as its subType, and its bag slot is
                    // looked up from the same grid position.
                    this.selectedItem = item.copy();
                    this.selectedItem.subType = amount;
                    this.selectedIndex = this.itemIndices[UiRenderer.getBagSelected()];
                    this.commit();
                }
            } else if (key == 22) {
                // When backspaceNumber returns false the player goes back to the grid and nothing
                // is sent.
                if (!UiRenderer.backspaceNumber()) {
                    this.state = 0;
                }
            } else {
                int digit;
                // lastKeyCode holds a character code; 48 to 57 are the ASCII digits, so '7' (55)
                // appends 7.
                if (key != -1 && (digit = GameCanvas.lastKeyCode) >= 48 & digit <= 57) {
                    UiRenderer.appendDigit(digit - 48);
                }
            }
        } else if (this.state == 2) {
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        }
    }

    /**
     * Clearing the flag first makes showResult ignore any earlier value until a new reply sets it;
     * onKey has no branch for state 3, so keys do nothing while the request is pending.
     */
    private void commit() {
        ClanData.setRankUp(false);
        PacketSender.sendItemBatchA(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), this.selectedIndex, this.selectedItem);
        this.state = 3;
        ScreenUtil.frameCounter = 0;
    }

    /**
     * Every state draws npcMenu2 as the background; states 0 to 2 also draw the left panel and the
     * filtered grid, with the number pad in state 1 or the message in state 2 on top.
     */
    public final void paint(Graphics g) {
        if (this.state == 4) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintMessage(g);
        } else if (this.state == 0 || this.state == 1 || this.state == 2) {
            UiRenderer.paintLeftPanel(g);
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, this.itemCount, 40, this.items, true, (byte) 0, true);
            if (this.state == 1) {
                UiRenderer.paintNumberPad(g, 33);
            } else if (this.state == 2) {
                UiRenderer.paintMessage(g);
            }
        } else if (this.state == 3) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintWaiting(g);
        }
    }
}
