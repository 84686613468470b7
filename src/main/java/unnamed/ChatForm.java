/*
 * Lets the player write and send a chat message from a form, choosing the chat channel, a face
 * expression and, for private chat, a recipient. buildItems fills the form. itemStateChanged swaps
 * which items are shown as the player opens the face or chat chooser from the assignment list.
 * commandAction validates the input, sends it through PacketSender and hands the display back to
 * the game canvas. Mode, face and recipient live in static fields, so they carry over to the next
 * form and can be preset with setChatMode and setRecipientName before buildItems runs.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener, ItemStateListener {
   private ScreenManager screenManager;
   private Command sendCommand;
   private Command backCommand;
   private TextField recipientField;
   public TextField messageField;
   private ChoiceGroup faceGroup;
   public ChoiceGroup chatGroup;
   public ChoiceGroup assignGroup;
   /**
    * Maximum number of characters the message field accepts; it is applied when buildItems creates
    * that field.
    */
   private static int messageMaxLength = 40;
   /**
    * Current chat mode, 0 to 5. The default 1 sits at position 4 of the chat list.
    */
   private static int chatMode = 1;
   private static String recipientName = "";
   private static byte faceIndex = 0;
   private String[] faceNames;
   /**
    * Item id checked for mode 0 messages: sending in that mode is refused when the player holds
    * none, and removeItem is called for it before each such send.
    */
   private static short chatItemId = 4611;

   public ChatForm(ScreenManager screenManager) {
      super("");
      this.faceNames = new String[]{"Невыразительный ", "Счастливый ", "Лукавый ", "Плач", "Любовь ", "Опущенный", "Сердитый", "Сомнения ", "Застенчивый ", "Трагичный", "Тошнит "};
      this.screenManager = screenManager;
      if(sendCommand == null) {
         sendCommand = new Command("Отправить", 4, 1);
         backCommand = new Command("Назад", 2, 1);
      }

      this.addCommand(sendCommand);
      this.addCommand(backCommand);
      this.setItemStateListener(this);
      this.setCommandListener(this);
   }

   /**
    * Must run before the form is shown, because commandAction and itemStateChanged read the fields
    * it creates. The face and chat choosers are built here but not appended; they appear only when
    * opened from the assignment list.
    */
   public final void buildItems() {
      this.deleteAll();
      this.recipientField = new TextField("Приемник ", recipientName, 20, 0);
      this.messageField = new TextField("Введите сообщение", "", messageMaxLength, 0);
      this.append(this.messageField);
      this.faceGroup = new ChoiceGroup("Выбор выражения лица", 1);
      this.chatGroup = new ChoiceGroup("Выбор чата", 1);
      this.assignGroup = new ChoiceGroup("Назначения чата ", 1);
      this.assignGroup.append("Смайл: ", (Image)null);
      this.assignGroup.append((new StringBuffer("Выражение лица: ")).append(this.faceNames[faceIndex]).toString(), (Image)null);
      // Chat list position i shows CATEGORIES[i + 1] because the loop below starts at entry 1. So
      // the default mode 1 maps to position 4, and this label names CATEGORIES[5].
      this.assignGroup.append((new StringBuffer("Выбор чата")).append(CategoryMenu.CATEGORIES[indexFromChatMode(chatMode) + 1]).toString(), (Image)null);
      this.assignGroup.append("История всех чатов", (Image)null);
      // Leaving entry 0 selected means a later pick of entry 1, 2 or 3 counts as a change and
      // reaches itemStateChanged.
      this.assignGroup.setSelectedIndex(0, true);

      byte index;
      for(index = 1; index < CategoryMenu.CATEGORIES.length; ++index) {
         this.chatGroup.append(CategoryMenu.CATEGORIES[index], (Image)null);
      }

      this.chatGroup.setSelectedIndex(indexFromChatMode(chatMode), true);

      for(index = 0; index < this.faceNames.length; ++index) {
         this.faceGroup.append(this.faceNames[index], (Image)null);
      }

      this.faceGroup.setSelectedIndex(faceIndex, true);
      // The recipient field is added only for private mode 5.
      if(chatMode == 5) {
         this.append(this.recipientField);
      }

      this.append(this.assignGroup);
   }

   // maps a position in the chat list to its chat mode
   private static byte chatModeFromIndex(int index) {
      int mode = -1;
      if(index == 0) {
         mode = 5;
      } else if(index == 1) {
         mode = 3;
      } else if(index == 2) {
         mode = 2;
      } else if(index == 3) {
         mode = 4;
      } else if(index == 4) {
         mode = 1;
      } else if(index == 5) {
         mode = 0;
      }

      return (byte)mode;
   }

   // inverse of chatModeFromIndex
   private static int indexFromChatMode(int mode) {
      if(mode == 5) {
         return 0;
      } else if(mode == 3) {
         return 1;
      } else if(mode == 2) {
         return 2;
      } else if(mode == 4) {
         return 3;
      } else if(mode == 1) {
         return 4;
      } else {
         return mode == 0?5:0;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The selections are stored back into the statics for both commands, so choices made before
      // Back are kept for the next form.
      chatMode = chatModeFromIndex(this.chatGroup.getSelectedIndex());
      faceIndex = (byte)this.faceGroup.getSelectedIndex();
      recipientName = this.recipientField.getString();
      if(command == this.sendCommand) {
         int dayIndex = PlayerState.getInstance().dayIndex;
         String message;
         // The checks run in order, and the first one that fails shows an alert that returns to
         // this form, which stays open with its contents.
         if((message = this.messageField.getString()).length() == 0) {
            Alert alert = new Alert("Подсказки", "Чат не может быть пуст ", (Image)null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
         }

         // The flags are joined with &, so both sides are evaluated and the result is nonzero only
         // when both are 1: private chat with no recipient.
         if(((recipientName.length() == 0?1:0) & (chatMode == 5?1:0)) != 0) {
            Alert alert = new Alert("Подсказки", "Войти в приват", (Image)null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
         }

         // Mode 3 is refused unless ClanMemberCache.isEditMode() returns true.
         if(((ClanMemberCache.isEditMode()?0:1) & (chatMode == 3?1:0)) != 0) {
            Alert alert = new Alert("Подсказки", "В этом режиме нельзя сказать в чат расы", (Image)null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
         }

         if(((ClanData.getState() <= 0?1:0) & (chatMode == 4?1:0)) != 0) {
            Alert alert = new Alert("Подсказки", "Вы не находитесь в клане", (Image)null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
         }

         // For example, countItem returning 0 in mode 0 gives 1 & 1 = 1, and the message is
         // refused.
         if(((PlayerState.getInstance().countItem(chatItemId) == 0?1:0) & (chatMode == 0?1:0)) != 0) {
            Alert alert = new Alert("Подсказки", "В этом режиме нельзя сказать в чат мира", (Image)null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
         }

         // Mode 5 sends target flag 1 with the recipient name; every other mode sends -1 and an
         // empty name.
         if(chatMode != 5) {
            if(chatMode == 0) {
               PlayerState.getInstance().removeItem(chatItemId);
            }

            PacketSender.sendCharacterAction( dayIndex, faceIndex, message, (byte)chatMode, (byte)-1,  -1, "");
         } else {
            PacketSender.sendCharacterAction( dayIndex, faceIndex, message, (byte)chatMode, (byte)1,  -1, recipientName);
         }
      }

      // Reached after a successful send or after Back, since failed checks returned earlier.
      // Screen 6 is disposed and the game canvas becomes current with a repaint requested.
      if(command == backCommand || command == sendCommand) {
         this.deleteAll();
         this.screenManager.disposeScreen(6);
         GameManager.changeScreen(1);
         Tumo2MIDlet.display.setCurrent(GameLoop.display);
         GameLoop.repaintPending = true;
      }

   }

   public final void itemStateChanged(Item item) {
      if(item == this.chatGroup) {
         chatMode = chatModeFromIndex(this.chatGroup.getSelectedIndex());
         this.deleteAll();
         if(chatMode == 5) {
            this.append(this.recipientField);
         }

         this.append(this.messageField);
         // Position 2 of the assignment list is relabelled with the newly chosen channel.
         this.assignGroup.set(2, (new StringBuffer("Чаты: ")).append(CategoryMenu.CATEGORIES[indexFromChatMode(chatMode) + 1]).toString(), (Image)null);
         this.assignGroup.setSelectedIndex(0, true);
         this.append(this.assignGroup);
      }

      // A face pick stores the new index and rebuilds the form so that entry 1 of the assignment
      // list names the chosen face.
      if(item == this.faceGroup) {
         faceIndex = (byte)this.faceGroup.getSelectedIndex();
         this.deleteAll();
         if(chatMode == 5 & this.size() == 3) {
            this.append(this.recipientField);
         }

         this.append(this.messageField);
         this.assignGroup.set(1, (new StringBuffer("Лицо: ")).append(this.faceNames[faceIndex]).toString(), (Image)null);
         this.assignGroup.setSelectedIndex(0, true);
         this.append(this.assignGroup);
      } else if(item == this.assignGroup) {
         // Entries 1 and 2 replace the whole form with the face or chat chooser alone, and the
         // pick made there comes back through the branches above. Entry 0 does nothing.
         if(this.assignGroup.getSelectedIndex() == 1) {
            this.deleteAll();
            this.append(this.faceGroup);
            return;
         }

         if(this.assignGroup.getSelectedIndex() == 2) {
            this.deleteAll();
            this.append(this.chatGroup);
            return;
         }

         // Entry 3 leaves the form for screen 7 and records screen 6 through
         // ScreenManager.setDefaultScreen.
         if(this.assignGroup.getSelectedIndex() == 3) {
            this.deleteAll();
            this.screenManager.disposeScreen(6);
            this.screenManager.changeScreen(7);
            Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.repaintPending = true;
            ScreenManager.setDefaultScreen(6);
            return;
         }
      }

   }

   /**
    * Takes effect at the next buildItems; a mode outside 0 to 5 selects list position 0.
    */
   public static void setChatMode(int mode) {
      chatMode = mode;
   }

   /**
    * The name prefills the recipient field at the next buildItems.
    */
   public static void setRecipientName(String name) {
      recipientName = name;
   }
}
