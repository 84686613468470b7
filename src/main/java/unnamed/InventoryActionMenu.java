/*
 * Runs the storage screen as a state machine. State 0 browses the store grid, 1 shows one item's
 * details, 2 takes a typed quantity, 3 waits for the server, 4 shows a message and then returns to
 * 0, and 5 shows a range error and then returns to 2. takeItems records which slot and amount was
 * asked for and sends the store request. showResult is polled, and once a reply is flagged it
 * applies a successful reply with commitAction. For stackable items (flag 128), subType holds the
 * stack count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryActionMenu {
   private MainCanvas owner;
   private int state;
   /**
    * Indexed by the result code from GameData.getRank. Index 1 is also shown directly when the bag
    * has no room.
    */
   private static final String[] messages = new String[]{"Взято", "Склад полон", "На складе неправельные вещи"};
   /**
    * slot, amount and confirmed are recorded by takeItems when the request is sent. commitAction
    * reads them when the reply arrives. confirmed is true for a drop.
    */
   private byte slot;
   private byte amount;
   private boolean confirmed;

   public InventoryActionMenu(MainCanvas owner) {
      this.owner = owner;
      this.state = 0;
      UiRenderer.initShop();
   }

   public final void reset() {
      UiRenderer.setConfirmFlag(false);
      UiRenderer.initBag();
      UiRenderer.initShop();
      if (PlayerState.getInstance().storeCount > 0) {
         UiRenderer.setShopSelected((byte)0);
      } else {
         UiRenderer.setShopSelected((byte)-1);
      }

      this.state = 0;
   }

   public final void showResult() {
      // Acts only while waiting in state 3 and after a reply has been flagged; takeItems clears
      // the flag before sending. Result 0 commits the move.
      if (this.state == 3 && GameData.hasReward()) {
         byte result;
         if ((result = GameData.getRank()) == 0) {
            this.commitAction();
         }

         // Codes outside the messages array fall back to a generic error text. For example, result
         // 2 shows the third message and result 7 shows the fallback.
         StringBuffer text;
         (text = new StringBuffer()).append(result < messages.length && result >= 0 ? messages[result] : "Неожиданная ошибка ");
         UiRenderer.showMessage(text.toString(), (byte)1);
         this.state = 4;
      }

   }

   private void commitAction() {
      // A dropped item is not added to the bag. For a stackable item, the copy carries the
      // requested amount instead of the whole stack.
      if (!this.confirmed) {
         EquipmentItem item;
         if ((item = PlayerState.getInstance().storeItems[this.slot].copy()).hasFlag128()) {
            item.subType = this.amount;
         }

         // A failed bag insert is only printed, and the store entry is removed below either way.
         try {
            PlayerState.getInstance().addBagItem(item);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      removeItems(this.slot, this.amount);
      // Keeps the cursor valid after removal: -1 when the store is empty, otherwise reset when it
      // now points past the last entry.
      if (PlayerState.getInstance().storeCount <= 0) {
         UiRenderer.setShopSelected((byte)-1);
      } else if (UiRenderer.getShopSelected() >= PlayerState.getInstance().storeCount) {
         UiRenderer.resetShop(false, PlayerState.getInstance().storeCount);
      }

   }

   /**
    * Stackable entries lose count units and are cleared only when exactly all were taken. For
    * example, holding 5 and taking 3 leaves 2. Other entries are cleared at the current shop
    * cursor, and then compactStore is called.
    */
   private static void removeItems(byte slot, byte count) {
      PlayerState player;
      if ((player = PlayerState.getInstance()).storeItems[slot].hasFlag128()) {
         byte held = player.storeItems[slot].subType;
         player.storeItems[slot].subType = (byte)(held - count);
         if (held == count) {
            player.storeItems[slot] = null;
         }
      } else {
         player.storeItems[UiRenderer.getShopSelected()] = null;
      }

      player.compactStore();
   }

   /**
    * The description ends with a count line, which is the stack size for stackable items and 1 for
    * others. It fills the scrollable list and switches to the detail state.
    */
   private void showItemInfo() {
      StringBuffer text;
      short itemId;
      EquipmentItem item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()];
      (text = UiRenderer.buildItemDescription(ShortStringCache.getString(itemId = item.itemId), UiRenderer.getItemName(itemId), item)).append("/m");
      byte count = 1;
      if (item.hasFlag128()) {
         count = item.subType;
      }

      text.append(":" + count);
      UiRenderer.setList(text.toString(), 132, 153 - UiRenderer.getLineHeight());
      this.state = 1;
   }

   /**
    * State 3 has no branch, so keys are ignored while waiting for the server.
    */
   public final void handleKey(int key) {
      if (this.state == 0) {
         this.handleIdleKey(key);
      } else {
         if (this.state == 1) {
            this.handleActionKey(key);
            return;
         }

         if (this.state == 2) {
            this.handleQuantityKey(key);
            return;
         }

         if (this.state == 4) {
            this.handleReturnKey(key);
            return;
         }

         if (this.state == 5) {
            this.handleQuantityReturnKey(key);
            return;
         }
      }

   }

   /**
    * While the drop confirmation is showing, keys act only if option 0 is highlighted. 5 or 21
    * drops the whole stack and 22 closes the dialog. Otherwise 5 or 21 opens details, 22 leaves
    * the screen, 6 switches to the trade screen, 8 starts taking, 7 asks to drop, and other keys
    * move the cursor. Item actions need a non-empty store.
    */
   private void handleIdleKey(int key) {
      if (UiRenderer.isConfirmFlag()) {
         if (UiRenderer.getSelectedIndex() == 0) {
            if (key == 5 || key == 21) {
               EquipmentItem item;
               UiRenderer.setConfirmFlag(false);
               if ((item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()]).hasFlag128()) {
                  this.takeItems(item.subType, true);
                  return;
               }

               this.takeItems((byte)1, true);
               return;
            }

            if (key == 22) {
               UiRenderer.setConfirmFlag(false);
               return;
            }
         }

      } else {
         if (key != 5 && key != 21) {
            if (key == 22) {
               this.owner.leaveScreen(10);
               this.owner.screen = 0;
               return;
            }

            if (key == 6) {
               this.owner.tradeMenu.reset();
               this.owner.screen = 9;
               return;
            }

            if (key == 8) {
               if (PlayerState.getInstance().storeCount > 0) {
                  this.showItemInfo();
                  // For a non-stackable item this sends the request at once, which replaces the
                  // detail state set just above.
                  this.enterQuantityMode();
                  return;
               }
            } else if (key == 7) {
               if (PlayerState.getInstance().storeCount > 0) {
                  UiRenderer.setConfirmFlag(true);
                  UiRenderer.setSelectedIndex(0);
                  UiRenderer.showChoice("Хотите выкинуть вещь?", "ОК", "Отмена ", (byte)1);
                  return;
               }
            } else if (PlayerState.getInstance().storeCount > 0) {
               UiRenderer.moveShopCursor(key, PlayerState.getInstance().storeCount);
            }
         } else if (PlayerState.getInstance().storeCount > 0) {
            this.showItemInfo();
            return;
         }

      }
   }

   /**
    * Uses the same confirmation handling as the grid. 5, 21 and 22 return to the grid, and 3 and 1
    * scroll the description.
    */
   private void handleActionKey(int key) {
      if (UiRenderer.isConfirmFlag()) {
         if (UiRenderer.getSelectedIndex() == 0) {
            if (key == 5 || key == 21) {
               EquipmentItem item;
               UiRenderer.setConfirmFlag(false);
               if ((item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()]).hasFlag128()) {
                  this.takeItems(item.subType, true);
                  return;
               }

               this.takeItems((byte)1, true);
               return;
            }

            if (key == 22) {
               UiRenderer.setConfirmFlag(false);
               return;
            }
         }

      } else {
         if (key != 5 && key != 21) {
            if (key == 22) {
               this.state = 0;
               return;
            }

            if (key == 8) {
               this.enterQuantityMode();
               return;
            }

            if (key == 7) {
               UiRenderer.setConfirmFlag(true);
               UiRenderer.setSelectedIndex(0);
               UiRenderer.showChoice("Хотите выкинуть вещь?", "ОК", "Отмена ", (byte)1);
               return;
            }

            if (key == 3) {
               UiRenderer.scrollListUp();
               return;
            }

            if (key == 1) {
               UiRenderer.scrollListDown();
            }
         } else {
            this.state = 0;
         }

      }
   }

   /**
    * Non-stackable items are taken one at a time with no number entry. Stackable items open number
    * input starting at 1.
    */
   private void enterQuantityMode() {
      EquipmentItem item;
      if (!(item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()]).hasFlag128()) {
         this.takeItems((byte)1, false);
      } else {
         this.state = 2;
         UiRenderer.setNumberInput(1);
      }
   }

   /**
    * drop=true sends mode 2 and skips the bag-space check. A take sends mode 1 and only if the bag
    * can hold the copy; otherwise it shows the bag-full message without sending.
    */
   private void takeItems(byte count, boolean drop) {
      GameData.setHasReward(false);
      int dayIndex = PlayerState.getInstance().dayIndex;
      this.slot = UiRenderer.getShopSelected();
      this.amount = count;
      // The copy sent to the server carries the chosen amount in subType.
      EquipmentItem item;
      (item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()].copy()).subType = this.amount;
      this.confirmed = drop;
      if (this.confirmed || !PlayerState.getInstance().isBagFull(item)) {
         PacketSender.sendStoreOpen(dayIndex, MainCanvas.getShortValue(), (byte)(drop ? 2 : 1), this.slot, item);
         this.state = 3;
      } else {
         UiRenderer.showMessage(messages[1], (byte)1);
         this.state = 4;
      }
   }

   /**
    * 22 erases one digit and returns to the detail view once there is nothing left to erase. On
    * confirm, an amount above the stack size shows a range error; for example, 7 against a stack
    * of 5. An amount of 0 is ignored.
    */
   private void handleQuantityKey(int key) {
      if (key != 21 && key != 5) {
         if (key == 22) {
            if (!UiRenderer.backspaceNumber()) {
               this.showItemInfo();
               return;
            }
         } else {
            int keyChar;
            // digit characters '0'..'9'
            if (key != -1 && (keyChar = GameCanvas.lastKeyCode) >= 48 && keyChar <= 57) {
               UiRenderer.appendDigit(keyChar - 48);
            }

         }
      } else {
         EquipmentItem item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()];
         byte count;
         if ((count = (byte)UiRenderer.getNumberInput()) > item.subType) {
            UiRenderer.showMessage("Число из диапозона", (byte)1);
            this.state = 5;
         } else if (count != 0) {
            this.takeItems(count, false);
         }
      }
   }

   /**
    * The message box reports when it has been dismissed, and the screen then goes back to the
    * grid.
    */
   private void handleReturnKey(int key) {
      if (UiRenderer.handleKey(key)) {
         this.state = 0;
      }
   }

   /**
    * After the range error is dismissed, the screen goes back to number input so the amount can be
    * retyped.
    */
   private void handleQuantityReturnKey(int key) {
      if (UiRenderer.handleKey(key)) {
         this.state = 2;
      }
   }

   /**
    * While waiting, only the progress indicator is painted. Message states paint their underlying
    * view first so the box sits on top.
    */
   public final void paint(Graphics graphics) {
      if (this.state == 3) {
         UiRenderer.paintWaiting(graphics);
      } else if (this.state == 0) {
         this.paintIdle(graphics);
      } else if (this.state == 1) {
         this.paintAction(graphics);
      } else if (this.state == 2) {
         this.paintAction(graphics);
         UiRenderer.paintNumberPad(graphics, 33);
      } else if (this.state == 4) {
         this.paintIdle(graphics);
         UiRenderer.paintMessage(graphics);
      } else {
         if (this.state == 5) {
            this.paintAction(graphics);
            UiRenderer.paintMessage(graphics);
         }

      }
   }

   /**
    * The confirmation dialog is painted last so it covers the grid and hint line.
    */
   private void paintIdle(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.owner.npcMenu2.paint(graphics, true);
      int top = UiRenderer.panelTop;
      UiRenderer.paintShopGrid(graphics, 33, top, PlayerState.getInstance().storeCount, PlayerState.getInstance().storeItems);
      UiRenderer.paintHighlightText(graphics, "1полож.7выброс.3взять", 99, top + 153 - 15 - UiRenderer.getLineHeight());
      UiRenderer.paintFrameBottom(graphics);
      if (UiRenderer.isConfirmFlag()) {
         UiRenderer.paintChoice(graphics);
      }

   }

   /**
    * The description is tinted with the colour EquipmentItem gives the selected item.
    */
   private void paintAction(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.owner.npcMenu2.paint(graphics, true);
      EquipmentItem item = PlayerState.getInstance().storeItems[UiRenderer.getShopSelected()];
      UiRenderer.paintListWithColor(graphics, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
      UiRenderer.paintHighlightText(graphics, "3 взять7 выкинуть", 99, UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight());
      if (UiRenderer.isConfirmFlag()) {
         UiRenderer.paintChoice(graphics);
      }

   }
}
