/*
 * Runs one request-and-browse session, stepped by a byte phase that onKey and paint also dispatch
 * on. start sends levelIndex to the server and waits in phase 1, and advance is polled to move
 * through loading into phase 3. Phase 3 browses equipment copied into ClothesShop's static fields,
 * phase 4 shows one entry's details, phase 0 shows player information, and phase 5 shows a message
 * when the player slot check fails. setLevel, setTitle and setMenuIndex fill shared static values
 * that should be set before start, because they pick the request, the heading and the screen to
 * return to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MatchFlow {
    private ScreenManager game;
    /**
     * 0 info text, 1 waiting for notification, 2 loading, 3 browsing, 4 item details, 5 message.
     */
    private byte phase;
    /**
     * Counts advance calls made during phase 2.
     */
    private byte subPhase;
    /**
     * Value that start sends; it is -1 until setLevel is called.
     */
    private static int levelIndex = -1;
    private static String title = "";
    /**
     * Screen switched to when the session ends; it is -1 until setMenuIndex is called.
     */
    private static int menuIndex = -1;

    public MatchFlow(ScreenManager game) {
        this.game = game;
    }

    public final void start() {
        // Clearing the notify flag first makes advance wait for a new notification rather than act
        // on an earlier one.
        GameState.setNotifyEnabled(false);
        this.phase = 1;
        ScreenUtil.frameCounter = 0;
        PacketSender.sendIntValue(PlayerState.getInstance().dayIndex, levelIndex);
    }

    public final void advance() {
        if (this.phase == 1) {
            // Phase 1 returns on every call until GameState.isNotifyEnabled() becomes true.
            if (!GameState.isNotifyEnabled()) {
                return;
            }
            // Any self slot other than 0 ends the session with a message in phase 5.
            if (GameState.getSelfSlot() != 0) {
                UiRenderer.showMessage(" Игрок вышел ", (byte) 2);
                this.phase = 5;
                return;
            }
            this.subPhase = 0;
            this.phase = 2;
            ScreenUtil.frameCounter = 0;
        } else if (this.phase == 2) {
            // Loading is spread over calls: the first does nothing, the second loads equipment
            // images, and the third copies the GameState items into ClothesShop and enters phase 3
            // with entry 1 selected.
            this.subPhase++;
            if (this.subPhase == 2) {
                GameImages.loadEquipBack();
            } else if (this.subPhase == 3) {
                this.phase = 3;
                ClothesShop.clothes = GameState.getItems();
                ClothesShop.clothesCount = ClothesShop.clothes.length;
                ClothesShop.resetCursor();
                ClothesShop.selected = 1;
            }
        }
    }

    /**
     * Clears GameState and releases the images loaded in phase 2.
     */
    private static void finishSession() {
        GameState.resetState();
        GameImages.releaseEquipBack();
    }

    public final void onKey(int key) {
        if (this.phase == 0) {
            onKeyBasic(key);
        } else if (this.phase == 3) {
            onKeyItem(key);
        } else if (this.phase == 4) {
            onKeyConfirm(key);
        } else if (this.phase == 5) {
            onKeyResult(key);
        }
    }

    private void onKeyResult(int key) {
        if (key == 5 || key == 21 || key == 22) {
            // Any select or back key disposes screen 20 and switches to the stored menu screen.
            this.game.disposeScreen(20);
            this.game.switchScreen(menuIndex);
        }
    }

    private void onKeyConfirm(int key) {
        // Any select or back key returns to browsing; 3 and 1 scroll the detail list.
        if (key == 5 || key == 21 || key == 22) {
            this.phase = 3;
        } else if (key == 3) {
            UiRenderer.scrollListUp();
        } else if (key == 1) {
            UiRenderer.scrollListDown();
        }
    }

    /**
     * Browsing keys: 22 ends the session, 6 opens player information in phase 0, 5 or 21 open
     * details for the selected entry, and any other key goes to ClothesShop.getBonus, which
     * returns the new selection.
     */
    private void onKeyItem(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                finishSession();
                this.game.disposeScreen(20);
                this.game.switchScreen(menuIndex);
            } else if (key == 6) {
                // The information text is the player info, then a /m separator, then the spouse
                // text, shown in a 132 by 153 box, the same size phase 0 paints.
                StringBuffer buffer = GameState.buildPlayerInfo();
                String str = UiRenderer.getSpouseText(GameState.getTimer(), GameState.getPlayerName());
                buffer.append("/m");
                buffer.append(str);
                UiRenderer.showDescriptionSized(title, buffer.toString(), 132, 153, false);
                this.phase = 0;
            } else {
                ClothesShop.selected = ClothesShop.getBonus(key, ClothesShop.selected);
            }
        } else if (ClothesShop.selected == 8) {
            if (GameState.getGuildRank() == 1) {
                byte type = GameState.getClanRole();
                StringBuffer sb = null;
                // Clan role 0 or 1 takes the pet text from getQuest; any other role takes the
                // monster text from getServer.
                if (type == 0 || type == 1) {
                    sb = ItemGrid.buildPetInfo(GameState.getQuest(), type);
                } else {
                    sb = ItemGrid.buildMonsterInfo(GameState.getServer());
                }
                UiRenderer.setList(sb.toString(), 132, 153);
                this.phase = 4;
            }
        } else {
            EquipmentItem item = ClothesShop.clothes[ClothesShop.selected];
            // Empty slots and items with id 0 leave the phase at 3.
            if (item != null && item.itemId != 0) {
                short itemId = item.itemId;
                StringBuffer description = UiRenderer.buildItemDescriptionNoPrice(ShortStringCache.getString(itemId), UiRenderer.getItemName(itemId), item, false);
                UiRenderer.setList(description.toString(), 132, 153);
                this.phase = 4;
            }
        }
    }

    /**
     * Phase 0 information view: a select or back key returns to browsing, and 3 and 1 scroll the
     * text.
     */
    private void onKeyBasic(int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
                UiRenderer.scrollDescriptionUp();
            } else if (key == 1) {
                UiRenderer.scrollDescriptionDown();
            }
        } else {
            this.phase = 3;
        }
    }

    public final void paint(Graphics g) {
        // Phases 1 and 2 show the waiting indicator and phase 5 shows the message; all other
        // phases share the left panel.
        if (this.phase == 1 || this.phase == 2) {
            UiRenderer.paintWaiting(g);
        } else if (this.phase == 5) {
            UiRenderer.paintMessage(g);
        } else {
            UiRenderer.paintLeftPanel(g);
            if (this.phase == 0) {
                UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop, 132, 153);
            } else if (this.phase == 3) {
                paintResult(g);
            } else if (this.phase == 4) {
                paintItem(g);
            }
        }
    }

    /**
     * Lists the detail text that onKeyItem set, coloured by the item at the current selection.
     */
    private static void paintItem(Graphics g) {
        EquipmentItem item = ClothesShop.clothes[ClothesShop.selected];
        UiRenderer.paintListWithColor(g, 33, UiRenderer.panelTop, 132, EquipmentItem.getColor(item));
    }

    private static void paintResult(Graphics g) {
        // Uses the same slot-8 rule as onKeyItem: with rank 1 the character view gets a pet or a
        // monster, otherwise both stay null.
        int rank = GameState.getGuildRank();
        RecordData monster = null;
        CharacterData pet = null;
        if (rank == 1) {
            byte type = GameState.getClanRole();
            if (type == 0 || type == 1) {
                pet = GameState.getQuest();
            } else {
                monster = GameState.getServer();
            }
        }
        // The clip is reset to full-screen bounds before and after paintCharacter, so neither the
        // character nor the title after it is cut by a leftover clip.
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        ClothesShop.paintCharacter(g, 33, UiRenderer.panelTop, pet, monster);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        // White text anchored top-left (Graphics.TOP | Graphics.LEFT = 20).
        g.setColor(16777215);
        g.setFont(ScreenUtil.getDefaultFont());
        g.drawString(title, 48, UiRenderer.panelTop + 15, 20);
        // The hint sits one line height and 15 pixels above the panel bottom. Example: with
        // panelTop 20 and line height 12, 20 + 153 - 15 - 12 = 146, and the hint is drawn at 148.
        int length = UiRenderer.panelTop + 153 - 15 - UiRenderer.getLineHeight();
        UiRenderer.paintTextMaybeParen(g, "1 Инфо", 70, length + 2, false);
    }

    public static void setLevel(int value) {
        levelIndex = value;
    }

    public static void setTitle(String str) {
        title = str;
    }

    public static void setMenuIndex(int value) {
        menuIndex = value;
    }
}
