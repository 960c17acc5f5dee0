/*
 * Checks the colony side of England's mission 0 through key presses on the running game:
 * colonizing island 5, moving peasants between ship and colony, and the colony screen's building,
 * training, trade and upgrade pages. Helpers read private fields by reflection and pick list
 * entries by pressing down until the game's selection index matches. They return to the category
 * list with the right soft key. The last two tests call the cost helpers directly, and invoke the
 * enemy's income step by reflection while the game is paused.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ColonyTest {

    /** Island 5 of the mission maps is the one nearest the player's start: food, template kind 0. */
    private static final int ISLAND = 5;

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    @Before
    public void englandMissionZero() {
        // Every test starts the mission afresh, so each one colonizes island 5 anew.
        Emulator.startOnSea(0, 0);
    }

    private static int tile(int cell) {
        // The tile byte is masked with 0xff so that codes above 127 read as positive numbers.
        return ((byte[]) Emulator.get(GameCanvas.class, "tileData"))[cell] & 0xff;
    }

    private static int placeCell(String table) {
        // Reads island 5's cell from the game's private per-island table named by table.
        return ((int[]) Emulator.get(GameCanvas.class, table))[ISLAND];
    }

    /** Sails from the start into island 5 and answers yes to the colonize question. */
    private static Slot colonize() {
        Emulator.colonizeNearestIsland();
        assertEquals(ISLAND, GameCanvas.selectedIsland);
        return GameCanvas.findColonyByIsland(ISLAND);
    }

    /** # takes the view to the colony, fire opens its screen; back with the right soft key. */
    private static void openColonyScreen() {
        Emulator.press('#');
        // Fire is pressed only after cursorMode reaches 2, the state in which the view has reached
        // the colony.
        Emulator.waitFor("the view at the colony", () -> (Integer) Emulator.get(GameCanvas.class, "cursorMode") == 2, 5000);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.screenState);
        assertEquals(0, ColonyScreen.pageState);
    }

    private static void category(int index) {
        // Entries are reached by pressing down until the game's own index matches, so the key
        // order never has to be counted.
        while (ColonyScreen.selectedCategory != index) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Building page 4 asks for confirmation. The second fire tries the build, any resulting
     * message is closed, and two right soft keys lead back to the category list for the next call.
     */
    private static void build(int listIndex) {
        category(0);
        while (ColonyScreen.selectedBuilding != listIndex) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(4, ColonyScreen.pageState);
        Emulator.press(Emulator.FIRE);
        Emulator.closeMessages();
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
    }

    @Test
    public void sailingIntoAFreeIslandAndConfirmingMakesItAColony() {
        Slot colony = colonize();
        assertEquals(1, GameCanvas.islandOwned[ISLAND]);
        assertEquals(1, GameCanvas.colonies.size());
        assertEquals(ISLAND, colony.index);
        // The flag takes two tiles: 66 on the island's flag cell and 67, the player's flag, on the
        // next cell.
        assertEquals("the player's flag", 67, tile(GameCanvas.islandFlagCells[ISLAND] + 1));
        assertEquals(66, tile(GameCanvas.islandFlagCells[ISLAND]));
    }

    @Test
    public void shipMenuListsUnitsAndLandsThemOnTheColonyUnderTheShip() {
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.screenState);
        // menuTab is private and read by reflection. Down and fire switch to tab 1, and two right
        // soft keys close the menu back to screenState 0.
        assertEquals("away from a colony the menu lists the units", 0, Emulator.get(GameCanvas.class, "menuTab"));
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, Emulator.get(GameCanvas.class, "menuTab"));
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        assertEquals(0, GameCanvas.screenState);

        Slot colony = colonize();
        Emulator.press(Emulator.FIRE);
        assertEquals("at a colony the menu opens on the transfer tab", 2, Emulator.get(GameCanvas.class, "menuTab"));
        // With the peasants row selected, two down presses leave 18 peasants on the ship and 2 on
        // the colony. Up would move one back, but it is refused while no colony has houses, and
        // the count stays at 18.
        GameCanvas.shipSlot = 0;
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(18, GameCanvas.shipTroops[0]);
        assertEquals(2, colony.levels[0]);
        Emulator.press(Emulator.UP);
        assertEquals("no house on any colony: no room on the ship", "There is no space in the ship!", GameCanvas.messageText);
        assertEquals(18, GameCanvas.shipTroops[0]);
    }

    @Test
    public void colonyScreenBuildsTrainsTradesAndResearches() {
        Slot colony = colonize();
        openColonyScreen();
        assertSame(colony, GameCanvas.selectedColony);

        // Houses, entry 3 of the list, cost 100 wood: 99 is refused and nothing is paid. From 3000
        // the build takes 100 of resource 0 and 50 of resource 3.
        GameCanvas.shipResources[0] = 99;
        build(3);
        assertFalse("Houses cost 100 wood", colony.done[0]);
        assertEquals(99, GameCanvas.shipResources[0]);
        GameCanvas.shipResources[0] = 3000;
        build(3);
        assertTrue(colony.done[0]);
        assertArrayEquals(new int[]{2900, 3000, 3000, 2950}, GameCanvas.shipResources);
        // Each finished building draws its tiles at its island's cell from a per-building table:
        // houses 64 and 65 side by side, extraction 86, and garrison 92 with 108 at the cell 128
        // further on.
        assertEquals(64, tile(placeCell("housesCells")));
        assertEquals(65, tile(placeCell("housesCells") + 1));
        build(1);
        assertTrue(colony.done[3]);
        assertEquals(86, tile(placeCell("extractionCells")));
        build(2);
        assertTrue(colony.done[4]);
        assertEquals(92, tile(placeCell("garrisonCells")));
        assertEquals(108, tile(placeCell("garrisonCells") + 128));

        // Category 1 opens training page 2; fire shows page 5, where fire trains one peasant for
        // 100 food.
        category(1);
        assertEquals(2, ColonyScreen.pageState);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, ColonyScreen.pageState);
        int food = GameCanvas.shipResources[1];
        Emulator.press(Emulator.FIRE);
        assertEquals(1, colony.levels[0]);
        assertEquals(food - 100, GameCanvas.shipResources[1]);
        // On transfer page 7, down moves a peasant to the colony and up takes it back.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("transfer between ship and island", 7, ColonyScreen.pageState);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, colony.levels[0]);
        Emulator.press(Emulator.UP);
        assertEquals(1, colony.levels[0]);
        // With the ship cursor on column 0, right moves it to column 1, and the right soft key
        // returns to that column's details, infantry. Fire then trains one infantry, and the
        // peasant count stays at 1.
        ColonyScreen.shipCursor = 0;
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT_SOFT);
        assertEquals("back on the details of the column under the cursor", 1, ColonyScreen.selectedUnitType);
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        assertEquals("the infantry shown is built", 1, colony.levels[1]);
        assertEquals("not the peasants picked before", 1, colony.levels[0]);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);

        category(2);
        assertEquals(3, ColonyScreen.pageState);
        Emulator.press(Emulator.RIGHT_SOFT);

        category(3);
        assertEquals(6, ColonyScreen.pageState);
        // Trade from slot 0: right, down and fire exchange 100 of resource 0 for 10 of resource 1.
        ColonyScreen.cursorSlot = 0;
        int[] before = GameCanvas.shipResources.clone();
        Emulator.press(Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(before[0] - 100, GameCanvas.shipResources[0]);
        assertEquals(before[1] + 10, GameCanvas.shipResources[1]);
        Emulator.press(Emulator.RIGHT_SOFT);

        category(4);
        assertEquals(8, ColonyScreen.pageState);
        // Upgrade 0 needs 10000 gold, so 9999 is refused. With every resource at 100000, six
        // rounds of fire and right buy the six upgrades in turn.
        GameCanvas.shipResources[2] = 9999;
        Emulator.press(Emulator.FIRE);
        assertFalse("upgrade 0 costs 10000 gold", ColonyScreen.upgradeDone[0]);
        Emulator.closeMessages();
        for (int i = 0; i < 4; i++) {
            GameCanvas.shipResources[i] = 100000;
        }
        int speed = GameCanvas.heroMoveSpeed;
        int income = GameCanvas.incomeMultiplier;
        for (int upgrade = 0; upgrade < 6; upgrade++) {
            Emulator.press(Emulator.FIRE, Emulator.RIGHT);
        }
        for (int upgrade = 0; upgrade < 6; upgrade++) {
            assertTrue(ColonyScreen.upgradeDone[upgrade]);
        }
        // The upgrades' effects are one more hero speed, a player damage table of {4,3,15,30},
        // cost row 4 cut from 300 to 150 each, and one more income multiplier.
        assertEquals(speed + 1, GameCanvas.heroMoveSpeed);
        assertArrayEquals(new int[]{4, 3, 15, 30}, Battle.playerDamage);
        assertArrayEquals(new int[]{150, 150, 150, 150}, ColonyScreen.unitCosts[4]);
        assertEquals(income + 1, GameCanvas.incomeMultiplier);

        // A new campaign has to restore the base attack, the 300 cost row and the upgrade flags.
        Emulator.toMainMenu();
        Emulator.startCampaign(0, 0);
        assertArrayEquals("a new game starts from the base attack", Battle.unitAttackBase, Battle.playerDamage);
        assertArrayEquals(new int[]{300, 300, 300, 300}, ColonyScreen.unitCosts[4]);
        assertFalse(ColonyScreen.upgradeDone[2]);
    }

    @Test
    public void colonyWithExtractionAddsItsPeasantsTimesTheMultiplierEveryThreeSeconds() {
        Slot colony = colonize();
        // Seven peasants on a colony with extraction, so each income tick adds 7 times
        // incomeMultiplier food.
        colony.levels[0] = 7;
        openColonyScreen();
        build(1);
        assertTrue(colony.done[3]);
        Emulator.press(Emulator.RIGHT_SOFT);
        long tick = GameCanvas.lastTickMillis;
        // The first wait lines up with a tick, so the food read next falls between two ticks. The
        // second wait then covers exactly one interval of at least 3000 ms and one tick's income.
        Emulator.waitFor("an income tick", () -> GameCanvas.lastTickMillis != tick, 4000);
        int food = GameCanvas.shipResources[1];
        long next = GameCanvas.lastTickMillis;
        Emulator.waitFor("the next income tick", () -> GameCanvas.lastTickMillis != next, 4000);
        assertTrue(GameCanvas.lastTickMillis - next >= 3000);
        assertEquals(food + 7 * GameCanvas.incomeMultiplier, GameCanvas.shipResources[1]);
    }

    @Test
    public void costsAreCheckedAgainstEveryResourceAndPaidInFull() {
        // These three checks pin building 1's cost to exactly 100 of resource 0 and 50 of resource
        // 3, with nothing else: 99 or 49 fails even though the other amounts are plentiful. Paying
        // unit 2 from 300 each leaves {280,200,250,250}, so it costs {20,100,50,50}.
        assertTrue(ColonyScreen.canAfford(1, new int[]{100, 0, 0, 50}, ColonyScreen.buildCosts));
        assertFalse(ColonyScreen.canAfford(1, new int[]{99, 900, 900, 900}, ColonyScreen.buildCosts));
        assertFalse(ColonyScreen.canAfford(1, new int[]{900, 900, 900, 49}, ColonyScreen.buildCosts));
        int[] resources = {300, 300, 300, 300};
        ColonyScreen.payCost(2, resources, ColonyScreen.unitCosts);
        assertArrayEquals(new int[]{280, 200, 250, 250}, resources);
    }

    @Test
    public void enemyIncomeGoesToTheResourceOfItsIslandKindAndItsStockNeverFallsBelowTen() throws Exception {
        // The left soft key pauses the game so that its thread runs no income step while the enemy
        // colony list is replaced; the second press at the end resumes play.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("paused: nothing else moves", (Boolean) Emulator.get(GameCanvas.class, "paused"));
        Scheduler.enemyColonies.removeAllElements();
        // Island 5 has extraction and island 6 has none; both hold 6 peasants. One call adds 6
        // times upkeepMultiplier to resource 1 for island 5 and leaves resource 3 unchanged for
        // island 6. It also lifts resource 0 from -5 up to the floor of 10.
        Slot food = new Slot(ISLAND);
        food.levels[0] = 6;
        food.done[3] = true;
        Slot idle = new Slot(ISLAND + 1);
        idle.levels[0] = 6;
        Scheduler.enemyColonies.addElement(food);
        Scheduler.enemyColonies.addElement(idle);
        GameCanvas.enemyResources[0] = -5;
        GameCanvas.enemyResources[1] = 100;
        GameCanvas.enemyResources[3] = 100;
        java.lang.reflect.Method income = GameCanvas.class.getDeclaredMethod("collectFleetIncome");
        income.setAccessible(true);
        income.invoke(null);
        assertEquals(100 + 6 * GameCanvas.upkeepMultiplier, GameCanvas.enemyResources[1]);
        assertEquals("no extraction on the metal island", 100, GameCanvas.enemyResources[3]);
        assertEquals(10, GameCanvas.enemyResources[0]);
        Scheduler.enemyColonies.removeAllElements();
        Emulator.press(Emulator.LEFT_SOFT);
    }
}
