/*
 * Runs a three-step income dialog drawn over the NPC menu. promptCollect shows a yes/no choice and
 * sets state 2. A confirm key sends a request and sets state 0 to wait. collectIncome then builds
 * the result while state is 0 and GameState3.getSoundOn() is true, and moves to state 1.
 * Dismissing that message, or cancelling the choice, leaves screen 36 and returns to screen 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IncomeScreen {
    private MainCanvas menu;
    /**
     * 0 waits for the reply, 1 shows the result message and 2 shows the confirmation choice.
     */
    private byte state;

    public IncomeScreen(MainCanvas menu) {
        this.menu = menu;
    }

    public final void promptCollect() {
        UiRenderer.showConfirm("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0438\u0437\u0432\u043b\u0435\u0447\u044c \u0434\u043e\u0445\u043e\u0434?", (byte) 1);
        this.state = 2;
    }

    public final void collectIncome() {
        // The guard lets the result run once, because the method ends by setting state 1 and later
        // calls then do nothing.
        if (state == 0 && GameState3.getSoundOn()) {
            StringBuffer buffer = new StringBuffer();
            // Only level index 0 pays out; any other index shows a refusal and leaves all money
            // unchanged.
            if (GameState3.getLevelIndex() == 0) {
                int incomeValue = GameState3.getScoreValue();
                // The same amount goes to both the profile and the pet, and a zero or negative
                // value still reaches addMoney before the message branch.
                PlayerState.getInstance().profile.addMoney(incomeValue);
                PlayerState.getInstance().pet.addMoney(incomeValue);
                if (incomeValue > 0) {
                    buffer.append("\u0412\u044b\u043f\u043b\u0430\u0442\u0430 \u043d\u0430\u043b\u043e\u0433\u043e\u0432");
                    buffer.append(UiRenderer.formatMoney(incomeValue));
                } else {
                    buffer.append("\u041d\u0435 \u0438\u0437\u0432\u043b\u0435\u043a\u0430\u0442\u044c \u0434\u043e\u0445\u043e\u0434 ");
                }
            } else {
                buffer.append("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u0437\u044f\u0442\u044c \u0434\u043e\u0445\u043e\u0434 ");
            }
            UiRenderer.showMessage(buffer.toString(), (byte) 1);
            this.state = 1;
        }
    }

    public final void handleKey(int keyCode) {
        if (this.state == 1) {
            if (UiRenderer.handleKey(keyCode)) {
                this.menu.leaveScreen(36);
                this.menu.changeScreen(0);
            }
        } else if (this.state == 2) {
            // Keys 21 and 5 confirm. The flag is cleared before the request, so collectIncome
            // stays idle until it is set true again, and the shared frame counter restarts at 0.
            if (keyCode == 21 || keyCode == 5) {
                GameState3.setSoundOn(false);
                ScreenUtil.frameCounter = 0;
                PacketSender.sendSimpleOpen(PlayerState.getInstance().dayIndex);
                this.state = 0;
                return;
            }
            if (keyCode == 22) {
                this.menu.leaveScreen(36);
                this.menu.changeScreen(0);
            }
        }
    }

    public final void paint(Graphics g) {
        // The NPC menu is always drawn first as the background; the state then picks the overlay
        // drawn on top.
        this.menu.npcMenu2.paint(g, true);
        if (this.state == 1) {
            UiRenderer.paintMessage(g);
            return;
        }
        if (this.state == 0) {
            UiRenderer.paintWaiting(g);
        } else if (this.state == 2) {
            UiRenderer.paintChoice(g);
        }
    }
}
