/*
 * Runs a three-step dialog drawn over the host's npcMenu2. reset asks a yes/no question (state 2).
 * A yes key clears GameState3's battle flag and sends the player's day index (state 0, drawn as
 * waiting). Once that flag reads true again, showJob credits GameState3's damage total to both
 * profile and pet and shows the result (state 1). Dismissing the result leaves screen 37 for
 * screen 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class JobPanel {
    private MainCanvas host;
    /**
     * 0 is waiting, 1 is showing the result and 2 is asking; a new panel starts at 0.
     */
    private byte state;

    public JobPanel(MainCanvas host) {
        this.host = host;
    }

    public final void reset() {
        UiRenderer.showConfirm("Вы хотите получить дань?", (byte) 1);
        this.state = 2;
    }

    public final void showJob() {
        if (this.state == 0 && GameState3.getBattleActive()) {
            StringBuffer buffer = new StringBuffer();
            // A nonzero turn index only shows a refusal and credits nothing.
            if (GameState3.getTurnIndex() == 0) {
                int tribute = GameState3.getDamageTotal();
                PlayerState.getInstance().profile.addMoney(tribute);
                PlayerState.getInstance().pet.addMoney(tribute);
                // The total is added before this check, so a zero total is still passed to both
                // addMoney calls.
                if (tribute > 0) {
                    buffer.append("Получена дань ");
                    buffer.append(UiRenderer.formatMoney(tribute));
                    // "/m" is the line break that ScreenUtil's wrapping splits at.
                    buffer.append("/m");
                    buffer.append("Всего ");
                    buffer.append(UiRenderer.formatMoney(GameState3.getHealTotal()));
                } else {
                    buffer.append("Нет дани ");
                }
            } else {
                buffer.append("Невозможно получить дань ");
            }
            UiRenderer.showMessage(buffer.toString(), (byte) 1);
            this.state = 1;
        }
    }

    public final void onKey(int keyCode) {
        if (this.state == 1) {
            if (UiRenderer.handleKey(keyCode)) {
                this.host.leaveScreen(37);
                this.host.changeScreen(0);
            }
        } else if (this.state == 2) {
            if (keyCode == 21 || keyCode == 5) {
                // The flag is cleared before sending, so showJob waits for a fresh true value
                // instead of acting on the old one.
                GameState3.setBattleActive(false);
                ScreenUtil.frameCounter = 0;
                PacketSender.sendSimpleOpen3(PlayerState.getInstance().dayIndex);
                this.state = 0;
                return;
            }
            if (keyCode == 22) {
                this.host.leaveScreen(37);
                this.host.changeScreen(0);
            }
        }
    }

    public final void paint(Graphics g) {
        this.host.npcMenu2.paint(g, true);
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
