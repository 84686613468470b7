/*
 * Drives the bag screen: a grid of the player's bag items, a detail view with actions for the
 * selected item, and the waits for server replies that those actions start. A single state byte
 * selects what onKey handles and what render paints. Key handlers send requests through
 * PacketSender, clear a GameState flag and move to a waiting state. update then polls that flag on
 * each call, reads the reply code, edits PlayerState's bag and shows a message. The bag array, its
 * count and the selection index are shared with UiRenderer and PlayerState, so most steps reload
 * the bag after changing it, and showItem must run before the detail states because it sets the
 * action flags they read.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen {
    private ScreenManager owner;
    /**
     * State values: 0 is the bag grid, 1 the item detail, 2 and 8 yes/no prompts, 3 quantity
     * entry, 5, 7, 9 and 11 waiting for a reply, 6 and 10 a message that returns to the grid or to
     * the detail, and 12 the player list.
     */
    private byte state;
    /**
     * Reference to PlayerState's bag array and its item count, refreshed by loadItems and at the
     * start of each update; they are null and 0 after clearItems.
     */
    private EquipmentItem[] items;
    private byte count;
    /**
     * Result texts indexed by the reply code in update's state 5, where codes outside the array
     * fall back to a generic error; index 0 is also shown after a type-11 item, and index 9 when
     * applyItemBonus refuses a weaker effect.
     */
    private static final String[] messages = new String[]{
        "Успешно",
        "Вы ещё не достигли определённого уровня, нельзя учить навык",
        "Расовые признаки не встречаются",
        "Профессиональные признаки не встречаются",
        "Признаки классов не встречаются",
        "Навык изучен",
        "Нельзя использовать",
        "Нельзя использовать",
        "Невозможно использовать",
        "Результат остался прежним"
    };
    /**
     * Action flags for the item in the detail view, all recomputed by showItem; handleDetailKey
     * checks canUse first, then canCraft, canOpen and hasReward, so only the first true one acts
     * on key 6.
     */
    private boolean canUse;
    private boolean hasReward;
    private boolean canCraft;
    private boolean canDiscard;
    private boolean canOpen;
    /**
     * Id of the gem that showItem found for crafting; handleTradeKey sends its slot, and update in
     * state 7 removes one of it.
     */
    private short lastItemId;
    /**
     * Bag slots of the item being opened and of its matching item, kept until the reply in state 9
     * so that both can be reduced.
     */
    private byte selectedSlot;
    private byte secondSlot;
    /**
     * Player-list layout in pixels and rows, set by layoutRows; scrollOffset is the index of the
     * first row on the page and cursor is the highlighted index, and both are -1 when the list is
     * empty.
     */
    private int rowHeight;
    private int rowsPerPage;
    private int topMargin;
    private int footerHeight;
    private int scrollOffset;
    private int cursor;
    /**
     * Copies of BuddyList's parallel arrays taken by loadList, all indexed together by cursor.
     */
    private int[] ids;
    private String[] names;
    private byte[] levels;
    private byte[] extras;
    private byte[] flags;
    /**
     * True when the item sent for use is type 20, so a successful reply in state 5 switches
     * screens instead of removing the item.
     */
    private boolean pendingUse = false;

    public InventoryScreen(ScreenManager owner) {
        this.owner = owner;
        this.state = 0;
        UiRenderer.initBag();
    }

    public final void reset() {
        // true resets UiRenderer's bag selection, so the grid opens on its default cell.
        this.loadItems(true);
        this.state = 0;
    }

    private void loadItems(boolean resetSelection) {
        // The array is taken by reference, but count is a copied value, so it must be reread after
        // any change to the bag.
        this.items = PlayerState.getInstance().bagItems;
        this.count = PlayerState.getInstance().bagCount;
        UiRenderer.resetBag(resetSelection, this.count);
    }

    private void layoutRows() {
        // With a 14-pixel font, rowHeight is 16 and footerHeight is 44, so rowsPerPage is (153 -
        // 15 - 44) / 16 = 5; the integer division drops the leftover 14 pixels.
        this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        this.topMargin = 15;
        this.footerHeight = this.rowHeight + 15 + 13;
        this.rowsPerPage = (153 - this.topMargin - this.footerHeight) / this.rowHeight;
        // loadList replaces these with real values once it knows whether the list is empty.
        this.scrollOffset = -1;
        this.cursor = -1;
    }

    private void loadList() {
        BuddyList buddies = BuddyList.getInstance();
        int length = buddies.buddyIds.length;
        this.ids = new int[length];
        this.names = new String[length];
        this.levels = new byte[length];
        this.extras = new byte[length];
        this.flags = new byte[length];
        // New arrays are filled, so later changes to BuddyList do not shift rows under the cursor;
        // each source array must be at least as long as buddyIds, or arraycopy throws.
        System.arraycopy(buddies.buddyIds, 0, this.ids, 0, length);
        System.arraycopy(buddies.names, 0, this.names, 0, length);
        System.arraycopy(buddies.sexes, 0, this.levels, 0, length);
        System.arraycopy(buddies.ages, 0, this.extras, 0, length);
        System.arraycopy(buddies.relations, 0, this.flags, 0, length);
        if (this.ids.length <= 0) {
            // render paints the text set here in state 12 when the list has no rows.
            UiRenderer.showDescriptionAt("", "Текущая локация без игроков!", 132, 153);
        }

        if (this.names.length == 0) {
            this.scrollOffset = -1;
            this.cursor = -1;
        } else {
            this.cursor = 0;
            this.scrollOffset = 0;
        }

        // Loads the icon that render draws beside entries whose flag is 1.
        GameImages.loadIsPKs();
    }

    private void clearItems() {
        // Drops the bag reference before leaving the screen; reset or update fill the fields
        // again.
        this.items = null;
        this.count = 0;
    }

    /**
     * Polls for the reply to the pending request and is called repeatedly, returning early until
     * the GameState flag cleared by the sending handler is set again. Each branch that handles a
     * reply ends in state 6, so its message stays until a key returns to the grid. States with no
     * pending request return right after the bag reload.
     */
    public final void update() {
        // The bag is reread on every call without resetting the selection, so the grid follows
        // changes made elsewhere.
        this.items = PlayerState.getInstance().bagItems;
        this.count = PlayerState.getInstance().bagCount;
        UiRenderer.resetBag(false, this.count);
        StringBuffer text;
        if (this.state == 5) {
            if (!GameState.isCanJoin()) {
                return;
            }

            byte code;
            // Code 0 means success, and every code still indexes messages below, so success shows
            // the first entry.
            if ((code = GameState.getPendingCode()) == 0) {
                // Ordinary use: the item was not removed when it was sent, so it is removed now,
                // passing 1 for stackable items and 0 otherwise.
                if (!this.pendingUse) {
                    EquipmentItem item = this.items[UiRenderer.getBagSelected()];

                    try {
                        PlayerState.getInstance().consumeBagItem((int) UiRenderer.getBagSelected(), (byte) (item.hasFlag128() ? 1 : 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A type-20 item hands control to another screen, and nothing is removed from
                    // the bag here.
                    GameLoop.setState(2);
                    GameManager.changeScreen(6);
                    GameManager.setBusy(false);
                    PlayerState.getInstance().isLocked = true;
                    this.pendingUse = false;
                }

                this.loadItems(false);
            }

            text = new StringBuffer();
            // A negative or too-large code, such as 12 with ten messages, falls back to the
            // generic text instead of throwing.
            if ((code >= messages.length) || (code < 0)) {
                text.append("Неожиданная ошибка");
            } else {
                text.append(messages[code]);
            }

            UiRenderer.showMessage(text.toString(), (byte) 1);
        } else if (this.state == 7) {
            if (!GameState.isVisible()) {
                return;
            }

            // Results 0 and 4 carry back a changed item, 1 to 3 are refusals, and any other value
            // is unexpected.
            byte result = GameState.getSideIndex();
            byte previousCount;
            if ((result == 0) || (result == 4)) {
                // The returned item replaces the selected one; showItem recomputes the detail text
                // and flags and sets state 1, which is overridden to 6 below.
                PlayerState.getInstance().bagItems[UiRenderer.getBagSelected()] = GameState.getSelectedItem();
                this.showItem();
                GameState.clearSelectedItem();
                if (result == 0) {
                    UiRenderer.showMessage("Атрибуты увеличины", (byte) 1);
                } else {
                    UiRenderer.showMessage("Уменьшите собвственность неразрешено", (byte) 1);
                }

                this.state = 6;
            } else if (result == 1) {
                UiRenderer.showMessage("Неразрешено", (byte) 1);
                this.state = 6;
            } else if (result == 2) {
                UiRenderer.showMessage("Число вещей и драгоценных камней не встречается", (byte) 1);
                this.state = 6;
            } else if (result == 3) {
                UiRenderer.showMessage("Полный атрибут", (byte) 1);
                this.state = 6;
            } else {
                UiRenderer.showMessage("Неожиданная ошибка", (byte) 1);
                this.state = 6;
            }

            // Only results 0, 1 and 4 spend the gem; the others return with state 6 already set.
            if ((result != 0) && (result != 1) && (result != 4)) {
                return;
            }

            // The old count shows whether consumeBagItem removed the gem's slot itself rather than
            // only lowering its stack.
            previousCount = PlayerState.getInstance().bagCount;
            byte gemSlot = PlayerState.getInstance().indexOfItem(this.lastItemId);
            PlayerState.getInstance().consumeBagItem(gemSlot, (byte) 1);
            // the used gem left the bag before the selection, so the selection moves back by one
            if ((gemSlot < UiRenderer.getBagSelected()) & (PlayerState.getInstance().bagCount < previousCount)) {
                UiRenderer.setBagSelected((byte) (UiRenderer.getBagSelected() - 1));
                this.count = PlayerState.getInstance().bagCount;
                // Example: the gem is in slot 2, the selection is 5 and the count drops from 10 to
                // 9, so the selection becomes 4; if that cell is now above the first visible one,
                // the view scrolls back one row of getBagCols cells.
                if (UiRenderer.getBagSelected() < UiRenderer.getBagScroll()) {
                    UiRenderer.setBagScroll(UiRenderer.getBagScroll() - UiRenderer.getBagCols());
                }
            }
        } else if (this.state == 9) {
            if (!GameState.isEnabled()) {
                return;
            }

            // Stage 0 is success, and 1 to 5 map to fixed refusal texts.
            byte result = GameState.getStage();
            StringBuffer message = new StringBuffer();
            PlayerState player = PlayerState.getInstance();
            if (result == 0) {
                // Each of the two items loses one, compactBag runs before the received item is
                // added, and the grid is reset without moving the selection.
                player.reduceBagItem(this.selectedSlot, (byte) 1);
                player.reduceBagItem(this.secondSlot, (byte) 1);
                player.compactBag();
                EquipmentItem received = GameState.getPendingItem();
                player.addBagItem(received);
                message.append("Открыт доступ к товарам");
                message.append(ShortStringCache.getString(received.itemId));
                message.append("*");
                // Stackable items report their quantity in subType, and other items count as one.
                if (received.hasFlag128()) {
                    message.append(received.subType);
                } else {
                    message.append(1);
                }

                this.count = player.bagCount;
                UiRenderer.resetBag(false, this.count);
                GameState.clearPendingItem();
            } else if (result == 1) {
                message.append("Неправельно расположен");
            } else if (result == 2) {
                message.append("Неправильно расположено");
            } else if (result == 3) {
                message.append("Ты не можешь использовать эту вещь");
            } else if (result == 4) {
                message.append("Рюкзак полн");
            } else if (result == 5) {
                message.append("Не соответствует с ключом Baoxiang ");
            } else {
                message.append("Неожиданная ошибка");
            }

            UiRenderer.showMessage(message.toString(), (byte) 1);
        } else {
            if (this.state != 11) {
                return;
            }

            // State 11 waits for the gift reply, and code 0 removes one of the selected item; a
            // code above 3 shows no new message but still reaches state 6.
            if (!GameState.isWantsRetry()) {
                return;
            }

            byte result;
            if ((result = GameState.getEnergy()) == 0) {
                PlayerState.getInstance().consumeBagItem(UiRenderer.getBagSelected(), (byte) 1);
                UiRenderer.showMessage("Успех", (byte) 1);
            } else if (result == 1) {
                UiRenderer.showMessage("Этот пользователь оффлайн", (byte) 1);
            } else if (result == 2) {
                UiRenderer.showMessage("Вещь неправильно расположена", (byte) 1);
            } else if (result == 3) {
                UiRenderer.showMessage("Невозоможно использовать вещь", (byte) 1);
            }
        }

        // Reached by states 5, 7, 9 and 11 once their reply has been handled.
        this.state = 6;
    }

    /**
     * Keys go only to the handler of the current state. State 5 is listed with no action, and 7, 9
     * and 11 are not listed, so keys are ignored while a reply is awaited.
     */
    public final void onKey(int key) {
        if (this.state == 0) {
            this.handleMenuKey(key);
        } else if (this.state == 1) {
            this.handleDetailKey(key);
        } else if (this.state == 2) {
            this.handleUseKey(key);
        } else if (this.state == 8) {
            this.handleTradeKey(key);
        } else if (this.state == 3) {
            this.handleCountKey(key);
        } else if (this.state == 5) {
            ;
        } else if (this.state == 6) {
            this.handleIdleKey(key);
        } else if (this.state == 10) {
            this.handleDialogKey(key);
        } else if (this.state == 12) {
            this.handleListKey(key);
        }
    }

    /**
     * Keys 5 and 21 confirm, 22 goes back to the detail, 3 and 1 move within the page, and 0 and 2
     * change page.
     */
    private void handleListKey(int key) {
        if ((key == 21) || (key == 5)) {
            // An empty list has cursor -1, so confirming only returns to the detail view instead
            // of indexing ids.
            if (this.ids.length <= 0) {
                this.state = 1;
                return;
            }

            byte slot;
            // A copy with quantity 1 is sent, so the bag item itself is unchanged until the reply
            // arrives in state 11.
            EquipmentItem gift = this.items[slot = UiRenderer.getBagSelected()].copy();
            gift.subType = 1;
            PacketSender.sendItemNumberAlt(PlayerState.getInstance().dayIndex, slot, gift, this.ids[this.cursor]);
            ScreenUtil.frameCounter = 0;
            // Clearing the flag makes update wait for a new reply rather than reading an old one.
            GameState.setWantsRetry(false);
            this.state = 11;
        } else if (key == 22) {
            this.state = 1;
        } else if (key == 3) {
            // Up stops at the first row of the current page; keys 0 and 2 do the paging.
            if ((this.cursor - this.scrollOffset) > 0) {
                --this.cursor;
            }
        } else if (key == 1) {
            // Down stops at the last row of the page or of the list, whichever comes first.
            if (((this.cursor - this.scrollOffset) < (this.rowsPerPage - 1)) & ((this.cursor + 1) < this.names.length)) {
                ++this.cursor;
            }
        } else if (key == 0) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= this.rowsPerPage;
                this.cursor = this.scrollOffset;
            } else if (this.rowsPerPage < this.names.length) {
                // wrap around to the last page
                this.scrollOffset = (this.names.length + this.rowsPerPage - 1) / this.rowsPerPage;
                // Example: 12 names and 5 rows give (12 + 4) / 5 = 3 pages, so scrollOffset
                // becomes (3 - 1) * 5 = 10, the first index of the last page.
                --this.scrollOffset;
                this.scrollOffset *= this.rowsPerPage;
                this.cursor = this.scrollOffset;
            }
        } else if (key == 2) {
            // Forward moves one page while another page exists and wraps from the last page to the
            // first; with a single page nothing changes.
            if ((this.scrollOffset + this.rowsPerPage) < this.names.length) {
                this.scrollOffset += this.rowsPerPage;
                this.cursor = this.scrollOffset;
            } else if (this.scrollOffset != 0) {
                this.scrollOffset = 0;
                this.cursor = this.scrollOffset;
            }
        }

    }

    /**
     * Quantity entry for a stack: 5 or 21 confirms, 22 deletes a digit, and a digit key appends
     * one.
     */
    private void handleCountKey(int key) {
        if ((key == 21) || (key == 5)) {
            byte amount;
            // The entered value is cast to byte. A value above the stack's count shows a message,
            // and state 10 returns to the detail. Zero sends nothing and leaves the entry open.
            if ((amount = (byte) UiRenderer.getNumberInput()) > this.items[UiRenderer.getBagSelected()].subType) {
                UiRenderer.showMessage("Неадекватное число", (byte) 1);
                this.state = 10;
            } else if (amount != 0) {
                this.useItem(amount);
            }
        } else if (key == 22) {
            // When backspaceNumber reports false, the entry closes and the detail reopens.
            if (!UiRenderer.backspaceNumber()) {
                this.state = 1;
            }

        } else if (key != -1) {
            int keyCode;
            // Digits come from GameCanvas.lastKeyCode: codes 48 to 57 are the characters 0 to 9,
            // so 55 appends 7, and other codes are ignored.
            if (((keyCode = GameCanvas.lastKeyCode) >= 48) & (keyCode <= 57)) {
                int digit = keyCode - 48;
                UiRenderer.appendDigit(digit);
            }
        }
    }

    /**
     * Both confirm and back close the message and return to the grid; any other key keeps it
     * shown.
     */
    private void handleIdleKey(int key) {
        if ((key == 5) || (key == 21)) {
            this.state = 0;
        } else if (key == 22) {
            this.state = 0;
        }

    }

    /**
     * Works like handleIdleKey but returns to the detail view instead of the grid.
     */
    private void handleDialogKey(int key) {
        if ((key == 5) || (key == 21)) {
            this.state = 1;
        } else if (key == 22) {
            this.state = 1;
        }

    }

    /**
     * Answers the yes/no prompt of state 2: confirming with a stack of more than one opens
     * quantity entry prefilled with 1, and otherwise one item is sent.
     */
    private void handleUseKey(int key) {
        if ((key == 5) || (key == 21)) {
            EquipmentItem item;
            if ((item = this.items[UiRenderer.getBagSelected()]).hasFlag128() & (item.subType > 1)) {
                UiRenderer.setNumberInput(1);
                this.state = 3;
            } else {
                this.useItem((byte) 1);
            }
        } else if (key == 22) {
            this.state = 1;
        }

    }

    /**
     * Answers the prompt of state 8: it sends the selected slot and the slot of the gem chosen in
     * showItem, then waits in state 7, with the visible flag cleared, until the reply arrives.
     */
    private void handleTradeKey(int key) {
        if ((key == 5) || (key == 21)) {
            GameState.setVisible(false);
            byte slot = UiRenderer.getBagSelected();
            byte gemSlot = PlayerState.getInstance().indexOfItem(this.lastItemId);
            PacketSender.sendFriendCommand(PlayerState.getInstance().dayIndex, slot, gemSlot);
            this.state = 7;
            ScreenUtil.frameCounter = 0;
        } else if (key == 22) {
            this.state = 1;
        }

    }

    /**
     * Sends the slot action with a copy carrying amount, then removes the items locally at once
     * instead of waiting for a reply, and shows the message in state 6. canJoin is cleared here,
     * but this path never enters state 5.
     */
    private void useItem(byte amount) {
        GameState.setCanJoin(false);
        EquipmentItem copy = this.items[UiRenderer.getBagSelected()].copy();
        copy.subType = amount;
        PacketSender.sendSlotAction(PlayerState.getInstance().dayIndex, UiRenderer.getBagSelected(), (byte) 1, copy);
        EquipmentItem item = this.items[UiRenderer.getBagSelected()];

        try {
            // Stackable items lose amount, and 0 is passed for other items.
            PlayerState.getInstance().consumeBagItem((int) UiRenderer.getBagSelected(), item.hasFlag128() ? amount : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // false keeps the grid selection on the same cell.
        this.loadItems(false);
        UiRenderer.showMessage("Отменено", (byte) 1);
        this.state = 6;
    }

    /**
     * Grid keys: 5 or 21 opens the selected item, 22 and 10 leave the screen, and any other key
     * moves the grid cursor within count.
     */
    private void handleMenuKey(int key) {
        if ((key == 5) || (key == 21)) {
            // -1 means no cell is selected, as in an empty bag, so there is nothing to show.
            if (UiRenderer.getBagSelected() != -1) {
                this.showItem();
            }
        } else if (key == 22) {
            // Both exits release the bag reference and dispose screen 2 before switching; key 10
            // also releases the loading screen's icons and switches through GameManager rather
            // than the owner.
            this.clearItems();
            this.owner.disposeScreen(2);
            this.owner.changeScreen(0);
        } else if (key == 10) {
            this.clearItems();
            this.owner.loadingScreen.releaseIcons();
            this.owner.disposeScreen(2);
            GameManager.changeScreen(1);
        } else {
            UiRenderer.moveBagCursor(key, this.count);
        }

    }

    /**
     * Detail keys: 5, 21 and 22 return to the grid, 6 runs the item's action, 8 asks to discard,
     * and 3 and 1 scroll the description.
     */
    private void handleDetailKey(int key) {
        if (((key == 5) || (key == 21)) || (key == 22)) {
            this.state = 0;
        } else {
            EquipmentItem item;
            EquipmentItem copy;
            if (key == 6) {
                // The request sends a copy with quantity 1, and canJoin is cleared so that update
                // in state 5 waits for the answer.
                if (this.canUse) {
                    this.pendingUse = false;
                    copy = (item = this.items[UiRenderer.getBagSelected()]).copy();
                    copy.subType = 1;
                    GameState.setCanJoin(false);
                    // Type 16 and 20 items are sent with action 0 after PlayerState's gold and
                    // gems are set from the width and height of entry slot 0; other items use
                    // action 1.
                    if (!item.isType16() && !item.isType20()) {
                        PacketSender.sendSlotAction(PlayerState.getInstance().dayIndex, UiRenderer.getBagSelected(), (byte) 1, copy);
                    } else {
                        this.pendingUse = item.isType20();
                        PlayerState.getInstance().gold = EntrySlots.getSlot(0).width;
                        PlayerState.getInstance().gems = EntrySlots.getSlot(0).height;
                        PacketSender.sendSlotAction(PlayerState.getInstance().dayIndex, UiRenderer.getBagSelected(), (byte) 0, copy);
                    }

                    // Type 11 items take effect locally without waiting: the first skill id among
                    // 1, 3, 20, 21 and 22 changes slot 0 and tells the map which stat and amount
                    // to show.
                    if (item.isType11()) {
                        PlayerState player = PlayerState.getInstance();
                        UiRenderer.showMessage(messages[0], (byte) 1);
                        PlayerState2 slot = EntrySlots.getSlot(0);
                        byte index = 0;

                        // only the first recognised effect is applied
                        for (byte total = (byte) player.bagItems[UiRenderer.getBagSelected()].skillIds.length; index < total; ++index) {
                            switch (player.bagItems[UiRenderer.getBagSelected()].skillIds[index]) {
                                case 1:
                                    slot.width += player.bagItems[UiRenderer.getBagSelected()].skillLevels[index];
                                    this.owner.panel.map.pendingStat = 1;
                                    this.owner.panel.map.pendingAmount = player.bagItems[UiRenderer.getBagSelected()].skillLevels[index];
                                    break;
                                case 3:
                                    slot.height += player.bagItems[UiRenderer.getBagSelected()].skillLevels[index];
                                    this.owner.panel.map.pendingStat = 2;
                                    this.owner.panel.map.pendingAmount = player.bagItems[UiRenderer.getBagSelected()].skillLevels[index];
                                    break;
                                case 20:
                                    // Percent cases use slot 0's offX or offY; offX 500 with level
                                    // 10 adds 500 * 10 / 100 = 50, truncated toward zero and cast
                                    // to short.
                                    slot.width += (short) (slot.offX * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    this.owner.panel.map.pendingStat = 1;
                                    this.owner.panel.map.pendingAmount = (short) (slot.offX * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    break;
                                case 21:
                                    slot.height += (short) (slot.offY * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    this.owner.panel.map.pendingStat = 2;
                                    this.owner.panel.map.pendingAmount = (short) (slot.offY * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    break;
                                case 22:
                                    slot.width += (short) (slot.offX * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    slot.height += (short) (slot.offY * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    this.owner.panel.map.pendingStat = 3;
                                    this.owner.panel.map.pendingAmount = (short) (slot.offY * player.bagItems[UiRenderer.getBagSelected()].skillLevels[index] / 100);
                                    break;
                                default:
                                    // Unknown ids continue the loop, and every known case breaks
                                    // out after the switch.
                                    continue;
                            }

                            break;
                        }

                        // applyItemBonus handles the timed effects, whose ids differ from those
                        // above, before the item is removed.
                        this.applyItemBonus(UiRenderer.getBagSelected());

                        try {
                            // The effect kind is read before consumeBagItem, while the selected
                            // slot still holds this item.
                            this.owner.panel.map.pendingEffects = MapScreen.loadItem(player.bagItems[UiRenderer.getBagSelected()].itemId).kind;
                            PlayerState.getInstance().consumeBagItem((int) UiRenderer.getBagSelected(), (byte) (item.hasFlag128() ? 1 : 0));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.loadItems(false);
                        // The map shows its pending stat change after this delay, and the screen
                        // shows the success message in state 6.
                        this.owner.panel.map.effectDelay = 10;
                        this.state = 6;
                        return;
                    }

                    // These two types wait for the reply in state 5; other usable items stay on
                    // the detail view.
                    if (item.isType16() || item.isType20()) {
                        this.state = 5;
                        ScreenUtil.frameCounter = 0;
                        return;
                    }
                } else {
                    // showItem sets canCraft only when it found the matching gem in the bag.
                    if (this.canCraft) {
                        UiRenderer.showChoice("Хотите использовать вещь?", "ОК", "Отмена ", (byte) 1);
                        this.state = 8;
                        return;
                    }

                    if (this.canOpen) {
                        PlayerState player = PlayerState.getInstance();
                        this.selectedSlot = UiRenderer.getBagSelected();
                        // each openable item needs its own matching item
                        short pairId = (short) -1;
                        short itemId;
                        // showItem sets canOpen only for these four ids, and each one needs the id
                        // one above it in the bag.
                        if ((itemId = player.bagItems[this.selectedSlot].itemId) == 4616) {
                            pairId = 4617;
                        } else if (itemId == 4643) {
                            pairId = 4644;
                        } else if (itemId == 4645) {
                            pairId = 4646;
                        } else if (itemId == 4647) {
                            pairId = 4648;
                        }

                        // When the bag holds none of the matching item, a message is shown in
                        // state 10 and nothing is sent.
                        if (player.countItem(pairId) > 0) {
                            this.secondSlot = player.indexOfItem(pairId);
                            EquipmentItem pairCopy = player.bagItems[this.secondSlot].copy();
                            pairCopy.subType = 1;
                            EquipmentItem selectedCopy = player.bagItems[this.selectedSlot].copy();
                            selectedCopy.subType = 1;
                            // Both items are sent as copies with quantity 1; the bag changes only
                            // when update sees result 0 in state 9.
                            PacketSender.sendTradeItems(player.dayIndex, this.selectedSlot, selectedCopy, this.secondSlot, pairCopy);
                            GameState.setEnabled(false);
                            this.state = 9;
                            ScreenUtil.frameCounter = 0;
                            return;
                        }

                        UiRenderer.showMessage("Вы отменили действие", (byte) 1);
                        this.state = 10;
                        return;
                    }

                    if (this.hasReward) {
                        // The list is laid out and loaded again each time it opens, with the
                        // cursor on the first player.
                        this.layoutRows();
                        this.loadList();
                        this.state = 12;
                        ScreenUtil.frameCounter = 0;
                        return;
                    }
                }
            } else if (key == 8) {
                // handleUseKey in state 2 handles the answer to this prompt.
                if (this.canDiscard) {
                    UiRenderer.showChoice("Вы хотите выбросить вещь?", "ОК", "Отмена ", (byte) 1);
                    this.state = 2;
                }
            } else if (key == 3) {
                UiRenderer.scrollListUp();
            } else if (key == 1) {
                UiRenderer.scrollListDown();
            }

        }
    }

    /**
     * Waiting states paint only the waiting indicator, except state 9, which keeps the detail
     * behind it; message, prompt and number-pad states paint the detail first and then their
     * overlay.
     */
    public final void render(Graphics graphics) {
        if ((this.state == 5) || (this.state == 7) || (this.state == 11)) {
            UiRenderer.paintWaiting(graphics);
        } else if ((this.state == 0) || (this.state == 6)) {
            UiRenderer.paintLeftPanel(graphics);
            this.owner.loadingScreen.paint(graphics, true);
            int top = UiRenderer.panelTop;
            UiRenderer.paintItemGridSimple(graphics, 33, top, this.count, 40, this.items, true, (byte) 0, true);
            UiRenderer.paintFrameBottom(graphics);
            if (this.state == 6) {
                UiRenderer.paintMessage(graphics);
            }
        } else if (this.state == 1) {
            this.paintDetail(graphics);
        } else if (this.state == 10) {
            this.paintDetail(graphics);
            UiRenderer.paintMessage(graphics);
        } else if ((this.state == 2) || (this.state == 8)) {
            this.paintDetail(graphics);
            UiRenderer.paintChoice(graphics);
        } else if (this.state == 3) {
            this.paintDetail(graphics);
            UiRenderer.paintNumberPad(graphics, 33);
        } else if (this.state == 9) {
            this.paintDetail(graphics);
            UiRenderer.paintWaiting(graphics);
        } else if (this.state == 12) {
            UiRenderer.paintLeftPanel(graphics);
            this.owner.loadingScreen.paint(graphics, true);
            if (this.names.length > 0) {
                // Rows stop at the page size or at the end of the list, so offset 10 with 12 names
                // draws two rows.
                int remaining = this.names.length - this.scrollOffset;

                for (int row = 0; ((row < this.rowsPerPage) & (row < remaining)); ++row) {
                    int index;
                    // The highlighted row gets its own colour, and the other rows use 16777215,
                    // which is white (0xFFFFFF).
                    if ((index = row + this.scrollOffset) == this.cursor) {
                        graphics.setColor(9699257);
                    } else {
                        graphics.setColor(16777215);
                    }

                    int y = UiRenderer.panelTop + this.topMargin + row * this.rowHeight;
                    // Anchor 24 is TOP | RIGHT and 20 is TOP | LEFT, so names end at x 102 and the
                    // second column starts at x 106.
                    graphics.drawString(this.names[index], 102, y, 24);
                    graphics.drawString(UiRenderer.getRaceName(this.levels[index], this.extras[index]), 106, y, 20);
                    if (this.flags[index] == 1) {
                        // The icon sits after the width of a fixed word in the default font.
                        graphics.drawImage(GameImages.getIsPKs(), 109 + ScreenUtil.defaultFont.stringWidth("Воины "), y + 2, 20);
                    }
                }
            } else {
                // Paints the description that loadList set for an empty list.
                UiRenderer.paintDescriptionAt(graphics, false, 33, UiRenderer.panelTop - UiRenderer.getLineHeight(), 132, 153);
            }

            // The footer arrows and page counter sit at the same height whether or not the list is
            // empty.
            int footerY = UiRenderer.panelTop + 153 - 15 - 13;
            GameImages.drawArrowUp(graphics, 70, footerY);
            GameImages.drawArrowDown(graphics, 121, footerY);
            // The page number is scrollOffset / rowsPerPage + 1 over the rounded-up page count, so
            // offset 10 with 5 rows and 12 players gives 3 of 3.
            GameImages.drawValuePairWide(graphics, this.scrollOffset / this.rowsPerPage + 1, (this.ids.length + this.rowsPerPage - 1) / this.rowsPerPage, 99, footerY);
        }
    }

    /**
     * Paints the panel with the description set by showItem, coloured for the item, and a hint
     * line one text line above the footer.
     */
    private void paintDetail(Graphics graphics) {
        UiRenderer.paintLeftPanel(graphics);
        this.owner.loadingScreen.paint(graphics, true);
        EquipmentItem item = this.items[UiRenderer.getBagSelected()];
        UiRenderer.paintListWithColor(graphics, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
        int hintY = UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight();
        // The first matching flag combination picks the hint, with combined hints checked first,
        // so the order of these checks matters.
        if ((this.canUse & this.canDiscard)) {
            UiRenderer.paintHighlightText(graphics, "1\u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C 3\u043E\u0442\u043C\u0435\u043D\u0430", 99, hintY);
        } else if ((this.canCraft & this.canDiscard)) {
            UiRenderer.paintHighlightText(graphics, "1\u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C 3\u043E\u0442\u043C\u0435\u043D\u0430", 99, hintY);
        } else if ((this.canOpen & this.canDiscard)) {
            UiRenderer.paintHighlightText(graphics, "1 \u043E\u0442\u043A\u0440\u044B\u0442\u044C 3 \u043E\u0442\u043C\u0435\u043D\u0430", 99, hintY);
        } else if ((this.hasReward & this.canDiscard)) {
            UiRenderer.paintHighlightText(graphics, "1 \u043D\u0430\u0433\u0440\u0430\u0434\u0430 3 \u043E\u0442\u043C\u0435\u043D\u0430", 99, hintY);
        } else if (this.canUse) {
            UiRenderer.paintHighlightText(graphics, "1 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C", 99, hintY);
        } else if (this.canCraft) {
            UiRenderer.paintHighlightText(graphics, "1 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C", 99, hintY);
        } else if (this.canDiscard) {
            UiRenderer.paintHighlightText(graphics, "3 \u0432\u044B\u0431\u0440\u043E\u0441\u0438\u0442\u044C", 99, hintY);
        } else if (this.hasReward) {
            UiRenderer.paintHighlightText(graphics, "1 \u043E\u0442\u043A\u0440\u044B\u0442\u044C", 99, hintY);
        }
    }

    private void showItem() {
        EquipmentItem item = this.items[UiRenderer.getBagSelected()];
        short itemId = item.itemId;
        StringBuffer text = UiRenderer.buildItemDescriptionNoPrice(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item, false);
        // Stackable items get a quantity suffix after the text built by
        // buildItemDescriptionNoPrice.
        text.append("/m");
        if (item.hasFlag128()) {
            text.append(":");
            text.append(item.subType);
        }

        if (item.isConsumable()) {
            this.canUse = true;
        } else {
            this.canUse = false;
        }

        if (item.isType22Or23()) {
            this.hasReward = true;
        } else {
            this.hasReward = false;
        }

        // Crafting needs an item in range that is not type 19 and, for kind 1, 2 or 3, at least
        // one of the gem id paired with that kind; the gem id is stored for the later request.
        if (item.isIdInRange() & !item.isType19()) {
            byte kind;
            if (((kind = item.kind) == 1) & (PlayerState.getInstance().countItem((short) 4612) > 0)) {
                this.canCraft = true;
                this.lastItemId = 4612;
            } else if ((kind == 2) & (PlayerState.getInstance().countItem((short) 4613) > 0)) {
                this.canCraft = true;
                this.lastItemId = 4613;
            } else if ((kind == 3) & (PlayerState.getInstance().countItem((short) 4614) > 0)) {
                this.canCraft = true;
                this.lastItemId = 4614;
            } else {
                this.canCraft = false;
            }
        } else {
            this.canCraft = false;
        }

        if ((itemId == 4616) || (itemId == 4643) || (itemId == 4645) || (itemId == 4647)) {
            this.canOpen = true;
        } else {
            this.canOpen = false;
        }

        // Every item is offered for discarding.
        this.canDiscard = true;
        // The description gets the panel height minus one line, leaving room for the hint line
        // that paintDetail draws.
        UiRenderer.setList(text.toString(), 132, 153 - UiRenderer.getLineHeight());
        this.state = 1;
    }

    /**
     * Applies the timed effect of the item in slot. The loop has no break, so when several listed
     * ids occur, the last one wins. player.level counts the active effects, which stay below 20,
     * and weights, extras and values are parallel arrays indexed by it.
     */
    private void applyItemBonus(byte slot) {
        PlayerState player = PlayerState.getInstance();
        EquipmentItem item = player.bagItems[slot];
        byte effect = 0;
        short value = 0;
        byte index = 0;

        for (byte total = (byte) item.skillIds.length; index < total; ++index) {
            switch (item.skillIds[index]) {
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 17:
                    effect = item.skillIds[index];
                    value = item.skillLevels[index];
            }
        }

        // The item has no timed effect, so nothing changes.
        if (effect == 0) {
            return;
        }

        // With 20 effects active, a new one is dropped without a message.
        if (player.level < 20) {
            if (player.level > 0) {
                for (byte active = 0; active < player.level; ++active) {
                    if (effect == player.weights[active]) {
                        // an active effect is only replaced by a stronger one
                        if (value <= player.extras[active]) {
                            UiRenderer.showMessage(messages[9], (byte) 1);
                            PlayerState.getInstance().setCursor(UiRenderer.getBagSelected(), (byte) -1);
                            return;
                        }

                        // A stronger effect adds only the difference, so an active 5 replaced by 8
                        // adds 3; the stored value is then updated and its values entry reset to
                        // 12000.
                        MapScreen.addStat(effect, (short) (value - player.extras[active]));
                        player.extras[active] = value;
                        player.values[active] = 12000;
                        return;
                    }
                }
            }

            // A new effect takes the next free index and adds its full value.
            player.weights[player.level] = effect;
            player.extras[player.level] = value;
            player.values[player.level] = 12000;
            MapScreen.addStat(effect, value);
            ++player.level;
        }
    }
}
