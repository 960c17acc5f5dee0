/*
 * Drives battles of England's mission 1 in the running game and checks the results in the game's
 * static fields. Each test starts the mission afresh. The first test sails into the enemy island
 * and fights using keys. The others open a battle directly with chosen armies, overwrite the unit
 * positions once loading ends, and set the cursor before pressing fire. Hit points, unit counts
 * and the enemy's route are read back after waiting for the game's thread to act.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BattleTest {

    /** In England's mission 1 the enemy holds island 10, two cells below-left of the start. */
    private static final int ISLAND = 10;

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    @Before
    public void englandMissionOne() {
        // Mission 1 can only be picked from the mission list once it is unlocked, so this is set
        // before every start.
        GameCanvas.bestEnglandMission = 1;
        Emulator.startOnSea(0, 1);
    }

    private static void sailIntoTheEnemyIslandAndAttack() {
        // When the ship starts above y 780 it first sails down into the island's row, so the
        // leftward sail reaches the island; after an earlier attack it may already be in that row.
        if (Emulator.heroY() < 780) {
            Emulator.hold(Emulator.DOWN, "the ship in the island's row", () -> Emulator.heroY() > 780);
        }
        // Holding left stops as soon as the attack question (message action 102) is up; the left
        // soft key then answers it.
        Emulator.hold(Emulator.LEFT, "the attack question",
                () -> GameCanvas.messageShown && GameCanvas.messageAction == 102);
        assertEquals(ISLAND, GameCanvas.selectedIsland);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.loaded();
    }

    /** A battle against island 10's fleet with the given armies, units placed on chosen cells. */
    private static void battle(int[] mine, int[][] myCells, int[] theirs, int[][] theirCells) {
        // The island is set before the battle starts, as in an attack from the sea, and the
        // positions are written only once loading has ended.
        GameCanvas.selectedIsland = ISLAND;
        Battle.startBattle(true, mine, theirs, ISLAND);
        Emulator.loaded();
        for (int i = 0; i < 4; i++) {
            // Each cell is cloned so that a unit moving in battle cannot change a shared table
            // such as LEFT_SIDE, which later battles reuse.
            Battle.playerPositions[i] = myCells[i].clone();
            Battle.enemyPositions[i] = theirCells[i].clone();
        }
    }

    private static void fireAt(int x, int y) {
        // The cursor is placed directly instead of being steered there by keys; fire then acts on
        // that cell.
        Battle.cursorX = x;
        Battle.cursorY = y;
        Emulator.press(Emulator.FIRE);
    }

    private static final int[][] LEFT_SIDE = {{0, 1}, {0, 2}, {0, 5}, {0, 6}};

    @Test
    public void attackingAnEnemyIslandFightsOnTheFieldAndEndsBackOnTheSeaMap() {
        // The ship's army is copied before the attack; the checks below pair battle slot 0 with
        // troop index 1 and slot 2 with troop index 3.
        int[] ship = GameCanvas.shipTroops.clone();
        sailIntoTheEnemyIslandAndAttack();
        assertEquals(3, GameCanvas.screenState);
        assertNotNull("battle art loaded", Battle.backgroundImage);
        assertEquals(ship[1], Battle.playerUnits[0]);
        assertEquals(ship[3], Battle.playerUnits[2]);
        assertTrue(Battle.isPlayerTurn);
        for (int i = 0; i < 4; i++) {
            assertTrue("every unit starts on the 7x7 field", Battle.playerPositions[i][0] < 7 && Battle.enemyPositions[i][0] < 7);
        }

        int unit = Battle.selectedUnit;
        int x = Battle.playerPositions[unit][0];
        int y = Battle.playerPositions[unit][1];
        // Moves the selected unit one cell along its column: to row 2 if it stands on row 1,
        // otherwise to the row above. The waits show that this move hands the turn to the enemy.
        fireAt(x, y == 1 ? 2 : y - 1);
        Emulator.waitFor("the enemy's turn", () -> !Battle.isPlayerTurn, 3000);
        Emulator.waitFor("the player's turn again", () -> Battle.isPlayerTurn, 10000);

        // The right soft key opens the battle menu and the left soft key takes its first choice.
        // This ends the battle as a loss and leaves island 10 with owner 2.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Battle.menuOpen);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.loaded();
        assertEquals(0, GameCanvas.screenState);
        assertEquals("a loss is reported", "Вы проиграли...", GameCanvas.messageText);
        assertEquals(2, GameCanvas.islandOwned[ISLAND]);
        Emulator.closeMessages();

        // With levels 1 to 4 of the island's fleet cleared, the second attack meets no troops, so
        // the island changes owner with no battle screen and no load.
        Slot fleet = GameCanvas.findFleetByIsland(ISLAND);
        for (int i = 1; i < 5; i++) {
            fleet.levels[i] = 0;
        }
        sailIntoTheEnemyIslandAndAttack();
        assertEquals("an unguarded island falls at once", 1, GameCanvas.islandOwned[ISLAND]);
        assertEquals(0, GameCanvas.screenState);
        assertFalse(GameCanvas.loading);
        assertEquals("The colonization is completed!", GameCanvas.messageText);
        Emulator.closeMessages();
        // Sailing up past y 700 shows that the sea map responds to keys again.
        Emulator.hold(Emulator.UP, "play to go on", () -> Emulator.heroY() < 700);
    }

    @Test
    public void meleeWalksThenStrikesAndTheEnemyStrikesBack() {
        battle(new int[]{0, 5, 0, 0, 0}, new int[][]{{1, 3}, {0, 1}, {0, 2}, {0, 5}},
                new int[]{0, 3, 0, 0, 0}, new int[][]{{3, 3}, {6, 1}, {6, 2}, {6, 5}});
        // Unit 0 walks from (1,3) to (2,3), next to the enemy at (3,3), and strikes. The numbers
        // imply 10 hp per infantry: three start at 30, and 15 damage leaves 15 hp and one unit.
        // That unit strikes back for 3, leaving 47 hp, which counts as 4 units, so counts round
        // down.
        fireAt(2, 3);
        Emulator.waitFor("the blow", () -> Battle.enemyHp[0] < 30, 5000);
        assertEquals("5 infantry strike 3 each", 15, Battle.enemyHp[0]);
        assertEquals(1, Battle.enemyUnits[0]);
        Emulator.waitFor("the counter blow", () -> Battle.playerHp[0] < 50, 5000);
        assertEquals(47, Battle.playerHp[0]);
        assertEquals(4, Battle.playerUnits[0]);
    }

    @Test
    public void aMeleeMoveConfirmedJustAfterTheCursorLeftTheEnemyIsNoAttack() {
        battle(new int[]{0, 5, 0, 0, 0}, new int[][]{{1, 3}, {0, 1}, {0, 2}, {0, 5}},
                new int[]{0, 3, 0, 0, 0}, new int[][]{{3, 3}, {6, 1}, {6, 2}, {6, 5}});
        // The cursor rests next to the enemy until the game sets cursorNearEnemy. It then moves to
        // (1,4), and fire is handled at once with no frame in between, so the flag is still set
        // when the key arrives. The move has to follow the cursor's cell, not the stale flag.
        Battle.cursorX = 2;
        Battle.cursorY = 3;
        Emulator.waitFor("the cursor marked next to the enemy", () -> Battle.cursorNearEnemy, 2000);
        Battle.cursorX = 1;
        Battle.cursorY = 4;
        Battle.handleKey(Emulator.FIRE);
        assertFalse(Battle.pendingAttack);
        assertEquals(4, Battle.playerPositions[0][1]);
    }

    @Test
    public void musketsHitOneTargetAndArtillerySplashesTheCellsAroundIt() {
        // Four musketeers take 8 hp from the five infantry at (4,3), 50 down to 42, and leave the
        // musketeers at (5,4) at 75 hp.
        battle(new int[]{0, 0, 4, 0, 0}, LEFT_SIDE,
                new int[]{0, 5, 5, 2, 0}, new int[][]{{4, 3}, {5, 4}, {6, 6}, {6, 1}});
        fireAt(4, 3);
        Emulator.waitFor("the volley", () -> Battle.enemyHp[0] < 50, 5000);
        assertEquals(42, Battle.enemyHp[0]);
        assertEquals("the neighbour is not hit by muskets", 75, Battle.enemyHp[1]);

        // Two guns then hit the same cell. They take 40 from the infantry (50 to 10) and 40 from
        // the diagonal neighbour at (5,4) (75 to 35), while the pair at (6,6) keeps 80. Counts are
        // hp divided by per-unit hp, rounded down: 10/10 = 1, 35/15 = 2, 80/40 = 2.
        battle(new int[]{0, 0, 0, 0, 2}, LEFT_SIDE,
                new int[]{0, 5, 5, 2, 0}, new int[][]{{4, 3}, {5, 4}, {6, 6}, {6, 1}});
        assertTrue("a new battle opens on the player's turn", Battle.isPlayerTurn);
        fireAt(4, 3);
        Emulator.waitFor("the shot", () -> Battle.enemyHp[0] < 50, 5000);
        assertArrayEquals("40 to the target and its neighbour, none further", new int[]{10, 35, 80, 0}, Battle.enemyHp);
        assertArrayEquals(new int[]{1, 2, 2, 0}, Battle.enemyUnits);
    }

    @Test
    public void theEnemyWalksAShortestRouteOfFreeCellsTowardItsTarget() {
        // The enemy at (5,2) heads for the player's unit at (1,5). On this 7-wide field the route
        // runs from cell 5+2*7 = 19 to cell 1+5*7 = 36. A shortest route takes 4+3 = 7 steps,
        // which is 8 cells counting both ends.
        battle(new int[]{0, 4, 0, 0, 0}, new int[][]{{1, 5}, {0, 1}, {0, 2}, {0, 3}},
                new int[]{0, 2, 0, 0, 0}, new int[][]{{5, 2}, {6, 1}, {6, 3}, {6, 6}});
        Emulator.press('0');
        Emulator.waitFor("the enemy's move", () -> Battle.isPlayerTurn, 5000);
        int[] route = Map.tiles;
        assertEquals(5 + 2 * 7, route[0]);
        assertEquals(1 + 5 * 7, route[route.length - 1]);
        assertEquals("a shortest route", 4 + 3 + 1, route.length);
        // The enemy stops two steps along its route, at route[2]. The player's 40 hp, four
        // infantry of 10, shows that no blow reached it.
        assertEquals(route[2] % 7, Battle.enemyPositions[0][0]);
        assertEquals(route[2] / 7, Battle.enemyPositions[0][1]);
        assertEquals(40, Battle.playerHp[0]);
    }
}
