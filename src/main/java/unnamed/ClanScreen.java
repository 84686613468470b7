/*
 * Runs the clan menu as a state machine held in the byte state: 0 browses the menu, 1 shows a
 * message, 2, 4 and 6 wait for a yes or no answer, and 3, 5 and 7 wait for a server reply.
 * handleKey moves between these states, and on a confirmation it clears a ClanData flag, sends a
 * packet and enters the matching waiting state. update polls that flag each frame, and once it is
 * set again turns the result byte into a message and drops to state 1. paint draws the menu plus
 * the overlay for the current state, and confirmClanName is the only way into state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanScreen {
   /**
    * Canvas that owns this screen, used to switch screens and to reach npcMenu2 for painting.
    */
   private MainCanvas owner;
   /**
    * Index into menuItems of the highlighted entry, kept between 0 and menuItems.length - 1 by the
    * up and down keys.
    */
   private int cursor;
   /**
    * Index of the first visible menu entry, moved so the cursor always stays inside the visible
    * window.
    */
   private int scrollOffset;
   /**
    * The order matters: handleKey picks each action by cursor index 0 to 7, so reordering these
    * entries changes which action runs.
    */
   public static final String[] menuItems = new String[]{"Создать клан", "Поддержать клан", "Вступить в клан", "Управление кланом", "Уйти из клана", "Удаление клана", "Список кланов", "Запасы"};
   private byte state;
   /**
    * Name stored by confirmClanName and sent with the creation packet when state 2 is confirmed.
    */
   private String clanName;

   public ClanScreen(MainCanvas owner) {
      this.owner = owner;
   }

   /**
    * Puts the screen back on the first entry in browse mode, with no overlay.
    */
   public final void reset() {
      this.cursor = 0;
      this.scrollOffset = 0;
      this.state = 0;
   }

   public final void update() {
      // Asks for a repaint on every call, even when nothing changed, so the waiting overlay keeps
      // animating.
      GameLoop.repaintPending = true;
      StringBuffer message;
      if(this.state == 3) {
         // The flag was cleared just before the creation packet was sent, so this stays false
         // until the reply arrives and the screen keeps waiting.
         if(ClanData.isEnabled()) {
            // Each known result code 0 to 8 has its own text, and any other value falls through to
            // the generic error.
            byte result = ClanData.getTier();
            message = new StringBuffer();
            if(result == 0) {
               message.append("Клан успешно создан");
            } else if(result == 1) {
               message.append("Название слишком большое, сделайте меньше");
            } else if(result == 2) {
               message.append("Недостаточно престижа");
            } else if(result == 3) {
               message.append("Недостаточно денег");
            } else if(result == 4) {
               message.append("Существующие кланы");
            } else if(result == 5) {
               message.append("Такой клан уже существует");
            } else if(result == 6) {
               message.append("Поддержать другой клан");
            } else if(result == 7) {
               message.append("Нельзя создать клан");
            } else if(result == 8) {
               message.append("Недостаточный уровень");
            } else {
               message.append("Неожиданная ошибка");
            }

            UiRenderer.showMessage(message.toString(), (byte)1);
            // Moving to state 1 makes the next key 5, 21 or 22 dismiss the message and return to
            // the menu.
            this.state = 1;
            return;
         }
      } else if(this.state == 5) {
         if(ClanData.isAlerted()) {
            byte result = ClanData.getStage();
            message = new StringBuffer();
            if(result == 0) {
               message.append("Успешно ушёл из клана");
            } else if(result == 1) {
               message.append("Нельзя уйти из клана");
            }

            UiRenderer.showMessage(message.toString(), (byte)1);
            this.state = 1;
            return;
         }
      } else if(this.state == 7 && ClanData.isOpen()) {
         byte result = ClanData.getMode();
         message = new StringBuffer();
         if(result == 0) {
            message.append("Клан успешно удалён");
            // Clearing the state to 0 makes the membership checks in handleKey treat the player as
            // clanless after a deletion.
            ClanData.setState(0);
         } else if(result == 1) {
            message.append("У вас нет полномочий, вам нельзя удалять клан");
         } else if(result == 2) {
            message.append("Клан недействителен");
         }

         UiRenderer.showMessage(message.toString(), (byte)1);
         this.state = 1;
      }

   }

   public final void handleKey(int key) {
      if(this.state == 0) {
         if(key == 5 || key == 21) {
            if(this.cursor == 0) {
               // A positive ClanData state means the player already belongs to a clan, so creating
               // one is refused with that clan's message.
               if(ClanData.getState() > 0) {
                  StringBuffer text;
                  (text = new StringBuffer()).append(" Вы присоединились  ");
                  text.append(ClanData.getMessage());
                  text.append("Сначала удали старый клан, а затем создавай новый ");
                  UiRenderer.showMessage(text.toString(), (byte)1);
                  this.state = 1;
                  return;
               }

               // Prepares the input form before switching to screen 18, so that the form starts at
               // step 0.
               ClanInputForm.setPendingState(17);
               ClanInputForm.setStep(0);
               this.owner.changeScreen(18);
               return;
            }

            if(this.cursor == 1) {
               if(ClanData.getState() > 0) {
                  StringBuffer text;
                  (text = new StringBuffer()).append("Вы имеете");
                  text.append(ClanData.getMessage());
                  text.append(" Член клана ушёл из клана ");
                  UiRenderer.showMessage(text.toString(), (byte)1);
                  this.state = 1;
                  return;
               }

               this.owner.changeScreen(19);
               return;
            }

            if(this.cursor == 2) {
               this.owner.changeScreen(20);
               return;
            }

            if(this.cursor == 3) {
               if(ClanData.getState() == 0) {
                  String text = "Вы - не член клана, действие недействительно";
                  UiRenderer.showMessage("Вы - не член клана, действие недействительно", (byte)1);
                  this.state = 1;
                  return;
               }

               // Rank 0 may not manage the clan.
               if(ClanData.getRank() == 0) {
                  String text = "Вы не можете управлять кланом";
                  UiRenderer.showMessage("Вы не можете управлять кланом", (byte)1);
                  this.state = 1;
                  return;
               }

               this.owner.changeScreen(21);
               return;
            }

            if(this.cursor == 4) {
               if(ClanData.getState() == 0) {
                  String text = "Вы - не член клана, действие недействительно";
                  UiRenderer.showMessage("Вы - не член клана, действие недействительно", (byte)1);
                  this.state = 1;
                  return;
               }

               // Rank 2 is refused leaving here, but in the cursor 5 branch it is the only rank
               // allowed to delete.
               if(ClanData.getRank() == 2) {
                  String text = "Нельзя уйти из клана";
                  UiRenderer.showMessage("Нельзя уйти из клана", (byte)1);
                  this.state = 1;
                  return;
               }

               String text = "Уйти из клана? - ";
               UiRenderer.showConfirm("Уйти из клана? - ", (byte)1);
               this.state = 4;
               return;
            }

            if(this.cursor == 5) {
               if(ClanData.getState() == 0) {
                  String text = "Вы - не член клана, действие недействительно";
                  UiRenderer.showMessage("Вы - не член клана, действие недействительно", (byte)1);
                  this.state = 1;
                  return;
               }

               if(ClanData.getRank() != 2) {
                  String text = "Нельзя удалить клан";
                  UiRenderer.showMessage("Нельзя удалить клан", (byte)1);
                  this.state = 1;
                  return;
               }

               String text = "Удалить клан? - ";
               UiRenderer.showConfirm("Удалить клан? - ", (byte)1);
               this.state = 6;
               return;
            }

            if(this.cursor == 6) {
               this.owner.changeScreen(25);
               return;
            }

            if(this.cursor == 7) {
               if(ClanData.getState() == 0) {
                  String text = "Вы - не член клана, действие недействительно";
                  UiRenderer.showMessage("Вы - не член клана, действие недействительно", (byte)1);
                  this.state = 1;
                  return;
               }

               this.owner.changeScreen(27);
               return;
            }
         } else if(key == 22) {
            // Leaves screen 17 and then opens screen 0.
            this.owner.leaveScreen(17);
            this.owner.changeScreen(0);
         } else if(key == 3) {
            if(this.cursor > 0) {
               --this.cursor;
               // When the cursor moves above the first visible row, the window scrolls up by one
               // to follow it.
               if(this.scrollOffset > this.cursor) {
                  --this.scrollOffset;
               }
            }
         } else if(key == 1 && this.cursor < menuItems.length - 1) {
            ++this.cursor;
            // With 5 visible lines and scrollOffset 0, moving the cursor to 5 gives 0 + 5 <= 5, so
            // scrollOffset becomes 1 and rows 1 to 5 are shown.
            if(this.scrollOffset + UiRenderer.getMaxVisibleLines() <= this.cursor) {
               ++this.scrollOffset;
            }
         }
      } else if(this.state == 1) {
         if(key == 5 || key == 21 || key == 22) {
            this.state = 0;
         }
      } else if(this.state == 2) {
         if(key == 5 || key == 21) {
            // The reply flag is cleared before sending so update waits for this request's answer.
            // frameCounter is reset for the waiting animation.
            ClanData.setEnabled(false);
            PacketSender.sendNamedShort(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), this.clanName);
            this.state = 3;
            ScreenUtil.frameCounter = 0;
            return;
         }

         if(key == 22) {
            this.state = 0;
            return;
         }
      } else if(this.state == 4) {
         if(key == 5 || key == 21) {
            // Same pattern as creation, using the alert flag that update watches in state 5.
            ClanData.setAlerted(false);
            PacketSender.sendShortFlag(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue());
            this.state = 5;
            ScreenUtil.frameCounter = 0;
            return;
         }

         if(key == 22) {
            this.state = 0;
            return;
         }
      } else if(this.state == 6) {
         if(key == 5 || key == 21) {
            // Same pattern, using the open flag that update watches in state 7.
            ClanData.setOpen(false);
            PacketSender.sendShortFlag2(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue());
            this.state = 7;
            ScreenUtil.frameCounter = 0;
            return;
         }

         if(key == 22) {
            this.state = 0;
            return;
         }
      }

   }

   public final void paint(Graphics graphics) {
      UiRenderer.paintLeftPanel(graphics);
      // Scroll markers are sized from the full menu length and the current window, so they match
      // the list painted below.
      UiRenderer.paintScrollMarkers(graphics, 33, UiRenderer.panelTop, 15, menuItems.length, this.scrollOffset, UiRenderer.getMaxVisibleLines(), UiRenderer.getLineHeight());
      this.owner.npcMenu2.paint(graphics, true);
      // Limits drawing to the screen area given by GameConstants before the menu list is painted.
      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      UiRenderer.paintOptionList(graphics, menuItems, this.cursor, this.scrollOffset, 33);
      // Overlays are painted after the list so they cover it: a message in state 1, a choice in 2,
      // 4 and 6, and waiting in 3, 5 and 7.
      if(this.state == 1) {
         UiRenderer.paintMessage(graphics);
      } else if(this.state == 2 || this.state == 4 || this.state == 6) {
         UiRenderer.paintChoice(graphics);
      } else if(this.state == 3 || this.state == 5 || this.state == 7) {
         UiRenderer.paintWaiting(graphics);
      }

      UiRenderer.paintFrameBottom(graphics);
   }

   public final void confirmClanName(String name) {
      this.clanName = name;
      StringBuffer text;
      (text = new StringBuffer()).append("Для клана известного как - ");
      text.append(this.clanName);
      text.append("Нужно заплатить 100 000 монет меди, для создания клана или тайного общества");
      UiRenderer.showConfirm(text.toString(), (byte)1);
      this.state = 2;
   }
}
