/*
 * Combines pets: the player fills two pet slots from the pet list held by GameState2 and two
 * material slots from the bag, then submits them, optionally using a bonus item, and shows the
 * server's result. A byte state drives update, handleKey and paint: 0 moves a cursor over a 2x2
 * grid of cells and a row of two buttons, 3 and 4 pick a pet, 5 picks a material, 9 asks about the
 * bonus item, 8 waits for the reply, 2 waits for the pet list, and 1 shows the result. The choices
 * live in leftItem, rightItem, slotItemIndex and slotFlags, and resetSelection clears them after
 * result 0 or 7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetPlacementScreen
{
    private MainCanvas navigator;
    private byte state;
    /**
     * Holds the bag index chosen for each of the two material slots, or -1 when the slot is empty.
     */
    private byte slotItemIndex[];
    /**
     * Each slot holds 1 when its item has flag 128, otherwise 0; the value is sent as subType and
     * passed to reduceBagItem.
     */
    private byte slotFlags[];
    /**
     * These are indices into GameState2's pet list for the left and right pet cells, or -1 when
     * empty.
     */
    private byte leftItem;
    private byte rightItem;
    /**
     * Rows 0 and 1 are the cell grid and row 2 the buttons; the cell number is column + 2 * row,
     * so 0 and 1 are pets and 2 and 3 are materials.
     */
    private byte cursorColumn;
    private byte cursorRow;
    private byte candidateCount;
    /**
     * Holds copies of the matching bag items; candidateIndices maps each one back to its bag
     * index.
     */
    private EquipmentItem candidates[];
    private byte candidateIndices[];
    /**
     * Indexed by cell number 0 to 3; a label is shown when the focused cell is empty.
     */
    private static final String slotLabels[] = {
        "\u041F\u0438\u0442\u043E\u043C\u0435\u0446", "\u041C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u044C\u043D\u044B\u0435 \u043F\u0438\u0442\u043E\u043C\u0446\u044B",
        "\u0414\u0440\u0430\u0433\u043E\u0446\u0435\u043D\u043D\u044B\u0439 \u043A\u0430\u043C\u0435\u043D\u044C ", "\u0412\u0441\u043F\u043E\u043C\u043E\u0433\u0430\u0442\u0435\u043B\u044C\u043D\u044B\u0439"
    };
    private String notReadyMessage;
    /**
     * On result 0, one of this item is removed from the bag, but only when useProduct was chosen.
     */
    private static short bonusItemId = 4641;
    private boolean useProduct;

    public PetPlacementScreen(MainCanvas canvas)
    {
        notReadyMessage = "\u0424\u043E\u0440\u043C\u0430 \u043D\u0435\u0433\u043E\u0442\u043E\u0432\u0430!";
        navigator = canvas;
        slotItemIndex = new byte[2];
        slotFlags = new byte[2];
    }

    public final void open()
    {
        // GameState2 is reset before any pet data is read for this visit.
        GameState2.reset();
        resetSelection();
        cursorColumn = 0;
        cursorRow = 0;
        state = 0;
    }

    private void checkPetsAvailable()
    {
        // When no pets are held, the list is requested and the screen waits in state 2; otherwise
        // it goes straight to the pet grid.
        if(GameState2.getCount() <= 0)
        {
            ScreenUtil.frameCounter = 0;
            // The loaded flag is cleared before the request, so update only moves on once the
            // reply sets it.
            GameState2.setLoaded(false);
            PacketSender.sendRelayNine(PlayerState.getInstance().dayIndex);
            state = 2;
        } else
        {
            ItemGrid.init();
            state = 3;
        }
    }

    private void resetSelection()
    {
        // This also resets the bag cursor used by the material picker.
        UiRenderer.initBag();
        slotItemIndex[0] = -1;
        slotItemIndex[1] = -1;
        slotFlags[0] = 0;
        slotFlags[1] = 0;
        leftItem = -1;
        rightItem = -1;
    }

    public final void update()
    {
        if(state == 2)
        {
            if(GameState2.isLoaded())
            {
                GameState2.setLoaded(false);
                ItemGrid.init();
                state = 3;
            }
        } else
        if(state == 8 && GameState2.isFlipped())
        {
            // The flag is cleared so each reply is handled only once.
            GameState2.setFlipped(false);
            // getLane is read as the result code. Codes 0 and 7 change the bag; every other code
            // only picks a message.
            byte result = GameState2.getLane();
            StringBuffer message = new StringBuffer();
            if(result == 0)
            {
                message.append("\u0423\u0441\u043F\u0435\u0445!");
                byte selectedSlot;
                // The left pet index goes to restoreLane and the right one to removeAt, before the
                // materials are taken from the bag.
                GameState2.restoreLane(selectedSlot = leftItem);
                GameState2.removeAt(rightItem);
                applyPlacement();
                // The bonus item is removed only on result 0, not on result 7.
                if(useProduct)
                    PlayerState.getInstance().removeItemsById(bonusItemId, (byte)1);
                resetSelection();
            } else
            if(result == 1)
                message.append("\u041F\u0438\u0442\u043E\u043C\u0435\u0446 \u043D\u0435\u043F\u0440\u0430\u0432\u0438\u043B\u044C\u043D\u043E \u0440\u0430\u0437\u043C\u0435\u0449\u0451\u043D");
            else
            if(result == 2)
                message.append("\u0412\u0435\u0449\u0438 \u043D\u0435\u043F\u0440\u0430\u0432\u0435\u043B\u044C\u043D\u043E \u0440\u0430\u0437\u043C\u0435\u0449\u0435\u043D\u044B");
            else
            if(result == 3)
                message.append(notReadyMessage);
            else
            if(result == 4)
                message.append("\u041D\u0435\u043F\u0440\u0430\u0432\u0435\u043B\u044C\u043D\u0430\u044F \u0444\u043E\u0440\u043C\u0443\u043B\u0430 !");
            else
            if(result == 5)
                message.append("\u041D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u0434\u0435\u043D\u0435\u0433!");
            else
            if(result == 6)
                message.append("\u041D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u0432\u0435\u0449\u0435\u0439");
            else
            if(result == 7)
            {
                message.append("\u041D\u0435\u0443\u0434\u0430\u0447\u0430, \u0441 \u0432\u0430\u0441 \u0432\u043E\u0437\u044C\u043C\u0443\u0442 \u0434\u0435\u043D\u044C\u0433\u0438 \u0437\u0430 \u0443\u0441\u043B\u0443\u0433\u0438!");
                // Result 7 also uses up the materials and clears the choices, but leaves the pet
                // list and the bonus item unchanged.
                applyPlacement();
                resetSelection();
            } else
            if(result == 8)
                message.append("\u041D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u044B\u0439 \u0443\u0440\u043E\u0432\u0435\u043D\u044C ");
            else
            if(result == 9)
                message.append("\u041F\u0438\u0442\u043E\u043C\u0435\u0446 \u0438 \u043C\u0435\u0441\u0442\u043E\u043F\u043E\u043B\u043E\u0436\u0435\u043D\u0438\u0435 \u0442\u043E\u0433\u043E \u0436\u0435 \u0441\u0430\u043C\u043E\u0433\u043E \u043C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u0430! ");
            else
            if(result == 10)
                message.append("\u041C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u044C\u043D\u0430\u044F \u043F\u043E\u0437\u0438\u0446\u0438\u044F \u043D\u0435 \u0434\u0435\u043B\u0430\u0435\u0442! ");
            else
            if(result == 11)
                message.append("\u041C\u0430\u0442\u0435\u0440\u0438\u0430\u043B - \u043D\u0435 \u0437\u0440\u0435\u043B\u0430\u044F\u0444\u043E\u0440\u043C\u0430! ");
            else
            if(result == 12)
                message.append("\u0414\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u044B\u0439 \u0441\u043E\u0440\u0442 \u043C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u0430!");
            else
            if(result == 13)
                message.append("\u0420\u0430\u0437\u043B\u0438\u0447\u043D\u044B\u0435 \u0442\u0438\u043F\u044B \u043C\u0430\u0442\u0435\u0440\u0438\u0430\u043B\u0430 \u0434\u043B\u044F \u043F\u0438\u0442\u043E\u043C\u0446\u0430! ");
            else
            if(result == 14)
                message.append("\u041C\u0430\u0442\u0435\u0440\u0438\u0430\u043B \u043D\u0435 \u0434\u043B\u044F \u043F\u0438\u0442\u043E\u043C\u0446\u0430! ");
            else
            if(result == 15)
                message.append("\u041D\u0438\u043A\u0430\u043A\u043E\u0439 \u0441\u0438\u0440\u043E\u043F \u0441\u0434\u0435\u043B\u043E\u043A! ");
            else
            if(result == 16)
                message.append("Zhuansheng, \u0447\u0438\u0441\u043B\u043E \u0434\u043E\u043C\u0430\u0448\u043D\u0438\u0445 \u0436\u0438\u0432\u043E\u0442\u043D\u044B\u0445 \u043D\u0435 \u0431\u043E\u043B\u044C\u0448\u0435 \u0447\u0435\u043C 100! ");
            else
                message.append("\u041D\u0435\u043E\u0436\u0438\u0434\u0430\u043D\u043D\u0430\u044F \u043E\u0448\u0438\u0431\u043A\u0430");
            // On result 0 or 7, the value from GameState2.getOffset is copied into both the pet's
            // exp and the profile's exp.
            if(result == 0 || result == 7)
            {
                int offset = GameState2.getOffset();
                PlayerState.getInstance().pet.exp = offset;
                PlayerState.getInstance().profile.exp = offset;
            }
            UiRenderer.showMessage(message.toString(), (byte)1);
            // State 1 shows the message; when UiRenderer.handleKey reports it dismissed, the
            // cursor view returns.
            state = 1;
        }
    }

    private void applyPlacement()
    {
        // Each material slot's bag item is reduced with its slot flag. Compaction runs only after
        // both reductions, which use the indices chosen earlier.
        for(int i = 0; i < 2; i++)
            PlayerState.getInstance().reduceBagItem(slotItemIndex[i], slotFlags[i]);

        PlayerState.getInstance().compactBag();
    }

    public final void handleKey(int keyCode)
    {
        if(state == 0)
        {
            handleCursorKey(keyCode);
            return;
        }
        if(state == 5)
        {
            handleAssignKey(keyCode);
            return;
        }
        if(state == 7)
        {
            handleStartKey(keyCode);
            return;
        }
        if(state == 3)
        {
            handleSelectKey(keyCode);
            return;
        }
        if(state == 4)
        {
            handleMessageKey(keyCode);
            return;
        }
        if(state == 1)
        {
            if(UiRenderer.handleKey(keyCode))
                state = 0;
        } else
        if(state == 9)
            handleConfirmKey(keyCode);
    }

    private void handleConfirmKey(int keyCode)
    {
        // Confirm submits with the bonus item and back submits without it; both answers submit.
        if(keyCode == 5 || keyCode == 21)
        {
            useProduct = true;
            submitRecipe();
        } else
        if(keyCode == 22)
        {
            useProduct = false;
            submitRecipe();
        }
    }

    private void handleMessageKey(int keyCode)
    {
        if(UiRenderer.handleKey(keyCode))
            state = 3;
    }

    private void handleSelectKey(int keyCode)
    {
        if(keyCode == 5 || keyCode == 21)
        {
            // Selecting does nothing while the pet list is empty.
            if(GameState2.getCount() > 0)
            {
                // 0 = left pet slot, 1 = right pet slot
                int target = cursorColumn + 2 * cursorRow;
                byte selectedSlot = ItemGrid.getSelectedIndex();
                byte entryType = GameState2.getKinds()[selectedSlot];
                // The entry returned by findReadyIndex is refused with one message, and kinds 0
                // and 1 are refused with notReadyMessage.
                if(GameState2.findReadyIndex() == selectedSlot)
                {
                    UiRenderer.showMessage("\u0412\u044B\u0431\u0435\u0440\u0438 \u0432\u0435\u0449\u044C!", (byte)1);
                    state = 4;
                } else
                if(entryType == 0 || entryType == 1)
                {
                    UiRenderer.showMessage(notReadyMessage, (byte)1);
                    state = 4;
                } else
                {
                    // the same pet may not occupy both slots
                    byte existingSlot;
                    // The pick is compared with the pet in the other cell: for target 0 it checks
                    // rightItem, otherwise leftItem. Example: with leftItem 3, picking entry 3 for
                    // the right cell is refused.
                    if((existingSlot = target != 0 ? leftItem : rightItem) == selectedSlot)
                    {
                        UiRenderer.showMessage("\u041D\u0435 \u043F\u043E\u0432\u0442\u043E\u0440\u044F\u0442\u044C \u043F\u0438\u0442\u043E\u043C\u0446\u0430", (byte)1);
                        state = 4;
                    } else
                    {
                        if(target == 0)
                            leftItem = selectedSlot;
                        else
                        if(target == 1)
                            rightItem = selectedSlot;
                        state = 0;
                    }
                }
            }
        } else
        if(keyCode == 22)
            state = 0;
        else
            ItemGrid.moveCursor(keyCode, GameState2.getCount());
    }

    private void handleStartKey(int keyCode)
    {
        if(keyCode == 5 || keyCode == 21 || keyCode == 22)
            state = 5;
    }

    private void handleAssignKey(int keyCode)
    {
        if(keyCode == 5 || keyCode == 21)
        {
            if(candidateCount > 0)
            {
                EquipmentItem selected = candidates[UiRenderer.getBagSelected()];
                // The picker is reached only from row 1, whose cells are 2 and 3, so subtracting 2
                // gives material slot 0 or 1.
                int slot = cursorColumn + 2 * cursorRow - 2;
                // Both branches store the same bag index; only items with flag 128 get slot flag
                // 1.
                if(selected.hasFlag128())
                {
                    slotItemIndex[slot] = candidateIndices[UiRenderer.getBagSelected()];
                    slotFlags[slot] = 1;
                    state = 0;
                } else
                {
                    slotItemIndex[slot] = candidateIndices[UiRenderer.getBagSelected()];
                    slotFlags[slot] = 0;
                    state = 0;
                }
            }
        } else
        if(keyCode == 22)
            state = 0;
        else
        if(candidateCount > 0)
            UiRenderer.moveBagCursor(keyCode, candidateCount);
    }

    private void handleCursorKey(int keyCode)
    {
        if(keyCode == 5 || keyCode == 21)
        {
            // Rows 0 and 1 open the picker for the focused cell. On row 2, column 0 starts the
            // submission and column 1 leaves the screen.
            if(cursorRow == 0 || cursorRow == 1)
            {
                handleAction();
            } else
            if(cursorRow == 2)
            {
                if(cursorColumn == 0)
                {
                    // Submitting needs all four cells filled; otherwise the key does nothing. The
                    // non-short-circuit & evaluates every test.
                    boolean allReady = (leftItem >= 0 & rightItem >= 0 & slotItemIndex[0] >= 0 & slotItemIndex[1] >= 0);
                    if(allReady)
                    {
                        UiRenderer.showConfirm("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u0444\u0430\u0440\u043C\u0430\u0446\u0435\u0432\u0442\u0438\u0447\u0435\u0441\u043A\u0443\u044E \u043F\u0440\u043E\u0434\u0443\u043A\u0446\u0438\u044E ?", (byte)1);
                        state = 9;
                    }
                } else
                if(cursorColumn == 1)
                {
                    navigator.leaveScreen(42);
                    navigator.changeScreen(0);
                }
            }
        } else
        if(keyCode == 22)
        {
            navigator.leaveScreen(42);
            navigator.changeScreen(0);
        } else
        if(keyCode == 3)
        {
            // Up and down move between rows; entering row 2 puts the cursor back on column 0.
            if(cursorRow > 0)
                cursorRow--;
        } else
        if(keyCode == 1)
        {
            if(cursorRow < 2)
            {
                cursorRow++;
                if(cursorRow == 2)
                    cursorColumn = 0;
            }
        } else
        if(keyCode == 0)
        {
            // Left and right keep the column within 0 and 1.
            if(cursorColumn > 0)
                cursorColumn--;
        } else
        if(keyCode == 2)
            if(cursorColumn == 0)
                cursorColumn++;
    }

    private void handleAction()
    {
        // Row 0 opens the pet picker. Row 1 builds the material list, which cursorColumn filters.
        if(cursorRow == 0)
            checkPetsAvailable();
        else
            buildCandidates();
    }

    public final void paint(Graphics g)
    {
        // These states share the slot view, each with its own overlay drawn on top.
        if(state == 0 || state == 2 || state == 8 || state == 1 || state == 9)
        {
            paintSlots(g);
            if(state == 2 || state == 8)
                UiRenderer.paintWaiting(g);
            else
            if(state == 1)
                UiRenderer.paintMessage(g);
            else
            if(state == 9)
                UiRenderer.paintChoice(g);
        } else
        if(state == 5)
            paintPetList(g);
        else
        if(state == 7)
        {
            paintPetList(g);
            UiRenderer.paintMessage(g);
        } else
        if(state == 3 || state == 4)
        {
            paintPets(g);
            if(state == 4)
                UiRenderer.paintMessage(g);
        }
    }

    private void paintPets(Graphics g)
    {
        UiRenderer.paintLeftPanel(g);
        navigator.npcMenu2.paint(g, true);
        ItemGrid.paintItems(g, GameState2.getCount(), GameState2.getKinds(), GameState2.getBuffs(), GameState2.getItems());
        UiRenderer.paintFrameBottom(g);
    }

    private void paintSlots(Graphics g)
    {
        UiRenderer.paintLeftPanel(g);
        navigator.npcMenu2.paint(g, true);
        for(int column = 0; column < 2; column++)
        {
            // Column 0 is drawn at x 69 and column 1 at x 99, both at panelTop + 111.
            int xOff = 99 + 30 * (column - 1);
            int yOff = UiRenderer.panelTop + 76 + 35;
            if(column == 0)
                g.drawImage(GameImages.getComposeDo(), xOff + 2, yOff + 9, 20);
            else
            if(column == 1)
                g.drawImage(GameImages.getComposeCancel(), xOff + 2, yOff + 9, 20);
            // The two 0-or-1 flags are ANDed, so the pointer appears only on the button row, under
            // the matching column.
            int on = (cursorRow == 2 ? 1 : 0) & (cursorColumn == column ? 1 : 0);
            if(on != 0)
                ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), xOff + 14, yOff + 19, 8192);
        }

        // The box sits at the centre, with arrows 26 pixels to each side and 26 pixels above and
        // below it.
        int boxTop = UiRenderer.panelTop + 15 + 49;
        g.drawImage(GameImages.getComposeBox(), 99, boxTop, 3);
        g.drawImage(GameImages.getComposeArrow(), 73, boxTop, 3);
        g.drawImage(GameImages.getComposeArrow(), 125, boxTop, 3);
        g.drawImage(GameImages.getComposeArrow(), 99, boxTop - 26, 3);
        g.drawImage(GameImages.getComposeArrow(), 99, boxTop + 26, 3);
        // layer 0 draws the cells, layer 1 the label of the focused cell
        for(int layer = 0; layer < 2; layer++)
        {
            for(int i = 0; i < 4; i++)
            {
                int cellX = 99;
                int cellY = boxTop;
                // Cells 0 and 1 are the upper pair at x 73 and 125; cells 2 and 3 are the lower
                // pair at the same x positions.
                if(i == 0)
                {
                    cellX = 73;
                    cellY = boxTop - 26;
                } else
                if(i == 1)
                {
                    cellX = 125;
                    cellY = boxTop - 26;
                } else
                if(i == 2)
                {
                    cellX = 73;
                    cellY = boxTop + 26;
                } else
                if(i == 3)
                {
                    cellX = 125;
                    cellY = boxTop + 26;
                }
                // Subtracting 13 turns each centre into the top-left corner used with anchor 20.
                cellX -= 13;
                cellY -= 13;
                // All four cells are drawn before any label, so no cell covers the label drawn
                // after it.
                if(layer == 0)
                {
                    g.drawImage(GameImages.getSmallIcon71(), cellX, cellY, 20);
                    if(i == 0)
                    {
                        if(leftItem >= 0)
                            SpriteRenderer.drawChongwuIcon(g, cellX + 4, cellY + 3);
                    } else
                    if(i == 1)
                    {
                        if(rightItem >= 0)
                            SpriteRenderer.drawChongwuIcon(g, cellX + 4, cellY + 3);
                    } else
                    if(slotItemIndex[i - 2] != -1)
                    {
                        EquipmentItem worn;
                        ItemImageCache.drawItem(g, ObjectCache.getEntryFor(worn = PlayerState.getInstance().bagItems[slotItemIndex[i - 2]]), cellX + 14 - 10, cellY + 14 - 10);
                    }
                } else
                if(layer == 1 && i == cursorColumn + 2 * cursorRow)
                {
                    StringBuffer label = new StringBuffer();
                    if(i == 0)
                    {
                        if(leftItem >= 0)
                            label.append(GameState2.getEntryName(leftItem));
                        else
                            label.append(slotLabels[i]);
                    } else
                    if(i == 1)
                    {
                        if(rightItem >= 0)
                            label.append(GameState2.getEntryName(rightItem));
                        else
                            label.append(slotLabels[i]);
                    } else
                    if(slotItemIndex[i - 2] != -1)
                    {
                        EquipmentItem worn;
                        label.append(ShortStringCache.getString((worn = PlayerState.getInstance().bagItems[slotItemIndex[i - 2]]).itemId));
                        // Flagged items show "*" followed by their slot flag.
                        if(worn.hasFlag128())
                        {
                            label.append("*");
                            label.append(slotFlags[i - 2]);
                        }
                    } else
                    {
                        label.append(slotLabels[i]);
                    }
                    // The label is centred on the cell centre (cellX + 14), 32 pixels below the
                    // cell top, on a black box one pixel larger on every side.
                    int labelWidth = ScreenUtil.measureTextWidth(label.toString(), g.getFont());
                    int labelHeight = g.getFont().getHeight();
                    int labelX = cellX + 14 - labelWidth / 2;
                    g.setColor(0);
                    g.fillRect(labelX - 1, cellY + 32 - 1, labelWidth + 2, labelHeight + 2);
                    g.setColor(9304319);
                    g.drawString(label.toString(), labelX, cellY + 32, 20);
                    ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), cellX + 14, cellY + 12, 8192);
                }
            }

        }

        UiRenderer.paintFrameBottom(g);
    }

    private void paintPetList(Graphics g)
    {
        UiRenderer.paintLeftPanel(g);
        navigator.npcMenu2.paint(g, true);
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, candidateCount, 40, candidates, true, (byte)0, true);
    }

    private void buildCandidates()
    {
        PlayerState ps = PlayerState.getInstance();
        candidateCount = 0;
        // A first pass counts the matches and a second pass fills the arrays, so both arrays are
        // sized exactly.
        for(byte i = 0; i < ps.bagCount; i++)
            if(isCandidate(ps.bagItems[i].getKind(), ps.bagItems[i].itemId))
                candidateCount++;

        candidates = new EquipmentItem[candidateCount];
        candidateIndices = new byte[candidateCount];
        candidateCount = 0;
        for(byte j = 0; j < ps.bagCount; j++)
        {
            EquipmentItem candidate;
            if(isCandidate((candidate = ps.bagItems[j]).getKind(), ps.bagItems[j].itemId))
            {
                candidates[candidateCount] = candidate.copy();
                candidateIndices[candidateCount] = j;
                candidateCount++;
            }
        }

        // The picker opens on the first entry, scrolled to the top.
        UiRenderer.setBagSelected((byte)0);
        UiRenderer.setBagScroll(0);
        state = 5;
    }

    // the left material slot takes item 4631, the right one items of kind 15
    private boolean isCandidate(short kind, short itemId)
    {
        if(cursorColumn == 0)
        {
            if(itemId == 4631)
                return true;
        } else
        if(cursorColumn == 1)
            if(kind == 15)
                return true;
        return false;
    }

    private void submitRecipe()
    {
        ScreenUtil.frameCounter = 0;
        // Each material's bag item is copied, and the copy's subType is set to that slot's flag
        // before sending.
        EquipmentItem items[] = new EquipmentItem[2];
        for(int i = 0; i < 2; i++)
        {
            items[i] = PlayerState.getInstance().bagItems[slotItemIndex[i]].copy();
            items[i].subType = slotFlags[i];
        }

        // The flag is cleared before sending, so state 8 waits for the reply to this request.
        GameState2.setFlipped(false);
        PacketSender.sendFlaggedItems(PlayerState.getInstance().dayIndex, leftItem, rightItem, slotItemIndex, items, useProduct);
        state = 8;
    }
}
