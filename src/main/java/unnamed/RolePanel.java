/*
 * A two-state panel showing six role bonuses fetched from the server. reset enters STATE_LOADING,
 * clears GameState's accepted flag and sends a request. show is polled and, once the flag is set,
 * builds the text from GameState values into UiRenderer's list and switches to STATE_INFO. In
 * STATE_LOADING, keys are ignored and a waiting indicator is painted over the main menu. In
 * STATE_INFO, keys 3 and 1 scroll, while 5, 21 and 22 dispose screen 24 and switch to screen 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RolePanel {

    private ScreenManager game;
    private byte state;

    public RolePanel(ScreenManager game) {
        this.game = game;
    }

    public final void reset() {
        state = STATE_LOADING;
        ScreenUtil.frameCounter = 0;
        // The flag is cleared before the request is sent, so an acceptance left over from an
        // earlier request cannot end the wait early.
        GameState.setAccepted(false);
        PacketSender.sendSkillOpen(PlayerState.getInstance().dayIndex);
    }

    /**
     * Fixed order that buildStatsText relies on; index 5 (gold) is printed first, then indices 0
     * through 4.
     */
    private static short[] getStats() {
        final short[] values = new short[6];
        values[0] = GameState.getLevelCap();
        values[1] = GameState.getMaxLevel();
        values[2] = GameState.getStrength();
        values[3] = GameState.getAgility();
        values[4] = GameState.getIntellect();
        values[5] = GameState.getGold();
        return values;
    }

    /**
     * Line separator understood by UiRenderer's list text; it is appended after every line,
     * including the last.
     */
    private static final String SEP = "/m";
    private static final int WIDTH = 132;
    private static final int HEIGHT = 153;

    private String buildStatsText() {
        final StringBuffer text = new StringBuffer("");

        final short[] values = getStats();

        text.append("Роль Бога:");
        text.append(values[5]);
        text.append(SEP);

        text.append("Доступ уровня +");
        text.append(values[0]);
        text.append(SEP);

        text.append("Очистка наименьшего +");
        text.append(values[1]);
        text.append(SEP);

        text.append("Качество вещи +");
        text.append(values[2]);
        text.append(SEP);

        text.append("Питомец получает +");
        text.append(values[3]);
        text.append(SEP);

        text.append("Титул клана +");
        text.append(values[4]);
        text.append(SEP);

        return text.toString();
    }


    public final void show() {
        // The transition happens only once, so the text is built a single time per reset.
        if (state == STATE_LOADING && GameState.isAccepted()) {
            UiRenderer.setList(buildStatsText(), WIDTH, HEIGHT);
            state = STATE_INFO;
        }
    }

    public final void onKey(final int key) {
        switch (state) {
            // No key can leave while waiting; the panel exits only after the reply arrives.
            case STATE_LOADING:
                return;
            case STATE_INFO:
                switch (key) {
                    case 3:
                        UiRenderer.scrollListUp();
                        break;
                    case 1:
                        UiRenderer.scrollListDown();
                        break;
                    case 5:
                        // fall through
                    case 21:
                        // fall through
                    case 22:
                        game.disposeScreen(24);
                        game.switchScreen(1);
                        break;
                }
                break;
        }
    }

    public final void paint(final Graphics g) {
        switch (state) {
            case STATE_LOADING:
                game.mainMenuScreen.render(g, true);
                UiRenderer.paintWaiting(g);
                return;
            case STATE_INFO:
                paintInfo(g);
                return;
        }
    }

    private static final int STATE_LOADING = 0;
    private static final int STATE_INFO = 1;

    private void paintInfo(final Graphics g) {
        game.mainMenuScreen.render(g, true);
        UiRenderer.paintLeftPanel(g);
        UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, WIDTH, HEIGHT);
        UiRenderer.paintFrameBottom(g);
    }

}
