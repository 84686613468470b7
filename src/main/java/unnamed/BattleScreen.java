/*
 * Runs one battle as a state machine held in a single shared instance. startBattle loads images
 * and builds one EntrySlots unit per entry of slots, placing the side with durability 0 and the
 * other side on fixed positions. It also derives per-skill level counters. Each frame, update
 * advances the state (0 intro, 1 action menu, 2 skill list, 3 card bag, 4/5 target choice, 6
 * waiting, 7 replay of steps and pending, 9 ending), and handleKey turns key codes into cursor
 * moves and PacketSender.sendStatusOpen requests. paint draws bars and prompts from the same
 * fields, with ScreenUtil.frameCounter acting as the shared timer that most transitions reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one battle exists at a time. getInstance creates it lazily, and the battle data lives in
 * its public fields between startBattle and clearBattle.
 */
public final class BattleScreen {
    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static BattleScreen instance;

    /**
     * When this is 2, handleKey refuses the bag option of the action menu.
     */
    public byte side;

    /**
     * Number of battle units. Every per-unit loop and the slots array use indices 0 to
     * unitCount-1.
     */
    public byte unitCount;
    /**
     * Count of units whose slot durability is 0. The targetCode encoding treats indices below
     * leftCount as that side, so those units are expected to occupy the first indices.
     */
    public byte leftCount;
    public byte rightCount;
    /**
     * Durability of the player's own unit: 0 means the player fights on the left block of slots,
     * anything else means the right block.
     */
    public byte playerSide;
    /**
     * Index of the player's own unit, found in startBattle as the slot whose value equals
     * PlayerState.dayIndex.
     */
    public byte selectedIndex;
    /**
     * One entry per unit. durability selects the side, quality selects the row 0 to 2, and amount
     * is the id that steps and pending use to name a unit.
     */
    public ItemData[] slots;
    /**
     * Action results replayed one at a time in state 7 and indexed by stepIndex. This class reads
     * and clears this array but never fills it.
     */
    public Chunk[] steps;
    /**
     * Effects applied once by applyEffects before the steps are replayed. This class reads and
     * clears this array but never fills it.
     */
    public UnitData[] pending;
    /**
     * 0 while a skill is being chosen, 1 after the bag was opened. States 4 and 5 send it as the
     * second argument of sendStatusOpen.
     */
    public byte menuMode;
    public short skillId;
    /**
     * Target encoding sent to the server: (index within its side << 8) plus 1 for the right side,
     * or -1 for no target. Example: leftCount 3 and overall index 4 gives (1 << 8) + 1 = 257.
     */
    private short targetCode;
    /**
     * Taken from the chosen skill's stackLimit and reset to 0 at each new turn.
     */
    public short actionType;
    /**
     * Battle state driving update, paint and handleKey, with the values listed in the opening
     * comment.
     */
    public byte state = 0;
    /**
     * Any value above 0 ends the battle at the next turn boundary. In paint, 1 means the player's
     * own side won.
     */
    public byte endFlag;
    /**
     * -1 means pending effects are still to be applied. From 0 upward it is the index of the next
     * step in steps.
     */
    private byte stepIndex = 0;
    /**
     * Index of the unit whose action is currently shown. applyQueuedEffects waits on this unit
     * before applying the next step.
     */
    private byte activeIndex;
    /**
     * Set when a step's results were applied and cleared by finishEffect once it has started the
     * next action, so applying and animating alternate.
     */
    public boolean busy;
    /**
     * In state 1 this is the action menu entry 0 to 2. In states 4 and 5 it is the target's index
     * within its side.
     */
    public byte cursor = 0;
    private byte cardCount;
    /**
     * Capped at 3 and raised by one at each new turn. The bag needs a full 3, and using a card
     * sets it to 0.
     */
    private byte energy;
    /**
     * Sent with every request. It is set to 1 by startBattle and not changed elsewhere in this
     * class.
     */
    public byte turn;
    /**
     * Copies of the bag items of kind 11, with cardIndices holding each copy's position in
     * PlayerState.bagItems.
     */
    private EquipmentItem[] cards;
    private short[] cardIndices;
    public String message;
    /**
     * Home positions per slot: indices 0 to 2 are rows for durability 0, and 3 to 5 for the other
     * side. startBattle replaces these arrays with larger coordinates.
     */
    public short[] slotX = {149, 125, 125, 22, 46, 46};
    public short[] slotY = {156, 125, 190, 156, 125, 190};
    /**
     * laneX is indexed by durability and laneY by row to place the small vertical life bars.
     */
    public short[] laneX = {171, 1};
    public short[] laneY = {109, 70, 146};
    private Image battleFrame;
    private Image timerImage;
    private Image lifeFrameImage;
    private Image lifeImage;
    private Image startImage;
    private Image endImage;
    private Image winImage;
    /**
     * Its state object holds the sprite and image arrays for units and effects, so startBattle,
     * finishEffect and update resize or clear them.
     */
    public MapScreen skillTable;
    /**
     * Selected index in the skill list, laid out four per row, so scroll % 4 is the column and
     * scroll / 4 is the row.
     */
    public short scroll;
    /**
     * Per-skill counters that both start at bonusA-based values in startBattle. advanceLevels
     * raises a level by one per turn only while it is below its max.
     */
    public short[] levels;
    public short[] maxLevels;
    public ItemStats[] skills;
    /**
     * False while a battle is being built or torn down, so paint draws nothing in between.
     */
    private static boolean ready = false;

    public static synchronized BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    /**
     * Must run with unitCount and slots already set. It reads slot 0 before EntrySlots is cleared,
     * then rebuilds every unit, its sprites and the skill tables before setting ready.
     */
    public final void startBattle() {
        // Paint is disabled until the end of this method, because the images and units below are
        // still being replaced.
        ready = false;
        short[] slotXs = {204, 171, 171, 36, 69, 69};
        short[] slotYs = {215, 157, 269, 215, 157, 269};
        short[] laneXs = {231, 5};
        short[] laneYs = {171, 115, 227};
        this.slotX = slotXs;
        this.slotY = slotYs;
        this.laneX = laneXs;
        this.laneY = laneYs;
        // Slot 0 still holds the previous screen's values here. Its width, height and start
        // position are copied out before EntrySlots.clearAll wipes the slots.
        PlayerState2 self = EntrySlots.getSlot(0);
        PlayerState data = PlayerState.getInstance();
        data.gold = self.width;
        data.gems = self.height;
        this.scroll = 0;
        data.rank = 0;
        SoundManager.play(1);
        if (ScreenManager.getInstance().itemScreen == null) {
            ScreenManager.getInstance().itemScreen = new InventoryScreen(ScreenManager.getInstance());
        }
        this.message = null;
        this.skillTable.menuOpen = false;
        this.energy = 3;
        this.turn = 1;
        this.endFlag = 0;
        this.state = 0;
        this.leftCount = 0;
        this.rightCount = 0;
        // Start position converted to 16-pixel tiles, one row above. Example: startX 80 and startY
        // 48 give cursor (5, 2).
        data.setCursor((byte)(self.startX / 16), (byte)(self.startY / 16 - 1));
        data.setTarget(self.startX, self.startY);
        this.skillTable.state.release();
        // Bag cards are gathered now so energy and card count are known before the first turn.
        loadCards();
        // Sprite slots 0 to 3 hold the four rank and grade kinds of type-0 units, and slot 4 holds
        // the portrait sprite of other unit types.
        this.skillTable.state.frameSets = new Sprite[5];
        this.skillTable.state.unitImages = new Image[5];
        EntrySlots.clearAll();
        EntrySlots.resize(this.unitCount);
        this.skillTable.state.sortOrder = new byte[this.unitCount];
        this.skillTable.mapView.mapData.rank = this.unitCount;
        this.battleFrame = ScreenUtil.loadImage("battle_pk");
        this.timerImage = ScreenUtil.loadImage("timer");
        this.lifeFrameImage = ScreenUtil.loadImage("lifeframe");
        this.lifeImage = ScreenUtil.loadImage("life");
        this.startImage = ScreenUtil.loadImage("battleStart");
        this.endImage = ScreenUtil.loadImage("battleEnd");
        this.winImage = ScreenUtil.loadImage("win");
        for(byte i = 0; i < this.unitCount; i++) {
            PlayerState2 u = EntrySlots.getSlot(i);
            u.resetDefaults();
            u.setActive(true);
            // width and offX both start at the slot weight, so each unit's life bar begins full
            // (width is the current value, offX the maximum).
            u.width = u.offX = this.slots[i].weight;
            u.shown = true;
            this.skillTable.state.sortOrder[i] = i;
            // Non-zero slot types take their sprite from the IconPool portrait whose type equals
            // the slot value. If several portraits match, the last one found stays in slot 4,
            // shared by all such units.
            if (this.slots[i].type != 0) {
                for(byte j = 0; j < IconPool.getCount(); j++) {
                    Portrait icon = IconPool.get(j);
                    if (icon.type == this.slots[i].value) {
                        this.skillTable.state.frameSets[4] = new Sprite("n" + icon.id);
                        this.skillTable.state.unitImages[4] = ScreenUtil.loadSpriteImage("n" + icon.id);
                        u.text = icon.label;
                    }
                }
                u.setType(1);
                // hp here selects the sprite slot. 4 points at the portrait slot loaded above, and
                // finishEffect uses hp 4 to skip the map sprite.
                u.hp = 4;
            } else {
                // Rank and grade pairs choose sprite slots 0 to 3. Each sprite is loaded only
                // once, by the first unit of that kind. Other pairs keep the hp given by
                // resetDefaults and load nothing.
                if (this.slots[i].rank == 1 && this.slots[i].grade == 1) {
                    u.hp = 0;
                    if (this.skillTable.state.frameSets[0] == null) {
                        this.skillTable.state.frameSets[0] = new Sprite("a1", "1");
                        this.skillTable.state.unitImages[0] = ScreenUtil.loadSpriteImage("1");
                    }
                } else if (this.slots[i].rank == 1 && this.slots[i].grade == 2) {
                    u.hp = 1;
                    if (this.skillTable.state.frameSets[1] == null) {
                        this.skillTable.state.frameSets[1] = new Sprite("a15", "3");
                        this.skillTable.state.unitImages[1] = ScreenUtil.loadSpriteImage("3");
                    }
                } else if (this.slots[i].rank == 2 && this.slots[i].grade == 1) {
                    u.hp = 2;
                    if (this.skillTable.state.frameSets[2] == null) {
                        this.skillTable.state.frameSets[2] = new Sprite("a27", "5");
                        this.skillTable.state.unitImages[2] = ScreenUtil.loadSpriteImage("5");
                    }
                } else if (this.slots[i].rank == 2 && this.slots[i].grade == 2) {
                    u.hp = 3;
                    if (this.skillTable.state.frameSets[3] == null) {
                        this.skillTable.state.frameSets[3] = new Sprite("a40", "7");
                        this.skillTable.state.unitImages[3] = ScreenUtil.loadSpriteImage("7");
                    }
                }
                u.setType(0);
                u.text = this.slots[i].label;
                // The player's own unit is the slot whose value matches dayIndex. Its durability
                // becomes playerSide and its index becomes selectedIndex.
                if (this.slots[i].value == data.dayIndex) {
                    this.playerSide = this.slots[i].durability;
                    this.selectedIndex = i;
                }
            }
        }
        this.skillTable.state.updateAll(this.unitCount);
        // Counts units per side and moves each to its home slot. quality must be 0 to 2, since the
        // other side adds 3 to index the six-entry arrays.
        for(byte i = 0; i < this.unitCount; i++) {
            PlayerState2 u = EntrySlots.getSlot(i);
            if (this.slots[i].durability == 0) {
                this.leftCount++;
                u.stage = 0;
                u.startX = this.slotX[this.slots[i].quality];
                u.startY = this.slotY[this.slots[i].quality];
            } else {
                this.rightCount++;
                if (this.slots[i].type == 0) {
                    u.stage = 2;
                }
                u.subType = 2;
                u.startX = this.slotX[this.slots[i].quality + 3];
                u.startY = this.slotY[this.slots[i].quality + 3];
            }
        }
        // Only the player's own unit gets height and offY, both set to agility, which starts the
        // bar that paint draws with the mp image full.
        EntrySlots.getSlot(this.selectedIndex).height = EntrySlots.getSlot(this.selectedIndex).offY = data.profile.agility;
        this.skills = new ItemStats[data.entryCount];
        this.levels = new short[data.entryCount];
        this.maxLevels = new short[data.entryCount];
        short count = (short)data.entryCount;
        // Each skill's level comes from bonusA at entryLevels minus 1, floored at 0 and limited to
        // the last bonusA entry, plus 1. Example: level 3 with bonusA of length 2 reads bonusA[1].
        // bonusA needs at least one entry.
        for(short i = 0; i < count; i++) {
            this.skills[i] = MapScreen.loadSkill(data.entryIds[i]);
            int levelIndex = data.entryLevels[i] - 1;
            if (levelIndex < 0) {
                levelIndex = 0;
            }
            int maxLevel = this.skills[i].bonusA.length;
            if (maxLevel > levelIndex) {
                short lvl = (short)(this.skills[i].bonusA[levelIndex] + 1);
                this.levels[i] = lvl;
                this.maxLevels[i] = lvl;
            } else {
                this.levels[i] = this.maxLevels[i] = (short)(this.skills[i].bonusA[maxLevel - 1] + 1);
            }
        }
        // Resetting the counter starts the state-0 intro animation in paint from its first frame.
        ScreenUtil.frameCounter = 0;
        ready = true;
    }

    /**
     * Drops the images, slot data and skill tables, and releases the unit sprites. state and the
     * counters keep their values until the next startBattle.
     */
    public final void clearBattle() {
        ready = false;
        this.skillTable.state.release();
        this.slots = null;
        this.timerImage = null;
        this.battleFrame = null;
        this.lifeFrameImage = null;
        this.lifeImage = null;
        this.startImage = null;
        this.endImage = null;
        this.winImage = null;
        this.skills = null;
        this.levels = null;
        this.maxLevels = null;
    }

    /**
     * Called once per frame. It checks the turn timeout first, then handles the state-specific
     * transitions, then repositions and sorts all units. The only path that skips the final
     * refresh is the switch away from the screen.
     */
    public final void update() {
        tryAutoTarget();
        // The message is cleared whenever the counter's remainder modulo 32 is 31, so it stays up
        // for at most 32 frames.
        if (ScreenUtil.frameCounter % 32 > 30) {
            this.message = null;
        }
        // After 30 frames of the ending animation, the game switches to screen 6, the battle is
        // torn down, and three fresh sprite slots are left for the next screen.
        if (this.state == 9 && ScreenUtil.frameCounter > 30) {
            GameManager.changeScreen(6);
            clearBattle();
            this.skillTable.state.frameSets = new Sprite[3];
            this.skillTable.state.unitImages = new Image[3];
            return;
        }
        // A dead own unit (type -1) cannot act, so the player drops straight into waiting state 6.
        if (this.state == 1 && EntrySlots.getSlot(this.selectedIndex).type == -1) {
            this.state = 6;
            SyncThread.online = true;
        } else if (this.state == 1 && EntrySlots.getSlot(this.selectedIndex).buffer[1] == 1) {
            this.message = new StringBuffer("Парализованное состояние").append(EntrySlots.getSlot(this.selectedIndex).buffer2[1]).append("Вокруг ").toString();
            SyncThread.online = true;
            if (this.selectedIndex < this.leftCount) {
                this.targetCode = (short)(this.selectedIndex << 8);
            } else {
                this.targetCode = (short)((this.selectedIndex - this.leftCount << 8) + 1);
            }
            PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, (short)0, this.targetCode, this.turn);
        } else if (this.state == 6) {
            // Waiting ends only after endFlag is set and at least 60 frames have passed. The
            // counter is then reset for the ending animation.
            if (this.endFlag > 0 && ScreenUtil.frameCounter >= 60) {
                this.state = 9;
                ScreenUtil.frameCounter = 0;
                this.steps = null;
            }
        } else if (this.state == 7) {
            startTurn();
        }
        refreshUnits();
    }

    /**
     * Once the counter reaches 150 (where paint's countdown 15 - frameCounter / 10 hits 0) in any
     * choosing state below 6, this sends the first known skill against a random living unit of the
     * opposing side. Nothing is sent if no living unit is found.
     */
    private void tryAutoTarget() {
        if (ScreenUtil.frameCounter >= 150 && this.state < 6) {
            int found = 0;
            int attempts = 0;
            // pick a random living unit on the opposing side
            while (found == 0 && attempts < this.unitCount) {
                attempts++;
                short candidate;
                if (this.playerSide == 0) {
                    // For a player on the left, the pick is offset by leftCount so it falls in the
                    // right block, and the code carries side bit 1.
                    candidate = (short)(ScreenUtil.randomInt((int)this.rightCount) + this.leftCount);
                    this.targetCode = (short)((candidate - this.leftCount << 8) + 1);
                } else {
                    candidate = (short)ScreenUtil.randomInt((int)this.leftCount);
                    this.targetCode = (short)(candidate << 8);
                }
                if (EntrySlots.isActive(candidate) && EntrySlots.getSlot(candidate).type != -1) {
                    found = 1;
                }
            }
            if (found == 0) {
                return;
            }
            PlayerState data = PlayerState.getInstance();
            this.skillId = data.entryIds[0];
            PacketSender.sendStatusOpen(data.dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
            this.scroll = 0;
            return;
        }
    }

    /**
     * Each frame, armor and lives are derived from the start position. Example: startX 171 and
     * power 40 give armor 151, and startY 157 and speed 30 give lives 127. Units are then sorted
     * by depth, with the flag telling whether GameManager.screen is 5.
     */
    private void refreshUnits() {
        this.skillTable.state.updateAll(this.unitCount);
        for(short i = 0; i < this.unitCount; i++) {
            PlayerState2 u = EntrySlots.getSlot(i);
            u.armor = u.startX - (u.power >> 1);
            u.lives = u.startY - u.speed;
        }
        this.skillTable.state.sortUnitsByDepth(this.unitCount, GameManager.screen == 5);
    }

    /**
     * Called each frame in state 7. The first call applies pending effects while stepIndex is -1,
     * later calls replay steps, and once no steps are left it opens a new turn in state 1.
     */
    private void startTurn() {
        if (this.stepIndex < 0) {
            applyEffects();
            return;
        }
        if (this.steps != null) {
            applyQueuedEffects();
            finishEffect();
            return;
        }
        // New turn: return to the action menu with cursor 0, one more energy up to 3, and levels
        // advanced.
        this.state = 1;
        this.stepIndex = -1;
        this.activeIndex = 0;
        this.cursor = 0;
        if (this.energy < 3) {
            this.energy++;
        }
        advanceLevels();
        this.actionType = 0;
        this.scroll = 0;
        this.steps = null;
        this.message = null;
        // Each active unit's two status timers drop by one, and a status flag is cleared once its
        // timer reaches 0 or below. Example: buffer2[1] at 1 becomes 0, so buffer[1] is reset.
        for(byte i = 0; i < this.unitCount; i++) {
            if (EntrySlots.isActive(i)) {
                PlayerState2 u = EntrySlots.getSlot(i);
                u.buffer2[0]--;
                u.buffer2[1]--;
                for(byte j = 0; j < 2; j++) {
                    if (u.buffer2[j] <= 0) {
                        u.buffer[j] = 0;
                    }
                }
            }
        }
        // The end of the battle is only checked at a turn boundary, so a set endFlag takes effect
        // after the current replay finishes.
        if (this.endFlag > 0) {
            this.state = 9;
            ScreenUtil.frameCounter = 0;
            this.steps = null;
        }
    }

    /**
     * Applies every pending record to one unit, then after 10 frames sets stepIndex to 0 so the
     * next state-7 frame starts replaying steps. pending is nulled, so the effects are applied
     * only once.
     */
    private void applyEffects() {
        if (this.pending != null) {
            for(byte i = 0; i < this.pending.length; i++) {
                // If no slot amount matches a record's level, the effects fall on the unit at
                // activeIndex, which the loop below otherwise moves to the matched unit.
                PlayerState2 u = EntrySlots.getSlot(this.activeIndex);
                if (this.pending[i] != null) {
                    for(byte j = 0; j < this.unitCount; j++) {
                        if (this.pending[i].level == this.slots[j].amount) {
                            this.activeIndex = j;
                            u = EntrySlots.getSlot(this.activeIndex);
                        }
                    }
                    for(byte j = 0; j < this.pending[i].type; j++) {
                        // Effects are skipped once the unit's width has reached 0, and this is
                        // checked again for each item.
                        if (u.width > 0) {
                            for(byte k = 0; k < 3; k++) {
                                // Each item carries three effects: stats picks the field, extras 2
                                // adds and any other value subtracts, and cooldowns is the amount.
                                // Codes 1 and 20 change width, 2 changes offX, 3 and 21 change
                                // height, 4 changes offY, and 22 changes width and height by the
                                // same flat amount.
                                if (this.pending[i].items[j].stats[k] == 1) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.width += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.width -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 2) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.offX += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.offX -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 3) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.height += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.height -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 4) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.offY += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.offY -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 20) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.width += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.width -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 21) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.height += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.height -= this.pending[i].items[j].cooldowns[k];
                                    }
                                } else if (this.pending[i].items[j].stats[k] == 22) {
                                    if (this.pending[i].items[j].extras[k] == 2) {
                                        u.width += this.pending[i].items[j].cooldowns[k];
                                        u.height += this.pending[i].items[j].cooldowns[k];
                                    } else {
                                        u.width -= this.pending[i].items[j].cooldowns[k];
                                        u.height -= this.pending[i].items[j].cooldowns[k];
                                    }
                                }
                                // hitboxes is a five-entry history with the newest at 0. Older
                                // entries shift down only when slot 0 is filled, and the oldest
                                // falls off.
                                if (u.hitboxes[0] != null) {
                                    for(byte m = 3; m >= 0; m--) {
                                        u.hitboxes[m + 1] = u.hitboxes[m];
                                    }
                                }
                                u.hitboxes[0] = ScreenUtil.buildFrameData(this.pending[i].items[j].stats[k], this.pending[i].items[j].cooldowns[k], this.pending[i].items[j].extras[k], false);
                            }
                        }
                    }
                    // Current values are clamped to their maximums and to 0. Example: width 30,
                    // offX 40 and a subtract of 35 give -5, so width becomes 0 and the unit is
                    // marked dead with type -1.
                    if (u.width >= u.offX) {
                        u.width = u.offX;
                    }
                    if (u.height >= u.offY) {
                        u.height = u.offY;
                    }
                    if (u.height <= 0) {
                        u.height = 0;
                    }
                    if (u.width <= 0) {
                        u.width = 0;
                        u.setType(-1);
                    }
                }
                // Only status slot 0 is checked here. Its flag is cleared if its timer has already
                // run out.
                for(byte j = 0; j < 1; j++) {
                    if (u.buffer2[j] <= 0) {
                        u.buffer[j] = 0;
                    }
                }
            }
            this.pending = null;
        }
        // Gives the effects about 10 frames on screen before the step replay begins, and resets
        // the counter for it.
        if (ScreenUtil.frameCounter > 10) {
            this.stepIndex = 0;
            ScreenUtil.frameCounter = 0;
        }
    }

    /**
     * Applies the results of steps[stepIndex] once the acting unit has finished (target -1) or is
     * dead, then moves every unit back home. After the last step it opens a new turn. Nothing
     * happens while busy is set or while activeIndex is inactive.
     */
    private void applyQueuedEffects() {
        if (this.busy) {
            return;
        }
        if (!EntrySlots.isActive(this.activeIndex)) {
            return;
        }
        if (EntrySlots.getSlot(this.activeIndex).target == -1 || EntrySlots.getSlot(this.activeIndex).type == -1) {
            this.busy = true;
            // The range check guards steps[stepIndex]. With an empty steps array, no results are
            // applied and the turn ends immediately below.
            if (((this.stepIndex < this.steps.length ? 1 : 0) & (this.stepIndex >= 0 ? 1 : 0)) != 0) {
                short[] values = this.steps[this.stepIndex].values;
                for(byte i = 0; i < values.length; i++) {
                    byte targetIndex = 0;
                    // Each value names a unit by slot amount. If none matches, the results fall on
                    // unit 0.
                    for(byte j = 0; j < this.unitCount; j++) {
                        if (values[i] == this.slots[j].amount) {
                            targetIndex = j;
                        }
                    }
                    PlayerState2 u = EntrySlots.getSlot(targetIndex);
                    // Dead units (negative type) receive no stat changes, but are still clamped
                    // and can still get a status below.
                    if (u.type >= 0) {
                        for(byte k = 0; k < 3; k++) {
                            ItemRecord rec = this.steps[this.stepIndex].entries[i];
                            short val = rec.cooldowns[k];
                            byte stat = rec.stats[k];
                            byte extra = rec.extras[k];
                            if (stat == 1) {
                                if (extra == 2) {
                                    u.width += val;
                                } else {
                                    u.width -= val;
                                }
                            } else if (stat == 2) {
                                if (extra == 2) {
                                    u.offX += val;
                                } else {
                                    u.offX -= val;
                                }
                            } else if (stat == 3) {
                                if (extra == 2) {
                                    u.height += val;
                                } else {
                                    u.height -= val;
                                }
                            } else if (stat == 4) {
                                if (extra == 2) {
                                    u.offY += val;
                                } else {
                                    u.offY -= val;
                                }
                            } else if (stat == 20) {
                                if (extra == 2) {
                                    u.width += val;
                                } else {
                                    u.width -= val;
                                }
                            } else if (stat == 21) {
                                if (extra == 2) {
                                    u.height += val;
                                } else {
                                    u.height -= val;
                                }
                            } else if (stat == 22) {
                                // Unlike applyEffects, code 22 here is a percentage of each
                                // maximum. Example: val 10 with offX 200 changes width by 20.
                                if (extra == 2) {
                                    u.width += (val * u.offX) / 100;
                                    u.height += (val * u.offY) / 100;
                                } else {
                                    u.width -= (val * u.offX) / 100;
                                    u.height -= (val * u.offY) / 100;
                                }
                            }
                            if (u.hitboxes[0] != null) {
                                for(byte m = 3; m >= 0; m--) {
                                    u.hitboxes[m + 1] = u.hitboxes[m];
                                }
                            }
                            // An entry with id 1 builds its hit display with the last argument
                            // false, and every other id builds it with true.
                            if (rec.id == 1) {
                                u.hitboxes[0] = ScreenUtil.buildFrameData(stat, val, extra, false);
                            } else {
                                u.hitboxes[0] = ScreenUtil.buildFrameData(stat, val, extra, true);
                            }
                        }
                    }
                    if (u.width >= u.offX) {
                        u.width = u.offX;
                    }
                    if (u.height >= u.offY) {
                        u.height = u.offY;
                    }
                    if (u.height <= 0) {
                        u.height = 0;
                    }
                    if (u.width <= 0) {
                        u.width = 0;
                        u.setType(-1);
                    }
                    // flags picks the status slot (flags minus 1), and rank becomes its turn
                    // count. Example: flags 2 and rank 3 set buffer[1] to 1 and buffer2[1] to 3,
                    // which update then treats as the player being unable to act.
                    if (this.steps[this.stepIndex].entries[i].flags > 0) {
                        u.buffer[this.steps[this.stepIndex].entries[i].flags - 1] = 1;
                        u.buffer2[this.steps[this.stepIndex].entries[i].flags - 1] = this.steps[this.stepIndex].entries[i].rank;
                    }
                }
                this.stepIndex++;
                // Actors may have been moved next to a target by finishEffect, so every unit is
                // put back at its home slot after each step.
                for(byte i = 0; i < this.unitCount; i++) {
                    PlayerState2 u = EntrySlots.getSlot(i);
                    if (this.slots[i].durability == 0) {
                        u.startX = this.slotX[this.slots[i].quality];
                        u.startY = this.slotY[this.slots[i].quality];
                    } else {
                        u.startX = this.slotX[this.slots[i].quality + 3];
                        u.startY = this.slotY[this.slots[i].quality + 3];
                    }
                }
                // Restarts the counter so finishEffect waits more than 10 frames before starting
                // the next action.
                ScreenUtil.frameCounter = 0;
            }
            // Same new-turn reset as startTurn, except that the status timers are only ticked for
            // units whose buffer arrays are both present.
            if (this.stepIndex >= this.steps.length) {
                this.state = 1;
                this.stepIndex = -1;
                this.activeIndex = 0;
                this.cursor = 0;
                if (this.energy < 3) {
                    this.energy++;
                }
                advanceLevels();
                this.actionType = 0;
                this.scroll = 0;
                this.steps = null;
                this.message = null;
                for(byte i = 0; i < this.unitCount; i++) {
                    if (EntrySlots.isActive(i) && (EntrySlots.getSlot(i).buffer2 != null & EntrySlots.getSlot(i).buffer != null) != false) {
                        PlayerState2 u = EntrySlots.getSlot(i);
                        for(byte j = 0; j < 2; j++) {
                            u.buffer2[j]--;
                            if (u.buffer2[j] <= 0) {
                                u.buffer[j] = 0;
                            }
                        }
                    }
                }
                if (this.endFlag > 0) {
                    this.state = 9;
                    ScreenUtil.frameCounter = 0;
                    this.steps = null;
                }
                return;
            }
        }
    }

    /**
     * After the 10-frame delay, starts the action of the step now at stepIndex: finds the actor,
     * sets its action and sprites, flags hit units, may move the actor next to its target, and
     * shows a message. busy is then cleared so applyQueuedEffects waits for this actor.
     */
    private void finishEffect() {
        if (this.busy && ScreenUtil.frameCounter > 10) {
            UiRenderer.setDialogActive(false);
            this.skillTable.state.effectFrameSets = null;
            for(byte i = 0; i < this.unitCount; i++) {
                // The actor is the unit whose slot amount equals the step's lowWord. If none
                // matches, activeIndex keeps its previous value.
                if (this.steps[this.stepIndex].lowWord == this.slots[i].amount) {
                    this.activeIndex = i;
                }
            }
            // Steps with non-zero flags start no action here. Only busy is cleared.
            if (this.steps[this.stepIndex].flags == 0) {
                this.skillTable.state.mapFrameSet = null;
                this.skillTable.state.stageFrameSets = null;
                PlayerState2 target = EntrySlots.getSlot(this.activeIndex);
                // highWord values up to 4 are plain actions: target 5, and type-0 units use
                // subType 4 plus their stage.
                if (this.steps[this.stepIndex].highWord <= 4) {
                    target.target = 5;
                    target.state = 0;
                    target.acting = true;
                    if (target.type == 0) {
                        target.subType = (byte)(4 + target.stage);
                    } else {
                        target.subType = 0;
                    }
                } else {
                    // Larger highWord values are skill ids: target 6, and the skill's sprites are
                    // loaded from its extraA, extraB and thresholdA pairs when those arrays have
                    // more than one entry.
                    this.scroll = 0;
                    target.target = 6;
                    target.state = 0;
                    target.acting = true;
                    target.subType = target.stage;
                    this.skillTable.state.stageFrameSets = new Sprite[1];
                    this.skillTable.state.effectFrameSets = new Sprite[1];
                    ItemStats sk = MapScreen.loadSkill(this.steps[this.stepIndex].highWord);
                    String id = null;
                    if (sk.extraB.length > 1) {
                        id = new StringBuffer().append(sk.extraB[0]).toString();
                    } else if (sk.thresholdA.length > 1) {
                        id = new StringBuffer().append(sk.thresholdA[0]).toString();
                    }
                    if (id != null) {
                        this.skillTable.state.weaponImage = ScreenUtil.loadSpriteImage(id);
                    }
                    if (sk.itemId > 4) {
                        // Units with hp 4 (the portrait kind set in startBattle) never get the map
                        // sprite.
                        if (sk.extraA.length > 1 && target.hp != 4) {
                            this.skillTable.state.mapFrameSet = new Sprite("a" + sk.extraA[1], "" + sk.extraA[0]);
                        }
                        if (sk.extraB.length > 1) {
                            this.skillTable.state.stageFrameSets[0] = new Sprite("b" + sk.extraB[1]);
                        }
                        if (sk.thresholdA.length > 1) {
                            this.skillTable.state.effectFrameSets[0] = new Sprite("c" + sk.thresholdA[1]);
                        }
                    }
                }
                byte amount = 0;
                // Every hit unit that is not already locked is locked with hitFrame 0 while the
                // effect sprite exists. amount ends as the unit matched for the last value, which
                // the movement below uses.
                for(byte i = 0; i < this.steps[this.stepIndex].values.length; i++) {
                    for(byte j = 0; j < this.unitCount; j++) {
                        if (this.steps[this.stepIndex].values[i] == this.slots[j].amount) {
                            amount = j;
                        }
                    }
                    if (this.skillTable.state.effectFrameSets != null && ((this.skillTable.state.effectFrameSets[0] != null ? 1 : 0) & (EntrySlots.getSlot(amount).locked ? 0 : 1)) != 0) {
                        EntrySlots.getSlot(amount).locked = true;
                        EntrySlots.getSlot(amount).hitFrame = 0;
                    }
                }
                // When the first entry's level is 1, the actor walks up. With several targets it
                // goes to the middle of the screen width (statusCode) at row 0's y. With one
                // target it stands beside that target, offset by half the target's power plus 5,
                // on the side facing the actor. Example: target x 69 and power 30 place a
                // left-side actor at 89.
                if (this.steps[this.stepIndex].entries[0].level == 1) {
                    if (this.slots[this.activeIndex].durability == 0) {
                        if (this.steps[this.stepIndex].values.length > 1) {
                            target.startX = GameConstants.statusCode >> 1;
                            target.startY = this.slotY[0];
                        } else {
                            target.startX = EntrySlots.getSlot(amount).startX + (EntrySlots.getSlot(amount).power >> 1) + 5;
                            target.startY = EntrySlots.getSlot(amount).startY + 2;
                        }
                    } else if (this.steps[this.stepIndex].values.length > 1) {
                        target.startX = GameConstants.statusCode >> 1;
                        target.startY = this.slotY[0];
                    } else {
                        target.startX = EntrySlots.getSlot(amount).startX - (EntrySlots.getSlot(amount).power >> 1) - 5;
                        target.startY = EntrySlots.getSlot(amount).startY + 2;
                    }
                }
                this.message = new StringBuffer(String.valueOf(target.text)).append("Удар").append(MapScreen.loadSkill(this.steps[this.stepIndex].highWord).itemName).toString();
            }
            this.busy = false;
            return;
        }
    }

    /**
     * Draws the player's bars, every unit's life bar, the countdown, the state-specific overlay
     * and the message. In state 0 it also performs the switch to state 1, so the intro only
     * advances while painting.
     */
    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        int offsetY;
        // Everything at the top moves down by 20 pixels while map tips are shown.
        if (MapScreen.getTipCount() > 0) {
            offsetY = 20;
        } else {
            offsetY = 0;
        }
        // barLeft centres a 176-pixel-wide block and barCenter centres the ui image. Example:
        // statusCode 240 gives barLeft 32.
        short barLeft = (short)(GameConstants.statusCode - 176 >> 1);
        short barCenter = (short)(GameConstants.statusCode - GameImages.getUi().getWidth() >> 1);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        PlayerState2 self = EntrySlots.getSlot(this.selectedIndex);
        // Each bar is clipped to its share of 33 pixels. Example: width 50 and offX 100 leave 16
        // pixels of the hp image visible. A zero maximum would divide by zero here.
        g.setClip(barCenter + 34, offsetY + 1, 33 * self.width / self.offX, 6);
        g.drawImage(GameImages.getHp(), barCenter + 34, offsetY + 1, 20);
        g.setClip(barCenter + 68, offsetY + 1, 33 * self.height / self.offY, 6);
        g.drawImage(GameImages.getMp(), barCenter + 68, offsetY + 1, 20);
        PlayerState data = PlayerState.getInstance();
        g.setClip(barCenter + 13, offsetY + 8, 88 * data.pet.points / data.profile.points, 2);
        g.drawImage(GameImages.getExp(), barCenter + 13, offsetY + 8, 20);
        g.setClip(barCenter + 13, offsetY + 1, 8, 5);
        g.drawImage(GameImages.getNum(), barCenter + 13, offsetY + 1, 20);
        ScreenUtil.drawNumber(g, new StringBuffer().append(data.profile.sex).toString(), barCenter + 22, offsetY + 1, 2, GameImages.getNum(), 0, 5, 5, 5, false);
        // Life bars are 30 pixels tall and fill from the bottom. Example: width 20 and offX 60
        // give a 10-pixel bar starting 20 pixels below the frame's top plus 4. durability must be
        // 0 or 1 here, because it indexes laneX.
        for(byte i = 0; i < this.unitCount; i++) {
            short laneXPos = this.laneX[this.slots[i].durability];
            short laneYPos = this.laneY[this.slots[i].quality];
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            g.drawImage(this.lifeFrameImage, laneXPos, laneYPos, 20);
            PlayerState2 u = EntrySlots.getSlot(i);
            g.setClip(laneXPos + 1, laneYPos + 4 + (30 - u.width * 30 / u.offX), 2, u.width * 30 / u.offX);
            g.drawImage(this.lifeImage, laneXPos + 1, laneYPos + 4, 20);
        }
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (this.state < 6) {
            g.drawImage(this.timerImage, barLeft, offsetY + 18, 20);
            g.setColor(16053422);
            if (this.state == 0) {
                g.drawString("15", barLeft + 20, offsetY + 19, 20);
            } else {
                short timer;
                // The countdown shows 15 minus one per 10 frames, floored at 0, and reaches 0 at
                // frame 150 when tryAutoTarget acts. During the intro it shows a fixed 15.
                if ((timer = (short)(15 - ScreenUtil.frameCounter / 10)) < 0) {
                    timer = 0;
                }
                g.drawString(new StringBuffer().append(timer).toString(), barLeft + 20, offsetY + 19, 20);
            }
        }
        if (this.state == 0) {
            if (ScreenUtil.frameCounter < 5) {
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            } else if (ScreenUtil.frameCounter < 10) {
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.drawImage(this.startImage, GameConstants.statusCode - this.startImage.getWidth() >> 1, GameConstants.roundTimer - this.startImage.getHeight() >> 1, 20);
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer - GameConstants.roundTimer * (ScreenUtil.frameCounter - 5) / 5 >> 1);
                g.fillRect(0, GameConstants.roundTimer + GameConstants.roundTimer * (ScreenUtil.frameCounter - 5) / 5 >> 1, GameConstants.statusCode, GameConstants.roundTimer);
            } else if (ScreenUtil.frameCounter < 15) {
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                // Frames 10 to 14 slide the start image right by 40 pixels per frame.
                g.drawImage(this.startImage, (GameConstants.statusCode - this.startImage.getWidth() >> 1) + (ScreenUtil.frameCounter - 10) * 40, GameConstants.roundTimer - this.startImage.getHeight() >> 1, 20);
            }
            if (ScreenUtil.frameCounter >= 15) {
                this.state = 1;
                ScreenUtil.frameCounter = 0;
            }
        } else if (this.state == 1) {
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            // The three menu cells are 24-pixel tiles of battleFrame. Shifting the image left by
            // 24 or 48 inside each clip shows the second and third tile.
            g.setClip(barLeft + 76, 96, 24, 24);
            g.drawImage(this.battleFrame, barLeft + 76, 96, 20);
            g.setClip(barLeft + 59, 124, 24, 24);
            g.drawImage(this.battleFrame, barLeft + 59 - 24, 124, 20);
            g.setClip(barLeft + 95, 124, 24, 24);
            g.drawImage(this.battleFrame, barLeft + 95 - 48, 124, 20);
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            if (this.cursor == 0) {
                g.drawImage(GameImages.getSkillSelect(), barLeft + 80, 108, 20);
                g.setColor(2618270);
                g.drawString("Атаковать", barLeft + 72, 78, 20);
            } else if (this.cursor == 1) {
                g.drawImage(GameImages.getSkillSelect(), barLeft + 63, 136, 20);
                g.setColor(2618270);
                g.drawString("Рюкзак", barLeft + 55, 106, 20);
            } else {
                g.drawImage(GameImages.getSkillSelect(), barLeft + 99, 136, 20);
                g.setColor(2618270);
                g.drawString("Сбежать", barLeft + 91, 106, 20);
            }
            // Hints blink: they are drawn only when the counter's remainder modulo 10 is 7, 8 or
            // 9.
            if (ScreenUtil.frameCounter % 10 > 6) {
                g.setColor(2618270);
                String hint = "Выберите действие";
                g.drawString(hint, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(hint) >> 1, 35, 20);
            }
        } else if (this.state == 2) {
            if (ScreenUtil.frameCounter % 10 > 6) {
                g.setColor(2618270);
                String hint = "Выберите навык";
                g.drawString(hint, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(hint) >> 1, 35, 20);
            }
        } else if (this.state == 3) {
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            UiRenderer.paintLeftPanel(g);
            UiRenderer.paintItemGridSimple(g, 33, UiRenderer.panelTop, this.cardCount, 40, this.cards, true, (byte)0, true);
            UiRenderer.paintFrameBottom(g);
        } else if (this.state == 4 || this.state == 5) {
            // State 4 highlights slots 3 to 5 and state 5 highlights slots 0 to 2, each at the
            // cursor's row. For example, state 4 with cursor 1 uses index 4.
            g.drawImage(GameImages.getSkillSelect(), this.slotX[(5 - this.state) * 3 + this.cursor] - 10, this.slotY[(5 - this.state) * 3 + this.cursor] - 15, 20);
            if (ScreenUtil.frameCounter % 10 > 6) {
                g.setColor(2618270);
                String hint = "Выбери цель ";
                g.drawString(hint, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(hint) >> 1, 35, 20);
            }
        } else if (this.state == 6) {
            if (ScreenUtil.frameCounter % 10 > 6) {
                g.setColor(2618270);
                String hint = "Ждите действие других игроков";
                g.drawString(hint, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(hint) >> 1, 35, 20);
            }
        } else if (this.state == 9) {
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            if (ScreenUtil.frameCounter < 10) {
                // The winning side is the player's side when endFlag is 1 and the other side
                // otherwise. Its units get the win image rising 2 pixels per frame for the first
                // 10 frames.
                byte victorySide;
                if (this.endFlag == 1) {
                    victorySide = this.playerSide;
                } else {
                    victorySide = (byte)(this.playerSide ^ 1);
                }
                byte unitCount = (byte)EntrySlots.getCount();
                for(byte i = 0; i < unitCount; i++) {
                    if (this.slots[i].durability == victorySide) {
                        g.drawImage(this.winImage, EntrySlots.getSlot(i).startX - 10, EntrySlots.getSlot(i).startY - 50 - ScreenUtil.frameCounter * 2, 20);
                    }
                }
            } else if (ScreenUtil.frameCounter < 20) {
                // Frames 10 to 19 drop the end image 6 pixels per frame, centred using the start
                // image's width.
                g.drawImage(this.endImage, GameConstants.statusCode - this.startImage.getWidth() >> 1, (ScreenUtil.frameCounter - 10) * 6, 20);
            } else {
                g.setColor(0);
                // From frame 20, black bars close in from the top and bottom. Example: roundTimer
                // 320 at frame 25 makes each bar (320 * 5 / 10 >> 1) + 5 = 85 pixels high.
                g.fillRect(0, 0, GameConstants.statusCode, (GameConstants.roundTimer * (ScreenUtil.frameCounter - 20) / 10 >> 1) + 5);
                g.fillRect(0, GameConstants.roundTimer - ((GameConstants.roundTimer * (ScreenUtil.frameCounter - 20) / 10 >> 1) + 5), GameConstants.statusCode, GameConstants.roundTimer >> 1);
            }
        }
        if (this.message != null) {
            g.setColor(2618270);
            g.drawString(this.message, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(this.message) >> 1, 15, 20);
        }
    }

    /**
     * Maps key codes per state: 0 and 3 move back, 1 and 2 move forward, 5 and 21 confirm, and 22
     * goes back. Each confirm ends in a sendStatusOpen request or a new state.
     */
    public final void handleKey(int key) {
        if (this.state == 1) {
            // The action menu cursor wraps around its three entries, 0 to 2.
            if (key == 0 || key == 3) {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 2;
                    return;
                }
            } else if (key == 2 || key == 1) {
                ++this.cursor;
                if (this.cursor > 2) {
                    this.cursor = 0;
                    return;
                }
            } else if (key == 5 || key == 21) {
                this.actionType = 0;
                switch(this.cursor) {
                case 0:
                    this.state = 2;
                    PlayerState.getInstance().isBusy = true;
                    this.menuMode = 0;
                    return;
                case 1:
                    // The bag needs side not equal to 2 and full energy. Otherwise only a message
                    // is set.
                    if (this.side == 2) {
                        this.message = "Нельзя использовать в рюкзаке";
                        return;
                    }
                    if (this.energy >= 3) {
                        this.state = 3;
                        loadCards();
                        this.menuMode = 1;
                        return;
                    }
                    this.message = "Рюкзак не открывается";
                    return;
                case 2:
                    // Option 2 sends skill id -1 aimed at the player's own unit, encoded with the
                    // same side rule as targetCode.
                    if (this.selectedIndex < this.leftCount) {
                        this.targetCode = (short)(this.selectedIndex << 8);
                    } else {
                        this.targetCode = (short)((this.selectedIndex - this.leftCount << 8) + 1);
                    }
                    this.skillId = -1;
                    this.scroll = 0;
                    PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                    return;
                default:
                    return;
                }
            }
        } else if (this.state == 2) {
            // Keys 0 and 2 move within a row of four, and keys 3 and 1 move by whole rows.
            // Example: entryCount 6, scroll 1 and key 1 give 1 / 4 = 0 < 6 / 4 = 1, so scroll
            // becomes 5, which is the last entry and is kept.
            if (key == 0) {
                if (this.scroll % 4 > 0) {
                    --this.scroll;
                }
            } else if (key == 2 && this.scroll % 4 < 3 && this.scroll < PlayerState.getInstance().entryCount - 1) {
                ++this.scroll;
            }
            if (key == 3) {
                if (this.scroll / 4 > 0) {
                    this.scroll -= 4;
                }
            } else {
                if (key == 1) {
                    if (this.scroll / 4 < PlayerState.getInstance().entryCount / 4) {
                        this.scroll += 4;
                    }
                    if (this.scroll > PlayerState.getInstance().entryCount - 1) {
                        this.scroll = (short)(PlayerState.getInstance().entryCount - 1);
                    }
                }
                if (key == 22) {
                    this.state = 1;
                    PlayerState.getInstance().isBusy = false;
                }
                if (key == 5 || key == 21) {
                    // Skills with non-zero flagsB are passive and are refused with a message.
                    if (this.skills[this.scroll].flagsB != 0) {
                        this.message = "Пассивные навыки не могут использоваться ";
                    } else {
                        this.actionType = this.skills[this.scroll].stackLimit;
                        // A skill with cooldown 2 needs no target and is sent at once with
                        // targetCode -1.
                        if (this.skills[this.scroll].cooldown == 2) {
                            this.targetCode = -1;
                            this.skillId = this.skills[this.scroll].itemId;
                            PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                        } else {
                            this.cursor = 0;
                            this.skillId = this.skills[this.scroll].itemId;
                            // targetType 1 aims at the opposing side and targetType 2 at the
                            // player's own side. If that side has at most one unit, the request is
                            // sent directly with index 0. Otherwise target state 4 (right block)
                            // or 5 (left block) opens. Example: player on the left with targetType
                            // 1 opens state 4.
                            if (this.playerSide == 0) {
                                if (this.skills[this.scroll].targetType == 1) {
                                    if (this.rightCount <= 1) {
                                        this.targetCode = 1;
                                        PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                                    } else {
                                        this.state = (byte)(this.skills[this.scroll].targetType + 3);
                                    }
                                } else if (this.leftCount <= 1) {
                                    this.targetCode = 0;
                                    PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                                } else {
                                    this.state = (byte)(this.skills[this.scroll].targetType + 3);
                                }
                            } else if (this.skills[this.scroll].targetType == 1) {
                                if (this.leftCount <= 1) {
                                    this.targetCode = 0;
                                    PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                                } else {
                                    this.state = (byte)(6 - this.skills[this.scroll].targetType);
                                }
                            } else if (this.rightCount <= 1) {
                                this.targetCode = 1;
                                PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)0, this.skillId, this.targetCode, this.turn);
                            } else {
                                this.state = (byte)(6 - this.skills[this.scroll].targetType);
                            }
                        }
                        PlayerState.getInstance().isBusy = false;
                    }
                }
            }
            // Keeps scroll within the skill list after any of the moves above.
            if (this.scroll > PlayerState.getInstance().entryCount - 1) {
                this.scroll = (short)(PlayerState.getInstance().entryCount - 1);
                return;
            }
        } else if (this.state == 3) {
            UiRenderer.moveBagCursor(key, this.cardCount);
            if (key == 22) {
                this.state = 1;
                return;
            }
            // A card use sends the selected card's bag position as the skill id, with menuMode 1,
            // aimed at the player's own unit, and empties energy.
            if ((key == 5 || key == 21) && this.cardCount > 0) {
                this.skillId = this.cardIndices[UiRenderer.getBagSelected()];
                if (this.selectedIndex < this.leftCount) {
                    this.targetCode = (short)(this.selectedIndex << 8);
                } else {
                    this.targetCode = (short)((this.selectedIndex - this.leftCount << 8) + 1);
                }
                PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, (byte)1, this.skillId, this.targetCode, this.turn);
                this.energy = 0;
                return;
            }
        } else if (this.state == 4) {
            // The cursor wraps over the right-side units. Confirm encodes (cursor << 8) + 1, or -1
            // for a skill with cooldown 2.
            if (key == 0) {
                if (this.cursor > 0) {
                    --this.cursor;
                    return;
                }
                this.cursor = (byte)(this.rightCount - 1);
                return;
            }
            if (key == 2) {
                if (this.cursor < this.rightCount - 1) {
                    ++this.cursor;
                    return;
                }
                this.cursor = 0;
                return;
            }
            if (key == 22) {
                this.state = 0;
                return;
            }
            if (key == 5 || key == 21) {
                if (this.menuMode == 0) {
                    if (MapScreen.loadSkill(this.skillId).cooldown == 2) {
                        this.targetCode = -1;
                    } else {
                        this.targetCode = (short)((this.cursor << 8) + 1);
                    }
                }
                PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, this.menuMode, this.skillId, this.targetCode, this.turn);
                return;
            }
        } else if (this.state == 5) {
            // Same as state 4 for the left-side units, encoding cursor << 8 with no side bit, and
            // key 22 returns to the action menu.
            if (key == 0) {
                if (this.cursor > 0) {
                    --this.cursor;
                    return;
                }
                this.cursor = (byte)(this.leftCount - 1);
                return;
            }
            if (key == 2) {
                if (this.cursor < this.leftCount - 1) {
                    ++this.cursor;
                    return;
                }
                this.cursor = 0;
                return;
            }
            if (key == 22) {
                this.state = 1;
                return;
            }
            if (key == 5 || key == 21) {
                if (this.menuMode == 0) {
                    if (MapScreen.loadSkill(this.skillId).cooldown == 2) {
                        this.targetCode = -1;
                    } else {
                        this.targetCode = (short)(this.cursor << 8);
                    }
                }
                PacketSender.sendStatusOpen(PlayerState.getInstance().dayIndex, this.menuMode, this.skillId, this.targetCode, this.turn);
            }
        }
    }

    /**
     * Two passes over the bag: one counts items of kind 11 to size the arrays, and the other
     * stores copies and their bag positions. Example: kinds {11, 3, 11} give cardCount 2 and
     * cardIndices {0, 2}. The bag cursor is then reset to the top.
     */
    private void loadCards() {
        PlayerState data = PlayerState.getInstance();
        this.cardCount = 0;
        for(byte i = 0; i < data.bagCount; i++) {
            EquipmentItem it;
            if ((it = data.bagItems[i]).getKind() == 11) {
                ++this.cardCount;
            }
        }
        this.cards = new EquipmentItem[this.cardCount];
        this.cardIndices = new short[this.cardCount];
        this.cardCount = 0;
        for(byte i = 0; i < data.bagCount; i++) {
            EquipmentItem it;
            if ((it = data.bagItems[i]).getKind() == 11) {
                this.cards[this.cardCount] = it.copy();
                this.cardIndices[this.cardCount] = i;
                ++this.cardCount;
            }
        }
        UiRenderer.setBagScroll(0);
        UiRenderer.setBagSelected((byte)0);
    }

    /**
     * Raises each skill's level by one, stopping at its maximum. It relies on levels and maxLevels
     * having entryCount entries, as set in startBattle.
     */
    private void advanceLevels() {
        for(byte i = 0; i < PlayerState.getInstance().entryCount; i++) {
            if (this.levels[i] < this.maxLevels[i]) {
                this.levels[i]++;
            }
        }
    }

    /**
     * Tells outside code whether a battle is fully built and can be painted.
     */
    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
    }
}
