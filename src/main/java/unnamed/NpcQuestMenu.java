/*
 * Drives a menu in which the player picks one of three quest services, confirms it, waits for the
 * server's reply and, on success, answers a run of multiple-choice questions whose chosen options
 * go back to the server. One byte field holds the screen state: update polls GameData flags while
 * waiting, handleKey routes keys by state, and paint draws by state. loadImages must run before
 * the first paint, because every state but the waiting one draws the icon row from the icons
 * array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcQuestMenu {
    private static final String[] menuItems = {"Турецкие монеты", "Рецепт ", "Свободен"};
    /**
     * Row is the selected menu index and column is the nonzero tier the server returns, so
     * selectedIndex 1 with tier 2 gives the third entry of row 1.
     */
    private static final String[][] resultMessages = {{"Успех ", "Недостаточно монет ", "Недостаточно правельных ответов", "Ошибка сервера, сервер неможет предоставить такую услугу"}, {"Успех ", "У вас нет нужных вещей", "Неправильное использывание вещей"}, {"Успех ", "Открыт ответ", "Вы не можете выполнить квест"}};
    private MainCanvas navigator;
    private int selectedIndex;
    private Image[] icons;
    /**
     * Screen state: 0 menu, 1 confirm dialog, 2 waiting for the server's answer, 3 question, 4
     * waiting for results, 5 message, 6 intro message before the questions.
     */
    private byte state;
    /**
     * Position in the question list; the answer picked for each question is stored at this index
     * in answers.
     */
    private byte questionIndex;
    private byte answerIndex;
    private byte[] answers;

    public NpcQuestMenu(MainCanvas navigator) {
        this.navigator = navigator;
        this.selectedIndex = 0;
    }

    /**
     * Puts the screen back on the first menu item and state 0; the array is allocated only once,
     * but all three icons load again on every call.
     */
    public final void loadImages() {
        this.selectedIndex = 0;
        this.state = 0;
        if (this.icons == null) {
            this.icons = new Image[menuItems.length];
        }

        this.icons[0] = ScreenUtil.loadImage("npcmenu/0");
        this.icons[1] = ScreenUtil.loadImage("npcmenu/1");
        this.icons[2] = ScreenUtil.loadImage("npcmenu/2");
    }

    public final void update() {
        StringBuffer buffer;
        byte slotCount;
        // Polls while waiting for the reply to sendItemPickup; clearing the flag makes each reply
        // count once.
        if (this.state == 2) {
            if (GameData.isAccepted()) {
                GameData.setAccepted(false);
                byte result;
                // Tier 0 means success: set up a fresh question run sized by GameData.getLevel and
                // load the first question's text into the list.
                if ((result = GameData.getTier()) == 0) {
                    this.questionIndex = 0;
                    this.answerIndex = 0;
                    this.answers = new byte[GameData.getLevel()];
                    UiRenderer.setList(GameData.getRewards()[this.questionIndex].text, 132, 153 - UiRenderer.getLineHeight());
                    // The first service first shows a message built from the timer and score
                    // values, then goes to the questions through state 6.
                    if (this.selectedIndex == 0) {
                        (buffer = new StringBuffer()).append("Получите деньги [Qdayz] *").append("Монеты Q-Open Day").append("*");
                        buffer.append(GameData.getTimer());
                        buffer.append(", Теперь остаётся ").append("Монеты Q-Open Day").append("*");
                        buffer.append(GameData.getScore());
                        UiRenderer.showMessage(buffer.toString(), (byte) 1);
                        this.state = 6;
                        return;
                    }

                    this.state = 3;
                    return;
                }

                (buffer = new StringBuffer()).append(result < resultMessages[this.selectedIndex].length && result >= 0 ? resultMessages[this.selectedIndex][result] : "Неожиданная ошибка");
                UiRenderer.showMessage(buffer.toString(), (byte) 1);
                this.state = 5;
                return;
            }
        } else if (this.state == 4 && GameData.isFinished()) {
            GameData.setFinished(false);
            byte result = GameData.getKind();
            int morals;
            int KllBoss;
            if (result == 0) {
                (buffer = new StringBuffer()).append("Ответ таков: ");
                morals = 0;
                KllBoss = 0;
                slotCount = GameData.getSlotCount();

                // Each slot is one answer: slots with byte 1 add their int to the experience total
                // and their short to the reputation total, and others only get listed.
                for (int i = 0; i < slotCount; ++i) {
                    if (i > 0) {
                        buffer.append("/m");
                    }

                    if (GameData.getSlotByte(i) == 1) {
                        buffer.append("Номер ");
                        buffer.append(i + 1);
                        buffer.append("Правельный ответ");
                        morals += GameData.getSlotInt(i);
                        KllBoss += GameData.getSlotShort(i);
                    } else {
                        buffer.append("Номер ");
                        buffer.append(i + 1);
                        buffer.append("Неправельный ответ");
                    }
                }

                buffer.append("/m");
                buffer.append("Опыт ");
                buffer.append("/m");
                buffer.append(morals);
                buffer.append("/m");
                buffer.append("Репутация ");
                buffer.append("/m");
                buffer.append(KllBoss);
                // Pet points are overwritten with the server value, but reputation is increased by
                // the sum; the sum is cast to short, so values above 32767 wrap.
                PlayerState.getInstance().pet.points = GameData.getPage();
                KllBoss += PlayerState.getInstance().pet.reputation;
                PlayerState.getInstance().pet.reputation = (short) KllBoss;
                UiRenderer.showMessage(buffer.toString(), (byte) 1);
                this.state = 5;
                return;
            }

            if (result == 1) {
                UiRenderer.showMessage("Множество ответов на различные темы", (byte) 1);
                this.state = 5;
                return;
            }

            if (result == 2) {
                UiRenderer.showMessage("Никакой Рецепт ", (byte) 1);
                this.state = 5;
                return;
            }

            if (result == 3) {
                UiRenderer.showMessage("Ошибка сервера, сервер неможет предоставить такую услугу", (byte) 1);
                this.state = 5;
            }
        }

    }

    /**
     * States 2 and 4 have no handler, so keys do nothing while a server reply is awaited.
     */
    public final void handleKey(int keyCode) {
        if (this.state == 0) {
            this.handleMenuKey(keyCode);
        } else if (this.state == 1) {
            this.handleConfirmKey(keyCode);
        } else if (this.state == 5) {
            this.handleMessageKey(keyCode);
        } else if (this.state == 3) {
            this.handleQuestionKey(keyCode);
        } else if (this.state == 6) {
            this.handlePromptKey(keyCode);
        }

    }

    private void handlePromptKey(int keyCode) {
        // Any of these three codes, including the cancel code 22, moves on to the question screen.
        if (keyCode == 21 || keyCode == 5 || keyCode == 22) {
            this.state = 3;
        }

    }

    private void handleQuestionKey(int keyCode) {
        StringBuffer message;
        // Codes 21 and 5 confirm the current option; code 22 does nothing here, so the question
        // run cannot be left.
        if (keyCode != 21 && keyCode != 5) {
            if (keyCode != 22) {
                if (keyCode == 3) {
                    UiRenderer.scrollListUp();
                } else if (keyCode == 1) {
                    UiRenderer.scrollListDown();
                } else if (keyCode == 0) {
                    if (this.answerIndex > 0) {
                        --this.answerIndex;
                    }
                } else if (keyCode == 2 && this.answerIndex + 1 < GameData.getRewards()[this.questionIndex].count) {
                    ++this.answerIndex;
                }
            }

        } else {
            // Saves the pick, then either moves to the next question with the option reset to 0,
            // or sends every answer and waits in state 4.
            this.answers[this.questionIndex] = this.answerIndex;
            if (this.questionIndex + 1 < GameData.getLevel()) {
                this.answerIndex = 0;
                ++this.questionIndex;
                UiRenderer.setList(GameData.getRewards()[this.questionIndex].text, 132, 153 - UiRenderer.getLineHeight());
            } else {
                // Clears the finished flag before sending so that only a reply to this batch ends
                // the wait in update.
                GameData.setFinished(false);
                PacketSender.sendInventoryBatch(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte) this.selectedIndex, GameData.getLevel(), this.answers);
                (message = new StringBuffer()).append("Я проверю результаты!");
                UiRenderer.showMessage(message.toString(), (byte) 1);
                this.state = 4;
            }
        }
    }

    private void handleMessageKey(int keyCode) {
        if (keyCode != 21 && keyCode != 5 && keyCode != 22) {
            if (keyCode == 3) {
                UiRenderer.scrollMessageUp();
            } else if (keyCode == 1) {
                UiRenderer.scrollMessageDown();
            }

        } else {
            // Dismissing any message returns to the menu; selectedIndex is kept.
            this.state = 0;
        }
    }

    private void handleConfirmKey(int keyCode) {
        if (keyCode != 21 && keyCode != 5) {
            if (keyCode == 22) {
                this.state = 0;
            }

        } else {
            // The recipe service uses up one item 4615 locally before the request is sent, and the
            // menu check only lets this service get here when at least one is held.
            if (this.selectedIndex == 1) {
                PlayerState.getInstance().removeItem((short) 4615);
            }

            // Clears the accepted flag before sending, so update reacts only to the reply for this
            // request.
            GameData.setAccepted(false);
            PacketSender.sendItemPickup(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte) this.selectedIndex);
            this.state = 2;
            // Resets the shared frame counter as the waiting screen starts.
            ScreenUtil.frameCounter = 0;
        }
    }

    private void handleMenuKey(int keyCode) {
        if (keyCode != 21 && keyCode != 5) {
            if (keyCode == 22) {
                this.navigator.leaveScreen(5);
                this.navigator.changeScreen(0);
            } else if (keyCode == 3) {
                // Adding the length before the modulo keeps the index non-negative: going up from
                // 0 gives (0 - 1 + 3) % 3 = 2, the last item.
                this.selectedIndex = (this.selectedIndex - 1 + menuItems.length) % menuItems.length;
            } else if (keyCode == 1) {
                this.selectedIndex = (this.selectedIndex + 1) % menuItems.length;
            }

        } else {
            if (this.selectedIndex == 0) {
                UiRenderer.showChoice("Большое вознаграждение за каждый пятый ответ! Тратьте 250 [Qdayz] в день ", "ОК", "Отмена ", (byte) 1);
                this.state = 1;
                return;
            }

            if (this.selectedIndex == 1) {
                // With no item 4615 left, the player gets an error message instead of the confirm
                // dialog.
                if (PlayerState.getInstance().countItem((short) 4615) > 0) {
                    UiRenderer.showChoice("Используйте рецепт для выполнения квеста, что бы получить опыт и репутацию! Каждый раз к множеству потреблений!", "ОК", "Отмена ", (byte) 1);
                    this.state = 1;
                } else {
                    UiRenderer.showMessage("Рецепт не отвечен", (byte) 1);
                    this.state = 5;
                }

                return;
            }

            if (this.selectedIndex == 2) {
                UiRenderer.showChoice("Ответьте на вопросы, у вас 4 шанса. ", "ОК", "Отмена ", (byte) 1);
                this.state = 1;
            }
        }

    }

    public final void paint(Graphics canvas) {
        if (this.state == 0) {
            this.paintMenu(canvas, false, false);
        } else if (this.state == 1) {
            this.paintMenu(canvas, true, false);
            UiRenderer.paintChoice(canvas);
        } else if (this.state == 5 || this.state == 6) {
            this.paintMessage(canvas);
        } else if (this.state == 2) {
            UiRenderer.paintWaiting(canvas);
        } else if (this.state == 3) {
            this.paintQuestion(canvas);
        } else if (this.state == 4) {
            this.paintResult(canvas);
        }

    }

    private void paintResult(Graphics canvas) {
        this.paintMenu(canvas, true, false);
        UiRenderer.paintMessage(canvas);
    }

    private void paintMessage(Graphics canvas) {
        this.paintMenu(canvas, true, false);
        UiRenderer.paintMessage(canvas);
    }

    /**
     * Draws the question panel over the icon row, with the current option text centred at x 99
     * near the panel's bottom.
     */
    private void paintQuestion(Graphics canvas) {
        UiRenderer.paintLeftPanel(canvas);
        this.paintMenu(canvas, true, false);
        UiRenderer.paintPanelBox(canvas, 33, UiRenderer.panelTop, 132, 153 - UiRenderer.getLineHeight());
        String text = GameData.getRewards()[this.questionIndex].options[this.answerIndex];
        canvas.setColor(16777215);
        int y = UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight();
        canvas.drawString(text, 99, y, Graphics.TOP | Graphics.HCENTER);
        // The arrows sit outside the text with 4 pixels of padding on each side: text 40 wide
        // gives width 48, the left arrow at 99 - 24 - 6 = 69 and the right arrow at 123.
        int width = ScreenUtil.measureTextWidth(text, canvas.getFont()) + 8;
        if (this.answerIndex > 0) {
            GameImages.drawArrowLeft(canvas, 99 - width / 2 - 6, y + 2);
        }

        if (this.answerIndex + 1 < GameData.getRewards()[this.questionIndex].count) {
            GameImages.drawArrowRight(canvas, 99 + width / 2, y + 2);
        }

    }

    /**
     * The first flag is true in every state except the plain menu, and the second flag is never
     * set here.
     */
    private void paintMenu(Graphics canvas, boolean focus, boolean highlight) {
        UiRenderer.paintImageRowFull(canvas, 0, this.selectedIndex, this.icons, focus, highlight);
    }
}
