/*
 * Runs a request-and-wait flow for entering a battle map. enter either shows a refusal at once or
 * sends an open request and waits. updateResult polls the reply flag in GameState3 and turns a
 * nonzero exit code into a message, and handleKey closes the screen once that message is
 * dismissed. paint always draws navigator.npcMenu2 underneath, then the message or waiting overlay
 * for the current state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleEntryScreen {
    /**
     * Both refusal paths end here; in this state key presses go to the message box and painting
     * shows the message.
     */
    private static final byte STATE_ERROR = 0;

    private static final byte STATE_WAITING = 1;

    private MainCanvas navigator;
    private byte state;
    private String warMessage = "Команда не может в город войти под придлогом войны";

    public BattleEntryScreen(MainCanvas navigator) {
        this.navigator = navigator;
    }

    public final void enter() {
        if (ClanMemberCache.isEditMode()) {
            UiRenderer.showMessage(this.warMessage, (byte) 1);
            state = STATE_ERROR;
            return;
        }
        ScreenUtil.frameCounter = 0;
        // The pending flag is cleared before the request goes out, so updateResult reacts only to
        // a reply that arrives after this call.
        GameState3.setUpdatePending(false);
        PacketSender.sendSimpleOpen6(PlayerState.getInstance().dayIndex);
        state = STATE_WAITING;
    }

    public final void updateResult() {
        if (state == STATE_WAITING && GameState3.getUpdatePending()) {
            GameState3.setUpdatePending(false);
            byte result;
            // Exit code 0 means entry went ahead: the session type is reset to 0 and the screen
            // keeps waiting instead of showing a message.
            if ((result = GameState3.getExitCode()) == 0) {
                GameState3.setSessionType((byte) 0);
                ScreenUtil.frameCounter = 0;
                state = STATE_WAITING;
                return;
            }
            StringBuffer buffer = new StringBuffer();
            // Codes 1 to 6 each map to a fixed text, and codes 2 and 6 give the same wording as
            // warMessage; any other code, including a negative one, gets the generic error text.
            if (result == 1) {
                buffer.append("Ещё не настало время,  входить в карту сражения");
            } else if (result == 2) {
                buffer.append("Команда не может в город войти под придлогом войны");
            } else if (result == 3) {
                buffer.append("Цель на локации не существует");
            } else if (result == 4) {
                buffer.append("На локации идёт бой");
            } else if (result == 5) {
                buffer.append("Нельзя перейти на карту");
            } else if (result == 6) {
                buffer.append(this.warMessage);
            } else {
                buffer.append("Неожиданная ошибка");
            }
            UiRenderer.showMessage(buffer.toString(), (byte) 1);
            state = STATE_ERROR;
        }
    }

    public final void handleKey(int key) {
        // Only an error message can close this screen; UiRenderer.handleKey returning true is
        // taken as the message being dismissed, after which screen 35 is left and screen 0 shown.
        if (state == STATE_ERROR && UiRenderer.handleKey(key)) {
            navigator.leaveScreen(35);
            navigator.changeScreen(0);
        }
    }

    public final void paint(Graphics graphics) {
        navigator.npcMenu2.paint(graphics, true);
        if (state == STATE_ERROR) {
            UiRenderer.paintMessage(graphics);
            return;
        }
        if (state == STATE_WAITING || state == STATE_WAITING) {
            UiRenderer.paintWaiting(graphics);
        }
    }
}
