/*
 * Loads a level step by step behind a loading screen with a splash image, a progress bar and a
 * random tip. prepare must run first: it resets the static stage to 0, loads the tip list if
 * absent and the splash image, and swaps in empty unit sprite arrays when arriving from screen 5.
 * Each runStep call then does the step for the current stage and increments it, while draw fills
 * the bar in ninths of stage. Later steps read npc.bin and monster.bin into the pools and fill
 * EntrySlots from the level data, and stage 10 drops the splash and tips and switches to screen 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoader {
    /**
     * Level ids for which the final step picks music track 2 instead of a random track.
     */
    private byte[] mapIdsA = new byte[]{62, 63, 65, 66, 69, 70};
    /**
     * Index of the next runStep step, shared statically; draw shows stage/9 of the progress bar,
     * so the bar is full once steps 0 to 8 have run.
     */
    public static byte stage;
    /**
     * Level ids that get track 3; they are checked after mapIdsA, so an id in both lists would end
     * with track 3.
     */
    private byte[] mapIdsB = new byte[]{15, 16, 17, 18, 19, 20};
    /**
     * Tip lines from txt/faq.txt; prepare loads them when null and step 10 sets them back to null,
     * so each loading screen rereads the file.
     */
    public String[] faqLines;
    /**
     * Index of the one tip shown during this load, chosen at random in prepare.
     */
    public byte faqIndex;
    private GameManager game;
    /**
     * Set only between prepare and step 10; draw paints nothing while it is null.
     */
    private Image splashImage;
    /**
     * The same BuddyList instance that prepare stores as the map view's data; the steps read
     * counts and per-entity arrays from it.
     */
    private BuddyList levelData;

    public GameLoader(GameManager game) {
      this.game = game;
   }

    public final void prepare() {
      // When fewer than 100000 bytes are free, it waits two seconds and requests garbage
      // collection before loading more.
      if(Runtime.getRuntime().freeMemory() < 100000L) {
         try {
            Thread.sleep(2000L);
            if(AccountForm.getInstance() != null) {
               AccountForm.getInstance();
            }

            System.gc();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      if(this.faqLines == null) {
         // The tip file is wrapped with a width of 50000, and draw later re-wraps the chosen entry
         // to the screen width minus 50.
         this.faqLines = ScreenUtil.wrapText(TextResources.getInstance().loadText("txt/faq.txt"), ScreenUtil.defaultFont, 50000);
         this.faqIndex = (byte)ScreenUtil.randomInt(this.faqLines.length);
      }

      this.game.map.showTargetBar = false;
      this.game.map.mapView.mapData = BuddyList.getInstance();
      // Restarts the step sequence so the next runStep does step 0 and the bar starts empty.
      stage = 0;
      this.levelData = this.game.map.mapView.mapData;
      this.splashImage = ScreenUtil.loadImageById(1);
      // Coming from screen 5, fresh six-entry arrays leave frameSets[0] null, so step 1 loads the
      // four fixed character sprites again.
      if(GameManager.previousScreen == 5) {
         this.game.map.state.frameSets = new Sprite[6];
         this.game.map.state.unitImages = new Image[6];
         MapScreen.setRefreshSlotsFlag(true);
      }

   }

    public final void draw(Graphics graphics) {
      // Nothing is drawn before prepare or after step 10 has released the splash.
      if(this.splashImage != null) {
         graphics.drawImage(this.splashImage, 0, 0, 20);
         // statusCode and roundTimer act here as the screen width and height; the whole screen
         // gets a white (0xFFFFFF) wash at alpha 100 over the splash.
         ScreenUtil.drawAlphaRegion(graphics, 0, 0, GameConstants.statusCode, GameConstants.roundTimer, 16777215, 100);
         // Subtraction binds tighter than the shift, so x is (width - frame width) / 2, which
         // centres the frame; its top sits 50 pixels above the screen bottom, and anchor 20 is
         // TOP|LEFT.
         graphics.drawImage(GameImages.getLoadFrame(), GameConstants.statusCode - GameImages.getLoadFrame().getWidth() >> 1, GameConstants.roundTimer - 50, 20);
         // The clip reveals stage/9 of the bar image in a strip 4 pixels tall: with a 180-pixel
         // bar and stage 3 the visible width is 3 * 180 / 9 = 60.
         graphics.setClip(GameConstants.statusCode - GameImages.getLoad().getWidth() >> 1, GameConstants.roundTimer - 45, stage * GameImages.getLoad().getWidth() / 9, 4);
         graphics.drawImage(GameImages.getLoad(), GameConstants.statusCode - GameImages.getLoad().getWidth() >> 1, GameConstants.roundTimer - 45, 20);
         graphics.setColor(65280);
         // Restores the full-screen clip before the tip is drawn; otherwise the text would be cut
         // to the bar strip. The text colour set above is green (0x00FF00).
         graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
         String[] lines = ScreenUtil.wrapText(this.faqLines[this.faqIndex], ScreenUtil.defaultFont, GameConstants.statusCode - 50);
         byte count = (byte)lines.length;

         for(byte i = 0; i < count; ++i) {
            graphics.drawString(lines[i], GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(lines[i]) >> 1, GameConstants.roundTimer - 50 - (count - i) * ScreenUtil.defaultFont.getHeight(), 20);
         }

      }
   }

    // Runs one loading step per call and advances the stage shown by the progress bar.
    public final void runStep() {
      PlayerState player = PlayerState.getInstance();
      switch(stage) {
      case 0: {
         SoundManager.stopAll();
         System.gc();
         // The level to load is the player's currentTab, and step 10 later matches this id against
         // the music lists.
         GameManager.selectedId = player.currentTab;
         this.game.map.mapView.loadLevel(GameManager.selectedId);
         this.game.map.mapView.initBuffer();
         // The camera target in pixels is the cursor tile times 16, or the stored target point
         // when one is set.
         int x = player.cursorX * 16;
         int y = player.cursorY * 16;
         if(player.hasTarget()) {
            x = player.targetIndex;
            y = player.targetSlot;
         }

         // This turns the target into an offset from the current view centre so that scroll
         // centres the view on it: target x 160, cameraX 0 and view width 240 scroll by 40.
         x -= this.game.map.mapView.cameraX + (this.game.map.mapView.viewWidth >> 1);
         y -= this.game.map.mapView.cameraY + (this.game.map.mapView.viewHeight >> 1);
         this.game.map.mapView.scroll(x, y);
         // Entity slots are emptied and resized to the level's rank before any spawn step writes
         // to them.
         EntrySlots.clearAll();
         EntrySlots.resize(this.levelData.rank);
         // sortOrder starts as the identity order 0 .. rank-1.
         this.game.map.state.sortOrder = new byte[this.levelData.rank];
         byte count = (byte)this.game.map.state.sortOrder.length;

         for(byte i = 0; i < count; ++i) {
            this.game.map.state.sortOrder[i] = i;
         }

         break;
      }
      case 1:
         // The four fixed character sprites are loaded only while slot 0 is empty, so they stay
         // cached across loads unless prepare replaced the arrays.
         if(this.game.map.state.frameSets[0] == null) {
            this.game.map.state.frameSets[0] = new Sprite("a1", "1");
            this.game.map.state.unitImages[0] = ScreenUtil.loadSpriteImage("1");
            this.game.map.state.frameSets[1] = new Sprite("a15", "3");
            this.game.map.state.unitImages[1] = ScreenUtil.loadSpriteImage("3");
            this.game.map.state.frameSets[2] = new Sprite("a27", "5");
            this.game.map.state.unitImages[2] = ScreenUtil.loadSpriteImage("5");
            this.game.map.state.frameSets[3] = new Sprite("a40", "7");
            this.game.map.state.unitImages[3] = ScreenUtil.loadSpriteImage("7");
         }
         break;
      case 2:
         // Profile kind and race, each 1 or 2, select the resource names stored in playerName,
         // guild and title for step 5, and set slot 0's hp to 0 to 3, one value per combination.
         // Any other value leaves them unchanged.
         switch(player.profile.kind) {
         case 1:
            switch(player.profile.race) {
            case 1:
               player.playerName = "1";
               player.guild = "a2";
               player.title = "2";
               EntrySlots.getSlot(0).hp = 0;
               break;
            case 2:
               player.playerName = "3";
               player.guild = "a16";
               player.title = "4";
               EntrySlots.getSlot(0).hp = 1;
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(player.profile.race) {
            case 1:
               player.playerName = "5";
               player.guild = "a28";
               player.title = "6";
               EntrySlots.getSlot(0).hp = 2;
               break;
            case 2:
               player.playerName = "7";
               player.guild = "a41";
               player.title = "8";
               EntrySlots.getSlot(0).hp = 3;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         // loadMonsterStats reads the imageId values that loadMonsters writes into EntityPool, so
         // this order is required. An I/O failure is only printed, and the next step still runs.
         try {
            this.loadMonsters(true);
            this.loadMonsterStats(true);
         } catch (IOException e) {
            e.printStackTrace();
         }
         break;
      case 4:
         try {
            // Fills IconPool, which spawnItem reads in step 7.
            this.loadNpcs(true);
         } catch (IOException e) {
            e.printStackTrace();
         }
         break;
      case 5: {
         // The player's weapon image and map sprite are built from the names set in step 2, and
         // only when they are not yet loaded.
         if(this.game.map.state.weaponImage == null) {
            this.game.map.state.weaponImage = ScreenUtil.loadSpriteImage(player.title);
            this.game.map.state.mapFrameSet = new Sprite(player.guild, player.playerName);
         }

         // One sprite per monster, built from its typeId with an image named by its duration, is
         // stored after the four fixed sprites at index i + 4; spawnNpc points hp at that index.
         byte monsterCount = this.levelData.mode;

         for(byte i = 0; i < monsterCount; ++i) {
            short duration = EntityPool.getSlot(i).duration;
            short typeId = EntityPool.getSlot(i).typeId;
            this.game.map.state.frameSets[i + 4] = new Sprite("" + typeId);
            this.game.map.state.unitImages[i + 4] = ScreenUtil.loadSpriteImage("" + duration);
         }

         // Each image group below is loaded only while its field is null, so later loads reuse it.
         if(this.game.map.state.portraits == null) {
            this.game.map.state.portraits = new Image[3];

            for(byte i = 0; i < 3; ++i) {
               this.game.map.state.portraits[i] = ScreenUtil.loadImage("hit" + i);
            }
         }

         if(this.game.map.state.highlightPortraits == null) {
            this.game.map.state.highlightPortraits = new Image[3];

            for(byte i = 0; i < 3; ++i) {
               this.game.map.state.highlightPortraits[i] = ScreenUtil.loadImage("rageHit" + i);
            }
         }

         if(this.game.map.state.digitImages == null) {
            this.game.map.state.digitImages = new Image[15];

            // Entry 0 stays null, and files info/1 to info/14 fill entries 1 to 14.
            for(byte i = 1; i < 15; ++i) {
               this.game.map.state.digitImages[i] = ScreenUtil.loadImage("info/" + i);
            }
         }

         if(this.game.map.state.labelImages == null) {
            this.game.map.state.labelImages = new Image[2];

            for(byte i = 0; i < 2; ++i) {
               this.game.map.state.labelImages[i] = ScreenUtil.loadImage("info/num" + (i + 1));
            }
         }

         if(this.game.map.activeButtonImage == null) {
            this.game.map.activeButtonImage = ScreenUtil.loadImage("inBattle");
         }

         if(this.game.map.inactiveButtonImage == null) {
            this.game.map.inactiveButtonImage = ScreenUtil.loadImage("inRun");
         }

         if(this.game.map.selectionMarks == null) {
            this.game.map.selectionMarks = new Image[3];
            this.game.map.selectionMarks[0] = ScreenUtil.loadImage("star");
            this.game.map.selectionMarks[1] = ScreenUtil.loadImage("seven");
            this.game.map.selectionMarks[2] = ScreenUtil.loadImage("pound");
         }

         if(this.game.map.glowImage == null) {
            this.game.map.glowImage = ScreenUtil.loadImage("minimap");
            this.game.map.dimImage = ScreenUtil.loadImage("maparrow");
         }

         if(this.game.map.state.overlayImage == null) {
            this.game.map.state.overlayImage = ScreenUtil.loadImage("isPKb");
         }
         break;
      }
      case 6: {
         // Slot 0 holds the player and is reset before it is filled from PlayerState.
         PlayerState2 playerSlot;
         (playerSlot = EntrySlots.getSlot(0)).resetDefaults();
         playerSlot.setActive(true);
         playerSlot.paused = false;
         // A stored target point is used once and then cleared; step 0 has already centred the
         // camera on it.
         if(player.hasTarget()) {
            playerSlot.startX = player.targetIndex;
            playerSlot.startY = player.targetSlot;
            player.setTarget(-1, -1);
         } else {
            // Otherwise the player starts at the horizontal centre and bottom edge of the cursor
            // tile, so cursor (3, 4) gives (56, 80).
            playerSlot.startX = player.cursorX * 16 + 8;
            playerSlot.startY = (player.cursorY + 1) * 16;
         }

         // Mode values 0 and 2 are swapped when copied, and other values pass through unchanged.
         playerSlot.stage = player.mode;
         if(playerSlot.stage == 0) {
            playerSlot.stage = 2;
         } else if(playerSlot.stage == 2) {
            playerSlot.stage = 0;
         }

         playerSlot.offX = player.profile.defense;
         playerSlot.offY = player.profile.agility;
         playerSlot.width = player.gold;
         playerSlot.height = player.gems;
         playerSlot.locked = true;
         playerSlot.alpha = 5;
         playerSlot.setType(0);
         playerSlot.text = player.message;
         playerSlot.labelText = ClanData.getMessage();
         // In an active session the player slot is unlocked and gets type 10 instead of 0.
         if(GameState4.isSessionActive()) {
            playerSlot.locked = false;
            playerSlot.setType(10);
         }

         // pendingFlag gives the number of level NPCs, each placed by spawnNpc.
         byte npcCount = this.levelData.pendingFlag;

         for(byte i = 0; i < npcCount; ++i) {
            this.spawnNpc(i);
         }
         break;
      }
      case 7: {
         // Both allies start on the player's position, so this step must follow step 6, which sets
         // slot 0's start.
         for(byte i = 0; i < 2; ++i) {
            this.spawnAlly(i);
         }

         byte itemCount = this.levelData.dirtyFlag;

         for(byte i = 0; i < itemCount; ++i) {
            this.spawnItem(i);
         }

         short objectCount = this.levelData.total;

         for(short i = 0; i < objectCount; ++i) {
            this.spawnObject(i);
         }

         // In edit mode, clan members of rank 1 or 2 whose id differs from the player's dayIndex
         // are marked locked on consecutive slots, with hp 0 for rank 1 and 1 for rank 2. The
         // slots start at getNpcStart, the same index spawnAlly used above.
         if(ClanMemberCache.isEditMode()) {
            short slotIndex = this.game.map.state.getNpcStart();

            for(byte i = 0; i < ClanMemberCache.getCount(); ++i) {
               if(ClanMemberCache.getRanks()[i] == 1) {
                  if(ClanMemberCache.getIds()[i] != PlayerState.getInstance().dayIndex) {
                     EntrySlots.getSlot(slotIndex).locked = true;
                     EntrySlots.getSlot(slotIndex).hp = 0;
                     ++slotIndex;
                  }
               } else if(ClanMemberCache.getRanks()[i] == 2 && ClanMemberCache.getIds()[i] != PlayerState.getInstance().dayIndex) {
                  EntrySlots.getSlot(slotIndex).locked = true;
                  EntrySlots.getSlot(slotIndex).hp = 1;
                  ++slotIndex;
               }
            }
         }
         break;
      }
      case 8:
         // The hero also copies slot 0's start position.
         this.spawnHero();
         break;
      case 9:
         TileMap.setReady(true);
         break;
      case 10: {
         // In the final step the splash and tips are released, so draw stops painting and prepare
         // reloads the tips next time, and then the game switches to screen 1.
         this.game.map.progress = 0;
         this.splashImage = null;
         this.faqLines = null;
         GameManager.changeScreen(1);
         this.game.map.loadPending = 0;
         // The default track is 4 + randomInt(3). Levels listed in mapIdsA or mapIdsB override it
         // with 2 or 3, so level 65 gets 2 and level 17 gets 3.
         SoundManager.currentTrack = (byte)(4 + ScreenUtil.randomInt(3));
         byte countA = (byte)this.mapIdsA.length;

         for(byte i = 0; i < countA; ++i) {
            if(GameManager.selectedId == this.mapIdsA[i]) {
               SoundManager.currentTrack = 2;
            }
         }

         byte countB = (byte)this.mapIdsB.length;

         for(byte i = 0; i < countB; ++i) {
            if(GameManager.selectedId == this.mapIdsB[i]) {
               SoundManager.currentTrack = 3;
            }
         }

         // The chosen track is recorded even when sound is off, but it is played only when sound
         // is enabled.
         if(SoundManager.enabled) {
            SoundManager.play(SoundManager.currentTrack);
         }
         break;
      }
      default:
         break;
      }

      // This runs after every step, including steps whose loading failed, so the bar always
      // advances; past 10 the switch falls to default and does nothing.
      stage++;
   }

    /**
     * Builds IconPool entries from npc.bin, where hitPoints[i] is the 1-based record number for
     * entry i.
     */
    private void loadNpcs(boolean fromResource) throws IOException {
      IconPool.releaseAll();
      // The pool is refilled only when dirtyFlag is positive, but its size comes from tier.
      if(this.levelData.dirtyFlag > 0) {
         IconPool.allocate(this.levelData.tier);

         byte count = IconPool.getCount();

         for(byte i = 0; i < count; ++i) {
            // The stream is reopened for each entry and scanned from the start after its 2-byte
            // header.
            DataInputStream stream = TextResources.getInstance().openStream(fromResource, "npc.bin");
            stream.readShort();
            // Each record is 2 bytes, then text, then 5 bytes, exactly what is skipped here;
            // hitPoints[i] = 3 skips two records and reads the third.
            short skipCount = (short)(this.levelData.hitPoints[i] - 1);

            for(short j = 0; j < skipCount; ++j) {
               stream.skip(2L);
               TextResources.getInstance().readWords(stream);
               stream.skip(5L);
            }

            // Record layout: short type, text label, one ignored byte, short image id, two ignored
            // bytes.
            IconPool.get(i).type = stream.readShort();
            IconPool.get(i).label = TextResources.getInstance().readWords(stream);
            stream.readByte();
            IconPool.get(i).loadImage(stream.readShort());
            stream.readByte();
            stream.readByte();
            stream.close();
         }

      }
   }

    /**
     * Fills EntityPool from monster.bin, taking record xs[i] (1-based) for entry i.
     */
    private void loadMonsters(boolean fromResource) throws IOException {
      EntityPool.clearAll();
      // Loading depends on pendingFlag, while the pool size is mode, the same count step 5 uses
      // for monster sprites.
      if(this.levelData.pendingFlag > 0) {
         EntityPool.resize(this.levelData.mode);
         byte count = EntityPool.getCount();

         for(byte i = 0; i < count; ++i) {
            DataInputStream stream = TextResources.getInstance().openStream(fromResource, "monster.bin");
            // The first short is the record count. Records are skipped only when xs[i] is below
            // it; otherwise the first record is read.
            short recordCount = stream.readShort();
            byte skipCount = (byte)(this.levelData.xs[i] - 1);

            // A skipped record spans 2 bytes, text, 21 bytes, a count n, 3n bytes and 8 more
            // bytes, which matches the fields parsed below.
            for(byte j = 0; j < skipCount; ++j) {
               if(this.levelData.xs[i] < recordCount) {
                  stream.skip(2L);
                  TextResources.getInstance().readWords(stream);
                  stream.skip(21L);
                  byte extraCount = stream.readByte();

                  for(byte k = 0; k < extraCount; ++k) {
                     stream.skip(3L);
                  }

                  stream.skip(8L);
               }
            }

            // The 21 bytes after the name are one byte, tier, six shorts from attack to weight,
            // rarity, the stackable flag, one byte, slotCount and three bytes.
            ItemTemplate template;
            (template = EntityPool.getSlot(i)).typeId = stream.readShort();
            template.name = TextResources.getInstance().readWords(stream);
            stream.readByte();
            template.tier = stream.readByte();
            template.attack = stream.readShort();
            template.defense = stream.readShort();
            template.speed = stream.readShort();
            template.hitPoints = stream.readShort();
            template.price = stream.readShort();
            template.weight = stream.readShort();
            template.rarity = stream.readByte();
            // Flag 1 sets stackable and 2 clears it; any other value leaves the field as it was.
            switch(stream.readByte()) {
            case 1:
               template.stackable = true;
               break;
            case 2:
               template.stackable = false;
            }

            stream.readByte();
            template.slotCount = stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            template.levelCap = stream.readByte();
            // levelCap counts the (short id, byte value) effect pairs; with 0 the effect arrays
            // are not assigned.
            if(template.levelCap > 0) {
               template.effectIds = new short[template.levelCap];
               template.effectValues = new byte[template.levelCap];
               byte effectCount = template.levelCap;

               for(int k = 0; k < effectCount; ++k) {
                  template.effectIds[k] = stream.readShort();
                  template.effectValues[k] = stream.readByte();
               }
            }

            // The closing 8 bytes are duration, level, flags, imageId and extra.
            template.duration = stream.readShort();
            template.level = stream.readByte();
            template.flags = stream.readByte();
            template.imageId = stream.readShort();
            template.extra = stream.readShort();
            stream.close();
         }

      }
   }

    /**
     * Reads a second monster.bin record per monster into SlotPool, using EntityPool's imageId as
     * the 1-based record number, so it must run after loadMonsters.
     */
    private void loadMonsterStats(boolean fromResource) throws IOException {
      SlotPool.clearAll();
      if(this.levelData.pendingFlag > 0) {
         SlotPool.allocate(this.levelData.mode);
         byte count = SlotPool.getCount();

         for(byte i = 0; i < count; ++i) {
            // Entries whose monster has imageId 0 are not read.
            if(EntityPool.getSlot(i).imageId != 0) {
               DataInputStream stream = TextResources.getInstance().openStream(fromResource, "monster.bin");
               short recordCount = stream.readShort();
               byte skipCount = (byte)(EntityPool.getSlot(i).imageId - 1);

               for(byte j = 0; j < skipCount; ++j) {
                  if(this.levelData.xs[i] < recordCount) {
                     stream.skip(2L);
                     TextResources.getInstance().readWords(stream);
                     stream.skip(21L);
                     byte extraCount = stream.readByte();

                     for(byte k = 0; k < extraCount; ++k) {
                        stream.skip(3L);
                     }

                     stream.skip(8L);
                  }
               }

               // Parsed with the same record layout as in loadMonsters.
               ItemTemplate template;
               (template = SlotPool.getSlot(i)).typeId = stream.readShort();
               template.name = TextResources.getInstance().readWords(stream);
               stream.readByte();
               template.tier = stream.readByte();
               template.attack = stream.readShort();
               template.defense = stream.readShort();
               template.speed = stream.readShort();
               template.hitPoints = stream.readShort();
               template.price = stream.readShort();
               template.weight = stream.readShort();
               template.rarity = stream.readByte();
               switch(stream.readByte()) {
               case 1:
                  template.stackable = true;
                  break;
               case 2:
                  template.stackable = false;
               }

               stream.readByte();
               template.slotCount = stream.readByte();
               stream.readByte();
               stream.readByte();
               stream.readByte();
               template.levelCap = stream.readByte();
               if(template.levelCap > 0) {
                  template.effectIds = new short[template.levelCap];
                  template.effectValues = new byte[template.levelCap];
                  byte effectCount = template.levelCap;

                  for(int k = 0; k < effectCount; ++k) {
                     template.effectIds[k] = stream.readShort();
                     template.effectValues[k] = stream.readByte();
                  }
               }

               template.duration = stream.readShort();
               template.level = stream.readByte();
               template.flags = stream.readByte();
               template.imageId = stream.readShort();
               template.extra = stream.readShort();
               stream.close();
            }
         }

      }
   }

    /**
     * Places level NPC number index in slot BattleState.getFirstSlot() + index, with its stats
     * taken from EntityPool entry ys[index].
     */
    private void spawnNpc(short index) {
      this.game.map.state.pendingSpawnId = -1;
      short slotIndex = (short)(index + BattleState.getFirstSlot());
      PlayerState2 slot;
      (slot = EntrySlots.getSlot(slotIndex)).resetDefaults();
      slot.setActive(true);
      ItemTemplate template = EntityPool.getSlot((byte)this.levelData.ys[index]);
      // Tile coordinates times 16 give pixels, and the start and end positions begin equal.
      slot.startX = slot.endX = this.levelData.types[index] * 16;
      slot.startY = slot.endY = this.levelData.states[index] * 16;
      slot.width = slot.offX = template.attack;
      slot.height = slot.offY = template.defense;
      // hp points at frameSets index ys + 4, where step 5 stored this monster's sprite; mode is
      // the template level minus one.
      slot.hp = (short)(this.levelData.ys[index] + 4);
      slot.setType(1);
      slot.level = 1;
      slot.alpha = template.flags;
      slot.text = template.name;
      slot.mode = (byte)(template.level - 1);
   }

    private void spawnItem(short index) {
      // Item slots start at getEnemyStart(). The position is tile column times 16 and the bottom
      // edge of tile row sizes[index].
      short slotIndex = (short)(index + this.game.map.state.getEnemyStart());
      PlayerState2 slot;
      (slot = EntrySlots.getSlot(slotIndex)).resetDefaults();
      slot.setActive(true);
      slot.startX = this.levelData.colors[index] * 16;
      slot.startY = (this.levelData.sizes[index] + 1) * 16;
      slot.setType(2);
      // power and speed take the width and height of the IconPool image chosen by
      // durations[index], which is also kept in hp.
      slot.power = IconPool.get((byte)this.levelData.durations[index]).getWidth();
      slot.speed = IconPool.get((byte)this.levelData.durations[index]).getHeight();
      slot.hp = this.levelData.durations[index];
   }

    private void spawnObject(short index) {
      short slotIndex = (short)(index + this.game.map.state.getEnemyEnd());
      PlayerState2 slot;
      (slot = EntrySlots.getSlot(slotIndex)).resetDefaults();
      slot.setActive(true);
      // The point is luk plus half of extraA and spd plus extraB, the bottom centre of an extraA
      // by extraB box; luk 32, extraA 20, spd 48 and extraB 16 give (42, 64).
      slot.startX = this.levelData.luk[index] + (this.levelData.extraA[index] >> 1);
      slot.startY = this.levelData.spd[index] + this.levelData.extraB[index];
      slot.hp = this.levelData.atk[index];
      // power and speed carry the box size, as in spawnItem.
      slot.power = this.levelData.extraA[index];
      slot.speed = this.levelData.extraB[index];
      slot.delay = this.levelData.def[index];
      slot.cooldown = this.levelData.agi[index];
      slot.setType(3);
   }

    private void spawnAlly(short index) {
      // Allies use the slots from getNpcStart() and start on the player's position, so step 6 must
      // have run first.
      short slotIndex = (short)(index + this.game.map.state.getNpcStart());
      PlayerState2 slot;
      (slot = EntrySlots.getSlot(slotIndex)).resetDefaults();
      slot.setActive(true);
      slot.startX = EntrySlots.getSlot(0).startX;
      slot.startY = EntrySlots.getSlot(0).startY;
      slot.power = 20;
      slot.speed = 48;
      slot.setType(5);
      slot.level = 5;
      slot.bonus = 0;
      // alpha is 5 for the first ally and 4 for the second.
      slot.alpha = (byte)(5 - index);
   }

    private void spawnHero() {
      // The hero takes the last slot and starts on the player's position as a locked 25 by 25
      // entity of type 6.
      byte slotIndex = this.game.map.state.getLastSlot();
      PlayerState2 slot;
      (slot = EntrySlots.getSlot(slotIndex)).resetDefaults();
      slot.setActive(true);
      slot.startX = EntrySlots.getSlot(0).startX;
      slot.startY = EntrySlots.getSlot(0).startY;
      slot.power = 25;
      slot.speed = 25;
      slot.setType(6);
      slot.level = 5;
      slot.bonus = 0;
      slot.locked = true;
      slot.alpha = 3;
      SpriteRenderer.loadChongwu();
      SpriteRenderer.loadDandan();
   }
}
