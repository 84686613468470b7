/*
 * Runs a pet evolution screen. Three bag items go into slots 0 to 2, and an entry from a list held
 * in GameState2 goes into a fourth slot; everything is then sent to the server and the reply
 * applied. The state field routes handleKey, update and paint: 0 is the slot grid, 5 the bag
 * candidate list, 3 the entry list, 2 the wait for that list, 8 the wait for the evolve reply, 1
 * the result message, and 4 and 7 message views. Slot bag positions use -1 for empty, and
 * chosenItem uses -1 for no entry. reset must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetEvolution {
   private MainCanvas canvas;
   private byte state;
   private byte[] slotIndices;
   /**
    * Per-slot value sent as subType and passed to reduceBagItem: 1 for items with flag 128, 0 for
    * others.
    */
   private byte[] slotLevels;
   /**
    * Index of the chosen GameState2 entry for slot 3, or -1 when none is chosen. paintGrid draws
    * slot 3 from it.
    */
   private byte chosenItem;
   /**
    * Cursor column, 0 or 1. The cursor row runs from 0 to 2: rows 0 and 1 hold the slots and row 2
    * the buttons.
    */
   private byte cursorX;
   private byte cursorY;
   private byte candidateCount;
   private EquipmentItem[] candidates;
   private byte[] candidateIndices;
   /**
    * Placeholder names for empty slots, indexed by slot 0 to 3.
    */
   private static final String[] slotLabels = new String[]{"Драгоценный камень", "Чармочки", "Вспомогательный", "Питомец"};
   /**
    * Used both for reply code 3 and by handleItemKey when an entry's kind is not 0 or 1.
    */
   private String invalidFormMessage = "Неправильная форма, невозможно развитие!";

   /**
    * The arrays start zeroed and only read -1 after reset calls clearSlots.
    */
   public PetEvolution(MainCanvas canvas) {
      this.canvas = canvas;
      this.slotIndices = new byte[3];
      this.slotLevels = new byte[3];
   }

   public final void reset() {
      GameState2.reset();
      this.clearSlots();
      this.cursorX = 0;
      this.cursorY = 0;
      this.state = 0;
   }

   /**
    * Opens the entry list for slot 3. With no entries held in GameState2 it sends sendRelayNine
    * and waits in state 2; otherwise it goes straight to the list in state 3.
    */
   private void startEvolution() {
      if (GameState2.getCount() <= 0) {
         ScreenUtil.frameCounter = 0;
         // Clears the loaded flag before sending, so update leaves state 2 only after a new list
         // arrives.
         GameState2.setLoaded(false);
         PacketSender.sendRelayNine(PlayerState.getInstance().dayIndex);
         this.state = 2;
      } else {
         ItemGrid.init();
         this.state = 3;
      }
   }

   /**
    * Empties the three bag slots and the slot 3 choice, and resets the shared bag cursor.
    */
   private void clearSlots() {
      UiRenderer.initBag();
      this.slotIndices[0] = -1;
      this.slotIndices[1] = -1;
      this.slotIndices[2] = -1;
      this.slotLevels[0] = 0;
      this.slotLevels[1] = 0;
      this.slotLevels[2] = 0;
      this.chosenItem = -1;
   }

   /**
    * Polled each frame. In state 2 it opens the list once it is loaded. In state 8 it waits for
    * the visible flag, reads the result code from getDepth, applies that code's bag changes, and
    * moves to state 1 to show the message.
    */
   public final void update() {
      if (this.state == 2) {
         if (GameState2.isLoaded()) {
            GameState2.setLoaded(false);
            ItemGrid.init();
            this.state = 3;
            return;
         }
      } else if (this.state == 8 && GameState2.isVisible()) {
         GameState2.setVisible(false);
         byte code = GameState2.getDepth();
         StringBuffer buffer = new StringBuffer();
         if (code == 0) {
            buffer.append("Питомец эволюционировал!");
            byte selected;
            // Code 0 applies the chosen entry through restoreSave, then uses up the slot items and
            // empties the slots.
            GameState2.restoreSave(selected = ItemGrid.getSelectedIndex());
            this.commitSlots();
            this.clearSlots();
         } else if (code == 1) {
            buffer.append("Питомец неправильно расположен!");
         } else if (code == 2) {
            buffer.append("Вещи неправильно размещены!");
         } else if (code == 3) {
            buffer.append(this.invalidFormMessage);
         } else if (code == 4) {
            buffer.append("Эволюционная формула не соответствует!");
         } else if (code == 5) {
            buffer.append("Недостаточно денег!");
         } else if (code == 6) {
            buffer.append("У вас нет многих изделий!");
         } else if (code == 7) {
            // Code 7 also uses up the slot items even though evolution was refused. The other
            // codes leave the slots filled for another try.
            buffer.append("Отказ в эволюции, будут вычтены деньги за услуги!");
            this.commitSlots();
            this.clearSlots();
         } else if (code == 8) {
            buffer.append("Недостаточный уровень");
         } else if (code == 9) {
            buffer.append("Вещь улучшить невозможно");
         } else {
            buffer.append("Неожиданная ошибка");
         }

         // After either outcome that used up items, both the pet and the profile take getScore's
         // value as exp.
         if (code == 0 || code == 7) {
            int score = GameState2.getScore();
            PlayerState.getInstance().pet.exp = score;
            PlayerState.getInstance().profile.exp = score;
         }

         UiRenderer.showMessage(buffer.toString(), (byte)1);
         this.state = 1;
      }

   }

   /**
    * Reduces each slot item by its slotLevels value using the stored positions, and compacts the
    * bag only after all three.
    */
   private void commitSlots() {
      for(int i = 0; i < 3; ++i) {
         PlayerState.getInstance().reduceBagItem((int)this.slotIndices[i], this.slotLevels[i]);
      }

      PlayerState.getInstance().compactBag();
   }

   /**
    * Sends the key to the handler for the current state. States 2 and 8 ignore keys while waiting;
    * in state 1, a key that closes the message returns to the grid.
    */
   public final void handleKey(int key) {
      if (this.state == 0) {
         this.handleGridKey(key);
      } else if (this.state == 5) {
         this.handleSlotKey(key);
      } else if (this.state == 7) {
         this.handleSelectKey(key);
      } else if (this.state == 3) {
         this.handleItemKey(key);
      } else if (this.state == 4) {
         this.handleConfirmKey(key);
      } else if (this.state == 1 && UiRenderer.handleKey(key)) {
         this.state = 0;
      }

   }

   private void handleConfirmKey(int key) {
      // Once UiRenderer reports that the message is closed, goes back to the entry list.
      if (UiRenderer.handleKey(key)) {
         this.state = 3;
      }

   }

   /**
    * Entry list keys: 22 returns to the grid, other keys move the ItemGrid cursor. Keys 5 or 21
    * take the highlighted entry only if its kind is 0 or 1; otherwise the error message shows in
    * state 4.
    */
   private void handleItemKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.state = 0;
         } else {
            ItemGrid.moveCursor(key, GameState2.getCount());
         }
      } else if (GameState2.getCount() > 0) {
         byte kind;
         if ((kind = GameState2.getKinds()[ItemGrid.getSelectedIndex()]) == 0 || kind == 1) {
            this.chosenItem = ItemGrid.getSelectedIndex();
            this.state = 0;
            return;
         }

         UiRenderer.showMessage(this.invalidFormMessage, (byte)1);
         this.state = 4;
      }

   }

   private void handleSelectKey(int key) {
      // Keys 5, 21 and 22 return to the bag candidate list.
      if (key == 5 || key == 21 || key == 22) {
         this.state = 5;
      }

   }

   /**
    * Bag list keys: 5 or 21 put the highlighted candidate into a slot, 22 goes back, and other
    * keys move the cursor. When the list is empty, only 22 has an effect.
    */
   private void handleSlotKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.state = 0;
         } else if (this.candidateCount > 0) {
            UiRenderer.moveBagCursor(key, this.candidateCount);
         }
      } else if (this.candidateCount > 0) {
         EquipmentItem item;
         // Items with flag 128 go to slot cursorX + 2*cursorY with level 1. For example, row 1,
         // column 0 gives 0 + 2*1 = 2. For each cursor cell that opens this list, this equals the
         // slot chosen below.
         if ((item = this.candidates[UiRenderer.getBagSelected()]).hasFlag128()) {
            int index = this.cursorX + 2 * this.cursorY;
            this.slotIndices[index] = this.candidateIndices[UiRenderer.getBagSelected()];
            this.slotLevels[index] = 1;
            this.state = 0;
            return;
         }

         // top row maps to slots 0 and 1, second row to slot 2
         byte slot = 0;
         if (this.cursorY == 0) {
            slot = this.cursorX;
         } else if (this.cursorY == 1) {
            slot = 2;
         }

         this.slotIndices[slot] = this.candidateIndices[UiRenderer.getBagSelected()];
         // All other items store level 0.
         this.slotLevels[slot] = 0;
         this.state = 0;
      }

   }

   /**
    * Grid keys: 3 and 1 move over rows 0 to 2, 0 and 2 change columns, and 22 leaves to screen 0.
    * On rows 0 and 1 a select key opens a list through tryEvolve; on row 2 it presses the evolve
    * or leave button.
    */
   private void handleGridKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.canvas.leaveScreen(42);
            this.canvas.changeScreen(0);
         } else if (key == 3) {
            if (this.cursorY > 0) {
               --this.cursorY;
            }
         } else if (key == 1) {
            if (this.cursorY < 2) {
               ++this.cursorY;
               // Entering the button row always lands on the evolve button.
               if (this.cursorY == 2) {
                  this.cursorX = 0;
               }
            }
         } else if (key == 0) {
            if (this.cursorX > 0) {
               --this.cursorX;
            }
         } else if (key == 2 && this.cursorX == 0) {
            ++this.cursorX;
         }
      } else if (this.cursorY != 0 && this.cursorY != 1) {
         if (this.cursorY == 2) {
            if (this.cursorX == 0) {
               this.confirmEvolution();
            } else if (this.cursorX == 1) {
               this.canvas.leaveScreen(42);
               this.canvas.changeScreen(0);
            }
         }
      } else {
         this.tryEvolve();
      }

   }

   private void tryEvolve() {
      // Row 1, column 1 is slot 3, which opens the entry list; every other slot cell opens the bag
      // candidate list.
      if ((this.cursorX == 1) & (this.cursorY == 1)) {
         this.startEvolution();
      } else {
         this.loadCandidates();
      }
   }

   public final void paint(Graphics graphics) {
      // States 2 and 8 draw the waiting overlay over the grid, and state 1 draws the result
      // message over it.
      if (this.state == 0 || this.state == 2 || this.state == 8 || this.state == 1) {
         this.paintGrid(graphics);
         if (this.state == 2 || this.state == 8) {
            UiRenderer.paintWaiting(graphics);
            return;
         }

         if (this.state == 1) {
            UiRenderer.paintMessage(graphics);
            return;
         }
      } else if (this.state == 5) {
         this.paintCandidates(graphics);
      } else if (this.state == 7) {
         this.paintCandidates(graphics);
         UiRenderer.paintMessage(graphics);
      } else if (this.state == 3 || this.state == 4) {
         this.paintItemList(graphics);
         if (this.state == 4) {
            UiRenderer.paintMessage(graphics);
         }
      }

   }

   private void paintItemList(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.canvas.npcMenu2.paint(graphics, true);
      ItemGrid.paintItems(graphics, GameState2.getCount(), GameState2.getKinds(), GameState2.getBuffs(), GameState2.getItems());
      UiRenderer.paintFrameBottom(graphics);
   }

   /**
    * Draws the box with four arrows, 26 pixels above and below baseY and 26 pixels to either side
    * at x 73 and 125. Slots 0 and 1 sit above the box, 2 and 3 below. A first pass draws frames
    * and icons, and a second pass labels the cell under the cursor.
    */
   private void paintGrid(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.canvas.npcMenu2.paint(graphics, true);
      for(int i = 0; i < 2; ++i) {
         int x = 99 + 30 * (i - 1);
         int y = UiRenderer.panelTop + 76 + 35;
         if (i == 0) {
            graphics.drawImage(GameImages.getComposeDo(), x + 2, y + 9, 20);
         } else if (i == 1) {
            graphics.drawImage(GameImages.getComposeCancel(), x + 2, y + 9, 20);
         }

         if ((this.cursorY == 2) & (this.cursorX == i)) {
            ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), x + 14, y + 19, 8192);
         }
      }

      int baseY = UiRenderer.panelTop + 15 + 49;
      graphics.drawImage(GameImages.getComposeBox(), 99, baseY, 3);
      graphics.drawImage(GameImages.getComposeArrow(), 73, baseY, 3);
      graphics.drawImage(GameImages.getComposeArrow(), 125, baseY, 3);
      graphics.drawImage(GameImages.getComposeArrow(), 99, baseY - 26, 3);
      graphics.drawImage(GameImages.getComposeArrow(), 99, baseY + 26, 3);

      for(int row = 0; row < 2; ++row) {
         for(int col = 0; col < 4; ++col) {
            int cellX = 99;
            int cellY = baseY;
            if (col == 0) {
               cellX = 73;
               cellY = baseY - 26;
            } else if (col == 1) {
               cellX = 125;
               cellY = baseY - 26;
            } else if (col == 2) {
               cellX = 73;
               cellY = baseY + 26;
            } else if (col == 3) {
               cellX = 125;
               cellY = baseY + 26;
            }

            cellX -= 13;
            cellY -= 13;
            if (row == 0) {
               graphics.drawImage(GameImages.getSmallIcon71(), cellX, cellY, 20);
               // Slot 3 holds no bag item; a fixed icon marks it once an entry is chosen.
               if (col == 3) {
                  if (this.chosenItem >= 0) {
                     SpriteRenderer.drawDandanIcon(graphics, cellX + 6, cellY + 3);
                  }
               } else if (this.slotIndices[col] != -1) {
                  EquipmentItem item;
                  ItemImageCache.drawItem(graphics, ObjectCache.getEntryFor(item = PlayerState.getInstance().bagItems[this.slotIndices[col]]), cellX + 14 - 10, cellY + 14 - 10);
               }
            } else if (row == 1 && col == this.cursorX + 2 * this.cursorY) {
               StringBuffer buffer = new StringBuffer();
               if (col == 3) {
                  if (this.chosenItem >= 0) {
                     buffer.append(GameState2.getEntryName(this.chosenItem));
                  } else {
                     buffer.append(slotLabels[col]);
                  }
               } else if (this.slotIndices[col] != -1) {
                  EquipmentItem item = PlayerState.getInstance().bagItems[this.slotIndices[col]];
                  buffer.append(ShortStringCache.getString(item.itemId));
                  if (item.hasFlag128()) {
                     buffer.append("*").append(this.slotLevels[col]);
                  }
               } else {
                  buffer.append(slotLabels[col]);
               }

               int textWidth = ScreenUtil.measureTextWidth(buffer.toString(), graphics.getFont());
               int height = graphics.getFont().getHeight();
               int textX = cellX + 14 - textWidth / 2;
               graphics.setColor(0);
               graphics.fillRect(textX - 1, cellY + 32 - 1, textWidth + 2, height + 2);
               graphics.setColor(9304319);
               graphics.drawString(buffer.toString(), textX, cellY + 32, 20);
               ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), cellX + 14, cellY + 12, 8192);
            }
         }
      }

      UiRenderer.paintFrameBottom(graphics);
   }

   private void paintCandidates(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.canvas.npcMenu2.paint(graphics, true);
      UiRenderer.paintItemGridSimple(graphics, 33, UiRenderer.panelTop, this.candidateCount, 40, this.candidates, true, (byte)0, true);
   }

   /**
    * Two passes over the bag: the first counts items that fit the slot under the cursor, the
    * second stores copies and bag positions. It then resets the list selection and enters state 5.
    */
   private void loadCandidates() {
      PlayerState playerState = PlayerState.getInstance();
      this.candidateCount = 0;

      byte i;
      for(i = 0; i < playerState.bagCount; ++i) {
         if (this.isCandidate(playerState.bagItems[i].getKind(), playerState.bagItems[i].itemId)) {
            ++this.candidateCount;
         }
      }

      this.candidates = new EquipmentItem[this.candidateCount];
      this.candidateIndices = new byte[this.candidateCount];
      this.candidateCount = 0;

      EquipmentItem item;
      for(i = 0; i < playerState.bagCount; ++i) {
         if (this.isCandidate((item = playerState.bagItems[i]).getKind(), playerState.bagItems[i].itemId)) {
            this.candidates[this.candidateCount] = item.copy();
            this.candidateIndices[this.candidateCount] = i;
            ++this.candidateCount;
         }
      }

      UiRenderer.setBagSelected((byte)0);
      UiRenderer.setBagScroll(0);
      this.state = 5;
   }

   // which bag items may go into the slot under the cursor
   private boolean isCandidate(short kind, short itemId) {
      // Slot 0 accepts only id 4630, and slot 1 any kind 14 item except ids 3768 to 3770. Slot 2
      // (row 1, column 0) accepts any kind 15 item.
      if (this.cursorY == 0) {
         if (this.cursorX == 0) {
            if (itemId == 4630) {
               return true;
            }
         } else if (this.cursorX == 1 && ((kind == 14) & (itemId != 3768) & (itemId != 3769) & (itemId != 3770))) {
            return true;
         }
      } else if (this.cursorY == 1 && this.cursorX == 0 && kind == 15) {
         return true;
      }

      return false;
   }

   private void confirmEvolution() {
      // Sends only when slot 3 is chosen and all three bag slots are filled. Each copy carries its
      // level as subType, and state 8 then waits for the reply.
      if (((this.chosenItem >= 0) & (this.slotIndices[0] >= 0) & (this.slotIndices[1] >= 0) & (this.slotIndices[2] >= 0))) {
         ScreenUtil.frameCounter = 0;
         EquipmentItem[] items = new EquipmentItem[3];

         for(int i = 0; i < 3; ++i) {
            items[i] = PlayerState.getInstance().bagItems[this.slotIndices[i]].copy();
            items[i].subType = this.slotLevels[i];
         }

         // Clears the visible flag before sending, so update reads only the new reply.
         GameState2.setVisible(false);
         PacketSender.sendByteArrayItems(PlayerState.getInstance().dayIndex, this.chosenItem, this.slotIndices, items);
         this.state = 8;
      }
   }
}
