/*
 * Lists clan members from ClanData page by page with a cursor, and lets the player kick the
 * selected member. The mode byte drives both keys and painting. startLoading sets mode 3; update
 * then loads the icons, sends the list request and waits in mode 2 until ClanData is expanded,
 * after which mode 0 browses the list. Mode 5 asks to confirm a kick, mode 4 waits for its reply
 * and mode 1 shows the outcome. update must be called repeatedly for the waits to end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MemberListScreen {
   private MainCanvas controller;
   private int rowHeight;
   private int visibleRows;
   private int listTop;
   private int footerHeight;
   private int scrollTop;
   private int cursor;
   private byte mode;
   private static final String[] statusNames = new String[]{"Оффлайн", "Онлайн"};

   public MemberListScreen(MainCanvas controller) {
      this.controller = controller;
      this.rowHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
      this.listTop = 15;
      this.footerHeight = this.rowHeight + 15 + 13;
      // With a 12-pixel font, rowHeight is 14, footerHeight is 42 and visibleRows is (153 - 15 -
      // 42) / 14 = 6.
      this.visibleRows = (153 - this.listTop - this.footerHeight) / this.rowHeight;
      // -1 in both scrollTop and cursor marks an empty list, and paintList draws no rows then.
      this.scrollTop = -1;
      this.cursor = -1;
   }

   public final void startLoading() {
      this.mode = 3;
      ScreenUtil.frameCounter = 0;
   }

   private static void restoreViews() {
      ClanData.clearArrays();
      GameImages.releaseFactionAssistant();
      GameImages.releaseFactionManager();
   }

   public final void handleKey(int key) {
      if (this.mode == 0) {
         // A kick needs a member under the cursor.
         if ((key == 5 || key == 21) && this.cursor >= 0) {
            UiRenderer.showConfirm("Кикнуть игрока?", (byte)1);
            this.mode = 5;
         } else if (key == 22) {
            // Back releases the member arrays and the icons loaded in update.
            restoreViews();
            this.controller.leaveScreen(23);
            this.controller.changeScreen(21);
         } else {
            int relativePos;
            if (key == 3) {
               // Up and down keep the cursor inside the current page, and down also stops at the
               // last member.
               if ((relativePos = this.cursor - this.scrollTop) > 0) {
                  this.cursor--;
               }
            } else if (key == 1) {
               if ((relativePos = this.cursor - this.scrollTop) < this.visibleRows - 1 & this.cursor + 1 < ClanData.getCount()) {
                  this.cursor++;
               }
            } else if (key == 0) {
               // page back, wrapping around to the last page
               if (this.scrollTop > 0) {
                  this.scrollTop -= this.visibleRows;
                  this.cursor = this.scrollTop;
               } else if (this.visibleRows < ClanData.getCount()) {
                  // Wrapping back jumps to the first row of the last page. For example, 13 members
                  // with 6 rows gives (13 + 5) / 6 = 3 pages, so scrollTop becomes 12.
                  this.scrollTop = (ClanData.getCount() + this.visibleRows - 1) / this.visibleRows;
                  this.scrollTop--;
                  this.scrollTop *= this.visibleRows;
                  this.cursor = this.scrollTop;
               }
            } else if (key == 2) {
               if (this.scrollTop + this.visibleRows < ClanData.getCount()) {
                  this.scrollTop += this.visibleRows;
                  this.cursor = this.scrollTop;
               } else if (this.scrollTop != 0) {
                  this.scrollTop = 0;
                  this.cursor = this.scrollTop;
               }
            }
         }
      } else if (this.mode == 1) {
         if (key == 5 || key == 21 || key == 22) {
            this.mode = 0;
         } else if (key == 3) {
            UiRenderer.scrollMessageUp();
         } else if (key == 1) {
            UiRenderer.scrollMessageDown();
         }
      } else if (this.mode == 5) {
         if (key == 5 || key == 21) {
            // The armed flag is cleared before the request, so update waits in mode 4 until the
            // reply sets it.
            ClanData.setArmed(false);
            PacketSender.sendShortInt(
               PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), ClanData.getIds()[this.cursor]
            );
            this.mode = 4;
            ScreenUtil.frameCounter = 0;
         } else if (key == 22) {
            this.mode = 0;
         }
      }
   }

   private static void reloadViews() {
      GameImages.loadFactionAssistant();
      GameImages.loadFactionManager();
   }

   public final void update() {
      if (this.mode == 3) {
         reloadViews();
         // The expanded flag is cleared before the request goes out, so mode 2 ends only once the
         // flag is set again.
         ClanData.setExpanded(false);
         this.mode = 2;
         ScreenUtil.frameCounter = 0;
         PacketSender.sendBlankCommand(PlayerState.getInstance().dayIndex);
      }

      if (this.mode == 2) {
         if (ClanData.isExpanded()) {
            this.resetCursor();
            this.mode = 0;
         }
      } else if (this.mode == 4 && ClanData.isArmed()) {
         byte result = ClanData.getPhase();
         StringBuffer sb = new StringBuffer();
         if (result == 0) {
            sb.append("Kick успешен");
            ClanData.removeAt(this.cursor);
            // After removal the cursor stays on the page, moving up if it was on the last member.
            // If the page became empty, the view moves back a page: 7 members with scrollTop 6
            // leaves 6 members, and scrollTop becomes 0. An empty list sets scrollTop to 0 and
            // cursor to -1.
            if (this.scrollTop < ClanData.getCount()) {
               if (this.cursor >= ClanData.getCount()) {
                  this.cursor--;
               }
            } else if (ClanData.getCount() == 0) {
               this.scrollTop = 0;
               this.cursor = -1;
            } else {
               this.scrollTop -= this.visibleRows;
               this.cursor = this.scrollTop;
            }
         } else if (result == 1) {
            sb.append("Некомпетентность");
         } else if (result == 2) {
            sb.append("Пользователи не существуют ");
         } else if (result == 3) {
            sb.append("Невозможно выгнать");
         } else if (result == 4) {
            sb.append("Невозможно кикнуть");
         } else {
            sb.append("Неожиданная ошибка");
         }

         UiRenderer.showMessage(sb.toString(), (byte)1);
         this.mode = 1;
      }
   }

   private void resetCursor() {
      if (ClanData.getCount() == 0) {
         this.scrollTop = -1;
         this.cursor = -1;
      } else {
         this.cursor = 0;
         this.scrollTop = 0;
      }
   }

   public final void paint(Graphics g) {
      if (this.mode == 3 || this.mode == 2 || this.mode == 4) {
         UiRenderer.paintWaiting(g);
      } else {
         this.paintList(g);
         if (this.mode == 1) {
            UiRenderer.paintMessage(g);
         } else if (this.mode == 5) {
            UiRenderer.paintChoice(g);
         }

         UiRenderer.paintFrameBottom(g);
      }
   }

   private void paintList(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.controller.npcMenu2.paint(g, true);
      g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      int remaining = this.scrollTop < 0 ? 0 : ClanData.getCount() - this.scrollTop;

      for (int i = 0; i < this.visibleRows & i < remaining; i++) {
         int y = UiRenderer.panelTop + this.listTop + i * this.rowHeight;
         if (i + this.scrollTop == this.cursor) {
            g.setColor(9699257);
         } else {
            g.setColor(16777215);
         }

         // Names use anchor 24, TOP|RIGHT, so they end at x 107, while the status text starts at
         // 112.
         g.drawString(ClanData.getNames()[i + this.scrollTop], 107, y, 24);
         byte level = ClanData.getLevels()[i + this.scrollTop];
         // The level byte, 0 or 1, picks an entry of statusNames.
         g.drawString(statusNames[level], 112, y, 20);
         byte kind;
         if ((kind = ClanData.getKinds()[i + this.scrollTop]) == 2) {
            g.drawImage(GameImages.getFactionManager(), 47, y + 2, 20);
         } else if (kind == 1) {
            g.drawImage(GameImages.getFactionAssistant(), 47, y + 2, 20);
         }
      }

      int footerY = UiRenderer.panelTop + 153 - 15 - 13;
      GameImages.drawArrowUp(g, 70, footerY);
      GameImages.drawArrowDown(g, 121, footerY);
      // The footer shows the current page and the total page count, rounded up.
      GameImages.drawValuePairWide(g, this.scrollTop / this.visibleRows + 1, (ClanData.getCount() + this.visibleRows - 1) / this.visibleRows, 99, footerY);
   }
}
