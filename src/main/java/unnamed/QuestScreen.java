/*
 * Runs a quest hand-in screen as a byte state machine driven by update, handleKey and paint from
 * the owning MainCanvas. activate sets state 7, and the next update loads the two marker images,
 * sends a request, then waits in state 0 until GameData reports the list loaded, moving to the
 * list (3) or an empty notice (1). From the list an enabled entry opens its description (5), then
 * its reward groups (6); submitting sends the choice and waits in state 4 until GameData is ready,
 * whose status picks the result text shown in state 2. States 7, 0 and 4 paint only a waiting
 * view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuestScreen {

    private MainCanvas screen;
    /**
     * Screen state: 7 setup pending, 0 waiting for the list, 1 empty notice, 3 list, 5 entry
     * description, 6 reward pages, 4 waiting for the submit result, 2 message box.
     */
    private byte state;
    /**
     * Index into the GameData entries of the selected row, or -1 when no entry remains.
     */
    private int cursor;
    /**
     * Index of the first list row on screen; onListKey keeps cursor within scroll and scroll plus
     * the visible line count.
     */
    private int scroll;
    /**
     * Indexed by the status byte read in state 4. Index 0 is the success text, and any status
     * outside 0 to 4 falls back to a generic error.
     */
    private final String[] resultMessages = new String[]{"Квест выполнен успешно!",
            "Отказано",
            "Закончите квест, не выполнены условия квеста",
            "Полный пакет, мы не можем принять удостоверение на товар",
            "Вещи нельзя обернуть в квесте"};

    public QuestScreen(MainCanvas screen) {
        this.screen = screen;
        this.state = 0;
        this.cursor = -1;
        this.scroll = 0;
    }

    /**
     * Only marks setup as pending; the request is sent by the next update call, so update must run
     * before input is expected.
     */
    public final void activate() {
        this.state = 7;
        ScreenUtil.frameCounter = 0;
    }

    /**
     * Releases the images paintList uses as enabled and disabled markers; each path that leaves
     * this screen calls it first.
     */
    private static void hidePanels() {
        GameImages.releaseImage83();
        GameImages.releaseImage84();
    }

    private static void showPanels() {
        GameImages.loadImage83();
        GameImages.loadImage84();
    }

    public final void update() {
        int charId;
        if (this.state == 7) {
            showPanels();
            this.state = 0;
            ScreenUtil.frameCounter = 0;
            // The loaded flag is cleared before the request goes out so that state 0 waits for the
            // new reply and not an earlier one.
            GameData.setLoaded(false);
            PacketSender.sendItemDrop(charId = PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte) 1);
        } else if (this.state == 0) {
            if (GameData.isLoaded()) {
                byte count;
                // With no entries the screen shows a notice (state 1) whose keys can only leave
                // the screen.
                if ((count = GameData.getEntryCount()) == 0) {
                    this.state = 1;
                    UiRenderer.showMessage("Нет нужды предоставить мандат", (byte) 1);
                } else {
                    this.state = 3;
                    this.cursor = 0;
                    this.scroll = 0;
                }
            }
        } else if (this.state == 4 && GameData.isReady()) {
            // The result status arrives through GameData.getCursor and is read only after isReady
            // turns true.
            byte status = GameData.getCursor();
            String questName = GameData.getEntryName(this.cursor);
            if (status == 0) {
                // The finished entry is dropped and the cursor is pulled back if it now points
                // past the end. Example: three entries, cursor 2 removed, count becomes 2, so the
                // cursor moves to 1 and scroll drops if 1 is above it.
                GameData.removeEntry(this.cursor);
                if (GameData.getEntryCount() == 0) {
                    this.cursor = -1;
                } else if (this.cursor >= GameData.getEntryCount()) {
                    --this.cursor;
                    if (this.cursor < this.scroll) {
                        --this.scroll;
                    }
                }

                StringBuffer sb = new StringBuffer();
                sb.append(this.resultMessages[status]);
                sb.append("/m");
                sb.append("Деньги*");
                sb.append(GameData.getRewardMoney());
                sb.append("/m");
                sb.append("Опыт *");
                sb.append(GameData.getRewardExp());
                CharStats pet = PlayerState.getInstance().pet;
                // Money is added to the pet's total, while points are replaced by the total
                // experience GameData reports, not increased by the reward.
                pet.addMoney(GameData.getRewardMoney());
                pet.points = GameData.getTotalExp();
                this.showMessage(questName, sb.toString());
                // Once no enabled entry is left, the level value for the current short value is
                // reset to 0 and flag B is cleared.
                if (!GameData.hasEnabledEntry()) {
                    GameData.setLevelValue(MainCanvas.getShortValue(), (byte) 0);
                    MainCanvas.setFlagB(false);
                }
            } else {
                StringBuffer sb = new StringBuffer();
                // Guards the array index, since the status byte can hold any value from -128 to
                // 127.
                if (status < this.resultMessages.length && status >= 0) {
                    sb.append(this.resultMessages[status]);
                } else {
                    sb.append("Неожиданная ошибка");
                }
                this.showMessage(questName, sb.toString());
            }
        }
    }

    /**
     * State 1 is checked in its own if; onInfoKey never changes the state, so the chain below
     * never handles the same key a second time.
     */
    public final void handleKey(int key) {
        if (this.state == 1) {
            this.onInfoKey(key);
        }

        if (this.state == 3) {
            this.onListKey(key);
        } else if (this.state == 2) {
            this.onStartKey(key);
        } else if (this.state == 5) {
            this.onConfirmKey(key);
        } else if (this.state == 6) {
            this.onMenuKey(key);
        }

    }

    /**
     * In the reward pages, key 6 submits the choice, and keys 3 and 1 page through the text.
     */
    private void onMenuKey(int key) {
        if (key == 6) {
            this.submitSelection();
        } else if (key == 3) {
            UiRenderer.prevPage();
        } else if (key == 1) {
            UiRenderer.nextPage();
        }

    }

    /**
     * Sends the selected entry's level and the slot found for the current reward page, then waits
     * in state 4. It is reached directly when an entry has no rewards, or from key 6 in the reward
     * pages.
     */
    private void submitSelection() {
        CharacterInfo info = GameData.getEntry(this.cursor);
        // Ready is cleared before sending so update waits in state 4 for the reply to this
        // request.
        GameData.setReady(false);
        int charId = PlayerState.getInstance().dayIndex;
        short kindId = info.level;
        byte slot = info.findSlot(UiRenderer.getPageIndex());
        PacketSender.sendMoveWithFacing(charId, MainCanvas.getShortValue(), kindId, slot);
        this.state = 4;
        ScreenUtil.frameCounter = 0;
    }

    private void onConfirmKey(int key) {
        CharacterInfo info2;
        if (key == 5 || key == 21) {
            CharacterInfo info = info2 = GameData.getEntry(this.cursor);
            // Both reward groups are empty, so there is nothing to show and the choice is sent at
            // once.
            if (((info.countFirstGroup() == 0 ? 1 : 0) & (info2.countSecondGroup() == 0 ? 1 : 0)) != 0) {
                this.submitSelection();
                return;
            }

            StringBuffer sb = new StringBuffer();
            if (info.countFirstGroup() > 0) {
                sb.append("Вознограждение");

                // Both groups have five slots, and a slot counts only when its item id is
                // positive; each line lists the item name and its count after an asterisk.
                for (byte b = 0; b < 5; ++b) {
                    ItemStack item;
                    if ((item = info.firstGroup[b]).id > 0) {
                        sb.append("/m");
                        sb.append(ShortStringCache.getString(item.id));
                        sb.append(new StringBuffer("*").append(item.count).toString());
                    }
                }
            }

            if (info.countSecondGroup() > 0) {
                if (info.countFirstGroup() > 0) {
                    sb.append("/m");
                    sb.append("/m");
                }

                sb.append("Выберите одно вознограждение");

                for (byte b = 0; b < 5; ++b) {
                    ItemStack item;
                    if ((item = info.secondGroup[b]).id > 0) {
                        sb.append("/m");
                        sb.append(ShortStringCache.getString(item.id));
                        sb.append(new StringBuffer("*").append(item.count).toString());
                    }
                }
            }

            // The count of the second group is passed with the text, so the page view has one
            // choice for each item in that group.
            UiRenderer.setPageText(sb.toString(), info.countSecondGroup());
            this.state = 6;
        } else if (key == 22) {
            this.state = 3;
        } else if (key == 3) {
            UiRenderer.scrollDescriptionUp();
        } else if (key == 1) {
            UiRenderer.scrollDescriptionDown();
        }

    }

    /**
     * Closing a message goes back to the list while entries remain; otherwise the screen is left
     * for screen 16 or 0, chosen by flag A.
     */
    private void onStartKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            if (GameData.getEntryCount() > 0) {
                this.state = 3;
            } else if (MainCanvas.isFlagA()) {
                hidePanels();
                this.screen.leaveScreen(15);
                this.screen.changeScreen(16);
            } else {
                hidePanels();
                this.screen.leaveScreen(15);
                this.screen.changeScreen(0);
            }
        } else if (key == 3) {
            UiRenderer.scrollDescriptionUp();
        } else if (key == 1) {
            UiRenderer.scrollDescriptionDown();
        }

    }

    /**
     * Confirm opens a description only for an enabled entry; a disabled entry shows its hint in a
     * message box instead. Key 22 leaves for screen 16.
     */
    private void onListKey(int key) {
        if (key == 5 || key == 21) {
            if (GameData.getEntryCount() > 0) {
                String name = GameData.getEntryName(this.cursor);
                if (GameData.isEntryEnabled(this.cursor)) {
                    UiRenderer.showDescriptionSized(name, GameData.getEntryDescription(this.cursor), 132, 153, false);
                    this.state = 5;
                } else {
                    this.showMessage(name, GameData.getEntryHint(this.cursor));
                }
            }
        } else if (key == 22) {
            hidePanels();
            this.screen.leaveScreen(15);
            this.screen.changeScreen(16);
        } else if (key == 3) {
            if (GameData.getEntryCount() > 0 && this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scroll) {
                    --this.scroll;
                }
            }
        } else if (key == 1 && GameData.getEntryCount() > 0 && this.cursor < GameData.getEntryCount() - 1) {
            ++this.cursor;
            // Keeps the cursor on the last visible row. Example: five visible lines, scroll 0,
            // cursor moves from 4 to 5; since 6 is more than 5, scroll becomes 1.
            if (this.cursor + 1 > this.scroll + UiRenderer.getMaxVisibleLines()) {
                this.scroll = this.cursor + 1 - UiRenderer.getMaxVisibleLines();
            }
        }

    }

    private void onInfoKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            hidePanels();
            this.screen.leaveScreen(15);
            this.screen.changeScreen(16);
        } else if (key == 3) {
            UiRenderer.scrollMessageUp();
        } else if (key == 1) {
            UiRenderer.scrollMessageDown();
        }

    }

    /**
     * Every message box goes through here, so closing it is always handled by onStartKey in state
     * 2.
     */
    private void showMessage(String title, String text) {
        this.state = 2;
        UiRenderer.showDescriptionSized(title, text, 132, 153, false);
    }

    public final void paint(Graphics g) {
        // States 7, 0 and 4 are waiting for the network, so only the waiting view is drawn.
        if (this.state != 7 && this.state != 0 && this.state != 4) {
            if (this.state == 1) {
                this.screen.npcMenu2.paint(g, false);
                UiRenderer.paintMessage(g);
                UiRenderer.paintFrameBottom(g);
            } else if (this.state == 3) {
                this.screen.npcMenu2.paint(g, true);
                UiRenderer.paintLeftPanel(g);
                this.paintList(g);
            } else if (this.state == 2) {
                this.screen.npcMenu2.paint(g, true);
                UiRenderer.paintLeftPanel(g);
                UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop, 132, 153);
            } else if (this.state == 5) {
                this.screen.npcMenu2.paint(g, true);
                UiRenderer.paintLeftPanel(g);
                UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop, 132, 153);
            } else if (this.state == 6) {
                UiRenderer.paintLeftPanel(g);
                paintHeader(g);
            }
        } else {
            UiRenderer.paintWaiting(g);
        }

    }

    private static void paintHeader(Graphics g) {
        int p = UiRenderer.panelTop;
        UiRenderer.paintPage(g, 33, p);
    }

    private void paintList(Graphics g) {
        int x = 33;
        int y = UiRenderer.panelTop;
        String[] list;
        // Nothing is listed when there are no entries or no names, but the bottom frame is still
        // drawn.
        if (GameData.getEntryCount() > 0 && (list = GameData.getEntryNames()) != null) {
            int size2 = list.length;
            int vis;
            UiRenderer.paintScrollMarkers(g, x, y, 15, size2, this.scroll, vis = UiRenderer.getMaxVisibleLines(), UiRenderer.getLineHeight());
            UiRenderer.paintOptionList(g, list, this.cursor, this.scroll, x);
            // Sets the colour to pure red (0xFF0000) before the marker icons are drawn.
            g.setColor(16711680);
            int y1 = UiRenderer.getContentTop() + 1;
            int y2 = GameData.getEntryCount() - this.scroll;

            // Stops at whichever comes first: the visible line count or the rows left below
            // scroll. Example: 7 entries, scroll 4, five visible lines gives 3 rows.
            for (byte b = 0; ((b < UiRenderer.getMaxVisibleLines() ? 1 : 0) & (b < y2 ? 1 : 0)) != 0; ++b) {
                boolean enable;
                Image im;
                if ((im = (enable = GameData.isEntryEnabled(b + this.scroll)) ? GameImages.getImage83() : GameImages.getImage84()) != null) {
                    // Anchor 20 is Graphics.TOP | LEFT, so each icon's top left corner sits 102
                    // pixels right of the list edge on its row.
                    g.drawImage(im, x + 102, y1 + b * UiRenderer.getLineHeight(), 20);
                }
            }
        }

        UiRenderer.paintFrameBottom(g);
    }
}
