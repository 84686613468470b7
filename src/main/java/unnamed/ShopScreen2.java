/*
 * Runs a shop screen that loads an item list from the server, lets the player inspect one item and
 * buy it, and applies a successful purchase locally. The int state drives everything: 6 sends the
 * list request, 5 waits for it, 0 browses, 1 shows details, 2 takes a quantity, 3 waits for the
 * purchase reply, 4 shows the result and 7 shows a server error. update performs the network steps
 * and handleKey sends each key to one handler per state. Leaving the shop or dismissing the error
 * hands control back by setting host.state to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen2 {
   private MainMenu host;
   private int state;
   /**
    * Indexed by the result byte of a purchase reply. Index 1 is also shown locally when the price
    * exceeds the player's money.
    */
   private static final String[] messages = new String[]{"Успешная покупка *", "Недостаточно денег [Qdayz]", "Полный рюкзак", "Такие вещи отсутствуют", "Отказ"};

   public ShopScreen2(MainMenu host) {
      this.host = host;
      // Starts in the waiting state without sending anything; only reset's state 6 makes update
      // send the list request.
      this.state = 5;
   }

   public final void reset() {
      this.state = 6;
      ScreenUtil.frameCounter = 0;
   }

   private static void resetInventory() {
      ServerDataStore.clearMembers();
   }

   public final void update() {
      // Clears the loaded flag before requesting, so state 5 waits for the new list rather than an
      // old one.
      if(this.state == 6) {
         InventoryGrid.init();
         this.state = 5;
         ScreenUtil.frameCounter = 0;
         ServerDataStore.setLoaded(false);
         PacketSender.sendByteValueRequest(PlayerState.getInstance().dayIndex, SysMenu.getLastChoice());
      } else if(this.state == 5 && ServerDataStore.isLoaded()) {
         // Mode 0 means the list is usable, so the cursor and scroll go back to the first item.
         // Any other mode shows the server error in state 7.
         if(ServerDataStore.getCurrentMode() == 0) {
            InventoryGrid.updateCursor(true, ServerDataStore.getMembers().length);
            this.state = 0;
            InventoryGrid.setScroll(0);
            InventoryGrid.setCursor((byte)0);
         } else {
            UiRenderer.showMessage("Сервер нерабочий и  временно несможет обеспечивать услуги ", (byte)0);
            this.state = 7;
         }
      }

      if(this.state == 3 && ServerDataStore.isRefreshPending()) {
         byte result = ServerDataStore.getSortKey();
         StringBuffer text = new StringBuffer();
         // The range check keeps an unexpected result byte from indexing past the message table.
         if(result < messages.length && result >= 0) {
            text.append(messages[result]);
         } else {
            text.append("Неожиданная ошибка");
         }

         EquipmentItem item = ServerDataStore.getMembers()[InventoryGrid.getCursor()];
         if(result == 0) {
            PlayerState.getInstance().addBagItem(item);
            int price;
            // Flagged items cost count times the chosen quantity held in subType, so count 50 with
            // quantity 3 deducts 150. Other items deduct count once.
            if(item.hasFlag128()) {
               price = item.subType * item.count;
            } else {
               price = item.count;
            }

            ServerDataStore.setCurrentId(ServerDataStore.getCurrentId() - price);
            // The price is appended after the success text, and the remaining money is reduced by
            // that same amount.
            text.append(price);
         }

         UiRenderer.showMessage(text.toString(), (byte)0);
         this.state = 4;
      }

   }

   private void showItemDetails() {
      // On an empty list selecting does nothing and the screen stays in state 0.
      if(ServerDataStore.getMembers().length > 0) {
         EquipmentItem item = ServerDataStore.getMembers()[InventoryGrid.getCursor()];
         short itemId = item.itemId;
         StringBuffer details = UiRenderer.buildItemDescriptionFlags(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item, false, true);
         // Uses the 132 by 153 area that paintBuyPrompt draws into, less one text line.
         UiRenderer.setList(details.toString(), 132, 153 - UiRenderer.getLineHeight());
         this.state = 1;
      }
   }

   public final void handleKey(int key) {
      if(this.state == 0) {
         this.handleMainKey(key);
      } else if(this.state == 1) {
         this.handleBuyKey(key);
      } else if(this.state == 2) {
         this.handleQuantityKey(key);
      } else if(this.state == 4) {
         this.handleResultKey(key);
      } else if(this.state == 7) {
         this.handleErrorKey(key);
      }

   }

   private void handleMainKey(int key) {
      if(key != 5 && key != 21) {
         if(key == 22) {
            resetInventory();
            this.host.state = 5;
         } else {
            InventoryGrid.moveCursor(key, ServerDataStore.getMembers().length);
         }
      } else {
         this.showItemDetails();
      }
   }

   private void handleBuyKey(int key) {
      if(key == 5 || key == 21 || key == 22) {
         this.state = 0;
      } else if(key == 6) {
         EquipmentItem item = ServerDataStore.getMembers()[InventoryGrid.getCursor()];
         // Checks a single unit's price first. Unflagged items are bought at once with quantity 0,
         // which leaves subType unchanged, while flagged items open quantity entry starting at 1.
         if(item.count > ServerDataStore.getCurrentId()) {
            UiRenderer.showMessage(messages[1], (byte)0);
            this.state = 4;
            return;
         }

         if(!item.hasFlag128()) {
            this.confirmPurchase((byte)0);
            return;
         }

         this.state = 2;
         UiRenderer.setNumberInput(1);
      } else if(key == 3) {
         UiRenderer.scrollListUp();
      } else if(key == 1) {
         UiRenderer.scrollListDown();
      }

   }

   private void confirmPurchase(byte quantity) {
      // Clears the refresh flag before sending, so update's state 3 check fires only on this
      // purchase's reply.
      this.state = 3;
      ScreenUtil.frameCounter = 0;
      ServerDataStore.setRefreshPending(false);
      int dayIndex = PlayerState.getInstance().dayIndex;
      EquipmentItem item = ServerDataStore.getMembers()[InventoryGrid.getCursor()];
      if(quantity != 0) {
         item.subType = quantity;
      }

      PacketSender.sendItemMove(dayIndex, SysMenu.getLastChoice(), item);
   }

   private void handleQuantityKey(int key) {
      if(key == 21) {
         // A quantity of 0 is ignored, and the screen stays in entry mode.
         byte quantity = (byte)UiRenderer.getNumberInput();
         if(quantity != 0) {
            EquipmentItem item = ServerDataStore.getMembers()[InventoryGrid.getCursor()];
            // The total cost, unit price times quantity, must not exceed the player's money.
            if(item.count * quantity > ServerDataStore.getCurrentId()) {
               UiRenderer.showMessage(messages[1], (byte)0);
               this.state = 4;
               return;
            }

            this.confirmPurchase(quantity);
         }
      } else if(key == 22) {
         // Back removes one digit, and once backspaceNumber returns false the screen returns to
         // the item details.
         if(!UiRenderer.backspaceNumber()) {
            this.showItemDetails();
         }
      } else {
         int keyCode;
         // digit keys '0'..'9' extend the entered quantity
         if(key != -1 && (keyCode = GameCanvas.lastKeyCode) >= 48 & keyCode <= 57) {
            // Subtracting the code of '0' turns key code 55 into digit 7.
            int digit = keyCode - 48;
            UiRenderer.appendDigit(digit);
         }
      }

   }

   private void handleResultKey(int key) {
      if(key == 5 || key == 21) {
         this.state = 0;
      } else if(key == 22) {
         this.state = 0;
      } else if(key == 3) {
         UiRenderer.scrollMessageUp();
      } else if(key == 1) {
         UiRenderer.scrollMessageDown();
      }

   }

   private void handleErrorKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 3) {
            UiRenderer.scrollMessageUp();
         } else if(key == 1) {
            UiRenderer.scrollMessageDown();
         }
      } else {
         // Both the error and the shop end here: the host resumes at state 5 and this screen
         // resets to browse mode.
         this.host.state = 5;
         this.state = 0;
      }

   }

   public final void paint(Graphics graphics) {
      // States 6, 5 and 3 all show only the waiting indicator, while a server request is
      // outstanding.
      if(this.state == 6 || this.state == 5) {
         UiRenderer.paintWaiting(graphics);
      } else if(this.state == 3) {
         UiRenderer.paintWaiting(graphics);
      } else if(this.state == 0) {
         this.paintItemList(graphics);
         UiRenderer.paintFrameBottom(graphics);
      } else if(this.state == 1) {
         this.paintBuyPrompt(graphics);
      } else if(this.state == 2) {
         this.paintBuyPrompt(graphics);
         UiRenderer.paintNumberPad(graphics, UiRenderer.columnX);
      } else if(this.state == 4) {
         this.paintItemList(graphics);
         UiRenderer.paintMessage(graphics);
      } else if(this.state == 7) {
         this.host.mapScreen.render(graphics, true);
         UiRenderer.paintMessage(graphics);
      }

   }

   private void paintItemList(Graphics graphics) {
      UiRenderer.paintRightPanel(graphics);
      this.host.mapScreen.render(graphics, true);
      int x = UiRenderer.columnX;
      int y = UiRenderer.panelTop;
      EquipmentItem[] items;
      int count = (items = ServerDataStore.getMembers()).length;
      InventoryGrid.drawGrid(graphics, x, y, count, items, true);
      UiRenderer.paintFrameBottom(graphics);
   }

   private void paintBuyPrompt(Graphics graphics) {
      UiRenderer.paintRightPanel(graphics);
      this.host.mapScreen.render(graphics, true);
      int x = UiRenderer.columnX;
      int y = UiRenderer.panelTop;
      int width = 132;
      int height = 153;
      UiRenderer.paintListAt(graphics, x, y, width, height);
      int textX = UiRenderer.columnX + 66;
      // Places the buy hint one line plus 15 pixels above the bottom of the 153-pixel panel,
      // centred 66 pixels into its 132-pixel width.
      int textY = UiRenderer.panelTop + height - 15 - UiRenderer.getLineHeight();
      UiRenderer.paintHighlightText(graphics, "1 купить", textX, textY);
   }
}
