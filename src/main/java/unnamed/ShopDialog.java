/*
 * Runs a pet purchase dialog driven by phase: reset() sends the offer request and enters phase 0,
 * updateDialog() polls GameState2 for each reply, and handleKey() sends the buy choice. Phase 0
 * waits for the offer, 1 asks for confirmation, 3 waits for the buy result, and 2 shows an outcome
 * that returns to screen 0 when dismissed. The locked flag marks the offer reply and the painted
 * flag marks the buy reply; each is cleared before its request.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pet shop screen; asks the server for an offer and buys a pet.
 */
public final class ShopDialog {
    private MainCanvas parent;

    /**
     * Phase 0 waits for the offer, 1 shows the confirmation, 3 waits for the buy result, 2 shows
     * the final message.
     */
    private byte phase;

    /**
     * Build the shop screen bound to the given {@link MainCanvas}.
     */
    public ShopDialog(MainCanvas canvas) {
        parent = canvas;
    }

    /**
     * Reset the shop screen and request the offer.
     */
    public final void reset() {
        ScreenUtil.frameCounter = 0;
        // Cleared before sending so phase 0 only proceeds on a reply to this request.
        GameState2.setLocked(false);
        PacketSender.sendEmptyRequest5(PlayerState.getInstance().dayIndex);
        phase = 0;
    }

    /**
     * Poll the server replies for the current phase.
     */
    public final void updateDialog() {
        // Act on the current stage of the shop workflow.
        // shop-open reply.
        if (phase == 0) {
            if (GameState2.isLocked()) {
                GameState2.setLocked(false);
                // Offer code 0 shows the price from getElapsed and asks for confirmation; codes 1
                // and 2 only inform and go to phase 2, and any other code shows an empty message.
                byte shop = GameState2.getLives();
                StringBuffer alert = new StringBuffer();

                if (shop == 0) {
                    alert.append("\u0412\u0437\u044f\u0442\u044c ").append(
                            GameState2.getElapsed()).append(
                            "\u0414\u043e\u043b\u043b\u0430\u0440, \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c? ");
                } else if (shop == 1) {
                    alert.append("\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0435\u0449\u0451 \u043a\u0443\u043f\u0438\u0442\u044c \u043f\u0438\u0442\u043e\u043c\u0446\u0430 ");
                } else if (shop == 2) {
                    alert.append(
                            "\u0412\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0441\u043f\u043e\u0441\u043e\u0431\u043d\u044b\u0439 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0438\u0432\u0430\u0442\u044c \u0443\u0441\u043b\u0443\u0433\u0438 ");
                }

                if (shop == 0) {
                    UiRenderer.showConfirm(alert.toString(),
                            (byte) 1);
                    phase = 1;
                } else {
                    UiRenderer.showMessage(alert.toString(),
                            (byte) 1);
                    phase = 2;
                }
            }
        } else if (phase == 3) {
            // buy-result reply.
            if (GameState2.isPainted()) {
                GameState2.setPainted(false);
                // Result 0 stores the returned index as the selected pet, which ClothesShop later
                // sends plus 1 when removing the pet; other known codes only set the text, and
                // every result ends in phase 2.
                byte buyResult = GameState2.getAlpha();
                StringBuffer message = new StringBuffer();

                if (buyResult == 0) {
                    GameState2.setSelectedIndex(GameState2.getBeta());
                    message.append(
                            "\u0417\u0430\u043a\u0443\u043f\u043a\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u0430 \u0443 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430 ").append(GameState2.getBeta()).append("\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0435\u0449\u0451 \u043a\u0443\u043f\u0438\u0442\u044c \u043f\u0438\u0442\u043e\u043c\u0446\u0430 ");
                    message.append("/m");
                    message.append("\u0422\u0430\u043a\u0436\u0435 \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c ").append(GameState2.getGamma()).append("\u041c\u043e\u043d\u0435\u0442\u044b [Qdayz]").append(".");
                } else if (buyResult == 1) {
                    message.append("\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0435\u0449\u0451 \u043a\u0443\u043f\u0438\u0442\u044c \u043f\u0438\u0442\u043e\u043c\u0446\u0430 ");
                } else if (buyResult == 2) {
                    message.append("\u041f\u0438\u0442\u043e\u043c\u0435\u0446 \u043a\u0443\u043f\u043b\u0435\u043d \u0432 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u0443\u044e \u043a\u043e\u043b\u043e\u043d\u043a\u0443 ");
                } else if (buyResult == 3) {
                    message.append("\u041c\u043e\u043d\u0435\u0442\u044b [Qdayz]").append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e ");
                } else if (buyResult == 4) {
                    message.append(
                            "\u0412\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0441\u043f\u043e\u0441\u043e\u0431\u043d\u044b\u0439 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0438\u0432\u0430\u0442\u044c \u0443\u0441\u043b\u0443\u0433\u0438 ");
                }

                UiRenderer.showMessage(message.toString(),
                        (byte) 1);
                phase = 2;
            }
        }
    }

    /**
     * Handle a raw key code.
     */
    public final void handleKey(int key) {
        if (phase == 1) {
            // Selection prompt.
            if (key == 21 || key == 5) {
                ScreenUtil.frameCounter = 0;
                // Cleared before the request so phase 3 waits for this buy reply; the choice sent
                // is the stored pet index plus 1.
                GameState2.setPainted(false);
                byte choice = (byte) (GameState2.getSelectedIndex() + 1);
                PacketSender.sendByteArrayRequest(
                        PlayerState.getInstance().dayIndex, choice);
                phase = 3;
            } else if (key == 22) {
                // Back declines the offer and leaves without buying.
                parent.leaveScreen(42);
                parent.changeScreen(0);
            }
        } else if (phase == 2) {
            // Outcome dialog.
            if (UiRenderer.handleKey(key)) {
                parent.leaveScreen(42);
                parent.changeScreen(0);
            }
        }
    }

    /**
     * Render the shop screen to the given graphics context.
     */
    public final void paint(Graphics g) {
        // The NPC menu is drawn first as the backdrop; phases 0 and 3 share the waiting indicator.
        parent.npcMenu2.paint(g, true);

        if (phase == 0 || phase == 3) {
            UiRenderer.paintWaiting(g);
        } else if (phase == 1) {
            UiRenderer.paintChoice(g);
        } else if (phase == 2) {
            UiRenderer.paintMessage(g);
        }
    }
}
