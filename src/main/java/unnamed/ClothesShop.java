/*
 * Runs the equipment screen as a state machine held in state: 0 loading, 1 slot view, 2 slot
 * description, 3 message over the slot view, 4 list of bag items that fit the slot, 5 detail of
 * one bag item, 6 waiting for the pet list, 7 pet grid, 8 message over the pet grid. update()
 * moves the loading steps and polls for the pet-list reply, onKey() routes each key by state, and
 * paint() draws the view for that same state. The static clothes and selected are shared with the
 * static painter paintCharacter. Wearing or removing an item changes PlayerState locally and sends
 * the slot and bag position through PacketSender.sendGuildCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Equipment screen; shows the worn items and lets the player wear, remove and inspect them.
 */
public final class ClothesShop {
    /**
     * Used to dispose this screen and switch screens; its loadingScreen is painted as the backdrop
     * of every view.
     */
    private ScreenManager host;

    private int state;

    /**
     * Counts update() calls in state 0; the background loads on the second call and the slot view
     * opens on the third.
     */
    private byte tick;

    /**
     * Assigned the PlayerState equipSlots array itself, so it sees changes made by swapWithEquip
     * and unequipSlot; indexed by slot, and paintCharacter reads entries 0 to 10.
     */
    public static EquipmentItem[] clothes;

    public static int clothesCount;

    private static int cursorCol;

    private static int cursorRow;

    /**
     * Highlighted slot, 0 to 10, with 8 as the pet slot that takes its own paths; -1 after
     * resetCursor until loadClothes(true) sets 1, and it is the slot sent in sendGuildCommand.
     */
    public static byte selected;

    /**
     * Copies of the bag items that fit the selected slot, rebuilt by buildMatches each time the
     * list opens.
     */
    private EquipmentItem[] matches;

    /**
     * Bag position of each entry in matches, so wearing acts on and sends the real bagItems index
     * and not the list index.
     */
    private byte[] matchIndices;

    /**
     * Set by confirmSelection when the selected slot holds an item with a nonzero id; picks the
     * hint drawn by paintPrompt.
     */
    private boolean hasTrait;

    private byte matchCount;

    /**
     * Four neighbour tables, one per key code 0 to 3, each indexed by the current slot and giving
     * the slot to move to; getBonus picks the table, e.g. key 1 from slot 1 gives bonusMap1[1] =
     * 2.
     */
    private static final byte[] bonusMap3 = {
        0, 1, 1, 9, 0, 7, 5, 7, 4, 2, 6
    };

    private static final byte[] bonusMap1 = {
        4, 2, 9, 3, 8, 6, 10, 5, 8, 3, 10
    };

    private static final byte[] bonusMap0 = {
        0, 1, 0, 8, 4, 2, 4, 1, 8, 8, 9
    };

    private static final byte[] bonusMap2 = {
        2, 7, 5, 3, 6, 5, 6, 7, 9, 10, 10
    };

    /**
     * Default caption per slot, indexed like clothes, shown when the selected slot is empty or
     * holds no ready pet.
     */
    private static final String[] itemNames = {
        "\u0412\u043e\u043e\u0440\u0443\u0436\u0435\u043d\u0438\u0435", "\u0428\u043b\u0435\u043c",
        "\u0411\u0440\u043e\u043d\u044f", "\u0411\u043e\u0442\u0438\u043d\u043a\u0438",
        "\u041f\u0435\u0440\u0447\u0430\u0442\u043a\u0438", "\u041a\u043e\u043b\u044c\u0446\u043e",
        "\u041a\u043e\u043b\u044c\u0446\u043e", "\u041e\u0436\u0435\u0440\u0435\u043b\u044c\u0435",
        "\u041f\u0438\u0442\u043e\u043c\u0446\u044b", "\u0421\u043e\u043a\u0440\u043e\u0432\u0438\u0449\u0435",
        "\u0421\u043e\u043a\u0440\u043e\u0432\u0438\u0449\u0435"
    };

    /**
     * Pixel offset of each slot's icon from the drawX and drawY passed to paintCharacter; the
     * caption of the selected slot is also placed from its entry.
     */
    private static final int[][] slotOffsets = {
        {20, 42}, {57, 17}, {57, 49},
        {67, 115}, {20, 65}, {93, 42},
        {93, 65}, {82, 17}, {20, 102},
        {67, 88}, {93, 88}
    };

    /**
     * Build the equipment screen bound to the given {@link ScreenManager}.
     */
    public ClothesShop(ScreenManager screenManager) {
        host = screenManager;
        state = 1;
        // Leaves selected at -1 although the state is 1; reset() followed by update() is what
        // brings the screen to a usable slot view.
        resetCursor();
    }

    /**
     * Reset the equipment screen to its loading state.
     */
    public final void reset() {
        // Dropping back to state 0 makes update() reload the background and clothes over the next
        // calls; tick restarts at 0 so the steps run again.
        GameState2.reset();
        tick = 0;
        state = 0;
        ScreenUtil.frameCounter = 0;
    }

    /**
     * Rebinds clothes to the current equipSlots; with reset true it also selects slot 1 and moves
     * the bag list to its top, while callers after wear or removal pass false so the cursor stays
     * on the slot just changed.
     */
    private static void loadClothes(boolean reset) {
        clothes = PlayerState.getInstance().equipSlots;
        clothesCount = clothes.length;

        if (reset) {
            selected = 1;
            UiRenderer.setBagScroll(0);
            UiRenderer.setBagSelected((byte) 0);
        }
    }

    private static void refreshScreen() {
        // Frees the background loaded at tick 2; run before this screen is disposed.
        GameImages.releaseEquipBack();
    }

    /**
     * Advance the loading steps and poll pending replies.
     */
    public final void update() {
        // Load the equipment background over the first frames.
        if (state == 0) {
            // The first call only counts, so the waiting view is drawn for at least one frame
            // before the image load starts.
            tick++;

            if (tick == 2) {
                GameImages.loadEquipBack();
            } else if (tick == 3) {
                UiRenderer.initBag();
                state = 1;
                // Run after state becomes 1 and sets selected to 1, so the first slot-view paint
                // has a valid slot.
                loadClothes(true);
            }
        } else if (state == 6 && GameState2.isLoaded()) {
            // Pet list reply: open the pet grid.
            GameState2.setLoaded(false);
            // The loaded flag is cleared before opening the grid, so a later request from
            // startPurchase waits for a fresh reply.
            ItemGrid.init();
            state = 7;
        }
    }

    /**
     * Handle a raw key code.
     */
    public final void onKey(int keyCode) {
        // Route the key to the active sub-state.
        if (state == 1) {
            // States 0 and 6 have no branch, so keys are dropped while loading or while the pet
            // list is awaited.
            handleMainMenu(keyCode);
        } else if (state == 2) {
            handleSelectItem(keyCode);
        } else if (state == 3) {
            handleDone(keyCode);
        } else if (state == 4) {
            handleListKey(keyCode);
        } else if (state == 5) {
            handleDressing(keyCode);
        } else if (state == 7) {
            handleBuy(keyCode);
        } else if (state == 8) {
            handleConfirm(keyCode);
        }
    }

    private void handleConfirm(int keyCode) {
        // handleKey reports true once the message is dismissed, which returns to the pet grid.
        if (UiRenderer.handleKey(keyCode)) {
            state = 7;
        }
    }

    private void handleBuy(int keyCode) {
        // Drive the pet grid cursor.
        // OK / fire equips the highlighted pet.
        if (keyCode == 5 || keyCode == 21) {
            // An empty grid ignores OK. The grid is only reached from the pet slot, so selected is
            // 8 here and the grid index is sent as the target.
            if (GameState2.getCount() > 0) {
                int playerId = PlayerState.getInstance().dayIndex;
                byte slot = ItemGrid.getSelectedIndex();
                PacketSender.sendGuildCommand(playerId, selected, slot);
                byte type = GameState2.getKinds()[slot];
                GameState2.setReadyIndex(type);

                // Kinds 0 and 1 store the entry from the buffs array, other kinds from the items
                // array; paintStats and confirmSelection read them back with the same split.
                if (type != 0 && type != 1) {
                    GameState2.setReadyItem(GameState2.getItems()[slot]);
                } else {
                    GameState2.setReadyBuff(GameState2.getBuffs()[slot]);
                }

                // Marking the pet ready makes paintStats draw the pet marker in slot 8 and makes
                // confirmSelection show its description.
                GameState2.setReady(true);
                state = 1;
            }
        } else if (keyCode == 22) {
            // Back closes the grid without changing the ready pet.
            state = 1;
        } else {
            // Other keys move the grid cursor, bounded by the number of loaded pets.
            ItemGrid.moveCursor(keyCode,
                    GameState2.getCount());
        }
    }

    private void handleDressing(int keyCode) {
        // If a dialog is showing, OK or back closes it.
        if (UiRenderer.isDialogActive()) {
            // While a refusal message is open, only OK or back is acted on; every other key is
            // ignored.
            if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
                UiRenderer.setDialogActive(false);
            }
        } else if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
            state = 4;
        } else if (keyCode == 6) {
            PlayerState p = PlayerState.getInstance();
            int playerId = p.dayIndex;
            // The bag cursor indexes matches, since buildMatches reset it to 0 and handleListKey
            // bounds it by matchCount.
            EquipmentItem equipmentItem = matches[UiRenderer.getBagSelected()];
            MapInfo def = ObjectCache.getEntry(equipmentItem.itemId);

            // A requirement value of 3 passes any player value in the first two checks; e.g. flagC
            // 3 never refuses, while flagC 1 refuses a profile kind of 2.
            if (def.flagC != p.profile.kind
                    & def.flagC != 3) {
                // Cannot wear clothes of a different race.
                UiRenderer.showMessage("\u0420\u0430\u0437\u043b\u0438\u0447\u043d\u0430\u044f \u0440\u0430\u0441\u0430, \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0434\u0435\u0442\u044c!",
                        (byte) 1);
                UiRenderer.setDialogActive(true);
            } else if (def.flagB != p.profile.race
                    & def.flagB != 3) {
                // Insufficient level, cannot wear.
                UiRenderer.showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c, \u043e\u0434\u0435\u0442\u044c \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e!",
                        (byte) 1);
                UiRenderer.setDialogActive(true);
            } else if (p.profile.sex < def.flagA) {
                // Grade too low, cannot wear.
                UiRenderer.showMessage("\u0421\u043e\u0440\u0442\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043d\u0438\u0437\u043a\u0438, \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0434\u0435\u0442\u044c!",
                        (byte) 1);
                UiRenderer.setDialogActive(true);
            } else {
                // matches holds copies, so the bag position recorded by buildMatches is what the
                // swap and the packet use.
                byte idx = matchIndices[UiRenderer.getBagSelected()];

                try {
                    p.swapWithEquip(selected, idx);
                } catch (Exception e) {
                }

                PacketSender.sendGuildCommand(playerId, selected, idx);
                // matches is now stale, but the flow goes through states 3 and 1, and the list is
                // rebuilt by buildMatches before it is shown again.
                loadClothes(false);
                UiRenderer.showMessage("\u0412\u0435\u0449\u044c \u043e\u0434\u0435\u0442\u0430!",
                        (byte) 1);
                state = 3;
            }
        } else if (keyCode == 3) {
            // Key 3 and key 1 scroll the description text up and down.
            UiRenderer.scrollListUp();
        } else if (keyCode == 1) {
            UiRenderer.scrollListDown();
        }
    }

    private void handleDone(int keyCode) {
        // OK or back returns to the equipment view.
        if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
            state = 1;
        }
    }

    private void handleSelectItem(int keyCode) {
        // OK closes the item description.
        if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
            state = 1;
        } else if (keyCode == 6) {
            // Key 6 on the pet slot opens the pet list; on any other slot it opens the list of
            // fitting bag items and switches to state 4.
            if (selected == 8) {
                // Pet slot opens the pet list.
                startPurchase();
            } else {
                buildMatches();
            }
        } else if (keyCode == 8) {
            // Take off the item in the selected slot.
            PlayerState p = PlayerState.getInstance();
            int playerId = p.dayIndex;

            // Removing the pet only clears the local ready flag and sends the stored pet index
            // plus 1, the same offset ShopDialog uses when buying.
            if (selected == 8) {
                GameState2.setReady(false);
                PacketSender.sendGuildCommand(
                        playerId, selected,
                        (byte) (GameState2.getSelectedIndex() + 1));
                UiRenderer.showMessage("\u041f\u0438\u0442\u043e\u043c\u0435\u0446 \u0441\u043d\u044f\u0442",
                        (byte) 1);
                state = 3;
            } else {
                // bagCount is the next free bag position; the item goes there and that index is
                // sent, so a full bag leaves everything unchanged and only shows a message.
                byte slot = p.bagCount;

                if (slot < p.bagItems.length) {
                    try {
                        p.unequipSlot(selected);
                    } catch (Exception e) {
                    }

                    PacketSender.sendGuildCommand(playerId, selected, slot);
                    loadClothes(false);
                    UiRenderer.showMessage("\u0412\u0435\u0449\u044c \u0432 \u0440\u044e\u043a\u0437\u0430\u043a\u0435!",
                            (byte) 1);
                    state = 3;
                } else {
                    UiRenderer.showMessage("\u041f\u043e\u043b\u043d\u044b\u0439 \u0440\u044e\u043a\u0437\u0430\u043a!",
                            (byte) 1);
                    state = 3;
                }
            }
        } else if (keyCode == 3) {
            UiRenderer.scrollListUp();
        } else if (keyCode == 1) {
            UiRenderer.scrollListDown();
        }
    }

    private void handleMainMenu(int keyCode) {
        if (keyCode == 5 || keyCode == 21) {
            confirmSelection();
        } else if (keyCode == 22) {
            // Key 22 frees the background and returns to screen 0; key 6 opens screen 8 with
            // choice 2 and keeps the background loaded.
            refreshScreen();
            host.disposeScreen(2);
            host.changeScreen(0);
        } else if (keyCode == 6) {
            WashScreen.setChoice(2);
            host.changeScreen(8);
        } else if (keyCode == 10) {
            refreshScreen();
            host.loadingScreen.releaseIcons();
            host.disposeScreen(2);
            GameManager.changeScreen(1);
        } else {
            // Any other key goes through getBonus, which leaves selected unchanged for codes
            // outside 0 to 3.
            selected = getBonus(keyCode, selected);
        }
    }

    /**
     * Map a direction key to the neighbouring equipment slot.
     */
    public static byte getBonus(int bonusChoice, byte current) {
        // current must lie in 0 to 10, the length of each table. Example: current 5 with code 0
        // gives bonusMap0[5] = 2.
        byte result = current;

        if (bonusChoice == 3) {
            result = bonusMap3[current];
        } else if (bonusChoice == 1) {
            result = bonusMap1[current];
        } else if (bonusChoice == 0) {
            result = bonusMap0[current];
        } else if (bonusChoice == 2) {
            result = bonusMap2[current];
        }

        return result;
    }

    private void handleListKey(int keyCode) {
        // OK on a highlighted item opens its description.
        if (keyCode == 5 || keyCode == 21) {
            // OK on an empty list does nothing, and cursor keys are also ignored then, so the
            // detail view is never opened without an item.
            if (matchCount > 0) {
                showItemDetail();
            }
        } else if (keyCode == 22) {
            state = 1;
        } else if (matchCount > 0) {
            UiRenderer.moveBagCursor(keyCode,
                    matchCount);
        }
    }

    /**
     * Render the equipment screen to the given graphics context.
     */
    public final void paint(Graphics g) {
        // Pick the screen the state drives.
        if (state == 0) {
            UiRenderer.paintWaiting(g);
        } else if (state == 1 || state == 3 || state == 6) {
            // States 3 and 6 reuse the slot view and draw the message or the waiting indicator
            // over it.
            paintStats(g);

            if (state == 3) {
                UiRenderer.paintMessage(g);
            } else if (state == 6) {
                UiRenderer.paintWaiting(g);
            }
        } else if (state == 2) {
            paintPrompt(g);
        } else if (state == 4) {
            paintList(g);
        } else if (state == 5) {
            paintSelection(g);
        } else if (state == 7 || state == 8) {
            paintInventory(g);

            if (state == 8) {
                UiRenderer.paintMessage(g);
            }
        }
    }

    // Render the pet grid.
    private void paintInventory(Graphics g) {
        // Drawn in order, so the grid and the bottom frame lie over the panel and the backdrop.
        UiRenderer.paintLeftPanel(g);
        host.loadingScreen.paint(g, true);
        // Print the held item icons.
        ItemGrid.paintItems(g, GameState2.getCount(),
                GameState2.getKinds(),
                GameState2.getBuffs(),
                GameState2.getItems());
        UiRenderer.paintFrameBottom(g);
    }

    // Render the wearing dialog for the highlighted bag item.
    private void paintSelection(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        host.loadingScreen.paint(g, true);

        EquipmentItem item = matches[UiRenderer.getBagSelected()];
        // The text box takes the item's colour from EquipmentItem.getColor; the hint sits 15
        // pixels plus one line above the bottom of the 153-pixel text area.
        UiRenderer.paintListWithColor(g, 33, UiRenderer.panelTop, 132,
                EquipmentItem.getColor(item));

        UiRenderer.paintHighlightText(g, "1 \u043e\u0434\u0435\u0442\u044c ",
                99, UiRenderer.panelTop + 153 - 15
                - UiRenderer.getLineHeight());

        // The refusal message is drawn last so it covers the item text.
        if (UiRenderer.isDialogActive()) {
            UiRenderer.paintMessage(g);
        }
    }

    private void paintStats(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        host.loadingScreen.paint(g, true);

        RecordData pet = null;
        CharacterData settler = null;

        // The ready kind picks which marker slot 8 gets: kinds 0 and 1 pass the buff as settler,
        // other kinds pass the item as pet, and no ready pet passes both as null.
        if (GameState2.isReady()) {
            byte type = GameState2.getReadyIndex();

            if (type != 0 && type != 1) {
                pet = GameState2.getReadyItem();
            } else {
                settler = GameState2.getReadyBuff();
            }
        }

        // The same clip is set before and after paintCharacter, so the caption drawn next uses it
        // whatever paintCharacter leaves.
        g.setClip(0, 0, GameConstants.statusCode,
                GameConstants.roundTimer);
        paintCharacter(g, 33, UiRenderer.panelTop, settler, pet);
        g.setClip(0, 0, GameConstants.statusCode,
                GameConstants.roundTimer);
        g.setColor(9699257);
        g.drawString("1 \u0445\u0430\u0440\u043a\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043a\u0430", 47,
                UiRenderer.panelTop + 14, 20);
        UiRenderer.paintFrameBottom(g);
    }

    /**
     * Paint the character's equipment slots and the selected slot's label.
     */
    public static void paintCharacter(Graphics g, int drawX, int drawY,
            CharacterData settler, RecordData pet) {
        // Requires selected in 0 to 10 and clothes with at least 11 entries, since both index the
        // slot tables directly.
        int backY = UiRenderer.panelTop + 14;
        g.drawImage(GameImages.getEquipBack(), 53, backY, 20);

        for (int i = 0; i < 11; i++) {
            int cellX = drawX + slotOffsets[i][0];
            int cellY = drawY + slotOffsets[i][1];

            // Slot 8 draws the marker for the ready pet first and then any equipped item over it.
            if (i == 8) {
                if (settler != null) {
                    SpriteRenderer.drawDandanIcon(g,
                            cellX + 3, cellY);
                    paintItemIcon(g, cellX, cellY, clothes[i],
                            selected == i);
                } else if (pet != null) {
                    SpriteRenderer.drawChongwuIcon(g,
                            cellX, cellY);
                    paintItemIcon(g, cellX, cellY, clothes[i],
                            selected == i);
                } else {
                    paintItemIcon(g, cellX, cellY, clothes[i],
                            selected == i);
                }
            } else {
                // Clear the loading flag; stop once an icon is still loading.
                ItemImageCache.setLoading(false);

                paintItemIcon(g, cellX, cellY, clothes[i],
                        selected == i);

                if (ItemImageCache.isLoading()) {
                    // Stopping here leaves the remaining slots, including slot 8, undrawn for this
                    // frame; the next paint tries again from slot 0.
                    break;
                }
            }
        }

        String slotName = itemNames[selected];
        EquipmentItem item = clothes[selected];

        // For the pet slot the caption becomes the ready pet's name; for other slots it becomes
        // the item's string when an item is worn, otherwise the default from itemNames stays.
        if (selected == 8) {
            if (settler != null) {
                slotName = settler.name;
            } else if (pet != null) {
                slotName = pet.label;
            }
        } else if (item != null && item.itemId != 0) {
            slotName = ShortStringCache.getString(
                    item.itemId);
        }

        paintLabel(g, drawX + slotOffsets[selected][0],
                drawY + slotOffsets[selected][1], slotName,
                EquipmentItem.getColor(item));
    }

    // Render the list of bag items matching the selected slot.
    private void paintList(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        host.loadingScreen.paint(g, true);
        // Shows matchCount entries of matches; an empty list draws an empty grid.
        UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, matchCount, 40, matches, true, (byte) 0, true);
        UiRenderer.paintFrameBottom(g);
    }

    // Render the slot description before matching/pet actions.
    private void paintPrompt(Graphics g) {
        UiRenderer.paintLeftPanel(g);
        host.loadingScreen.paint(g, true);

        // Uses the slot's own item, unlike paintSelection, which uses the highlighted bag copy.
        EquipmentItem item = clothes[selected];
        UiRenderer.paintListWithColor(g, 33, UiRenderer.panelTop, 132,
                EquipmentItem.getColor(item));

        int y = UiRenderer.panelTop + 153 - 15
                - UiRenderer.getLineHeight();

        // The longer hint appears when the pet slot has a ready pet or another slot holds an item,
        // matching the keys handleSelectItem acts on.
        if (selected == 8) {
            if (GameState2.isReady()) {
                UiRenderer.paintHighlightText(g,
                        "1\u043e\u0434\u0435\u0442\u044c 3 \u0441\u043d\u044f\u0442\u044c",
                        99, y);
            } else {
                UiRenderer.paintHighlightText(g, "1 \u043e\u0434\u0435\u0442\u044c ",
                        99, y);
            }
        } else if (hasTrait) {
            UiRenderer.paintHighlightText(g,
                    "1-\u043e\u0434\u0435\u0442\u044c 3-\u0441\u043d\u044f\u0442\u044c",
                    99, y);
        } else {
            UiRenderer.paintHighlightText(g, "1 \u043e\u0434\u0435\u0442\u044c ",
                    99, y);
        }

    }

    private void confirmSelection() {
        if (selected == 8) {
            // Pet slot: a ready pet shows its description built by ItemGrid according to its kind;
            // with none ready, the pet list opens at once.
            if (GameState2.isReady()) {
                // Show the equipped pet.
                byte readyType = GameState2.getReadyIndex();
                StringBuffer desc = null;

                if (readyType != 0 && readyType != 1) {
                    desc = ItemGrid.buildMonsterInfo(GameState2.getReadyItem());
                } else {
                    desc = ItemGrid.buildPetInfo(GameState2.getReadyBuff(), readyType);
                }

                UiRenderer.setList(desc.toString(), 132, 153 - UiRenderer.getLineHeight());
                state = 2;
            } else {
                startPurchase();
            }
        } else {
            EquipmentItem item = ClothesShop.clothes[selected];
            // Recomputed on every OK, so paintPrompt always reflects the slot just confirmed.
            hasTrait = false;

            if (item != null && item.itemId != 0) {
                hasTrait = true;
            }

            if (hasTrait) {
                // Show the description of the equipped item.
                short itemId = item.itemId;
                StringBuffer desc = UiRenderer.buildItemDescriptionNoPrice(
                       ShortStringCache.getString(itemId),
                        UiRenderer.getItemName(itemId), item, false);
                UiRenderer.setList(desc.toString(), 132, 153 - UiRenderer.getLineHeight());
                state = 2;
            } else {
                // An empty slot skips the description and goes straight to the list of bag items
                // that fit it.
                buildMatches();
            }
        }
    }

    private void startPurchase() {
        // A count of zero or less means no pet list is held, so it is requested and state 6 waits
        // for update() to see the reply; otherwise the held list opens at once.
        if (GameState2.getCount() <= 0) {
            // No pets yet; request the list.
            ScreenUtil.frameCounter = 0;
            GameState2.setLoaded(false);
            PacketSender.sendRelayNine(PlayerState.getInstance().dayIndex);
            state = 6;
        } else {
            // Pets already loaded; open the grid directly.
            ItemGrid.init();
            state = 7;
        }
    }

    private void showItemDetail() {
        // Open the detail dialog for the highlighted item.
        EquipmentItem item = matches[UiRenderer.getBagSelected()];
        short itemId = item.itemId;
        StringBuffer desc = UiRenderer.buildItemDescriptionNoPrice(
                ShortStringCache.getString(itemId),
                UiRenderer.getItemName(itemId), item, false);

        // The subType value is added only for items whose hasFlag128 reports true.
        desc.append("/m");

        // Append the extra value when the item carries it.
        if (item.hasFlag128()) {
            desc.append(":");
            desc.append(item.subType);
        }

        UiRenderer.setList(desc.toString(), 132,
                153 - UiRenderer.getLineHeight());
        // Clearing the dialog flag lets handleDressing act on keys at once in state 5.
        UiRenderer.setDialogActive(false);
        state = 5;
    }

    // Collect bag items that fit the selected slot.
    private void buildMatches() {
        PlayerState p = PlayerState.getInstance();
        matchCount = 0;

        // First count the matching items.
        for (byte i = 0; i < p.bagCount; i++) {
            EquipmentItem item = p.bagItems[i];

            if (item.isIdInRange()
                    || item.isType19()) {
                MapInfo def = ObjectCache.getEntry(
                        item.itemId);

                if (def != null) {
                    byte[] attrs = def.attributes;
                    // Attribute values name slots counted from 1; e.g. attributes {6, 7} make the
                    // item fit slots 5 and 6. The first attribute must exist, the second is
                    // optional and -1 when absent.
                    int a0 = attrs[0] - 1;
                    int a1 = -1;

                    if (attrs.length > 1) {
                        a1 = attrs[1] - 1;
                    }

                    if (selected == a0 || selected == a1) {
                        matchCount++;
                    }
                }
            }
        }

        matches = new EquipmentItem[matchCount];
        matchIndices = new byte[matchCount];
        // Now collect them.
        matchCount = 0;

        for (byte i = 0; i < p.bagCount; i++) {
            EquipmentItem item = p.bagItems[i];

            if (item.isIdInRange()
                    || item.isType19()) {
                MapInfo def = ObjectCache.getEntry(
                        item.itemId);

                if (def != null) {
                    byte[] attrs = def.attributes;
                    int a0 = attrs[0] - 1;
                    int a1 = -1;

                    if (attrs.length > 1) {
                        a1 = attrs[1] - 1;
                    }

                    if (selected == a0 || selected == a1) {
                        matches[matchCount] = item.copy();
                        matchIndices[matchCount] = i;
                        matchCount++;
                    }
                }
            }
        }

        // The list always opens with its first entry highlighted.
        UiRenderer.setBagScroll(0);
        UiRenderer.setBagSelected((byte) 0);
        state = 4;
    }

    /**
     * Reset the slot cursor; no slot is selected afterwards.
     */
    public static void resetCursor() {
        cursorCol = 3;
        cursorRow = 4;
        // cursorCol and cursorRow are set here and not read elsewhere in this class.
        selected = -1;
    }

    // Paint one equip-slot icon (and the marker if highlighted).
    private static void paintItemIcon(Graphics g, int iconX, int iconY, EquipmentItem item,
            boolean isSelected) {
        int drawX = iconX;
        int drawY = iconY;

        // Nothing is drawn for a null item or an id of 0, but the selection marker is still drawn,
        // so an empty highlighted slot stays visible.
        if (item != null && item.itemId != 0) {
            MapInfo itemEntry = ObjectCache.getEntryFor(
                    item);
            ItemImageCache.drawItem(g, itemEntry, drawX,
                    drawY);
        }

        if (isSelected) {
            ScreenUtil.drawImageAt(g, GameImages.getMainPoint(),
                    drawX + 16, drawY + 16,
                    8192);
        }
    }

    // Paint a colored slot label next to a slot, kept inside the right edge.
    private static void paintLabel(Graphics g, int anchorX, int anchorY,
            String label, int color) {
        int y = anchorY + 4;
        int drawX = anchorX + 14;
        int textWidth = ScreenUtil.measureTextWidth(label,
                g.getFont());

        // Keeps the caption's right end at x 165 or less; e.g. anchorX 126 gives drawX 140, and a
        // 40-pixel text would end at 180, so it moves to 125.
        if (drawX + textWidth > 165) {
            drawX = 165 - textWidth;
        }

        g.setColor(0);
        // A black box one pixel larger on each side is filled first so the caption stays readable
        // over the icons; the text is drawn 27 pixels below y with the top-left anchor (TOP | LEFT
        // = 20).
        g.fillRect(drawX - 1, y + 27 - 1,
                textWidth + 2,
                g.getFont().getHeight() + 2);
        g.setColor(color);
        g.drawString(label, drawX, y + 27, 20);
    }
}
