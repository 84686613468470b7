/*
 * Lays out, navigates and draws a scrolling grid of item cells with one selected cell, and all of
 * its state is static and shared. init() must run before the rest, since it sizes the grid from
 * the text line height. cursor is an absolute item index and scroll is the index of the first
 * visible item. moveCursor and updateCursor shift scroll by whole pages of columns*rows to keep
 * the cursor visible, and drawGrid reads both to paint backgrounds, icons, the pointer with its
 * label and the paging arrows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryGrid {
    private static int columns;
    private static int rows;
    private static int offsetX;
    private static int offsetY;
    private static int scroll;
    /**
     * Being a byte, it holds -128..127; -1 marks no selection, as set by init and by a reset with
     * no items.
     */
    private static byte cursor;

    private static int getColumns() {
        return columns;
    }

    private static int getRows() {
        return rows;
    }

    private static int getOffsetX() {
        return offsetX;
    }

    private static int getOffsetY() {
        return offsetY;
    }

    private static int getScroll() {
        return scroll;
    }

    public static byte getCursor() {
        return cursor;
    }

    /**
     * With reset, returns to the first page and selects item 0, or -1 when the list is empty.
     * Otherwise it acts only when the list has shrunk to cursor or fewer items: the cursor steps
     * back one, and if that lands before the page start the view goes back a page. Example with
     * 4x4 cells: scroll 16, cursor 16 and itemCount now 16 give cursor 15 and scroll 0.
     */
    public static void updateCursor(boolean reset, int itemCount) {
        if (reset) {
            scroll = 0;
            cursor = (byte) (itemCount > 0 ? 0 : -1);
        } else if (cursor >= itemCount) {
            cursor--;
            if (cursor != -1 && scroll > cursor) {
                scroll -= getColumns() * getRows();
            }
        }
    }

    public static void init() {
        columns = 4;
        // Rows are how many 22-pixel cells fit in 123 pixels less one text line, and the offsets
        // centre the cells. Example: line height 15 gives rows (123-15)/22 = 4, offsetX (132-88)/2
        // = 22 and offsetY 15 + (108-88)/2 = 25.
        rows = (123 - UiRenderer.getLineHeight() * 1) / 22;
        offsetX = (132 - columns * 22) / 2;
        offsetY = 15 + (123 - (UiRenderer.getLineHeight() * 1) - rows * 22)
                / 2;
        scroll = 0;
        cursor = (byte) -1;
    }

    public static void setCursor(byte cursor) {
        InventoryGrid.cursor = cursor;
    }

    public static void setScroll(int scroll) {
        InventoryGrid.scroll = scroll;
    }

    // Directions: 3=up, 1=down, 0=left, 2=right
    public static void moveCursor(int direction, int itemCount) {
        // Expects cursor to be a valid index below itemCount; with no items nothing moves.
        if (itemCount <= 0) return;
        if (direction == 3) {
            // Up only leaves the first row; if the new index falls before the visible page, the
            // view goes back one page.
            if (cursor - getColumns() >= 0) {
                cursor = (byte) (cursor - getColumns());
                if (getScroll() > cursor) {
                    scroll -= getColumns() * getRows();
                }
            }
        } else if (direction == 1) {
            // Down is allowed while the cursor's row is above the last item's row, and it clamps
            // into a partial last row. Example: 4 columns, 10 items, cursor 6 in row 1 goes to 10,
            // which is clamped to 9.
            if (cursor / getColumns() < (itemCount - 1) / getColumns()) {
                cursor = (byte) (cursor + getColumns());
                if (cursor >= itemCount) {
                    cursor = (byte) (itemCount - 1);
                }
                if (getScroll() + getColumns() * getRows() <= cursor) {
                    scroll += getColumns() * getRows();
                }
            }
        } else if (direction == 0) {
            // Left and right stay within the current row; right also stops at the last item.
            if (cursor % getColumns() > 0) {
                cursor = (byte) (cursor - 1);
            }
        } else if (direction == 2) {
            if (cursor % getColumns() < getColumns() - 1 & cursor < itemCount - 1) {
                cursor++;
            }
        }
    }

    /**
     * Paints in layers: every cell background, then up to one page of icons, then the pointer and
     * label for the cursor, then the paging arrows and the count label. items must hold at least
     * itemCount entries.
     */
    public static void drawGrid(Graphics g, int panelX, int panelY,
                                int itemCount, EquipmentItem[] items, boolean showCount) {
        int sel;
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        for (int cx = 0; cx < columns; cx++) {
            for (int cy = 0; cy < rows; cy++) {
                sel = cx + cy * getColumns() + getScroll() == getCursor() ? 1 : 0;
                if (itemCount <= 0) sel = 0;
                g.drawImage(sel != 0 ? GameImages.getImage14() : GameImages.getImage13(),
                        panelX + getOffsetX() + cx * 22 + 1,
                        panelY + getOffsetY() + cy * 22 + 1,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        if (itemCount > 0) {
            int maxCells = getColumns() * getRows();
            // Draws at most one page and stops at the item count, e.g. 4x4 cells, scroll 16 and 20
            // items draw idx 0..3.
            for (int idx = 0; idx < maxCells & idx + getScroll() < itemCount; idx++) {
                int itemX = panelX + getOffsetX() + idx
                        % getColumns() * 22;
                int itemY = panelY + getOffsetY() + idx
                        / getColumns() * 22;
                EquipmentItem invItem = items[idx + getScroll()];
                if (invItem != null && invItem.itemId != 0) {
                    MapInfo info = ObjectCache.getEntryFor(invItem);
                    PlayerState hero = PlayerState.getInstance();
                    boolean meetsReq = true;
                    if (info != null) {
                        // An item counts as usable when kind matches flagC and race matches flagB
                        // (3 in either accepts any) and sex is at least flagA; with no cache entry
                        // it stays usable.
                        meetsReq = hero.profile.kind == info.flagC || info.flagC == 3;
                    }
                    if (info != null) {
                        meetsReq = meetsReq
                                && (hero.profile.race == info.flagB || info.flagB == 3);
                    }
                    if (info != null) {
                        meetsReq = meetsReq && hero.profile.sex >= info.flagA;
                    }
                    // Shade items the player cannot use
                    if (!meetsReq && getCursor() != idx) {
                        int col = 7667770;
                        g.setColor(col);
                        g.fillRect(itemX + 11 - 10, itemY + 11 - 10, 20, 20);
                    }
                    // The loading flag is cleared before each icon; if drawing sets it, the loop
                    // stops and no further icons are drawn in this pass.
                    ItemImageCache.setLoading(false);
                    ItemImageCache.drawItem(g, info,
                            itemX + 11 - 10, itemY + 11 - 10);
                    if (ItemImageCache.isLoading()) break;
                }
            }
        }
        if (itemCount > 0) {
            // sel is reused as the cursor's position within the visible page.
            sel = getCursor() - getScroll();
            int pointX = panelX + getOffsetX() + sel
                    % getColumns() * 22;
            int pointY = panelY + getOffsetY() + sel
                    / getColumns() * 22;
            ScreenUtil.drawImageAt(g, GameImages.getMainPoint(),
                    pointX + 14, pointY + 12,
                    1 << 13);
            int lines = showCount ? 2 : 1;
            // Show the label above the cursor when it is near the bottom
            if (sel / getColumns() >= getRows() - lines) {
                pointY = pointY - (1 + lines) * 22 + 5;
            } else {
                pointY += 10;
            }
            EquipmentItem invItem = items[sel + getScroll()];
            if (invItem != null && invItem.itemId != 0) {
                String itemName = ShortStringCache.getString(invItem.itemId);
                int textX = pointX + 14;
                int textW = ScreenUtil.measureTextWidth(itemName, g.getFont());
                // The box width is the wider of the name and the count line.
                if (showCount) {
                    int priceW = ScreenUtil.measureTextWidth(
                            new StringBuffer("\u0426\u0435\u043d\u0430-")
                                    .append(invItem.count).toString(),
                            g.getFont());
                    if (priceW > textW) {
                        textW = priceW;
                    }
                }
                int right = panelX + getOffsetX() + getColumns() * 22;
                // Text that would cross the grid's right edge is shifted left to end there.
                if (textX + textW >= right) {
                    textX = right - textW;
                }
                int height = g.getFont().getHeight();
                g.setColor(0);
                g.fillRect(textX - 1, pointY + 22 - 1, textW + 2,
                        height * lines + 2);
                g.setColor(9304319);
                g.drawString(itemName, textX,
                        pointY + 22, 20);
                if (showCount) {
                    g.drawString(new StringBuffer("\u0426\u0435\u043d\u0430-")
                                    .append(invItem.count).toString(), textX,
                            pointY + height + 22, 20);
                }
            }
        }
        if (itemCount > 0) {
            sel = panelX - 12;
            if (getScroll() > 0) {
                GameImages.drawArrowLeft(g, sel, panelY + getOffsetY());
            }
            if (getScroll() + getRows() * getColumns() < itemCount) {
                GameImages.drawArrowRight(g, sel,
                        panelY + getOffsetY() + getColumns() * 22 - 7);
            }
        }
        if (showCount) {
            drawCountLabel(g, panelX, UiRenderer.panelTop,
                    ServerDataStore.getCurrentId());
        }
    }

    /**
     * Draws count right-aligned (anchor 24 is TOP|RIGHT) at the end of a four-digit-wide field,
     * then the coin image 1 pixel after it, the pair centred near panelX+66. Example: digit width
     * 6 gives charW 24 and x = centerX - 20 + 24, so the number ends at centerX+4.
     */
    private static void drawCountLabel(Graphics g, int panelX, int panelY,
                                       int count) {
        int centerX = panelX + 66;
        int centerY = panelY + 153 - 15;
        int y = centerY - g.getFont().getHeight() - 1;
        int charW = g.getFont().charWidth('9') * 4;
        g.setColor(16777215);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        int x = centerX - (charW + 1 + 15) / 2;
        x += charW;
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(count).toString(),
                x, y + 1, 24);
        x++;
        g.drawImage(GameImages.getCoin(), x, y + 3, 20);
    }
}
