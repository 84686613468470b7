/*
 * Runs the siege entry dialog over the NPC menu as a three-state machine: 0 shows a message, 1
 * asks for confirmation, and 2 waits for the server's reply. requestSiege picks the first state
 * from clan data and handleKey advances it. claimReward turns the reply into a message and returns
 * to state 0. render paints the overlay for the current state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SiegeScreen {
   private MainCanvas host;
   /**
    * Holds 0, 1 or 2 as described above, and starts at 0.
    */
   private byte siegeState;
   private String notMemberText = "Вас нет в клане, вам не дадут награду";
   private String siegeTitle = "Осада";
   private String siegePrompt = "Участвовать в осаде стоит: 20 монет вы хотите?";
   private int rewardCost = 500;

   public SiegeScreen(MainCanvas host) {
      this.host = host;
   }

   /**
    * A player not in a clan (state 0), or one whose rank is not 2, only gets a message; rank 2
    * gets the confirm prompt.
    */
   public final void requestSiege() {
      String prompt;
      if(ClanData.getState() == 0) {
         UiRenderer.showMessage(this.notMemberText, (byte)1);
         this.siegeState = 0;
      } else if(ClanData.getRank() != 2) {
         UiRenderer.showMessage(this.siegeTitle, (byte)1);
         this.siegeState = 0;
      } else {
         prompt = this.siegePrompt;
         UiRenderer.showConfirm(prompt, (byte)1);
         this.siegeState = 1;
      }

   }

   /**
    * Has no effect outside state 2, or until GameState3 reports the reply as ready, so it must be
    * called again until the reply arrives.
    */
   public final void claimReward() {
      if(this.siegeState == 2) {
         if(GameState3.getSessionReady()) {
            byte result = GameState3.getPageIndex();
            StringBuffer buffer = new StringBuffer();
            if(result == 0) {
               buffer.append("Награда");
               // Result 0 deducts rewardCost (500) from both profile and pet money and sets both
               // experience values from GameState3.
               PlayerState.getInstance().profile.addMoney(-this.rewardCost);
               PlayerState.getInstance().pet.addMoney(-this.rewardCost);
               PlayerState.getInstance().profile.exp = GameState3.getTickCounter();
               PlayerState.getInstance().pet.exp = GameState3.getTickCounter();
            } else if(result == 1) {
               buffer.append(this.notMemberText);
            } else if(result == 2) {
               buffer.append(this.siegeTitle);
            } else if(result == 3) {
               buffer.append("Вы не можете быть награждённым");
            } else if(result == 4) {
               buffer.append("Претендент был идентифицирован!");
            } else if(result == 5) {
               buffer.append("Вы не участвовали в осаде,,,,");
            } else if(result == 6) {
               buffer.append("Вы проиграли!");
            } else if(result == 7) {
               buffer.append("Недостаточно денег!");
            } else {
               buffer.append("Неожиданная ошибка");
            }

            String message = buffer.toString();
            UiRenderer.showMessage(message, (byte)1);
            this.siegeState = 0;
         }

      }
   }

   /**
    * In state 2 every key is ignored until claimReward moves the state back to 0.
    */
   public final void handleKey(int key) {
      if(this.siegeState == 0) {
         if(UiRenderer.handleKey(key)) {
            this.host.leaveScreen(35);
            this.host.changeScreen(0);
         }

      } else {
         if(this.siegeState == 1) {
            // Keys 21 and 5 confirm. The ready flag is cleared before the request is sent, so only
            // the new reply ends the wait.
            if(key == 21 || key == 5) {
               ScreenUtil.frameCounter = 0;
               GameState3.setSessionReady(false);
               PacketSender.sendSimpleOpen7( PlayerState.getInstance().dayIndex);
               this.siegeState = 2;
               return;
            }

            // Key 22 cancels, leaving screen 35 for screen 0, the same way the message state does.
            if(key == 22) {
               this.host.leaveScreen(35);
               this.host.changeScreen(0);
               return;
            }
         }

      }
   }

   public final void render(Graphics graphics) {
      // The NPC menu is painted first so that each overlay appears on top of it.
      this.host.npcMenu2.paint(graphics, true);
      if(this.siegeState == 0) {
         UiRenderer.paintMessage(graphics);
      } else {
         if(this.siegeState == 1) {
            UiRenderer.paintChoice(graphics);
            return;
         }

         if(this.siegeState == 2) {
            UiRenderer.paintWaiting(graphics);
            return;
         }

      }
   }
}
