/*
 * Shows partner entries received through GameState4 and lets the player pick one. reset enters
 * STATE_LOAD_DATA and sends a request. update waits for GameState4's dirty flag, then
 * refreshPartners takes the entry arrays, drops the one involving the player, and shows either the
 * list or a no-partners message. Picking an entry copies it into GameState4, sends a request with
 * its first id and waits in STATE_SEND_REQUEST for isGameOver. A positive getCursor then leaves
 * screen 31 for screen 0; otherwise the state becomes STATE_SELF_TARGETED, which paints the
 * waiting indicator. The partner arrays and count are static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WeddingScreen {

    private MainCanvas owner;
    private byte state;

    public WeddingScreen(MainCanvas owner) {
        this.owner = owner;
    }

    public final void reset() {
        state = STATE_LOAD_DATA;
        ScreenUtil.frameCounter = 0;
        // Cleared before the request so an old result cannot be taken as this one's reply.
        GameState4.setGameOver(false);
        PacketSender.sendEmptyRequest4(PlayerState.getInstance().dayIndex);
    }

    /**
     * Shifting below writes into the array objects returned by the GameState4 getters, since only
     * their references are stored.
     */
    private void refreshPartners() {
        cursor = 0;
        scrollOffset = 0;

        partnerCount = GameState4.getPlayerLevel();
        partnerIds = GameState4.getScores();
        secondaryIds = GameState4.getTimes();
        partnerNames = GameState4.getHints();
        partnerTitles = GameState4.getMessages();
        // drop the entry that involves the player himself
        for (byte i = 0; i < partnerCount; ++i) {
            final int id;
            if ((id = PlayerState.getInstance().dayIndex) == partnerIds[i] || id == secondaryIds[i]) {
                for (byte k = i; k < partnerCount - 1; ++k) {
                    partnerIds[k] = partnerIds[k + 1];
                    secondaryIds[k] = secondaryIds[k + 1];
                    partnerNames[k] = partnerNames[k + 1];
                    partnerTitles[k] = partnerTitles[k + 1];
                }
                partnerNames[--partnerCount] = "";
                partnerTitles[partnerCount] = "";
                break;
            }
        }

        // An empty list goes straight to the message state, whose only exit closes the screen.
        if (partnerCount > 0) {
            state = STATE_AVAILABLE_PARTNERS;
        } else {
            state = STATE_NO_PARTNERS;
            UiRenderer.showMessage("В настоящее время непроводили свадьбу", (byte) 1);
        }
    }

    private static void clearPartnerData() {
        partnerIds = null;
        secondaryIds = null;
        partnerNames = null;
        partnerTitles = null;
    }

    public final void update() {
        switch (state) {
            case STATE_LOAD_DATA:
                if (GameState4.isDirty()) {
                    GameState4.setDirty(false);
                    refreshPartners();
                }
                return;
            case STATE_SEND_REQUEST:
                if (GameState4.isGameOver()) {
                    GameState4.setGameOver(false);
                    // A positive cursor value from GameState4 closes the screen and drops the
                    // shared arrays.
                    if (GameState4.getCursor() > 0) {
                        owner.leaveScreen(31);
                        owner.changeScreen(0);
                        clearPartnerData();
                        return;
                    }
                    // Restarts the frame counter for the waiting state that follows.
                    ScreenUtil.frameCounter = 0;
                    state = STATE_SELF_TARGETED;
                }
        }
    }

    private static final int STATE_LOAD_DATA = 1;
    private static final int STATE_AVAILABLE_PARTNERS = 0;

    private byte cursor;
    private byte scrollOffset;

    /**
     * Starts at -1 before the first load; static, so the count persists across instances.
     */
    private static byte partnerCount = -1;
    private static int[] partnerIds = null;
    private static int[] secondaryIds = null;
    private static String[] partnerNames = null;
    private static String[] partnerTitles = null;

    public final void onKey(final int key) {
        switch (state) {
            case STATE_LOAD_DATA:
                return;
            case STATE_AVAILABLE_PARTNERS:
                handleSelectKey(key);
                break;
            case STATE_NO_PARTNERS:
                handleConfirmKey(key);
                break;
            case STATE_SELF_TARGETED:
                return;
            case STATE_SEND_REQUEST:
                return;
            default:
                break;
        }
    }

    public final void paint(final Graphics g) {
        switch (state) {
            case STATE_LOAD_DATA:
                // fall through
            case STATE_SELF_TARGETED:
                UiRenderer.paintWaiting(g);
                return;
            case STATE_AVAILABLE_PARTNERS:
                renderList(g);
                return;
            case STATE_NO_PARTNERS:
                paintDone(g);
                return;
            case STATE_SEND_REQUEST:
                UiRenderer.paintWaiting(g);
                break;
            default:
                break;
        }
    }

    private void renderList(final Graphics g) {
        UiRenderer.paintLeftPanel(g);
        owner.npcMenu2.paint(g, true);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        final byte count;
        // The list and scroll markers are drawn only when at least one entry remains.
        if ((count = partnerCount) > 0) {
            final int max = UiRenderer.getMaxVisibleLines();
            UiRenderer.paintScrollMarkers(g, 33, UiRenderer.panelTop, 15,
                    count, scrollOffset, max, UiRenderer.getLineHeight());
            UiRenderer.paintOptionList(g, partnerNames, cursor, scrollOffset, 33);
        }
        UiRenderer.paintFrameBottom(g);
    }

    private void selectPartner() {
        ScreenUtil.frameCounter = 0;
        // Copies the chosen entry into GameState4 before sending, so the result screen can read
        // it.
        GameState4.setLastIndex(partnerIds[cursor]);
        GameState4.setCurrentIndex(secondaryIds[cursor]);
        GameState4.setTitle(partnerNames[cursor]);
        GameState4.setSubtitle(partnerTitles[cursor]);
        GameState4.setGameOver(false);
        // The request carries only the first id of the chosen pair.
        PacketSender.sendIntRequest2(PlayerState.getInstance().dayIndex, partnerIds[cursor]);
        state = STATE_SEND_REQUEST;
    }

    private void handleSelectKey(final int key) {
        if (key == 5 || key == 21) {
            selectPartner();
            return;
        }
        // Leaving from the list does not clear the shared arrays, unlike the other two exits.
        if (key == 22) {
            owner.leaveScreen(31);
            owner.changeScreen(0);
            return;
        }
        switch (key) {
            case 3:
                // The cursor is decremented first; if it moves above the window, the window
                // scrolls up one row.
                if (cursor > 0 && --cursor < scrollOffset) {
                    --scrollOffset;
                }
                return;
            case 1:
                if (cursor >= partnerCount - 1) {
                    return;
                }
                // With 4 visible lines and scrollOffset 0, moving to cursor 4 gives 5 > 4, so
                // scrollOffset becomes 1 and the cursor stays on the last visible row.
                if (++cursor + 1 > scrollOffset + UiRenderer.getMaxVisibleLines()) {
                    scrollOffset = (byte) (cursor + 1 - UiRenderer.getMaxVisibleLines());
                }
                return;
        }
    }

    private static final int STATE_NO_PARTNERS = 2;

    /**
     * Every exit key in the no-partners state closes the screen and drops the shared arrays.
     */
    private void handleConfirmKey(final int key) {
        switch (key) {
            case 5:
                // fall through
            case 21:
                // fall through
            case 22:
                owner.leaveScreen(31);
                owner.changeScreen(0);
                clearPartnerData();
                return;
            default:
        }
    }

    private static final int STATE_SELF_TARGETED = 3;
    private static final int STATE_SEND_REQUEST = 4;

    /**
     * Draws only the background menu and the message, without the left panel used by the list.
     */
    private void paintDone(final Graphics g) {
        owner.npcMenu2.paint(g, true);
        UiRenderer.paintMessage(g);
    }

}
