/*
 * Draws the game's shared interface pieces on a MIDP Graphics and keeps their layout and scroll
 * state in static fields. These pieces are scrolling description, list and page text boxes, a
 * pop-up message, a two-option choice box, option lists, bordered panels, bag and shop item grids,
 * a number entry box and money lines. Each text widget follows one pattern: a show/set method
 * sizes the box, resets its scroll and wraps the text with ScreenUtil.wrapText; scroll methods
 * move a first-line index; and a paint method draws from that index. The matching setup call
 * (show/set, initBag, initShop or initLayout) must run before painting or scrolling, because the
 * line arrays and sizes are only filled there. Item descriptions are built as strings whose fields
 * are separated by "/m" markers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

  /**
   * Vertical start of the 153-pixel-tall panel area, centred on the screen: (roundTimer - 153) >>
   * 1; for example, a roundTimer of 208 gives 27.
   */
  public static final int panelTop;
  /**
   * Equals statusCode - 38; paintImageRowAt draws its column of image cells at this x.
   */
  public static final int contentWidth;
  /**
   * Number of 24-pixel cells a vertical image column shows. It stays 0 until initLayout runs, so
   * paintImageGrid draws no cells before then.
   */
  public static byte visibleCount;
  public static int imageTop;
  /**
   * Left x of a 132-pixel-wide panel placed relative to contentWidth (contentWidth - 128);
   * showMessage and showChoice use it for position 0.
   */
  public static final int columnX;
  /**
   * Indexed by kind - 1 in getClassName, so only kinds 1 and 2 have an entry.
   */
  private static final String[] classLabels;
  /**
   * Indexed [kind - 1][race - 1] by getRaceName; each row holds three names.
   */
  private static final String[][] classNamesTable;
  /**
   * Indexed [kind - 1][sub] by getSubRaceName, with sub used as a zero-based index into rows of
   * five.
   */
  private static final String[][] raceNamesTable;
  /**
   * Cleared by handleKey when a closing key arrives; callers read and set it through
   * isDialogActive and setDialogActive.
   */
  private static boolean dialogActive;
  /**
   * Font height plus 2, set by showMessage and used both for row spacing and for the panel height.
   */
  private static int dialogLineHeight;

  /**
   * Index of the first wrapped message line shown; bounded by scrollMessageDown so that
   * dialogScroll + dialogVisibleLines never passes the line count.
   */
  private static int dialogScroll;

  private static String[] dialogLines;

  private static int dialogTextWidth;

  private static int dialogTextX;

  private static int dialogTextY;

  /**
   * Fixed at 4 by showMessage: the message box never grows past four rows, and longer text
   * scrolls.
   */
  private static int dialogVisibleLines;

  /**
   * Fixed at 1 by showMessage, so even a message that wraps to no lines gets a one-row box.
   */
  private static int dialogMinLines;

  private static boolean confirmFlag;

  /**
   * Starts at -1 and is only stored and returned here.
   */
  private static int selectedIndex;

  /**
   * Font height plus 1, one pixel tighter than the message box spacing.
   */
  private static int choiceLineHeight;

  private static String[] choiceLines;

  private static int choiceTextWidth;

  private static int choiceTextX;

  private static int choiceTextY;

  /**
   * Text drawn at the bottom left of the choice box; choiceNoLabel is drawn at the bottom right.
   */
  private static String choiceYesLabel;

  private static String choiceNoLabel;

  private static String[] descLines;

  private static int descTextWidth;

  private static int descPadding;

  /**
   * Top of the first description text row; one line height below the padding, leaving space for
   * the title.
   */
  private static int descTextTop;

  private static int descBottom;

  /**
   * Whole rows that fit between descTextTop and descBottom; partial rows are dropped by integer
   * division.
   */
  private static int descVisibleRows;

  private static int descScroll;

  private static int descLineHeight;

  private static String descTitle;

  private static String[] listLines;

  private static int listTextWidth;

  private static int listPadding;

  private static int listTop;

  private static int listBottom;

  /**
   * Whole rows of listLineHeight that fit between the 15-pixel top and bottom margins.
   */
  private static int listVisibleRows;

  private static int listScroll;
  private static int listLineHeight;

  private static String[] pageLines;

  /**
   * How many of the last wrapped page lines are selectable options.
   */
  private static byte pageCount;

  /**
   * Which option (0 to pageCount - 1) carries the marker image; -1 when pageCount is 0.
   */
  private static byte pageIndex;

  private static int pageTextWidth;

  private static int pagePadding;
  private static int pageTop;

  private static int pageBottom;

  private static int pageVisibleRows;

  private static int pageScroll;
  private static int pageLineHeight;
  /**
   * Columns in the bag grid, 4 after initBag.
   */
  private static int bagCols;

  /**
   * Despite its name, used as the number of visible bag rows: getBagRows returns it, and a page of
   * the bag holds bagCols * bagCellSize slots.
   */
  private static int bagCellSize;

  private static int bagOriginX;

  private static int bagOriginY;

  /**
   * Index of the first slot on the visible bag page; the cursor methods move it one whole page at
   * a time.
   */
  private static int bagScroll;

  /**
   * Absolute slot index of the selected bag item, or -1 when nothing is selected.
   */
  private static byte bagSelected;
  private static int shopCols;
  private static int shopRows;
  private static int shopOriginX;
  private static int shopOriginY;
  private static int shopScroll;
  private static byte shopSelected;
  /**
   * Value shown in the number entry box; appendDigit keeps it to at most two digits.
   */
  private static int numberInput;
  /**
   * Set by setNumberInput so that the next non-zero digit replaces the preset value instead of
   * extending it.
   */
  private static boolean numberEntered;
  /**
   * Cached result of getMaxVisibleLines; -1 marks it as not yet computed.
   */
  private static int maxVisibleLines;

  /**
   * Sets the description geometry: 15-pixel side padding, one text line reserved above the rows
   * for the title and one below. With pageWidth 176, height 208 and font height 14, this gives
   * textWidth 146, textTop and bottom 29, and visibleRows (208 - 29 - 29) / 14 = 10. Scroll
   * returns to the top.
   */
  private static void layoutDescription(int pageWidth, int height) {
    descPadding = 15;
    descTextWidth = pageWidth - descPadding * 2;

    descLineHeight = getLineHeight();
    descTextTop = descPadding + descLineHeight;

    descBottom = descPadding + descLineHeight;
    descVisibleRows = (height - descTextTop - descBottom) / descLineHeight;
    descScroll = 0;
  }

  /**
   * Uses the full statusCode by roundTimer area as the page size, with a frame.
   */
  public static void showDescription(String title, String text) {
    showDescriptionAt(title, text, GameConstants.statusCode,
      GameConstants.roundTimer);
  }

  public static void showDescriptionAt(String title, String text, int pageWidth,
    int pageHeight) {
    showDescriptionSized(title, text, pageWidth, pageHeight, true);
  }

  /**
   * When hasFrame is false, the height grows by one font line before layout, so the box usually
   * gains one more visible row.
   */
  public static void showDescriptionSized(String title, String text,
    int pageWidth, int pageHeight, boolean hasFrame) {
    int height = hasFrame ? pageHeight : pageHeight + getLineHeight();
    layoutDescription(pageWidth, height);
    descTitle = title;
    // Wraps with the same default font that paintDescriptionAt draws with, so each wrapped line
    // fits in descTextWidth.
    descLines = ScreenUtil
      .wrapText(text, ScreenUtil.getDefaultFont(), descTextWidth);
  }

  /**
   * Moves one line up and stops at the first line.
   */
  public static void scrollDescriptionUp() {
    if (descScroll > 0) {
      descScroll -= 1;
    }

  }

  /**
   * Moves one line down only while lines remain below the window: with 12 lines and 10 rows, the
   * scroll stops at 2. descLines is only set by showDescriptionSized, which must have run first.
   */
  public static void scrollDescriptionDown() {
    if (descScroll + descVisibleRows < descLines.length) {
      descScroll += 1;
    }

  }

  /**
   * Paints the description over the whole screen from the origin.
   */
  public static void paintDescription(Graphics g, boolean fillBg) {
    paintDescriptionAt(g, fillBg, 0, 0, GameConstants.statusCode,
      GameConstants.roundTimer);
  }

  /**
   * Resets the clip to the full screen first, since other painters here leave it narrowed (coin
   * and icon drawing clip to 15 or 16 pixels). It then draws the centred title, up to
   * descVisibleRows wrapped lines from descScroll, and scroll markers when text lies above or
   * below the window.
   */
  public static void paintDescriptionAt(Graphics g, boolean fillBg, int x, int y,
    int width, int height) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    if (fillBg) {
      g.setColor(16565);
      g.fillRect(x, y, width, height);
    }

    g.setColor(16777215);
    g.setFont(ScreenUtil.getDefaultFont());
    // Anchor 17 is TOP|HCENTER, so the title is centred on the box and sits in the reserved line,
    // 2 pixels higher.
    g.drawString(descTitle, x + width / 2, y + descTextTop - descLineHeight - 2,
      17);

    // The second bound stops at the last wrapped line when fewer than descVisibleRows lines remain
    // after the scroll.
    for (int i = 0; i < descVisibleRows && i < descLines.length - descScroll;
      ++i) {
      g.drawString(descLines[i + descScroll], x + descPadding,
        y + descTextTop + i * descLineHeight, 20);
    }

    // Markers sit at x + 133 for 132-wide pages. A box as wide as the screen instead puts them at
    // statusCode - 12.
    int arrowX = x + 133;
    int arrowTop = y + descTextTop;
    if (width == GameConstants.statusCode) {
      arrowX = GameConstants.statusCode - 15 + 3;
    }

    // The upper marker appears 7 pixels above the first row only when lines are scrolled off the
    // top.
    if (descScroll > 0) {
      GameImages.drawArrowLeft(g, arrowX, arrowTop - 7);
    }

    // The lower marker goes just below the last visible row whenever more lines remain underneath.
    if (descScroll + descVisibleRows < descLines.length) {
      GameImages.drawArrowRight(g, arrowX, arrowTop + descVisibleRows * descLineHeight);
    }

  }

  /**
   * List geometry uses a 15-pixel margin on every side and font height + 2 spacing; with font 14
   * and height 150, this gives (150 - 30) / 16 = 7 rows.
   */
  private static void layoutList(int pageWidth, int height) {
    listPadding = 15;
    listTextWidth = pageWidth - listPadding * 2;

    listTop = 15;
    listBottom = 15;
    listLineHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
    listVisibleRows = (height - listTop - listBottom) / listLineHeight;
    listScroll = 0;
  }

  /**
   * Lays out first so that listTextWidth is ready for wrapping; scroll returns to 0.
   */
  public static void setList(String text, int pageWidth, int height) {
    layoutList(pageWidth, height);
    listLines = ScreenUtil.wrapText(text, ScreenUtil.getDefaultFont(), listTextWidth);
  }

  public static void scrollListUp() {
    if (listScroll > 0) {
      listScroll -= 1;
    }

  }

  public static void scrollListDown() {
    // Same bound as the description: it stops once the last line is inside the window.
    if (listScroll + listVisibleRows < listLines.length) {
      listScroll += 1;
    }

  }

  /**
   * Draws the list in white; the height comes from the earlier setList layout.
   */
  public static void paintListAt(Graphics g, int x, int y, int width, int height) {
    paintListWithColor(g, x, y, width, 16777215);
  }

  /**
   * Draws up to listVisibleRows lines in the given colour, then centres the scroll markers
   * horizontally (3 pixels left of the middle), placing them 10 pixels further out than the
   * description markers.
   */
  public static void paintListWithColor(Graphics g, int x, int y, int width,
    int col) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setFont(ScreenUtil.getDefaultFont());
    g.setColor(col);

    for (int i = 0; i < listVisibleRows && i < listLines.length - listScroll; ++i) {
      g.drawString(listLines[i + listScroll], x + listPadding,
        y + listTop + i * listLineHeight, 20);
    }

    int arrowX = x + width / 2 - 3;
    int arrowTop = y + listTop;
    if (listScroll > 0) {
      GameImages.drawArrowLeft(g, arrowX, arrowTop - 7 - 10);
    }

    if (listScroll + listVisibleRows < listLines.length) {
      GameImages.drawArrowRight(g, arrowX,
        arrowTop + listVisibleRows * listLineHeight + 10);
    }

  }

  /**
   * Like the list layout, but the bottom margin is one font line larger to leave room for the hint
   * that paintPage draws. With font 14: pageBottom 29, line height 16, and rows (153 - 15 - 29) /
   * 16 = 6.
   */
  private static void layoutPage(int pageWidth, int height) {
    pagePadding = 15;
    pageTextWidth = pageWidth - pagePadding * 2;
    pageTop = 15;
    pageBottom = 15 + getLineHeight();
    pageLineHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
    pageVisibleRows = (height - pageTop - pageBottom) / pageLineHeight;
    pageScroll = 0;
  }

  /**
   * The page is always laid out 132 by 153. The marker starts on the last of the nPages option
   * lines; with nPages 0, pageIndex becomes -1 and no option is marked.
   */
  public static void setPageText(String text, byte nPages) {
    pageCount = nPages;
    pageIndex = (byte) (pageCount - 1);
    layoutPage(132, 153);
    pageLines = ScreenUtil
      .wrapText(text, ScreenUtil.getDefaultFont(), pageTextWidth);
  }

  public static byte getPageIndex() {
    return pageIndex;
  }

  /**
   * Moves the option marker toward the first option first; the text scrolls up only once the
   * marker is on option 0.
   */
  public static void prevPage() {
    if (pageIndex > 0) {
      pageIndex -= 1;
    } else if (pageScroll > 0) {
      pageScroll -= 1;
    }

  }

  /**
   * Opposite order to prevPage: it scrolls the text down until the last line is visible, and only
   * then moves the marker toward the last option.
   */
  public static void nextPage() {
    if (pageScroll + pageVisibleRows < pageLines.length) {
      pageScroll += 1;
    } else if (pageCount > 0 && pageIndex < pageCount - 1) {
      pageIndex += 1;
    }

  }

  /**
   * Draws the visible wrapped lines, marks the chosen option, adds scroll markers at x + 133, and
   * then adds the hint line.
   */
  public static void paintPage(Graphics g, int x, int y) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setFont(ScreenUtil.getDefaultFont());
    g.setColor(16777215);

    for (int i = 0; i < pageVisibleRows && i < pageLines.length - pageScroll;
      ++i) {
      int textX = x + pagePadding;
      int textY = y + pageTop + i * pageLineHeight;
      int lineIdx = i + pageScroll;
      int diff;
      // the last pageCount lines are selectable options
      if ((diff =
        lineIdx - (pageLines.length - pageCount)) < 0) {
        g.drawString(pageLines[lineIdx], textX, textY, 20);
      } else {
        // The marker image goes 2 pixels below the row top at the text's left; option text is
        // moved 17 pixels right to make room for it.
        if (diff == pageIndex) {
          g.drawImage(GameImages.getMainPoint(), textX, textY + 2,
            20);
        }

        g.drawString(pageLines[lineIdx], textX + 17, textY,
          20);
      }
    }

    int arrowX = x + 133;
    int arrowTop = y + pageTop;
    if (pageScroll > 0) {
      GameImages.drawArrowLeft(g, arrowX, arrowTop - 7);
    }

    if (pageScroll + pageVisibleRows < pageLines.length) {
      GameImages.drawArrowRight(g, arrowX, arrowTop + pageVisibleRows * pageLineHeight);
    }

    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    // Centred at x + 66 (half of 132), just above the enlarged bottom margin; paintHighlightText
    // wraps the text in parentheses.
    paintHighlightText(g, "1 далее", x + 66,
      y + 153 - 15 - getLineHeight());
  }

  public static void paintWaiting(Graphics g) {
    // Once frameCounter passes 1200 (300 << 2) while GameLoop.state is 2, each call resets the
    // message sequence to 2, clears the received flag and closes the connection.
    if (ScreenUtil.frameCounter > 300 << 2 && GameLoop.state == 2) {
      ServerPacketHandler.setMessageSeq((byte) 2);
      ServerPacketHandler.received = false;
      SyncThread.closeConnection();
    }

    // Box left edge is (statusCode - 86) / 2 - 2 with a 92 by 34 content area; paintPanelBox adds
    // the border around it.
    paintPanelBox(g, (GameConstants.statusCode - 86 >> 1) - 2, 83, 92, 34);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setColor(16777215);
    StringBuffer s = new StringBuffer("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
    // The dot count changes every 4 frames and cycles 0 to 3: frames 0-3 show none, frames 4-7
    // one, and frames 12-15 three.
    int dots = (ScreenUtil.frameCounter >> 2) % 4;

    for (byte i = 0; i < dots; ++i) {
      s.append(".");
    }

    // The width is measured on the text with three dots, so the left edge stays fixed while the
    // dots grow; subtraction binds before >>, giving (statusCode - width) / 2.
    String str = "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
    g.drawString(s.toString(), GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(str) >> 1,
      80 + (34 - ScreenUtil.defaultFont.getHeight() >> 1), 20);
  }

  /**
   * Plain font height with no extra spacing, unlike the list, page and message layouts, which add
   * 1 or 2.
   */
  public static int getLineHeight() {
    return ScreenUtil.getDefaultFont().getHeight();
  }

  /**
   * Computed once from a 123-pixel content height and then cached; with font 14, this gives 123 /
   * 14 = 8 rows. A later font change does not update the cache.
   */
  public static int getMaxVisibleLines() {
    if (maxVisibleLines == -1) {
      maxVisibleLines = 123 / getLineHeight();
    }

    return maxVisibleLines;
  }

  /**
   * Top of the option and grid content, 15 pixels below panelTop.
   */
  public static int getContentTop() {
    return UiRenderer.panelTop + 15;
  }

  public static void paintOptionList(Graphics g, String[] items, int selected,
    int topIndex, int offsetX) {
    paintOptionListRange(g, items, selected, topIndex, offsetX, items.length);
  }

  /**
   * Draws up to getMaxVisibleLines items from topIndex, with the selected one in a different
   * colour and marked by an image. offsetX gains 12, and the text another 15, so it starts 27
   * pixels right of the offset passed in.
   */
  public static void paintOptionListRange(Graphics g, String[] items, int selected,
    int topIndex, int offsetX, int length) {
    offsetX += 12;
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int lineHeight = getLineHeight();
    // Read from the Graphics font before the default font is set below, so the vertical centring
    // (lineHeight - textHeight) / 2 uses whatever font the caller left active.
    int textHeight = g.getFont().getHeight();
    int top = getContentTop();
    g.setFont(ScreenUtil.getDefaultFont());
    int visible = getMaxVisibleLines();

    for (byte i = 0; i < visible && i + topIndex < length; ++i) {
      if (i + topIndex == selected) {
        // Anchor 24 is TOP|RIGHT, so the marker ends 2 pixels left of the item text.
        g.drawImage(GameImages.getMainPoint(),
          offsetX + 15 - 2, top + i * lineHeight + (lineHeight - textHeight) / 2 + 2, 24);
        g.setColor(9699257);
      } else {
        g.setColor(16777215);
      }

      g.drawString(items[i + topIndex], offsetX + 15,
        top + i * lineHeight + (lineHeight - textHeight) / 2, 20);
    }

  }

  public static void paintOptionListPlain(Graphics g, String[] items, int selected,
    int topIndex, int offsetX) {
    paintOptionListRangePlain(g, items, selected, topIndex, offsetX, items.length);
  }

  /**
   * Same row layout as paintOptionListRange, but with no marker image and no font change; only the
   * colour shows the selection.
   */
  private static void paintOptionListRangePlain(Graphics g, String[] items,
    int selected, int topIndex, int offsetX, int length) {
    offsetX += 12;
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int lineHeight = getLineHeight();
    int textHeight = g.getFont().getHeight();
    int top = getContentTop();
    int remaining = length - topIndex;

    for (byte i = 0; i < getMaxVisibleLines() && i < remaining; ++i) {
      if (i + topIndex == selected) {
        g.setColor(9699257);
      } else {
        g.setColor(16777215);
      }

      g.drawString(items[i + topIndex], offsetX + 15,
        top + i * lineHeight + (lineHeight - textHeight) / 2, 20);
    }

  }

  /**
   * Top y of a content row: for row 2 with line height 14, it is contentTop + 28.
   */
  public static int getRowY(int row) {
    return getContentTop() + getLineHeight() * row;
  }

  /**
   * Both buttons are raised 40 pixels when the map has messages (53 instead of 13 above the
   * bottom). They sit at x 2 and 28 pixels from the right edge, and pass 0 and 13 as their last
   * argument where paintFrameTop passes 26 and 39.
   */
  public static void paintFrameBottom(Graphics g) {
    short y;
    if (MapScreen.getMsgCount() > 0) {
      y = (short) (GameConstants.roundTimer - 3 - 53);
    } else {
      y = (short) (GameConstants.roundTimer - 3 - 13);
    }

    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    GameImages.drawButton(g, 2, y, 0, 0);
    GameImages.drawButton(g, GameConstants.statusCode - 3 - 25, y, 0, 13);
  }

  public static void paintFrameTop(Graphics g) {
    short y;
    if (MapScreen.getMsgCount() > 0) {
      y = (short) (GameConstants.roundTimer - 3 - 53);
    } else {
      y = (short) (GameConstants.roundTimer - 3 - 13);
    }

    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    GameImages.drawButton(g, 2, y, 0, 26);
    GameImages.drawButton(g, GameConstants.statusCode - 3 - 25, y, 0, 39);
  }

  public static void paintLabelsRow(Graphics g, String leftText,
    String rightText, int color, int x, int y, int width, int offsetY) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setColor(color);
    g.drawString(leftText, x + 3, y + offsetY - 3, 36);
    g.drawString(rightText, x + width - 4, y + offsetY - 3, 40);
  }

  /**
   * The given rectangle is the content area: it is grown by 4 pixels on each side horizontally and
   * 3 vertically. For example, (10, 20, 100, 40) becomes an outer box at (6, 17) of size 108 by
   * 46. The interior is filled inset by 4, then five one-pixel rings are drawn from the outside
   * in, and then a corner image is placed at each corner.
   */
  public static void paintPanelBox(Graphics g, int x, int y, int w, int h) {
    x -= 4;
    y -= 3;
    w += 8;
    h += 6;
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setColor(9726464);
    g.fillRect(x + 4, y + 4, w - 8, h - 8);
    paintBorderLine(g, 7877412, 0, x, y, w, h);
    paintBorderLine(g, 16770209, 1, x, y, w, h);
    paintBorderLine(g, 16758528, 2, x, y, w, h);
    paintBorderLine(g, 7877412, 3, x, y, w, h);
    paintBorderLine(g, 7229184, 4, x, y, w, h);
    g.drawImage(GameImages.getWait(), x, y, 20);
    // The other three corners reuse the same image through ScreenUtil.drawImageAt, each with its
    // own last argument.
    ScreenUtil.drawImageAt(g, GameImages.getWait(), x + w - 14, y, 8192);
    ScreenUtil.drawImageAt(g, GameImages.getWait(), x, y + h - 14, 16384);
    ScreenUtil.drawImageAt(g, GameImages.getWait(), x + w - 14,
      y + h - 14, 180);
  }

  /**
   * Ring i uses row y + i for the top edge, row y + h - 1 - i for the bottom edge, column x + i
   * for the left and column x + w - 1 - i for the right. Horizontal edges start 10 pixels in and
   * vertical edges 14 pixels down, leaving the corners to the images.
   */
  private static void paintBorderLine(Graphics g, int color, int i, int x, int y,
    int w, int h) {
    g.setColor(color);
    g.fillRect(x + 10, y + i, w - 20, 1);
    g.fillRect(x + 10 - i, y + h - 1 - i, w - 20, 1);
    g.fillRect(x + i, y + 14, 1, h - 20);
    g.fillRect(x + w - i - 1, y + 14, 1, h - 20);
  }

  /**
   * pos 0 aligns the 132-pixel box to columnX, pos 2 centres it on the screen and pos 1 puts it at
   * x 33. Any other value leaves x and width at 0 before the offsets below are applied.
   */
  public static void showMessage(String text, byte pos) {
    dialogVisibleLines = 4;
    dialogMinLines = 1;
    dialogScroll = 0;
    int textX = 0;
    int pageW = 0;
    if (pos == 0) {
      textX = columnX;
      pageW = 132;
    } else if (pos == 2) {
      textX = (GameConstants.statusCode - 132) / 2;
      pageW = 132;
    } else if (pos == 1) {
      textX = 33;
      pageW = 132;
    }

    // Text is inset 16 pixels on each side, giving a 100-pixel wrap width.
    dialogTextX = textX + 16;
    dialogTextWidth = pageW - 32;
    dialogLineHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
    dialogScroll = 0;
    dialogLines = ScreenUtil.wrapText(text, ScreenUtil.getDefaultFont(), dialogTextWidth);
    // Centres vertically on at most four rows. With roundTimer 208, line height 16 and 2 lines,
    // the text top is (208 - 32) >> 1 = 88; with 6 lines, the four-row height is used instead.
    if (dialogLines.length <= dialogVisibleLines) {
      dialogTextY = GameConstants.roundTimer - dialogLineHeight * dialogLines.length >> 1;
    } else {
      dialogTextY = GameConstants.roundTimer - dialogLineHeight * dialogVisibleLines >> 1;
    }

  }

  /**
   * Keys 5, 21 and 22 close the message and return true. Key 3 scrolls up and key 1 scrolls down;
   * these and any other key return false, so the message stays open.
   */
  public static boolean handleKey(int key) {
    if (key != 5 && key != 21 && key != 22) {
      if (key == 3) {
        scrollMessageUp();
      } else if (key == 1) {
        scrollMessageDown();
      }

      return false;
    } else {
      dialogActive = false;
      return true;
    }
  }

  public static void scrollMessageUp() {
    if (dialogScroll > 0) {
      dialogScroll -= 1;
    }

  }

  public static void scrollMessageDown() {
    if (dialogScroll + dialogVisibleLines < dialogLines.length) {
      dialogScroll += 1;
    }

  }

  public static void paintMessage(Graphics g) {
    paintMessageAt(g, dialogTextY);
  }

  /**
   * Row count is min(lines, 4) but at least dialogMinLines, so an empty message still gets a
   * one-row box. The panel starts 4 pixels above y and is 12 pixels taller than the rows.
   */
  private static void paintMessageAt(Graphics g, int y) {
    g.setColor(16565);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int lines;
    if ((lines = dialogLines.length > dialogVisibleLines ? dialogVisibleLines :
      dialogLines.length) < dialogMinLines) {
      lines = dialogMinLines;
    }

    paintPanelBox(g, dialogTextX, y - 4, dialogTextWidth,
      lines * dialogLineHeight + 8 + 4);
    g.setColor(16777215);
    g.setFont(ScreenUtil.getDefaultFont());
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

    // The extra bound on dialogLines.length keeps an empty message from indexing past the array
    // while the box keeps its one-row minimum.
    for (int i = 0; i < lines && i < dialogLines.length; ++i) {
      // dialogScroll + i stays in range because scrollMessageDown never lets dialogScroll pass
      // length - 4, and it stays 0 for messages of four lines or fewer.
      g.drawString(dialogLines[dialogScroll + i], dialogTextX, y + i * dialogLineHeight,
        20);
    }

    // Only a lower marker is drawn; it appears under the fourth row while more lines remain.
    if (dialogScroll + dialogVisibleLines < dialogLines.length) {
      GameImages.drawArrowRight(g, dialogTextX + dialogTextWidth / 2 - 3,
        y + dialogLineHeight * dialogVisibleLines + 2);
    }

  }

  /**
   * A choice with the two fixed labels for the yes and no sides.
   */
  public static void showConfirm(String text, byte pos) {
    showChoice(text, "\u0414\u0430", "\u041d\u0435\u0442", pos);
  }

  /**
   * Placement follows showMessage, but there is no row cap: every wrapped line is centred
   * vertically, so a long text makes a tall box.
   */
  public static void showChoice(String text, String yes, String no, byte pos) {
    int textX = 0;
    int pageW = 0;
    if (pos == 0) {
      textX = columnX;
      pageW = 132;
    } else if (pos == 2) {
      textX = GameConstants.statusCode - 132 >> 1;
      pageW = 132;
    } else if (pos == 1) {
      textX = 33;
      pageW = 132;
    }

    choiceTextX = textX + 16;
    choiceTextWidth = pageW - 32;
    choiceLineHeight = ScreenUtil.getDefaultFont().getHeight() + 1;
    choiceLines = ScreenUtil.wrapText(text, ScreenUtil.getDefaultFont(), choiceTextWidth);
    choiceTextY = GameConstants.roundTimer - choiceLineHeight * choiceLines.length >> 1;
    choiceYesLabel = yes;
    choiceNoLabel = no;
  }

  /**
   * The panel is one line taller than the text, to hold the two labels on the row after the last
   * text line.
   */
  public static void paintChoice(Graphics g) {
    g.setColor(16565);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int lines = choiceLines.length;
    paintPanelBox(g, choiceTextX, choiceTextY, choiceTextWidth,
      lines * choiceLineHeight + choiceLineHeight);
    g.setColor(16777215);
    g.setFont(ScreenUtil.getDefaultFont());
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

    for (int i = 0; i < lines; ++i) {
      g.drawString(choiceLines[i], choiceTextX, choiceTextY + i * choiceLineHeight,
        20);
    }

    // The yes label is left-aligned 4 pixels in; the no label uses anchor 24 (TOP|RIGHT) and ends
    // 5 pixels before the right edge of the text area.
    g.drawString(choiceYesLabel, choiceTextX + 4, choiceTextY + lines * choiceLineHeight,
      20);
    g.drawString(choiceNoLabel, choiceTextX + choiceTextWidth - 5,
      choiceTextY + lines * choiceLineHeight, 24);
  }

  /**
   * kind is 1-based; a kind of 0 or more than 2 throws ArrayIndexOutOfBoundsException.
   */
  public static String getClassName(byte kind) {
    return classLabels[kind - 1];
  }

  public static String getRaceName(byte kind, byte race) {
    return classNamesTable[kind - 1][race - 1];
  }

  public static String getSubRaceName(byte kind, byte sub) {
    return raceNamesTable[kind - 1][sub];
  }

  public static String getItemName(short itemId) {
    return TextResources.getInstance().findItemDescription(itemId);
  }

  /**
   * Shows the price, hides the count and uses the full price (divisor 100).
   */
  public static StringBuffer buildItemDescription(String prefix, String extra,
    EquipmentItem item) {
    return buildItemDescriptionFull(prefix, extra, item, true, false, (byte) 100);
  }

  public static StringBuffer buildItemDescriptionNoPrice(String prefix,
    String extra, EquipmentItem item, boolean showDura) {
    return buildItemDescriptionFull(prefix, extra, item, showDura, false,
      (byte) 100);
  }

  public static StringBuffer buildItemDescriptionFlags(String prefix, String extra,
    EquipmentItem item, boolean showDura, boolean showCount) {
    return buildItemDescriptionFull(prefix, extra, item, showDura, showCount,
      (byte) 100);
  }

  /**
   * Builds the description as a leading space, the prefix, a space and an optional "+grade". For
   * kinds 0-9, 16 and 19 it adds requirement, stat and skill fields from the item and its cached
   * MapInfo. It then adds price, count and extra text. The durability field is kept aside and
   * appended last. info is only dereferenced inside that stat branch, so other kinds do not need a
   * cache entry.
   */
  public static StringBuffer buildItemDescriptionFull(String prefix, String extra,
    EquipmentItem item, boolean showDura, boolean showCount, byte priceDivisor) {
    MapInfo info = ObjectCache.getEntry(item.itemId);
    StringBuffer buf;
    (buf = new StringBuffer()).append((new StringBuffer(" "))
      .append(prefix).append(" ").toString());
    if (item.grade > 0) {
      buf.append("+");
      buf.append(item.grade);
    }

    byte kind = item.getKind();
    String newline = "";
    int maxLevel = 0;
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 16:
      case 19:
        // val records that a class line was started, so a following level requirement joins it
        // with "/" instead of starting a new "/m" field.
        boolean val = false;
        byte bonus_a = item.extraBytes[0];
        byte bonus_b = item.extraBytes[1];
        // A flagC of 3 is treated like 0: no class requirement is printed.
        if (info.flagC > 0 & info.flagC != 3) {
          val = true;
          buf.append("/m");
          buf.append(getClassName(info.flagC));
        }

        // For kind 16, the sub-race name is appended directly after the class name, with no
        // separator.
        if (kind == 16 && info.kind > 0 && info.flagC > 0 && info.flagC != 3) {
          int raceIndex = info.kind;
          buf.append(getSubRaceName(info.flagC, (byte) raceIndex));
        }

        // The race name is printed only when both flagB and flagC are set and neither is 3, since
        // getRaceName indexes by both.
        if (info.flagB > 0 & info.flagB != 3 & info.flagC > 0 & info.flagC != 3) {
          val = true;
          buf.append(":");
          buf.append(getRaceName(info.flagC, info.flagB));
        }

        if (info.flagA > 0) {
          if (val) {
            buf.append("/");
          } else {
            buf.append("/m");
          }

          buf.append(new StringBuffer("\u0423\u0440\u043e\u0432\u0435\u043d\u044c:").append(info.flagA).toString());
        }

        if (info.offsetX > 0) {
          buf.append("/m");
          buf.append(new StringBuffer("\u0423\u043a\u043b\u043e\u043d:").append(info.offsetX).toString());
        }

        if (info.colCount > 0) {
          buf.append("/m");
          buf.append(new StringBuffer("\u0423\u043a\u043b\u043e\u043d:").append(info.colCount).toString());
        }

        if (info.offsetY > 0) {
          buf.append("/m");
          buf.append(new StringBuffer("\u0418\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442:").append(info.offsetY)
            .toString());
        }

        // rank chooses which stats get the bonus bytes. Rank 3 adds extraBytes[1] to mana and [0]
        // to exp; rank 1 adds them to attack and the speed after it; rank 2 adds them to defense
        // and speed. For rank 1 with attack 20, speed 5 and bonuses 3 and 2, the text reads
        // "20+3", then "\n5+2".
        byte rank = item.rank;
        if (item.mana > 0) {
          buf.append("/m");
          buf.append(new StringBuffer("\u0423\u043a\u043b\u043e\u043d:").append(item.mana).toString());
          if (rank == 3 && bonus_b > 0) {
            buf.append("+");
            buf.append(bonus_b);
          }
        }

        if (item.exp > 0) {
          buf.append("/m");
          buf.append(new StringBuffer("\u0417\u0430\u0449\u0438\u0442\u0430:").append(item.exp).toString());
          if (rank == 3 && bonus_a > 0) {
            buf.append("+");
            buf.append(bonus_a);
          }
        }

        if (item.attack > 0) {
          buf.append("/m");
          buf.append((new StringBuffer("\u0410\u0442\u0430\u043a\u0430")).append(item.attack).toString());
          if (rank == 1 && bonus_a > 0) {
            buf.append("+");
            buf.append(bonus_a);
          }

          // Speed follows the attack value after "\n" inside the same field rather than as a new
          // "/m" field.
          buf.append((new StringBuffer("\n")).append(item.speed).toString());
          if (rank == 1 && bonus_b > 0) {
            buf.append("+");
            buf.append(bonus_b);
          }
        }

        if (item.defense > 0) {
          buf.append("/m");
          buf.append((new StringBuffer("\u041b\u044e\u0434\u0438")).append(item.defense).toString());
          if (rank == 2 && bonus_a > 0) {
            buf.append("+");
            buf.append(bonus_a);
          }

          buf.append((new StringBuffer("\n")).append(item.speed).toString());
          if (rank == 2 && bonus_b > 0) {
            buf.append("+");
            buf.append(bonus_b);
          }
        }

        // skillIds and skillLevels are parallel arrays. An id of 0 adds nothing. Any positive id
        // starts a new field, but ids above 39 match no case and leave that field empty.
        byte length = (byte) item.skillIds.length;

        for (byte i = 0; i < length; ++i) {
          if (item.skillIds[i] > 0) {
            buf.append("/m");
          }

          switch (item.skillIds[i]) {
            case 1:
              buf.append(new StringBuffer("\u0412\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 HP ")
                .append(item.skillLevels[i]).toString());
              break;
            case 2:
              buf.append(new StringBuffer("\u0443\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c HP").append(item.skillLevels[i])
                .toString());
              break;
            case 3:
              buf.append(new StringBuffer("\u0412\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 MP ")
                .append(item.skillLevels[i]).toString());
              break;
            case 4:
              buf.append(new StringBuffer("\u0443\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c MP").append(item.skillLevels[i])
                .toString());
              break;
            case 5:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0441\u0438\u043b\u044b").append(item.skillLevels[i])
                .toString());
              break;
            case 6:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c").append(item.skillLevels[i])
                .toString());
              break;
            case 7:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442").append(item.skillLevels[i])
                .toString());
              break;
            case 8:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430 ").append(item.skillLevels[i])
                .toString());
              break;
            case 9:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u0430").append(item.skillLevels[i])
                .toString());
              break;
            case 10:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0437\u0430\u0449\u0438\u0442\u0430").append(item.skillLevels[i])
                .toString());
              break;
            case 11:
              buf.append(new StringBuffer("\u041c\u0438\u043d\u0443\u0441 HP ").append(item.skillLevels[i]).toString());
              break;
            case 12:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 Mofang").append(item.skillLevels[i])
                .toString());
              break;
            case 13:
              buf.append(new StringBuffer("\u041c\u0438\u043d\u0443\u0441 MP ").append(item.skillLevels[i]).toString());
              break;
            case 14:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0443\u043a\u043b\u043e\u043d").append(item.skillLevels[i])
                .toString());
              break;
            case 15:
              buf.append(new StringBuffer("\u0423\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u0438\u0435 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438").append(item.skillLevels[i])
                .toString());
              break;
            case 16:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u0430\u044f \u0441\u0438\u043b\u0430").append(item.skillLevels[i])
                .toString());
              break;
            case 17:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 Mogong").append(item.skillLevels[i])
                .toString());
              break;
            case 18:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u043e\u043f\u044b\u0442 ").append(item.skillLevels[i])
                .toString());
              break;
            case 19:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0434\u0435\u043d\u044c\u0433\u0438 ").append(item.skillLevels[i])
                .toString());
              break;
            // Ids 20 to 39 write their level followed by "%", except 23 (a single space) and 24
            // (fixed text with no level).
            case 20:
              buf.append(new StringBuffer("\u0412\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 HP ").append(item.skillLevels[i]).append("%").toString());
              break;
            case 21:
              buf.append(new StringBuffer("\u0412\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 MP ").append(item.skillLevels[i]).append("%").toString());
              break;
            case 22:
              buf.append(new StringBuffer("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 HPMP").append(item.skillLevels[i]).append("%").toString());
              break;
            case 23:
              buf.append(" ");
              break;
            case 24:
              buf.append("\u0418\u0433\u043d\u043e\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0437\u0430\u0449\u0438\u0442\u044b");
              break;
            case 25:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0440\u0430\u043d\u0430 \u0441\u0438\u043b\u043e\u0439").append(item.skillLevels[i]).append("%").toString());
              break;
            case 26:
              buf.append(new StringBuffer("\u0411\u044b\u0441\u0442\u0440\u043e\u0435 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435").append(item.skillLevels[i]).append("%").toString());
              break;
            case 27:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0432\u0440\u0435\u0434").append(item.skillLevels[i]).append("%").toString());
              break;
            case 28:
              buf.append(new StringBuffer("\u041f\u043b\u044e\u0441 HP ").append(item.skillLevels[i]).append("%").toString());
              break;
            case 29:
              buf.append(new StringBuffer("\u041f\u043b\u044e\u0441 MP ").append(item.skillLevels[i]).append("%").toString());
              break;
            case 30:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430").append(item.skillLevels[i]).append("%").toString());
              break;
            case 31:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c").append(item.skillLevels[i]).append("%").toString());
              break;
            case 32:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u043b\u043b\u0435\u043a\u0442").append(item.skillLevels[i]).append("%").toString());
              break;
            case 33:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430 ").append(item.skillLevels[i]).append("%").toString());
              break;
            case 34:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0432\u044b\u0441\u0442\u0440\u0435\u043b").append(item.skillLevels[i]).append("%").toString());
              break;
            case 35:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0437\u0430\u0449\u0438\u0442\u0430").append(item.skillLevels[i]).append("%").toString());
              break;
            case 36:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 Mofang").append(item.skillLevels[i]).append("%").toString());
              break;
            case 37:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0443\u043a\u043b\u043e\u043d").append(item.skillLevels[i]).append("%").toString());
              break;
            case 38:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 Mogong").append(item.skillLevels[i]).append("%").toString());
              break;
            case 39:
              buf.append(new StringBuffer("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u043e\u043f\u044b\u0442").append(item.skillLevels[i]).append("%").toString());
          }
        }

        // The cached frameCount serves as the maximum durability. When it is positive, a
        // "state/max" field is built in newline and appended after everything else.
        maxLevel = ObjectCache.getEntry(item.itemId).frameCount;
        if (maxLevel > 0) {
          String s1 = (new StringBuffer(String.valueOf(newline))).append("/m").toString();
          String s2 = (new StringBuffer(String.valueOf(s1))).append("\u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u044c:").append(item.state).append("/").append(maxLevel).toString();
          newline = s2;
        }
        break;
      // Kind 12 turns off the price and then falls through to default, so it gets neither stats
      // nor a price.
      case 12:
        showDura = false;
      default:
        break;
    }

    // price = priceDivisor * state * coins / (100 * maxLevel): the base price scaled by remaining
    // durability and by the divisor as a percent. With divisor 100, state 30, max 60 and coins
    // 1000, this gives 500. Without durability, state and max are both set to 1, so the price is
    // divisor * coins / 100.
    if (showDura && item.coins > 0) {
      short state = item.state;
      if (maxLevel == 0) {
        state = 1;
        maxLevel = 1;
      }

      int price = priceDivisor * state * item.coins / (100 * maxLevel);
      buf.append("/m");
      buf.append(new StringBuffer("\u0426\u0435\u043d\u0430:").append(formatMoney(price)).toString());
    }

    if (showCount && item.count > 0) {
      buf.append("/m");
      String s3 = (new StringBuffer(":")).append(item.count).toString();
      buf.append("\u0426\u0435\u043d\u0430:").append(s3);
    }

    // extra must not be null; an empty string means no extra field.
    if (!extra.equals("")) {
      buf.append("/m");
      buf.append(extra);
    }

    // Compared by reference: newline starts as the literal "" and only becomes a different object
    // once the durability text is built.
    if (newline != "") {
      buf.append(newline);
    }

    return buf;
  }

  /**
   * Draws up to visibleCount cells in a vertical column starting at index scroll. Scroll markers
   * appear only when there are more images than cells.
   */
  private static void paintImageGrid(Graphics g, int x, int y, int count,
    int scroll, int selected, Image[] images, boolean flag, boolean useFrame) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int remaining = count - scroll;

    for (int i = 0; i < visibleCount && i < remaining; ++i) {
      paintGridCell(g, x, y, i, scroll, selected, images[scroll + i], flag);
    }

    if (count > visibleCount) {
      paintGridScrollArrows(g, x, y, count, scroll);
    }

  }

  /**
   * Cells are 24 pixels apart. The background image depends on whether GameManager.screen is 4.
   * The icon, if any, is inset (6, 5).
   */
  public static void paintGridCell(Graphics g, int x, int y, int idx, int scroll,
    int selected, Image img, boolean flag) {
    int rowY = y + idx * 24 + 1;
    if (GameManager.screen == 4) {
      g.drawImage(GameImages.getNpcMenuDi(), x, rowY, 20);
    } else {
      g.drawImage(GameImages.getUserMenuDi(), x, rowY, 20);
    }

    if (img != null) {
      g.drawImage(img, x + 6, rowY + 5, 20);
    }

    // The marker appears only on the selected cell and only when flag is false. It goes on the
    // left of the cell for columns in the right half of the screen, and on the right otherwise.
    if (selected == scroll + idx && !flag) {
      if (x > GameConstants.statusCode >> 1) {
        g.drawImage(GameImages.getMainPoint(), x - 14 + 5, rowY + 9, 20);
        return;
      }

      ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), x + 37 - 5, rowY + 9,
        8192);
    }

  }

  /**
   * Markers are centred 15 pixels into the column: above the first cell when scrolled, and below
   * the last visible cell while more remain.
   */
  public static void paintGridScrollArrows(Graphics g, int x, int y, int count,
    int scroll) {
    int ax = x + 18 - 3;
    if (scroll > 0) {
      GameImages.drawArrowLeft(g, ax, y - 4 - 7);
    }

    if (scroll + visibleCount < count) {
      GameImages.drawArrowRight(g, ax, y + visibleCount * 24 + 4);
    }

  }

  public static void paintHighlightText(Graphics g, String text, int baseX, int y) {
    paintTextMaybeParen(g, text, baseX, y, true);
  }

  /**
   * Anchor 17 (TOP|HCENTER) makes baseX the text centre. With parens set, the text is wrapped in
   * "(" and ")" first.
   */
  public static void paintTextMaybeParen(Graphics g, String text, int baseX, int y,
    boolean parens) {
    g.setColor(11121663);
    g.setFont(ScreenUtil.getDefaultFont());
    if (parens) {
      text = (new StringBuffer("(")).append(text).append(")").toString();
    }

    g.drawString(text, baseX, y, 17);
  }

  /**
   * General scroll markers at x + 133: begin is the first shown index, count the rows shown,
   * height the row height, and length the total number of rows.
   */
  public static void paintScrollMarkers(Graphics g, int x, int y, int ay, int length,
    int begin, int count, int height) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int bx = x + 133;
    int by = y + ay;
    if (begin > 0) {
      GameImages.drawArrowLeft(g, bx, by + 5 - 7);
    }

    if (begin + count < length) {
      GameImages.drawArrowRight(g, bx, by + count * height - 5);
    }

  }

  public static boolean isDialogActive() {
    return dialogActive;
  }

  public static void setDialogActive(boolean b) {
    dialogActive = b;
  }

  public static boolean isConfirmFlag() {
    return confirmFlag;
  }

  public static void setConfirmFlag(boolean b) {
    confirmFlag = b;
  }

  public static int getSelectedIndex() {
    return selectedIndex;
  }

  public static void setSelectedIndex(int b) {
    selectedIndex = b;
  }

  public static int getBagCols() {
    return bagCols;
  }

  private static int getBagRows() {
    return bagCellSize;
  }

  private static int getBagOriginX() {
    return bagOriginX;
  }

  private static int getBagOriginY() {
    return bagOriginY;
  }

  public static int getBagScroll() {
    return bagScroll;
  }

  public static byte getBagSelected() {
    return bagSelected;
  }

  /**
   * With all set, the scroll returns to the top and the first item is selected, or -1 if the bag
   * is empty. Otherwise, after the item count changes, an empty bag clears the selection and a
   * selection past the end moves to the last item, scrolling back one page if that item is now
   * above the window.
   */
  public static void resetBag(boolean all, int totalItems) {
    if (all) {
      bagScroll = 0;
      bagSelected = (byte) (totalItems > 0 ? 0 : -1);
    } else if (totalItems <= 0) {
      bagSelected = -1;
    } else if (bagSelected >= totalItems) {
      bagSelected = (byte) (totalItems - 1);
      if (bagScroll > bagSelected) {
        bagScroll -= bagCols * bagCellSize;
      }
    }

  }

  /**
   * 22-pixel cells, 4 columns, and as many rows as fit in 123 pixels minus one text line. With
   * font 14: rows 109 / 22 = 4, originX (132 - 88) / 2 = 22, originY 15 + (109 - 88) / 2 = 25.
   */
  public static void initBag() {
    bagCols = 4;
    bagCellSize = (123 - getLineHeight() * 1) / 22;
    bagOriginX = (132 - bagCols * 22) / 2;
    bagOriginY =
      15 + (123 - getLineHeight() * 1 - bagCellSize * 22) / 2;
    bagScroll = 0;
    bagSelected = -1;
  }

  public static void setBagSelected(byte idx) {
    bagSelected = idx;
  }

  public static void setBagScroll(int i) {
    bagScroll = i;
  }

  /**
   * dir 3 moves up a row, 1 down a row, 0 left and 2 right, staying within the row and the item
   * count. The first step clamps a selection left past the end by a shrunken list.
   */
  public static void moveBagCursor(int dir, int total) {
    if (total <= 0) {
      return;
    }

    if (bagSelected >= total) {
      bagSelected = (byte) (total - 1);
    }

    if (dir == 3) {
      if (bagSelected - bagCols >= 0) {
        bagSelected -= bagCols;
        // Leaving the visible page upward scrolls back one whole page of bagCols * bagCellSize
        // slots.
        if (bagScroll > bagSelected) {
          bagScroll -= bagCols * bagCellSize;
        }
      }
    } else if (dir != 1) {
      if (dir == 0) {
        if (bagSelected % bagCols > 0) {
          --bagSelected;
        }
      } else if (dir == 2 && bagSelected % bagCols < bagCols - 1 &
        bagSelected < total - 1) {
        ++bagSelected;
      }
    } else if (bagSelected / bagCols < (total - 1) / bagCols) {
      bagSelected += bagCols;
      if (bagSelected >= total) {
        bagSelected = (byte) (total - 1);
      }

      if (bagScroll + bagCols * bagCellSize <= bagSelected) {
        bagScroll += bagCols * bagCellSize;
      }
    }

  }

  /**
   * Cells are 24 pixels high; with roundTimer 208, (208 - 38 - 28) / 24 gives 5 visible cells.
   */
  public static void initLayout() {
    imageTop = 38;
    visibleCount = (byte) (
      (GameConstants.roundTimer - imageTop - 28) / 24
    );
  }

  /**
   * Draws slot backgrounds for the visible page, then item icons, then the selected item's marker
   * and name label (plus its price in mode 1), then page markers and, if requested, the money
   * line. Every slot position is computed from the bag layout fields, so initBag must have run.
   */
  private static void paintItemGrid(Graphics g, int x, int y, int total, int slotCount,
    int[] indices, EquipmentItem[] items, boolean useIndices, boolean showExtra,
    byte mode, byte priceDivisor, boolean showFlag) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

    for (int i = 0; i < getBagCols(); ++i) {
      // Backgrounds follow slotCount rather than total, so empty slots still show; no slot is
      // highlighted when total is 0.
      for (int j = 0; j < getBagRows() && i + j * getBagCols() + getBagScroll() < slotCount; ++j) {
        boolean bgIdx = i + j * getBagCols() + getBagScroll() == getBagSelected();
        if (total <= 0) {
          bgIdx = false;
        }

        g.drawImage(bgIdx ? GameImages.getImage14() : GameImages.getImage13(),
          x + getBagOriginX() + i * 22 + 1, y + getBagOriginY() + j * 22 + 1, 20);
      }
    }

    if (total > 0) {
      int cap = getBagCols() * getBagRows();
      EquipmentItem item;

      for (int i = 0; i < cap && i + getBagScroll() < total; ++i) {
        int cx = x + getBagOriginX() + (i % getBagCols()) * 22;
        int cy = y + getBagOriginY() + (i / getBagCols()) * 22;
        // With useIndices, indices maps each display position to an index in items.
        if (!useIndices) {
          item = items[i + getBagScroll()];
        } else {
          item = items[indices[i + getBagScroll()]];
        }

        short id;
        if (item == null || (id = item.itemId) == 0) {
          continue;
        }

        MapInfo info = ObjectCache.getEntryFor(item);
        PlayerState ps = PlayerState.getInstance();
        boolean ready = true;
        if (info != null) {
          // The player cannot use an item when the profile kind differs from flagC (unless flagC
          // is 3), the race differs from flagB (unless 3), or profile.sex is below flagA. & binds
          // tighter than ||, so each pair is tested first.
          ready = !(ps.profile.kind != info.flagC &
            info.flagC != 3 || ps.profile.race != info.flagB &
            info.flagB != 3 || ps.profile.sex < info.flagA);
        }

        // items the player cannot use get a red background
        if (!ready && getBagSelected() != i + getBagScroll()) {
          g.setColor(10485760);
          g.fillRect(cx + 11 - 10, cy + 11 - 10, 20, 20);
        }

        // The loading flag is cleared before each draw. If drawItem sets it, the loop stops and
        // the remaining icons are drawn on a later paint.
        ItemImageCache.setLoading(false);
        ItemImageCache.drawItem(g, info, cx + 11 - 10, cy + 11 - 10);
        if (ItemImageCache.isLoading()) {
          break;
        }
      }
    }

    if (total > 0) {
      // selIdx is the selection's position on the current page; it sets the marker and label
      // position.
      int selIdx = getBagSelected() - getBagScroll();
      int sx = x + getBagOriginX() + (selIdx % getBagCols()) * 22;
      int sy = y + getBagOriginY() + (selIdx / getBagCols()) * 22;
      ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), sx + 14, sy + 12, 8192);
      int lines = mode > 0 ? 2 : 1;
      // Two label lines in mode 1 or more, one otherwise. A selection in the bottom rows puts the
      // label above the cell, (lines + 1) * 22 - 5 pixels higher; otherwise the label starts 10 +
      // 22 pixels below the cell top.
      sy = selIdx / getBagCols() >= getBagRows() - lines ? sy - (lines + 1) * 22 + 5 :
        sy + 10;
      EquipmentItem item;
      if (!useIndices) {
        item = items[selIdx + getBagScroll()];
      } else {
        item = items[indices[selIdx + getBagScroll()]];
      }

      short id;
      if (item != null && (id = item.itemId) != 0) {
        StringBuffer buf;
        (buf = new StringBuffer()).append(ShortStringCache.getString(id));
        if (showFlag && item.hasFlag128()) {
          buf.append("*");
          buf.append(item.subType);
        }

        if (!item.hasFlag128() && item.grade > 0) {
          buf.append("+");
          buf.append(item.grade);
        }

        int labelX = sx + 14;
        int width = ScreenUtil.measureTextWidth(buf.toString(), g.getFont());
        int price = 1;
        int priceWidth;
        // Only in mode 1 is the price computed (coins * priceDivisor / 100). The label width
        // becomes the wider of the name and the formatted price.
        if (mode == 1 && (priceWidth =
          ScreenUtil.measureTextWidth(formatMoney(price = item.coins * priceDivisor / 100), g.getFont())) > width) {
          width = priceWidth;
        }

        int maxX = x + getBagOriginX() + getBagCols() * 22;
        // Keeps the label's right edge inside the grid by moving it left when it would overflow.
        if (labelX + width >= maxX) {
          labelX = maxX - width;
        }

        int h = g.getFont().getHeight();
        g.setColor(0);
        // A black backing 1 pixel wider on each side sits behind every label line, so the text
        // stays readable over icons.
        g.fillRect(labelX - 1, sy + 22 - 1, width + 2, h * lines + 2);
        g.setColor(EquipmentItem.getColor(item));
        g.drawString(buf.toString(), labelX, sy + 22, 20);
        if (mode == 1) {
          g.drawString(formatMoney(price), labelX, sy + h + 22, 20);
        }
      }
    }

    if (total > 0) {
      int hx = x + 133;
      if (getBagScroll() > 0) {
        GameImages.drawArrowLeft(g, hx, y + getBagOriginY());
      }

      if (getBagScroll() + getBagRows() * getBagCols() < total) {
        GameImages.drawArrowRight(g, hx,
          y + getBagOriginY() + getBagCols() * 22 - 7);
      }
    }

    // The money line is placed from panelTop rather than from y.
    if (showExtra) {
      paintMoneyLine(g, x, panelTop, 16777215);
    }

  }

  public static void paintItemGridSimple(Graphics g, int x, int y, int total, int slotCount,
    EquipmentItem[] items, boolean showExtra, byte mode, boolean showFlag) {
    paintItemGrid(g, x, y, total, slotCount, null, items, false, showExtra, mode,
      (byte) 100, showFlag);
  }

  public static void paintItemGridWithPrice(Graphics g, int x, int y, int total,
    int slotCount, EquipmentItem[] items, boolean showExtra, byte mode, byte priceDivisor,
    boolean showFlag) {
    paintItemGrid(g, x, y, total, slotCount, null, items, false, showExtra, mode,
      priceDivisor, showFlag);
  }

  public static void paintItemGridIndexed(Graphics g, int x, int y, int total,
    int slotCount, int[] indices, EquipmentItem[] items, boolean showExtra, byte mode,
    boolean showFlag) {
    paintItemGrid(g, x, y, total, slotCount, indices, items, true, showExtra, mode,
      (byte) 100, showFlag);
  }

  private static int getShopCols() {
    return shopCols;
  }

  private static int getShopRows() {
    return shopRows;
  }

  private static int getShopOriginX() {
    return shopOriginX;
  }

  private static int getShopOriginY() {
    return shopOriginY;
  }

  private static int getShopScroll() {
    return shopScroll;
  }

  public static byte getShopSelected() {
    return shopSelected;
  }

  /**
   * Like resetBag, except that a selection past the end steps back by one instead of jumping to
   * the last item.
   */
  public static void resetShop(boolean all, int total) {
    if (all) {
      shopScroll = 0;
      shopSelected = (byte) (total > 0 ? 0 : -1);
    } else if (total <= 0) {
      shopSelected = -1;
    } else if (shopSelected >= total) {
      --shopSelected;
      if (shopSelected != -1 && shopScroll > shopSelected) {
        shopScroll -= shopCols * shopRows;
      }
    }

  }

  /**
   * 24-pixel cells, 4 columns; with font 14: rows 109 / 24 = 4, originX (132 - 96) / 2 = 18,
   * originY (153 - 14 - 96) / 2 = 21. shopSelected is left as it was; resetShop sets it.
   */
  public static void initShop() {
    shopCols = 4;
    shopRows = (123 - getLineHeight()) / 24;
    shopOriginX = (132 - shopCols * 24) / 2;
    shopOriginY = (153 - getLineHeight() - shopRows * 24) / 2;
    shopScroll = 0;
  }

  public static void setShopSelected(byte idx) {
    shopSelected = idx;
  }

  /**
   * Same movement rules as moveBagCursor, with pages of shopCols * shopRows slots, but without the
   * first clamp on an out-of-range selection.
   */
  public static void moveShopCursor(int dir, int total) {
    if (total <= 0) {
      return;
    }

    if (dir == 3) {
      if (shopSelected - shopCols >= 0) {
        shopSelected -= shopCols;
        if (shopScroll > shopSelected) {
          shopScroll -= shopCols * shopRows;
        }
      }
    } else if (dir != 1) {
      if (dir == 0) {
        if (shopSelected % shopCols > 0) {
          --shopSelected;
        }
      } else if (dir == 2 && shopSelected % shopCols < shopCols - 1 &
        shopSelected < total - 1) {
        ++shopSelected;
      }
    } else if (shopSelected / shopCols < (total - 1) / shopCols) {
      shopSelected += shopCols;
      if (shopSelected >= total) {
        shopSelected = (byte) (total - 1);
      }

      if (shopScroll + shopCols * shopRows <= shopSelected) {
        shopScroll += shopCols * shopRows;
      }
    }

  }

  public static void paintShopGrid(Graphics g, int x, int y, int total,
    EquipmentItem[] items) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

    for (int i = 0; i < getShopCols(); ++i) {
      // Backgrounds are drawn for up to 50 slot positions regardless of total, so the visible page
      // shows empty slots up to that bound.
      for (int j = 0; j < getShopRows() && i + j * getShopCols() + getShopScroll() < 50; ++j) {
        boolean sel = i + j * getShopCols() + getShopScroll() == getShopSelected();
        g.drawImage(sel ? GameImages.getImage14() : GameImages.getImage13(),
          x + getShopOriginX() + i * 24 + 2, y + getShopOriginY() + j * 24 + 2, 20);
      }
    }

    int cap = getShopCols() * getShopRows();

    EquipmentItem item;
    for (int i = 0; i < cap && i + getShopScroll() < total; ++i) {
      int cx = x + getShopOriginX() + (i % getShopCols()) * 24;
      int cy = y + getShopOriginY() + (i / getShopCols()) * 24;
      short id;
      if ((item = items[i + getShopScroll()]) == null || (id =
        item.itemId) == 0) {
        continue;
      }

      MapInfo info = ObjectCache.getEntryFor(item);
      ItemImageCache.setLoading(false);
      // Icons are inset 2 pixels in the 24-pixel cell and stop early when the image cache reports
      // it is still loading.
      ItemImageCache.drawItem(g, info, cx + 12 - 10, cy + 12 - 10);
      if (ItemImageCache.isLoading()) {
        break;
      }
    }

    if (total > 0) {
      int selIdx;
      int sx = x + getShopOriginX() + ((selIdx = getShopSelected() -
        getShopScroll()) % getShopCols()) * 24;
      int sy = y + getShopOriginY() + (selIdx / getShopCols()) * 24;
      ScreenUtil.drawImageAt(g, GameImages.getMainPoint(), sx + 14, sy + 12, 8192);
      // A selection in the last visible row puts the name label above the cell (43 pixels higher);
      // otherwise the label starts 37 pixels below the cell top.
      sy = selIdx / getShopCols() >= getShopRows() - 1 ? sy - 48 + 5 : sy + 10;
      short id;
      if ((item = items[selIdx + getShopScroll()]) != null &&
        (id = item.itemId) != 0) {
        String s = ShortStringCache.getString(id);
        if (item.hasFlag128()) {
          s = (new StringBuffer(String.valueOf(s))).append("*").append(item.subType)
          .toString();
        }

        int labelX = sx + 14;
        int width = ScreenUtil.measureTextWidth(s, g.getFont());
        int maxX = x + getShopOriginX() + getShopCols() * 24;
        if (labelX + width >= maxX) {
          labelX = maxX - width;
        }

        g.setColor(0);
        g.fillRect(labelX - 1, sy + 27 - 1, width + 2, g.getFont().getHeight() + 2);
        g.setColor(EquipmentItem.getColor(item));
        g.drawString(s, labelX, sy + 27, 20);
      }
    }

    if (total > 0) {
      int hx = x + 133;
      if (getShopScroll() > 0) {
        GameImages.drawArrowLeft(g, hx, y + getShopOriginY());
      }

      if (getShopScroll() + getShopRows() * getShopCols() < total) {
        GameImages.drawArrowRight(g, hx,
          y + getShopOriginY() + getShopCols() * 24 - 7);
      }
    }

  }

  public static int getNumberInput() {
    return numberInput;
  }

  public static void setNumberInput(int i) {
    numberInput = i;
    numberEntered = true;
  }

  /**
   * After setNumberInput, the first non-zero digit replaces the value, and zeros are ignored.
   * Otherwise the value is built to two digits: 0 then 7 gives 7, 7 then 3 gives 73, and further
   * digits are ignored once the value reaches 10.
   */
  public static void appendDigit(int digit) {
    if (numberEntered) {
      if (digit != 0) {
        numberEntered = false;
        numberInput = digit;
      }
    } else if (numberInput == 0) {
      numberInput = digit;
    } else if (numberInput < 10) {
      numberInput = numberInput * 10 + digit;
    }

  }

  /**
   * Drops the last digit (73 becomes 7, then 0) and returns false when the value is already 0.
   */
  public static boolean backspaceNumber() {
    if (numberInput > 0) {
      numberInput /= 10;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Draws a 100 by 25 entry box 61 pixels below panelTop, 15 pixels right of x. It has nested
   * outlines, notch dots every 9 pixels along the top and bottom and every 6 pixels down the
   * sides, a label and a black 31 by 15 field on the right.
   */
  public static void paintNumberPad(Graphics g, int x) {
    x += 15;
    int y = UiRenderer.panelTop + 61;
    int w = 100;
    int h = 25;
    g.setColor(7877412);
    g.drawRect(x, y, w, h);
    g.setColor(16770209);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(16760607);
    g.drawRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(7877412);

    int i;
    for (i = 0; i < 11; ++i) {
      g.fillRect(x + 6 + i * 9, y + 1, 1, 1);
      g.fillRect(x + 5 + i * 9, y + 2, 1, 1);
      g.fillRect(x + 5 + i * 9, y + h - 1, 1, 1);
      g.fillRect(x + 6 + i * 9, y + h - 2, 1, 1);
    }

    for (i = 0; i < 3; ++i) {
      g.fillRect(x + 1, y + 6 + i * 6, 1, 1);
      g.fillRect(x + 2, y + 5 + i * 6, 1, 1);
      g.fillRect(x + w - 1, y + 5 + i * 6, 1, 1);
      g.fillRect(x + w - 2, y + 6 + i * 6, 1, 1);
    }

    g.setColor(7229184);
    g.drawRect(x + 3, y + 3, w - 6, h - 6);
    g.setColor(9726464);
    g.fillRect(x + 4, y + 4, w - 7, h - 7);
    i = x + 10;
    g.setColor(16777215);
    g.drawString("\u0412\u0432\u0435\u0434\u0438", i, y + 6, 20);
    g.setColor(0);
    g.fillRect(x + w - 38, y + 6, 31, 15);
    g.setColor(16777215);
    // Nothing is drawn for 0; otherwise GameImages.drawNumberCompact draws the value at the
    // field's right part, x + 88.
    if (numberInput != 0) {
      int cx = x + 100 - 12;
      int cy = y + 7;
      GameImages.drawNumberCompact(g, numberInput, cx, cy);
    }

  }

  /**
   * The amount comes from PlayerState's pet.exp and is split at 10000: 123456 shows 12 and 3456.
   * Each part is right-aligned (anchor 24) in a field four '9' characters wide, followed by its
   * coin image. The line sits one text line above the panel's 15-pixel bottom margin.
   */
  public static void paintMoneyLine(Graphics g, int x, int y, int col) {
    int y1 = y + 153 - 15 - g.getFont().getHeight() - 1;
    int cW = g.getFont().charWidth('9') * 4;
    g.setColor(16777215);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int money;
    int gold = (money = PlayerState.getInstance().pet.exp) / 10000;
    int silver = money - gold * 10000;
    // Starts so that the first amount and its 15-pixel coin end 2 pixels before x + 66, the centre
    // of a 132-wide panel.
    x = x + 66 - (cW + 1 + 15 + 2);
    int tx = x + cW;
    g.setColor(col);
    g.drawString((new StringBuffer()).append(gold).toString(), tx, y1 + 1, 24);
    tx = tx + 1;
    paintCoinGold(g, tx, y1 + 1);
    tx = tx + 15;
    tx = tx + 4;
    tx = tx + cW;
    g.setColor(col);
    g.drawString((new StringBuffer()).append(silver).toString(), tx, y1 + 1, 24);
    tx = tx + 1;
    paintCoinSilver(g, tx, y1 + 1);
  }

  /**
   * Clips to 15 by 15 so only the first cell of the coin image shows.
   */
  public static void paintCoinGold(Graphics g, int x, int y) {
    g.setClip(x, y, 15, 15);
    g.drawImage(GameImages.getMetal(), x, y, 20);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
  }

  public static void paintCoinSilver(Graphics g, int x, int y) {
    g.setClip(x, y, 15, 15);
    // Moves the image 15 pixels left under the same clip, so the next 15-pixel cell of the image
    // shows.
    g.drawImage(GameImages.getMetal(), x - 15, y, 20);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
  }

  /**
   * coins * (max - state) * 30 / (max * 100), with max the cached frameCount. For coins 1000, max
   * 60 and state 20, this gives 1000 * 40 * 30 / 6000 = 200. frameCount must be non-zero.
   */
  public static int getItemSellPrice(EquipmentItem item) {
    MapInfo info = ObjectCache.getEntry(item.itemId);
    int diff = info.frameCount - item.state;
    return item.coins * diff * 30 / (info.frameCount * 100);
  }

  /**
   * Splits at 10000 into a gold and a remainder part and writes only the non-zero parts: 20500
   * gives "2" with the first label, then "500" with the second. 0 gives a fixed text; a negative
   * amount leaves both parts non-positive and returns an empty string.
   */
  public static String formatMoney(int money) {
    int gold = money / 10000;
    int silver = money - gold * 10000;
    StringBuffer sb = new StringBuffer();
    if (money == 0) {
      sb.append("0 \u043c\u0435\u0434\u0438");
    } else {
      if (gold > 0) {
        sb.append(gold);
        sb.append("\u0417\u043e\u043b\u043e\u0442\u043e ");
      }

      if (silver > 0) {
        sb.append(silver);
        sb.append("\u041c\u0435\u0434\u044c");
      }
    }

    return sb.toString();
  }

  public static void paintImageRow(Graphics g, int start, int selected,
    Image[] bgs, boolean boldSelect) {
    paintImageRowFull(g, start, selected, bgs, boldSelect, true);
  }

  public static void paintImageRowFull(Graphics g, int start, int selected,
    Image[] icons, boolean greyBg, boolean hasArrows) {
    // Column at x 0 from imageTop; initLayout must have set imageTop and visibleCount.
    paintImageGrid(g, 0, imageTop, icons.length, start, selected,
      icons, greyBg, hasArrows);
  }

  public static void paintLeftPanel(Graphics g) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    // Frame with its left edge at x 33, just below panelTop.
    paintFrameRight(g, 33, UiRenderer.panelTop + 2);
  }

  public static void paintFramedLabel2(Graphics g, int start, int selected,
    Image[] bgs, boolean greyBg) {
    paintImageRowAt(g, start, selected, bgs, greyBg, true);
  }

  private static void paintImageRowAt(Graphics g, int start, int selected,
    Image[] icons, boolean greyBg, boolean hasArrows) {
    // Same column as paintImageRowFull but at x contentWidth.
    paintImageGrid(g, contentWidth, imageTop, icons.length, start, selected,
      icons, greyBg, hasArrows);
  }

  public static void paintRightPanel(Graphics g) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    paintFrameRight(g, columnX, UiRenderer.panelTop + 2);
  }

  /**
   * Draws text one character at a time from (x, y), advancing x by each character's width. Icon
   * codes advance x by 16 and consume both characters. A "/" at the very end, or before any other
   * character, is drawn as ordinary text.
   */
  public static void paintTextWithIcons(Graphics g, int x, int y, String text) {
    g.setFont(ScreenUtil.getDefaultFont());
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char ch;
      char next;
      // "/n" to "/w" draw a 16x16 icon from the icon sheet
      if ((ch = text.charAt(i)) == '/' && i < length - 1
        && (next = text.charAt(i + 1)) >= 'n' & next <= 'w') {
        // Codes n to q select row 1, columns 1-4; r to u row 2, columns 1-4; v and w row 3,
        // columns 1-2.
        int row = 0;
        int col = 0;
        if (next == 'n') {
          row = 1;
          col = 1;
        } else if (next == 'o') {
          row = 1;
          col = 2;
        } else if (next == 'p') {
          row = 1;
          col = 3;
        } else if (next == 'q') {
          row = 1;
          col = 4;
        } else if (next == 'r') {
          row = 2;
          col = 1;
        } else if (next == 's') {
          row = 2;
          col = 2;
        } else if (next == 't') {
          row = 2;
          col = 3;
        } else if (next == 'u') {
          row = 2;
          col = 4;
        } else if (next == 'v') {
          row = 3;
          col = 1;
        } else if (next == 'w') {
          row = 3;
          col = 2;
        }

        g.setClip(x, y, 16, 16);
        // Shifting the sheet by (col - 1) and (row - 1) cells under a 16 by 16 clip leaves just
        // that cell showing at (x, y).
        g.drawImage(GameImages.getFace(), x - (col - 1) * 16, y - (row - 1) * 16, 20);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        x += 16;
        i++;
      } else {
        g.drawChar(ch, x, y, 20);
        x += g.getFont().charWidth(ch);
      }
    }
  }

  /**
   * Draws one of two frame images at (x, y). A non-zero icon value is then drawn as a number 28
   * pixels in, vertically centred on a 15-pixel row and moved 3 pixels down.
   */
  public static void paintFramedLabel(Graphics g, int x, int y, int icon,
    boolean labelBg) {
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    int h;
    g.drawImage(labelBg ? GameImages.getQiankuang2() : GameImages.getQiankuang(), x,
      y, 20);
    h = g.getFont().getHeight();
    x = x + 4;
    y = y + (15 - h) / 2;
    g.setColor(0);
    if (icon != 0) {
      x = x + 24;
      y = y + 3;
      GameImages.drawNumberCompact(g, icon, x, y);
    }

  }

  /**
   * Only a familyFlag of 2 appends the given name after the label; any other value appends the
   * fixed text for no spouse.
   */
  public static String getSpouseText(byte familyFlag, String spouseName) {
    boolean married = false;
    if (familyFlag == 2) {
      married = true;
    }

    StringBuffer sb;
    (sb = new StringBuffer()).append("\u0421\u0443\u043f\u0440\u0443\u0433\u0438:");
    if (married) {
      sb.append(spouseName);
    } else {
      sb.append("\u041d\u0435\u0442");
    }

    return sb.toString();
  }

  public static void setListScroll(int i) {
    listScroll = i;
  }

  public static int getListLineHeight() {
    return listLineHeight;
  }

  public static int getListPadding() {
    return listPadding;
  }

  public static int getListTop() {
    return listTop;
  }

  public static void paintFrameRight(Graphics g, int x, int y) {
    // The frame's content area is 112 by 128, starting 10 pixels right of and 8 pixels below the
    // given point.
    paintPanelBox(g, x + 10, y + 8, 112, 128);
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
  }

  static {
    // Layout values come from the screen size in GameConstants. visibleCount and imageTop stay 0
    // until initLayout runs, and maxVisibleLines starts at -1 so its first use computes it.
    panelTop = GameConstants.roundTimer - 153 >> 1;
    contentWidth =
      GameConstants.statusCode - 1 - 37;
    visibleCount = 0;
    imageTop = 0;
    columnX = contentWidth - 132 + 4;
    classLabels = new String[]{
      "\u041a\u043b\u0430\u0441\u0441: ",
      "\u041f\u043e\u043b\u0443\u043b\u044e\u0434\u0438 "
    };
    classNamesTable = new String[][]{new String[]{
      "\u0421\u0430\u043c\u0443\u0440\u0430\u0439",
      "\u0412\u043e\u043b\u0448\u0435\u0431\u043d\u0438\u0446\u0430",
      "\u041e\u0442\u043a\u0440\u044b\u0442 "}, new String[]{
      "\u0414\u044c\u044f\u0432\u043e\u043b",
      "\u041c\u0430\u0433\u0438\u0447\u043a\u0430",
      "\u041e\u0442\u043a\u0440\u044b\u0442 "}};
    raceNamesTable = new String[][]{new String[]{
      "\u0414\u044c\u044f\u0432\u043e\u043b",
      "\u041c\u0430\u0433\u0438\u0447\u043a\u0430",
      "\u0413\u0435\u043d\u0435\u0440\u0430\u043b",
      "\u041c\u0430\u0433\u0438\u0447\u043a\u0430",
      "\u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u043e Shuai"}, new String[]{
      "\u0412\u043e\u0438\u043d\u044b \u0434\u044c\u044f\u0432\u043e\u043b\u0430",
      "\u0412\u043e\u043b\u0448\u0435\u0431\u0441\u0442\u0432\u043e WEI",
      "\u0414\u044c\u044f\u0432\u043e\u043b",
      "\u041c\u0430\u0433\u0438\u0447\u043a\u0430",
      "\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439"}};
    dialogActive = false;
    confirmFlag = false;
    selectedIndex = -1;
    maxVisibleLines = -1;
  }
}
