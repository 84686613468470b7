/*
 * Shows a four-tab server ranking with a scrollable list of name, value and rank, plus a footer
 * with the player's own value. open() lays out the rows, and refresh() requests the current tab
 * from the server and shows a waiting indicator. tick() switches to the list when ServerDataStore
 * is flagged. Keys change tabs (each change asks again), scroll, or close by setting the owning
 * menu's state to 0. paint() draws nothing while inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RankingScreen
{

	/**
	 * Each array holds four entries, one per tab, indexed by tabIndex.
	 */
	public RankingScreen(MainMenu mainmenu)
	{
		tabTitles = (new String[] {
			" \u0411\u043E\u0433\u0430\u0442\u044B\u0435 ", " \u0421\u0438\u043B\u044C\u043D\u044B\u0435 ", "\u0441\u043F\u0438\u0441\u043E\u043A Open Day \u0440\u0430\u0441\u0442\u0451\u0442 ", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0432 \u043A\u043B\u0430\u043D\u0435:"
		});
		rowLabels = (new String[] {
			"\u0414\u0435\u043D\u044C\u0433\u0438", "\u0420\u0435\u043F\u0443\u0442\u0430\u0446\u0438\u044F:", "\u0423\u0440\u043E\u0432\u0435\u043D\u044C:", "\u041F\u043e\u043F\u0443\u043B\u044F\u0440\u043D\u043E\u0441\u0442\u044C:"
		});
		active = false;
		m_screen = mainmenu;
	}

	public final void open()
	{
		active = true;
		// GameConstants.roundTimer serves as the screen height and statusCode as the width, as the
		// setClip call in paintList shows.
		rowHeight = UiRenderer.getLineHeight();
		// For example, a height of 208 and a rowHeight of 16 give visibleRows = 188 / 16 = 11 and
		// topY = (208 - 176) / 2 = 16; three of those rows go to the title, the column header and
		// the footer.
		visibleRows = (GameConstants.roundTimer - 20) / rowHeight;
		topY = (GameConstants.roundTimer - visibleRows * rowHeight) / 2;
		tabIndex = 0;
		refresh();
	}

	/**
	 * Clearing the flag after sending and going to state 0 make tick() wait for this tab's data
	 * rather than reuse the previous tab's.
	 */
	private void refresh()
	{
		PacketSender.sendItemRecordType(PlayerState.getInstance().dayIndex, tabIndex);
		ServerDataStore.setFlagged(false);
		state = 0;
		ScreenUtil.frameCounter = 0;
	}

	public final void tick()
	{
		if (state == 0 && ServerDataStore.isFlagged())
		{
			// Each new tab starts scrolled to the top.
			scrollIndex = 0;
			state = 1;
			ScreenUtil.frameCounter = 0;
		}
	}

	public final void handleKey(int i)
	{
		if (state == 1)
		{
			if (i == 22)
			{
				active = false;
				m_screen.state = 0;
				return;
			}
			if (i == 0)
			{
				// Adds the length before subtracting so the modulo never sees a negative value:
				// tab 0 goes to (0 + 4 - 1) % 4 = 3.
				tabIndex = (byte)(((tabIndex + tabTitles.length) - 1) % tabTitles.length);
				refresh();
				return;
			}
			if (i == 2)
			{
				tabIndex = (byte)((tabIndex + 1) % tabTitles.length);
				refresh();
				return;
			}
			if (i == 3)
			{
				if (scrollIndex > 0)
				{
					scrollIndex--;
					return;
				}
			} else
			if (i == 1 && visibleRows - 3 + scrollIndex < ServerDataStore.getLevels().length)
			{
				scrollIndex++;
				return;
			}
		}
	}

	public final void paint(Graphics g)
	{
		if (!active)
		{
			return;
		}
		if (state == 0)
		{
			UiRenderer.paintWaiting(g);
			return;
		}
		if (state == 1)
		{
			paintList(g);
			return;
		}
		else
		{
			return;
		}
	}

	/**
	 * Draws the title with tab arrows, the column headers, one line per ranked entry in the
	 * window, scroll hints, then a footer with the player's own name and value and a button in the
	 * bottom-right corner.
	 */
	private void paintList(Graphics g)
	{
		UiRenderer.paintPanelBox(g, 4, 3, GameConstants.statusCode - 8, GameConstants.roundTimer - 6);
		g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
		g.setFont(ScreenUtil.getDefaultFont());
		g.setColor(0xfff799);
		g.drawString(tabTitles[tabIndex], GameConstants.statusCode / 2, (topY - 3) + 0, 17);
		GameImages.drawArrowUp(g, (GameConstants.statusCode / 2 - 35) - 7, 0 + topY + -3 + 3);
		GameImages.drawArrowDown(g, GameConstants.statusCode / 2 + 35, 0 + topY + -3 + 3);
		g.setColor(0x353500);
		g.drawRect(4, (topY - 3) + rowHeight, GameConstants.statusCode - 8, 2);
		g.setColor(0x7a7a52);
		g.drawLine(5, (topY - 3) + rowHeight + 1, GameConstants.statusCode - 10, (topY - 3) + rowHeight + 1);
		g.setColor(65280);
		int i = topY + rowHeight + 0;
		byte byte0 = 0;
		g.drawString("\u0418\u043C\u044F:", 10, i + byte0, 20);
		byte0 = 0;
		int j = GameConstants.statusCode / 2 - 10;
		g.drawString(rowLabels[tabIndex], j, i + byte0, 20);
		byte0 = 0;
		j = GameConstants.statusCode - 36;
		g.drawString("\u0420\u0430\u0437\u0440\u044F\u0434:", j, i + byte0, 20);
		// k is the exclusive end of the window; the loop also stops at the data length, so a short
		// list draws fewer rows.
		int k = visibleRows - 3 + scrollIndex;
		int l = ServerDataStore.getLevels().length;
		for (int j1 = scrollIndex; (j1 < k & j1 < l);)
		{
			// The first data row is two rows below topY, after the title and the header.
			int k1 = topY + rowHeight * (2 + j1 - scrollIndex);
			byte0 = 0;
			g.drawString(ServerDataStore.getLabel(j1), 10, k1 + byte0, 20);
			byte0 = 0;
			j = GameConstants.statusCode / 2 - 10;
			g.drawString(formatValue(ServerDataStore.getLevel(j1)), j, k1 + byte0, 20);
			byte0 = 0;
			j = GameConstants.statusCode - 36;
			// Rank is shown 1-based from the absolute index, so it stays correct while scrolled.
			g.drawString((new StringBuffer()).append(j1 + 1).toString(), j, k1 + byte0, 20);
			j1++;
		}

		if (scrollIndex > 0)
		{
			GameImages.drawArrowLeft(g, GameConstants.statusCode - 17, 0 + topY + rowHeight * 2);
		}
		if (scrollIndex + visibleRows - 3 < 20)
		{
			GameImages.drawArrowRight(g, GameConstants.statusCode - 17, 0 + topY + rowHeight * (visibleRows - 1) - 11);
		}
		// the player's own value for the selected tab
		int value = 0;
		if (tabIndex == 0)
		{
			value = PlayerState.getInstance().pet.exp;
		} else
		if (tabIndex == 1)
		{
			value = PlayerState.getInstance().pet.strength;
		} else
		if (tabIndex == 2)
		{
			value = PlayerState.getInstance().profile.sex;
		} else
		if (tabIndex == 3)
		{
			value = ServerDataStore.getTotal();
		}
		// The footer separator sits one row above the bottom of the row area.
		int l1 = topY + rowHeight * (visibleRows - 1) - 0 + -1;
		g.setColor(0x353500);
		g.drawRect(4, l1, GameConstants.statusCode - 8, 2);
		g.setColor(0x7a7a52);
		g.drawLine(5, l1 + 1, GameConstants.statusCode - 10, l1 + 1);
		l1 += 3;
		g.setColor(0xffff00);
		// On tab 3 the footer name comes from ClanData and is drawn only when its state is
		// positive.
		if (tabIndex == 3)
		{
			if (ClanData.getState() > 0)
			{
				g.drawString(ClanData.getMessage(), 10, l1 + 0, 20);
			}
		} else
		{
			g.drawString(PlayerState.getInstance().message, 10, l1 + 0, 20);
		}
		byte0 = 0;
		j = GameConstants.statusCode / 2 - 10;
		g.drawString(formatValue(value), j, l1 + byte0, 20);
		GameImages.drawButton(g, (0 + GameConstants.statusCode + -5) - 25, (0 + GameConstants.roundTimer + -5) - 13, 0, 13);
	}

	/**
	 * Tabs 0 and 1 shorten large numbers by dropping digits and adding one star per dropped digit;
	 * tabs 2 and 3 print plain decimals, and any other tab gives an empty string.
	 */
	private String formatValue(int i)
	{
		if (tabIndex == 0)
		{
			// Works in units of 10000 and keeps one digit: 1234567 gives j = 123, then two
			// divisions leave 1, so the result is "1**" followed by the label text.
			int j = i / 10000;
			StringBuffer stringbuffer = new StringBuffer();
			for (; j >= 10; j /= 10)
			{
				stringbuffer.append("*");
			}

			stringbuffer.append("\u0417\u043E\u043B\u043E\u0442\u043E:");
			return (new StringBuffer(String.valueOf(j))).append(stringbuffer.toString()).toString();
		}
		if (tabIndex == 1)
		{
			StringBuffer stringbuffer1 = new StringBuffer();
			// Keeps at most two digits: 12345 becomes 12 with three stars, "12***".
			for (; i >= 100; i /= 10)
			{
				stringbuffer1.append("*");
			}

			return (new StringBuffer(String.valueOf(i))).append(stringbuffer1.toString()).toString();
		} else
		{
			return tabIndex != 2 ? ((tabIndex != 3) ? "" : (new StringBuffer()).append(i).toString()) : (new StringBuffer()).append(i).toString();
		}
	}

	private MainMenu m_screen;
	private int state;
	private byte tabIndex;
	private final String tabTitles[];
	private final String rowLabels[];
	private int rowHeight;
	private int visibleRows;
	private int topY;
	private int scrollIndex;
	private boolean active;
}
