/*
 * Runs a four-slot item combining screen. The player fills slots from the bag through a cursor
 * grid, the selection is sent to the server, and the server's reply is applied back to the bag.
 * The state byte selects both key handling and painting: 0 is the slot grid, 1 the list of bag
 * items the current slot accepts, 3 quantity entry, 4 an error shown over the list, and 2 waiting
 * for the reply. showResult must be called repeatedly by the owner; it acts only in state 2 once
 * GameData reports active, then returns to state 0. The static altMode, set through NpcMenu3,
 * changes which items each slot accepts, the slot hints and how materials are consumed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FusionScreen {
   private MainCanvas controller;
   private byte state;
   /**
    * Bag index held by each of the four slots, -1 when empty. Slots 0 to 3 are drawn top-left,
    * top-right, bottom-left and bottom-right, and are addressed as column + 2 * row.
    */
   private byte[] slotIds;
   /**
    * Quantity taken from the bag item in the matching slot; it is sent as the copied item's
    * subType and later subtracted from the bag.
    */
   private byte[] slotCounts;
   /**
    * Grid cursor: column is 0 or 1; row is 0 or 1 for the slots and 2 for the confirm and cancel
    * buttons.
    */
   private byte column;
   private byte row;
   private byte itemCount;
   private EquipmentItem[] items;
   /**
    * Bag index of each entry in items, because items holds copies and a slot must point back at
    * the real bag entry.
    */
   private byte[] itemIndices;
   private static final String[] resultMessages = new String[]{
      "Успешно",
      "Недостаточно материала ",
      "Нет рисунка",
      "К сожалению, Вы терпели неудачу в соединение",
      "Недостаток пакетов",
      "Qian Bugou, ",
      "Вещи и формула не соотвеетсвуют, вещи невозможно соеденить",
      "Неудача, вещи утрачаны",
      "Недостаточный уровень, соединение невозможно"
   };
   private static final String[] slotHints = new String[]{"Руда ", "Чармочки", "Вспомогательный", "Рисунки "};
   private static final String[] slotHintsAlt = new String[]{"Ню Wa Штанга ", "Pangea Штанга ", "Первоначальная каменная тренировка ", "Оборудование "};
   /**
    * Static, so the mode chosen in NpcMenu3 before switching screens is seen by this instance.
    */
   private static boolean altMode = false;

   public FusionScreen(MainCanvas controller) {
      this.controller = controller;
      this.slotIds = new byte[4];
      this.slotCounts = new byte[4];
   }

   /**
    * Prepares the bag view, empties every slot, puts the cursor on the first slot and dismisses
    * any message dialog.
    */
   public final void reset() {
      UiRenderer.initBag();
      this.slotIds[0] = (byte)-1;
      this.slotIds[1] = (byte)-1;
      this.slotIds[2] = (byte)-1;
      this.slotIds[3] = (byte)-1;
      this.slotCounts[0] = 0;
      this.slotCounts[1] = 0;
      this.slotCounts[2] = 0;
      this.slotCounts[3] = 0;
      this.column = 0;
      this.row = 0;
      UiRenderer.setDialogActive(false);
   }

   public final void showResult() {
      // The reply is read only once GameData is active again after confirmFusion cleared it.
      // GameData.getSlot carries the result code, and codes outside the table fall back to a
      // generic message.
      if (this.state == 2 && GameData.isActive()) {
         byte resultCode = GameData.getSlot();
         StringBuffer sb = new StringBuffer();
         if (resultCode < resultMessages.length && resultCode >= 0) {
            sb.append(resultMessages[resultCode]);
         } else {
            sb.append("Неожиданная ошибка");
         }

         if (resultCode == 0) {
            // On success the table text is discarded and replaced by a message naming the created
            // item.
            sb.delete(0, sb.length());
            // Material from slot 0 is rounded down to a multiple of three. The exceptions are alt
            // mode, and the case where slot 0 is the only filled slot and holds item 4620 or 4622;
            // then the full count is consumed.
            boolean materialNeedsSubtract = true;
            if (!altMode && slotIds[0] != -1 & slotIds[1] == -1 & slotIds[2] == -1 & slotIds[3] == -1) {
               byte slotIdx = slotIds[0];
               short itemId = PlayerState.getInstance().bagItems[slotIdx].itemId;
               if (itemId == 4620 || itemId == 4622) {
                  materialNeedsSubtract = false;
               }
            }

            for (int i = 0; i < slotIds.length; i++) {
               if (slotIds[i] != -1) {
                  byte slotIdx = slotIds[i];
                  byte countToConsume = slotCounts[i];
                  // the first slot only consumes whole multiples of three
                  if (!altMode && i == 0 & materialNeedsSubtract) {
                     // For example, 7 selected gives 7 % 3 = 1 and consumes 6, leaving one unit in
                     // the bag.
                     countToConsume -= (byte)(countToConsume % 3);
                  }

                  PlayerState.getInstance().reduceBagItem(slotIdx, countToConsume);
                  slotIds[i] = -1;
                  slotCounts[i] = 0;
               }
            }

            // Compaction runs once, after the loop, since each slot reaches its bag entry by
            // index.
            PlayerState.getInstance().compactBag();
            EquipmentItem currentQuest = GameData.getCurrentQuest();
            sb.append("Поздровляю, вещи соединились");
            sb.append(ShortStringCache.getString(currentQuest.itemId));
            // Items with flag 128 show their subType as a count; others show a fixed count of one.
            if (currentQuest.hasFlag128()) {
               sb.append("*");
               sb.append(currentQuest.subType);
            } else {
               sb.append("*1");
            }

            PlayerState.getInstance().addBagItem(currentQuest);
         } else if (resultCode == 3) {
            for (int i = 0; i < slotIds.length; i++) {
               if (slotIds[i] != -1) {
                  byte slotIdx = slotIds[i];
                  byte countToConsume = slotCounts[i];
                  if (!altMode || i != 3) {
                     PlayerState.getInstance().reduceBagItem(slotIdx, countToConsume);
                  }

                  slotIds[i] = -1;
                  slotCounts[i] = 0;
               }
            }

            PlayerState.getInstance().compactBag();
         } else if (resultCode == 5) {
            sb.append("Нужно ");
            sb.append(UiRenderer.formatMoney(GameData.getTargetId()));
         } else if (resultCode == 7) {
            for (int i = 0; i < slotIds.length; i++) {
               byte slotIdx;
               if ((slotIdx = slotIds[i]) != -1
                  && PlayerState.getInstance().bagItems[slotIdx].itemId == GameData.getCurrentQuest().itemId) {
                  PlayerState.getInstance().consumeBagItem(slotIdx, slotCounts[i]);
                  slotIds[i] = -1;
                  slotCounts[i] = 0;
                  break;
               }
            }
         }

         // Pet exp is overwritten with the value the reply carries, and the difference is
         // reported: 500 before and 300 after gives -200, so the second branch appends 200.
         int oldExp = PlayerState.getInstance().pet.exp;
         int newExp = GameData.getSelectedItem();
         PlayerState.getInstance().pet.exp = newExp;
         int expDiff = newExp - oldExp;
         if (expDiff > 0) {
            sb.append(" От ");
            sb.append(UiRenderer.formatMoney(expDiff));
         } else if (expDiff < 0) {
            sb.append("Потрчено ");
            sb.append(UiRenderer.formatMoney(-expDiff));
         }

         // Clears the result item, shows the message as a dialog and returns to the grid, so the
         // dialog then closes through handleMenuKey.
         GameData.clearCurrentQuest();
         UiRenderer.showMessage(sb.toString(), (byte)1);
         UiRenderer.setDialogActive(true);
         this.state = 0;
      }
   }

   public final void handleKey(int keyCode) {
      // While the message dialog is active it takes every key, whatever the state.
      if (UiRenderer.isDialogActive()) {
         handleMenuKey(keyCode);
      } else if (this.state == 0) {
         this.handleGridKey(keyCode);
      } else if (this.state == 1) {
         this.handleSlotKey(keyCode);
      } else if (this.state == 3) {
         this.handleSelectKey(keyCode);
      } else if (this.state == 4) {
         this.handleMessageKey(keyCode);
      }
   }

   /**
    * Keys 5, 21 and 22 all dismiss the error and go back to the item list.
    */
   private void handleMessageKey(int keyCode) {
      if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
         this.state = 1;
      }
   }

   private void handleSelectKey(int keyCode) {
      if (keyCode == 21 || keyCode == 5) {
         // The (byte) cast wraps entries above 127. For example, 200 becomes -56, which passes the
         // stock check and is then ignored by the positive test, leaving the screen in quantity
         // entry.
         byte quantity = (byte)UiRenderer.getNumberInput();
         // The subType of the listed copy serves as the stack count.
         if (quantity > this.items[UiRenderer.getBagSelected()].subType) {
            UiRenderer.showMessage("Недостаточное количество", (byte)1);
            this.state = 4;
            return;
         }

         if (quantity > 0) {
            int selectedSlot = this.column + 2 * this.row;
            this.slotIds[selectedSlot] = this.itemIndices[UiRenderer.getBagSelected()];
            this.slotCounts[selectedSlot] = quantity;
            this.state = 0;
         }
      } else if (keyCode == 22) {
         // Backspace goes back to the list only once there is nothing left to delete.
         if (!UiRenderer.backspaceNumber()) {
            this.state = 1;
         }
      } else if (keyCode != -1 && GameCanvas.lastKeyCode >= 48 & GameCanvas.lastKeyCode <= 57) {
         int digit = GameCanvas.lastKeyCode - 48;
         UiRenderer.appendDigit(digit);
      }
   }

   private static void handleMenuKey(int keyCode) {
      if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
         UiRenderer.setDialogActive(false);
      } else if (keyCode == 3) {
         UiRenderer.scrollMessageUp();
      } else if (keyCode == 1) {
         UiRenderer.scrollMessageDown();
      }
   }

   private void handleSlotKey(int keyCode) {
      // In the item list, keys other than confirm and back move the bag cursor, but only when the
      // list is non-empty.
      if (keyCode != 5 && keyCode != 21) {
         if (keyCode == 22) {
            this.state = 0;
         } else if (this.itemCount > 0) {
            UiRenderer.moveBagCursor(keyCode, this.itemCount);
         }
      } else if (this.itemCount > 0) {
         EquipmentItem currentItem = this.items[UiRenderer.getBagSelected()];
         // Stackable items of kind 13 or 14, or with id 4620 or 4622, ask for a quantity starting
         // at 1. Other items with flag 128 fill the slot with a count of one straight away.
         if (currentItem.hasFlag128()) {
            if (currentItem.getKind() == 13
               || currentItem.getKind() == 14
               || currentItem.itemId == 4620
               || currentItem.itemId == 4622) {
               UiRenderer.setNumberInput(1);
               this.state = 3;
               return;
            }

            int selectedSlot = this.column + 2 * this.row;
            this.slotIds[selectedSlot] = this.itemIndices[UiRenderer.getBagSelected()];
            this.slotCounts[selectedSlot] = 1;
            this.state = 0;
            return;
         }

         // For items without flag 128 the slot is the column on row 0 and slot 3 on row 1, so on
         // row 1 it does not follow the column.
         byte slot = 0;
         if (this.row == 0) {
            slot = this.column;
         } else if (this.row == 1) {
            slot = 3;
         }

         this.slotIds[slot] = this.itemIndices[UiRenderer.getBagSelected()];
         this.slotCounts[slot] = 1;
         this.state = 0;
      }
   }

   private void handleGridKey(int keyCode) {
      // Keys 3 and 1 move the row between 0 and 2, and keys 0 and 2 move the column between 0 and
      // 1. Entering row 2 resets the column to the confirm button.
      if (keyCode != 5 && keyCode != 21) {
         if (keyCode == 22) {
            this.controller.leaveScreen(1);
            this.controller.changeScreen(11);
         } else if (keyCode == 3) {
            if (this.row > 0) {
               this.row--;
            }
         } else if (keyCode == 1) {
            if (this.row < 2) {
               this.row++;
               if (this.row == 2) {
                  this.column = 0;
               }
            }
         } else if (keyCode == 0) {
            if (this.column > 0) {
               this.column--;
            }
         } else if (keyCode == 2 && this.column == 0) {
            this.column++;
         }
      } else if (this.row == 0 || this.row == 1) {
         this.prepareItems();
      } else if (this.row == 2) {
         if (this.column == 0) {
            this.confirmFusion();
         } else if (this.column == 1) {
            this.controller.leaveScreen(1);
            this.controller.setScreen(0);
         }
      }
   }

   private void confirmFusion() {
      // Nothing happens when every slot is empty.
      if (this.slotIds[0] != -1
         || this.slotIds[1] != -1
         || this.slotIds[2] != -1
         || this.slotIds[3] != -1) {
         // Clearing the active flag before sending means showResult waits until the reply sets it
         // again.
         GameData.setActive(false);
         // Each filled slot is sent as a copy of its bag item with subType replaced by the chosen
         // count, and each empty slot as a blank item. The bag itself is therefore not changed
         // until the reply arrives.
         EquipmentItem[] materials = new EquipmentItem[4];
         if (this.slotIds[0] != -1) {
            materials[0] = PlayerState.getInstance().bagItems[this.slotIds[0]].copy();
            materials[0].subType = this.slotCounts[0];
         } else {
            materials[0] = new EquipmentItem();
         }

         if (this.slotIds[1] != -1) {
            materials[1] = PlayerState.getInstance().bagItems[this.slotIds[1]].copy();
            materials[1].subType = this.slotCounts[1];
         } else {
            materials[1] = new EquipmentItem();
         }

         if (this.slotIds[2] != -1) {
            materials[2] = PlayerState.getInstance().bagItems[this.slotIds[2]].copy();
            materials[2].subType = this.slotCounts[2];
         } else {
            materials[2] = new EquipmentItem();
         }

         if (this.slotIds[3] != -1) {
            materials[3] = PlayerState.getInstance().bagItems[this.slotIds[3]].copy();
            materials[3].subType = this.slotCounts[3];
         } else {
            materials[3] = new EquipmentItem();
         }

         PacketSender.sendItemArray(
            PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), this.slotIds, materials
         );
         this.state = 2;
         UiRenderer.showMessage("Соединение...", (byte)1);
      }
   }

   /**
    * States 0 and 2 draw the slot grid, and states 1, 3 and 4 the item list. States 2 and 4 add
    * the current message, state 3 adds the number pad, and an active dialog is drawn last, on top.
    */
   public final void paint(Graphics g) {
      if (this.state == 0) {
         this.paintGrid(g);
      } else if (this.state == 2) {
         this.paintGrid(g);
         UiRenderer.paintMessage(g);
      } else if (this.state == 1) {
         this.paintPanel(g);
      } else if (this.state == 3) {
         this.paintPanel(g);
         UiRenderer.paintNumberPad(g, 33);
      } else if (this.state == 4) {
         this.paintPanel(g);
         UiRenderer.paintMessage(g);
      }

      if (UiRenderer.isDialogActive()) {
         UiRenderer.paintMessage(g);
      }
   }

   private void paintPanel(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.controller.npcMenu3.paint(g, true);
      UiRenderer.paintItemGridSimple(
         g, 33, UiRenderer.panelTop, this.itemCount, 40, this.items, true, (byte)0, true
      );
   }

   private void paintGrid(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.controller.npcMenu3.paint(g, true);

      for (int col = 0; col < 2; col++) {
         // Buttons sit at x 69 and 99 for columns 0 and 1; anchor 20 is TOP|LEFT in MIDP Graphics.
         int x = 99 + 30 * (col - 1);
         int y = UiRenderer.panelTop + 76 + 35;
         if (col == 0) {
            g.drawImage(GameImages.getComposeDo(), x + 2, y + 9, 20);
         } else if (col == 1) {
            g.drawImage(GameImages.getComposeCancel(), x + 2, y + 9, 20);
         }

         if (this.row == 2 & this.column == col) {
            ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), x + 14, y + 19, 8192);
         }
      }

      int baseX = 99;
      int baseY = UiRenderer.panelTop + 15 + 49;
      // Anchor 3 is HCENTER|VCENTER, so the box is centred at (99, panelTop + 64) and the four
      // arrows 26 pixels left, right, above and below it.
      g.drawImage(GameImages.getComposeBox(), baseX, baseY, 3);
      g.drawImage(GameImages.getComposeArrow(), baseX - 26, baseY, 3);
      g.drawImage(GameImages.getComposeArrow(), baseX + 26, baseY, 3);
      g.drawImage(GameImages.getComposeArrow(), baseX, baseY - 26, 3);
      g.drawImage(GameImages.getComposeArrow(), baseX, baseY + 26, 3);

      // first pass draws the slots, second pass the label of the selected slot
      for (int pass = 0; pass < 2; pass++) {
         for (int i = 0; i < 4; i++) {
            int x = baseX;
            int y = baseY;
            if (i == 0) {
               x = baseX - 26;
               y = baseY - 26;
            } else if (i == 1) {
               x = baseX + 26;
               y = baseY - 26;
            } else if (i == 2) {
               x = baseX - 26;
               y = baseY + 26;
            } else if (i == 3) {
               x = baseX + 26;
               y = baseY + 26;
            }

            // Slot centres lie 26 pixels diagonally from the box centre; subtracting 13 gives the
            // top-left corner of each slot frame.
            x -= 13;
            y -= 13;
            if (pass == 0) {
               g.drawImage(GameImages.getSmallIcon71(), x, y, 20);
               if (this.slotIds[i] != -1) {
                  EquipmentItem item;
                  ItemImageCache.drawItem(g, ObjectCache.getEntryFor(item = PlayerState.getInstance().bagItems[this.slotIds[i]]), x + 14 - 10, y + 14 - 10);
               }
            } else if (pass == 1 && i == this.column + 2 * this.row) {
               StringBuffer sb = new StringBuffer();
               if (this.slotIds[i] != -1) {
                  EquipmentItem currentItem = PlayerState.getInstance().bagItems[this.slotIds[i]];
                  sb.append(ShortStringCache.getString(currentItem.itemId));
                  if (currentItem.hasFlag128()) {
                     sb.append("*");
                     sb.append(this.slotCounts[i]);
                  }
               } else {
                  // An empty slot shows the hint for that slot in the current mode.
                  sb.append(altMode ? slotHintsAlt[i] : slotHints[i]);
               }

               int textWidth = ScreenUtil.measureTextWidth(sb.toString(), g.getFont());
               int textHeight = g.getFont().getHeight();
               // The label is centred on the slot at x + 14, over a black rectangle one pixel
               // larger on each side.
               int textX = x + 14 - textWidth / 2;
               g.setColor(0);
               g.fillRect(textX - 1, y + 32 - 1, textWidth + 2, textHeight + 2);
               g.setColor(9304319);
               g.drawString(sb.toString(), textX, y + 32, 20);
               ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), x + 14, y + 12, 8192);
            }
         }
      }

      UiRenderer.paintFrameBottom(g);
   }

   /**
    * Makes two passes over the bag. The first counts eligible items to size the arrays, and the
    * second fills them with copies and their bag indices. Eligibility depends on the slot under
    * the cursor, so each slot gets its own list.
    */
   private void prepareItems() {
      PlayerState player = PlayerState.getInstance();
      this.itemCount = 0;

      for (byte i = 0; i < player.bagCount; i++) {
         if (this.isEligible(player.bagItems[i])) {
            this.itemCount++;
         }
      }

      this.items = new EquipmentItem[this.itemCount];
      this.itemIndices = new byte[this.itemCount];
      this.itemCount = 0;

      for (byte i = 0; i < player.bagCount; i++) {
         EquipmentItem item = player.bagItems[i];
         if (this.isEligible(item)) {
            this.items[this.itemCount] = item.copy();
            this.itemIndices[this.itemCount] = i;
            this.itemCount++;
         }
      }

      // The list cursor starts at the top each time the list opens.
      UiRenderer.setBagSelected((byte)0);
      UiRenderer.setBagScroll(0);
      this.state = 1;
   }

   private boolean isEligible(EquipmentItem item) {
      // Normal mode accepts kind 13 or id 4620 or 4622 in slot 0, kind 14 in slot 1, kind 15 in
      // slot 2 and kind 17 in slot 3. Alt mode accepts one fixed id in each of slots 0 to 2, and
      // in slot 3 items whose id is in range and that are not type 19.
      byte kind = item.getKind();
      short itemId = item.itemId;
      // row is 0 or 1 whenever this runs, because handleGridKey only builds lists from those rows.
      int slot = this.row * 2 + this.column;
      if (!altMode) {
         if (slot == 0) {
            if (kind == 13 || itemId == 4620 || itemId == 4622) {
               return true;
            }
         } else if (slot == 1) {
            if (kind == 14) {
               return true;
            }
         } else if (slot == 2) {
            if (kind == 15) {
               return true;
            }
         } else if (slot == 3 && kind == 17) {
            return true;
         }
      } else if (slot == 0) {
         if (itemId == 4621) {
            return true;
         }
      } else if (slot == 1) {
         if (itemId == 4623) {
            return true;
         }
      } else if (slot == 2) {
         if (itemId == 3845) {
            return true;
         }
      } else if (slot == 3) {
         if (item.isIdInRange() & !item.isType19()) {
            return true;
         }
      }

      return false;
   }

   public static void setAltMode(boolean enabled) {
      altMode = enabled;
   }
}
