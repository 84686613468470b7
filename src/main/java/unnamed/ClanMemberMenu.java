/*
 * Shows a paged list of clan members with a bar of actions (chat, friend, team invite) for the
 * selected one, and drives the request that fills the list. startLoad puts the menu into a loading
 * state. update runs each frame: it loads the action icons, sends a request with the player's
 * dayIndex, and waits until ClanData reports isExpanded before placing the cursor and sending a
 * ping command. handleKey then moves between browsing, choosing an action and showing a message.
 * paint draws either the waiting screen or the list with its option bar and page footer. The
 * member arrays in ClanData and the images in GameImages are shared state; hideViews releases them
 * when the menu is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanMemberMenu {
    private ScreenManager manager;
    private int rowHeight;    
    private int rowsPerPage;  
    private int topMargin;      
    private int bottomMargin;    
    /**
     * First ClanData index of the visible page, kept as a multiple of rowsPerPage, or -1 before
     * any member is shown.
     */
    private int scrollOffset; 
    /**
     * ClanData index of the highlighted member, or -1 with no list; handleKey keeps it on the page
     * that starts at scrollOffset.
     */
    private int selectedRow;   
    /**
     * Indexes options, not the action codes themselves.
     */
    private int selectedOption;
    /**
     * Action codes for the selected member: 0 chat, 1 friend, 2 team; each code also indexes
     * actionNames.
     */
    private int[] options;      
    private static String[] actionNames = {"Чат ", "Друг", "Команда"};
    private static int[] noOptions = new int[0];
    private static int[] fullOptions = {0, 1, 2};
    
    private static int[] friendOptions = {1};
    /**
     * 4 load requested, 3 waiting for the member list, 0 browsing, 1 choosing an action, 2 message
     * shown.
     */
    private byte state;
    
    /**
     * Indexed by a row's ClanData.getLevels entry, so 0 shows offline and 1 online.
     */
    private static final String[] statusNames = {"Оффлайн", "Онлайн"};      

    public ClanMemberMenu(ScreenManager manager) {
        super();
        this.manager = manager;
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.topMargin = 15;
        // Reserves 20 px for the action icons, one row height for the label under the selected
        // icon, then 15 and 13 for the footer; drawList places those parts with the same sums.
        this.bottomMargin = 20 + this.rowHeight + 15 + 13;
        // Counts only whole rows that fit in the 153 px panel: with a font 14 px high, rowHeight
        // is 16, bottomMargin 64, and rowsPerPage (153 - 15 - 64) / 16 = 4.
        this.rowsPerPage = (153 - this.topMargin - this.bottomMargin) / this.rowHeight;
        // -1 marks that no list is loaded yet; resetCursor replaces these once data arrives.
        this.scrollOffset = -1;
        this.selectedRow = -1;
        this.selectedOption = -1;
    }
    
    
    public final void startLoad() {
        // Clearing the refreshed flag drops any clan notice still pending, and state 4 makes the
        // next update send the request.
        ClanData.setRefreshed(false);
        state = 4;
        ScreenUtil.frameCounter = 0;
    }
    
    
    /**
     * Releases the member arrays and each image that hideOverlays loads, so the next visit reloads
     * them.
     */
    private static void hideViews() {
        ClanData.clearArrays();
        GameImages.releaseSmallIcon22();
        GameImages.releaseSmallIcon20();
        GameImages.releaseSmallIcon32();
        GameImages.releaseSmallIcon23();
        GameImages.releaseSmallIcon21();
        GameImages.releaseSmallIcon33();
        GameImages.releaseFactionAssistant();
        GameImages.releaseFactionManager();
    }
    
    
    public final void handleKey(int key) {
        if (this.state == 0) {
            // Key 5 or 21 opens the action bar only when the selected member has at least one
            // action; refreshOptions preselects the first.
            if (key == 5 || key == 21) {
                if (this.selectedRow != -1) {
                    refreshOptions();
                    if (this.options.length > 0) {
                        this.state = 1;
                        return;
                    }
                }
            } else if (key == 22) {
                ClanMemberMenu.hideViews();
                this.manager.disposeScreen(21);
                this.manager.changeScreen(22);
                return;
            } else if (key == 3) {
                // Key 3 moves up only within the current page and never scrolls back a page.
                if (this.selectedRow - this.scrollOffset > 0) {
                    --this.selectedRow;
                    refreshOptions();
                    return;
                }
            } else if (key == 1) {
                // Key 1 moves down while the row stays on the page and below the member count.
                if (this.selectedRow - this.scrollOffset < this.rowsPerPage - 1 & this.selectedRow + 1 < ClanData.getCount()) {
                    ++this.selectedRow;
                    refreshOptions();
                    return;
                }
            } else if (key == 0) {
                // Key 0 goes back one page and selects that page's first row.
                if (this.scrollOffset > 0) {
                    this.selectedRow = this.scrollOffset -= this.rowsPerPage;
                    refreshOptions();
                    return;
                }
                // On the first page, when there is more than one page, wraps to the last: with 10
                // members and 4 per page, (10 + 3) / 4 = 3 pages, so scrollOffset becomes (3 - 1)
                // * 4 = 8.
                if (this.rowsPerPage < ClanData.getCount()) {
                    this.scrollOffset = (ClanData.getCount() + this.rowsPerPage - 1) / this.rowsPerPage;
                    --this.scrollOffset;
                    this.selectedRow = this.scrollOffset *= this.rowsPerPage;
                    refreshOptions();
                    return;
                }
            } else if (key == 2) {
                // Key 2 advances a page while members remain beyond it, otherwise wraps to the
                // first page: from offset 8 with 4 per page and 10 members, 12 < 10 fails and the
                // offset returns to 0.
                if (this.scrollOffset + this.rowsPerPage < ClanData.getCount()) {
                    this.scrollOffset += this.rowsPerPage;
                    this.selectedRow = this.scrollOffset;
                    refreshOptions();
                    return;
                }
                if (this.scrollOffset != 0) {
                    this.scrollOffset = 0;
                    this.selectedRow = this.scrollOffset;
                    refreshOptions();
                    return;
                }
            }
        } else if (this.state == 1) {
            // In the action bar, key 22 returns to browsing, and keys 0 and 2 move the choice left
            // and right, stopping at both ends.
            if (key != 5 && key != 21) {
                if (key == 22) {
                    this.state = 0;
                    return;
                }
                if (key == 0) {
                    if (this.options.length > 0 && this.selectedOption > 0) {
                        --this.selectedOption;
                        return;
                    }
                } else if (key == 2 && this.options.length > 0 && this.selectedOption < this.options.length - 1) {
                    ++this.selectedOption;
                    return;
                }
            } else {
                if (this.options.length == 0) {
                    return;
                }
                // Member data is read by selectedRow, while the action code comes from options at
                // selectedOption.
                int clanId = ClanData.getIds()[this.selectedRow];
                String name = ClanData.getNames()[this.selectedRow];
                int option = this.options[this.selectedOption];
                // Chat sets screen 21 as the one to return to, passes the member name to ChatForm
                // in mode 4 and opens screen 6.
                if (option == 0) {
                    GameLoop.repaintPending = false;
                    ScreenManager.setDefaultScreen(21);
                    ChatForm.setRecipientName(name);
                    ChatForm.setChatMode(4);
                    this.manager.changeScreen(6);
                    return;
                }
                if (option == 1) {
                    // Friend compares the player's own dayIndex with the member id; otherwise it
                    // sends the name through sendChatText. Either way state 2 holds the message
                    // until it is dismissed.
                    int myId = PlayerState.getInstance().dayIndex;
                    if (myId == ClanData.getIds()[this.selectedRow]) {
                        UiRenderer.showMessage("Игрок уже добавлен", (byte)1);
                        this.state = 2;
                        return;
                    }
                    PacketSender.sendChatText(myId, ClanData.getNames()[this.selectedRow]);
                    UiRenderer.showMessage("Друг успешно добавлен", (byte)1);
                    this.state = 2;
                    return;
                }
                // The invite goes out through PendingRequest only when Settings.isReady returns
                // true; otherwise a message asks the player to wait for the last invitation's
                // result.
                if (option == 2) {
                    if (Settings.isReady()) {
                        PendingRequest.setRequestId(clanId);
                        PendingRequest.setPartnerName(name);
                        PendingRequest.sendPartyInvite();
                        this.state = 0;
                        return;
                    }
                    UiRenderer.showMessage("Жди результатов последнего приглошения", (byte)1);
                    this.state = 2;
                    return;
                }
            }
        } else if (this.state == 2) {
            // While a message is up, keys 5, 21 and 22 dismiss it, and keys 3 and 1 scroll its
            // text.
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
                return;
            }
            if (key == 3) {
                UiRenderer.scrollMessageUp();
                return;
            }
            if (key == 1) {
                UiRenderer.scrollMessageDown();
                return;
            }
        }
    }
    
    
    /**
     * Loads the eight images drawList uses for action icons and rank marks; update calls it when a
     * load starts.
     */
    private static void hideOverlays() {
        GameImages.loadSmallIcon22();
        GameImages.loadSmallIcon20();
        GameImages.loadSmallIcon32();
        GameImages.loadSmallIcon23();
        GameImages.loadSmallIcon21();
        GameImages.loadSmallIcon33();
        GameImages.loadFactionAssistant();
        GameImages.loadFactionManager();
    }
    
    
    public final void update() {
        GameLoop.repaintPending = true;
        // A refresh reported by ClanData becomes a clan notice tip, added to MapScreen twice; the
        // flag is cleared so later frames do not add it again.
        if (ClanData.isRefreshed()) {
            ClanData.setRefreshed(false);
            String notice = new StringBuffer("Внимание клан: ").append(ClanData.getLabel()).toString();
            MapScreen.addTip(notice);
            MapScreen.addTip(notice);
        }
        // Runs once per load: it loads the icons and clears the expanded flag before sending the
        // request, so only a list arriving afterwards ends the wait.
        if (this.state == 4) {
            ClanMemberMenu.hideOverlays();
            ClanData.setExpanded(false);
            PacketSender.sendBlankCommand(PlayerState.getInstance().dayIndex);
            this.state = 3;
            ScreenUtil.frameCounter = 0;
        }
        // Once ClanData reports the list expanded, the cursor goes to the first member, actions
        // are computed and the ping command is sent.
        if (this.state == 3 && ClanData.isExpanded()) {
            this.resetCursor();
            this.state = 0;
            this.refreshOptions();
            PacketSender.sendPingCommand(PlayerState.getInstance().dayIndex);
        }
    }
    
    
    /**
     * No actions without a selection or for the player's own entry; only friend for a member whose
     * level entry is 0 (shown offline); otherwise all three. The first option is always
     * preselected.
     */
    private void refreshOptions() {
        this.selectedOption = 0;
        if (this.selectedRow == -1) {
            this.options = noOptions;
            return;
        }
        int id = ClanData.getIds()[this.selectedRow];
        if (id == PlayerState.getInstance().dayIndex) {
            this.options = noOptions;
            return;
        }
        if (ClanData.getLevels()[this.selectedRow] == 0) {
            this.options = friendOptions;
            return;
        }
        this.options = fullOptions;
    }
    
    
    private void resetCursor() {
        // An empty list keeps both at -1, so drawList draws no rows and key 5 or 21 opens nothing.
        if (ClanData.getCount() == 0) {
            this.scrollOffset = -1;
            this.selectedRow = -1;
            return;
        }
        this.selectedRow = 0;
        this.scrollOffset = 0;
    }
    
    
    public final void paint(Graphics graphics) {
        // States 4 and 3 show only the waiting screen; in state 2 the message is painted over the
        // list.
        if (this.state != 4 && this.state != 3) {
            this.drawList(graphics);
            if (this.state == 2) {
                UiRenderer.paintMessage(graphics);
            }
            UiRenderer.paintFrameBottom(graphics);
            return;
        }
        UiRenderer.paintWaiting(graphics);
    }
    
    
    private void drawList(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        this.manager.petScreen.paint(graphics, true);
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // With scrollOffset at -1 no row is drawn; otherwise the loop stops at the page size or at
        // the last member.
        int remaining = this.scrollOffset < 0 ? 0 : ClanData.getCount() - this.scrollOffset;
        for (int row = 0; row < this.rowsPerPage & row < remaining; ++row) {
            int y = UiRenderer.panelTop + this.topMargin + row * this.rowHeight;
            if (row + this.scrollOffset == this.selectedRow) {
                graphics.setColor(9699257);
            } else {
                graphics.setColor(16777215);
            }
            // Anchor 24 is TOP|RIGHT, so names end at x 107; anchor 20 is TOP|LEFT, so the status
            // starts at x 112.
            graphics.drawString(ClanData.getNames()[row + this.scrollOffset], 107, y, 24);
            byte status = ClanData.getLevels()[row + this.scrollOffset];
            graphics.drawString(statusNames[status], 112, y, 20);
            // Kind 2 gets the faction manager mark and kind 1 the assistant mark; other kinds get
            // none.
            byte kind = ClanData.getKinds()[row + this.scrollOffset];
            if (kind == 2) {
                graphics.drawImage(GameImages.getFactionManager(), 47, y + 2, 20);
            } else if (kind == 1) {
                graphics.drawImage(GameImages.getFactionAssistant(), 47, y + 2, 20);
            }
        }
        // Icons are 20 px wide and centred in a 132 px band starting at x 33: with three options,
        // 33 + (132 - 60) / 2 = 69, so their centres are 79, 99 and 119.
        int startX = 33 + (132 - 20 * this.options.length >> 1);
        // Top of the band reserved by bottomMargin, above the footer.
        int optionY = UiRenderer.panelTop + 153 - 20 - this.rowHeight - 15 - 13;
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        for (int index = 0; index < this.options.length; ++index) {
            int option = this.options[index];
            // Only in state 1 is the chosen option drawn with its highlighted icon and its name
            // centred below it (anchor 17, TOP|HCENTER); otherwise the plain icon set is used.
            if (index == this.selectedOption & this.state == 1) {
                if (option == 0) {
                    graphics.drawImage(GameImages.getSmallIcon22(), startX + 20 * index + 10, optionY + 10, 3);
                } else if (option == 1) {
                    graphics.drawImage(GameImages.getSmallIcon20(), startX + 20 * index + 10, optionY + 10, 3);
                } else if (option == 2) {
                    graphics.drawImage(GameImages.getSmallIcon32(), startX + 20 * index + 10, optionY + 10, 3);
                }
                graphics.setColor(16777215);
                graphics.drawString(actionNames[option], startX + 20 * index + 10, optionY + 20, 17);
                continue;
            }
            if (option == 0) {
                graphics.drawImage(GameImages.getSmallIcon23(), startX + 20 * index + 10, optionY + 10, 3);
                continue;
            }
            if (option == 1) {
                graphics.drawImage(GameImages.getSmallIcon21(), startX + 20 * index + 10, optionY + 10, 3);
                continue;
            }
            if (option != 2) continue;
            graphics.drawImage(GameImages.getSmallIcon33(), startX + 20 * index + 10, optionY + 10, 3);
        }
        // The footer shows the page number and page count: offset 8 with 4 per page and 10 members
        // gives 8 / 4 + 1 = 3 of (10 + 3) / 4 = 3.
        int footerY = UiRenderer.panelTop + 153 - 15 - 13;
        GameImages.drawArrowUp(graphics, 70, footerY);
        GameImages.drawArrowDown(graphics, 121, footerY);
        GameImages.drawValuePairWide(graphics, this.scrollOffset / this.rowsPerPage + 1, (ClanData.getCount() + this.rowsPerPage - 1) / this.rowsPerPage, 99, footerY);
    }
    
}
