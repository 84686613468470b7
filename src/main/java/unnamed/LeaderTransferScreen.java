/*
 * Lists clan members from ClanData and lets a rank 2 player send a request that targets one online
 * member. The state byte orders the work: activate sets 4, update loads the rank icons and asks
 * for the list (3), waits until ClanData reports it expanded and starts browsing (0). A valid pick
 * sends a record lookup and waits in 5 until ClanData raises its alert, and the reply code then
 * becomes a message (2). handleKey, update and render all branch on this same state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LeaderTransferScreen {

    private MainCanvas owner;
    private int rowHeight;
    private int visibleRows;
    private int topMargin;
    private int footerHeight;
    /**
     * First row of the current page, kept a multiple of visibleRows; it is -1, together with
     * selectedIndex, while no member is listed.
     */
    private int firstIndex;
    private int selectedIndex;
    private byte state;

    private static final String[] statusLabels = {"\u041e\u0444\u0444\u043b\u0430\u0439\u043d", "\u041e\u043d\u043b\u0430\u0439\u043d"};

    public LeaderTransferScreen(MainCanvas owner) {
        this.owner = owner;
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.topMargin = 15;
        this.footerHeight = 23;
        // The 153-pixel panel minus the 15-pixel top margin and 23-pixel footer leaves 115 pixels;
        // a 14-pixel font gives 16-pixel rows and 7 visible rows.
        this.visibleRows = (153 - topMargin - footerHeight) / rowHeight;
        this.firstIndex = -1;
        this.selectedIndex = -1;
    }

    public final void activate() {
        this.state = 4;
        ScreenUtil.frameCounter = 0;
    }

    /**
     * Undoes resetDisplay on the way out by dropping the clan arrays and both rank icons.
     */
    private static void resetGameState() {
        ClanData.clearArrays();
        GameImages.releaseFactionAssistant();
        GameImages.releaseFactionManager();
    }

    public final void handleKey(int keyCode) {
        if (this.state == 0) {
            if (keyCode == 5 || keyCode == 21) {
                if (this.selectedIndex != -1) {
                    // Only rank 2 may go on; anyone else gets a message and stays in state 2 until
                    // it is closed.
                    if (ClanData.getRank() != 2) {
                        UiRenderer.showMessage("\u041d\u0435\u0442 \u0432\u043b\u0430\u0441\u0442\u0438", (byte) 1);
                        this.state = 2;
                        return;
                    }
                    byte level = ClanData.getLevels()[this.selectedIndex];
                    // Level indexes statusLabels, so it must be 0 or 1; only level 1 members are
                    // accepted, and choosing oneself is refused before any request goes out.
                    if (level == 1) {
                        ScreenUtil.frameCounter = 0;
                        int myId = PlayerState.getInstance().dayIndex;
                        int targetId = ClanData.getIds()[this.selectedIndex];
                        if (myId == targetId) {
                            UiRenderer.showMessage("\u041d\u0435 \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0439\u0442\u0435 \u0438\u0445 \u0447\u0435\u0440\u0435\u0437 \u0432\u0430\u0448 \u0443\u0447\u0430\u0441\u0442\u043e\u043a!", (byte) 1);
                            this.state = 2;
                            return;
                        }
                        // Clearing the alert first means update reacts only to the reply to this
                        // request.
                        ClanData.setAlert(false);
                        PacketSender.sendRecordLookup(myId, MainCanvas.getShortValue(), targetId);
                        this.state = 5;
                        return;
                    }
                    UiRenderer.showMessage("\u0412\u044b\u0431\u0438\u0440\u0438\u0442\u0435 \u043d\u043e\u0432\u043e\u0433\u043e Bangzhu!", (byte) 1);
                    this.state = 2;
                    return;
                }
            } else if (keyCode == 22) {
                resetGameState();
                this.owner.leaveScreen(22);
                this.owner.changeScreen(21);
                return;
            } else if (keyCode == 3) {
                // Up moves only within the current page; on its top row nothing happens.
                int diff = this.selectedIndex - this.firstIndex;
                if (diff > 0) {
                    this.selectedIndex--;
                    return;
                }
            } else if (keyCode == 1) {
                int diff = this.selectedIndex - this.firstIndex;
                // Down stops at the page's last row or the last member; with an empty list the
                // count is 0, so a -1 selection never moves.
                if (diff < this.visibleRows - 1 & this.selectedIndex + 1 < ClanData.getCount()) {
                    this.selectedIndex++;
                    return;
                }
            } else if (keyCode == 0) {
                // Previous page, wrapping from the first page to the last when there is more than
                // one. Example: 10 members and 4 rows give (10 + 3) / 4 = 3 pages, so firstIndex
                // becomes 8.
                if (this.firstIndex > 0) {
                    this.firstIndex -= this.visibleRows;
                    this.selectedIndex = this.firstIndex;
                    return;
                } else if (this.visibleRows < ClanData.getCount()) {
                    int pages = (ClanData.getCount() + this.visibleRows - 1) / this.visibleRows;
                    this.firstIndex = (pages - 1) * this.visibleRows;
                    this.selectedIndex = this.firstIndex;
                    return;
                }
            } else if (keyCode == 2) {
                // Next page while members remain past this one, otherwise back to the first page
                // unless already there.
                if (this.firstIndex + this.visibleRows < ClanData.getCount()) {
                    this.firstIndex += this.visibleRows;
                    this.selectedIndex = this.firstIndex;
                    return;
                } else if (this.firstIndex != 0) {
                    this.firstIndex = 0;
                    this.selectedIndex = 0;
                    return;
                }
            }
        } else if (this.state == 2) {
            if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
                this.state = 0;
                return;
            } else if (keyCode == 3) {
                UiRenderer.scrollMessageUp();
                return;
            } else if (keyCode == 1) {
                UiRenderer.scrollMessageDown();
                return;
            }
        }
    }

    private static void resetDisplay() {
        GameImages.loadFactionAssistant();
        GameImages.loadFactionManager();
    }

    public final void update() {
        // First update after activate: clearing the expanded flag keeps an earlier list from
        // counting as the answer before the new request is sent.
        if (this.state == 4) {
            resetDisplay();
            ClanData.setExpanded(false);
            this.state = 3;
            ScreenUtil.frameCounter = 0;
            PacketSender.sendBlankCommand(PlayerState.getInstance().dayIndex);
        }
        if (this.state == 3 && ClanData.isExpanded()) {
            resetSelection();
            this.state = 0;
        } else if (this.state == 5 && ClanData.isAlert()) {
            // Reply code held by ClanData. Code 0 ends its message with the chosen member's name
            // and sets the player's own rank to 0, so a later pick fails the rank 2 check.
            byte result = ClanData.getSpare();
            StringBuffer buf = new StringBuffer();
            if (result == 0) {
                buf.append("\u0426\u0438\u0444\u0440\u043e\u0432\u0430\u044f \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u0430");
                buf.append(ClanData.getNames()[this.selectedIndex]);
                ClanData.setRank((byte) 0);
            } else if (result == 1) {
                buf.append("\u041d\u0435\u043a\u043e\u043c\u043f\u0438\u0442\u0435\u043d\u0442\u043d\u043e\u0441\u0442\u044c");
            } else if (result == 2) {
                buf.append("\u0412\u044b\u0431\u0438\u0440\u0438\u0442\u0435 \u043d\u043e\u0432\u043e\u0433\u043e Bangzhu");
            } else if (result == 3) {
                buf.append("\u0412 \u0432\u0430\u0448\u0435\u043c \u043a\u043b\u0430\u043d\u0435 \u043d\u0435\u0442 \u043b\u044e\u0434\u0435\u0439");
            } else {
                buf.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
            }
            UiRenderer.showMessage(buf.toString(), (byte) 1);
            this.state = 2;
        }
    }

    /**
     * Selects the first row, or sets both indices to -1 when ClanData holds no members.
     */
    private void resetSelection() {
        if (ClanData.getCount() == 0) {
            this.firstIndex = -1;
            this.selectedIndex = -1;
        } else {
            this.selectedIndex = 0;
            this.firstIndex = 0;
        }
    }

    public final void render(Graphics g) {
        if (this.state == 4 || this.state == 3 || this.state == 5) {
            UiRenderer.paintWaiting(g);
        } else {
            renderList(g);
            if (this.state == 2) {
                UiRenderer.paintMessage(g);
            }
            UiRenderer.paintFrameBottom(g);
        }
    }

    private void renderList(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.owner.npcMenu2.paint(g, true);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // Members from firstIndex to the end, further capped by visibleRows in the loop; 0 while
        // no list is loaded.
        int visible = this.firstIndex < 0 ? 0 : ClanData.getCount() - this.firstIndex;
        int row = 0;
        while ((row < this.visibleRows) & (row < visible)) {
            int y = UiRenderer.panelTop + this.topMargin + row * this.rowHeight;
            if (row + this.firstIndex == this.selectedIndex) {
                g.setColor(9699257);
            } else {
                g.setColor(16777215);
            }
            // Anchor 24 is Graphics.RIGHT | TOP, so names end at x 107, while status labels start
            // at x 112 with LEFT | TOP (20).
            g.drawString(ClanData.getNames()[row + this.firstIndex], 107, y, 24);
            byte level = ClanData.getLevels()[row + this.firstIndex];
            g.drawString(statusLabels[level], 112, y, 20);
            byte kind = ClanData.getKinds()[row + this.firstIndex];
            if (kind == 2) {
                g.drawImage(GameImages.getFactionManager(), 47, y + 2, 20);
            } else if (kind == 1) {
                g.drawImage(GameImages.getFactionAssistant(), 47, y + 2, 20);
            }
            row++;
        }
        int arrowY = UiRenderer.panelTop + 153 - 15 - 13;
        GameImages.drawArrowUp(g, 70, arrowY);
        GameImages.drawArrowDown(g, 121, arrowY);
        // Shows the page number firstIndex / visibleRows + 1 and the rounded-up page count; in the
        // empty -1 state integer division still gives page 1, of 0 pages.
        GameImages.drawValuePairWide(g, this.firstIndex / this.visibleRows + 1,
                (ClanData.getCount() + this.visibleRows - 1) / this.visibleRows, 99, arrowY);
    }
}
