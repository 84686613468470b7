/*
 * Runs a pet management screen as a numeric state machine: render draws by state, handleKey routes
 * input by state, and update polls GameState2 flags for server replies. In a typical flow, reset
 * sends a request and waits in state 0, then update initialises ItemGrid and shows the pet list
 * (1); picking a pet shows its details (2). Each action clears a GameState2 flag, sends a
 * PacketSender request and parks in a waiting state (5, 7, 12, 13, 15) until update reads the
 * result code, shows a message and moves to a message state. Feeding first picks a syrup (14, 16)
 * and may add an ingredient (17). Renaming sits in state 11 while ClanInputForm is open and comes
 * back through confirmName.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetController {
    /**
     * Used to leave the screen and to paint the shared loadingScreen backdrop under every state.
     */
    private ScreenManager gameCanvas;
    // current screen state of the pet menu
    private byte state = 0;
    /**
     * Action menu row: 0 rename, 1 upgrade, 2 feed. While the state-10 confirm is shown,
     * handleMenuKey reads it to choose between sending an upgrade and opening the syrup list.
     */
    private int menuIndex = 0;
    /**
     * Shown both when the identifying item is missing and when the identify reply returns code 3.
     */
    private String recipeUnknownText = "Рецепт не идентифицирован!";
    private String stoneUnusableText = "Этот камень нельзя использовать!";
    /**
     * usableItems and usableSlots are parallel: entry i is a copy for drawing and the bag slot it
     * came from, so a cursor position maps back to a real bag slot.
     */
    private byte usableCount;
    private EquipmentItem[] usableItems;
    private byte[] usableSlots;
    /**
     * Same parallel layout as the usable arrays, filled by prepareIngredientList.
     */
    private byte ingredientCount;
    private EquipmentItem[] ingredients;
    private byte[] ingredientSlots;
    /**
     * 0 means syrup alone, 1 means syrup plus ingredient; update uses it to decide whether
     * secondSlot is also reduced after a successful feed.
     */
    private byte useMode;
    private byte selectedSlot;
    private byte secondSlot;
    private static PetController instance;

    /**
     * The four item ids that isIngredient accepts; they are static and not final, so other code
     * can reassign them.
     */
    public static short itemIdA = 4632;
    public static short itemIdB = 4638;
    public static short itemIdC = 4639;
    public static short itemIdD = 4640;

    public PetController(ScreenManager screenManager) {
        this.gameCanvas = screenManager;
        // Each construction replaces the instance that getInstance returns.
        instance = this;
    }

    public static PetController getInstance() {
        return instance;
    }

    public final void reset() {
        ScreenUtil.frameCounter = 0;
        // The loaded flag is cleared before the request goes out, so update only advances on the
        // new reply.
        GameState2.setLoaded(false);
        PacketSender.sendRelayNine(PlayerState.getInstance().dayIndex);
        state = 0;
    }

    /**
     * Each waiting state checks only its own flag and clears it at once, so one reply is handled
     * once. It then maps the result code to a message and moves to a message state. In other
     * states this does nothing.
     */
    public final void update() {
        byte result;
        if (state == 0) {
            if (GameState2.isLoaded()) {
                GameState2.setLoaded(false);
                ItemGrid.init();
                state = 1;
            }
        } else if (state == 5) {
            if (GameState2.isShown()) {
                GameState2.setShown(false);
                result = GameState2.getLastKey();
                StringBuffer buf = new StringBuffer();
                if (result == 0) {
                    buf.append("Питомец оставел успех");
                    byte index;
                    // Removes the abandoned entry and steps the selection back when it pointed
                    // past the new end. Example: count 3, index 2 removed, count becomes 2, 2 >=
                    // 2, so selection becomes 1. With a single entry, 0 >= 0 gives -1.
                    GameState2.removeAt(index = ItemGrid.getSelectedIndex());
                    if (index >= GameState2.getCount()) {
                        ItemGrid.setSelectedIndex((byte) (index - 1));
                    }
                } else if (result == 1) {
                    buf.append("Домашнее животное неправильно размещено!");
                } else if (result == 2) {
                    buf.append("Не работает!");
                } else {
                    buf.append("Неожиданная ошибка");
                }

                UiRenderer.showMessage(buf.toString(), (byte) 1);
                // State 6 draws the message over the list, and dismissing it returns to state 1.
                state = 6;
            }
        } else if (state == 7) {
            if (GameState2.isFocused()) {
                GameState2.setFocused(false);
                result = GameState2.getPrevKey();
                StringBuffer buf = new StringBuffer();
                if (result == 0) {
                    PlayerState.getInstance().removeItem((short) 4627);
                    buf.append("Питомец идентифицирован!");
                    GameState2.restoreTemp(ItemGrid.getSelectedIndex());
                    showStatus();
                } else if (result == 1) {
                    buf.append("Домашнее животное неправильно размещено!");
                } else if (result == 2) {
                    buf.append("Питомец идентифицирован!");
                } else if (result == 3) {
                    buf.append(recipeUnknownText);
                } else {
                    buf.append("Неожиданная ошибка");
                }

                UiRenderer.showMessage(buf.toString(), (byte) 1);
                state = 3;
            }
        } else if (state == 12) {
            if (GameState2.isActive()) {
                GameState2.setActive(false);
                result = GameState2.getStep();
                StringBuffer buf = new StringBuffer();
                if (result == 0) {
                    // One item 4628 is removed only when the reply's anchor value is 1.
                    if (GameState2.getAnchor() == 1) {
                        PlayerState.getInstance().removeItemsById((short) 4628, (byte) 1);
                    }

                    buf.append("Имя питомца");
                    // Stores the title returned by the reply as the selected entry's name before
                    // the details text is rebuilt.
                    GameState2.setEntryName(ItemGrid.getSelectedIndex(), GameState2.getTitle());
                    showStatus();
                } else if (result == 1) {
                    buf.append("Домашнее животное неправильно размещено!");
                } else if (result == 2) {
                    buf.append(stoneUnusableText);
                } else if (result == 3) {
                    buf.append("Не работает!");
                } else {
                    buf.append("Неожиданная ошибка");
                }

                UiRenderer.showMessage(buf.toString(), (byte) 1);
                // State 9 draws the message over the action panel, and dismissing it returns to
                // the action menu (8).
                state = 9;
            }
        } else if (state == 13) {
            if (GameState2.isBusy()) {
                GameState2.setBusy(false);
                result = GameState2.getHold();
                StringBuffer buf = new StringBuffer();
                if (result == 0) {
                    buf.append("Питомец улучшился!");
                    int timer = GameState2.getTimer();
                    PlayerState playerState;
                    (playerState = PlayerState.getInstance()).pet.exp = timer;
                    GameState2.restoreHold(ItemGrid.getSelectedIndex());
                    showStatus();
                } else if (result == 1) {
                    buf.append("Домашнее животное неправильно размещено!");
                } else if (result == 2) {
                    buf.append("У питомца самый высокий уровень!");
                } else if (result == 3) {
                    buf.append("У питомца недостаточно опыта для улучшения!");
                } else if (result == 4) {
                    buf.append("Не работает!");
                } else {
                    buf.append("Неожиданная ошибка");
                }

                UiRenderer.showMessage(buf.toString(), (byte) 1);
                state = 9;
            }
        } else if (state == 15) {
            if (GameState2.isFading()) {
                GameState2.setFading(false);
                result = GameState2.getPendingResult();
                StringBuffer buf = new StringBuffer();
                if (result == 0) {
                    // Both reductions use the slot indices captured at selection time, and
                    // compactBag runs only after both have been applied.
                    PlayerState.getInstance().reduceBagItem(selectedSlot, (byte) 1);
                    if (useMode == 1) {
                        PlayerState.getInstance().reduceBagItem(secondSlot, (byte) 1);
                    }

                    PlayerState.getInstance().compactBag();
                    buf.append("Питомец накормлен!");
                    GameState2.restorePending(ItemGrid.getSelectedIndex());
                    showStatus();
                } else if (result == 1) {
                    buf.append("Домашнее животное неправильно размещено!");
                } else if (result == 2) {
                    buf.append("Голоден!");
                } else if (result == 3) {
                    buf.append("Вещи неправильно размещены!");
                } else if (result == 4) {
                    buf.append("Местоположение сиропа неправильно! ");
                } else if (result == 5) {
                    buf.append("Этой вещью нельзя кормить");
                } else {
                    buf.append("Неожиданная ошибка");
                }

                UiRenderer.showMessage(buf.toString(), (byte) 1);
                state = 9;
            }
        }

    }

    /**
     * Keys 5 and 21 confirm, 22 goes back, and 3 and 1 move up and down in menus and lists. States
     * with no branch here, such as 0, 5, 11 and the waiting states, ignore input.
     */
    public final void handleKey(int key) {
        if (state == 1) {
            if (key == 5 || key == 21) {
                showStatus();
                return;
            }

            if (key == 22) {
                // Going back from the list leaves this screen: screen 25 is disposed before
                // switching to screen 0.
                this.gameCanvas.disposeScreen(25);
                this.gameCanvas.changeScreen(0);
                return;
            }

            // Any other key moves the grid cursor, bounded by the current pet count.
            ItemGrid.moveCursor(key, GameState2.getCount());
        } else if (state == 2) {
            handleMainMenu(key);
        } else if (state == 3) {
            // UiRenderer.handleKey returns true once the message is dismissed.
            if (UiRenderer.handleKey(key)) {
                state = 2;
            }
        } else if (state == 4) {
            if (key == 5 || key == 21) {
                ScreenUtil.frameCounter = 0;
                // The shown flag is cleared before sending, so update waits for this reply and not
                // an earlier one.
                GameState2.setShown(false);
                PacketSender.sendByteRequest4(PlayerState.getInstance().dayIndex, ItemGrid.getSelectedIndex());
                state = 5;
                return;
            }

            if (key == 22) {
                state = 2;
            }
        } else if (state == 6) {
            if (UiRenderer.handleKey(key)) {
                state = 1;
            }
        } else if (state == 8) {
            handleActionMenu(key);
        } else if (state == 9) {
            if (UiRenderer.handleKey(key)) {
                state = 8;
            }
        } else if (state == 10) {
            handleMenuKey(key);
        } else if (state == 14) {
            handleSyrupKey(key);
        } else if (state == 17) {
            handleIngredientKey(key);
        } else if (state == 16) {
            handleFeedPick(key);
        }
    }

    /**
     * Answers the state-16 syrup choice. Confirm keeps the syrup and goes on to the ingredient
     * list with useMode 1. Key 22 sends the syrup alone with useMode 0 and waits in state 15.
     */
    private void handleFeedPick(int key) {
        if (key == 5 || key == 21) {
            useMode = 1;
            // Maps the grid cursor back to the real bag slot through usableSlots.
            selectedSlot = usableSlots[UiRenderer.getBagSelected()];
            prepareIngredientList();
        } else if (key == 22) {
            useMode = 0;
            selectedSlot = usableSlots[UiRenderer.getBagSelected()];
            EquipmentItem item = PlayerState.getInstance().bagItems[selectedSlot];
            int playerId = PlayerState.getInstance().dayIndex;
            ScreenUtil.frameCounter = 0;
            GameState2.setFading(false);
            PacketSender.sendItemPairFlag(playerId, ItemGrid.getSelectedIndex(), selectedSlot, item);
            state = 15;
        }
    }

    /**
     * Confirm and cursor moves only act when at least one usable item exists, so an empty list can
     * only be left with key 22.
     */
    private void handleSyrupKey(int key) {
        if (key == 5 || key == 21) {
            if (usableCount > 0) {
                UiRenderer.showChoice("Использовать сироп?", "Использовать!",
                        "Не использовать", (byte) 1);
                state = 16;
            }
        } else if (key == 22) {
            state = 8;
        } else if (usableCount > 0) {
            UiRenderer.moveBagCursor(key, usableCount);
        }
    }

    /**
     * Sends the chosen syrup together with a copy of the ingredient whose subType is set to 1. The
     * flag is set on the copy, not on the bag entry it was taken from.
     */
    private void handleIngredientKey(int key) {
        if (key == 5 || key == 21) {
            if (ingredientCount > 0) {
                EquipmentItem item = PlayerState.getInstance().bagItems[selectedSlot];
                secondSlot = ingredientSlots[UiRenderer.getBagSelected()];
                EquipmentItem secondary = PlayerState.getInstance().bagItems[secondSlot].copy();
                secondary.subType = 1;
                int playerId = PlayerState.getInstance().dayIndex;
                ScreenUtil.frameCounter = 0;
                GameState2.setFading(false);
                PacketSender.sendPairItemsFlag(playerId, ItemGrid.getSelectedIndex(), selectedSlot, item, secondSlot, secondary);
                state = 15;
            }
        } else if (key == 22) {
            state = 8;
        } else if (ingredientCount > 0) {
            UiRenderer.moveBagCursor(key, ingredientCount);
        }
    }

    /**
     * Handles the state-10 confirm directly from raw keys rather than through
     * UiRenderer.handleKey. Confirm with row 1 sends an upgrade request and waits in 13, confirm
     * with row 2 builds the syrup list, and key 22 cancels to the action menu.
     */
    private void handleMenuKey(int key) {
        if (key == 5 || key == 21) {
            if (menuIndex == 1) {
                ScreenUtil.frameCounter = 0;
                GameState2.setBusy(false);
                int playerId = PlayerState.getInstance().dayIndex;
                PacketSender.sendByteRequest3(playerId, ItemGrid.getSelectedIndex());
                state = 13;
            } else if (menuIndex == 2) {
                prepareSyrupList();
            }
        } else if (key == 22) {
            state = 8;
        }

    }

    /**
     * Confirm acts on menuIndex, 22 returns to details, and 3 and 1 move the row. Kinds 0 and 1
     * read their data from getBuffs; other kinds read it from getItems.
     */
    private void handleActionMenu(int key) {
        if (key == 5 || key == 21) {
            byte idx = ItemGrid.getSelectedIndex();
            byte kind = GameState2.getKinds()[idx];
            if (menuIndex == 0) {
                String petName = null;
                if (kind == 0 || kind == 1) {
                    petName = GameState2.getBuffs()[idx].name;
                } else {
                    petName = GameState2.getItems()[idx].label;
                }

                // State 11 is set before the form opens; the form's result comes back through
                // confirmName.
                state = 11;
                ClanInputForm.setPresetName(petName);
                ClanInputForm.setStep(3);
                ClanInputForm.getInstance().open();
            } else if (menuIndex == 1) {
                // Kind 0 is the unidentified case (see handleMainMenu), so the upgrade attempt
                // only shows a message.
                if (kind == 0) {
                    UiRenderer.showMessage("Не идетифицированого питомца невозможно улучшить", (byte) 1);
                    state = 9;
                } else {
                    UiRenderer.showConfirm("Вы хотите улучшить питомца?", (byte) 1);
                    state = 10;
                }
            } else if (menuIndex == 2) {
                UiRenderer.showConfirm("Вы хотите накормить питомца?", (byte) 1);
                state = 10;
            }
        } else if (key == 22) {
            state = 2;
        } else if (key == 3) {
            if (menuIndex > 0) {
                --menuIndex;
            }
        } else if (key == 1) {
            // Kinds 2 and 3 get two rows, so feed (row 2) cannot be reached for them. Example:
            // kind 2, menuIndex 1, key 1 gives 1 + 1 < 2, which is false, so the row stays at 1.
            int optionCount = 3;
            byte petKind = GameState2.getKinds()[ItemGrid.getSelectedIndex()];
            if (petKind == 2 || petKind == 3) {
                optionCount = 2;
            }

            if (menuIndex + 1 < optionCount) {
                ++menuIndex;
            }
        }

    }

    /**
     * Key 6 either identifies an unidentified pet or opens the action menu, key 8 asks to abandon
     * the pet, and 3 and 1 scroll the details text.
     */
    private void handleMainMenu(int key) {
        StringBuffer buf;
        if (key == 6) {
            byte kindIdx = ItemGrid.getSelectedIndex();
            byte targetKind = GameState2.getKinds()[kindIdx];
            if (targetKind == 0) {
                // Identification is only sent while the player holds at least one item 4627;
                // otherwise the unknown-recipe message is shown instead.
                if (PlayerState.getInstance().countItem((short) 4627) > 0) {
                    ScreenUtil.frameCounter = 0;
                    GameState2.setFocused(false);
                    PacketSender.sendByteRequest5(PlayerState.getInstance().dayIndex, ItemGrid.getSelectedIndex());
                    state = 7;
                } else {
                    UiRenderer.showMessage(this.recipeUnknownText, (byte) 1);
                    this.menuIndex = 0;
                    state = 3;
                }
            } else {
                // The list scroll and the action row are reset, so the action panel always opens
                // at row 0.
                UiRenderer.setListScroll(0);
                this.menuIndex = 0;
                state = 8;
            }
        } else if (key == 22) {
            state = 1;
        } else {
            if (key == 8) {
                buf = new StringBuffer();
                buf.append("Вы хотите отказаться от питомца?");
                UiRenderer.showConfirm(buf.toString(), (byte) 1);
                state = 4;
            } else if (key == 3) {
                UiRenderer.scrollListUp();
            } else if (key == 1) {
                UiRenderer.scrollListDown();
            }

        }
    }

    /**
     * Builds the details text for the selected entry and loads it into UiRenderer's list in a box
     * 132 wide and 153 minus one line high, then switches to state 2. With no pets it does nothing
     * and the state stays unchanged.
     */
    private void showStatus() {
        if (GameState2.getCount() > 0) {
            byte kindIdx = ItemGrid.getSelectedIndex();
            byte targetKind = GameState2.getKinds()[kindIdx];
            StringBuffer info = null;
            if (targetKind == 0 || targetKind == 1) {
                info = ItemGrid.buildPetInfo(GameState2.getBuffs()[ItemGrid.getSelectedIndex()], targetKind);
            } else {
                info = ItemGrid.buildMonsterInfo(GameState2.getItems()[ItemGrid.getSelectedIndex()]);
            }

            UiRenderer.setList(info.toString(), 132, 153 - UiRenderer.getLineHeight());
            state = 2;
        }

    }

    /**
     * States are grouped by what they draw: 2, 3, 4, 5 and 7 show details with an overlay; 8, 9,
     * 10, 12, 13 and 15 add the action markers; 14 and 16 show the syrup grid; 17 shows the
     * ingredient grid. State 11 matches no branch and draws nothing here.
     */
    public final void render(Graphics g) {
        if (state == 0) {
            this.gameCanvas.loadingScreen.paint(g, true);
            UiRenderer.paintWaiting(g);
        } else if (state == 1 || state == 6) {
            UiRenderer.paintLeftPanel(g);
            this.gameCanvas.loadingScreen.paint(g, true);
            ItemGrid.paintItems(g, GameState2.getCount(), GameState2.getKinds(), GameState2.getBuffs(), GameState2.getItems());
            UiRenderer.paintFrameBottom(g);
            if (state == 6) {
                UiRenderer.paintMessage(g);
            }
        } else {
            if (state == 2 || state == 4 || state == 5 || state == 3 || state == 7) {
                this.renderMainMenu(g);
                return;
            }

            if (state == 8 || state == 9 || state == 12 || state == 13 || state == 15 || state == 10) {
                this.renderPanel(g);
                return;
            }
            if (state == 14 || state == 16) {
                this.renderSyrupMenu(g);
                return;
            }

            if (state == 17) {
                this.renderIngredientMenu(g);
            }
        }

    }

    private void renderIngredientMenu(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.gameCanvas.loadingScreen.paint(g, true);
        // The grid is drawn at x 33 from panelTop, showing ingredientCount entries of the copied
        // ingredient items.
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, ingredientCount, 40, ingredients, true, (byte) 0, true);
    }

    private void renderSyrupMenu(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.gameCanvas.loadingScreen.paint(g, true);
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, usableCount, 40, usableItems, true, (byte) 0, true);
        if (state == 16) {
            // Only in state 16 is the use-syrup choice drawn over the grid.
            UiRenderer.paintChoice(g);
        }

    }

    /**
     * Markers are drawn at list rows 1 and 2, and at row 3 only for kinds 0 and 1. The selection
     * pointer sits 12 px left of them. Example: list padding 10 gives cursorX 135 and pointer x
     * 123. Anchor 20 is Graphics.TOP | LEFT.
     */
    private void renderPanel(Graphics g) {
        this.renderMainMenu(g);
        int cursorX = 165 - UiRenderer.getListPadding() - 20;
        int cursorY = UiRenderer.panelTop + UiRenderer.getListTop() + 2;
        int lineHeight = UiRenderer.getListLineHeight();
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        g.drawImage(GameImages.getAddPoint(), cursorX, cursorY + lineHeight * 1, 20);
        g.drawImage(GameImages.getAddPoint(), cursorX, cursorY + lineHeight * 2, 20);
        byte kind = GameState2.getKinds()[ItemGrid.getSelectedIndex()];
        if (kind == 0 || kind == 1) {
            g.drawImage(GameImages.getAddPoint(), cursorX, cursorY + lineHeight * 3, 20);
        }

        if (state == 8) {
            int selectedRow = 0;
            // menuIndex 0..2 maps to rows 1..3.
            if (menuIndex == 0) {
                selectedRow = 1;
            } else if (menuIndex == 1) {
                selectedRow = 2;
            } else if (menuIndex == 2) {
                selectedRow = 3;
            }

            g.drawImage(GameImages.getMainPoint(), cursorX - 12, cursorY + lineHeight * selectedRow, 20);
        } else if (state == 9) {
            UiRenderer.paintMessage(g);
        } else if (state == 12 || state == 13 || state == 15) {
            UiRenderer.paintWaiting(g);
        } else if (state == 10) {
            UiRenderer.paintChoice(g);
        }

    }

    /**
     * Draws the details list, then a hint line whose text depends on whether the pet is
     * unidentified. Example: panelTop 20 and line height 12 put the hint at y 20 + 153 - 15 - 12 =
     * 146.
     */
    private void renderMainMenu(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        this.gameCanvas.loadingScreen.paint(g, true);
        UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, 132, 153);
        int textY = UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight();
        String separator = null;
        if (GameState2.getKinds()[ItemGrid.getSelectedIndex()] == 0) {
            separator = "1 Идентификация 3 отмена";
        } else {
            separator = "1 меню пэта 3 отмена";
        }

        UiRenderer.paintHighlightText(g, separator, 99, textY);
        if (state == 4) {
            UiRenderer.paintChoice(g);
        } else if (state == 5) {
            UiRenderer.paintWaiting(g);
        } else if (state == 3) {
            UiRenderer.paintMessage(g);
        }

    }

    /**
     * Called with the naming form's result. A confirmed name is sent as is and the screen waits in
     * state 12; a cancel returns to the action menu.
     */
    public final void confirmName(String name, boolean confirmed) {
        if (confirmed) {
            ScreenUtil.frameCounter = 0;
            GameState2.setActive(false);
            int playerId = PlayerState.getInstance().dayIndex;
            PacketSender.sendByteString(playerId, ItemGrid.getSelectedIndex(), name);
            state = 12;
        } else {
            state = 8;
        }

    }

    private static boolean isSelectable(EquipmentItem item) {
        // Syrup eligibility rests entirely on EquipmentItem.isIdInRange.
        return item.isIdInRange();
    }

    private static boolean isIngredient(EquipmentItem item) {
        return item.itemId == itemIdA || item.itemId == itemIdB || item.itemId == itemIdC || item.itemId == itemIdD;
    }

    /**
     * Makes two passes over the bag: the first counts matches so the arrays get exact sizes, and
     * the second fills them, reusing usableCount as the write index. Example: matches at bag slots
     * 1 and 3 give usableSlots {1, 3}. The state becomes 14 even when nothing matches.
     */
    private void prepareSyrupList() {
        UiRenderer.initBag();
        PlayerState playerState = PlayerState.getInstance();
        this.usableCount = 0;

        byte slot;
        for (slot = 0; slot < playerState.bagCount; ++slot) {
            if (isSelectable(playerState.bagItems[slot])) {
                ++this.usableCount;
            }
        }

        this.usableItems = new EquipmentItem[this.usableCount];
        this.usableSlots = new byte[this.usableCount];
        this.usableCount = 0;

        EquipmentItem item;
        for (slot = 0; slot < playerState.bagCount; ++slot) {
            if (isSelectable(item = playerState.bagItems[slot])) {
                this.usableItems[this.usableCount] = item.copy();
                this.usableSlots[this.usableCount] = slot;
                ++this.usableCount;
            }
        }

        UiRenderer.setBagSelected((byte) 0);
        UiRenderer.setBagScroll(0);
        state = 14;
    }

    /**
     * Uses the same count-then-fill method as prepareSyrupList, with isIngredient as the filter,
     * and ends in state 17.
     */
    private void prepareIngredientList() {
        UiRenderer.initBag();
        PlayerState playerState = PlayerState.getInstance();
        this.ingredientCount = 0;

        byte slot;
        for (slot = 0; slot < playerState.bagCount; ++slot) {
            if (isIngredient(playerState.bagItems[slot])) {
                ++this.ingredientCount;
            }
        }

        this.ingredients = new EquipmentItem[this.ingredientCount];
        this.ingredientSlots = new byte[this.ingredientCount];
        this.ingredientCount = 0;

        EquipmentItem item;
        for (slot = 0; slot < playerState.bagCount; ++slot) {
            if (isIngredient(item = playerState.bagItems[slot])) {
                this.ingredients[this.ingredientCount] = item.copy();
                this.ingredientSlots[this.ingredientCount] = slot;
                ++this.ingredientCount;
            }
        }

        UiRenderer.setBagSelected((byte) 0);
        UiRenderer.setBagScroll(0);
        state = 17;
    }
}
