/*
 * Runs a clan-joining list screen as a small state machine, with update, onKey and paint all
 * driven by the state byte. reset sends a request and enters state 0. update polls ClanData until
 * the list arrives, then moves to browsing (1) or to a no-clan message (2). While browsing, onKey
 * moves a cursor through pages; after a confirm (3) it sends the chosen code and waits (4) until
 * update turns ClanData's answer into a message (5). paint draws the list frame in states 1, 3, 4
 * and 5 and lays the current dialog over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanCreateScreen {

    private MainCanvas owner;

    /**
     * Row pitch in pixels: the font height plus two pixels of spacing.
     */
    private int lineHeight;
    /**
     * Rows per page; each page step in onKey and the page counter in paint divide by it.
     */
    private int visibleRows;
    /**
     * Offset of the first row below panelTop, one line under the 15-pixel top area where the
     * heading is drawn.
     */
    private int listTop;
    private int bottomMargin;
    /**
     * Absolute row index into the ClanData hint and code lists; scrollTop is the first row of the
     * page and stays a multiple of visibleRows.
     */
    private int selected;
    private int scrollTop;
    /**
     * 0 waits for the list, 1 browses, 2 shows the no-clan message, 3 asks for confirmation, 4
     * waits for the join answer, 5 shows a message.
     */
    private byte state;

    public ClanCreateScreen(MainCanvas owner) {
        this.owner = owner;
        lineHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        listTop = 15 + lineHeight;
        bottomMargin = 28;
        // With a 12-pixel font: lineHeight 14, listTop 29, and visibleRows (153 - 29 - 28) / 14 =
        // 6; paint uses the same 153-pixel panel height.
        visibleRows = (153 - listTop - bottomMargin) / lineHeight;
    }

    public final void reset() {
        selected = 0;
        scrollTop = 0;
        // Clearing the flag makes update wait in state 0 until ClanData reports it selected again.
        ClanData.setSelected(false);
        PacketSender.sendByteShort(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte) 1);
        state = 0;
        ScreenUtil.frameCounter = 0;
    }

    public final void update() {
        if (state == 0) {
            if (ClanData.isSelected()) {
                // getSelectedIndex serves as the row count throughout this class, so zero rows
                // means there is nothing to join.
                if (ClanData.getSelectedIndex() > 0) {
                    state = 1;
                    return;
                }
                UiRenderer.showMessage("Клан не установлен", (byte) 1);
                state = 2;
            }
            return;
        }
        // onKey clears the locked flag just before sending the join request, so true here means
        // the answer is in; getLevel picks the text, and unknown values fall to the last message.
        if (state == 4 && ClanData.isLocked()) {
            byte level = ClanData.getLevel();
            final StringBuffer buffer = new StringBuffer();
            if (level == 0) {
                buffer.append("Ждите потверждения о вашей заявке");
            } else if (level == 1) {
                buffer.append("Клан");
            } else if (level == 2) {
                buffer.append("Клан не существует");
            } else if (level == 3) {
                buffer.append("Учреждение клана");
            } else if (level == 4) {
                buffer.append("В клане");
            } else if (level == 5) {
                buffer.append("Клан оффлайн");
            } else if (level == 6) {
                buffer.append("Число полного клана");
            } else {
                buffer.append("Неожиданная ошибка");
            }
            UiRenderer.showMessage(buffer.toString(), (byte) 1);
            state = 5;
        }
    }

    public final void onKey(int key) {
        // Every key, including the ones ignored below, requests a repaint.
        GameLoop.repaintPending = true;
        if (state == 1) {
            // Keys 5 and 21 act on the highlighted row; a player whose ClanData state is above
            // zero gets a refusal message instead of the confirm.
            if (key == 5 || key == 21) {
                if (ClanData.getState() > 0) {
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append("Вы имеете ");
                    buffer.append(ClanData.getMessage());
                    buffer.append("Уйдите из своего клана, а затем вступайте в новый");
                    UiRenderer.showMessage(buffer.toString(), (byte) 1);
                    state = 5;
                } else {
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append("Вы помагали клану, Вступить в клан ?");
                    UiRenderer.showConfirm(buffer.toString(), (byte) 1);
                    state = 3;
                }
                return;
            }
            if (key == 22) {
                owner.leaveScreen(20);
                owner.changeScreen(17);
                return;
            }
            if (key == 3) {
                // Moving up stays inside the current page and never scrolls back.
                if (selected - scrollTop > 0) {
                    selected--;
                }
            } else if (key == 1) {
                // Moving down stops at the page's last row and at the last list entry; the
                // non-short-circuit & evaluates both tests.
                if ((selected - scrollTop < visibleRows - 1) & (selected + 1 < ClanData.getSelectedIndex())) {
                    selected++;
                }
            } else if (key == 0) {
                if (scrollTop > 0) {
                    scrollTop -= visibleRows;
                    selected = scrollTop;
                } else if (visibleRows < ClanData.getSelectedIndex()) {
                    scrollTop = (ClanData.getSelectedIndex() + visibleRows - 1) / visibleRows;
                    scrollTop--;
                    scrollTop *= visibleRows;
                    selected = scrollTop;
                }
            } else if (key == 2) {
                if (scrollTop + visibleRows < ClanData.getSelectedIndex()) {
                    scrollTop += visibleRows;
                    selected = scrollTop;
                } else if (scrollTop != 0) {
                    scrollTop = 0;
                    selected = scrollTop;
                }
            }
        } else if (state == 2) {
            if (key == 5 || key == 21 || key == 22) {
                owner.leaveScreen(20);
                owner.changeScreen(17);
            }
        } else if (state == 3) {
            if (key == 5 || key == 21) {
                ClanData.setLocked(false);
                // selected indexes getCodes in the same way it indexes getHints in paint, so the
                // code sent belongs to the row shown highlighted.
                PacketSender.sendPairShorts(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), ClanData.getCodes()[selected]);
                state = 4;
                ScreenUtil.frameCounter = 0;
            } else {
                // Key 22 cancels back to the list; any other key leaves the confirm open.
                if (key != 22) {
                    return;
                }
                state = 1;
            }
        } else {
            // States 0 and 4 ignore keys while waiting; in state 5, keys 5, 21 or 22 dismiss the
            // message.
            if (state != 5) {
                return;
            }
            if (key != 5 && key != 21 && key != 22) {
                return;
            }
            state = 1;
        }
    }

    public final void paint(Graphics graphics) {
        if (state == 0) {
            UiRenderer.paintWaiting(graphics);
            return;
        }
        // The npcMenu2 background is drawn in every state except 0.
        owner.npcMenu2.paint(graphics, true);
        if (state == 2) {
            UiRenderer.paintMessage(graphics);
            return;
        }
        if (state == 1 || state == 3 || state == 4 || state == 5) {
            UiRenderer.paintLeftPanel(graphics);
            graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            graphics.setFont(ScreenUtil.getDefaultFont());
            graphics.setColor(16777215);
            graphics.drawString("Создать клан", 48, UiRenderer.panelTop + listTop - lineHeight, 20);
            // Rows left from the page start; the loop draws the smaller of this and visibleRows,
            // so a short last page ends early.
            int remaining = ClanData.getSelectedIndex() - scrollTop;
            for (int row = 0; (row < visibleRows) & (row < remaining); row++) {
                int rowY = UiRenderer.panelTop + listTop + row * lineHeight;
                if (row + scrollTop == selected) {
                    graphics.setColor(9699257);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(ClanData.getHints()[row + scrollTop], 48, rowY, 20);
            }
            int buttonY = UiRenderer.panelTop + 153 - 15 - 13;
            GameImages.drawArrowUp(graphics, 70, buttonY);
            GameImages.drawArrowDown(graphics, 121, buttonY);
            // Page indicator: scrollTop / visibleRows + 1 over the rounded-up page count, so
            // scrollTop 12 with 6 rows per page and 14 rows shows 3 of 3.
            GameImages.drawValuePairWide(graphics, scrollTop / visibleRows + 1, (ClanData.getSelectedIndex() + visibleRows - 1) / visibleRows, 99, buttonY);
            // The dialog for the current state is drawn last, on top of the list.
            if (state == 3) {
                UiRenderer.paintChoice(graphics);
            } else if (state == 4) {
                UiRenderer.paintWaiting(graphics);
            } else if (state == 5) {
                UiRenderer.paintMessage(graphics);
            }
        }
    }
}
