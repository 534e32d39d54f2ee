/*
 * Plays the first mission past its opening through the phone's keys: the enemy's turn and its
 * choice of target, saving to a slot, loading and Continue from the main menu, then victory, the
 * base and defeat. Tests run in name order on the one game that startMission begins, so units,
 * turn counts, save slots and records carry over from one test to the next. battleMenu reaches the
 * in-battle menu from the top-left cell. The entries used are 0 to end the turn, 1 to save and 3
 * to leave for the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The enemy's turn, the end of a mission, saving and loading.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest extends Phone {
    @BeforeClass
    public static void startMission() throws Exception {
        newGame();
        playOpening();
    }

    // fire on an empty cell opens the in-battle menu; the entry index is picked
    static void battleMenu(int entry) throws Exception {
        // Waits for the player's own phase with no enemy turn running, so the key presses reach
        // the battle itself.
        waitFor(() -> canvas.currentScreen == battle && battle.phase == 0 && !battle.aiTurn, 5000);
        // LEFT pressed cursorX times and UP pressed cursorY times bring the cursor to cell (0, 0),
        // one cell per press; that cell is taken to be empty.
        keys(Canvas.LEFT, battle.cursorX);
        keys(Canvas.UP, battle.cursorY);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MenuPanel);
        keys(Canvas.DOWN, entry);
        key(Canvas.FIRE);
    }

    static void mainMenuItem(int id) throws Exception {
        // Works like MainMenuTest's turnTo, but on whatever main menu is current and without an
        // assertion; FIRE then opens the item it reached.
        for (int i = 0; i < 10 && !Screen.getString(id).equals(((String[]) field(canvas.currentScreen, "itemTitles"))[((Integer) field(canvas.currentScreen, "selectedIndex")).intValue()]); i++) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
    }

    @Test
    public void a_endingTheTurnLetsTheEnemyWalkOnceAndStrikeThenGivesControlBack() throws Exception {
        Player ours = unit(0, 0), enemy = unit(1, 0), far = unit(1, 1);
        int farX = far.gridX, farY = far.gridY;
        ours.setPosition(6, 6);
        enemy.setPosition(9, 2);
        enemy.activeCard.template.primaryBytes[1] = 127;
        // Manhattan distance from the enemy at (9, 2) to our unit at (6, 6) is 3 + 4 = 7; the
        // enemy must end nearer than that.
        int before = Math.abs(enemy.gridX - 6) + Math.abs(enemy.gridY - 6);
        int life = ours.life;
        battleMenu(0);
        assertTrue(battle.aiTurn);
        waitFor(() -> !battle.aiTurn, 15000);
        assertTrue("the enemy came nearer", Math.abs(enemy.gridX - 6) + Math.abs(enemy.gridY - 6) < before);
        assertTrue("and hit", ours.life < life);
        // The second enemy moves at most stats[2] cells in total.
        assertTrue("one walk, within its move", Math.abs(far.gridX - farX) + Math.abs(far.gridY - farY) <= far.stats[2]);
        assertEquals(1, battle.turnCount);
        assertEquals(0, ours.state);
        assertSame(battle, canvas.currentScreen);
    }

    @Test
    public void b_theEnemyStrikesTheTargetThatScoresBest() throws Exception {
        Player weak = unit(0, 0), strong = unit(0, 1), enemy = unit(1, 0), other = unit(1, 1);
        other.setPosition(11, 0);
        // Both targets are three cells from the enemy at (6, 2): (6, 5) is 0 + 3 and (7, 4) is 1 +
        // 2, so distance cannot decide between them.
        enemy.setPosition(6, 2);
        weak.setPosition(6, 5);
        strong.setPosition(7, 4);
        Player.setLife(weak, weak.maxLife);
        Player.setLife(strong, strong.maxLife);
        // Adding 5 to the strong unit's stat 0 makes scoreTarget rank it above the weak one, which
        // is checked before the turn ends.
        strong.stats[0] += 5;
        assertTrue(Player.scoreTarget(strong, 0, 0, enemy) > Player.scoreTarget(weak, 0, 0, enemy));
        battleMenu(0);
        waitFor(() -> !battle.aiTurn, 15000);
        assertEquals(weak.maxLife, weak.life);
        assertTrue(strong.life < strong.maxLife);
    }

    @Test
    public void c_saveToAnEmptySlotThenAgainAsksAndNoKeepsTheOldSave() throws Exception {
        battleMenu(1);
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MenuList);
        // -1 marks slot 0 as empty; after the save it holds 0.
        assertEquals(-1, BattleScreen.saveSlots[0]);
        key(Canvas.FIRE);
        assertEquals(0, BattleScreen.saveSlots[0]);
        // Record 2 receives slot 0's save; its bytes are kept for comparison.
        byte[] first = GameUtils.loadRecord("jijia", 2);
        assertTrue(BattleScreen.saveNames[0].startsWith("\u041c\u0438\u0441\u0441\u0438\u044f 1\n"));
        waitFor(() -> canvas.currentScreen instanceof MenuList, 3000);
        // The gold change makes the next save differ from the first.
        Player.gold += 77;
        key(Canvas.FIRE);
        assertSame(battle.confirmDialog, canvas.currentScreen);
        // Saving to a used slot asks first; answering no leaves record 2 unchanged.
        press(RIGHT_SOFT);
        assertArrayEquals(first, GameUtils.loadRecord("jijia", 2));
        // Saving again and answering yes overwrites the record.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertFalse(java.util.Arrays.equals(first, GameUtils.loadRecord("jijia", 2)));
    }

    @Test
    public void d_loadingFromTheMainMenuRestoresTheSavedGame() throws Exception {
        waitFor(() -> canvas.currentScreen instanceof MenuList, 3000);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        Player p = unit(0, 1);
        int x = p.gridX, life = p.life, gold = Player.gold, turn = battle.turnCount;
        battleMenu(3);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        // Moving the unit one column and setting gold to 1 make the restored game distinguishable
        // from the live one.
        p.setPosition(x == 0 ? 1 : 0, p.gridY);
        Player.gold = 1;
        // String 15 is the load item; FIRE then loads slot 0, which c_ saved.
        mainMenuItem(15);
        key(Canvas.FIRE);
        // Gold coming back is the sign that the save was read.
        waitFor(() -> canvas.currentScreen == battle && Player.gold == gold, 5000);
        assertTrue("the script goes on where it was", LevelData.currentIndex > 0);
        Player q = unit(0, 1);
        assertEquals(x, q.gridX);
        assertEquals(life, q.life);
        assertEquals(gold, Player.gold);
        assertEquals(turn, battle.turnCount);
    }

    @Test
    public void e_continueResumesTheLastGame() throws Exception {
        battleMenu(0);
        waitFor(() -> !battle.aiTurn, 15000);
        int turn = battle.turnCount;
        battleMenu(3);
        assertTrue(BattleScreen.canContinue);
        canvas.setScreen(new MainMenuScreen());
        // -1 matches no saved turn, so the wait passes only once Continue has restored the count.
        battle.turnCount = -1;
        mainMenuItem(14);
        // Continue shows the map before it loads the game (whose restartLevel sets the counter to 0 first)
        waitFor(() -> canvas.currentScreen == battle && battle.turnCount == turn, 10000);
        assertEquals(turn, battle.turnCount);
    }

    @Test
    public void f_noEnemyLeftIsAVictoryThatLeadsToTheBaseToContinueNoOwnUnitLeftADefeat() throws Exception {
        // Both enemies are marked dead, leaving none.
        for (int i = 0; i < 2; i++) {
            unit(1, i).markExhausted((byte) 1);
        }
        waitFor(() -> battle.state == 12 && canvas.currentScreen instanceof MenuPanel, 3000);
        assertTrue(canvas.currentScreen instanceof MenuPanel);
        press(RIGHT_SOFT);
        assertSame(battle, canvas.currentScreen);
        // Mode 20 is the base that victory leads to.
        assertEquals(20, battle.mode);
        int gold = Player.gold;
        // Gold is set to 1 so its return shows that Continue reloaded the game.
        Player.gold = 1;
        canvas.setScreen(new MainMenuScreen());
        mainMenuItem(14);
        waitFor(() -> Player.gold == gold && battle.mode == 20, 5000);
        assertEquals("Continue opens the base", 20, battle.mode);
        // LEFT moves the base selection to slot 4, where FIRE starts a battle in mode 0.
        while (battle.baseSlot != 4) {
            key(Canvas.LEFT);
        }
        key(Canvas.FIRE);
        waitFor(() -> battle.mode == 0 && canvas.currentScreen == battle, 5000);
        playOpening();
        assertEquals(2, battle.unitsMatching(1, -1, (byte) 1).length);
        for (int i = 0; i < 2; i++) {
            // With both own units dead it is a defeat, state 13.
            unit(0, i).markExhausted((byte) 1);
        }
        waitFor(() -> battle.state == 13 && canvas.currentScreen instanceof MenuPanel, 3000);
        press(RIGHT_SOFT);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertFalse("nothing to continue after a defeat", BattleScreen.canContinue);
    }
}
