/*
 * Runs a quest-list dialog as a small state machine driven by update(), handleKey() and paint(),
 * with GameData as shared state. open() queues a request that update() sends once, then waits for
 * GameData to report loaded and shows the list or an error. Choosing an entry builds a detail text
 * from its two reward groups. Accepting sends the entry id and waits for GameData to lock, then a
 * status code picks the result message. On success the entry is removed and the selection is
 * clamped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestDialog {

   private MainCanvas canvas;
   // 0 list, 1 loading, 2 quest details, 3 awaiting accept reply, 4 result message, 5 error message, 6 request queued
   private byte state;
   private byte selectedIndex;
   private byte scrollOffset;
   /**
    * Indexed by the status code from GameData.getSelectedIndex(); any code outside 0 to 4 shows
    * the generic error text instead.
    */
   private final String[] messages = new String[] {
      "Квест принят!",
      "Список квестов полон",
      "Квест выполнен",
      "Полный пакет, нельзя принять квест на вещи",
      "Вы уже взяли этот квест"
   };


   /**
    * Starting in state 1 means update() only polls GameData.isLoaded() and sends nothing until
    * open() moves it to state 6.
    */
   public QuestDialog(MainCanvas canvas) {
      this.canvas = canvas;
      this.state = 1;
      this.selectedIndex = -1;
      this.scrollOffset = 0;
   }

   public final void open() {
      this.state = 6;
      ScreenUtil.frameCounter = 0;
   }

   public final void update() {
      // Moving straight to state 1 makes the request go out only once. The loaded flag is cleared
      // before sending so an earlier load cannot end the wait at once.
      if(this.state == 6) {
         this.state = 1;
         ScreenUtil.frameCounter = 0;
         GameData.setLoaded(false);
         PacketSender.sendItemDrop(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte)0);
         this.selectedIndex = 0;
         this.scrollOffset = 0;
      } else if(this.state == 1) {
         if(GameData.isLoaded()) {
            // An empty reply ends in state 5, where only the error message is painted and any
            // dismissing key leaves the screen.
            if(GameData.getEntryCount() > 0) {
               this.state = 0;
            } else {
               UiRenderer.showMessage("Нельзя взять квест", (byte)1);
               this.state = 5;
            }
         }
      } else if(this.state == 3 && GameData.isLocked()) {
         byte statusCode;
         // Status 0 is the only code that removes the entry. Example: 3 entries, selected 2,
         // offset 2; after removal there are 2 entries, so selected becomes 1 and the offset drops
         // to 1. Removing the last entry sets the selection to -1.
         if((statusCode = GameData.getSelectedIndex()) == 0) {
            GameData.removeEntry(this.selectedIndex);
            if(GameData.getEntryCount() == 0) {
               this.selectedIndex = -1;
            } else if(this.selectedIndex >= GameData.getEntryCount()) {
               this.selectedIndex--;
               if(this.selectedIndex < this.scrollOffset) {
                  this.scrollOffset--;
               }
            }
         }

         StringBuffer buffer;
         (buffer = new StringBuffer()).append(statusCode < this.messages.length && statusCode >= 0?this.messages[statusCode]:"Неожиданная ошибка ");
         UiRenderer.showMessage(buffer.toString(), (byte)1);
         this.state = 4;
         // Checked after every reply, success or not, so an emptied list also clears the flag
         // value and flag A.
         if(GameData.getEntryCount() == 0) {
            GameData.setFlagValue(MainCanvas.getShortValue(), (byte)0);
            MainCanvas.setFlagA(false);
         }
      }

   }

   public final void handleKey(int key) {
      if(this.state == 5) {
         this.handleErrorKey(key);
      } else if(this.state == 0) {
         this.handleListKey(key);
      } else if(this.state == 2) {
         this.handleConfirmKey(key);
      } else if(this.state == 4) {
         this.handleResultKey(key);
      }

   }

   private void handleResultKey(int key) {
      // Keys 5, 21 and 22 dismiss the message: back to the list while entries remain, otherwise
      // the screen is left and flag B picks the next screen.
      if(key == 5 || key == 21 || key == 22) {
         if(GameData.getEntryCount() > 0) {
            this.state = 0;
         } else if(MainCanvas.isFlagB()) {
            this.canvas.leaveScreen(2);
            this.canvas.changeScreen(16);
         } else {
            this.canvas.leaveScreen(2);
            this.canvas.changeScreen(0);
         }
      } else if(key == 3) {
         UiRenderer.scrollMessageUp();
      } else if(key == 1) {
         UiRenderer.scrollMessageDown();
      }

   }

   private void handleErrorKey(int key) {
      // The dialog closes only when UiRenderer.handleKey reports true for this key.
      if(UiRenderer.handleKey(key)) {
         this.canvas.leaveScreen(2);
         this.canvas.changeScreen(16);
      }

   }

   private void handleConfirmKey(int key) {
      // Key 22 returns to the list without sending anything; keys 3 and 1 scroll the description.
      if(key != 5 && key != 21) {
         if(key == 22) {
            this.state = 0;
         } else if(key == 3) {
            UiRenderer.scrollDescriptionUp();
         } else if(key == 1) {
            UiRenderer.scrollDescriptionDown();
         }
      } else {
         // The lock is cleared before sending so update() waits for this reply and not a stale
         // one.
         GameData.setLocked(false);
         short entryId = GameData.getEntryId(this.selectedIndex);
         PacketSender.sendPosition(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), entryId);
         this.state = 3;
         ScreenUtil.frameCounter = 0;
      }

   }

   private void handleListKey(int key) {
      if(key == 5 || key == 21) {
         if(GameData.getEntryCount() > 0) {
            this.showQuestInfo();
         }
      } else if(key == 22) {
         this.canvas.leaveScreen(2);
         this.canvas.changeScreen(16);
      } else if(key == 3) {
         // Moving up stops at index 0, and the view scrolls back one row when the selection rises
         // above the top visible row.
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            if(this.selectedIndex < this.scrollOffset) {
               --this.scrollOffset;
            }
         }
      } else if(key == 1 && this.selectedIndex < GameData.getEntryCount() - 1) {
         ++this.selectedIndex;
         // Example: 4 visible lines, offset 0, selection moves to 4; 5 > 4, so the offset becomes
         // 5 - 4 = 1 and the selected row stays at the bottom.
         if(this.selectedIndex + 1 > this.scrollOffset + UiRenderer.getMaxVisibleLines()) {
            this.scrollOffset = (byte)(this.selectedIndex + 1 - UiRenderer.getMaxVisibleLines());
         }
      }

   }

   /**
    * Builds the detail text as the nickname followed by optional reward sections. Each heading
    * follows two "/m" tokens, and each item follows one. Only slots with a positive id are listed.
    */
   private void showQuestInfo() {
      CharacterInfo characterInfo = GameData.getEntry(this.selectedIndex);
      StringBuffer sb = new StringBuffer();
      sb.append(characterInfo.nickname);
      if(characterInfo.countFirstGroup() > 0) {
         sb.append("/m");
         sb.append("/m");
         sb.append("Вознаграждение");

         for(int i = 0; i < 5; ++i) {
            ItemStack itemStack;
            if((itemStack = characterInfo.firstGroup[i]).id > 0) {
               sb.append("/m");
               sb.append(ShortStringCache.getString(itemStack.id));
               MapInfo mapInfo;
               // A "/" plus the race name is appended only when flagB is positive and not 3; every
               // item then ends with "*" and its count.
               if((mapInfo = ObjectCache.getEntry(itemStack.id)).flagB > 0 & mapInfo.flagB != 3) {
                  sb.append("/");
                  sb.append(UiRenderer.getRaceName(mapInfo.flagC, mapInfo.flagB));
               }

               sb.append("*");
               sb.append(itemStack.count);
            }
         }
      }

      if(characterInfo.countSecondGroup() > 0) {
         sb.append("/m");
         sb.append("/m");
         sb.append("Выберите одно вознаграждение");

         for(int i = 0; i < 5; ++i) {
            ItemStack itemStack;
            if((itemStack = characterInfo.secondGroup[i]).id > 0) {
               sb.append("/m");
               sb.append(ShortStringCache.getString(itemStack.id));
               MapInfo mapInfo;
               if((mapInfo = ObjectCache.getEntry(itemStack.id)).flagB > 0 & mapInfo.flagB != 3) {
                  sb.append("/");
                  sb.append(UiRenderer.getRaceName(mapInfo.flagC, mapInfo.flagB));
               }

               sb.append("*");
               sb.append(itemStack.count);
            }
         }
      }

      // Shown in a 132 by 153 area, the same size paintDescriptionAt uses in state 2.
      UiRenderer.showDescriptionAt(GameData.getEntryName(this.selectedIndex), sb.toString(), 132, 153);
      this.state = 2;
   }

   public final void paint(Graphics g) {
      // States 1, 3 and 6 are waiting states and draw only the waiting indicator.
      if(this.state != 1 && this.state != 3 && this.state != 6) {
         if(this.state == 5) {
            this.canvas.npcMenu2.paint(g, false);
            UiRenderer.paintMessage(g);
         } else if(this.state == 0 || this.state == 4) {
            this.canvas.npcMenu2.paint(g, true);
            UiRenderer.paintLeftPanel(g);
            this.paintList(g);
            // In state 4 the result message is drawn over the list, which stays visible
            // underneath.
            if(this.state == 4) {
               UiRenderer.paintMessage(g);
            }
         } else if(this.state == 2) {
            this.canvas.npcMenu2.paint(g, true);
            UiRenderer.paintLeftPanel(g);
            UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop, 132, 153);
            UiRenderer.paintFrameBottom(g);
            UiRenderer.paintLabelsRow(g, "Принять ", "Не брать", 16777215, 45, UiRenderer.panelTop, 108, 141);
         }
      } else {
         UiRenderer.paintWaiting(g);
      }

   }

   private void paintList(Graphics g) {
      g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      // Scroll markers and rows are drawn only when entries exist, while the frame bottom is
      // always drawn.
      if(GameData.getEntryCount() > 0) {
         int totalEntries = GameData.getEntryNames().length;
         int maxVisible = UiRenderer.getMaxVisibleLines();
         UiRenderer.paintScrollMarkers(g, 33, UiRenderer.panelTop, 15, totalEntries, this.scrollOffset, maxVisible, UiRenderer.getLineHeight());
         UiRenderer.paintOptionList(g, GameData.getEntryNames(), this.selectedIndex, this.scrollOffset, 33);
      }

      UiRenderer.paintFrameBottom(g);
   }
}
