/*
 * Runs each frame's simulation and drawing for the units held in EntrySlots: AI decisions,
 * movement with tile and body collision, animation, strike boxes, damage, status effects and
 * respawns. For each unit, updateAll first resolves poison and hits against the strike box left by
 * the previous frame. It then ticks the AI, applies a changed action through updateDirection,
 * moves the unit and advances its frame, and layoutUnit rebuilds the screen box and the next
 * strike box. PlayerState2 fields act as shared slots: width is health with maximum offX, mana is
 * a countdown, target is the requested action and timer the last applied one. Slot 0 is the player
 * and monster slots start at 1; the player's stats and skills come from the PlayerState singleton.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods take a slot index and look the unit up in EntrySlots themselves, so simulation and
 * drawing share one slot numbering. The public sprite and image arrays are only read here, except
 * in release and in advanceEffectFrame on screen 5, which drop them.
 */
public final class BattleState {
   /**
    * Frames left before another elite may spawn. updateAll lowers it by one per call down to 0.
    * respawnUnits rolls for an elite only at 0 and sets it back to 1800 after one appears.
    */
   private int spawnCooldown = 1800;

   /**
    * Unit animation sets indexed by a unit's hp value. unitImages holds the matching sheet at the
    * same index, and release clears both together.
    */
   public Sprite[] frameSets = new Sprite[6];
   /**
    * Frame set for the casting action (target 6–9). When present it replaces frameSets for the
    * body while casting.
    */
   public Sprite mapFrameSet;
   /**
    * Weapon overlay frames per skill, indexed by PlayerState.rank and drawn from weaponImage.
    * Their frames begin only after itemDefs[rank].statCount body frames have played.
    */
   public Sprite[] stageFrameSets;
   /**
    * Effect animations indexed by rank, with loadFrame falling back to the tier index. They play
    * on units whose dead flag is set; on screen 5 advanceEffectFrame drops the whole array after
    * one run.
    */
   public Sprite[] effectFrameSets;
   public Image[] unitImages = new Image[6];
   public Image weaponImage;
   /**
    * Splash images for the three newest damage entries; highlightPortraits is used instead when
    * the unit took a critical hit.
    */
   public Image[] portraits;
   public Image[] highlightPortraits;
   /**
    * digitImages is indexed by the two icon codes of a damage entry, and labelImages by the parity
    * of its mode (see drawDamageNumbers).
    */
   public Image[] digitImages;
   public Image[] labelImages;
   /**
    * Drawn 20 pixels above a unit while it is falling.
    */
   public Image overlayImage;
   /**
    * Slot numbers kept ascending by startY by sortUnitsByDepth.
    */
   public byte[] sortOrder;
   /**
    * Last frame index of the current unit's action. advanceFrame writes it and layoutUnit reads it
    * straight after as the frame on which the strike box appears. It is shared, so it only holds
    * for the unit being updated at that moment.
    */
   public byte animStep;
   /**
    * Id of the elite monster currently alive, or -1 when none. It is set when an elite spawns and
    * sent with its kill report.
    */
   public short pendingSpawnId;
   /**
    * Skill definitions indexed by skill rank. Index 0 is the plain attack, which applyDamage and
    * layoutUnit switch to when target is 5; applyItemEffect also indexes this array by action - 6.
    */
   public ItemStats[] itemDefs;

   /**
    * Owning screen; it supplies the camera, map data, haste, kill streak and target-bar state that
    * are read and written here.
    */
   public MapScreen game;

   /**
    * Per-frame entry point. Only active units of types 0, 1, 4, 5 and 6 are updated; types 2 and 3
    * and dead (-1) units stay static. count is narrowed to a byte, so it must stay below 128 for
    * the loop to run.
    */
   public final void updateAll(short count) {
      if(this.spawnCooldown > 0) {
         --this.spawnCooldown;
      }

      byte limit = (byte)count;

      for(byte slot = 0; slot < limit; ++slot) {
         if(!EntrySlots.isActive(slot)) {
            continue;
         }

         PlayerState2 unit;
         if((unit = EntrySlots.getSlot(slot)).type != 0 && unit.type != 1 && unit.type != 4 && unit.type != 5 && unit.type != 6) {
            continue;
         }

         this.updateUnit(slot);
      }

   }

   /**
    * Orders sortOrder ascending by each unit's startY. When updateDepths is set, startX and startY
    * are first rebuilt as the bottom-centre of the screen box: armor + power/2 and lives + speed.
    * The sort is a bubble sort that stops after a pass with no swap, and a pass is skipped when
    * slot n is null. Example: Y values 50, 30 and 40 with sortOrder {0,1,2} become {1,0,2} after
    * the first pass and {1,2,0} after the second; the third pass finds nothing to swap.
    */
   public final void sortUnitsByDepth(short count, boolean updateDepths) {
      if(updateDepths) {
         short i = count;
         for(short s = 0; s < i; ++s) {
            PlayerState2 unit;
            (unit = EntrySlots.getSlot(s)).startX = unit.armor + (unit.power >> 1);
            unit.startY = unit.lives + unit.speed;
         }
      }

      byte len = (byte)count;
      byte n = 0;
      while(n < len) {
         PlayerState2 unit;
         if((unit = EntrySlots.getSlot(n)) != null) {
            int shifted = 0;
            // Walks from the end towards n, so each pass carries the smallest remaining startY to
            // position n.
            for(byte m = (byte)(count - 2); m >= n; m = (byte)(m - 1)) {
               if((EntrySlots.getSlot(this.sortOrder[m + 1])).startY < (EntrySlots.getSlot(this.sortOrder[m])).startY) {
                  byte temp = this.sortOrder[m + 1];
                  this.sortOrder[m + 1] = this.sortOrder[m];
                  this.sortOrder[m] = temp;
                  shifted = 1;
               }
            }
            if(shifted == 0) {
               break;
            }
         }
         n++;
      }
   }

   /**
    * Marks units that overlap the camera view as on screen (locked) and gives them screen
    * coordinates. The world box is anchored at the bottom centre: left = startX - power/2, top =
    * startY - speed. Example: with the camera at (100, 50), a unit at (160, 120) with power 20 and
    * speed 40 gets armor 160-100-10 = 50 and lives 120-50-40 = 30. layoutUnit and tryAttackNearby
    * skip units that are not locked. Type 5 units keep their flags either way.
    */
   public final void updateTargetStatus(short count) {
      int viewX = this.game.mapView.cameraX;
      int viewY = this.game.mapView.cameraY;
      int viewWidth = this.game.mapView.viewWidth;
      int viewHeight = this.game.mapView.viewHeight;

      for(byte slot = 0; slot < count; ++slot) {
         if(EntrySlots.isActive(slot)) {
            PlayerState2 unit = EntrySlots.getSlot(slot);

            if(ScreenUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, unit.startX - (unit.power >> 1), unit.startY - unit.speed, unit.power, unit.speed)) {
               unit.armor = (short)(unit.startX - viewX - (unit.power >> 1));
               unit.lives = (short)(unit.startY - viewY - unit.speed);
               if(unit.type != 5) {
                  unit.locked = true;
               }
            } else if(unit.type != 5) {
               unit.locked = false;
               unit.ready = false;
            }
         }
      }

   }

   /**
    * Order matters here. Bleed and combat use the strike box that layoutUnit built on the previous
    * frame, before advanceFrame and layoutUnit replace it. On screen 5 the AI, combat and bleed
    * steps are skipped, so a unit only acts on a target that is already set.
    */
   private void updateUnit(byte slot) {
      if(GameManager.screen != 5) {
         updateBleed(slot);
         this.updateCombat(slot);
         this.tickState(slot);
      }

      PlayerState2 unit;
      // target holds the requested action and timer the last one applied. updateDirection
      // therefore runs once per change, and on every frame while the unit stands (-1).
      if((unit = EntrySlots.getSlot(slot)).target != unit.timer || unit.target == -1) {
         this.updateDirection(slot);
      }

      // Actions 0–4 are walking. moveUnit steps along the facing in stage, which updateDirection
      // has just set to the walk direction.
      if(unit.target >= 0 && unit.target < 5) {
         this.moveUnit(slot);
      }

      // Type 6 and dead (-1) units keep their current frame and box.
      if(unit.type != 6 & unit.type > -1) {
         this.advanceFrame(slot);
         this.layoutUnit(slot);
      }

      // Damage numbers only age for on-screen fighters.
      if(unit.locked && (unit.type == 0 || unit.type == 1 || unit.type == 4)) {
         shiftDamageHistory(unit);
      }

   }

   /**
    * Rebuilds the unit's screen position and, on the hit frame of an attack or cast, its strike
    * box (fx, fy, gx, gy). Only on-screen units of types 0, 1 and 4 with a non-negative hp index
    * are laid out. The frame is loaded first because it sets power and speed, the sprite's width
    * and height, from which the position and the box are measured.
    */
   private void layoutUnit(byte slot) {
      PlayerState2 unit;
      if(!(unit = EntrySlots.getSlot(slot)).locked || unit.hp < 0 || unit.type != 0 && unit.type != 1 && unit.type != 4) {
         return;
      }

      if(unit.target >= 6 && unit.target <= 9) {
         this.loadOverlayFrame(slot);
      } else {
         this.loadFrame(slot);
      }

      // Same bottom-centre mapping as updateTargetStatus. It is redone here because the newly
      // loaded frame may have a different size.
      unit.armor = unit.startX - this.game.mapView.cameraX - (unit.power >> 1);
      unit.lives = unit.startY - this.game.mapView.cameraY - unit.speed;
      // Walking and standing (target below 5) get no box, and neither does an animation row above
      // 9.
      if(unit.target < 5 || unit.subType > 9) {
         return;
      }

      // the attack box only exists on the frame where the strike lands
      byte hitFrame = this.game.hasteActive && slot == 0 ? (byte)2 : this.animStep;
      boolean onHitFrame = this.game.hasteActive && slot == 0 ? unit.direction % hitFrame == 0 : unit.direction == hitFrame;
      if(!onHitFrame) {
         return;
      }

      // Monsters and allies use a strip 40 pixels thick. It reaches from the sprite's centre out
      // by its full width or height in the facing direction: stage 0 is left, 1 down, 2 right and
      // 3 up. Shifts bind looser than minus, so (speed - gy) is halved. Example for stage 0 with
      // armor 100, lives 200, power 30 and speed 50: gx 30, gy 40, fx 100+15-30 = 85, fy
      // 200+(50-40)/2 = 205.
      if(unit.type != 0) {
         switch(unit.stage) {
            case 0:
               unit.gx = unit.power;
               unit.gy = 40;
               unit.fx = unit.armor + (unit.power >> 1) - unit.gx;
               unit.fy = unit.lives + (unit.speed - unit.gy >> 1);
               return;
            case 1:
               unit.gx = 40;
               unit.gy = unit.speed;
               unit.fx = unit.armor + (unit.power - unit.gx >> 1);
               unit.fy = unit.lives + (unit.speed >> 1);
               return;
            case 2:
               unit.gx = unit.power;
               unit.gy = 40;
               unit.fx = unit.armor + (unit.gx >> 1);
               unit.fy = unit.lives + (unit.speed - unit.gy >> 1);
               return;
            case 3:
               unit.gx = 40;
               unit.gy = unit.speed;
               unit.fx = unit.armor + (unit.power - unit.gx >> 1);
               unit.fy = unit.lives - (unit.gy >> 1);
            default:
               return;
         }
      } else {
         // The player's box size comes from the skill. With levelReqs[0] > 0 the area is
         // levelReqs[0]×16 by levelReqs[1]×16 in front of the sprite. With reqStat > 0 it is a
         // square of reqStat×16 centred on the sprite. A skill with neither leaves a zero-sized
         // box.
         short areaWidth = 0;
         short areaHeight = 0;
         boolean directional = false;
         byte skill = PlayerState.getInstance().rank;
         // A plain attack uses skill 0's area.
         if(unit.target == 5) {
            skill = 0;
         }

         if(this.itemDefs[skill].levelReqs[0] > 0) {
            directional = true;
            areaWidth = (short)(this.itemDefs[skill].levelReqs[0] * 16);
            areaHeight = (short)(this.itemDefs[skill].levelReqs[1] * 16);
         } else if(this.itemDefs[skill].reqStat > 0) {
            directional = false;
            areaWidth = (short)(this.itemDefs[skill].reqStat * 16);
            areaHeight = (short)(this.itemDefs[skill].reqStat * 16);
         }

         if(!directional) {
            unit.fx = unit.armor + (unit.power - areaWidth >> 1);
            unit.fy = unit.lives + (unit.speed - areaHeight >> 1);
            unit.gx = areaWidth;
            unit.gy = areaHeight;
            return;
         } else {
            // Horizontal facings add 16 to both sides. Vertical facings swap the area and add 16
            // to its length only. Each box starts inside the sprite, 24 pixels from the far edge
            // (16 when facing up), and reaches out in the facing direction. Example: levelReqs
            // {3,1}, stage 0, armor 100, lives 200, power 32, speed 48 gives gx 64, gy 32, fx
            // 100+32-64-24 = 44 and fy 200+(48-32)/2 = 208.
            switch(unit.stage) {
               case 0:
                  unit.gx = areaWidth + 16;
                  unit.gy = areaHeight + 16;
                  unit.fx = unit.armor + unit.power - unit.gx - 24;
                  unit.fy = unit.lives + (unit.speed - unit.gy >> 1);
                  return;
               case 1:
                  unit.gx = areaHeight;
                  unit.gy = areaWidth + 16;
                  unit.fx = unit.armor + (unit.power - unit.gx >> 1);
                  unit.fy = unit.lives + 24;
                  return;
               case 2:
                  unit.gx = areaWidth + 16;
                  unit.gy = areaHeight + 16;
                  unit.fx = unit.armor + 24;
                  unit.fy = unit.lives + (unit.speed - unit.gy >> 1);
                  return;
               case 3:
                  unit.gx = areaHeight;
                  unit.gy = areaWidth + 16;
                  unit.fx = unit.armor + (unit.power - unit.gx >> 1);
                  unit.fy = unit.lives + unit.speed - unit.gy - 16;
               default:
            }
         }
      }
   }

   /**
    * Looks up the frame index for the animation row (subType) and frame step (direction), then
    * copies that frame's width and height from frameBounds into power and speed. When the dead
    * flag is set, the unit also carries an effect animation and velX receives the effect's frame
    * for state. In normal play state wraps to 0 past the end; on screen 5 the last frame is held
    * instead. Without a usable effect set the flag is cleared.
    */
   private void loadFrame(byte slot) {
      PlayerState2 unit;
      (unit = EntrySlots.getSlot(slot)).posX = this.frameSets[unit.hp].actions[unit.subType][unit.direction];
      unit.power = this.frameSets[unit.hp].frameBounds[unit.posX][0];
      unit.speed = this.frameSets[unit.hp].frameBounds[unit.posX][1];
      if(unit.dead && this.effectFrameSets != null) {
         PlayerState data = PlayerState.getInstance();
         if(GameManager.screen != 5) {
            if(this.effectFrameSets[data.rank] != null) {
               if(unit.state > this.effectFrameSets[data.rank].actions[0].length - 1) {
                  unit.state = 0;
               }

               unit.velX = this.effectFrameSets[data.rank].actions[0][unit.state];
            } else if(this.effectFrameSets[data.tier] != null) {
               unit.velX = this.effectFrameSets[data.tier].actions[0][unit.state];
            } else {
               unit.dead = false;
            }
         } else if(this.effectFrameSets[0] != null) {
            int frame;
            if((frame = unit.state) >= this.effectFrameSets[0].actions[0].length) {
               frame = this.effectFrameSets[0].actions[0].length - 1;
            }

            unit.velX = this.effectFrameSets[0].actions[0][frame];
         } else {
            unit.dead = false;
         }
      }

   }

   /**
    * Frame lookup for casting. The body frame comes from mapFrameSet, using row subType when there
    * are several rows and row 0 otherwise. The body only moves to a new frame while direction lies
    * inside row 0's length, and power and speed follow that frame.
    */
   private void loadOverlayFrame(byte slot) {
      PlayerState2 unit = EntrySlots.getSlot(slot);
      if(this.mapFrameSet != null) {
         if(unit.direction < this.mapFrameSet.actions[0].length) {
            if(this.mapFrameSet.actions.length > 1) {
               unit.posX = this.mapFrameSet.actions[unit.subType][unit.direction];
            } else {
               unit.posX = this.mapFrameSet.actions[0][unit.direction];
            }
         }

         unit.power = this.mapFrameSet.frameBounds[unit.posX][0];
         unit.speed = this.mapFrameSet.frameBounds[unit.posX][1];
      }

      PlayerState data = PlayerState.getInstance();
      // The weapon frame in posY lags the body by itemDefs[rank].statCount. With statCount 3 and
      // direction 5 it uses weapon frame 2; before frame 3, posY is left unchanged. On screen 5 a
      // unit with hp 4 uses weapon row 2.
      if(this.stageFrameSets[data.rank] != null && unit.direction >= this.itemDefs[data.rank].statCount) {
         if(this.stageFrameSets[data.rank].actions.length > 1) {
            if(this.stageFrameSets[data.rank].actions[unit.subType].length > unit.direction - this.itemDefs[data.rank].statCount) {
               if(GameManager.screen == 5 && unit.hp == 4) {
                  unit.posY = this.stageFrameSets[data.rank].actions[2][unit.direction - this.itemDefs[data.rank].statCount];
                  return;
               }

               unit.posY = this.stageFrameSets[data.rank].actions[unit.subType][unit.direction - this.itemDefs[data.rank].statCount];
               return;
            }
         } else if(this.stageFrameSets[data.rank].actions[0].length > unit.direction - this.itemDefs[data.rank].statCount) {
            unit.posY = this.stageFrameSets[data.rank].actions[0][unit.direction - this.itemDefs[data.rank].statCount];
         }
      }

   }

   /**
    * AI step. A falling unit stops. Otherwise mana is a wait counter: while above 0 it only counts
    * down, and at 0 the state in level acts. The states are -1 after a kill, 1 idle, 3 chasing, 4
    * walking back to spawn and 5 fighting; 0 and 2 do nothing here.
    */
   private void tickState(byte slot) {
      PlayerState2 unit;
      if((unit = EntrySlots.getSlot(slot)).falling) {
         unit.target = -1;
      } else if(unit.mana > 0) {
         --unit.mana;
      } else {
         switch(unit.level) {
            case -1:
               if(unit.mana > 0) {
                  --unit.mana;
                  break;
               }

               // respawn delay shrinks on maps with more spawn points
               unit.mana = (short)(300 - this.game.mapView.mapData.ys.length / 5 * 20);
               unit.setActive(false);
               break;
            case 0:
               break;
            case 1:
               this.chooseNextAction(unit);
               break;
            case 2:
               break;
            case 3:
               tickChase(unit);
               break;
            case 4:
               tickWander(unit);
               break;
            case 5:
               tickAttack(unit);
               break;
            default:
               break;
         }

      }
   }

   /**
    * Walks the unit back to its spawn point (endX, endY) and restores 2 health per call, capped at
    * offX. A stunned unit (status 1) does nothing. After a blocked step (target -1) it tries the
    * other axis: facing left or right it steps toward endY, facing up or down it steps toward
    * endX. Otherwise it closes the X gap first, then the Y gap. mana 5 delays the next decision.
    */
   private static void tickWander(PlayerState2 unit) {
      if(unit.buffer[1] == 1) {
         return;
      } else {
         if(unit.mana > 0) {
            --unit.mana;
         } else {
            if(unit.target == -1) {
               switch(unit.stage) {
                  case 0:
                  case 2:
                     if(unit.startY > unit.endY) {
                        unit.target = 3;
                     } else {
                        unit.target = 1;
                     }
                     break;
                  case 1:
                  case 3:
                     if(unit.startX > unit.endX) {
                        unit.target = 0;
                     } else {
                        unit.target = 2;
                     }
                     break;
                  default:
                     break;
               }
            } else if(unit.startX > unit.endX) {
               unit.target = 0;
            } else if(unit.startX < unit.endX) {
               unit.target = 2;
            } else if(unit.startY > unit.endY) {
               unit.target = 3;
            } else if(unit.startY < unit.endY) {
               unit.target = 1;
            } else {
               // back at the spawn point
               unit.level = 1;
               // Arriving clears the status flags, their durations and the damage history, so the
               // unit returns to idle fresh.
               unit.buffer = new byte[2];
               unit.buffer2 = new byte[2];
               unit.hitboxes = new short[5][];
            }

            unit.mana = 5;
         }

         unit.width += 2;
         if(unit.width >= unit.offX) {
            unit.width = unit.offX;
         }

      }
   }

   /**
    * Chases the slot held in bonus. Allies and the player (types 4 and 0) never chase slot 0, and
    * they drop a chase whose target slot is inactive or of type -1. Both cases go idle (level 1)
    * with a 50-frame wait. Stunned units make no decision.
    */
   private static void tickChase(PlayerState2 unit) {
      if(unit.bonus == 0 && (unit.type == 4 || unit.type == 0)) {
         unit.level = 1;
         unit.mana = 50;
      } else if(unit.buffer[1] == 1) {
         return;
      } else {
         if(unit.type == 4 || unit.type == 0) {
            int targetAlive = 1;
            // The chase target counts as gone when its slot is inactive or its type is -1.
            if(!EntrySlots.isActive(unit.bonus) || (EntrySlots.getSlot(unit.bonus)).type == -1) {
               targetAlive = 0;
            }

            if(targetAlive == 0) {
               unit.bonus = 0;
               unit.level = 1;
               unit.mana = 50;
               return;
            }
         }

         // Rows 4–7 are the attack rows (updateDirection sets 4 + stage). A unit caught mid-attack
         // therefore turns to face its target along the larger gap.
         if(unit.subType >= 4 && unit.subType <= 7) {
            if(Math.abs(unit.startX - (EntrySlots.getSlot(unit.bonus)).startX) > Math.abs(unit.startY - (EntrySlots.getSlot(unit.bonus)).startY)) {
               if(unit.startX > (EntrySlots.getSlot(unit.bonus)).startX) {
                  unit.subType = 4;
                  unit.stage = 0;
               } else {
                  unit.subType = 6;
                  unit.stage = 2;
               }
            } else if(unit.startY > (EntrySlots.getSlot(unit.bonus)).startY) {
               unit.subType = 7;
               unit.stage = 3;
            } else {
               unit.subType = 5;
               unit.stage = 1;
            }
         }

         // The reach box is a rectangle just above the target's feet, 18 pixels narrower than the
         // target and half its height minus 8 tall. Example: a target with power 40 and speed 60
         // at (100, 200) gives width 22, height 22, x 89 and y 168. The mover's body box touching
         // it means it is in range.
         short reachWidth = (short)((EntrySlots.getSlot(unit.bonus)).power - 18);
         short reachHeight = (short)(((EntrySlots.getSlot(unit.bonus)).speed >> 1) - 8);
         short reachX = (short)((EntrySlots.getSlot(unit.bonus)).startX - (reachWidth >> 1));
         short reachY = (short)((EntrySlots.getSlot(unit.bonus)).startY - reachHeight - 10);
         if(ScreenUtil.rectsIntersect(reachX, reachY, reachWidth, reachHeight, unit.startX - (unit.power >> 1), unit.startY - unit.speed, unit.power, unit.speed)) {
            // In range, energy counts down a wind-up (advanceFrame sets 10 after a non-player
            // attack); when it is spent, target 5 starts the attack.
            unit.mana = 0;
            if(unit.energy > 0) {
               --unit.energy;
            } else {
               unit.target = 5;
            }

         } else {
            // Out of range the wind-up resets and the unit steps again every 10 frames. After a
            // blocked step it sidesteps on the other axis; otherwise it closes the larger gap.
            // Vertically it moves up while its mid-height is below the target's feet and down
            // while its feet are above the reach box. Horizontally it steps in from whichever side
            // it is on. If no case applies, target keeps its last value.
            unit.energy = 0;
            if(unit.mana > 0) {
               --unit.mana;
            } else {
               if(unit.target == -1) {
                  switch(unit.stage) {
                     case 0:
                     case 2:
                        if(unit.startY > (EntrySlots.getSlot(unit.bonus)).startY) {
                           unit.target = 3;
                        } else {
                           unit.target = 1;
                        }
                        break;
                     case 1:
                     case 3:
                        if(unit.startX > (EntrySlots.getSlot(unit.bonus)).startX) {
                           unit.target = 0;
                        } else {
                           unit.target = 2;
                        }
                        break;
                     default:
                        break;
                  }
               } else if(Math.abs(unit.startX - (EntrySlots.getSlot(unit.bonus)).startX) < Math.abs(unit.startY - (EntrySlots.getSlot(unit.bonus)).startY)) {
                  if(unit.startY - (unit.speed >> 1) > (EntrySlots.getSlot(unit.bonus)).startY) {
                     unit.target = 3;
                  } else if(unit.startY < reachY) {
                     unit.target = 1;
                  }
               } else if(unit.startX - (unit.power >> 1) > reachX + reachWidth) {
                  unit.target = 0;
               } else if(unit.startX + (unit.power >> 1) < reachX) {
                  unit.target = 2;
               }

               unit.mana = 10;
            }

         }
      }
   }

   /**
    * Fighting step. For type 6 units, SpriteRenderer's index doubles as a lunge timer: tryCastRay
    * sets it to 4 and each call here lowers it. At 3 and 2 the unit is pushed 5 pixels forward
    * along its facing, and at 1 and 0 it is pulled back, a net move of zero. While the index is 0
    * or more the unit makes no other decision.
    */
   private static void tickAttack(PlayerState2 unit) {
      if(unit.type == 6 && SpriteRenderer.getIndex() >= -20) {
         SpriteRenderer.addIndex(-1);
         int index;
         if((index = SpriteRenderer.getIndex()) == -1) {
            // After a lunge that hit (busy), the index restarts at 21 and counts down again.
            // tryCastRay accepts a new strike only once the index is below -2, and the count stops
            // at -21.
            if(SpriteRenderer.isBusy()) {
               SpriteRenderer.setBusy(false);
               SpriteRenderer.setIndex(21);
               return;
            }
         } else if(index >= 0) {
            int offset = 0;
            if(index == 3) {
               offset = 5;
            } else if(index == 2) {
               offset = 5;
            } else if(index == 1) {
               offset = -5;
            } else if(index == 0) {
               offset = -5;
            }

            if(unit.stage == 3) {
               unit.startY -= offset;
            } else if(unit.stage == 1) {
               unit.startY += offset;
            } else if(unit.stage == 0) {
               unit.startX -= offset;
            } else if(unit.stage == 2) {
               unit.startX += offset;
            }

            return;
         }
      }

      // Every 4 frames the unit repositions around its target using a tighter reach box than
      // tickChase (26 narrower, half height minus 18). On the vertical axis it moves up while its
      // top is below the target's feet and down while it is above the box. On the horizontal axis
      // it steps in from either side. Once in place, a roll below 4 becomes a step in direction
      // 0–3 and anything else stands still, so the unit keeps shifting about.
      if(unit.mana > 0) {
         --unit.mana;
      } else {
         int distanceX = Math.abs(unit.startX - (EntrySlots.getSlot(unit.bonus)).startX);
         int distanceY = Math.abs(unit.startY - (EntrySlots.getSlot(unit.bonus)).startY);
         short reachWidth = (short)((EntrySlots.getSlot(unit.bonus)).power - 26);
         short reachHeight = (short)(((EntrySlots.getSlot(unit.bonus)).speed >> 1) - 18);
         short reachX = (short)((EntrySlots.getSlot(unit.bonus)).startX - (reachWidth >> 1));
         short reachY = (short)((EntrySlots.getSlot(unit.bonus)).startY - reachHeight - 10);
         if(distanceX < distanceY) {
            if(unit.startY - unit.speed > (EntrySlots.getSlot(unit.bonus)).startY) {
               unit.target = 3;
            } else if(unit.startY < reachY) {
               unit.target = 1;
            } else {
               byte roll;
               if((roll = (byte)ScreenUtil.randomInt(10)) < 4) {
                  unit.target = roll;
               } else {
                  unit.target = -1;
               }
            }
         } else if(unit.startX - (unit.power >> 1) > reachX + reachWidth) {
            unit.target = 0;
         } else if(unit.startX + (unit.power >> 1) < reachX) {
            unit.target = 2;
         } else {
            byte roll;
            if((roll = (byte)ScreenUtil.randomInt(10)) < 4) {
               unit.target = roll;
            } else {
               unit.target = -1;
            }
         }

         unit.mana = 4;
      }
   }

   /**
    * Idle decision, skipped while stunned. A roll below 4 becomes a walk direction (target 0–3)
    * held for 5 frames, or 20 for allies. Otherwise the unit stands for 10 frames, or 3 for
    * allies.
    */
   private void chooseNextAction(PlayerState2 unit) {
      if(unit.buffer[1] == 1) {
         return;
      }
      short roll;
      if((roll = (short)ScreenUtil.randomInt(10)) >= 4) {
         unit.target = -1;
         if(unit.type != 4) {
            unit.mana = 10;
         } else {
            unit.mana = 3;
         }
      } else {
         unit.target = roll;
         if(unit.type != 4) {
            unit.mana = 5;
         } else {
            unit.mana = 20;
         }
      }

      // A monster whose template is stackable starts chasing the player when both gaps are within
      // slotCount×16. With slotCount 4 the player must be within 64 pixels on each axis.
      if(unit.type == 1) {
         ItemTemplate def = EntityPool.getSlotAt(unit.hp);
         if(Math.abs((EntrySlots.getSlot(0)).startX - unit.startX) <= def.slotCount * 16 && Math.abs((EntrySlots.getSlot(0)).startY - unit.startY) <= def.slotCount * 16 && def.stackable) {
            unit.level = 3;
            unit.bonus = 0;
            return;
         }
      } else if(unit.type == 4) {
         // Allies chase only when randomInt(1000) beats 800 + 4 per entry in ys; with 10 entries
         // anything above 840 starts a chase. Failing that they wait 10 frames, replacing the 3 or
         // 20 set above.
         short roll1000 = (short)ScreenUtil.randomInt(1000);
         short threshold = (short)(800 + (this.game.mapView.mapData.ys.length << 2));
         short nearestX = 50;
         short nearestY = 50;
         byte monsterCount = this.game.mapView.mapData.pendingFlag;

         for(byte i = 0; i < monsterCount; ++i) {
            PlayerState2 other;
            // Looks among monster slots 1..pendingFlag for the nearest type 1 unit by |dx| + |dy|.
            // The bound starts at 100 and shrinks to each new best.
            if((other = EntrySlots.getSlot(i + 1)).type == 1 && Math.abs(other.startX - unit.startX) + Math.abs(other.startY - unit.startY) < nearestX + nearestY) {
               nearestX = (short)Math.abs(other.startX - unit.startX);
               nearestY = (short)Math.abs(other.startY - unit.startY);
               unit.bonus = (short)(i + 1);
            }
         }

         if(roll1000 > threshold && unit.bonus > 0) {
            unit.level = 3;
            return;
         }

         unit.mana = 10;
      }

   }

   /**
    * Strike test for the player and allies against slots 1 to mapData.rank - 1. A victim's hurt
    * box is the lower half of its on-screen sprite. Monsters not already dying (target 44) take
    * damage where the attacker's box overlaps, so one box can hit several. For NPCs (type 2) the
    * same loop handles talking: when the player stands next to one and the last input action was
    * 12, the NPC id is stored and event 4 is dispatched.
    */
   private boolean tryAttackNearby(byte slot) {
      boolean hit = false;
      PlayerState2 attacker = EntrySlots.getSlot(slot);
      byte unitCount = this.game.mapView.mapData.rank;

      for(byte victimSlot = 1; victimSlot < unitCount; ++victimSlot) {
         PlayerState2 victim;
         if(EntrySlots.isActive(victimSlot) && (victim = EntrySlots.getSlot(victimSlot)).locked) {
            short boxX = (short)victim.armor;
            short boxY = (short)(victim.lives + (victim.speed >> 1));
            short boxWidth = (short)victim.power;
            short boxHeight = (short)(victim.speed >> 1);
            if(victim.type == 1) {
               if(attacker.gx > 0 && victim.locked && victim.target != 44 && ScreenUtil.rectsIntersect(attacker.fx, attacker.fy, attacker.gx, attacker.gy, boxX, boxY, boxWidth, boxHeight)) {
                  this.applyDamage(attacker, victim, slot, victimSlot);
                  hit = true;
               }
            } else if(victim.type == 2 && !this.game.showTargetBar && MapScreen.isPaused() && !this.game.extraSlots && GameManager.screen == 1) {
               PlayerState2 player = EntrySlots.getSlot(0);
               if(ScreenUtil.rectsIntersect(player.armor - 2, player.lives + (player.speed >> 1) - 2, player.power + 5, player.power + 5, victim.armor - 2, victim.lives + (victim.speed >> 1) - 2, victim.power + 5, (victim.speed >> 1) + 5) && GameCanvas.lastAction == 12) {
                  if(Settings.isReady()) {
                     // NPC ids come from slot position. With pendingFlag 5, slot 9 gives
                     // (9-5-2)×256+4 = 516, the same id that draw passes to IconPool.
                     MainCanvas.setShortValue((short)((victimSlot - this.game.mapView.mapData.pendingFlag - 2) * 256 + 4));
                     GameManager.dispatchEvent(4, 0);
                     player.target = -1;
                     return hit;
                  }

                  // When not ready, a tip asks the player to wait for a reply. lastAction is
                  // cleared so the same press is not handled again on the next frame.
                  MapScreen.addTip("Вам ещё не прислали ответ, ждите");
                  GameCanvas.lastAction = -1;
               }
            }
         }
      }

      return hit;
   }

   /**
    * Resolves one hit from attacker on defender. It picks the skill (0 for a plain attack), rolls
    * damage and hit chance from the player's profile, subtracts health and applies the skill's
    * status. It then records the number in the damage history, turns the defender's AI toward the
    * attacker and handles a kill.
    */
   private void applyDamage(PlayerState2 attacker, PlayerState2 defender, byte attackerSlot, byte defenderSlot) {
      PlayerState data = PlayerState.getInstance();
      byte skill = data.rank;
      if (attacker.target == 5) {
         skill = 0;
      }
      // Single-hit skills (reqLevel 1) clear the strike box so it cannot hit again during this
      // swing.
      if (this.itemDefs[skill].reqLevel == 1) {
         attacker.gx = 0;
         attacker.gy = 0;
      }

      // statBonus comes from the last stat entry of kind 25, 26 or 27. Its value is scaled by
      // charm, luck or strength as a percentage; mode 2 adds and any other mode subtracts.
      // Example: value 20 with charm 50 gives 10. Values with several levels are picked by the
      // skill's current level, slotValues[rank] - 1.
      short statBonus = 0;
      for (byte i = 0; i < this.itemDefs[skill].statKinds.length; ++i) {
         if (this.itemDefs[skill].statKinds[i] > 0) {
            short value;
            if (this.itemDefs[skill].statValues[i].length > 1) {
               value = this.itemDefs[skill].statValues[i][data.slotValues[data.rank] - 1];
            } else {
               value = this.itemDefs[skill].statValues[i][0];
            }

            if (this.itemDefs[skill].statKinds[i] == 25) {
               if (this.itemDefs[skill].statModes[i] == 2) {
                  statBonus = (short)(value * data.profile.charm / 100);
               } else {
                  statBonus = (short)(0 - value * data.profile.charm / 100);
               }
            } else if (this.itemDefs[skill].statKinds[i] == 26) {
               if (this.itemDefs[skill].statModes[i] == 2) {
                  statBonus = (short)(value * data.profile.luck / 100);
               } else {
                  statBonus = (short)(0 - value * data.profile.luck / 100);
               }
            } else if (this.itemDefs[skill].statKinds[i] == 27) {
               if (this.itemDefs[skill].statModes[i] == 2) {
                  statBonus = (short)(value * data.profile.strength / 100);
               } else {
                  statBonus = (short)(0 - value * data.profile.strength / 100);
               }
            }
         }
      }

      short damage;
      short hitChance;
      short roll;
      // In mode 0, base is intellect plus randomInt(spirit - intellect + 1), and kind 1 skill
      // damage is then added. Against anything but an ally, the total is cut by the template's
      // price in thousandths: base 40 plus 60 with price 250 gives 100 - 25 = 75.
      if (attacker.mode == 0) {
         short base = (short)(data.profile.intellect + ScreenUtil.randomInt(data.profile.spirit - data.profile.intellect + 1));
         if (skill > 0) {
            short skillDamage = 0;
            byte effectCount = (byte)this.itemDefs[skill].statKinds.length;

            for (byte i = 0; i < effectCount; ++i) {
               if (this.itemDefs[skill].statKinds[i] == 1) {
                  if (this.itemDefs[skill].statValues[i].length > 1) {
                     skillDamage += this.itemDefs[skill].statValues[i][data.slotValues[skill] - 1];
                  } else {
                     skillDamage += this.itemDefs[skill].statValues[i][0];
                  }
               }
            }

            short total = (short)(skillDamage + statBonus);
            if (defender.type == 4) {
               damage = (short)(base + total);
            } else {
               damage = (short)(base + total - (base + total) * EntityPool.getSlotAt(defender.hp).price / 1000);
            }
         } else if (defender.type == 4) {
            damage = base;
         } else {
            damage = (short)(base - base * EntityPool.getSlotAt(defender.hp).price / 1000);
         }

         if (damage < 0) {
            damage = 0;
         }

         if (defender.type == 4) {
            hitChance = 70;
         } else {
            // Hit chance against a monster is 100×hit/(hit+rarity), doubled, then scaled by
            // sex/(sex+tier), in integer steps, and clamped to 5–95. Example: hit 50, rarity 50,
            // sex 10 and tier 10 give 50, then 100, then 1000/20 = 50.
            hitChance = (short)(100 * data.profile.hit / (data.profile.hit + EntityPool.getSlotAt(defender.hp).rarity) * 2 * data.profile.sex / (data.profile.sex + EntityPool.getSlotAt(defender.hp).tier));
         }

         if (hitChance < 5) {
            hitChance = 5;
         }

         if (hitChance > 95) {
            hitChance = 95;
         }

         roll = (short)ScreenUtil.randomInt(100);
         if (attacker.type == 4) {
            // allies deal a share of the target's maximum health
            hitChance = 50;
            short maxHp;
            // spread is randomInt(maxHp/50 + 1). With attacker hp 0 the damage is 10% of the
            // monster's attack value, with hp 1 or 3 it is 13%, and with hp 2 it is 15%, each
            // minus 2% plus spread. Example: maxHp 500 and hp 0 give 50 - 10 + spread, with spread
            // bounded by 11. Any other hp keeps the damage computed above.
            short spread = (short)ScreenUtil.randomInt((maxHp = EntityPool.getSlotAt(defender.hp).attack) / 50 + 1);
            switch (attacker.hp) {
               case 0:
                  damage = (short)(maxHp * 10 / 100 - maxHp / 50 + spread);
                  break;
               case 1:
               case 3:
                  damage = (short)(maxHp * 13 / 100 - maxHp / 50 + spread);
                  break;
               case 2:
                  damage = (short)(maxHp * 15 / 100 - maxHp / 50 + spread);
                  break;
               default:
                  break;
            }
         }
      } else {
         // In other modes, base runs from vitality to resist. Only the skill part is reduced by
         // the monster's weight as a percentage, unless the skill's third stat kind is 22, which
         // ignores weight. Hit chance is profile.hit against a roll of randomInt(1000).
         short base = (short)(data.profile.vitality + ScreenUtil.randomInt(data.profile.resist - data.profile.vitality + 1));
         if (skill > 0) {
            short skillDamage = 0;
            byte effectCount = (byte)this.itemDefs[skill].statKinds.length;

            for (byte i = 0; i < effectCount; ++i) {
               if (this.itemDefs[skill].statKinds[i] == 1) {
                  if (this.itemDefs[skill].statValues[i].length > 1) {
                     skillDamage += this.itemDefs[skill].statValues[i][data.slotValues[skill] - 1];
                  } else {
                     skillDamage += this.itemDefs[skill].statValues[i][0];
                  }
               }
            }

            short total = (short)(skillDamage + statBonus);
            if (defender.type == 4) {
               damage = (short)(base + total);
            } else {
               damage = (short)(base + total * (100 - (this.itemDefs[skill].statKinds[2] == 22 ? (short)0 : EntityPool.getSlotAt(defender.hp).weight)) / 100);
            }
         } else if (defender.type == 4) {
            damage = base;
         } else {
            damage = (short)(base * (100 - EntityPool.getSlotAt(defender.hp).weight) / 100);
         }

         if (damage < 0) {
            damage = 0;
         }

         hitChance = data.profile.hit;
         roll = (short)ScreenUtil.randomInt(1000);
      }

      short dealt;
      // A roll at or above hitChance misses, unless the skill's third stat kind is 23, which
      // always hits. On a hit, buff.kind adds that many three-hundredths: damage 90 with kind 30
      // deals 99. After a streak of six or more, the player's next hit deals 999, resets the
      // streak and flags the defender as critical for the highlighted splash.
      if (roll >= hitChance && this.itemDefs[skill].statKinds[2] != 23) {
         dealt = 0;
      } else {
         dealt = (short)(damage + data.buff.kind * damage / 300);
         if (this.game.killStreak >= 6 && attacker.type == 0) {
            dealt = 999;
            this.game.killStreak = 0;
            defender.critical = true;
         }

         if (defender.type == 1) {
            // Only monsters lose health here. rank totals the player's damage and decides the kill
            // reward below.
            defender.width -= dealt;
         }

         if (attackerSlot == 0) {
            defender.rank += dealt;
         }

         attacker.width += data.profile.hpPerHit;
         attacker.height += data.profile.mpPerHit;
         // Status effects: flagsD > 0 chooses status flagsD - 1, otherwise flagsE 1 chooses status
         // 0. buffer marks the status active and buffer2 holds its duration, taken from flagsA by
         // level; updateBleed counts it down.
         if (skill > 0 && (this.itemDefs[skill].flagsD > 0 || this.itemDefs[skill].flagsE == 1)) {
            byte status;
            if (this.itemDefs[skill].flagsD > 0) {
               status = (byte)(this.itemDefs[skill].flagsD - 1);
            } else {
               status = 0;
            }

            defender.buffer[status] = 1;
            if (this.itemDefs[skill].flagsA.length > 1) {
               defender.buffer2[status] = this.itemDefs[skill].flagsA[data.slotValues[skill] - 1];
            } else {
               defender.buffer2[status] = this.itemDefs[skill].flagsA[0];
            }

            // Status 0 also sets the per-tick damage, keeping the higher of old and new so a
            // weaker poison never replaces a stronger one.
            if (this.itemDefs[skill].flagsD == 1 || this.itemDefs[skill].flagsE == 1) {
               byte damageIndex = 0;

               for (byte i = 0; i < this.itemDefs[skill].statKinds.length; ++i) {
                  if (this.itemDefs[skill].statKinds[i] == 1) {
                     damageIndex = i;
                  }
               }

               // Uses the last kind 1 entry at the skill's current level, plus statBonus.
               short tickDamage = (short)(this.itemDefs[skill].statValues[damageIndex][data.slotValues[skill] - 1] + statBonus);
               if (defender.damage < tickDamage) {
                  defender.damage = tickDamage;
               }
            }
         }
      }

      // Damage history: the four newest entries move down by one and entry 0 takes the new number.
      // A miss records 0.
      if (defender.hitboxes[0] != null) {
         for (byte i = 3; i >= 0; --i) {
            defender.hitboxes[i + 1] = defender.hitboxes[i];
         }
      }

      defender.hitboxes[0] = ScreenUtil.buildFrameData((byte)1, dealt, (byte)1, true);
      // A monster at level 1, 2 or 3 switches to chasing this attacker.
      if ((defender.level == 1) | (defender.level == 2) | (defender.level == 3)) {
         defender.level = 3;
         defender.bonus = attackerSlot;
      } else if ((defender.level == 3) & (defender.rank >= defender.offX >> 2)) {
         defender.bonus = 0;
      }

      // The player's hits move the target bar onto the defender.
      if (!this.game.showTargetBar || this.game.focusIndex != defenderSlot) {
         if (attackerSlot == 0) {
            this.game.focusIndex = defenderSlot;
            this.game.showTargetBar = true;
         }
      }

      // A cast (6–9) whose skill has an effect set starts the effect animation on the defender
      // once; loadFrame and drawSkillEffect then play it.
      if (attacker.target >= 6 && attacker.target <= 9 && (this.effectFrameSets[data.rank] != null & !defender.dead)) {
         defender.dead = true;
         defender.state = 0;
      }

      // On a kill, target 44 marks the defender as dying. mana 10 is the countdown that drawSprite
      // uses to drop parts, and tickState waits it out before level -1 sets the respawn delay.
      // Setting the attacker's timer to its facing makes timer differ from target, so on the next
      // frame updateDirection sees an attack or cast that did not start from standing and cancels
      // it.
      if (defender.width <= 0) {
         defender.width = 0;
         defender.target = 44;
         defender.mana = 10;
         defender.direction = 0;
         defender.state = 0;
         defender.level = -1;
         attacker.timer = attacker.stage;
         // A kill counts toward the streak and is reported only when the player dealt at least
         // half of the maximum health; with offX 200, rank must reach 100. Elite kills report the
         // pending spawn id and free it for the next elite.
         if (defender.rank >= defender.offX >> 1) {
            ++this.game.killStreak;
            if (defender.elite) {
               PacketSender.sendMapPoint(PlayerState.getInstance().dayIndex, SlotPool.getSlotAt(defender.hp).typeId, GameManager.selectedId, this.pendingSpawnId);
               this.pendingSpawnId = -1;
            } else {
               PacketSender.sendMapLookup(data.dayIndex, EntityPool.getSlotAt(defender.hp).typeId);
            }
         }

         defender.rank = 0;
      }

   }

   /**
    * Strike test for a type 6 unit, using SpriteRenderer's index as its phase. It acts only when
    * the phase is below -2 (ready) or exactly 2 (mid-lunge). It always returns false, so
    * updateCombat never clears this unit's box.
    */
   private boolean tryCastRay(byte slot) {
      int phase = SpriteRenderer.getIndex();
      PlayerState2 caster = EntrySlots.getSlot(slot);
      if (phase >= -2 && phase != 2) {
         return false;
      } else {
         byte unitCount = this.game.mapView.mapData.rank;

         for (byte victimSlot = 1; victimSlot < unitCount; ++victimSlot) {
            PlayerState2 victim;
            // Only living, on-screen monsters can be hit.
            if ((victim = EntrySlots.getSlot(victimSlot)) != null && victim.type != -1 && (victim.locked & victim.type == 1)) {
               short boxX = (short)victim.armor;
               short boxY = (short)(victim.lives + (victim.speed >> 1));
               short boxWidth = (short)victim.power;
               short boxHeight = (short)(victim.speed >> 1);
               if (victim.width > 0) {
                  byte facing = caster.stage;
                  int rayX = caster.armor;
                  int rayY = caster.lives;
                  if (facing == 3) {
                     rayY -= 6;
                  } else if (facing == 1) {
                     rayY += 6;
                  } else if (facing == 0) {
                     rayX -= 6;
                  } else if (facing == 2) {
                     rayX += 6;
                  }

                  // The 25×25 box starts at the caster's screen corner, moved 6 pixels toward its
                  // facing. When ready, a monster inside it sets the index to 4, which starts the
                  // lunge that tickAttack plays. At phase 2, each monster in the box takes
                  // computeDamage and the same kill rules as applyDamage. busy is set for every
                  // monster inside the box and cleared for every one outside it, so the last one
                  // checked decides.
                  if (ScreenUtil.rectsIntersect(rayX, rayY, 25, 25, boxX, boxY, boxWidth, boxHeight)) {
                     if (phase == 2) {
                        SpriteRenderer.setBusy(true);
                        short damage = SpriteRenderer.computeDamage();
                        if (victim.hitboxes[0] != null) {
                           for (byte i = 3; i >= 0; --i) {
                              victim.hitboxes[i + 1] = victim.hitboxes[i];
                           }
                        }

                        victim.hitboxes[0] = ScreenUtil.buildFrameData((byte)1, damage, (byte)1, true);
                        victim.width -= damage;
                        victim.rank += damage;
                        if (victim.width <= 0) {
                           victim.width = 0;
                           victim.target = 44;
                           victim.mana = 10;
                           victim.direction = 0;
                           victim.state = 0;
                           victim.level = -1;
                           caster.timer = caster.stage;
                           if (victim.rank >= victim.offX >> 1) {
                              ++this.game.killStreak;
                              if (victim.elite) {
                                 PacketSender.sendMapPoint(PlayerState.getInstance().dayIndex, SlotPool.getSlotAt(victim.hp).typeId, GameManager.selectedId, this.pendingSpawnId);
                                 this.pendingSpawnId = -1;
                              } else {
                                 PacketSender.sendMapLookup(PlayerState.getInstance().dayIndex, EntityPool.getSlotAt(victim.hp).typeId);
                              }
                           }

                           victim.rank = 0;
                        }
                     } else {
                        SpriteRenderer.setIndex(4);
                     }
                  } else if (phase == 2) {
                     SpriteRenderer.setBusy(false);
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Strike test for a monster against the slot held in its bonus. The attacker must be on screen,
    * not dying and holding a strike box; the victim must not be dying or of type 6. Once the boxes
    * touch it returns true, hit or miss, so updateCombat clears the box and each swing is judged
    * once. Elites take their stats from SlotPool and normal monsters from EntityPool.
    */
   private static boolean tryPlayerHit(byte slot) {
      PlayerState2 attacker;
      if((attacker = EntrySlots.getSlot(slot)).target != 44 && attacker.locked && attacker.gx > 0) {
         PlayerState2 victim;
         if((((victim = EntrySlots.getSlot(attacker.bonus)).target != 44 ? 1 : 0) & (victim.type != 6 ? 1 : 0)) != 0) {
            short boxX = (short)victim.armor;
            short boxY = (short)(victim.lives + (victim.speed >> 1));
            short boxWidth = (short)victim.power;
            short boxHeight = (short)(victim.speed >> 1);
            if(ScreenUtil.rectsIntersect(attacker.fx, attacker.fy, attacker.gx, attacker.gy, boxX, boxY, boxWidth, boxHeight)) {
               PlayerState data = PlayerState.getInstance();
               ItemTemplate def;
               if(attacker.elite) {
                  def = SlotPool.getSlotAt(attacker.hp);
               } else {
                  def = EntityPool.getSlotAt(attacker.hp);
               }

               short damage;
               // Mode 0 damage is the template's speed reduced by the player's dodge in
               // thousandths: speed 80 with dodge 250 gives 60. Other modes use extra reduced by
               // crit as a percentage.
               if(attacker.mode == 0) {
                  damage = (short)(def.speed - def.speed * data.profile.dodge / 1000);
                  if(damage < 0) {
                     damage = 0;
                  }
               } else {
                  damage = (short)(def.extra * (100 - data.profile.crit) / 100);
                  if(damage < 0) {
                     damage = 0;
                  }
               }

               // Same shape as the player's hit formula in applyDamage, with the monster's
               // hitPoints and tier set against the player's fame and sex, clamped to 5–95.
               short hitChance = (short)(100 * def.hitPoints / (def.hitPoints + data.profile.fame) * 2 * def.tier / (def.tier + data.profile.sex));
               if(hitChance < 5) {
                  hitChance = 5;
               }

               if(hitChance > 95) {
                  hitChance = 95;
               }

               short roll;
               if((roll = (short)ScreenUtil.randomInt(100)) < hitChance) {
                  if(victim.hitboxes[0] != null) {
                     for(byte i = 3; i >= 0; --i) {
                        victim.hitboxes[i + 1] = victim.hitboxes[i];
                     }
                  }

                  victim.hitboxes[0] = ScreenUtil.buildFrameData((byte)1, damage, (byte)1, true);
               } else {
                  if(victim.hitboxes[0] != null) {
                     for(byte i = 3; i >= 0; --i) {
                        victim.hitboxes[i + 1] = victim.hitboxes[i];
                     }
                  }

                  victim.hitboxes[0] = ScreenUtil.buildFrameData((byte)1, (short)0, (byte)1, true);
                  damage = 0;
               }

               boolean hit = true;
               // Health only changes when the victim is slot 0. buff.kind then reduces the damage
               // by kind/300 of itself.
               if(attacker.bonus == 0) {
                  if(victim.width > 0) {
                     damage = (short)(damage - data.buff.kind * damage / 300);
                     victim.width -= damage;
                     // A player standing idle turns to face the attacker along the larger gap and
                     // starts attacking back.
                     if(victim.target == -1) {
                        victim.target = 5;
                        if(Math.abs(victim.startX - attacker.startX) > Math.abs(victim.startY - attacker.startY)) {
                           if(victim.startX > attacker.startX) {
                              victim.subType = 4;
                              victim.stage = 0;
                           } else {
                              victim.subType = 6;
                              victim.stage = 2;
                           }
                        } else if(victim.startY > attacker.startY) {
                           victim.subType = 7;
                           victim.stage = 3;
                        } else {
                           victim.subType = 5;
                           victim.stage = 1;
                        }
                     }
                  }

                  // When the player dies, the slot is deactivated and set to type -1, which draw
                  // shows as the dead icon; frameCounter restarts at 0.
                  if(victim.width <= 0) {
                     victim.width = 0;
                     victim.mana = 0;
                     victim.setActive(false);
                     victim.setType(-1);
                     ScreenUtil.frameCounter = 0;
                  }
               }

               return hit;
            }
         }
      }

      return false;
   }

   /**
    * Chooses the strike test by type. Players and allies use tryAttackNearby. Type 6 uses
    * tryCastRay only while GameState2 reports a pending target. Monsters use tryPlayerHit, where
    * any exception counts as no hit. A hit clears the strike box.
    */
   private void updateCombat(byte slot) {
      boolean hit = false;
      PlayerState2 unit = EntrySlots.getSlot(slot);
      if(unit.type != 0 && unit.type != 4) {
         if(unit.type == 6 & GameState2.hasPendingTarget()) {
            hit = this.tryCastRay(slot);
         } else if(unit.type == 1) {
            try {
               hit = tryPlayerHit(slot);
            } catch (Exception e) {}
         }
      } else {
         hit = this.tryAttackNearby(slot);
      }

      if(hit) {
         unit.gx = 0;
         unit.gy = 0;
         unit.fx = 0;
         unit.fy = 0;
      }

   }

   /**
    * Applies a newly requested action from target and records it in timer, after clearing the
    * strike box. Actions 0–3 walk: the facing and animation row turn to that direction and the
    * frame restarts at 0. Action 5 attacks using row 4 + stage, and 6–9 casts through
    * applyItemEffect. Action -1 stands, unless the unit is chasing: visible false stops
    * advanceFrame, holding frame 0 of the facing's row.
    */
   private void updateDirection(byte slot) {
      PlayerState2 unit;
      (unit = EntrySlots.getSlot(slot)).gx = 0;
      unit.gy = 0;
      byte action;
      if((action = (byte)unit.target) >= 0 && action <= 3) {
         unit.stage = action;
         unit.direction = 0;
         unit.visible = true;
         unit.subType = action;
      } else if(action == 5) {
         // An attack may only start from standing (-1) or right after a cast (6–9). From a walk it
         // is dropped and the queued-cast flag is cleared. Example: timer 2 (walking right) with
         // target 5 leaves target -1.
         if(unit.timer != -1 && (unit.timer < 6 || unit.timer > 9)) {
            this.game.castQueued = false;
            unit.target = -1;
         } else {
            unit.direction = 0;
            unit.visible = true;
            if(GameManager.screen != 5) {
               unit.subType = (byte)(4 + unit.stage);
               if(unit.type == 0) {
                  // The player's attack mode is race - 1; allies use mode 0. applyDamage and
                  // tryPlayerHit branch on mode.
                  unit.mode = (byte)(PlayerState.getInstance().profile.race - 1);
               } else if(unit.type == 4) {
                  unit.mode = 0;
               }
            }
         }
      } else if(action >= 6 && action <= 9) {
         // A cast may only start from standing or from an attack (timer -1 or 5).
         if(unit.timer != -1 && unit.timer != 5) {
            this.game.castQueued = false;
            unit.target = -1;
         } else {
            this.applyItemEffect(slot);
            GameCanvas.lastAction = -1;
         }

         // Casting can change health and the second pool, so both are clamped to 0..max. A unit
         // whose health reaches 0 is deactivated, and slots other than 0 also stop counting as on
         // screen outside screen 5.
         if(unit.width >= unit.offX) {
            unit.width = unit.offX;
         }

         if(unit.height >= unit.offY) {
            unit.height = unit.offY;
         }

         if(unit.height <= 0) {
            unit.height = 0;
         }

         if(unit.width <= 0) {
            unit.width = 0;
            unit.setActive(false);
            if(slot != 0 && GameManager.screen != 5) {
               unit.locked = false;
            }
         }
      } else if(action == -1 && unit.level != 3) {
         unit.subType = unit.stage;
         unit.visible = false;
         unit.direction = 0;
      }

      // timer now matches target, so updateUnit calls here again only when target changes or the
      // unit stands.
      unit.timer = (byte)unit.target;
   }

   /**
    * Starts a cast of action 6–9. Unless haste is on, the charge at attrs[action - 6] is emptied;
    * advanceFrame chains casts only when attrs[rank] is full. The attack mode comes from
    * itemDefs[action - 6], but the effect comes from the current skill itemDefs[rank]. The effect
    * applies only for skills with cooldown 2 outside screen 5.
    */
   private void applyItemEffect(byte slot) {
      PlayerState2 unit = EntrySlots.getSlot(slot);
      PlayerState data = PlayerState.getInstance();
      byte action = (byte)unit.target;
      if(!this.game.hasteActive) {
         data.attrs[action - 6] = 0;
      }

      unit.subType = unit.stage;
      unit.direction = 0;
      unit.visible = true;
      unit.mode = (byte)(this.itemDefs[action - 6].attackType - 1);
      short castType;
      if(GameManager.screen != 5 && (castType = this.itemDefs[data.rank].cooldown) == 2) {
         ItemStats skillDef;
         if((skillDef = this.itemDefs[data.rank]).thresholdB.length <= 1 && skillDef.flagsA.length <= 1) {
            // instant effect: only direct health changes apply
            if(skillDef.cooldown == 2) {
               // Of kinds 1 to 24, only kind 1 (health) acts: mode 2 heals by the value and any
               // other mode damages.
               for(byte i = 0; i < skillDef.statKinds.length; ++i) {
                  byte effectType;
                  if((((effectType = skillDef.statKinds[i]) > 0 ? 1 : 0) & (effectType < 25 ? 1 : 0)) != 0) {
                     short value;
                     if(skillDef.statValues[i].length > 1) {
                        value = skillDef.statValues[i][data.slotValues[data.rank] - 1];
                     } else {
                        value = skillDef.statValues[i][0];
                     }

                     if(skillDef.statKinds[i] == 1) {
                        if(skillDef.statModes[i] == 2) {
                           unit.width += value;
                        } else {
                           unit.width -= value;
                        }
                     }
                  }
               }

               return;
            }
         } else if(data.phase < 8) {
            // timed buff: skip if already running, else record it in the next free slot
            for(byte i = 0; i < data.cooldownIds.length; ++i) {
               if(skillDef.itemId == data.cooldownIds[i]) {
                  unit.timer = (byte)unit.target;
                  return;
               }
            }

            data.cooldownIds[data.phase] = skillDef.itemId;
            // Duration is the per-level thresholdB value times 16, or 64 when there is a single
            // value; a level value of 5 gives 80.
            if(skillDef.thresholdB.length > 1) {
               short duration = skillDef.thresholdB[data.slotValues[data.rank] - 1];
               data.timers[data.phase] = duration * 16;
            } else {
               data.timers[data.phase] = 64;
            }

            // The first pass only works out statBonus from kinds 25–27, with the last one winning.
            // The second pass stores each value plus that bonus in grid and applies it.
            short statBonus = 0;

            for(byte i = 0; i < skillDef.statKinds.length; ++i) {
               if(skillDef.statKinds[i] > 0) {
                  if(skillDef.statValues[i].length > 1) {
                     data.grid[data.phase][i] = skillDef.statValues[i][data.slotValues[data.rank] - 1];
                  } else {
                     data.grid[data.phase][i] = skillDef.statValues[i][0];
                  }

                  if(skillDef.statKinds[i] == 25) {
                     if(skillDef.statModes[i] == 2) {
                        statBonus = (short)(data.grid[data.phase][i] * data.profile.charm / 100);
                     } else {
                        statBonus = (short)(0 - data.grid[data.phase][i] * data.profile.charm / 100);
                     }
                  } else if(skillDef.statKinds[i] == 26) {
                     if(skillDef.statModes[i] == 2) {
                        statBonus = (short)(data.grid[data.phase][i] * data.profile.luck / 100);
                     } else {
                        statBonus = (short)(0 - data.grid[data.phase][i] * data.profile.luck / 100);
                     }
                  } else if(skillDef.statKinds[i] == 27) {
                     if(skillDef.statModes[i] == 2) {
                        statBonus = (short)(data.grid[data.phase][i] * data.profile.strength / 100);
                     } else {
                        statBonus = (short)(0 - data.grid[data.phase][i] * data.profile.strength / 100);
                     }
                  }
               }
            }

            for(byte i = 0; i < skillDef.statKinds.length; ++i) {
               if(skillDef.statKinds[i] > 0) {
                  if(skillDef.statValues[i].length > 1) {
                     data.grid[data.phase][i] = skillDef.statValues[i][data.slotValues[data.rank] - 1];
                  } else {
                     data.grid[data.phase][i] = skillDef.statValues[i][0];
                  }

                  data.grid[data.phase][i] += statBonus;
                  // Kind 1 changes health directly, and when healing it records the amount in the
                  // game's pending fields. Kind 3 changes the second pool. Kinds 20 and 21 are
                  // percentages of the maxima (10 with offX 400 adds 40), and 22 does both. Kind
                  // 15 changes alpha, which moveUnit uses as the step size.
                  if(skillDef.statKinds[i] == 1) {
                     if(skillDef.statModes[i] == 2) {
                        unit.width += data.grid[data.phase][i];
                        this.game.pendingEffects = 1;
                        this.game.pendingAmount = data.grid[data.phase][i];
                        this.game.pendingStat = 10;
                        this.game.effectDelay = skillDef.flagsA[data.slotValues[data.rank] - 1];
                     } else {
                        unit.width -= data.grid[data.phase][i];
                     }
                  } else if(skillDef.statKinds[i] == 3) {
                     if(skillDef.statModes[i] == 2) {
                        unit.height += data.grid[data.phase][i];
                     } else {
                        unit.height -= data.grid[data.phase][i];
                     }
                  } else if(skillDef.statKinds[i] == 20) {
                     if(skillDef.statModes[i] == 2) {
                        unit.width += data.grid[data.phase][i] * unit.offX / 100;
                     } else {
                        unit.width -= data.grid[data.phase][i] * unit.offX / 100;
                     }
                  } else if(skillDef.statKinds[i] == 21) {
                     if(skillDef.statModes[i] == 2) {
                        unit.height += data.grid[data.phase][i] * unit.offY / 100;
                     } else {
                        unit.height -= data.grid[data.phase][i] * unit.offY / 100;
                     }
                  } else if(skillDef.statKinds[i] == 22) {
                     if(skillDef.statModes[i] == 2) {
                        unit.width += data.grid[data.phase][i] * unit.offX / 100;
                        unit.height += data.grid[data.phase][i] * unit.offY / 100;
                     } else {
                        unit.width -= data.grid[data.phase][i] * unit.offX / 100;
                        unit.height -= data.grid[data.phase][i] * unit.offY / 100;
                     }
                  } else if(skillDef.statKinds[i] == 15) {
                     if(skillDef.statModes[i] == 2) {
                        unit.alpha += data.grid[data.phase][i];
                     } else {
                        unit.alpha -= data.grid[data.phase][i];
                     }
                  }

                  // Each applied stat adds an entry to the damage history, so its value shows
                  // above the unit.
                  if(unit.hitboxes[0] != null) {
                     for(byte j = 3; j >= 0; --j) {
                        unit.hitboxes[j + 1] = unit.hitboxes[j];
                     }
                  }

                  unit.hitboxes[0] = ScreenUtil.buildFrameData(skillDef.statKinds[i], data.grid[data.phase][i], skillDef.statModes[i], false);
               }
            }

            // phase advances so the next timed effect takes the next record slot.
            MapScreen.applySkillStats(skillDef, data.phase);
            ++data.phase;
            return;
         }
      }
   }

   /**
    * Steps the unit alpha pixels in its facing when the way is clear. Terrain needs walkableAt >=
    * 0, and for the player isPathClear must also pass. A blocked step sets target to -1, which the
    * AI reads as a cue to try the other axis. Stunned units stay put, and type 6 stays put while
    * its lunge index is 0 or more.
    */
   private void moveUnit(byte slot) {
      PlayerState2 unit;
      if((unit = EntrySlots.getSlot(slot)).buffer[1] == 1) {
         return;
      }

      if(unit.type == 6 && SpriteRenderer.getIndex() >= 0) {
         return;
      }

      // jumping is reused as "may move this step" and starts false, so a step that finds no clear
      // path stops the unit.
      unit.jumping = false;
      byte step = unit.alpha;
      int oldX = unit.startX;
      int oldY = unit.startY;
      switch(unit.stage) {
      case 0:
         // Moving left probes the left edge, 7 + step pixels from startX, at the feet and 5 pixels
         // above. If both are clear the unit moves. If the upper point is clear but only the point
         // one above the feet is free, it moves and rises 2. If the upper point is blocked but the
         // points 3 above and at the feet are clear, it moves and drops 2. Types 5 and 6 ignore
         // terrain.
         if(unit.type != 5 && unit.type != 6) {
            if(this.game.mapView.walkableAt(unit.startX - 8 + 1 - step, unit.startY - 5) >= 0 && this.isPathClear(unit.startX - 8 + 1 - step, unit.startY - 5, slot)) {
               if(this.game.mapView.walkableAt(unit.startX - 8 + 1 - step, unit.startY) >= 0 && this.isPathClear(unit.startX - 8 + 1 - step, unit.startY, slot)) {
                  unit.jumping = true;
               } else if(this.game.mapView.walkableAt(unit.startX - 8 + 1 - step, unit.startY - 1) >= 0 && this.isPathClear(unit.startX - 8 + 1 - step, unit.startY - 1, slot)) {
                  unit.jumping = true;
                  unit.startY -= 2;
               }
            } else if(this.game.mapView.walkableAt(unit.startX - 8 + 1 - step, unit.startY - 3) >= 0 && this.isPathClear(unit.startX - 8 + 1 - step, unit.startY - 3, slot) && this.game.mapView.walkableAt(unit.startX - 8 + 1 - step, unit.startY) >= 0 && this.isPathClear(unit.startX - 8 + 1 - step, unit.startY, slot)) {
               unit.jumping = true;
               unit.startY += 2;
            }
         } else {
            unit.jumping = true;
         }

         if(unit.jumping) {
            unit.startX -= step;
         } else {
            unit.target = -1;
         }
         break;
      case 1:
         if(unit.type != 5 && unit.type != 6) {
            // Moving down probes the new feet line at the centre, 8 pixels left and to the right.
            // A blocked right side makes the unit slide left by step, a blocked left side makes it
            // slide right, and a blocked centre stops it.
            if(this.game.mapView.walkableAt(unit.startX, unit.startY + step) >= 0 && this.isPathClear(unit.startX, unit.startY + step, slot)) {
               if(this.game.mapView.walkableAt(unit.startX - 8, unit.startY + step) >= 0 && this.isPathClear(unit.startX - 8, unit.startY + step, slot)) {
                  if(this.game.mapView.walkableAt(unit.startX + (unit.power >> 1), unit.startY + step) >= 0 && this.isPathClear(unit.startX + 8, unit.startY + step, slot)) {
                     unit.jumping = true;
                  } else if(this.game.mapView.walkableAt(unit.startX + 4 - 3, unit.startY + step) >= 0 && this.isPathClear(unit.startX + 4 - 3, unit.startY + step, slot)) {
                     unit.jumping = true;
                     unit.startX -= step;
                  }
               } else if(this.game.mapView.walkableAt(unit.startX - 4 + 3, unit.startY + step) >= 0 && this.isPathClear(unit.startX - 4 + 3, unit.startY + step, slot) && this.game.mapView.walkableAt(unit.startX + 8, unit.startY + step) >= 0 && this.isPathClear(unit.startX + 8, unit.startY + step, slot)) {
                  unit.jumping = true;
                  unit.startX += step;
               }
            }
         } else {
            unit.jumping = true;
         }

         if(unit.jumping) {
            unit.startY += step;
         } else {
            unit.target = -1;
         }
         break;
      case 2:
         if(unit.type != 5 && unit.type != 6) {
            // Mirror of the left case, probing 7 + step pixels to the right.
            if(this.game.mapView.walkableAt(unit.startX + 8 - 1 + step, unit.startY - 5) >= 0 && this.isPathClear(unit.startX + 8 - 1 + step, unit.startY - 5, slot)) {
               if(this.game.mapView.walkableAt(unit.startX + 8 - 1 + step, unit.startY) >= 0 && this.isPathClear(unit.startX + 8 - 1 + step, unit.startY, slot)) {
                  unit.jumping = true;
               } else if(this.game.mapView.walkableAt(unit.startX + 8 - 1 + step, unit.startY - 1) >= 0 && this.isPathClear(unit.startX + 8 - 1 + step, unit.startY - 1, slot)) {
                  unit.jumping = true;
                  unit.startY -= 2;
               }
            } else if(this.game.mapView.walkableAt(unit.startX + 8 - 1 + step, unit.startY - 3) >= 0 && this.isPathClear(unit.startX + 8 - 1 + step, unit.startY - 3, slot) && this.game.mapView.walkableAt(unit.startX + 8 - 1 + step, unit.startY) >= 0 && this.isPathClear(unit.startX + 8 - 1 + step, unit.startY, slot)) {
               unit.jumping = true;
               unit.startY += 2;
            }
         } else {
            unit.jumping = true;
         }

         if(unit.jumping) {
            unit.startX += step;
         } else {
            unit.target = -1;
         }
         break;
      case 3:
         if(unit.type != 5 && unit.type != 6) {
            // Same as moving down, but probing 10 pixels above the feet.
            if(this.game.mapView.walkableAt(unit.startX, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX, unit.startY - 10 - step, slot)) {
               if(this.game.mapView.walkableAt(unit.startX - 8, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX - 8, unit.startY - 10 - step, slot)) {
                  if(this.game.mapView.walkableAt(unit.startX + 8, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX + 8, unit.startY - 10 - step, slot)) {
                     unit.jumping = true;
                  } else if(this.game.mapView.walkableAt(unit.startX + 4 - 3, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX + 4 - 3, unit.startY - 10 - step, slot)) {
                     unit.jumping = true;
                     unit.startX -= step;
                  }
               } else if(this.game.mapView.walkableAt(unit.startX - 4 + 3, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX - 4 + 3, unit.startY - 10 - step, slot) && this.game.mapView.walkableAt(unit.startX + 8, unit.startY - 10 - step) >= 0 && this.isPathClear(unit.startX + 8, unit.startY - 10 - step, slot)) {
                  unit.jumping = true;
                  unit.startX += step;
               }
            }
         } else {
            unit.jumping = true;
         }

         if(unit.jumping) {
            unit.startY -= step;
         } else {
            unit.target = -1;
         }
      }

      // Only the player uses portals; the probe sits just ahead of the feet in the facing
      // direction.
      if(slot == 0) {
         // portal codes start at 100
         byte portal = 0;
         switch(unit.stage) {
         case 0:
            portal = this.game.mapView.teleportAt(unit.startX - 5, unit.startY - 7);
            break;
         case 1:
            portal = this.game.mapView.teleportAt(unit.startX, unit.startY - 2);
            break;
         case 2:
            portal = this.game.mapView.teleportAt(unit.startX + 5, unit.startY - 7);
            break;
         case 3:
            portal = this.game.mapView.teleportAt(unit.startX, unit.startY - 12);
         }

         // The portal fires only when stepping onto it from a spot where teleportAt gave -1, and
         // only on screen 1 with Settings ready. Health and the second pool are saved in
         // PlayerState's gold and gems fields. The exit index is portal - 100, so 102 uses exit 2,
         // and the screen changes to 7.
         if(portal >= 100 && this.game.mapView.teleportAt(oldX, oldY - 7) == -1 && GameManager.screen == 1 && Settings.isReady()) {
            PlayerState data;
            (data = PlayerState.getInstance()).gold = unit.width;
            data.gems = unit.height;
            short exit = (short)(portal - 100);
            PacketSender.sendRangeQuery(data.dayIndex, this.game.mapView.mapData.exitMaps[exit], this.game.mapView.mapData.exitPoints[exit]);
            GameManager.changeScreen(7);
            unit.jumping = false;
         }
      }

   }

   /**
    * Advances the frame of an animating (visible) unit and ends its action on the last frame.
    * animStep is first set to the last frame index of the current row. Casts take it from the
    * weapon set plus its statCount lead, else from mapFrameSet, else from the body set. Type 5
    * units outside a cast keep 0.
    */
   private void advanceFrame(byte slot) {
      PlayerState2 unit;
      if((unit = EntrySlots.getSlot(slot)).visible) {
         PlayerState data = PlayerState.getInstance();
         this.animStep = 0;
         if(unit.target >= 6 && unit.target <= 9) {
            if(this.mapFrameSet != null) {
               if(this.stageFrameSets[data.rank] != null) {
                  if(this.stageFrameSets[data.rank].actions.length > 1) {
                     // The weapon row starts statCount frames late, so the cast lasts that much
                     // longer: a row of 6 frames with statCount 3 gives animStep 8.
                     this.animStep = (byte)(this.stageFrameSets[data.rank].actions[unit.subType].length - 1 + this.itemDefs[data.rank].statCount);
                  } else {
                     this.animStep = (byte)(this.stageFrameSets[data.rank].actions[0].length - 1 + this.itemDefs[data.rank].statCount);
                  }
               } else if(this.mapFrameSet.actions.length > 1) {
                  this.animStep = (byte)(this.mapFrameSet.actions[unit.subType].length - 1);
               } else {
                  this.animStep = (byte)(this.mapFrameSet.actions[0].length - 1);
               }
            } else if(this.stageFrameSets[data.rank] != null) {
               if(this.stageFrameSets[data.rank].actions.length > 1) {
                  this.animStep = (byte)(this.stageFrameSets[data.rank].actions[unit.subType].length - 1);
               } else {
                  this.animStep = (byte)(this.stageFrameSets[data.rank].actions[0].length - 1);
               }
            } else if(this.frameSets[unit.hp].actions.length > 1) {
               this.animStep = (byte)(this.frameSets[unit.hp].actions[unit.subType].length - 1);
            } else {
               this.animStep = (byte)(this.frameSets[unit.hp].actions[0].length - 1);
            }
         } else if(unit.type != 5) {
            if(this.frameSets[unit.hp].actions.length > 1) {
               this.animStep = (byte)(this.frameSets[unit.hp].actions[unit.subType].length - 1);
            } else {
               this.animStep = (byte)(this.frameSets[unit.hp].actions[0].length - 1);
            }
         }

         if(unit.direction < this.animStep) {
            // A dying unit holds its frame while drawSprite removes its parts.
            if(unit.target == 44) {
               return;
            }

            // Haste moves the player two frames at a time, stopping exactly on the last frame so
            // the end-of-action branch runs on the next call.
            if(this.game.hasteActive && slot == 0) {
               unit.direction += 2;
               if(unit.direction > this.animStep) {
                  unit.direction = this.animStep;
               }

               return;
            }

            ++unit.direction;
         } else {
            // Action finished: the frame and strike box reset. On screen 5 every action ends here,
            // and the view offset saved by drawUnit is restored, undoing the shake.
            unit.direction = 0;
            unit.fx = 0;
            unit.fy = 0;
            unit.gx = 0;
            unit.gy = 0;
            if(GameManager.screen == 5) {
               unit.target = -1;
               unit.direction = 0;
               unit.visible = false;
               this.game.mapView.screenX = this.game.mapView.mapData.savedOffsetX;
               this.game.mapView.screenY = this.game.mapView.mapData.savedOffsetY;
            }

            if(unit.target == -1) {
               unit.direction = 0;
               unit.visible = false;
               return;
            }

            // A finished cast is remembered in score. Skills with cooldown 1 go straight into an
            // attack (target 5); others return to standing.
            if(unit.target >= 6 && unit.target <= 9) {
               if(this.itemDefs[data.rank].cooldown == 1) {
                  unit.score = unit.target;
                  unit.target = 5;
               } else {
                  unit.score = unit.target;
                  unit.target = -1;
               }

               this.game.mapView.screenX = this.game.mapView.mapData.savedOffsetX;
               this.game.mapView.screenY = this.game.mapView.mapData.savedOffsetY;
               return;
            }

            if(unit.target == 5) {
               // chain the same skill again while it is ready and mana allows
               if(data.attrs[data.rank] >= data.attrsMax[data.rank] && unit.height >= this.itemDefs[data.rank].stackLimit && unit.score == 6 + data.rank) {
                  // Chaining costs stackLimit from the second pool and re-enters updateDirection
                  // at once, so the new cast starts this frame.
                  unit.height -= this.itemDefs[data.rank].stackLimit;
                  unit.target = 6 + data.rank;
                  this.updateDirection(slot);
               }

               // Non-player attackers stop after one swing and get a 10-frame wind-up in energy
               // before tickChase lets them attack again. The player's attack repeats from frame
               // 0.
               if(slot > 0) {
                  unit.target = -1;
                  unit.visible = false;
                  unit.energy = 10;
               }
            }
         }
      }

   }

   /**
    * Draws one slot. Types 0, 1 and 4 go to drawUnit. Type 3 draws an image from
    * mapData.portraits, clipped to its box and shifted by delay and cooldown. Type 2 draws an NPC
    * icon keyed by the same slot-derived id as tryAttackNearby, and type 6 draws its effect. A
    * dead unit (-1) shows the dead icon only for the player slot or on screen 5; other types draw
    * nothing. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public final void draw(byte slot, Graphics graphics) {
      if(!EntrySlots.isActive(slot)) {
         return;
      }

      PlayerState2 unit;
      if((unit = EntrySlots.getSlot(slot)).type != 0 && unit.type != 1 && unit.type != 4) {
         if(unit.type == 3) {
            graphics.setClip(unit.armor, unit.lives, unit.power, unit.speed);
            graphics.drawImage(this.game.mapView.mapData.portraits[unit.hp], unit.armor - unit.delay, unit.lives - unit.cooldown, 20);
         } else if(unit.type == 2) {
            short npcId = (short)((slot - this.game.mapView.mapData.pendingFlag - 2) * 256 + 4);
            IconPool.get((byte)unit.hp).draw(graphics, unit.armor, unit.lives, npcId);
         } else if(unit.type != 5 || !ClanMemberCache.isEditMode()) {
            if(unit.type == 6) {
               drawEffect(graphics, unit);
            } else if(unit.type == -1 && (slot == 0 || GameManager.screen == 5)) {
               short iconX = (short)(unit.armor + (unit.power - GameImages.getDead().getWidth() >> 1));
               short iconY = (short)(unit.lives + unit.speed - GameImages.getDead().getHeight());
               graphics.setClip(iconX, iconY, 16, 22);
               graphics.drawImage(GameImages.getDead(), iconX, iconY, 20);
            }
         }
      } else {
         this.drawUnit(slot, unit, graphics);
      }

      // statusCode and roundTimer serve as the full-screen clip width and height.
      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
   }

   /**
    * Draws a fighter: body, weapon overlay during casts, name, falling marker and status icons.
    * Under haste the player is skipped every third frame, so it blinks.
    */
   private void drawUnit(byte slot, PlayerState2 unit, Graphics graphics) {
      if(unit.type == 0 && this.game.hasteActive && ScreenUtil.frameCounter % 3 == 0) {
         return;
      }

      if(unit.target >= 6 && unit.target <= 9) {
         // Facing up, the weapon is drawn first so the body covers it; in every other facing it
         // goes on top.
         if(unit.stage == 3) {
            this.drawWeapon(graphics, unit);
         }

         if(this.mapFrameSet != null) {
            int frame = unit.posX;
            int partCount = this.mapFrameSet.frames[frame].length;
            short unitIndex = unit.hp;

            for(int part = 0; part < partCount; ++part) {
               // Each part entry holds a module index whose sign means horizontal flip, then x and
               // y offsets from the unit's bottom-centre point. The module gives the source
               // rectangle in the sheet. velY, rangeX and rangeY serve only as scratch space here.
               boolean flipped = this.mapFrameSet.frames[frame][part][0] < 0;
               unit.velY = Math.abs(this.mapFrameSet.frames[frame][part][0]);
               unit.rangeX = unit.armor + this.mapFrameSet.frames[frame][part][1] + (unit.power >> 1);
               unit.rangeY = unit.lives + this.mapFrameSet.frames[frame][part][2] + unit.speed;
               ScreenUtil.drawFrameRegion(graphics, this.unitImages[unitIndex], this.mapFrameSet.modules[unit.velY][0], this.mapFrameSet.modules[unit.velY][1], unit.rangeX, unit.rangeY, this.mapFrameSet.modules[unit.velY][2], this.mapFrameSet.modules[unit.velY][3], flipped);
            }
         } else {
            this.drawSprite(unit, graphics);
         }

         if(unit.stage != 3) {
            this.drawWeapon(graphics, unit);
         }

         // Frame 0 of a cast saves the view offset that advanceFrame restores when the cast ends.
         if(unit.direction == 0) {
            this.game.mapView.mapData.savedOffsetX = (short)this.game.mapView.screenX;
            this.game.mapView.mapData.savedOffsetY = (short)this.game.mapView.screenY;
         }

         // screen shake while casting in this mode
         if(GameManager.screen == 5) {
            if(unit.direction % 2 == 1) {
               this.game.mapView.screenX += 2;
               this.game.mapView.screenY += 2;
            } else {
               this.game.mapView.screenX -= 2;
               this.game.mapView.screenY -= 2;
            }
         }
      } else {
         this.drawSprite(unit, graphics);
      }

      // Names: sortMode 1 shows only the player's, sortMode 2 shows all, and screen 5 always shows
      // them. & binds tighter than ||, so the first test is sortMode 1 and slot 0 together.
      if(GameConstants.sortMode == 1 & slot == 0 || GameConstants.sortMode == 2 || GameManager.screen == 5) {
         drawName(graphics, slot);
      }

      if(unit.falling) {
         graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
         graphics.drawImage(this.overlayImage, unit.armor + (unit.power - this.overlayImage.getWidth() >> 1), unit.lives - 20, 20);
      }

      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

      // Status icons sit 72 pixels above the feet, 15 pixels apart: status 0 is poison and 1 is
      // stun. Other statuses have no icon.
      for(byte status = 0; status < unit.buffer.length; ++status) {
         if(unit.buffer[status] > 0) {
            if(status == 0) {
               graphics.drawImage(GameImages.getPoisonIcon(), unit.armor + status * 15, unit.lives + unit.speed - 72, 20);
            } else if(status == 1) {
               graphics.drawImage(GameImages.getStun(), unit.armor + status * 15, unit.lives + unit.speed - 72, 20);
            }
         }
      }

   }

   /**
    * Draws body frame posX from frameSets[hp] onto unitImages[hp], drawing nothing when either
    * index is out of range.
    */
   private void drawSprite(PlayerState2 unit, Graphics graphics) {
      short unitIndex;
      if((((unitIndex = unit.hp) >= 0 ? 1 : 0) & (unitIndex < this.frameSets.length ? 1 : 0)) != 0) {
         Sprite frameSet = this.frameSets[unitIndex];
         int frame;
         if((((frame = unit.posX) >= 0 ? 1 : 0) & (frame < frameSet.frames.length ? 1 : 0)) != 0) {
            int partCount = frameSet.frames[frame].length;

            for(int part = 0; part < partCount; ++part) {
               boolean flipped = frameSet.frames[frame][part][0] < 0;
               unit.velY = Math.abs(frameSet.frames[frame][part][0]);
               unit.rangeX = unit.armor + frameSet.frames[frame][part][1] + (unit.power >> 1);
               unit.rangeY = unit.lives + frameSet.frames[frame][part][2] + unit.speed;
               short moduleX = frameSet.modules[unit.velY][0];
               short moduleY = frameSet.modules[unit.velY][1];
               short moduleWidth = frameSet.modules[unit.velY][2];
               short moduleHeight = frameSet.modules[unit.velY][3];
               // a dying unit loses parts as its countdown runs out
               if(unit.target != 44 || part >= 10 - unit.mana) {
                  // As mana counts down from 10, only parts with index at least 10 - mana are
                  // drawn. At mana 7, parts 0–2 are gone; at 0, only parts from index 10 on
                  // remain.
                  ScreenUtil.drawFrameRegion(graphics, this.unitImages[unitIndex], moduleX, moduleY, unit.rangeX, unit.rangeY, moduleWidth, moduleHeight, flipped);
               }
            }

         }
      }
   }

   /**
    * Draws a type 6 unit only while GameState2 is ready. Indices 0 and 1 use drawDandan; any other
    * uses drawChongwu with the unit's facing.
    */
   private static void drawEffect(Graphics graphics, PlayerState2 unit) {
      if(GameState2.isReady()) {
         byte index;
         if((index = GameState2.getReadyIndex()) == 0 || index == 1) {
            SpriteRenderer.drawDandan(graphics, unit.armor, unit.lives);
            return;
         }

         SpriteRenderer.drawChongwu(graphics, unit.stage, unit.armor, unit.lives);
      }

   }

   /**
    * Drops the frame sets, images and slot contents held for the map, then asks the VM to collect
    * garbage. unitImages are only cleared where a frame set was loaded, and sortOrder becomes
    * null, so both must be set again before any further update or draw.
    */
   public final void release() {
      this.sortOrder = null;
      EntrySlots.clearAll();

      for(int i = 0; i < this.frameSets.length; ++i) {
         if(this.frameSets[i] != null) {
            this.frameSets[i] = null;
            this.unitImages[i] = null;
         }
      }

      this.mapFrameSet = null;
      this.stageFrameSets = null;
      this.effectFrameSets = null;
      this.weaponImage = null;
      this.portraits = null;
      System.gc();
   }

   /**
    * Draws the damage history, newest entry (0) lowest. Each entry holds two icon codes (0 means
    * none), a value and a mode; mode 2 shows the value as a percentage of offX. The text is
    * (length + 2) × 8 pixels wide including the two icons, centred on the sprite and raised 4
    * pixels per age up to 5. "125" is 40 wide, so with power 32 it starts 4 pixels left of armor.
    */
   public final void drawDamageNumbers(Graphics graphics, PlayerState2 unit) {
      for(byte i = 0; i < unit.hitboxes.length; ++i) {
         if(unit.hitboxes[i] != null) {
            String text;
            if(unit.hitboxes[i][3] == 2) {
               text = new StringBuffer().append(unit.hitboxes[i][2] * unit.offX / 100).toString();
            } else if(unit.hitboxes[i][2] == 3) {
               text = new StringBuffer().append(unit.hitboxes[i][2] * unit.offY / 100).toString();
            } else {
               text = new StringBuffer().append(unit.hitboxes[i][2]).toString();
            }

            graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            if(unit.hitboxes[i][0] != 0) {
               graphics.drawImage(this.digitImages[unit.hitboxes[i][0]], unit.armor + (unit.power - (text.length() + 2 << 3) >> 1), unit.lives + unit.speed - 60 - (i < 5?i:(byte)5) * 4, 20);
            }

            if(unit.hitboxes[i][1] != 0) {
               graphics.drawImage(this.digitImages[unit.hitboxes[i][1]], unit.armor + (unit.power - (text.length() + 2 << 3) >> 1) + 8, unit.lives + unit.speed - 60 - (i < 5?i:(byte)5) * 4, 20);
            }

            // Icon code 14 shows its icon without a number. The number's label image comes from
            // the mode's parity.
            if(unit.hitboxes[i][0] != 14) {
               ScreenUtil.drawNumber(graphics, text, unit.armor + (unit.power - (text.length() + 2 << 3) >> 1) + 16, unit.lives + unit.speed - 60 - (i < 5?i:(byte)5) * 4, text.length(), this.labelImages[unit.hitboxes[i][3] % 2], 0, 0, 8, 8, true);
            }

            // The three newest entries without an icon (code 0) also flash a 25-pixel splash
            // centred on the unit, highlighted after a critical.
            if(i < 3 && unit.hitboxes[i][0] == 0 && GameManager.screen != 5) {
               if(unit.critical) {
                  graphics.drawImage(this.highlightPortraits[i], unit.armor + (unit.power - 25 >> 1), unit.lives + (unit.speed - 25 >> 1), 20);
               } else {
                  graphics.drawImage(this.portraits[i], unit.armor + (unit.power - 25 >> 1), unit.lives + (unit.speed - 25 >> 1), 20);
               }
            }
         }
      }

   }

   /**
    * On every odd frame the history shifts down by one and entry 0 empties. Without new hits, a
    * number leaves the five-entry history about ten frames after it arrived. Because entry 0 is
    * left empty, the next recorded number fills it without pushing older ones.
    */
   private static void shiftDamageHistory(PlayerState2 unit) {
      if(ScreenUtil.frameCounter % 2 > 0) {
         for(byte i = (byte)(unit.hitboxes.length - 2); i >= 0; --i) {
            unit.hitboxes[i + 1] = unit.hitboxes[i];
         }

         unit.hitboxes[0] = null;
      }

   }

   /**
    * Revives inactive monster slots 1..count once their mana countdown, set by tickState after the
    * kill, runs out. Each comes back at its spawn point, idle, as type 1. Nothing happens while
    * the world is suspended or changing map.
    */
   public final void respawnUnits(short count) {
      if(!WorldState.isSuspended() && !WorldState.isChangingMap()) {
         for(short slot = 1; slot < count + 1; ++slot) {
            PlayerState2 unit;
            if((unit = EntrySlots.getSlot(slot)) != null && !unit.active) {
               if(unit.mana > 0) {
                  --unit.mana;
               } else {
                  unit.resetDefaults();
                  unit.setActive(true);
                  unit.setType(1);
                  unit.startX = unit.endX;
                  unit.startY = unit.endY;
                  unit.level = 1;
                  // rarely an elite replaces the regular monster
                  if(this.pendingSpawnId == -1 & this.spawnCooldown == 0 & ScreenUtil.randomInt(4000) >= 3900) {
                     this.pendingSpawnId = randomSpawnId();
                     this.spawnCooldown = 1800;
                     unit.elite = true;
                     ItemTemplate def = SlotPool.getSlotAt(unit.hp);
                     unit.width = unit.offX = def.attack;
                     unit.height = unit.offY = def.defense;
                     unit.text = def.name;
                     unit.mode = (byte)(def.level - 1);
                     PacketSender.sendRangeQuery(PlayerState.getInstance().dayIndex, GameManager.selectedId, this.pendingSpawnId);
                  } else {
                     unit.elite = false;
                     ItemTemplate def = EntityPool.getSlotAt(unit.hp);
                     unit.width = unit.offX = def.attack;
                     unit.height = unit.offY = def.defense;
                     unit.text = def.name;
                     unit.mode = (byte)(def.level - 1);
                  }
               }
            }
         }
      }
   }

   /**
    * Draws weapon frame posY, picked by loadOverlayFrame, from weaponImage once the cast has
    * passed its first statCount frames. A null frame entry draws nothing.
    */
   private void drawWeapon(Graphics graphics, PlayerState2 unit) {
      if(this.stageFrameSets[PlayerState.getInstance().rank] != null) {
         PlayerState data = PlayerState.getInstance();
         if(unit.direction >= this.itemDefs[data.rank].statCount) {
            if(this.stageFrameSets[data.rank].frames[unit.posY] == null) {
               return;
            }

            int partCount = this.stageFrameSets[data.rank].frames[unit.posY].length;

            for(int part = 0; part < partCount; ++part) {
               boolean flipped = this.stageFrameSets[data.rank].frames[unit.posY][part][0] < 0;
               unit.velY = Math.abs(this.stageFrameSets[data.rank].frames[unit.posY][part][0]);
               unit.rangeX = unit.armor + this.stageFrameSets[data.rank].frames[unit.posY][part][1] + (unit.power >> 1);
               unit.rangeY = unit.lives + this.stageFrameSets[data.rank].frames[unit.posY][part][2] + unit.speed;
               ScreenUtil.drawFrameRegion(graphics, this.weaponImage, this.stageFrameSets[data.rank].modules[unit.velY][0], this.stageFrameSets[data.rank].modules[unit.velY][1], unit.rangeX, unit.rangeY, this.stageFrameSets[data.rank].modules[unit.velY][2], this.stageFrameSets[data.rank].modules[unit.velY][3], flipped);
            }
         }
      }
   }

   /**
    * Draws the effect frame that loadFrame put in velX, clamped to the set's last frame, then
    * steps the effect on. Each call advances it by one frame.
    */
   public final void drawSkillEffect(Graphics graphics, PlayerState2 unit) {
      if(this.effectFrameSets[PlayerState.getInstance().rank] != null) {
         Sprite frameSet = this.effectFrameSets[PlayerState.getInstance().rank];
         int frame;
         if((frame = unit.velX) >= frameSet.frames.length) {
            frame = frameSet.frames.length - 1;
         }

         int partCount = frameSet.frames[frame].length;

         for(int part = 0; part < partCount; ++part) {
            boolean flipped = frameSet.frames[frame][part][0] < 0;
            unit.velY = Math.abs(frameSet.frames[frame][part][0]);
            unit.rangeX = unit.armor + frameSet.frames[frame][part][1] + (unit.power >> 1);
            unit.rangeY = unit.lives + frameSet.frames[frame][part][2] + unit.speed;
            ScreenUtil.drawFrameRegion(graphics, this.weaponImage, frameSet.modules[unit.velY][0], frameSet.modules[unit.velY][1], unit.rangeX, unit.rangeY, frameSet.modules[unit.velY][2], frameSet.modules[unit.velY][3], flipped);
         }

         this.advanceEffectFrame(unit);
      }
   }

   /**
    * At the last frame the effect ends by clearing the dead flag. On screen 5 the effect sets are
    * discarded too, so the effect plays only once there.
    */
   private void advanceEffectFrame(PlayerState2 unit) {
      byte lastFrame = (byte)(this.effectFrameSets[PlayerState.getInstance().rank].actions[0].length - 1);
      if(unit.state < lastFrame) {
         ++unit.state;
         return;
      }

      unit.dead = false;
      unit.state = 0;
      if(GameManager.screen == 5) {
         this.effectFrameSets = null;
      }
   }

   /**
    * Draws the optional label in quotes and in magenta, one font line above the name, then the
    * name 60 pixels above the feet. Colours differ for NPCs, for the player (one colour in PK
    * mode, another otherwise), for other units (their own nameColor) and on screen 5. Monster
    * names are not drawn.
    */
   private static void drawName(Graphics graphics, short slot) {
      if(!EntrySlots.isActive(slot)) {
         return;
      }

      PlayerState2 unit = EntrySlots.getSlot(slot);
      graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
      if(GameManager.screen != 5 && unit.labelText != null && unit.labelText.length() > 1) {
         graphics.setColor(255, 0, 255);
         String quoted = new StringBuffer("'").append(unit.labelText).append("'").toString();
         graphics.drawString(quoted, unit.armor + (unit.power - ScreenUtil.defaultFont.stringWidth(quoted) >> 1), unit.lives + unit.speed - 60 - ScreenUtil.defaultFont.getHeight(), 20);
      }

      if(unit.type == 2) {
         graphics.setColor(12779744);
      } else if(GameManager.screen != 5) {
         if(slot == 0) {
            if(WorldState.isPkMode()) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(2228283);
            }
         } else {
            graphics.setColor(unit.nameColor);
         }
      } else {
         graphics.setColor(16230714);
      }

      if(unit.type != 1 && unit.text != null) {
         graphics.drawString(unit.text, unit.armor + (unit.power - ScreenUtil.defaultFont.stringWidth(unit.text) >> 1), unit.lives + unit.speed - 60, 20);
      }
   }

   /**
    * Body collision, applied only when the mover is the player (type 0). The point is blocked
    * inside another active unit's footprint: its width shrunk by 5 on each side and its lower half
    * down to the feet. A blocker at startX 100 with power 30 blocks x from 91 to 109. Dead units,
    * type 3 and allies never block; slots up to playerCount + pendingFlag are checked.
    */
   private boolean isPathClear(int x, int y, short slot) {
      PlayerState2 mover = EntrySlots.getSlot(slot);
      byte limit = (byte)(this.game.playerCount + 1 + this.game.mapView.mapData.pendingFlag);

      for(short other = 0; other < limit; ++other) {
         if(EntrySlots.isActive(other)) {
            PlayerState2 blocker = EntrySlots.getSlot(other);
            if(slot != other && blocker.type != -1 && blocker.type != 3 && blocker.type != 4 && mover.type == 0 && x > blocker.startX - (blocker.power >> 1) + 5 && x < blocker.startX + (blocker.power >> 1) - 5 && y > blocker.startY - (blocker.speed >> 1) && y < blocker.startY) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Status timers tick once every 10 frames, when frameCounter % 10 is 5. An expired status is
    * cleared. A running poison (status 0) takes its damage from health, adds it to rank and
    * records it. Example: duration 3 with damage 12 costs 36 over 30 frames.
    */
   private static void updateBleed(byte slot) {
      PlayerState2 unit = EntrySlots.getSlot(slot);
      if(ScreenUtil.frameCounter % 10 == 5) {
         for(byte status = 0; status < unit.buffer.length; ++status) {
            if(unit.buffer2[status] <= 0) {
               unit.buffer[status] = 0;
            } else {
               unit.buffer2[status]--;
               if(status == 0) {
                  unit.width -= unit.damage;
                  unit.rank += unit.damage;
                  if(unit.hitboxes[0] != null) {
                     for(byte i = 3; i >= 0; --i) {
                        unit.hitboxes[i + 1] = unit.hitboxes[i];
                     }
                  }

                  unit.hitboxes[0] = ScreenUtil.buildFrameData((byte)1, unit.damage, (byte)1, false);
               }
            }
         }
      }

   }

   /**
    * Sets the dead flag of every active slot, starting (true) or ending (false) effect animations
    * for all units at once.
    */
   public static void setAllFlags(boolean value) {
      for(int i = 0; i < EntrySlots.getCount(); ++i) {
         if(EntrySlots.isActive(i)) {
            (EntrySlots.getSlot(i)).dead = value;
         }
      }

   }

   /**
    * Highest slot index the combat loops visit; they run to mapData.rank - 1.
    */
   public final byte getLastSlot() {
      return (byte)(this.game.mapView.mapData.rank - 1);
   }

   public static byte getFirstSlot() {
      return 1;
   }

   /**
    * Example: pendingFlag 5 and dirtyFlag 4 give 8 here and 12 from getEnemyEnd.
    */
   public final byte getEnemyStart() {
      return (byte)(this.game.mapView.mapData.pendingFlag + 3);
   }

   public final byte getEnemyEnd() {
      return (byte)(this.game.mapView.mapData.pendingFlag + this.game.mapView.mapData.dirtyFlag + 3);
   }

   /**
    * The slot right after monster slots 1..pendingFlag, which chooseNextAction scans.
    */
   public final byte getNpcStart() {
      return (byte)(this.game.mapView.mapData.pendingFlag + 1);
   }

   /**
    * 1 plus randomInt(32764); pendingSpawnId uses -1 to mean none pending.
    */
   private static short randomSpawnId() {
      int id;
      return (short)(id = 1 + ScreenUtil.randomInt(32764));
   }
}
