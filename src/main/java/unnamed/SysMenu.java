/*
 * Seven-entry menu with icons, a cursor and a scroll window that follows the cursor. loadIcons
 * must run before render because it creates the icon array. handleKey moves the cursor, or
 * confirms into lastChoice and asks the host for state 3, or, on key 22, releases the icons and
 * sets the host state to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SysMenu {
   private MainMenu menuHost;
   private int cursor;
   private int scrollOffset;
   private static final String[] menuLabels = new String[]{"Продажа ", "Навыки ", "Рисунки ", "Потребление ", "Чармочки", "Руда ", "Сокровища "};
   private Image[] menuIcons;
   /**
    * Stays 0 until the first confirm and holds 1 to 7 after that. It is static, so it survives new
    * menus.
    */
   private static byte lastChoice = 0;

   public SysMenu(MainMenu menuHost) {
      this.menuHost = menuHost;
      this.cursor = 0;
      this.scrollOffset = 0;
   }

   /**
    * Allocates the array only once and reuses it, so icons reloaded after releaseIcons fill the
    * same slots.
    */
   public final void loadIcons() {
      this.cursor = 0;
      this.scrollOffset = 0;
      if(this.menuIcons == null) {
         this.menuIcons = new Image[menuLabels.length];
      }

      // Entry 0 uses file 6 and entry i uses file i - 1, the same rotation that handleKey applies
      // to the choice.
      this.menuIcons[0] = ScreenUtil.loadImage("sysmenu/6");
      this.menuIcons[1] = ScreenUtil.loadImage("sysmenu/0");
      this.menuIcons[2] = ScreenUtil.loadImage("sysmenu/1");
      this.menuIcons[3] = ScreenUtil.loadImage("sysmenu/2");
      this.menuIcons[4] = ScreenUtil.loadImage("sysmenu/3");
      this.menuIcons[5] = ScreenUtil.loadImage("sysmenu/4");
      this.menuIcons[6] = ScreenUtil.loadImage("sysmenu/5");
   }

   private void releaseIcons() {
      this.menuIcons[0] = null;
      this.menuIcons[1] = null;
      this.menuIcons[2] = null;
      this.menuIcons[3] = null;
      this.menuIcons[4] = null;
      this.menuIcons[5] = null;
      this.menuIcons[6] = null;
   }

   public final void handleKey(int key) {
      int choice;
      if(key == 5 || key == 21) {
         // the first entry maps to the last choice, the rest shift down by one
         if((choice = this.cursor) == 0) {
            choice = 6;
         } else {
            --choice;
         }

         lastChoice = (byte)(choice + 1);
         this.menuHost.setState(3);
      } else {
         if(key == 22) {
            this.releaseIcons();
            this.menuHost.state = 0;
            return;
         }

         if(key == 3) {
            if(this.cursor > 0) {
               --this.cursor;
               // Moving above the first visible row pulls the window up by one.
               if(this.scrollOffset > this.cursor) {
                  --this.scrollOffset;
                  return;
               }
            }
         } else {
            if(key == 1) {
               if(this.cursor < menuLabels.length - 1) {
                  ++this.cursor;
                  // With visibleCount 4, offset 0 and the cursor moving to 4, the test 0 + 4 <= 4
                  // holds, so the offset becomes 1 and rows 1 to 4 are shown.
                  if(this.scrollOffset + UiRenderer.visibleCount <= this.cursor) {
                     ++this.scrollOffset;
                     return;
                  }
               }

               return;
            }

            return;
         }
      }

   }

   public final void render(Graphics graphics, boolean highlighted) {
      int offset = this.scrollOffset;
      int selected = this.cursor;
      Image[] icons = this.menuIcons;
      UiRenderer.paintFramedLabel2(graphics, offset, selected, icons, highlighted);
   }

   public static byte getLastChoice() {
      return lastChoice;
   }
}
