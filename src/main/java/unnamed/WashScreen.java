/*
 * Shows a stat panel with a 3-by-2 cursor grid. Rows 0 to 2 map to charm, luck and strength;
 * column 0 starts a wash that uses water items, and column 1 buys points with pet money. The state
 * steps through idle, selection, confirmation, number entry, waiting and result message. Paint and
 * key handling both branch on that state. A wash goes to the server and finishes in onWashResult.
 * A transfer is applied locally at once and then reported with flag 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WashScreen {
    private ScreenManager menu;
    /**
     * Selected row 0..2 while in selection; reset parks it at 5, and idle key 6 sets it back to 0
     * before selection starts.
     */
    private int row;
    private int column;
    /**
     * 0 idle, 1 selecting, 2 transfer amount, 3 wash amount, 4 result message, 5 wash
     * confirmation, 6 waiting for the server.
     */
    private byte state;
    /**
     * Decides where dismissing a result goes: true returns to selection, false goes back to number
     * entry for the current column.
     */
    private boolean done;
    /**
     * Indexed by the target index read in onWashResult; any index outside 0..2 uses the fallback
     * text instead.
     */
    private static final String[] messages = {"\u0412\u0435\u0449\u044c \u0432\u044b\u043c\u0430\u0442\u0430",
            "\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0432\u043e\u0434\u044b, \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043c\u044b\u0442\u044c \u0432\u0435\u0449\u0438",
            "\u041c\u044b\u0442\u044c\u0451 \u0432\u0435\u0449\u0438 \u0442\u0435\u0440\u043f\u0435\u043b\u043e \u043d\u0435\u0443\u0434\u0430\u0447\u0443"};
    private int originX;
    private int originY;
    /**
     * Static, so one value is shared by all instances; it stays -1 until setChoice is called, and
     * with -1 idle confirm keys do nothing.
     */
    private static int choice = -1;

    public WashScreen(ScreenManager menu) {
        this.menu = menu;
        // Centres the 164-pixel-wide panel: a width of 240 gives (240-164)>>1 = 38.
        this.originX = (GameConstants.statusCode - 164) >> 1;
        // Centres a 145-pixel block plus one text line and a 6-pixel gap, then moves down one line
        // plus 3 for the title row. Line height 16 and height 320 give ((320-145-16-6)>>1)+16+3 =
        // 76+19 = 95.
        this.originY = ((((GameConstants.roundTimer - 145) - UiRenderer.getLineHeight()) - 6) >> 1) + UiRenderer.getLineHeight() + 3;
        this.state = 0;
        resetCursor();
    }

    public final void restart() {
        reset();
    }

    public final void onWashResult() {
        // The battle flag is cleared on every call, even when the wash result is not consumed.
        if (GameState.isBattleOpen()) {
            GameState.setBattleOpen(false);
        }
        // Acts only while waiting in state 6 with the lock set, and clears the lock so one reply
        // is handled once.
        if (this.state == 6 && GameState.isLocked()) {
            GameState.setLocked(false);
            byte targetIndex;
            if ((targetIndex = GameState.getTargetIndex()) == 0) {
                // Target 0 removes one water item per unit entered; the number input still holds
                // the amount typed in startWash.
                for (int i = 0; i < UiRenderer.getNumberInput(); i++) {
                    PlayerState.getInstance().removeItem((short) 4608);
                }
            }
            // A finished wash returns to selection when the message is dismissed.
            this.done = true;
            StringBuffer buffer = new StringBuffer();
            if (targetIndex < messages.length && targetIndex >= 0) {
                buffer.append(messages[targetIndex]);
            } else {
                buffer.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
            }
            UiRenderer.showMessage(buffer.toString(), (byte) 1);
            this.state = 4;
        }
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            handleIdleKey(key);
        } else if (this.state == 5) {
            handleConfirmKey(key);
        } else if (this.state == 1) {
            handleSelectKey(key);
        } else if (this.state == 2 || this.state == 3) {
            handleAmountKey(key);
        } else if (this.state == 4) {
            handleResultKey(key);
        }
    }

    private void handleConfirmKey(int key) {
        if (key == 5 || key == 21) {
            this.state = 3;
            UiRenderer.setNumberInput(1);
        } else if (key == 22) {
            this.state = 1;
        }
    }

    private void handleResultKey(int key) {
        // Keys 5, 21 and 22 all dismiss the message; a failed transfer (column 1) goes back to
        // state 2 and a failed wash (column 0) to state 3, so the player can retype the amount.
        if (key == 5 || key == 21 || key == 22) {
            if (this.done) {
                this.state = 1;
            } else if (this.column == 0) {
                this.state = 3;
            } else if (this.column == 1) {
                this.state = 2;
            }
        } else if (key == 3) {
            UiRenderer.scrollMessageUp();
        } else if (key == 1) {
            UiRenderer.scrollMessageDown();
        }
    }

    private void handleIdleKey(int key) {
        // Key 6 enters selection with the cursor on the first row.
        if (key == 6) {
            this.row = 0;
            this.state = 1;
        } else if (key == 5 || key == 21 || key == 22) {
            if (choice == 1) {
                this.menu.disposeScreen(8);
                this.menu.switchScreen(1);
            } else if (choice == 2) {
                this.menu.disposeScreen(8);
                this.menu.switchScreen(2);
            }
        } else if (key == 10) {
            // Key 10 disposes this screen and switches through GameManager instead of the local
            // menu.
            this.menu.disposeScreen(8);
            GameManager.changeScreen(1);
        }
    }

    private void handleSelectKey(int key) {
        if (key == 5 || key == 21) {
            if (this.column == 0) {
                int waterCount;
                // With no water, the message is shown with done true, so dismissing it returns to
                // selection and skips the confirmation.
                if ((waterCount = getWaterCount()) == 0) {
                    UiRenderer.showMessage("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0443\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c", (byte) 1);
                    done = true;
                    state = 4;
                    return;
                }
                UiRenderer.showChoice(new StringBuffer("\u0412\u043b\u0430\u0434\u0435\u043b\u0435\u0446 ").append(waterCount).append("\u0423 \u0432\u0430\u0441 \u0435\u0441\u0442\u044c \u0431\u0443\u0442\u044b\u043b\u043a\u0430 \u0432\u043e\u0434\u044b, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u043c\u044b\u0442\u044c \u0432\u0435\u0449\u0438").append(waterCount).append("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?").toString(), "\u0414\u0430 ", "\u041d\u0435\u0442 ", (byte) 1);
                // State 5 waits for the yes/no answer, and a yes then opens wash amount entry.
                state = 5;
                return;
            }
            if (this.column == 1) {
                state = 2;
                UiRenderer.setNumberInput(1);
                return;
            }
        } else if (key == 22) {
            state = 0;
            return;
        }
        // Keys 3 and 1 move the row within 0..2, and keys 0 and 2 move the column within 0..1;
        // moves past an edge are ignored.
        if (key == 3) {
            if (this.row > 0) {
                this.row--;
                return;
            }
            return;
        }
        if (key == 1) {
            if (this.row < 2) {
                this.row++;
                return;
            }
            return;
        }
        if (key == 0) {
            if (this.column > 0) {
                this.column--;
                return;
            }
            return;
        }
        if (key == 2) {
            if (this.column == 0) {
                this.column++;
            }
        }
    }

    private void handleAmountKey(int key) {
        if (key == 21 || key == 5) {
            byte amount;
            // Zero is ignored. The cast wraps values above 127, so 200 becomes -56, and both
            // helpers then ignore a non-positive amount and keep the current state.
            if ((amount = (byte) UiRenderer.getNumberInput()) != 0) {
                if (this.state == 2) {
                    transferItems(amount);
                } else if (this.state == 3) {
                    startWash(amount);
                }
            }
        } else if (key == 22) {
            // Backspace deletes a digit; once nothing is left to delete, entry is abandoned and
            // selection resumes.
            if (!UiRenderer.backspaceNumber()) {
                this.state = 1;
            }
        } else if (key != -1) {
            int digit;
            // only the digit keys '0'..'9' are accepted
            if ((digit = GameCanvas.lastKeyCode) >= 48 & digit <= 57) {
                UiRenderer.appendDigit(digit - 48);
            }
        }
    }

    private void startWash(byte amount) {
        if (amount > 0) {
            int waterCount = getWaterCount();
            PlayerState player = PlayerState.getInstance();
            // The amount is checked against the water count here, but the items are removed only
            // when the server reply arrives in onWashResult.
            if (waterCount >= amount) {
                byte count0 = 0;
                byte count1 = 0;
                byte count2 = 0;
                // Only the selected row's slot carries the amount; the other two slots stay 0, so
                // row 1 with amount 3 sends (0, 3, 0).
                if (this.row == 0) {
                    count0 = amount;
                } else if (this.row == 1) {
                    count1 = amount;
                } else if (this.row == 2) {
                    count2 = amount;
                }
                // The lock is cleared before sending so that onWashResult acts only after it is
                // set again.
                GameState.setLocked(false);
                PacketSender.sendWashTransfer(player.dayIndex, count0, count1, count2, (byte) 0);
                state = 6;
                ScreenUtil.frameCounter = 0;
            } else {
                // Setting done to false sends the dismissed message back to wash amount entry.
                this.done = false;
                UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e\u0435 \u043a\u043e\u043b-\u0432\u043e \u043e\u043f\u043e\u0440, \u043c\u044b\u0442\u044c\u0451 \u0432\u0435\u0449\u0438 \u0442\u0435\u0440\u043f\u0435\u043b\u043e \u043d\u0435\u0443\u0434\u0430\u0447\u0443!", (byte) 1);
                state = 4;
            }
        }
    }

    private void transferItems(byte amount) {
        if (amount > 0) {
            PlayerState player;
            CharStats pet;
            short money;
            // The pet's money pays for the points one for one: money 10 and amount 3 leave 7 and
            // add 3 to the stat of the selected row.
            if ((money = (pet = (player = PlayerState.getInstance()).pet).money) >= amount) {
                pet.money = (short) (money - amount);
                byte count0 = 0;
                byte count1 = 0;
                byte count2 = 0;
                if (this.row == 0) {
                    pet.charm += amount;
                    count0 = amount;
                } else if (this.row == 1) {
                    pet.luck += amount;
                    count1 = amount;
                } else if (this.row == 2) {
                    pet.strength += amount;
                    count2 = amount;
                }
                // The local change and the success message come before the packet, and the packet
                // is not answered through onWashResult.
                done = true;
                UiRenderer.showMessage("\u0423\u0441\u043f\u0435\u0445", (byte) 1);
                this.state = 4;
                PacketSender.sendWashTransfer(player.dayIndex, count0, count1, count2, (byte) 1);
            } else {
                done = false;
                UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0432\u0435\u0449\u0435\u0439 ", (byte) 1);
                this.state = 4;
            }
        }
    }

    public final void paint(Graphics graphics) {
        paintDetails(graphics);
        // States 2 and 3 show the number pad; states 0 and 1 draw only the panel and the frame.
        if (this.state != 2 && this.state != 3) {
            if (this.state == 4) {
                UiRenderer.paintMessage(graphics);
            } else if (this.state == 5) {
                UiRenderer.paintChoice(graphics);
            } else if (this.state == 6) {
                UiRenderer.paintWaiting(graphics);
            }
        } else {
            UiRenderer.paintNumberPad(graphics, 33);
        }
        UiRenderer.paintFrameBottom(graphics);
    }

    private void paintDetails(Graphics graphics) {
        // The box reaches one line above originY to include the name row drawn above the image.
        UiRenderer.paintPanelBox(graphics, originX - 2, originY - 3 - UiRenderer.getLineHeight(), 168, 151 + UiRenderer.getLineHeight());
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // Anchor 20 is TOP|LEFT in the MIDP Graphics constants, so each position is the top-left
        // corner of what is drawn.
        graphics.drawImage(GameImages.getPropBack(), originX, originY, 20);
        String spouseText = UiRenderer.getSpouseText(GameState4.getDifficulty(), GameState4.getPlayerName());
        graphics.setColor(16775065);
        graphics.drawString(PlayerState.getInstance().message, originX, originY - UiRenderer.getLineHeight(), 20);
        graphics.drawString(spouseText, GameConstants.statusCode >> 1, originY - UiRenderer.getLineHeight(), 20);
        CharStats pet = PlayerState.getInstance().pet;
        CharStats profile = PlayerState.getInstance().profile;
        byte kind = profile.kind;
        byte capLevel = profile.capLevel();
        // The 24-by-11 clip shows one cell of the rank strip; the strip moves left by 24 pixels
        // per cell, and kind 2 with cap level 3 selects cell 8, a 192-pixel shift.
        graphics.setClip(originX + 31, originY + 0, 24, 11);
        graphics.drawImage(GameImages.getRankName(), originX + 31 - ((kind - 1) * 5 + capLevel) * 24, originY + 0, 20);
        PlayerState2 slot = EntrySlots.getSlot(0);
        GameImages.drawNumber(graphics, profile.sex, originX + 115, originY + 0);
        short width;
        // A negative width is drawn as 0.
        if ((width = slot.width) < 0) {
            width = 0;
        }
        GameImages.drawValuePair(graphics, width, slot.offX, originX + 31, originY + 21);
        GameImages.drawValuePair(graphics, slot.height, slot.offY, originX + 115, originY + 21);
        // The clip is restored after each clipped drawing so that later images are not cut off.
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // Race 2 shows the magic icon with vitality and resist; any other race shows the physical
        // icon with intellect and spirit.
        if (profile.race == 2) {
            graphics.drawImage(GameImages.getPropMagic(), originX + 0, originY + 35, 20);
            GameImages.drawValueWithSymbol(graphics, profile.vitality, profile.resist, originX + 31, originY + 35);
        } else {
            graphics.drawImage(GameImages.getPropPhy(), originX + 0, originY + 35, 20);
            GameImages.drawValueWithSymbol(graphics, profile.intellect, profile.spirit, originX + 31, originY + 35);
        }
        GameImages.drawNumber(graphics, profile.fame, originX + 115, originY + 35);
        GameImages.drawNumber(graphics, profile.hit, originX + 31, originY + 49);
        GameImages.drawNumber(graphics, profile.crit, originX + 115, originY + 49);
        int petPoints = pet.points;
        int profilePoints = profile.points;
        // The result is a percentage with two decimals from integer division: pet 7 and profile 3
        // give 700/3 = 233, then (700-699)*100/3 = 33, so 233 and 33. profile.points must be
        // nonzero or the division throws; profile.honor below must be nonzero too.
        int pointsPercent = petPoints * 100 / profilePoints;
        GameImages.drawSignedValue(graphics, pointsPercent, (petPoints * 100 - pointsPercent * profilePoints) * 100 / profilePoints, originX + 0, originY + 90);
        int petHonor = pet.honor;
        int profileHonor = profile.honor;
        int honorPercent = petHonor * 100 / profileHonor;
        GameImages.drawSignedValue(graphics, honorPercent, (petHonor * 100 - honorPercent * profileHonor) * 100 / profileHonor, originX + 0, originY + 118);
        GameImages.drawNumber(graphics, profile.charm, originX + 130, originY + 76);
        GameImages.drawNumber(graphics, profile.luck, originX + 130, originY + 90);
        GameImages.drawNumber(graphics, profile.strength, originX + 130, originY + 104);
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        graphics.drawImage(GameImages.getSubPoint(), originX + 113, originY + 76, 20);
        graphics.drawImage(GameImages.getSubPoint(), originX + 113, originY + 90, 20);
        graphics.drawImage(GameImages.getSubPoint(), originX + 113, originY + 104, 20);
        graphics.drawImage(GameImages.getAddPoint(), originX + 153, originY + 76, 20);
        graphics.drawImage(GameImages.getAddPoint(), originX + 153, originY + 90, 20);
        graphics.drawImage(GameImages.getAddPoint(), originX + 153, originY + 104, 20);
        if (this.state == 1) {
            // Places the cursor beside the minus icons at x+113 or the plus icons at x+153, using
            // rows 14 pixels apart that match the stat rows at 76, 90 and 104.
            int iconX = originX + 113 + 40 * this.column;
            int iconY = originY + 76 + 14 * this.row + 4;
            iconX += 6;
            ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), iconX, iconY, 8192);
        }
        GameImages.drawNumber(graphics, pet.money, originX + 45, originY + 134);
    }

    private void reset() {
        // Row 5 lies outside the 0..2 range, so no stat row is chosen until idle key 6 sets it.
        this.row = 6 - 1;
        this.column = 0;
        this.state = 0;
        resetCursor();
    }

    private void resetCursor() {
        this.row = 6 - 1;
        this.column = 0;
    }

    private static int getWaterCount() {
        // Counts the same item id that onWashResult removes after a successful wash.
        return PlayerState.getInstance().countItem((short) 4608);
    }

    public static void setChoice(int key) {
        choice = key;
    }
}
