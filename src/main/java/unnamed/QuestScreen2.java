/*
 * Lists the player's quests from GameState, lets one be opened for details and abandoned, and
 * returns to screen 1 when closed. enable sets state 5; the next update loads two status images,
 * clears the trade-open flag and sends a query. State 2 then waits for that flag and shows either
 * the list (state 0) or the no-quests message (state 4). Selecting a quest sends a level query and
 * waits in state 3 for the fight-over flag before showing details in state 1, where abandoning
 * sends a request and drops the entry locally.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen2 {
   private ScreenManager owner;
   private byte selectedIndex;
   private byte scrollOffset;
   private byte state;

   public QuestScreen2(ScreenManager owner) {
      this.owner = owner;
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      // Starts in waiting state 2, so paint shows the waiting indicator until update sees the
      // trade-open flag.
      this.state = 2;
   }

   public final void enable() {
      this.state = 5;
      ScreenUtil.frameCounter = 0;
   }

   public final void show() {
      loadSkillAssets();
   }

   private static void loadSkillAssets() {
      GameImages.loadImage83();
      GameImages.loadImage84();
   }

   private static void releaseSkillAssets() {
      GameImages.releaseImage83();
      GameImages.releaseImage84();
   }

   public final void update() {
      if (this.state == 5) {
         loadSkillAssets();
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         this.state = 2;
         ScreenUtil.frameCounter = 0;
         // Cleared before the query is sent, so state 2 moves on only once the flag is set again
         // after this request.
         GameState.setTradeOpen(false);
         PacketSender.sendQueryPending(PlayerState.getInstance().dayIndex);
      } else if (this.state == 2) {
         if (GameState.isTradeOpen()) {
            if (GameState.getSkillCount() > 0) {
               this.state = 0;
            } else {
               // An empty reply goes straight to the no-quests message in state 4.
               this.showNoQuests();
            }
         }
      } else if (this.state == 3 && GameState.isFightOver()) {
         // The detail view uses the selected quest's name as its title and GameState's kill report
         // as its text. setSelectedIndex(-1) ensures no abandon confirmation starts out shown.
         UiRenderer.showDescriptionAt(GameState.getSkillName(this.selectedIndex), GameState.buildKillReport(), 132, 153);
         UiRenderer.setSelectedIndex(-1);
         this.state = 1;
      }

   }

   public final void handleKey(int key) {
      if (this.state == 4) {
         this.handleConfirm(key);
      } else if (this.state == 0) {
         this.handleList(key);
      } else if (this.state == 1) {
         this.handleDialog(key);
      }

   }

   /**
    * Runs only in state 4, the no-quests message. Keys 5, 21 and 22 release the images, dispose
    * screen 9 and switch to screen 1; other keys are ignored.
    */
   private void handleConfirm(int key) {
      if (key == 5 || key == 21 || key == 22) {
         releaseSkillAssets();
         this.owner.disposeScreen(9);
         this.owner.switchScreen(1);
      }

   }

   private void handleList(int key) {
      if (key == 5 || key == 21) {
         // Nothing is sent when the list is empty, but the key is still consumed.
         if (GameState.getSkillCount() > 0) {
            this.state = 3;
            ScreenUtil.frameCounter = 0;
            GameState.setFightOver(false);
            // The query carries the selected quest's power value. update then waits in state 3 for
            // the fight-over flag that was cleared just above.
            PacketSender.sendLevelQuery(PlayerState.getInstance().dayIndex, GameState.getSkillPower(this.selectedIndex));
         }
         return;
      }

      if (key == 22) {
         releaseSkillAssets();
         this.owner.disposeScreen(9);
         this.owner.switchScreen(1);
      } else if (key == 3) {
         if (GameState.getSkillCount() > 0 && this.selectedIndex > 0) {
            --this.selectedIndex;
            if (this.selectedIndex < this.scrollOffset) {
               --this.scrollOffset;
            }
         }
      } else if (key == 1 && GameState.getSkillCount() > 0 && this.selectedIndex < GameState.getSkillCount() - 1) {
         ++this.selectedIndex;
         // Keeps the selection on the last visible row: with 6 visible lines and scrollOffset 0,
         // moving to index 6 gives 7 > 6, so scrollOffset becomes 1.
         if (this.selectedIndex + 1 > this.scrollOffset + UiRenderer.getMaxVisibleLines()) {
            this.scrollOffset = (byte)(this.selectedIndex + 1 - UiRenderer.getMaxVisibleLines());
         }
      }

   }

   private void handleDialog(int key) {
      // Selected index 1 means the abandon confirmation is showing
      if (UiRenderer.getSelectedIndex() == 1) {
         // While the confirmation shows, key 22 only closes it and other non-confirm keys do
         // nothing.
         if (key != 5 && key != 21) {
            if (key == 22) {
               UiRenderer.setSelectedIndex(-1);
            }
            return;
         }

         UiRenderer.setSelectedIndex(-1);
         // Abandoning sends the quest's power value, then removes the entry locally without
         // waiting for a reply.
         PacketSender.sendRateLimit(PlayerState.getInstance().dayIndex, GameState.getSkillPower(this.selectedIndex));
         GameState.removeSkill(this.selectedIndex);
         if (GameState.getSkillCount() > 0) {
            // If the removed quest was the last one, the cursor steps back one and the scroll
            // window follows it.
            if (this.selectedIndex >= GameState.getSkillCount()) {
               --this.selectedIndex;
               if (this.selectedIndex < this.scrollOffset) {
                  --this.scrollOffset;
               }
            }

            this.state = 0;
            return;
         }

         // -1 marks that nothing is selected once the last quest is gone, and the screen moves on
         // to the no-quests message.
         this.selectedIndex = -1;
         this.showNoQuests();
         return;
      }

      if (key != 5 && key != 21) {
         if (key == 22) {
            this.state = 0;
            return;
         }

         if (key == 3) {
            UiRenderer.scrollDescriptionUp();
            return;
         }

         if (key == 1) {
            UiRenderer.scrollDescriptionDown();
         }
         return;
      }

      // Opens the abandon question. Marking selected index 1 routes the next keys into the
      // confirmation branch at the start of this method.
      UiRenderer.showConfirm("Вы хотите отказаться от квеста?", (byte)1);
      UiRenderer.setSelectedIndex(1);
   }

   public final void paint(Graphics g) {
      if (this.state != 5 && this.state != 2 && this.state != 3) {
         if (this.state == 0) {
            this.paintList(g);
         } else if (this.state == 1) {
            this.paintConfirm(g);
         } else if (this.state == 4) {
            this.owner.mainMenuScreen.renderMenu(g, true, false);
            UiRenderer.paintMessage(g);
         }
      } else {
         UiRenderer.paintWaiting(g);
      }

   }

   private void paintConfirm(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.owner.mainMenuScreen.render(g, true);
      UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop, 132, 153);
      UiRenderer.paintLabelsRow(g, "Отказаться", "Назад", 16777215, 45, UiRenderer.panelTop, 108, 141);
      // The choice overlay is drawn only while a confirmation is pending, matching the check in
      // handleDialog.
      if (UiRenderer.getSelectedIndex() != -1) {
         UiRenderer.paintChoice(g);
      }

   }

   private void paintList(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.owner.mainMenuScreen.render(g, true);
      if (GameState.getSkillCount() > 0) {
         UiRenderer.paintScrollMarkers(g, 33, 0, UiRenderer.getContentTop(), GameState.getSkillCount(), this.scrollOffset, UiRenderer.getMaxVisibleLines(), UiRenderer.getLineHeight());
         UiRenderer.paintOptionList(g, GameState.getSkillNames(), this.selectedIndex, this.scrollOffset, 33);
         int top = UiRenderer.getContentTop() + 1;
         int remaining = GameState.getSkillCount() - this.scrollOffset;

         for (int row = 0; row < UiRenderer.getMaxVisibleLines() & row < remaining; ++row) {
            // Each visible row gets a status image at x 135, using image 83 when the quest is
            // active and image 84 otherwise. The image is spaced by the same line height as the
            // list rows.
            g.drawImage(GameState.isSkillActive((byte)(row + this.scrollOffset)) ? GameImages.getImage83() : GameImages.getImage84(), 135, top + row * UiRenderer.getLineHeight(), 20);
         }
      }

      UiRenderer.paintFrameBottom(g);
   }

   private void showNoQuests() {
      UiRenderer.showMessage("Квестов нет", (byte)1);
      this.state = 4;
   }
}
