/*
 * Lets a player pick someone from the buddy list to propose marriage to. enterScreen checks the
 * player's race and a difficulty value from GameState4. It then either shows a final message in
 * STATE_TOAST, where a confirm or back key leaves the screen, or builds a filtered, paged copy of
 * the buddy list. In the list state, keys page and move the highlight, and confirming runs a chain
 * of checks that ends in a message (STATE_MESSAGE, which returns to the list) or a yes/no choice
 * (STATE_CHOOSE) whose confirmation sends the wedding invite through PendingRequest. Key handling
 * and painting share the layout fields, the five parallel arrays and pageStart/selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpouseChoiceScreen {
    private static final byte STATE_LIST = 0;

    private static final byte STATE_CHOOSE = 6;

    private static final byte STATE_TOAST = 7;

    private static final byte STATE_MESSAGE = 8;

    private MainCanvas navigator;
    private byte state;
    private int rowHeight;
    /**
     * rowsPerPage is the page size used both by paging in handleListKey and by the page count in
     * paintFooter.
     */
    private int rowsPerPage;
    private int topOffset;
    private int bottomOffset;
    /**
     * pageStart is the index of the first row on the current page and selected the highlighted
     * row; both are -1 when the list is empty, and paging keeps selected on the page that starts
     * at pageStart.
     */
    private int pageStart;
    private int selected;
    /**
     * Parallel arrays filled by loadEntries, where one index refers to the same buddy in each
     * array; clearData sets all five to null.
     */
    private int[] codes;
    private String[] names;
    private byte[] kinds;
    private byte[] genders;
    private byte[] icons;

    public SpouseChoiceScreen(MainCanvas navigator) {
        this.navigator = navigator;
    }

    public final void enterScreen() {
        PlayerState playerState;
        // Only race 1 can reach the list, and difficulty values 2 and 1 stop it with a message
        // first; every message path here sets state 7, which is STATE_TOAST.
        if ((playerState = PlayerState.getInstance()).profile.race == 1) {
            if (GameState4.getDifficulty() == 2) {
                UiRenderer
                        .showMessage(
                                "Вы были женаты, Сянцзян Gao, подготовка к празднику » ",
                                (byte) 1);
                state = 7;
                return;
            }
            if (GameState4.getDifficulty() == 1) {
                UiRenderer.showMessage("Вы хотите женитсься на ней снова?",
                        (byte) 1);
                state = 7;
                return;
            }
            // The layout must be computed before loadEntries, because loadEntries overwrites the
            // pageStart and selected values set here.
            this.computeLayout();
            this.loadEntries();
            if (this.names.length == 0) {
                UiRenderer
                        .showMessage(
                                "Текущая локация не делает гетеросексуальную аудиторию!",
                                (byte) 1);
                state = 7;
                return;
            }
        } else {
            if (GameState4.getDifficulty() == 2) {
                UiRenderer
                        .showMessage(
                                "Вы были женаты, Сянцзян Gao, подготовка к празднику » ",
                                (byte) 1);
                state = 7;
                return;
            }
            UiRenderer
                    .showMessage(
                            "Jin Chi, поскольку девочка ждала красивого парня, она женится на тебе!",
                            (byte) 1);
            state = 7;
        }
    }

    private void computeLayout() {
        // Example: a font height of 12 gives rowHeight 14 and bottomOffset 14 + 15 + 13 = 42, so
        // rowsPerPage is (153 - 15 - 42) / 14 = 6; the same 153 also places the footer in
        // paintFooter.
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.topOffset = 15;
        this.bottomOffset = this.rowHeight + 15 + 13;
        this.rowsPerPage = (153 - this.topOffset - this.bottomOffset)
                / this.rowHeight;
        this.pageStart = -1;
        this.selected = -1;
    }

    private void confirmSelection() {
        // Three Settings flags are cleared before the invite for the highlighted name is sent, and
        // the screen then returns to the list.
        Settings.setEnabled(false);
        Settings.setVerbose(false);
        Settings.setActive(false);
        PendingRequest.setPartnerName(this.names[this.selected]);
        PendingRequest.sendWeddingInvite();
        state = STATE_LIST;
    }

    private void loadEntries() {
        BuddyList buddy;
        int length;
        // The buddy arrays are first copied whole into the fields because isEligible reads
        // this.genders by full-list index. The matching entries are then packed into the local
        // arrays, and the fields are reallocated at the filtered size.
        int[] ids = new int[length = (buddy = BuddyList.getInstance()).buddyIds.length];
        String[] nameCopy = new String[length];
        byte[] kindCopy = new byte[length];
        byte[] genderCopy = new byte[length];
        byte[] iconCopy = new byte[length];
        this.codes = new int[length];
        this.names = new String[length];
        this.kinds = new byte[length];
        this.genders = new byte[length];
        this.icons = new byte[length];
        System.arraycopy(buddy.buddyIds, 0, this.codes, 0, length);
        System.arraycopy(buddy.names, 0, this.names, 0, length);
        System.arraycopy(buddy.sexes, 0, this.kinds, 0, length);
        System.arraycopy(buddy.ages, 0, this.genders, 0, length);
        System.arraycopy(buddy.relations, 0, this.icons, 0, length);
        // With 5 buddies of which indexes 1 and 3 pass the check, count ends at 2 and the fields
        // end up holding entries 1 and 3 in that order.
        int count = 0;
        for (int index = 0; index < length; index++) {
            if (this.isEligible(index)) {
                ids[count] = this.codes[index];
                nameCopy[count] = this.names[index];
                kindCopy[count] = this.kinds[index];
                genderCopy[count] = this.genders[index];
                iconCopy[count] = this.icons[index];
                count++;
            }
        }
        this.codes = new int[count];
        this.names = new String[count];
        this.kinds = new byte[count];
        this.genders = new byte[count];
        this.icons = new byte[count];
        System.arraycopy(ids, 0, this.codes, 0, count);
        System.arraycopy(nameCopy, 0, this.names, 0, count);
        System.arraycopy(kindCopy, 0, this.kinds, 0, count);
        System.arraycopy(genderCopy, 0, this.genders, 0, count);
        System.arraycopy(iconCopy, 0, this.icons, 0, count);
        // An empty result also sets the description text that paintList draws in place of rows.
        if (this.codes.length <= 0) {
            UiRenderer.showDescriptionAt("",
                    "Текущая локация без гетеросексуалов!", 132, 153);
        }
        if (this.names.length == 0) {
            this.pageStart = -1;
            this.selected = -1;
        } else {
            this.selected = 0;
            this.pageStart = 0;
        }
        state = STATE_LIST;
        GameImages.loadIsPKs();
    }

    // Only entries whose gender differs from the player's are listed.
    private boolean isEligible(int index) {
        PlayerState playerState;
        byte gender = (playerState = PlayerState.getInstance()).profile.race;
        if (this.genders[index] != gender) {
            return true;
        }
        return false;
    }

    private void clearData() {
        this.codes = null;
        this.names = null;
        this.kinds = null;
        this.genders = null;
        this.icons = null;
    }

    public final void handleKey(int key) {
        switch (state) {
            case STATE_LIST:
                this.handleListKey(key);
                return;
            case STATE_CHOOSE:
                // In STATE_CHOOSE keys 21 and 5 confirm the proposal, key 22 goes back to the
                // list, and other keys are ignored.
                if (key != 21 && key != 5) {
                    if (key == 22) {
                        state = STATE_LIST;
                        return;
                    }
                    break;
                }
                this.confirmSelection();
                return;
            case STATE_TOAST:
                this.handleResultKey(key);
                return;
            case STATE_MESSAGE:
                this.handleMessageKey(key);
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // The left panel is skipped in STATE_TOAST, and that state never calls paintList, since
        // enterScreen can reach it before loadEntries has filled the arrays.
        if (state != STATE_TOAST) {
            UiRenderer.paintLeftPanel(graphics);
        }
        navigator.npcMenu2.paint(graphics, true);
        switch (state) {
            case STATE_LIST:
                this.paintList(graphics);
                return;
            case STATE_CHOOSE:
                this.paintList(graphics);
                UiRenderer.paintChoice(graphics);
                return;
            case STATE_TOAST:
                UiRenderer.paintMessage(graphics);
                return;
            case STATE_MESSAGE:
                this.paintList(graphics);
                UiRenderer.paintMessage(graphics);
                break;
            default:
                break;
        }
    }

    private void handleListKey(int key) {
        if (key != 21 && key != 5) {
            if (key == 22) {
                this.clearData();
                navigator.leaveScreen(30);
                navigator.changeScreen(0);
                return;
            }
            if (key == 3) {
                int delta;
                // Key 3 moves the highlight up only within the current page; at the page's first
                // row it does nothing.
                if ((delta = this.selected - this.pageStart) > 0) {
                    --this.selected;
                    return;
                }
            } else if (key == 1) {
                int delta;
                // Key 1 moves down only while the highlight is above the page's last row and
                // another entry follows it.
                if (((delta = this.selected - this.pageStart) < this.rowsPerPage - 1)
                        & (this.selected + 1 < this.names.length)) {
                    ++this.selected;
                    return;
                }
            } else if (key == 0) {
                // Key 0 goes to the previous page, or from the first page wraps to the last one.
                // With 10 names and 4 rows per page, (10 + 3) / 4 = 3 pages, minus 1 gives 2,
                // times 4 gives pageStart 8.
                if (this.pageStart > 0) {
                    this.pageStart -= this.rowsPerPage;
                    this.selected = this.pageStart;
                    return;
                }
                if (this.rowsPerPage < this.names.length) {
                    this.pageStart = (this.names.length + this.rowsPerPage - 1)
                            / this.rowsPerPage;
                    --this.pageStart;
                    this.pageStart *= this.rowsPerPage;
                    this.selected = this.pageStart;
                    return;
                }
            } else if (key == 2) {
                // Key 2 goes to the next page if it holds an entry, otherwise back to page 0; with
                // 10 names and 4 rows, pageStart 8 wraps to 0 because 8 + 4 = 12 is not below 10.
                if (this.pageStart + this.rowsPerPage < this.names.length) {
                    this.pageStart += this.rowsPerPage;
                    this.selected = this.pageStart;
                    return;
                }
                if (this.pageStart != 0) {
                    this.pageStart = 0;
                    this.selected = this.pageStart;
                }
            }
            return;
        }
        // Confirming runs the checks in order. No earlier invite may still be pending. If the
        // entry's kind differs from the player's kind, the player needs item 4626. Finally item
        // 5387 must be held to get the yes/no choice. Each failure shows a message in
        // STATE_MESSAGE.
        if (!Settings.isReady()) {
            UiRenderer.showMessage(
                    "Жди результатов последнего приглашения", (byte) 1);
            state = STATE_MESSAGE;
            return;
        }
        if ((this.kinds[this.selected] != PlayerState.getInstance().profile.kind)
                && PlayerState.getInstance().countItem((short) 4626) <= 0) {
            UiRenderer
                    .showMessage(
                            "Сянцзян Yaoqu, Вы не женатый, мои магические способности не могут удовлетворить вашу просьбу!",
                            (byte) 1);
            state = STATE_MESSAGE;
            return;
        }
        if (PlayerState.getInstance().countItem((short) 5387) > 0) {
            state = STATE_CHOOSE;
            UiRenderer.showChoice(new StringBuffer("Определитись")
                    .append(this.names[this.selected]).append("Женитесь на ней? ")
                    .toString(), "Да", "Нет", (byte) 1);
            return;
        }
        UiRenderer
                .showMessage(
                        "е можете найти себе жену/мужа?Вы можете найти жену/мужа на Q-open day by aX",
                        (byte) 1);

        state = STATE_MESSAGE;
    }

    private void handleMessageKey(int key) {
        // Confirm and back keys close the message and return to the list; other keys go to the
        // message box itself.
        if ((key == 21 || key == 5) || key == 22) {
            state = STATE_LIST;
            return;
        }
        UiRenderer.handleKey(key);
    }

    private void handleResultKey(int key) {
        // A confirm or back key ends the screen: the arrays are released, screen 30 is left and
        // screen 0 is shown.
        if ((key == 21 || key == 5) || key == 22) {
            this.clearData();
            navigator.leaveScreen(30);
            navigator.changeScreen(0);
        }
    }

    private void paintList(Graphics graphics) {
        if (this.names.length > 0) {
            // Only rows from pageStart up to the page size or the end of the list are drawn; for
            // example, 10 names with pageStart 8 and 4 rows per page draw two rows.
            int remaining = this.names.length - this.pageStart;
            for (int row = 0; ((row < this.rowsPerPage) & (row < remaining)); ++row) {
                int index;
                if ((index = row + this.pageStart) == this.selected) {
                    graphics.setColor(9699257);
                } else {
                    graphics.setColor(16777215);
                }
                int y = UiRenderer.panelTop + this.topOffset
                        + row * this.rowHeight;
                // Anchor 24 is TOP|RIGHT, so names end at x 102; anchor 20 is TOP|LEFT, so the
                // race text starts at x 106.
                graphics.drawString(this.names[index], 102, y, 24);
                graphics.drawString(
                        UiRenderer.getRaceName(this.kinds[index],
                                this.genders[index]), 106, y, 20);
                // The icon's x is 109 plus the width of a fixed word, so its position does not
                // depend on the race text drawn in that row.
                if (this.icons[index] == 1) {
                    graphics.drawImage(
                            GameImages.getIsPKs(),
                            109 + ScreenUtil.defaultFont
                                    .stringWidth("Воины"), y + 2, 20);
                }
            }
        } else {
            UiRenderer.paintDescriptionAt(graphics, false, 33,
                    UiRenderer.panelTop - UiRenderer.getLineHeight(), 132,
                    153);
        }
        this.paintFooter(graphics);
    }

    private void paintFooter(Graphics graphics) {
        int y = UiRenderer.panelTop + 153 - 15 - 13;
        GameImages.drawArrowUp(graphics, 70, y);
        GameImages.drawArrowDown(graphics, 121, y);
        // The footer shows the current page as pageStart / rowsPerPage + 1 over the rounded-up
        // page count; for example, pageStart 8 with 4 rows and 10 entries shows 3 of 3.
        GameImages.drawValuePairWide(graphics, this.pageStart / this.rowsPerPage + 1,
                (this.codes.length + this.rowsPerPage - 1) / this.rowsPerPage, 99, y);
    }
}
