/*
 * Shows a siege notice screen. open() clears the logged-in flag and frame counter, sends an open
 * request with the player's day index, and waits in state 0. Once GameState3 reports logged in,
 * showSiegeNotice() builds the notice text from GameState3 fields into a scrollable list and moves
 * to state 1. handleKey and paint act according to that state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SiegeScreen2 {

    private MainCanvas canvas;

    /**
     * 0 means waiting for the reply and 1 means the notice list is ready; keys are ignored until
     * it reaches 1.
     */
    private byte state;

    public SiegeScreen2(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void open() {
        GameState3.setLoggedIn(false);
        ScreenUtil.frameCounter = 0;
        PacketSender.sendSimpleOpen4(PlayerState.getInstance().dayIndex);

        state = 0;
    }

    public final void showSiegeNotice() {
        // Builds the text only once per open(), and only after the logged-in flag is set again,
        // since open() cleared it.
        if (state != 0 || !GameState3.getLoggedIn()) {
            return;
        }

        final StringBuffer noticeText = new StringBuffer();

        if (GameState3.getWeather() == 0) {
            noticeText.append("Захватчик Финикса: ");
            noticeText.append("/m");
            noticeText.append(GameState3.getPlayerName());
            noticeText.append("/m");
            noticeText.append("Военная Записка: ");
            noticeText.append("/m");
            if (GameState3.getDialogState() == 1) {
                if (GameState3.getAwardCode() == 1) {
                    noticeText.append("Сегодня ");
                } else {
                    noticeText.append("Завтра ");
                }

                noticeText.append(GameState3.getGuildRank());
                noticeText.append("Пункт");
                final byte mailState = GameState3.getMailState();
                // Pads the value to two digits, so 7 is shown as "07" and 12 stays "12".
                if (mailState < 10) {
                    noticeText.append("0");
                }
                noticeText.append(mailState);
                noticeText.append("Премьер-министр, сказал ");
                noticeText.append(GameState3.getServerNote());
                noticeText.append("Город отбил осаду!");
            } else {
                noticeText.append("Согласно сегоднешней осаде, никакие специальные обстоятельства в 20:00 сегодня не будет осады кланов! ");
            }
        } else {
            noticeText.append("В настоящее время нет никаких осад!");
        }

        UiRenderer.setList(noticeText.toString(), 132, 153);
        state = 1;
    }

    public final void handleKey(int key) {
        if (state != 1) {
            return;
        }

        // Keys 5, 21 and 22 leave the screen, 3 scrolls up and 1 scrolls down.
        if (key == 5 || key == 21 || key == 22) {
            canvas.leaveScreen(34);
            canvas.changeScreen(0);
            return;
        }

        if (key == 3) {
            UiRenderer.scrollListUp();
            return;
        }

        if (key == 1) {
            UiRenderer.scrollListDown();
        }
    }

    public final void paint(Graphics graphics) {
        if (state == 0) {
            UiRenderer.paintWaiting(graphics);
        } else if (state == 1) {
            UiRenderer.paintLeftPanel(graphics);
            canvas.npcMenu2.paint(graphics, true);
            // Uses the same 132 by 153 size passed to setList when the text was built.
            UiRenderer.paintListAt(graphics, 33, UiRenderer.panelTop, 132, 153);
        }
    }
}
