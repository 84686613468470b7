/*
 * Runs a four-slot item exchange screen: the player picks tradeable bag items and a gold/silver
 * bid, submits them, then accepts or cancels while the other side's offer arrives through
 * SessionState. start() builds a compact list of tradeable bag entries, and the key handlers move
 * entries between that list and the four own slots. The state field selects which handler and
 * painter run. update() polls SessionState each frame for the incoming offer and the final
 * outcome. On success, completeDeal() removes the given items from the bag, adds the received ones
 * and applies the money difference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DealScreen {
	/**
	 * Index inside the focused panel: 0..3 on the two slot rows, 0 (gold) or 1 (silver) on the bid
	 * fields.
	 */
	private byte cursor;

	/**
	 * Focused row on the main view: 0 is the received offer row, 1 the player's own slots, 2 the
	 * bid fields.
	 */
	private byte panel;

	/**
	 * Set once key 10 has sent the acceptance; it blocks resubmitting and leaving until an answer
	 * is polled.
	 */
	private boolean waiting;

	/**
	 * Set by the first key 11 submission; from then on the own slots and bid can no longer be
	 * edited.
	 */
	private boolean confirmed;

	/**
	 * Money offered by the other side as one number, split into amount/10000 gold and the
	 * remainder as silver when painted.
	 */
	private int amount;

	// the offered money is split into a gold part (x10000) and a silver part
	private int bidHigh;

	/**
	 * Silver part of the bid, kept to at most four typed digits.
	 */
	private int bidLow;

	/**
	 * Number of filled own slots; submitDeal sizes its arrays with it.
	 */
	private int selectedCount;

	/**
	 * Count of live entries at the front of freeIndices/freeAmounts; entries past it are stale.
	 */
	private int freeCount;

	/**
	 * Static so other code can ask whether a deal is in progress; raised in start() and lowered on
	 * the success, failure and cancellation outcomes.
	 */
	private static boolean busy;

	private ScreenManager navigator;

	/**
	 * Same array object as the player's bag, so completeDeal nulls bag entries in place before
	 * compactBag.
	 */
	private EquipmentItem[] cards;

	private byte cardCount;

	/**
	 * Becomes true once the other side's offer has been loaded; accepting with key 10 requires it.
	 */
	private boolean ready;

	private byte offerCount;

	private EquipmentItem[] offers;

	/**
	 * Bag index held by each own slot, or -1 when the slot is empty.
	 */
	private int[] slotCards;

	/**
	 * Quantity placed in each slot for stackable (flag 128) items, 0 for single items.
	 */
	private int[] slotCounts;

	/**
	 * Bag indexes of flag 8 items still available to place, kept packed at the front.
	 */
	private int[] freeIndices;

	/**
	 * Available quantity for each freeIndices entry, seeded from the item's subType.
	 */
	private int[] freeAmounts;

	/**
	 * Screen mode: 0 main, 1 item grid, 2 own item details, 3 quantity entry, 4 shortage notice, 5
	 * received item details.
	 */
	private byte state;

	public DealScreen(ScreenManager navigator) {
		this.navigator = navigator;
		this.state = 0;
	}

	/**
	 * Resets all deal data for a new exchange and must run before update, handleKey or paint.
	 */
	public final void start() {
		busy = true;
		UiRenderer.initBag();
		SessionState.setMusicEnabled(false);
		SessionState.setLoaded(false);
		this.cards = PlayerState.getInstance().bagItems;
		this.cardCount = PlayerState.getInstance().bagCount;
		this.waiting = false;
		this.confirmed = false;
		this.ready = false;
		this.amount = 0;
		this.offerCount = 0;
		this.offers = null;
		this.bidHigh = 0;
		this.bidLow = 0;
		this.selectedCount = 0;
		this.slotCards = new int[4];
		this.slotCounts = new int[4];
		for (int i = 0; i < 4; ++i) {
			this.slotCards[i] = -1;
			this.slotCounts[i] = 0;
		}

		this.freeCount = 0;

		// First pass only counts flag 8 items so both free arrays can be allocated at exact size,
		// and the second pass fills them.
		for (int i = 0; i < this.cardCount; ++i) {
			if (this.cards[i].hasFlag8()) {
				++this.freeCount;
			}
		}

		this.freeIndices = new int[this.freeCount];
		this.freeAmounts = new int[this.freeCount];
		// The counter is reused as the fill position for the second pass and ends equal to the
		// count again.
		this.freeCount = 0;

		for (int i = 0; i < this.cardCount; ++i) {
			if (this.cards[i].hasFlag8()) {
				this.freeIndices[this.freeCount] = i;
				this.freeAmounts[this.freeCount] = this.cards[i].subType;
				++this.freeCount;
			}
		}

		this.cursor = 0;
		this.panel = 1;
		this.state = 0;
	}

	/**
	 * Drops the bag reference and clears the received data held in SessionState before leaving the
	 * screen.
	 */
	private void reset() {
		SessionState.clearServers();
		this.cards = null;
		this.cardCount = 0;
	}

	/**
	 * The outcome flag is checked first, then the cancellation flag, and only in state 0 the offer
	 * load, so a finished deal is handled before any new offer is read.
	 */
	public final void update() {
		byte result;
		if (SessionState.isVibrateOn()) {
			result = SessionState.getSkinIndex();
			SessionState.setVibrateOn(false);
			// Result 0 commits the deal, 1 reports failure, and any other value reports an
			// unexpected error; all three leave for screen 16.
			if (result == 0) {
				busy = false;
				this.completeDeal();
				return;
			} else if (result == 1) {
				busy = false;
				UiRenderer.showMessage("Сделка неудалась", (byte) 2);
				this.reset();
				this.navigator.disposeScreen(15);
				this.navigator.changeScreen(16);
				return;
			} else {
				UiRenderer.showMessage("Неожиданная ошибка", (byte) 2);
				this.reset();
				this.navigator.disposeScreen(15);
				this.navigator.changeScreen(16);
			}
		} else if (SessionState.isMusicEnabled()) {
			SessionState.setMusicEnabled(false);
			byte status;
			// Status 0 means nothing to report, so the screen stays open.
			if ((status = SessionState.getSfxVolume()) != 0) {
				if (status == 1) {
					busy = false;
					UiRenderer.showMessage("Сделка была отменена.", (byte) 2);
					this.reset();
					this.navigator.disposeScreen(15);
					this.navigator.changeScreen(16);
					return;
				} else {
					UiRenderer.showMessage("Неожиданная ошибка", (byte) 2);
					this.reset();
					this.navigator.disposeScreen(15);
					this.navigator.changeScreen(16);
				}
			}
		} else {
			if (this.state == 0) {
				try {
					// Loading a new offer clears waiting, so the player has to accept again with
					// key 10 after the other side changes its offer.
					if (SessionState.isLoaded()) {
						SessionState.setLoaded(false);
						this.waiting = false;
						this.ready = true;
						this.offerCount = SessionState.getMode();
						this.amount = SessionState.getServerId();
						this.offers = SessionState.getServers();
					}
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Applies the finished exchange to the bag and money, then closes the screen.
	 */
	private void completeDeal() {
		for (int slot = 0; slot < 4; ++slot) {
			int cardIndex;
			if ((cardIndex = this.slotCards[slot]) != -1) {
				EquipmentItem card;
				if ((card = this.cards[cardIndex]).hasFlag128()) {
					// A stack of 10 with 4 placed keeps 6; when the remainder is 0 the entry falls
					// through to the null below.
					int remaining = card.subType - this.slotCounts[slot];
					card.subType = (byte) remaining;
					if (remaining != 0) {
						continue;
					}
				}

				this.cards[cardIndex] = null;
			}
		}

		// Compacting first frees the nulled bag positions before the received items are added.
		PlayerState.getInstance().compactBag();
		for (int index = 0; index < this.offerCount; ++index) {
			PlayerState.getInstance().addBagItem(this.offers[index]);
		}

		// Net money is received minus bid: amount 15000 with a bid of 0 gold and 2000 silver adds
		// 13000 to pet.exp.
		int money = this.amount - this.bidHigh * 10000 - this.bidLow;
		PlayerState.getInstance().pet.setMoney(PlayerState.getInstance().pet.exp + money);

		UiRenderer.showMessage("Сделка успешно прошла", (byte) 1);
		this.reset();
		this.navigator.disposeScreen(15);
		this.navigator.changeScreen(16);
	}

	public final void handleKey(int key) {
		if (this.state == 0) {
			this.handleMainKey(key);
		} else if (this.state == 1) {
			this.handleCountKey(key);
		} else if (this.state == 2) {
			this.handleCardKey(key);
		} else if (this.state == 3) {
			this.handleSelectKey(key);
		} else if (this.state == 4) {
			this.handleShortageKey(key);
		} else if (this.state == 5) {
			this.handleConfirmKey(key);
		}

	}

	/**
	 * Any confirm or back key dismisses the not-enough notice and returns to the main view.
	 */
	private void handleShortageKey(int key) {
		if (key == 5 || key == 21 || key == 22) {
			this.state = 0;
		}

	}

	/**
	 * Number entry for how many of a stackable item to place in the focused slot.
	 */
	private void handleSelectKey(int key) {
		if (key != 21 && key != 5) {
			int keyCode;
			if (key == 22) {
				// Once there is nothing left to delete, back returns to the item details view.
				if (!UiRenderer.backspaceNumber()) {
					this.showCardInfo();
				}
			} else if (key != -1 && (keyCode = GameCanvas.lastKeyCode) >= 48 & keyCode <= 57) {
				UiRenderer.appendDigit(keyCode - 48);
			}
		} else {
			byte count;
			// Asking for more than is still free shows the shortage notice in state 4 instead of
			// placing anything.
			if ((count = (byte) UiRenderer.getNumberInput()) > this.freeAmounts[UiRenderer.getBagSelected()]) {
				UiRenderer.showMessage("Недостаточно!!!", (byte) 1);
				this.state = 4;
				return;
			}

			// A count of 0 keeps the number entry open.
			if (count > 0) {
				byte bagSelected = UiRenderer.getBagSelected();
				int cardIndex = this.freeIndices[bagSelected];
				// With 5 free and 3 entered, 2 stay listed; entering 5 removes the entry and
				// shifts later ones down.
				this.freeAmounts[bagSelected] -= count;
				if (this.freeAmounts[bagSelected] == 0) {
					--this.freeCount;
					this.freeIndices[bagSelected] = -1;
					this.freeAmounts[bagSelected] = 0;
					int i;
					for (i = bagSelected; i < this.freeCount; ++i) {
						this.freeIndices[i] = this.freeIndices[i + 1];
						this.freeAmounts[i] = this.freeAmounts[i + 1];
					}
				}

				this.state = 0;
				++this.selectedCount;
				this.slotCards[this.cursor] = cardIndex;
				this.slotCounts[this.cursor] = count;
			}
		}

	}

	/**
	 * Read-only view of a received item: confirm or back closes it, up and down scroll the text.
	 */
	private void handleConfirmKey(int key) {
		if (key != 5 && key != 21 && key != 22) {
			if (key == 3) {
				UiRenderer.scrollListUp();
			} else if (key == 1) {
				UiRenderer.scrollListDown();
			}
		} else {
			this.state = 0;
		}

	}

	/**
	 * Item details opened from the grid: back returns to the grid, confirm places the item in the
	 * focused slot.
	 */
	private void handleCardKey(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				this.state = 1;
			} else if (key == 3) {
				UiRenderer.scrollListUp();
			} else if (key == 1) {
				UiRenderer.scrollListDown();
			}
		} else {
			byte selected;
			int cardIndex = this.freeIndices[selected = UiRenderer.getBagSelected()];
			EquipmentItem card;
			// A single item leaves the free list whole with count 0, while a stackable item first
			// asks for a quantity starting at 1.
			if (!(card = this.cards[cardIndex]).hasFlag128()) {
				--this.freeCount;
				this.freeIndices[selected] = -1;
				this.freeAmounts[selected] = 0;
				int i;
				for (i = selected; i < this.freeCount; ++i) {
					this.freeIndices[i] = this.freeIndices[i + 1];
					this.freeAmounts[i] = this.freeAmounts[i + 1];
				}

				this.state = 0;
				++this.selectedCount;
				this.slotCards[this.cursor] = cardIndex;
				this.slotCounts[this.cursor] = 0;
			} else {
				this.state = 3;
				UiRenderer.setNumberInput(1);
			}
		}

	}

	/**
	 * Shows name, description and quantity for the grid selection and switches to state 2.
	 */
	private void showCardInfo() {
		byte bagSelected = UiRenderer.getBagSelected();
		int cardIndex = this.freeIndices[bagSelected];
		EquipmentItem card = this.cards[cardIndex];

		StringBuffer info = UiRenderer.buildItemDescription(ShortStringCache.getString(card.itemId),
				UiRenderer.getItemName(card.itemId), card);

		info.append("/m");
		// Quantity shown is the bag stack size, not the amount still free.
		byte count = card.hasFlag128() ? card.subType : 1;
		info.append("数量：");
		info.append(count);

		UiRenderer.setList(info.toString(), 132, 153);
		this.state = 2;
	}

	/**
	 * Same details for the received item under the cursor, shown in state 5.
	 */
	private void showSlotInfo() {

		EquipmentItem card = this.offers[this.cursor];

		String description = ShortStringCache.getString(card.itemId);

		StringBuffer sb = UiRenderer.buildItemDescriptionNoPrice(description, UiRenderer.getItemName(card.itemId), card,
				false);

		sb.append("/m");

		byte count = card.hasFlag128() ? card.subType : 1;
		sb.append("数量：");
		sb.append(count);
		UiRenderer.setList(sb.toString(), 132, 153);
		this.state = 5;
	}

	/**
	 * Item grid over the free list: confirm opens details, back returns to the main view, other
	 * keys move the selection.
	 */
	private void handleCountKey(int key) {
		if (key == 5 || key == 21) {
			// -1 means the grid opened with no free items, so confirm does nothing.
			if (UiRenderer.getBagSelected() != -1) {
				this.showCardInfo();
				return;
			}
		} else if (key == 22) {
			this.state = 0;
			return;
		} else if (this.freeCount > 0) {
			UiRenderer.moveBagCursor(key, this.freeCount);
		}

	}

	/**
	 * Key 11 submits, key 10 accepts and key 12 cancels and leaves; all other keys go to the
	 * focused panel.
	 */
	private void handleMainKey(int key) {
		if (key == 11) {
			if (!this.waiting & !this.confirmed) {
				this.submitDeal();
				this.confirmed = true;
			}
		} else {
			if (this.confirmed & this.ready & key == 10 & !this.waiting) {
				PacketSender.sendToggle(PlayerState.getInstance().dayIndex, (byte) 0);
				this.waiting = true;
				MapScreen.addTip("Пожалуйста ждите ответа.");
			} else if (key == 12) {
				if (!this.waiting) {
					PacketSender.sendToggle(PlayerState.getInstance().dayIndex, (byte) 1);
					this.reset();
					this.navigator.disposeScreen(15);
					GameManager.changeScreen(1);
				} else {
					MapScreen.addTip("Дождитесь ответа ");
				}
			} else if (this.panel == 0 || this.panel == 1) {
				this.handlePanelKey(key);
			} else if (this.panel == 2) {
				this.handleNumberKey(key);
			}
		}
	}

	/**
	 * Editing for the two bid fields; up goes back to the slot row, and left and right switch
	 * between gold and silver.
	 */
	private void handleNumberKey(int key) {
		int keyCode = GameCanvas.lastKeyCode;
		if (key == 22) {
			if (this.confirmed) {
				return;
			}
			int current = this.cursor == 0 ? this.bidHigh : this.bidLow;
			int shortened;
			// Integer division drops the last digit; for a value of 0 it gives 0 again, so nothing
			// changes.
			if ((shortened = current / 10) != -1 & shortened != current) {
				if (this.cursor == 0) {
					this.bidHigh = shortened;
				} else {
					this.bidLow = shortened;
				}
			}
		} else if (key != -1 & keyCode >= 48 & keyCode <= 57) {
			if (this.confirmed) {
				return;
			}
			int digit = keyCode - 48;
			int current = this.cursor == 0 ? this.bidHigh : this.bidLow;
			int newValue = -1;
			// Digits append only while the value is at most 999, so a field holds at most four
			// digits: 123 then 4 gives 1234, while 1234 ignores further digits.
			if (current == 0) {
				newValue = digit;
			} else if (current <= 999) {
				newValue = current * 10 + digit;
			}
			if ((newValue != -1) & (newValue != current)) {
				if (this.cursor == 0) {
					this.bidHigh = newValue;
				} else {
					this.bidLow = newValue;
				}
			}
			// the bid may not exceed the player's money
			int border = PlayerState.getInstance().pet.exp;
			// With 25300 money, typing 3 gold makes 30000, which is clamped to 2 gold and 5300
			// silver.
			if (this.bidHigh * 10000 + this.bidLow > border) {
				this.bidHigh = border / 10000;
				this.bidLow = border - this.bidHigh * 10000;
				return;
			}
		} else if (key == 3) {
			// Going up maps the gold field to slot 0 and the silver field to slot 2.
			--this.panel;
			if (this.cursor == 0) {
				this.cursor = 0;
			} else {
				this.cursor = 2;
			}
		} else if (key != 1) {
			if (key == 0) {
				if (this.cursor > 0) {
					--this.cursor;
				}
			} else if (key == 2 && this.cursor == 0) {
				++this.cursor;
			}
		}

	}

	/**
	 * Handles both slot rows: moving, viewing a received item, or filling and emptying an own
	 * slot.
	 */
	private void handlePanelKey(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				return;
			}
			if (key == 3) {
				if (this.panel == 1) {
					--this.panel;
				}
			} else if (key == 1) {
				++this.panel;
				// Entering the bid row maps slots 0-1 to gold and 2-3 to silver.
				if (this.panel == 2) {
					if (this.cursor < 2) {
						this.cursor = 0;
					} else {
						this.cursor = 1;
					}
				}
			} else if (key == 0) {
				if (this.cursor > 0) {
					--this.cursor;
				}
			} else if (key == 2 && this.cursor < 3) {
				++this.cursor;
			}
		} else {
			if (this.panel == 0) {
				if (this.cursor < this.offerCount) {
					this.showSlotInfo();
					return;
				}
			} else if (this.panel == 1) {
				if (this.confirmed) {
					return;
				}

				if (this.slotCards[this.cursor] != -1) {

					// put the slot's card back into the free list
					int cardIndex = this.slotCards[this.cursor];
					boolean found = false;

					// A stackable item with units still free is merged back into its existing
					// entry; otherwise it is appended, and there is room because placing it
					// shortened the list.
					if (this.cards[cardIndex].hasFlag128()) {
						for (int i = 0; i < this.freeCount; ++i) {
							if (cardIndex == this.freeIndices[i]) {
								this.freeAmounts[i] += this.slotCounts[this.cursor];
								found = true;
								break;
							}
						}
					}
					if (!found) {
						this.freeIndices[this.freeCount] = this.slotCards[this.cursor];
						this.freeAmounts[this.freeCount] = this.slotCounts[this.cursor];
						++this.freeCount;
					}

					this.slotCards[this.cursor] = -1;
					this.slotCounts[this.cursor] = 0;
					--this.selectedCount;
					return;
				}
				// An empty slot opens the grid at its top, with nothing selected when no items are
				// free.
				UiRenderer.setBagScroll(0);
				UiRenderer.setBagSelected(this.freeCount > 0 ? (byte) 0 : (byte) -1);
				this.state = 1;
				return;
			}
		}

	}

	/**
	 * States 3 and 4 paint an overlay above the view they belong to.
	 */
	public final void paint(Graphics g) {
		if (this.state == 0) {
			this.paintMain(g);
		} else if (this.state == 1) {
			this.paintSelect(g);
		} else if (this.state == 2) {
			this.paintConfirm(g);
		} else if (this.state == 3) {
			this.paintSelect(g);
			UiRenderer.paintNumberPad(g, 33);
		} else if (this.state == 4) {
			this.paintMain(g);
			UiRenderer.paintMessage(g);
		} else if (this.state == 5) {
			this.paintConfirm(g);
		}

	}

	private static void paintConfirm(Graphics g) {
		UiRenderer.paintLeftPanel(g);
		UiRenderer.paintListAt(g, 33, UiRenderer.panelTop, 132, 153);
	}

	/**
	 * Grid of the free items, drawn through freeIndices into the bag array.
	 */
	private void paintSelect(Graphics g) {
		UiRenderer.paintLeftPanel(g);
		UiRenderer.paintItemGridIndexed(g, 33, UiRenderer.panelTop, this.freeCount, 40, this.freeIndices,
				this.cards, true, (byte) 0, true);
	}

	/**
	 * Lays out, from top to bottom: the other side's name, its four slots and money, a divider,
	 * the player's four slots and bid, and the three-part key hint at the bottom.
	 */
	private void paintMain(Graphics graphics) {

		graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
		UiRenderer.paintLeftPanel(graphics);
		// pass 0 draws frames and items, pass 1 the label of the selected item on top
		for (int pass = 0; pass < 2; pass++) {

			// Pass 1 paints only the name label of the focused item, so it lies on top of every
			// icon drawn in pass 0.
			int titleY = (UiRenderer.panelTop + 153 - 15) - UiRenderer.getLineHeight() + 4;

			int color;
			if (pass == 0) {
				color = 0xA9B3FF;
				int prepColor = 0xCCCCCC;

				graphics.setFont(ScreenUtil.getDefaultFont());
				String prepStr = "* Приготовление";
				String dealStr = "0 сделок";
				String cancelStr = "#0тмена";

				int prepWidth = ScreenUtil.measureTextWidth(prepStr, ScreenUtil.getDefaultFont());
				int dealWidth = ScreenUtil.measureTextWidth(dealStr, ScreenUtil.getDefaultFont());

				int totalWidth = prepWidth + dealWidth
						+ ScreenUtil.measureTextWidth(cancelStr, ScreenUtil.getDefaultFont());

				// Centers the combined width of the three hint strings on x 99.
				int startX = 99 - (totalWidth / 2);

				// Confirming swaps the highlight color between the first two hint parts.
				graphics.setColor(this.confirmed ? prepColor : color);
				graphics.drawString(prepStr, startX, titleY, 20);

				startX += prepWidth;
				graphics.setColor(this.confirmed ? color : prepColor);
				graphics.drawString(dealStr, startX, titleY, 20);

				startX += dealWidth;
				graphics.setColor(color);
				graphics.drawString(cancelStr, startX, titleY, 20);
			}
			int rowY = UiRenderer.panelTop + 15 - 4;
			graphics.setColor(0x99FF00);
			if (pass == 0) {
				graphics.drawString(PendingRequest.getPartnerName(), 99, rowY + 1, 17);
			}

			rowY += UiRenderer.getLineHeight();
			int halfGap = (titleY - rowY) / 2;
			// Each row gets half the space between the name line and the hint line, and icons sit
			// 26 pixels above that half's midpoint.
			int slotCenter = rowY + halfGap / 2 - 0;
			int iconY = slotCenter - 26;

			int index;
			for (index = 0; index < 4; ++index) {
				if (pass == 0) {
					graphics.drawImage(this.ready ? GameImages.getSmallIcon70() : GameImages.getSmallIcon71(),
							44 + index * 28, iconY, 20);
					if (this.panel == 0 & index == this.cursor) {
						graphics.drawImage(GameImages.getImage14(), 48 + index * 28, iconY + 4, 20);
					}
				}

				if (this.offerCount > index) {
					EquipmentItem offer;
					MapInfo entry = ObjectCache.getEntryFor(offer = this.offers[index]);
					int itemX = 48 + index * 28;
					int itemY = iconY + 4;
					if (pass == 0) {
						ItemImageCache.drawItem(graphics, entry, itemX, itemY);
					} else if (pass == 1 && this.panel == 0 & index == this.cursor) {
						String label = ShortStringCache.getString(offer.itemId);
						if (offer.hasFlag128()) {
							label = new StringBuffer(String.valueOf(label)).append("*").append(offer.subType)
									.toString();
						}

						int labelX = itemX + 14;
						int labelWidth = ScreenUtil.measureTextWidth(label, graphics.getFont());
						int labelOffset = 0;
						// Keeps a label's right edge below x 165: a 60 px label starting at 150
						// moves to 105.
						if (labelX + labelWidth >= 165) {
							labelX = 165 - labelWidth;
						}

						int height = graphics.getFont().getHeight();
						graphics.setColor(0);
						graphics.fillRect(labelX - 1, itemY + 28 - labelOffset - 1, labelWidth + 2, height + 2);
						graphics.setColor(EquipmentItem.getColor(offer));
						graphics.drawString(label, labelX, itemY + 28 - labelOffset, 20);
					}
				}
			}

			if (pass == 0) {
				int moneyY = rowY + halfGap / 2 + 2;
				// 15000 is shown as 1 gold and 5000 silver.
				int gold = this.amount / 10000;
				int silver = this.amount - gold * 10000;
				UiRenderer.paintFramedLabel(graphics, 48, moneyY, gold, false);
				UiRenderer.paintCoinGold(graphics, 82, moneyY);
				UiRenderer.paintFramedLabel(graphics, 99, moneyY, silver, false);
				UiRenderer.paintCoinSilver(graphics, 133, moneyY);
			}

			rowY += halfGap;
			rowY -= 4;
			if (pass == 0) {
				graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
				graphics.drawImage(GameImages.getSmallIcon69(), 99, rowY, 17);
			}

			rowY += 8;
			slotCenter = rowY + halfGap / 2 - 0;
			iconY = slotCenter - 26;

			for (index = 0; index < 4; ++index) {
				if (pass == 0) {
					// Own slot frames switch image once the deal is submitted, and received slot
					// frames switch once an offer is loaded.
					graphics.drawImage(this.confirmed ? GameImages.getSmallIcon70() : GameImages.getSmallIcon71(),
							44 + index * 28, iconY, 20);
					if (this.panel == 1 & index == this.cursor) {
						graphics.drawImage(GameImages.getImage14(), 48 + index * 28, iconY + 4, 20);
					}
				}

				int cardIndex;
				if ((cardIndex = this.slotCards[index]) != -1) {
					EquipmentItem card;
					MapInfo entry = ObjectCache.getEntryFor(card = this.cards[cardIndex]);
					int itemX = 48 + index * 28;
					int itemY = iconY + 4;
					if (pass == 0) {
						ItemImageCache.drawItem(graphics, entry, itemX, itemY);
					} else if (pass == 1 && this.panel == 1 & index == this.cursor) {
						String label = ShortStringCache.getString(card.itemId);
						if (card.hasFlag128()) {
							// For stacks the label shows the placed count, not the bag stack size.
							label = new StringBuffer(String.valueOf(label)).append("*").append(this.slotCounts[index])
									.toString();
						}

						int labelX = itemX + 14;
						int labelWidth = ScreenUtil.measureTextWidth(label, graphics.getFont());
						if (labelX + labelWidth >= 165) {
							labelX = 165 - labelWidth;
						}

						int height = graphics.getFont().getHeight();
						graphics.setColor(0);
						graphics.fillRect(labelX - 1, itemY + 28 - 0 - 1, labelWidth + 2, height + 2);
						graphics.setColor(EquipmentItem.getColor(card));
						graphics.drawString(label, labelX, itemY + 28 - 0, 20);
					}
				}
			}

			if (pass == 0) {
				int bidY = rowY + halfGap / 2 + 2;
				UiRenderer.paintFramedLabel(graphics, 48, bidY, this.bidHigh, this.panel == 2 & this.cursor == 0);
				UiRenderer.paintCoinGold(graphics, 82, bidY);
				UiRenderer.paintFramedLabel(graphics, 99, bidY, this.bidLow, this.panel == 2 & this.cursor == 1);
				UiRenderer.paintCoinSilver(graphics, 133, bidY);
			}
			if (pass == 0) {
				UiRenderer.paintMoneyLine(graphics, 33, UiRenderer.panelTop + UiRenderer.getLineHeight()
						+ 15 + 2, 255);
			}
		}
	}

	/**
	 * Sends copies of the placed items with their placed counts, bag indexes and the combined bid;
	 * the bag stays unchanged until completeDeal.
	 */
	private void submitDeal() {
		EquipmentItem[] items = new EquipmentItem[this.selectedCount];
		byte[] indices = new byte[this.selectedCount];
		int count = 0;

		for (int slot = 0; slot < 4; ++slot) {
			if (this.slotCards[slot] != -1) {
				int cardIndex = this.slotCards[slot];
				items[count] = this.cards[cardIndex].copy();
				indices[count] = (byte) cardIndex;
				// Only the copy gets the placed quantity, so a failed deal leaves the bag stack as
				// it was.
				if (items[count].hasFlag128()) {
					items[count].subType = (byte) this.slotCounts[slot];
				}

				++count;
			}
		}

		int dayIndex = PlayerState.getInstance().dayIndex;
		// The bid is sent as gold*10000+silver, e.g. 2 gold and 5300 silver as 25300.
		PacketSender.sendTeamSetup(dayIndex, this.bidHigh * 10000 + this.bidLow, (byte) this.selectedCount, indices,
				items);
		this.waiting = false;
	}

	/**
	 * Reports whether a deal started by start() is still in progress.
	 */
	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean value) {
		busy = value;
	}
}
