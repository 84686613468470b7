/*
 * Runs a skill screen that lists up to 19 skills in a five-column grid and lets the player
 * inspect, raise or lower a skill's level, or put a skill into a shortcut slot. A byte state
 * drives everything: update() steps through loading over several frames and polls GameState for
 * replies to level changes. handleKey() routes keys by state, and render() draws the view for that
 * state. The skills, skillStates and skillLevels arrays share one index, and selectedIndex points
 * into all three. Level changes are written back into PlayerState.entryLevels, and slot changes
 * into PlayerState.slotIds, attrs and attrsMax.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkillMenu {
	/**
	 * Owning screen; used to reach mainMenuScreen for the backdrop, the map state's itemDefs, and
	 * screen switching.
	 */
	private ScreenManager host;

	/**
	 * Parallel to skillStates and skillLevels; only the first skillCount entries are filled.
	 */
	private ItemStats[] skills;
	// 0 = learned, 1 = placed in a shortcut slot, 2 = can be learned, 3 = locked
	private byte[] skillStates;
	/**
	 * Level shown for each skill; defaults to 1 when PlayerState has no entry for the skill.
	 */
	private byte[] skillLevels;

	private byte skillCount;
	/**
	 * 1 loading, 2 grid, 3 detail text, 4 and 5 waiting on a level-change reply, 6 footer row, 7
	 * footer choice, 8 grid for slotting, 9 slotting choice, 10 slot cursor.
	 */
	private byte state;
	/**
	 * Counts frames while state is 1, so that loading is spread over update() calls 2 to 5.
	 */
	private byte loadStep;
	/**
	 * Index of the first skill drawn; it moves in steps of 25, which is one page of five rows of
	 * five.
	 */
	private byte scrollOffset;

	/**
	 * Index into skills; -1 means the footer row has focus and no cell is highlighted.
	 */
	private byte selectedIndex;
	/**
	 * Shortcut slot under the cursor in state 10; kept between 1 and 3.
	 */
	private byte slotCursor;

	private int originX;
	private int originY;

	/**
	 * Set by showDetail and read by handleDetailKey and drawHint; they decide which detail actions
	 * are offered.
	 */
	private boolean canUpgrade;
	private boolean canReplace;

	/**
	 * Indexed by the result code of a level raise; 0 means success.
	 */
	private static final String[] actionMessages = { "\u0423\u0441\u043f\u0435\u0445",
			"\u042d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a \u0432\u0430\u043c \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
			"\u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0431\u043e\u043b\u044c\u0448\u0435 \u043f\u0440\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u0442\u044c",
			"\u041d\u0435 \u043d\u0430\u0448\u0451\u043b \u044d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a",
			"\u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c!" };
	/**
	 * Indexed by the result code of a level drop; any code outside the table falls back to a fixed
	 * text.
	 */
	private static final String[] slotMessages = { "\u0423\u0441\u043f\u0435\u0445",
			"\u041d\u0438\u043a\u0430\u043a\u043e\u0435 \u043c\u044b\u0442\u044c\u0435 \u043d\u0435 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u043f\u0443\u043d\u043a\u0442\u044b",
			"\u0423 \u043d\u0430\u0432\u044b\u043a\u0430 \u0441\u0430\u043c\u044b\u0439 \u043d\u0438\u0437\u043a\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
			"\u041d\u0435 \u043d\u0430\u0448\u0451\u043b \u044d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a" };
	/**
	 * Rows kept free under the detail text for the action hint: (flags + 1) / 2, so one or two
	 * flags both take one row.
	 */
	private byte hintRows;

	public SkillMenu(ScreenManager host) {
		this.host = host;
		selectedIndex = -1;
		scrollOffset = 0;
		originX = 23;
		// Centres the grid block vertically; for example, a line height of 13 gives 15 + (123 - 13
		// - 21 - 85) / 2 = 17.
		originY = 15 + (123 - UiRenderer.getLineHeight() - 21 - 85) / 2;
	}

	/**
	 * Must be called before the screen is shown; it restarts the staged load in update().
	 */
	public final void reset() {
		state = 1;
		ScreenUtil.frameCounter = 0;
		loadStep = 0;
	}

	/**
	 * Releases the three images this screen uses; it is called on every exit path.
	 */
	private static void loadAssets() {
		GameImages.releaseSkillSelect();
		GameImages.releaseSkillShortcut();
		GameImages.releaseDianShu();
	}

	/**
	 * Recomputes levels and then states for every listed skill; the state pass depends on the
	 * levels from the first pass.
	 */
	private void updateSkillStates() {
		PlayerState ps;
		short[] entryIds = (ps = PlayerState.getInstance()).entryIds;
		short[] slotIds = ps.slotIds;
		byte[] entryLevels = ps.entryLevels;

		for (int s = 0; s < skillCount; s++) {
			// Used when the skill has no entry in entryIds.
			skillLevels[s] = 1;
			for (int t = 0; t < entryLevels.length; t++) {
				if (skills[s].itemId == entryIds[t]) {
					skillLevels[s] = entryLevels[t];
					break;
				}
			}
		}

		// Precedence: a skill in a slot is 1, a known skill with level above 0 is 0, otherwise 2
		// or 3 depending on the profile checks.
		for (int s = 0; s < skillCount; s++) {
			short itemId = skills[s].itemId;
			boolean equipped = false;
			for (int t = 0; t < slotIds.length; t++) {
				if (slotIds[t] == itemId) {
					equipped = true;
					skillStates[s] = 1;
					break;
				}
			}
			if (!equipped) {
				boolean known = false;
				for (int t = 0; t < entryIds.length; t++) {
					if (entryIds[t] == itemId && skillLevels[s] > 0) {
						known = true;
						skillStates[s] = 0;
						break;
					}
				}
				if (!known) {
					// Uses non-short-circuit & so both profile checks are always evaluated; the
					// skill is learnable only if both hold.
					if (skillLevels[s] > 0
							&& ((skills[s].minLevel <= ps.profile.sex)
									& (skills[s].classType <= ps.profile
											.capLevel()))) {
						skillStates[s] = 2;
					} else {
						skillStates[s] = 3;
					}
				}
			}
		}
	}

	/**
	 * Builds the list only once; later resets keep the cached arrays, and only updateSkillStates
	 * refreshes them.
	 */
	private void loadSkillList() {
		if (skills == null) {
			skillCount = 0;
			skills = new ItemStats[19];
			skillStates = new byte[19];
			skillLevels = new byte[19];

			CharStats profile;
			byte kind = (profile = PlayerState.getInstance().profile).kind;
			byte race = profile.race;

			// Ids 1 to 4 are taken first whatever their classType, as long as they match kind and
			// race (or slotType 3) and have minLevel at most 60.
			for (int i = 0; i < 4; i++) {
				ItemStats skill;
				if ((skill = MapScreen.loadSkill((short) (i + 1))) != null
						&& ((skill.weight == kind)
								& ((skill.slotType == race)
										| skill.slotType == 3))
								& (skill.minLevel <= 60)) {
					skills[skillCount] = skill;
					skillCount++;
				}
			}

			// Then classType 0 skills from id 5 up to GameConstants.frameCounter, stopping once
			// the list holds 15.
			for (int i = 4; i < GameConstants.frameCounter; i++) {
				ItemStats skill;
				if ((skill = MapScreen.loadSkill((short) (i + 1))) != null
						&& skill.classType == 0 && ((skill.weight == kind)
								& ((skill.slotType == race)
										| skill.slotType == 3))
								& (skill.minLevel <= 60)) {
					skills[skillCount] = skill;
					skillCount++;
					if (skillCount >= 15) {
						break;
					}
				}
			}

			// Finally skills with classType above 0 fill the remaining places, up to the array
			// size of 19.
			for (int i = 4; i < GameConstants.frameCounter; i++) {
				ItemStats skill;
				if ((skill = MapScreen.loadSkill((short) (i + 1))) != null
						&& skill.classType > 0 && ((skill.weight == kind)
								& ((skill.slotType == race)
										| skill.slotType == 3))
								& (skill.minLevel <= 60)) {
					skills[skillCount] = skill;
					skillCount++;
					if (skillCount >= 19) {
						return;
					}
				}
			}
		}
	}

	private void initAssets() {
		loadAssets();
	}

	public final void update() {
		// Each loading step runs on its own frame: step 2 builds the list, 3 sets states and
		// resets the selection, 4 and 5 load images, then the grid opens.
		if (state == 1) {
			if (++loadStep == 2) {
				UiRenderer.setDialogActive(false);
				UiRenderer.setConfirmFlag(false);
				loadSkillList();
			} else if (loadStep == 3) {
				updateSkillStates();
				scrollOffset = 0;
				selectedIndex = 0;
			} else if (loadStep == 4) {
				GameImages.loadSkillSelect();
				GameImages.loadSkillShortcut();
			} else if (loadStep == 5) {
				GameImages.loadDianShu();
				state = 2;
			}
		} else if (state == 4) {
			// Waits until a reply to the raise request has arrived; the flag is cleared so the
			// same reply is not handled twice.
			if (GameState.isReady()) {
				GameState.setReady(false);
				byte code;
				if ((code = GameState.getSelectedSlot()) == 0) {
					// On success the local level goes up by one, is written into PlayerState, and
					// the detail text is rebuilt with the new values.
					skillLevels[selectedIndex]++;
					setSkillLevel(skillLevels[selectedIndex]);
					showDetail();
				}

				StringBuffer buffer;
				(buffer = new StringBuffer()).append(
						code < actionMessages.length && code >= 0
								? actionMessages[GameState.getSelectedSlot()]
								: "\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
				UiRenderer.showMessage(buffer.toString(), (byte) 1);
				UiRenderer.setDialogActive(true);
				// Returns to the detail view with the result message shown on top.
				state = 3;
			}
		} else if (state == 5) {
			// Same reply handling as state 4, but for dropping a level.
			if (GameState.isReady()) {
				GameState.setReady(false);
				byte code;
				if ((code = GameState.getSelectedSlot()) == 0) {
					PlayerState ps;
					// item 4609 is spent when a skill level is lowered
					(ps = PlayerState.getInstance())
							.removeItem((short) 4609);
					// For example, level 3 becomes 2, is stored back, and showDetail redraws the
					// text at level 2.
					skillLevels[selectedIndex]--;
					setSkillLevel(skillLevels[selectedIndex]);
					showDetail();
				}

				StringBuffer buffer;
				(buffer = new StringBuffer()).append(
						code < slotMessages.length && code >= 0
								? slotMessages[code]
								: "\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
				UiRenderer.showMessage(buffer.toString(), (byte) 1);
				UiRenderer.setDialogActive(true);
				state = 3;
			}
		}
	}

	/**
	 * Recalculates slot levels before releasing images, then disposes this screen and switches to
	 * screen 1.
	 */
	private void exitToMenu() {
		PlayerState.getInstance().updateSlotLevels();
		initAssets();
		host.disposeScreen(12);
		host.changeScreen(1);
	}

	/**
	 * Writes into the first PlayerState entry whose id matches the selected skill; if no entry
	 * matches, nothing changes.
	 */
	private void setSkillLevel(byte level) {
		short itemId = skills[selectedIndex].itemId;
		byte[] entryLevels = PlayerState.getInstance().entryLevels;
		short[] entryIds = PlayerState.getInstance().entryIds;

		for (int s = 0; s < entryLevels.length; s++) {
			if (itemId == entryIds[s]) {
				entryLevels[s] = level;
				break;
			}
		}
	}

	public final void handleKey(int key) {
		// An open message dialog takes every key first, so the state handlers only run once it is
		// closed.
		if (UiRenderer.isDialogActive()) {
			handleDialogKey(key);
		} else if (state == 2) {
			handleGridKey(key);
		} else if (state == 3) {
			handleDetailKey(key);
		} else if (state == 6) {
			handleRedistributeKey(key);
		} else if (state == 7) {
			handleRedistributeConfirm(key);
		} else if (state == 8) {
			handleSkillGridKey(key);
		} else if (state == 9) {
			handleReplaceConfirm(key);
		} else if (state == 10) {
			handleSlotKey(key);
		}
	}

	/**
	 * Key 5 or 21 places the selected skill in the slot under the cursor; the skill that was in
	 * that slot goes back to state 0.
	 */
	private void handleSlotKey(int key) {
		if (key == 5 || key == 21) {
			short itemId = skills[selectedIndex].itemId;
			short s = PlayerState.getInstance().slotIds[slotCursor];
			byte skillIdx = selectedIndex;
			// Returns -1 when the slot is empty or holds a skill not in this list; in that case no
			// other state is reset.
			byte otherIdx = indexOfSkill(s);
			PacketSender.sendByteShortPair(
					PlayerState.getInstance().dayIndex, slotCursor,
					itemId);
			skillStates[skillIdx] = 1;
			if (otherIdx != -1) {
				skillStates[otherIdx] = 0;
			}

			PlayerState.getInstance().slotIds[slotCursor] = itemId;
			byte level = skillLevels[skillIdx];
			ItemStats skill;
			// Clamps the level to the last bonusB index; for example, with 5 entries, level 7 uses
			// index 4 and level 2 uses index 2.
			int bonusIdx = (skill = skills[skillIdx]).bonusB.length - 1;

			if (level < bonusIdx) {
				bonusIdx = level;
			}

			// For example, bonusB[2] = 3 gives a maximum of 48; the current value starts again at
			// 0.
			int bonus = skill.bonusB[bonusIdx] * 16;
			PlayerState.getInstance().attrs[slotCursor] = 0;
			PlayerState.getInstance().attrsMax[slotCursor] = bonus;
			host.panel.map.state.itemDefs[slotCursor] = skills[selectedIndex];
			UiRenderer.showMessage(
					"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d!", (byte) 1);
			UiRenderer.setDialogActive(true);
			PlayerState.getInstance().isLocked = true;
			// The cursor may go one slot past zone, so filling that slot unlocks the next one.
			if (slotCursor == PlayerState.getInstance().zone + 1) {
				PlayerState.getInstance().zone++;
			}

			// Returns to the grid with the first cell selected.
			selectedIndex = 0;
			scrollOffset = 0;
			state = 2;

		} else if (key == 22) {
			state = 8;
		} else if (key == 0) {
			// Slot 0 can't be reached; the cursor stops at 1.
			if (slotCursor > 1) {
				--slotCursor;
			}
		} else if (key == 2) {
			// Allows up to slot 3, and at most one slot past zone.
			if ((slotCursor < 3) & (slotCursor <= PlayerState.getInstance().zone)) {
				++slotCursor;
			}
		}
	}

	private void handleReplaceConfirm(int key) {
		// Starts the slot cursor at slot 1 and opens slot selection.
		if (key == 5 || key == 21) {
			slotCursor = 1;
			state = 10;

		} else if (key == 22) {
			state = 8;
		}
	}

	/**
	 * Same grid movement as handleGridKey, but moving up from the top row stays in the grid; only
	 * key 22 returns to the footer.
	 */
	private void handleSkillGridKey(int key) {
		if (key == 5 || key == 21) {
			byte skillState;
			if ((skillState = skillStates[selectedIndex]) == 2
					|| skillState == 3) {
				UiRenderer.showMessage(
						"\u041d\u0443\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0438 \u043d\u0430\u0432\u044b\u043a\u0438",
						(byte) 1);
				UiRenderer.setDialogActive(true);
			} else if (skillState == 1) {
				UiRenderer.showMessage(
						"\u041d\u0430\u0432\u044b\u043a \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d!",
						(byte) 1);
				UiRenderer.setDialogActive(true);
			} else if (skillState == 0) {
				ItemStats skill;
				if ((skill = skills[selectedIndex]).flagsB > 0) {
					UiRenderer.showMessage(
							"\u041d\u0435\u0442 \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0445 \u043d\u0430\u0432\u044b\u043a\u043e\u0432, \u043d\u0435\u043b\u044f\u0437\u044f \u0438\u0437\u0443\u0447\u0438\u0442\u044c!",
							(byte) 1);
					UiRenderer.setDialogActive(true);
				} else if (skill.classType > 0) {
					UiRenderer.showMessage(
							" \u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c! ",
							(byte) 1);
					UiRenderer.setDialogActive(true);
				} else {
					UiRenderer.showChoice(
							"\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u0435 \u043d\u0430\u0432\u044b\u043a \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0445\u043e\u0442\u0438\u0442\u0435 \u0437\u0430\u043c\u0435\u043d\u0438\u0442\u044c",
							"\u0414\u0430", "\u041d\u0435\u0442", (byte) 1);
					state = 9;
				}
			}
		} else if (key == 22) {
			// selectedIndex ends at -1, so no cell is highlighted while the footer has focus.
			state = 6;
			selectedIndex = 0;
			scrollOffset = 0;
			selectedIndex = -1;
		} else if (key == 0) {
			// Column = index % 5; key 0 moves left unless already in column 0.
			if (selectedIndex % 5 > 0) {
				--selectedIndex;
			}
		} else if (key == 2) {
			// Moves right within the row, and never past the last listed skill.
			if ((selectedIndex % 5 < 4) & (selectedIndex < skillCount - 1)) {
				selectedIndex++;
			}
		} else if (key == 3) {
			if (selectedIndex - 5 >= 0) {
				selectedIndex -= 5;
				if (scrollOffset > selectedIndex) {
					// Steps back one page when the new index is above the visible page.
					scrollOffset -= 25;
				}
			}
		} else if (key == 1) {
			// Moves down only when a lower row exists; for example, with 16 skills, index 13
			// becomes 18 and is clamped to 15.
			if (selectedIndex / 5 < (skillCount - 1) / 5) {
				selectedIndex += 5;
				if (selectedIndex > skillCount - 1) {
					selectedIndex = (byte) (skillCount - 1);
				}

				if (scrollOffset + 25 <= selectedIndex) {
					scrollOffset += 25;
				}
			}
		}
	}

	/**
	 * Key 5 or 21 opens the slotting grid at the first skill, and key 22 returns to the footer.
	 */
	private void handleRedistributeConfirm(int key) {
		if (key == 5 || key == 21) {
			selectedIndex = 0;
			scrollOffset = 0;
			state = 8;
		} else if (key == 22) {
			state = 6;
		}
	}

	/**
	 * Footer row: key 5 or 21 opens a choice and key 22 leaves the screen.
	 */
	private void handleRedistributeKey(int key) {
		if (key == 5 || key == 21) {
			UiRenderer.showChoice(
					"\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u043f\u0435\u0440\u0435\u0440\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438? ",
					"\u0414\u0430", "\u041d\u0435\u0442", (byte) 1);
			state = 7;
		} else if (key == 22) {
			exitToMenu();
		} else if (key == 1) {
			selectedIndex = 0;
			scrollOffset = 0;
			state = 2;
		}
	}

	/**
	 * Only closes or scrolls the message; state is left unchanged.
	 */
	private static void handleDialogKey(int key) {
		if (key == 5 || key == 21 || key == 22) {
			UiRenderer.setDialogActive(false);
		} else if (key == 3) {
			UiRenderer.scrollMessageUp();
		} else if (key == 1) {
			UiRenderer.scrollMessageDown();
		}
	}

	/**
	 * Main grid: key 5 or 21 opens details, and key 22 and key 10 both leave the screen.
	 */
	private void handleGridKey(int key) {
		if (key == 5 || key == 21) {
			showDetail();
		} else if (key == 22) {
			exitToMenu();
		} else if (key == 10) {
			// Unlike exitToMenu, this path skips updateSlotLevels and switches through
			// GameManager.
			initAssets();
			host.disposeScreen(12);
			GameManager.changeScreen(1);
		} else if (key == 0) {
			if (selectedIndex % 5 > 0) {
				--selectedIndex;
			}
		} else if (key == 2) {
			if ((selectedIndex % 5 < 4)
					& (selectedIndex < skillCount - 1)) {
				++selectedIndex;
			}
		} else if (key == 3) {
			// Moving up from the top row hands focus to the footer in state 6.
			if (selectedIndex - 5 < 0) {
				selectedIndex = -1;
				state = 6;
			} else {
				selectedIndex -= 5;
				if (scrollOffset > selectedIndex) {
					scrollOffset -= 25;
				}
			}
		} else if (key == 1) {
			if (selectedIndex / 5 < (skillCount - 1) / 5) {
				selectedIndex += 5;
				if (selectedIndex >= skillCount) {
					selectedIndex = (byte) (skillCount - 1);
				}

				if (scrollOffset + 25 <= selectedIndex) {
					scrollOffset += 25;
				}
			}
		}
	}

	/**
	 * While a confirm is open, the index set by showConfirm's caller tells whether it is a raise
	 * (1) or a drop (2).
	 */
	private void handleDetailKey(int key) {
		if (UiRenderer.isConfirmFlag()) {
			if (UiRenderer.getSelectedIndex() == 1) {
				if (key != 5 && key != 21) {
					if (key == 22) {
						UiRenderer.setConfirmFlag(false);
					}
				} else {
					UiRenderer.setConfirmFlag(false);
					int dayIdx = PlayerState.getInstance().dayIndex;
					short itemId = skills[selectedIndex].itemId;
					GameState.setReady(false);
					// Sends a raise request (flag 1) and waits in state 4; update() then reads the
					// reply.
					PacketSender.sendSkillLevelChange(dayIdx, itemId, (byte) 1);
					state = 4;
					ScreenUtil.frameCounter = 0;
					PlayerState.getInstance().isLocked = true;
				}
			} else if (UiRenderer.getSelectedIndex() == 2) {
				if (key != 5 && key != 21) {
					if (key == 22) {
						UiRenderer.setConfirmFlag(false);
					}
				} else {
					UiRenderer.setConfirmFlag(false);
					int dayIdx = PlayerState.getInstance().dayIndex;
					short itemId = skills[selectedIndex].itemId;
					GameState.setReady(false);
					// Sends a drop request (flag 0) and waits in state 5.
					PacketSender.sendSkillLevelChange(dayIdx, itemId, (byte) 0);
					state = 5;
					ScreenUtil.frameCounter = 0;
				}
			}
		} else if (key == 5 || key == 21 || key == 22) {
			state = 2;
		} else if (key == 3) {
			UiRenderer.scrollListUp();
		} else if (key == 1) {
			UiRenderer.scrollListDown();
		} else if (key == 6) {
			// A raise is offered only if showDetail allowed it and pet points cover the skill
			// price.
			if (canUpgrade) {
				ItemStats skill;
				if ((skill = skills[selectedIndex]).price > PlayerState
						.getInstance().pet.points) {
					UiRenderer.showMessage(
							"Shaoxia \u0434\u043b\u044f \u0440\u0435\u043c\u043e\u043d\u0442\u0430 \u0432\u0441\u0435 \u0435\u0449\u0435 \u043c\u0435\u043b\u043e\u043a, \u0438 \u043d\u0435 \u0434\u043e\u043b\u0436\u0435\u043d Maojin! \u041f\u0443\u043d\u043a\u0442 \u043d\u0435\u0445\u0432\u0430\u0442\u043a\u0430 \u043d\u0430\u0432\u044b\u043a\u043e\u0432!",
							(byte) 1);
					UiRenderer.setDialogActive(true);
				} else {
					UiRenderer.showConfirm(
							new StringBuffer(" \u041d\u0443\u0436\u043d\u043e ")
									.append(skill.price)
									.append("\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a ?")
									.toString(),
							(byte) 1);
					// Index 1 marks this confirm as a raise for the branch above.
					UiRenderer.setConfirmFlag(true);
					UiRenderer.setSelectedIndex(1);
				}
			}
		} else if (key == 8 && canReplace) {
			// A drop needs at least one item 4609 in the inventory.
			if (getTokenCount() == 0) {
				UiRenderer.showMessage(
						"Shaoxia  \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0437\u0430\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438!",
						(byte) 1);
				UiRenderer.setDialogActive(true);
			} else {
				ItemStats skill = skills[selectedIndex];
				UiRenderer.showConfirm(new StringBuffer(
						"\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u043c\u0430\u0442\u044c \u043d\u0430\u0432\u044b\u043a?")
								.append(skill.price)
								.append("\u041d\u0430\u0432\u044b\u043a\u044b.")
								.toString(), (byte) 1);
				UiRenderer.setConfirmFlag(true);
				// Index 2 marks this confirm as a drop.
				UiRenderer.setSelectedIndex(2);
			}
		}
	}

	/**
	 * Builds the detail text from "/m"-separated parts, sets canUpgrade and canReplace, and sizes
	 * the text list so there is room for the hint.
	 */
	private void showDetail() {
		state = 3;

		ItemStats skill = skills[selectedIndex];
		byte skillState = skillStates[selectedIndex];
		short petValue = (short) PlayerState.getInstance().pet.points;

		StringBuffer buffer;
		buffer = new StringBuffer(skill.itemName);
		boolean classed = skill.classType > 0;
		buffer.append((new StringBuffer("/m")).append(skill.description)
				.toString());

		if (!classed) {
			buffer.append("/m");
			buffer.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
			buffer.append(skill.minLevel);
		}

		if (classed) {
			buffer.append("/m");
			buffer.append(
					"\u041a\u043b\u0430\u0441\u0441:");
			buffer.append(UiRenderer.getSubRaceName(skill.weight,
					skill.classType));
		}

		if (skill.statValues.length > 0) {
			byte level;
			int nextLv = (level = skillLevels[selectedIndex]) + 1;
			// Clamps level and level+1 to the number of stat columns; for example, with 5 columns,
			// level 5 gives 5 and 5, so no next level is shown.
			int shown = level > skill.statValues[0].length
					? skill.statValues[0].length
					: (int) level;
			int nextShown = nextLv > skill.statValues[0].length
					? skill.statValues[0].length
					: nextLv;
			if (level > 0) {
				if (!classed) {
					buffer.append("/m");
					buffer.append(
							"\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
					buffer.append(level);
				}

				// describe takes a zero-based index, so level n reads column n - 1.
				buffer.append(skill.describe(shown - 1));
				// A next level exists; learned or slotted skills show its stats, while locked ones
				// show availability instead.
				if (nextShown > shown) {
					if (skillState != 1 && skillState != 0) {
						if (skillState == 2) {
							buffer.append("/m");
							buffer.append(
									"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
							buffer.append(skill.stackLimit);
							buffer.append("/m");
							buffer.append("\u041c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438");
						} else if (skillState == 3) {
							buffer.append("/m");
							buffer.append(
									"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
							buffer.append(skill.stackLimit);
							buffer.append("/m");
							buffer.append("\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438");
						}
					} else {
						if (!classed) {
							buffer.append("/m");
							buffer.append("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c:");
							buffer.append(nextShown);
							buffer.append(skill.describe(nextShown - 1));
						}

						buffer.append("/m");
						buffer.append(
								"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
						buffer.append(skill.stackLimit);
					}
				} else {
					buffer.append("/m");
					buffer.append(
							"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
					buffer.append(skill.stackLimit);
				}
			} else {
				if (!classed) {
					buffer.append("/m");
					buffer.append(
							"\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
					buffer.append(level);
				}

				if (skillState == 1 || skillState == 0) {
					if (!classed) {
						buffer.append("/m");
						buffer.append(
								"\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c:");
						buffer.append(nextShown);
						buffer.append("/m");
						buffer.append(skill.describe(nextShown - 1));
					}

					buffer.append("/m");
					buffer.append(
							"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
					buffer.append(skill.stackLimit);
				} else if (skillState == 2) {
					buffer.append("/m");
					buffer.append(
							"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
					buffer.append(skill.stackLimit);
					buffer.append("/m");
					buffer.append(
							"\u041c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438");
				} else if (skillState == 3) {
					buffer.append("/m");
					buffer.append(
							"\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
					buffer.append(skill.stackLimit);
					buffer.append("/m");
					buffer.append(
							"\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438");
				}
			}
		} else {
			buffer.append("/m");
			buffer.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
			buffer.append(skill.stackLimit);
		}

		int flagCount = 0;
		// Both flags are false for skills in state 2 or 3.
		if ((skillState != 2) & (skillState != 3)) {
			// The first listed skill, with index 0, is never offered a raise.
			if (((petValue > 0) & (skill.classType == 0)
					& (selectedIndex != 0))) {
				canUpgrade = true;
				flagCount++;
			} else {
				canUpgrade = false;
			}

			if (skill.classType == 0) {
				canReplace = true;
				flagCount++;
			} else {
				canReplace = false;
			}
		} else {
			canUpgrade = false;
			canReplace = false;
		}

		// Keeps hint rows free at the bottom: 0 flags give 0 rows, and 1 or 2 flags give 1 row.
		hintRows = (byte) ((flagCount + 1) / 2);
		UiRenderer.setList(buffer.toString(), 132,
				153 - hintRows * UiRenderer.getLineHeight());
	}

	/**
	 * Counts the item that a level drop uses up.
	 */
	private static int getTokenCount() {
		return PlayerState.getInstance().countItem((short) 4609);
	}

	/**
	 * States 1, 4 and 5 return early, so dialogs and confirms are not painted over the waiting
	 * screen.
	 */
	public final void render(Graphics graphics) {
		if (state == 1) {
			UiRenderer.paintWaiting(graphics);
			return;
		} else if (state == 4 || state == 5) {
			UiRenderer.paintWaiting(graphics);
			return;
		} else if (state == 2) {
			renderGridWithPanel(graphics);
		} else if (state == 3) {
			drawHint(graphics);
		} else if (state == 6) {
			renderGridWithPanel(graphics);
		} else if (state == 7) {
			renderGridWithPanel(graphics);
			UiRenderer.paintChoice(graphics);
		} else if (state == 8) {
			renderGrid(graphics);
		} else if (state == 9) {
			renderGrid(graphics);
			UiRenderer.paintChoice(graphics);
		} else if (state == 10) {
			renderSlotSelect(graphics);
		}

		if (UiRenderer.isDialogActive()) {
			UiRenderer.paintMessage(graphics);
		}

		if (UiRenderer.isConfirmFlag()) {
			UiRenderer.paintChoice(graphics);
		}
	}

	private void renderSlotSelect(Graphics graphics) {
		renderGrid(graphics);
		// The slots are 22 px apart, centred on a 176 px wide layout; with a width of 176, slot 1
		// is at x 75.
		int x = (GameConstants.statusCode - 176 >> 1) + 55
				+ 22 * slotCursor - 2;
		int y = GameConstants.roundTimer - 20 - 2;
		graphics.setClip(x, y, 19, 19);
		// Anchor 20 is TOP|LEFT; the 19x19 clip shows only the top-left frame of the select sheet.
		graphics.drawImage(GameImages.getSkillSelect(), x, y, 20);
		graphics.setClip(0, 0, GameConstants.statusCode,
				GameConstants.roundTimer);
	}

	private void renderGrid(Graphics graphics) {
		UiRenderer.paintFrameTop(graphics);
		host.mainMenuScreen.render(graphics, true);
		// Rows rounded up; for example, 19 skills take 4 rows.
		int rows = (skillCount + 5 - 1) / 5;
		UiRenderer.paintScrollMarkers(graphics, 33, UiRenderer.panelTop,
				originY, rows, scrollOffset, 5, 17);
		drawSkillCells(graphics, skillCount);
	}

	/**
	 * Linear search by item id; returns -1 when no listed skill matches.
	 */
	private byte indexOfSkill(short itemId) {
		for (byte idx = 0; idx < skillCount; idx++) {
			if (skills[idx].itemId == itemId) {
				return idx;
			}
		}

		return -1;
	}

	private void renderGridWithPanel(Graphics graphics) {
		UiRenderer.paintFrameTop(graphics);
		host.mainMenuScreen.render(graphics, true);
		int rows = (skillCount + 5 - 1) / 5;
		UiRenderer.paintScrollMarkers(graphics, 33, UiRenderer.panelTop,
				originY + 1 + 21, rows, scrollOffset, 5, 17);
		drawSkillCells(graphics, skillCount);
		drawFooter(graphics);
	}

	private void drawSkillCells(Graphics graphics, int count) {
		// Draws at most one page of 25 cells, starting at scrollOffset; for example, idx 7 is in
		// column 2, row 1.
		for (int idx = 0; (idx + scrollOffset < count) & (idx < 25); idx++) {
			int x = idx % 5 * 17 + 1 + originX + 33;
			int y = (idx / 5 * 17) + 1 + originY + UiRenderer.panelTop + 21;

			GameImages.drawSkillIcon(graphics,
					skills[scrollOffset + idx].bonusRange, x, y, true);
			graphics.setClip(0, 0, GameConstants.statusCode,
					GameConstants.roundTimer);
			if (skillStates[scrollOffset + idx] == 2) {
				graphics.setClip(x, y, 15, 15);
				// States 2 and 3 overlay different regions of the select sheet, shifted 19 or 34
				// px left inside a 15x15 clip.
				graphics.drawImage(GameImages.getSkillSelect(), x - 19, y - 4,
						20);
				graphics.setClip(0, 0, GameConstants.statusCode,
						GameConstants.roundTimer);
			} else if (skillStates[scrollOffset + idx] == 3) {
				graphics.setClip(x, y, 15, 15);
				graphics.drawImage(GameImages.getSkillSelect(), x - 34, y - 4,
						20);
				graphics.setClip(0, 0, GameConstants.statusCode,
						GameConstants.roundTimer);
			}

			// The highlight frame is hidden in state 10, where the slot cursor is drawn instead.
			if ((((scrollOffset + idx) == selectedIndex) & (state != 10))) {
				graphics.setClip(x - 2, y - 2, 19, 19);
				graphics.drawImage(GameImages.getSkillSelect(), x - 2, y - 2,
						20);
				graphics.setClip(0, 0, GameConstants.statusCode,
						GameConstants.roundTimer);
			}
		}

		if (selectedIndex >= 0) {
			ItemStats skill;
			String name = (skill = skills[selectedIndex]).itemName;
			int cellX;
			int cellY;
			int rel;
			cellX = (rel = selectedIndex - scrollOffset) % 5 * 17 + 1
					+ originX + 33;
			cellY = rel / 5 * 17 + 1 + originY + UiRenderer.panelTop + 21;

			// The name label goes one row below the cell, or one row above it when the cell is in
			// the fifth visible row.
			if (rel / 5 == 4) {
				cellY -= 17;
			} else {
				cellY += 17;
			}

			int textX = cellX;
			int textW = ScreenUtil.measureTextWidth(name,
					graphics.getFont());
			int limitX = 86 + originX + 33;
			// Keeps the label inside the grid's right edge; for example, with originX 23 the limit
			// is 142, so a 40 px name at x 120 moves to 102.
			if (textX + textW >= limitX) {
				textX = limitX - textW;
			}

			graphics.setColor(0);
			graphics.fillRect(textX - 1, cellY - 1, textW + 2,
					graphics.getFont().getHeight() + 2);
			graphics.setColor(9304319);
			graphics.drawString(name, textX, cellY, 20);
		}
	}

	private void drawFooter(Graphics graphics) {
		graphics.setClip(0, 0, GameConstants.statusCode,
				GameConstants.roundTimer);
		int top = originY + UiRenderer.panelTop;
		int left = 33 + originX;
		int y = top + 1;
		// In states 6 and 7 the sheet is shifted 89 px left, so the clip shows its second 89 px
		// region.
		if (state == 6 || state == 7) {
			graphics.setClip(left, y, 89, 19);
			graphics.drawImage(GameImages.getSkillShortcut(), left - 89, y, 20);
			graphics.setClip(0, 0, GameConstants.statusCode,
					GameConstants.roundTimer);
		} else {
			graphics.setClip(left, y, 89, 19);
			graphics.drawImage(GameImages.getSkillShortcut(), left, y, 20);
			graphics.setClip(0, 0, GameConstants.statusCode,
					GameConstants.roundTimer);

		}

		int iy = UiRenderer.panelTop + 153 - 13
				- UiRenderer.getLineHeight();
		// Anchor 24 is TOP|RIGHT, so the icon ends at x 130, and the points number is drawn to its
		// left at 111.
		graphics.drawImage(GameImages.getDianShu(), 130, iy, 24);
		GameImages.drawNumber(graphics,
				PlayerState.getInstance().pet.points, 111,
				iy + 2);
	}

	/**
	 * Paints the detail list and, if showDetail reserved hint rows, a key hint above them that
	 * matches the flags.
	 */
	private void drawHint(Graphics graphics) {
		UiRenderer.paintFrameTop(graphics);
		host.mainMenuScreen.render(graphics, true);
		UiRenderer.paintListAt(graphics, 33, UiRenderer.panelTop,
				132, 153);
		if (hintRows > 0) {
			int y = UiRenderer.panelTop + 153 - 15
					- hintRows * UiRenderer.getLineHeight();
			if (canUpgrade & canReplace) {
				UiRenderer.paintHighlightText(graphics,
						"1 \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c 3 \u043e\u0442\u043c\u0435\u043d\u0430", 99, y);
			} else if (canUpgrade) {
				UiRenderer.paintHighlightText(graphics,
						"1 \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c", 99, y);
			} else if (canReplace) {
				UiRenderer.paintHighlightText(graphics,
						"3 \u043f\u0443\u043d\u043a\u0442\u044b", 99, y);
			}
		}
	}

	/**
	 * False only while a level-change reply is awaited.
	 */
	public final boolean isInteractive() {
		return state != 4 && state != 5;
	}

}
