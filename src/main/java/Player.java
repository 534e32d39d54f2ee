import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player {
	public static BattleScreen game;
	public static int        gold = 5000;
	public              byte                 status;
	public              byte[]               stats;
	public              byte                 lifeUpgrades;
	public              byte                 armourUpgrades;
	public              byte                 evasionUpgrades;
	public              byte                 tonnageUpgrades;
	public              short                life;
	public              short                maxLife;
	public              byte                 actionPoints;
	public              byte                 gridX;
	public              byte                 gridY;
	public              byte                 targetX;
	public              byte                 targetY;
	public              byte                 level;
	public              Item                 unitType;
	public              Weapon               activeCard;
	public              Weapon               pinnedCard;
	public              Vector               hand;
	public              Vector               activeEffects;
	public              Vector               pendingEffects;
	public              Vector               statuses;
	public              short                statPoints;
	public              short                experience;
	public              Trait                race;
	public              byte                 side;
	public              byte                 flags;
	public              byte                 state;
	public              SpriteAnimation      sprite;
	public              SpriteAnimation      overlay;
	public              SpriteAnimation      deathAnim;
	public static  boolean paused;
	public               short  pendingPoints;
	public               boolean active       = true;
	public               int    altCounter;
	public               boolean visible      = false;

	public static void addGold(int param1) {
		if((gold += param1) < 0) {
			gold = 0;
		}

		if(gold >= 9999999) {
			gold = 9999999;
		}

	}

	public static String getTypeName(byte param0) {
		return param0 >= 0 && param0 < 11?Screen.getString(param0 + 102):"";
	}

	public final byte getUnitType() {
		return this.unitType == null?-1:(this.unitType.kind <= 0?-1:this.unitType.kind);
	}

	public final byte getClassId() {
		return this.unitType.id;
	}

	public static void addStatus(Player param0, byte param1) {
		if(param0 != null) {
			int var3;
			for(var3 = 0; var3 < param0.statuses.size(); ++var3) {
				Skill var2;
				if((var2 = (Skill)param0.statuses.elementAt(var3)).template.id == param1) {
					return;
				}
			}

			param0.statuses.addElement(Skill.create(param1, (byte)-1));
		}

	}

	public static int getCardStat(Weapon param0, int param1) {
		return param0 == null?0:(param0.template == null?0:(param0.template.primaryBytes == null?0:(param1 == 0?param0.getDamage():(param1 == 1?param0.getAccuracy():param0.template.primaryBytes[param1]))));
	}

	public static byte getCardByte(Weapon param0, int param1) {
		return param0 == null?0:(param0.template == null?0:(param0.template.secondaryBytes == null?0:param0.template.secondaryBytes[param1]));
	}

	public static void prepareUnit(Player param0) {
		param0.life = param0.maxLife;
		param0.actionPoints = param0.stats[9];
		param0.experience = (short)BattleScreen.expForLevel(param0, param0.level - 1);
		param0.selectPlayableCard();
	}

	public final boolean tryPlayCard(boolean param1) {
		byte[] var4;
		if((var4 = this.race.data) != null && var4.length != 0) {
			for(int var5 = 0; var5 < var4.length; ++var5) {
				ItemTemplate var2;
				if((var2 = ItemTemplate.byId(var4[var5])) != null) {
					ItemTemplate var8;
					if(!param1 && var2.power <= this.level + 1) {
						this.applyEffect(var2);
					}

					if(param1 && var2.power == this.level + 1) {
						boolean var7 = true;
						if(var2.hasFlag(22)) {
							int var6;
							for(var6 = 0; var6 < this.pendingEffects.size(); ++var6) {
								if((var8 = (ItemTemplate)this.pendingEffects.elementAt(var6)).id == var2.id - 1) {
									var7 = false;
									break;
								}
							}

							if(var7) {
								var7 = false;

								for(var6 = 0; var6 < this.activeEffects.size(); ++var6) {
									if((var8 = (ItemTemplate)this.activeEffects.elementAt(var6)).id == var2.id - 1) {
										var7 = true;
										break;
									}
								}
							}
						}

						if(var7) {
							this.pendingEffects.addElement(var2);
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

	public final void applyEffect(ItemTemplate param1) {
		if(param1 != null) {
			int var2;
			ItemTemplate var3;
			for(var2 = 0; var2 < this.activeEffects.size(); ++var2) {
				if((var3 = (ItemTemplate)this.activeEffects.elementAt(var2)).id == param1.id) {
					return;
				}
			}

			this.activeEffects.addElement(param1);
			this.addLearntStatuses();
			if(param1.defense == 9) {
				this.stats[9] += param1.speed;
			} else if(param1.defense == 10) {
				this.stats[10] += param1.speed;
			}

			if(param1.hasFlag(22)) {
				for(var2 = 0; var2 < this.activeEffects.size(); ++var2) {
					if((var3 = (ItemTemplate)this.activeEffects.elementAt(var2)).id == param1.id - 1) {
						this.activeEffects.removeElement(var3);
						break;
					}
				}
			}

			this.pendingEffects.removeElement(param1);
			byte[] var5;
			if((var5 = this.race.data) != null && var5.length != 0) {
				for(var2 = 0; var2 < var5.length; ++var2) {
					if((var3 = ItemTemplate.byId(var5[var2])) != null && var3.id == param1.id + 1 && var3.hasFlag(22) && var3.power <= this.level + 1) {
						this.pendingEffects.addElement(var3);
						break;
					}
				}

			}
		}
	}

	public static void restoreUnit(Player param0) {
		param0.life = param0.maxLife;
		param0.actionPoints = param0.stats[9];
		param0.flags = 0;
		param0.statuses = new Vector();
		param0.addLearntStatuses();
		int var1 = param0.hand.size() - 1;

		for(Weapon var2 = null; var1 >= 0; --var1) {
			var2 = (Weapon)param0.hand.elementAt(var1);
			if(var2.usesAmmo()) {
				var2.useAmmo(0, true);
			}
			if(param0.pinnedCard != null && var2.template.id == param0.pinnedCard.template.id) {
				param0.hand.removeElement(var2);
			}
		}

		param0.state = (byte)0;
	}

	// the learnt skills that cost no action points work all the time, through statuses (see applyEffect)
	public final void addLearntStatuses() {
		for(int var1 = 0; var1 < this.activeEffects.size(); ++var1) {
			if(((ItemTemplate)this.activeEffects.elementAt(var1)).apCost == 0) {
				addStatus(this, ((ItemTemplate)this.activeEffects.elementAt(var1)).id);
			}
		}
	}

	public final boolean selectPlayableCard() {
		this.activeCard = null;
		if(this.hand.size() <= 0) {
			return false;
		} else {
			for(int var2 = 0; var2 < this.hand.size(); ++var2) {
				Weapon var1;
				if(canUseCard(this, var1 = (Weapon)this.hand.elementAt(var2), (byte)2)) {
					this.activeCard = var1;
					return true;
				}
			}

			return false;
		}
	}

	public final boolean prioritizeCard(Weapon param1) {
		if(param1 == null) {
			return false;
		} else {
			this.hand.removeElement(param1);
			this.hand.insertElementAt(param1, 0);
			return this.selectPlayableCard();
		}
	}

	public static boolean playCard(Player param0, Weapon param1, boolean param2) {
		if(param0 == null) {
			return false;
		} else if(param1 == null) {
			return false;
		} else if(param1.upgrade <= 0) {
			return false;
		} else {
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
					if(param0.life == param0.maxLife) {
						game.queueEvent((String)null, Screen.getString(63), var7, (Sprite2)null, -1, -1);
						var4 = 0;
					} else {
						var6 = var7.life;
						setLife(var7, var7.life + var5);
						short var8 = var7.life;
						game.hoveredUnit = null;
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
							setStat(param0, var9, param0.stats[var9] + var10);
							game.queueEvent((String)null, param1.template.name + Screen.getString(27), param0, getCardImage(param1), 16776960, -1);
						}
					}
				}
			}

			param1.upgrade--;
			setActionPoints(param0, param0.actionPoints - param1.template.apCost);
			if(param1.upgrade <= 0) {
				param0.removeCard(param1, false, false);
			}

			return true;
		}
	}

	public final void setPosition(int param1, int param2) {
		this.gridX = (byte)param1;
		this.gridY = (byte)param2;
		if(this.sprite != null) {
			this.sprite.x = (short)(this.gridX * 24);
			this.sprite.y = (short)(this.gridY * 24);
		}

	}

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
		int var9;
		if(this.side == 2) {
			if(this.unitType.kind >= 12 && this.unitType.kind <= 15) {
				var9 = this.unitType.kind + 300;
			} else {
				var9 = this.race.id + 200;
			}
		} else if(this.unitType.level == 0) {
			var9 = this.race.id + 100;
		} else {
			var9 = this.race.id + 200;
		}

		this.sprite = new SpriteAnimation(String.valueOf(var9), (byte)(this.side != 2 && this.unitType.level == 1?1:0));
		this.sprite.setPosition(this.gridX * 24, this.gridY * 24);
		this.sprite.handleAction(this, this.activeCard, (byte)0, true);
		this.sprite.stage = this;
		if(register) {
			game.units.addElement(this);
		}

	}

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

	public static Player createPlayer(byte var0, byte var1, byte var2, int var3, int var4) {
		try {
			return newPlayer(var0, var1, var2, var3, var4, true);
		} catch (Exception var6) {
			GameUtils.logError("createPlayer() error: " + var6);
			return null;
		}
	}

	private static Player newPlayer(byte unitTypeId, byte raceId, byte sideId, int x, int y, boolean register) {
		// Units created here are always added to the board.
		return new Player(unitTypeId, raceId, sideId, x, y, true);
	}

	public final void refreshState() {
		if(this.overlay != null) {
			this.overlay.update();
			if(!this.overlay.alive) {
				this.overlay = null;
			}
		}

		int var1;
		if(this.deathAnim != null && !LevelData.anyPaused) {
			boolean var5 = false;

			for(int var2 = 0; var2 < this.activeEffects.size(); ++var2) {
				ItemTemplate var6;
				if((var6 = (ItemTemplate)this.activeEffects.elementAt(var2)).hasFlag(12) && this.life > 1 && this.actionPoints >= var6.apCost) {
					var5 = true;
					this.actionPoints -= var6.apCost;
				}
			}

			if(var5) {
				this.life = 1;
			} else {
				this.markExhausted((byte)1);
			}
			this.deathAnim = null;
		}

		if(this.isExhausted((byte)1)) {
			var1 = 0;
		} else {
			var1 = 1;
		}

		if(var1 != 0) {
			if(this.state == 0 || this.state == 1) {
				this.sprite.update();
			}

		}
	}

	public final void removeFromBoard() {
		game.units.removeElement(this);
		if(game.unitGrid != null) {
			for(int var2 = 0; var2 < game.unitGrid.length; ++var2) {
				for(int var1 = 0; var1 < game.unitGrid[0].length; ++var1) {
					if(game.unitGrid[var2][var1] == this) {
						game.unitGrid[var2][var1] = (Player)null;
					}
				}
			}
		}

	}

	public final boolean giveCard(byte cardId, byte side) {
		return this.addCard(Weapon.create(cardId, (byte)-1));
	}

	public final boolean addCard(Weapon param1) {
		if(param1 == null) {
			return false;
		} else {
			this.hand.addElement(param1);
			return true;
		}
	}

	public final void removeCard(Weapon param1, boolean param2, boolean param3) {
		if(param1 == null) {
		} else {
			this.hand.removeElement(param1);
			if(this.activeCard == param1) {
				this.activeCard = null;
			}

			if(this.pinnedCard == param1) {
				this.pinnedCard = null;
			}
		}
	}

	public static boolean canUseCard(Player param0, Weapon param1, byte param2) {
		if(param0 != null && param1 != null) {
			if(param0.level + 1 < param1.template.requiredLevel) {
				return false;
			} else {
				switch(param2) {
				case 0:
					if(param1.getType() != 10) {
						return false;
					}
					if(param0.actionPoints < param1.template.apCost) {
						return false;
					}
					break;
				case 1:
					if(!param0.canUseType(param1.getType())) {
						return false;
					}
					break;
				case 2:
					if(!param0.canUseType(param1.getType())) {
						return false;
					}
					break;
				case 3:
					if(!param0.canUseType(param1.getType())) {
						return false;
					}
					if(param1.getType() == 9) {
						return false;
					}
					if(param0.actionPoints < param1.template.apCost) {
						return false;
					}
					if(param1.usesAmmo() && param1.ammo <= 0) {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	public final boolean canUseType(byte param1) {
		return this.race.hasFlag((int)param1);
	}

	public static int getStatCap(byte param0) {
		return param0 == 11?9999:(param0 == 2?10:99);
	}

	public static int getStat(Player param0, byte param1) {
		if(param0 == null) {
			return 0;
		} else if(param1 < 0) {
			return 0;
		} else if(param1 == 11) {
			return param0.maxLife;
		} else if(param1 >= param0.stats.length) {
			return 0;
		} else {
			int var2 = param0.stats[param1];
			if(param1 == 2) {
				if(Skill.hasAbility(param0, 13)) {
					return 0;
				}

				var2 += Skill.sumBonus(param0, (Weapon)null, (byte)2);
			}

			int var3 = getStatCap(param1);

			if(var2 > var3) {
				var2 = var3;
			}

			if(var2 < 0) {
				var2 = 0;
			}

			return var2;
		}
	}

	public static void setStat(Player param0, byte param1, int param2) {
		if(param0 == null) {
		} else if(param1 < 0) {
		} else if(param1 == 11) {
			param0.maxLife = (short)param2;
			param2 = getStatCap(param1);

			if(param0.maxLife > param2) {
				param0.maxLife = (short)param2;
			}

			if(param0.maxLife < 0) {
				param0.maxLife = 0;
			}
		} else {
			if(param1 < param0.stats.length) {
				param0.stats[param1] = (byte)param2;
				param2 = getStatCap(param1);

				if(param0.stats[param1] > param2) {
					param0.stats[param1] = (byte)param2;
				}

				if(param0.stats[param1] < 0) {
					param0.stats[param1] = 0;
				}
			}

		}
	}

	public static void setLife(Player param0, int param1) {
		if(param0 == null) {
		} else {
			param0.life = (short)param1;
			if(param0.life >= param0.maxLife) {
				param0.life = param0.maxLife;
			}

			if(param0.life < 0) {
				param0.life = 0;
			}

		}
	}

	public static void setActionPoints(Player param0, int param1) {
		if(param0 == null) {
		} else {
			param0.actionPoints = (byte)param1;
			if(param0.actionPoints >= param0.stats[9]) {
				param0.actionPoints = param0.stats[9];
			}

			if(param0.actionPoints < 0) {
				param0.actionPoints = 0;
			}

		}
	}

	public static int calculateDamage(Player param0, Weapon param1, Player param2, boolean param3) {
		if(param1 == null) {
			return 0;
		} else {
			int var6 = getCardStat(param1, 0);
			if(param1.getType() == 0) {
				var6 = var6 * (400 + getStat(param0, (byte)5)) / 400;
			} else {
				var6 = var6 * (400 + getStat(param0, (byte)6)) / 400;
			}

			if(param2 != null) {
				// Target's armour: base stat, blocking card and terrain, clamped to 0..100.
				int var5 = getStat(param2, (byte)0);
				if(param2.activeCard != null && param2.activeCard.template.power == 0 && !Skill.hasAbility(param0, 7)) {
					var5 += param2.activeCard.template.defense;
				}

				if((var5 = var5 + TileData.getDefenseBonus(param2.gridX, param2.gridY)) < 0) {
					var5 = 0;
				}

				if(var5 > 100) {
					var5 = 100;
				}

				var6 -= var5;
				if(param3) {
					var6 = var6 * 3 / 2;
				}
			}

			if(var6 <= 0) {
				var6 = 1;
			}

			if(var6 >= 700) {
				var6 = 700;
			}

			return var6;
		}
	}

	public static int calculateCritChance(Player param0, Weapon param1) {
		int var2;
		int var3 = getCardStat(param1, 7);
		if(param1 != null) {
			var3 = param1.getType() == 0?var3 + getStat(param0, (byte)5) / 4:var3 + getStat(param0, (byte)6) / 4;
		}

		if((var2 = var3 + Skill.sumBonus(param0, param1, (byte)32)) > 99) {
			var2 = 99;
		}

		if(var2 < 0) {
			var2 = 0;
		}

		return var2;
	}

	public static int calculateHitChance(Player param0, Weapon param1, Player param2) {
		int var3;
		int var4 = getCardStat(param1, 1) + getStat(param0, (byte)7) / 3;
		if(param1 != null) {
			var4 = param1.getType() == 0?var4 + getStat(param0, (byte)5) / 4:var4 + getStat(param0, (byte)6) / 4;
		}

		if(param0.unitType.level == 5) {
			var4 += 20;
		}

		if((var3 = var4 + Skill.sumBonus(param0, param1, (byte)31)) < 0) {
			var3 = 0;
		}

		if(var3 > 200) {
			var3 = 200;
		}

		if(param2 != null) {
			Player var8 = param2;
			int var5;
			if((var5 = getStat(var8, (byte)1) + getStat(var8, (byte)8) / 3 + TileData.getEvasionBonus(var8.gridX, var8.gridY)) > 200) {
				var5 = 200;
			}

			if(var5 <= 0) {
				var5 = 0;
			}

			if((var3 = var3 - var5) < 0) {
				var3 = 0;
			}

			if(var3 > 100) {
				var3 = 100;
			}
		}

		return var3;
	}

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

	public final boolean canAttackTarget(Weapon param1, Player param2, int param3, int param4) {
		try {
			if(!this.active) {
				return false;
			} else if(game.unitGroups[param2.side] == game.unitGroups[this.side]) {
				return false;
			} else if(param1 == null) {
				return false;
			} else if(param1.template.primaryBytes[10] != 0) {
				return false;
			} else if(param2.activeCard != null && param2.activeCard.template.primaryBytes[10] != 0) {
				return false;
			} else if(param1.template.category != 8 && param1.template.category != 6) {
				if(param2.activeCard != null && (param2.activeCard.template.category == 8 || param2.activeCard.template.category == 6)) {
					return false;
				} else {
					int var5 = getCardStat(param1, 4);
					int var6 = getCardStat(param1, 5);
					int var7;
					if((var7 = Math.abs(this.gridX - param3) + Math.abs(this.gridY - param4)) >= var5 && var7 <= var6) {
						if(param1.template.hasFlag(3)) {
							Player[] var8;
							if((var8 = this.findTargets(param1, this.gridX, this.gridY, var5, var6, (byte)0)).length > 0) {
								for(int var9 = 0; var9 < var8.length; ++var9) {
									if(var8[var9] == param2) {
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

	public static Sprite2 getCardImage(Weapon param0) {
		return param0 == null?(Sprite2)null:(param0.template == null?(Sprite2)null:(game.weaponIcons == null?(Sprite2)null:(game.weaponIcons.frames == null?(Sprite2)null:(param0.template.category >= 0 && param0.template.category < game.weaponIcons.frames.length?game.weaponIcons.frames[param0.template.category]:(Sprite2)null))));
	}

	public final boolean isExhausted(byte param1) {
		return (this.flags & 1) != 0;
	}

	public final void markExhausted(byte param1) {
		this.flags = (byte)(this.flags | 1);
	}

	public final void clearExhausted(byte param1) {
		if(param1 == 1 && game.unitGrid != null && this.gridX >= 0 && this.gridX < game.unitGrid.length && this.gridY >= 0 && this.gridY < game.unitGrid[0].length) {
			game.unitGrid[this.gridX][this.gridY] = this;
		}

		this.flags = (byte)(this.flags & ~(1 << param1 - 1));
	}

	public final void markDone() {
		this.state = 2;
		game.focusedUnit = this;
	}

	public final void setPose(byte param1) {
		this.state = param1;
	}

	public final int drawLife(Graphics param1, int param2, int param3, int param4, int param5, boolean param6, boolean param7, boolean param8, boolean param9) {
		int var13 = param2;
		int var10 = 7;
		if(param6 && game.lifeImage != null) {
			var10 = game.lifeImage.height;
			game.lifeImage.drawAligned(param1, var13, param3, 0);
			param2 += game.lifeImage.width;
		}

		if(param7) {
			drawBar(param1, param5, this.maxLife, param2, param3 + (var10 - 7 >> 1), 0);
			param2 += 24;
		}

		String var18 = String.valueOf(param5);
		if(param9) {
			var18 = var18 + "/" + this.maxLife;
		}

		int var19 = GameUtils.stringWidth((byte)0, var18);
		GameUtils.drawText(param1, var18, param2, param3 + (var10 >> 1), 0, 6);
		return param2 + var19 - var13;
	}

	public final int drawActionPoints(Graphics param1, int param2, int param3, int param4, int param5, boolean param6, boolean param7, boolean param8, boolean param9) {
		int var13 = param2;
		int var10 = 7;
		if(game.apImage != null) {
			var10 = game.apImage.height;
			game.apImage.drawAligned(param1, var13, param3, 0);
			param2 += game.apImage.width;
		}

		drawBar(param1, param5, this.stats[9], param2, param3 + (var10 - 7 >> 1), 1);
		param2 += 24;
		String var18 = String.valueOf(param5);
		if(param9) {
			var18 = var18 + "/" + this.stats[9];
		}

		int var19 = GameUtils.stringWidth((byte)0, var18);
		GameUtils.drawText(param1, var18, param2, param3 + (var10 >> 1), 0, 6);
		return param2 + var19 - var13;
	}

	public static final void drawBar(Graphics param0, int param1, int param2, int param3, int param4, int param5) {
		param0.setColor(3617309);
		param0.fillRect(param3, param4, 24, 7);
		param0.setColor(3758425);
		param0.fillRect(param3 + 1, param4 + 1, 22, 5);
		param0.setColor(12773394);
		if(param5 == 1) {
			param0.setColor(16754688);
		}

		if(param2 == 0) {
		} else {
			int var6 = param1 * 22 / param2;
			// Any positive value shows at least one pixel.
			if(param1 > 0 && var6 == 0) {
				var6 = 1;
			}

			param0.fillRect(param3 + 1, param4 + 1, var6, 5);
		}
	}

	public final void draw(Graphics param1, int param2, int param3) {
		if(!game.isOnScreen(this.sprite, param2, param3)) {

		} else {
			Player var4 = this;
			if(var4.state != 4 && !var4.isExhausted((byte)1)) {
				var4.sprite.drawSprite(param1, param2 + 12, param3 + 24);
				if(this.state == 2) {
					param1.setClip(0, 0, game.viewWidth, game.viewHeight);
					game.doneImage.drawAligned(param1, param2 + this.sprite.x, param3 + this.sprite.y + 24 - 2, 36);
				}
			}

			if(this.overlay != null) {
				this.overlay.drawSprite(param1, param2, param3);
			}

		}
	}

	public final void markReachable(byte[][] param1) {
		propagateCost(param1, this.gridX, this.gridY, getStat(this, (byte)2) + 1, -1, this.race.kind, this.side, false, this.actionPoints);
	}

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

	public final Vector findPathTo(int param1, int param2, boolean param3) {
		return this.moveTo(param1, param2, true, false);
	}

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

	public final Player[] getTargets(int param1, int param2, byte param3) {
		return this.findTargets(this.activeCard, param1, param2, getCardStat(this.activeCard, 4), getCardStat(this.activeCard, 5), param3);
	}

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
					if(var14 == 4 || var14 == 6) {
						if(param1[var6][var12] <= 0) {
							param1[var6][var12] = 127;
						}
						continue;
					}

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
				if((var13 = Math.abs(var12 - param2) + Math.abs(var6 - param3)) < var9 || var13 > var8 || param1[var6][var12] > 0 || this.activeCard != null && this.activeCard.template.hasFlag(3) && var12 != param2 && var6 != param3) {
					continue;
				}

				param1[var6][var12] = 127;
			}
		}

	}

	public static int scoreTarget(Player param0, int param1, int param2, Player param3) {
		if(param0 == null) {
			return 0;
		} else {
			Player var4;
			int var6 = 0;
			if((var6 = 0 + ((var4 = param0).maxLife + ((var4.stats[9] + var4.stats[10]) * 2 + (var4.stats[0] + var4.stats[1]) * 10 + (var4.stats[5] + var4.stats[6] + var4.stats[8] + var4.stats[7]) * 8))) > 9999) {
				var6 = 9999;
			}

			var6 = var6 + (TileData.getTileDepth(param1, param2) >> 1);
			return var6;
		}
	}

	// Places a side-2 copy of the given unit on its cell, using a free or spent level-6 unit type.
	public static Player summonCopy(Player player, byte type, byte sideId) {
		if(player == null) {
			return (Player)null;
		} else {
			int var3 = 6;
			int var4 = -1;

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
						var7.giveCard(var10.template.id, (byte)-1);
					}
				}

				ItemTemplate var11;
				for(var4 = 0; var4 < player.activeEffects.size(); ++var4) {
					if((var11 = (ItemTemplate)player.activeEffects.elementAt(var4)) != null) {
						var7.activeEffects.addElement(var11);
					}
				}

				prepareUnit(var7);
				return var7;
			}
		}
	}

}
