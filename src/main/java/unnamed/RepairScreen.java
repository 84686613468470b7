/*
 * Drives the equipment repair screen as a small state machine that update, onKey and paint
 * advance. After reset, update spends a few frames loading an image and pointing ClothesShop's
 * static slot array at the player's equipment. The player then picks one slot or all slots and
 * confirms a price, and startRepair sends a request and waits. update polls GameData for the
 * outcome and, on success, applyRepair raises item states and charges the price. mode, slotIndex
 * and repairCost are set during selection and read by the later steps, so selection must run
 * before confirmation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RepairScreen {
    /**
     * Owning canvas, used to paint the NPC menu backdrop and to switch screens when the player
     * leaves.
     */
    private MainCanvas canvas;
    // 0 = loading, 1 = selecting, 2 = confirming, 3 = waiting for the server, 4 = showing a message
    private byte state;
    /**
     * Frames counted while loading; it only matters while state is 0, and reset sets it back to 0.
     */
    private byte stepCount;
    // 0 = repair the selected slot, 1 = repair all slots
    private byte mode;
    /**
     * Slot sent with the repair request: the chosen slot in single mode, 0 when repairing all.
     */
    private byte slotIndex;
    /**
     * Price from totalRepairCost, worked out when the choice is offered; it is shown in the prompt
     * and later subtracted by applyRepair.
     */
    private int repairCost;

    /**
     * Starts in state 1 and so skips the loading frames; reset must run first for ClothesShop to
     * hold the player's equipment slots.
     */
    public RepairScreen(MainCanvas canvas) {
        this.canvas = canvas;
        this.state = 1;
    }

    /**
     * Restarts loading, so the next update calls load the background image and bind the slots
     * before selection begins.
     */
    public final void reset() {
        state = 0;
        ScreenUtil.frameCounter = 0;
        stepCount = 0;
    }

    /**
     * Frees the image loaded at loading step 2; called just before the canvas switches away.
     */
    private static void closeDialogs() {
        GameImages.releaseEquipBack();
    }

    public final void update() {
        if (state == 0) {
            // Step 1 does nothing, step 2 loads the image and step 3 finishes loading, so
            // selection opens on the third update after reset.
            stepCount++;
            if (stepCount == 2) {
                GameImages.loadEquipBack();
                return;
            } else if (stepCount == 3) {
                state = 1;
                // Assigns the array reference, so ClothesShop works on the player's own slot
                // objects and repairs change them directly.
                ClothesShop.clothes = PlayerState.getInstance().equipSlots;
                ClothesShop.clothesCount = PlayerState.getInstance().equipSlots.length;
                ClothesShop.resetCursor();
                // The cursor starts on slot 1, not slot 0.
                ClothesShop.selected = 1;
                return;
            }
        } else if (state == 3 && GameData.isInBattle()) {
            byte result;
            // Outcome 0 applies the repair locally, 1 shows the not-enough-money message, and any
            // other value shows the cannot-restore message; every outcome ends in state 4.
            if ((result = GameData.getBattleState()) == 0) {
                applyRepair();
                state = 4;
                UiRenderer.showMessage("Отремонтировано!!!", (byte) 1);
                return;
            } else if (result == 1) {
                state = 4;
                UiRenderer.showMessage("Недостаточно денег!", (byte) 1);
                return;
            }
            {
                state = 4;
                UiRenderer.showMessage("Нельзя восстановить", (byte) 1);
            }
        }
    }

    /**
     * Only items with a nonzero id that pass isTradeable are touched. Each one's state is set to
     * its cache entry's frameCount, the same bound canRepair compares against. The price is
     * charged once through the player's pet, whatever the mode.
     */
    private void applyRepair() {
        if (mode == 0) {
            byte index = ClothesShop.selected;
            EquipmentItem item;
            if ((item = ClothesShop.clothes[index]) != null) {
                if (item.itemId != 0 && item.isTradeable()) {
                    item.setState(ObjectCache.getEntry(item.itemId).frameCount);
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < ClothesShop.clothesCount; i++) {
                EquipmentItem item;
                if ((item = ClothesShop.clothes[i]) != null) {
                    if (item.itemId != 0 && item.isTradeable()) {
                        item.setState(ObjectCache.getEntry(item.itemId).frameCount);
                    }
                }
            }
        }
        PlayerState.getInstance().pet.addMoney(-repairCost);
    }

    /**
     * True when at least one eligible item's state is below its entry's frameCount. In single mode
     * an empty, zero-id or non-tradeable slot yields false. In all mode the first damaged eligible
     * item returns true.
     */
    private boolean canRepair() {
        if (mode == 0) {
            byte index = ClothesShop.selected;
            EquipmentItem item;
            MapInfo stats;
            if ((item = ClothesShop.clothes[index]) != null) {
                if (item.itemId != 0 && item.isTradeable()) {
                    if ((stats = ObjectCache.getEntry(item.itemId)).frameCount > item.state) {
                        return true;
                    }
                    return false;
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < ClothesShop.clothesCount; i++) {
                EquipmentItem item;
                MapInfo stats;
                if ((item = ClothesShop.clothes[i]) != null) {
                    if (item.itemId != 0 && item.isTradeable()) {
                        if ((stats = ObjectCache.getEntry(item.itemId)).frameCount > item.state) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sums getItemSellPrice over the same eligible items. In all mode undamaged eligible items
     * count too, so two eligible items priced 30 and 50 give 80 even when only one is damaged.
     */
    private int totalRepairCost() {
        int total = 0;
        if (mode == 0) {
            byte index = ClothesShop.selected;
            EquipmentItem item;
            if ((item = ClothesShop.clothes[index]) != null) {
                if (item.itemId != 0 && item.isTradeable()) {
                    total = 0 + UiRenderer.getItemSellPrice(item);
                }
            }
        } else if (mode == 1) {
            for (int j = 0; j < ClothesShop.clothesCount; j++) {
                EquipmentItem item;
                if ((item = ClothesShop.clothes[j]) != null) {
                    if (item.itemId != 0 && item.isTradeable()) {
                        total += UiRenderer.getItemSellPrice(item);
                    }
                }
            }
            return total;
        }
        return total;
    }

    /**
     * Clears the in-battle flag before sending so update can tell when the reply arrives, then
     * shows a progress message for state 3.
     */
    private void startRepair() {
        GameData.setInBattle(false);
        int dayIndex;
        PacketSender.sendTriggerEvent(dayIndex = PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), mode, (byte) 0, slotIndex);
        UiRenderer.showMessage("Ремонт… …", (byte) 1);
        state = 3;
    }

    private void askConfirm() {
        String text;
        // The formatted repairCost is appended to the question, and the two labels become the
        // choice buttons.
        UiRenderer.showChoice(text = new StringBuffer("Вы хотите отремонтировать ?").append(UiRenderer.formatMoney(repairCost)).toString(), "Ремонт", "Отмена", (byte) 1);
        state = 2;
    }

    /**
     * States 0 and 3 ignore keys, which blocks input while loading or while waiting for the reply.
     */
    public final void onKey(int key) {
        if (state == 1) {
            onSelectKey(key);
            return;
        } else if (state == 4) {
            onResultKey(key);
            return;
        }
        if (state == 2) {
            onConfirmKey(key);
        }
    }

    private void onConfirmKey(int key) {
        // Keys 5 and 21 confirm and send the request, 22 goes back to selection, and any other key
        // is ignored.
        if (key != 5 && key != 21) {
            if (key == 22) {
                state = 1;
            }
            return;
        }
        startRepair();
    }

    private void onResultKey(int key) {
        // Any of the three accept keys closes the message and returns to selection.
        if (key == 5 || key == 21 || key == 22) {
            state = 1;
        }
    }

    private void onSelectKey(int key) {
        // Key 22 frees the image and moves the canvas away (leaveScreen(14), then
        // changeScreen(12)). Key 6 prices a repair of all slots. Any other key except 5 and 21
        // moves the cursor through ClothesShop.getBonus.
        if (key != 5 && key != 21) {
            if (key == 22) {
                closeDialogs();
                canvas.leaveScreen(14);
                canvas.changeScreen(12);
                return;
            } else if (key == 6) {
                mode = 1;
                slotIndex = 0;
                if (canRepair()) {
                    repairCost = totalRepairCost();
                    askConfirm();
                    return;
                }
                state = 4;
                UiRenderer.showMessage("Ремонт не нужен, вещь цела", (byte) 1);
                return;
            }
            ClothesShop.selected = ClothesShop.getBonus(key, ClothesShop.selected);
        } else {
            // Keys 5 and 21 act on the selected slot. An empty slot or itemId 0 does nothing, a
            // non-tradeable item shows a message, and an undamaged item shows the no-repair-needed
            // message.
            byte index = ClothesShop.selected;
            EquipmentItem item;
            if ((item = ClothesShop.clothes[index]) != null) {
                if (item.itemId != 0) {
                    if (item.isTradeable()) {
                        mode = 0;
                        slotIndex = (byte) index;
                        if (canRepair()) {
                            repairCost = totalRepairCost();
                            askConfirm();
                            return;
                        }
                        state = 4;
                        UiRenderer.showMessage("Ремонт не нужен вещи целы ", (byte) 1);
                        return;
                    }
                    state = 4;
                    UiRenderer.showMessage("Невозможно восстановить", (byte) 1);
                    return;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // States 3 and 4 both lay the current message over the info panel, and state 2 lays the
        // choice over it.
        if (state == 0) {
            UiRenderer.paintWaiting(graphics);
            return;
        } else if (state == 1) {
            paintRepairInfo(graphics);
            return;
        } else if (state == 3) {
            paintRepairInfo(graphics);
            UiRenderer.paintMessage(graphics);
            return;
        } else if (state == 4) {
            paintRepairInfo(graphics);
            UiRenderer.paintMessage(graphics);
            return;
        }
        if (state == 2) {
            paintRepairInfo(graphics);
            UiRenderer.paintChoice(graphics);
        }
    }

    private void paintRepairInfo(Graphics graphics) {
        canvas.npcMenu.paintWithBackground(graphics, true);
        // Clips to the whole area given by GameConstants before the character is drawn.
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        RecordData monster = null;
        CharacterData pet = null;
        if (GameState2.isReady()) {
            byte type;
            // Ready index 0 or 1 paints with the buff record as pet; any other index paints with
            // the item record as monster. Neither is set when GameState2 is not ready.
            if ((type = GameState2.getReadyIndex()) != 0 && type != 1) {
                monster = GameState2.getReadyItem();
            } else {
                pet = GameState2.getReadyBuff();
            }
        }
        ClothesShop.paintCharacter(graphics, 33, UiRenderer.panelTop, pet, monster);
        int offset = 0;
        // Works out to panelTop + 140.
        int textY = UiRenderer.panelTop + 153 - 15 + 2;
        String text = "1 ремонт всего";
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        graphics.setColor(11121663);
        graphics.setFont(ScreenUtil.getDefaultFont());
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's bottom-left corner sits at
        // (46, textY).
        graphics.drawString(text, 46, textY, 36);
    }
}
