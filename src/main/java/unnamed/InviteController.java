/*
 * Drives an invite or request dialog through a small state byte. State 0 is a request taken from
 * Settings, 2 is a union confirmation taken from ClanData, 1 is a cancellation message, and -1
 * means no invite yet. handleInvite picks the source and state, handleRequest shows the dialog
 * text for state 0, handleKey routes keys by state to the accept, decline or dismiss handler, and
 * render paints the matching dialog. Accepting a state 0 request sends a response and sets
 * pending, after which handleResponse polls Settings for the other side's reply or cancellation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InviteController {
   public GameManager screen;
   /**
    * Starting at -1 makes handleKey and render do nothing until handleInvite sets a state.
    */
   private byte state;
   /**
    * Set when a state 0 request is accepted; handleResponse does nothing while it is false and
    * clears it once a reply or cancellation is handled.
    */
   private boolean pending;
   private int otherId;
   private String otherName;

   public InviteController() {
      this.pending = false;
      this.state = -1;
   }

   /**
    * The Settings path is checked first, so when both sources hold an invite the ClanData one
    * waits for a later call. Each path clears its own flags so the same invite is not taken twice.
    * The Settings path only records the sender and leaves the dialog to handleRequest, while the
    * ClanData path shows the union question at once.
    */
   public final void handleInvite() {
      String raceName;
      if (Settings.getDebug()) {
         this.otherId = Settings.getCount();
         this.otherName = Settings.getLabel();
         this.state = 0;
         Settings.setDebug(false);
         Settings.setActive(false);
      } else {
         int total;
         if (ClanData.isHidden()) {
            ClanData.setHidden(false);
            total = ClanData.getTotal();
            this.otherId = total;
            this.otherName = ClanData.getTitle();
            raceName = UiRenderer.getRaceName(ClanData.getKind(), ClanData.getSub());
            UiRenderer.showChoice((new StringBuffer(String.valueOf(this.otherName))).append("/").append(raceName).append(" Вы действительно хотите объединиться ?").toString(), "Да", "Нет", (byte)2);
            this.state = 2;
         }
      }

   }

   /**
    * Checks the same two flags as handleInvite but does not clear them.
    */
   public static boolean hasInvite() {
      if (Settings.getDebug()) {
         return true;
      } else if (ClanData.isHidden()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Chooses the question text by request type 16, 17, 24, 20 or 21, and any other type shows no
    * dialog. Type 20 names the sender from Settings.getName() rather than otherName. Type 21
    * starts with the first answer selected so handleAccept can run its two-step confirmation.
    */
   public final void handleRequest() {
      StringBuffer buffer;
      if (this.state == 0) {
         byte requestType = Settings.getLevel();
         String raceName = UiRenderer.getRaceName(Settings.getSlot(), Settings.getIndex());
         if (requestType == 16) {
            UiRenderer.showChoice((new StringBuffer(String.valueOf(this.otherName))).append("/").append(raceName).append(" Принять запрос от PK ? ").toString(), "Да", "Нет", (byte)2);
         } else if (requestType == 17) {
            UiRenderer.showChoice((new StringBuffer(String.valueOf(this.otherName))).append("/").append(raceName).append("С требованиями вашей сделки, действительно ли принимать?").toString(), "Да", "Нет", (byte)2);
         } else if (requestType == 24) {
            UiRenderer.showChoice((new StringBuffer(String.valueOf(this.otherName))).append("/").append(raceName).append(" Вы хотите объединиться?").toString(), "Да", "Нет", (byte)2);
         } else if (requestType == 20) {
            buffer = new StringBuffer();
            buffer.append(" ");
            buffer.append(Settings.getName());
            buffer.append(" Вас приглашают в клан, вы хотите вступить в клан? ");
            UiRenderer.showChoice(buffer.toString(), "Да", "Нет", (byte)2);
         } else if (requestType == 21) {
            buffer = new StringBuffer();
            buffer.append(this.otherName);
            buffer.append("Является ли он вашим фаворитом ?");
            UiRenderer.showChoice(buffer.toString(), "Да", "Нет", (byte)2);
            UiRenderer.setSelectedIndex(0);
         }
      }

   }

   /**
    * Applies only while the state 0 dialog is open; switching to state 1 sends later keys to
    * handleDismiss and makes render paint the message.
    */
   public final void handleCancel() {
      if (this.state == 0 && Settings.getActive() && Settings.getChannel() == 0) {
         Settings.setActive(false);
         resetDuel();
         UiRenderer.showMessage("Другая сторона отменила приглашение!", (byte)2);
         this.state = 1;
      }

   }

   private static void resetDuel() {
      PendingRequest.setBusy(false);
   }

   /**
    * If neither the cancel condition nor the reply condition holds, pending stays set and a later
    * call checks again. A priority of 0 means the reply goes ahead by type: 16 sends an action to
    * the sender, 17 copies the sender into PendingRequest and sends the invite, and 24 changes
    * screen. Any other priority shows the same cancellation tip and clears busy.
    */
   public final void handleResponse() {
      if (!this.pending) {
         return;
      }

      if (Settings.getActive() && Settings.getChannel() == 0) {
         Settings.setActive(false);
         MapScreen.addTip("Другая сторона отменила приглашение!");
         resetDuel();
         this.pending = false;
         return;
      }

      if (Settings.getVerbose()) {
         byte requestType = Settings.getLevel();
         if (Settings.getPriority() == 0) {
            if (requestType == 16) {
               MapScreen.sendAction(false, this.otherId);
            } else if (requestType == 17) {
               PendingRequest.setRequestId(Settings.getCount());
               PendingRequest.setPartnerName(Settings.getLabel());
               PendingRequest.setPending(false);
               Settings.setDebug(false);
               PendingRequest.sendInvite();
            } else if (requestType == 24) {
               GameManager.changeScreen(1);
            }

            this.pending = false;
         } else {
            MapScreen.addTip("Другая сторона отменила приглашение!");
            this.pending = false;
            PendingRequest.setBusy(false);
         }
      }
   }

   public final void handleKey(int key) {
      if (this.state == 0) {
         this.handleAccept(key);
      } else if (this.state == 2) {
         this.handleDecline(key);
      } else if (this.state == 1) {
         this.handleDismiss(key);
      }

   }

   private void handleDismiss(int key) {
      if (UiRenderer.handleKey(key)) {
         GameManager.changeScreen(1);
      }

   }

   /**
    * Keys 5 and 21 accept, 22 declines, and other keys are ignored. For type 21 the first accept
    * only opens a second question whose answers are in reverse order.
    */
   private void handleAccept(int key) {
      StringBuffer buffer;
      if (Settings.getLevel() == 21) {
         if (UiRenderer.getSelectedIndex() == 0) {
            if (key == 5 || key == 21) {
               buffer = new StringBuffer();
               buffer.append("Вы обещаете");
               buffer.append(this.otherName);
               buffer.append("СВАДЬБА!");
               buffer.append(this.otherName);
               buffer.append("?");
               UiRenderer.showChoice(buffer.toString(), "Нет", "Да", (byte)2);
               UiRenderer.setSelectedIndex(1);
               return;
            }
         } else if (UiRenderer.getSelectedIndex() == 1) {
            // The confirmation dialog lists its answers the other way round, so the keys are swapped
            if (key != 5 && key != 21) {
               if (key == 22) {
                  key = 5;
               }
            } else {
               key = 22;
            }
         }
      }

      byte requestType;
      if (key == 5 || key == 21) {
         Settings.setVerbose(false);
         Settings.setActive(false);
         PacketSender.sendInviteResponse(PlayerState.getInstance().dayIndex, (byte)0);
         // Type 21 gets its own tip and leaves PendingRequest untouched; other types record the
         // type there, clear the partner name and mark it busy.
         if ((requestType = Settings.getLevel()) == 21) {
            MapScreen.addTip("У вас будет свадьба");
         } else {
            MapScreen.addTip("Соглашение принято");
            PendingRequest.setStateCode(requestType);
            PendingRequest.setPartnerName("");
            PendingRequest.setBusy(true);
         }

         this.pending = true;
         GameManager.changeScreen(1);
      } else if (key == 22) {
         PacketSender.sendInviteResponse(PlayerState.getInstance().dayIndex, (byte)1);
         GameManager.changeScreen(1);
      }

   }

   /**
    * Uses the same key mapping as handleAccept, but sends the answer as a boolean together with
    * otherId and tracks no pending reply.
    */
   private void handleDecline(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            PacketSender.sendBoolInt(PlayerState.getInstance().dayIndex, false, this.otherId);
            GameManager.changeScreen(1);
         }
      } else {
         PacketSender.sendBoolInt(PlayerState.getInstance().dayIndex, true, this.otherId);
         GameManager.changeScreen(1);
      }

   }

   /**
    * States 0 and 2 share the choice dialog, state 1 paints the message, and -1 paints nothing.
    */
   public final void render(Graphics graphics) {
      if (this.state != 0 && this.state != 2) {
         if (this.state == 1) {
            UiRenderer.paintMessage(graphics);
         }
      } else {
         UiRenderer.paintChoice(graphics);
      }

   }
}
