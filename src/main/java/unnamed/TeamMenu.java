/*
 * Shows the ClanMemberCache member list and a horizontal row of action icons for the selected
 * member. A state byte from 0 to 6 drives both handleKey and paint. State 0 moves the selection
 * through members, and state 1 moves a cursor along rowOrder, whose entries index messages, icons
 * and selectedIcons. States 2 and 4 are confirmations, and 3, 5 and 6 show messages. resetCursor
 * picks rowOrder from whether the selected entry is the player and whether the player's dayIndex
 * equals getCurrentId(). open or update loads the icons, and they are released before switching to
 * another screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TeamMenu
{
    private ScreenManager screen;
    /**
     * 0 member selection, 1 action row, 2 leave confirm, 3 message after leaving, 4 expel confirm,
     * 5 message after expelling, 6 message when the player's dayIndex is not the current id.
     */
    private byte state;
    /**
     * Index into ClanMemberCache for the highlighted member, stepped by keys 3 and 1 between 0 and
     * getCount() - 1.
     */
    private byte selected;
    /**
     * cursor is an index into rowOrder; scroll is the first rowOrder index drawn, and at most
     * MAX_VISIBLE icons are drawn from there.
     */
    private byte cursor;
    private byte scroll;
    private static byte MAX_VISIBLE = 3;
    /**
     * Always refers to one of the three shared static arrays, never a copy, so writing into it
     * would change every instance's actions.
     */
    private byte[] rowOrder;
    public static String[] messages = {
        "\u0427\u0430\u0442 ",
        "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u0443",
        " \u042d\u0442\u043e\u0442 \u0438\u0433\u0440\u043e\u043a \u0432\u044b\u0433\u043d\u0430\u043d \u0438\u0437 \u043a\u043e\u043c\u0430\u043d\u0434\u044b ",
        "\u0418\u043d\u0444\u043e"
    };
    // Actions offered to the captain for another member
    public static byte[] ownRowOrder = { 0, 2, 3 };
    // Actions offered for the player's own entry
    public static byte[] teamRowOrder = { 0, 1 };
    // Actions offered to a non-captain for another member
    public static byte[] otherRowOrder = { 0, 3 };
    private Image[] icons;
    private Image[] selectedIcons;
    
    public TeamMenu(final ScreenManager screen) {
        this.screen = screen;
        // Four slots, one per action code 0 to 3; the rowOrder entries and messages use the same
        // codes.
        this.selectedIcons = new Image[4];
        this.icons = new Image[4];
    }
    
    public final void open() {
        this.loadIcons();
        this.state = 0;
        this.selected = 0;
        // resetCursor must run after selected is set so rowOrder matches it; paintMemberList reads
        // rowOrder.length, so open has to run before the first paint.
        this.resetCursor(true);
    }
    
    public final void update() {
        this.loadIcons();
    }
    
    private void loadIcons() {
        // selectedIcons[k] and icons[k] are the highlighted and plain images for action code k.
        this.selectedIcons[0] = ScreenUtil.loadImage("small/22");
        this.selectedIcons[1] = ScreenUtil.loadImage("small/86");
        this.selectedIcons[2] = ScreenUtil.loadImage("small/34");
        this.selectedIcons[3] = ScreenUtil.loadImage("small/24");
        this.icons[0] = ScreenUtil.loadImage("small/23");
        this.icons[1] = ScreenUtil.loadImage("small/87");
        this.icons[2] = ScreenUtil.loadImage("small/35");
        this.icons[3] = ScreenUtil.loadImage("small/25");
    }
    
    /**
     * Dropping the references lets the images be freed after leaving; loadIcons must run again
     * before the list is painted.
     */
    private void releaseIcons() {
        this.selectedIcons[0] = null;
        this.selectedIcons[1] = null;
        this.selectedIcons[2] = null;
        this.selectedIcons[3] = null;
        this.icons[0] = null;
        this.icons[1] = null;
        this.icons[2] = null;
        this.icons[3] = null;
    }
    
    public final void handleKey(final int n) {
        if (this.state == 0) {
            this.handleTeamListKey(n);
        }
        else if (this.state == 1) {
            this.handleMemberListKey(n);
        }
        else if (this.state == 2) {
            this.handleLeaveConfirmKey(n);
        }
        else if (this.state == 3) {
            this.handleAloneKey(n);
        }
        else if (this.state == 4) {
            this.handleExpelConfirmKey(n);
        }
        else if (this.state == 5) {
            this.handleExpelledKey(n);
        }
        else if (this.state == 6) {
            this.handleNotCaptainKey(n);
        }
    }
    
    private void handleNotCaptainKey(final int n) {
        if (n == 5 || n == 21 || n == 22) {
            this.state = 1;
        }
    }
    
    private void handleExpelConfirmKey(final int n) {
        if (n == 5 || n == 21) {
            // The expel goes ahead only when the player's dayIndex equals getCurrentId();
            // otherwise state 6 shows a message, and any of keys 5, 21 or 22 there returns to
            // state 1.
            if (ClanMemberCache.getCurrentId() == PlayerState.getInstance().dayIndex) {
                // Id and name are read before removeMemberById, while selected still points at the
                // chosen entry.
                final int idAt = ClanMemberCache.getIdAt(this.selected);
                final String nameAt = ClanMemberCache.getNameAt(this.selected);
                PacketSender.sendCounterInt(PlayerState.getInstance().dayIndex, idAt);
                // Removal shrinks the cache, which is why state 5 later pulls selected back when
                // it points past the end.
                ClanMemberCache.removeMemberById(idAt);
                UiRenderer.showMessage(new StringBuffer("\u0412\u044b \u0441\u0442\u0430\u043b\u0438").append(nameAt).append("\u0412\u044b\u0433\u043d\u0430\u043d\u044b\u0439 \u0438\u0437 \u043a\u043e\u043c\u0430\u043d\u0434\u044b!").toString(), (byte)1);
                this.state = 5;
            }
            else {
                UiRenderer.showMessage("\u0412\u044b - \u043d\u0435 \u043a\u0430\u043f\u0438\u0442\u0430\u043d, \u0432\u0430\u043c \u043d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0433\u043d\u0430\u0442\u044c \u0438\u0433\u0440\u043e\u043a\u0430", (byte)1);
                this.state = 6;
            }
        }
        else if (n == 22) {
            this.state = 1;
        }
    }
    
    private void handleExpelledKey(final int n) {
        if (n == 5 || n == 21 || n == 22) {
            // In edit mode the list stays open; e.g. with 3 members and selected 2, one removal
            // leaves getCount() at 2, so selected drops to 1 before rowOrder is rebuilt.
            if (ClanMemberCache.isEditMode()) {
                this.state = 0;
                this.scroll = (this.cursor = 0);
                if (this.selected >= ClanMemberCache.getCount()) {
                    --this.selected;
                }
                this.resetCursor(true);
            }
            else {
                // Outside edit mode the screen is left: icons released, screen 19 disposed and
                // screen 0 shown.
                this.releaseIcons();
                this.screen.disposeScreen(19);
                this.screen.switchScreen(0);
            }
        }
    }
    
    private void handleAloneKey(final int n) {
        if (n == 5 || n == 21 || n == 22) {
            this.releaseIcons();
            this.screen.disposeScreen(19);
            this.screen.switchScreen(0);
        }
    }
    
    private void handleLeaveConfirmKey(final int n) {
        if (n == 5 || n == 21) {
            // After the query is sent, state 3 shows the message, and any of keys 5, 21 or 22
            // there leaves the screen.
            PacketSender.sendStatusQuery(PlayerState.getInstance().dayIndex);
            UiRenderer.showMessage("\u0412 \u043a\u043e\u043c\u0430\u043d\u0434\u0435 \u043e\u0441\u0442\u0430\u043b\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u044b", (byte)1);
            this.state = 3;
        }
        else if (n == 22) {
            this.state = 1;
        }
    }
    
    private void handleMemberListKey(final int n) {
        if (n == 5 || n == 21) {
            // selected can reach -1 through the edit-mode decrement after the last entry is
            // removed; a confirm key then does nothing.
            if (this.selected >= 0) {
                // The rowOrder entry picks the action: 0 hands the name to ChatForm and goes to
                // screen 6, 1 and 2 open confirmations, and 3 opens screen 20.
                final byte rowOrder = this.rowOrder[(byte)(this.cursor + this.scroll)];
                final int idAt = ClanMemberCache.getIdAt(this.selected);
                final String nameAt = ClanMemberCache.getNameAt(this.selected);
                if (rowOrder == 0) {
                    this.releaseIcons();
                    // The chat path releases the icons and makes 19 the default screen before
                    // disposing it; the return skips the cursor handling below.
                    GameLoop.repaintPending = false;
                    ScreenManager.setDefaultScreen(19);
                    ChatForm.setRecipientName(nameAt);
                    ChatForm.setChatMode(3);
                    this.screen.disposeScreen(19);
                    this.screen.changeScreen(6);
                    return;
                }
                if (rowOrder == 1) {
                    UiRenderer.showConfirm("\u0425\u043e\u0442\u0438\u0442\u0435 \u0443\u0439\u0442\u0438 \u0438\u0437 \u043a\u043e\u043c\u0430\u043d\u0434\u044b?", (byte)1);
                    this.state = 2;
                    return;
                }
                if (rowOrder == 2) {
                    UiRenderer.showConfirm("\u0425\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u0433\u043d\u0430\u0442\u044c \u044d\u0442\u043e\u0433\u043e \u0438\u0433\u0440\u043e\u043a\u0430?", (byte)1);
                    this.state = 4;
                    return;
                }
                if (rowOrder == 3) {
                    // The member's id and name go to MatchFlow with 19 as the menu index; state
                    // resets to 0 and screen 20 opens without releasing the icons.
                    MatchFlow.setLevel(idAt);
                    MatchFlow.setTitle(nameAt);
                    MatchFlow.setMenuIndex(19);
                    this.state = 0;
                    this.screen.changeScreen(20);
                }
                return;
            }
        }
        else if (n == 22) {
            this.state = 0;
            return;
        }
        // Key 0 moves the cursor to a lower rowOrder index, pulling scroll back with it; key 2
        // moves it to a higher index.
        if (n == 0) {
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scroll) {
                    this.scroll = this.cursor;
                }
            }
        }
        else if (n == 2 && this.cursor < this.rowOrder.length - 1) {
            ++this.cursor;
            // Keeps the cursor inside the drawn window; with the longest rowOrder (3 entries) the
            // cursor stops at 2, and 2 + 1 > 0 + 3 is false, so scroll stays 0.
            if (this.cursor + 1 > this.scroll + TeamMenu.MAX_VISIBLE) {
                this.scroll = (byte)(this.cursor + 1 - TeamMenu.MAX_VISIBLE);
            }
        }
    }
    
    private void handleTeamListKey(final int n) {
        // Entering the action row leaves the cursor where resetCursor put it, at 0.
        if (n == 5 || n == 21) {
            this.state = 1;
        }
        else if (n == 22) {
            this.releaseIcons();
            this.screen.disposeScreen(19);
            this.screen.switchScreen(0);
        }
        else if (n == 3) {
            if (this.selected > 0) {
                --this.selected;
                this.resetCursor(true);
            }
        }
        else if (n == 1 && this.selected < ClanMemberCache.getCount() - 1) {
            ++this.selected;
            this.resetCursor(true);
        }
    }
    
    /**
     * With b false only rowOrder is rebuilt and the cursor is kept; every call here passes true.
     */
    private void resetCursor(final boolean b) {
        if (b) {
            this.scroll = (this.cursor = 0);
        }
        final int dayIndex = PlayerState.getInstance().dayIndex;
        // The player's own entry is tested first, so the current-id holder looking at their own
        // row gets teamRowOrder (codes 0 and 1), not ownRowOrder.
        if (ClanMemberCache.getIdAt(this.selected) == dayIndex) {
            this.rowOrder = TeamMenu.teamRowOrder;
        }
        else if (dayIndex == ClanMemberCache.getCurrentId()) {
            this.rowOrder = TeamMenu.ownRowOrder;
        }
        else {
            this.rowOrder = TeamMenu.otherRowOrder;
        }
    }
    
    public final void paint(final Graphics graphics) {
        // States 0, 1, 2, 4 and 6 draw the member list, but only state 1 highlights the cursor
        // icon and label, since paintMemberList tests state == 1.
        if (this.state == 0) {
            this.paintMemberList(graphics);
        }
        else if (this.state == 1) {
            this.paintMemberList(graphics);
        }
        else if (this.state == 2) {
            this.paintMemberList(graphics);
            UiRenderer.paintChoice(graphics);
        }
        else if (this.state == 3) {
            this.paintAlone(graphics);
        }
        else if (this.state == 4) {
            this.paintMemberList(graphics);
            UiRenderer.paintChoice(graphics);
        }
        else if (this.state == 5) {
            this.paintExpelled(graphics);
        }
        else if (this.state == 6) {
            this.paintMemberList(graphics);
            UiRenderer.paintMessage(graphics);
        }
    }
    
    private void paintExpelled(final Graphics graphics) {
        // States 3 and 5 draw only loadingScreen and the pending message, without the member list.
        this.screen.loadingScreen.paint(graphics, true);
        UiRenderer.paintMessage(graphics);
    }
    
    private void paintAlone(final Graphics graphics) {
        this.screen.loadingScreen.paint(graphics, true);
        UiRenderer.paintMessage(graphics);
    }
    
    private void paintMemberList(final Graphics graphics) {
        UiRenderer.paintFrameTop(graphics);
        this.screen.loadingScreen.paint(graphics, true);
        UiRenderer.paintOptionListRange(graphics, ClanMemberCache.getNames(), this.selected, 0, 33, ClanMemberCache.getCount());
        for (byte b = 0; b < ClanMemberCache.getCount(); ++b) {
            // The leader image is drawn at x 125 on each row whose id equals getCurrentId().
            if (ClanMemberCache.getIdAt(b) == ClanMemberCache.getCurrentId()) {
                final int rowY = UiRenderer.getRowY((int)b);
                graphics.drawImage(GameImages.getTeamLeader(), 125, rowY, 20);
            }
        }
        // Centres the icon row: each icon takes 20 pixels within a 132-pixel span from x 33; e.g.
        // 3 entries give 33 + ((132 - 60) >> 1) = 69, because - binds tighter than >>.
        final int n = 33 + (132 - 20 * this.rowOrder.length >> 1);
        // Top of the icon row; icons are centred 10 below it and the label is drawn from 20 below
        // it.
        final int n2 = UiRenderer.panelTop + 153 - 20 - UiRenderer.getLineHeight() - 15;
        // The clip is reset to 0, 0 by GameConstants.statusCode and GameConstants.roundTimer
        // before the icons are drawn.
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // n3 is how many rowOrder entries remain from scroll; the loop draws the smaller of that
        // and MAX_VISIBLE.
        for (int n3 = this.rowOrder.length - this.scroll, i = 0; i < TeamMenu.MAX_VISIBLE & i < n3; ++i) {
            final byte b2;
            // Highlighting needs both b2 == cursor and state 1; the bitwise & of the two 0/1 ints
            // acts as a logical and.
            if ((((b2 = (byte)(i + this.scroll)) == this.cursor ? 1 : 0) & ((this.state == 1) ? 1 : 0)) != 0) {
                graphics.drawImage(this.selectedIcons[this.rowOrder[b2]], n + 20 * i + 10, n2 + 10, 3);
                graphics.setColor(16777215);
                // Only the highlighted action gets a white label, centred under its icon (anchor
                // 17 is HCENTER|TOP).
                graphics.drawString(TeamMenu.messages[this.rowOrder[b2]], n + 20 * i + 10, n2 + 20, 17);
            }
            else {
                graphics.drawImage(this.icons[this.rowOrder[i + this.scroll]], n + 20 * i + 10, n2 + 10, 3);
            }
        }
    }
}
