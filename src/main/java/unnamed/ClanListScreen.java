/*
 * Requests a list of clans from the server, waits for it, and shows it as a paged list. Choosing
 * an entry sends that entry's code to the server, and the reply is shown as a scrolling text view.
 * A byte state drives update, handleKey and paint: 0 waits for the list, 1 browses, 2 shows a
 * message when the count is not positive, 4 waits for the reply to a choice, and 5 shows the
 * report. open must be called before the other methods, because it resets the cursor and sends the
 * request whose reply update waits for.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanListScreen
{
    private MainCanvas navigator;
    private int lineHeight;
    private int visibleRows;
    private int listTop;
    private int footerHeight;
    private int selectedIndex;
    private int scrollOffset;
    private byte state;

    public ClanListScreen(MainCanvas canvas)
    {
        navigator = canvas;
        // Each row is the font height plus 2 pixels; listTop leaves a 15-pixel margin plus one row
        // for the title.
        lineHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
        listTop = 15 + lineHeight;
        footerHeight = 28;
        // Example: with a 12-pixel font, lineHeight is 14 and listTop is 29, so (153 - 29 - 28) /
        // 14 = 6 rows fit.
        visibleRows = (153 - listTop - footerHeight) / lineHeight;
    }

    public final void open()
    {
        selectedIndex = 0;
        scrollOffset = 0;
        // The flag is cleared before the request is sent, so update stays in state 0 until the
        // reply sets it again.
        ClanData.setSelected(false);
        PacketSender.sendByteShort(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), (byte)1);
        state = 0;
        ScreenUtil.frameCounter = 0;
    }

    public final void update()
    {
        StringBuffer report;
        if(state == 0)
        {
            if(ClanData.isSelected())
            {
                // getSelectedIndex serves as the entry count here: it also bounds selectedIndex
                // and the paging.
                if(ClanData.getSelectedIndex() > 0)
                {
                    state = 1;
                } else
                {
                    UiRenderer.showMessage("\u041A\u043B\u0430\u043D \u043D\u0435 \u0441\u043E\u0437\u0434\u0430\u043D", (byte)1);
                    state = 2;
                }
            }
        } else
        if(state == 4 && ClanData.isReady())
        {
            // getScrollPos is read as the reply status: 0 builds a report, 1 and any other value
            // append a fixed message.
            byte status = ClanData.getScrollPos();
            report = new StringBuffer();
            if(status == 0)
            {
                short stateCode = ClanData.getCodes()[selectedIndex];
                String description = ClanData.getHints()[selectedIndex];
                // The report depends on whether the chosen entry's code equals
                // ClanData.getState(), and on that entry's hint text.
                report = ClanData.buildStatusReport(stateCode == ClanData.getState(), description);
            } else
            if(status == 1)
                report.append("\u041A\u043B\u0430\u043D\u0430 \u043D\u0435\u0442");
            else
                report.append("\u041D\u0435\u043E\u0436\u0438\u0434\u0430\u043D\u043D\u0430\u044F \u043E\u0448\u0438\u0431\u043A\u0430 ");
            // The text goes into a list area 132 wide and 153 high, which paint draws in state 5.
            UiRenderer.setList(report.toString(), 132, 153);
            state = 5;
        }
    }

    public final void handleKey(int keyCode)
    {
        GameLoop.repaintPending = true;
        if(state == 1)
        {
            if(keyCode == 5 || keyCode == 21)
            {
                ClanData.setScrolled(false);
                // The flag is cleared before the chosen entry's code is sent, so state 4 waits for
                // a fresh reply.
                PacketSender.sendPairCommand(PlayerState.getInstance().dayIndex, MainCanvas.getShortValue(), ClanData.getCodes()[selectedIndex]);
                state = 4;
                ScreenUtil.frameCounter = 0;
            } else
            if(keyCode == 22)
            {
                navigator.leaveScreen(25);
                navigator.changeScreen(17);
            } else
            if(keyCode == 3)
            {
                int relative;
                // Up only moves within the current page and stops at its top row; the left and
                // right keys change pages.
                if((relative = selectedIndex - scrollOffset) > 0)
                    selectedIndex--;
            } else
            if(keyCode == 1)
            {
                int relative;
                // Down stops at the page's last row or at the last entry. The non-short-circuit &
                // evaluates both tests.
                if((relative = selectedIndex - scrollOffset) < visibleRows - 1 & selectedIndex + 1 < ClanData.getSelectedIndex())
                    selectedIndex++;
            } else
            if(keyCode == 0)
            {
                // previous page, wrapping to the last one
                if(scrollOffset > 0)
                {
                    // Example with 6 rows: an offset of 12 becomes 6, and the selection moves to
                    // the top row of that page.
                    scrollOffset -= visibleRows;
                    selectedIndex = scrollOffset;
                } else
                if(visibleRows < ClanData.getSelectedIndex())
                {
                    // The count is rounded up to a page count, and the start of the last page is
                    // taken. Example: 14 entries and 6 rows give (14 + 5) / 6 = 3, minus 1 is 2,
                    // and 2 * 6 = 12.
                    scrollOffset = (ClanData.getSelectedIndex() + visibleRows - 1) / visibleRows;
                    scrollOffset--;
                    scrollOffset *= visibleRows;
                    selectedIndex = scrollOffset;
                }
            } else
            if(keyCode == 2)
                if(scrollOffset + visibleRows < ClanData.getSelectedIndex())
                {
                    // Right advances when an entry exists past this page; otherwise it wraps to
                    // the first page, unless it is already there.
                    scrollOffset += visibleRows;
                    selectedIndex = scrollOffset;
                } else
                if(scrollOffset != 0)
                {
                    scrollOffset = 0;
                    selectedIndex = scrollOffset;
                }
        } else
        if(state == 2)
        {
            if(keyCode == 5 || keyCode == 21 || keyCode == 22)
            {
                navigator.leaveScreen(20);
                navigator.changeScreen(17);
            }
        } else
        if(state == 5)
            if(keyCode == 5 || keyCode == 21 || keyCode == 22)
                state = 1;
            else
            if(keyCode == 3)
                UiRenderer.scrollListUp();
            else
            if(keyCode == 1)
                UiRenderer.scrollListDown();
    }

    public final void paint(Graphics g)
    {
        if(state == 0)
        {
            UiRenderer.paintWaiting(g);
        } else
        {
            navigator.npcMenu2.paint(g, true);
            if(state == 2)
                UiRenderer.paintMessage(g);
            else
            if(state == 1 || state == 4)
            {
                UiRenderer.paintLeftPanel(g);
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.setFont(ScreenUtil.getDefaultFont());
                g.setColor(16777215);
                g.drawString("\u0421\u043F\u0438\u0441\u043E\u043A \u043A\u043B\u0430\u043D\u043E\u0432", 48, UiRenderer.panelTop + listTop - lineHeight, 20);
                // The remaining count is taken from the offset, so the last page draws fewer rows.
                int remaining = ClanData.getSelectedIndex() - scrollOffset;
                for(int row = 0; row < visibleRows & row < remaining; row++)
                {
                    int y = UiRenderer.panelTop + listTop + row * lineHeight;
                    if(row + scrollOffset == selectedIndex)
                        g.setColor(9699257);
                    else
                        g.setColor(16777215);
                    g.drawString(ClanData.getHints()[row + scrollOffset], 48, y, 20);
                }

                int buttonY = UiRenderer.panelTop + 153 - 15 - 13;
                GameImages.drawArrowUp(g, 70, buttonY);
                GameImages.drawArrowDown(g, 121, buttonY);
                // The page indicator shows offset / rows + 1 of ceil(count / rows). Example:
                // offset 12, 14 entries and 6 rows give 3 of 3.
                GameImages.drawValuePairWide(g, scrollOffset / visibleRows + 1, (ClanData.getSelectedIndex() + visibleRows - 1) / visibleRows, 99, buttonY);
                // In state 4 the waiting view is drawn over the list.
                if(state == 4)
                    UiRenderer.paintWaiting(g);
            } else
            if(state == 5)
            {
                UiRenderer.paintLeftPanel(g);
                UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, 132, 153);
            }
        }
    }
}
