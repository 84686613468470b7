/*
 * Shows a paged list of clan entries and lets the player pick one to support, driven by the byte
 * field state. reset asks the server for data and enters state 0. tick waits for ClanData to
 * report a selection, then opens the list (state 1), or shows a message when there are no rows
 * (state 2). onKey moves the highlight, pages through the list, asks for confirmation (state 3),
 * sends the chosen code and waits (state 4). tick then turns the reply byte into a message (state
 * 5), and paint draws the background menu plus the layer for the current state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanPanel {
    private MainCanvas owner;
    /**
     * Height of one list row in pixels: the default font height plus 2.
     */
    private int rowHeight;
    /**
     * Number of rows on one page. Paging moves scrollOffset by this amount.
     */
    private int visibleRows;
    private int listTop;
    private int listPadding;
    /**
     * Absolute index into ClanData's arrays, not the row on screen.
     */
    private int selectedIndex;
    /**
     * Absolute index of the first row on the current page. Paging keys keep it a multiple of
     * visibleRows.
     */
    private int scrollOffset;
    /**
     * 0 waits for data, 1 browses the list, 2 shows the no-clan message, 3 shows the confirm
     * dialog, 4 waits for the reply, 5 shows the result message.
     */
    private byte state;

    public ClanPanel(MainCanvas owner) {
        this.owner = owner;
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.listTop = 15 + this.rowHeight;
        this.listPadding = 28;
        // Example: with a font height of 12, rowHeight is 14 and listTop is 29, so (153 - 29 - 28)
        // / 14 gives 6 rows per page.
        this.visibleRows = (153 - this.listTop - this.listPadding) / this.rowHeight;
    }

    public final void reset() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        // With the flag cleared, tick stays in state 0 until ClanData.isSelected() turns true
        // again.
        ClanData.setSelected(false);
        PacketSender.sendByteShort(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte) 0);
        this.state = 0;
        ScreenUtil.frameCounter = 0;
    }

    public final void tick() {
        if (this.state == 0) {
            if (ClanData.isSelected()) {
                // ClanData.getSelectedIndex() serves as the number of list rows throughout this
                // class. A count of zero leads to the message state instead of the list.
                if (ClanData.getSelectedIndex() > 0) {
                    this.state = 1;
                } else {
                    UiRenderer.showMessage(" Этот клан Вы неподдерживали ", (byte) 1);
                    this.state = 2;
                }
            }
        } else if (this.state == 4 && ClanData.hasPending()) {
            // The reply byte picks one text. Any value outside 0 to 5 falls through to the last
            // text.
            byte result = ClanData.getSlot();
            StringBuffer msg = new StringBuffer();

            if (result == 0) {
                msg.append(" Клан поддержан успешно ");
            } else if (result == 1) {
                msg.append("Был клан");
            } else if (result == 2) {
                msg.append("Клан неподдержан ");
            } else if (result == 3) {
                msg.append("Поддержать клан");
            } else if (result == 4) {
                msg.append("Клан создан ");
            } else if (result == 5) {
                msg.append("Вы поддерживали другой клан ");
            } else {
                msg.append(" Этот клан Вы неподдерживали ");
            }

            UiRenderer.showMessage(msg.toString(), (byte) 1);
            this.state = 5;
        }
    }

    public final void onKey(int keyAction) {
        GameLoop.repaintPending = true;

        // States 3 and 5 fall through to the shared return to state 1. State 2 leaves the screen
        // on 5, 21 or 22. States 0 and 4 ignore keys. State 1 is handled in the else branch.
        if (this.state != 1) {
            if (this.state != 2) {
                if (this.state == 3) {
                    if (keyAction == 5 || keyAction == 21) {
                        // The pending flag is cleared before the request goes out, so tick in
                        // state 4 reacts only to a flag set after this send, not to a leftover
                        // one.
                        ClanData.setPending(false);
                        PacketSender.sendTargetPair(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), ClanData.getCodes()[this.selectedIndex]);
                        this.state = 4;
                        ScreenUtil.frameCounter = 0;
                        return;
                    }
                    // Key 22 cancels the confirm dialog and returns to the list. Any other key
                    // keeps the dialog open.
                    if (keyAction != 22) {
                        return;
                    }
                } else if (this.state != 5) {
                    return;
                } else if (keyAction != 5 && keyAction != 21 && keyAction != 22) {
                    return;
                }

                this.state = 1;
                return;
            }

            if (keyAction == 5 || keyAction == 21 || keyAction == 22) {
                this.owner.leaveScreen(19);
                this.owner.changeScreen(17);
                return;
            }
        } else {
            int diff;

            if (keyAction == 5 || keyAction == 21) {
                StringBuffer msg = new StringBuffer();
                msg.append("После создания формальных кланов, поддержать клан?");
                UiRenderer.showConfirm(msg.toString(), (byte) 1);
                this.state = 3;
                return;
            }

            if (keyAction == 22) {
                this.owner.leaveScreen(19);
                this.owner.changeScreen(17);
                return;
            }

            // Up moves only within the current page. On the first row of a page (diff 0) nothing
            // happens.
            if (keyAction == 3) {
                diff = this.selectedIndex - this.scrollOffset;
                if (diff > 0) {
                    --this.selectedIndex;
                }
            } else if (keyAction == 1) {
                diff = this.selectedIndex - this.scrollOffset;
                // Down moves only while the next row is on the same page and exists. With 6 rows
                // per page and 13 rows, it stops at index 11 (diff 5), and at index 12 because 13
                // is not below 13.
                if (((diff < this.visibleRows - 1 ? 1 : 0) & (this.selectedIndex + 1 < ClanData.getSelectedIndex() ? 1 : 0)) != 0) {
                    ++this.selectedIndex;
                }
            } else if (keyAction == 0) {
                // Paging back from the first page wraps to the start of the last page, but only
                // when there is more than one page.
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                } else if (this.visibleRows < ClanData.getSelectedIndex()) {
                    // Example with 13 rows and 6 per page: (13 + 5) / 6 gives 3 pages, minus one
                    // gives 2, and times 6 gives offset 12.
                    this.scrollOffset = (ClanData.getSelectedIndex() + this.visibleRows - 1) / this.visibleRows;
                    --this.scrollOffset;
                    this.scrollOffset *= this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                }
            } else if (keyAction == 2) {
                // Pages forward while another page exists, otherwise wraps to offset 0. At offset
                // 12, 12 + 6 = 18 is not below 13, so it wraps.
                if (this.scrollOffset + this.visibleRows < ClanData.getSelectedIndex()) {
                    this.scrollOffset += this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                } else if (this.scrollOffset != 0) {
                    this.scrollOffset = 0;
                    this.selectedIndex = this.scrollOffset;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.state == 0) {
            UiRenderer.paintWaiting(graphics);
        } else {
            owner.npcMenu2.paint(graphics, true);

            if (this.state == 2) {
                UiRenderer.paintMessage(graphics);
            } else if (this.state == 1 || this.state == 3 || this.state == 4 || this.state == 5) {
                UiRenderer.paintLeftPanel(graphics);
                graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                graphics.setFont(ScreenUtil.getDefaultFont());
                graphics.setColor(16777215);
                graphics.drawString("Квест клана", 48, UiRenderer.panelTop + this.listTop - this.rowHeight, 20);
                // Rows left from the top of this page. On the last page the loop stops before
                // visibleRows is reached.
                int remaining = ClanData.getSelectedIndex() - this.scrollOffset;

                for (int row = 0; ((row < this.visibleRows ? 1 : 0) & (row < remaining ? 1 : 0)) != 0; ++row) {
                    int rowY = UiRenderer.panelTop + this.listTop + row * this.rowHeight;
                    // The row whose absolute index matches selectedIndex is drawn in the highlight
                    // colour.
                    if (row + this.scrollOffset == this.selectedIndex) {
                        graphics.setColor(9699257);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawString(ClanData.getHints()[row + this.scrollOffset], 48,
                            rowY, 20);
                }

                int infoY = UiRenderer.panelTop + 153 - 15 - 13;
                GameImages.drawArrowUp(graphics, 70, infoY);
                GameImages.drawArrowDown(graphics, 121, infoY);
                // Shows the current page and the total page count, rounded up. At offset 12 with 6
                // per page and 13 rows it shows page 3 of 3.
                GameImages.drawValuePairWide(graphics, this.scrollOffset / this.visibleRows + 1,
                        (ClanData.getSelectedIndex() + this.visibleRows - 1) / this.visibleRows, 99, infoY);

                // Dialog layers are drawn after the list so they appear over it.
                if (this.state == 3) {
                    UiRenderer.paintChoice(graphics);
                } else if (this.state == 4) {
                    UiRenderer.paintWaiting(graphics);
                } else if (this.state == 5) {
                    UiRenderer.paintMessage(graphics);
                }
            }
        }
    }
}
