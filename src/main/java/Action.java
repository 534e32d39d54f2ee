/*
 * Decodes scripted battle commands from a byte stream and runs them one tick at a time against the
 * shared static BattleScreen. read() turns one opcode byte and its operands into an Action bound
 * to a Sequencer. execute() is then called repeatedly and walks a small per-action state until
 * finish() moves the sequencer's current index on, or a condition opcode jumps elsewhere through
 * seek. A separate static queue, actions, holds stand-alone movement actions (opcode -99) built by
 * enqueueMove and drained by runNext. The static battle field must be assigned before read or
 * execute is called, because both use it.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Action {
	/**
	 * Shared screen that every action reads and writes. read() already uses it for opcode 11, so
	 * it must be set before parsing starts.
	 */
	public static BattleScreen battle;
	/**
	 * Per-action progress. 0 means not started; 1 or 2 means waiting on a camera, transition,
	 * countdown or movement; 3 means finished while the sequencer is in a group, which opcode 25
	 * uses to detect finished children.
	 */
	private byte state = 0;
	/**
	 * Sequencer that owns this action. finish, seek, resume and advance all act on its current
	 * index.
	 */
	private Sequencer scheduler;
	/**
	 * MoveTask polled by completeMovement. It is package-visible because opcode 25 sets flags on
	 * its children's movements directly.
	 */
	MoveTask movement;
	/**
	 * Filled only by opcode 25. It holds the steps between the group command and its end index,
	 * and they are executed together on each tick.
	 */
	private Action[] children;
	private Player entity;
	/**
	 * Stays -1 until read() sets it. enqueueMove uses -99 for queued movement actions that have no
	 * sequencer.
	 */
	byte opcode = -1;
	/**
	 * Set only for opcode -99, from movement.update(). runNext removes the action once this turns
	 * true.
	 */
	private boolean done = false;
	/**
	 * Most conditional opcodes keep their jump target at index 0, which applyCondition seeks to
	 * when the test fails. Opcode 8 stores a list of shorts here instead.
	 */
	private short[] shortArgs;
	private byte[] argsA;
	private byte[] argsB;
	private byte[] argsC;
	private byte[] argsD;
	private byte[] argsE;
	private byte[] argsF;
	private String text;
	private byte[] argsG;
	private String label;
	private String[] labels;
	private byte[] argsH;
	private byte[] argsI;
	private String message;
	private byte[] argsJ;
	private byte[] argsK;
	private byte[] argsL;
	private byte[] argsM;
	private byte[] argsN;
	private byte[] argsO;
	private byte[] argsP;
	/**
	 * Holds the four operand bytes of opcode 17 while its 40-tick countdown runs, and is set back
	 * to null when the countdown ends.
	 */
	public static byte[] savedBytes;
	/**
	 * Static, so only one opcode 17 countdown is tracked at a time. Starting another resets it to
	 * zero.
	 */
	private static byte tickCounter;
	private byte[] argsQ;
	private byte[] argsR;
	private byte[] argsS;
	private byte[] argsT;
	private byte[] argsU;
	private byte[] argsV;
	private byte[] argsW;
	private byte[] argsX;
	private short[] shortArgsB;
	private byte[] argsY;
	private byte[] argsZ;
	private byte[] argsAa;
	private byte[] argsAb;
	private byte[] argsAc;
	private byte[] argsAd;
	private byte[] argsAe;
	private byte[] argsAf;
	private byte[] argsAg;
	private byte[] argsAh;
	private byte[] argsAi;
	private byte[] argsAj;
	private byte[] argsAk;
	private byte[] argsAl;
	private byte[] argsAm;
	private byte[] argsAn;
	private byte[] argsAo;
	private byte[] argsAp;
	private byte[] argsAq;
	private byte[] argsAr;
	private byte[] argsAs;
	private byte[] argsAt;
	private byte[] argsAu;
	private byte[] argsAv;
	private byte[] argsAw;
	private byte[] argsAx;
	private String dialogText;
	/**
	 * FIFO of actions that runNext executes, independent of any sequencer.
	 */
	public static Vector actions;
	static {
		Action.actions = new Vector();
	}
	
	/**
	 * Executes only the head of the queue on each call. The head is removed once its done flag is
	 * true, so actions behind it wait until it finishes. When the queue becomes empty,
	 * battle.animating is set to true.
	 */
	public static void runNext() {
		if (!hasActions()) {
			return;
		}

		final Action firstAction = (Action) actions.firstElement();
		firstAction.execute();

		if (firstAction.done) {
			actions.removeElement(firstAction);

			if (actions.size() == 0) {
					battle.animating = true;
			}
		}
	}
	
	public static boolean hasActions() {
		return (actions.size() > 0) ? true : false;
	}

	/**
	 * Reads one opcode byte, then a fixed operand layout for that opcode. The byte counts in each
	 * case must match the writer exactly, or every later command in the stream is misread. Opcodes
	 * without a case here, such as 26 to 29, 42 to 44, 47 and 55, read no operands. Any exception,
	 * including end of stream in the middle of a command, returns null instead of a partial
	 * action.
	 */
	public static Action read(final DataInputStream dataInputStream, final Sequencer sequencer) {
		try {
			final Action action = new Action();
			action.scheduler = sequencer;
			action.opcode = dataInputStream.readByte();
			
			switch (action.opcode) {
				case 0: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					break;
				}
				case 1: {
					dataInputStream.readFully(action.argsA = new byte[3]);
					break;
				}
				case 2: {
					dataInputStream.readFully(action.argsB = new byte[2]);
					break;
				}
				case 3: {
					dataInputStream.readFully(action.argsC = new byte[6]);
					break;
				}
				case 4: {
					dataInputStream.readFully(action.argsD = new byte[1]);
					break;
				}
				case 5: {
					dataInputStream.readFully(action.argsE = new byte[2]);
					break;
				}
				case 6: {
					dataInputStream.readFully(action.argsF = new byte[2]);
					// readUTF reads a two-byte length prefix followed by modified UTF-8, after the
					// two operand bytes.
					action.text = dataInputStream.readUTF();
					break;
				}
				case 7: {
					dataInputStream.readFully(action.argsG = new byte[1]);
					action.label = dataInputStream.readUTF();
					break;
				}
				case 8: {
					final byte byte1;
					// The count is one signed byte, and the pairs that follow are interleaved,
					// each a short then a UTF string. A negative count makes the array allocation
					// throw, and the catch returns null.
					action.shortArgs = new short[byte1 = dataInputStream.readByte()];
					action.labels = new String[byte1];
					for (int i = 0; i < byte1; ++i) {
						action.shortArgs[i] = dataInputStream.readShort();
						action.labels[i] = dataInputStream.readUTF();
					}
					break;
				}
				case 9: {
					dataInputStream.readFully(action.argsH = new byte[2]);
					break;
				}
				case 10: {
					dataInputStream.readFully(action.argsI = new byte[1]);
					break;
				}
				case 11: {
					action.message = dataInputStream.readUTF();
					(battle.scriptMessage = battle.addMessage(null, action.message, battle.viewHeight, -1)).expandable = false;
					battle.scriptMessage.setSoftKey((byte) 0, true);
					battle.scriptMessage.setSoftKey((byte) 1, false);
					break;
				}
				case 12: {
					dataInputStream.readFully(action.argsJ = new byte[4]);
					break;
				}
				case 13: {
					// Opcodes 13 and 21 read a selector first. 0 means one unit-id byte follows;
					// any other value means five bytes follow: x1, y1, x2, y2 of a rectangle, then
					// a side mask.
					dataInputStream.readFully(action.argsK = new byte[2]);
					if (action.argsK[0] == 0) {
						action.argsL = new byte[1];
					} else {
						action.argsL = new byte[5];
					}
					dataInputStream.readFully(action.argsL);
					break;
				}
				case 14: {
					dataInputStream.readFully(action.argsM = new byte[7]);
					break;
				}
				case 15: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsN = new byte[5]);
					break;
				}
				case 16: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsO = new byte[3]);
					break;
				}
				case 17: {
					dataInputStream.readFully(action.argsP = new byte[4]);
					break;
				}
				case 18: {
					dataInputStream.readFully(action.argsQ = new byte[6]);
					break;
				}
				case 19: {
					dataInputStream.readFully(action.argsR = new byte[7]);
					break;
				}
				case 20: {
					dataInputStream.readFully(action.argsS = new byte[4]);
					break;
				}
				case 21: {
					dataInputStream.readFully(action.argsT = new byte[1]);
					if (action.argsT[0] == 0) {
						action.argsU = new byte[1];
					} else {
						action.argsU = new byte[5];
					}
					dataInputStream.readFully(action.argsU);
					break;
				}
				case 22: {
					dataInputStream.readFully(action.argsV = new byte[1]);
					break;
				}
				case 23: {
					dataInputStream.readFully(action.argsW = new byte[2]);
					break;
				}
				case 24: {
					dataInputStream.readFully(action.argsX = new byte[5]);
					break;
				}
				case 25: {
					(action.shortArgsB = new short[1])[0] = dataInputStream.readShort();
					break;
				}
				case 30: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					// Reads a jump target, then two lists, each prefixed by its own length byte.
					// These hold the flag indices that must be 1 and those that must be 0.
					dataInputStream.readFully(action.argsY = new byte[dataInputStream.readByte()]);
					dataInputStream.readFully(action.argsZ = new byte[dataInputStream.readByte()]);
					break;
				}
				case 33: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAa = new byte[5]);
					break;
				}
				case 34: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAb = new byte[4]);
					break;
				}
				case 35: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAc = new byte[3]);
					break;
				}
				case 36: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAd = new byte[1]);
					break;
				}
				case 37: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAe = new byte[4]);
					break;
				}
				case 38: {
					dataInputStream.readFully(action.argsAf = new byte[5]);
					break;
				}
				case 39: {
					dataInputStream.readFully(action.argsAg = new byte[4]);
					break;
				}
				case 40: {
					dataInputStream.readFully(action.argsAh = new byte[3]);
					break;
				}
				case 41: {
					dataInputStream.readFully(action.argsAi = new byte[1]);
					break;
				}
				case 45: {
					dataInputStream.readFully(action.argsAj = new byte[2]);
					break;
				}
				case 46: {
					dataInputStream.readFully(action.argsAk = new byte[5]);
					break;
				}
				case 48: {
					dataInputStream.readFully(action.argsAl = new byte[3]);
					break;
				}
				// Opcodes 31, 32 and 61 carry only a jump target for applyCondition.
				case 31:
				case 32:
				case 61: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					break;
				}
				case 49:
				// Both opcodes store their unit id in argsAm, and execute reads it from there in
				// each case.
				case 51: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAm = new byte[1]);
					break;
				}
				case 50: {
					dataInputStream.readFully(action.argsAn = new byte[2]);
					break;
				}
				case 52: {
					dataInputStream.readFully(action.argsAo = new byte[3]);
					break;
				}
				case 53: {
					dataInputStream.readFully(action.argsAp = new byte[2]);
					break;
				}
				case 54: {
					dataInputStream.readFully(action.argsAq = new byte[1]);
					break;
				}
				case 56: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAr = new byte[2]);
					break;
				}
				case 57: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAs = new byte[1]);
					break;
				}
				case 58: {
					dataInputStream.readFully(action.argsAt = new byte[1]);
					break;
				}
				case 59: {
					dataInputStream.readFully(action.argsAu = new byte[5]);
					break;
				}
				case 60: {
					dataInputStream.readFully(action.argsAv = new byte[1]);
					break;
				}
				case 62: {
					dataInputStream.readFully(action.argsAw = new byte[2]);
					break;
				}
				case 63: {
					(action.shortArgs = new short[1])[0] = dataInputStream.readShort();
					dataInputStream.readFully(action.argsAx = new byte[2]);
					break;
				}
				case 64: {
					action.dialogText = dataInputStream.readUTF();
					break;
				}
			}
			return action;
		} catch (Exception ex) {
			return null;
		}
	}

	// Runs one tick of this script command; completed commands advance the sequencer through finish().
	public final void execute() {
		// The cases for 8, 12, 34, 40, 45 and unknown opcodes do nothing and never call finish.
		switch (this.opcode) {
			default: {
				break;
			}
			case 8: {
				break;
			}
			case 12: {
				break;
			}
			case 34: {
				break;
			}
			case 40: {
				break;
			}
			case 45: {
				break;
			}
			case 62: {
				this.finish(true);
				break;
			}
			// Queued movement from enqueueMove. There is no scheduler here, so completion is
			// reported only through done, never through finish.
			case -99: {
				this.done = this.movement.update();
				break;
			}
			// Unconditional jump. It does not call finish: seek moves the sequencer to
			// shortArgs[0] and resume restarts it. If the step is the last one, control first
			// returns to the player.
			case 0: {
				if (this.scheduler.isLast()) {
					battle.playerHasControl = true;
				}
				this.scheduler.seek(this.shortArgs[0]);
				this.scheduler.resume();
				break;
			}
			case 1: {
				switch (this.state) {
					case 0: {
						// argsA[0] == 0 chooses selectCell and any other value chooses setCursor,
						// both with cell x and y. The command then waits for cameraArrived.
						if (this.argsA[0] == 0) {
							battle.selectCell(this.argsA[1], this.argsA[2]);
						} else {
							battle.setCursor(this.argsA[1], this.argsA[2]);
						}
						this.state = 2;
						break;
					}
					case 2: {
						if (battle.cameraArrived) {
							this.finish(true);
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				this.entity = battle.findUnit(this.argsB[0]);
				if (this.entity != null) {
					final byte sequence;
					// A negative result leaves the unit's animation unchanged. The command
					// finishes either way.
					if ((sequence = this.entity.sprite.findSequence(this.argsB[1])) >= 0) {
						this.entity.sprite.setSequence(sequence);
						this.entity.sprite.action = 8;
						this.entity.sprite.phase = 1;
					}
				}
				this.finish(true);
				break;
			}
			case 3: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsC[0]);
					this.state = 1;
					break;
				}
				if (this.state == 1) {
					// In state 1 it waits for any earlier movement to finish (null on the first
					// pass) before building a type-3 MoveTask from the attacker's active card.
					// argsC[2] == 1 forces the flag, and 2 sets it half the time through
					// random(100) < 50.
					if (this.movement == null || this.movement.update()) {
						final Player victim = battle.findUnit(this.argsC[1]);
						(this.movement = new MoveTask((byte) 3)).attacker = this.entity;
						this.movement.weapon = this.entity.activeCard;
						if (this.entity.activeCard != null) {
							this.movement.attackKind = this.entity.activeCard.getType();
						}
						boolean b = false;
						if (this.argsC[2] == 1) {
							b = true;
						} else if (this.argsC[2] == 2 && GameUtils.random(100) < 50) {
							b = true;
						}
						int cardStat;
						// The victim is added once per point of card stat 2, clamped to at least
						// 1. For example, a stat of 3 adds the same victim three times with the
						// same argsC[3] and the short read at offset 4.
						if ((cardStat = Player.getCardStat(this.entity.activeCard, 2)) <= 0) {
							cardStat = 1;
						}
						for (int i = 0; i < cardStat; ++i) {
							this.movement.addUnit(victim, this.argsC[3], GameUtils.readShort(this.argsC, 4), (byte) 0, b);
						}
						this.state = 2;
						break;
					}
					break;
				} else {
					this.completeMovement();
					break;
				}
			}
			case 4: {
				switch (this.state) {
					case 0: {
						// Starts the pending phase for argsD[0], then finishes once
						// battle.waitingForPhase clears.
						battle.startPending(this.argsD[0], 0);
						this.state = 2;
						break;
					}
					case 2: {
						if (!battle.waitingForPhase) {
							this.finish(true);
							break;
						}
						break;
					}
				}
				break;
			}
			case 5: {
				switch (this.state) {
					case 0: {
						// The duration is argsE[0] * 50, so 4 gives 200. The command finishes once
						// battle.transitioning is false.
						battle.beginTransition(this.argsE[0] * 50, false);
						this.state = 2;
						break;
					}
					case 2: {
						if (!battle.transitioning) {
							this.finish(true);
							break;
						}
						break;
					}
				}
				break;
			}
			case 6: {
				// When argsF[1] is 0 and option 1 is off, the line is skipped and nothing is
				// shown.
				if (this.argsF[1] == 0 && !GameUtils.options[1]) {
					this.finish(true);
					break;
				}
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsF[0]);
					if (this.entity != null && battle.mode != 20) {
						// If the unit is within 5 cells of the cursor on both axes, setCursor is
						// used; otherwise selectCell is. For example, a unit at (10,3) with the
						// cursor at (4,3) gives dx 6, so selectCell is used. None of this happens
						// in mode 20.
						final int abs = Math.abs(this.entity.gridX - battle.cursorX);
						final int abs2 = Math.abs(this.entity.gridY - battle.cursorY);
						if (abs < 6 && abs2 < 6) {
							battle.setCursor(this.entity.gridX, this.entity.gridY);
						} else {
							battle.selectCell(this.entity.gridX, this.entity.gridY);
						}
						battle.hoveredUnit = null;
					}
					this.state = 2;
					break;
				}
				if (!battle.cameraArrived) {
					break;
				}
				if (this.entity != null) {
					battle.speakAsUnit(this.text, this.entity);
				} else {
					// With no unit for that id, argsF[0] is tried as an Item id to pick a face.
					// Item level 5 selects variant 1 and other levels select 0; no item gives -1
					// and -1.
					Item value;
					if ((value = Item.get(this.argsF[0])) != null) {
						int b2 = 0;
						if (value.level == 5) {
							b2 = 1;
						}
						battle.speakWithFace(this.text, value.kind, b2);
					} else {
						battle.speakWithFace(this.text, (byte) (-1), -1);
					}
				}
				this.finish(true);
				break;
			}
			case 7: {
				this.entity = battle.findUnit(this.argsG[0]);
				battle.openDialog(this.entity, this.label);
				this.finish(true);
				break;
			}
			case 9: {
				LevelData.setDataByte(this.argsH[0], this.argsH[1]);
				this.finish(true);
				break;
			}
			case 10: {
				switch (this.state) {
					case 0: {
						(this.movement = new MoveTask((byte) 1)).duration = this.argsI[0];
						this.state = 2;
						break;
					}
					case 2: {
						this.completeMovement();
						break;
					}
				}
				break;
			}
			case 11: {
				if (this.state == 0) {
					if (battle.scriptMessage != null) {
						// Shows the message screen built during read(). The command finishes once
						// the canvas is back on the battle screen.
						Screen.canvas.setScreen(battle.scriptMessage);
					}
					battle.animating = true;
					battle.playerHasControl = true;
					GameUtils.playSound(battle.currentMusic(), 0);
					this.state = 2;
					break;
				}
				if (Screen.canvas.currentScreen == battle) {
					this.finish(true);
					break;
				}
				break;
			}
			case 13: {
				final byte b3 = this.argsK[1];
				if (this.argsK[0] == 0) {
					battle.findUnit(this.argsL[0]).status = b3;
				} else {
					final byte b4 = this.argsL[0];
					final byte b5 = this.argsL[1];
					final byte b6 = this.argsL[2];
					final byte b7 = this.argsL[3];
					final byte b8 = this.argsL[4];
					// Rectangle form. Units of the sides in mask b8, exhausted or not, whose cell
					// lies inside x b4..b6 and y b5..b7 inclusive get status argsK[1]. For
					// example, rectangle 2,2,4,3 includes (4,3) but not (5,3).
					final Vector collectEntities = this.collectEntities(b8, (byte) (-1), (byte) (-1), (byte) (-1), (byte) (-1), false, false);
					for (int j = 0; j < collectEntities.size(); ++j) {
						final Player entity2 = (Player) collectEntities.elementAt(j);
						if (entity2.gridX >= b4 && entity2.gridX <= b6 && entity2.gridY >= b5 && entity2.gridY <= b7) {
							entity2.status = b3;
						}
					}
				}
				this.finish(true);
				break;
			}
			case 14: {
				if (this.state == 0) {
					// If the unit is missing, the command finishes at once. argsM[6] == 0 pans the
					// cursor to the unit before the changes are applied.
					if ((this.entity = battle.findUnit(this.argsM[0])) == null) {
						this.finish(true);
						break;
					}
					if (this.argsM[6] == 0) {
						battle.setCursor(this.entity.gridX, this.entity.gridY);
					}
					this.state = 2;
					break;
				}
				else {
					if (!battle.cameraArrived) {
						break;
					}
					// Position (-1,-1) keeps the current cell. argsM[5] == 0 sets exhausted flag 1
					// and any other value clears it; then status argsM[4] and direction argsM[3]
					// are applied.
					if (!(this.argsM[1] == -1 && this.argsM[2] == -1)) {
						this.entity.setPosition((int)this.argsM[1], (int)this.argsM[2]);
					}
					if (this.argsM[5] == 0) {
						this.entity.markExhausted((byte) 1);
					} else {
						this.entity.clearExhausted((byte) 1);
					}
					this.entity.status = this.argsM[4];
					setDirection(this.entity, this.argsM[3]);
					this.finish(true);
					break;
				}
			}
			case 15: {
				boolean applyCondition = false;
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsN[0]);
					this.state = 2;
					break;
				}
				// The test runs only while battle.mode is 0, so the command can stay pending
				// through other modes. It is met when the unit is in state 2 inside the inclusive
				// rectangle argsN[1..4].
				if (battle.mode == 0) {
					if (this.entity != null && this.entity.state == 2 && this.entity.gridX >= this.argsN[1] && this.entity.gridX <= this.argsN[3] && this.entity.gridY >= this.argsN[2] && this.entity.gridY <= this.argsN[4]) {
						applyCondition = true;
					}
					this.applyCondition(applyCondition);
					break;
				}
				break;
			}
			case 16: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsO[0]);
					this.state = 2;
					break;
				}
				if (battle.mode == 0) {
					boolean applyCondition2 = false;
					// Same as opcode 15, but the unit must stand exactly on cell (argsO[1],
					// argsO[2]).
					if (this.entity != null && this.entity.state == 2 && this.entity.gridX == this.argsO[1] && this.entity.gridY == this.argsO[2]) {
						applyCondition2 = true;
					}
					this.applyCondition(applyCondition2);
					break;
				}
				break;
			}
			case 17: {
				if (this.state == 0) {
					Action.tickCounter = 0;
					Action.savedBytes = new byte[4];
					Action.savedBytes[0] = this.argsP[0];
					Action.savedBytes[1] = this.argsP[1];
					Action.savedBytes[2] = this.argsP[2];
					Action.savedBytes[3] = this.argsP[3];
					this.state = 1;
					break;
				}
				// In state 1 each tick increments the counter, so the command finishes on the 40th
				// tick after setup and clears savedBytes.
				if (++Action.tickCounter >= 40) {
					Action.savedBytes = null;
					this.finish(true);
					break;
				}
				break;
			}
			case 18: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsQ[0]);
					// Passing -1,-1 as target makes createMoveToEntity path to the unit's current
					// cell.
					this.movement = createMoveToEntity(this, this.entity, this.argsQ[1], this.argsQ[2], this.argsQ[4]);
					if (this.movement != null) {
						// Speed is 12 divided by the last operand using integer division, so 1
						// gives 12, 4 gives 3 and 5 gives 2.
						this.movement.speed = (short)(12 / this.argsQ[5]);
					}
					setDirection(this.entity, this.argsQ[3]);
					this.state = 2;
					break;
				}
				this.completeMovement();
				break;
			}
			case 19: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsR[0]);
					if (this.argsR[6] == 0) {
						// With argsR[6] == 0, a copy made by summonCopy moves instead of the
						// original unit, and the copy is removed if no walk is needed.
						this.entity = Player.summonCopy(this.entity, (byte) 6, (byte) 2);
					}
					setDirection(this.entity, this.argsR[3]);
					final MoveTask movement = createMoveToEntity(this, this.entity, this.argsR[1], this.argsR[2], this.argsR[4]);
					if (movement != null) {
						movement.speed = (short)(12 / this.argsR[5]);
					}
					// If the path target already equals the requested cell and a cell exists
					// there, the movement is dropped, state goes to 0 and the command finishes at
					// once. Otherwise an effect of kind 16 is queued at the sprite and
					// completeMovement drives the walk.
					if (this.entity.targetX == this.argsR[1] && this.entity.targetY == this.argsR[2] && battle.cellAt(this.argsR[1], this.argsR[2]) != null) {
						this.entity.state = 0;
						if (this.argsR[6] == 0) {
							this.entity.removeFromBoard();
						}
						this.finish(true);
						break;
					}
					final SpriteAnimation create = SpriteAnimation.create(this.entity.sprite.x, this.entity.sprite.y, (byte)16);
					BattleScreen.queuedEffects.addElement(create);
					this.movement = movement;
					this.state = 2;
					break;
				} else {
					this.completeMovement();
					break;
				}
			}
			case 20: {
				if ((this.entity = battle.findUnit(this.argsS[0])) != null) {
					// Restores life to maxLife. setDirection ignores a null unit, so a missing id
					// only skips the heal.
					this.entity.life = this.entity.maxLife;
				}
				setDirection(this.entity, this.argsS[3]);
				this.finish(true);
				break;
			}
			case 21: {
				Vector elements = new Vector();
				// Either one unit, or every non-exhausted unit of the masked sides inside the
				// rectangle. Each gets exhausted flag 1 and an effect of kind 17 at its sprite.
				if (this.argsT[0] == 0) {
					elements.addElement(battle.findUnit(this.argsU[0]));
				} else {
					elements = this.collectEntities(this.argsU[4], this.argsU[0], this.argsU[1], this.argsU[2], this.argsU[3], true, true);
				}
				for (int k = 0; k < elements.size(); ++k) {
					final Player entity3 = (Player) elements.elementAt(k);
					entity3.markExhausted((byte) 1);
					final SpriteAnimation create2 = SpriteAnimation.create(entity3.sprite.x, entity3.sprite.y, (byte)17);
					BattleScreen.queuedEffects.addElement(create2);
				}
				this.finish(true);
				break;
			}
			case 22: {
				switch (this.state) {
					case 0: {
						// Pans the cursor to the unit and finishes when the camera arrives. A
						// missing unit finishes at once.
						if ((this.entity = battle.findUnit(this.argsV[0])) == null) {
							this.finish(true);
							break;
						}
						battle.setCursor(this.entity.gridX, this.entity.gridY);
						this.state = 2;
						break;
					}
					case 2: {
						if (battle.cameraArrived) {
							this.finish(true);
							break;
						}
						break;
					}
				}
				break;
			}
			case 23: {
				final Player recipient = battle.findUnit(this.argsW[0]);
				final Weapon weapon = Weapon.create(this.argsW[1]);
				// Without a recipient, the weapon goes through Weapon.addItem and an event is
				// queued. With one, giveWeapon handles it.
				if (recipient == null) {
					Weapon.addItem(weapon);
					battle.queueEvent(Screen.getString(32), weapon.template.name, recipient, Player.getCardImage(weapon), 16776960, -1);
				} else {
					battle.giveWeapon(recipient, weapon);
				}
				this.finish(true);
				break;
			}
			case 24: {
				final Weapon create4 = Weapon.create(this.argsX[0]);
				final Weapon create5 = Weapon.create(this.argsX[1]);
				final Weapon create6 = Weapon.create(this.argsX[2]);
				// Adds gold from the short at offset 3 and three weapons. The summary lists the
				// gold, then the name of each weapon whose addItem returned true, separated by
				// newlines. For example, 150 gold with only the first weapon accepted gives "150",
				// string 33, a newline, then the name and a newline.
				final int value2 = GameUtils.readShort(this.argsX, 3);
				Player.addGold(value2);
				final boolean addItem = Weapon.addItem(create4);
				final boolean addItem2 = Weapon.addItem(create5);
				final boolean addItem3 = Weapon.addItem(create6);
				String string = new StringBuffer().append(value2).append(Screen.getString(33)).append("\n").toString();
				if (addItem) {
					string = new StringBuffer().append(string).append(create4.template.name).append("\n").toString();
				}
				if (addItem2) {
					string = new StringBuffer().append(string).append(create5.template.name).append("\n").toString();
				}
				if (addItem3) {
					string = new StringBuffer().append(string).append(create6.template.name).toString();
				}
				battle.queueEvent(Screen.getString(32), string, null, null, 16776960, -1);
				this.finish(true);
				break;
			}
			case 25: {
				// Later ticks run every child not yet in state 3. Camera focus is turned off and
				// sorting is skipped on child movements. Units are re-sorted once per tick if any
				// child movement is of type 0.
				if (this.state != 0) {
					boolean b11 = false;
					boolean b12 = true;
					for (int l = 0; l < this.children.length; ++l) {
						if (this.children[l].movement != null) {
							this.children[l].movement.focusCamera = false;
							// With skipSort set, finish returns before touching the sequencer, so
							// children that move cannot advance the group's index.
							this.children[l].movement.skipSort = true;
							if (this.children[l].movement.type == 0) {
								b11 = true;
							}
						}
						if (this.children[l].state != 3) {
							this.children[l].execute();
							b12 = false;
						}
					}
					if (b11) {
						battle.units = BattleScreen.sortByPosition(battle.units);
					}
					// Once all children report state 3, they are reset to 0 so the group can run
					// again, and the sequencer seeks past the group to its end index.
					if (b12) {
						for (int n = 0; n < this.children.length; ++n) {
							this.children[n].state = 0;
						}
						this.scheduler.seek(this.shortArgsB[0]);
						break;
					}
					break;
				} else {
					// First tick: the end index becomes the sequencer's limit, and steps current+1
					// up to end-1 become children. For example, current 10 and end 14 give
					// children 11, 12 and 13.
					this.scheduler.limit = this.shortArgsB[0];
					final Vector<Action> elements2 = new Vector<Action>();
					for (int n2 = this.scheduler.current + 1; n2 < this.shortArgsB[0]; ++n2) {
						elements2.addElement(this.scheduler.steps[n2]);
					}
					this.children = new Action[elements2.size()];
					for (int n3 = 0; n3 < elements2.size(); ++n3) {
						this.children[n3] = elements2.elementAt(n3);
					}
					this.state = 2;
					break;
				}
			}
			case 30: {
				boolean applyCondition3 = true;
				// Every flag index in argsY must hold 1 and every index in argsZ must hold 0. On
				// failure the scheduler is resumed before applyCondition jumps to the target.
				for (int index = 0; index < this.argsY.length; ++index) {
					if (LevelData.dataBytes[this.argsY[index]] != 1) {
						applyCondition3 = false;
						break;
					}
				}
				boolean applyCondition4 = true;
				for (int index2 = 0; index2 < this.argsZ.length; ++index2) {
					if (LevelData.dataBytes[this.argsZ[index2]] != 0) {
						applyCondition4 = false;
						break;
					}
				}
				if (!applyCondition3 || !applyCondition4) {
					this.scheduler.resume();
				}
				this.applyCondition(applyCondition3 && applyCondition4);
				break;
			}
			case 31: {
				// Opcode 31 tests battle.checkFlag, 32 tests battle.cancelRequested, and 61 tests
				// bit 0x10 of battle.flags.
				this.applyCondition(battle.checkFlag);
				break;
			}
			case 32: {
				this.applyCondition(battle.cancelRequested);
				break;
			}
			case 33: {
				if (battle.mode == 0) {
					if (this.state == 0) {
						this.entity = battle.findUnit(this.argsAa[0]);
						this.state = 2;
						break;
					}
					// Runs only in mode 0. It compares stat argsAa[1] with the short at offset 3;
					// argsAa[2] picks the test: 2 for less than, 0 for equal, 5 for at least, and
					// any other value is never met.
					final int value3 = GameUtils.readShort(this.argsAa, 3);
					final byte b13 = this.argsAa[1];
					boolean applyCondition5 = false;
					if (this.entity != null) {
						switch (this.argsAa[2]) {
							default: {
								break;
							}
							case 2: {
								// Stat id 12 means life. For less-than and equal, a target of 0
								// also requires exhausted flag 1. For example, life 0 tested equal
								// to 0 is met only if the unit is exhausted.
								if (b13 == 12) {
									if (this.entity.life < value3) {
										if (value3 != 0) {
											applyCondition5 = true;
										} else if (this.entity.isExhausted((byte) 1)) {
											applyCondition5 = true;
										}
									}
								} else if (Player.getStat(this.entity, b13) < value3) {
									applyCondition5 = true;
								}
								break;
							}
							case 0: {
								if (b13 == 12) {
									if (this.entity.life == value3) {
										if (value3 != 0) {
											applyCondition5 = true;
										} else if (this.entity.isExhausted((byte) 1)) {
											applyCondition5 = true;
										}
									}
								} else if (Player.getStat(this.entity, b13) == value3) {
									applyCondition5 = true;
								}
								break;
							}
							case 5: {
								if (b13 == 12) {
									if (this.entity.life >= value3) {
										applyCondition5 = true;
									}
								} else if (Player.getStat(this.entity, b13) >= value3) {
									applyCondition5 = true;
								}
								break;
							}
						}
					}
					this.applyCondition(applyCondition5);
					break;
				}
				break;
			}
			case 35: {
				// Tested only on the AI's turn; otherwise the command neither finishes nor jumps.
				if (battle.aiTurn) {
					boolean applyCondition6 = false;
					final int value4 = GameUtils.readShort(this.argsAc, 1);
					switch (this.argsAc[0]) {
						default: {
							break;
						}
						case 0: {
							// A negative target means every n turns. For example, -3 matches turns
							// 3, 6 and 9 (and 0) through turnCount % 3 == 0.
							if (value4 < 0) {
								if (battle.turnCount % -value4 == 0) {
									applyCondition6 = true;
								}
							} else if (battle.turnCount == value4) {
								applyCondition6 = true;
							}
							break;
						}
						case 2: {
							if (battle.turnCount < value4) {
								applyCondition6 = true;
							}
							break;
						}
						case 5: {
							if (battle.turnCount >= value4) {
								applyCondition6 = true;
							}
							break;
						}
					}
					this.applyCondition(applyCondition6);
					break;
				}
				break;
			}
			case 36: {
				if (battle.mode == 0) {
					boolean applyCondition7 = false;
					// Met when battle.aiSide equals argsAd[0].
					if (battle.aiSide == this.argsAd[0]) {
						applyCondition7 = true;
					}
					this.applyCondition(applyCondition7);
					break;
				}
				break;
			}
			case 37: {
				if (battle.mode == 0) {
					boolean applyCondition8 = false;
					final int value5 = GameUtils.readShort(this.argsAe, 2);
					// Counts the non-exhausted units of the sides in mask argsAe[0], with no
					// rectangle. The count is compared to the short at offset 2 using the same
					// test codes as opcode 33.
					final int countEntities = this.countEntities(this.argsAe[0], (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), false, true);
					switch (this.argsAe[1]) {
						default: {
							break;
						}
						case 2: {
							if (countEntities < value5) {
								applyCondition8 = true;
								break;
							}
							break;
						}
						case 0: {
							if (countEntities == value5) {
								applyCondition8 = true;
								break;
							}
							break;
						}
						case 5: {
							if (countEntities >= value5) {
								applyCondition8 = true;
								break;
							}
							break;
						}
					}
					this.applyCondition(applyCondition8);
					break;
				}
				break;
			}
			case 38: {
				this.entity = battle.findUnit(this.argsAf[0]);
				final int value6 = GameUtils.readShort(this.argsAf, 3);
				final byte b14 = this.argsAf[1];
				if (this.entity != null) {
					// Stat argsAf[1] (12 means life) is changed by the short at offset 3. Code 0
					// sets it, 6 adds and 7 subtracts. The command finishes even when the unit is
					// missing.
					switch (this.argsAf[2]) {
						default: {
							break;
						}
						case 0: {
							if (b14 == 12) {
								Player.setLife(this.entity, value6);
								break;
							}
							Player.setStat(this.entity, b14, value6);
							break;
						}
						case 6: {
							if (b14 == 12) {
								final int n4 = this.entity.life + value6;
								Player.setLife(this.entity, n4);
								break;
							}
							final int n5 = this.entity.stats[b14] + value6;
							Player.setStat(this.entity, b14, n5);
							break;
						}
						case 7: {
							if (b14 == 12) {
								final int n6 = this.entity.life - value6;
								Player.setLife(this.entity, n6);
								break;
							}
							final int n7 = this.entity.stats[b14] - value6;
							Player.setStat(this.entity, b14, n7);
							break;
						}
					}
				}
				this.finish(true);
				break;
			}
			case 39: {
				final byte b15 = this.argsAg[0];
				final int value7;
				final int n8 = value7 = GameUtils.readShort(this.argsAg, 2);
				// Acts only when argsAg[0] is 0. Code 6 adds gold and shows "+n", 7 subtracts it
				// and shows the negative number, for example 25 becomes addGold(-25) and "-25",
				// and 0 assigns gold directly and then calls addGold(0).
				switch (this.argsAg[1]) {
					default: {
						break;
					}
					case 6: {
						if (b15 == 0) {
							Player.addGold(value7);
							battle.queueEvent(Screen.getString(36), new StringBuffer().append("+").append(value7).toString(), null, null, 16776960, -1);
							break;
						}
						break;
					}
					case 7: {
						if (b15 == 0) {
							Player.addGold(-n8);
							battle.queueEvent(Screen.getString(36),
									new StringBuffer().append("").append(-n8).toString(), null,
									null, 16776960, -1);
							break;
						}
						break;
					}
					case 0: {
						if (b15 == 0) {
							Player.gold = value7;
							Player.addGold(0);
							break;
						}
						break;
					}
				}
				this.finish(true);
				break;
			}
			case 41: {
				// 0 returns control to the player, sets animating and updates the cursor. Any
				// other value takes control away.
				if (this.argsAi[0] == 0) {
					battle.playerHasControl = true;
					battle.animating = true;
					battle.updateCursor();
				} else {
					battle.playerHasControl = false;
				}
				this.finish(true);
				break;
			}
			case 42: {
				// Opcode 42 deactivates the sequencer's owner and 43 stops its looping. Both
				// return control and resume the sequencer before finishing.
				this.scheduler.owner.active = false;
				battle.playerHasControl = true;
				this.scheduler.resume();
				this.finish(true);
				break;
			}
			case 43: {
				this.scheduler.looping = false;
				battle.playerHasControl = true;
				this.scheduler.resume();
				this.finish(true);
				break;
			}
			case 44: {
				battle.showDefeat();
				this.finish(true);
				break;
			}
			case 46: {
				if (this.state == 0) {
					final Vector vector = new Vector();
					// Builds a path of argsAk[1] entries, each a new one-byte array holding
					// argsAk[2], for unit argsAk[0]. For example, count 3 and value 2 give three
					// entries of {2}.
					for (byte b16 = 0; b16 < this.argsAk[1]; ++b16) {
						vector.addElement(new byte[] { this.argsAk[2] });
					}
					this.movement = createPath(battle.findUnit(this.argsAk[0]), vector, this.argsAk[3]);
					if (this.movement != null) {
						this.movement.speed = (short)(12 / this.argsAk[4]);
					}
					this.state = 2;
					break;
				}
				this.completeMovement();
				break;
			}
			case 47: {
				battle.showVictory();
				this.finish(true);
				break;
			}
			case 48: {
				final Player player;
				if ((player = battle.findUnit(this.argsAl[0])) != null) {
					player.setPosition((int)this.argsAl[1], (int)this.argsAl[2]);
				}
				this.finish(true);
				break;
			}
			case 49: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsAm[0]);
					this.state = 2;
					break;
				}
				boolean applyCondition9 = false;
				// Met while an attack is pending and the non-exhausted unit is the attacker or the
				// defender. The sequencer is paused before applyCondition advances it.
				if (battle.attackPending && this.entity != null && !this.entity.isExhausted((byte) 1) && (this.entity == battle.attacker || this.entity == battle.defender)) {
					this.scheduler.pause();
					applyCondition9 = true;
				}
				this.applyCondition(applyCondition9);
				break;
			}
			case 50: {
				if (this.state == 0) {
					// Creates a type-4 MoveTask at tile (argsAn[0], argsAn[1]), which
					// completeMovement polls until it completes.
					this.movement = createBlast(this.argsAn[0], this.argsAn[1]);
					this.state = 2;
					break;
				}
				this.completeMovement();
				break;
			}
			case 51: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsAm[0]);
					this.state = 2;
					break;
				}
				boolean applyCondition10 = false;
				// Met when the non-exhausted unit has a death animation; the sequencer is paused
				// before advancing.
				if (this.entity != null && !this.entity.isExhausted((byte) 1) && this.entity.deathAnim != null) {
					this.scheduler.pause();
					applyCondition10 = true;
				}
				this.applyCondition(applyCondition10);
				break;
			}
			case 52: {
				if (this.state == 0) {
					this.entity = battle.findUnit(this.argsAo[0]);
					// argsAo[2] == 0 pans the cursor first. Once the camera arrives, direction
					// argsAo[1] is applied.
					if (this.argsAo[2] == 0) {
						battle.setCursor(this.entity.gridX, this.entity.gridY);
					}
					this.state = 2;
					break;
				}
				if (!battle.cameraArrived) {
					break;
				}
				setDirection(this.entity, this.argsAo[1]);
				this.finish(true);
				break;
			}
			case 53: {
				final ItemType byId = ItemType.getById(this.argsAp[0]);
				if (byId != null) {
					// Sets the active value that opcode 56 tests; an unknown id is ignored.
					byId.active = this.argsAp[1];
				}
				this.finish(true);
				break;
			}
			case 54: {
				// Passes argsAq[0] to setSelection and finishes on the same tick.
				battle.setSelection(this.argsAq[0]);
				this.finish(true);
				break;
			}
			case 55: {
				battle.setPaused();
				this.finish(true);
				break;
			}
			case 56: {
				boolean applyCondition11 = false;
				final ItemType byId2;
				if ((byId2 = ItemType.getById(this.argsAr[0])) != null && byId2.active == this.argsAr[1]) {
					applyCondition11 = true;
				}
				this.applyCondition(applyCondition11);
				break;
			}
			case 57: {
				boolean applyCondition12 = false;
				if (battle.lastPlace == this.argsAs[0]) {
					applyCondition12 = true;
				}
				this.applyCondition(applyCondition12);
				break;
			}
			case 58: {
				if (this.state == 0) {
					if (battle.mode == 20) {
						// In mode 20 the cursor sprite is moved to values 0 and 1 of that ItemType
						// before the place opens. The command waits for cameraArrived.
						battle.cursorSprite.setPosition(ItemType.getValue(this.argsAt[0], (byte) 0), ItemType.getValue(this.argsAt[0], (byte) 1));
					}
					battle.openPlace(this.argsAt[0]);
					this.state = 2;
					break;
				}
				if (!battle.cameraArrived) {
					break;
				}
				this.finish(true);
				break;
			}
			case 59: {
				// Queues effect kind argsAu[4] on each cell of the inclusive rectangle, with
				// coordinates multiplied by 24. For example, rectangle 1,1,2,1 gives effects at
				// (24,24) and (48,24).
				for (int i2 = this.argsAu[0]; i2 <= this.argsAu[2]; ++i2) {
					for (int j2 = this.argsAu[1]; j2 <= this.argsAu[3]; ++j2) {
						final SpriteAnimation create7 = SpriteAnimation.create(i2 * 24, j2 * 24, this.argsAu[4]);
						BattleScreen.queuedEffects.addElement(create7);
					}
				}
				this.finish(true);
				break;
			}
			case 60: {
				if (this.argsAv[0] == 0) {
					// 0 turns fullRedraw on and any other value turns it off.
					battle.fullRedraw = true;
				} else {
					battle.fullRedraw = false;
				}
				this.finish(true);
				break;
			}
			case 61: {
				this.applyCondition((battle.flags & 0x10) != 0x0);
				break;
			}
			case 63: {
				// Never met, so the command always jumps to its target.
				this.applyCondition(false);
				break;
			}
			case 64: {
				// Shows the text read for opcode 64 as a notice and finishes on the same tick.
				battle.showNotice(null, this.dialogText);
				this.finish(true);
				break;
			}
		}
	}
	
	/**
	 * With b true, state becomes 3 inside a group so opcode 25 sees the child as done, and 0
	 * elsewhere so a later seek back to this step starts it over. applyCondition passes false to
	 * advance without touching state. Outside a group, current is incremented, and reaching limit
	 * resets limit to -1.
	 */
	private final void finish(final boolean b) {
		if (b) {
			if (this.scheduler.inGroup()) {
				this.state = 3;
			} else {
				this.state = 0;
			}
		}
		if (this.movement != null && this.movement.skipSort) {
			return;
		}
		if (!this.scheduler.inGroup()) {
			if (this.scheduler.isLast()) {
				battle.playerHasControl = true;
			}
			final Sequencer scheduler;
			(scheduler = this.scheduler).current++;
			if (scheduler.current >= scheduler.limit) {
				scheduler.limit = -1;
			}
		}
	}
	
	/**
	 * Polls the movement once per tick. finish runs before movement is cleared so that it still
	 * sees the skipSort flag.
	 */
	private final void completeMovement() {
		if (this.movement != null && this.movement.update()) {
			this.finish(true);
			this.movement = null;
		}
	}
	
	private static boolean hasBits(final byte value, final byte mask) {
		return (value & mask) != 0x0;
	}
	
	/**
	 * Mask b: bit 1 selects every side, 2 selects side 0, 4 selects side 1 and 8 selects side 2. A
	 * side-2 unit whose unitType kind is 6 is always included. b6 turns on the inclusive rectangle
	 * x b2..b4, y b3..b5, and b7 skips exhausted units. For example, mask 6 selects sides 0 and 1.
	 */
	private final Vector collectEntities(final byte b, final byte b2, final byte b3,
			final byte b4, final byte b5, final boolean b6, final boolean b7) {
		final Vector<Player> elements = new Vector<Player>();
		for (int i = 0; i < battle.units.size(); ++i) {
			final Player player;
			if ((player = (Player) battle.units.elementAt(i)) != null) {
				if (!b7 || !player.isExhausted((byte) 1)) {
					if (!b6 || (player.gridX >= b2 && player.gridX <= b4 && player.gridY >= b3 && player.gridY <= b5)) {
						if (player.side == 0) {
							if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 2))) {
								elements.addElement(player);
							}
						}
						else if (player.side == 2) {
							if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 8) | player.unitType.kind == 6)) {
								elements.addElement(player);
							}
						}
						else if (player.side == 1) {
							if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 4))) {
								elements.addElement(player);
							}
						}
					}
				}
			}
		}
		return elements;
	}
	
	/**
	 * Applies the same side and exhaustion filter as collectEntities, but ignores the rectangle
	 * and b6. The two filters must be kept in step.
	 */
	private final int countEntities(final byte b, final byte b2, final byte b3,
			final byte b4, final byte b5, final boolean b6, final boolean b7) {
		int n = 0;
		for (int i = 0; i < battle.units.size(); ++i) {
			final Player player;
			if ((player = (Player) battle.units.elementAt(i)) != null) {
				if (!b7 || !player.isExhausted((byte) 1)) {
					if (player.side == 0) {
						if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 2))) {
							++n;
						}
					}
					else if (player.side == 2) {
						if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 8) | player.unitType.kind == 6)) {
							++n;
						}
					}
					else if (player.side == 1) {
						if ((hasBits(b, (byte) 1) | hasBits(b, (byte) 4))) {
							++n;
						}
					}
				}
			}
		}
		return n;
	}
	
	/**
	 * Wraps a type-0 path for the unit in a -99 action on the static queue, with input locked,
	 * camera focus off and hold flag 0.
	 */
	public static void enqueueMove(final Player player, final Vector vector, final byte unitType) {
		final Action action;
		(action = new Action()).opcode = -99;
		action.movement = createPath(player, vector, (byte) 0);
		action.movement.lockInput = true;
		action.movement.focusCamera = false;
		Action.actions.addElement(action);
	}
	
	public static MoveTask createBlast(final byte tileX, final byte tileY) {
		final MoveTask movement;
		(movement = new MoveTask((byte) 4)).tileX = tileX;
		movement.tileY = tileY;
		return movement;
	}
	
	/**
	 * Creates a type-0 MoveTask that walks pathSteps for unit, storing holdFlag as followMode.
	 */
	private static MoveTask createPath(final Player unit, final Vector pathSteps, final byte holdFlag) {
		final MoveTask movement;
		(movement = new MoveTask((byte) 0)).path = pathSteps;
		movement.unit = unit;
		movement.followMode = holdFlag;
		return movement;
	}
	
	/**
	 * Target -1,-1 means the unit's current cell. The path comes from unit.moveTo, so unit must be
	 * non-null.
	 */
	private static MoveTask createMoveToEntity(final Action action, final Player unit, byte gridX, byte gridY, final byte holdFlag) {
		if (gridX == -1 && gridY == -1) {
			gridX = unit.gridX;
			gridY = unit.gridY;
		}
		return createPath(unit, unit.moveTo(gridX, gridY, false, true), holdFlag);
	}
	
	/**
	 * When met, finish(false) advances the sequencer without resetting state. If the step now
	 * current is another action whose shortArgs has exactly one entry, advance(-1) is called;
	 * otherwise player control is removed. When not met, the sequencer seeks to this action's jump
	 * target, so shortArgs must have been set by read().
	 */
	private void applyCondition(final boolean met) {
		if (met) {
			this.finish(false);
			final Action action;
			if (((action = this.scheduler.steps[this.scheduler.current]) != null) && (action != this)) {
				if (action.shortArgs != null && action.shortArgs.length == 1) {
					this.scheduler.advance((byte) (-1));
				} else {
					battle.playerHasControl = false;
				}
			}
		} else {
			this.scheduler.seek(this.shortArgs[0]);
		}
	}
	
	/**
	 * Value 1 sets sprite mode 0 and 3 sets mode 1. Other values, including 0 and 2, leave the
	 * mode unchanged, and a null unit is ignored.
	 */
	private final static void setDirection(final Player player, final byte b) {
		if (player == null) {
			return;
		}
		if (b != 0) {
			if (b == 1) {
				player.sprite.mode = 0;
			}
			if (b == 3) {
				player.sprite.mode = 1;
			}
		}
	}
}
