/*
 * Shows the lines of MessageLog in a scrolling panel, where one entry can span several lines and
 * the selection moves by whole entries. open rebuilds the lines and jumps to the end; each update
 * call re-syncs through MessageLog.syncLines and jumps to the end again whenever the returned
 * value changes. updateScroll keeps the selected entry on screen after each move. state 0 is the
 * list; in state 2 keys only scroll the overlay message or return to the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
  private ScreenManager screen;
  private int itemHeight;
  private int visibleRows;
  private int marginTop;
  private int padding; /* never modified */
  private int topIndex;
  private int selectedIndex;
  private byte state;
  /**
   * menuX, taken from GameConstants.statusCode less 14, is the panel width in paint; menuY sits 6
   * below UiRenderer.panelTop.
   */
  private static final int menuX;
  private static final int menuY;
  public static final int menuWidth;
  private static int savedIndex;
  private boolean active = false;

  static {
    String[] tempName = { "Чат", "Друг" };
    menuX = (GameConstants.statusCode - 14);
    menuY = (UiRenderer.panelTop + 6);
    menuWidth = (menuX - 8 - 8);
    savedIndex = -1;
  }


  public ListMenu(ScreenManager screen) {
    this.screen = screen;
    this.state = 0;
    this.itemHeight = ScreenUtil.getDefaultFont().getHeight();
    this.marginTop = 2;
    this.padding = 1;
    // 151 is the panel height used in paint; with 2 above and 1 below, a 16-pixel font gives 148 /
    // 16 = 9 rows.
    this.visibleRows = ((151 - this.marginTop - this.padding) / this.itemHeight);
    // -1 means no position yet, which makes the next updateScroll jump to the end.
    this.topIndex = -1;
    this.selectedIndex = -1;
  }

  private void updateScroll(boolean reset) {
    int space;
    if (reset) {
      this.topIndex = -1;
    }
    // check if there are no lines to show
    if (MessageLog.lineCount() == 0) {
      this.topIndex = -1;
      this.selectedIndex = -1;
      return;
    }
    if (this.topIndex == -1) {
      // jump to the end of the list
      this.selectedIndex = (MessageLog.lineCount() - 1);
      // With 12 lines and 9 rows, the last line is 11 and topIndex becomes 3; if the last entry
      // spans 2 lines, the selection then moves back to 10, its first line.
      this.topIndex = (this.selectedIndex - this.visibleRows + 1);
      if (this.topIndex < 0)
        this.topIndex = 0;
      space = MessageLog.lineIdAt(this.selectedIndex);
      // step back over the lines of the last entry
      this.selectedIndex = (this.selectedIndex - MessageLog.countLines(space) + 1);
    } else {
      space = MessageLog.lineIdAt(this.selectedIndex);
      int lines = MessageLog.countLines(space);
      // keep the selected entry inside the visible rows
      if (selectedIndex - this.topIndex < 0) {
        this.topIndex = selectedIndex;
      } else if (selectedIndex + lines > this.topIndex + this.visibleRows) {
        // An entry running past the bottom is scrolled to end on the last row: topIndex 3, 9 rows
        // and a 3-line entry at 10 give 13 > 12, so topIndex becomes 4.
        this.topIndex = (selectedIndex + lines - this.visibleRows);
      }
    }
  }

  public final void open() {
    // Marked inactive while rebuilding, so paint draws nothing until the new lines and scroll
    // position are in place.
    this.active = false;
    MessageLog.clearLines();
    savedIndex = -1;
    savedIndex = MessageLog.syncLines(savedIndex);
    updateScroll(true);
    this.state = 0;
    this.active = true;
  }

  public final void update() {
    GameLoop.repaintPending = true;
    if (this.active) {
      if (this.state == 0) {
        int i = MessageLog.syncLines(savedIndex);
        if (i != savedIndex) {
          savedIndex = i;
          updateScroll(true);
        }
      }
    }
  }

  public final void handleKey(int keycode) {
    if (state == 0) {
      handleListKey(keycode);
    } else if (state == 2) {
      handleMenuKey(keycode);
    }

  }

  private void handleMenuKey(int keycode) {
    switch (keycode) {
      case 5:
      case 21:
      case 22:
        state = 0;
        break;
      case 3:
        UiRenderer.scrollMessageUp();
        break;
      case 1:
        UiRenderer.scrollMessageDown();
        break;
    }
  }

  private void handleListKey(int keycode) {
    int ret = -1;
    switch (keycode) {
      case 5:
      case 21:
        // confirm keys do nothing in the list
        break;
      case 3:
        // A result of -1 means there is nowhere to move, and the selection stays.
        if ((MessageLog.lineCount() > 0) && ((ret = MessageLog.findGroupStart(selectedIndex)) != -1)) {
          selectedIndex = ret;
          updateScroll(false);
        }
        break;
      case 1:
        if ((MessageLog.lineCount() > 0) && ((ret = MessageLog.findNextGroup(selectedIndex)) != -1)) {
          selectedIndex = ret;
          updateScroll(false);
        }
        break;
      case 22:
        active = false;
        screen.disposeScreen(7);
        // Default screen 4 is entered through switchScreen, any other through changeScreen.
        if (ScreenManager.getDefaultScreen() == 4)
          screen.switchScreen(ScreenManager.getDefaultScreen());
        else
          screen.changeScreen(ScreenManager.getDefaultScreen());
        break;
    }
  }

  public final void paint(Graphics g) {
    if (!active)
      return;
    int lineIndex = 0;
    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    g.setColor(0);
    UiRenderer.paintPanelBox(g, 7, menuY, menuX, 151);
    int y = (menuY + marginTop);
    for (int i = 0; MessageLog.lineCount() > i & visibleRows > i; i++) {
      lineIndex = i + topIndex;
      // Every line of the selected entry gets the highlight colour; all others get the plain one.
      if ((lineIndex >= selectedIndex) & (lineIndex < selectedIndex + MessageLog
          .countLines(MessageLog.lineIdAt(selectedIndex)))) {
        g.setColor(9699257);
      } else {
        g.setColor(16777215);
      }
      String s = MessageLog.lineTextAt(lineIndex);
      UiRenderer.paintTextWithIcons(g, 11, y + i * itemHeight, s);
    }
    // scroll markers
    int barWidth = 132;
    UiRenderer.paintScrollMarkers(g, 7 + menuX - barWidth - 8, menuY, marginTop,
        MessageLog.lineCount(), topIndex, visibleRows, itemHeight);

    if (state == 2) {
      UiRenderer.paintMessage(g);
    }
    UiRenderer.paintFrameBottom(g);
  }
}
