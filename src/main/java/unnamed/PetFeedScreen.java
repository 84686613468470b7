/*
 * Drives a pet screen as a five-state machine: 0 waits for the server list, 1 browses the grid, 2
 * shows a yes/no confirm, 3 waits for the server's answer, and 4 shows a message. open() sends the
 * request, and tick() polls the GameState2 flags that the response sets to move from 0 to 1 and
 * from 3 to 4. handleKey() moves the state on user input, and paint() picks the overlay for the
 * current state. The cost of the selected entry is its GameState2 level, paid in item 4633.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetFeedScreen
{

	/**
	 * Only stores the owner and builds the shortage message; the screen does nothing until open()
	 * is called.
	 */
	public PetFeedScreen(MainCanvas maincanvas)
	{
		lowStoneMessage = "\u0423 \u0412\u0430\u0441 \u043D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u043E\u0447\u0438\u0449\u0430\u044E\u0449\u0438\u0445 \u043A\u0430\u043C\u043D\u0435\u0439, \u0441 \u043F\u043E\u043C\u043E\u0449\u044C\u044E \u043A\u043E\u0442\u043E\u0440\u044B\u0445 \u0432\u044B\u043B\u0443\u043F\u043B\u044F\u0435\u0442\u0441\u044F \u043F\u0438\u0442\u043E\u043C\u0435\u0446 ";
		m_owner = maincanvas;
	}

	/**
	 * Clears the paused flag before sending, so that tick() in state 0 only reacts when the
	 * response sets the flag again.
	 */
	public final void open()
	{
		ScreenUtil.frameCounter = 0;
		GameState2.setPaused(false);
		PacketSender.sendSimpleOpen8(PlayerState.getInstance().dayIndex);
		state = 0;
	}

	public final void tick()
	{
		// State 0 leaves only when the paused flag turns true; the flag is cleared again so it can
		// be reused.
		if (state == 0)
		{
			if (GameState2.isPaused())
			{
				GameState2.setPaused(false);
				ItemGrid.init();
				state = 1;
				return;
			}
		} else
		if (state == 3 && GameState2.isDirty())
		{
			GameState2.setDirty(false);
			// The cursor byte is the result code: 0 means success and the cost is deducted here; 1
			// to 3 choose a failure message; any other value shows the success text without
			// deducting anything.
			byte byte0 = GameState2.getCursor();
			StringBuffer stringbuffer = new StringBuffer();
			if (byte0 == 0)
			{
				// Reads the cost of the same grid entry that was sent, for example level 3 removes
				// three of item 4633.
				byte byte1 = GameState2.getLevels()[ItemGrid.getSelectedIndex()];
				PlayerState.getInstance().removeItemsById((short)4633, byte1);
				stringbuffer.append("\u0414\u0435\u043D\u044C\u0433\u0438 \u043F\u043E\u0442\u0440\u0430\u0447\u0435\u043D\u044B");
			} else
			if (byte0 == 1)
			{
				stringbuffer.append("\u041A\u043E\u043B\u043E\u043D\u043A\u0430 \u043F\u0435\u0442\u043E\u043C\u0446\u0435\u0432 \u043F\u043E\u043B\u043D\u0430!");
			} else
			if (byte0 == 2)
			{
				stringbuffer.append("\u0414\u043E\u043C\u0430\u0448\u043D\u0435\u0435 \u0436\u0438\u0432\u043E\u0442\u043D\u043E\u0435 \u043D\u0435\u043F\u0440\u0430\u0432\u0438\u043B\u044C\u043D\u043E \u0440\u0430\u0437\u043C\u0435\u0449\u0435\u043D\u043E!");
			} else
			if (byte0 == 3)
			{
				stringbuffer.append(lowStoneMessage);
			} else
			{
				stringbuffer.append("\u0414\u0435\u043D\u044C\u0433\u0438 \u043F\u043E\u0442\u0440\u0430\u0447\u0435\u043D\u044B");
			}
			UiRenderer.showMessage(stringbuffer.toString(), (byte)1);
			state = 4;
			return;
		}
	}

	/**
	 * Key codes 5 and 21 act as confirm and 22 as back in every state that handles them.
	 */
	public final void handleKey(int i)
	{
		if (state == 1)
		{
			if (i == 5 || i == 21)
			{
				// Checks stock on the client before asking: with level 3 and a count of 2, 2 < 3
				// shows the shortage message and no request is sent.
				byte byte0 = GameState2.getLevels()[ItemGrid.getSelectedIndex()];
				int j = PlayerState.getInstance().countItem((short)4633);
				if (j < byte0)
				{
					UiRenderer.showMessage(lowStoneMessage, (byte)1);
					state = 4;
					return;
				}
				StringBuffer stringbuffer = new StringBuffer();
				stringbuffer.append("\u041D\u0443\u0436\u043D\u044B \u0434\u0435\u043D\u044C\u0433\u0438 \u043D\u0430 \u043F\u0438\u0442\u043E\u043C\u0446\u0430").append(byte0).append(" \u0412\u044B \u0445\u043E\u0442\u0438\u0442\u0435 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u043A\u0430\u043C\u0435\u043D\u044C? ");
				UiRenderer.showConfirm(stringbuffer.toString(), (byte)1);
				state = 2;
				return;
			}
			if (i == 22)
			{
				// Leaves the screen through the owner with code 44, then switches to screen 0.
				m_owner.leaveScreen(44);
				m_owner.setScreen(0);
				return;
			} else
			{
				// Any other key moves the grid cursor within the current mode.
				ItemGrid.moveCursor(i, GameState2.getMode());
				return;
			}
		}
		if (state == 4)
		{
			// The message stays up until UiRenderer reports that it consumed the key, then
			// browsing resumes.
			if (UiRenderer.handleKey(i))
			{
				state = 1;
				return;
			}
		} else
		if (state == 2)
		{
			if (i == 5 || i == 21)
			{
				// The frame counter and dirty flag are reset before the request, so state 3 only
				// sees the reply to this send.
				ScreenUtil.frameCounter = 0;
				GameState2.setDirty(false);
				PacketSender.sendByteRequest2(PlayerState.getInstance().dayIndex, ItemGrid.getSelectedIndex());
				state = 3;
				return;
			}
			if (i == 22)
			{
				state = 1;
				return;
			}
		}
	}

	public final void paint(Graphics g)
	{
		// Before the list arrives, only the NPC menu and a waiting indicator are drawn.
		if (state == 0)
		{
			m_owner.npcMenu2.paint(g, true);
			UiRenderer.paintWaiting(g);
			return;
		}
		// States 1 to 4 share the grid background and differ only in the overlay drawn on top.
		if (state == 1 || state == 4 || state == 2 || state == 3)
		{
			UiRenderer.paintLeftPanel(g);
			m_owner.npcMenu2.paint(g, true);
			byte byte0 = GameState2.getMode();
			ItemGrid.paintTextList(g, byte0, byte0, GameState2.getLabels(), GameState2.getLevels());
			UiRenderer.paintFrameBottom(g);
			if (state == 4)
			{
				UiRenderer.paintMessage(g);
			} else
			if (state == 2)
			{
				UiRenderer.paintChoice(g);
			} else
			if (state == 3)
			{
				UiRenderer.paintWaiting(g);
			}
			return;
		}
		else
		{
			return;
		}
	}

	private MainCanvas m_owner;
	private byte state;
	private String lowStoneMessage;
}
