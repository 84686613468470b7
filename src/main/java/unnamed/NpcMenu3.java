/*
 * Shows a three-entry menu whose selection wraps at both ends. Confirm opens the combining screen
 * in normal or alt mode, or opens screen 12; back releases the button images and leaves.
 * loadImages must run before paint, which FusionScreen also calls to draw this menu behind its
 * panels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcMenu3 {
   private MainCanvas controller;
   private int selected;
   private static final String[] labels = new String[]{"Соеденить", "Ремонтировать", "Повысить LVL"};
   private Image[] buttonImages;

   public NpcMenu3(MainCanvas controller) {
      this.controller = controller;
      this.selected = 0;
   }

   public final void loadImages() {
      if (this.buttonImages == null) {
         this.buttonImages = new Image[labels.length];
      }

      this.buttonImages[0] = ScreenUtil.loadImage("npcmenu/3");
      this.buttonImages[1] = ScreenUtil.loadImage("npcmenu/4");
      this.buttonImages[2] = ScreenUtil.loadImage("npcmenu/5");
   }

   private void unloadImages() {
      this.buttonImages[0] = null;
      this.buttonImages[1] = null;
      this.buttonImages[2] = null;
   }

   public final void handleKey(int key) {
      if (key != 5 && key != 21) {
         if (key == 22) {
            this.unloadImages();
            this.controller.leaveScreen(11);
            this.controller.setScreen(0);
         } else if (key == 3) {
            // Adding labels.length keeps the index non-negative: moving up from 0 gives (0 - 1 +
            // 3) % 3 = 2.
            this.selected = (this.selected - 1 + labels.length) % labels.length;
         } else if (key == 1) {
            this.selected = (this.selected + 1) % labels.length;
         }
      } else {
         this.activate(this.selected);
      }
   }

   private void activate(int index) {
      if (index == 0) {
         // The mode is set before the switch, so the combining screen's slots accept the matching
         // items and show the matching hints.
         FusionScreen.setAltMode(false);
         this.controller.changeScreen(1);
      } else if (index == 1) {
         this.controller.changeScreen(12);
      } else if (index == 2) {
         FusionScreen.setAltMode(true);
         this.controller.changeScreen(1);
      }
   }

   public final void paint(Graphics g, boolean hasNeedPet) {
      UiRenderer.paintImageRow(g, 0, this.selected, this.buttonImages, hasNeedPet);
   }
}
