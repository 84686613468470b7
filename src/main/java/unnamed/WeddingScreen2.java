/*
 * Runs a wedding flow keyed on a state byte. startWedding picks state 1 with a message, or sends a
 * request and enters state 3, based on profile race and GameState4.getDifficulty(). In state 3,
 * update polls GameState4 until loaded, then shows a message or copies the location list into
 * state 0. There the player scrolls and confirms into the state 4 choice, where tryProceed sends
 * the chosen location id (state 5) or shows a message. In state 5, update waits for the paused
 * flag and a positive game mode before leaving screen 32.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WeddingScreen2
{
    private MainCanvas host;
    /**
     * 0 location list, 1 message, 2 no key handling or painting, 3 waiting for the location reply,
     * 4 yes/no choice, 5 waiting after the location request.
     */
    private byte state;
    /**
     * Starts at -1 so no list is drawn until loadLocations; it bounds downward moves, while
     * locationNames.length sizes the drawn list.
     */
    private byte locationCount;
    /**
     * locationIds, locationNames and the static locationCosts are parallel arrays indexed by
     * selected; locationCosts is shared by all instances.
     */
    private byte[] locationIds;
    private String[] locationNames;
    private static byte[] locationCosts;
    private byte selected;
    private byte scroll;
    
    public WeddingScreen2(final MainCanvas host) {
        this.locationCount = -1;
        this.locationIds = null;
        this.locationNames = null;
        this.host = host;
    }
    
    public final void startWedding() {
        // selected stays -1 until loadLocations sets it to 0.
        this.selected = -1;
        this.scroll = 0;
        ScreenUtil.frameCounter = 0;
        // Race 2 is tested before difficulty, so it ends in a message whatever the difficulty.
        if (PlayerState.getInstance().profile.race == 2) {
            UiRenderer.showMessage("\u0421\u0432\u0430\u0434\u044c\u0431\u0430 \u0442\u0430\u043a\u0438\u044f \u0432\u0435\u0449\u044c, \u043e\u043d\u0430 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u044e\u0442 \u0447\u0435\u043b\u043e\u0432\u0435\u043a\u0443 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c! ", (byte)1);
            this.state = 1;
        }
        else if (GameState4.getDifficulty() == 1) {
            this.state = 3;
            // Only difficulty 1 sends a request; update then polls for its reply while in state 3.
            PacketSender.sendEmptyRequest3(PlayerState.getInstance().dayIndex);
        }
        else if (GameState4.getDifficulty() == 2) {
            this.state = 1;
            UiRenderer.showMessage("\u0414\u043b\u044f \u043e\u0431\u044a\u0435\u0434\u0435\u043d\u0435\u0438\u044f \u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0441\u0432\u0430\u0434\u044c\u0431\u0443", (byte)1);
        }
        else {
            this.state = 1;
            UiRenderer.showMessage("\u0412\u044b \u043d\u0435 \u0436\u0435\u043d\u0438\u0442\u0435\u0441\u044c, \u043d\u0435\u043b\u044c\u0437\u044f \u043f\u0440\u043e\u0432\u0435\u0441\u0442\u0438 \u0441\u0432\u0430\u0434\u044c\u0431\u0443", (byte)1);
        }
    }
    
    private void loadLocations() {
        this.scroll = (this.selected = 0);
        // Reads the four GameState4 values together; an empty locationNames ends in state 1 with a
        // message.
        this.locationCount = GameState4.getNextState();
        this.locationIds = GameState4.getSaveData();
        this.locationNames = GameState4.getMenuItems();
        WeddingScreen2.locationCosts = GameState4.getImageData();
        if (this.locationNames.length <= 0) {
            this.state = 1;
            UiRenderer.showMessage("\u041b\u043e\u043a\u0430\u0446\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430!", (byte)1);
        }
        else {
            this.state = 0;
        }
    }
    
    public final void update() {
        if (this.state == 3) {
            if (GameState4.isLoaded()) {
                // A previous state of 1 ends in a message; any other value loads the locations.
                if (GameState4.getPrevState() == 1) {
                    this.state = 1;
                    UiRenderer.showMessage("\u0412\u0430\u0448 \u0441\u0443\u043f\u0440\u0443\u0433{\u0441\u0443\u043f\u0440\u0443\u0433\u0430} \u043e\u0444\u0444\u043b\u0430\u0439\u043d, \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u043e\u0432\u0435\u0441\u0442\u0438 \u0441\u0432\u0430\u0434\u044c\u0431\u0443", (byte)1);
                }
                else {
                    this.loadLocations();
                }
            }
        }
        else if (this.state == 5 && GameState4.getPaused()) {
            GameState4.setPaused(false);
            if (GameState4.getGameMode() > 0) {
                this.host.leaveScreen(32);
                this.host.changeScreen(0);
                this.clearLocations();
            }
        }
    }
    
    public final void handleKey(final int n) {
        switch (this.state) {
            case 0: {
                this.handleLocationKey(n);
                return;
            }
            case 1: {
                this.handleWaitKey(n);
                return;
            }
            case 2: {
                return;
            }
            case 4: {
                this.handleProposalKey(n);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                this.paintLocations(graphics);
                return;
            }
            case 1: {
                this.paintWaiting(graphics);
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                UiRenderer.paintWaiting(graphics);
                return;
            }
            case 4: {
                this.host.npcMenu2.paint(graphics, true);
                UiRenderer.paintChoice(graphics);
                return;
            }
            case 5: {
                UiRenderer.paintWaiting(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void paintLocations(final Graphics graphics) {
        UiRenderer.paintFrameTop(graphics);
        this.host.npcMenu2.paint(graphics, true);
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // Nothing is listed while locationCount is 0 or -1, but both frame parts are still drawn.
        if (this.locationCount > 0) {
            final int length = this.locationNames.length;
            final int maxVisibleLines = UiRenderer.getMaxVisibleLines();
            UiRenderer.paintScrollMarkers(graphics, 33, UiRenderer.panelTop, 15, length, this.scroll, maxVisibleLines, UiRenderer.getLineHeight());
            UiRenderer.paintOptionList(graphics, this.locationNames, this.selected, this.scroll, 33);
        }
        UiRenderer.paintFrameBottom(graphics);
    }
    
    private void handleLocationKey(final int n) {
        if (n == 5 || n == 21) {
            this.state = 4;
            // The prompt joins the location name and its cost from locationCosts[selected]; the
            // byte cost is appended as a number.
            UiRenderer.showChoice(new StringBuffer("\u0412\u044b \u0445\u043e\u0447\u0438\u0442\u0435").append(this.locationNames[this.selected]).append("\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0432\u0430\u0434\u044c\u0431\u0430, \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u043e\u0442\u0440\u0435\u0431\u043b\u0435\u043d\u0438\u0435").append(WeddingScreen2.locationCosts[this.selected]).append("\u0412\u0437\u044f\u0442\u044c \u044d\u0442\u043e\u0442 \u0443\u0447\u0430\u0441\u0442\u043e\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u043e\u0434\u043e\u0432 \u0441\u0432\u0430\u0434\u044c\u0431\u044b ?").toString(), "\u0414\u0430 ", "\u041d\u0435\u0442 ", (byte)1);
        }
        else if (n == 22) {
            // Leaving clears the ids and names; locationCosts stays set because clearLocations
            // does not touch it.
            this.host.leaveScreen(32);
            this.host.changeScreen(0);
            this.clearLocations();
        }
        else if (n == 3) {
            if (this.selected > 0) {
                --this.selected;
                // scroll moves back one row once selected rises above the window.
                if (this.selected < this.scroll) {
                    --this.scroll;
                }
            }
        }
        else if (n == 1 && this.selected < this.locationCount - 1) {
            ++this.selected;
            // Keeps selected in the window; e.g. with 4 visible lines, moving to 4 from scroll 0
            // gives 4 + 1 > 0 + 4, so scroll becomes 4 + 1 - 4 = 1.
            if (this.selected + 1 > this.scroll + UiRenderer.getMaxVisibleLines()) {
                this.scroll = (byte)(this.selected + 1 - UiRenderer.getMaxVisibleLines());
            }
        }
    }
    
    private void handleWaitKey(final int n) {
        if (n == 21 || n == 5 || n == 22) {
            this.host.leaveScreen(32);
            this.host.changeScreen(0);
            this.clearLocations();
        }
    }
    
    private void handleProposalKey(final int n) {
        if (n == 21 || n == 5) {
            this.tryProceed();
        }
        else if (n == 22) {
            // Declining returns to the list with selection and scroll kept.
            this.state = 0;
        }
    }
    
    private void paintWaiting(final Graphics graphics) {
        this.host.npcMenu2.paint(graphics, true);
        UiRenderer.paintMessage(graphics);
    }
    
    private void clearLocations() {
        this.locationIds = null;
        this.locationNames = null;
    }
    
    private void tryProceed() {
        // The player's count of item 4624 must reach locationCosts[selected]; e.g. cost 5 with 4
        // items shows a message in state 1, while 5 or more sends locationIds[selected].
        if (PlayerState.getInstance().countItem((short)4624) >= WeddingScreen2.locationCosts[this.selected]) {
            ScreenUtil.frameCounter = 0;
            // Clearing the paused flag before sending means state 5 waits for it to be set again
            // after this request.
            GameState4.setPaused(false);
            PacketSender.sendByteRequest(PlayerState.getInstance().dayIndex, this.locationIds[this.selected]);
            this.state = 5;
        }
        else {
            this.state = 1;
            UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0438 \u043c\u0435\u0441\u0442\u0430, \u0431\u0440\u0430\u043a \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0434\u0451\u043d!", (byte)1);
        }
    }
}
