/*
 * Requests the clan's reward items and lets the player browse them in a bag-style grid. reset()
 * marks ClanData invalid and sends the request; showReward() advances only once ClanData is valid
 * again, reading a zero min as success and max as the item count. The byte state drives both keys
 * and painting: 0 waits for the reply, 1 browses the grid, 2 shows the selected item's description
 * over the grid, and 3 shows a single message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanRewardPanel {
    private MainCanvas host;
    private byte state;
    private byte itemCount;
    private EquipmentItem[] items;

    public ClanRewardPanel(MainCanvas host) {
        this.host = host;
    }

    public final void reset() {
        UiRenderer.initBag();
        ScreenUtil.frameCounter = 0;
        ClanData.setValid(false);
        PacketSender.sendShortRequest(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue());
        this.state = 0;
    }

    public final void showReward() {
        if (this.state == 0 && ClanData.isValid()) {
            ClanData.setValid(false);
            // Any nonzero min is treated as an error; a zero min with zero items shows the
            // not-rewarded message instead of an empty grid.
            if (ClanData.getMin() == 0) {
                this.itemCount = ClanData.getMax();
                this.items = ClanData.getEntries();
                if (this.itemCount > 0) {
                    UiRenderer.setBagSelected((byte) 0);
                    UiRenderer.setBagScroll(0);
                    this.state = 1;
                    return;
                }
                UiRenderer.showMessage("Клан ещё не вознаграждён", (byte) 1);
            } else {
                UiRenderer.showMessage("Неожиданная ошибка", (byte) 1);
            }
            this.state = 3;
        }
    }

    public final void onKey(int key) {
        if (this.state == 3) {
            if (key == 5 || key == 21 || key == 22) {
                this.host.leaveScreen(26);
                this.host.changeScreen(21);
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        } else if (this.state == 1) {
            if (key == 5 || key == 21) {
                // The description is built from the selected entry's cached strings without a
                // price; state 2 keeps the grid painted under the message.
                EquipmentItem item = this.items[UiRenderer.getBagSelected()];
                short itemId = item.itemId;
                UiRenderer.showMessage(UiRenderer.buildItemDescriptionNoPrice(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item, false).toString(), (byte) 1);
                this.state = 2;
            } else if (key == 22) {
                this.host.leaveScreen(26);
                this.host.changeScreen(21);
            } else {
                // Every other key, including 3 and 1, goes to moveBagCursor together with
                // itemCount.
                UiRenderer.moveBagCursor(key, this.itemCount);
            }
        } else if (this.state == 2) {
            // Closing the description returns to the grid with the same selection.
            if (key == 5 || key == 21 || key == 22) {
                this.state = 1;
            } else if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintWaiting(g);
        } else if (this.state == 3) {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintMessage(g);
        } else if (this.state == 1 || this.state == 2) {
            UiRenderer.paintLeftPanel(g);
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, this.itemCount, 40, this.items, true, (byte) 0, true);
            if (this.state == 2) {
                UiRenderer.paintMessage(g);
            }
        }
    }
}
