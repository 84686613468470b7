/*
 * Lays out a 4-column grid of 22-pixel cells inside a 132-pixel panel and pages through it a whole
 * screen of rows at a time. init must run before moving or painting, because it computes the
 * shared layout and resets the cursor and scroll. Both painters draw empty cells, icons for filled
 * entries, and a name box under the cursor. Two builders produce the "/m"-separated description
 * texts for pets and monster records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
   private static int columns;
   private static int rows;
   private static int offsetX;
   private static int offsetY;
   private static int scrollOffset;
   private static byte selectedIndex;

   private static int getColumns() {
      return columns;
   }

   private static int getRows() {
      return rows;
   }

   public static void init() {
      columns = 4;
      // With a line height of 15: rows = (123-15)/22 = 4, offsetX = (132-88)/2 = 22, and offsetY =
      // 15 + (108-88)/2 = 25.
      rows = (123 - UiRenderer.getLineHeight() * 1) / 22;
      offsetX = (132 - columns * 22) / 2;
      offsetY = 15 + (123 - UiRenderer.getLineHeight() * 1 - rows * 22) / 2;
      scrollOffset = 0;
      selectedIndex = 0;
   }

   public static byte getSelectedIndex() {
      return selectedIndex;
   }

   public static void setSelectedIndex(byte index) {
      selectedIndex = index;
   }

   /**
    * The cursor is first clamped in case the list shrank. Up and down move a row and page the
    * scroll by columns*rows when the cursor leaves the page. Down is allowed only below the last
    * row and clamps to the last item. For example, with 10 items, index 7 moves to 11 and is
    * clamped to 9. Left and right stay within a row, and right also stops at the last item.
    */
   public static void moveCursor(int key, int count) {
      if (count > 0) {
         if (selectedIndex >= count) {
            selectedIndex = (byte)(count - 1);
         }

         if (key == 3) {
            if (selectedIndex - columns >= 0) {
               selectedIndex -= columns;
               if (scrollOffset > selectedIndex) {
                  scrollOffset -= columns * rows;
               }
            }

         } else if (key == 1) {
            if (selectedIndex / columns < (count - 1) / columns) {
               selectedIndex += columns;
               if (selectedIndex >= count) {
                  selectedIndex = (byte)(count - 1);
               }

               if (scrollOffset + columns * rows <= selectedIndex) {
                  scrollOffset += columns * rows;
               }
            }

         } else if (key == 0) {
            if (selectedIndex % columns > 0) {
               --selectedIndex;
            }

         } else if (key == 2 && (selectedIndex % columns < columns - 1 & selectedIndex < count - 1)) {
            ++selectedIndex;
         }
      }
   }

   /**
    * total cells are drawn and the first filled get an icon. The highlight shows only when
    * something is filled. names and costs are read at selectedIndex, and the cost footer is drawn
    * even when filled is 0.
    */
   public static void paintTextList(Graphics graphics, int filled, int total, String[] names, byte[] costs) {
      int top = UiRenderer.panelTop;
      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

      for(int col = 0; col < getColumns(); ++col) {
         int index;
         for(int row = 0; row < getRows() && (index = col + row * getColumns() + scrollOffset) < total; ++row) {
            boolean selected = index == getSelectedIndex();
            if (filled <= 0) {
               selected = false;
            }

            graphics.drawImage(selected ? GameImages.getImage14() : GameImages.getImage13(), 33 + offsetX + col * 22 + 1, top + offsetY + row * 22 + 1, 20);
         }
      }

      for(int col = 0; col < getColumns(); ++col) {
         for(int row = 0; row < getRows() && col + row * getColumns() + scrollOffset < filled; ++row) {
            SpriteRenderer.drawDandanIcon(graphics, 33 + offsetX + col * 22 + 3, top + offsetY + row * 22 + 1);
         }
      }

      if (filled > 0) {
         // Position within the current page, since scrollOffset is always a whole number of pages.
         int relative = selectedIndex - scrollOffset;
         int cellX = 33 + offsetX + relative % columns * 22;
         int cellY = top + offsetY + relative / columns * 22;
         ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), cellX + 14, cellY + 12, 8192);
         // on the last visible row the name box is drawn above the cursor
         if (relative / columns >= rows - 1) {
            // The text lands 17 pixels above the cell instead of 32 below it. For example, a cell
            // at y 100 puts the text at 83 instead of 132.
            cellY = cellY - 44 + 5;
         } else {
            cellY += 10;
         }

         StringBuffer text;
         (text = new StringBuffer()).append(names[selectedIndex]);
         int textX = cellX + 14;
         int width = ScreenUtil.measureTextWidth(text.toString(), graphics.getFont());
         int right = 33 + offsetX + columns * 22;
         // Right-aligns the box to the grid edge at 33+offsetX+88 when it would overflow.
         if (textX + width >= right) {
            textX = right - width;
         }

         int height = graphics.getFont().getHeight();
         graphics.setColor(0);
         graphics.fillRect(textX - 1, cellY + 22 - 1, width + 2, height * 1 + 2);
         graphics.setColor(16777215);
         graphics.drawString(text.toString(), textX, cellY + 22, 20);
      }

      if (filled > 0) {
         // The arrows show that earlier or later pages exist.
         if (scrollOffset > 0) {
            GameImages.drawArrowLeft(graphics, 166, top + offsetY);
         }

         if (scrollOffset + rows * columns < filled) {
            GameImages.drawArrowRight(graphics, 166, top + offsetY + columns * 22 - 7);
         }
      }

      int footerX = 33 + offsetX;
      int footerY = top + 153 - 15 - UiRenderer.getLineHeight();
      StringBuffer footer;
      (footer = new StringBuffer()).append("Нужно ");
      footer.append(costs[selectedIndex]);
      footer.append("Улучшить камнем ");
      graphics.setColor(16777215);
      graphics.drawString(footer.toString(), footerX, footerY, 20);
   }

   /**
    * The cell count comes from GameState2.getSelectedIndex. Kinds 0 and 1 use the dandan icon and
    * character names; other kinds use the chongwu icon and record labels. The entry that
    * GameState2.findReadyIndex returns is marked with the pet-equip image. Unlike paintTextList,
    * the name box is always below the cursor.
    */
   public static void paintItems(Graphics graphics, int filled, byte[] kinds, CharacterData[] characters, RecordData[] records) {
      byte total = GameState2.getSelectedIndex();
      int top = UiRenderer.panelTop;
      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

      for(int col = 0; col < getColumns(); ++col) {
         int index;
         for(int row = 0; row < getRows() && (index = col + row * getColumns() + scrollOffset) < total; ++row) {
            boolean selected = index == getSelectedIndex();
            if (filled <= 0) {
               selected = false;
            }

            graphics.drawImage(selected ? GameImages.getImage14() : GameImages.getImage13(), 33 + offsetX + col * 22 + 1, top + offsetY + row * 22 + 1, 20);
         }
      }

      for(int col = 0; col < getColumns(); ++col) {
         int index;
         for(int row = 0; row < getRows() && (index = col + row * getColumns() + scrollOffset) < filled; ++row) {
            byte kind;
            if ((kind = kinds[index]) != 0 && kind != 1) {
               SpriteRenderer.drawChongwuIcon(graphics, 33 + offsetX + col * 22 + 1, top + offsetY + row * 22 + 0);
            } else {
               SpriteRenderer.drawDandanIcon(graphics, 33 + offsetX + col * 22 + 3, top + offsetY + row * 22 + 1);
            }

            if (index == GameState2.findReadyIndex()) {
               graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
               graphics.drawImage(GameImages.getPetEquip(), 33 + offsetX + col * 22 + 20, top + offsetY + row * 22 + 20, 40);
            }
         }
      }

      if (filled > 0) {
         int relative = selectedIndex - scrollOffset;
         int cellX = 33 + offsetX + relative % columns * 22;
         int cellY = top + offsetY + relative / columns * 22 + 10;
         ScreenUtil.drawImageAt(graphics, GameImages.getMainPoint(), cellX + 14, cellY + 12, 8192);
         StringBuffer text = new StringBuffer();
         byte kind;
         if ((kind = kinds[selectedIndex]) != 0 && kind != 1) {
            text.append(records[selectedIndex].label);
         } else {
            text.append(characters[selectedIndex].name);
         }

         int textX = cellX + 14;
         int width = ScreenUtil.measureTextWidth(text.toString(), graphics.getFont());
         int right = 33 + offsetX + columns * 22;
         if (textX + width >= right) {
            textX = right - width;
         }

         int height = graphics.getFont().getHeight();
         graphics.setColor(0);
         graphics.fillRect(textX - 1, cellY + 22 - 1, width + 2, height + 2);
         graphics.setColor(16777215);
         graphics.drawString(text.toString(), textX, cellY + 22, 20);
      }
   }

   /**
    * Mode 0 replaces the stat lines with the unidentified notice. When isLocked is set, each stat
    * gets a second value after a slash.
    */
   public static StringBuffer buildPetInfo(CharacterData pet, byte mode) {
      StringBuffer text;
      (text = new StringBuffer()).append("Ник: ").append("/m");
      text.append(pet.name).append("/m");
      text.append("Опыт: ").append(pet.level).append("/").append(pet.experience).append("/m");
      text.append("Голод: ").append(pet.raceId).append("/m");
      text.append("Уровень: ").append(pet.classId).append("/m");
      text.append("Описание: ").append("/m");
      text.append("/m");
      if (mode == 0) {
         text.append("Состояние идентификации, нельзя одеть ");
      } else {
         text.append("Сила: ").append(pet.subRace);
         if (pet.isLocked) {
            text.append("/").append(pet.faction);
         }

         text.append("/m");
         text.append("Ловкость:").append(pet.titleId);
         if (pet.isLocked) {
            text.append("/").append(pet.zoneId);
         }

         text.append("/m");
         text.append("Интеллект:").append(pet.gearSlot);
         if (pet.isLocked) {
            text.append("/").append(pet.petSlot);
         }
      }

      return text;
   }

   /**
    * The skill name is looked up through MapScreen.loadSkill only when range is positive,
    * otherwise "Нет" is shown.
    */
   public static StringBuffer buildMonsterInfo(RecordData record) {
      StringBuffer text;
      (text = new StringBuffer()).append("Ник: ").append("/m");
      text.append(record.label).append("/m");
      text.append("Опыт: ").append(record.count).append("/").append(record.value).append("/m");
      text.append("Уровень: ").append(record.kind).append("/m");
      text.append("Готовое описание: ").append("/m");
      text.append("/m");
      text.append("Навыки: ");
      if (record.range <= 0) {
         text.append("Нет");
      } else {
         text.append(MapScreen.loadSkill(record.range).itemName);
      }

      text.append("/m");
      text.append("Атака: ").append(record.level).append("/m");
      text.append("Мо Гонг: ").append(record.minLevel).append("/m");
      text.append("Удар: ").append(record.maxLevel).append("/m");
      text.append("Уклон: ").append(record.cost).append("/m");
      text.append("HP:").append(record.duration).append("/m");
      text.append("Магия: ").append(record.cooldown).append("/m");
      text.append("Zhuansheng: ").append(record.tier);
      return text;
   }
}
