/*
 * Shows a paged list of the players in the current location, with a horizontal bar of actions for
 * the selected player and an overlay for result messages. reset copies the BuddyList arrays into
 * this screen's own arrays and loads the PK icon, and clearPending drops both when leaving. paint
 * and the key handlers read those arrays, so reset has to run first. handleKey dispatches on mode:
 * moving through the list, choosing an action, or dismissing a message. Each action either sends a
 * request, switches screens through parent, or shows a message and enters mode 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerListScreen {
     private ScreenManager parent;
     /**
      * Pixel height of one list row: the default font height plus 2.
      */
     private int rowHeight;
     /**
      * Number of list rows per page, derived in the constructor; it is also the page size for
      * paging and for the page counter.
      */
     private int visibleRows;
     private int marginTop;
     private int listHeight;
     /**
      * Index of the first player on the current page, always a multiple of visibleRows; -1 while
      * the list is empty.
      */
     private int scrollOffset;
     /**
      * Absolute index into the player arrays, kept inside the current page by handleSelectionKey;
      * -1 while the list is empty.
      */
     private int selectedIndex;
     /**
      * Position inside the action array returned by pickActions, not an action code; -1 outside
      * mode 1.
      */
     private int actionIndex;
     /**
      * Index of the first action icon shown when the bar has more actions than visibleActionCount.
      */
     private int actionScroll;
     /**
      * Maximum number of action icons drawn side by side; the bar scrolls when an action array is
      * longer.
      */
     private static int visibleActionCount = 4;


    /**
     * Labels indexed by action code, so the values in the three arrays below must stay below 8.
     */
    public static String[] actionNames = new String[] {"Чат", "Команда", "Торг, обмен", "PvP", "Друг", "Показ инфы", "Поединок", "Запрос послан"};

    // action lists for players of the own faction (with or without clan) and of another faction
    public static int[] allianceActions = new int[] {0, 5, 1, 2, 3, 4, 7};


    /**
     * Used whenever pickActions finds the two relation bytes differ; it offers code 6 instead of
     * the party and PvP codes.
     */
    public static int[] otherRelationActions = new int[] {0, 4, 5, 2, 6};


    public static int[] neutralActions = new int[] {0, 5, 1, 2, 3, 4};

     // 0 player list, 1 action bar, 2 message shown
     private byte mode;
     private int[] playerIds;
     private String[] playerNames;
     private byte[] playerRelations;
     private byte[] playerFlags;
     private byte[] playerMarks;
     private short[] clanIds;

    
    /**
     * Page size comes from the font. With a font 12 pixels high, rowHeight is 14, listHeight is 20
     * + 29 + 13 = 62, and visibleRows is (153 - 15 - 62) / 14 = 5.
     */
    public PlayerListScreen(ScreenManager parent) {
        this.parent = parent;
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.marginTop = 15;
        this.listHeight = 20 + (this.rowHeight + this.marginTop) + 13;
        this.visibleRows = (153 - this.marginTop - this.listHeight) / this.rowHeight;
        this.scrollOffset = -1;
        this.selectedIndex = -1;
        this.actionIndex = -1;
        this.actionScroll = 0;
        this.mode = 0;
    }

    
    /**
     * Takes a snapshot of BuddyList so that the list stays stable while the player navigates.
     * relations goes into playerMarks and sexes into playerRelations, which pickActions later
     * compares with the player's own pet kind.
     */
    public final void reset() {
        BuddyList buddies;
        int count = (buddies = BuddyList.getInstance()).buddyIds.length;
        this.playerIds = new int[count];
        this.playerNames = new String[count];
        this.playerRelations = new byte[count];
        this.playerFlags = new byte[count];
        this.playerMarks = new byte[count];
        this.clanIds = new short[count];
        System.arraycopy(buddies.buddyIds, 0, this.playerIds, 0, count);
        System.arraycopy(buddies.names, 0, this.playerNames, 0, count);
        System.arraycopy(buddies.sexes, 0, this.playerRelations, 0, count);
        System.arraycopy(buddies.ages, 0, this.playerFlags, 0, count);
        System.arraycopy(buddies.relations, 0, this.playerMarks, 0, count);
        System.arraycopy(buddies.ranks, 0, this.clanIds, 0, count);
        // Prepares the empty-location text that paintMenu draws through paintDescriptionAt in
        // place of rows.
        if (count == 0) {
            UiRenderer.showDescriptionAt("", "Текущая локация без игроков!", 132, 153);
        }

        // An empty list keeps selectedIndex at -1. handleSelectionKey then refuses to open the
        // action bar, so handlePromptKey and paintPrompt never index with -1.
        if (this.playerNames.length == 0) {
            this.scrollOffset = -1;
            this.selectedIndex = -1;
        } else {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
        }

        this.actionIndex = -1;
        this.actionScroll = 0;
        this.mode = 0;
        // Loads the PK icon drawn next to marked players; clearPending releases it again.
        GameImages.loadIsPKs();
    }

    /**
     * Called only on the way back to screen 0. It drops the copied arrays, so paint or handleKey
     * must not run again before reset.
     */
    private void clearPending() {
        this.playerIds = null;
        this.playerNames = null;
        this.playerRelations = null;
        this.playerFlags = null;
        this.playerMarks = null;
        this.clanIds = null;
        GameImages.releaseIsPKs();
    }

    
    public final void handleKey(int key) {
        if (this.mode == 0) {
            this.handleSelectionKey(key);
            return;
        }
        if (this.mode == 1) {
            this.handlePromptKey(key);
            return;
        }
        if (this.mode == 2) {
            this.handleMenuKey(key);
        }

    }

    /**
     * Handles keys while a message is shown (mode 2). Keys 3 and 1 scroll a long message, and any
     * confirm or back key closes it and returns to the list with the bar reset.
     */
    private void handleMenuKey(int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
                UiRenderer.scrollMessageUp();
            } else if (key == 1) {
                UiRenderer.scrollMessageDown();
            }

        } else {
            this.actionIndex = -1;
            this.actionScroll = 0;
            this.mode = 0;
        }
    }

    
    /**
     * Used by both handlePromptKey and paintPrompt, so the highlighted icon and the confirmed
     * action always come from the same array. Equal relations give allianceActions only when the
     * player's clan state and rank are both positive.
     */
    private static int[] pickActions(byte ownRelation, byte playerRelation) {
        if (ownRelation != playerRelation) {
            return otherRelationActions;
        }
        return ClanData.getState() > 0 && ClanData.getRank() > 0 ? allianceActions : neutralActions;
    }

    /**
     * Handles the action bar (mode 1). Keys 0 and 2 move the cursor, 22 returns to the list, and 5
     * or 21 run the action under the cursor.
     */
    private void handlePromptKey(int key) {
        int playerId = this.playerIds[this.selectedIndex];
        int[] actions = pickActions(PlayerState.getInstance().pet.kind, this.playerRelations[this.selectedIndex]);
        int action;
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.actionIndex = -1;
                this.actionScroll = 0;
                this.mode = 0;
            } else if (key == 0) {
                // Moves left one step when possible; if the cursor passes the first visible icon,
                // the bar scrolls so the cursor becomes the first icon.
                if (this.actionIndex > 0 && --this.actionIndex < this.actionScroll) {
                    this.actionScroll = this.actionIndex;
                    return;
                }
            } else if (key == 2 && this.actionIndex < actions.length - 1) {
                ++this.actionIndex;
                // Keeps the cursor on the last visible slot. With 7 actions and actionScroll 0,
                // stepping from 3 to 4 gives 5 > 4, so actionScroll becomes 1.
                if (this.actionIndex + 1 > this.actionScroll + visibleActionCount) {
                    this.actionScroll = this.actionIndex + 1 - visibleActionCount;
                    return;
                }
            }

        } else {
            // Chat: clears the repaint flag, sets the recipient and chat mode, then replaces this
            // screen with screen 6.
            if ((action = actions[this.actionIndex]) == 0) {
                GameLoop.repaintPending = false;
                ScreenManager.setDefaultScreen(5);
                ChatForm.setRecipientName(this.playerNames[this.selectedIndex]);
                ChatForm.setChatMode(5);
                this.parent.disposeScreen(5);
                this.parent.changeScreen(6);
                return;
            }

            // Party invite is refused while a session is active (session type other than -1) or
            // while an earlier request is still unanswered.
            if (action == 1) {
                if (GameState3.getSessionType() != -1) {
                    UiRenderer.showMessage("Городское состояние войны, не объединиться!", (byte) 1);
                    this.mode = 2;
                    return;
                }

                if (!Settings.isReady()) {
                    UiRenderer.showMessage("Жди результатов последнего приглошения", (byte) 1);
                    this.mode = 2;
                    return;
                }

                PendingRequest.setRequestId(this.playerIds[this.selectedIndex]);
                PendingRequest.setPartnerName(this.playerNames[this.selectedIndex]);
                PendingRequest.sendPartyInvite();
                this.mode = 0;
                return;
            }

            if (action == 2) {
                if (Settings.isReady()) {
                    PendingRequest.setRequestId(this.playerIds[this.selectedIndex]);
                    PendingRequest.setPartnerName(this.playerNames[this.selectedIndex]);
                    PendingRequest.setPending(true);
                    PendingRequest.sendInvite();
                    this.mode = 0;
                    return;
                }

                UiRenderer.showMessage("Жди результатов последнего приглошения", (byte) 1);
                this.mode = 2;
                return;
            }

            // Sends the request with the player's name and immediately confirms it with a message,
            // without waiting for a reply.
            if (action == 4) {
                PacketSender.sendChatText(PlayerState.getInstance().dayIndex, this.playerNames[this.selectedIndex]);
                UiRenderer.showMessage("Запрос послан", (byte) 1);
                this.mode = 2;
                return;
            }

            // Hands the player id and name to MatchFlow and opens screen 20; this list is
            // disposed, and mode is reset first.
            if (action == 5) {
                MatchFlow.setLevel(playerId);
                MatchFlow.setTitle(this.playerNames[this.selectedIndex]);
                MatchFlow.setMenuIndex(5);
                this.mode = 0;
                this.parent.disposeScreen(5);
                this.parent.changeScreen(20);
            } else if (action != 3 && action != 6) {
                if (action == 7) {
                    if (Settings.isReady()) {
                        PendingRequest.setPartnerName(this.playerNames[this.selectedIndex]);
                        PendingRequest.sendClanInvite();
                        UiRenderer.showMessage("Приглошение послано", (byte) 1);
                        this.mode = 2;
                        return;
                    }

                    UiRenderer.showMessage("Жди результатов последнего приглошения", (byte) 1);
                    this.mode = 2;
                    return;
                }
            } else {
                // During a session a challenge is refused against the player's own clan, and also
                // while the session type is 0.
                if (GameState3.getSessionType() != -1) {
                    if (ClanData.getState() == this.clanIds[this.selectedIndex]) {
                        UiRenderer.showMessage("Нельзя с этим кланом PK", (byte) 1);
                        this.mode = 2;
                        return;
                    }

                    if (GameState3.getSessionType() == 0) {
                        UiRenderer.showMessage("Время еще не началось, нельзя  атаковать ", (byte) 1);
                        this.mode = 2;
                        return;
                    }
                }

                // As with the other requests, the challenge is only sent when Settings reports
                // that no earlier request is pending.
                if (Settings.isReady()) {
                    PendingRequest.setRequestId(this.playerIds[this.selectedIndex]);
                    PendingRequest.setPartnerName(this.playerNames[this.selectedIndex]);
                    PendingRequest.sendDuelChallenge();
                    this.mode = 0;
                    return;
                }

                UiRenderer.showMessage("Жди результатов последнего приглошения", (byte) 1);
                this.mode = 2;
            }

        }
    }

    /**
     * Handles the list (mode 0). Keys 3 and 1 move within the visible page only, keys 0 and 2 flip
     * whole pages, and confirm opens the action bar.
     */
    private void handleSelectionKey(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                clearPending();
                this.parent.disposeScreen(5);
                this.parent.changeScreen(0);
            } else if (key == 3) {
                if (this.selectedIndex - this.scrollOffset > 0) {
                    --this.selectedIndex;
                    this.actionIndex = 0;
                }
            } else if (key == 1) {
                // The second test stops at the last player on a short final page. For example, 12
                // players with 5 rows leave only indices 10 and 11 on page 3.
                if (this.selectedIndex - this.scrollOffset < this.visibleRows - 1 & this.selectedIndex + 1 < this.playerNames.length) {
                    ++this.selectedIndex;
                    this.actionIndex = 0;
                }
            } else if (key == 0) {
                // Pages backwards. From the first page it wraps to the last page. With 12 players
                // and 5 rows, (12 + 4) / 5 = 3, minus 1 is 2, times 5 gives offset 10; selection
                // jumps to the page's first row.
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                    this.actionIndex = 0;
                } else if (this.visibleRows < this.playerNames.length) {
                    // wrap around to the last page
                    this.scrollOffset = (this.playerNames.length + this.visibleRows - 1) / this.visibleRows;
                    this.scrollOffset -= 1;
                    this.scrollOffset *= this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                    this.actionIndex = 0;
                }
            } else if (key == 2) {
                // Pages forwards. From offset 5 with 12 players it moves to 10; from 10, 15 is not
                // below 12, so it wraps to offset 0. A single page does nothing.
                if (this.scrollOffset + this.visibleRows < this.playerNames.length) {
                    this.scrollOffset += this.visibleRows;
                    this.selectedIndex = this.scrollOffset;
                    this.actionIndex = 0;
                } else if (this.scrollOffset != 0) {
                    this.scrollOffset = 0;
                    this.selectedIndex = this.scrollOffset;
                    this.actionIndex = 0;
                }
            }

        } else {
            // The action bar opens only if there is someone to act on, with the cursor on its
            // first icon.
            if (this.playerNames.length > 0) {
                this.actionIndex = 0;
                this.actionScroll = 0;
                this.mode = 1;
            }

        }
    }

    /**
     * Sets the shared repaint flag so that the game loop redraws this screen.
     */
    public static void update() {
        GameLoop.repaintPending = true;
    }

    
    /**
     * Draw order matters: panel and loading background first, then the list and bar, the message
     * overlay only in mode 2, and the bottom frame last.
     */
    public final void paint(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        this.parent.loadingScreen.paint(graphics, true);
        this.paintMenu(graphics);
        if (this.mode == 2) {
            UiRenderer.paintMessage(graphics);
        }

        UiRenderer.paintFrameBottom(graphics);
    }

    private void paintMenu(Graphics graphics) {
        if (this.playerNames.length > 0) {
            int remaining = this.playerNames.length - this.scrollOffset;
            int ownClan = ClanData.getState();

            // Draws at most one page: fewer rows when the final page is short.
            for (int row = 0; (row < this.visibleRows) & (row < remaining); ++row) {
                int index;
                // The selected row uses the highlight colour. During a session, other rows are
                // blue for the player's own clan and red for other clans; otherwise they are
                // white.
                if ((index = row + this.scrollOffset) == this.selectedIndex) {
                    graphics.setColor(9699257);
                    if (this.mode == 0) {
                    }
                } else if (GameState3.getSessionType() != -1) {
                    if (ownClan == this.clanIds[index]) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(16711680);
                    }
                } else {
                    graphics.setColor(16777215);
                }

                int rowY = UiRenderer.panelTop + this.marginTop + row * this.rowHeight;
                // The name is anchored TOP|RIGHT at x 102 and the race text TOP|LEFT at x 106, so
                // the two columns meet around a small gap.
                graphics.drawString(this.playerNames[index], 102, rowY, 24);
                graphics.drawString(UiRenderer.getRaceName(this.playerRelations[index], this.playerFlags[index]), 106, rowY, 20);
                // A mark of 1 adds the PK icon after the race text, offset by the width of the
                // word "Воины".
                if (this.playerMarks[index] == 1) {
                    graphics.drawImage(GameImages.getIsPKs(), 109 + ScreenUtil.defaultFont.stringWidth("Воины"), rowY + 2, 20);
                }
            }

            this.paintPrompt(graphics);
        } else {
            UiRenderer.paintDescriptionAt(graphics, false, 33, UiRenderer.panelTop - UiRenderer.getLineHeight(), 132, 153);
        }

    }

    /**
     * Draws the action bar for the selected player, centred over the panel. It also draws the page
     * arrows and the page counter, which is why it is only called when the list is not empty.
     */
    private void paintPrompt(Graphics graphics) {
        byte playerRelation = this.playerRelations[this.selectedIndex];
        byte ownRelation = PlayerState.getInstance().pet.kind;
        int[] actions = pickActions(ownRelation, playerRelation);
        int shownCount = visibleActionCount;
        if (visibleActionCount > actions.length) {
            shownCount = actions.length;
        }

        // Centres the visible icons 20 pixels apart. With 4 icons, (132 - 80) >> 1 = 26, so the
        // bar starts at x 59.
        int left = 33 + (132 - 20 * shownCount >> 1);
        int top = UiRenderer.panelTop + 153 - 20 - (this.rowHeight + this.marginTop) - 13;
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

        int position;
        // The icon under the cursor is drawn from set A with its label beneath it, but only in
        // mode 1. Every other icon is drawn from set B.
        for (int slot = 0; (slot < visibleActionCount) & (slot < actions.length); ++slot) {
            if (((position = slot + this.actionScroll) == this.actionIndex) & this.mode == 1) {
                graphics.drawImage(GameImages.getIconSetA(actions[position]), left + 20 * slot + 10, top + 10, 3);
                graphics.setColor(16777215);
                graphics.drawString(actionNames[actions[position]], left + 20 * slot + 10, top + 20, 17);
            } else {
                graphics.drawImage(GameImages.getIconSetB(actions[position]), left + 20 * slot + 10, top + 10, 3);
            }
        }

        // Arrows show that more actions lie before or after the visible icons.
        if (this.actionScroll > 0) {
            GameImages.drawArrowUp(graphics, left - 7 - 2, top + 4);
        }

        if (this.actionScroll + visibleActionCount < actions.length) {
            GameImages.drawArrowDown(graphics, left + 20 * shownCount + 2, top + 4);
        }

        int bottom = UiRenderer.panelTop + 153 - 15 - 13;
        GameImages.drawArrowUp(graphics, 70, bottom);
        GameImages.drawArrowDown(graphics, 121, bottom);
        // Page counter, current over total. With offset 10, 5 rows and 12 players it shows 10 / 5
        // + 1 = 3 and (12 + 4) / 5 = 3.
        GameImages.drawValuePairWide(graphics, this.scrollOffset / this.visibleRows + 1, (this.playerIds.length + this.visibleRows - 1) / this.visibleRows, 99, bottom);
    }


}
