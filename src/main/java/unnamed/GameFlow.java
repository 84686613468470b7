/*
 * Runs a screen state machine held in the static field state. enterState sets up the new screen,
 * updateState advances it each frame, render draws it and handleKey reacts to input, each picking
 * its branch from state. setState only records the change and raises GameLoop.needsInit, so the
 * per-screen setup in enterState happens only when enterState is called afterwards. Most screens
 * hand ticking, painting and keys to the shared AccountForm in gameView. The title, low-memory,
 * preparing and connect screens, and the six-entry menu in SERVER_LOADING, are handled here. From
 * the title, the flow goes to PREPARING, or through LOW_MEMORY first when memory is short, and
 * from there to SERVER_CONNECT.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameFlow {
    
    // Game state constants
    private static final byte   MAIN_MENU = 1;
    /**
     * State codes are compared with the static state in every switch below; 16 has no named
     * constant but setState still lists it.
     */
    private static final int    SERVER_LOADING = 2;
    private static final int    GAME_RUNNING = 3;
    private static final int    NEW_CHARACTER = 4;
    private static final int    CHANGE_SERVER = 5;
    private static final int    HELP_SCREEN = 6;
    private static final int    RELOGIN = 7;
    private static final int    GAME_LOBBY = 8;
    private static final int    MERCHANT = 9;
    private static final int    PVP_MENU = 10;
    private static final int    SERVER_CONNECT = 11;
    private static final int    VIEW_CONTENT = 12;
    private static final int    HALL_OF_FAME = 13;
    private static final int    PREPARING = 14;

    /**
     * BATTLEFIELD is painted and receives keys, but neither enterState nor updateState has a case
     * for it, so it is never ticked here.
     */
    private static final int    BATTLEFIELD = 15;

    private static final int    CASTLE_VIEW = 17;
    /**
     * Entered only from the title when the memory check fails; like MAIN_MENU and GAME_RUNNING it
     * skips gameView.enterState.
     */
    private static final int    LOW_MEMORY = 99;
    
    /**
     * Loaded as image 0 on entering MAIN_MENU; the title draws only while this is non-null, and it
     * is released on entering PREPARING or leaving that screen.
     */
    private Image  _titleScreen;
    /**
     * Loaded as image 1 on entering PREPARING and used as a readiness gate: while null, PREPARING
     * neither ticks, draws nor accepts key 6.
     */
    private Image  _battleLog;
    /**
     * Cached after the first HELP_SCREEN entry, so the text file is read and the description set
     * up only once.
     */
    private String _helpText;
    /**
     * Set to -1 on entering SERVER_LOADING and overwritten with _menuSelection only when a confirm
     * key is pressed there.
     */
    public static byte   selectedIndex;
    
    /**
     * Cursor of the SERVER_LOADING menu; it wraps within _menuMinRange.._menuMaxRange, 0..5,
     * matching the six confirm cases in handleKey.
     */
    private byte _menuSelection;
    private byte _menuMinRange = (byte) 0;
    private byte _menuMaxRange = (byte) 5;
    
    
    // Game state
    public static int        state;
    /**
     * Written by setState just before state changes.
     */
    public static int        previousState;
    
    private boolean _showDialog = false;
    
    /**
     * Set when key 3 jumps from PREPARING to RELOGIN; RELOGIN entry then puts the cursor back to
     * 0.
     */
    public static boolean    menuReseted = false;
    
    public AccountForm gameView = AccountForm.getInstance();

    // Popup flags for the state PREPARING
    public static boolean    showWapDialog = false;
    /**
     * While either flag is set, PREPARING sends keys only to that dialog and skips its normal
     * keys; the link dialog is checked first.
     */
    public static boolean    showLowMemDialog = false;

    // ============================================
    // CONSTRUCTOR
    // ============================================
    
    public GameFlow() {
        // Assigned directly rather than through setState, so previousState and GameLoop.needsInit
        // are left untouched.
        state = MAIN_MENU;
        GameManager.screen = 0;    
    }
    
    // ============================================
    // EVENT HANDLERS
    // ============================================
    
    /**
     * Event handler - called when entering a new state.
     */
    public final void enterState() {
        // Delegate to GameView for game states
        if (state != MAIN_MENU && state != GAME_RUNNING && state != LOW_MEMORY) {
            // Runs before the switch, so the figure fields assigned below are written after
            // gameView has handled its own entry.
            gameView.enterState();
        }
        
        switch (state) {
            case MAIN_MENU:
                _titleScreen = ScreenUtil.loadImageById(0);
                break;
                
            case SERVER_LOADING:
                ServerPacketHandler.received = false;
                _battleLog = null;
                // The saved login is copied into gameView only when loadLogin returns true;
                // otherwise phone and password keep their earlier values.
                if (ScreenUtil.loadLogin()) {
                    gameView.phone = AccountForm.loginPhone;
                    gameView.password = gameView.loginPassword;
                }
                gameView.figureIndex = 0;
                gameView.figureMode = 0;
                // No entry is confirmed yet and the cursor starts at the top each time this menu
                // is entered.
                selectedIndex = -1;
                _menuSelection = (byte) 0;
                break;

            case NEW_CHARACTER:
                gameView.figureIndex = 2;
                gameView.figureMode = 3;
                break;
                
            case CHANGE_SERVER:
                gameView.figureIndex = 1;
                gameView.figureMode = 2;
                break;
                
            case HELP_SCREEN:
                gameView.figureIndex = 6;
                if (_helpText == null) {
                    _helpText = TextResources.getInstance().loadText("txt/help.txt");
                    UiRenderer.showDescription("", _helpText);
                }
                break;
               
            case RELOGIN:
                gameView.figureIndex = 4;
                // The four branches cover every combination of the two flags, so one always
                // applies: sound on and online gives 7, on and offline 8, off and online 9, off
                // and offline 10.
                if (SoundManager.enabled && NetConfig.online) {
                    gameView.figureMode = 7;
                } else if (SoundManager.enabled && !NetConfig.online) {
                    gameView.figureMode = 8;
                } else if (!SoundManager.enabled && NetConfig.online) {
                    gameView.figureMode = 9;
                } else if (!SoundManager.enabled && !NetConfig.online) {
                    gameView.figureMode = 10;
                }
                if (menuReseted) {
                    _menuSelection = (byte) 0;
                }
                break;
                
            case GAME_LOBBY:
            case CASTLE_VIEW:
                gameView.figureIndex = 0;
                gameView.figureMode = 1;
                break;
                
            case MERCHANT:
                gameView.figureIndex = 3;
                gameView.figureMode = 4;
                break;
                
            case PVP_MENU:
                gameView.figureIndex = 3;
                gameView.figureMode = 5;
                break;
                
            case PREPARING:
                PacketSender.setBasePath("http://game-server.example:11110");
                ServerPacketHandler.received = false;
                SoundManager.play(0);
                // Restarts the frame count for the new screen.
                ScreenUtil.frameCounter = 0;
                // The title image is dropped before the second image is loaded.
                _titleScreen = null;
                _battleLog = ScreenUtil.loadImageById(1);
                break;
                
            default:
                break;
        }
        // Raised after every entry, including states for which setState just cleared it.
        GameLoop.repaintPending = true;
    }
    
    /**
     * Event handler - called every frame update.
     */
    public final void updateState() {
        // Checked every frame before the switch, whatever the state. Once the sequence reaches 2,
        // an INFO alert shows for 2000 ms and then returns to GameLoop.display.
        if (ServerPacketHandler.getMessageSeq() >= 2) {
            Tumo2MIDlet.display.setCurrent(gameView.createAlert(
                "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                "\u041f\u043b\u043e\u0445\u0430\u044f \u0441\u0432\u044f\u0437\u044c, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437",
                AlertType.INFO, 2000), GameLoop.display);
            // The flow goes back to PREPARING, sends the flag with the current dayIndex and resets
            // the sequence to 0, so the alert fires once each time the threshold is reached.
            setState(PREPARING);
            PacketSender.sendFlag(false, PlayerState.getInstance().dayIndex);
            ServerPacketHandler.setMessageSeq((byte) 0);
        }
        switch (state) {
            case MAIN_MENU:
                // frameCounter is not advanced here. After more than 40 frames both memory figures
                // are checked in bytes. For example, free 250000 fails the 300000 test and leads
                // to LOW_MEMORY even if total is 900000.
                if (ScreenUtil.frameCounter > 40) {
                    if (Runtime.getRuntime().freeMemory() >= 300000L &&
                            Runtime.getRuntime().totalMemory() >= 700000L) {
                        setState(PREPARING);
                    } else {
                        // The counter is reset so that LOW_MEMORY waits its own 20 frames from
                        // zero.
                        ScreenUtil.frameCounter = 0;
                        setState(LOW_MEMORY);
                    }
                }
                break;

            case LOW_MEMORY:
                if (ScreenUtil.frameCounter > 20) {
                    // Moves on without checking memory again.
                    setState(PREPARING);
                }
                break;

            case PREPARING:
                if (_battleLog == null) {
                    break;
                }
                gameView.onTick();
                break;

            case SERVER_LOADING:
                gameView.onTick();
                break;

            // HALL_OF_FAME and BATTLEFIELD are absent from this list, so they fall to default and
            // are not ticked.
            case GAME_RUNNING:
            case NEW_CHARACTER:
            case CHANGE_SERVER:
            case GAME_LOBBY:
            case MERCHANT:
            case HELP_SCREEN:
            case RELOGIN:
            case CASTLE_VIEW:
            case PVP_MENU:
            case SERVER_CONNECT:
            case VIEW_CONTENT:
                gameView.onTick();
                break;

            default:
                break;
        }
    }
    
    /**
     * Event handler - called when the screen needs rendering.
     */
    public final void render(Graphics g) {
        // Nothing is drawn while the loop is stopped.
        if (!GameLoop.running) {
            return;
        }
        switch (state) {
            case MAIN_MENU:
                if (_titleScreen == null) {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                ScreenUtil.drawImageCentered(g, _titleScreen);
                break;
                
            case SERVER_LOADING:
                gameView.paint(g);
                
                // Draw selection cursor
                if (gameView.pointerImage != null) {
                    g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                    // Anchor 20 is TOP|LEFT. The row is 83 + 41 * (selection % 4): entry 0 gives
                    // 83 and entry 3 gives 206, while entries 4 and 5 wrap to 83 and 124. They are
                    // told apart only by figureMode 6.
                    g.drawImage(gameView.pointerImage, 79, 83 + 41 * (_menuSelection % 4), 20);
                }
                
                // Draw dialog overlay if active
                if (_showDialog) {
                    UiRenderer.paintMessage(g);
                }
                break;
                
            case GAME_RUNNING:
                gameView.paint(g);
                break;
                
            case NEW_CHARACTER:
                gameView.paint(g);
                break;
                
            case CHANGE_SERVER:
                gameView.paint(g);
                break;
                
            case HELP_SCREEN:
                gameView.paint(g);
                
                // Draw fade overlay
                g.setColor(16777215);
                ScreenUtil.drawAlphaRegion(g, 0, 0, GameConstants.statusCode, GameConstants.roundTimer, 0, 150);
                
                // Draw help text if loaded
                if (_helpText != null) {
                    // The description was set up once, when the help text was first loaded in
                    // enterState.
                    UiRenderer.paintDescription(g, false);
                }
                break;
                
            case RELOGIN:
                gameView.paint(g);
                break;
                
            case GAME_LOBBY:
            case CASTLE_VIEW:
                gameView.paint(g);
                break;
                
            case MERCHANT:
                gameView.paint(g);
                break;
                
            case PVP_MENU:
                gameView.paint(g);
                break;

            case SERVER_CONNECT:
                UiRenderer.paintWaiting(g);
                break;

            case BATTLEFIELD:
                gameView.paint(g);
                break;
                
            case PREPARING:
                if (_battleLog == null) {
                    break;
                }
                g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                ScreenUtil.drawImageCentered(g, _battleLog);
                // Draw controls hint
                g.setColor(16711680);
                g.drawString("1 \u0432\u043e\u0439\u0442\u0438 2 \u043e\u043f\u0446\u0438\u0438 3 \u0432\u044b\u0445\u043e\u0434", GameConstants.statusCode / 2, GameConstants.roundTimer - 25, 33);
                if (showWapDialog) {
                    // When both flags are set, the message is painted over the choice.
                    UiRenderer.paintChoice(g);
                }
                if (showLowMemDialog) {
                    UiRenderer.paintMessage(g);
                }
                break;
                
            case LOW_MEMORY:
                // Low memory warning screen
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                g.setColor(16777215);
                // Subtraction binds tighter than the shift, so x is (statusCode - width) / 2; for
                // example 240 and 80 give 80, which centres the line.
                g.drawString("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435", GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435") >> 1, 20, 20);
                // The remaining lines use fixed left edges and rows 20 pixels apart, anchored
                // TOP|LEFT.
                g.drawString("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u043a \u043f\u0430\u043c\u044f\u0442\u0438", 32, 60, 20);
                g.drawString("\u0418\u0433\u0440\u0430 \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430, \u043d\u0435\u0442 \u0433\u0430\u0440\u0430\u043d\u0442\u0435\u0439 \u0447\u0442\u043e \u0432\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u0437\u0430\u0439\u0442\u0438", 2, 80, 20);
                g.drawString("\u0417\u0430\u043a\u0440\u043e\u0439\u0442\u0435 \u043d\u0435\u043d\u0443\u0436\u043d\u044b\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f", 2, 100, 20);
                g.drawString("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u043a \u043f\u0430\u043c\u044f\u0442\u0438", 2, 120, 20);
                break;

            default:
                break;
        }
    }

    /**
     * Event handler - called on key input.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case SERVER_LOADING:
                if (_showDialog) {
                    // Dialog is open, forward input
                    if (UiRenderer.handleKey(keyCode)) {
                        _showDialog = false;
                    }
                    return;
                }
                // Keys 5 and 21 confirm, 22 jumps to CASTLE_VIEW, and 3 and 1 move the cursor back
                // and forward.
                if ((keyCode == 5) || (keyCode == 21)) {
                    // Confirm selection
                    selectedIndex = _menuSelection;
                    switch (selectedIndex) {
                        case 0:
                            setState(GAME_RUNNING);
                            // The connection fields are reset after the state change, on every
                            // confirm of entry 0.
                            this.gameView.connected = false;
                            this.gameView.connectStage = 0;
                            break;
                        case 1:
                            setState(NEW_CHARACTER);
                            break;
                        case 2:
                            setState(CHANGE_SERVER);
                            break;
                        case 3:
                            setState(HELP_SCREEN);
                            break;
                        case 4:
                            setState(RELOGIN);
                            break;
                        case 5:
                            // Stopping the loop returns straight away, so the repaint request at
                            // the end is skipped.
                            GameLoop.running = false;
                            return;
                        default:
                            break;
                    }
                } else if (keyCode == 22) {
                    setState(CASTLE_VIEW);
                } else if (keyCode == 3) {
                    // Move selection back, wrapping around
                    _menuSelection = (byte) (_menuSelection - 1);
                    if (_menuSelection < _menuMinRange) {
                        _menuSelection = _menuMaxRange;
                    }
                } else if (keyCode == 1) {
                    // Move selection forward, wrapping around
                    _menuSelection = (byte) (_menuSelection + 1);
                    if (_menuSelection > _menuMaxRange) {
                        _menuSelection = _menuMinRange;
                    }
                }
                // Update figure animation based on selection
                if (_menuSelection > 3) {
                    this.gameView.figureMode = 6;
                } else {
                    this.gameView.figureMode = 0;
                }
                break;
                
            case GAME_RUNNING:
                this.gameView.handleKey(keyCode);
                break;
                
            case NEW_CHARACTER:
                this.gameView.handleKey(keyCode);
                break;
                
            case CHANGE_SERVER:
                this.gameView.handleKey(keyCode);
                break;
                
            case HELP_SCREEN:
                this.gameView.handleKey(keyCode);
                break;
                
            case RELOGIN:
                this.gameView.handleKey(keyCode);
                break;
                
            case GAME_LOBBY:
            case CASTLE_VIEW:
                this.gameView.handleKey(keyCode);
                break;
                
            case MERCHANT:
                this.gameView.handleKey(keyCode);
                break;
                
            case PVP_MENU:
                this.gameView.handleKey(keyCode);
                break;

            case BATTLEFIELD:
                this.gameView.handleKey(keyCode);
                break;
                
            case PREPARING:
                if (showWapDialog) {
                    if (keyCode == 5 || keyCode == 21) {
                        showWapDialog = false;
                        try {
                            // Under MIDP, a true result means the MIDlet must exit before the
                            // request is served, so the loop is stopped. An exception only prints
                            // a trace and the game keeps running.
                            if (((MIDlet) GameLoop.midlet).platformRequest("http://wap.portal.example")) {
                                GameLoop.running = false;
                            }
                        } catch (ConnectionNotFoundException ex) {
                            ((Throwable) ex).printStackTrace();
                        }
                    } else if (keyCode == 22) {
                        // Key 22 closes the dialog; any other key is ignored while it is open.
                        showWapDialog = false;
                    }
                    break;
                }
                if (showLowMemDialog) {
                    if (UiRenderer.handleKey(keyCode)) {
                        showLowMemDialog = false;
                    }
                    break;
                }
                if (keyCode == 6) {
                    // Ignored until the image from entering PREPARING has loaded; once it has, a
                    // heartbeat is sent, SERVER_CONNECT is entered and both images are released.
                    if (_battleLog != null) {
                        PacketSender.setBasePath("http://game-server.example:11110");
                        PacketSender.sendHeartbeat();
                        setState(SERVER_CONNECT);
                        _battleLog = null;
                        _titleScreen = null;
                    }
                } else if (keyCode == 8) {
                    GameLoop.running = false;
                    return;
                } else if (keyCode == 3 & GameCanvas.lastKeyCode == 50) {
                    // Key 3 after key code 50: go directly to RELOGIN
                    _battleLog = null;
                    _titleScreen = null;
                    menuReseted = true;
                    setState(RELOGIN);
                }
                break;
                
            default:
                break;
        }
        
        // Reached after all key handling except the two branches that stop the loop.
        GameLoop.repaintPending = true;
    }

    // ============================================
    // STATE MANAGEMENT
    // ============================================
    
    /**
     * Switches to a new state and remembers the previous one.
     * Repainting is requested for every state except 12, 13 and 16.
     * 
     * @param newState the state to switch to
     */
    public static void setState(int newState) {
        previousState = state;
        state = newState;
        // Raised on every call, even when newState equals the current state.
        GameLoop.needsInit = true;
        
        switch (state) {
            case VIEW_CONTENT:
            case HALL_OF_FAME:
            case 16:
                GameLoop.repaintPending = false;
                break;
            default:
                GameLoop.repaintPending = true;
                break;
        }
    }
}
