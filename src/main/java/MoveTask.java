/*
 * Runs one battle action per task, one frame at a time: the caller calls update() every frame
 * until it returns true, and the type field picks the behaviour. Type 0 walks a unit along a path,
 * 1 waits a set number of frames, and 2 centres the cursor and then opens a screen or queues an
 * effect. Type 3 plays an attack whose victims were added earlier through addUnit, 4 blasts a
 * tile, 6 resolves a fight in one call, and 7 applies an item. Each branch keeps its progress in
 * step, and many steps call battle.setCursor and then wait for battle.cameraArrived before going
 * on. The static helpers showNumber, showDeath and damageArea put labels and animations on
 * BattleScreen.queuedEffects, and all of them depend on the static battle field having been set
 * first.
 */
import java.util.Vector;

public final class MoveTask {
   /**
    * Shared by every task and by the static helpers, which read and change it freely; update and
    * damageArea dereference it without a null check.
    */
   public static BattleScreen battle;
   /**
    * Sub-state within the chosen type; its values mean different things per type and only move
    * forward, so a task cannot be restarted by calling update again.
    */
   private byte step = 0;
   /**
    * Frame counter for types 1, 2 and 4; it is only ever incremented.
    */
   private byte ticks;
   /**
    * Frame count for type 1; because ticks is incremented before the comparison, a duration of 0
    * or 1 both finish on the first update.
    */
   byte duration;
   ItemTemplate item;
   Player user;
   Player target;
   private Player[] targets;
   /**
    * Selects the branch in update; the default of -1 matches no case, so update keeps returning
    * false until the package code assigns a real type.
    */
   byte type = -1;
   private boolean done = false;
   byte tileX;
   byte tileY;
   /**
    * Elements are byte arrays whose first byte is a direction; step 0 of type 0 copies those bytes
    * into directions and then drops the Vector.
    */
   Vector path;
   private byte[] directions;
   Player unit;
   Player focusUnit;
   Screen screen;
   Sprite effect;
   Player defender;
   /**
    * Index of the next direction to walk; it advances only when the sprite reaches the target cell
    * exactly.
    */
   private byte pathIndex;
   /**
    * Mode 0 makes the cursor follow the walker and registers it as battle.movingUnit; any other
    * value does neither.
    */
   byte followMode;
   /**
    * Pixels per frame; with 24-pixel cells and speed 6 one cell takes four frames, and a speed
    * that does not divide 24 is clamped onto the cell on the last frame.
    */
   short speed = 6;
   boolean skipSort = false;
   /**
    * When set, battle.animating is cleared for the walk and set back to true when the path ends.
    */
   boolean lockInput = false;
   /**
    * When false, the walk starts immediately instead of waiting for the camera.
    */
   boolean focusCamera = true;
   Player attacker;
   Weapon weapon;
   /**
    * victims, hitKinds, amounts, remainingPoints and highlights are parallel lists that addUnit
    * fills together, so index i in each refers to the same victim.
    */
   private Vector victims;
   private Vector hitKinds;
   private Vector pending;
   private Vector amounts;
   private Vector remainingPoints;
   private Vector highlights;
   private long startTime;
   /**
    * Counts the frames step 8 has run while the camera is in place, driving the one-by-one reveal.
    */
   private int hitTicks;
   /**
    * Chooses the overlay animation and label layout in step 8; kinds 1 and 2 without hitAll reveal
    * victims one at a time.
    */
   public byte attackKind = -1;
   public boolean hitAll;
   private boolean hitsStarted;
   /**
    * Index of the last victim revealed in sequential mode; -1 means none yet.
    */
   private int hitIndex = -1;
   /**
    * Records that the camera was sent to the attacker, so it can be sent back to the first victim
    * once the swing lands.
    */
   private boolean cameraMoved = false;

   /**
    * Builds a task with type -1, which does nothing until a type is assigned.
    */
   public MoveTask() {
      this((byte)-1);
   }

   public MoveTask(byte type) {
      this.type = type;
   }

   // Advances the task by one frame and reports whether it has finished.
   public final boolean update() {
      switch(this.type) {
      case 0: {
         // walk a unit along its queued path
         MoveTask task = this;
         if(!task.done) {
            // Step 0 converts the path into directions, puts the unit in walking pose, and then
            // either starts walking at once or centres the cursor and waits.
            if(task.step == 0) {
               // An empty path gives a zero-length array: finishMove then skips the walk action,
               // and step 2 ends the task on its first pass.
               task.directions = new byte[task.path.size()];

               for(int i = 0; i < task.directions.length; ++i) {
                  byte[] entry = (byte[])task.path.elementAt(i);
                  task.directions[i] = entry[0];
               }

               task.path = null;
               task.unit.setPose((byte)1);
               if(task.lockInput) {
                  battle.animating = false;
               }

               if(!task.focusCamera) {
                  task.finishMove();
                  // Leaves the type switch, so neither the sprite position update nor the
                  // draw-list sort runs on this frame.
                  break;
               }

               // Only follow mode 0 moves the cursor; in other modes step 1 waits on whatever
               // camera state the battle already reports.
               if(task.followMode == 0) {
                  battle.setCursor(task.unit.gridX, task.unit.gridY);
               }

               task.step = 1;
            } else if(task.step == 1) {
               if(battle.cameraArrived) {
                  task.finishMove();
               }
            } else {
               // Past the last direction the unit is put back to state 0 and action 0, the cursor
               // is snapped onto its final cell, and the task ends.
               if(task.pathIndex >= task.directions.length) {
                  task.unit.state = 0;
                  task.unit.sprite.handleAction(task.unit, task.unit.activeCard, (byte)0, true);
                  task.pathIndex = 0;
                  if(task.lockInput) {
                     battle.animating = true;
                  }

                  // The cursor sprite is placed at gridX*24, gridY*24, matching the pixel grid
                  // used for the walk.
                  if(task.lockInput || battle.movingUnit == task.unit) {
                     battle.cursorX = task.unit.gridX;
                     battle.cursorY = task.unit.gridY;
                     battle.cursorSprite.setPosition(task.unit.gridX * 24, task.unit.gridY * 24);
                  }

                  if(battle.movingUnit == task.unit) {
                     battle.movingUnit = null;
                  }

                  task.done = true;
               } else {
                  byte nextX = task.unit.gridX;
                  byte nextY = task.unit.gridY;
                  byte dir;
                  // dir is the step being walked now; nextDir stays equal to it when no later turn
                  // exists.
                  byte nextDir = dir = task.directions[task.pathIndex];

                  // look ahead for the next change of direction
                  for(int i = task.pathIndex; i < task.directions.length; ++i) {
                     if(task.directions[i] != dir) {
                        nextDir = task.directions[i];
                        break;
                     }
                  }

                  // Direction 1 moves +x, 2 moves +y, 3 moves -x and 4 moves -y; any other value
                  // leaves the target on the current cell, so pathIndex advances at once if the
                  // sprite already sits there.
                  switch(dir) {
                  case 1:
                     ++nextX;
                     break;
                  case 2:
                     ++nextY;
                     break;
                  case 3:
                     --nextX;
                     break;
                  case 4:
                     --nextY;
                  }

                  short targetX = (short)(nextX * 24);
                  short targetY = (short)(nextY * 24);
                  // Horizontal movement is checked first and sets the facing (mode 1 left, mode 0
                  // right); for example, going from x 48 to 72 at speed 6 gives 54, 60, 66 and
                  // then 72 exactly.
                  if(targetX < task.unit.sprite.x) {
                     task.unit.sprite.mode = 1;
                     task.unit.sprite.x -= task.speed;
                     if(task.unit.sprite.x <= targetX) {
                        task.unit.sprite.x = targetX;
                     }
                  } else if(targetX > task.unit.sprite.x) {
                     task.unit.sprite.mode = 0;
                     task.unit.sprite.x += task.speed;
                     if(task.unit.sprite.x >= targetX) {
                        task.unit.sprite.x = targetX;
                     }
                  } else if(targetY < task.unit.sprite.y) {
                     // Moving vertically keeps the current facing unless the next horizontal turn
                     // is left (3) or right (1), so the unit faces the way it will turn.
                     if(nextDir == 3) {
                        task.unit.sprite.mode = 1;
                     } else if(nextDir == 1) {
                        task.unit.sprite.mode = 0;
                     }

                     task.unit.sprite.y -= task.speed;
                     if(task.unit.sprite.y <= targetY) {
                        task.unit.sprite.y = targetY;
                     }
                  } else if(targetY > task.unit.sprite.y) {
                     if(nextDir == 3) {
                        task.unit.sprite.mode = 1;
                     } else if(nextDir == 1) {
                        task.unit.sprite.mode = 0;
                     }

                     task.unit.sprite.y += task.speed;
                     if(task.unit.sprite.y >= targetY) {
                        task.unit.sprite.y = targetY;
                     }
                  }

                  // Grid coordinates change only once both axes match the target, so gridX and
                  // gridY lag behind the sprite during a step.
                  if(task.unit.sprite.x == targetX && task.unit.sprite.y == targetY) {
                     task.unit.gridX = nextX;
                     task.unit.gridY = nextY;
                     ++task.pathIndex;
                  }
               }

               task.unit.sprite.setPosition(task.unit.sprite.x, task.unit.sprite.y);
               if(!task.skipSort) {
                  // Re-sorting the draw list each frame keeps overlapping sprites drawn in order
                  // of position; skipSort turns this off.
                  battle.drawList = BattleScreen.sortByPosition(battle.drawList);
               }
            }
         }
         break;
      }
      case 1:
         // wait a fixed number of frames
         if(++this.ticks >= this.duration) {
            this.done = true;
         }
         break;
      case 2:
         // focus the cursor, then show a screen or queue an effect
         if(this.step == 0) {
            // When there is no focus unit, or the phase is 20, the cursor is not moved and step 1
            // waits on the current camera state.
            if(this.focusUnit != null && battle.phase != 20) {
               battle.setCursor(this.focusUnit.gridX, this.focusUnit.gridY);
            }

            this.step = 1;
         } else if(this.step == 1) {
            if(battle.cameraArrived) {
               // A screen takes precedence over an effect when both are set.
               if(this.screen != null) {
                  Screen.canvas.setScreen(this.screen);
               } else if(this.effect != null) {
                  BattleScreen.queuedEffects.addElement(this.effect);
               }

               this.step = 2;
            }
         } else {
            // While another screen is current the task pauses; once the battle is back, a screen
            // task ends at once and an effect task waits 12 more frames.
            if(Screen.canvas.currentScreen != battle) {
               break;
            }

            if(this.screen == null) {
               if(++this.ticks >= 12) {
                  this.done = true;
               }
            } else {
               this.done = true;
            }
         }
         break;
      case 3: {
         // attack animation followed by the hit results on every victim
         MoveTask task = this;
         if(!task.done) {
            switch(task.step) {
            // Step 0 sets the attacker and opposing victims to state 0, aims the cursor at the
            // first victim, and then either pans to an off-screen attacker or goes straight to the
            // swing.
            case 0:
               battle.activeUnit2 = task.attacker;
               battle.currentUnit = battle.cellAt(task.attacker.gridX, task.attacker.gridY + 1);
               task.attacker.state = 0;

               for(int i = 0; i < task.victims.size(); ++i) {
                  Player victim;
                  // Victims are compared by their side's unit group, so a victim in the attacker's
                  // own group keeps its state.
                  if(battle.unitGroups[task.attacker.side] != battle.unitGroups[(victim = (Player)task.victims.elementAt(i)).side]) {
                     victim.state = 0;
                  }

                  if(i == 0) {
                     battle.hoverUnit = victim;
                     battle.setCursor(victim.gridX, victim.gridY);
                  }
               }

               battle.hoveredUnit = null;
               task.startTime = battle.currentTime;
               // An off-screen attacker gets the cursor, and step 9 waits for the camera before
               // the swing starts.
               if(!battle.isOnScreen(task.attacker.sprite, battle.cameraX, battle.cameraY)) {
                  task.cameraMoved = true;
                  battle.setCursor(task.attacker.gridX, task.attacker.gridY);
                  task.step = 9;
               } else {
                  task.cameraMoved = false;
                  task.step = 1;
               }
               break;
            case 1:
               // Starts attack action 3; each victim outside the attacker's column sets the
               // facing, so the last such victim decides it.
               if(battle.cameraArrived) {
                  battle.animating = false;
                  task.attacker.sprite.handleAction(task.attacker, task.weapon, (byte)3, true);
                  task.attacker.sprite.phase = 1;

                  for(int i = 0; i < task.victims.size(); ++i) {
                     Player victim;
                     if((victim = (Player)task.victims.elementAt(i)).gridX != task.attacker.gridX) {
                        if(victim.gridX < task.attacker.gridX) {
                           task.attacker.sprite.mode = 1;
                        } else {
                           task.attacker.sprite.mode = 0;
                        }
                     }
                  }

                  task.startTime = battle.currentTime;
                  task.step = 3;
               }
               break;
            // The hit lands when frameIndex minus one equals the hit frame, or when the animation
            // phase has run out; without a hit frame (negative) only the phase end counts.
            case 3: {
               boolean finished = false;
               byte sequence;
               if((sequence = task.attacker.sprite.getHitFrame()) >= 0) {
                  if(task.attacker.sprite.frameIndex() - 1 == sequence) {
                     finished = true;
                  } else if(task.attacker.sprite.phase <= 0) {
                     finished = true;
                  }
               } else if(task.attacker.sprite.phase <= 0) {
                  finished = true;
               }

               if(finished) {
                  // With pending empty the reveal step comes next, and if the camera had gone to
                  // the attacker, it is sent back to the first victim.
                  if(task.pending.size() == 0) {
                     if(!task.hitsStarted) {
                        task.hitsStarted = true;
                     }

                     task.step = 8;
                     if(task.cameraMoved && battle.hoverUnit != null) {
                        battle.setCursor(battle.hoverUnit.gridX, battle.hoverUnit.gridY);
                     }
                  } else {
                     task.step = 6;
                  }
               }
               break;
            }
            // Once the attacker's animation ends, it returns to action 0 with phase -1.
            case 4:
               if(task.attacker.sprite.phase <= 0) {
                  task.startTime = battle.currentTime;
                  task.attacker.sprite.handleAction(task.attacker, task.attacker.activeCard, (byte)0, true);
                  task.attacker.sprite.phase = -1;
                  task.step = 5;
                  task.startTime = battle.currentTime;
               }
               break;
            case 5:
               // Finishes only after the event queue is empty and at least 150 units of
               // battle.currentTime have passed; it then clears the battle's highlight references.
               if(BattleScreen.eventQueue.size() == 0 && battle.currentTime - task.startTime >= 150L) {
                  Screen.canvas.refresh();
                  battle.activeUnit2 = null;
                  battle.hoverUnit = null;
                  battle.currentUnit = null;
                  task.done = true;
               }
               break;
            case 8:
               // Step 8 runs only while the camera is in place; without hitAll, kinds 1 and 2
               // reveal one victim at a time, and everything else is handled in one frame.
               if(battle.cameraArrived) {
                  ++task.hitTicks;
                  int finished = 0;
                  int advance = 0;
                  // A new victim is revealed on odd frames: hitTicks 1 sets hitIndex 0, 3 sets 1,
                  // 5 sets 2, so there is one victim every two frames.
                  if(task.hitTicks == 2 * (task.hitIndex + 1) + 1) {
                     advance = 1;
                     ++task.hitIndex;
                  }

                  // some attack kinds hit their victims one after another
                  boolean sequential = false;
                  if(!task.hitAll && (task.attackKind == 1 || task.attackKind == 2)) {
                     sequential = true;
                  }

                  // In sequential mode, frames without a reveal stop at once and reveal frames
                  // handle only the victim at hitIndex.
                  for(int i = 0; i < task.victims.size(); ++i) {
                     if(sequential) {
                        if(advance == 0) {
                           break;
                        }

                        if(i != task.hitIndex) {
                           continue;
                        }
                     }

                     Player victim;
                     // A victim outside the attacker's column turns to face the attacker, taking
                     // the opposite of the attacker's mode.
                     if((victim = (Player)task.victims.elementAt(i)).gridX != task.attacker.gridX) {
                        if(task.attacker.sprite.mode == 0) {
                           victim.sprite.mode = 1;
                        } else {
                           victim.sprite.mode = 0;
                        }
                     }

                     byte kind = ((Byte)task.hitKinds.elementAt(i)).byteValue();
                     int amount = ((Integer)task.amounts.elementAt(i)).intValue();
                     int points = ((Integer)task.remainingPoints.elementAt(i)).intValue();
                     boolean highlight = ((Boolean)task.highlights.elementAt(i)).booleanValue();
                     SpriteAnimation anim = null;
                     // Labels are anchored 12 pixels right of and 6 above the sprite origin;
                     // offsetX and offsetY are handed to the created label.
                     int labelX = victim.sprite.x + 12;
                     int labelY = victim.sprite.y - 6;
                     int offsetX = 0;
                     int offsetY = -4;
                     // With hitAll, each victim gets the overlay chosen by attackKind; kinds
                     // outside 0 to 8 get none.
                     if(task.hitAll) {
                        switch(task.attackKind) {
                        case 0:
                        case 4:
                        case 6:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)20);
                           break;
                        case 1:
                        case 2:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)19);
                           break;
                        case 3:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)20);
                           break;
                        case 5:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)22);
                           break;
                        case 7:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)15);
                           break;
                        case 8:
                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)21);
                        }
                     } else {
                        // Without hitAll, the per-index cases shift labels so that stacked victims
                        // do not overlap; indices above 7 keep the defaults, and usually only the
                        // first victim gets an overlay.
                        switch(task.attackKind) {
                        case 0:
                        case 3:
                        case 6:
                           switch(i) {
                           case 0:
                              offsetX = 0;
                              offsetY = -3;
                              break;
                           case 1:
                              offsetX = 1;
                              offsetY = -4;
                              break;
                           case 2:
                              offsetX = -1;
                              offsetY = -4;
                              break;
                           case 3:
                              offsetX = 1;
                              offsetY = -5;
                              break;
                           case 4:
                              offsetX = -1;
                              offsetY = -5;
                              break;
                           case 5:
                              offsetX = 1;
                              offsetY = -6;
                              break;
                           case 6:
                              offsetX = -1;
                              offsetY = -6;
                              break;
                           case 7:
                              offsetX = 0;
                              offsetY = -5;
                           }

                           if(i == 0) {
                              anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)20);
                           }
                           break;
                        case 1:
                        case 2:
                           offsetY = -3;
                           // For kind 1 at index 3, the label ends up at x+19 and y-4 (12+7
                           // across; -6-6+8 down).
                           labelY -= 6;
                           switch(i) {
                           case 1:
                              labelX += 12;
                              labelY += 4;
                              break;
                           case 2:
                              labelX -= 12;
                              labelY += 4;
                              break;
                           case 3:
                              labelX += 7;
                              labelY += 8;
                              break;
                           case 4:
                              labelX -= 7;
                              labelY += 8;
                              break;
                           case 5:
                              labelX += 15;
                              labelY += 11;
                              break;
                           case 6:
                              labelX -= 15;
                              labelY += 11;
                              break;
                           case 7:
                              labelY += 13;
                           }

                           anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)19);
                           break;
                        case 4:
                           if(i == 0) {
                              anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)20);
                           }
                           break;
                        case 5:
                           // For kind 5 at index 7, labelY becomes y-6-4+25, that is y+15.
                           labelY -= 4;
                           switch(i) {
                           case 1:
                              labelX += 13;
                              labelY += 3;
                              break;
                           case 2:
                              labelX -= 13;
                              labelY += 3;
                              break;
                           case 3:
                              labelX += 9;
                              labelY += 10;
                              break;
                           case 4:
                              labelX -= 9;
                              labelY += 10;
                              break;
                           case 5:
                              labelX += 16;
                              labelY += 17;
                              break;
                           case 6:
                              labelX -= 16;
                              labelY += 17;
                              break;
                           case 7:
                              labelY += 25;
                           }

                           if(i == 0) {
                              anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)22);
                           }
                           break;
                        case 7:
                           if(i == 0) {
                              anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)15);
                           }
                           break;
                        case 8:
                           if(i == 0) {
                              anim = SpriteAnimation.create(victim.sprite.x, victim.sprite.y, (byte)21);
                           }
                        }
                     }

                     // Kind 1 shows the miss sprite centred on labelX with its bottom at labelY,
                     // drifting by offsetX and offsetY; other kinds show the amount as a number.
                     if(kind == 1) {
                        Sprite label;
                        (label = BattleScreen.createSprite(battle.missSprite, labelX - (battle.missSprite.width >> 1), labelY - battle.missSprite.height, offsetX, 0, -1, 0, (byte)6)).speed = (short)offsetY;
                     } else {
                        showNumber(highlight, victim, amount, points, task, false, labelX, labelY, offsetX, offsetY);
                     }

                     // A victim whose active card has type 9 plays action 5 instead of 2; without
                     // hitAll only the first victim plays either one.
                     if(victim.activeCard != null && victim.activeCard.getType() == 9) {
                        if(task.hitAll || !task.hitAll && i == 0) {
                           victim.sprite.handleAction(victim, victim.activeCard, (byte)5, true);
                        }
                     } else if(task.hitAll || !task.hitAll && i == 0) {
                        victim.sprite.handleAction(victim, victim.activeCard, (byte)2, true);
                     }

                     // Kind 2 sets action 2 and ends the reveal, even in sequential mode;
                     // otherwise non-sequential hits finish in this frame and set action 8 only
                     // when no action is set.
                     if(kind == 2) {
                        victim.sprite.action = 2;
                        finished = 1;
                     } else if(!sequential) {
                        if(victim.sprite.action == -1) {
                           victim.sprite.action = 8;
                        }

                        finished = 1;
                     }

                     victim.sprite.phase = 1;
                     victim.sprite.lifetime = 5;
                     // Sequential hits use a shorter lifetime, and when the last victim is
                     // reached, it returns to action 0 unless it was set to action 2.
                     if(sequential) {
                        victim.sprite.lifetime = 2;
                        if(task.hitIndex == task.victims.size() - 1) {
                           if(victim.sprite.action != 2) {
                              victim.sprite.handleAction(victim, victim.activeCard, (byte)0, true);
                              victim.sprite.phase = -1;
                           }

                           finished = 1;
                        }
                     }

                     // The overlay is attached to the victim and stops at its last frame.
                     if(anim != null) {
                        anim.alive = true;
                        anim.phase = 1;
                        anim.stopOnEnd = true;
                        victim.overlay = anim;
                     }
                  }

                  if(finished != 0) {
                     task.step = 4;
                  }
               }
               break;
            case 9:
               // Step 9 waits for the camera to reach the attacker and then starts the swing.
               if(battle.cameraArrived) {
                  battle.animating = false;
                  task.step = 1;
               }
               break;
            default:
               break;
            }
         }
         break;
      }
      case 4:
         // tile effect that damages the surrounding units
         if(++this.ticks >= 1) {
            boolean hit = battle.isOccupied(this.tileX, this.tileY);
            battle.beginTransition(100, false);
            if(hit) {
               damageArea(this.tileX, this.tileY, 0, 1, -200);
            }

            SpriteAnimation blast = SpriteAnimation.create(this.tileX * 24, this.tileY * 24, (byte)18);
            BattleScreen.queuedEffects.addElement(blast);
            this.done = true;
         }
         break;
      case 6:
         // Hands both units to the battle and finishes in the same frame.
         battle.resolveFight(this.attacker, this.defender);
         this.done = true;
         break;
      case 7: {
         // a unit uses an item on a target
         MoveTask task = this;
         switch(task.step) {
         // Step 0 wraps the single target in an array, so step 3 handles it through the same loop
         // as several targets.
         case 0:
            task.user.state = 0;
            battle.hoveredUnit = null;
            battle.activeUnit = task.user;
            battle.setCursor(task.target.gridX, task.target.gridY);
            task.targets = new Player[1];
            task.targets[0] = task.target;
            task.startTime = battle.currentTime;
            task.step = 1;
            break;
         case 1:
            // startTime is refreshed while the camera moves, so any delay is counted from its
            // arrival.
            if(!battle.cameraArrived) {
               task.startTime = battle.currentTime;
               break;
            }

            if(battle.currentTime - task.startTime >= 0L) {
               battle.inputEnabled = false;
               task.step = 2;
            }
            break;
         case 2:
            battle.animating = false;
            // Only a healing item used on another unit plays the user's action 4, with the two
            // units turned to face each other.
            if(task.item.healPower != 0 && task.target != task.user) {
               if(task.target.gridX != task.user.gridX) {
                  if(task.target.gridX < task.user.gridX) {
                     task.user.sprite.mode = 1;
                     task.target.sprite.mode = 0;
                  } else {
                     task.user.sprite.mode = 0;
                     task.target.sprite.mode = 1;
                  }
               }

               task.user.sprite.handleAction(task.user, task.user.activeCard, (byte)4, true);
               task.user.sprite.phase = 1;
               task.user.sprite.action = 8;
            }

            task.step = 3;
            break;
         case 3: {
            boolean finished = false;
            // The same hit-frame test as the attack decides when the effect applies; self-use and
            // non-healing items apply at once.
            if(task.item.healPower != 0 && task.target != task.user) {
               byte sequence;
               if((sequence = task.user.sprite.getHitFrame()) >= 0) {
                  if(task.user.sprite.frameIndex() - 1 == sequence) {
                     finished = true;
                  } else if(task.user.sprite.phase <= 0) {
                     finished = true;
                  }
               } else if(task.user.sprite.phase <= 0) {
                  finished = true;
               }
            } else {
               finished = true;
            }

            if(finished) {
               for(int i = 0; i < task.targets.length; ++i) {
                  if(task.item.healPower != 0) {
                     // Healing is healPower*10, capped at the missing life: healPower 3 on 90 of
                     // 100 gives 30, cut to 10, and the label shows 10.
                     int amount = task.item.healPower * 10;
                     if(task.targets[i].life + amount > task.targets[i].maxLife) {
                        amount = task.targets[i].maxLife - task.targets[i].life;
                     }

                     task.targets[i].life += amount;
                     int labelX = task.targets[i].sprite.x + 12;
                     int labelY = task.targets[i].sprite.y - 6;
                     showNumber(false, task.targets[i], amount, task.targets[i].life, null, true, labelX, labelY, 0, -4);
                  } else {
                     // Status items skip units whose unit type kind is 5, but the name label and
                     // animation are still shown.
                     if(task.targets[i].unitType.kind != 5) {
                        Player.addStatus(task.targets[i], task.item.id);
                     }

                     Sprite label;
                     (label = Sprite.createLabel(task.item.name, 0, -2, (byte)-1)).setPosition(task.targets[i].sprite.x + 12 - 7, task.targets[i].sprite.y - 6);
                     label.icon = task.item.getImage();
                     BattleScreen.queuedEffects.addElement(label);
                     SpriteAnimation anim;
                     (anim = SpriteAnimation.create(task.targets[i].sprite.x, task.targets[i].sprite.y, (byte)13)).phase = 1;
                     BattleScreen.queuedEffects.addElement(anim);
                  }
               }

               task.step = 4;
            }
            break;
         }
         case 4:
            // Waits until the event queue is empty before returning the user to action 0.
            if(BattleScreen.eventQueue.size() == 0) {
               task.user.sprite.handleAction(task.user, task.user.activeCard, (byte)0, true);
               task.user.sprite.phase = -1;
               task.step = 5;
            }
            break;
         case 5:
            // Only side 0 users gain experience; every user is then marked done and the selection
            // is cleared.
            if(task.user.side == 0) {
               battle.awardExperience(task.user, null, false, true, true);
            }

            task.user.markDone();
            battle.clearSelection();
            task.done = true;
            break;
         default:
            break;
         }
         break;
      }
      default:
         break;
      }

      return this.done;
   }

   /**
    * Switches the walk from the camera wait to step 2; in follow mode 0 it registers the walker so
    * the path end can clear it, and the walk action starts only for a non-empty path.
    */
   private void finishMove() {
      if(this.followMode == 0) {
         battle.movingUnit = this.unit;
      }

      this.step = 2;
      if(this.directions.length > 0) {
         this.unit.sprite.handleAction(this.unit, this.unit.activeCard, (byte)1, true);
      }

   }

   /**
    * Appends one victim with its hit data, creating the lists on first use; victims must be added
    * before update reaches step 0 of type 3, which reads them.
    */
   public final void addUnit(Player victim, byte kind, int amount, byte extra, boolean highlight) {
      if(this.victims == null) {
         this.victims = new Vector();
      }

      this.victims.addElement(victim);

      // kind 3 is decided at random between 0 and 1
      byte resolvedKind;
      // Kind 3 becomes 0 when GameUtils.random(100) is below 60, otherwise 1, so the roll is fixed
      // when the victim is added.
      if((resolvedKind = kind) == 3) {
         if(GameUtils.random(100) < 60) {
            resolvedKind = 0;
         } else {
            resolvedKind = 1;
         }
      }

      if(this.hitKinds == null) {
         this.hitKinds = new Vector();
      }

      this.hitKinds.addElement(new Byte(resolvedKind));
      if(this.amounts == null) {
         this.amounts = new Vector();
      }

      if(this.remainingPoints == null) {
         this.remainingPoints = new Vector();
      }

      if(this.highlights == null) {
         this.highlights = new Vector();
      }

      this.amounts.addElement(new Integer(amount));
      // Stores the victim's life at the time it is added, not after the hit.
      this.remainingPoints.addElement(new Integer(victim.life));
      this.highlights.addElement(new Boolean(highlight));
      if(this.pending == null) {
         this.pending = new Vector();
      }

   }

   /**
    * Queues a label showing the absolute value of amount, so gains and losses read the same;
    * highlight selects style 1.
    */
   public static Sprite showNumber(boolean highlight, Player unit, int amount, int value, MoveTask task, boolean withEffect, int x, int y, int offsetX, int offsetY) {
      String.valueOf(amount);
      int style = 0;
      if(highlight) {
         style = 1;
      }

      Sprite label;
      (label = Sprite.createLabel(new StringBuffer().append("").append(Math.abs(amount)).toString(), offsetX, offsetY, (byte)style)).setPosition(x, y);
      // previous is the value before the change: for an amount of -30 and a value of 70, it is
      // 100.
      int previous = value - amount;
      // The gauge is attached only when no task is given, so attack hits show just the number.
      if(task == null) {
         // gauge holds the old value, the new value and the maximum
         short max = unit.maxLife;
         label.gauge = new int[3];
         label.gauge[0] = previous;
         label.gauge[1] = value;
         label.gauge[2] = max;
      }

      BattleScreen.queuedEffects.addElement(label);
      if(withEffect) {
         SpriteAnimation anim = SpriteAnimation.create(unit.sprite.x, unit.sprite.y, (byte)13);
         BattleScreen.queuedEffects.addElement(anim);
      }

      return label;
   }

   /**
    * Queues the death animation and keeps it on the unit; a null unit is ignored.
    */
   public static void showDeath(Player unit) {
      if(unit != null) {
         SpriteAnimation anim = SpriteAnimation.create(unit.sprite.x, unit.sprite.y, (byte)18);
         BattleScreen.queuedEffects.addElement(anim);
         unit.deathAnim = anim;
         // Each side 0 death raises battle.difficulty by one, up to 100.
         if(unit.side == 0 && battle.difficulty < 100) {
            ++battle.difficulty;
         }

         if(unit.unitType.kind == 5) {
            anim.frameDelay2 = 3;
         }

         LevelData.updateCurrent((byte)51);
      }
   }

   /**
    * Changes life by delta for units on the centre cell and its four neighbours, clamped to the
    * map; minRange and maxRange are not read.
    */
   public static void damageArea(int centerX, int centerY, int minRange, int maxRange, int delta) {
      int left;
      if((left = centerX - 1) < 0) {
         left = 0;
      }

      int top;
      if((top = centerY - 1) < 0) {
         top = 0;
      }

      int right;
      if((right = centerX + 1) >= battle.mapCols) {
         right = battle.mapCols - 1;
      }

      int bottom;
      if((bottom = centerY + 1) >= battle.mapRows) {
         bottom = battle.mapRows - 1;
      }

      // only the center cell and its four direct neighbours are hit
      for(int cellX = left; cellX <= right; ++cellX) {
         for(int cellY = top; cellY <= bottom; ++cellY) {
            int distance;
            Player victim;
            // The 3x3 scan keeps only cells at Manhattan distance 0 or 1, so diagonal cells are
            // skipped.
            if((distance = Math.abs(cellX - centerX) + Math.abs(cellY - centerY)) >= 0 && distance <= 1 && (victim = battle.cellAt(cellX, cellY)) != null) {
               int labelX = victim.sprite.x + 12;
               int labelY = victim.sprite.y - 6;
               short before = victim.life;
               Player.setLife(victim, victim.life + delta);
               // The shown amount is the actual change after setLife, so any limit applied there
               // is reflected in the label.
               showNumber(true, victim, victim.life - before, victim.life, null, false, labelX, labelY, 0, -4);
               byte sequence;
               // Only units in state 0 that have sequence 12 play the hurt sequence.
               if(victim.state == 0 && (sequence = victim.sprite.findSequence(12)) >= 0) {
                  victim.sprite.setSequence(sequence);
                  victim.sprite.action = 8;
                  victim.sprite.phase = 1;
               }

               // A unit left at zero life or below gets the death animation and its side effects.
               if(victim.life <= 0) {
                  showDeath(victim);
               }
            }
         }
      }

   }
}
