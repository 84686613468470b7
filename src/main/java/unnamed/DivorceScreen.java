/*
 * Runs a two-state dialog. askDivorce sets state 0 with a yes/no choice when
 * GameState4.getDifficulty() is 1 or 2 and the player holds at least one item 4625; otherwise it
 * sets state 1 with a message. handleKey and paint then branch on state. In state 0, key 5 or 21
 * sends a status notice and moves to state 1, and key 22 leaves. In state 1, any of keys 5, 21 or
 * 22 leaves screen 33 and changes the host to screen 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DivorceScreen
{
    private MainCanvas host;
    private byte state;
    
    public DivorceScreen(final MainCanvas host) {
        this.host = host;
    }
    
    public final void askDivorce() {
        // Only difficulty values 1 and 2 reach the item check; any other value, 0 included, goes
        // straight to state 1 with a message.
        if (GameState4.getDifficulty() == 2 || GameState4.getDifficulty() == 1) {
            if (PlayerState.getInstance().countItem((short)4625) > 0) {
                UiRenderer.showChoice("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0440\u0430\u0437\u0432\u0435\u0441\u0442\u0438\u0441\u044c?", "\u0414\u0430 ", "\u041d\u0435\u0442 ", (byte)2);
                this.state = 0;
            }
            else {
                this.state = 1;
                UiRenderer.showMessage("\u0412\u044b \u043d\u0435\u0434\u043e\u043b\u0436\u043d\u044b \u043f\u0438\u0441\u0430\u0442\u044c \u043a\u043d\u0438\u0433\u0443!", (byte)1);
            }
        }
        else {
            this.state = 1;
            UiRenderer.showMessage("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0441\u0443\u043f\u0440\u0443\u0433\u0438! ", (byte)1);
        }
    }
    
    public final void handleKey(final int n) {
        if (this.state == 0) {
            if (n == 21 || n == 5) {
                // Only the player's dayIndex is sent, and it is sent on each confirm press made
                // while still in state 0.
                PacketSender.sendStatusNotice(PlayerState.getInstance().dayIndex);
                this.state = 1;
                UiRenderer.showMessage("\u042d\u0439! \u0422\u0430\u043a \u043a\u0430\u043a \u0412\u044b \u043d\u0435 \u0438\u043c\u0435\u0435\u0442\u0435 \u043d\u0438\u043a\u0430\u043a\u0438\u0445 \u0447\u0443\u0432\u0441\u0442\u0432, \u044f \u0440\u0430\u0437\u0432\u043e\u0436\u0443\u0441\u044c!", (byte)1);
            }
            else if (n == 22) {
                this.host.leaveScreen(33);
                this.host.changeScreen(0);
            }
        }
        else if (this.state == 1) {
            this.handleDivorceConfirmKey(n);
        }
    }
    
    public final void paint(final Graphics graphics) {
        // The host's npcMenu2 is drawn first as a backdrop, so the choice or message in either
        // state is drawn over it.
        this.host.npcMenu2.paint(graphics, true);
        if (this.state == 0) {
            UiRenderer.paintChoice(graphics);
        }
        else if (this.state == 1) {
            paintDivorced(graphics);
        }
    }
    
    private void handleDivorceConfirmKey(final int n) {
        if (n == 21 || n == 5 || n == 22) {
            this.host.leaveScreen(33);
            this.host.changeScreen(0);
        }
    }
    
    private static void paintDivorced(final Graphics graphics) {
        UiRenderer.paintMessage(graphics);
    }
}
