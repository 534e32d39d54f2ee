/*
 * Drives the base and its screens with key presses. The helpers step a cursor until the wanted
 * place, hero, menu line, weapon row or item is selected, then fire. Tests run in name order on
 * one game started once, and state carries over: the life upgrade bought in d_ is checked after
 * the save and load of f_, and g_ runs before h_. Each test starts at the base with 5000 gold, so
 * each price is read from the gold left; spending 2000 leaves 3000.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The base between missions and its screens, opened right after New game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseTest extends Phone {
    static Player petrov, ivanov;

    @BeforeClass
    public static void startMission() throws Exception {
        newGame();
        // Both come from the same query: Petrov is entry 0 and Ivanov entry 1 of side 0's units.
        petrov = battle.unitsMatching(0, -1, (byte) 0)[0];
        ivanov = battle.unitsMatching(0, -1, (byte) 0)[1];
    }

    @Before
    public void atTheBase() throws Exception {
        // Gold is reset before every test so that each price can be checked against 5000.
        Player.gold = 5000;
        battle.openBase();
        frames(3);
    }

    static void place(int slot) throws Exception {
        // Steps right until the base cursor is on slot, then fires to open that place.
        while (battle.baseSlot != slot) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
    }

    // the place's hero list, down to the hero, then its commands
    static void hero(int slot, Player p) throws Exception {
        place(slot);
        assertTrue(canvas.currentScreen instanceof ChoiceMenu);
        // The shown list is indexed like unitsMatching(-1, -1, 0). The loop compares the hero at
        // the menu's selection and fails after four steps.
        for (int i = 0; battle.unitsMatching(-1, -1, (byte) 0)[((ChoiceMenu) canvas.currentScreen).sel] != p; i++) {
            assertTrue("the hero is listed", i < 4);
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    static void pick(String label) throws Exception {
        // Steps down until the selected line equals label, and fails once it has stepped as many
        // times as there are lines.
        String[] lines = field(canvas.currentScreen, "lines");
        for (int i = 0; !lines[((MenuPanel) canvas.currentScreen).selected].equals(label); i++) {
            assertTrue(label + " is offered", i < lines.length);
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    // the arsenal's weapon list of p, on row (1, 2 weapons; 4.. kits), then the row's commands
    static void row(Player p, int row) throws Exception {
        hero(1, p);
        // String 28 is the hero command that leads to the arsenal's weapon list.
        pick(Screen.getString(28));
        assertTrue(canvas.currentScreen instanceof ItemSelectMenu);
        while (((ItemSelectMenu) canvas.currentScreen).sel != row) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    // in the list InventoryScreen shows, the item named name
    static void choose(String name) throws Exception {
        java.util.Vector items = field(canvas.currentScreen, "items");
        // Each step compares the template name of the weapon at the screen's selectedIndex with
        // name.
        while (!((Weapon) items.elementAt((Integer) field(canvas.currentScreen, "selectedIndex"))).template.name.equals(name)) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    static String shown() {
        // Joining the lines lets a message wrapped over several lines still be found with
        // contains.
        return String.join("", (String[]) field(canvas.currentScreen, "lines"));
    }

    static Weapon carried(Player p, String name) {
        for (int i = 0; i < p.hand.size(); i++) {
            if (((Weapon) p.hand.elementAt(i)).template.name.equals(name)) {
                return (Weapon) p.hand.elementAt(i);
            }
        }
        return null;
    }

    // on the weapon list: row's commands, then the one labelled label
    static void command(int row, String label) throws Exception {
        while (((ItemSelectMenu) canvas.currentScreen).sel != row) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        pick(label);
    }

    // a refusal shows its message, then goes back by itself
    static void refused(String message) throws Exception {
        assertTrue(canvas.currentScreen instanceof MenuPanel);
        assertTrue(shown(), shown().contains(message));
        // The panel's owner is the screen it goes back to; the wait fails if that takes more than
        // 3 seconds.
        Screen back = ((MenuPanel) canvas.currentScreen).owner;
        waitFor(() -> canvas.currentScreen == back, 3000);
    }

    @Test
    public void a_theBaseShowsItsPlacesAndTheCursorStepsThroughThem() throws Exception {
        // Mode 20 is the base; later tests wait for it after a duel or a load.
        assertSame(battle, canvas.currentScreen);
        assertEquals(20, battle.mode);
        assertEquals("only the heroes are at the base", 2, battle.units.size());
        assertEquals(0, battle.baseSlot);
        key(Canvas.RIGHT);
        assertEquals(1, battle.baseSlot);
        // The cursor sprite moves to place 1's coordinates from ItemType's table, column 0 for x
        // and column 1 for y.
        assertEquals(ItemType.getValue(1, (byte) 0), battle.cursorSprite.x);
        assertEquals(ItemType.getValue(1, (byte) 1), battle.cursorSprite.y);
        key(Canvas.LEFT);
        // Two steps left from place 1 pass place 0 and wrap to place 4, so the base has places 0
        // to 4.
        key(Canvas.LEFT);
        assertEquals("round to the way on", 4, battle.baseSlot);
        ItemType.getById((byte) 2).active = 0;
        // With place 2 made inactive, three steps right from 4 land on 0, then 1, then 3.
        keys(Canvas.RIGHT, 3);
        assertEquals("an inactive place is skipped", 3, battle.baseSlot);
    }

    @Test
    public void b_commandCentreShowsTheHeroAndSpendsItsStatPoints() throws Exception {
        hero(0, ivanov);
        // String 24 opens KitMenu on the chosen hero; the right soft key goes back to the hero's
        // commands.
        pick(Screen.getString(24));
        assertTrue(canvas.currentScreen instanceof KitMenu);
        assertSame(ivanov, field(canvas.currentScreen, "unit"));
        press(RIGHT_SOFT);
        ivanov.statPoints = 3;
        int melee = ivanov.stats[5];
        pick(Screen.getString(31));
        assertTrue(canvas.currentScreen instanceof StatsScreen);
        // Two steps right and a fire open the confirm dialog. Confirming spends two of the three
        // points on stat 5 and leaves one.
        keys(Canvas.RIGHT, 2);
        key(Canvas.FIRE);
        assertSame(StatsScreen.pendingDialog, canvas.currentScreen);
        key(Canvas.FIRE);
        assertTrue("back at the hero's commands", canvas.currentScreen instanceof MenuPanel);
        assertEquals(melee + 2, ivanov.stats[5]);
        assertEquals(1, ivanov.statPoints);
    }

    // Petrov: tonnage 10, a rifle (weight 4); the bayonet weighs 1, the machine gun 8, the sniper rifle 2 and needs level 3
    @Test
    public void c_arsenalSellsWhatFitsTheHeroAndStoresWeapons() throws Exception {
        row(petrov, 2);
        pick(Screen.getString(39));
        MenuPanel text = field(canvas.currentScreen, "detailBox");
        // The description panel must end at least one text line above the bottom, where the soft
        // key labels stand.
        assertTrue("the item text stands above the soft keys", text.anchorY + text.contentHeight <= battle.height - GameUtils.lineHeight);
        choose("\u0428\u0442\u044b\u043a");
        // The first purchase costs 50 and goes into Petrov's hand.
        assertEquals(4950, Player.gold);
        assertNotNull(carried(petrov, "\u0428\u0442\u044b\u043a"));

        command(2, Screen.getString(39));
        choose("\u041f\u0443\u043b\u0435\u043c\u0451\u0442");
        // Each refused buy leaves gold and hand unchanged. The last refusal, with 10 gold against
        // a price of 50, must show string 34.
        refused("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0430 \u0433\u0440\u0443\u0437\u043e\u043f\u043e\u0434\u044c\u0451\u043c\u043d\u043e\u0441\u0442\u044c");
        choose("\u0421\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430");
        refused("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c");
        Player.gold = 10;
        choose("\u0428\u0442\u044b\u043a");
        refused(Screen.getString(34));
        assertEquals(10, Player.gold);
        // Two weapons are in hand: the rifle and the first purchase.
        assertEquals(2, petrov.hand.size());
        press(RIGHT_SOFT);

        // String 99 moves the row's weapon from the hand into the shared Weapon.items store;
        // string 38 takes it back and empties the store.
        command(2, Screen.getString(99));
        assertNull(carried(petrov, "\u0428\u0442\u044b\u043a"));
        assertEquals(1, Weapon.items.size());
        command(2, Screen.getString(38));
        choose("\u0428\u0442\u044b\u043a");
        assertNotNull(carried(petrov, "\u0428\u0442\u044b\u043a"));
        assertEquals(0, Weapon.items.size());
    }

    @Test
    public void d_upgradesShowTheirCostAndPayIt() throws Exception {
        Weapon rifle = carried(petrov, "\u0412\u0438\u043d\u0442\u043e\u0432\u043a\u0430");
        int damage = rifle.getDamage();
        row(petrov, 1);
        pick(Screen.getString(40));
        assertTrue(canvas.currentScreen instanceof UpgradeScreen);
        key(Canvas.RIGHT);
        // One step right selects one upgrade level at 2000, so confirming takes gold from 5000 to
        // 3000.
        assertEquals(2000, (int) (Integer) field(canvas.currentScreen, "totalCost"));
        key(Canvas.FIRE);
        assertSame(UpgradeScreen.dialog, canvas.currentScreen);
        key(Canvas.FIRE);
        assertEquals(3000, Player.gold);
        // One level adds the template's primary byte 8 to the weapon's damage.
        assertEquals(damage + rifle.template.primaryBytes[8], rifle.getDamage());
        Player.gold = 100;
        // A second level with 100 gold is refused, and the weapon stays at level 1.
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        refused(Screen.getString(34));
        assertEquals(1, rifle.level);

        // openBase is called here directly because this test goes on to a second place without
        // another @Before.
        battle.openBase();
        Player.gold = 5000;
        int life = ivanov.maxLife;
        hero(1, ivanov);
        pick(Screen.getString(29));
        key(Canvas.RIGHT);
        assertEquals(2000, (int) (Integer) field(canvas.currentScreen, "totalCost"));
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertEquals(3000, Player.gold);
        // The life upgrade adds a twentieth of maxLife, rounded down: 100 becomes 105 and 119
        // becomes 124.
        assertEquals(life + life / 20, ivanov.maxLife);
    }

    @Test
    public void e_aDuelForMoneyIsFoughtOnTheMapAndAWinPays() throws Exception {
        // as when the mission's script ended it before its last fight was over
        battle.attacker = battle.defender = petrov;
        // turnCount 5 must return after the duel, while the duel counts its own turns from 0.
        battle.attackPending = true;
        battle.turnCount = 5;
        Player.gold = 4700;
        place(2);
        assertTrue(canvas.currentScreen instanceof MenuList);
        // The second entry of place 2's menu starts the duel for money, in mode 51.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitFor(() -> battle.mode == 51, 5000);
        assertEquals(51, battle.mode);
        assertEquals("a duel counts its own turns", 0, battle.turnCount);
        // Record 1 of "jijia" must already hold the base as it stood with 4700 gold, so that
        // Continue goes back there.
        assertTrue("Continue gives back the base it was started from", new String(GameUtils.loadRecord("jijia", 1), "UTF-8").contains(", 4700"));
        Player enemy = battle.unitsMatching(1, -1, (byte) 1)[0];
        assertEquals(3, battle.units.size());
        // With one life left and byte 1 set to 127, a single attack from three cells away finishes
        // the only enemy.
        Player.setLife(enemy, 1);
        petrov.activeCard.template.primaryBytes[1] = 127;
        petrov.setPosition(enemy.gridX - 3, enemy.gridY);
        frames(3);
        assertEquals("no fight of the mission is pending: the hero may act", 0, petrov.state);
        // The cursor moves horizontally, then vertically, onto Petrov; the two fires select him
        // and open his menu.
        keys(petrov.gridX < battle.cursorX ? Canvas.LEFT : Canvas.RIGHT, Math.abs(petrov.gridX - battle.cursorX));
        keys(petrov.gridY < battle.cursorY ? Canvas.UP : Canvas.DOWN, Math.abs(petrov.gridY - battle.cursorY));
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen instanceof MenuPanel, 3000);
        pick("\u0410\u0442\u0430\u043a\u0430");
        key(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof DuelScreen);
        key(Canvas.FIRE);
        waitFor(() -> battle.mode == 20, 10000);
        assertEquals(20, battle.mode);
        // The win pays 300, taking 4700 to 5000; the enemy leaves the board and the mission's turn
        // count of 5 returns.
        assertEquals(5000, Player.gold);
        assertEquals(2, battle.units.size());
        assertEquals("the mission's turn count is back", 5, battle.turnCount);
    }

    @Test
    public void f_saveAndLoadOpenFromTheBaseWithSkillsAndUpgrades() throws Exception {
        // One skill waits to be learnt and another is applied, so both lists must survive the
        // save.
        petrov.pendingEffects.addElement(ItemTemplate.byId(1));
        petrov.applyEffect(ItemTemplate.byId(0));
        int move = Player.getStat(petrov, (byte) 2);
        place(3);
        assertTrue(canvas.currentScreen instanceof MenuList);
        // Place 3's first entry opens the save menu; fire saves, and the menu comes back.
        key(Canvas.FIRE);
        assertSame(MenuList.saveMenu, canvas.currentScreen);
        assertEquals(Screen.getString(65), field(canvas.currentScreen, "title"));
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen == MenuList.saveMenu, 3000);
        press(RIGHT_SOFT);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(Screen.getString(15), field(canvas.currentScreen, "title"));
        int gold = Player.gold;
        // Gold is set to 1 so that the wait can only end once the load has restored the saved
        // gold.
        Player.gold = 1;
        key(Canvas.FIRE);
        waitFor(() -> canvas.currentScreen == battle && battle.mode == 20 && Player.gold == gold, 5000);
        assertEquals("a game saved at the base loads at the base", 20, battle.mode);
        assertEquals(gold, Player.gold);
        // The units are fetched again after the load so that these checks and later tests use the
        // loaded game's units.
        petrov = battle.unitsMatching(0, -1, (byte) 0)[0];
        ivanov = battle.unitsMatching(0, -1, (byte) 0)[1];
        assertEquals("\u041f\u0435\u0440\u0435\u0432\u044f\u0437\u043a\u0430", ((ItemTemplate) petrov.activeEffects.elementAt(0)).name);
        assertSame(ItemTemplate.byId(1), petrov.pendingEffects.elementAt(0));
        // The move stat read before saving must be unchanged, so the applied skill's effect is
        // restored too.
        assertEquals("the learnt march still works", move, Player.getStat(petrov, (byte) 2));
        assertEquals("the life upgrade bought in d_", 1, ivanov.lifeUpgrades);
    }

    // a game saved by hand in a duel loads as that duel with the base's events; a win pays and opens the base it came from
    @Test
    public void h_aDuelSavedByHandLoadsAsTheDuel() throws Exception {
        // The number of script sections before the duel; loading the duel must not add the
        // mission's script.
        int events = LevelData.sections.length;
        battle.turnCount = 7;
        place(2);
        key(Canvas.FIRE);
        // Firing the first entry of place 2 starts the duel in mode 50, unlike the second entry
        // used in e_.
        waitFor(() -> battle.mode == 50 && canvas.currentScreen == battle, 10000);
        TurnTest.battleMenu(1);
        key(Canvas.FIRE);
        keys(Canvas.DOWN, 2);
        key(Canvas.FIRE);
        // After the save from the battle menu, entry 2 of saveSlots must hold 2.
        assertEquals(2, BattleScreen.saveSlots[2]);
        waitFor(() -> canvas.currentScreen == MenuList.saveMenu, 3000);
        press(RIGHT_SOFT);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // Two steps down select the third slot, the one just written.
        keys(Canvas.DOWN, 2);
        Player.gold = 1;
        key(Canvas.FIRE);
        // 5000 is the gold that @Before set before the duel, so reaching it marks the finished
        // load.
        waitFor(() -> canvas.currentScreen == battle && Player.gold == 5000, 10000);
        assertEquals(50, battle.mode);
        assertEquals(3, battle.units.size());
        assertEquals("no mission script", events, LevelData.sections.length);
        // Marking the only enemy exhausted ends the duel as a win: 100 gold is paid and the turn
        // count of 7 returns.
        battle.unitsMatching(1, -1, (byte) 1)[0].markExhausted((byte) 1);
        waitFor(() -> battle.mode == 20, 10000);
        assertEquals(5100, Player.gold);
        assertEquals(7, battle.turnCount);
    }

    // buying over a carried weapon counts only the new one's weight and stores the old one; a higher level opens
    // the sniper rifle; each upgrade level costs more than the one before
    @Test
    public void g_rulesOfWeightLevelAndUpgradeCost() throws Exception {
        row(petrov, 1);
        pick(Screen.getString(39));
        choose("\u041f\u0443\u043b\u0435\u043c\u0451\u0442");
        // Buying into row 1 replaces the rifle: 400 gold is spent, and the rifle goes to the end
        // of Weapon.items.
        assertEquals(4600, Player.gold);
        assertNotNull(carried(petrov, "\u041f\u0443\u043b\u0435\u043c\u0451\u0442"));
        assertEquals("\u0412\u0438\u043d\u0442\u043e\u0432\u043a\u0430", ((Weapon) Weapon.items.lastElement()).template.name);

        // At level 2 the purchase refused for level in c_ goes through, for 600.
        petrov.level = 2;
        command(2, Screen.getString(39));
        choose("\u0421\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430");
        assertNotNull(carried(petrov, "\u0421\u043d\u0430\u0439\u043f\u0435\u0440\u0441\u043a\u0430\u044f \u0432\u0438\u043d\u0442\u043e\u0432\u043a\u0430"));
        assertEquals(4000, Player.gold);

        command(1, Screen.getString(40));
        keys(Canvas.RIGHT, 2);
        // Two upgrade levels add their costs: 2000 for the first and 4000 for the second.
        assertEquals(2000 + 4000, (int) (Integer) field(canvas.currentScreen, "totalCost"));

        battle.turnCount = 5;
        // Place 4 starts the mission in mode 0 and resets the turn count.
        battle.openPlace(4);
        waitFor(() -> battle.mode == 0, 5000);
        assertEquals("the mission fights with a weapon the hero carries", "\u041f\u0443\u043b\u0435\u043c\u0451\u0442", petrov.activeCard.template.name);
        assertEquals(0, battle.turnCount);
    }

    // the hero list and the shop draw with no title
    @Test
    public void i_aListAndAShopWithNoTitleDraw() throws Exception {
        Graphics g = Image.createImage(battle.width, battle.height).getGraphics();
        // Passes if painting with a null title throws nothing.
        new ChoiceMenu((byte) 0, null, battle).paint(g);
        battle.activeUnit = petrov;
        new InventoryScreen((byte) 0, null, battle, InventoryScreen.MODE_EQUIPPABLE).paint(g);
    }
}
