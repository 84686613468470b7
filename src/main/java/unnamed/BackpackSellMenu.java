package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackpackSellMenu {

   private MenuHost host;
   private int state;
   private int category;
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
   private short timeLimit;
   private Image[] topIcons;
   private Image[] sideIcons;
   private int menuCursor = 0;
   private int itemCursor = 0;
   private int scrollOffset = 0;
   // Price as gold * 10000 + silver.
   private int priceValue = 0;
   private byte pendingAmount = 0;
   // 0 edits the silver part of the price, 1 the gold part.
   private byte priceEditPart = 0;
   private boolean confirming = false;

   public BackpackSellMenu(MenuHost host) {
      this.timeLimit = 30;
      this.host = host;
   }

   public final void open() {
      this.state = 0;
      this.menuCursor = 0;
      if(this.topIcons == null) {
         this.topIcons = new Image[3];
      }

      this.topIcons[0] = Display2.loadImage("sysmenu/92");
      this.topIcons[1] = Display2.loadImage("sysmenu/93");
      this.topIcons[2] = Display2.loadImage("sysmenu/94");
      if(this.sideIcons == null) {
         this.sideIcons = new Image[7];
      }

      this.sideIcons[0] = Display2.loadImage("sysmenu/11");
      this.sideIcons[1] = Display2.loadImage("sysmenu/12");
      this.sideIcons[2] = Display2.loadImage("sysmenu/13");
      this.sideIcons[3] = Display2.loadImage("sysmenu/14");
      this.sideIcons[4] = Display2.loadImage("sysmenu/15");
      this.sideIcons[5] = Display2.loadImage("sysmenu/16");
      this.sideIcons[6] = Display2.loadImage("sysmenu/17");
      ShopState.active = false;
      prepare();
      Dialog.initBag();
   }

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
      Resources.releaseQiankuang();
   }

   private static void prepare() {
      Resources.loadQiankuang();
   }

   public final void update() {
      switch(this.state) {
      case 6:
         if(ShopState.isActive()) {
            byte result = ShopState.getState();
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

            if(result == 0) {
               Item2 item = ShopState.getAllMembers()[Dialog.getBagSelected()];
               switch(this.category) {
               case 1:
                  GameData.getInstance().addBagItem(item);
                  break;
               case 2:
                  if(item.hasFlag128()) {
                     GameData.getInstance().consumeBagItem(Dialog.getBagSelected(), this.pendingAmount);
                  } else {
                     GameData.getInstance().setCursor(Dialog.getBagSelected(), (byte)1);
                  }

                  ShopState.setLimit((short)GameData.getInstance().bagCount);
                  Dialog.resetBag(false, GameData.getInstance().bagCount);
               }
            }

            Dialog.showMessage(buffer.toString(), (byte)0);
            this.state = 7;
            ShopState.setActive(false);
            ShopState.setMembers((Item2[])null);
            return;
         }
         break;
      case 8:
         if(ShopState.isActive()) {
            Dialog.resetBag(true, ShopState.getLimit());
            this.state = 11;
            ShopState.setActive(false);
            ShopState.setMembers((Item2[])null);
            return;
         }
      }

   }

   private void showItemInfo() {
      Item2 item = ShopState.getAllMembers()[Dialog.getBagSelected()];
      short itemId = item.itemId;
      String itemText = ItemNames.getString(itemId);
      String itemName = Dialog.getItemName(itemId);
      StringBuffer buffer = new StringBuffer();
      if(this.category == 1) {
         String owner = ShopState.getNameList()[Dialog.getBagSelected()];
         int price = ShopState.getIdList()[Dialog.getBagSelected()];
         buffer.append((new StringBuffer("Цена на товар: ")).append(Dialog.formatMoney(price)).toString());
         buffer.append('/');
         buffer.append('m');
         buffer.append((new StringBuffer("Владелец: ")).append(owner).toString());
         buffer.append('/');
         buffer.append('m');
         buffer.append(Dialog.buildItemDescriptionFlags(itemText, itemName, item, false, false).toString());
      } else {
         buffer = Dialog.buildItemDescriptionFlags(itemText, itemName, item, false, false);
      }

      Dialog.setList(buffer.toString(), 132, 153 - Dialog.getLineHeight());
      this.state = 4;
   }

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
         if(Dialog.handleKey(key)) {
            ShopState.setAllMembers(GameData.getInstance().bagItems);
            ShopState.setLimit((short)GameData.getInstance().bagCount);
            Dialog.resetBag(true, GameData.getInstance().bagCount);
            this.state = 11;
            return;
         }
      }

   }

   private void handleQuantityKey(int key) {
      if(key == 21 || key == 5) {
         Item2[] items = ShopState.getAllMembers();
         byte amount = (byte)Dialog.getNumberInput();
         if(amount > items[Dialog.getBagSelected()].subType) {
            Dialog.showMessage("Недостаточное число, пожалуйста вернитесь ", (byte)0);
            this.state = 7;
            return;
         }

         if(amount > 0) {
            this.pendingAmount = amount;
            this.state = 5;
            return;
         }
      } else {
         if(key == 22) {
            if(!Dialog.backspaceNumber()) {
               this.showItemInfo();
            }

            return;
         }

         if(key != -1) {
            int keyCode = KeyInput.lastKeyCode;
            boolean aboveZero = keyCode >= 48;
            if(aboveZero & keyCode <= 57) {
               Dialog.appendDigit(keyCode - 48);
            }
         }
      }

   }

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
            Dialog.moveBagCursor(key, ShopState.getLimit());
         }
      } else if(ShopState.getLimit() > 0) {
         this.showItemInfo();
      }

   }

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

            if(this.scrollOffset + Dialog.visibleCount <= this.itemCursor) {
               ++this.scrollOffset;
            }
         }
      } else {
         ActionSender2.sendCounter(GameData.getInstance().dayIndex, (byte)this.itemCursor);
         this.state = 8;
         Display2.frameCounter = 0;
      }

   }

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
            ShopState.setActive(false);
            return;
         case 1:
            Dialog.showMessage("Товары будут возвращены вам на склад", (byte)0);
            this.state = 12;
            return;
         case 2:
            ActionSender2.sendClose(GameData.getInstance().dayIndex);
            this.state = 8;
            Display2.frameCounter = 0;
            return;
         default:
            return;
         }
      }

   }

   private void handlePriceKey(int key) {
      if(key == 21 || key == 5) {
         if(!this.confirming) {
            this.confirming = true;
            return;
         }

         Item2 item = GameData.getInstance().bagItems[Dialog.getBagSelected()].copy();
         if(item.hasFlag128()) {
            item.subType = this.pendingAmount;
         }

         ActionSender2.sendItemTransfer(GameData.getInstance().dayIndex, Dialog.getBagSelected(), item, this.priceValue, this.timeLimit);
         this.state = 6;
         Display2.frameCounter = 0;
         this.confirming = false;
         return;
      }

      if(key == 22) {
         if(!this.confirming) {
            if(this.priceEditPart == 0) {
               if(this.priceValue / 10 <= 0) {
                  this.priceValue = 0;
                  this.showItemInfo();
                  return;
               }

               this.priceValue /= 10;
            } else {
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
         int keyCode = KeyInput.lastKeyCode;
         boolean aboveZero = keyCode >= 48;
         if(aboveZero & keyCode <= 57) {
            int digit = keyCode - 48;
            if(this.priceEditPart == 0) {
               int silver = this.priceValue % 10000;
               int gold = this.priceValue / 10000;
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

   private void handleItemActionKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 6) {
            switch(this.category) {
            case 1:
               ActionSender2.sendSlotItemAlt(GameData.getInstance().dayIndex, ShopState.getOffsets()[Dialog.getBagSelected()], ShopState.getAllMembers()[Dialog.getBagSelected()]);
               this.state = 6;
               Display2.frameCounter = 0;
               return;
            case 2:
               if(ShopState.getAllMembers()[Dialog.getBagSelected()].hasFlag8()) {
                  if(ShopState.getAllMembers()[Dialog.getBagSelected()].hasFlag128()) {
                     this.pendingAmount = 0;
                     Dialog.setNumberInput(0);
                     this.state = 9;
                     return;
                  }

                  this.state = 5;
                  this.priceValue = 0;
                  return;
               } else {
                  this.state = 7;
                  Dialog.showMessage("Нельзя передать эту вещь", (byte)0);
                  return;
               }
            case 3:
               ActionSender2.sendSlotItem(GameData.getInstance().dayIndex, ShopState.getOffsets()[Dialog.getBagSelected()], ShopState.getAllMembers()[Dialog.getBagSelected()]);
               this.state = 6;
               Display2.frameCounter = 0;
               return;
            default:
               return;
            }
         } else if(key == 3) {
            Dialog.scrollListUp();
            return;
         } else {
            if(key == 1) {
               Dialog.scrollListDown();
            }

         }
      } else {
         this.state = 11;
      }
   }

   private void handleMessageKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 3) {
            Dialog.scrollMessageUp();
            return;
         } else {
            if(key == 1) {
               Dialog.scrollMessageDown();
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

   public final void paint(Graphics g) {
      if(this.state == 8) {
         Dialog.paintWaiting(g);
      } else if(this.state == 6) {
         Dialog.paintWaiting(g);
      } else if(this.state == 0) {
         this.paintTopMenu(g);
         Dialog.paintFrameBottom(g);
      } else if(this.state == 11) {
         paintInventory(g);
      } else if(this.state == 10) {
         this.paintSideList(g);
         Dialog.paintFrameBottom(g);
      } else if(this.state == 4) {
         this.paintItemDetail(g);
      } else if(this.state == 5) {
         this.paintItemDetail(g);
         short boxWidth = (short)(Display2.defaultFont.stringWidth(", ") * 11 + 5);
         short boxHeight = (short)(Display2.defaultFont.getHeight() * 7 + 30);
         short boxX = (short)(ScreenSize.statusCode - boxWidth >> 1);
         int row = 0;
         Dialog.paintBox(g, boxX, 20, boxWidth, boxHeight);
         g.setColor(16777215);
         g.drawString("Первая цена ", boxX + 2, 22, 20);
         short y = (short)(22 + Display2.defaultFont.getHeight());
         Dialog.paintFramedLabel(g, boxX + 2, y, this.priceValue / 10000, false);
         Dialog.paintCoinGold(g, boxX + 37, y);
         Dialog.paintFramedLabel(g, boxX + 53, y, this.priceValue % 10000, false);
         Dialog.paintCoinSilver(g, boxX + 88, y);
         if(this.priceEditPart == 1) {
            Display2.drawTextUnderline(g, "", boxX + 22, y + 3, 65280);
         } else {
            Display2.drawTextUnderline(g, "", boxX + 73, y + 3, 65280);
         }

         y = (short)(y + 26);
         g.setColor(16777215);
         g.drawString("Подсказки ", boxX + 2, y, 20);
         y = (short)(y + Display2.defaultFont.getHeight());
         g.drawString("Сортируйте вещи на складе ", boxX + 2, y, 20);
         y = (short)(y + Display2.defaultFont.getHeight());
         g.drawString("Товары будут продоваться 30 минут ", boxX + 2, y, 20);
         y = (short)(y + Display2.defaultFont.getHeight());
         g.drawString("Нельзя купить, вернитесь на склад", boxX + 2, y, 20);
         y = (short)(y + Display2.defaultFont.getHeight());
         g.drawString("Не будут продоваться", boxX + 2, y, 20);
         y = (short)(y + Display2.defaultFont.getHeight());
         g.drawString("ОК", boxX + 2, y, 20);
         if(this.priceValue / 10 > 0) {
            g.drawString("Возвратиться", boxX + boxWidth - Display2.defaultFont.stringWidth("Возвратиться"), y, 20);
         } else {
            g.drawString("Назад ", boxX + boxWidth - Display2.defaultFont.stringWidth("Назад "), y, 20);
         }

         if(this.confirming) {
            Dialog.paintBox(g, ScreenSize.statusCode - 120 >> 1, 80, 120, 60);
            g.setColor(16777215);
            String text = "Сделка";
            g.drawString(text, ScreenSize.statusCode - Display2.defaultFont.stringWidth(text) >> 1, 82, 20);
            int fee;
            if((fee = this.priceValue / 20) < 500) {
               fee = 500;
            }

            if(fee > 10000) {
               fee = 10000;
            }

            text = (new StringBuffer("Плата ")).append(Dialog.formatMoney(fee)).toString();
            g.drawString(text, ScreenSize.statusCode - Display2.defaultFont.stringWidth(text) >> 1, 102, 20);
            text = "Потверждаете?";
            g.drawString(text, ScreenSize.statusCode - Display2.defaultFont.stringWidth(text) >> 1, 122, 20);
         }
      } else if(this.state == 9) {
         this.paintItemDetail(g);
         Dialog.paintNumberPad(g, 33);
      } else if(this.state == 7 || this.state == 12) {
         this.paintTopMenu(g);
         Dialog.paintMessage(g);
      }

   }

   private static void paintInventory(Graphics g) {
      Dialog.paintRightPanel(g);
      int x = Dialog.columnX;
      int y = Dialog.panelTop;
      Item2[] items;
      if((items = ShopState.getAllMembers()) == null) {
         items = new Item2[0];
      }

      Dialog.paintItemGridSimple(g, x, y, ShopState.getLimit(), 40, items, true, (byte)0, true);
      Dialog.paintFrameBottom(g);
   }

   private void paintSideList(Graphics g) {
      Dialog.paintImageRowAt(g, this.scrollOffset, this.itemCursor, this.sideIcons, false);
   }

   private void paintTopMenu(Graphics g) {
      Dialog.paintImageRowAt(g, 0, this.menuCursor, this.topIcons, false);
   }

   private void paintItemDetail(Graphics g) {
      paintInventory(g);
      Dialog.paintRightPanel(g);
      Dialog.paintListWithColor(g, Dialog.columnX, Dialog.panelTop, 132, Item2.getColor(ShopState.getAllMembers()[Dialog.getBagSelected()]));
      int x = Dialog.columnX + 66;
      int y = Dialog.panelTop + 153 - 15 - Dialog.getLineHeight();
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

      Dialog.paintHighlightText(g, hint, x, y);
   }
}
