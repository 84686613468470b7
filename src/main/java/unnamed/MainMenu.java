/*
 * Drives a ten-entry game menu as a small state machine. The int state decides which sub-screen
 * receives update, onKey and paint calls, and state 0 is the scrolling menu itself. Picking an
 * entry either calls setState, which clears pending key input and opens the matching screen, or
 * hands control elsewhere through GameManager.changeScreen. Two overlays sit on top of state 0:
 * confirmOpen for the exit question and pendingFlag for a message that UiRenderer dismisses. The
 * constructor registers this object as the shared instance, and loadImages must run before the
 * menu is painted so the icon array exists.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu {
    /**
     * Index of the highlighted entry; handleKey keeps it between 0 and menuItems.length - 1.
     */
    private int cursor;
    /**
     * Index of the first visible entry; handleKey keeps cursor between scrollOffset and
     * scrollOffset + UiRenderer.visibleCount - 1.
     */
    private int scrollOffset;
    /**
     * Entry labels; their order must match the cursor cases in handleKey and the icon slots filled
     * in loadImages.
     */
    private static final String[] menuItems = {"\u0422\u043e\u0432\u0430\u0440 ", "\u0427\u043e\u043d\u0433\u0436\u0438 ", "\u041c\u0430\u0433\u0430\u0437\u0438\u043d ", "\u0420\u0430\u043d\u0433 ", "\u041a\u0430\u0440\u0442\u0430 ", "\u041f\u043e\u043c\u043e\u0449\u044c ", "\u041e\u0441\u043e\u0431\u0435\u043d\u043d\u043e\u0441\u0442\u0438, \u043d\u0443\u0436\u043d\u043e \u043f\u043e\u043c\u043e\u0447\u044c ", "\u041d\u0430\u0431\u043e\u0440 ", "\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u0432\u0435\u0431\u0441\u0430\u0439\u0442 ", "\u0412\u044b\u0445\u043e\u0434 "};
    private boolean confirmOpen;
    private boolean pendingFlag;
    /**
     * Active sub-screen: 0 menu, 1 itemScreen, 2 recharge form, 3 chatScreen, 4 help text, 5
     * mapScreen, 6 profileScreen, 7 optionsForm, 10 site confirmation, 11 subMenu; it is public so
     * OptionsForm can set it back to 0.
     */
    public int state;
    /**
     * Read from txt/help.txt on first use and reused on every later visit.
     */
    private String helpText;
    private BackpackSellMenu itemScreen;
    private ShopScreen2 chatScreen;
    public SysMenu mapScreen;
    private RankingScreen profileScreen;
    private OptionsForm optionsForm;
    private CharacterMenuScreen subMenu;
    private Image[] images;
    /**
     * Most recently constructed menu, returned by getInstance; it is null until the constructor
     * runs.
     */
    private static MainMenu instance;

    /**
     * Creates four sub-screens up front, each with this menu as its owner; optionsForm and subMenu
     * are only created later, in setState.
     */
    public MainMenu() {
        instance = this;
        this.itemScreen = new BackpackSellMenu(this);
        this.chatScreen = new ShopScreen2(this);
        this.mapScreen = new SysMenu(this);
        this.profileScreen = new RankingScreen(this);
        this.cursor = 0;
        this.scrollOffset = 0;
        this.state = 0;
    }

    public static MainMenu getInstance() {
        return instance;
    }

    /**
     * Clears buffered key state and both overlays and returns to state 0, then loads one icon per
     * entry; the array is allocated only on the first call, so later calls overwrite the same
     * slots.
     */
    public final void loadImages() {
        GameCanvas.lastKeyCode = GameCanvas.lastAction = -1;
        GameCanvas.keyHeld = this.confirmOpen = this.pendingFlag = false;
        this.state = 0;
        if (this.images == null) {
            this.images = new Image[menuItems.length];
        }
        // Slot i is drawn next to menuItems[i], so these paths follow the label order.
        this.images[0] = ScreenUtil.loadImage("sysmenu/91");
        this.images[1] = ScreenUtil.loadImage("sysmenu/9");
        this.images[2] = ScreenUtil.loadImage("usermenu/42");
        this.images[3] = ScreenUtil.loadImage("usermenu/90");
        this.images[4] = ScreenUtil.loadImage("sysmenu/7");
        this.images[5] = ScreenUtil.loadImage("usermenu/51");
        this.images[6] = ScreenUtil.loadImage("sysmenu/8");
        this.images[7] = ScreenUtil.loadImage("sysmenu/30");
        this.images[8] = ScreenUtil.loadImage("sysmenu/19");
        this.images[9] = ScreenUtil.loadImage("usermenu/52");
    }

    /**
     * Per-frame tick for the active sub-screen. States with no tick of their own (0, 4, 5, 10 and
     * unknown values) only request a repaint, and state 7 does nothing while the options form
     * holds the display.
     */
    public final void update() {
        if (this.state == 1) {
            this.itemScreen.update();
        } else if (this.state == 3) {
            this.chatScreen.update();
        } else if (this.state == 6) {
            this.profileScreen.tick();
        } else if (this.state == 2) {
            CardRechargeForm.getInstance().showPhoneAlert();
        } else if (this.state == 7) {
        } else if (this.state == 11) {
            this.subMenu.checkPending();
        } else {
            GameLoop.repaintPending = true;
        }
    }

    /**
     * Routes a key to the active screen; in state 2 keys are ignored here.
     */
    public final void onKey(int key) {
        if (this.state == 1) {
            this.itemScreen.onKey(key);
        } else if (this.state == 0) {
            handleKey(key);
        } else if (this.state == 2) {
        } else {
            if (this.state == 6) {
                this.profileScreen.handleKey(key);
            } else if (this.state == 3) {
                this.chatScreen.handleKey(key);
            } else if (this.state == 4) {
                // Help view: keys 5, 21 and 22 close it, 3 scrolls the text up and 1 scrolls it
                // down.
                if (key == 5 || key == 21 || key == 22) {
                    this.state = 0;
                } else if (key == 3) {
                    UiRenderer.scrollDescriptionUp();
                } else if (key == 1) {
                    UiRenderer.scrollDescriptionDown();
                }
            } else if (this.state == 5) {
                this.mapScreen.handleKey(key);
            } else if (this.state == 7) {
            } else {
                if (this.state == 10) {
                    // Accepting resets the state to 0 before the request, so the menu is already
                    // restored if the request throws.
                    if (key == 5 || key == 21) {
                        this.state = 0;
                        try {
                            // MIDP platformRequest returns true when the MIDlet must exit before
                            // the request can be handled, so the game loop is stopped in that
                            // case.
                            if (((MIDlet) GameLoop.midlet).platformRequest("http://wap.gamesite.example")) {
                                GameLoop.running = false;
                            }
                        } catch (ConnectionNotFoundException e) {
                            // A failed request is only printed, and the menu stays open in state
                            // 0.
                            e.printStackTrace();
                        }
                    } else if (key == 22) {
                        this.state = 0;
                    }
                } else if (this.state == 11) {
                    this.subMenu.handleKey(key);
                }
            }
        }
    }

    /**
     * Key handling for state 0. The exit confirmation takes keys first, then the pending message,
     * and either one blocks normal navigation while it is open.
     */
    private void handleKey(int i) {
        if (this.confirmOpen) {
            if (i == 5 || i == 21) {
                // Confirming exit stops all sound and sends two packets tagged with the player's
                // dayIndex, then switches to screen 12.
                SoundManager.stopAll();
                PacketSender.sendSimpleCommand(PlayerState.getInstance().dayIndex);
                PacketSender.sendFlag(false, PlayerState.getInstance().dayIndex);
                this.confirmOpen = false;
                GameManager.changeScreen(12);
            } else if (i == 22) {
                this.confirmOpen = false;
            }
        } else if (this.pendingFlag) {
            // The message stays until UiRenderer.handleKey returns true for a key.
            if (UiRenderer.handleKey(i)) {
                this.pendingFlag = false;
            }
        } else if (i == 5 || i == 21) {
            if (this.cursor == 0) {
                // Entries 0 and 2 open only once Settings.isReady() is true; before that, the key
                // does nothing.
                if (Settings.isReady()) {
                    setState(1);
                }
            } else if (this.cursor == 1) {
                openSubMenu();
            } else if (this.cursor == 2) {
                if (Settings.isReady()) {
                    setState(5);
                }
            } else if (this.cursor == 3) {
                setState(6);
            } else if (this.cursor == 4) {
                GameManager.changeScreen(8);
            } else if (this.cursor == 5) {
                // Help sets the state directly instead of calling setState, so the held-key state
                // is not cleared on this path.
                this.state = 4;
                if (this.helpText == null) {
                    this.helpText = TextResources.getInstance().loadText("txt/help.txt");
                }
                UiRenderer.showDescription("", this.helpText);
            } else if (this.cursor == 6) {
                setState(11);
            } else if (this.cursor == 7) {
                setState(7);
            } else if (this.cursor == 8) {
                // Entry 8 shows a confirmation and moves to state 10, where onKey acts on the
                // answer.
                StringBuffer s = new StringBuffer();
                s.append("\u0412\u044b \u0440\u0430\u0437\u043e\u0439\u0434\u0435\u043d\u0438\u0442\u0435\u0441\u044c \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u0438 \u043f\u0435\u0440\u0435\u0439\u0434\u0451\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442! ");
                UiRenderer.showConfirm(s.toString(), (byte) 0);
                this.state = 10;
            } else if (this.cursor == 9) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u0439\u0442\u0438?");
                stringBuffer.append("/m");
                stringBuffer.append(" Q- Open Day by Vel ");
                stringBuffer.append("\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u0432\u0435\u0431\u0441\u0430\u0439\u0442 ");
                stringBuffer.append("/m");
                stringBuffer.append("wap.gamesite.example");
                UiRenderer.showConfirm(stringBuffer.toString(), (byte) 0);
                // Entry 9 stays in state 0 and raises the confirmOpen overlay, which the top of
                // this method handles.
                this.confirmOpen = true;
            }
        } else if (i == 22) {
            // Back leaves the menu for the screen that GameManager recorded as previous.
            GameManager.changeScreen(GameManager.previousScreen);
        } else if (i == 3) {
            // Moving up stops at 0, and the window follows once the cursor goes above it. Example:
            // scrollOffset 3 and cursor 3 with key 3 give cursor 2 and scrollOffset 2.
            if (this.cursor > 0) {
                this.cursor--;
            }
            if (this.scrollOffset > this.cursor) {
                this.scrollOffset--;
            }
        } else if (i == 1) {
            // Moving down stops at the last entry. Example: with visibleCount 5, scrollOffset 0
            // and cursor 4, key 1 gives cursor 5, and since 0 + 5 <= 5 the window scrolls to
            // offset 1.
            if (this.cursor + 1 < menuItems.length) {
                this.cursor++;
            }
            if (this.scrollOffset + UiRenderer.visibleCount <= this.cursor) {
                this.scrollOffset++;
            }
        }
    }

    /**
     * Paints the active screen. Overlay states 4, 10 and 11 draw the menu first so it shows
     * beneath them, and states 2 and 7 draw nothing here.
     */
    public final void paint(Graphics g) {
        if (this.state == 1) {
            this.itemScreen.paint(g);
        } else if (this.state == 0) {
            paintMenu(g, false);
        } else if (this.state == 2) {
        } else {
            if (this.state == 6) {
                this.profileScreen.paint(g);
            } else if (this.state == 3) {
                this.chatScreen.paint(g);
            } else if (this.state == 4) {
                paintMenu(g, false);
                // Dims the menu with a translucent region of the size given by
                // GameConstants.statusCode and roundTimer, then draws the help text on top.
                ScreenUtil.drawAlphaRegion(g, 0, 0, GameConstants.statusCode, GameConstants.roundTimer, 0, 150);
                UiRenderer.paintDescription(g, false);
            } else if (this.state == 5) {
                this.mapScreen.render(g, false);
            } else if (this.state != 7) {
                if (this.state == 10) {
                    paintMenu(g, false);
                    UiRenderer.paintChoice(g);
                } else if (this.state == 11) {
                    paintMenu(g, true);
                    this.subMenu.paint(g);
                }
            }
        }
    }

    /**
     * Draws the scrolled list with its icons, then the exit confirmation and the pending message
     * if their flags are set. recheck is passed on to UiRenderer and is true only under the
     * character sub-menu.
     */
    private void paintMenu(Graphics g, boolean recheck) {
        UiRenderer.paintFramedLabel2(g, this.scrollOffset, this.cursor, this.images, recheck);
        if (this.confirmOpen) {
            UiRenderer.paintChoice(g);
        }
        if (this.pendingFlag) {
            UiRenderer.paintMessage(g);
        }
    }

    /**
     * Clears the last key and the held flag before switching, so a key still held from the menu
     * cannot act on the new screen; then opens the matching screen.
     */
    public final void setState(int newState) {
        GameCanvas.lastKeyCode = GameCanvas.lastAction = -1;
        GameCanvas.keyHeld = false;
        this.state = newState;
        if (this.state == 1) {
            this.itemScreen.open();
        } else if (this.state == 3) {
            this.chatScreen.reset();
        } else if (this.state == 5) {
            this.mapScreen.loadIcons();
        } else if (this.state == 6) {
            this.profileScreen.open();
        } else if (this.state == 7) {
            // The form is created once and rebuilt on every visit. Its commandAction sets the
            // state back to 0 and returns the display to the game canvas.
            if (this.optionsForm == null) {
                this.optionsForm = new OptionsForm(this);
            }
            this.optionsForm.buildForm();
            GameCanvas.lastKeyCode = -1;
            Tumo2MIDlet.display.setCurrent(this.optionsForm);
        } else if (this.state == 11) {
            // Created on first entry to state 11; later visits only reset the existing object.
            if (this.subMenu == null) {
                this.subMenu = new CharacterMenuScreen(this);
            }
            this.subMenu.reset();
        }
    }

    /**
     * Resets the recharge form, enters state 2, then sets the form's mode; while the state stays
     * 2, update calls showPhoneAlert every frame.
     */
    private void openSubMenu() {
        CardRechargeForm.getInstance().reset();
        setState(2);
        CardRechargeForm.setMode((byte) 1);
    }
}
