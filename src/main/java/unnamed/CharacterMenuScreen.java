/*
 * Shows a fixed list of eleven request labels, sends the chosen entry's request id to the server,
 * then shows the list that comes back. One byte state drives it: 0 is browsing, 1 is waiting after
 * the request went out, and 2 is viewing the reply list. checkPending must be polled while
 * waiting; it moves to state 2 once Settings reports its lock flag set. paint draws whichever view
 * the state selects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CharacterMenuScreen {
   private MainMenu owner;
   private byte state;
   private byte selectedIndex;
   /**
    * Index of the first visible label, kept so that selectedIndex always stays inside the window
    * of getMaxVisibleLines rows.
    */
   private byte scrollOffset;
   private String[] labels = new String[]{"На основных признаках ", "Включить атаку", "Навыки  ", "Введение ", "Очистка вещи ", "Вещь улучшается ", "Деньги [Qdayz]", "Питомец представлен", "Питомец в яйце", "Питомцы на развитии ", "Питомцы Zhuansheng "};

   public CharacterMenuScreen(MainMenu owner) {
      this.owner = owner;
   }

   public final void reset() {
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.state = 0;
   }

   /**
    * Acts only in state 1. It clears the flag so the same reply is not loaded twice, then fills
    * the renderer's list from Settings.getTag inside a 132 by 153 area.
    */
   public final void checkPending() {
      if (this.state == 1 && Settings.isLocked()) {
         Settings.setLocked(false);
         UiRenderer.setList(Settings.getTag(), 132, 153);
         this.state = 2;
      }

   }

   public final void handleKey(int key) {
      if (this.state == 0) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               // Hands control back to the owning menu by resetting its state; this screen's own
               // state is left unchanged.
               this.owner.state = 0;
            } else if (key == 3) {
               if (this.selectedIndex > 0) {
                  --this.selectedIndex;
                  if (this.selectedIndex < this.scrollOffset) {
                     --this.scrollOffset;
                  }
               }
            } else if (key == 1 && this.selectedIndex < this.labels.length - 1) {
               ++this.selectedIndex;
               // Scrolls so the selection stays on the last visible row: with 5 visible lines and
               // scrollOffset 0, moving to index 5 gives 6 > 5, so scrollOffset becomes 1.
               if (this.selectedIndex + 1 > this.scrollOffset + UiRenderer.getMaxVisibleLines()) {
                  this.scrollOffset = (byte)(this.selectedIndex + 1 - UiRenderer.getMaxVisibleLines());
               }
            }
         } else {
            // Request ids for the menu entries start at 4
            byte requestType = (byte)(4 + this.selectedIndex);
            ScreenUtil.frameCounter = 0;
            // Cleared before sending so that checkPending only reacts to a lock set after this
            // request.
            Settings.setLocked(false);
            PacketSender.sendByteValue(PlayerState.getInstance().dayIndex, requestType);
            this.state = 1;
         }
      } else if (this.state == 2) {
         if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
               UiRenderer.scrollListUp();
            } else if (key == 1) {
               UiRenderer.scrollListDown();
            }
         } else {
            this.state = 0;
         }
      }

   }

   public final void paint(Graphics g) {
      if (this.state != 0 && this.state != 1) {
         if (this.state == 2) {
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            UiRenderer.paintRightPanel(g);
            UiRenderer.paintListAt(g, UiRenderer.columnX, UiRenderer.panelTop, 132, 153);
         }
      } else {
         g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
         UiRenderer.paintRightPanel(g);
         int count = this.labels.length;
         int visibleLines = UiRenderer.getMaxVisibleLines();
         UiRenderer.paintScrollMarkers(g, UiRenderer.columnX - 133 - 8, UiRenderer.panelTop, 15, count, this.scrollOffset, visibleLines, UiRenderer.getLineHeight());
         UiRenderer.paintOptionList(g, this.labels, this.selectedIndex, this.scrollOffset, UiRenderer.columnX);
         // The label list stays drawn under the waiting indicator while the request is
         // outstanding.
         if (this.state == 1) {
            UiRenderer.paintWaiting(g);
         }
      }

   }
}
