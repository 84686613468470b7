/*
 * Runs a server-driven upgrade flow for bag items. open sends a first request and waits, and
 * showResult turns that reply into a per-slot fee list. After the player confirms, they pick an
 * item, which is sent for upgrading, and the result is shown. State values: 0 waiting for the
 * first reply, 2 fee message, 3 confirm prompt, 4 item grid, 5 waiting for the upgrade reply, 1
 * upgrade result over the grid. GameData flags signal each reply: autoMode for the first and
 * extraFlag for the second, each cleared before its request and again when it is consumed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanUpgradePanel {
    private MainCanvas host;
    private byte state;
    /**
     * Count of bag items that pass isUpgradable; loadItems also reuses it as the write index of
     * its second pass.
     */
    private byte itemCount;
    private EquipmentItem[] items;
    /**
     * Bag slot for each grid position, used to send the real bag entry and to write the upgraded
     * item back.
     */
    private byte[] itemIndices;

    public ClanUpgradePanel(MainCanvas host) {
        this.host = host;
    }

    public final void open() {
        UiRenderer.initBag();
        ScreenUtil.frameCounter = 0;
        GameData.setAutoMode(false);
        PacketSender.sendShortItemAlt2(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue());
        this.state = 0;
    }

    public final void showResult() {
        // Polled: nothing happens until the first reply sets autoMode.
        if (this.state == 0) {
            if (GameData.isAutoMode()) {
                GameData.setAutoMode(false);
                StringBuffer sb = new StringBuffer();
                // One line is built per entry from invslot[i], a fixed text and the formatted
                // fees[i], with "/m" between lines; both arrays need at least count entries, and a
                // count of 0 gives an empty message.
                byte count = GameData.getReturnMode();
                byte[] invslot = GameData.getExtraBytes();
                int[] fees = GameData.getExtraInts();
                for (byte i = 0; i < count; i++) {
                    if (i != 0) sb.append("/m");
                    sb.append(invslot[i]);
                    sb.append("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435 \u043a\u043b\u0430\u0441\u0441\u0430 \u043d\u0443\u0436\u0434\u0430\u0435\u0442\u0441\u044f \u0432 \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0438");
                    sb.append(UiRenderer.formatMoney(fees[i]));
                }
                UiRenderer.showMessage(sb.toString(), (byte) 1);
                this.state = 2;
            }
        } else if (this.state == 5 && GameData.isExtraFlag()) {
            GameData.setExtraFlag(false);
            byte result = GameData.getExtraMode();
            EquipmentItem upgraded = null;
            StringBuffer sb = new StringBuffer();
            // Results 0 and 1 both store GameData.getExtraId() in the profile and pet exp fields;
            // only result 0 replaces the bag slot and the grid entry with the returned item.
            if (result == 0 || result == 1) {
                int newClassId = GameData.getExtraId();
                PlayerState.getInstance().profile.exp = newClassId;
                PlayerState.getInstance().pet.exp = newClassId;
                if (result == 0) {
                    byte slot = this.itemIndices[UiRenderer.getBagSelected()];
                    upgraded = GameData.getExtraQuest();
                    PlayerState.getInstance().bagItems[slot] = upgraded;
                    this.items[UiRenderer.getBagSelected()] = upgraded;
                }
            }
            // upgraded is set only in the result 0 branch, which is also the only branch that
            // reads it; any result outside 0 to 4 shows an empty message.
            if (result == 0) {
                sb.append("\u0423\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");
                sb.append(ShortStringCache.getString(upgraded.itemId));
            } else if (result == 1) {
                sb.append("\u041e\u0442\u043a\u0430\u0437 \u0432 \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0435!");
            } else if (result == 2) {
                sb.append("\u0412\u0435\u0449\u044c \u0432 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e\u0439 \u043f\u043e\u0437\u0438\u0446\u0438\u0438!");
            } else if (result == 3) {
                sb.append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433!");
            } else if (result == 4) {
                sb.append("\u0412\u0435\u0449\u0438 \u043d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u044b");
            }
            UiRenderer.showMessage(sb.toString(), (byte) 1);
            // State 1 shows the result over the grid; keys 21, 5 or 22 return to state 4 for
            // another pick.
            this.state = 1;
        }
    }

    public final void onKey(int key) {
        if (this.state == 2) {
            // Keys 21, 5 and 22 all move on to the confirm prompt; keys 3 and 1 scroll the fee
            // message.
            if (key == 21 || key == 5 || key == 22) {
                UiRenderer.showConfirm("\u041f\u043e\u0442\u0440\u0430\u0442\u0438\u0442\u044c \u0434\u0435\u043d\u044c\u0433\u0438 \u043d\u0430 \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0435 \u0432\u0435\u0449\u0438 ?", (byte) 1);
                this.state = 3;
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        } else if (this.state == 3) {
            // Accepting builds the item list; key 22 leaves screen 41 for screen 0.
            if (key == 21 || key == 5) {
                this.loadItems();
            } else if (key == 22) {
                this.host.leaveScreen(41);
                this.host.changeScreen(0);
            }
        } else if (this.state == 4) {
            if (key == 5 || key == 21) {
                // With an empty list the select keys do nothing and cursor keys are ignored, so
                // moveBagCursor is never called with a count of 0.
                if (this.itemCount > 0) {
                    byte slot = this.itemIndices[UiRenderer.getBagSelected()];
                    // The item is read from the bag at the mapped slot rather than from the items
                    // array.
                    EquipmentItem item = PlayerState.getInstance().bagItems[slot];
                    int invId = PlayerState.getInstance().dayIndex;
                    ScreenUtil.frameCounter = 0;
                    // Cleared before sending so showResult waits for the reply to this request.
                    GameData.setExtraFlag(false);
                    PacketSender.sendItemPair(invId, MainCanvas.getShortValue(), slot, item);
                    this.state = 5;
                }
            } else if (key == 22) {
                this.host.leaveScreen(41);
                this.host.changeScreen(0);
            } else if (this.itemCount > 0) {
                UiRenderer.moveBagCursor(key, this.itemCount);
            }
        } else if (this.state == 1) {
            if (key == 21 || key == 5 || key == 22) {
                this.state = 4;
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        }
    }

    /**
     * Counts with isUpgradable to size the arrays, then fills them and records slots; the state
     * becomes 4 even when no item qualifies.
     */
    private void loadItems() {
        PlayerState p = PlayerState.getInstance();
        this.itemCount = 0;
        for (byte i = 0; i < p.bagCount; i++) {
            if (isUpgradable(p.bagItems[i])) this.itemCount++;
        }
        this.items = new EquipmentItem[this.itemCount];
        this.itemIndices = new byte[this.itemCount];
        this.itemCount = 0;
        for (byte i = 0; i < p.bagCount; i++) {
            EquipmentItem it = p.bagItems[i];
            if (isUpgradable(it)) {
                this.items[this.itemCount] = it.copy();
                this.itemIndices[this.itemCount] = i;
                this.itemCount++;
            }
        }
        UiRenderer.setBagSelected((byte) 0);
        UiRenderer.setBagScroll(0);
        this.state = 4;
    }

    /**
     * States 4, 5 and 1 share the left panel, background and item grid, then add the waiting
     * indicator or the result message; states 0, 2 and 3 draw only the background and one overlay.
     */
    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintWaiting(g);
        } else if (this.state == 2) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintMessage(g);
        } else if (this.state == 3) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintChoice(g);
        } else if (this.state == 4 || this.state == 5 || this.state == 1) {
            UiRenderer.paintLeftPanel(g);
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, this.itemCount, 40, this.items, true, (byte) 0, true);
            if (this.state == 5) {
                UiRenderer.paintWaiting(g);
            } else if (this.state == 1) {
                UiRenderer.paintMessage(g);
            }
        }
    }

    /**
     * The filter rule lives in EquipmentItem.isIdInRange, so changing which items are listed means
     * changing that method.
     */
    private static boolean isUpgradable(EquipmentItem item) {
        return item.isIdInRange();
    }
}
