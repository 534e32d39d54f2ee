/*
 * Plays the first mission's opening once, then checks combat and movement rules. It does so both
 * by calling Player's formulas directly and by driving the map cursor, menus and target list with
 * key presses. Tests run in name order on the same board, so several put units and stats back at
 * the end; for example, the enemy returns to (9, 2) with armour 5. place readies a unit to act
 * anywhere. openMenuAt, pick and target walk the usual path from the cursor to the fight preview,
 * and a further fire confirms the fight.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// New game: the first mission's map and the player's turn, played with the phone's keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Phone {
    @BeforeClass
    public static void startMission() throws Exception {
        newGame();
        playOpening();
    }

    static void cursorTo(int x, int y) throws Exception {
        // Moves along x first, then along y, one press per cell.
        keys(x < battle.cursorX ? Canvas.LEFT : Canvas.RIGHT, Math.abs(x - battle.cursorX));
        keys(y < battle.cursorY ? Canvas.UP : Canvas.DOWN, Math.abs(y - battle.cursorY));
    }

    // the unit stands at x, y and may act again, with its action points
    static void place(Player p, int x, int y) throws Exception {
        p.setPosition(x, y);
        // State 0 and full action points (stats[9]) let the unit act again whatever it did before;
        // the frames let the board catch up.
        p.state = 0;
        Player.setActionPoints(p, p.stats[9]);
        frames(3);
    }

    static void openMenuAt(Player p) throws Exception {
        cursorTo(p.gridX, p.gridY);
        // The first fire selects the unit. The second, on its own cell, moves it nowhere and opens
        // its action menu.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen instanceof MenuPanel, 3000);
    }

    static void pick(String label) throws Exception {
        String[] lines = (String[]) field(canvas.currentScreen, "lines");
        // Fails after stepping once per line without reaching label.
        for (int i = 0; !lines[((MenuPanel) canvas.currentScreen).selected].equals(label); i++) {
            assertTrue(label + " is offered", i < lines.length);
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    // steps through the targets to the one wanted, then looks at the fight to come
    static void target(Player enemy) throws Exception {
        // The right key steps through reachableUnits; fire on the wanted enemy opens the fight
        // preview, a DuelScreen.
        for (int i = 0; battle.reachableUnits[battle.targetIndex] != enemy; i++) {
            assertTrue("the enemy is in reach", i < battle.reachableUnits.length);
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
    }

    @Test
    public void a0_newGameShowsTheMapBothSidesAndTheCursor() {
        assertSame(battle, canvas.currentScreen);
        assertEquals(11, battle.state);
        assertEquals(2, battle.unitsMatching(0, -1, (byte) 0).length);
        assertEquals(2, battle.unitsMatching(1, -1, (byte) 1).length);
        assertNotNull(battle.cursorSprite);
        assertSame(unit(0, 0), battle.cellAt(unit(0, 0).gridX, unit(0, 0).gridY));
        // Cells are 24 pixels wide: cursorX 3 puts the sprite at x 72.
        assertEquals(battle.cursorX * 24, battle.cursorSprite.x);
        assertNotNull("images 11 and 12 load with every map", ImageCache.images[11]);
        assertNotNull(ImageCache.images[12]);
    }

    // forest (4,9) gives cover: defence 10, evasion 20; (6,10) is open ground
    @Test
    public void a2_damageFallsWithArmourAndCoverAndACriticalHitsHalfAgainAsHard() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 0);
        Weapon w = rifle.activeCard;
        enemy.setPosition(6, 10);
        int open = Player.calculateDamage(rifle, w, enemy, false);
        // Damage is weapon stat 0 × (400 + skill stats[6]) / 400 − armour stats[0]. Stat 40, skill
        // 20 and armour 5 give 42 − 5 = 37, and a critical gives 37 × 3 / 2 = 55.
        assertEquals(Player.getCardStat(w, 0) * (400 + rifle.stats[6]) / 400 - enemy.stats[0], open);
        assertEquals(open * 3 / 2, Player.calculateDamage(rifle, w, enemy, true));
        enemy.setPosition(4, 9);
        // Forest takes its defence bonus off the open-ground damage, and the result stays above
        // zero.
        assertEquals(open - TileData.getDefenseBonus(4, 9), Player.calculateDamage(rifle, w, enemy, false));
        assertEquals(1, Player.calculateDamage(rifle, w, enemy, false) > 0 ? 1 : 0);
        enemy.stats[0] = 100;
        // Armour 100 would push the damage below zero; it is held at 1.
        assertEquals("the least a hit does", 1, Player.calculateDamage(rifle, w, enemy, false));
        // Armour and position go back so that later tests find the enemy as before.
        enemy.stats[0] = 5;
        enemy.setPosition(9, 2);
    }

    @Test
    public void a3_hitChanceFallsWithEvasionAndCoverAndCriticalChanceRisesWithSkill() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 0);
        Weapon w = rifle.activeCard;
        enemy.setPosition(6, 10);
        int open = Player.calculateHitChance(rifle, w, enemy);
        enemy.setPosition(4, 9);
        // Cover takes the tile's evasion bonus off the hit chance.
        assertEquals(open - TileData.getEvasionBonus(4, 9), Player.calculateHitChance(rifle, w, enemy));
        enemy.setPosition(9, 2);
        // Critical chance is weapon stat 7 plus a quarter of the skill: 10 + 20 / 4 = 15.
        assertEquals(Player.getCardStat(w, 7) + rifle.stats[6] / 4, Player.calculateCritChance(rifle, w));
    }

    @Test
    public void a4_reachCostsMoreInForestStopsAtWaterAndEnemiesAndThePathWalksIt() throws Exception {
        Player p = unit(0, 1), enemy = unit(1, 1);
        p.setPosition(4, 10);
        enemy.setPosition(6, 8);
        frames(3);
        // The reach map is indexed [y][x]. Each cell holds the move left after reaching it, and 0
        // where the unit cannot go.
        byte[][] reach = new byte[battle.mapRows][battle.mapCols];
        p.markReachable(reach);
        assertEquals("open ground costs 1", reach[10][4] - 1, reach[10][5]);
        // From (4, 10), a step right onto open ground leaves one less, and a step up into forest
        // leaves two less.
        assertEquals("forest costs 2", reach[10][4] - 2, reach[9][4]);
        p.setPosition(6, 7);
        enemy.setPosition(5, 7);
        frames(3);
        reach = new byte[battle.mapRows][battle.mapCols];
        p.markReachable(reach);
        // Water and a cell held by an enemy both stay 0.
        assertEquals("water", 0, reach[7][7]);
        assertEquals("an enemy", 0, reach[7][5]);
        battle.overlayMap = reach;
        // The reach map is put in battle.overlayMap for findPathTo and cleared after it.
        java.util.Vector path = p.findPathTo(6, 9, true);
        int x = 6, y = 7;
        for (int i = 0; i < path.size(); i++) {
            // Direction codes: 1 right, 2 down, 3 left, 4 up. Replaying them from (6, 7) must end
            // at (6, 9), packed as y × 100 + x = 906.
            byte dir = ((byte[]) path.elementAt(i))[0];
            x += dir == 1 ? 1 : dir == 3 ? -1 : 0;
            y += dir == 2 ? 1 : dir == 4 ? -1 : 0;
        }
        assertEquals(9 * 100 + 6, y * 100 + x);
        battle.overlayMap = null;
        p.setPosition(3, 9);
        enemy.setPosition(8, 1);
    }

    @Test
    public void a5_targetsAreEnemiesBetweenTheWeaponsLeastAndGreatestRange() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 0), friend = unit(0, 1);
        rifle.setPosition(6, 10);
        enemy.setPosition(7, 10);
        frames(3);
        // The adjacent enemy is inside the rifle's least range.
        assertEquals("too near for a rifle", 0, rifle.getTargets(6, 10, (byte) 0).length);
        enemy.setPosition(6, 7);
        friend.setPosition(6, 8);
        frames(3);
        // At three cells the enemy is the only target; the friend between them is not one.
        assertEquals(1, rifle.getTargets(6, 10, (byte) 0).length);
        assertFalse(rifle.canAttackTarget(rifle.activeCard, friend, 6, 8));
        enemy.setPosition(6, 4);
        frames(3);
        // Six cells away is beyond the greatest range.
        assertEquals("out of range", 0, rifle.getTargets(6, 10, (byte) 0).length);
        rifle.setPosition(2, 10);
        enemy.setPosition(9, 2);
        friend.setPosition(3, 9);
    }

    @Test
    public void b_aSelectedUnitShowsItsReachAndMovesOnlyThere() throws Exception {
        Player p = unit(0, 0);
        Player other = unit(0, 1);
        int x = p.gridX, y = p.gridY;
        cursorTo(x, y);
        key(Canvas.FIRE);
        assertSame(p, battle.activeUnit);
        // The selected unit's own cell is marked in its reach.
        assertTrue(battle.overlayMap[y][x] > 0);
        cursorTo(other.gridX, other.gridY);
        key(Canvas.FIRE);
        // Fire on a cell held by another unit leaves the phase at 1, with no move made.
        assertEquals("a taken cell is refused", 1, battle.phase);
        cursorTo(x + 1, y - 2);
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen instanceof MenuPanel, 3000);
        assertEquals(x + 1, p.gridX);
        assertEquals(y - 2, p.gridY);
        assertSame(p, battle.cellAt(x + 1, y - 2));
        // The right soft key undoes the move.
        press(RIGHT_SOFT);
        assertEquals("back puts the unit where it stood", x, p.gridX);
        assertEquals(y, p.gridY);
    }

    // Ганс's machine gun reaches three cells but costs 4 action points: with 2 he neither promises nor gives an answer
    @Test
    public void c0_thePreviewShowsNoCounterThatTheDefenderCannotPay() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 0);
        place(rifle, enemy.gridX - 3, enemy.gridY);
        Player.setActionPoints(enemy, 2);
        assertTrue(enemy.canAttackTarget(enemy.activeCard, rifle, rifle.gridX, rifle.gridY));
        int life = rifle.life;
        openMenuAt(rifle);
        pick("\u0410\u0442\u0430\u043a\u0430");
        target(enemy);
        // The preview's canHit is false, and the rifle's life is unchanged once the fight is over.
        assertEquals(false, field(canvas.currentScreen, "canHit"));
        key(Canvas.FIRE);
        waitFor(() -> !battle.attackPending, 8000);
        assertEquals(life, rifle.life);
    }

    @Test
    public void c_anAttackLowersLifeByWhatPlayerComputesAndAKillLeavesTheBoard() throws Exception {
        Player rifle = unit(0, 0);
        Player enemy = unit(1, 0);
        place(rifle, enemy.gridX - 3, enemy.gridY);
        // Byte 7 feeds the critical chance (see a3), so -100 keeps every shot ordinary and the
        // expected damage exact.
        rifle.activeCard.template.primaryBytes[1] = 127;
        rifle.activeCard.template.primaryBytes[7] = -100;
        int damage = Player.calculateDamage(rifle, rifle.activeCard, enemy, false);
        int shots = Player.getCardStat(rifle.activeCard, 2);
        int life = enemy.life;
        openMenuAt(rifle);
        pick("\u0410\u0442\u0430\u043a\u0430");
        target(enemy);
        assertTrue(canvas.currentScreen instanceof DuelScreen);
        key(Canvas.FIRE);
        waitFor(() -> !battle.attackPending, 8000);
        // Each of the weapon's stat-2 shots takes damage off the enemy's life, floored at 0: life
        // 100, damage 30 and two shots leave 40.
        assertEquals(Math.max(life - damage * shots, 0), enemy.life);
        assertEquals("the rifle can't answer from three cells", 2, rifle.state);

        // With one life left the next attack kills: the enemy is marked exhausted on side 1 and
        // its cell empties.
        Player.setLife(enemy, 1);
        place(rifle, enemy.gridX - 3, enemy.gridY);
        openMenuAt(rifle);
        pick("\u0410\u0442\u0430\u043a\u0430");
        target(enemy);
        key(Canvas.FIRE);
        waitFor(() -> !battle.attackPending, 8000);
        assertTrue(enemy.isExhausted((byte) 1));
        assertNull(battle.cellAt(enemy.gridX, enemy.gridY));
    }

    // the rifle attacks the enemy three cells to its left, sure to hit
    static void attack(Player rifle, Player enemy) throws Exception {
        openMenuAt(rifle);
        pick("\u0410\u0442\u0430\u043a\u0430");
        target(enemy);
        key(Canvas.FIRE);
        waitFor(() -> !battle.attackPending, 8000);
    }

    static boolean offered(String label) {
        return java.util.Arrays.asList((String[]) field(canvas.currentScreen, "lines")).contains(label);
    }

    @Test
    public void ca_aHitGivesTheExperienceGetMoveCostComputesFromTheDamageDealt() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 1);
        place(rifle, enemy.gridX - 3, enemy.gridY);
        rifle.experience = 0;
        rifle.pendingPoints = 0;
        int damage = Player.calculateDamage(rifle, rifle.activeCard, enemy, false);
        attack(rifle, enemy);
        // Experience grows by damage / 10 + 1, so 37 damage gives 4.
        assertEquals(damage / 10 + 1, rifle.experience);
        assertEquals("the damage dealt is spent", 0, rifle.pendingPoints);
    }

    @Test
    public void cb_anAttackSpendsTheWeaponsActionPointsAndAmmoAndIsNotOfferedWithoutThem() throws Exception {
        Player rifle = unit(0, 0), enemy = unit(1, 1);
        Weapon w = rifle.activeCard;
        place(rifle, enemy.gridX - 3, enemy.gridY);
        int ammo = w.ammo;
        attack(rifle, enemy);
        // An attack takes the template's apCost from full action points, and stat 2 rounds of
        // ammo.
        assertEquals(rifle.stats[9] - w.template.apCost, rifle.actionPoints);
        assertEquals(ammo - Player.getCardStat(w, 2), w.ammo);
        place(rifle, rifle.gridX, rifle.gridY);
        // One point short of apCost, and later an empty weapon, each keep the attack entry out of
        // the menu.
        Player.setActionPoints(rifle, w.template.apCost - 1);
        openMenuAt(rifle);
        assertFalse("no action points", offered("\u0410\u0442\u0430\u043a\u0430"));
        press(RIGHT_SOFT);
        place(rifle, rifle.gridX, rifle.gridY);
        w.ammo = 0;
        openMenuAt(rifle);
        assertFalse("no ammo", offered("\u0410\u0442\u0430\u043a\u0430"));
        press(RIGHT_SOFT);
        w.useAmmo(0, true);
        // The enemy is healed to full for the tests that follow.
        Player.setLife(enemy, enemy.maxLife);
    }

    @Test
    public void d_enoughExperienceLevelsUpAndStatsScreenSpendsThePoints() throws Exception {
        Player rifle = unit(0, 0);
        Player enemy = unit(1, 1);
        place(rifle, enemy.gridX - 3, enemy.gridY);
        int level = rifle.level;
        // One experience short of expForLevel, so the attack's gain crosses it and StatsScreen
        // opens.
        rifle.experience = (short) (BattleScreen.expForLevel(rifle, rifle.level) - 1);
        int melee = rifle.stats[5];
        openMenuAt(rifle);
        pick("\u0410\u0442\u0430\u043a\u0430");
        target(enemy);
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen instanceof StatsScreen, 10000);
        assertEquals(level + 1, rifle.level);
        // A level brings 3 stat points; two go to stat 5, as in BaseTest.b_.
        assertEquals(3, rifle.statPoints);
        assertEquals("the race's skill of the new level waits to be learnt", 1, rifle.pendingEffects.size());
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertSame(StatsScreen.pendingDialog, canvas.currentScreen);
        key(Canvas.FIRE);
        assertSame(battle, canvas.currentScreen);
        assertEquals(melee + 2, rifle.stats[5]);
        assertEquals(1, rifle.statPoints);
    }

    @Test
    public void da_aLearntMarchRaisesMove() throws Exception {
        Player rifle = unit(0, 0);
        int move = Player.getStat(rifle, (byte) 2);
        // Four steps down and one right select the waiting skill; the two fires learn it, which
        // raises move by one.
        canvas.setScreen(new StatsScreen(rifle, null, battle));
        keys(Canvas.DOWN, 4);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertSame(battle, canvas.currentScreen);
        assertEquals(move + 1, Player.getStat(rifle, (byte) 2));
    }

    @Test
    public void e0_aRefusedItemSendsTheUnitBackToItsActionMenu() throws Exception {
        Player p = unit(0, 1);
        // no critical counter in the enemy's turn to come: the kit's 15 and a hit stay short of a level
        p.activeCard.template.primaryBytes[7] = -100;
        place(p, 3, 9);
        Player.setLife(p, p.maxLife);
        openMenuAt(p);
        pick("\u041f\u0440\u0435\u0434\u043c\u0435\u0442");
        pick("\u0410\u043f\u0442\u0435\u0447\u043a\u0430");
        // The item is refused, so the unit goes back to its actionMenu, still in state 0.
        waitFor(() -> canvas.currentScreen == field(battle, "actionMenu"), 5000);
        assertSame(field(battle, "actionMenu"), canvas.currentScreen);
        assertEquals(0, p.state);
        press(RIGHT_SOFT);
    }

    @Test
    public void e_aUnitUsesItsFirstAidKitAndTheLevelItBringsIsShown() throws Exception {
        Player p = unit(0, 1);
        place(p, 3, 9);
        Player.setLife(p, p.maxLife - 40);
        int level = p.level;
        // One experience short again, so using the kit brings a level.
        p.experience = (short) (BattleScreen.expForLevel(p, level) - 1);
        openMenuAt(p);
        pick("\u041f\u0440\u0435\u0434\u043c\u0435\u0442");
        key(Canvas.FIRE);
        // From 40 below maxLife the kit heals 30, leaving 10 below, and the unit ends in state 2.
        assertEquals(p.maxLife - 10, p.life);
        assertEquals("the kit is used up", 2, p.state);
        waitFor(() -> canvas.currentScreen instanceof StatsScreen, 10000);
        assertEquals(level + 1, p.level);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertSame(battle, canvas.currentScreen);
    }

    @Test
    public void e2_aUnitUsesItsSkillThroughMoveTask() throws Exception {
        Player p = unit(0, 0);
        // Waits out the enemy's turn so that the unit's menu can open.
        waitFor(() -> !battle.aiTurn && canvas.currentScreen == battle, 15000);
        place(p, 2, 10);
        Player.setLife(p, p.maxLife - 30);
        Player.setActionPoints(p, p.stats[9]);
        openMenuAt(p);
        pick("\u041f\u0440\u0435\u0434\u043c\u0435\u0442");
        pick("\u041f\u0435\u0440\u0435\u0432\u044f\u0437\u043a\u0430");
        waitFor(() -> p.state == 2, 5000);
        // The skill heals 20 and costs 2 action points.
        assertEquals(p.maxLife - 10, p.life);
        assertEquals(p.stats[9] - 2, p.actionPoints);
    }

    @Test
    public void f_unitInfoShowsTheUnitInKitMenu() throws Exception {
        Player p = unit(0, 1);
        waitFor(() -> !battle.aiTurn && canvas.currentScreen == battle, 15000);
        place(p, p.gridX, p.gridY);
        openMenuAt(p);
        pick("\u0418\u043d\u0444\u043e");
        assertTrue(canvas.currentScreen instanceof KitMenu);
        assertSame(p, field(canvas.currentScreen, "unit"));
    }

    // a label of type 5 bounces to rest and goes; a frame aligns to the centre, and mirrored top to bottom; a
    // rectangle overlaps another where that one stands
    @Test
    public void g_effectsBounceFramesAlignAndRectanglesOverlapWhereTheyStand() throws Exception {
        Sprite label = Sprite.createLabel("7", 0, -2, (byte) -1);
        label.animType = 5;
        // Capped at 50 updates, so a label that never stops fails the test instead of hanging it.
        for (int i = 0; i < 50 && label.alive; i++) {
            label.update();
        }
        assertFalse(label.alive);
        Sprite2 frame = Sprite2.loadImage("base");
        frame.align(Graphics.HCENTER | Graphics.VCENTER, frame.width + 10, frame.height + 20);
        // Centred in an area 10 wider and 20 taller, the frame sits at (5, 10), packed as 510.
        assertEquals(5 * 100 + 10, (Integer) field(frame, "posX") * 100 + (Integer) field(frame, "posY"));
        Sprite2 flipped = new Sprite2(Sprite2.loadImage("base"), 2);
        flipped.align(Graphics.TOP, frame.width, frame.height + 20);
        // Mirrored top to bottom (mode 2) and anchored TOP in an area 20 taller, the frame lands
        // at y 20, the bottom of the area.
        assertEquals(20, (int) (Integer) field(flipped, "posY"));
        // With each rectangle given as x, y, width, height, (0,0,10,10) and (50,50,10,10) are
        // apart, while (45,45,10,10) reaches into (50,50,10,10).
        assertFalse(SpriteAnimation.intersects(0, 0, 10, 10, 50, 50, 10, 10));
        assertTrue(SpriteAnimation.intersects(45, 45, 10, 10, 50, 50, 10, 10));
    }
}
