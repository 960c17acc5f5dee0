/*
 * These tests play the campaign, single-map, save and load, and win and loss flows through the
 * Emulator helper, checking the statics of GameCanvas, MenuScreens and Scheduler as well as
 * private fields read by reflection. Before each test the saves are deleted and the saved-game
 * flag, the best mission for each side, the mission index and the side are reset, so unlocks and
 * saves come only from what a test sets. From the assertions, screen 9 picks the game type, 11 the
 * side, 12 is the briefing and 13 the mission list. Message action 500 marks a win, 501 a loss,
 * and 104 and 105 are the save prompts.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MissionTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    @Before
    public void mainMenu() {
        Emulator.toMainMenu();
        Emulator.deleteRecordStores();
        GameCanvas.hasSavedGame = false;
        GameCanvas.bestEnglandMission = 0;
        GameCanvas.bestFranceMission = 0;
        GameCanvas.missionIndex = 0;
        MenuScreens.sideIndex = 0;
    }

    /**
     * Each helper reads a private GameCanvas field through Emulator.get and unboxes it.
     */
    private static int heroX() {
        return (Integer) Emulator.get(GameCanvas.class, "heroWorldX");
    }

    private static int cursorMode() {
        return (Integer) Emulator.get(GameCanvas.class, "cursorMode");
    }

    private static boolean paused() {
        return (Boolean) Emulator.get(GameCanvas.class, "paused");
    }

    @Test
    public void campaignGoesFromSideThroughBriefingToTheMission() {
        Emulator.choose(0);
        assertEquals(9, MenuScreens.screen);
        // FIRE goes from the game-type screen to side selection, where RIGHT moves sideIndex from
        // 0 to 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(11, MenuScreens.screen);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, MenuScreens.sideIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(12, MenuScreens.screen);
        assertEquals(0, MenuScreens.phase);
        // missionTexts holds 20 entries plus 2 more, and entry 0 must be longer than 7 characters.
        assertEquals(20, Midlet.missionTexts.length - 2);
        assertTrue(Midlet.missionTexts[0].length() > 7);
        // The briefing has two phases. FIRE moves from phase 0 to 1, and after a few frames FIRE
        // again loads the mission, with gameState 1 meaning a mission is running.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, MenuScreens.phase);
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        Emulator.loaded();

        assertEquals(1, GameCanvas.gameState);
        assertEquals(30, GameCanvas.islandIds.length);
        for (int i = 0; i < GameCanvas.islandIds.length; i++) {
            // None of the 30 island ids points at a tile of kind 100.
            assertTrue(GameCanvas.tileKinds[GameCanvas.islandIds[i]] != 100);
        }
        assertEquals(3000, GameCanvas.shipResources[0]);
        assertEquals(20, GameCanvas.shipTroops[0]);
        // The opening messages chain from action 200 to 201 on RIGHT_SOFT, then end at -1 with a
        // plain message that LEFT_SOFT closes.
        assertEquals(200, GameCanvas.messageAction);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(201, GameCanvas.messageAction);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-1, GameCanvas.messageAction);
        assertTrue(GameCanvas.messageShown);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(GameCanvas.messageShown);
    }

    @Test
    public void missionListOffersTheMissionsTheSideUnlocked() {
        // With England's best mission set to 2, missions 0 to 2 are open, so FIRE on the side
        // screen opens the mission list (13) instead of the briefing.
        GameCanvas.bestEnglandMission = 2;
        Emulator.choose(0);
        Emulator.press(Emulator.FIRE);
        // This makes sure side 0, England, is chosen whatever the side screen showed.
        if (MenuScreens.sideIndex != 0) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(13, MenuScreens.screen);
        // The list cursor starts at 0, so two DOWN presses reach 2, the last unlocked mission.
        MenuScreens.missionIndex = 0;
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, MenuScreens.missionIndex);
        Emulator.press(Emulator.DOWN);
        assertEquals("past the last unlocked mission the list wraps", 0, MenuScreens.missionIndex);
        Emulator.press(Emulator.UP);
        assertEquals(2, MenuScreens.missionIndex);
        // Choosing a mission copies its index into GameCanvas.missionIndex and opens its briefing.
        Emulator.press(Emulator.FIRE);
        assertEquals(12, MenuScreens.screen);
        assertEquals(2, GameCanvas.missionIndex);
    }

    @Test
    public void singleMapStartsOnAGeneratedMapWithoutBriefing() {
        Emulator.choose(0);
        // gameType 2 is a single map: two FIRE presses start it with campaignMode 1 and no opening
        // message.
        while (MenuScreens.gameType != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.loaded();
        assertEquals(1, GameCanvas.gameState);
        assertEquals(1, GameCanvas.campaignMode);
        assertEquals(11, MenuScreens.screen);
        assertFalse(GameCanvas.messageShown);
        assertTrue(GameCanvas.islandIds.length >= 3);
        assertEquals(GameCanvas.islandIds.length, GameCanvas.islandKinds.length);
    }

    @Test
    public void sailingMovesTheShipAndTheKeysWorkOnTheMap() {
        // Key 1 toggles the minimap panel, so the second press hides it again before sailing.
        Emulator.startOnSea(0, 0);
        assertFalse(GameCanvas.panelVisible);
        Emulator.press('1');
        assertTrue("1 shows the minimap", GameCanvas.panelVisible);
        Emulator.press('1');

        int x = heroX();
        int scroll = (Integer) Emulator.get(GameCanvas.class, "scrollX");
        // RIGHT is held until the ship moves more than 40 units, and the view's scrollX must
        // follow it.
        Emulator.hold(Emulator.RIGHT, "the ship to sail", () -> heroX() > x + 40);
        assertTrue((Integer) Emulator.get(GameCanvas.class, "scrollX") > scroll);

        // In free look, mode 1, LEFT moves the view by more than 40 while the ship stays put. The
        // star key then brings the view back to the ship, mode 0.
        Emulator.press('0');
        assertEquals("0 is free look", 1, cursorMode());
        int shipX = heroX();
        int viewX = (Integer) Emulator.get(GameCanvas.class, "scrollX");
        Emulator.hold(Emulator.LEFT, "the view to move", () -> (Integer) Emulator.get(GameCanvas.class, "scrollX") < viewX - 40);
        assertEquals(shipX, heroX());
        Emulator.press('*');
        Emulator.waitFor("the view back at the ship", () -> cursorMode() == 0, 5000);

        // LEFT_SOFT toggles pause, and a direction key while paused leaves the game paused.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(paused());
        Emulator.press(Emulator.RIGHT);
        assertTrue(paused());
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(paused());

        // Key 7 shows the text at missionTexts index 1 as a message.
        Emulator.press('7');
        assertTrue(GameCanvas.messageShown);
        assertEquals(Midlet.missionTexts[1], GameCanvas.messageText);
    }

    @Test
    public void aWinOpensTheNextBriefingAndUnlocksItAndALossGoesBackToTheBriefing() {
        GameCanvas.bestEnglandMission = 2;
        Emulator.startCampaign(0, 2);
        assertEquals(2, GameCanvas.missionIndex);
        // Setting resource 2 to 30000 meets the goal of mission 2, which brings the win message.
        GameCanvas.shipResources[2] = 30000;
        Emulator.waitFor("the win", () -> GameCanvas.messageShown && GameCanvas.messageAction == 500, 2000);
        // Closing the win returns to the menu at the briefing of mission 3 and raises England's
        // best mission to 3.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.loaded();
        assertEquals(0, GameCanvas.gameState);
        assertEquals(12, MenuScreens.screen);
        assertEquals(3, GameCanvas.missionIndex);
        assertEquals(3, GameCanvas.bestEnglandMission);

        Emulator.toMainMenu();
        GameCanvas.bestFranceMission = 3;
        Emulator.startCampaign(1, 3);
        // France's mission 3 starts with six colonies. Setting fleetTargetIndex to 8 before
        // calling removeColony(8) leads to the loss message.
        assertEquals(6, GameCanvas.colonies.size());
        GameCanvas.fleetTargetIndex = 8;
        GameCanvas.removeColony(8);
        Emulator.waitFor("the loss", () -> GameCanvas.messageShown && GameCanvas.messageAction == 501, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.loaded();
        assertEquals(12, MenuScreens.screen);
        assertEquals(3, GameCanvas.missionIndex);

        // Two FIRE presses from the briefing replay the mission. After 10 frames it must hold six
        // colonies again, with no loss message.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.loaded();
        Emulator.frames(10);
        assertEquals("the mission starts again", 6, GameCanvas.colonies.size());
        assertFalse(GameCanvas.messageShown && GameCanvas.messageAction == 501);
    }

    @Test
    public void aSavedGameContinuesWithItsMapColoniesAndFleets() {
        GameCanvas.bestFranceMission = 3;
        Emulator.startCampaign(1, 3);
        // These changes are what the save must carry: a resource amount, a colony's level and the
        // count of enemy colonies in Scheduler.
        GameCanvas.shipResources[0] = 4321;
        Slot colony = (Slot) GameCanvas.colonies.elementAt(2);
        int island = colony.index;
        colony.levels[1] = 17;
        int fleets = Scheduler.enemyColonies.size();
        // RIGHT_SOFT opens save prompt 104, and LEFT_SOFT moves to 105. The second LEFT_SOFT
        // saves, leaves the mission and sets hasSavedGame.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(104, GameCanvas.messageAction);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(105, GameCanvas.messageAction);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.loaded();
        assertEquals(0, GameCanvas.gameState);
        assertTrue(GameCanvas.hasSavedGame);

        // Clearing the resource and the mission index means the checks below can pass only on
        // values loaded from the save.
        GameCanvas.shipResources[0] = 0;
        GameCanvas.missionIndex = 0;
        Emulator.choose(0);
        while (MenuScreens.gameType != 0) {
            Emulator.press(Emulator.UP);
        }
        // With a saved game, gameType 0 leads to the saved mission's briefing, and two FIRE
        // presses load it.
        Emulator.press(Emulator.FIRE);
        assertEquals(12, MenuScreens.screen);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.loaded();
        assertEquals(1, GameCanvas.gameState);
        assertEquals(3, GameCanvas.missionIndex);
        assertEquals(1, MenuScreens.sideIndex);
        assertEquals("wood: no colony of this mission yields it", 4321, GameCanvas.shipResources[0]);
        assertEquals(6, GameCanvas.colonies.size());
        assertEquals(fleets, Scheduler.enemyColonies.size());
        // The colony is found again by its island, and both its level and the island's owner value
        // 1 must come back.
        Slot restored = GameCanvas.findColonyByIsland(island);
        assertNotNull(restored);
        assertEquals(17, restored.levels[1]);
        assertEquals(1, GameCanvas.islandOwned[island]);
    }

    @Test
    public void aSavedSingleMapContinuesOnItsOwnMapAfterANewStart() throws Exception {
        Emulator.choose(0);
        while (MenuScreens.gameType != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.loaded();
        // The private createFleet is called by reflection with 0, and RIGHT_SOFT, LEFT_SOFT,
        // LEFT_SOFT then saves the game before the map is copied.
        java.lang.reflect.Method capture = GameCanvas.class.getDeclaredMethod("createFleet", int.class);
        capture.setAccessible(true);
        capture.invoke(null, 0);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
        Emulator.loaded();
        byte[] map = GameCanvas.tileKinds.clone();

        // what a new start holds before a game is loaded
        GameCanvas.tileKinds = null;
        GameCanvas.islandIds = null;
        GameCanvas.islandKinds = null;
        GameCanvas.islandOwned = null;
        Emulator.choose(0);
        while (MenuScreens.gameType != 0) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.loaded();
        assertEquals(1, GameCanvas.gameState);
        // The loaded map must match the saved copy tile for tile, and island 0 must have the owner
        // value 2 that was saved with it.
        assertArrayEquals(map, GameCanvas.tileKinds);
        assertEquals(2, GameCanvas.islandOwned[0]);
        assertEquals(GameCanvas.islandIds.length, GameCanvas.islandKinds.length);
    }

    @Test
    public void theBriefingAfterTheLastMissionShowsItsMapThenGoesBackToTheMenu() {
        // England's campaign is over; France has not begun its own
        GameCanvas.missionIndex = 10;
        Emulator.choose(0);
        while (MenuScreens.gameType != 1) {
            Emulator.press(Emulator.DOWN);
        }
        // gameType 1, with RIGHT choosing France, reaches the briefing at phase 0.
        Emulator.press(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(12, MenuScreens.screen);
        assertEquals(0, MenuScreens.phase);
        // Painting runs once to draw the briefing's map before the two presses go back to the main
        // menu.
        MenuScreens.paint(Image.createImage(128, 128).getGraphics());
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(1, MenuScreens.screen);
    }

    @Test
    public void aTextOneLineLongerThanItsAreaScrollsToItsLastLine() {
        javax.microedition.lcdui.Graphics g = Image.createImage(128, 128).getGraphics();
        String text = "Save the current game? (This will wipe out all previously saved games)";
        // A first draw into a tall area sets messageMaxLine, the index of the text's last line.
        GameCanvas.drawWrappedText(g, text, 118, 100, 64, 0);
        int lastLine = GameCanvas.messageMaxLine;
        assertTrue(lastLine > 0);
        // The area is then made lastLine lines high, one line short, since lines run from 0 to
        // lastLine. Text of 4 lines gives lastLine 3: 3 lines are visible and the text must
        // scroll.
        GameCanvas.drawWrappedText(g, text, 118, lastLine * GameCanvas.smallFont.getImageHeight(), 64, 0);
        assertEquals(lastLine, GameCanvas.messageVisibleLines);
        assertTrue(GameCanvas.messageScrollable);
    }

    /**
     * True once the message for the given action is showing.
     */
    private static boolean ended(int action) {
        return GameCanvas.messageShown && GameCanvas.messageAction == action;
    }

    @Test
    public void goalsMustBeMetInFullAndTheFleetRuleWaitsForEveryIslandToBeTaken() {
        GameCanvas.bestFranceMission = 1;
        Emulator.startCampaign(1, 1);
        // France's mission 1 goal is met here only when troop kind 1 reaches 100 and kind 4
        // reaches 50, so 49 must not win.
        GameCanvas.shipTroops[1] = 100;
        GameCanvas.shipTroops[4] = 49;
        Emulator.frames(10);
        assertFalse("France's army wants 50 artillery too", ended(500));
        GameCanvas.shipTroops[4] = 50;
        Emulator.waitFor("the win", () -> ended(500), 2000);

        Emulator.toMainMenu();
        Emulator.startCampaign(0, 0);
        Emulator.closeMessages();
        // All islands but island 5 are given owner 2. The loss must wait until island 5 is taken
        // too.
        for (int i = 0; i < GameCanvas.islandOwned.length; i++) {
            GameCanvas.islandOwned[i] = i == 5 ? 0 : 2;
        }
        Emulator.frames(10);
        assertFalse("one island is still free", ended(501));
        GameCanvas.islandOwned[5] = 2;
        Emulator.waitFor("the loss: no colony, no soldier, every island taken", () -> ended(501), 2000);
    }
}
