/*
 * Drives a clan menu of seven fixed rows with a mode field that also selects the overlay: 0 is the
 * navigable list, 1 a message box, 2 and 3 a wait for a notice-change or upgrade reply, and 4 an
 * upgrade confirmation. handleKey moves the cursor and either jumps to another screen or starts a
 * request. The request paths clear a ClanData flag before sending, and handleResults, called
 * repeatedly, watches that flag to show the outcome and drop back to mode 1. paint draws the list
 * every time and then the overlay for the current mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanScreen2 {
    private MainCanvas navigator;
    private int cursor;
    private int scroll;
    private int mode;
    /**
     * Each index matches a cursor value handled in handleKey, so reordering this array changes
     * which action a row triggers; its length also bounds the cursor and the scroll markers.
     */
    public static final String[] menuItems = new String[] {
            "Внимание клан:",
            "Назначение и удаление законно к осуществлению",
            " Вас пригласили в клан ",
            " Вас выгнали из клана ", "Улучшить клан", "Клан вознаграждён",
            "Bangzhu- " };

    public ClanScreen2(MainCanvas navigator) {
        this.navigator = navigator;
    }


    public final void resetState() {
        this.cursor = 0;
        this.scroll = 0;
        this.mode = 0;
        // The refreshed flag is cleared before the ping so that handleResults posts a tip only for
        // a fresh answer; with a state of 0 or below nothing is sent.
        if (ClanData.getState() > 0) {
            ClanData.setRefreshed(false);
            PacketSender.sendPingCommand((PlayerState.getInstance()).dayIndex);
        }
    }

    public final void handleResults() {
        // A repaint is requested on every call, whether or not a reply has arrived.
        GameLoop.repaintPending = true;
        if (ClanData.isRefreshed()) {
            ClanData.setRefreshed(false);
            String message;
            // The tip text is the fixed prefix followed by ClanData.getLabel(), and the same
            // string is passed to addTip two times.
            MapScreen.addTip((message = new StringBuffer(
                    "Внимание клан:").append(ClanData.getLabel()).toString()));
            MapScreen.addTip(message);
        }
        if (this.mode == 2) {
            if (ClanData.isDone()) {
                // Priority 0 is reported as success and 1 as missing authority; any other value
                // falls back to the generic error text. In every case the mode becomes 1, so the
                // next confirm or back key returns to the list.
                byte result = ClanData.getPriority();
                StringBuffer buffer = new StringBuffer();
                if (result == 0) {
                    buffer.append("Уведомление изменено успешно");
                } else if (result == 1) {
                    buffer.append("Недостаток компетентности ");
                } else {
                    buffer.append("Неожиданная ошибка");
                }
                UiRenderer.showMessage(buffer.toString(), (byte) 1);
                this.mode = 1;
                return;
            }
        } else if (this.mode == 3 && ClanData.isBusy()) {
            UiRenderer.showMessage(ClanData.describeUpgradeResult()
                    .toString(), (byte) 1);
            this.mode = 1;
        }
    }

    public final void handleKey(int key) {
        if (this.mode == 0) {
            // Keys 5 and 21 both activate the highlighted row, key 22 leaves for screen 17, and
            // keys 3 and 1 move the cursor.
            if (key != 5 && key != 21) {
                if (key == 22) {
                    navigator.leaveScreen(21);
                    navigator.changeScreen(17);
                    return;
                }
                if (key == 3) {
                    if (this.cursor > 0) {
                        --this.cursor;
                        // Scroll follows the cursor upward only when the cursor passes above the
                        // first visible row.
                        if (this.scroll > this.cursor) {
                            --this.scroll;
                            return;
                        }
                    }
                } else if (key == 1
                        && this.cursor < menuItems.length - 1) {
                    ++this.cursor;
                    // With 5 visible lines and scroll 0, moving the cursor from 4 to 5 gives 0 + 5
                    // <= 5, so scroll becomes 1 and row 5 becomes the last row shown.
                    if (this.scroll + UiRenderer.getMaxVisibleLines() <= this.cursor) {
                        ++this.scroll;
                        return;
                    }
                }
            } else {
                if (this.cursor == 0) {
                    // Rows 0 and 2 both open the input form on screen 18 and differ only in the
                    // step passed; pending state 21 is set before switching.
                    ClanInputForm.setPendingState(21);
                    ClanInputForm.setStep(1);
                    navigator.changeScreen(18);
                    return;
                }
                if (this.cursor == 1) {
                    // Only rank 2 may open the appoint-and-remove screen; any other rank gets a
                    // message in mode 1 instead, and row 3 applies the same rule to screen 23.
                    if (ClanData.getRank() != 2) {
                        String message = "Вы не можете назначать и выгонять";
                        UiRenderer.showMessage("Вы не можете назначать и выгонять",
                                (byte) 1);
                        this.mode = 1;
                        return;
                    }
                    navigator.changeScreen(22);
                    return;
                }
                if (this.cursor == 2) {
                    ClanInputForm.setPendingState(21);
                    ClanInputForm.setStep(2);
                    navigator.changeScreen(18);
                    return;
                }
                if (this.cursor == 3) {
                    if (ClanData.getRank() != 2) {
                        String message = "Нельзя выгнать из клана";
                        UiRenderer.showMessage("Нельзя выгнать из клана", (byte) 1);
                        this.mode = 1;
                        return;
                    }
                    navigator.changeScreen(23);
                    return;
                }
                if (this.cursor == 4) {
                    UiRenderer.showConfirm("Вы хотите улучшить клан?",
                            (byte) 1);
                    this.mode = 4;
                    return;
                }
                if (this.cursor == 5) {
                    navigator.changeScreen(26);
                    return;
                }
                if (this.cursor == 6) {
                    navigator.changeScreen(46);
                    return;
                }
            }
        } else if (this.mode == 1) {
            if (key == 5 || key == 21 || key == 22) {
                this.mode = 0;
                return;
            }
        } else if (this.mode == 4) {
            if (key == 5 || key == 21) {
                ClanData.setBusy(false);
                // Clearing the busy flag first makes handleResults in mode 3 wait for the reply to
                // this upgrade request rather than act on an older one.
                PacketSender.sendShortRequest2(
                        PlayerState.getInstance().dayIndex,
                        MainCanvas.getShortValue());
                this.mode = 3;
                ScreenUtil.frameCounter = 0;
                return;
            }
            if (key == 22) {
                this.mode = 0;
            }
        }
    }

    public final void paint(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        UiRenderer.paintScrollMarkers(graphics, 33, UiRenderer.panelTop, 15,
                ClanScreen2.menuItems.length, this.scroll,
                UiRenderer.getMaxVisibleLines(), UiRenderer.getLineHeight());
        navigator.npcMenu2.paint(graphics, true);
        // The clip is reset to a rectangle at the origin sized by GameConstants.statusCode and
        // roundTimer, and the option list and overlays are drawn inside it.
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        UiRenderer.paintOptionList(graphics, ClanScreen2.menuItems, this.cursor,
                this.scroll, 33);
        if (this.mode == 1) {
            UiRenderer.paintMessage(graphics);
            return;
        }
        // Modes 2 and 3 share the waiting overlay, and the list stays visible under every overlay.
        if (this.mode == 2) {
            UiRenderer.paintWaiting(graphics);
            return;
        }
        if (this.mode == 3) {
            UiRenderer.paintWaiting(graphics);
            return;
        }
        if (this.mode == 4) {
            UiRenderer.paintChoice(graphics);
        }
    }

    public final void submitText(String text) {
        // Clearing the done flag before sending keeps handleResults from treating an earlier reply
        // as the answer to this text.
        ClanData.setDone(false);
        PacketSender.sendNamedString(
                PlayerState.getInstance().dayIndex,
                MainCanvas.getShortValue(), text);

        this.mode = 2;
        ScreenUtil.frameCounter = 0;
    }

    public final void confirmText(String text) {
        // A new invite is sent only when Settings.isReady(); otherwise a wait message is shown in
        // mode 1 and the text is dropped.
        if (Settings.isReady()) {
            PendingRequest.setPartnerName(text);
            PendingRequest.sendClanInvite();
            this.mode = 0;
            return;
        }
        UiRenderer.showMessage(
                "Жи результата последнего приглашения", (byte) 1);
        this.mode = 1;
    }
}
