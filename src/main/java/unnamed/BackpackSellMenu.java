/*
 * Runs a trading screen with three entries (buying, listing an item for sale, storage) as a state
 * machine keyed on the state field. onKey routes each key to a handler chosen by state, update
 * polls ServerDataStore while a request is pending, and paint draws whatever the current state
 * shows. Each request goes out through PacketSender and moves the screen to waiting state 6 or 8.
 * When ServerDataStore reports active, update turns the reply into a message (state 7) or the item
 * grid (state 11). The selected grid slot from UiRenderer.getBagSelected indexes ServerDataStore's
 * member, offset, name and id arrays, so those arrays must stay aligned with the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackpackSellMenu {

   /**
    * Owning menu; it only gets setState(0) when the player backs out of the top menu.
    */
   private MainMenu host;
   /**
    * Current screen state: 0 top menu, 4 item detail, 5 price entry, 6 and 8 waiting for the
    * server, 7 and 12 message, 9 quantity entry, 10 side list, 11 item grid.
    */
   private int state;
   /**
    * Chosen top-menu entry as menuCursor + 1 (1 buy, 2 sell, 3 storage). It selects the reply
    * messages, the action sent from the detail view and where back and dismiss lead.
    */
   private int category;
   /**
    * Indexed directly by the server result byte in update; an out-of-range result falls back to a
    * generic error text.
    */
   private static final String[] purchaseMessages = new String[]{
      "Покупка успешна, купленая вещь у вас в рюкзаке", 
      "Вещь куплена другим игроком", 
      "Недостаточно денег", 
      "Рюкзак полон!"};
   private static final String[] saleMessages = new String[]{
      "Вещь выставлена на продажу", 
      "Полки переполнены", 
      "Нельзя выбросить вещь из пакета", 
      "Недостаточно денег", 
      "Вещи"};
   private static final String[] storageMessages = new String[]{
      "Вещи теперь на складе", 
      "Вещь куплена", 
      "Склад полон"};
   /**
    * Sent with every sale listing in sendItemNumber; the price dialog's hint text also states a
    * 30-minute sale period.
    */
   private short timeLimit;
   /**
    * Three top-menu icons, one per category, loaded in open and released in releaseImages.
    */
   private Image[] topIcons;
   /**
    * Seven side-list icons; their count matches the 0..6 range that handleListKey allows for
    * itemCursor.
    */
   private Image[] sideIcons;
   /**
    * Top-menu selection, wrapped within 0..2.
    */
   private int menuCursor = 0;
   /**
    * Side-list selection (0..6); its value is sent to the server as the chosen entry.
    */
   private int itemCursor = 0;
   /**
    * First visible side-list row; handleListKey keeps itemCursor inside the visible window.
    */
   private int scrollOffset = 0;
   // Price as gold * 10000 + silver.
   private int priceValue = 0;
   /**
    * Quantity typed in state 9 for a stackable item; it is sent as the listed amount and consumed
    * from the bag after a successful sale.
    */
   private byte pendingAmount = 0;
   // 0 edits the silver part of the price, 1 the gold part.
   private byte priceEditPart = 0;
   /**
    * True while the fee confirmation box is up; the first confirm key only raises it, the second
    * sends the listing.
    */
   private boolean confirming = false;

   public BackpackSellMenu(MainMenu host) {
      this.timeLimit = 30;
      this.host = host;
   }

   /**
    * Resets to the top menu and reloads every icon on each call; the arrays are allocated once and
    * reused after releaseImages nulls their slots.
    */
   public final void open() {
      this.state = 0;
      this.menuCursor = 0;
      if(this.topIcons == null) {
         this.topIcons = new Image[3];
      }

      this.topIcons[0] = ScreenUtil.loadImage("sysmenu/92");
      this.topIcons[1] = ScreenUtil.loadImage("sysmenu/93");
      this.topIcons[2] = ScreenUtil.loadImage("sysmenu/94");
      if(this.sideIcons == null) {
         this.sideIcons = new Image[7];
      }

      this.sideIcons[0] = ScreenUtil.loadImage("sysmenu/11");
      this.sideIcons[1] = ScreenUtil.loadImage("sysmenu/12");
      this.sideIcons[2] = ScreenUtil.loadImage("sysmenu/13");
      this.sideIcons[3] = ScreenUtil.loadImage("sysmenu/14");
      this.sideIcons[4] = ScreenUtil.loadImage("sysmenu/15");
      this.sideIcons[5] = ScreenUtil.loadImage("sysmenu/16");
      this.sideIcons[6] = ScreenUtil.loadImage("sysmenu/17");
      // Clears the pending-reply flag so that update does not treat a stale reply as the answer to
      // a new request.
      ServerDataStore.active = false;
      prepare();
      UiRenderer.initBag();
   }

   /**
    * Runs only when key 22 leaves the top menu. It drops the icon references and releases the
    * frame images that prepare loaded, so open must run again before this screen is reused.
    */
   private void releaseImages() {
      this.topIcons[0] = null;
      this.topIcons[1] = null;
      this.topIcons[2] = null;
      this.sideIcons[0] = null;
      this.sideIcons[1] = null;
      this.sideIcons[2] = null;
      this.sideIcons[3] = null;
      this.sideIcons[4] = null;
      this.sideIcons[5] = null;
      this.sideIcons[6] = null;
      GameImages.releaseQiankuang();
   }

   private static void prepare() {
      GameImages.loadQiankuang();
   }

   /**
    * Polls once per frame and acts only in the two waiting states. Each reply is handled once:
    * clearing active and the members array stops a second pass.
    */
   public final void update() {
      switch(this.state) {
      case 6:
         // State 6 waits for the reply to a buy, sale or storage action.
         if(ServerDataStore.isActive()) {
            // The reply code doubles as an index into the category's message table; 0 means
            // success. For example, result 2 in category 1 shows the not-enough-money text.
            byte result = ServerDataStore.getState();
            StringBuffer buffer = new StringBuffer();
            String[] messages = null;
            switch(this.category) {
            case 1:
               messages = purchaseMessages;
               break;
            case 2:
               messages = saleMessages;
               break;
            case 3:
               messages = storageMessages;
            }

            if(result < messages.length && result >= 0) {
               buffer.append(messages[result]);
            } else {
               buffer.append("Неожиданная ошибка");
            }

            // On success the local bag is updated to match the server. A purchase adds the item,
            // and a sale removes it; storage leaves the bag as it is.
            if(result == 0) {
               EquipmentItem item = ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()];
               switch(this.category) {
               case 1:
                  PlayerState.getInstance().addBagItem(item);
                  break;
               case 2:
                  // A flagged item loses only the listed amount (pendingAmount); any other item
                  // goes through setCursor with value 1 for its slot.
                  if(item.hasFlag128()) {
                     PlayerState.getInstance().consumeBagItem(UiRenderer.getBagSelected(), this.pendingAmount);
                  } else {
                     PlayerState.getInstance().setCursor(UiRenderer.getBagSelected(), (byte)1);
                  }

                  // Makes the grid limit and bag view follow the bag's new count once the item has
                  // left it.
                  ServerDataStore.setLimit((short)PlayerState.getInstance().bagCount);
                  UiRenderer.resetBag(false, PlayerState.getInstance().bagCount);
               }
            }

            UiRenderer.showMessage(buffer.toString(), (byte)0);
            this.state = 7;
            ServerDataStore.setActive(false);
            ServerDataStore.setMembers((EquipmentItem[])null);
            return;
         }
         break;
      // State 8 waits for a list of items, after the side-list choice or the storage request. The
      // grid is then rebuilt from the returned limit and shown in state 11.
      case 8:
         if(ServerDataStore.isActive()) {
            UiRenderer.resetBag(true, ServerDataStore.getLimit());
            this.state = 11;
            ServerDataStore.setActive(false);
            ServerDataStore.setMembers((EquipmentItem[])null);
            return;
         }
      }

   }

   /**
    * Builds the description for the selected grid item and opens the detail view (state 4). In the
    * buy category, price and owner lines go first, read from the id and name arrays at the same
    * index as the item. The list height is 153 minus one line height, leaving the bottom line for
    * the hint that paintItemDetail draws there.
    */
   private void showItemInfo() {
      EquipmentItem item = ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()];
      short itemId = item.itemId;
      String itemText = ShortStringCache.getString(itemId);
      String itemName = UiRenderer.getItemName(itemId);
      StringBuffer buffer = new StringBuffer();
      if(this.category == 1) {
         String owner = ServerDataStore.getNameList()[UiRenderer.getBagSelected()];
         int price = ServerDataStore.getIdList()[UiRenderer.getBagSelected()];
         buffer.append((new StringBuffer("Цена на товар: ")).append(UiRenderer.formatMoney(price)).toString());
         buffer.append('/');
         buffer.append('m');
         buffer.append((new StringBuffer("Владелец: ")).append(owner).toString());
         buffer.append('/');
         buffer.append('m');
         buffer.append(UiRenderer.buildItemDescriptionFlags(itemText, itemName, item, false, false).toString());
      } else {
         buffer = UiRenderer.buildItemDescriptionFlags(itemText, itemName, item, false, false);
      }

      UiRenderer.setList(buffer.toString(), 132, 153 - UiRenderer.getLineHeight());
      this.state = 4;
   }

   /**
    * Keys in waiting states 6 and 8 fall through and are ignored. State 12 passes keys to
    * UiRenderer.handleKey until the message closes.
    */
   public final void onKey(int key) {
      switch(this.state) {
      case 0:
         this.handleMenuKey(key);
         return;
      case 4:
         this.handleItemActionKey(key);
         return;
      case 5:
         this.handlePriceKey(key);
         return;
      case 7:
         this.handleMessageKey(key);
         return;
      case 8:
      default:
         return;
      case 9:
         this.handleQuantityKey(key);
         return;
      case 10:
         this.handleListKey(key);
         return;
      case 11:
         this.handleResultKey(key);
         return;
      case 12:
         if(UiRenderer.handleKey(key)) {
            // Dismissing the sale notice loads the player's own bag into ServerDataStore, so the
            // grid and later lookups in the sale flow index bag items.
            ServerDataStore.setAllMembers(PlayerState.getInstance().bagItems);
            ServerDataStore.setLimit((short)PlayerState.getInstance().bagCount);
            UiRenderer.resetBag(true, PlayerState.getInstance().bagCount);
            this.state = 11;
            return;
         }
      }

   }

   /**
    * Reads how many units of a stackable item to list. The typed number is truncated to a byte
    * before it is compared with the item's subType stack count.
    */
   private void handleQuantityKey(int key) {
      if(key == 21 || key == 5) {
         EquipmentItem[] items = ServerDataStore.getAllMembers();
         byte amount = (byte)UiRenderer.getNumberInput();
         // Asking for more than the stack holds ends in an error message (state 7) instead of
         // returning to the input.
         if(amount > items[UiRenderer.getBagSelected()].subType) {
            UiRenderer.showMessage("Недостаточное число, пожалуйста вернитесь ", (byte)0);
            this.state = 7;
            return;
         }

         // A zero entry is ignored and keeps the number pad open.
         if(amount > 0) {
            this.pendingAmount = amount;
            this.state = 5;
            return;
         }
      } else {
         // Backspace first deletes a digit; once backspaceNumber reports nothing left to delete,
         // it returns to the item detail.
         if(key == 22) {
            if(!UiRenderer.backspaceNumber()) {
               this.showItemInfo();
            }

            return;
         }

         if(key != -1) {
            // Digits come from the raw key code of the last key press, '0'..'9' (48..57), not from
            // the mapped key value.
            int keyCode = GameCanvas.lastKeyCode;
            boolean aboveZero = keyCode >= 48;
            if(aboveZero & keyCode <= 57) {
               UiRenderer.appendDigit(keyCode - 48);
            }
         }
      }

   }

   /**
    * Item grid input. Confirm opens details only when the grid has at least one slot. Back returns
    * to the side list when buying, otherwise to the top menu.
    */
   private void handleResultKey(int key) {
      if(key != 5 && key != 21) {
         if(key == 22) {
            switch(this.category) {
            case 1:
               this.state = 10;
               return;
            case 2:
               this.state = 0;
               return;
            case 3:
               this.state = 0;
               return;
            default:
               return;
            }
         } else {
            UiRenderer.moveBagCursor(key, ServerDataStore.getLimit());
         }
      } else if(ServerDataStore.getLimit() > 0) {
         this.showItemInfo();
      }

   }

   /**
    * Side-list navigation over seven entries. When moving up, the window scrolls once the cursor
    * passes above scrollOffset. When moving down, it scrolls once the cursor reaches scrollOffset
    * + visibleCount; with 5 visible rows, moving to row 5 raises the offset from 0 to 1.
    */
   private void handleListKey(int key) {
      if(key != 5 && key != 21) {
         if(key == 22) {
            this.state = 0;
            return;
         }

         if(key == 3) {
            if(this.itemCursor > 0) {
               --this.itemCursor;
            }

            if(this.scrollOffset > this.itemCursor) {
               --this.scrollOffset;
            }
         } else if(key == 1) {
            if(this.itemCursor < 6) {
               ++this.itemCursor;
            }

            if(this.scrollOffset + UiRenderer.visibleCount <= this.itemCursor) {
               ++this.scrollOffset;
            }
         }
      } else {
         // Sends the chosen entry and waits in state 8. Resetting frameCounter restarts the
         // waiting animation timing.
         PacketSender.sendCounterByte(PlayerState.getInstance().dayIndex, (byte)this.itemCursor);
         this.state = 8;
         ScreenUtil.frameCounter = 0;
      }

   }

   /**
    * Top-menu input with wraparound (up from 0 goes to 2, down from 2 goes to 0). Confirm fixes
    * the category before branching on the cursor.
    */
   private void handleMenuKey(int key) {
      if(key != 5 && key != 21) {
         if(key == 22) {
            this.releaseImages();
            this.host.setState(0);
            return;
         }

         if(key == 3) {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 2;
               return;
            }
         } else if(key == 1) {
            ++this.menuCursor;
            if(this.menuCursor > 2) {
               this.menuCursor = 0;
               return;
            }
         }
      } else {
         this.category = this.menuCursor + 1;
         switch(this.menuCursor) {
         case 0:
            this.state = 10;
            this.itemCursor = 0;
            this.scrollOffset = 0;
            ServerDataStore.setActive(false);
            return;
         case 1:
            // Selling skips the server: after this notice, state 12 fills the grid from the local
            // bag.
            UiRenderer.showMessage("Товары будут возвращены вам на склад", (byte)0);
            this.state = 12;
            return;
         case 2:
            PacketSender.sendEmptyRequest(PlayerState.getInstance().dayIndex);
            this.state = 8;
            ScreenUtil.frameCounter = 0;
            return;
         default:
            return;
         }
      }

   }

   /**
    * Price entry edits one combined value, gold * 10000 + silver. Silver and gold each hold up to
    * four digits, and priceEditPart chooses which one digits extend or backspace shortens.
    */
   private void handlePriceKey(int key) {
      if(key == 21 || key == 5) {
         if(!this.confirming) {
            this.confirming = true;
            return;
         }

         // Sends a copy so the bag slot keeps its full stack count while the outgoing item carries
         // only the listed amount.
         EquipmentItem item = PlayerState.getInstance().bagItems[UiRenderer.getBagSelected()].copy();
         if(item.hasFlag128()) {
            item.subType = this.pendingAmount;
         }

         PacketSender.sendItemNumber(PlayerState.getInstance().dayIndex, UiRenderer.getBagSelected(), item, this.priceValue, this.timeLimit);
         this.state = 6;
         ScreenUtil.frameCounter = 0;
         this.confirming = false;
         return;
      }

      if(key == 22) {
         if(!this.confirming) {
            if(this.priceEditPart == 0) {
               // Removes the last silver digit but keeps gold: 30125 (gold 3, silver 125) becomes
               // 30012. A total below 10 clears the price and leaves for the detail view.
               if(this.priceValue / 10 <= 0) {
                  this.priceValue = 0;
                  this.showItemInfo();
                  return;
               }

               this.priceValue = this.priceValue / 10000 * 10000 + this.priceValue % 10000 / 10;
            } else {
               // With fewer than two gold digits, deleting clears gold and moves back to silver.
               // Otherwise the last gold digit goes: 1230050 becomes 120050.
               if(this.priceValue / 100000 <= 0) {
                  this.priceValue = this.priceValue % 10000;
                  this.priceEditPart = 0;
                  return;
               }

               this.priceValue = this.priceValue / 100000 * 10000 + this.priceValue % 10000;
               return;
            }
         } else {
            this.confirming = false;
         }

         return;
      }

      if(key != -1) {
         int keyCode = GameCanvas.lastKeyCode;
         boolean aboveZero = keyCode >= 48;
         if(aboveZero & keyCode <= 57) {
            int digit = keyCode - 48;
            if(this.priceEditPart == 0) {
               int silver = this.priceValue % 10000;
               int gold = this.priceValue / 10000;
               // Once silver is full, a further digit only switches editing to gold and is itself
               // discarded. Otherwise the appended digit is capped: silver 1234 plus 5 becomes
               // 9999.
               if(silver == 9999) {
                  this.priceEditPart = 1;
               } else {
                  int newSilver;
                  if((newSilver = silver * 10 + digit) > 9999) {
                     newSilver = 9999;
                  }

                  this.priceValue = gold * 10000 + newSilver;
               }
            } else {
               int gold = this.priceValue / 10000;
               int silver = this.priceValue % 10000;
               // A full gold part ignores further digits. At gold 1000, typing 5 gives 100050000,
               // which the cap below lowers to 99999999.
               if(gold != 9999) {
                  this.priceValue = (gold * 10 + digit) * 10000 + silver;
               }
            }
         } else if(key == 0 || key == 2) {
            this.priceEditPart = (byte)(1 - this.priceEditPart);
         }

         if(this.priceValue > 99999999) {
            this.priceValue = 99999999;
         }

         return;
      }
   }

   /**
    * Detail view input. Key 6 starts the category's action; keys 5, 21 and 22 all return to the
    * grid; keys 3 and 1 scroll the description.
    */
   private void handleItemActionKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 6) {
            switch(this.category) {
            case 1:
               PacketSender.sendShortItemAlt(PlayerState.getInstance().dayIndex, ServerDataStore.getOffsets()[UiRenderer.getBagSelected()], ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()]);
               this.state = 6;
               ScreenUtil.frameCounter = 0;
               return;
            case 2:
               // Only items with flag 8 can be listed. Those that also have flag 128 first ask for
               // a quantity (state 9); others go straight to price entry with the price reset to
               // zero.
               if(ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()].hasFlag8()) {
                  if(ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()].hasFlag128()) {
                     this.pendingAmount = 0;
                     UiRenderer.setNumberInput(0);
                     this.state = 9;
                     return;
                  }

                  this.state = 5;
                  this.priceValue = 0;
                  return;
               } else {
                  this.state = 7;
                  UiRenderer.showMessage("Нельзя передать эту вещь", (byte)0);
                  return;
               }
            case 3:
               PacketSender.sendShortItem(PlayerState.getInstance().dayIndex, ServerDataStore.getOffsets()[UiRenderer.getBagSelected()], ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()]);
               this.state = 6;
               ScreenUtil.frameCounter = 0;
               return;
            default:
               return;
            }
         } else if(key == 3) {
            UiRenderer.scrollListUp();
            return;
         } else {
            if(key == 1) {
               UiRenderer.scrollListDown();
            }

         }
      } else {
         this.state = 11;
      }
   }

   /**
    * Closing a result message returns buyers to a fresh side list, sellers to the grid and storage
    * users to the top menu.
    */
   private void handleMessageKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 3) {
            UiRenderer.scrollMessageUp();
            return;
         } else {
            if(key == 1) {
               UiRenderer.scrollMessageDown();
            }

         }
      } else {
         switch(this.category) {
         case 1:
            this.state = 10;
            this.itemCursor = 0;
            this.scrollOffset = 0;
            return;
         case 2:
            this.state = 11;
            return;
         case 3:
            this.state = 0;
            this.itemCursor = 0;
         default:
         }
      }
   }

   /**
    * States 6 and 8 share the waiting screen. States 4, 5 and 9 all draw the item detail, and 5
    * and 9 add their dialogs on top.
    */
   public final void paint(Graphics g) {
      if(this.state == 8) {
         UiRenderer.paintWaiting(g);
      } else if(this.state == 6) {
         UiRenderer.paintWaiting(g);
      } else if(this.state == 0) {
         this.paintTopMenu(g);
         UiRenderer.paintFrameBottom(g);
      } else if(this.state == 11) {
         paintInventory(g);
      } else if(this.state == 10) {
         this.paintSideList(g);
         UiRenderer.paintFrameBottom(g);
      } else if(this.state == 4) {
         this.paintItemDetail(g);
      } else if(this.state == 5) {
         this.paintItemDetail(g);
         // The price box is sized from the default font: eleven widths of ", " across and seven
         // lines plus 30 pixels down. It is centred horizontally against GameConstants.statusCode.
         short boxWidth = (short)(ScreenUtil.defaultFont.stringWidth(", ") * 11 + 5);
         short boxHeight = (short)(ScreenUtil.defaultFont.getHeight() * 7 + 30);
         short boxX = (short)(GameConstants.statusCode - boxWidth >> 1);
         int row = 0;
         UiRenderer.paintPanelBox(g, boxX, 20, boxWidth, boxHeight);
         g.setColor(16777215);
         g.drawString("Первая цена ", boxX + 2, 22, 20);
         short y = (short)(22 + ScreenUtil.defaultFont.getHeight());
         UiRenderer.paintFramedLabel(g, boxX + 2, y, this.priceValue / 10000, false);
         UiRenderer.paintCoinGold(g, boxX + 37, y);
         UiRenderer.paintFramedLabel(g, boxX + 53, y, this.priceValue % 10000, false);
         UiRenderer.paintCoinSilver(g, boxX + 88, y);
         // The green caret sits inside whichever field, gold on the left or silver on the right,
         // that priceEditPart currently selects.
         if(this.priceEditPart == 1) {
            ScreenUtil.drawCaret(g, "", boxX + 22, y + 3, 65280);
         } else {
            ScreenUtil.drawCaret(g, "", boxX + 73, y + 3, 65280);
         }

         y = (short)(y + 26);
         g.setColor(16777215);
         g.drawString("Подсказки ", boxX + 2, y, 20);
         y = (short)(y + ScreenUtil.defaultFont.getHeight());
         g.drawString("Сортируйте вещи на складе ", boxX + 2, y, 20);
         y = (short)(y + ScreenUtil.defaultFont.getHeight());
         g.drawString("Товары будут продоваться 30 минут ", boxX + 2, y, 20);
         y = (short)(y + ScreenUtil.defaultFont.getHeight());
         g.drawString("Нельзя купить, вернитесь на склад", boxX + 2, y, 20);
         y = (short)(y + ScreenUtil.defaultFont.getHeight());
         g.drawString("Не будут продоваться", boxX + 2, y, 20);
         y = (short)(y + ScreenUtil.defaultFont.getHeight());
         g.drawString("ОК", boxX + 2, y, 20);
         // The right-hand label follows the back key's behaviour: at a price below 10 it leaves
         // the dialog, otherwise it deletes a digit.
         if(this.priceValue / 10 > 0) {
            g.drawString("Возвратиться", boxX + boxWidth - ScreenUtil.defaultFont.stringWidth("Возвратиться"), y, 20);
         } else {
            g.drawString("Назад ", boxX + boxWidth - ScreenUtil.defaultFont.stringWidth("Назад "), y, 20);
         }

         if(this.confirming) {
            UiRenderer.paintPanelBox(g, GameConstants.statusCode - 120 >> 1, 80, 120, 60);
            g.setColor(16777215);
            String text = "Сделка";
            g.drawString(text, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(text) >> 1, 82, 20);
            int fee;
            // The fee shown is one twentieth of the price, clamped to 500..10000. A price of 30000
            // gives 1500, 5000 gives 500 and 400000 gives 10000.
            if((fee = this.priceValue / 20) < 500) {
               fee = 500;
            }

            if(fee > 10000) {
               fee = 10000;
            }

            text = (new StringBuffer("Плата ")).append(UiRenderer.formatMoney(fee)).toString();
            g.drawString(text, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(text) >> 1, 102, 20);
            text = "Потверждаете?";
            g.drawString(text, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(text) >> 1, 122, 20);
         }
      } else if(this.state == 9) {
         this.paintItemDetail(g);
         UiRenderer.paintNumberPad(g, 33);
      } else if(this.state == 7 || this.state == 12) {
         this.paintTopMenu(g);
         UiRenderer.paintMessage(g);
      }

   }

   /**
    * Draws the grid from the current ServerDataStore members with the stored limit. A null members
    * array is drawn as empty, as it is right after a reply has been handled.
    */
   private static void paintInventory(Graphics g) {
      UiRenderer.paintRightPanel(g);
      int x = UiRenderer.columnX;
      int y = UiRenderer.panelTop;
      EquipmentItem[] items;
      if((items = ServerDataStore.getAllMembers()) == null) {
         items = new EquipmentItem[0];
      }

      UiRenderer.paintItemGridSimple(g, x, y, ServerDataStore.getLimit(), 40, items, true, (byte)0, true);
      UiRenderer.paintFrameBottom(g);
   }

   private void paintSideList(Graphics g) {
      UiRenderer.paintFramedLabel2(g, this.scrollOffset, this.itemCursor, this.sideIcons, false);
   }

   private void paintTopMenu(Graphics g) {
      UiRenderer.paintFramedLabel2(g, 0, this.menuCursor, this.topIcons, false);
   }

   /**
    * Paints the grid underneath, then the selected item's description in its item colour. The
    * category hint is drawn 15 pixels above the last text line, in the space showItemInfo leaves
    * at the bottom.
    */
   private void paintItemDetail(Graphics g) {
      paintInventory(g);
      UiRenderer.paintRightPanel(g);
      UiRenderer.paintListWithColor(g, UiRenderer.columnX, UiRenderer.panelTop, 132, EquipmentItem.getColor(ServerDataStore.getAllMembers()[UiRenderer.getBagSelected()]));
      int x = UiRenderer.columnX + 66;
      int y = UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight();
      String hint = null;
      switch(this.category) {
      case 1:
         hint = "1 купить";
         break;
      case 2:
         hint = "1 выставить на продажу";
         break;
      case 3:
         hint = "1 выбор";
      }

      UiRenderer.paintHighlightText(g, hint, x, y);
   }
}
