/*
 * Owns the top-level game screens and switches among them by the integer screen id held in the
 * static field screen. The constructor builds the map, loader, battle, clan, pvp and invite
 * objects and links them back to this instance. update runs setup work keyed on the current screen
 * id. updateLogic performs each tick's key dispatch, connection check, one-shot stat application,
 * invite check, per-screen logic, hero sync and response handling. paint draws whichever screen is
 * current. changeScreen and changeScreenWithArg record previousScreen, set the network timeout and
 * raise GameLoop.needsInit, while screen 11 runs a timed help prompt and screen 12 a staged reset
 * after a lost connection.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameManager {
    /**
     * Only read and written through isBusy and setBusy in this class.
     */
    private static boolean busy;
    /**
     * While true, updateLogic skips key dispatch, onKey only closes or scrolls the message, and
     * paint overlays the message on every screen.
     */
    private static boolean dialogOpen = false;

    public static int screen;
    public static int previousScreen;
    /**
     * Matched against map.iconIdGroups when screen 8 is set up, to choose the starting group.
     */
    public static short selectedId = 1;
    public MapScreen map;
    public GameLoader shop;
    public ScreenManager battle;

    public BattleScreen chat;
    public MainMenu pvp;
    public InviteController trade;
    public MainCanvas clan;

    /**
     * Set by the constructor. dispatchEvent does nothing while it is null.
     */
    private static GameManager instance;
    /**
     * Count of help requests made. The screen 1 timer runs only while it is below 3, so setting it
     * to 3 disables further prompts.
     */
    private static byte helpRequests;
    /**
     * Ticks counted on screen 1. Reaching 300 sends a help request.
     */
    private static int helpTimer;
    /**
     * True from sending a help request until Settings.isLocked() turns true. paint shows the
     * waiting indicator meanwhile.
     */
    private static boolean helpPending;
    /**
     * True while the follow-up confirm dialog asking whether help is needed is shown on screen 11.
     */
    private static boolean helpAskShown;
    /**
     * Tick counter for screen 12. It selects the reset step and sizes the progress bar.
     */
    private int waitFrame;

    public GameManager() {
        instance = this;
        PlayerState.getInstance();
        this.map = new MapScreen();
        this.shop = new GameLoader(this);
        this.pvp = new MainMenu();
        this.trade = new InviteController();
        this.battle = new ScreenManager();
        this.clan = new MainCanvas();
        this.chat = BattleScreen.getInstance();
        this.chat.skillTable = this.map;
        this.battle.panel = this;
        this.clan.gameManager = this;
        this.trade.screen = this;
        ItemImageCache.clearIds();
        ObjectCache.resetIds();
        ScreenUtil.random = new Random();
        GameImages.initialize();
        ScreenUtil.loadSetupInfo();
        ScreenUtil.loadSettingInfo();
        resetState();
    }

    /**
     * Clears session-wide flags and caches. The constructor and step 1 of the reconnect sequence
     * both call it, so anything added here also runs on every reconnect.
     */
    private static void resetState() {
        ClanMemberCache.reset();
        MessageLog.clearAll();
        MainCanvas.setShortValue((short) -1);
        PendingRequest.setBusy(false);
        GameState4.setSessionActive(false);
        GameState4.setSfxOn(false);
        dialogOpen = false;
        GameState3.setSessionType((byte) -1);
        MapScreen.exitRequested = false;
    }

    public final void update() {
        switch (screen) {
            case 1:
                this.map.enter();
                break;
            case 5:
                this.chat.startBattle();
                break;
            case 6:
                this.shop.prepare();
                break;
            case 7:
                ScreenUtil.frameCounter = 0;
                break;
            case 8:
                // A layoutMode of -1 matches no movement case in updateLogic, so the marker starts
                // still, and no hint text is shown yet.
                this.map.layoutMode = -1;
                this.map.redrawNeeded = false;
                byte groupCount = (byte)this.map.iconIdGroups.length;

                for (byte group = 0; group < groupCount; ++group) {
                    byte groupSize = (byte)this.map.iconIdGroups[group].length;

                    for (byte index = 0; index < groupSize; ++index) {
                        // The loop does not stop at a match, so if selectedId appears in several
                        // groups the last one wins.
                        if (selectedId == this.map.iconIdGroups[group][index]) {
                            this.map.pageY = group;
                            this.map.pageX = group;
                            this.map.scrollX = this.map.levelCosts[group];
                            this.map.scrollY = this.map.frameWidths[group];
                        }
                    }
                }
                break;
            case 12:
                // Restarts the reconnect sequence at step 0.
                this.waitFrame = 0;
                break;
        }

        GameLoop.repaintPending = true;
    }

    public final void updateLogic() {
        // While screen 12 runs, no key dispatch, connection check or response processing happens.
        if (screen == 12) {
            this.handleReconnectWait();
            return;
        }

        int keyAction;
        // Only screens 2, 3, 4, 9 and 10 take keys here. The stored action is cleared only for
        // them; other screens get keys through onKey.
        if ((keyAction = GameCanvas.lastAction) != -1 && !dialogOpen) {
            boolean skipClear = false;

            switch (screen) {
                case 2:
                case 3:
                    this.battle.onKey(keyAction);
                    skipClear = true;
                    break;
                case 4:
                    this.clan.onKey(keyAction);
                    skipClear = true;
                    break;
                case 9:
                    this.pvp.onKey(keyAction);
                    skipClear = true;
                    break;
                case 10:
                    this.trade.handleKey(keyAction);
                    skipClear = true;
            }

            if (skipClear) {
                GameCanvas.keyHeld = false;
                GameCanvas.lastKeyCode = -1;
                GameCanvas.lastAction = -1;
            }
        }

        int reconnectSeq = ServerPacketHandler.getMessageSeq();
        // A message sequence of 2 or more counts as a lost connection. The server is told through
        // sendFlag, a message is queued and screen 12 starts the reset.
        if (reconnectSeq >= 2) {
            PacketSender.sendFlag(false, PlayerState.getInstance().dayIndex);
            UiRenderer.showMessage("Потеряно соединение", (byte) 2);
            GameFlow.showLowMemDialog = true;
            changeScreen(12);
        }
        else {
            if (ScreenUtil.frameCounter % 10 == 0) {
                GameCanvas.releasedAction = -1;
            }

            PlayerState player;
            // isHidden acts as a one-shot flag. The effect bonus, per-level stats and skill stats
            // are applied once and the flag is cleared, since applying them again would add the
            // bonuses twice.
            if ((player = PlayerState.getInstance()).isHidden) {
                byte effectType = MapScreen.effectType;
                short effectValue = MapScreen.effectValue;

                // effectType chooses which profile stats receive effectValue, and types not listed
                // add nothing. The casts to short wrap around on overflow.
                switch (effectType) {
                    case 2:
                        player.profile.defense = (short)(player.profile.defense + effectValue);
                        break;
                    case 4:
                        player.profile.agility = (short)(player.profile.agility + effectValue);
                        break;
                    case 8:
                        player.profile.intellect = (short)(player.profile.intellect + effectValue);
                        player.profile.spirit = (short)(player.profile.spirit + effectValue);
                        break;
                    case 10:
                        player.profile.dodge = (short)(player.profile.dodge + effectValue);
                        break;
                    case 14:
                        player.profile.fame = (short)(player.profile.fame + effectValue);
                        break;
                    case 17:
                        player.profile.vitality = (short)(player.profile.vitality + effectValue);
                        player.profile.resist = (short)(player.profile.resist + effectValue);
                }

                byte level = player.level;
                byte i;
                for (i = 0; i < level; ++i) {
                    // Applies entries 0 to level - 1 of weights and extras.
                    MapScreen.addStat(player.weights[i], player.extras[i]);
                }

                byte skillCount = player.phase;
                ItemStats item;
                for (i = 0; i < skillCount; ++i) {
                    // One skill is loaded and applied for each index below phase.
                    MapScreen.applySkillStats(item = MapScreen.loadSkill(player.cooldownIds[i]), i);
                }

                player.isHidden = false;
            }

            // No invite opens on screens 5, 6 or 7, on the clan screen while its own screen is 5,
            // or on battle screen 12 unless it is interactive. An invite also needs the game
            // canvas to be the current display.
            if (screen != 6 && screen != 5 && screen != 7) {
                boolean canOpenInvite = true;
                if (screen == 4) {
                    if (this.clan.screen == 5) {
                        canOpenInvite = false;
                    }
                } else if (screen == 2 && this.battle.screenId == 12) {
                    canOpenInvite = this.battle.battleScreen.isInteractive();
                }

                if (canOpenInvite && InviteController.hasInvite() && Tumo2MIDlet.display.getCurrent() == GameCanvas.getInstance()) {
                    this.trade.handleInvite();
                    this.changeScreenWithArg(10, -1);
                }
            }

            switch (screen) {
                case 0:
                case 7:
                case 12:
                    break;
                case 1:
                    // Example: after resetHelp sets the timer to 250, the first request comes
                    // after 50 ticks on screen 1. Later requests come every 300 ticks, since the
                    // timer restarts at 0. The request carries helpRequests + 1.
                    if (helpRequests < 3) {
                        ++helpTimer;
                        if (helpTimer >= 300) {
                            helpTimer = 0;
                            ScreenUtil.frameCounter = 0;
                            helpPending = true;
                            Settings.setLocked(false);
                            PacketSender.sendByteValue(PlayerState.getInstance().dayIndex, (byte)(helpRequests + 1));
                            changeScreen(11);
                        }
                    }

                    this.map.update();
                    break;
                case 2:
                case 3:
                    this.map.update();
                    this.battle.update();
                    break;
                case 4:
                    this.map.update();
                    this.clan.update();
                    break;
                case 5:
                    this.chat.update();
                    break;
                case 6:
                    this.shop.runStep();
                    break;
                case 8:
                    switch (this.map.layoutMode) {
                        case 0:
                            // Directions 0 and 3 move toward zero and snap to 2 below zero.
                            // Directions 1 and 2 stop the dim image 1 pixel short of the glow
                            // image's edge: with a glow height of 200 and a dim height of 20,
                            // scrollY stops at 179.
                            this.map.scrollX -= 3;
                            if (this.map.scrollX < 0) {
                                this.map.scrollX = 2;
                            }
                            break;
                        case 1:
                            this.map.scrollY += 3;
                            int height = this.map.glowImage.getHeight();
                            if (this.map.scrollY + this.map.dimImage.getHeight() >= height) {
                                this.map.scrollY = (short)(height - this.map.dimImage.getHeight() - 1);
                            }
                            break;
                        case 2:
                            this.map.scrollX += 3;
                            int width = this.map.glowImage.getWidth();
                            if (this.map.scrollX + this.map.dimImage.getWidth() >= width) {
                                this.map.scrollX = (short)(width - this.map.dimImage.getWidth() - 1);
                            }
                            break;
                        case 3:
                            this.map.scrollY -= 3;
                            if (this.map.scrollY < 0) {
                                this.map.scrollY = 2;
                            }
                    }

                    byte hintCount = (byte)this.map.hintTexts.length;

                    for (byte hint = 0; hint < hintCount; ++hint) {
                        // A hint is reached when scrollX is within 5 of its levelCosts entry and
                        // scrollY lies from its frameWidths entry to 10 below it. If the spot is
                        // the same as group pageY's, pageX stays pageY so that group's text is
                        // shown.
                        if (this.map.scrollX >= this.map.levelCosts[hint] - 5 && this.map.scrollX <= this.map.levelCosts[hint] + 5 && this.map.scrollY >= this.map.frameWidths[hint] && this.map.scrollY <= this.map.frameWidths[hint] + 10) {
                            this.map.redrawNeeded = true;
                            if (this.map.levelCosts[hint] == this.map.levelCosts[this.map.pageY] && this.map.frameWidths[hint] == this.map.frameWidths[this.map.pageY]) {
                                this.map.pageX = this.map.pageY;
                            } else {
                                this.map.pageX = hint;
                            }
                            // Returning here skips the pet and hero sync and the response handling
                            // for this tick.
                            return;
                        }

                        // Reset after each miss, so it stays true only when a hint matched and
                        // returned.
                        this.map.redrawNeeded = false;
                    }
                    break;
                case 9:
                    this.map.update();
                    this.pvp.update();
                    break;
                case 10:
                    this.map.update();
                    this.trade.handleCancel();
                    break;
                case 11:
                    // The help reply has arrived once Settings.isLocked() is true. The tag text is
                    // shown and the waiting state ends, so paint switches to the message.
                    if (helpPending && Settings.isLocked()) {
                        Settings.setLocked(false);
                        UiRenderer.showMessage(Settings.getTag(), (byte) 2);
                        helpPending = false;
                    }
                    break;
                default:
                    // Any unknown screen id falls back to screen 7 after queueing a network error
                    // tip.
                    MapScreen.addTip("Произошла ошибка в сети.");
                    changeScreen(7);
            }

            if (screen != 6 && screen != 5) {
                // The pet's exp is reset to zero whenever it exceeds the profile's exp.
                if (player.pet.exp > player.profile.exp) {
                    player.pet.exp = 0;
                }

                // keep the hero's limits in line with the profile and clamp current values
                PlayerState2 hero;
                if ((hero = EntrySlots.getSlot(0)).offX != player.profile.defense) {
                    hero.offX = player.profile.defense;
                }
                if (hero.offY != player.profile.agility) {
                    hero.offY = player.profile.agility;
                }
                if (hero.width > hero.offX) {
                    hero.width = hero.offX;
                }
                if (hero.height > hero.offY) {
                    hero.height = hero.offY;
                }
            }

            if (screen != 7) {
                // Invite responses and pending requests are processed on every screen except 7.
                this.trade.handleResponse();
                PendingRequest.processResponse();
            }
        }
    }

    private void handleReconnectWait() {
        // One step runs on each odd frame, with step = waitFrame / 2, so frames 1, 3, 5 up to 13
        // run steps 0 to 6. Even frames only advance the counter, and frames after 13 do nothing
        // here.
        if (this.waitFrame % 2 == 1) {
            int step;
            if ((step = this.waitFrame / 2) == 0) {
                if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                }
            } else if (step == 1) {
                resetState();
                ServerPacketHandler.setMessageSeq((byte) 0);
                ServerPacketHandler.received = false;
            } else if (step == 2) {
                this.chat.clearBattle();
            } else if (step == 3) {
                this.map.reset();
                PlayerState.getInstance().reset();
            } else if (step == 4) {
                this.map.state.release();
            } else if (step == 5) {
                Settings.setDebug(false);
                ClanData.setHidden(false);
                GameImages.releaseAll();
            } else if (step == 6) {
                // The last step hands control to GameFlow state 14 and GameLoop state 1.
                GameFlow.setState(14);
                GameLoop.setState(1);
            }
        }

        ++this.waitFrame;
    }

    public final void paint(Graphics graphics) {
        switch (screen) {
            case 1:
                this.map.render(graphics);
                break;
            case 2:
            case 3:
                this.map.render(graphics);
                this.battle.paint(graphics);
                break;
            case 4:
                this.map.render(graphics);
                this.clan.paint(graphics);
                break;
            case 5:
                this.map.render(graphics);
                this.chat.paint(graphics);
                break;
            case 6:
                this.shop.draw(graphics);
                break;
            case 7:
                this.map.render(graphics);
                UiRenderer.paintWaiting(graphics);
                break;
            case 8:
                graphics.drawImage(this.map.glowImage, 0, 0, 20);
                graphics.setColor(0);
                // The black panel fills the space from the bottom of the glow image down to 208.
                // The hint text is centred in 176 pixels of width and in the panel height.
                short panelH = (short)(208 - this.map.glowImage.getHeight());
                short panelOffset = (short)this.map.glowImage.getHeight();
                graphics.fillRect(0, panelOffset, 176, panelH);
                graphics.setColor(16777215);
                if (this.map.redrawNeeded) {
                    graphics.drawString(this.map.hintTexts[this.map.pageX], 176 - ScreenUtil.defaultFont.stringWidth(this.map.hintTexts[this.map.pageX]) >> 1, panelOffset + (panelH - ScreenUtil.defaultFont.getHeight() >> 1), 20);
                }

                short blinkOffset = 0;
                if (this.map.redrawNeeded) {
                    // While a hint is shown, the marker bobs by 0 to 2 pixels as frameCounter
                    // advances.
                    blinkOffset = (short)(ScreenUtil.frameCounter % 3);
                }

                graphics.drawImage(this.map.dimImage, this.map.scrollX, this.map.scrollY + blinkOffset, 20);
                break;
            case 9:
                this.map.render(graphics);
                this.pvp.paint(graphics);
                break;
            case 10:
                this.map.render(graphics);
                this.trade.render(graphics);
                break;
            case 11:
                this.map.render(graphics);
                if (helpPending) {
                    UiRenderer.paintWaiting(graphics);
                } else if (helpAskShown) {
                    UiRenderer.paintChoice(graphics);
                } else {
                    UiRenderer.paintMessage(graphics);
                }
                break;
            case 12:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                graphics.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                graphics.drawImage(GameImages.getLoadFrame(), GameConstants.statusCode - GameImages.getLoadFrame().getWidth() >> 1, GameConstants.roundTimer - 50, 20);
                // The clip reveals progress sixths of the load image. With an image width of 60
                // and waitFrame 7, progress 3 reveals 30 pixels, and step 6 shows the full width.
                int progress = this.waitFrame / 2;
                graphics.setClip(GameConstants.statusCode - GameImages.getLoad().getWidth() >> 1, GameConstants.roundTimer - 45, progress * GameImages.getLoad().getWidth() / 6, 4);
                graphics.drawImage(GameImages.getLoad(), GameConstants.statusCode - GameImages.getLoad().getWidth() >> 1, GameConstants.roundTimer - 45, 20);
                graphics.setColor(65280);
                graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                String reconnectMsg = "Вас выкинуло, подождите";
                graphics.drawString(reconnectMsg, GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(reconnectMsg) >> 1, GameConstants.roundTimer - 50 - ScreenUtil.defaultFont.getHeight(), 20);
        }

        // Chat and tips are drawn on every screen except 6. The dialog is drawn last so it sits on
        // top.
        if (screen != 6) {
            this.map.renderChat(graphics);
            MapScreen.renderTip(graphics);
        }

        if (dialogOpen) {
            UiRenderer.paintMessage(graphics);
        }
    }

    public final void onKey(int keyAction) {
        // While the dialog is open it takes every key: 5, 21 or 22 close it, and 3 and 1 scroll
        // it.
        if (dialogOpen) {
            if (keyAction == 5 || keyAction == 21 || keyAction == 22) {
                dialogOpen = false;
            } else if (keyAction == 3) {
                UiRenderer.scrollMessageUp();
            } else if (keyAction == 1) {
                UiRenderer.scrollMessageDown();
            }

            GameCanvas.lastAction = -1;
            GameCanvas.keyHeld = false;
            GameCanvas.lastAction = -1;
            GameCanvas.lastKeyCode = -1;
        } else {
            switch (screen) {
                case 1:
                    this.map.onCommand(keyAction);
                    break;
                case 5:
                    this.chat.handleKey(keyAction);
                    GameCanvas.lastAction = -1;
                    GameCanvas.keyHeld = false;
                    break;
                case 7:
                    GameCanvas.lastAction = -1;
                    GameCanvas.keyHeld = false;
                    break;
                case 8:
                    switch (keyAction) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Keys 0 to 3 set the direction updateLogic moves the marker on each
                            // tick, until another direction key is pressed.
                            this.map.layoutMode = (byte) keyAction;
                            break;
                        case 22:
                            changeScreen(1);
                    }

                    GameCanvas.lastAction = -1;
                    GameCanvas.keyHeld = false;
                    break;
                case 11:
                    if (!helpPending) {
                        if (!helpAskShown) {
                            // When UiRenderer.handleKey returns true, the help message is closed
                            // and the request is counted. Below 3 requests the player is asked
                            // again; otherwise the timer restarts and play returns to the map.
                            if (UiRenderer.handleKey(keyAction)) {
                                ++helpRequests;
                                if (helpRequests < 3) {
                                    UiRenderer.showConfirm("Вам нужна помощь?", (byte) 2);
                                    helpAskShown = true;
                                    GameCanvas.lastAction = -1;
                                    GameCanvas.keyHeld = false;
                                    break;
                                }

                                helpTimer = 0;
                                changeScreen(1);
                            }
                        } else {
                            // Accepting sends another request with the new count and re-enters
                            // screen 11 so the waiting indicator shows. Key 22 sets the count to
                            // 3, which stops the screen 1 timer until resetHelp runs.
                            if (keyAction == 5 || keyAction == 21) {
                                helpAskShown = false;
                                ScreenUtil.frameCounter = 0;
                                helpPending = true;
                                Settings.setLocked(false);
                                PacketSender.sendByteValue(PlayerState.getInstance().dayIndex, (byte)(helpRequests + 1));
                                changeScreen(11);
                            } else if (keyAction == 22) {
                                helpRequests = 3;
                                helpAskShown = false;
                                changeScreen(1);
                            }

                            GameCanvas.lastAction = -1;
                            GameCanvas.keyHeld = false;
                            break;
                        }
                    }

                    GameCanvas.lastAction = -1;
                    GameCanvas.keyHeld = false;
            }

            // Unless the key is held, the action is cleared after handling.
            if (!GameCanvas.keyHeld) {
                GameCanvas.lastAction = -1;
                GameCanvas.lastKeyCode = -1;
            }
        }
    }

    public static void changeScreen(int newScreen) {
        // Requests are ignored while on screen 6 until GameLoader.stage reaches 9.
        // changeScreenWithArg has no such guard.
        if (screen == 6 && GameLoader.stage < 9) {
            return;
        }

        previousScreen = screen;
        screen = newScreen;
        // Screen 5 uses a 500 ms timeout and every other screen 5000 ms.
        if (screen == 5) {
            NetConfig.timeoutMs = 500;
        } else {
            NetConfig.timeoutMs = 5000;
        }

        GameLoop.needsInit = true;
        GameLoop.repaintPending = false;
    }

    public static void dispatchEvent(int eventId, int arg) {
        if (instance != null) {
            instance.changeScreenWithArg(eventId, arg);
        }
    }

    private void changeScreenWithArg(int newScreen, int arg) {
        previousScreen = screen;
        screen = newScreen;
        if (screen == 5) {
            NetConfig.timeoutMs = 500;
        } else {
            NetConfig.timeoutMs = 5000;
        }

        // The arg is passed on to the sub-screen for ids 2, 3 and 4. Ids 9 and 10 do their own
        // setup, and other ids only switch.
        if (newScreen == 2) {
            this.battle.changeScreen(arg);
        } else if (newScreen == 3) {
            this.battle.changeScreen(arg);
        } else if (newScreen == 4) {
            this.clan.changeScreen(arg);
        } else if (newScreen == 9) {
            this.pvp.loadImages();
        } else if (newScreen == 10) {
            this.trade.handleRequest();
        }

        GameLoop.needsInit = true;
        GameLoop.repaintPending = false;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean busy) {
        GameManager.busy = busy;
    }

    public static boolean isDialogOpen() {
        return dialogOpen;
    }

    public static void setDialogOpen(boolean open) {
        dialogOpen = open;
    }

    public static void resetHelp() {
        helpAskShown = false;
        // Only profiles of kind 1 get help prompts, with the timer at 250 so the first request
        // comes after 50 ticks on screen 1. Any other kind sets the count to 3, which disables the
        // prompts.
        if (PlayerState.getInstance().profile.kind == 1) {
            helpRequests = 0;
            helpTimer = 250;
        } else {
            helpRequests = 3;
        }
    }
}
