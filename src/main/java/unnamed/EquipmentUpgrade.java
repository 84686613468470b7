/*
 * Runs a two-slot upgrade screen. The player picks a piece of equipment for slot 0 and an upgrade
 * stone for slot 1 from the bag, sends both to the server, and applies the server's reply to the
 * bag. The state field routes handleKey, update and paint: 0 is the slot grid, 1 the candidate
 * list filled by loadCandidates, 2 the wait for a reply after tryUpgrade, and 4 a message shown
 * over the list. Chosen bag positions are kept in slotIndices, where -1 means an empty slot. reset
 * must run before use so that both slots start empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EquipmentUpgrade {
   private MainCanvas canvas;
   /**
    * Screen mode read by handleKey, update and paint. Only the values 0, 1, 2 and 4 have branches.
    */
   private byte state;
   /**
    * Bag positions chosen for slot 0 (equipment) and slot 1 (stone). tryUpgrade and paintGrid
    * treat -1 as an empty slot.
    */
   private byte[] slotIndices;
   /**
    * Per-slot value copied into each sent item's subType and passed to consumeBagItem and
    * reduceBagItem. handleSlotKey sets it to 1; reset and the bag-changing reply codes set it back
    * to 0.
    */
   private byte[] slotFlags;
   /**
    * Cursor column, 0 or 1. On the slot row it also decides which slot loadCandidates filters for
    * and which slot a pick fills.
    */
   private byte cursorX;
   /**
    * Cursor row: 0 is the slot row, 1 the button row (column 0 upgrades, column 1 leaves).
    */
   private byte cursorY;
   /**
    * Number of filled entries in candidates and candidateIndices. loadCandidates uses it first as
    * a counter and then as the fill position.
    */
   private byte candidateCount;
   private EquipmentItem[] candidates;
   /**
    * Bag position of each candidate, so a pick in the list maps back to bagItems.
    */
   private byte[] candidateIndices;
   /**
    * Placeholder names drawn under an empty slot, indexed by column.
    */
   private static final String[] slotLabels = new String[]{"Оборудование ", "Драгоценный камень "};

   /**
    * Both arrays start zeroed, so slot indices read 0 instead of -1 until reset runs.
    */
   public EquipmentUpgrade(MainCanvas canvas) {
      this.canvas = canvas;
      this.slotIndices = new byte[2];
      this.slotFlags = new byte[2];
   }

   /**
    * Empties both slots, puts the cursor on slot 0 and hides any dialog. The state field is not
    * changed here.
    */
   public final void reset() {
      UiRenderer.initBag();
      this.slotIndices[0] = -1;
      this.slotIndices[1] = -1;
      this.slotFlags[0] = 0;
      this.slotFlags[1] = 0;
      this.cursorX = 0;
      this.cursorY = 0;
      UiRenderer.setDialogActive(false);
   }

   /**
    * Called each frame. It acts only in state 2, and only once GameData reports a confirmed reply.
    * It turns the reply code into a message, applies that code's bag changes, and returns to the
    * grid with the message dialog showing.
    */
   public final void update() {
      if (this.state == 2 && GameData.isConfirmed()) {
         byte code = GameData.getSubState();
         StringBuffer buffer = new StringBuffer();
         // Code 0 is success: the returned item replaces the equipment at its bag position, the
         // stone is consumed, and both slots empty.
         if (code == 0) {
            buffer.append("Вещь улучшена успешно");
            buffer.append(ShortStringCache.getString(GameData.getNextQuest().itemId));
            // This write uses slotIndices[0], so it has to happen before the slots are reset
            // below.
            PlayerState.getInstance().bagItems[this.slotIndices[0]] = GameData.getNextQuest();
            PlayerState.getInstance().consumeBagItem((int)this.slotIndices[1], this.slotFlags[1]);
            this.slotIndices[0] = -1;
            this.slotIndices[1] = -1;
            this.slotFlags[0] = 0;
            this.slotFlags[1] = 0;
         } else if (code == 1) {
            // Code 1 is a failure that costs only the stone; the equipment stays in the bag.
            buffer.append("Улучшение неудачно ");
            PlayerState.getInstance().consumeBagItem((int)this.slotIndices[1], this.slotFlags[1]);
            this.slotIndices[0] = -1;
            this.slotIndices[1] = -1;
            this.slotFlags[0] = 0;
            this.slotFlags[1] = 0;
         } else if (code == 2) {
            // Codes 2, 3 and 4 report a rejected request without touching the bag. The slots stay
            // filled, so the player can try again.
            buffer.append("Вещь неправельно расположена");
         } else if (code == 3) {
            buffer.append("Камень неправельно расположен");
         } else if (code == 4) {
            buffer.append("Вещь невозможно улучшить ");
         } else if (code == 5) {
            // Code 5 reduces both items, then compacts the bag and clears both slots.
            buffer.append("Улучшение неудачно, вещь испорчена");
            PlayerState.getInstance().reduceBagItem((int)this.slotIndices[0], this.slotFlags[0]);
            PlayerState.getInstance().reduceBagItem((int)this.slotIndices[1], this.slotFlags[1]);
            PlayerState.getInstance().compactBag();
            this.slotIndices[0] = -1;
            this.slotIndices[1] = -1;
            this.slotFlags[0] = 0;
            this.slotFlags[1] = 0;
         } else {
            buffer.append("Неожиданная ошибка ");
         }

         // Clears the reply item held in GameData, whatever the code was.
         GameData.clearNextQuest();
         UiRenderer.showMessage(buffer.toString(), (byte)1);
         UiRenderer.setDialogActive(true);
         // Back to the grid. The active dialog makes handleKey send keys to handleAuxKey until the
         // dialog is closed.
         this.state = 0;
      }

   }

   /**
    * An active dialog takes every key first. Otherwise the key goes to the handler for the current
    * state; state 2 has no handler, so keys are ignored while waiting for the reply.
    */
   public final void handleKey(int key) {
      if (UiRenderer.isDialogActive()) {
         handleAuxKey(key);
      } else if (this.state == 0) {
         this.handleGridKey(key);
      } else if (this.state == 1) {
         this.handleSlotKey(key);
      } else if (this.state == 4) {
         this.handleConfirmKey(key);
      }

   }

   private void handleConfirmKey(int key) {
      // Keys 5, 21 and 22 return to the candidate list; every other key is ignored.
      if (key == 5 || key == 21 || key == 22) {
         this.state = 1;
      }

   }

   private static void handleAuxKey(int key) {
      // Keys 5, 21 and 22 close the dialog; keys 3 and 1 scroll the message up and down.
      if (key == 5 || key == 21 || key == 22) {
         UiRenderer.setDialogActive(false);
      } else if (key == 3) {
         UiRenderer.scrollMessageUp();
      } else if (key == 1) {
         UiRenderer.scrollMessageDown();
      }

   }

   /**
    * Candidate list keys: 5 or 21 put the highlighted candidate into a slot, 22 goes back without
    * choosing, and other keys move the bag cursor. When the list is empty, only 22 has an effect.
    */
   private void handleSlotKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.state = 0;
         } else if (this.candidateCount > 0) {
            UiRenderer.moveBagCursor(key, this.candidateCount);
         }
      } else if (this.candidateCount > 0) {
         // Only the slot row opens this list, so cursorX alone names the slot. For example,
         // cursorX 1 with candidate 2 highlighted stores candidateIndices[2] into slotIndices[1].
         byte slot = this.cursorX;
         this.slotIndices[slot] = this.candidateIndices[UiRenderer.getBagSelected()];
         this.slotFlags[slot] = 1;
         this.state = 0;
      }

   }

   /**
    * Grid keys: 3 and 1 change rows, 0 and 2 change columns, and 22 leaves to screen 0. Keys 5 or
    * 21 open the candidate list on the slot row, or press the button under the cursor on the
    * button row.
    */
   private void handleGridKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.canvas.leaveScreen(28);
            this.canvas.changeScreen(0);
         } else if (key == 3) {
            if (this.cursorY > 0) {
               --this.cursorY;
            }
         } else if (key == 1) {
            if (this.cursorY < 1) {
               ++this.cursorY;
               // Moving down to the button row always lands on the upgrade button.
               if (this.cursorY == 1) {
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
      } else if (this.cursorY == 0) {
         this.loadCandidates();
      } else if (this.cursorY == 1) {
         if (this.cursorX == 0) {
            this.tryUpgrade();
         } else if (this.cursorX == 1) {
            this.canvas.leaveScreen(28);
            this.canvas.changeScreen(0);
         }
      }

   }

   private void tryUpgrade() {
      // Acts only when both slots are filled, and sends copies so the bag entries stay unchanged
      // until update applies the reply.
      if ((this.slotIndices[0] != -1) & (this.slotIndices[1] != -1)) {
         EquipmentItem item1 = PlayerState.getInstance().bagItems[this.slotIndices[0]].copy();
         // Clears the confirm flag before sending, so update cannot act on an earlier reply.
         GameData.setConfirmed(false);
         item1.subType = this.slotFlags[0];
         EquipmentItem item2;
         (item2 = PlayerState.getInstance().bagItems[this.slotIndices[1]].copy()).subType = this.slotFlags[1];
         int dayIndex;
         PacketSender.sendPairedItems(dayIndex = PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), this.slotIndices[0], item1, this.slotIndices[1], item2);
         // State 2 stays until update sees the confirmed reply; paint shows the progress message
         // over the grid meanwhile.
         this.state = 2;
         UiRenderer.showMessage("Улучшение...", (byte)1);
      }
   }

   /**
    * Draws the view for the current state, then draws any active dialog on top.
    */
   public final void paint(Graphics graphics) {
      if (this.state == 0) {
         this.paintGrid(graphics);
      } else if (this.state == 2) {
         this.paintGrid(graphics);
         UiRenderer.paintMessage(graphics);
      } else if (this.state == 1) {
         this.paintCandidates(graphics);
      } else if (this.state == 4) {
         this.paintCandidates(graphics);
         UiRenderer.paintMessage(graphics);
      }

      if (UiRenderer.isDialogActive()) {
         UiRenderer.paintMessage(graphics);
      }

   }

   private void paintCandidates(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.canvas.npcMenu2.paint(graphics, true);
      UiRenderer.paintItemGridSimple(graphics, 33, UiRenderer.panelTop, this.candidateCount, 40, this.candidates, true, (byte)0, true);
   }

   /**
    * Draws the two buttons, then the box and arrow. A first pass draws the slot frames and item
    * icons, and a second pass labels only the slot under the cursor.
    */
   private void paintGrid(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      this.canvas.npcMenu2.paint(graphics, true);
      for(int i = 0; i < 2; ++i) {
         // Buttons sit 30 pixels apart left of the centre at x 99: i 0 at x 69, i 1 at x 99.
         int x = 99 + 30 * (i - 1);
         int y = UiRenderer.panelTop + 76 + 35;
         if (i == 0) {
            graphics.drawImage(GameImages.getComposeDo(), x + 2, y + 9, 20);
         } else if (i == 1) {
            graphics.drawImage(GameImages.getComposeCancel(), x + 2, y + 9, 20);
         }

         if ((this.cursorY == 1) & (this.cursorX == i)) {
            ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), x + 14, y + 19, 8192);
         }
      }

      int baseY = UiRenderer.panelTop + 15 + 49;
      graphics.drawImage(GameImages.getComposeBox(), 99, baseY, 3);
      graphics.drawImage(GameImages.getComposeArrow(), 99, baseY - 8, 3);

      for(int row = 0; row < 2; ++row) {
         for(int col = 0; col < 2; ++col) {
            int cellX = 99;
            int cellY = baseY;
            // Slot 0 is centred at x 73 and slot 1 at x 125, both 8 pixels above baseY.
            // Subtracting 13 below turns those centres into top-left corners for anchor 20.
            if (col == 0) {
               cellX = 73;
               cellY = baseY - 8;
            } else if (col == 1) {
               cellX = 125;
               cellY = baseY - 8;
            }

            cellX -= 13;
            cellY -= 13;
            if (row == 0) {
               graphics.drawImage(GameImages.getSmallIcon71(), cellX, cellY, 20);
               if (this.slotIndices[col] != -1) {
                  EquipmentItem item;
                  ItemImageCache.drawItem(graphics, ObjectCache.getEntryFor(item = PlayerState.getInstance().bagItems[this.slotIndices[col]]), cellX + 14 - 10, cellY + 14 - 10);
               }
            } else if (row == 1 && col == this.cursorX + 2 * this.cursorY) {
               StringBuffer buffer = new StringBuffer();
               if (this.slotIndices[col] != -1) {
                  EquipmentItem item = PlayerState.getInstance().bagItems[this.slotIndices[col]];
                  buffer.append(ShortStringCache.getString(item.itemId));
                  // Items with flag 128 also show their slot flag after a star, for example the
                  // name followed by *1.
                  if (item.hasFlag128()) {
                     buffer.append("*").append(this.slotFlags[col]);
                  }
               } else {
                  buffer.append(slotLabels[col]);
               }

               int textWidth = ScreenUtil.measureTextWidth(buffer.toString(), graphics.getFont());
               int height = graphics.getFont().getHeight();
               // Centres the label on cellX+14 and puts a black box behind it, one pixel larger on
               // each side.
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

   /**
    * Two passes over the bag: the first counts matches to size the arrays, the second fills them
    * with copies and bag positions. The list selection and scroll reset to the top. An empty
    * result still enters state 1, with an empty list.
    */
   private void loadCandidates() {
      PlayerState playerState = PlayerState.getInstance();
      this.candidateCount = 0;

      byte i;
      for(i = 0; i < playerState.bagCount; ++i) {
         if (this.isUpgradable(playerState.bagItems[i])) {
            ++this.candidateCount;
         }
      }

      this.candidates = new EquipmentItem[this.candidateCount];
      this.candidateIndices = new byte[this.candidateCount];
      this.candidateCount = 0;

      for(i = 0; i < playerState.bagCount; ++i) {
         EquipmentItem item = playerState.bagItems[i];
         if (this.isUpgradable(item)) {
            this.candidates[this.candidateCount] = item.copy();
            this.candidateIndices[this.candidateCount] = i;
            ++this.candidateCount;
         }
      }

      UiRenderer.setBagSelected((byte)0);
      UiRenderer.setBagScroll(0);
      this.state = 1;
   }

   // slot 0 takes equipment, slot 1 takes upgrade stones
   private boolean isUpgradable(EquipmentItem item) {
      // The test depends on cursorX at call time, so this must run while the cursor is on the slot
      // being filled.
      if (this.cursorX == 0) {
         if (item.isIdInRange() & !item.isType19()) {
            return true;
         }
      } else {
         short itemId;
         // Only item ids 4622 and 4623 are accepted as stones.
         if (this.cursorX == 1 && ((itemId = item.itemId) == 4622 || itemId == 4623)) {
            return true;
         }
      }

      return false;
   }
}
