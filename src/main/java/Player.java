/*
 * Models one battle unit: its stats, life, action points, grid cell, hand of Weapon cards and
 * learnt skills, plus static helpers that clamp stat writes, resolve consumable cards and compute
 * damage, hit and critical chances between two units. Movement runs in two steps: markReachable
 * floods a byte map with the remaining move budget through propagateCost, and buildPath later
 * walks game.overlayMap back from a chosen cell to the unit, producing direction steps. Targeting
 * gathers enemies or attackable tiles through findTargets and considerTarget, and markRange writes
 * 127 into a byte map for cells in reach. Every unit shares the static game reference and gold
 * total, and the constructors and most helpers read game's unit list, grid and map size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player {
	public static BattleScreen game;
	/**
	 * Shared by all units and kept within 0..9999999 by addGold.
	 */
	public static int        gold = 5000;
	public              byte                 status;
	/**
	 * Eleven per-unit stat bytes indexed by stat id; index 9 is the action point ceiling, while
	 * stat id 11 is not stored here but maps to maxLife in getStat and setStat.
	 */
	public              byte[]               stats;
	public              byte                 lifeUpgrades;
	public              byte                 armourUpgrades;
	public              byte                 evasionUpgrades;
	public              byte                 tonnageUpgrades;
	public              short                life;
	public              short                maxLife;
	/**
	 * Kept within 0..stats[9] by setActionPoints.
	 */
	public              byte                 actionPoints;
	public              byte                 gridX;
	public              byte                 gridY;
	/**
	 * Destination cell recorded by moveTo for the move in progress.
	 */
	public              byte                 targetX;
	public              byte                 targetY;
	public              byte                 level;
	public              Item                 unitType;
	public              Weapon               activeCard;
	public              Weapon               pinnedCard;
	/**
	 * Weapon cards in priority order; selectPlayableCard makes the first usable one the
	 * activeCard.
	 */
	public              Vector               hand;
	/**
	 * Learnt ItemTemplate skills; applyEffect never adds two with the same id.
	 */
	public              Vector               activeEffects;
	/**
	 * Skills offered by tryPlayCard or applyEffect that have not yet been applied.
	 */
	public              Vector               pendingEffects;
	/**
	 * Skill objects, at most one per template id because addStatus skips duplicates.
	 */
	public              Vector               statuses;
	public              short                statPoints;
	public              short                experience;
	public              Trait                race;
	public              byte                 side;
	/**
	 * Bit value 1 is the exhausted marker read by isExhausted and refreshState.
	 */
	public              byte                 flags;
	/**
	 * 0 and 1 let refreshState animate the sprite, moveTo sets 1, markDone sets 2 (drawn with the
	 * done image) and placeholder tile targets use 4, which draw skips.
	 */
	public              byte                 state;
	public              SpriteAnimation      sprite;
	public              SpriteAnimation      overlay;
	public              SpriteAnimation      deathAnim;
	public static  boolean paused;
	/**
	 * Turned into experience by experienceFor as points/10 + 1, then reset to 0.
	 */
	public               short  pendingPoints;
	public               boolean active       = true;
	public               int    altCounter;
	public               boolean visible      = false;

	/**
	 * Clamps after adding, so with gold 100 and amount -250 the total becomes 0 instead of going
	 * negative.
	 */
	public static void addGold(int amount) {
		if((gold += amount) < 0) {
			gold = 0;
		}

		if(gold >= 9999999) {
			gold = 9999999;
		}

	}

	/**
	 * Ids 0..10 map to string entries 102..112, so stat 10 reads entry 112; any other id gives an
	 * empty string.
	 */
	public static String getTypeName(byte stat) {
		return stat >= 0 && stat < 11?Screen.getString(stat + 102):"";
	}

	/**
	 * Gives -1 both when no unit type is set and when its kind is zero or negative.
	 */
	public final byte getUnitType() {
		return this.unitType == null?-1:(this.unitType.kind <= 0?-1:this.unitType.kind);
	}

	public final byte getClassId() {
		return this.unitType.id;
	}

	/**
	 * Adds a new Skill for skillId only when no existing status has that template id, so calling
	 * it repeatedly (as restoreUnit and applyEffect do) never duplicates statuses.
	 */
	public static void addStatus(Player unit, byte skillId) {
		if(unit != null) {
			int i;
			for(i = 0; i < unit.statuses.size(); ++i) {
				Skill status;
				if((status = (Skill)unit.statuses.elementAt(i)).template.id == skillId) {
					return;
				}
			}

			unit.statuses.addElement(Skill.create(skillId, (byte)-1));
		}

	}

	/**
	 * Indexes 0 and 1 go through the weapon's getDamage and getAccuracy; every other index reads
	 * the template's primaryBytes directly. A null weapon, template or byte array at any step
	 * yields 0.
	 */
	public static int getCardStat(Weapon weapon, int index) {
		return weapon == null?0:(weapon.template == null?0:(weapon.template.primaryBytes == null?0:(index == 0?weapon.getDamage():(index == 1?weapon.getAccuracy():weapon.template.primaryBytes[index]))));
	}

	public static byte getCardByte(Weapon item, int index) {
		return item == null?0:(item.template == null?0:(item.template.secondaryBytes == null?0:item.template.secondaryBytes[index]));
	}

	/**
	 * Order matters: life and action points are refilled from maxLife and stats[9], experience is
	 * set to the threshold of the previous level, and only then is an active card chosen, since
	 * canUseCard checks level.
	 */
	public static void prepareUnit(Player unit) {
		unit.life = unit.maxLife;
		unit.actionPoints = unit.stats[9];
		unit.experience = (short)BattleScreen.expForLevel(unit, unit.level - 1);
		unit.selectPlayableCard();
	}

	/**
	 * Walks the race's skill id list. With levelUp false it applies every skill whose power is at
	 * most level + 1, learning all skills reached so far. With levelUp true it stops at the first
	 * skill whose power equals level + 1 and returns true, whether or not that skill was queued;
	 * false means no skill unlocks at that level.
	 */
	public final boolean tryPlayCard(boolean levelUp) {
		byte[] skillIds;
		if((skillIds = this.race.data) != null && skillIds.length != 0) {
			for(int i = 0; i < skillIds.length; ++i) {
				ItemTemplate skill;
				if((skill = ItemTemplate.byId(skillIds[i])) != null) {
					ItemTemplate other;
					// A skill learns once the unit's next level reaches its power; applyEffect
					// ignores ones already learnt.
					if(!levelUp && skill.power <= this.level + 1) {
						this.applyEffect(skill);
					}

					if(levelUp && skill.power == this.level + 1) {
						boolean offer = true;
						// Flag 22 marks a skill that upgrades the skill with id one lower: it is
						// offered only when that lower skill is learnt and not itself still
						// pending.
						if(skill.hasFlag(22)) {
							int j;
							for(j = 0; j < this.pendingEffects.size(); ++j) {
								if((other = (ItemTemplate)this.pendingEffects.elementAt(j)).id == skill.id - 1) {
									offer = false;
									break;
								}
							}

							if(offer) {
								offer = false;

								for(j = 0; j < this.activeEffects.size(); ++j) {
									if((other = (ItemTemplate)this.activeEffects.elementAt(j)).id == skill.id - 1) {
										offer = true;
										break;
									}
								}
							}
						}

						if(offer) {
							this.pendingEffects.addElement(skill);
						}

						return true;
					}
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Adds a skill once, refreshes the always-on statuses, applies any flat stat bonus, replaces
	 * the skill it upgrades, removes it from pending, then queues the next upgrade in the race
	 * list when the level already allows it.
	 */
	public final void applyEffect(ItemTemplate skill) {
		if(skill != null) {
			int i;
			ItemTemplate other;
			for(i = 0; i < this.activeEffects.size(); ++i) {
				if((other = (ItemTemplate)this.activeEffects.elementAt(i)).id == skill.id) {
					return;
				}
			}

			this.activeEffects.addElement(skill);
			this.addLearntStatuses();
			// The template's defense value picks the stat (9 or 10) and its speed value is the
			// bonus added; for example defense 9 with speed 2 raises the action point ceiling by
			// 2.
			if(skill.defense == 9) {
				this.stats[9] += skill.speed;
			} else if(skill.defense == 10) {
				this.stats[10] += skill.speed;
			}

			// An upgrade (flag 22) removes only the first learnt skill whose id is one lower.
			if(skill.hasFlag(22)) {
				for(i = 0; i < this.activeEffects.size(); ++i) {
					if((other = (ItemTemplate)this.activeEffects.elementAt(i)).id == skill.id - 1) {
						this.activeEffects.removeElement(other);
						break;
					}
				}
			}

			this.pendingEffects.removeElement(skill);
			byte[] skillIds;
			if((skillIds = this.race.data) != null && skillIds.length != 0) {
				for(i = 0; i < skillIds.length; ++i) {
					// Queues the skill with id + 1 only when it is itself a flag-22 upgrade whose
					// power is within level + 1; at most one is queued.
					if((other = ItemTemplate.byId(skillIds[i])) != null && other.id == skill.id + 1 && other.hasFlag(22) && other.power <= this.level + 1) {
						this.pendingEffects.addElement(other);
						break;
					}
				}

			}
		}
	}

	/**
	 * Resets a unit for a fresh fight: full life and action points, flags cleared, statuses
	 * rebuilt from learnt skills only, ammo cards refilled, and every card sharing the pinned
	 * card's template id dropped from the hand.
	 */
	public static void restoreUnit(Player unit) {
		unit.life = unit.maxLife;
		unit.actionPoints = unit.stats[9];
		unit.flags = 0;
		unit.statuses = new Vector();
		unit.addLearntStatuses();
		// Walks the hand from the end so removing an element does not shift cards still to be
		// visited.
		int i = unit.hand.size() - 1;

		for(Weapon weapon = null; i >= 0; --i) {
			weapon = (Weapon)unit.hand.elementAt(i);
			if(weapon.usesAmmo()) {
				weapon.useAmmo(0, true);
			}
			if(unit.pinnedCard != null && weapon.template.id == unit.pinnedCard.template.id) {
				unit.hand.removeElement(weapon);
			}
		}

		unit.state = 0;
	}

	// the learnt skills that cost no action points work all the time, through statuses (see applyEffect)
	public final void addLearntStatuses() {
		for(int i = 0; i < this.activeEffects.size(); ++i) {
			if(((ItemTemplate)this.activeEffects.elementAt(i)).apCost == 0) {
				addStatus(this, ((ItemTemplate)this.activeEffects.elementAt(i)).id);
			}
		}
	}

	/**
	 * Clears activeCard first, so it ends null when the hand is empty or no card passes canUseCard
	 * in mode 2 (level requirement and race type).
	 */
	public final boolean selectPlayableCard() {
		this.activeCard = null;
		if(this.hand.size() <= 0) {
			return false;
		} else {
			for(int i = 0; i < this.hand.size(); ++i) {
				Weapon weapon;
				if(canUseCard(this, weapon = (Weapon)this.hand.elementAt(i), (byte)2)) {
					this.activeCard = weapon;
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Moving the card to the front makes selectPlayableCard try it first; the result reports
	 * whether any card was selected, which may be a later one if this card is not usable.
	 */
	public final boolean prioritizeCard(Weapon weapon) {
		if(weapon == null) {
			return false;
		} else {
			this.hand.removeElement(weapon);
			this.hand.insertElementAt(weapon, 0);
			return this.selectPlayableCard();
		}
	}

	/**
	 * Resolves one use of a consumable card, taking the first effect that applies: gold (bytes 3
	 * and 4, times 100), healing (byte 2, times 10), action points (byte 5), or a stat boost (stat
	 * in byte 0, amount in byte 1). Returns false without consuming the card when it has no uses
	 * left, life is already full, or the action point gain comes to zero.
	 */
	public static boolean playCard(Player param0, Weapon param1, boolean param2) {
		if(param0 == null) {
			return false;
		} else if(param1 == null) {
			return false;
		} else if(param1.upgrade <= 0) {
			return false;
		} else {
			// Gold range in hundreds: bytes 1 and 5 give a random amount between 100 and 500 from
			// randomRange.
			int var3 = getCardByte(param1, 3) * 100;
			int var4 = getCardByte(param1, 4) * 100;
			if(var3 != 0 || var4 != 0) {
				var3 = GameUtils.randomRange(var3, var4);
				addGold(var3);
				game.queueEvent(Screen.getString(32), var3 + Screen.getString(33), param0, (Sprite2)null, 16776960, -1);
			} else {
				int var6;
				if((var6 = getCardByte(param1, 2) * 10) != 0) {
					int var5 = var6;
					var4 = 0;
					Player var7 = param0;
					// Healing at full life only shows a message; the card keeps its use and no
					// action points are spent.
					if(param0.life == param0.maxLife) {
						game.queueEvent((String)null, Screen.getString(63), var7, (Sprite2)null, -1, -1);
						var4 = 0;
					} else {
						var6 = var7.life;
						setLife(var7, var7.life + var5);
						short var8 = var7.life;
						game.hoveredUnit = null;
						// The number shown is the life actually gained: at 90 of 100 with a heal
						// of 30 it shows 10.
						MoveTask.showNumber(false, var7, var8 - var6, var8, null, true, var7.sprite.x + 12, var7.sprite.y - 6, 0, -4);
						var4 = 1;
					}

					if(var4 == 0) {
						return false;
					}
				} else {
					if((var6 = getCardByte(param1, 5)) != 0) {
						var3 = param0.actionPoints;
						setActionPoints(param0, param0.actionPoints + var6);
						// The gain is measured after setActionPoints clamps, so a unit already at
						// its ceiling gains 0 and the card is not used.
						if((var3 = param0.actionPoints - var3) == 0) {
							return false;
						}

						Sprite var11;
						(var11 = Sprite.createLabel(getTypeName((byte)10) + var3, 0, -2, (byte)-1)).setPosition(param0.sprite.x + 12, param0.sprite.y - 6);
						BattleScreen.queuedEffects.addElement(var11);
					} else {
						byte var9 = getCardByte(param1, 0);
						byte var10;
						if((var10 = getCardByte(param1, 1)) != 0) {
							// setStat clamps the result to the stat's cap.
							setStat(param0, var9, param0.stats[var9] + var10);
							game.queueEvent((String)null, param1.template.name + Screen.getString(27), param0, getCardImage(param1), 16776960, -1);
						}
					}
				}
			}

			// Every successful play uses one charge and pays the card's action point cost; the
			// card leaves the hand once its charges reach zero.
			param1.upgrade--;
			setActionPoints(param0, param0.actionPoints - param1.template.apCost);
			if(param1.upgrade <= 0) {
				param0.removeCard(param1, false, false);
			}

			return true;
		}
	}

	/**
	 * Cells are 24 pixels square; the sprite follows only when one exists, as placeholder units
	 * have none.
	 */
	public final void setPosition(int x, int y) {
		this.gridX = (byte)x;
		this.gridY = (byte)y;
		if(this.sprite != null) {
			this.sprite.x = (short)(this.gridX * 24);
			this.sprite.y = (short)(this.gridY * 24);
		}

	}

	/**
	 * Sprite sheet ids: side-2 units with kind 12..15 use kind + 300; other side-2 units and units
	 * whose type level is not 0 use race id + 200; level-0 units of other sides use race id + 100.
	 * For example race 3 at level 0 on side 0 loads "103".
	 */
	private Player(byte unitTypeId, byte raceId, byte sideId, int x, int y, boolean register) {
		this.stats = new byte[11];
		this.hand = new Vector();
		this.activeEffects = new Vector();
		this.pendingEffects = new Vector();
		this.statuses = new Vector();
		this.active = true;
		this.visible = false;
		this.unitType = Item.get(unitTypeId);
		this.race = Trait.getById(raceId);
		this.side = sideId;
		this.gridX = (byte)x;
		this.gridY = (byte)y;
		int spriteId;
		if(this.side == 2) {
			if(this.unitType.kind >= 12 && this.unitType.kind <= 15) {
				spriteId = this.unitType.kind + 300;
			} else {
				spriteId = this.race.id + 200;
			}
		} else if(this.unitType.level == 0) {
			spriteId = this.race.id + 100;
		} else {
			spriteId = this.race.id + 200;
		}

		// The second argument is 1 only for non-side-2 units whose type level is 1.
		this.sprite = new SpriteAnimation(String.valueOf(spriteId), (byte)(this.side != 2 && this.unitType.level == 1?1:0));
		this.sprite.setPosition(this.gridX * 24, this.gridY * 24);
		this.sprite.handleAction(this, this.activeCard, (byte)0, true);
		this.sprite.stage = this;
		if(register) {
			game.units.addElement(this);
		}

	}

	/**
	 * Bare unit for placeholder tile targets: it has no unit type, race or sprite, so only code
	 * that reads none of those may be given it.
	 */
	private Player(int x, int y) {
		this.stats = new byte[11];
		this.hand = new Vector();
		this.activeEffects = new Vector();
		this.pendingEffects = new Vector();
		this.statuses = new Vector();
		this.active = true;
		this.visible = false;
		this.gridX = (byte)x;
		this.gridY = (byte)y;
	}

	/**
	 * Any exception while building the unit, such as a missing template or sprite, is logged and
	 * turns into a null result.
	 */
	public static Player createPlayer(byte unitTypeId, byte raceId, byte sideId, int x, int y) {
		try {
			return newPlayer(unitTypeId, raceId, sideId, x, y, true);
		} catch (Exception e) {
			GameUtils.logError("createPlayer() error: " + e);
			return null;
		}
	}

	private static Player newPlayer(byte unitTypeId, byte raceId, byte sideId, int x, int y, boolean register) {
		// Units created here are always added to the board.
		return new Player(unitTypeId, raceId, sideId, x, y, true);
	}

	/**
	 * Per-frame update: advances and drops a finished overlay, settles a pending death, then
	 * animates the sprite only while the unit is not exhausted and is in state 0 or 1.
	 */
	public final void refreshState() {
		if(this.overlay != null) {
			this.overlay.update();
			if(!this.overlay.alive) {
				this.overlay = null;
			}
		}

		int alive;
		// A pending death is settled only while nothing is paused.
		if(this.deathAnim != null && !LevelData.anyPaused) {
			boolean survives = false;

			for(int i = 0; i < this.activeEffects.size(); ++i) {
				ItemTemplate skill;
				// Each learnt flag-12 skill that the unit can afford is paid for, not just the
				// first, and any of them leaves the unit at 1 life; this needs life above 1 at the
				// time.
				if((skill = (ItemTemplate)this.activeEffects.elementAt(i)).hasFlag(12) && this.life > 1 && this.actionPoints >= skill.apCost) {
					survives = true;
					this.actionPoints -= skill.apCost;
				}
			}

			if(survives) {
				this.life = 1;
			} else {
				this.markExhausted((byte)1);
			}
			this.deathAnim = null;
		}

		if(this.isExhausted((byte)1)) {
			alive = 0;
		} else {
			alive = 1;
		}

		if(alive != 0) {
			if(this.state == 0 || this.state == 1) {
				this.sprite.update();
			}

		}
	}

	/**
	 * Scans the whole grid and clears every cell still referring to this unit, besides removing it
	 * from the unit list.
	 */
	public final void removeFromBoard() {
		game.units.removeElement(this);
		if(game.unitGrid != null) {
			for(int x = 0; x < game.unitGrid.length; ++x) {
				for(int y = 0; y < game.unitGrid[0].length; ++y) {
					if(game.unitGrid[x][y] == this) {
						game.unitGrid[x][y] = null;
					}
				}
			}
		}

	}

	/**
	 * Builds a fresh Weapon from the card id and appends it; false when Weapon.create gives null.
	 */
	public final boolean giveCard(byte cardId, byte side) {
		return this.addCard(Weapon.create(cardId, (byte)-1));
	}

	public final boolean addCard(Weapon weapon) {
		if(weapon == null) {
			return false;
		} else {
			this.hand.addElement(weapon);
			return true;
		}
	}

	/**
	 * Clears activeCard and pinnedCard when they refer to the removed card so neither keeps
	 * pointing at a card no longer held.
	 */
	public final void removeCard(Weapon weapon, boolean unused, boolean unused2) {
		if(weapon == null) {
		} else {
			this.hand.removeElement(weapon);
			if(this.activeCard == weapon) {
				this.activeCard = null;
			}

			if(this.pinnedCard == weapon) {
				this.pinnedCard = null;
			}
		}
	}

	/**
	 * Every mode first requires the unit's level + 1 to reach the card's required level. Mode 0
	 * accepts only type-10 cards the unit can pay for; modes 1 and 2 need the race to allow the
	 * card type; mode 3 also rejects type 9, unaffordable cards and ammo cards with no ammo. Any
	 * other mode passes after the level check.
	 */
	public static boolean canUseCard(Player unit, Weapon weapon, byte mode) {
		if(unit != null && weapon != null) {
			if(unit.level + 1 < weapon.template.requiredLevel) {
				return false;
			} else {
				switch(mode) {
				case 0:
					if(weapon.getType() != 10) {
						return false;
					}
					if(unit.actionPoints < weapon.template.apCost) {
						return false;
					}
					break;
				case 1:
					if(!unit.canUseType(weapon.getType())) {
						return false;
					}
					break;
				case 2:
					if(!unit.canUseType(weapon.getType())) {
						return false;
					}
					break;
				case 3:
					if(!unit.canUseType(weapon.getType())) {
						return false;
					}
					if(weapon.getType() == 9) {
						return false;
					}
					if(unit.actionPoints < weapon.template.apCost) {
						return false;
					}
					if(weapon.usesAmmo() && weapon.ammo <= 0) {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * The race's flags are indexed directly by card category.
	 */
	public final boolean canUseType(byte category) {
		return this.race.hasFlag(category);
	}

	/**
	 * Stat 11 (maxLife) caps at 9999, stat 2 at 10, all others at 99.
	 */
	public static int getStatCap(byte stat) {
		return stat == 11?9999:(stat == 2?10:99);
	}

	/**
	 * Stat 11 returns maxLife unclamped; other stats are clamped to 0..cap. Stat 2 adds skill
	 * bonuses and is 0 outright when ability 13 is present, e.g. base 8 plus bonus 5 gives 13,
	 * capped to 10.
	 */
	public static int getStat(Player unit, byte stat) {
		if(unit == null) {
			return 0;
		} else if(stat < 0) {
			return 0;
		} else if(stat == 11) {
			return unit.maxLife;
		} else if(stat >= unit.stats.length) {
			return 0;
		} else {
			int value = unit.stats[stat];
			if(stat == 2) {
				if(Skill.hasAbility(unit, 13)) {
					return 0;
				}

				value += Skill.sumBonus(unit, null, (byte)2);
			}

			int cap = getStatCap(stat);

			if(value > cap) {
				value = cap;
			}

			if(value < 0) {
				value = 0;
			}

			return value;
		}
	}

	/**
	 * Stat 11 sets maxLife clamped to 0..9999; other in-range stats are stored as a byte and
	 * clamped to 0..cap; negative or out-of-range ids are ignored.
	 */
	public static void setStat(Player unit, byte stat, int value) {
		if(unit == null) {
		} else if(stat < 0) {
		} else if(stat == 11) {
			unit.maxLife = (short)value;
			value = getStatCap(stat);

			if(unit.maxLife > value) {
				unit.maxLife = (short)value;
			}

			if(unit.maxLife < 0) {
				unit.maxLife = 0;
			}
		} else {
			if(stat < unit.stats.length) {
				unit.stats[stat] = (byte)value;
				value = getStatCap(stat);

				if(unit.stats[stat] > value) {
					unit.stats[stat] = (byte)value;
				}

				if(unit.stats[stat] < 0) {
					unit.stats[stat] = 0;
				}
			}

		}
	}

	/**
	 * Clamps to 0..maxLife; lowering maxLife elsewhere does not reclamp life.
	 */
	public static void setLife(Player unit, int value) {
		if(unit == null) {
		} else {
			unit.life = (short)value;
			if(unit.life >= unit.maxLife) {
				unit.life = unit.maxLife;
			}

			if(unit.life < 0) {
				unit.life = 0;
			}

		}
	}

	/**
	 * Clamps to 0..stats[9], so the ceiling must be set before refilling.
	 */
	public static void setActionPoints(Player unit, int value) {
		if(unit == null) {
		} else {
			unit.actionPoints = (byte)value;
			if(unit.actionPoints >= unit.stats[9]) {
				unit.actionPoints = unit.stats[9];
			}

			if(unit.actionPoints < 0) {
				unit.actionPoints = 0;
			}

		}
	}

	/**
	 * Scales the card's damage by the attacker's stat 5 (type-0 cards) or stat 6, then subtracts
	 * the target's armour and applies critical. Example: damage 40 with stat 20 gives 40*420/400 =
	 * 42; armour 10 plus tile bonus 5 leaves 27; a critical gives 40. The result is held within
	 * 1..700.
	 */
	public static int calculateDamage(Player attacker, Weapon weapon, Player target, boolean critical) {
		if(weapon == null) {
			return 0;
		} else {
			int damage = getCardStat(weapon, 0);
			if(weapon.getType() == 0) {
				damage = damage * (400 + getStat(attacker, (byte)5)) / 400;
			} else {
				damage = damage * (400 + getStat(attacker, (byte)6)) / 400;
			}

			if(target != null) {
				// Target's armour: base stat, blocking card and terrain, clamped to 0..100.
				int armour = getStat(target, (byte)0);
				// A target's active card with power 0 adds its defense, unless the attacker has
				// ability 7.
				if(target.activeCard != null && target.activeCard.template.power == 0 && !Skill.hasAbility(attacker, 7)) {
					armour += target.activeCard.template.defense;
				}

				if((armour = armour + TileData.getDefenseBonus(target.gridX, target.gridY)) < 0) {
					armour = 0;
				}

				if(armour > 100) {
					armour = 100;
				}

				damage -= armour;
				// Critical scaling applies only when there is a target.
				if(critical) {
					damage = damage * 3 / 2;
				}
			}

			if(damage <= 0) {
				damage = 1;
			}

			if(damage >= 700) {
				damage = 700;
			}

			return damage;
		}
	}

	/**
	 * Card stat 7 plus a quarter of the attacker's stat 5 or 6 (by card type) plus skill bonus 32,
	 * held within 0..99; a null weapon starts from 0 and skips the stat term.
	 */
	public static int calculateCritChance(Player unit, Weapon weapon) {
		int chance;
		int base = getCardStat(weapon, 7);
		if(weapon != null) {
			base = weapon.getType() == 0?base + getStat(unit, (byte)5) / 4:base + getStat(unit, (byte)6) / 4;
		}

		if((chance = base + Skill.sumBonus(unit, weapon, (byte)32)) > 99) {
			chance = 99;
		}

		if(chance < 0) {
			chance = 0;
		}

		return chance;
	}

	/**
	 * Builds a base from accuracy, a third of stat 7 and a quarter of stat 5 or 6, adds 20 for
	 * level-5 unit types and skill bonus 31, and clamps it to 0..200. With a target, evasion (stat
	 * 1 plus a third of stat 8 plus the tile bonus, 0..200) is subtracted and the result clamped
	 * to 0..100; with no target up to 200 is returned. Example: base 150 against evasion 30 gives
	 * 120, clamped to 100.
	 */
	public static int calculateHitChance(Player attacker, Weapon weapon, Player target) {
		int chance;
		int base = getCardStat(weapon, 1) + getStat(attacker, (byte)7) / 3;
		if(weapon != null) {
			base = weapon.getType() == 0?base + getStat(attacker, (byte)5) / 4:base + getStat(attacker, (byte)6) / 4;
		}

		if(attacker.unitType.level == 5) {
			base += 20;
		}

		if((chance = base + Skill.sumBonus(attacker, weapon, (byte)31)) < 0) {
			chance = 0;
		}

		if(chance > 200) {
			chance = 200;
		}

		if(target != null) {
			int evasion;
			if((evasion = getStat(target, (byte)1) + getStat(target, (byte)8) / 3 + TileData.getEvasionBonus(target.gridX, target.gridY)) > 200) {
				evasion = 200;
			}

			if(evasion <= 0) {
				evasion = 0;
			}

			if((chance = chance - evasion) < 0) {
				chance = 0;
			}

			if(chance > 100) {
				chance = 100;
			}
		}

		return chance;
	}

	/**
	 * With usePending false the award is always 1. Using an item gives 15; a non-kill or missing
	 * target drains pendingPoints into points/10 + 1; a kill gives (maxLife + life) / 8, e.g. 80
	 * max at 0 life gives 10. Results of 0 or less become 1.
	 */
	public final int experienceFor(Player target, boolean kill, boolean usePending, boolean usedItem) {
		if (!usePending) {
			return 1;
		}

		int cost;

		if (usedItem) {
			cost = 15;
		} else if (!kill || target == null) {
			cost = this.pendingPoints / 10 + 1;
			this.pendingPoints = 0;
		} else {
			cost = (target.maxLife + target.life) / 8;
			if (usedItem) {
				cost /= 2;
			}
		}

		return (cost <= 0) ? 1 : cost;
	}

	/**
	 * The attacker must be active and in a different group; neither card may have primaryBytes[10]
	 * set or be category 6 or 8; the Manhattan distance to (x, y) must lie within the card's range
	 * stats 4..5. Straight-line cards (flag 3) also need the target among findTargets' results.
	 * Any exception, such as a null target, gives false.
	 */
	public final boolean canAttackTarget(Weapon weapon, Player target, int x, int y) {
		try {
			if(!this.active) {
				return false;
			} else if(game.unitGroups[target.side] == game.unitGroups[this.side]) {
				return false;
			} else if(weapon == null) {
				return false;
			} else if(weapon.template.primaryBytes[10] != 0) {
				return false;
			} else if(target.activeCard != null && target.activeCard.template.primaryBytes[10] != 0) {
				return false;
			} else if(weapon.template.category != 8 && weapon.template.category != 6) {
				if(target.activeCard != null && (target.activeCard.template.category == 8 || target.activeCard.template.category == 6)) {
					return false;
				} else {
					int minRange = getCardStat(weapon, 4);
					int maxRange = getCardStat(weapon, 5);
					int distance;
					if((distance = Math.abs(this.gridX - x) + Math.abs(this.gridY - y)) >= minRange && distance <= maxRange) {
						if(weapon.template.hasFlag(3)) {
							Player[] targets;
							if((targets = this.findTargets(weapon, this.gridX, this.gridY, minRange, maxRange, (byte)0)).length > 0) {
								for(int i = 0; i < targets.length; ++i) {
									if(targets[i] == target) {
										return true;
									}
								}

								return false;
							} else {return false;}
						} else {return true;}
					} else {return false;}
				}
			} else {return false;}
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * The icon frame index is the card's category; out-of-range categories or missing icons give
	 * null.
	 */
	public static Sprite2 getCardImage(Weapon item) {
		return item == null?null:(item.template == null?null:(game.weaponIcons == null?null:(game.weaponIcons.frames == null?null:(item.template.category >= 0 && item.template.category < game.weaponIcons.frames.length?game.weaponIcons.frames[item.template.category]:null))));
	}

	/**
	 * Reports bit value 1 of flags.
	 */
	public final boolean isExhausted(byte flag) {
		return (this.flags & 1) != 0;
	}

	public final void markExhausted(byte flag) {
		this.flags = (byte)(this.flags | 1);
	}

	public final void clearExhausted(byte flag) {
		// Clearing bit 1 also puts the unit back into its grid cell when that cell is on the grid.
		if(flag == 1 && game.unitGrid != null && this.gridX >= 0 && this.gridX < game.unitGrid.length && this.gridY >= 0 && this.gridY < game.unitGrid[0].length) {
			game.unitGrid[this.gridX][this.gridY] = this;
		}

		// flag n clears bit 1 << (n - 1), so flag 1 clears bit value 1.
		this.flags = (byte)(this.flags & ~(1 << flag - 1));
	}

	/**
	 * Besides setting state 2, makes this the game's focused unit.
	 */
	public final void markDone() {
		this.state = 2;
		game.focusedUnit = this;
	}

	public final void setPose(byte state) {
		this.state = state;
	}

	/**
	 * Draws optional life icon, optional 24-pixel bar and the value text (with "/max" when asked),
	 * all centred on the icon height (7 when no icon); returns the total width drawn from the
	 * start x.
	 */
	public final int drawLife(Graphics g, int x, int y, int unused, int value, boolean withIcon, boolean withBar, boolean unused2, boolean withMax) {
		int startX = x;
		int iconHeight = 7;
		if(withIcon && game.lifeImage != null) {
			iconHeight = game.lifeImage.height;
			game.lifeImage.drawAligned(g, startX, y, 0);
			x += game.lifeImage.width;
		}

		if(withBar) {
			drawBar(g, value, this.maxLife, x, y + (iconHeight - 7 >> 1), 0);
			x += 24;
		}

		String text = String.valueOf(value);
		if(withMax) {
			text = text + "/" + this.maxLife;
		}

		int textWidth = GameUtils.stringWidth((byte)0, text);
		GameUtils.drawText(g, text, x, y + (iconHeight >> 1), 0, 6);
		return x + textWidth - startX;
	}

	/**
	 * Same layout as drawLife but the icon is drawn whenever loaded and the bar is always drawn
	 * against the stats[9] ceiling.
	 */
	public final int drawActionPoints(Graphics g, int x, int y, int unused, int value, boolean unused2, boolean unused3, boolean unused4, boolean withMax) {
		int startX = x;
		int iconHeight = 7;
		if(game.apImage != null) {
			iconHeight = game.apImage.height;
			game.apImage.drawAligned(g, startX, y, 0);
			x += game.apImage.width;
		}

		drawBar(g, value, this.stats[9], x, y + (iconHeight - 7 >> 1), 1);
		x += 24;
		String text = String.valueOf(value);
		if(withMax) {
			text = text + "/" + this.stats[9];
		}

		int textWidth = GameUtils.stringWidth((byte)0, text);
		GameUtils.drawText(g, text, x, y + (iconHeight >> 1), 0, 6);
		return x + textWidth - startX;
	}

	/**
	 * Draws a 24x7 frame and a 22x5 inner track, filled value*22/max pixels: 3 of 10 fills 6
	 * pixels. A max of 0 leaves the track empty.
	 */
	public static final void drawBar(Graphics g, int value, int max, int x, int y, int style) {
		g.setColor(3617309);
		g.fillRect(x, y, 24, 7);
		g.setColor(3758425);
		g.fillRect(x + 1, y + 1, 22, 5);
		g.setColor(12773394);
		if(style == 1) {
			g.setColor(16754688);
		}

		if(max == 0) {
		} else {
			int fill = value * 22 / max;
			// Any positive value shows at least one pixel.
			if(value > 0 && fill == 0) {
				fill = 1;
			}

			g.fillRect(x + 1, y + 1, fill, 5);
		}
	}

	/**
	 * Skips units off screen. The body is hidden in state 4 or when exhausted; the done marker for
	 * state 2 is drawn after resetting the clip to the whole view. The overlay is drawn even when
	 * the body is hidden.
	 */
	public final void draw(Graphics g, int camX, int camY) {
		if(!game.isOnScreen(this.sprite, camX, camY)) {

		} else {
			if(this.state != 4 && !this.isExhausted((byte)1)) {
				this.sprite.drawSprite(g, camX + 12, camY + 24);
				if(this.state == 2) {
					g.setClip(0, 0, game.viewWidth, game.viewHeight);
					game.doneImage.drawAligned(g, camX + this.sprite.x, camY + this.sprite.y + 24 - 2, 36);
				}
			}

			if(this.overlay != null) {
				this.overlay.drawSprite(g, camX, camY);
			}

		}
	}

	public final void markReachable(byte[][] map) {
		// The budget is the move stat + 1 and the step limit is the current action points; -1
		// means no direction is excluded at the start.
		propagateCost(map, this.gridX, this.gridY, getStat(this, (byte)2) + 1, -1, this.race.kind, this.side, false, this.actionPoints);
	}

	/**
	 * Map is indexed [row][col]. A cell is written only when the new remaining budget beats the
	 * stored one, which also ends revisits. Each neighbour gets the budget minus its tile cost and
	 * one fewer step, and is skipped if either would go negative. Example: budget 4 into a cost-1
	 * tile leaves 3 there. With the stop flag set it returns true as soon as it reaches a cell
	 * with no unit.
	 */
	public static boolean propagateCost(byte[][] param0, int param1, int param2, int param3, int param4, byte param5, byte param6, boolean param7, int param8) {
		if(param3 <= param0[param2][param1]) {
			return false;
		} else {
			param0[param2][param1] = (byte)param3;
			if(param7 && game.cellAt(param1, param2) == null) {
				return true;
			} else {
				// param4 is the direction we came from, so it is not walked back.
				int var11;
				// Direction codes 1 (row - 1), 2 (row + 1), 4 (col - 1), 8 (col + 1): each call
				// passes the code of the step that would lead straight back.
				if(param4 != 1 && (var11 = param3 - getTileCost(param1, param2 - 1, param5, param6)) >= 0 && param8 - 1 >= 0) {
					if(propagateCost(param0, param1, param2 - 1, var11, 2, param5, param6, param7, param8 - 1) && param7) {
						return true;
					}
				}

				if(param4 != 2 && (var11 = param3 - getTileCost(param1, param2 + 1, param5, param6)) >= 0 && param8 - 1 >= 0) {
					if(propagateCost(param0, param1, param2 + 1, var11, 1, param5, param6, param7, param8 - 1) && param7) {
						return true;
					}
				}

				if(param4 != 4 && (var11 = param3 - getTileCost(param1 - 1, param2, param5, param6)) >= 0 && param8 - 1 >= 0) {
					if(propagateCost(param0, param1 - 1, param2, var11, 8, param5, param6, param7, param8 - 1) && param7) {
						return true;
					}
				}

				if(param4 != 8 && (var11 = param3 - getTileCost(param1 + 1, param2, param5, param6)) >= 0 && param8 - 1 >= 0) {
					if(propagateCost(param0, param1 + 1, param2, var11, 4, param5, param6, param7, param8 - 1) && param7) {
						return true;
					}
				}

				return false;
			}
		}
	}

	/**
	 * Off-map cells cost 10000 and cells held by another group cost 1000, far above any byte
	 * budget, so both stop the flood; units of the same group do not block.
	 */
	private static int getTileCost(int param1, int param2, byte param3, byte param4) {
		if(param1 >= 0 && param2 >= 0 && param1 < game.mapCols && param2 < game.mapRows) {
			Player var5;
			if((var5 = game.cellAt(param1, param2)) != null && game.unitGroups[var5.side] != game.unitGroups[param4]) {
				return 1000;
			} else {
				return TileData.getTableEntryValue(param3, param1, param2);
			}
		} else {
			return 10000;
		}
	}

	// Walks back from the target towards the start along the highest neighbouring overlay values.
	private static Vector buildPath(int param0, int param1, int param2, int param3, byte param4) {
		Vector var6 = null;
		byte[] var7 = new byte[]{param4};
		if(param0 == param2 && param1 == param3) {
			Vector var10 = new Vector();
			// The first call passes 0, so no step is added for the target cell itself.
			if(param4 != 0) {
				var10.addElement(var7);
			}

			return var10;
		}

		byte var16 = 0;
		byte var8 = 0;
		byte var9 = 0;
		byte var10 = 0;
		if(param3 > 0) {
			var16 = game.overlayMap[param3 - 1][param2];
		}

		if(param3 < game.mapRows - 1) {
			var8 = game.overlayMap[param3 + 1][param2];
		}

		if(param2 > 0) {
			var9 = game.overlayMap[param3][param2 - 1];
		}

		if(param2 < game.mapCols - 1) {
			var10 = game.overlayMap[param3][param2 + 1];
		}

		int var12 = Math.max(Math.max(var16, var8), Math.max(var9, var10));

		if(var12 == var16) {
			var6 = buildPath(param0, param1, param2, param3 - 1, (byte)2);
		} else if(var12 == var8) {
			var6 = buildPath(param0, param1, param2, param3 + 1, (byte)4);
		} else if(var12 == var9) {
			var6 = buildPath(param0, param1, param2 - 1, param3, (byte)1);
		} else if(var12 == var10) {
			var6 = buildPath(param0, param1, param2 + 1, param3, (byte)3);
		}

		if(param4 != 0) {
			var6.addElement(var7);
		}

		return var6;
	}

	public final Vector findPathTo(int x, int y, boolean unused) {
		return this.moveTo(x, y, true, false);
	}

	/**
	 * With param3 true the path comes from the overlay map. Otherwise it is a straight L: every
	 * column step first, then every row step, ignoring terrain; from (1,1) to (3,0) that gives [1,
	 * 1, 4]. Either way the target cell is recorded and state becomes 1.
	 */
	public final Vector moveTo(int param1, int param2, boolean param3, boolean param4) {
		Vector var5;
		if(param3) {
			var5 = buildPath(this.gridX, this.gridY, param1, param2, (byte)0);
		} else {
			// An occupied target is swapped for a free neighbouring cell.
			if(param4 && game.cellAt(param1, param2) != null) {
				label107:
				for(int var9 = param1 - 1; var9 <= param1 + 1; ++var9) {
					for(int var10 = param2 - 1; var10 <= param2 + 1; ++var10) {
						if(((var9 != param1 || var10 != param2) && var9 == param1 || var10 == param2) && game.cellAt(var9, var10) == null && var9 >= 0 && var9 < game.mapCols && var10 >= 0 && var10 < game.mapRows) {
							param1 = var9;
							param2 = var10;
							break label107;
						}
					}
				}
			}

			var5 = new Vector();
			int var7;
			if((var7 = Math.abs(param1 - this.gridX)) > 0) {
				int var6 = 3;
				if(param1 > this.gridX) {
					var6 = 1;
				}

				for(int var8 = 0; var8 < var7; ++var8) {
					var5.addElement(new byte[]{(byte)var6});
				}
			}

			if((var7 = Math.abs(param2 - this.gridY)) > 0) {
				int var6 = 4;
				if(param2 > this.gridY) {
					var6 = 2;
				}

				for(int var8 = 0; var8 < var7; ++var8) {
					var5.addElement(new byte[]{(byte)var6});
				}
			}
		}

		this.targetX = (byte)param1;
		this.targetY = (byte)param2;
		this.state = 1;
		return var5;
	}

	/**
	 * Uses the active card's range stats 4 (minimum) and 5 (maximum).
	 */
	public final Player[] getTargets(int x, int y, byte mode) {
		return this.findTargets(this.activeCard, x, y, getCardStat(this.activeCard, 4), getCardStat(this.activeCard, 5), mode);
	}

	/**
	 * Limits the search to the square of the maximum range around (x, y), clamped to the map.
	 * Straight-line cards in mode 0 scan four rays out from the origin; each continues over cells
	 * outside the min..max distance and stops at the first cell considerTarget rejects. Other
	 * cards check every cell whose Manhattan distance lies within min..max.
	 */
	public final Player[] findTargets(Weapon param1, int param2, int param3, int param4, int param5, byte param6) {
		Vector var9 = new Vector();
		int var8;
		if((var8 = param2 - param5) < 0) {
			var8 = 0;
		}

		int var7;
		if((var7 = param3 - param5) < 0) {
			var7 = 0;
		}

		int var10;
		if((var10 = param2 + param5) >= game.mapCols) {
			var10 = game.mapCols - 1;
		}

		int var6;
		if((var6 = param3 + param5) >= game.mapRows) {
			var6 = game.mapRows - 1;
		}

		if(param1 != null && param1.template.hasFlag(3) && param6 == 0) {
			// Straight-line card: scan each of the four directions until a cell stops the line.
			int var11;
			for(int var14 = param2; var14 >= var8 && ((var11 = Math.abs(var14 - param2)) < param4 || var11 > param5 || this.considerTarget(param1, var14, param3, param6, var9, true)); --var14) {
			}

			for(int var14 = param2; var14 <= var10 && ((var11 = Math.abs(var14 - param2)) < param4 || var11 > param5 || this.considerTarget(param1, var14, param3, param6, var9, true)); ++var14) {
			}

			for(int var14 = param3; var14 >= var7 && ((var11 = Math.abs(var14 - param3)) < param4 || var11 > param5 || this.considerTarget(param1, param2, var14, param6, var9, true)); --var14) {
			}

			for(int var14 = param3; var14 <= var6 && ((var11 = Math.abs(var14 - param3)) < param4 || var11 > param5 || this.considerTarget(param1, param2, var14, param6, var9, true)); ++var14) {
			}
		} else {
			for(int var14 = var8; var14 <= var10; ++var14) {
				for(int var12 = var7; var12 <= var6; ++var12) {
					int var11;
					if((var11 = Math.abs(var14 - param2) + Math.abs(var12 - param3)) >= param4 && var11 <= param5) {
						this.considerTarget(param1, var14, var12, param6, var9, false);
					}
				}
			}
		}

		Player[] var16 = new Player[var9.size()];
		var9.copyInto(var16);
		return var16;
	}

	/**
	 * Returns whether a ray may continue past this cell. Level-5 unit types are never blocked. On
	 * a ray, an allied unit blocks unless ability 18 is present, and a flag-0 card blocks on tiles
	 * whose group equals card stat 11 unless ability 19 is present. Mode 0 collects enemies, and
	 * an enemy stops the ray unless ability 20 is present; mode 2 collects allies.
	 */
	private final boolean considerTarget(Weapon param1, int param2, int param3, byte param4, Vector param5, boolean param6) {
		Player var7 = game.cellAt(param2, param3);
		if(this.unitType.level == 5) {
			param6 = false;
		}

		if(param6) {
			if(!Skill.hasAbility(this, 18) && var7 != null && game.unitGroups[var7.side] == game.unitGroups[this.side]) {
				return false;
			}

			if(!Skill.hasAbility(this, 19) && param1.template.hasFlag(0) && TileData.getTileGroup(param2, param3) == getCardStat(param1, 11)) {
				return false;
			}
		}

		if(param4 == 0) {
			if(var7 != null) {
				if(game.unitGroups[var7.side] != game.unitGroups[this.side]) {
					param5.addElement(var7);
					if(param6 && !Skill.hasAbility(this, 20)) {
						return false;
					}
				}
			} else {
				byte var8;
				// Only non-side-2 units target empty tiles, and only those whose table value is 1
				// or 2.
				if(this.side != 2 && ((var8 = TileData.getTableValue(param2, param3, (byte)0)) == 2 || var8 == 1)) {
					// Placeholder unit standing for an attackable tile.
					Player var9;
					(var7 = var9 = new Player(param2, param3)).state = 4;
					param5.addElement(var7);
				}
			}
		} else if(param4 == 2 && (var7 = game.cellAt(param2, param3)) != null && game.unitGroups[var7.side] == game.unitGroups[this.side]) {
			param5.addElement(var7);
		}

		return true;
	}

	/**
	 * Writes 127 into map[row][col] for every cell in reach from (x, y). The range defaults to the
	 * active card's stats 4 and 5, each overridden unless passed as -1. Card stat 10 of the given
	 * weapon sets the shape: 3 or 4 give radius 1, while 1, 2, 5 and 6 give radius 2.
	 */
	public final void markRange(byte[][] param1, int param2, int param3, int param4, int param5, Weapon param6) {
		int var9 = getCardStat(this.activeCard, 4);
		int var8 = getCardStat(this.activeCard, 5);
		if(param4 != -1) {
			var9 = param4;
		}

		if(param5 != -1) {
			var8 = param5;
		}

		int var14 = getCardStat(param6, 10);
		if(param6 != null) {
			if(var14 == 3 || var14 == 4) {
				var9 = 0;
				var8 = 1;
			}

			if(var14 == 5 || var14 == 6 || var14 == 2 || var14 == 1) {
				var9 = 0;
				var8 = 2;
			}
		}

		if((param4 = param2 - var8) < 0) {
			param4 = 0;
		}

		if((param5 = param3 - var8) < 0) {
			param5 = 0;
		}

		int var10;
		if((var10 = param2 + var8) >= game.mapCols) {
			var10 = game.mapCols - 1;
		}

		int var7;
		if((var7 = param3 + var8) >= game.mapRows) {
			var7 = game.mapRows - 1;
		}

		Player var11 = null;

		for(int var12 = param4; var12 <= var10; ++var12) {
			for(int var6 = param5; var6 <= var7; ++var6) {
				if(param6 != null) {
					// Shapes 4 and 6 fill the whole square, marking only cells not already
					// positive.
					if(var14 == 4 || var14 == 6) {
						if(param1[var6][var12] <= 0) {
							param1[var6][var12] = 127;
						}
						continue;
					}

					// Shapes 2 and 1 ask BattleScreen about the unit standing at the origin; with
					// no unit there they fall back to the diamond test below.
					if(var14 == 2) {
						if(var11 == null) {
							var11 = game.cellAt(param2, param3);
						}

						if(var11 != null) {
							if(BattleScreen.isInReach(var12, var6, var11, this)) {
								param1[var6][var12] = 127;
							}
							continue;
						}
					} else if(var14 == 1) {
						if(var11 == null) {
							var11 = game.cellAt(param2, param3);
						}

						if(var11 != null) {
							if(BattleScreen.isAdjacentInDirection(var12, var6, var11, this)) {
								param1[var6][var12] = 127;
							}
							continue;
						}
					}
				}

				int var13;
				// Diamond fallback: Manhattan distance within min..max, unmarked cells only, and
				// an active straight-line card limits marks to the origin's row and column.
				if((var13 = Math.abs(var12 - param2) + Math.abs(var6 - param3)) < var9 || var13 > var8 || param1[var6][var12] > 0 || this.activeCard != null && this.activeCard.template.hasFlag(3) && var12 != param2 && var6 != param3) {
					continue;
				}

				param1[var6][var12] = 127;
			}
		}

	}

	/**
	 * Adds maxLife, twice stats 9 and 10, ten times stats 0 and 1, and eight times stats 5 to 8;
	 * e.g. 100 + 16 + 150 + 128 = 394. That sum is capped at 9999 before half the tile depth is
	 * added.
	 */
	public static int scoreTarget(Player target, int x, int y, Player attacker) {
		if(target == null) {
			return 0;
		} else {
			int score = 0;
			if((score = (target.maxLife + ((target.stats[9] + target.stats[10]) * 2 + (target.stats[0] + target.stats[1]) * 10 + (target.stats[5] + target.stats[6] + target.stats[8] + target.stats[7]) * 8))) > 9999) {
				score = 9999;
			}

			score = score + (TileData.getTileDepth(x, y) >> 1);
			return score;
		}
	}

	// Places a side-2 copy of the given unit on its cell, using a free or spent level-6 unit type.
	public static Player summonCopy(Player player, byte type, byte sideId) {
		if(player == null) {
			return (Player)null;
		} else {
			int var3 = 6;
			int var4 = -1;

			// Takes the first level-6 registry type with no unit on the board, or one whose unit
			// is exhausted at 0 life; that unit is removed to free the type.
			for(int var5 = 0; var5 < Item.registry.length; ++var5) {
				if(Item.registry[var5] != null && Item.registry[var5].level == var3) {
					Player var6;
					if((var6 = game.findUnit(Item.registry[var5].id)) == null) {
						var4 = Item.registry[var5].id;
						break;
					}

					if(var6.isExhausted((byte)1) && var6.life <= 0) {
						var6.removeFromBoard();
						var4 = Item.registry[var5].id;
						break;
					}
				}
			}

			if(var4 == -1) {
				return (Player)null;
			} else {
				Player var7;
				(var7 = newPlayer((byte)var4, player.race.id, (byte)2, player.gridX, player.gridY, true)).markExhausted((byte)1);
				var7.level = player.level;
				System.arraycopy(player.stats, 0, var7.stats, 0, var7.stats.length);
				var7.life = player.life;
				var7.maxLife = player.maxLife;
				var7.actionPoints = player.actionPoints;

				Weapon var10;
				for(var4 = 0; var4 < player.hand.size(); ++var4) {
					if((var10 = (Weapon)player.hand.elementAt(var4)) != null) {
						// Cards are rebuilt from template ids, so the copy gets fresh Weapon
						// objects instead of sharing them.
						var7.giveCard(var10.template.id, (byte)-1);
					}
				}

				ItemTemplate var11;
				for(var4 = 0; var4 < player.activeEffects.size(); ++var4) {
					if((var11 = (ItemTemplate)player.activeEffects.elementAt(var4)) != null) {
						var7.activeEffects.addElement(var11);
					}
				}

				// prepareUnit refills life and action points to their maximums, overriding the
				// copied current values, and picks the copy's active card.
				prepareUnit(var7);
				return var7;
			}
		}
	}

}
