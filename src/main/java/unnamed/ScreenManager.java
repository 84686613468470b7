/*
 * Holds one current screen id and routes each frame's update, key and paint calls to the screen
 * object registered for that id. changeScreen or switchScreen creates screen objects lazily,
 * preloads that screen's images and calls its entry method. disposeScreen releases the images and
 * drops the reference, so the next visit builds a new object. Every dispatch checks the reference
 * for null, so an id whose object was never created, or was disposed, does nothing. Id 16 has no
 * object, and its key and paint handling live in this class.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
    public GameManager panel;
    /**
     * Set by each constructor call, so the most recently built manager is the one returned.
     */
    private static ScreenManager instance;
    /**
     * Current screen id. The starting value of -1 matches no branch, so nothing updates, receives
     * keys or paints until a screen is chosen.
     */
    public int screenId;
    /**
     * Starts at 4; being private, it changes only through setDefaultScreen.
     */
    private static int defaultScreen = 4;
    /**
     * Screen objects, one per id. Each stays null until its id is first entered and goes back to
     * null when disposed.
     */
    public UserMenu2 loadingScreen;
    public UserMenuScreen mainMenuScreen;
    public ClothesShop shopScreen;
    private MapListScreen sceneScreen;
    public SkillMenu battleScreen;
    private CategoryMenu mapScreen;
    private PlayerListScreen selectScreen;
    private ChatForm gameCanvasScreen;
    private ListMenu dialogScreen;
    private WashScreen bagScreen;
    private QuestScreen2 roleScreen;
    public InventoryScreen itemScreen;
    private DealScreen skillScreen;
    private TeamMenu tipScreen;
    private MatchFlow chatScreen;
    private ClanMemberMenu mailScreen;
    public UserMenu petScreen;
    private InfoScreen taskScreen;
    private RolePanel friendScreen;
    private PetController rankScreen;

    /**
     * Registering here makes getInstance usable as soon as the constructor returns, before any
     * screen is chosen.
     */
    public ScreenManager() {
        instance = this;
        screenId = -1;
    }

    /**
     * Returns null until a ScreenManager has been constructed.
     */
    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * Ids 1, 6, 19 and 22 have no per-frame work here. Ids 10, 13, 14, 16, 17 and 18 fall through
     * every branch.
     */
    public final void update() {
        // When the current screen's object is null, control drops out of the chain and that frame
        // does nothing.
        if (screenId == 0) {
            if (loadingScreen != null) {
                UserMenu2.refresh();
                return;
            }
        } else if (screenId == 1) {
            if (mainMenuScreen != null) {
                return;
            }
        } else if (screenId == 2) {
            if (shopScreen != null) {
                shopScreen.update();
                return;
            }
        } else if (screenId == 3) {
            if (sceneScreen != null) {
                sceneScreen.update();
                return;
            }
        } else if (screenId == 4) {
            if (mapScreen != null) {
                // CategoryMenu.call, and likewise PlayerListScreen.update and UserMenu2.refresh,
                // are static, so the instance check only makes sure the screen has been entered.
                CategoryMenu.call();
                return;
            }
        } else if (screenId == 5) {
            if (selectScreen != null) {
                PlayerListScreen.update();
                return;
            }
        } else if (screenId == 6) {
            if (gameCanvasScreen != null) {
                return;
            }
        } else if (screenId == 7) {
            if (dialogScreen != null) {
                dialogScreen.update();
                return;
            }
        } else if (screenId == 8) {
            // Some screens are stepped by methods other than update: 8 by onWashResult, 20 by
            // advance, 23 by open and 24 by show.
            if (bagScreen != null) {
                bagScreen.onWashResult();
                return;
            }
        } else if (screenId == 9) {
            if (roleScreen != null) {
                roleScreen.update();
                return;
            }
        } else if (screenId == 11) {
            if (itemScreen != null) {
                itemScreen.update();
                return;
            }
        } else if (screenId == 12) {
            if (battleScreen != null) {
                battleScreen.update();
                return;
            }
        } else if (screenId == 15) {
            if (skillScreen != null) {
                skillScreen.update();
                return;
            }
        } else if (screenId != 16) {
            if (screenId == 19) {
                if (tipScreen != null) {
                    return;
                }
            } else if (screenId == 20) {
                if (chatScreen != null) {
                    chatScreen.advance();
                    return;
                }
            } else if (screenId == 21) {
                if (mailScreen != null) {
                    mailScreen.update();
                    return;
                }
            } else if (screenId == 22) {
                if (petScreen != null) {
                    return;
                }
            } else if (screenId == 23) {
                if (taskScreen != null) {
                    taskScreen.open();
                    return;
                }
            } else if (screenId == 24) {
                if (friendScreen != null) {
                    friendScreen.show();
                    return;
                }
            } else if (screenId == 25) {
                if (rankScreen != null) {
                    rankScreen.update();
                }
            }
        }
    }

    /**
     * Keys go only to the current screen, unchanged, through either handleKey or onKey. Id 6 gets
     * nothing here; changeScreen hands the display to its form instead.
     */
    public final void onKey(int key) {
        if (screenId == 0) {
            if (loadingScreen != null) {
                loadingScreen.handleKey(key);
                return;
            }
        } else if (screenId == 1) {
            if (mainMenuScreen != null) {
                mainMenuScreen.handleKey(key);
                return;
            }
        } else if (screenId == 2) {
            if (shopScreen != null) {
                shopScreen.onKey(key);
                return;
            }
        } else if (screenId == 3) {
            if (sceneScreen != null) {
                sceneScreen.handleKey(key);
                return;
            }
        } else if (screenId == 4) {
            if (mapScreen != null) {
                mapScreen.onKey(key);
                return;
            }
        } else if (screenId == 5) {
            if (selectScreen != null) {
                selectScreen.handleKey(key);
                return;
            }
        } else if (screenId != 6) {
            if (screenId == 7) {
                if (dialogScreen != null) {
                    dialogScreen.handleKey(key);
                    return;
                }
            } else if (screenId == 8) {
                if (bagScreen != null) {
                    bagScreen.handleKey(key);
                    return;
                }
            } else if (screenId == 9) {
                if (roleScreen != null) {
                    roleScreen.handleKey(key);
                    return;
                }
            } else if (screenId == 11) {
                if (itemScreen != null) {
                    itemScreen.onKey(key);
                    return;
                }
            } else if (screenId == 12) {
                if (battleScreen != null) {
                    battleScreen.handleKey(key);
                    return;
                }
            } else if (screenId == 15) {
                if (skillScreen != null) {
                    skillScreen.handleKey(key);
                    return;
                }
            } else {
                if (screenId == 16) {
                    // Runs without a null check, since id 16 has no screen object.
                    onRepairKey(key);
                    return;
                }
                if (screenId == 19) {
                    if (tipScreen != null) {
                        tipScreen.handleKey(key);
                        return;
                    }
                } else if (screenId == 20) {
                    if (chatScreen != null) {
                        chatScreen.onKey(key);
                        return;
                    }
                } else if (screenId == 21) {
                    if (mailScreen != null) {
                        mailScreen.handleKey(key);
                        return;
                    }
                } else if (screenId == 22) {
                    if (petScreen != null) {
                        petScreen.onKey(key);
                        return;
                    }
                } else if (screenId == 23) {
                    if (taskScreen != null) {
                        taskScreen.handleKey(key);
                        return;
                    }
                } else if (screenId == 24) {
                    if (friendScreen != null) {
                        friendScreen.onKey(key);
                        return;
                    }
                } else if (screenId == 25) {
                    if (rankScreen != null) {
                        rankScreen.handleKey(key);
                    }
                }
            }
        }
    }

    /**
     * Mirrors onKey: each id paints through its own object, and ids 0, 1 and 22 pass false as a
     * second argument. Id 6 paints nothing, and id 16 paints only the current UiRenderer message.
     */
    public final void paint(Graphics graphics) {
        if (screenId == 0) {
            if (loadingScreen != null) {
                loadingScreen.paint(graphics, false);
                return;
            }
        } else if (screenId == 1) {
            if (mainMenuScreen != null) {
                mainMenuScreen.render(graphics, false);
                return;
            }
        } else if (screenId == 2) {
            if (shopScreen != null) {
                shopScreen.paint(graphics);
                return;
            }
        } else if (screenId == 3) {
            if (sceneScreen != null) {
                sceneScreen.paint(graphics);
                return;
            }
        } else if (screenId == 4) {
            if (mapScreen != null) {
                mapScreen.paint(graphics);
                return;
            }
        } else if (screenId == 5) {
            if (selectScreen != null) {
                selectScreen.paint(graphics);
                return;
            }
        } else if (screenId != 6) {
            if (screenId == 7) {
                if (dialogScreen != null) {
                    dialogScreen.paint(graphics);
                    return;
                }
            } else if (screenId == 8) {
                if (bagScreen != null) {
                    bagScreen.paint(graphics);
                    return;
                }
            } else if (screenId == 9) {
                if (roleScreen != null) {
                    roleScreen.paint(graphics);
                    return;
                }
            } else if (screenId == 11) {
                if (itemScreen != null) {
                    itemScreen.render(graphics);
                    return;
                }
            } else if (screenId == 12) {
                if (battleScreen != null) {
                    battleScreen.render(graphics);
                    return;
                }
            } else if (screenId == 15) {
                if (skillScreen != null) {
                    skillScreen.paint(graphics);
                    return;
                }
            } else {
                if (screenId == 16) {
                    paintDefault(graphics);
                    return;
                }
                if (screenId == 19) {
                    if (tipScreen != null) {
                        tipScreen.paint(graphics);
                        return;
                    }
                } else if (screenId == 20) {
                    if (chatScreen != null) {
                        chatScreen.paint(graphics);
                        return;
                    }
                } else if (screenId == 21) {
                    if (mailScreen != null) {
                        mailScreen.paint(graphics);
                        return;
                    }
                } else if (screenId == 22) {
                    if (petScreen != null) {
                        petScreen.paint(graphics, false);
                        return;
                    }
                } else if (screenId == 23) {
                    if (taskScreen != null) {
                        taskScreen.paint(graphics);
                        return;
                    }
                } else if (screenId == 24) {
                    if (friendScreen != null) {
                        friendScreen.paint(graphics);
                        return;
                    }
                } else if (screenId == 25) {
                    if (rankScreen != null) {
                        rankScreen.render(graphics);
                    }
                }
            }
        }
    }

    // Screens 8 and above are checked against the current screen id, not the argument
    private void preloadScreen(int screen) {
        // Both callers set screenId to the argument first, so the two kinds of check agree there.
        // Ids 11, 16 and any id outside 5, 7, 8, 15, 19 and 25 load nothing.
        if (screen == 5) {
            GameImages.loadIconSetA();
            GameImages.loadIconSetB();
            return;
        } else if (screen == 7) {
            GameImages.loadListMenuBackground();
            GameImages.loadListMenuIcons();
            GameImages.loadListMenuFrames();
            GameImages.loadListMenuButtons();
            return;
        } else if (screenId == 8) {
            GameImages.loadAddPoint();
            GameImages.loadSubPoint();
            GameImages.loadPropBack();
            GameImages.loadPropMagic();
            GameImages.loadWashArrows();
            GameImages.loadRankName();
            GameImages.loadPropPhy();
            return;
        } else if (screenId != 11) {
            if (screenId == 15) {
                GameImages.loadSmallIcon69();
                GameImages.loadSmallIcon70();
                GameImages.loadQiankuang();
                GameImages.loadQiankuang2();
                GameImages.loadSmallIcon71();
                return;
            } else if (screenId == 19) {
                GameImages.loadTeamLeader();
                return;
            } else if (screenId == 25) {
                // Id 25 loads the add-point image that id 8 also loads.
                GameImages.loadAddPoint();
            }
        }
    }

    /**
     * Mirrors preloadScreen image for image but tests the argument throughout. Ids 8 and 25 both
     * call releaseAddPoint, so disposing either one releases that shared image.
     */
    private void releaseScreenAssets(int screen) {
        if (screen == 5) {
            GameImages.releaseIconSetA();
            GameImages.releaseIconSetB();
            return;
        } else if (screen == 7) {
            GameImages.releaseListMenuBackground();
            GameImages.releaseListMenuIcons();
            GameImages.releaseListMenuFrames();
            GameImages.releaseListMenuButtons();
            return;
        } else if (screen == 8) {
            GameImages.releaseAddPoint();
            GameImages.releaseSubPoint();
            GameImages.releasePropBack();
            GameImages.releasePropMagic();
            GameImages.releaseWashArrows();
            GameImages.releaseRankName();
            GameImages.releasePropPhy();
            return;
        } else if (screen != 11) {
            if (screen == 15) {
                GameImages.releaseSmallIcon69();
                GameImages.releaseSmallIcon70();
                GameImages.releaseQiankuang();
                GameImages.releaseQiankuang2();
                GameImages.releaseSmallIcon71();
                return;
            } else if (screen == 19) {
                GameImages.releaseTeamLeader();
                return;
            } else if (screen == 25) {
                GameImages.releaseAddPoint();
            }
        }
    }

    /**
     * Clears the recorded action, key code and held flag so no input state from the previous
     * screen carries over. It then records the id and preloads images before the screen object is
     * created or reused. Each screen's entry method (reset, open, loadIcons and so on) runs on
     * every visit, not only on creation.
     */
    public final void changeScreen(int id) {
        GameCanvas.lastAction = -1;
        GameCanvas.lastKeyCode = -1;
        GameCanvas.keyHeld = false;
        screenId = id;
        // Must follow the assignment to screenId, because preloadScreen reads that field for ids 8
        // and above.
        preloadScreen(id);
        if (id == 0) {
            if (loadingScreen == null) {
                // Created once and kept; later visits reuse the object until disposeScreen clears
                // it.
                loadingScreen = new UserMenu2(this);
            }
            loadingScreen.loadIcons();
            return;
        } else if (id == 4) {
            if (mapScreen == null) {
                mapScreen = new CategoryMenu(this);
            }
            mapScreen.reset();
            return;
        } else if (id == 3) {
            if (sceneScreen == null) {
                sceneScreen = new MapListScreen(this);
            }
            sceneScreen.activate();
            return;
        } else if (id == 2) {
            if (shopScreen == null) {
                shopScreen = new ClothesShop(this);
            }
            shopScreen.reset();
            return;
        } else if (id == 1) {
            if (mainMenuScreen == null) {
                mainMenuScreen = new UserMenuScreen(this);
            }
            mainMenuScreen.loadIcons();
            return;
        } else if (id == 5) {
            if (selectScreen == null) {
                selectScreen = new PlayerListScreen(this);
            }
            selectScreen.reset();
            return;
        } else if (id == 6) {
            if (gameCanvasScreen == null) {
                gameCanvasScreen = new ChatForm(this);
            }
            // Rebuilds the form's items, clears lastAction once more, and makes the form current
            // on the display, so this manager's paint and onKey do nothing for id 6.
            gameCanvasScreen.buildItems();
            GameCanvas.lastAction = -1;
            Tumo2MIDlet.display.setCurrent(gameCanvasScreen);
            return;
        } else if (id == 7) {
            if (dialogScreen == null) {
                dialogScreen = new ListMenu(this);
            }
            dialogScreen.open();
            return;
        } else if (this.screenId == 8) {
            if (bagScreen == null) {
                bagScreen = new WashScreen(this);
            }
            bagScreen.restart();
            return;
        } else if (this.screenId == 9) {
            if (roleScreen == null) {
                roleScreen = new QuestScreen2(this);
            }
            roleScreen.enable();
            return;
        } else if (this.screenId == 11) {
            if (itemScreen == null) {
                itemScreen = new InventoryScreen(this);
            }
            itemScreen.reset();
            return;
        } else if (this.screenId == 12) {
            if (battleScreen == null) {
                battleScreen = new SkillMenu(this);
            }
            battleScreen.reset();
            return;
        } else if (this.screenId == 15) {
            if (skillScreen == null) {
                skillScreen = new DealScreen(this);
            }
            skillScreen.start();
            return;
        } else if (this.screenId != 16) {
            if (this.screenId == 19) {
                if (tipScreen == null) {
                    tipScreen = new TeamMenu(this);
                }
                tipScreen.open();
                return;
            } else if (this.screenId == 20) {
                if (chatScreen == null) {
                    chatScreen = new MatchFlow(this);
                }
                chatScreen.start();
                return;
            } else if (this.screenId == 21) {
                if (mailScreen == null) {
                    mailScreen = new ClanMemberMenu(this);
                }
                mailScreen.startLoad();
                return;
            } else if (this.screenId == 22) {
                if (petScreen == null) {
                    petScreen = new UserMenu(this);
                }
                petScreen.loadImages();
                return;
            } else if (this.screenId == 23) {
                if (taskScreen == null) {
                    taskScreen = new InfoScreen(this);
                }
                taskScreen.reset();
                return;
            } else if (this.screenId == 24) {
                if (friendScreen == null) {
                    friendScreen = new RolePanel(this);
                }
                friendScreen.reset();
                return;
            } else if (this.screenId == 25) {
                if (rankScreen == null) {
                    rankScreen = new PetController(this);
                }
                rankScreen.reset();
            }
        }
    }

    /**
     * Another entry for ids 3, 5, 9 and 19 that leaves the input fields untouched, unlike
     * changeScreen. For 3 and 9 it calls show instead of activate or enable, for 19 update instead
     * of open, and for 5 the same reset. Any other id is only recorded and preloaded, and no
     * screen object is created.
     */
    public final void switchScreen(int id) {
        screenId = id;
        preloadScreen(id);
        if (screenId == 3) {
            if (sceneScreen == null) {
                sceneScreen = new MapListScreen(this);
            }
            sceneScreen.show();
            return;
        } else if (screenId == 9) {
            if (roleScreen == null) {
                roleScreen = new QuestScreen2(this);
            }
            roleScreen.show();
            return;
        } else if (screenId == 5) {
            if (selectScreen == null) {
                selectScreen = new PlayerListScreen(this);
            }
            selectScreen.reset();
            return;
        } else if (screenId == 19) {
            if (tipScreen == null) {
                tipScreen = new TeamMenu(this);
            }
            tipScreen.update();
        }
    }

    /**
     * Frees the id's images and drops its object but leaves screenId unchanged. If the disposed id
     * is current, update, onKey and paint skip it until a screen change recreates the object. Id
     * 16 and unknown ids clear nothing.
     */
    public final void disposeScreen(int i) {
        releaseScreenAssets(i);
        // Only the reference is cleared; the object itself gets no call before it is dropped.
        if (i == 0) {
            loadingScreen = null;
            return;
        } else if (i == 4) {
            mapScreen = null;
            return;
        } else if (i == 3) {
            sceneScreen = null;
            return;
        } else if (i == 2) {
            shopScreen = null;
            return;
        } else if (i == 1) {
            mainMenuScreen = null;
            return;
        } else if (i == 5) {
            selectScreen = null;
            return;
        } else if (i == 6) {
            gameCanvasScreen = null;
            return;
        } else if (i == 7) {
            dialogScreen = null;
            return;
        } else if (i == 8) {
            bagScreen = null;
            return;
        } else if (i == 9) {
            roleScreen = null;
            return;
        } else if (i == 11) {
            itemScreen = null;
            return;
        } else if (i == 12) {
            battleScreen = null;
            return;
        } else if (i == 15) {
            skillScreen = null;
            return;
        } else if (i != 16) {
            if (i == 19) {
                tipScreen = null;
                return;
            } else if (i == 20) {
                chatScreen = null;
                return;
            } else if (i == 21) {
                mailScreen = null;
                return;
            } else if (i == 22) {
                petScreen = null;
                return;
            } else if (i == 23) {
                taskScreen = null;
                return;
            } else if (i == 24) {
                friendScreen = null;
                return;
            } else if (i == 25) {
                rankScreen = null;
            }
        }
    }

    /**
     * Keys 5, 21 and 22 each close id 16 and move to screen 1 through GameManager's static
     * changeScreen, not this manager's own.
     */
    private void onRepairKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            disposeScreen(16);
            GameManager.changeScreen(1);
        }
    }

    /**
     * Id 16's whole display is the current UiRenderer message, drawn with no panel behind it.
     */
    private static void paintDefault(Graphics graphics) {
        UiRenderer.paintMessage(graphics);
    }

    /**
     * Only stores the id for later readers; this class never switches to it by itself.
     */
    public static void setDefaultScreen(int screen) {
        defaultScreen = screen;
    }

    public static int getDefaultScreen() {
        return defaultScreen;
    }
}
