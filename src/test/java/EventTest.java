/*
 * Checks the event scripts inside the running game: the opening, the hill reward and victory, plus
 * single opcodes run through sequencers built from raw bytes. Tests run in name order against the
 * one game that startMission begins, so each one inherits the screen, units and LevelData statics
 * that earlier tests left. Several tests replace LevelData.sections or dataBytes with their own. A
 * hand-made sequencer is a short step count followed by each step's opcode and operands. A section
 * read by readSection first gives its number of sequencers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The mission scripts: ev0 as make_data.py writes it, and sequencers made here from Action.read's bytes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest extends Phone {
    @BeforeClass
    public static void startMission() throws Exception {
        // newGame answers the sound question and picks New game, so the opening script is already
        // running when the first test starts.
        newGame();
    }

    static Player unit(int id) {
        return battle.findUnit((byte) id);
    }

    static String shown() {
        // Gives an empty string while no MenuPanel is up, so contains() checks fail until a panel
        // with that text appears, instead of throwing; lines is private and is read by reflection.
        return canvas.currentScreen instanceof MenuPanel ? String.join(" ", (String[]) field(canvas.currentScreen, "lines")) : "";
    }

    // a script's bytes: an Integer is a byte, a Short a short, a String a UTF string
    static DataInputStream bytes(Object... values) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (Object v : values) {
            if (v instanceof Short) {
                data.writeShort((Short) v);
            } else if (v instanceof String) {
                data.writeUTF((String) v);
            } else {
                // Anything else must be an Integer; writeByte keeps only its low 8 bits, so 130 is
                // written as the byte that reads back as 130 unsigned.
                data.writeByte((Integer) v);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    static Sequencer sequencer(Object... steps) throws Exception {
        return Sequencer.read(bytes(steps), new LevelData());
    }

    static void run(Sequencer s, int frames) {
        // Stops as soon as the sequencer stops looping, so a script that has ended is not advanced
        // again; every frame passes -1.
        for (int i = 0; i < frames && s.looping; i++) {
            s.advance((byte) -1);
        }
    }

    @Test
    public void a_theOpeningMovesTheCameraToTheEnemyThenTheSergeantSpeaksThenThePlayerHasControl() throws Exception {
        // The cursor reaches the enemy's cell (9, 2) while the field is still locked; the camera's
        // position there is kept to show that it moves again later.
        waitFor(() -> battle.cursorX == 9 && battle.cursorY == 2 && battle.cameraArrived, 5000);
        assertFalse("the script holds the field", battle.playerHasControl);
        int x = battle.cameraX, y = battle.cameraY;
        waitFor(() -> canvas.currentScreen instanceof MenuPanel, 5000);
        assertTrue(shown(), shown().contains("\u0432\u043f\u0435\u0440\u0451\u0434"));
        // Cell (x, y) is encoded as x*100+y so one assertion checks both: 210 is cell (2, 10).
        assertEquals("the camera went back to him", 2 * 100 + 10, battle.cursorX * 100 + battle.cursorY);
        assertTrue(x != battle.cameraX || y != battle.cameraY);
        assertFalse(battle.playerHasControl);
        key(Canvas.FIRE);
        waitFor(() -> battle.playerHasControl, 3000);
        assertSame(battle, canvas.currentScreen);
        assertEquals("the mission's triggers run", 1, LevelData.currentIndex);
        key(Canvas.UP);
        // From row 10, one UP press reaches row 9.
        assertEquals("the keys move the cursor again", 9, battle.cursorY);
    }

    @Test
    public void b_aUnitThatEndsItsMoveOnTheHillEarnsGoldAndAMachineGun() throws Exception {
        playOpening();
        Player p = unit(1);
        int gold = Player.gold, cards = p.hand.size();
        // Unit 1 is put on cell (9, 9) with state 2, a finished move there, which sets off the
        // mission's trigger.
        p.setPosition(9, 9);
        p.state = 2;
        waitFor(() -> shown().contains("300"), 5000);
        assertEquals(gold + 300, Player.gold);
        // Flag 0 becomes 1 once the gold is paid.
        assertEquals(1, LevelData.dataBytes[0]);
        waitFor(() -> shown().contains("\u041f\u0443\u043b\u0435\u043c\u0451\u0442"), 5000);
        assertEquals(cards + 1, p.hand.size());
        assertEquals(2, ((Weapon) p.hand.lastElement()).template.id);
        waitFor(() -> canvas.currentScreen == battle && battle.playerHasControl, 5000);
        assertTrue(battle.playerHasControl);
    }

    // 30: flag 0 set and flag 1 clear, else to step 3; 9 sets a flag; 43 ends
    @Test
    public void c_aConditionGoesOnWhenTrueAndJumpsWhenFalse() throws Exception {
        // Steps: 0 is the condition, which jumps to step 3 when false; 1 sets flag 2 to 1; 2 ends;
        // 3 sets flag 3 to 1; 4 ends. With flag 0 set, the run goes 0, 1, 2 and leaves {1,0,1,0};
        // with every flag clear, it goes 0, 3, 4 and leaves {0,0,0,1}.
        Object[] steps = {(short) 5, 30, (short) 3, 1, 0, 1, 1, 9, 2, 1, 43, 9, 3, 1, 43};
        LevelData.dataBytes = new byte[4];
        LevelData.dataBytes[0] = 1;
        run(sequencer(steps), 10);
        assertArrayEquals(new byte[]{1, 0, 1, 0}, LevelData.dataBytes);
        LevelData.dataBytes = new byte[4];
        run(sequencer(steps), 10);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, LevelData.dataBytes);
        assertTrue("an ended sequencer gives the player control", battle.playerHasControl);
    }

    // 38 adds 1 to Ганс's stat 5, 0 jumps back to it
    @Test
    public void d_aLoopRunsItsStepsAgain() throws Exception {
        Player p = unit(2);
        int before = p.stats[5];
        // Two steps: step 0 raises unit 2's stat 5, and step 1 jumps back to step 0. One step runs
        // per advance, so six frames run step 0 three times and finish on the jump: stat 5 is up
        // by 3 and current is 0.
        Sequencer s = sequencer((short) 2, 38, 2, 5, 6, (short) 1, 0, (short) 0);
        run(s, 6);
        assertEquals(before + 3, p.stats[5]);
        assertTrue(s.looping);
        assertEquals(0, s.current);
    }

    // a death pauses the sequencer waiting for it (51) and waits itself until the script resumes: one sequencer
    // blasts Фриц's cell (50), the other says a word when he falls (7) and ends (43)
    @Test
    public void e_aDeathPausesTheScriptWhichHoldsItUntilItResumes() throws Exception {
        playOpening();
        LevelData[] mission = LevelData.sections;
        // readSection is private, so it is reached by reflection; its leading 2 is the number of
        // sequencers in this section.
        java.lang.reflect.Method read = LevelData.class.getDeclaredMethod("readSection", DataInputStream.class);
        read.setAccessible(true);
        LevelData section = (LevelData) read.invoke(null, bytes(2,
                (short) 3, 51, (short) 0, 3, 7, 3, "Hilfe!", 43,
                (short) 3, 10, 3, 50, 8, 1, 43));
        Player fritz = unit(3);
        // With this single section active and currentIndex 0, the running game picks the section
        // up on its next frames; both statics are put back at the end for the later tests.
        LevelData.sections = new LevelData[]{section};
        LevelData.currentIndex = 0;
        waitFor(() -> LevelData.anyPaused, 5000);
        // isExhausted((byte) 1) stays false while the script holds the death.
        assertFalse("the dead waits", fritz.isExhausted((byte) 1));
        waitFor(() -> shown().contains("Hilfe"), 5000);
        assertFalse(fritz.isExhausted((byte) 1));
        // Closing the message lets the paused script resume, which releases the held death.
        key(Canvas.FIRE);
        waitFor(() -> fritz.isExhausted((byte) 1), 3000);
        assertFalse(LevelData.anyPaused);
        assertTrue(battle.playerHasControl);
        LevelData.sections = mission;
        LevelData.currentIndex = 1;
    }

    // 11 shows a message and waits until fire closes it
    @Test
    public void f_aMessageHoldsTheScriptUntilFire() throws Exception {
        java.lang.reflect.Method read = LevelData.class.getDeclaredMethod("readSection", DataInputStream.class);
        read.setAccessible(true);
        // One sequencer: show Report, set flag 2, end.
        LevelData.sections = new LevelData[]{(LevelData) read.invoke(null, bytes(1, (short) 3, 11, "Report", 9, 2, 1, 43))};
        LevelData.currentIndex = 0;
        LevelData.dataBytes = new byte[4];
        waitFor(() -> shown().contains("Report"), 3000);
        assertSame(battle.scriptMessage, canvas.currentScreen);
        // Six frames pass with the message still up and flag 2 still clear, so the step after 11
        // has not run.
        frames(6);
        assertEquals(0, LevelData.dataBytes[2]);
        key(Canvas.FIRE);
        waitFor(() -> LevelData.dataBytes[2] == 1, 3000);
        assertSame(battle, canvas.currentScreen);
    }

    // 20 on a unit off the board (99) turns none and goes on to 9 (43 ends); a condition met before a choice (8,
    // two entries) leaves the choice to its own tick and the field to the script
    @Test
    public void fa_aStepOnAUnitOffTheBoardGoesOnAndAConditionMetBeforeAChoiceHoldsTheField() throws Exception {
        LevelData.dataBytes = new byte[4];
        // Flag 2 is 1 after four frames, so the run got past the step on the missing unit.
        run(sequencer((short) 3, 20, 99, 0, 0, 0, 9, 2, 1, 43), 4);
        assertEquals(1, LevelData.dataBytes[2]);
        // Control is handed over first, so the assertion shows that one advance took it away.
        battle.playerHasControl = true;
        sequencer((short) 2, 30, (short) 1, 0, 0, 8, 2, (short) 0, "a", (short) 1, "b").advance((byte) -1);
        assertFalse(battle.playerHasControl);
    }

    // a string pool and unit types past 127 (Item's bytes are unsigned), and a summoned copy of Ганс as the level-6
    // type 130 whose stats are its own
    @Test
    public void fb_aPoolPast127StringsReadsAndASummonedCopyHasStatsOfItsOwn() throws Exception {
        // Item's private string pool is saved here and restored in finally, so later tests keep
        // the mission's names.
        java.lang.reflect.Field pool = Item.class.getDeclaredField("strings");
        pool.setAccessible(true);
        Object strings = pool.get(null);
        // 136 values: the count 130, the 130 strings s0 to s129, then 5 item bytes (1 + 130 + 5).
        Object[] data = new Object[136];
        data[0] = 130;
        for (int i = 0; i < 130; i++) {
            data[1 + i] = "s" + i;
        }
        // The id 130 and name index 129 are both above 127, so they resolve to registry[130] and
        // s129 only when the bytes are read as unsigned.
        Object[] item = {130, 129, 0, 0, 6};
        System.arraycopy(item, 0, data, 131, 5);
        DataInputStream in = bytes(data);
        try {
            Item.loadStrings(in);
            assertEquals("s129", Item.read(in).name);
            assertSame(Item.registry[130], Item.get((byte) 130));
            Player hans = unit(2);
            int stat = hans.stats[5];
            // Raising the copy's stat 5 must leave Ганс's unchanged.
            Player copy = Player.summonCopy(hans, (byte) 6, (byte) 2);
            assertSame(Item.registry[130], copy.unitType);
            copy.stats[5]++;
            assertEquals(stat, hans.stats[5]);
            copy.removeFromBoard();
        } finally {
            // Removes the test-only type from the registry again.
            Item.registry[130] = null;
            pool.set(null, strings);
        }
    }

    @Test
    public void g_theWorldsEventsLoad() {
        // -1 loads the world's events: one section and eight flag bytes.
        LevelData.loadEvent(-1);
        assertEquals(1, LevelData.sections.length);
        assertEquals(8, LevelData.dataBytes.length);
    }

    // last: the mission is over after it
    @Test
    public void z_noEnemyLeftEndsTheMissionInVictory() throws Exception {
        // Loads the mission's events again, because earlier tests swapped sections and flags.
        LevelData.loadEvent(0, 1, true);
        // Units 2 and 3 are the enemy; once both are marked dead, the victory trigger should fire.
        unit(2).markExhausted((byte) 1);
        unit(3).markExhausted((byte) 1);
        waitFor(() -> shown().contains("\u041f\u043e\u0431\u0435\u0434\u0430"), 5000);
        assertTrue(shown(), shown().contains("\u041f\u043e\u0431\u0435\u0434\u0430"));
        waitFor(() -> battle.state == 12, 5000);
        assertEquals(12, battle.state);
    }
}
