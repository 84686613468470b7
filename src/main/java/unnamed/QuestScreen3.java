/*
 * Builds a small quest menu from two MainCanvas flags, then handles its keys and drawing. refresh
 * picks mode 0, a list of one or both entries, or mode 1, a "no quests" message. handleKey and
 * paint branch on that mode, so refresh must run first to set mode and menuItems.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen3 {
	/** Основной класс */
	private MainCanvas canvas;
	/** Пункты меню квестов */
	private static final String[] MENU_LABELS = { "Выполненые квесты",
			"Следущий квест " };
	private static final int[] MENU_COMPLETED = new int[] { 0 };
	private static final int[] MENU_NEXT = new int[] { 1 };
	private static final int[] MENU_ALL = new int[] { 0, 1 };

	private int[] menuItems;
	private String[] menuTexts;
	private int selected;
	private int mode;

	public QuestScreen3(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void refresh() {
		this.selected = 0;
		boolean hasCompleted = MainCanvas.isFlagB();
		boolean hasNext = MainCanvas.isFlagA();
		// Each flag becomes 0 or 1, and the AND is nonzero only when both flags are false.
		if (((hasCompleted ? 0 : 1) & (hasNext ? 0 : 1)) != 0) {
			UiRenderer.showMessage("Квестов нет", (byte) 1);
			this.mode = 1;
		} else {
			if (!hasCompleted & hasNext) {
				this.mode = 0;
				this.menuItems = MENU_NEXT;
			}

			if (hasCompleted & !hasNext) {
				this.mode = 0;
				this.menuItems = MENU_COMPLETED;
			}

			if (hasCompleted & hasNext) {
				this.mode = 0;
				this.menuItems = MENU_ALL;
			}
		}

		// Maps menu indices to labels, e.g. MENU_NEXT yields only the second label and MENU_ALL
		// yields both in order.
		if (this.mode == 0) {
			this.menuTexts = new String[this.menuItems.length];

			for (int i = 0; i < this.menuItems.length; ++i) {
				this.menuTexts[i] = MENU_LABELS[this.menuItems[i]];
			}

		}
	}

	/**
	 * In mode 0, keys 5 and 21 open the selected entry, 3 and 1 move the selection within bounds,
	 * and 22 falls through to leaving. In mode 1, only 5, 21 or 22 leave.
	 */
	public final void handleKey(int key) {
		int item;
		if (this.mode == 0) {
			if (key != 5 && key != 21) {
				if (key != 22) {
					if (key == 3) {
						if (this.selected > 0) {
							--this.selected;
						}

						return;
					}

					if (key == 1) {
						if (this.selected < this.menuItems.length - 1) {
							++this.selected;
						}

						return;
					}

					return;
				}
			} else {
				// Entry 0 opens screen 15 and entry 1 opens screen 2.
				if ((item = this.menuItems[this.selected]) == 0) {
					// Completed quests selected
					this.canvas.changeScreen(15);
					return;
				}

				if (item == 1) {
					this.canvas.changeScreen(2);
				}

				return;
			}
		} else if (this.mode == 1 && (key == 5 || key == 21 || key == 22)) {
		} else {
			return;
		}

		// Reached by key 22 in mode 0 or by any accepted key in mode 1.
		this.canvas.leaveScreen(16);
		this.canvas.changeScreen(0);
	}

	public final void paint(Graphics g) {
		if (this.mode == 0) {
			// Both modes draw npcMenu2 underneath, passing true under the list and false under the
			// message.
			this.canvas.npcMenu2.paint(g, true);
			UiRenderer.paintLeftPanel(g);
			UiRenderer.paintOptionList(g, this.menuTexts, this.selected, 0, 33);
		} else if (this.mode == 1) {
			this.canvas.npcMenu2.paint(g, false);
			UiRenderer.paintMessage(g);
		}
	}

}
