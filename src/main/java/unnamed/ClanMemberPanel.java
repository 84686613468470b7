/*
 * Shows a rank and qualification report built from two server replies, one after the other.
 * reset() clears GameState3's paused flag and sends the first request. showMembers() does nothing
 * until its flag is set, so it must be called again until it has moved from state 0 to 1 (paused
 * flag set) and from 1 to 2 (badge flag set). It then hands the finished text to UiRenderer as a
 * scrollable list. Keys and list drawing act only in state 2; earlier states paint a waiting
 * indicator.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanMemberPanel {
    private MainCanvas host;
    private byte state;
    private StringBuffer text;

    public ClanMemberPanel(MainCanvas host) {
        this.host = host;
    }

    public final void reset() {
        GameState3.setPaused(false);
        ScreenUtil.frameCounter = 0;
        PacketSender.sendSimpleOpen2(PlayerState.getInstance().dayIndex);
        this.state = 0;
    }

    public final void showMembers() {
        if (this.state == 0 && GameState3.getPaused()) {
            GameState3.setPaused(false);
            this.text = new StringBuffer();
            if (GameState3.getRewardTier() == 0) {
                this.text.append("Ранг: ");
                this.text.append(GameState3.getLastKey());
                this.appendEntries(GameState3.getMapIndex(), GameState3.getItemIds(), GameState3.getItemCounts());
                if (GameState3.getColorIndex() == 1) {
                    this.text.append("/m");
                    this.text.append("Ранг соперника: ");
                    this.text.append(GameState3.getPosX());
                    this.appendEntries(GameState3.getPosY(), GameState3.getMonsterIds(), GameState3.getMonsterLevels());
                }
            } else {
                this.text.append("Нет ранга ");
            }
            // The badge flag is cleared before the second request goes out, so state 1 waits for
            // it to be set again.
            GameState3.setHasBadge(false);
            ScreenUtil.frameCounter = 0;
            PacketSender.sendSimpleOpen5(PlayerState.getInstance().dayIndex);
            this.state = 1;
        } else if (this.state == 1 && GameState3.getHasBadge()) {
            GameState3.setHasBadge(false);
            this.text.append("/m");
            this.text.append("Квалификация: ");
            String[] lines = GameState3.getTextLines();
            for (byte i = 0; i < GameState3.getPickIndex(); i++) {
                this.text.append("/m");
                this.text.append(lines[i]);
            }
            UiRenderer.setList(this.text.toString(), 132, 153);
            this.text = null;
            this.state = 2;
        }
    }

    /**
     * Appends one "/m"-separated line per entry; count 2 with ids {5, 9} and levels {3, 4} gives
     * "/m5 Уровень:3/m9 Уровень:4".
     */
    private void appendEntries(byte count, short[] ids, byte[] levels) {
        for (byte i = 0; i < count; i++) {
            this.text.append("/m");
            this.text.append(ids[i]);
            this.text.append(" Уровень:");
            this.text.append(levels[i]);
        }
    }

    public final void onKey(int key) {
        if (this.state != 2) {
            return;
        }
        // Keys 5, 21 and 22 all close the panel and return to screen 0.
        if (key == 5 || key == 21 || key == 22) {
            this.host.leaveScreen(40);
            this.host.changeScreen(0);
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

    public final void paint(Graphics g) {
        if (this.state == 2) {
            UiRenderer.paintLeftPanel(g);
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, 132, 153);
        } else {
            this.host.npcMenu2.paint(g, true);
            UiRenderer.paintWaiting(g);
        }
    }
}
