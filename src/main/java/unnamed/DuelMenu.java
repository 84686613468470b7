/*
 * Drives a four-option menu in which each choice sends a request to the server and then shows the
 * reply as a paged list or a message. enter() loads the option images and resets to the menu.
 * handleKey moves the cursor, and on confirm it sends a request, records in action which reply to
 * show, and moves to state 5. showResult must then be called repeatedly; once GameData reports the
 * reply it picks state 3 (list) or state 6 (message). paint draws the option row in every state,
 * plus the panel for the current one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelMenu
{
	public MainCanvas canvas;
	/**
	 * Values used: 0 is the menu, 3 the paged list, 5 waiting for a reply, and 6 a message shown;
	 * any other value ignores keys and draws nothing.
	 */
	private byte		  state;
	/**
	 * Tells showResult which reply to handle: 1 and 2 are the first and second message sets, 3 the
	 * list, and 4 the reward; it is only set together with state 5.
	 */
	private byte		  action;
	/**
	 * Page of the list at two entries per page, reset to 0 when option 0 is confirmed.
	 */
	private byte		  pageIndex;
	private byte		  cursorIndex;
	private byte		  scrollOffset;
	private Image[]	  images;
	private final String[] winMessages = new String[] {
	        "Если вам не оветили на вызов в течение 5 минут "
	                + "вызов отменяется, и вы становитесь выше и побеждаете", "Другие игроки уже приняли вызов",
	        "Результаты Мировой Войны будут объявлены позже " + "", "Ваши воины стали первыми",
	        "Братья должны заплатить за первый цвет....", "Награда доступна",
	        "Вы приняли вызов на этой карте, пожалуйста возвратитесь в следующий раз ",
	        "На войне вас ранили в голову ЫЫ " };
	private final String[] loseMessages = new String[] {
	        "Вы приняли вызов Игрока, пожалуйста подготовитесь к битве " + "",
	        "Игрок очень сильный и вы избегаете боя",
	        "Игрок бросил вам вызов, чтобы свести старые счёты. ",
	        "Никто не нападал на игрока", "Братья вы стоите не по линии", "Награда доступна" };
	private final String[] rewardMessages = new String[] {
	        "Стимул успешно выполнен, с нетерпением жду вашу следущую работу \n " + "",
	        "Вы получите награду после окончания боя", "Братья, не ослепляйте",
	        "Abai, ваш пакет полон, уже 10 стимулов", "Вы не получите награду", "Вы выиграли приз" };

	public DuelMenu(MainCanvas value)
	{
		canvas = value;
	}

	public final void enter()
	{
		// The array is reused if present; releaseResources sets it to null, so the next enter
		// allocates a new one.
		if (images == null)
		{
			images = new Image[4];
		}
		images[0] = ScreenUtil.loadImage("npcmenu/80");
		images[1] = ScreenUtil.loadImage("npcmenu/81");
		images[2] = ScreenUtil.loadImage("npcmenu/82");
		images[3] = ScreenUtil.loadImage("npcmenu/83");
		state = 0;
		action = 0;
		cursorIndex = 0;
		scrollOffset = 0;
		GameData.setMailOpen(false);
	}

	public final void showResult()
	{
		// Acts only while waiting in state 5 and once GameData.getStringTable() is true; otherwise
		// it returns with nothing changed.
		if (state == 5 && GameData.getStringTable())
		{
			switch (action)
			{
				case 1:
					state = 6;
					// GameData.getFlagTable() indexes the message array directly, so its value
					// must be below the array's length: 8 here and 6 for the other two arrays.
					UiRenderer.showMessage(winMessages[GameData.getFlagTable()], (byte) 1);
					break;
				case 2:
					state = 6;
					UiRenderer.showMessage(loseMessages[GameData.getFlagTable()], (byte) 1);
					break;
				case 3:
					state = 3;
					break;
				case 4:
					state = 6;
					StringBuffer buffer = new StringBuffer("");
					// The reward details, and the money credit, are added only when the flag value
					// is 0; any other value shows only the plain message.
					if (GameData.getFlagTable() == 0)
					{
						if (GameData.getMaxSize() > 0)
						{
							buffer.append("Деньги: ");
							buffer.append(GameData.getMaxSize() + "");
							buffer.append("/m");
							// Money is credited to the player's pet here, while the message is
							// built, before the player reads it.
							PlayerState.getInstance().pet.addMoney(GameData.getMaxSize());
						}
						if (GameData.getTotalCount() > 0)
						{
							buffer.append("Опыт: ");
							buffer.append(GameData.getTotalCount() + "");
							buffer.append("/m");
						}
						if (GameData.getQuestList() != null)
						{
							EquipmentItem[] editem = GameData.getQuestList();
							byte i = (byte) GameData.getQuestList().length;
							for (byte x = 0; x < i; x++)
							{
								buffer.append("Доступно: ");
								buffer.append(TextResources.getInstance().findItemName(editem[x].itemId));
								buffer.append(editem[x].subType + "");
								buffer.append("/m");
							}
						}
					}
					// Each detail line ends in "/m", the same marker placed between the heading
					// and the details.
					UiRenderer.showMessage(rewardMessages[GameData.getFlagTable()] + "/m" + buffer.toString(),
					        (byte) 1);
			}
			GameData.setMailOpen(false);
		}
	}

	public final void handleKey(int key)
	{
		if (state == 0)
		{ // 主菜单：选择选项
			switch (key)
			{
				case 1: // 下移光标，调整列表滚动
					// There are four options, indices 0 to 3, so the cursor stops at 3.
					if (cursorIndex < 3)
					{
						cursorIndex++;
					}
					// Scrolls once the cursor leaves the visible window. For example, with
					// visibleCount 3, cursor 3 and offset 0, the test 0+3<=3 holds and the offset
					// becomes 1.
					if (scrollOffset + UiRenderer.visibleCount <= cursorIndex)
					{
						scrollOffset++;
						return;
					}
					return;
				case 3: // 上移光标，调整列表滚动
					if (cursorIndex > 0)
					{
						cursorIndex--;
					}
					if (scrollOffset > cursorIndex)
					{
						scrollOffset--;
						return;
					}
					return;
				case 5:
				case 21: // 确认选项：发送请求后进入等待状态
					switch (cursorIndex)
					{
						case 0: // 选项0：请求列表，完成后显示列表页，页索引置0
							PacketSender.sendShortRequest3(PlayerState.getInstance().dayIndex,
							        MainCanvas.getByteValue());
							state = 5;
							// The frame counter restarts at 0 each time a wait begins.
							ScreenUtil.frameCounter = 0;
							action = 3;
							pageIndex = 0;
							return;
						case 1: // 选项1：完成后显示第一组消息
							PacketSender.sendShortRequest6(PlayerState.getInstance().dayIndex,
							        MainCanvas.getByteValue());
							state = 5;
							ScreenUtil.frameCounter = 0;
							action = 1;
							return;
						case 2: // 选项2：完成后显示第二组消息
							PacketSender.sendShortRequest5(PlayerState.getInstance().dayIndex,
							        MainCanvas.getByteValue());
							state = 5;
							ScreenUtil.frameCounter = 0;
							action = 2;
							return;
						case 3: // 选项3：领取奖励，完成后显示奖励消息
							PacketSender.sendShortRequest4(PlayerState.getInstance().dayIndex,
							        MainCanvas.getByteValue());
							state = 5;
							ScreenUtil.frameCounter = 0;
							action = 4;
					}
					return;
				case 22: // 清理资源，屏幕切换到29，状态置0
					releaseResources();
					canvas.leaveScreen(29);
					canvas.changeScreen(0);
					return;
			}
		}
		else if (state == 3)
		{ // 列表页：翻页或返回
			if (key == 22)
			{
				state = 0;
				return;
			}
			if (key == 0)
			{
				if (pageIndex > 0)
				{
					pageIndex--;
					return;
				}
				return;
			}
			// The last page index is ceil(n/2)-1 for n = GameData.getScrollOffset() entries: n=5
			// gives 2, n=4 gives 1, and n=0 gives -1, so paging is blocked.
			if (key == 2)
			{
				// 每页两项，最后一页索引
				if (pageIndex < (GameData.getScrollOffset() % 2 == 0 ? GameData.getScrollOffset() / 2 - 1
				        : GameData.getScrollOffset() / 2))
				{
					pageIndex++;
					return;
				}
				return;
			}
			return;
		}
		else if (state == 6)
		{ // 消息/反馈状态：滚动或返回
			// Only up and down scroll the message; any other key falls through to the state = 0
			// below and returns to the menu.
			if (key == 3)
			{
				UiRenderer.scrollMessageUp();
				return;
			}
			else if (key == 1)
			{
				UiRenderer.scrollMessageDown();
				return;
			}
		}
		else
		{
			return;
		}
		// Reached from state 6 on keys other than 1 and 3, and from state 0 on keys the switch
		// ignores; in the second case the state is already 0.
		state = 0;
	}

	private void releaseResources()
	{
		// Clearing images forces enter to allocate the array again; the cleared tables include
		// indexTable and widthTable, which the list page reads.
		images = null;
		GameData.setQuestList((EquipmentItem[]) null);
		GameData.setRawData((byte[]) null);
		GameData.setTextLines((String[]) null);
		GameData.setIndexTable((int[]) null);
		GameData.setWidthTable((short[]) null);
	}

	public final void paint(Graphics g)
	{
		if (state == 0)
		{ // 主菜单状态：绘制选项图像行
			UiRenderer.paintImageRow(g, scrollOffset, cursorIndex, images, false);
			return;
		}
		else if (state == 3)
		{ // 列表页：绘制选项+左侧面板+文本列表
			UiRenderer.paintImageRow(g, scrollOffset, cursorIndex, images, false);
			UiRenderer.paintLeftPanel(g);
			g.setColor(16777215);
			short y1 = (short) (UiRenderer.panelTop + 15);
			// Page p shows entries 2p and 2p+1.
			short i = (short) (pageIndex * 2);
			for (short end = (short) (pageIndex * 2 + 2); i < end; i++)
			{
				// Entries past getIndexTable().length are skipped, so a final page with one entry
				// draws only that entry; a null byte table skips all entries.
				if (i < GameData.getIndexTable().length && GameData.getByteTable() != null)
				{
					// Entry i labels the range i*10+1 to i*10+10; for example, i=1 gives 11--20.
					g.drawString((i * 10 + 1) + "--" + (i * 10 + 10) + "Сорт: ", 55, y1, 20);
					// The value column starts 5 pixels to the right of the label's width, measured
					// with defaultFont.
					short x = (short) (55
					        + (ScreenUtil.defaultFont.stringWidth((i * 10 + 1) + "--" + (i * 10 + 10) + "Сорт: ") + 5));
					g.drawString(GameData.getByteTable()[i], x, y1, 20);
					short y = (short) (y1 + (ScreenUtil.defaultFont.getHeight() + 2));
					g.drawString("Прямое число ", 55, y, 20);
					x = (short) (55 + (ScreenUtil.defaultFont.stringWidth("Прямое число ") + 5));
					g.drawString(GameData.getShortTable()[i] + "Люди", x, y, 20);
					y = (short) (y + (ScreenUtil.defaultFont.getHeight() + 2));
					g.drawString("Вызовы: ", 55, y, 20);
					x = (short) (55 + (ScreenUtil.defaultFont.stringWidth("Вызовы: ") + 5));
					g.drawString(GameData.getWidthTable()[i] + "Минуты ", x, y, 20);
					// Each entry takes three lines, each one font height plus 2 below the last; y1
					// carries the position on to the next entry.
					y1 = (short) (y + (ScreenUtil.defaultFont.getHeight() + 2));
				}
			}
			if (pageIndex > 0)
			{
				GameImages.drawArrowUp(g, 48, UiRenderer.panelTop + 153 - 26);
			}
			// Uses the same last-page bound as handleKey, so the down arrow shows exactly when
			// paging forward is allowed.
			if (pageIndex < (GameData.getScrollOffset() % 2 == 0 ? GameData.getScrollOffset() / 2 - 1
			        : GameData.getScrollOffset() / 2))
			{
				GameImages.drawArrowDown(g, 143, UiRenderer.panelTop + 153 - 26);
			}
		}
		else if (state == 6)
		{ // 消息状态：绘制选项+消息面板
			UiRenderer.paintImageRow(g, scrollOffset, cursorIndex, images, false);
			UiRenderer.paintRightPanel(g);
		}
		else if (state == 5)
		{ // 等待状态：绘制选项+等待提示
			UiRenderer.paintImageRow(g, scrollOffset, cursorIndex, images, false);
			UiRenderer.paintWaiting(g);
			return;
		}
	}
}
