/*
 * Builds and runs the option menu for the current NPC. build takes the NPC id from MainCanvas,
 * reads its option bit mask from GameData and turns each set bit into one or more option ids after
 * the fixed option 0; labels come from optionNames and icons from npcmenu images by the same ids.
 * handleKey moves a cursor with a scroll window of UiRenderer.visibleCount rows and hands the
 * chosen id to executeOption, which opens the matching screen through the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcMenu2 {
  private MainCanvas owner;
  private int cursor;
  private int scroll;
  /**
   * Sized to optionNames.length, 28; with every bit set build adds exactly 28 ids, each once, so
   * it always fits.
   */
  private byte[] optionIds;
  private String[] optionLabels;
  private byte count;
  private static final String[] optionNames = { "Спросить ", "Торг, обмен", "Склад", "Атаковать",
      "Строить", "Ответ ", "Квест", "Клан ", "Очистка ", "Улучшить", "Награда ", "К про- ",
      "Церемония ", "Свадьба", "Развод ", "Запросы ", "Награда для", "Налог", "Получите дань ",
      "Доступ к полю битвы", "Оплата товаров", "Ранг, Квалификация", "Улучшить", "Развитие ",
      "Zhuansheng", "Деньги", "Область", "Cuilian" };
  /**
   * -1 until build copies the NPC id from MainCanvas.
   */
  private short npcId;
  private Image[] icons;

  public NpcMenu2(MainCanvas owner) {
    this.owner = owner;
    optionIds = new byte[optionNames.length];
    count = 0;
    cursor = 0;
    scroll = 0;
    npcId = -1;
  }

  public final void build() {
    cursor = 0;
    scroll = 0;
    // One MainCanvas value serves both lookups and the NPC id; each MainCanvas flag is set only
    // when its value is exactly 1.
    byte hint = GameData.getFlagValue(MainCanvas.getShortValue());
    byte enabled = GameData.getLevelValue(MainCanvas.getShortValue());
    MainCanvas.setFlagA(hint == 1);
    MainCanvas.setFlagB(enabled == 1);
    count = 0;
    npcId = MainCanvas.getShortValue();
    cursor = 0;
    short flags = GameData.getShortValue(npcId);
    byte mode = GameData.getByteValue(npcId);
    String text = GameData.getStringValue(npcId);
    MainCanvas.setByteValue(mode);
    MainCanvas.setStringValue(text);
    // Option 0 always comes first; the rest follow the order of these checks, not bit order, so
    // flags 0x84 give the list 0, 1, 4, 8, 9, 27.
    optionIds[count] = 0;
    count = (byte) (count + 1);
    if ((flags & 0x80) == 128) {
      optionIds[count] = 1;
      count = (byte) (count + 1);
    }
    if ((flags & 0x40) == 64) {
      optionIds[count] = 2;
      count = (byte) (count + 1);
    }
    if ((flags & 0x20) == 32) {
      optionIds[count] = 3;
      count = (byte) (count + 1);
    }
    // One bit can add several options: 0x04 adds four here, and 0x800, 0x400 and 0x200 add runs of
    // four, seven and four.
    if ((flags & 4) == 4) {
      optionIds[count] = 4;
      count = (byte) (count + 1);
      optionIds[count] = 8;
      count = (byte) (count + 1);
      optionIds[count] = 9;
      count = (byte) (count + 1);
      optionIds[count] = 27;
      count = (byte) (count + 1);
    }
    if ((flags & 8) == 8) {
      optionIds[count] = 5;
      count = (byte) (count + 1);
    }
    if ((flags & 0x10) == 16) {
      optionIds[count] = 6;
      count = (byte) (count + 1);
    }
    if ((flags & 2) == 2) {
      optionIds[count] = 7;
      count = (byte) (count + 1);
    }
    if ((flags & 1) == 1) {
      optionIds[count] = 10;
      count = (byte) (count + 1);
    }
    if ((flags & 0x800) == 2048) {
      optionIds[count] = 11;
      count = (byte) (count + 1);
      optionIds[count] = 12;
      count = (byte) (count + 1);
      optionIds[count] = 13;
      count = (byte) (count + 1);
      optionIds[count] = 14;
      count = (byte) (count + 1);
    }
    if ((flags & 0x400) == 1024) {
      optionIds[count] = 15;
      count = (byte) (count + 1);
      optionIds[count] = 16;
      count = (byte) (count + 1);
      optionIds[count] = 17;
      count = (byte) (count + 1);
      optionIds[count] = 18;
      count = (byte) (count + 1);
      optionIds[count] = 19;
      count = (byte) (count + 1);
      optionIds[count] = 20;
      count = (byte) (count + 1);
      optionIds[count] = 21;
      count = (byte) (count + 1);
    }
    if ((flags & 0x100) == 256) {
      optionIds[count] = 22;
      count = (byte) (count + 1);
    }
    if ((flags & 0x200) == 512) {
      optionIds[count] = 23;
      count = (byte) (count + 1);
      optionIds[count] = 24;
      count = (byte) (count + 1);
      optionIds[count] = 25;
      count = (byte) (count + 1);
      optionIds[count] = 26;
      count = (byte) (count + 1);
    }
    optionLabels = new String[count];
    int i;
    for (i = 0; i < count; i++) {
      optionLabels[i] = optionNames[optionIds[i]];
    }
    icons = new Image[count];
    for (i = 0; i < count; i++) {
      // icon ids past 75 continue at a higher range
      int iconId = optionIds[i] + 53;
      // Ids 0 to 22 load images 53 to 75; from id 23 on, 34 more is added, so id 23 loads 110 and
      // id 27 loads 114.
      if (iconId > 75) {
        iconId += 34;
      }
      icons[i] = ScreenUtil.loadImage(new StringBuffer("npcmenu/").append(iconId).toString());
    }
  }

  /**
   * Clears the icon slots but keeps the array, whose length still equals count.
   */
  private void releaseIcons() {
    if (icons != null) {
      for (int i = 0; i < icons.length; i++) {
        icons[i] = null;
      }
      return;
    }
  }

  public final void handleKey(int keycode) {
    switch (keycode) {
      case 5:
      case 21:
        executeOption(optionIds[cursor]);
        break;
      case 22:
        releaseIcons();
        owner.leaveScreen(0);
        GameManager.changeScreen(1);
        break;
      case 3:
        if (cursor > 0) {
          cursor--;
        }
        // scroll follows the cursor up when it moves above the window's first row.
        if (scroll > cursor) {
          scroll--;
        }
        break;
      case 1:
        if (cursor + 1 < count) {
          cursor++;
        }

        // With 4 visible rows, moving the cursor from 3 to 4 makes 0 + 4 <= 4 true, so scroll
        // becomes 1.
        if (scroll + UiRenderer.visibleCount <= cursor) {
          scroll++;
        }
        break;
    }
  }

  private void executeOption(int option) {
    // Options 2, 4 and 5 call leaveScreen(0) first; 8 and 27 both open screen 24, differing only
    // in UpgradeMenu's legacy mode; ids 9 to 26 open screen id + 19, and any other id does
    // nothing.
    switch (option) {
      case 0:
        owner.changeScreen(4);
        break;
      case 1:
        owner.changeScreen(3);
        break;
      case 2:
        owner.leaveScreen(0);
        owner.changeScreen(10);
        break;
      case 3:
        owner.changeScreen(6);
        break;
      case 4:
        owner.leaveScreen(0);
        owner.changeScreen(11);
        break;
      case 5:
        owner.leaveScreen(0);
        owner.changeScreen(5);
        break;
      case 6:
        owner.changeScreen(16);
        break;
      case 7:
        owner.changeScreen(17);
        break;
      case 8:
        UpgradeMenu.setLegacyMode(false);
        owner.changeScreen(24);
        break;
      case 27:
        UpgradeMenu.setLegacyMode(true);
        owner.changeScreen(24);
        break;
      case 9:
        owner.changeScreen(28);
        break;
      case 10:
        owner.changeScreen(29);
        break;
      case 11:
        owner.changeScreen(30);
        break;
      case 12:
        owner.changeScreen(31);
        break;
      case 13:
        owner.changeScreen(32);
        break;
      case 14:
        owner.changeScreen(33);
        break;
      case 15:
        owner.changeScreen(34);
        break;
      case 16:
        owner.changeScreen(35);
        break;
      case 17:
        owner.changeScreen(36);
        break;
      case 18:
        owner.changeScreen(37);
        break;
      case 19:
        owner.changeScreen(38);
        break;
      case 20:
        owner.changeScreen(39);
        break;
      case 21:
        owner.changeScreen(40);
        break;
      case 22:
        owner.changeScreen(41);
        break;
      case 23:
        owner.changeScreen(42);
        break;
      case 24:
        owner.changeScreen(43);
        break;
      case 25:
        owner.changeScreen(44);
        break;
      case 26:
        owner.changeScreen(45);
        break;
    }
  }

  public final void paint(Graphics g, boolean doubleRes) {
    // Drawing is left to UiRenderer, given the scroll and cursor that handleKey keeps.
    UiRenderer.paintImageRow(g, scroll, cursor, icons, doubleRes);
  }
}
