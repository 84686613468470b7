/*
 * Shows a two-option NPC menu as a row of icons and sends the chosen option to another screen of
 * the owner canvas. loadIcons must run before paint fills the icon array. Leaving with key 22
 * drops the icons and returns to screen 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcDialogMenu {
   private MainCanvas owner;
   private int selection;
   private static final String[] labels = new String[]{"Сказать", "Спросить "};
   private Image[] icons;

   public NpcDialogMenu(MainCanvas owner) {
      this.owner = owner;
      this.selection = 0;
   }

   public final void loadIcons() {
      if (this.icons == null) {
         this.icons = new Image[labels.length];
      }

      this.icons[0] = ScreenUtil.loadImage("npcmenu/79");
      this.icons[1] = ScreenUtil.loadImage("npcmenu/78");
   }

   private void releaseIcons() {
      this.icons[0] = null;
      this.icons[1] = null;
   }

   public final void handleKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.releaseIcons();
            this.owner.leaveScreen(3);
            this.owner.changeScreen(0);
         } else if (key == 3) {
            // Wraps around: from 0, (0-1+2)%2 gives 1.
            this.selection = (this.selection - 1 + labels.length) % labels.length;
         } else if (key == 1) {
            this.selection = (this.selection + 1) % labels.length;
         }

      } else {
         this.activate(this.selection);
      }
   }

   /**
    * Option 0 switches to screen 8 and option 1 to screen 7.
    */
   private void activate(int option) {
      if (option == 0) {
         this.owner.changeScreen(8);
      } else if (option == 1) {
         this.owner.changeScreen(7);
      }

   }

   public final void paint(Graphics graphics, boolean active) {
      UiRenderer.paintImageRow(graphics, 0, this.selection, this.icons, active);
   }
}
