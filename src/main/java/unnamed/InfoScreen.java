/*
 * Shows a text report fetched from the server. reset sends the request and waits in state 0, and
 * open must be called until ClanData.isReady() holds. It then builds the report into the
 * UiRenderer list and moves to state 1, where paint draws the report and keys either scroll it or
 * leave the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen
{
	private ScreenManager screens;
	private int		  state;

	public InfoScreen(ScreenManager value)
	{
		screens = value;
	}

	public final void reset()
	{
		ClanData.setScrolled(false);
		PacketSender.sendEmptyRequest2(PlayerState.getInstance().dayIndex);
		state = 0;
		ScreenUtil.frameCounter = 0;
	}

	public final void handleKey(int key)
	{
		if (state == 1)
		{ // 主状态：处理菜单选择或滚动
			if (key == 5 || key == 21 || key == 22)
			{
				screens.disposeScreen(23);
				screens.switchScreen(22);
				return;
			}
			else
			{
				if (key == 3)
				{
					UiRenderer.scrollListUp();
					return;
				}
				if (key == 1)
				{
					UiRenderer.scrollListDown();
					return;
				}
			}
		}
	}

	public final void open()
	{
		if (state == 0 && ClanData.isReady())
		{
			StringBuffer report = ClanData.buildStatusReport(true, ClanData.getMessage());
			// The 132 by 153 size matches the size that paint passes to paintListAt.
			UiRenderer.setList(report.toString(), 132, 153);
			state = 1;
		}
	}

	public final void paint(Graphics g)
	{
		if (state == 0)
		{
			UiRenderer.paintWaiting(g);
			return;
		}
		else
		{
			if (state == 1)
			{
				UiRenderer.paintLeftPanel(g);
				screens.petScreen.paint(g, true);
				UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, 132, 153);
				return;
			}
		}
	}
}
