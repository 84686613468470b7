/*
 * Runs the in-map game screen, one tick and one frame at a time. update() advances a tick in a
 * fixed order: an idle resend, reward aging, a queued heal, the exit and hand-over checks, an
 * invitation countdown and slot-maintenance flags. It then runs timed stat effects, charge
 * regeneration, turning input into a move or cast target, and finally unit logic and the camera.
 * render(Graphics) paints the map, units, HUD and spawn particles. The public renderChat and
 * renderTip draw the chat and tip queues. Many fields are static and shared: the chat and tip
 * queues, the slot flags, the notice and the spawn queue. Most methods read and write both
 * EntrySlots slot 0, the unit the camera follows and whose bars the HUD draws, and the PlayerState
 * singleton's profile. Skill, item, monster and NPC records are read straight from bundled binary
 * files whenever they are needed.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update() advances one tick and render(Graphics) paints it. enter() must run before the first
 * chat message arrives, because addChatMessage writes into arrays that only enter() allocates.
 */
public final class MapScreen {
    /**
     * Supplies mapData, the camera position and view size, and walkability tests. mapData.rank is
     * used throughout as the number of unit slots to update, sort and draw.
     */
    public TileMap mapView;
    /**
     * Holds the per-unit logic plus the skill definitions and sprite sets for the four equipped
     * slots. The constructor points its game field back at this screen.
     */
    public BattleState state;
    /**
     * Chat queue: msgCount entries in the three parallel arrays below, with the head at index 0
     * being the message on screen. At most nine remain after each addChatMessage call.
     */
    private static byte msgCount = 0;
    /**
     * Allocated with ten entries by enter() and not by addChatMessage, so messages can be queued
     * only after enter() has run once.
     */
    private static String[] msgTexts;
    /**
     * Face icon id per message, counted from 1, drawn to the left of the message text.
     */
    private static byte[] msgFlags;
    /**
     * Channel code per message, 0 to 5. It picks the prefix in addChatMessage and the text colour
     * in renderChat.
     */
    private static byte[] msgKinds;
    /**
     * Scrolling tip queue of up to ten entries. The head at index 0 scrolls across a 20-pixel bar
     * at the top of the screen.
     */
    private static byte tipCount = 0;
    private static String[] tipTexts;
    /**
     * Allocated only in addTipWithKind, whereas enter() also creates tipTexts. A value above 0
     * puts a face icon before the tip.
     */
    private static byte[] tipKinds;
    /**
     * Frames left for the head tip. Its text is drawn at tipScroll * 5 minus the text width, so it
     * moves five pixels left per frame.
     */
    private static short tipScroll = 0;
    /**
     * Countdown for the chat head, restarted at 60 whenever a message becomes head. renderChat
     * splits the 60 frames into slide-in, hold and slide-out phases.
     */
    public static byte chatTimer = 0;
    /**
     * Frames during which renderChat draws the message mark near the top-right corner; it drops by
     * one per renderChat call while positive.
     */
    public static short markTimer = 0;
    /**
     * Word-wrapped lines of the chat head, built lazily by renderChat. They are dropped when the
     * head is removed, so the next head is wrapped afresh.
     */
    private String[] chatLines;
    /**
     * Slot index of the unit whose name and health bar renderTarget shows.
     */
    public byte focusIndex;
    /**
     * renderTarget switches this off once the focused unit's kind is 0 or below.
     */
    public boolean showTargetBar;
    /**
     * Set when a direction press repeats the last released direction. While set, clearTarget
     * leaves the target alone on release, and action 5 clears the lock and stops slot 0.
     */
    public boolean targetLocked;
    /**
     * The five slot-maintenance flags are raised through their static setters and consumed by
     * update() only while GameManager.screen is 1. Each handler clears its flag when done, except
     * that placeTarget leaves placeFlag set while buddyIds is empty.
     */
    private static boolean refreshSlotsFlag;
    private static boolean placeFlag;
    private static boolean searchFlag;
    private static boolean equipFlag;
    private static boolean clearFlag;
    /**
     * Read and written here only through isPaused and setPaused.
     */
    private static boolean paused;
    /**
     * Indexes into GameImages.getFaceIcons(), one face drawn per entry down the right edge while
     * ClanMemberCache.isEditMode() is true. It must be non-null whenever that mode is on.
     */
    public static byte[] iconIndexes;
    /**
     * Asks update() to call refreshParty. It is cleared there only once the first party slot is
     * active and is not slot 0.
     */
    public static boolean refreshPartyFlag;
    public byte mode;
    /**
     * Toggled by command 7. While true, the skill bar shows the active button and selection marks,
     * and actions 10 to 12 can cast. Command 9 then goes to screen 8, and commands 10 and 11 do
     * nothing.
     */
    public boolean menuOpen;
    /**
     * When true, a cast does not subtract the skill's stackLimit from slot 0's height.
     */
    public boolean freeCast;
    public boolean hasteActive;
    public boolean castQueued;
    public byte killStreak;
    public byte playerCount;
    /**
     * Party buff clock. applyEffect rolls a buff when this reaches 0 and sets it to 1200, then
     * reverts the buff when it is back at 10, so a buff lasts about 1190 ticks.
     */
    public short effectTimer;
    /**
     * Stat code of the current party buff, 0 when none. effectValue holds the amount that was
     * added and is later subtracted again.
     */
    public static byte effectType;
    public static short effectValue;
    /**
     * Checked early in update(); when set, that tick leaves for screen 5 and skips all unit work.
     */
    public static boolean exitRequested;
    /**
     * Frames the current notice has been on screen; renderNotice hides it after 80.
     */
    public static short noticeTimer;
    public static String noticeText;
    public static boolean noticeShown;
    /**
     * Ticks since the last resend, compared against idleLimit (3000 ticks).
     */
    public static short idleTimer;
    private static short idleLimit = 3000;
    /**
     * Remaining repeats of a consumed potion, taken from the item's kind in item.bin.
     * updatePendingEffects applies pendingAmount once per repeat.
     */
    public byte pendingEffects;
    /**
     * Ticks before the next repeat. It is set to 10, which with the check order in
     * updatePendingEffects gives one repeat every 11 ticks.
     */
    public short effectDelay;
    public short pendingAmount;
    /**
     * 1 repeats the gain on width, 2 on height; updatePendingEffects applies nothing for other
     * values.
     */
    public byte pendingStat;
    public boolean extraSlots;
    /**
     * renderSlots draws this button at the left of the skill bar while the menu is open, and
     * inactiveButtonImage otherwise.
     */
    public Image activeButtonImage;
    public Image inactiveButtonImage;
    /**
     * Marks drawn over castable skill icons while the menu is open.
     */
    public Image[] selectionMarks;
    public Image glowImage;
    public Image dimImage;
    public short scrollX;
    public short scrollY;
    public boolean redrawNeeded;
    // loading progress, reset by GameLoader when the map is loaded
    public byte progress;
    public byte loadPending;
    public short[] levelCosts = new short[]{10, 30, 30, 53, 64, 53, 77, 73, 93, 111, 92, 107, 122, 122, 129, 148, 134, 134, 152, 152, 134, 146, 146, 146, 146, 125, 125, 16, 107, 107, 107, 90, 73, 79, 65, 49, 40, 56, 77, 90, 34, 34, 10, 16, 106, 93, 94, 78, 62, 48, 62, 78, 78, 78};
    public short[] frameWidths = new short[]{25, 16, 32, 42, 28, 5, 14, 42, 42, 36, 14, 14, 14, 0, 36, 36, 50, 64, 54, 69, 78, 93, 109, 126, 142, 118, 100, 83, 97, 113, 130, 130, 130, 145, 99, 117, 82, 86, 89, 99, 121, 106, 117, 99, 63, 73, 54, 68, 54, 63, 73, 68, 68, 68};
    public byte[][] iconIdGroups = new byte[][]{{42}, {40}, {38}, {67}, {34, 35, 36}, {18, 19, 20}, {14}, {30}, {28}, {10}, {69, 71}, {12}, {24}, {25}, {21}, {66}, {8}, {6}, {3}, {65}, {4}, {29}, {27}, {26}, {63}, {23}, {31, 32, 33}, {1}, {64}, {15, 16, 17}, {22}, {13}, {70, 72}, {11}, {37}, {9}, {39}, {52}, {54}, {43}, {5}, {7}, {2}, {62}, {80}, {79}, {81}, {55, 56}, {76}, {77}, {78}, {57}, {58}, {59}};
    public short pageX;
    public short pageY;
    public byte layoutMode;
    /**
     * Russian display labels, each naming an area and, after a slash, the creatures found there.
     */
    public String[] hintTexts = new String[]{"Оазис / кактус", "Может Ю Лин / воины призрака", "Каньон Canyue / забастовщик", "Деревня Shuimo", "Отверстия песка / многоножка, логовище хаоса", "Теневой алтарь / скелет", "Yu-Xiao Бассейн  / кабан", "Запустите Fengling / Чинапед", "Masire динамическая Гоби / сын скорпиона, Отшельник", "грозовой Восток Гоби / Волки Гоби", "Город Moyun", "Северный пролив / юный леопард снега, Beidou", "Снежный север / взрослый, старший леопард снега", "Снежное поле Spa / Bingpo ", "Ночной ветер / Огненые деревья", "деревня Wang Hai", "Мертвый лес / Маленький Дьявол Огня", "Туман Лин / группа, урег", "Болото / Чучело", "Лес Тумана", "Feisha / Чучело", "Shitai дни / убийца, Отшельник", "Qiu-feng Севера / запускают Shujing", "Юг Qiu-feng / старик", "Огонь Города Клена", "Литий / взрослый, Heihu", "Туннель Лития / скорпион, смертельная могила", "Лес крови / Yaoxie", "Город кораллов", "пещера Guiqi / свиньи, души", "сухая долина / пантера", "Сухой лес на Востоке / Tai", "Город Feng Kai", "Сухое озере / Печеньки", "бассейн Tsui / пчела", "Запад, сухой лес / крыса Молнии ", "Yunmeng Chak / Сирена", "Равнина Xilie / огонь", "Восток Агни Плэйн / Jing-огонь", "Озеро Binghuo / злой Bingpo", "Юг Makinohara / волк", "Север Makinohara / солома", "Aoki Ling / Король Конг Ксайонг", "город Mu Сианя", "Лес Финикса / Shi-", "Озеро Финикса / камень", "Запад, сухой лес / крыса Молнии ", "Финикс", "Волшебный мираж Гоби / Yaoxie", "Пустыня / сухой", "стена Taige  / сухой гигант", "Темница  Финикса / мертвая душа", "Темница Финикса 2 / череп", "Темница Финикса 3 / варвар Bingpo"};
    /**
     * Loaded lazily by renderEffect. startSpawn sets it back to null, so each spawn run reloads
     * it.
     */
    public Image effectImage;
    /**
     * Loaded on the first renderShine call and then kept.
     */
    public Image shineImage;
    /**
     * 0 when no spawn effect runs, otherwise the kind 1 to 6 passed to startSpawn. It is an
     * instance field, while the arrays it sizes are static.
     */
    private short spawnStage;
    /**
     * FIFO queue of requested spawn kinds, where 0 means an empty entry. queueSpawn fills the
     * first empty entry; updateSpawn takes entry 0 and shifts the rest down.
     */
    private static short[] spawnQueue = new short[10];
    private static short spawnCount;
    /**
     * Per-particle frame counters. Each starts at a random value from randomInt(20) and rises once
     * per tick while the run lasts.
     */
    private static short[] spawnTimers;
    private static short[] spawnFlags;
    /**
     * Ticks left in the current spawn run, set to 40 at the start.
     */
    private static short spawnLifetime;
    private static short[] spawnKinds;
    /**
     * Screen position of each particle, chosen at random within the screen bounds.
     */
    public static short[][] spawnPositions;
    /**
     * Counts ticks up to 60 between health regeneration steps.
     */
    public byte regenTicks;
    /**
     * Set by command 6 so the heal item is used inside update() on the next tick rather than in
     * the command handler.
     */
    private boolean pendingAction;

    /**
     * Builds an empty map view and battle state and links the state back to this screen. No skill
     * data is read until enter().
     */
    public MapScreen() {
        this.regenTicks = 0;
        this.mapView = new TileMap();
        this.state = new BattleState();
        this.state.game = this;
    }

    /**
     * Prepares the screen on each entry. It clears a pending heal and the target bar and makes
     * sure the chat and tip arrays exist. When PlayerState.isLocked is set, it rebuilds the four
     * equipped skill slots from skill.bin. Finally it copies the player's message and the clan
     * message onto slot 0.
     */
    public final void enter() {
        this.pendingAction = false;
        this.showTargetBar = false;
        // Created on first entry only; queued messages survive later entries and reset().
        if (msgTexts == null) {
            msgTexts = new String[10];
            msgFlags = new byte[10];
            msgKinds = new byte[10];
        }

        // reset() sets tipTexts to null, so a later entry recreates it empty.
        if (tipTexts == null) {
            tipTexts = new String[10];
        }

        PlayerState playerdefInstance = PlayerState.getInstance();
        // The rebuild runs once per raised isLocked flag and clears the flag at the end. Fresh
        // itemDefs and slotValues arrays replace the old ones before updateSlotLevels runs.
        if (playerdefInstance.isLocked) {
            this.state.itemDefs = null;
            this.state.itemDefs = new ItemStats[4];
            playerdefInstance.slotValues = null;
            playerdefInstance.slotValues = new byte[4];
            playerdefInstance.updateSlotLevels();

            for (byte i = 0; i < 4; i++) {
                // Slot ids 1 to 4 get a definition but no charge cap. Ids above 4 are castable
                // skills with a cap in attrsMax, and zone ends up as the highest index among those
                // slots.
                if (playerdefInstance.slotIds[i] > 0) {
                    this.state.itemDefs[i] = loadSkill(playerdefInstance.slotIds[i]);
                    if (playerdefInstance.slotIds[i] > 4) {
                        playerdefInstance.zone = i;
                        if (this.state.itemDefs[i].bonusB.length > 1) {
                            // bonusB is indexed by level - 1, so slotValues[i] must lie between 1
                            // and bonusB.length. For example, level 3 with bonusB {2, 4, 6} gives
                            // a cap of 6 * 16 = 96, and regenStamina adds one charge per tick
                            // toward it.
                            playerdefInstance.attrsMax[i] = this.state.itemDefs[i].bonusB[playerdefInstance.slotValues[i] - 1] * 16;
                        } else {
                            // A single-entry table gives the same cap at every level.
                            playerdefInstance.attrsMax[i] = this.state.itemDefs[i].bonusB[0] * 16;
                        }
                    }
                }
            }

            // Sprite sets are rebuilt too. A slot stays null when its skill id is 4 or less or
            // when the source table has fewer than two entries.
            this.state.stageFrameSets = new Sprite[4];
            this.state.effectFrameSets = new Sprite[4];
            byte len = (byte)playerdefInstance.slotIds.length;

            for (byte i = 0; i < len; i++) {
                if (playerdefInstance.slotIds[i] > 4) {
                    if (this.state.itemDefs[i].extraB.length > 1) {
                        // The second extraB value names the resource after the prefix "b"; a value
                        // of 12 gives "b12".
                        this.state.stageFrameSets[i] = new Sprite("b" + this.state.itemDefs[i].extraB[1]);
                    }

                    if (this.state.itemDefs[i].thresholdA.length > 1) {
                        // The effect set uses the second thresholdA value with the prefix "c".
                        // renderUnits draws skill effects only while effectFrameSets exists.
                        this.state.effectFrameSets[i] = new Sprite("c" + this.state.itemDefs[i].thresholdA[1]);
                    }
                }
            }

            playerdefInstance.isLocked = false;
        }

        // Slot 0 takes the player's message as its text and the clan message as its label.
        EntrySlots.getSlot(0).text = playerdefInstance.message;
        EntrySlots.getSlot(0).labelText = ClanData.getMessage();
        // Marks the game as not busy and restarts the idle count, so entering does not trigger an
        // immediate resend.
        GameManager.setBusy(false);
        idleTimer = 0;
    }

    /**
     * Advances one tick. The exit request and slot 0 having type -1 each return before any unit
     * logic runs. Otherwise every step below runs in a fixed order, and the camera is adjusted
     * after units update so it follows their new positions.
     */
    public final void update() {
        // Once idleTimer passes 3000, the last bag item is sent again with
        // PacketSender.sendByteItem and the count restarts. With an empty bag nothing is sent, but
        // the count still restarts.
        idleTimer++;
        if (idleTimer > idleLimit) {
            idleTimer = 0;
            if (PlayerState.getInstance().bagCount > 0) {
                byte index = (byte)(PlayerState.getInstance().bagCount - 1);
                EquipmentItem item = PlayerState.getInstance().bagItems[index];
                PacketSender.sendByteItem(PlayerState.getInstance().dayIndex, index, item);
            }
        }

        // Runs before the exit check, so the reward display keeps counting down even on a tick
        // that leaves the screen.
        updateRewards();
        // A heal requested by command 6 is carried out here once and the request cleared.
        if (this.pendingAction) {
            this.useHealItem();
            this.pendingAction = false;
        }

        // The display is checked on both sides of changeScreen(5) so that GameLoop.display is
        // current after the switch. GameLoop.repaintPending is raised only when the first check
        // had to switch displays.
        if (exitRequested) {
            if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                Tumo2MIDlet.display.setCurrent(GameLoop.display);
                GameLoop.repaintPending = true;
            }

            GameManager.changeScreen(5);
            if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                Tumo2MIDlet.display.setCurrent(GameLoop.display);
            }

            exitRequested = false;
            return;
        }

        PlayerState playerdefInstance = PlayerState.getInstance();
        PlayerState2 otherdefInstance = EntrySlots.getSlot(0);
        // Slot 0 with type -1 hands this tick over to screen 7. A busy DealScreen is first toggled
        // off with a packet, the clan open request is sent and the game marked busy, and gold and
        // gems are copied from profile.defense and profile.agility.
        if (otherdefInstance.type == -1) {
            if (DealScreen.isBusy()) {
                PacketSender.sendToggle(PlayerState.getInstance().dayIndex, (byte)1);
                DealScreen.setBusy(false);
            }

            PacketSender.sendClanOpen(playerdefInstance.dayIndex);
            GameManager.changeScreen(7);
            GameManager.setBusy(true);
            playerdefInstance.gold = playerdefInstance.profile.defense;
            playerdefInstance.gems = playerdefInstance.profile.agility;
            return;
        }

        // Settings.getPort() serves as the countdown for an outstanding invitation. A positive
        // value drops by one per tick. At 0 the code sends the leave command, sets -1 so it fires
        // once, clears PendingRequest and posts a tip saying no answer came and the invitation was
        // cancelled. Negative values are left alone, and a countdown set to 3 fires on the fourth
        // tick.
        if (Settings.getPort() > 0) {
            Settings.setPort((short)(Settings.getPort() - 1));
        } else if (Settings.getPort() == 0) {
            PacketSender.sendLeaveCommand(playerdefInstance.dayIndex);
            Settings.setPort((short)-1);
            PendingRequest.setBusy(false);
            addTip("Нет ответа, приглашение отменено");
        }

        // Slot maintenance runs only on screen 1. On other screens the flags stay set and the work
        // happens on the next screen-1 tick, in the order equips, refill, clear, place, search.
        if (GameManager.screen == 1) {
            if (equipFlag) {
                this.applyEquips();
            }

            if (refreshSlotsFlag) {
                this.refillSlots();
            }

            if (clearFlag) {
                this.clearSlots();
            }

            if (placeFlag) {
                this.placeTarget();
            }

            if (searchFlag) {
                this.searchTarget();
            }
        }

        // Timed effects and charge regeneration run before input handling, so a charge that fills
        // this tick already passes the cast test below.
        tickEffects();
        this.updatePendingEffects();
        this.updateRegen();
        this.applyEffect();
        regenStamina();
        // refreshParty leaves the flag set until the party slots exist, so the call repeats each
        // tick until then.
        if (refreshPartyFlag) {
            this.refreshParty();
        }

        // Input becomes a move or cast target only on screen 1 with no session active and no
        // dialog open. score keeps the target from before this tick. Targets 6 to 9 mean a cast is
        // underway (6 plus the slot), and no new input is taken while one is set.
        if (GameCanvas.lastAction != -1 && GameManager.screen == 1 && GameState4.isSessionActive() == false && GameManager.isDialogOpen() == false) {
            otherdefInstance.score = otherdefInstance.target;
            if (otherdefInstance.target < 6 || otherdefInstance.target > 9) {
                // Actions 0 to 3 are directions. Repeating the direction that was last released
                // sets the lock, so clearTarget leaves the target in place on release.
                if (GameCanvas.lastAction >= 0 && GameCanvas.lastAction <= 3) {
                    otherdefInstance.target = GameCanvas.lastAction;
                    if (GameCanvas.lastAction == GameCanvas.releasedAction) {
                        this.targetLocked = true;
                    }
                } else if (GameCanvas.lastAction == 5 && (otherdefInstance.target < 5 || otherdefInstance.target > 9)) {
                    if (this.targetLocked) {
                        this.targetLocked = false;
                        otherdefInstance.target = -1;
                    } else {
                        otherdefInstance.target = 5;
                    }

                    GameCanvas.lastAction = -1;
                } else if (GameCanvas.lastAction == 11) {
                    if (playerdefInstance.slotIds[1] > 4 && (otherdefInstance.target < 6 || otherdefInstance.target > 9) && playerdefInstance.rank != 1) {
                        playerdefInstance.tier = playerdefInstance.rank;
                        playerdefInstance.rank = 1;
                    }
                } else if (GameCanvas.lastAction == 10) {
                    if (playerdefInstance.slotIds[2] > 4 && (otherdefInstance.target < 6 || otherdefInstance.target > 9) && playerdefInstance.rank != 2) {
                        playerdefInstance.tier = playerdefInstance.rank;
                        playerdefInstance.rank = 2;
                    }
                } else if (GameCanvas.lastAction == 12 && playerdefInstance.slotIds[3] > 4 && (otherdefInstance.target < 6 || otherdefInstance.target > 9) && playerdefInstance.rank != 3) {
                    playerdefInstance.tier = playerdefInstance.rank;
                    playerdefInstance.rank = 3;
                }

                // A cast needs the menu open, a selected castable slot, a full charge and at least
                // the skill's stackLimit in height. Because selection happens just above, one
                // press with the menu open both selects and casts. With rank 2 and stackLimit 20,
                // height 35 drops to 15 and the target becomes 8. loadSkill rereads skill.bin on
                // each call, so this test can read the file twice.
                if (this.menuOpen && playerdefInstance.rank > 0 && (GameCanvas.lastAction == 10 || GameCanvas.lastAction == 11 || GameCanvas.lastAction == 12) && playerdefInstance.slotIds[playerdefInstance.rank] > 4 && playerdefInstance.attrs[playerdefInstance.rank] >= playerdefInstance.attrsMax[playerdefInstance.rank] && otherdefInstance.height >= loadSkill(playerdefInstance.slotIds[playerdefInstance.rank]).stackLimit) {
                    if (!this.freeCast) {
                        otherdefInstance.height -= loadSkill(playerdefInstance.slotIds[playerdefInstance.rank]).stackLimit;
                    }

                    otherdefInstance.target = 6 + playerdefInstance.rank;
                }
            }
        }

        // Unit processing: spawn effects advance, all mapData.rank units update, and the camera
        // follows slot 0. Then target status is refreshed, units are depth-sorted (with a screen-5
        // variant) and pending respawns run.
        this.updateSpawn();
        this.state.updateAll((short)this.mapView.mapData.rank);
        this.adjustCamera();
        this.state.updateTargetStatus((short)this.mapView.mapData.rank);
        this.state.sortUnitsByDepth((short)this.mapView.mapData.rank, GameManager.screen == 5);
        this.state.respawnUnits(this.mapView.mapData.pendingFlag);
    }

    /**
     * Removes the first active unit in the 20-slot window whose name equals mapData.selectedName,
     * compared with equals. The flag is cleared whether or not a match is found.
     */
    private void searchTarget() {
        // The window of other-player slots starts after pendingFlag + dirtyFlag + total + 3 slots;
        // values 2, 1 and 5 give base 11 and slots 11 to 30. All five window methods compute the
        // same base and must agree on it.
        short base = (short)(this.mapView.mapData.pendingFlag + this.mapView.mapData.dirtyFlag + this.mapView.mapData.total + 3);

        for (short i = 0; i < 20; i++) {
            short slot = (short)(i + base);
            PlayerState2 unit;
            if (EntrySlots.isActive(slot) && (unit = EntrySlots.getSlot(slot)).text != null && unit.text.equals(this.mapView.mapData.selectedName)) {
                EntrySlots.deactivateSlot(slot);
                searchFlag = false;
                return;
            }
        }

        searchFlag = false;
    }

    /**
     * Deactivates all 20 window slots, whatever their current state.
     */
    private void clearSlots() {
        short base = (short)(this.mapView.mapData.pendingFlag + this.mapView.mapData.dirtyFlag + this.mapView.mapData.total + 3);

        for (short i = 0; i < 20; i++) {
            EntrySlots.deactivateSlot((short)(i + base));
        }

        clearFlag = false;
    }

    /**
     * Adds the newest entry in mapData.buddyIds (its last index) as a unit, unless option 1 hides
     * other players or a unit with that name is already in the window. The first inactive slot is
     * used; if all 20 are busy, the entry is dropped and the flag cleared.
     */
    private void placeTarget() {
        if (OptionsForm.playersSetting == 1) {
            placeFlag = false;
            return;
        }

        // With no entries the flag stays set, so update() tries again on the next screen-1 tick.
        if (this.mapView.mapData.buddyIds.length <= 0) {
            return;
        }

        short base = (short)(this.mapView.mapData.pendingFlag + this.mapView.mapData.dirtyFlag + this.mapView.mapData.total + 3);
        short last = (short)(this.mapView.mapData.buddyIds.length - 1);
        String name = this.mapView.mapData.names[last];

        for (short i = 0; i < 20; i++) {
            short slot = (short)(i + base);
            // The name check runs over the whole window before any slot is taken, so a name never
            // gets a second unit here.
            if (EntrySlots.hasNamedEntry(slot, name)) {
                placeFlag = false;
                return;
            }
        }

        for (short i = 0; i < 20; i++) {
            short slot = (short)(i + base);
            if (!EntrySlots.isActive(slot)) {
                this.initUnit((int)slot, (int)last);
                placeFlag = false;
                return;
            }
        }

        placeFlag = false;
    }

    /**
     * Rebuilds the window from scratch. Active slots are cleared, then entries 0 to maxOther - 1
     * are placed in consecutive slots, with maxOther capped at 20.
     */
    private void refillSlots() {
        byte maxOther;
        if (this.mapView.mapData.buddyIds.length < 20) {
            maxOther = (byte)this.mapView.mapData.buddyIds.length;
        } else {
            maxOther = 20;
        }

        short base = (short)(this.mapView.mapData.pendingFlag + this.mapView.mapData.dirtyFlag + this.mapView.mapData.total + 3);

        for (byte i = 0; i < 20; i++) {
            short slot = (short)(i + base);
            if (EntrySlots.isActive(slot)) {
                EntrySlots.clearSlot(slot);
            }
        }

        // The clearing above runs even with option 1, so with other players hidden a refresh
        // leaves the window empty.
        if (OptionsForm.playersSetting == 1) {
            refreshSlotsFlag = false;
            return;
        }

        for (byte i = 0; i < maxOther; i++) {
            this.initUnit((int)(short)(i + base), (int)i);
        }

        // Resets the draw order to plain slot order 0 to rank - 1; sortUnitsByDepth reorders it on
        // later ticks.
        byte count = this.mapView.mapData.rank;

        for (byte i = 0; i < count; i++) {
            this.state.sortOrder[i] = i;
        }

        refreshSlotsFlag = false;
    }

    /**
     * Refreshes the unit for mapData.lastName with the falling flag, label and name colour found
     * at mapData.selectedIndex. The match uses ==, so a slot's text must be the same String object
     * as lastName, not merely equal text.
     */
    private void applyEquips() {
        byte maxOther;
        if (this.mapView.mapData.buddyIds.length < 20) {
            maxOther = (byte)this.mapView.mapData.buddyIds.length;
        } else {
            maxOther = 20;
        }

        short base = (short)(this.mapView.mapData.pendingFlag + this.mapView.mapData.dirtyFlag + this.mapView.mapData.total + 3);

        for (byte b = 0; b < maxOther; b++) {
            short cur = (short)(b + base);
            PlayerState2 slot = EntrySlots.getSlot(cur);
            if (slot.text == this.mapView.mapData.lastName) {
                // A relation of 1 sets falling. The data comes from selectedIndex, not from the
                // slot's position in the window.
                if (this.mapView.mapData.relations[this.mapView.mapData.selectedIndex] == 1) {
                    slot.falling = true;
                } else {
                    slot.falling = false;
                }

                slot.labelText = this.mapView.mapData.titles[this.mapView.mapData.selectedIndex];
                this.setUnitColor(slot, this.mapView.mapData.selectedIndex);
            }
        }

        equipFlag = false;
    }

    /**
     * Paints one frame: clear to black, then the tile map, units and HUD, so later layers cover
     * earlier ones. Portrait animation advances once per call. Spawn particles come last, and are
     * skipped on screen 5 or when effectsSetting is not 0.
     */
    public final void render(Graphics g) {
        ScreenUtil.fillScreen(g, 0);
        this.mapView.paint(g);
        Portrait.advanceAnimFrame();
        renderBackground(g);
        this.renderUnits(g);
        this.renderHud(g);
        if (GameManager.screen != 5 && OptionsForm.effectsSetting == 0) {
            this.renderSpawn(g);
        }
    }

    /**
     * Draws units in the order held in state.sortOrder, which sortUnitsByDepth fills, and only
     * slots that are active with locked set. Damage numbers appear for types 0, 1 and 4, and skill
     * effects appear for units with dead set once effect sprite sets exist.
     */
    private void renderUnits(Graphics g) {
        // On screen 5 nothing is drawn until BattleScreen reports ready.
        if (GameManager.screen == 5 && !BattleScreen.isReady()) {
            return;
        }

        if (this.mapView == null || this.state == null) {
            return;
        }

        if (this.mapView.mapData != null && this.state.sortOrder != null) {
            byte count = this.mapView.mapData.rank;

            for (byte i = 0; i < count; i++) {
                byte cur = this.state.sortOrder[i];
                PlayerState2 pl;
                if (EntrySlots.isActive(cur) && (pl = EntrySlots.getSlot(cur)).locked) {
                    this.state.draw(cur, g);
                    if (pl.type == 0 || pl.type == 1 || pl.type == 4) {
                        this.state.drawDamageNumbers(g, pl);
                    }

                    if (pl.dead && this.state.effectFrameSets != null) {
                        this.state.drawSkillEffect(g, pl);
                    }
                }
            }
        }
    }

    /**
     * On screen 5 the whole screen gets a white (0xFFFFFF) wash at alpha 100 over the map, before
     * units are drawn. GameConstants.statusCode and roundTimer serve as the screen width and
     * height throughout this class.
     */
    private static void renderBackground(Graphics g) {
        if (GameManager.screen == 5) {
            ScreenUtil.drawAlphaRegion(g, 0, 0, GameConstants.statusCode, GameConstants.roundTimer, 16777215, 100);
        }
    }

    /**
     * Handles soft commands; all are ignored while a session is active or getSfxOn() returns true.
     * Command 8 uses a mana item at once, while command 6 only queues the heal for update().
     */
    public final void onCommand(int action) {
        if (!GameState4.isSessionActive() && !GameState4.getSfxOn()) {
            switch (action) {
                case 6:
                    this.pendingAction = true;
                    return;
                // Toggling the menu also clears lastAction, so the same key press is not read as a
                // move in update().
                case 7:
                    this.menuOpen = !this.menuOpen;
                    GameCanvas.lastAction = -1;
                    break;
                case 8:
                    this.useManaItem();
                    return;
                // Without the menu, command 9 turns repaint off, clears the default screen and
                // goes to screen 2, then asks ScreenManager for screen 6. With the menu open it
                // goes to screen 8.
                case 9:
                    if (!this.menuOpen) {
                        GameLoop.repaintPending = false;
                        ScreenManager.setDefaultScreen(-1);
                        GameManager.changeScreen(2);
                        ScreenManager.getInstance().changeScreen(6);
                        return;
                    }

                    GameManager.changeScreen(8);
                    return;
                // Opens the tab chosen by inventoryTabSetting. Values 0 and 1 run loading action 0
                // and activate main menu item 0 or 1, resetting both menu cursors. Values 2 and 3
                // run action 1 or 4 with the matching cursor, and any other value does nothing.
                case 10:
                    if (!this.menuOpen) {
                        if (OptionsForm.inventoryTabSetting == 0) {
                            GameManager.dispatchEvent(2, 0);
                            ScreenManager.getInstance().loadingScreen.runAction(0);
                            UserMenu2.cursor = 0;
                            UserMenu2.scrollTop = 0;
                            ScreenManager.getInstance().mainMenuScreen.activateItem(0);
                            UserMenuScreen.selectedIndex = 0;
                            UserMenuScreen.scrollOffset = 0;
                        } else if (OptionsForm.inventoryTabSetting == 1) {
                            GameManager.dispatchEvent(2, 0);
                            ScreenManager.getInstance().loadingScreen.runAction(0);
                            UserMenu2.cursor = 0;
                            UserMenu2.scrollTop = 0;
                            ScreenManager.getInstance().mainMenuScreen.activateItem(1);
                            UserMenuScreen.selectedIndex = 1;
                            UserMenuScreen.scrollOffset = 0;
                        } else if (OptionsForm.inventoryTabSetting == 2) {
                            GameManager.dispatchEvent(2, 0);
                            ScreenManager.getInstance().loadingScreen.runAction(1);
                            UserMenu2.cursor = 1;
                            UserMenu2.scrollTop = 0;
                        } else if (OptionsForm.inventoryTabSetting == 3) {
                            GameManager.dispatchEvent(2, 0);
                            ScreenManager.getInstance().loadingScreen.runAction(4);
                            UserMenu2.cursor = 4;
                            UserMenu2.scrollTop = 2;
                        }
                    }
                    break;
                // Cycles GameConstants.sortMode through 0, 1, 2 and back to 0.
                case 11:
                    if (!this.menuOpen) {
                        GameConstants.sortMode = (byte)((GameConstants.sortMode + 1) % 3);
                        GameCanvas.lastAction = -1;
                    }
                    break;
                case 12:
                    return;
                // Commands 21 and 22 dispatch events and clear all pending key state (action, key
                // code and held flag), so the press does not carry into later ticks.
                case 21:
                    GameManager.dispatchEvent(2, 0);
                    GameCanvas.lastAction = -1;
                    GameCanvas.lastAction = -1;
                    GameCanvas.lastKeyCode = -1;
                    GameCanvas.keyHeld = false;
                    return;
                case 22:
                    GameManager.dispatchEvent(9, -1);
                    GameCanvas.lastAction = -1;
                    GameCanvas.lastAction = -1;
                    GameCanvas.lastKeyCode = -1;
                    GameCanvas.keyHeld = false;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws, in order, the status frame and its bars, the skill bar, the frame border, the map
     * title, party faces, rewards, the level-up text and the notice. Every drawImage call here
     * uses anchor 20, which is TOP | LEFT in MIDP's Graphics.
     */
    private void renderHud(Graphics g) {
        // While a tip is scrolling, the 20-pixel tip bar takes the top of the screen and the whole
        // HUD moves down by 20.
        int yOffset = tipCount > 0 ? 20 : 0;
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // Centres the UI image. Subtraction binds tighter than >>, so this is (width - imageWidth)
        // / 2; a 240-wide screen and a 176-wide image give 32. Before the image exists the offset
        // is width / 2, and loading starts in this frame.
        short destX = (short)(GameConstants.statusCode - (GameImages.getUi() == null ? 0 : GameImages.getUi().getWidth()) >> 1);
        if (GameImages.getUi() == null) {
            GameImages.loadUi();
        } else {
            g.drawImage(GameImages.getUi(), destX, yOffset, 20);
        }

        PlayerState playerdefInstance = PlayerState.getInstance();
        // Bars are drawn by clipping a full bar image to a proportional width. Health shows 33 *
        // width / offX pixels, so 50 of 200 gives 8. offX, offY and profile.points must not be
        // zero.
        if (GameManager.screen != 5) {
            PlayerState2 pldefPool = EntrySlots.getSlot(0);
            g.setClip(destX + 34, yOffset + 1, 33 * pldefPool.width / pldefPool.offX, 6);
            g.drawImage(GameImages.getHp(), destX + 34, yOffset + 1, 20);
            g.setClip(destX + 68, yOffset + 1, 33 * pldefPool.height / pldefPool.offY, 6);
            g.drawImage(GameImages.getMp(), destX + 68, yOffset + 1, 20);
            // The EXP bar spans 88 pixels, of which pet.points / profile.points is shown.
            g.setClip(destX + 13, yOffset + 8, 88 * playerdefInstance.pet.points / playerdefInstance.profile.points, 2);
            g.drawImage(GameImages.getExp(), destX + 13, yOffset + 8, 20);
        }

        // Level badge: an 8x5 slice of the number strip, then profile.sex written in number
        // sprites to its right.
        g.setClip(destX + 13, yOffset + 1, 8, 5);
        g.drawImage(GameImages.getNum(), destX + 13, yOffset + 1, 20);
        ScreenUtil.drawNumber(g, new StringBuffer().append(playerdefInstance.profile.sex).toString(), destX + 22, yOffset + 1, 2, GameImages.getNum(), 0, 5, 5, 5, false);
        if (GameManager.screen != 5) {
            this.renderTarget(g);
        }

        // The skill bar is skipped only when screen 2 shows ScreenManager screen 15.
        if (GameManager.screen != 2 || ScreenManager.getInstance().screenId != 15) {
            this.renderSlots(g);
        }

        // Screens 2, 3, 4, 5 and 9 get the bottom frame; all others get the top one.
        switch (GameManager.screen) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                UiRenderer.paintFrameBottom(g);
                break;
            default:
                UiRenderer.paintFrameTop(g);
        }

        g.setColor(4325376);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // The map title is right-aligned one pixel from the right edge, 18 pixels below the HUD
        // offset.
        g.drawString(this.mapView.mapData.title, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(this.mapView.mapData.title) - 1, yOffset + 18, 20);
        // In edit mode, each iconIndexes entry gets a frame and a face, 20 pixels apart, going
        // down from 32 below the HUD offset.
        if (ClanMemberCache.isEditMode()) {
            byte len = (byte)iconIndexes.length;

            for (byte i = 0; i < len; i++) {
                g.drawImage(GameImages.getFaceFrame(), GameConstants.statusCode - 22, yOffset + 32 + i * 20, 20);
                g.drawImage(GameImages.getFaceIcons()[iconIndexes[i]], GameConstants.statusCode - 25, yOffset + 32 + i * 20, 20);
            }
        }

        // The reward text appears only on screen 1 and the level-up text is drawn only there. The
        // notice is drawn last so it lies on top.
        renderRewards(g);
        if (GameManager.screen == 1) {
            renderLevelUp(g);
        }

        if (noticeShown) {
            renderNotice(g);
        }
    }

    /**
     * Draws the four-icon skill bar centred in a 176-pixel strip. On screen 5 it shows a page of
     * the battle skill list; elsewhere it shows the four equipped slots, each clipped to its
     * charge.
     */
    private void renderSlots(Graphics g) {
        if (GameManager.screen == 5 && !BattleScreen.isReady()) {
            return;
        }

        PlayerState playerdefInstance = PlayerState.getInstance();
        short baseY;
        // With chat queued, the bar sits above the 40-pixel chat box, 60 pixels from the bottom
        // instead of 20.
        if (msgCount > 0) {
            baseY = (short)(GameConstants.roundTimer - 60);
        } else {
            baseY = (short)(GameConstants.roundTimer - 20);
        }

        short baseX = (short)(GameConstants.statusCode - 176 >> 1);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (this.menuOpen) {
            g.drawImage(this.activeButtonImage, baseX + 33, baseY, 20);
        } else {
            g.drawImage(this.inactiveButtonImage, baseX + 33, baseY, 20);
        }

        for (byte i = 0; i < 4; i++) {
            // Pages hold four entries. scroll >> 2 << 2 rounds the scroll down to a multiple of 4,
            // so scroll 6 shows entries 4 to 7. Positions at or past entryCount stay blank, and
            // the same test limits the equipped-slot view.
            if ((short)((BattleScreen.getInstance().scroll >> 2 << 2) + i) < playerdefInstance.entryCount) {
                short skillId;
                short charge;
                short chargeMax;
                ItemStats statsDef;
                if (GameManager.screen == 5) {
                    short index = (short)((BattleScreen.getInstance().scroll >> 2 << 2) + i);
                    skillId = playerdefInstance.entryIds[index];
                    charge = BattleScreen.getInstance().levels[index];
                    chargeMax = BattleScreen.getInstance().maxLevels[index];
                    statsDef = BattleScreen.getInstance().skills[index];
                } else {
                    skillId = playerdefInstance.slotIds[i];
                    charge = (short)playerdefInstance.attrs[i];
                    chargeMax = (short)playerdefInstance.attrsMax[i];
                    statsDef = this.state.itemDefs[i];
                }

                if (GameImages.getSkill() != null && skillId > 0) {
                    // Castable skills (id above 4) with a non-zero cap are clipped to 15 * charge
                    // / chargeMax pixels, so 48 of 96 shows 7. Ids 1 to 4, or a cap of 0, show the
                    // full 15-pixel icon.
                    if (chargeMax != 0 && skillId > 4) {
                        if (skillId > 4) {
                            g.setClip(baseX + 55 + 22 * i, baseY, 15 * charge / chargeMax, 15);
                            GameImages.drawSkillIcon(g, statsDef.bonusRange, baseX + 55 + 22 * i, baseY, false);
                        }
                    } else {
                        g.setClip(baseX + 55 + 22 * i, baseY, 15, 15);
                        GameImages.drawSkillIcon(g, statsDef.bonusRange, baseX + 55 + 22 * i, baseY, false);
                    }

                    // Selection marks appear only on castable skills, and only while the menu is
                    // open.
                    if (this.menuOpen && skillId > 4) {
                        g.drawImage(this.selectionMarks[i - 1], baseX + 55 + 22 * i, baseY, 20);
                    }
                }
            }
        }

        // Paging arrows on screen 5: left when past the first page, right when scroll / 4 is below
        // entryCount / 4. With 9 entries and scroll 5, page 1 is below 2, so the right arrow
        // shows.
        if (GameManager.screen == 5) {
            if (BattleScreen.getInstance().scroll / 4 > 0) {
                GameImages.drawArrowLeft(g, baseX + 133 + 3, baseY);
            }

            if (BattleScreen.getInstance().scroll / 4 < playerdefInstance.entryCount / 4) {
                GameImages.drawArrowRight(g, baseX + 133 + 3, baseY + 6);
            }
        }

        // While busy on screen 5, the selected entry gets a 19x19 highlight and its name is
        // written 18 pixels above the bar.
        if (playerdefInstance.isBusy && GameManager.screen == 5) {
            g.setClip(baseX + 53 + 22 * (BattleScreen.getInstance().scroll % 4), baseY - 2, 19, 19);
            g.drawImage(GameImages.getSkillSelect(), baseX + 53 + 22 * (BattleScreen.getInstance().scroll % 4), baseY - 2, 20);
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            g.drawString(BattleScreen.getInstance().skills[BattleScreen.getInstance().scroll].itemName, baseX + 50 + 22 * (BattleScreen.getInstance().scroll % 4), baseY - 18, 20);
        }

        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    }

    /**
     * When the last released action is a direction 0 to 3 and no lock is set, slot 0's target
     * becomes -1 and movement stops.
     */
    public final void clearTarget() {
        if (GameCanvas.lastReleasedAction >= 0 && GameCanvas.lastReleasedAction <= 3 && !this.targetLocked) {
            EntrySlots.getSlot(0).target = -1;
        }
    }

    /**
     * Adds one charge per tick to each slot until it reaches attrsMax; a cap of 96 refills from 0
     * in 96 ticks.
     */
    private static void regenStamina() {
        PlayerState playerdefInstance = PlayerState.getInstance();

        for (byte i = 0; i < 4; i++) {
            if (playerdefInstance.attrs[i] < playerdefInstance.attrsMax[i]) {
                playerdefInstance.attrs[i]++;
            }
        }
    }

    /**
     * Applies an item's stat changes to the profile using the values in grid[slot]: mode 2 adds,
     * any other mode subtracts. Kind 8 changes intellect and spirit together, and unlisted kinds
     * are ignored. On expiry tickEffects uses the opposite sign for modes 1 and 2, so an apply and
     * an expiry on the same grid values cancel. Results are cast to short and wrap on overflow.
     */
    public static void applySkillStats(ItemStats itemDef, byte slot) {
        PlayerState playerdefInstance = PlayerState.getInstance();

        for (byte i = 0; i < itemDef.statKinds.length; i++) {
            if (itemDef.statKinds[i] > 0) {
                if (itemDef.statKinds[i] == 2) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 4) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 5) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.charm = (short)(playerdefInstance.profile.charm + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.charm = (short)(playerdefInstance.profile.charm - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 6) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.luck = (short)(playerdefInstance.profile.luck + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.luck = (short)(playerdefInstance.profile.luck - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 7) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.strength = (short)(playerdefInstance.profile.strength + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.strength = (short)(playerdefInstance.profile.strength - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 8) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect + playerdefInstance.grid[slot][i]);
                        playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect - playerdefInstance.grid[slot][i]);
                        playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 9) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 10) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 12) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit - playerdefInstance.grid[slot][i]);
                    }
                } else if (itemDef.statKinds[i] == 14) {
                    if (itemDef.statModes[i] == 2) {
                        playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame + playerdefInstance.grid[slot][i]);
                    } else {
                        playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame - playerdefInstance.grid[slot][i]);
                    }
                }
            }
        }
    }

    /**
     * Ages two timed-effect lists once per tick. The first holds phase entries (cooldownIds,
     * timers, grid rows): each timer drops by one, and when an entry runs out its stat changes are
     * reversed, each with a floating number, and the later entries shift down over it. The second
     * holds level entries (values, weights, extras), whose extra is subtracted from the stat named
     * by the weight when their value runs out.
     */
    private static void tickEffects() {
        PlayerState playerdefInstance = PlayerState.getInstance();
        byte count = playerdefInstance.phase;

        for (byte i = 0; i < count; i++) {
            if (playerdefInstance.timers[i] <= 0) {
                // Rereads the skill definition from skill.bin to learn which stats and modes the
                // expiring entry changed.
                ItemStats statsDef = loadSkill(playerdefInstance.cooldownIds[i]);

                for (byte j = 0; j < statsDef.statKinds.length; j++) {
                    if (statsDef.statKinds[j] > 0) {
                        if (statsDef.statKinds[j] == 2) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 4) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 5) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.charm = (short)(playerdefInstance.profile.charm + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.charm = (short)(playerdefInstance.profile.charm - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 6) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.luck = (short)(playerdefInstance.profile.luck + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.luck = (short)(playerdefInstance.profile.luck - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 7) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.strength = (short)(playerdefInstance.profile.strength + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.strength = (short)(playerdefInstance.profile.strength - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 8) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect + playerdefInstance.grid[i][j]);
                                playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect - playerdefInstance.grid[i][j]);
                                playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 9) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 10) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 12) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 14) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 15) {
                            if (statsDef.statModes[j] == 1) {
                                EntrySlots.getSlot(0).counter += playerdefInstance.grid[i][j];
                            } else {
                                EntrySlots.getSlot(0).counter -= playerdefInstance.grid[i][j];
                            }
                        } else if (statsDef.statKinds[j] == 16) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit - playerdefInstance.grid[i][j]);
                            }
                        } else if (statsDef.statKinds[j] == 17) {
                            if (statsDef.statModes[j] == 1) {
                                playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality + playerdefInstance.grid[i][j]);
                                playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist + playerdefInstance.grid[i][j]);
                            } else {
                                playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality - playerdefInstance.grid[i][j]);
                                playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist - playerdefInstance.grid[i][j]);
                            }
                        }

                        // hitboxes holds the five latest floating numbers: entries 0 to 3 move to
                        // 1 to 4, dropping the oldest, and the new one goes in at 0. The shift is
                        // skipped while entry 0 is still empty.
                        if (EntrySlots.getSlot(0).hitboxes[0] != null) {
                            for (byte k = 3; k >= 0; k--) {
                                EntrySlots.getSlot(0).hitboxes[k + 1] = EntrySlots.getSlot(0).hitboxes[k];
                            }
                        }

                        EntrySlots.getSlot(0).hitboxes[0] = ScreenUtil.buildFrameData(statsDef.statKinds[j], playerdefInstance.grid[i][j], (byte)1, false);
                    }
                }

                // Removing entry i: entries i + 1 to phase - 1 move down by one, grid rows
                // included, and the freed last id is set to 0.
                byte last = (byte)(playerdefInstance.phase - 1);

                for (byte k = i; k < last; k++) {
                    playerdefInstance.cooldownIds[k] = playerdefInstance.cooldownIds[k + 1];
                    playerdefInstance.timers[k] = playerdefInstance.timers[k + 1];

                    for (byte j = 0; j < playerdefInstance.grid[k].length; j++) {
                        playerdefInstance.grid[k][j] = playerdefInstance.grid[k + 1][j];
                    }
                }

                playerdefInstance.cooldownIds[playerdefInstance.phase - 1] = 0;
                playerdefInstance.phase--;
            } else {
                playerdefInstance.timers[i]--;
            }
        }

        byte levelCount = playerdefInstance.level;

        // Weights use the same stat codes as addStat, which adds the amount, while expiry here
        // subtracts it, so the pair cancels. An entry with weight 10 and extra 25 lowers dodge by
        // 25 when its value runs out.
        for (byte i = 0; i < levelCount; i++) {
            if (playerdefInstance.values[i] <= 0) {
                switch (playerdefInstance.weights[i]) {
                    case 2:
                        playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense - playerdefInstance.extras[i]);
                        break;
                    case 4:
                        playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility - playerdefInstance.extras[i]);
                        break;
                    case 8:
                        playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect - playerdefInstance.extras[i]);
                        playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit - playerdefInstance.extras[i]);
                        break;
                    case 9:
                        playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit - playerdefInstance.extras[i]);
                        break;
                    case 10:
                        playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge - playerdefInstance.extras[i]);
                        break;
                    case 12:
                        playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit - playerdefInstance.extras[i]);
                        break;
                    case 14:
                        playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame - playerdefInstance.extras[i]);
                        break;
                    case 17:
                        playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality - playerdefInstance.extras[i]);
                        playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist - playerdefInstance.extras[i]);
                        break;
                    default:
                        break;
                }

                // Compacts weights and extras over the removed entry and zeroes the freed last
                // position.
                for (byte k = i; k < playerdefInstance.level - 1; k++) {
                    playerdefInstance.weights[k] = playerdefInstance.weights[k + 1];
                    playerdefInstance.extras[k] = playerdefInstance.extras[k + 1];
                }

                playerdefInstance.level--;
                playerdefInstance.weights[playerdefInstance.level] = 0;
                playerdefInstance.extras[playerdefInstance.level] = 0;
            } else {
                playerdefInstance.values[i]--;
            }
        }
    }

    /**
     * Adds amount to the profile stat for the given code. Codes 8 and 17 change two stats each,
     * other codes change nothing, and a negative amount subtracts.
     */
    public static void addStat(short stat, short amount) {
        PlayerState playerdefInstance = PlayerState.getInstance();
        switch (stat) {
            case 2:
                playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense + amount);
                return;
            case 4:
                playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility + amount);
                return;
            case 8:
                playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect + amount);
                playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit + amount);
                return;
            case 9:
                playerdefInstance.profile.hit = (short)(playerdefInstance.profile.hit + amount);
                return;
            case 10:
                playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge + amount);
                return;
            case 12:
                playerdefInstance.profile.crit = (short)(playerdefInstance.profile.crit + amount);
                return;
            case 14:
                playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame + amount);
                return;
            case 17:
                playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality + amount);
                playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist + amount);
                break;
            default:
                break;
        }
    }

    /**
     * Ages the reward display while reward pairs (scrollPos) or log lines (logCount) are pending,
     * using maxStamina as the countdown. Each time it reaches 0 the oldest pair and log line move
     * out. scrollPos then drops by one and logCount by two, not below 0, and the countdown
     * restarts at 60, so one item leaves every 60 ticks.
     */
    private static void updateRewards() {
        PlayerState playerdefInstance;
        if ((playerdefInstance = PlayerState.getInstance()).scrollPos > 0 || playerdefInstance.logCount > 0) {
            if (playerdefInstance.maxStamina <= 0) {
                byte last = (byte)(playerdefInstance.scrollPos - 1);

                for (byte i = 0; i < last; i++) {
                    playerdefInstance.skillExp[i] = 0;
                    playerdefInstance.skillExp[i] = playerdefInstance.skillExp[i + 1];
                    playerdefInstance.skillLevels[i] = 0;
                    playerdefInstance.skillLevels[i] = playerdefInstance.skillLevels[i + 1];
                }

                for (byte i = 0; i < playerdefInstance.logCount - 1; i++) {
                    playerdefInstance.logLines[i] = playerdefInstance.logLines[i + 1];
                    playerdefInstance.logLines[i + 1] = null;
                }

                if (playerdefInstance.scrollPos > 0) {
                    playerdefInstance.maxStamina = 60;
                    playerdefInstance.scrollPos--;
                }

                if (playerdefInstance.logCount > 0) {
                    if (playerdefInstance.scrollPos <= 0) {
                        playerdefInstance.maxStamina = 60;
                    }

                    // logCount falls by two for each single line shifted out; the clamp keeps it
                    // from going negative when one line is left.
                    playerdefInstance.logCount -= 2;
                    if (playerdefInstance.logCount < 0) {
                        playerdefInstance.logCount = 0;
                    }
                }
            }

            // Also runs on the tick of a restart, so a fresh countdown is 59 after that tick and
            // reaches 0 sixty ticks after the last drop.
            playerdefInstance.maxStamina--;
        }
    }

    /**
     * Draws pending rewards on screen 1. Each pair writes an experience line and a money line on
     * the left, 36 pixels per pair, and log lines are right-aligned 18 pixels apart. Text holds
     * still while the countdown is above 40, then slides up by 40 minus the countdown, so at 30 it
     * is 10 pixels higher. The clip starts at y 30.
     */
    private static void renderRewards(Graphics g) {
        PlayerState playerdefInstance;
        if ((playerdefInstance = PlayerState.getInstance()).scrollPos > 0 || playerdefInstance.logCount > 0) {
            g.setClip(0, 30, GameConstants.statusCode, GameConstants.roundTimer);
            g.setColor(1638623);
            if (playerdefInstance.maxStamina > 0) {
                if (playerdefInstance.maxStamina > 40) {
                    if (playerdefInstance.scrollPos > 0) {
                        byte count = playerdefInstance.scrollPos;

                        for (byte i = 0; i < count; i++) {
                            if (GameManager.screen == 1) {
                                g.drawString(new StringBuffer("Опыт").append(playerdefInstance.skillExp[i]).toString(), 1, 45 + 36 * i, 20);
                                g.drawString(new StringBuffer("Деньги").append(playerdefInstance.skillLevels[i]).toString(), 1, 63 + 36 * i, 20);
                            }
                        }
                    }

                    if (playerdefInstance.logCount > 0) {
                        byte count = playerdefInstance.logCount;

                        for (byte i = 0; i < count; i++) {
                            if (playerdefInstance.logLines[i] != null) {
                                String line = new StringBuffer().append(playerdefInstance.logLines[i]).toString();
                                if (GameManager.screen == 1) {
                                    g.drawString(line, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(line), 45 + 18 * i, 20);
                                }
                            }
                        }

                        return;
                    }
                } else {
                    if (playerdefInstance.scrollPos > 0) {
                        byte count = playerdefInstance.scrollPos;

                        for (byte i = 0; i < count; i++) {
                            if (GameManager.screen == 1) {
                                g.drawString(new StringBuffer("Опыт").append(playerdefInstance.skillExp[i]).toString(), 1, 45 + 36 * i + (playerdefInstance.maxStamina - 40), 20);
                                g.drawString(new StringBuffer("Деньги").append(playerdefInstance.skillLevels[i]).toString(), 1, 63 + 36 * i + (playerdefInstance.maxStamina - 40), 20);
                            }
                        }
                    }

                    if (playerdefInstance.logCount > 0) {
                        byte count = playerdefInstance.logCount;

                        for (byte i = 0; i < count; i++) {
                            if (playerdefInstance.logLines[i] != null) {
                                String line = new StringBuffer().append(playerdefInstance.logLines[i]).toString();
                                if (GameManager.screen == 1) {
                                    g.drawString(line, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(line), 45 + 18 * i + playerdefInstance.maxStamina - 40, 20);
                                }
                            }
                        }

                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the level-up text above slot 0 for bonusPoints frames. At 50, width and height are
     * first refilled to offX and offY. The text then rises one pixel per frame as bonusPoints
     * falls. Negative values are set back to 0.
     */
    private static void renderLevelUp(Graphics g) {
        PlayerState playerdefInstance;
        if ((playerdefInstance = PlayerState.getInstance()).bonusPoints > 0) {
            PlayerState2 pldefPool = EntrySlots.getSlot(0);
            if (playerdefInstance.bonusPoints == 50) {
                pldefPool.width = pldefPool.offX;
                pldefPool.height = pldefPool.offY;
            }

            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            String text = "Уровень повышен!!!";
            // Centred over velX, the width used for the unit here, and placed at posY + speed -
            // 100 + bonusPoints: 50 pixels above posY + speed at the start, 99 at the end.
            g.drawString(text, pldefPool.posX + (pldefPool.velX - ScreenUtil.defaultFont.stringWidth(text) >> 1), pldefPool.posY + pldefPool.speed - 100 + playerdefInstance.bonusPoints, 20);
            playerdefInstance.bonusPoints--;
            return;
        }

        playerdefInstance.bonusPoints = 0;
    }

    /**
     * Reads the name of record number index, counted from 1, from monster.bin by skipping the
     * records before it. A record is 2 bytes, a word string, 21 bytes, a drop count byte with 3
     * bytes per drop, and 8 more bytes; the skips must match this layout exactly. Returns null on
     * an IOException.
     */
    public static String loadMonsterName(short index) {
        DataInputStream stream = TextResources.getInstance().openStream(true, "monster.bin");

        try {
            short total = stream.readShort();
            byte count = (byte)(index - 1);

            for (byte i = 0; i < count; i++) {
                // Records are skipped only when index is below the file's record count. Otherwise
                // nothing is skipped and the name of the first record comes back.
                if (index < total) {
                    stream.skip(2L);
                    TextResources.getInstance().readWords(stream);
                    stream.skip(21L);
                    byte dropCount = stream.readByte();

                    for (byte j = 0; j < dropCount; j++) {
                        stream.skip(3L);
                    }

                    stream.skip(8L);
                }
            }

            stream.skip(2L);
            String name = TextResources.getInstance().readWords(stream);
            stream.close();
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same approach over npc.bin, where a record is 2 bytes, a word string and 5 bytes. An index
     * not below the record count skips nothing, so the first record's name is returned.
     */
    public static String loadNpcName(short index) {
        DataInputStream stream = TextResources.getInstance().openStream(true, "npc.bin");

        try {
            if (index < stream.readShort()) {
                byte count = (byte)(index - 1);

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                    TextResources.getInstance().readWords(stream);
                    stream.skip(5L);
                }
            }

            stream.skip(2L);
            String name = TextResources.getInstance().readWords(stream);
            stream.close();
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans skill.bin for the record whose id equals itemId and builds an ItemStats from it. It
     * returns null when no record matches or reading fails. Each call opens and reads the file
     * afresh and returns a new object.
     */
    public static ItemStats loadSkill(short itemId) {
        ItemStats itemDef = new ItemStats();
        DataInputStream stream = TextResources.getInstance().openStream(true, "skill.bin");

        try {
            short total = stream.readShort();
            GameConstants.frameCounter = 68;

            for (short n = 0; n < total; n++) {
                short id;
                if ((id = stream.readShort()) == itemId) {
                    itemDef.itemId = id;
                    itemDef.itemName = TextResources.getInstance().readWords(stream);
                    itemDef.description = TextResources.getInstance().readWords(stream);
                    itemDef.minLevel = stream.readByte();
                    itemDef.classType = stream.readByte();
                    itemDef.weight = stream.readByte();
                    itemDef.slotType = stream.readByte();
                    itemDef.price = stream.readByte();
                    itemDef.stackLimit = stream.readByte();
                    itemDef.targetType = stream.readByte();
                    // statKinds and statModes are three long whatever the stored count. Unread
                    // positions stay 0, which the stat loops elsewhere treat as no change.
                    byte count = stream.readByte();
                    itemDef.statKinds = new byte[3];

                    for (byte i = 0; i < count; i++) {
                        itemDef.statKinds[i] = stream.readByte();
                    }

                    itemDef.statCount = stream.readByte();
                    count = stream.readByte();
                    itemDef.statModes = new byte[3];

                    for (byte i = 0; i < count; i++) {
                        itemDef.statModes[i] = stream.readByte();
                    }

                    count = stream.readByte();
                    // statValues gets three rows: row 0 is read here, and rows 1 and 2 replace
                    // their placeholder arrays at the end of the record.
                    itemDef.statValues = new short[3][count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.statValues[0][i] = stream.readShort();
                    }

                    itemDef.attackType = stream.readByte();
                    itemDef.cooldown = stream.readByte();
                    count = stream.readByte();
                    itemDef.levelReqs = new byte[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.levelReqs[i] = stream.readByte();
                    }

                    itemDef.reqStat = stream.readByte();
                    itemDef.reqLevel = stream.readByte();
                    count = stream.readByte();
                    itemDef.flagsC = new byte[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.flagsC[i] = stream.readByte();
                    }

                    count = stream.readByte();
                    itemDef.bonusA = new byte[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.bonusA[i] = stream.readByte();
                    }

                    count = stream.readByte();
                    itemDef.bonusB = new byte[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.bonusB[i] = stream.readByte();
                    }

                    count = stream.readByte();
                    itemDef.extraA = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.extraA[i] = stream.readShort();
                    }

                    count = stream.readByte();
                    itemDef.extraB = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.extraB[i] = stream.readShort();
                    }

                    itemDef.bonusRange = stream.readShort();
                    count = stream.readByte();
                    itemDef.flagsA = new byte[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.flagsA[i] = stream.readByte();
                    }

                    // A 4-byte value that is read and not kept.
                    stream.readInt();
                    count = stream.readByte();
                    itemDef.thresholdB = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.thresholdB[i] = stream.readShort();
                    }

                    itemDef.flagsB = stream.readByte();
                    count = stream.readByte();
                    itemDef.thresholdA = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.thresholdA[i] = stream.readShort();
                    }

                    itemDef.flagsD = stream.readByte();
                    itemDef.flagsE = stream.readByte();
                    count = stream.readByte();
                    itemDef.statValues[1] = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.statValues[1][i] = stream.readShort();
                    }

                    count = stream.readByte();
                    itemDef.statValues[2] = new short[count];

                    for (byte i = 0; i < count; i++) {
                        itemDef.statValues[2][i] = stream.readShort();
                    }

                    stream.close();
                    return itemDef;
                }

                // For a non-matching record, every field is skipped in the same order and size as
                // the read branch above: two strings, 7 single bytes, counted arrays of 1 or 2
                // bytes per entry, and fixed gaps of 1, 2 and 4 bytes. A change to the record
                // layout has to be made in both branches.
                TextResources.getInstance().readWords(stream);
                TextResources.getInstance().readWords(stream);
                stream.skip(7L);
                byte count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                stream.skip(1L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                stream.skip(2L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                stream.skip(2L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                stream.skip(2L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(1L);
                }

                stream.skip(4L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                stream.skip(1L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                stream.skip(2L);
                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }

                count = stream.readByte();

                for (byte i = 0; i < count; i++) {
                    stream.skip(2L);
                }
            }

            stream.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scans item.bin for itemId and returns the fields the game uses as a MapInfo, reading and
     * dropping the two strings in each record. Returns null when the id is absent and passes any
     * IOException to the caller.
     */
    public static MapInfo loadItem(short itemId) throws IOException {
        MapInfo itemDef = new MapInfo();
        DataInputStream stream;
        short total = (stream = TextResources.getInstance().openStream(true, "item.bin")).readShort();

        for (short n = 0; n < total; n++) {
            if (stream.readShort() == itemId) {
                TextResources.getInstance().readWords(stream);
                itemDef.flagA = stream.readByte();
                itemDef.offsetX = stream.readShort();
                itemDef.colCount = stream.readShort();
                itemDef.offsetY = stream.readShort();
                itemDef.flagC = stream.readByte();
                itemDef.flagB = stream.readByte();
                itemDef.kind = stream.readByte();
                byte tileCount = stream.readByte();
                itemDef.width = stream.readShort();
                // The two tile values are stored as shorts but kept as bytes. With one tile or
                // none, tiles is left uncreated.
                if (tileCount > 1) {
                    itemDef.tiles = new byte[2];
                    itemDef.tiles[0] = (byte)stream.readShort();
                    itemDef.tiles[1] = (byte)stream.readShort();
                }

                TextResources.getInstance().readWords(stream);
                itemDef.frameCount = stream.readInt();
                byte attrCount = stream.readByte();
                itemDef.attributes = new byte[attrCount];

                for (byte i = 0; i < attrCount; i++) {
                    itemDef.attributes[i] = stream.readByte();
                }

                byte frameCount;
                // All frame ids are read as one block, followed by all frame times, both as 4-byte
                // ints.
                if ((frameCount = stream.readByte()) > 0) {
                    itemDef.frameIds = new int[frameCount];
                    itemDef.frameTimes = new int[frameCount];

                    for (byte i = 0; i < frameCount; i++) {
                        itemDef.frameIds[i] = stream.readInt();
                    }

                    for (byte i = 0; i < frameCount; i++) {
                        itemDef.frameTimes[i] = stream.readInt();
                    }
                }

                stream.close();
                return itemDef;
            }

            // Skip path for other ids. The 10 bytes cover flagA, the three shorts, flagC, flagB
            // and kind; the tile pair takes 4 bytes and each frame 8, mirroring the read branch.
            TextResources.getInstance().readWords(stream);
            stream.skip(10L);
            byte tileCount = stream.readByte();
            stream.readShort();
            if (tileCount > 1) {
                stream.skip(4L);
            }

            TextResources.getInstance().readWords(stream);
            stream.skip(4L);
            byte attrCount = stream.readByte();

            for (byte i = 0; i < attrCount; i++) {
                stream.skip(1L);
            }

            byte frameCount = stream.readByte();

            for (byte i = 0; i < frameCount; i++) {
                stream.skip(8L);
            }
        }

        stream.close();
        return null;
    }

    /**
     * Appends a message as prefix, sender, a colon and the content. Types 0 to 5 choose the
     * channel prefix; for any other type String.valueOf turns the null prefix into the text
     * "null".
     */
    public static void addChatMessage(byte type, String senderName, String content, byte iconId) {
        String prefix = null;
        if (type == 0) {
            prefix = "[Мир]";
        } else if (type == 1) {
            prefix = "[Раса]";
        } else if (type == 2) {
            prefix = "[Лока]";
        } else if (type == 3) {
            prefix = "[Команда]";
        } else if (type == 4) {
            prefix = "[Клан]";
        } else if (type == 5) {
            prefix = "[Приват]";
        }

        String text = new StringBuffer(String.valueOf(prefix)).append(senderName).append(":").append(content).toString();
        msgFlags[msgCount] = iconId;
        msgTexts[msgCount] = text;
        msgKinds[msgCount] = type;
        // The first message of an empty queue starts the 60-frame display; later messages wait
        // behind it.
        if (msgCount == 0) {
            chatTimer = 60;
        }

        msgCount++;
        // At ten entries the oldest is dropped by shifting the rest down, so at most nine stay
        // queued. On a full queue the displayed head is replaced by the next message.
        if (msgCount >= 10) {
            for (byte i = 0; i < 9; i++) {
                msgTexts[i] = msgTexts[i + 1];
                msgKinds[i] = msgKinds[i + 1];
                msgFlags[i] = msgFlags[i + 1];
            }

            msgCount--;
        }
    }

    /**
     * Draws the chat head in the 40-pixel box at the bottom and moves its timer by one per call,
     * so chat timing follows the render rate. When the timer runs out, the head is removed and the
     * next one starts at 60.
     */
    public final void renderChat(Graphics g) {
        if (msgCount > 0) {
            if (chatTimer <= 0) {
                msgTexts[0] = null;
                msgKinds[0] = 0;
                byte count = msgCount;

                for (byte i = 1; i < count; i++) {
                    msgTexts[i - 1] = msgTexts[i];
                    msgKinds[i - 1] = msgKinds[i];
                    msgFlags[i - 1] = msgFlags[i];
                }

                msgCount--;
                chatTimer = 60;
                this.chatLines = null;
            } else {
                chatTimer--;
                if (this.chatLines == null) {
                    // Wrapped to the screen width minus 16, leaving room for the 16-pixel face at
                    // the left.
                    this.chatLines = ScreenUtil.wrapText(msgTexts[0], ScreenUtil.defaultFont, GameConstants.statusCode - 16);
                }
            }

            g.setClip(0, GameConstants.roundTimer - 40, GameConstants.statusCode, 40);
            // windowStyleSetting 0 darkens the box with alpha 125; any other value fills it solid
            // black.
            if (OptionsForm.windowStyleSetting == 0) {
                ScreenUtil.drawAlphaRegion(g, 0, GameConstants.roundTimer - 40, GameConstants.statusCode, 40, 0, 125);
            } else {
                g.setColor(0);
                g.fillRect(0, GameConstants.roundTimer - 40, GameConstants.statusCode, 40);
            }

            // Text colour by channel. Types 0 and 1 share a colour, and an unknown type keeps the
            // colour left from earlier drawing.
            switch (msgKinds[0]) {
                case 0:
                case 1:
                    g.setColor(65535);
                    break;
                case 2:
                    g.setColor(16777215);
                    break;
                case 3:
                    g.setColor(13434624);
                    break;
                case 4:
                    g.setColor(14453760);
                    break;
                case 5:
                    g.setColor(2618270);
                    break;
                default:
                    break;
            }

            // the face sheet holds 4 icons per row
            byte iconColumn = (byte)((msgFlags[0] - 1) % 4);
            // For icon id 6 the column and row are both 1, so the sheet is drawn 16 pixels left
            // and 16 up to bring that cell under the 16x16 clip.
            byte iconRow = (byte)((msgFlags[0] - 1) / 4);
            if (this.chatLines != null) {
                // Above 40 the message slides up from the bottom edge two pixels per frame: at 60
                // it starts at the bottom and at 41 it is 38 pixels up. From 40 down to 20 it
                // stays at the box top. Below 20 it moves up out of the box at the same speed
                // while the face clip shrinks by two pixels per frame.
                if (chatTimer > 40) {
                    for (byte i = 0; i < this.chatLines.length; i++) {
                        g.drawString(this.chatLines[i], 17, GameConstants.roundTimer - (60 - chatTimer) * 2 + ScreenUtil.defaultFont.getHeight() * i, 20);
                    }

                    g.setClip(0, GameConstants.roundTimer - (60 - chatTimer) * 2, 16, 16);
                    g.drawImage(GameImages.getFace(), 0 - iconColumn * 16, GameConstants.roundTimer - (60 - chatTimer) * 2 - iconRow * 16, 20);
                } else if (chatTimer < 20) {
                    for (byte i = 0; i < this.chatLines.length; i++) {
                        g.drawString(this.chatLines[i], 17, GameConstants.roundTimer - 40 - (20 - chatTimer) * 2 + ScreenUtil.defaultFont.getHeight() * i, 20);
                    }

                    g.setClip(0, GameConstants.roundTimer - 40, 16, 16 - (20 - chatTimer) * 2);
                    g.drawImage(GameImages.getFace(), 0 - iconColumn * 16, GameConstants.roundTimer - 40 - (20 - chatTimer) * 2 - iconRow * 16, 20);
                } else {
                    for (byte i = 0; i < this.chatLines.length; i++) {
                        g.drawString(this.chatLines[i], 17, GameConstants.roundTimer - 40 + ScreenUtil.defaultFont.getHeight() * i, 20);
                    }

                    g.setClip(0, GameConstants.roundTimer - 40, 16, 16);
                    g.drawImage(GameImages.getFace(), 0 - iconColumn * 16, GameConstants.roundTimer - 40 - iconRow * 16, 20);
                }
            }
        }

        // The mark counts down at the render rate and is drawn even with an empty chat queue.
        if (markTimer > 0) {
            g.drawImage(GameImages.getMessage(), GameConstants.statusCode - 18, 24, 20);
            markTimer--;
        }
    }

    /**
     * Scrolls the head tip right to left across the top 20 pixels at five pixels per frame. The
     * start value (text width + screen width) / 5 puts the text at the right edge, and by
     * tipScroll 1 it has passed the left edge. A 100-pixel tip on a 240-pixel screen starts at 68
     * and runs about 68 frames, after which the head is dropped and the next tip starts.
     */
    public static void renderTip(Graphics g) {
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (tipCount > 0) {
            if (tipScroll <= 1) {
                tipTexts[0] = null;
                tipKinds[0] = 0;
                byte count = tipCount;

                for (byte i = 1; i < count; i++) {
                    tipTexts[i - 1] = tipTexts[i];
                    tipKinds[i - 1] = tipKinds[i];
                }

                tipCount--;
                if (tipCount > 0) {
                    tipScroll = (short)((ScreenUtil.defaultFont.stringWidth(tipTexts[0]) + GameConstants.statusCode) / 5);
                }
            } else {
                tipScroll--;
            }

            if (OptionsForm.windowStyleSetting == 0) {
                ScreenUtil.drawAlphaRegion(g, 0, 0, GameConstants.statusCode, 20, 0, 125);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.statusCode, 20);
            }

            g.setColor(16777215);
            if (tipTexts[0] != null) {
                byte iconColumn = (byte)((tipKinds[0] - 1) % 4);
                byte iconRow = (byte)((tipKinds[0] - 1) / 4);
                g.drawString(tipTexts[0], tipScroll * 5 - ScreenUtil.defaultFont.stringWidth(tipTexts[0]), 0, 20);
                // A kind above 0 draws face icon kind - 1 from the same four-column sheet, just
                // left of the text.
                if (tipKinds[0] > 0) {
                    g.setClip(tipScroll * 5 - ScreenUtil.defaultFont.stringWidth(tipTexts[0]) - 16, 0, 16, 16);
                    g.drawImage(GameImages.getFace(), tipScroll * 5 - ScreenUtil.defaultFont.stringWidth(tipTexts[0]) - iconColumn * 16 - 16, 0 - iconRow * 16, 20);
                }
            }
        }
    }

    /**
     * Queues a text-only tip (kind 0).
     */
    public static void addTip(String message) {
        addTipWithKind(message, (byte)0);
    }

    /**
     * Queues a tip; only the first tip of an empty queue sets the scroll start, and later ones
     * wait. When ten are queued, the oldest is dropped and the scroll restarts for the new head,
     * even if the old head was partway across.
     */
    public static void addTipWithKind(String message, byte kind) {
        if (tipTexts == null) {
            tipTexts = new String[10];
        }

        if (tipKinds == null) {
            tipKinds = new byte[10];
        }

        if (tipCount < 10) {
            tipTexts[tipCount] = message;
            tipKinds[tipCount] = kind;
            if (tipCount == 0) {
                tipScroll = (short)((ScreenUtil.defaultFont.stringWidth(message) + GameConstants.statusCode) / 5);
            }

            tipCount++;
            return;
        }

        tipTexts[0] = null;

        for (byte i = 1; i < tipCount; i++) {
            tipTexts[i - 1] = tipTexts[i];
            tipKinds[i - 1] = tipKinds[i];
        }

        tipCount--;
        tipTexts[tipCount] = message;
        tipKinds[tipCount] = kind;
        tipCount++;
        tipScroll = (short)((ScreenUtil.defaultFont.stringWidth(tipTexts[0]) + GameConstants.statusCode) / 5);
    }

    /**
     * Shows the focused unit's name and a 25-pixel health bar under it, 25 * width / offX wide, so
     * 30 of 120 gives 6 pixels drawn as two 1-pixel rows in different colours. Once the unit's
     * kind is 0 or less the bar switches off until showTargetBar is set again.
     */
    private void renderTarget(Graphics g) {
        int yOffset = tipCount > 0 ? 20 : 0;
        if (this.showTargetBar) {
            PlayerState2 pldefPool;
            if ((pldefPool = EntrySlots.getSlot(this.focusIndex)).kind > 0) {
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.setColor(6889734);
                g.drawString(pldefPool.text, 0, yOffset + 15, 20);
                g.setColor(0);
                g.drawRect(2, yOffset + 30, 26, 3);
                g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.setColor(15408141);
                g.fillRect(3, yOffset + 31, 25 * pldefPool.width / pldefPool.offX, 1);
                g.setColor(11404550);
                g.fillRect(3, yOffset + 32, 25 * pldefPool.width / pldefPool.offX, 1);
                return;
            }

            this.showTargetBar = false;
        }
    }

    /**
     * Releases icons and global game state and empties the chat, tips and the party buff. The chat
     * arrays stay allocated, while tipTexts is set to null and recreated by enter() or
     * addTipWithKind.
     */
    public final void reset() {
        IconPool.releaseAll();
        GameState.clearAll();
        msgCount = 0;
        chatTimer = 0;
        tipScroll = 0;
        tipTexts = null;
        tipCount = 0;
        effectType = 0;
        effectValue = 0;
        this.effectTimer = 0;
    }

    /**
     * Switches to screen 7 and resets the frame counter before sending. isSelf sends an ability
     * use for targetId; otherwise a timed value with code 16 and targetId is sent.
     */
    public static void sendAction(boolean isSelf, int targetId) {
        GameManager.changeScreen(7);
        ScreenUtil.frameCounter = 0;
        PlayerState playerdefInstance = PlayerState.getInstance();
        if (isSelf) {
            PacketSender.sendAbilityUse(playerdefInstance.dayIndex, (short)targetId);
            return;
        }

        PacketSender.sendTimedValue(playerdefInstance.dayIndex, (byte)16, targetId);
    }

    /**
     * Uses the first bag item of kind 11 that carries a healing effect, and only while slot 0 has
     * type 0 or more and width is above 0 and below offX. Effect 1 adds a flat amount, 20 adds a
     * percentage of offX, and 22 adds a percentage of both offX and offY; offX 400 at 25 gives
     * 100. The gain lands once now, then pendingEffects more times through updatePendingEffects,
     * and the method returns after the first match.
     */
    private void useHealItem() {
        PlayerState playerdefInstance = PlayerState.getInstance();
        PlayerState2 otherdefInstance;
        if ((otherdefInstance = EntrySlots.getSlot(0)).type >= 0 && otherdefInstance.width < otherdefInstance.offX && otherdefInstance.width > 0) {
            byte bagCount = playerdefInstance.bagCount;

            for (byte i = 0; i < bagCount; i++) {
                if (playerdefInstance.bagItems[i].getKind() == 11) {
                    boolean isUsed = false;
                    byte j = 0;

                    for (byte count = (byte)playerdefInstance.bagItems[i].skillIds.length; j < count; j++) {
                        switch (playerdefInstance.bagItems[i].skillIds[j]) {
                            case 1:
                                otherdefInstance.width += playerdefInstance.bagItems[i].skillLevels[j];
                                this.pendingStat = 1;
                                this.pendingAmount = playerdefInstance.bagItems[i].skillLevels[j];
                                isUsed = true;
                                break;
                            case 20:
                                otherdefInstance.width += (short)(otherdefInstance.offX * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                this.pendingStat = 1;
                                this.pendingAmount = (short)(otherdefInstance.offX * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                isUsed = true;
                                break;
                            case 22:
                                otherdefInstance.width += (short)(otherdefInstance.offX * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                otherdefInstance.height += (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                this.pendingStat = 3;
                                this.pendingAmount = (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                isUsed = true;
                                break;
                            default:
                                break;
                        }

                        // The repeat count is the used item's kind from item.bin. If reading
                        // throws an IOException, pendingEffects keeps its previous value.
                        if (isUsed) {
                            try {
                                this.pendingEffects = loadItem(playerdefInstance.bagItems[i].itemId).kind;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            this.effectDelay = 10;
                            EquipmentItem usedItem;
                            (usedItem = playerdefInstance.bagItems[i].copy()).subType = 1;
                            // The copy marked subType 1 is taken before the bag entry is consumed,
                            // so the packet describes the item as it was before use.
                            playerdefInstance.consumeBagItem(i, (byte)1);
                            PacketSender.sendSlotAction(playerdefInstance.dayIndex, i, (byte)1, usedItem);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counterpart of useHealItem for height. It runs while slot 0 has type 0 or more and height is
     * below offY, with no lower bound, and handles effects 3 (flat), 19 (percent of offY) and 22
     * (both). Repeats, consumption and the packet work the same way.
     */
    private void useManaItem() {
        PlayerState2 otherdefInstance;
        if ((otherdefInstance = EntrySlots.getSlot(0)).type >= 0 && otherdefInstance.height < otherdefInstance.offY) {
            PlayerState playerdefInstance = PlayerState.getInstance();
            byte bagCount = playerdefInstance.bagCount;

            for (byte i = 0; i < bagCount; i++) {
                if (playerdefInstance.bagItems[i].getKind() == 11) {
                    boolean isUsed = false;
                    byte j = 0;

                    for (byte count = (byte)playerdefInstance.bagItems[i].skillIds.length; j < count; j++) {
                        switch (playerdefInstance.bagItems[i].skillIds[j]) {
                            case 3:
                                otherdefInstance.height += playerdefInstance.bagItems[i].skillLevels[j];
                                this.pendingStat = 2;
                                this.pendingAmount = playerdefInstance.bagItems[i].skillLevels[j];
                                isUsed = true;
                                break;
                            case 19:
                                otherdefInstance.height += (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                this.pendingStat = 2;
                                this.pendingAmount = (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                isUsed = true;
                                break;
                            case 22:
                                otherdefInstance.width += (short)(otherdefInstance.offX * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                otherdefInstance.height += (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                this.pendingStat = 3;
                                this.pendingAmount = (short)(otherdefInstance.offY * playerdefInstance.bagItems[i].skillLevels[j] / 100);
                                isUsed = true;
                                break;
                            default:
                                break;
                        }

                        if (isUsed) {
                            try {
                                this.pendingEffects = loadItem(playerdefInstance.bagItems[i].itemId).kind;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            this.effectDelay = 10;
                            EquipmentItem usedItem;
                            (usedItem = playerdefInstance.bagItems[i].copy()).subType = 1;
                            playerdefInstance.consumeBagItem(i, (byte)1);
                            PacketSender.sendSlotAction(playerdefInstance.dayIndex, i, (byte)1, usedItem);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The five flag setters queue slot maintenance that update() performs on its next screen-1
     * tick.
     */
    public static void setEquipFlag(boolean flag) {
        equipFlag = flag;
    }

    public static void setRefreshSlotsFlag(boolean flag) {
        refreshSlotsFlag = flag;
    }

    public static void setClearFlag(boolean flag) {
        clearFlag = flag;
    }

    public static void setPlaceFlag(boolean flag) {
        placeFlag = flag;
    }

    public static void setSearchFlag(boolean flag) {
        searchFlag = flag;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        MapScreen.paused = paused;
    }

    /**
     * Runs the party buff cycle once per tick through effectTimer. At exactly 10 the current buff
     * is removed and a floating number shown; above 0 the timer just counts down. At 0, while
     * ClanMemberCache.isEditMode() is true, a buff may be rolled and the timer set to 1200.
     * Outside edit mode the timer stays at 0 and the check repeats each tick.
     */
    private void applyEffect() {
        if (this.effectTimer == 10) {
            PlayerState playerdefInstance = PlayerState.getInstance();
            PlayerState2 otherdefInstance = EntrySlots.getSlot(0);
            // The revert covers every type the roll below can set: 2, 4, 8, 10, 14 and 17.
            switch (effectType) {
                case 2:
                    playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense - effectValue);
                    break;
                case 4:
                    playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility - effectValue);
                    break;
                case 8:
                    playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit - effectValue);
                    playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect - effectValue);
                    break;
                case 10:
                    playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge - effectValue);
                    break;
                case 14:
                    playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame - effectValue);
                    break;
                case 17:
                    playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality - effectValue);
                    playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist - effectValue);
                    break;
                default:
                    break;
            }

            if (effectType != 0) {
                if (otherdefInstance.hitboxes[0] != null) {
                    for (byte i = 3; i >= 0; i--) {
                        otherdefInstance.hitboxes[i + 1] = otherdefInstance.hitboxes[i];
                    }
                }

                otherdefInstance.hitboxes[0] = ScreenUtil.buildFrameData(effectType, effectValue, (byte)1, false);
            }

            this.effectTimer--;
            return;
        }

        if (this.effectTimer > 0) {
            this.effectTimer--;
            return;
        }

        if (this.effectTimer <= 0) {
            PlayerState playerdefInstance = PlayerState.getInstance();
            if (ClanMemberCache.isEditMode()) {
                // rankChanges counts how often the rank differs from the one before it among the
                // other members, starting from 0, so members sharing one non-zero rank give 1.
                // levelSum adds up their getPositions values.
                byte rankChanges = 0;
                byte lastRank = 0;
                int levelSum = 0;
                byte len = ClanMemberCache.getCount();

                for (byte i = 0; i < len; i++) {
                    if (ClanMemberCache.getIds()[i] != playerdefInstance.dayIndex) {
                        if (lastRank != ClanMemberCache.getRanks()[i]) {
                            lastRank = ClanMemberCache.getRanks()[i];
                            rankChanges++;
                        }

                        levelSum += ClanMemberCache.getPositions()[i];
                    }
                }

                // average level of the other party members
                byte averageLevel = (byte)(levelSum / (ClanMemberCache.getCount() - 1));
                // The division needs at least two members in the cache; two others at levels 10
                // and 20 average 15. A roll at or below the threshold (6 when rankChanges is 2,
                // else 3) grants a buff, and a higher roll sets effectType to 0.
                int threshold;
                if (rankChanges == 2) {
                    threshold = 6;
                } else {
                    threshold = 3;
                }

                byte roll;
                if ((roll = (byte)ScreenUtil.randomInt(10)) <= threshold) {
                    // Rolls 1 to 3 pick a different stat when exactly one rank change occurred and
                    // the last rank was 2. Rolls 4 to 6, reachable only with threshold 6, give
                    // defense, agility, or vitality with resist. Every amount steps up at averages
                    // 15 and 30; roll 2 with average 20 outside the rank-2 case gives dodge +30.
                    switch (roll) {
                        case 0:
                            effectType = 0;
                            break;
                        case 1:
                            if (rankChanges == 1 && lastRank == 2) {
                                if (averageLevel < 15) {
                                    effectValue = 10;
                                } else if (averageLevel < 30) {
                                    effectValue = 15;
                                } else {
                                    effectValue = 20;
                                }

                                playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense + effectValue);
                                effectType = 2;
                                break;
                            }

                            if (averageLevel < 15) {
                                effectValue = 3;
                            } else if (averageLevel < 30) {
                                effectValue = 5;
                            } else {
                                effectValue = 8;
                            }

                            playerdefInstance.profile.spirit = (short)(playerdefInstance.profile.spirit + effectValue);
                            playerdefInstance.profile.intellect = (short)(playerdefInstance.profile.intellect + effectValue);
                            effectType = 8;
                            break;
                        case 2:
                            if (rankChanges == 1 && lastRank == 2) {
                                if (averageLevel < 15) {
                                    effectValue = 15;
                                } else if (averageLevel < 30) {
                                    effectValue = 20;
                                } else {
                                    effectValue = 25;
                                }

                                playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility + effectValue);
                                effectType = 4;
                                break;
                            }

                            if (averageLevel < 15) {
                                effectValue = 20;
                            } else if (averageLevel < 30) {
                                effectValue = 30;
                            } else {
                                effectValue = 40;
                            }

                            playerdefInstance.profile.dodge = (short)(playerdefInstance.profile.dodge + effectValue);
                            effectType = 10;
                            break;
                        case 3:
                            if (rankChanges == 1 && lastRank == 2) {
                                if (averageLevel < 15) {
                                    effectValue = 4;
                                } else if (averageLevel < 30) {
                                    effectValue = 6;
                                } else {
                                    effectValue = 9;
                                }

                                playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality + effectValue);
                                playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist + effectValue);
                                effectType = 17;
                                break;
                            }

                            if (averageLevel < 15) {
                                effectValue = 5;
                            } else if (averageLevel < 30) {
                                effectValue = 10;
                            } else {
                                effectValue = 15;
                            }

                            playerdefInstance.profile.fame = (short)(playerdefInstance.profile.fame + effectValue);
                            effectType = 14;
                            break;
                        case 4:
                            if (averageLevel < 15) {
                                effectValue = 10;
                            } else if (averageLevel < 30) {
                                effectValue = 15;
                            } else {
                                effectValue = 20;
                            }

                            playerdefInstance.profile.defense = (short)(playerdefInstance.profile.defense + effectValue);
                            effectType = 2;
                            break;
                        case 5:
                            if (averageLevel < 15) {
                                effectValue = 15;
                            } else if (averageLevel < 30) {
                                effectValue = 20;
                            } else {
                                effectValue = 25;
                            }

                            playerdefInstance.profile.agility = (short)(playerdefInstance.profile.agility + effectValue);
                            effectType = 4;
                            break;
                        case 6:
                            if (averageLevel < 15) {
                                effectValue = 4;
                            } else if (averageLevel < 30) {
                                effectValue = 6;
                            } else {
                                effectValue = 9;
                            }

                            playerdefInstance.profile.vitality = (short)(playerdefInstance.profile.vitality + effectValue);
                            playerdefInstance.profile.resist = (short)(playerdefInstance.profile.resist + effectValue);
                            effectType = 17;
                            break;
                        default:
                            break;
                    }

                    // A floating number tagged 2 marks the new buff; roll 0 pushes one too, with
                    // type 0.
                    PlayerState2 pldefPool;
                    if ((pldefPool = EntrySlots.getSlot(0)).hitboxes[0] != null) {
                        for (byte i = 3; i >= 0; i--) {
                            pldefPool.hitboxes[i + 1] = pldefPool.hitboxes[i];
                        }
                    }

                    pldefPool.hitboxes[0] = ScreenUtil.buildFrameData(effectType, effectValue, (byte)2, false);
                } else {
                    effectType = 0;
                }

                // Restarted whether or not a buff was granted, so the next roll comes 1200 ticks
                // later.
                this.effectTimer = 1200;
            }
        }
    }

    /**
     * Eases the camera toward centring on slot 0's start position, a quarter of the remaining
     * distance per tick; 200 pixels away gives steps of 50, then 37, then 28. Integer division
     * stops the motion within 3 pixels. Steps are clamped so the view stays inside a map of kind *
     * 16 by level * 16 + 4 pixels.
     */
    private void adjustCamera() {
        int destX = EntrySlots.getSlot(0).startX - (this.mapView.cameraX + this.mapView.viewWidth / 2);
        int destY = EntrySlots.getSlot(0).startY - (this.mapView.cameraY + this.mapView.viewHeight / 2);
        int stepX = destX / 4;
        int stepY = destY / 4;
        int mapWidth = this.mapView.mapData.kind * 16;
        int mapHeight = this.mapView.mapData.level * 16 + 4;
        if (this.mapView.cameraX + stepX > mapWidth - this.mapView.viewWidth) {
            stepX = mapWidth - this.mapView.viewWidth - this.mapView.cameraX;
        } else if (this.mapView.cameraX + stepX < 0) {
            stepX = 0 - this.mapView.cameraX;
        }

        if (this.mapView.cameraY + stepY > mapHeight - this.mapView.viewHeight) {
            stepY = mapHeight - this.mapView.viewHeight - this.mapView.cameraY;
        } else if (this.mapView.cameraY + stepY < 0) {
            stepY = 0 - this.mapView.cameraY;
        }

        this.mapView.scroll(stepX, stepY);
    }

    /**
     * Applies pendingAmount to slot 0's width (stat 1) or height (stat 2) until pendingEffects
     * runs out. The delay counts from 10 to 0 over ten ticks and the following tick applies the
     * gain and resets it, giving one repeat every 11 ticks. pendingStat returns to 0 after the
     * last repeat.
     */
    private void updatePendingEffects() {
        if (this.pendingEffects > 0) {
            if (this.effectDelay > 0) {
                this.effectDelay--;
                return;
            }

            if (this.effectDelay == 0) {
                if (this.pendingStat == 1) {
                    EntrySlots.getSlot(0).width += this.pendingAmount;
                } else if (this.pendingStat == 2) {
                    EntrySlots.getSlot(0).height += this.pendingAmount;
                }

                this.pendingEffects--;
                this.effectDelay = 10;
                if (this.pendingEffects <= 0) {
                    this.pendingStat = 0;
                }
            }
        }
    }

    /**
     * Regenerates slot 0's width once every 61 ticks: offX / 50 while target is -1, otherwise offX
     * / 100. offX 500 gives 10 or 5, and a maximum below 50 or 100 gives 0.
     */
    private void updateRegen() {
        if (this.regenTicks < 60) {
            this.regenTicks++;
            return;
        }

        PlayerState2 otherdefInstance = EntrySlots.getSlot(0);
        this.regenTicks = 0;
        if (otherdefInstance.target == -1) {
            otherdefInstance.width += otherdefInstance.offX / 50;
            return;
        }

        otherdefInstance.width += otherdefInstance.offX / 100;
    }

    /**
     * Rewrites the party slots that start at state.getFirstSlot(). Both are unlocked first, then
     * each other member of rank 1 or 2 fills the next slot with locked set and hp 0 or 1. The flag
     * is cleared only when the first slot is active and not 0; otherwise the work waits for a
     * later tick.
     */
    private void refreshParty() {
        short slot;
        if (EntrySlots.isActive(slot = this.state.getFirstSlot()) && slot != 0) {
            for (byte i = 0; i < 2; i++) {
                EntrySlots.getSlot(slot + i).locked = false;
            }

            for (byte i = 0; i < ClanMemberCache.getCount(); i++) {
                if (ClanMemberCache.getRanks()[i] == 1) {
                    if (ClanMemberCache.getIds()[i] != PlayerState.getInstance().dayIndex) {
                        EntrySlots.getSlot(slot).locked = true;
                        EntrySlots.getSlot(slot).hp = 0;
                        slot++;
                    }
                } else if (ClanMemberCache.getRanks()[i] == 2 && ClanMemberCache.getIds()[i] != PlayerState.getInstance().dayIndex) {
                    EntrySlots.getSlot(slot).locked = true;
                    EntrySlots.getSlot(slot).hp = 1;
                    slot++;
                }
            }

            refreshPartyFlag = false;
        }
    }

    /**
     * Shows message for 80 frames, restarting the count if a notice is already on screen.
     */
    public static void showNotice(String message) {
        noticeShown = true;
        noticeTimer = 0;
        noticeText = message;
    }

    /**
     * Draws the notice centred at y 35 and counts frames at the render rate; on the call after the
     * 80th frame the notice is cleared.
     */
    private static void renderNotice(Graphics g) {
        if (noticeTimer < 80) {
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            g.setColor(1184255);
            g.drawString(noticeText, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(noticeText) >> 1, 35, 20);
            noticeTimer++;
            return;
        }

        noticeTimer = 0;
        noticeShown = false;
        noticeText = null;
    }

    /**
     * Turns window slot entrySlotId into the unit for mapData entry dataIndex: type 4 and kind 1
     * at a random walkable position, with name, appearance from sex and age, falling flag, title
     * and name colour.
     */
    private void initUnit(int entrySlotId, int dataIndex) {
        PlayerState2 pldefPool;
        (pldefPool = EntrySlots.getSlot(entrySlotId)).clearIfDirty();
        pldefPool.resetDefaults(); // a reused slot's arrays were dropped: given anew, as GameLoader's spawns do
        pldefPool.setActive(true);
        pldefPool.setType(4);
        pldefPool.kind = 1;
        pldefPool.counter = 4;
        int id;
        // During a session, or while getSfxOn() is true, the entries matching GameState4's last or
        // current index are made inert: unlocked, type -1 and kind 0.
        if ((GameState4.isSessionActive() || GameState4.getSfxOn()) && ((id = this.mapView.mapData.buddyIds[dataIndex]) == GameState4.getLastIndex() || id == GameState4.getCurrentIndex())) {
            pldefPool.locked = false;
            pldefPool.setType(-1);
            pldefPool.kind = 0;
        }

        byte col = 0;
        byte row = 0;
        boolean found = false;

        // pick a random tile whose centre and four neighbours are walkable
        while (!found) {
            // The column range comes from mapGrid[0].length and the row range from mapGrid.length.
            // Each test point lies 8 pixels from the 16-pixel tile origin. The loop has no limit,
            // so the map must contain at least one such tile.
            col = (byte)ScreenUtil.randomInt(this.mapView.mapData.mapGrid[0].length);
            row = (byte)ScreenUtil.randomInt(this.mapView.mapData.mapGrid.length);
            if (this.mapView.walkableAt(col * 16, row * 16) == 1 && this.mapView.walkableAt(col * 16 - 8, row * 16) == 1 && this.mapView.walkableAt(col * 16 + 8, row * 16) == 1 && this.mapView.walkableAt(col * 16, row * 16 - 8) == 1 && this.mapView.walkableAt(col * 16, row * 16 + 8) == 1) {
                found = true;
            }
        }

        pldefPool.startX = col * 16;
        pldefPool.startY = row * 16;
        pldefPool.text = this.mapView.mapData.names[dataIndex];
        // hp encodes sex and age: sex 1 with age 1 gives 0 and sex 1 otherwise gives 1; any other
        // sex with age 1 gives 2, else 3.
        if (this.mapView.mapData.sexes[dataIndex] == 1) {
            if (this.mapView.mapData.ages[dataIndex] == 1) {
                pldefPool.hp = 0;
            } else {
                pldefPool.hp = 1;
            }
        } else if (this.mapView.mapData.ages[dataIndex] == 1) {
            pldefPool.hp = 2;
        } else {
            pldefPool.hp = 3;
        }

        // A relation of 1 sets falling only outside a session and while getSfxOn() is false.
        if (this.mapView.mapData.relations[dataIndex] == 1 && GameState4.isSessionActive() == false && GameState4.getSfxOn() == false) {
            pldefPool.falling = true;
        } else {
            pldefPool.falling = false;
        }

        pldefPool.labelText = this.mapView.mapData.titles[dataIndex];
        this.setUnitColor(pldefPool, dataIndex);
    }

    /**
     * Mood 2 gives red (0xFF0000) names; any other mood gives the default colour.
     */
    private void setUnitColor(PlayerState2 pl, int index) {
        if (this.mapView.mapData.moods[index] == 2) {
            pl.nameColor = 16711680;
            return;
        }

        pl.nameColor = 2228283;
    }

    /**
     * Starts spawn effect kind index: kinds 1 and 4 have 30 particles, 2 and 5 have 11, and 3 and
     * 6 have 3. Other values give none but still run the 40-tick lifetime. Each particle gets a
     * start delay from randomInt(20) and a random screen position. Kinds 1 and 2 also get a
     * variant from randomInt(2).
     */
    private void startSpawn(int index) {
        int count = 0;
        switch (index) {
            case 1:
                count = 30;
                break;
            case 2:
                count = 11;
                break;
            case 3:
                count = 3;
                break;
            case 4:
                count = 30;
                break;
            case 5:
                count = 11;
                break;
            case 6:
                count = 3;
                break;
            default:
                break;
        }

        spawnStage = (short)index;
        spawnCount = (short)count;
        spawnTimers = new short[count];
        spawnPositions = new short[count][2];
        spawnFlags = new short[count];
        spawnKinds = new short[count];
        spawnLifetime = 40;
        this.effectImage = null;

        for (byte i = 0; i < count; i++) {
            spawnTimers[i] = (short)ScreenUtil.randomInt(20);
            spawnPositions[i][0] = (short)ScreenUtil.randomInt((int)GameConstants.statusCode);
            spawnPositions[i][1] = (short)ScreenUtil.randomInt((int)GameConstants.roundTimer);
            spawnFlags[i] = 0;
            if (spawnStage <= 2) {
                spawnKinds[i] = (short)ScreenUtil.randomInt(2);
            } else {
                spawnKinds[i] = 0;
            }
        }
    }

    /**
     * Stores index in the first empty queue entry; with all ten filled, the request is dropped.
     * Since 0 marks an empty entry, kind 0 cannot be queued.
     */
    public static void queueSpawn(int index) {
        byte len = (byte)spawnQueue.length;

        for (byte i = 0; i < len; i++) {
            if (spawnQueue[i] == 0) {
                spawnQueue[i] = (short)index;
                return;
            }
        }
    }

    /**
     * One tick of spawn effects. When idle, the queue head starts and the rest shift up. While
     * running, the lifetime drops and every particle timer rises. Once the lifetime is spent the
     * stage returns to 0, and the next queued kind starts on the following tick.
     */
    private void updateSpawn() {
        if (spawnStage == 0) {
            if (spawnQueue[0] != 0) {
                this.startSpawn((int)spawnQueue[0]);
                byte last = (byte)(spawnQueue.length - 1);

                for (byte i = 0; i < last; i++) {
                    spawnQueue[i] = spawnQueue[i + 1];
                }

                spawnQueue[spawnQueue.length - 1] = 0;
            }
        } else if (spawnLifetime > 0) {
            spawnLifetime--;
            byte len = (byte)spawnTimers.length;

            for (byte i = 0; i < len; i++) {
                spawnTimers[i]++;
            }
        } else {
            spawnStage = 0;
        }
    }

    /**
     * For kinds 4 to 6, a particle appears once its timer reaches 20 and steps to the next frame
     * every 3 ticks, with frame (timer - 20) / 3 held at 4 at most; a timer of 29 gives frame 3.
     */
    private void renderSpawn(Graphics g) {
        if (spawnStage > 0) {
            for (short i = 0; i < spawnCount; i++) {
                short frame = (short)((spawnTimers[i] - 20) / 3);
                if (spawnStage >= 1 && spawnStage <= 3) {
                    if (spawnTimers[i] >= 20 && spawnTimers[i] <= 30) {
                    }
                } else if (spawnStage >= 4 && spawnStage <= 6) {
                    if (frame > 4) {
                        frame = 4;
                    }

                    if (spawnTimers[i] >= 20) {
                        this.renderEffect(spawnPositions[i][0], spawnPositions[i][1], g, frame);
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of the 26x22 effect strip by clipping to a single cell and shifting the
     * strip left by frame * 26, then adds a shine inside the same box.
     */
    private void renderEffect(short x, short y, Graphics g, short frame) {
        if (this.effectImage == null) {
            this.effectImage = ScreenUtil.loadImage("effect/1");
        }

        g.setClip(x, y, 26, 22);
        g.drawImage(this.effectImage, x - frame * 26, y, 20);
        this.renderShines(x, y, 26, 22, g);
    }

    /**
     * Places one 9x9 shine at a random point in the box, with the width and height reduced by 9 so
     * the shine stays inside.
     */
    private void renderShines(int x, int y, int width, int height, Graphics g) {
        for (int i = 0; i < 1; i = 1) {
            this.renderShine((short)(ScreenUtil.randomInt(width - 9) + x), (short)(ScreenUtil.randomInt(height - 9) + y), g);
        }
    }

    /**
     * The shine strip has four 9-pixel frames, chosen by ScreenUtil.frameCounter % 4.
     */
    private void renderShine(int x, int y, Graphics g) {
        if (this.shineImage == null) {
            this.shineImage = ScreenUtil.loadImage("effect/shine");
        }

        g.setClip(x, y, 9, 9);
        g.drawImage(this.shineImage, x - ScreenUtil.frameCounter % 4 * 9, y, 20);
    }

    public static byte getMsgCount() {
        return msgCount;
    }

    public static byte getTipCount() {
        return tipCount;
    }
}
