/*
 * Watches the enemy act on its own in the running game. In mission 0 it plans a sea route, sails
 * it, captures an island and builds on it. In mission 1 it raises troops and attacks the player's
 * colony, which leads to a defence battle. The tests only set up state and then wait on the game's
 * static fields, since the enemy runs on the game's thread.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EnemyTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    private static int tile(int cell) {
        return ((byte[]) Emulator.get(GameCanvas.class, "tileData"))[cell] & 0xff;
    }

    /**
     * Returns the first enemy colony whose done flag at the given index is set, or null when none
     * has it.
     */
    private static Slot fleetWith(int done) {
        for (int i = 0; i < Scheduler.enemyColonies.size(); i++) {
            Slot fleet = (Slot) Scheduler.enemyColonies.elementAt(i);
            if (fleet.done[done]) {
                return fleet;
            }
        }
        return null;
    }

    @Test
    public void enemyShipSailsAFoundSeaRouteToIslandsThenCapturesAndBuildsOnThem() {
        Emulator.startCampaign(0, 0);
        // Map.tiles holds the result of whichever route search ran last, so the route is read only
        // once the scheduler is moving and the route has more than two cells.
        Emulator.waitFor("a route", () -> Scheduler.moving && Map.tiles != null && Map.tiles.length > 2, 5000);
        int[] route = Map.tiles;
        int target = Scheduler.lastTarget;
        assertEquals(GameCanvas.islandIds[target], route[route.length - 1]);
        // On the 16-wide search grid a side step changes the index by 1 or 16, and every cell
        // between the two ends must be open sea, kind 100.
        for (int i = 1; i < route.length; i++) {
            int step = Math.abs(route[i] - route[i - 1]);
            assertTrue("side neighbours", step == 1 || step == 16);
            if (i < route.length - 1) {
                assertEquals("over sea cells", 100, GameCanvas.tileKinds[route[i]]);
            }
        }
        int x = GameCanvas.enemyWorldX;
        int y = GameCanvas.enemyWorldY;
        Emulator.waitFor("the enemy ship to sail", () -> GameCanvas.enemyWorldX != x || GameCanvas.enemyWorldY != y, 2000);

        Emulator.waitFor("a capture", () -> !Scheduler.enemyColonies.isEmpty(), 10000);
        Slot fleet = (Slot) Scheduler.enemyColonies.elementAt(0);
        // the game's thread lists the island first, then draws its flag and lands the peasants
        Emulator.waitFor("peasants landed from the enemy's reserve", () -> fleet.levels[0] > 0, 2000);
        assertEquals(2, GameCanvas.islandOwned[fleet.index]);
        assertEquals("the enemy's flag", 70, tile(GameCanvas.islandFlagCells[fleet.index] + 1));

        Emulator.waitFor("an extraction building", () -> fleetWith(3) != null, 10000);
        Emulator.waitFor("houses", () -> fleetWith(0) != null, 10000);
    }

    @Test
    public void enemyRaisesTroopsAndAttacksAColonyWhichThePlayerDefends() {
        // Mission 1 has to be unlocked before startOnSea can choose it; ten infantry then garrison
        // the new colony.
        GameCanvas.bestEnglandMission = 1;
        Emulator.startOnSea(0, 1);
        Emulator.colonizeNearestIsland();
        int island = GameCanvas.selectedIsland;
        GameCanvas.findColonyByIsland(island).levels[1] = 10;
        // a rich enemy, and its 30 s of peace already past
        for (int i = 0; i < 4; i++) {
            GameCanvas.enemyResources[i] = 100000;
        }
        Scheduler.startTime = 0;

        Emulator.waitFor("the attack", () -> GameCanvas.attackActive, 20000);
        Emulator.waitFor("the warning", () -> "Our colony was attacked!".equals(GameCanvas.messageText), 2000);
        assertEquals(island, GameCanvas.attackIsland);
        assertTrue("the enemy raised infantry for it", GameCanvas.enemyTroops[1] > 0);
        Emulator.waitFor("the defence battle", () -> GameCanvas.screenState == 3, 5000);
        Emulator.loaded();
        assertFalse(Battle.isPlayerSide);
        assertEquals(10, Battle.playerUnits[0]);
        assertEquals(GameCanvas.enemyTroops[1], Battle.enemyUnits[0]);

        // The battle menu and its first choice end the defence as a loss. The colony is then
        // removed, and the scheduler's startTime is set anew within the last 5 seconds.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
        Emulator.loaded();
        assertEquals(0, GameCanvas.screenState);
        assertNull("a lost defence loses the colony", GameCanvas.findColonyByIsland(island));
        assertTrue(System.currentTimeMillis() - Scheduler.startTime < 5000);
    }
}
