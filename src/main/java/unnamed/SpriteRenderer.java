/*
 * Loads two sprite sheets on first request and draws them either animated or as single icons;
 * every draw call does nothing until its sheet is loaded. Both animations share one frame counter
 * running 1 to 23 and then 0, so each animated draw advances it. It also holds a shared index, a
 * busy flag and a damage value derived from the ready record.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   private static Sprite chongwuSheet;
   private static Sprite dandanSheet;
   private static Image chongwuImage;
   private static Image dandanImage;
   private static boolean chongwuLoaded = false;
   private static boolean dandanLoaded = false;
   private static int frame = 0;
   private static int index = -1;
   private static boolean busy = false;

   public static void loadChongwu() {
      if (!chongwuLoaded) {
         chongwuSheet = new Sprite("chongwu");
         chongwuImage = ScreenUtil.loadSpriteImage("chongwu");
         chongwuLoaded = true;
      }

   }

   public static void loadDandan() {
      if (!dandanLoaded) {
         dandanSheet = new Sprite("dandan");
         dandanImage = ScreenUtil.loadSpriteImage("dandan");
         dandanLoaded = true;
      }

   }

   public static void drawChongwu(Graphics graphics, int direction, int x, int y) {
      if (chongwuLoaded) {
         // The counter is reduced to the action length and then to a 6-frame block per direction:
         // 1 gives 0-5, 0 gives 6-11, 3 gives 12-17 and 2 gives 18-23. For example, counter 14
         // with direction 3 gives frame 14.
         int frameIndex = nextFrame() % chongwuSheet.actions[0].length;
         if (direction == 3) {
            frameIndex = 12 + frameIndex % 6;
         } else if (direction == 1) {
            frameIndex = 0 + frameIndex % 6;
         } else if (direction == 0) {
            frameIndex = 6 + frameIndex % 6;
         } else if (direction == 2) {
            frameIndex = 18 + frameIndex % 6;
         }

         Sprite.drawFrame(graphics, chongwuSheet, chongwuImage, chongwuSheet.actions[0][frameIndex], x, y, 25, 25);
      }

   }

   public static void drawChongwuIcon(Graphics graphics, int x, int y) {
      if (chongwuLoaded) {
         // Clips to one icon cell and then restores the full-screen clip for later drawing.
         graphics.setClip(x, y, 21, 24);
         graphics.drawImage(chongwuImage, x, y, 20);
         graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      }

   }

   public static void drawDandan(Graphics graphics, int x, int y) {
      if (dandanLoaded) {
         int frameIndex = nextFrame() % dandanSheet.actions[0].length;
         Sprite.drawFrame(graphics, dandanSheet, dandanImage, dandanSheet.actions[0][frameIndex], x, y, 30, 23);
      }

   }

   public static void drawDandanIcon(Graphics graphics, int x, int y) {
      if (dandanLoaded) {
         graphics.setClip(x, y, 15, 20);
         // Draws the sheet shifted 15 pixels left, so the 15-pixel clip shows its second column.
         graphics.drawImage(dandanImage, x - 15, y, 20);
         graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      }

   }

   /**
    * Pre-increments, so the first call returns 1 and 24 wraps to 0.
    */
   private static int nextFrame() {
      ++frame;
      frame %= 24;
      return frame;
   }

   public static int getIndex() {
      return index;
   }

   public static void addIndex(int delta) {
      index += delta;
   }

   public static void setIndex(int value) {
      index = value;
   }

   /**
    * tier squared over 100, plus kind. For example, tier 20 and kind 5 give 400/100+5 = 9.
    */
   public static short computeDamage() {
      RecordData record = GameState2.getReadyItem();
      byte tier = record.tier;
      byte kind = record.kind;
      return (short)(tier * tier / 100 + kind);
   }

   public static boolean isBusy() {
      return busy;
   }

   public static void setBusy(boolean value) {
      busy = value;
   }
}
