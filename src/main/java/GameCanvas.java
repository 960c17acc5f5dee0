/*
 * Runs the sea-map game on a full-screen canvas. The constructor's thread loops repaint, and paint
 * either hands the frame to MenuScreens (gameState 0) or, in gameState 1, advances the world
 * through updateGame and draws it through drawScene. The world is 16x16 cells of 8x8 tiles held in
 * tileData, and only the visible tiles sit in an off-screen buffer that the scroll methods shift
 * one tile at a time. Static state such as troops, resources, colonies and the message box is
 * shared with MenuScreens, ColonyScreen, Battle and Scheduler. loadMissionImages must build the
 * buffer and the map before setupMission or loadGameState run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Top-level mode read by paint and keyPressed: 0 sends painting and keys to MenuScreens, 1
     * runs the map game. The constructor sets 0, and the mission-end and quit handlers in
     * handleCommand set 0 again.
     */
    public static int gameState = 1;
    public static int screenState = 0;   // 0 = main screen, 1 = colony screen, 2 = menu, 3 = battle
    /**
     * Nonzero skips mission setup, tutorial texts and the mission-specific win rules, using
     * checkFleetStatus instead. The value 1 also means the map is generated, and its cell kinds
     * are then saved with the game.
     */
    public static int campaignMode = 0;
    /**
     * Chooses the map resource in loadMapFile, the setup in setupMission, the win rule in
     * checkMissionStatus and the help text shown by key 7. It is incremented when a mission is
     * won.
     */
    public static int missionIndex = 0;
    /**
     * Highest mission index reached on side 0 and on the other side. handleCommand raises them on
     * a win, and saveSettings stores them.
     */
    public static int bestEnglandMission = 0;
    public static int bestFranceMission = 0;
    /**
     * When true, loadMissionImages loads the map and sets up or restores the mission, then clears
     * the flag. The win and loss handlers set it again so the next mission is built fresh.
     */
    public static boolean firstLoad = true;

    private int menuTab = 0;      // 0=unit list, 1=unit details, 2=ship/island transfer

    /**
     * Tile edge in pixels. tileShift must stay its base-2 logarithm, because the code mixes shifts
     * by tileShift with multiplications by tileSize.
     */
    public static int tileSize = 16;
    private static int tileShift = 4;

    /**
     * Centre of the 128-pixel view. scrollX and scrollY name the world point shown here, and
     * moveHero starts scrolling once the ship crosses it.
     */
    public static int viewCenterX = 64;
    public static int viewCenterY = 64;

    /**
     * Off-screen map buffer size: 128 + 32 = 160 pixels wide and 160 - 21 + 5 = 144 high. That
     * gives viewTilesX = 10 and viewTilesY = 9, and leaves a margin of up to two tiles for
     * mapOffsetX and mapOffsetY to slide through.
     */
    private static int mapViewWidth = 128 + (tileSize << 1);
    private static int mapViewHeight = (128 + (tileSize << 1)) - 21 + 5;

    private static int viewTilesX = mapViewWidth >> tileShift;
    private static int viewTilesY = mapViewHeight >> tileShift;

    /**
     * chunkShift is the base-2 logarithm of the 16 tiles per row in the tile sheet, used by
     * tileRect. mapTilesPerRow is the 16 cells in each map row, and cellSize is one cell's width
     * in pixels: 8 tiles of 16.
     */
    private static int chunkShift = 4;
    private static int mapTilesPerRow = 16;
    static int cellSize = 128;

    /**
     * Holds viewTilesX by viewTilesY tiles whose top-left tile is (tileX, tileY). drawMap blits it
     * at (mapOffsetX, mapOffsetY), so sub-tile scrolling needs no tile redraw.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;

    /**
     * One-tile-wide and one-tile-high scratch images through which shiftMapLeft and shiftMapUp
     * copy buffer columns and rows.
     */
    private static Image leftStripImage;
    private static Graphics leftStripGraphics;

    private static Image topStripImage;
    private static Graphics topStripGraphics;

    /**
     * Where mapImage is drawn on screen. The scroll methods keep it between -2 * tileSize and 0,
     * and shift the buffer by a whole tile whenever it passes either bound.
     */
    private static int mapOffsetX = -tileSize;
    private static int mapOffsetY = -tileSize;

    /**
     * Map tile shown in the buffer's top-left corner. It is changed by the shift methods,
     * generateMap, loadMapFile and loadGameState.
     */
    private static int tileX = 25;
    private static int tileY = 25;

    /**
     * Direction pressed on each axis: -1, 0 or 1. keyPressed sets it, keyReleased clears it, and
     * panViewTowards also drives it while auto-panning.
     */
    private static int moveX = 0;
    private static int moveY = 0;

    /**
     * World pixel under the view centre, kept equal to tileX * 16 + viewCenterX - mapOffsetX. With
     * the start values that is 25 * 16 + 64 + 16 = 480.
     */
    private static int scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
    private static int scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;

    /**
     * tileData is the 128x128 tile map in row-major order (index y * 128 + x). islesData and
     * islesLandData each hold 30 templates of 8x8 tiles. tileKinds holds one template number per
     * cell, or 100 for open sea.
     */
    private static byte[] tileData;
    private static byte[] islesData;
    private static byte[] islesLandData;
    public static byte[] tileKinds;

    private static Image tilesImage;
    private static Image heroImage;
    public static Image buildingsImage;

    public static Image resourcesImage;
    public static Image panelImage;
    public static Image panelVImage;
    public static Image panelHImage;

    public static Image swordsImage;
    public static Image iconBsImage;
    public static Image iconAtDefImage;
    public static Image portraitsImage;
    public static Image explosionImage;
    public static Image cursorImage;

    public static Image infantryBlueImage;
    public static Image infantryRedImage;
    public static Image musketeerBlueImage;
    public static Image musketeerRedImage;
    public static Image commanderBlueImage;
    public static Image commanderRedImage;
    public static Image cannonBlueImage;
    public static Image cannonRedImage;
    public static Image peasantsImage;
    public static Image[] unitImagesBlue = new Image[4];
    public static Image[] unitImagesRed = new Image[4];
    public static Image redIconImage;
    public static Image blueIconImage;
    public static Image arrowImage;

    public static Image menuBackImage;
    public static Image lImage;
    public static Image logoImage;
    /**
     * lImage is still null when this initializer runs, so this stays null until loadImages assigns
     * it.
     */
    public static Image backgroundImage = lImage;
    public static Image flagsImage;
    public static Image mapMissImage;
    public static Image missionPortraitsImage;

    /**
     * Each rect is {x, y, width, height} in the sprite sheet; the first eight entries are indexed
     * by the 0..7 direction frame kept by turnHero and turnEnemy.
     */
    private static int[][] shipRects = new int[][]{{0, 0, 54, 30}, {54, 0, 30, 35}, {84, 0, 25, 36}, {109, 0, 31, 35}, {140, 0, 54, 30}, {251, 0, 32, 37}, {226, 0, 25, 37}, {194, 0, 32, 36}};
    /**
     * Each row in these tables is {x, y, width, height} of one frame in its sprite sheet, as
     * drawClippedImage expects.
     */
    public static int[][] iconRects = new int[][]{{0, 0, 15, 15}, {14, 0, 15, 15}, {28, 0, 15, 15}, {42, 0, 15, 15}};
    public static int[][] explosionRects = new int[][]{{0, 6, 36, 30}, {36, 0, 55, 46}};
    public static int[][] unitRects = new int[][]{{48, 0, 16, 13}, {64, 0, 16, 13}, {80, 0, 16, 13}, {48, 13, 16, 13}, {64, 13, 16, 13}, {80, 13, 16, 13}, {96, 0, 8, 8}, {96, 8, 8, 8}, {96, 16, 8, 8}, {48, 0, 24, 24}, {72, 0, 24, 24}, {96, 0, 24, 24}, {120, 0, 24, 24}, {144, 0, 24, 24}, {168, 0, 24, 24}};
    public static int[][] cursorRects = new int[][]{{42, 0, 10, 16}, {36, 16, 12, 12}, {0, 4, 16, 10}, {0, 15, 12, 13}, {32, 0, 10, 16}, {12, 16, 12, 12}, {16, 4, 16, 10}, {24, 16, 12, 12}, {52, 0, 20, 20}};

    /**
     * Fourteen frames per unit type. In the static block, unitFrameRectsA and unitFrameRectsB
     * group the four A tables and the four B tables by unit index 0 to 3.
     */
    public static int[][] sailorRectsA = new int[][]{{0, 2, 16, 30}, {16, 2, 13, 30}, {29, 2, 15, 31}, {44, 0, 15, 33}, {59, 2, 20, 30}, {59, 2, 20, 30}, {79, 5, 35, 28}, {0, 40, 16, 28}, {16, 39, 14, 29}, {30, 40, 16, 28}, {46, 33, 18, 35}, {65, 39, 19, 29}, {16, 39, 14, 29}, {84, 53, 41, 15}};

    public static int[][] sailorRectsB = new int[][]{{0, 1, 16, 32}, {16, 1, 13, 32}, {29, 1, 15, 32}, {44, 0, 15, 33}, {59, 1, 20, 32}, {59, 1, 20, 32}, {79, 7, 35, 25}, {0, 38, 16, 30}, {16, 37, 14, 31}, {30, 38, 16, 30}, {46, 33, 19, 35}, {65, 37, 19, 31}, {16, 37, 14, 31}, {84, 53, 38, 15}};

    public static int[][] officerRectsA = new int[][]{{0, 0, 18, 31}, {18, 0, 15, 31}, {33, 0, 16, 31}, {48, 4, 24, 27}, {48, 4, 24, 27}, {48, 4, 24, 27}, {72, 15, 30, 16}, {0, 32, 17, 28}, {17, 31, 15, 29}, {32, 32, 16, 28}, {48, 32, 24, 28}, {48, 32, 24, 28}, {48, 32, 24, 28}, {72, 15, 30, 16}};

    public static int[][] officerRectsB = new int[][]{{0, 0, 18, 32}, {18, 0, 15, 32}, {33, 0, 16, 31}, {49, 4, 24, 28}, {49, 4, 24, 28}, {49, 4, 24, 28}, {73, 16, 30, 16}, {0, 33, 17, 30}, {17, 32, 15, 31}, {32, 33, 16, 30}, {48, 34, 24, 29}, {48, 34, 24, 29}, {48, 34, 24, 29}, {73, 16, 30, 16}};

    public static int[][] soldierRectsA = new int[][]{{0, 0, 16, 31}, {16, 0, 13, 31}, {29, 0, 15, 31}, {44, 0, 20, 31}, {44, 0, 20, 31}, {44, 0, 20, 31}, {64, 10, 33, 21}, {0, 35, 16, 28}, {16, 34, 14, 29}, {30, 35, 16, 28}, {46, 31, 20, 32}, {46, 31, 20, 32}, {46, 31, 20, 32}, {64, 10, 33, 21}};

    public static int[][] soldierRectsB = new int[][]{{0, 0, 16, 32}, {16, 0, 13, 32}, {29, 0, 15, 32}, {44, 0, 20, 32}, {44, 0, 20, 32}, {44, 0, 20, 32}, {64, 13, 33, 18}, {0, 34, 16, 30}, {16, 33, 14, 31}, {30, 34, 16, 30}, {46, 32, 20, 32}, {46, 32, 20, 32}, {46, 32, 20, 32}, {64, 13, 33, 18}};

    public static int[][] cannonRectsA = new int[][]{{0, 0, 32, 39}, {0, 0, 32, 39}, {0, 0, 32, 39}, {32, 3, 32, 37}, {64, 0, 32, 40}, {32, 3, 32, 37}, {97, 23, 36, 16}, {0, 40, 42, 30}, {0, 40, 42, 30}, {0, 40, 42, 30}, {42, 41, 42, 30}, {84, 40, 42, 30}, {42, 41, 42, 30}, {97, 23, 36, 16}};

    public static int[][] cannonRectsB = new int[][]{{0, 0, 32, 40}, {0, 0, 32, 40}, {0, 0, 32, 40}, {32, 1, 32, 39}, {64, 0, 33, 40}, {32, 1, 32, 39}, {97, 23, 36, 16}, {0, 40, 42, 31}, {0, 40, 42, 31}, {0, 40, 42, 31}, {42, 40, 42, 31}, {84, 40, 42, 31}, {42, 40, 42, 32}, {97, 23, 36, 16}};

    public static int[][] smallIconRectsBlue;
    public static int[][] smallIconRectsRed;
    public static int[][] iconSizesBlue;
    public static int[][] iconSizesRed;
    public static int[][][] unitFrameRectsA;
    public static int[][][] unitFrameRectsB;

    public static Music music;
    /**
     * Direction frame 0..7 of the player's ship. turnHero steps it, and it indexes shipRects.
     */
    private static int heroFrame;
    /**
     * World pixel position of the player's ship. drawHero anchors the sprite's bottom centre on
     * it.
     */
    private static int heroWorldX;
    private static int heroWorldY;

    /**
     * Five unit counts on the player's ship. Index 0 is the peasant count; indices 1..4 are the
     * units the mission rules count as military.
     */
    public static int[] shipTroops;
    /**
     * World pixel position of the enemy ship, moved by moveEnemy.
     */
    public static int enemyWorldX;
    public static int enemyWorldY;

    private static int enemyFrame;
    /**
     * Enemy steering on each axis, -1, 0 or 1, set by updateMoveTarget and canEnemyMoveTo.
     */
    private static int enemyDirX;
    private static int enemyDirY;

    /**
     * Enemy unit pool. createFleet moves half of each military count from here into every new
     * fleet slot.
     */
    public static int[] enemyTroops;
    public static int[] enemyResources;

    /**
     * Set by canEnemyMoveTo when the enemy's next position lies in an island cell. getIdleFleet
     * uses it to found a fleet there.
     */
    public static boolean hasFleetTarget;
    public static int fleetTargetIndex;
    /**
     * Set by canMoveTo when the ship is blocked by an island cell, with that island stored in
     * selectedIsland. The prompts and the ship menu read both.
     */
    boolean islandSelected = false;
    public static int selectedIsland;

    /**
     * islandIds maps each island index to its cell (0..255), in ascending cell order.
     * islandFlagCells gives the tileData index of the island's flag tile, and the other *Cells
     * arrays do the same for building markers.
     */
    public static int[] islandIds;
    public static int[] islandFlagCells;
    private static int[] extractionCells;
    private static int[] garrisonCells;
    private static int[] housesCells;
    private static int[] barracksCells;
    private static int[] academyCells;

    /**
     * Resource kind per island, 0..4, derived in loadMapData from the template number.
     */
    public static int[] islandKinds;
    public static int[] islandOwned;   // 0=free, 1=colony, 2=enemy

    /**
     * One random name per entry of colonies, added in the same order by addColony.
     */
    public static Vector colonyNames;
    public static Vector colonies;

    /**
     * Colony picked with key #. The ship panel shows it while cursorMode is 2.
     */
    public static int selectedColonyIndex;
    public static Slot selectedColony;

    /**
     * 0 lets the keys sail the ship; 1 pans the view freely by 8 pixels; 2 parks the view on a
     * colony; 3 pans towards cursorReturnX/Y and then switches to 0 or 2.
     */
    private static int cursorMode;
    /**
     * Player stock of four resources. Going by collectIncome and the names in drawIslandPrompt,
     * index 0 is wood, 1 food, 2 gold and 3 metal.
     */
    public static int[] shipResources;
    /**
     * Settings 0..2 that resetGame reads to set move speeds and multipliers. loadSettings restores
     * them.
     */
    public static int speed;
    public static int complexity;

    /**
     * While true, paint shows only the loading screen and keyPressed ignores every key.
     */
    public static boolean loading;

    /**
     * Per-glyph advance widths passed to the three GlyphFont instances.
     */
    public static int[] fontWidthsBig;
    public static int[] fontWidthsSmall;
    public static int[] fontWidthsNumbers;

    public static final GlyphFont bigFont;
    public static final GlyphFont numberFont;
    public static final GlyphFont smallFont;

    public static Midlet midlet;

    /**
     * Target world point for cursorMode 3. panViewTowards compares it with the ship position to
     * decide whether the pan ended on the ship or on a colony.
     */
    private static int cursorReturnX;
    private static int cursorReturnY;
    /**
     * Income is collected once more than tickIntervalMillis (3000 ms) has passed since
     * lastTickMillis.
     */
    public static long lastTickMillis;
    public static int tickIntervalMillis;

    /**
     * Set by hideNotify and by key -6. paint then skips updateGame, and drawScene adds the pause
     * box.
     */
    private static boolean paused;
    /**
     * Loading-bar fill width in pixels. The bar frame is 100 wide, so 100 means full.
     */
    public static int loadProgress;
    private static boolean fading;
    /**
     * While true, the minimap covers the map and the left/right keys change menuSelection instead
     * of moving the ship.
     */
    public static boolean panelVisible;
    public static boolean blinkOn;
    /**
     * Index 0..11, stepped with wrap-around by the left and right keys while the panel is shown.
     */
    public static int menuSelection;
    private int tabIndex = 0;

    /**
     * Selected column in the ship-to-island transfer tab, 0 .. shipTroops.length - 1.
     */
    public static int shipSlot;
    /**
     * The troop panel stays for 30 frames counted by panelTimer, then drawResourceBar hides it.
     */
    public static boolean showShipPanel;
    public static int panelTimer;

    /**
     * drawResourceBar repaints the bar only when this is 15 or more, and then resets it to 0.
     * Other code sets it to 15 to force a repaint.
     */
    public static int redrawCounter;

    private static final String[] islandNames;

    /**
     * Shared message box. messageType 0 closes itself after messageFrames frames, 1 shows ok, and
     * 2 shows ok/no. The line fields keep the scroll position used by drawWrappedText and
     * handleCommand.
     */
    public static boolean messageShown;
    public static String messageText;
    public static int messageType;
    public static int messageFrames;
    public static int messageTimer;
    public static int messageAction;
    public static int messageIcon;
    public static int messageLineOffset;
    public static int messageMaxLine;
    public static int messageVisibleLines;
    public static boolean messageScrollable;

    /**
     * Turn state for the two ships: the target direction frame, and a counter that lets the frame
     * step once every 11 calls.
     */
    static int heroFrameTarget;
    static int heroFrameTick;
    static int enemyFrameTarget;
    static int enemyFrameTick;

    /**
     * Countdown before a battle started by startAttack. updateAttack runs it from drawScene.
     */
    public static boolean attackActive;
    public static int attackTimer;
    public static int attackIsland;
    public static int[] attackerTroops;
    public static int[] defenderTroops;

    /**
     * Position in the Scheduler route Map.tiles that updateMoveTarget is steering the enemy ship
     * towards.
     */
    static int moveTargetIndex;
    public static int enemyMoveSpeed;
    public static int heroMoveSpeed;
    /**
     * Multipliers for player income and for enemy income, set by resetGame from speed and
     * complexity.
     */
    public static int incomeMultiplier;
    public static int upkeepMultiplier;

    /**
     * For each template (0..29), where the marker tile sits inside its 8x8 block, stored as row *
     * 8 + col, or -100 when the template has none. loadMapData fills these.
     */
    private static int[] flagMarkers;
    private static int[] extractionMarkers;
    private static int[] garrisonMarkers;
    private static int[] housesMarkers;
    private static int[] barracksMarkers;
    private static int[] academyMarkers;

    /**
     * Seeded from the clock, so generated maps and mission setups differ between runs.
     */
    private static final Random random;
    /**
     * Stored by saveSettings, and set to the result of saveGameState.
     */
    public static boolean hasSavedGame;

    static {
        int[][] frameRects = {{0, 0, 61, 48}, {60, 0, 61, 48}, {120, 0, 61, 48}, {0, 47, 61, 48}, {60, 47, 61, 48},
                {61, 96, 61, 48}};
        smallIconRectsBlue = new int[][]{{0, 0, 13, 32}, {13, 0, 15, 32}, {28, 0, 13, 32}, {41, 2, 32, 38}};
        smallIconRectsRed = new int[][]{{0, 0, 13, 14}, {13, 0, 15, 14}, {28, 0, 13, 14}, {0, 32, 16, 14}};
        iconSizesBlue = new int[][]{{0, 0, 13, 31}, {13, 0, 15, 32}, {28, 0, 13, 31}, {41, 4, 32, 36}};
        iconSizesRed = new int[][]{{0, 0, 13, 14}, {13, 0, 15, 14}, {28, 0, 13, 14}, {0, 32, 16, 12}};
        unitFrameRectsA = new int[][][]{sailorRectsA, officerRectsA, soldierRectsA, cannonRectsA};
        unitFrameRectsB = new int[][][]{sailorRectsB, officerRectsB, soldierRectsB, cannonRectsB};
        music = new Music("/logo.mid", true);
        new Music("/battle.mid", true);
        heroFrame = 0;
        // Same formula as scrollX, so the ship starts under the view centre at (480, 480).
        heroWorldX = (tileX << tileShift) + viewCenterX - mapOffsetX;
        heroWorldY = (tileY << tileShift) + viewCenterY - mapOffsetY;
        // Start troops: 10 peasants and 50 of unit 2 on the ship. The enemy pool holds only 10
        // peasants.
        shipTroops = new int[]{10, 0, 50, 0, 0};
        enemyFrame = 0;
        enemyDirX = 1;
        enemyDirY = -1;
        enemyTroops = new int[]{10, 0, 0, 0, 0};
        enemyResources = new int[]{100, 100, 100, 100};
        hasFleetTarget = false;
        fleetTargetIndex = 0;
        selectedIsland = -1;
        colonyNames = new Vector();
        colonies = new Vector();
        selectedColonyIndex = 0;
        cursorMode = 0;
        shipResources = new int[]{100, 100, 100, 100};
        speed = 1;
        complexity = 1;
        loading = false;
        fontWidthsBig = new int[]{9, 9, 7, 9, 8, 8, 9, 10, 6, 6, 10, 6, 14, 10, 8, 9, 9, 8, 7, 7, 10, 10, 12, 9, 9, 7, 4, 4, 4, 4,
                2, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 12, 10, 10, 11, 10, 10, 11, 12, 6, 9, 12, 10, 14, 11, 11, 10, 11, 12,
                8, 10, 11, 12, 16, 12, 12, 10, 6, 6, 7, 6, 7, 8, 9, 8, 5};
        fontWidthsSmall = new int[]{4, 4, 4, 4, 4, 2, 4, 4, 1, 1, 4, 1, 7, 4, 5, 4, 4, 2, 4, 2, 4, 4, 5, 3, 4, 3, 1, 1, 1, 1, 2, 4,
                2, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 5, 5, 6, 6, 1, 4, 5, 4, 8, 6, 6, 6, 6, 6, 5, 5, 5, 5, 7, 5, 5, 5,
                3, 2, 4, 2, 2, 5, 3, 4, 0};
        fontWidthsNumbers = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3,
                2, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        bigFont = new GlyphFont("/GASwh12.png", fontWidthsBig, (byte) 0);
        numberFont = new GlyphFont("/fontNumSmall.png", fontWidthsNumbers, (byte) 0);
        smallFont = new GlyphFont("/font_small.png", fontWidthsSmall, (byte) 0);
        // Income tick of 3 seconds.
        tickIntervalMillis = 3000;
        paused = false;
        loadProgress = 0;
        fading = false;
        panelVisible = true;
        blinkOn = false;
        menuSelection = 0;
        shipSlot = 0;
        showShipPanel = false;
        panelTimer = 0;
        // 15 makes the first frame paint the resource bar.
        redrawCounter = 15;
        islandNames = new String[]{
                "Jamaica", "Barbados", "Nomre de Diose", "Martinique", "San Domingo", "Guadeloupe",
                "Caicos", "Antigua", "Kar-Nikobare", "Ceram Sea", "Mannaune", "Halmahera"
        };
        messageShown = false;
        messageText = "";
        messageType = 0;
        messageFrames = 0;
        messageTimer = 0;
        messageAction = 0;
        messageIcon = -1;
        messageLineOffset = 0;
        messageMaxLine = 0;
        messageVisibleLines = 0;
        messageScrollable = false;
        heroFrameTarget = 0;
        heroFrameTick = 0;
        enemyFrameTarget = 0;
        enemyFrameTick = 0;
        attackActive = false;
        attackTimer = 0;
        attackIsland = 0;
        moveTargetIndex = 0;
        enemyMoveSpeed = 2;
        heroMoveSpeed = 2;
        incomeMultiplier = 5;
        upkeepMultiplier = 5;
        // 30 entries, one per template, since islesData holds 1920 bytes = 30 * 64.
        flagMarkers = new int[30];
        extractionMarkers = new int[30];
        garrisonMarkers = new int[30];
        housesMarkers = new int[30];
        barracksMarkers = new int[30];
        academyMarkers = new int[30];
        random = new Random(System.currentTimeMillis());
        hasSavedGame = false;
    }

    /**
     * Settings are loaded before the images so that speed, complexity and best-mission values are
     * set before the render thread starts painting.
     */
    public GameCanvas(Midlet app) {
        midlet = app;
        loadSettings();
        setFullScreenMode(true);
        // Menu mode comes first, so the render thread started below paints MenuScreens until a
        // mission is loaded.
        gameState = 0;
        loadImages();
        Thread thread;
        (thread = new Thread(this)).start();
        MenuScreens.game = this;
    }

    /**
     * Resets the per-game economy and units. The speed switch comes first and the complexity
     * switch then adjusts its result, so the two must stay in this order.
     */
    public static void resetGame() {
        messageShown = false;
        // Fixed enemy start in world pixels. loadMapFile and generateMap also set it when a map is
        // built.
        enemyWorldX = 1712;
        enemyWorldY = 432;
        // Colony and fleet lists are emptied so the mission starts with none.
        colonies.removeAllElements();
        Scheduler.enemyColonies.removeAllElements();
        screenState = 0;
        cursorMode = 0;

        int resourceIndex;
        for (resourceIndex = 0; resourceIndex < shipResources.length; ++resourceIndex) {
            // This loop also resets enemyResources, so enemyResources must be at least as long as
            // shipResources.
            shipResources[resourceIndex] = 500;
            enemyResources[resourceIndex] = 500;
        }

        // Ten peasants on each side and no military units. The loop starts at 1 because index 0
        // was just set.
        shipTroops[0] = 10;
        enemyTroops[0] = 10;

        for (resourceIndex = 1; resourceIndex < shipTroops.length; ++resourceIndex) {
            shipTroops[resourceIndex] = 0;
            enemyTroops[resourceIndex] = 0;
        }

        // A speed outside 0..2 keeps whatever speeds and multipliers were last set.
        switch (speed) {
            case 0:
                enemyMoveSpeed = 2;
                heroMoveSpeed = 2;
                incomeMultiplier = 3;
                upkeepMultiplier = 3;
                break;

            case 1:
                enemyMoveSpeed = 4;
                heroMoveSpeed = 4;
                incomeMultiplier = 5;
                upkeepMultiplier = 5;
                break;

            case 2:
                enemyMoveSpeed = 8;
                heroMoveSpeed = 8;
                incomeMultiplier = 8;
                upkeepMultiplier = 8;
        }

        switch (complexity) {
            case 0:
                // Example: speed 2 with complexity 0 gives enemy ship speed 8 >> 1 = 4, upkeep
                // 8 - 2 = 6 and income 8 + 2 = 10.
                enemyMoveSpeed >>= 1;
                upkeepMultiplier -= 2;
                incomeMultiplier += 2;
                break;

            case 1:
                // At speed 0 the enemy ship speed is already 2, so it is not lowered to 1.
                if (speed != 0) {
                    --enemyMoveSpeed;
                }
                break;

            case 2:
                ++upkeepMultiplier;
        }

        // Upgrades are cleared. upgradeDone[0] also gates the enemy ship and route on the minimap.
        for (resourceIndex = 0; resourceIndex < ColonyScreen.upgradeDone.length; ++resourceIndex) {
            ColonyScreen.upgradeDone[resourceIndex] = false;
        }

        // Player damage goes back to the base table. playerDamage must be at least as long as
        // unitAttackBase.
        for (resourceIndex = 0; resourceIndex < Battle.unitAttackBase.length; ++resourceIndex) {
            Battle.playerDamage[resourceIndex] = Battle.unitAttackBase[resourceIndex];
        }

        // Every cost in row 4 of ColonyScreen.unitCosts is reset to 300.
        for (resourceIndex = 0; resourceIndex < ColonyScreen.unitCosts[4].length; ++resourceIndex) {
            ColonyScreen.unitCosts[4][resourceIndex] = 300;
        }

        midlet.startWorker(1);
        // Opens the first tutorial message. showMissionText does nothing unless campaignMode is 0
        // and missionIndex is 0.
        showMissionText(0);
    }

    /**
     * Applies the per-mission start on top of resetGame: larger stocks, troops, and colonies or
     * enemy fleets pre-placed by configureSlot at random levels. The table depends on
     * MenuScreens.sideIndex, and missions without a case keep resetGame's values. Tile writes made
     * here reach the screen through the redrawMap inside createFleet, or the one at the end of
     * loadMissionImages.
     */
    private static void setupMission() {
        if (MenuScreens.sideIndex == 0) {
            switch (missionIndex) {
                case 0:
                    shipResources[1] = 3000;
                    shipResources[0] = 3000;
                    shipResources[3] = 3000;
                    shipResources[2] = 3000;
                    shipTroops[0] = 20;
                    enemyTroops[0] = 20;
                    enemyResources[1] = 1500;
                    enemyResources[0] = 1500;
                    enemyResources[3] = 1500;
                    enemyResources[2] = 1500;
                    break;

                case 1:
                    // Eight enemy fleets on islands 10..19 with random counts, each with
                    // extraction built. For example, randomInt(5, 30) gives 5 to 30 inclusive.
                    // createFleet first moves half of enemyTroops[1..4] into the slot, then
                    // configureSlot overwrites those levels.
                    configureSlot(false, 10, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 11, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 12, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 14, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 15, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 17, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 18, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    configureSlot(false, 19, 10, randomInt(5, 30), randomInt(5, 20), randomInt(5, 20), randomInt(2, 4), true, false, false, false);
                    // The player's ship is reinforced after the fleets exist.
                    shipTroops[0] = 50;
                    shipTroops[1] = 20;
                    shipTroops[3] = 5;
                    shipResources[1] = 5000;
                    shipResources[0] = 5000;
                    shipResources[3] = 5000;
                    shipResources[2] = 5000;
                    break;

                case 2:
                case 3:
                case 4:
                    break;

                case 5:
                    // Player colonies on islands 21..28, each with one unit of type 4 and
                    // extraction built. checkMissionStatus treats this mission as lost as soon as
                    // any of islands 21..27 stops being a colony.
                    configureSlot(true, 21, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 22, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 23, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 24, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 25, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 26, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 27, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    configureSlot(true, 28, 10, randomInt(5, 20), randomInt(5, 20), randomInt(5, 15), 1, true, false, false, false);
                    enemyTroops[0] = 50;
                    enemyTroops[1] = 30;
                    enemyResources[1] = 10000;
                    enemyResources[0] = 10000;
                    enemyResources[3] = 10000;
                    enemyResources[2] = 10000;
                    break;

                default:
                    break;
            }
        } else {
            switch (missionIndex) {
                case 0:
                    shipResources[1] = 3000;
                    shipResources[0] = 3000;
                    shipResources[3] = 3000;
                    shipResources[2] = 3000;
                    shipTroops[0] = 20;
                    break;

                case 3:
                    // Player colonies with no type-1 units, three of type 3 and one of type 4.
                    configureSlot(true, 8, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    configureSlot(true, 10, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    configureSlot(true, 11, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    configureSlot(true, 13, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    configureSlot(true, 14, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    configureSlot(true, 15, 10, 0, randomInt(5, 20), 3, 1, true, false, false, false);
                    enemyResources[1] = 7000;
                    enemyResources[0] = 7000;
                    enemyResources[3] = 7000;
                    enemyResources[2] = 7000;
                    enemyTroops[0] = 50;
                    enemyTroops[1] = 50;
                    enemyTroops[2] = 10;
                    break;

                case 6:
                    // Seven enemy fleets with fixed levels of 10, except a random type-2 count and
                    // no type-4 units.
                    configureSlot(false, 10, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 11, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 12, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 14, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 15, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 17, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    configureSlot(false, 18, 10, 10, randomInt(5, 20), 10, 0, true, false, false, false);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Creates a colony (isColony) or an enemy fleet on an island, sets its five troop levels and
     * marks built structures. Each flag writes that structure's tiles and sets its matching done[]
     * entry (1 = barracks, 2 = academy, 3 = extraction, 4 = garrison).
     */
    private static void configureSlot(boolean isColony, int island, int level0, int level1, int level2, int level3,
                                      int level4, boolean hasExtraction, boolean hasBarracks, boolean hasAcademy, boolean hasGarrison) {
        Slot slot;
        if (isColony) {
            // addColony with false skips the map redraw and the colonization message.
            slot = addColony(island, false);
        } else {
            slot = createFleet(island);
        }

        // Levels are set after creation, so for fleets they replace the halves that createFleet
        // copied from enemyTroops.
        slot.levels[0] = level0;
        slot.levels[1] = level1;
        slot.levels[2] = level2;
        slot.levels[3] = level3;
        slot.levels[4] = level4;
        if (hasExtraction) {
            placeExtraction(slot.index, false);
            slot.done[3] = true;
        }

        if (hasBarracks) {
            placeBarracks(slot.index, false);
            slot.done[1] = true;
        }

        if (hasAcademy) {
            placeAcademy(slot.index, false);
            slot.done[2] = true;
        }

        if (hasGarrison) {
            // Garrison tiles take the owner's colour from isColony, so the same slot type shows the
            // player's or the enemy's flag.
            placeGarrison(slot.index, isColony, false);
            slot.done[4] = true;
        }

    }

    /**
     * Called on the render thread through repaint/serviceRepaints in run, so each frame both
     * advances and draws the world, and game speed follows the frame rate. While paused the world
     * is drawn but not advanced. A gameState other than 0 or 1 paints nothing.
     */
    protected final void paint(Graphics graphics) {
        if (loading) {
            drawLoadingScreen(graphics);
        } else {
            switch (gameState) {
                case 0:
                    MenuScreens.paint(graphics);
                    break;

                case 1:
                    if (!paused) {
                        updateGame();
                    }

                    drawScene(graphics);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Pauses only the map game; a battle (screenState 3) is left running. Music stops in every
     * case.
     */
    protected final void hideNotify() {
        if (gameState == 1 && screenState != 3) {
            paused = true;
        }

        Music.stop();
    }

    /**
     * Makes the resource bar repaint on the next frame once the canvas is visible again.
     */
    protected final void showNotify() {
        redrawCounter = 15;
    }

    /**
     * One game step per frame. cursorMode picks sailing, free panning or auto-panning (mode 2 does
     * nothing); then timed income and the mission check run. The check repeats every frame, so a
     * win or loss message is reopened each frame until key -7 handles action 500 or 501 and leaves
     * gameState 1.
     */
    private void updateGame() {
        switch (cursorMode) {
            case 0:
                moveHero();
                break;

            case 1:
                panView(8);
                break;

            case 3:
                panViewTowards(cursorReturnX, cursorReturnY);
        }

        // Income pauses during battle. lastTickMillis is taken after both collections, so the
        // interval counts from the end of a tick.
        if (screenState != 3 && System.currentTimeMillis() - lastTickMillis > tickIntervalMillis) {
            collectIncome();
            collectFleetIncome();
            lastTickMillis = System.currentTimeMillis();
            redrawCounter = 15;
        }

        if (checkMissionStatus() == 1) {
            showMessage("Excellent! The mission is completed!", 1, 50, 500, 0);
        } else if (checkMissionStatus() == 2) {
            showMessage("Mission failed!", 1, 50, 501, 4);
        }

    }

    // 0 = in progress, 1 = won, 2 = lost
    private static int checkMissionStatus() {
        // Campaign games use only the all-fleets rule.
        if (campaignMode != 0) {
            return checkFleetStatus();
        }

        // Side 0 win rules: capture listed islands, hoard a resource, or raise unit counts. Most
        // of them fall back to the shared loss rule: no colonies, no military on the ship, and no
        // free island.
        if (MenuScreens.sideIndex == 0) {
            switch (missionIndex) {
                case 0:
                    return checkFleetStatus();

                case 1:
                    if (islandOwned[10] == 1 && islandOwned[11] == 1 && islandOwned[12] == 1 && islandOwned[14] == 1 && islandOwned[15] == 1 && islandOwned[17] == 1
                            && islandOwned[18] == 1 && islandOwned[19] == 1) {
                        return 1;
                    }
                    // The player loses when no colonies are left, no military units are on the
                    // ship, and Scheduler.noFreeIsland() holds. Peasants (index 0) do not count.
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                        return 2;
                    }
                    return 0;

                case 2:
                    if (shipResources[2] >= 30000) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                        return 2;
                    }
                    return 0;

                case 3:
                    return checkFleetStatus();

                case 4:
                    if (shipTroops[4] >= 200) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                        return 2;
                    }
                    return 0;

                case 5:
                    // Win is checked first, so defeating every enemy counts even after an island
                    // was lost.
                    if (checkFleetStatus() == 1) {
                        return 1;
                    }
                    for (int index = 21; index < 28; ++index) {
                        if (islandOwned[index] != 1) {
                            return 2;
                        }
                    }
                    return 0;

                case 6:
                    return checkFleetStatus();

                case 7:
                    if (islandOwned[0] == 1 && islandOwned[5] == 1 && islandOwned[7] == 1 && islandOwned[9] == 1 && islandOwned[17] == 1 && islandOwned[18] == 1
                            && islandOwned[21] == 1 && islandOwned[22] == 1 && islandOwned[24] == 1 && islandOwned[25] == 1) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                        return 2;
                    }
                    return 0;

                case 8:
                    if (shipResources[0] >= 25000) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                        return 2;
                    }
                    return 0;

                case 9:
                    return checkFleetStatus();

                default:
                    return 0;
            }
        }

        // Rules for the other side.
        switch (missionIndex) {
            case 0:
            case 2:
            case 5:
            case 9:
                return checkFleetStatus();

            case 1:
                if (shipTroops[1] >= 100 && shipTroops[4] >= 50) {
                    return 1;
                }
                if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                    return 2;
                }
                return 0;

            case 3:
                if (checkFleetStatus() == 1) {
                    return 1;
                }
                // Lost unless islands 8, 10, 14 and 15, and at least one of 11 or 13, remain
                // colonies.
                if (islandOwned[8] == 1 && islandOwned[10] == 1 && (islandOwned[11] == 1 || islandOwned[13] == 1) && islandOwned[14] == 1 && islandOwned[15] == 1) {
                    return 0;
                }
                return 2;

            case 4:
                if (shipResources[0] >= 40000) {
                    return 1;
                }
                if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                    return 2;
                }
                return 0;

            case 6:
                if (islandOwned[0] == 1 && islandOwned[1] == 1 && islandOwned[2] == 1 && islandOwned[3] == 1 && islandOwned[4] == 1 && islandOwned[5] == 1) {
                    return 1;
                }
                if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                    return 2;
                }
                return 0;

            case 7:
                if (shipResources[2] >= 50000) {
                    return 1;
                }
                if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                    return 2;
                }
                return 0;

            case 8:
                if (shipResources[1] >= 25000) {
                    return 1;
                }
                if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland()) {
                    return 2;
                }
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Win when the enemy has no fleets, no military units in its pool, and
     * Scheduler.noFreeIsland() holds. Otherwise, lose when the player meets the same three
     * conditions. The win test comes first, so if both hold the result is 1.
     */
    private static int checkFleetStatus() {
        if (Scheduler.enemyColonies.isEmpty() && enemyTroops[1] + enemyTroops[2] + enemyTroops[3] + enemyTroops[4] == 0 && Scheduler.noFreeIsland()) {
            return 1;
        } else {
            return colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Scheduler.noFreeIsland() ? 2 : 0;
        }
    }

    /**
     * For each colony with extraction built (done[3]), adds its peasant count (levels[0]) times
     * incomeMultiplier to the stock chosen by island kind. Example: 12 peasants on a kind-2 island
     * with multiplier 5 add 60 to shipResources[2] each tick.
     */
    private static void collectIncome() {
        for (int slotIndex = 0; slotIndex < colonies.size(); ++slotIndex) {
            Slot slot;
            if ((slot = (Slot) colonies.elementAt(slotIndex)).done[3]) {
                switch (slot.kind) {
                    case 0:
                    case 1:
                        shipResources[1] += slot.levels[0] * incomeMultiplier;
                        break;

                    case 2:
                        shipResources[2] += slot.levels[0] * incomeMultiplier;
                        break;

                    case 3:
                        shipResources[3] += slot.levels[0] * incomeMultiplier;
                        break;

                    case 4:
                        shipResources[0] += slot.levels[0] * incomeMultiplier;
                }
            }
        }

    }

    /**
     * Layers one frame: map, enemy (drawing it also moves it), ship and island prompt, then the
     * colony screen or the ship menu. A battle replaces all of this and returns early. The pause
     * box is drawn last so it stays on top.
     */
    private void drawScene(Graphics graphics) {
        if (screenState != 3) {
            drawMap(graphics);
            drawEnemy(graphics);
            drawHero(graphics);
            drawIslandPrompt();
        }

        if (screenState == 1) {
            ColonyScreen.paint(graphics);
        } else if (screenState == 2) {
            drawMenuScreen(graphics);
        } else if (screenState == 3) {
            Battle.paint(graphics);
            return;
        }

        if (screenState != 3) {
            drawResourceBar(graphics);
        }

        if (panelVisible && !messageShown) {
            drawMinimap(graphics);
        }

        drawMessage(graphics);
        // The attack countdown advances once per drawn frame.
        if (attackActive) {
            updateAttack();
        }

        if (fading) {
            drawBlankScreen(graphics);
        }

        if (paused) {
            drawPauseMenu(graphics);
        }

    }

    /**
     * Tutorial for mission 0. Each step opens a type-1 message. Steps with an action code continue
     * when key -7 is pressed: 200 goes to step 1, 201 to 2, 202 to 5, 203 to 8, 204 to 10. Action
     * 300 from the first colonization leads to step 3. Steps with -1 end the chain.
     */
    public static void showMissionText(int textState) {
        if (campaignMode != 0) {
            return;
        }
        switch (missionIndex) {
            case 0:
                switch (textState) {
                    case 0:
                        if (MenuScreens.sideIndex == 0) {
                            showMessage("You are welcome on board, admiral! My name is Jack Stone, I'm the captain of the ship named «Fast». Let me  bring you up to date", 1, 50, 200, 1);
                        } else {
                            showMessage("You are welcome on board, admiral! My name is  Jacques  Mathieu,  I’m the captain of the ship named «Fast». Let me  bring you up to date.", 1, 50, 200, 1);
                        }
                        break;

                    case 1:
                        showMessage("Now I will show you the map of this region. To  conceal or to show it in the future press - 1", 1, 50, 201, 1);
                        break;

                    case 2:
                        showMessage("Sir! I propose you to move to the nearest island and conquer it!", 1, 50, -1, 1);
                        break;

                    case 3:
                        showMessage("Excellent! Peasants must be landed to this island. We must build them a house and make them to extract resources. The ship menu- button  fire, to move to the city - #", 1, 50, -1, 1);
                        break;

                    case 4:
                        showMessage("Excellent! Resource extraction has been started in this island. Each island contains one of the resource types.", 1, 50, 202, 1);
                        break;

                    case 5:
                        showMessage("So, to begin with, you need to colonize 4 islands for extraction all the resources-food, wood, metal and gold. To return to the ship press *", 1, 50, -1, 1);
                        break;

                    case 6:
                        showMessage("In case all the islands are captures and all the resources are extracted, it is a hot time to build the houses for peasants in the island with some food.", 1, 50, -1, 1);
                        break;

                    case 7:
                        showMessage("Now we can increase the population. For this purpose, enter the city menu, choose there  Units, then Peasants, and with a help of icon, (with hammer painted) bring the new peasants up.", 1, 50, 203, 1);
                        break;

                    case 8:
                        showMessage("Bring up the peasants in this island and separate them among all our colonies. To go the peasants on board use the icon, pained with a ship, in a city menu", 1, 50, -1, 1);
                        break;

                    case 9:
                        showMessage("You are on the right track. It is a hot time to build military constructions, to instruct the military and to show the enemy how powerful our empire is! But don’t forget to protect our own islands –leave garrisons on them", 1, 50, 204, 1);
                        break;

                    case 10:
                        showMessage("In order to win this mission you need to colonize all islands. Every new military construction allows to increase your army", 1, 50, -1, 1);
                }
        }

    }

    /**
     * A 100x80 box centred near the view centre; keyPressed leaves the pause on key -6.
     */
    private static void drawPauseMenu(Graphics graphics) {
        graphics.setColor(12183243);
        graphics.fillRect(viewCenterX - 50, viewCenterY - 45, 100, 80);
        graphics.setColor(9916193);
        graphics.drawRect(viewCenterX - 50, viewCenterY - 45, 100, 80);
        bigFont.drawString(graphics, "Pause", viewCenterX, viewCenterY, 33);
        smallFont.drawString(graphics, "Continue", viewCenterX - 50 + 6, viewCenterY + 35 - 5, 36);
    }

    /**
     * The fill width equals loadProgress, so the 100-pixel frame fills as the loaders raise it
     * from 10 to 100.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        bigFont.drawString(graphics, "LOADING", viewCenterX, viewCenterY, 33);
        graphics.setColor(65280);
        graphics.drawRect(viewCenterX - 50, viewCenterY + 30, 100, 10);
        graphics.fillRect(viewCenterX - 50, viewCenterY + 30 + 2, loadProgress, 6);
    }

    private static void drawBlankScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * One screen pixel per map tile, since tileData is 128x128 and the view is 128 wide. It also
     * sets redrawCounter so the resource bar repaints once the minimap is closed.
     */
    private static void drawMinimap(Graphics graphics) {
        redrawCounter = 15;
        graphics.setColor(14600357);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(9916193);
        graphics.fillRect(0, -2, 128, 2);
        graphics.fillRect(0, 128, 128, 2);
        graphics.setColor(13593902);
        graphics.fillRect(0, -4, 128, 2);
        graphics.fillRect(0, 130, 128, 2);

        for (int cellIndex = 0; cellIndex < tileData.length; ++cellIndex) {
            int screenX = cellIndex % 128;
            int screenY = cellIndex >> 7;
            // Tile 25 is what drawTile writes for sea, so sea stays as the background fill. The
            // two flag tiles written by addColony and createFleet get 2x2 marks; every other tile
            // gets a single pixel.
            if (tileData[cellIndex] != 25) {
                if (tileData[cellIndex] == 67) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0 + screenX - 1, 0 + screenY - 1, 2, 2);
                } else if (tileData[cellIndex] == 70) {
                    graphics.setColor(255);
                    graphics.fillRect(0 + screenX - 1, 0 + screenY - 1, 2, 2);
                } else {
                    graphics.setColor(10848856);
                    graphics.fillRect(0 + screenX, 0 + screenY, 1, 1);
                }
            }
        }

        int markX = toTileX(heroWorldX);
        int markY = toTileY(heroWorldY);
        // The ship mark colour depends on the side, matching the flag tile that addColony writes
        // for the player.
        if (MenuScreens.sideIndex == 0) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(255);
        }

        graphics.fillRect(0 + markX, 0 + markY, 2, 2);

        // The enemy ship and its route are shown only after upgrade 0 is done.
        if (ColonyScreen.upgradeDone[0]) {
            int enemyX = toTileX(enemyWorldX);
            int enemyY = toTileY(enemyWorldY);
            if (MenuScreens.sideIndex == 0) {
                graphics.setColor(255);
            } else {
                graphics.setColor(16711680);
            }

            graphics.fillRect(0 + enemyX, 0 + enemyY, 2, 2);
            if (Map.tiles != null) {
                for (int routeIndex = 0; routeIndex < Map.tiles.length; ++routeIndex) {
                    // Route entries are cell numbers. cell % 16 * 8 and cell / 16 * 8 give the
                    // cell's top-left tile, which is also its minimap pixel. Example: cell 35
                    // draws a box at (24, 16).
                    int screenX = Map.tiles[routeIndex] % 16 << 3;
                    int screenY = Map.tiles[routeIndex] >> 4 << 3;
                    graphics.setColor(0);
                    graphics.drawRect(0 + screenX, 0 + screenY, 8, 8);
                }
            }
        }

        // Outlines the view region starting at the buffer's top-left tile.
        graphics.drawRect(0 + tileX, 0 + tileY, 11, 13);
        // During an attack countdown, the attacked island's cell box blinks; the blink toggles on
        // every minimap draw.
        if (attackActive) {
            int island = islandIds[attackIsland];
            int screenX = island % 16 * 8;
            int screenY = island / 16 * 8;
            if (blinkOn) {
                graphics.setColor(16711680);
                graphics.drawRect(0 + screenX, 0 + screenY, 10, 10);
            }

            blinkOn = !blinkOn;
        }

    }

    /**
     * Ship menu with three tabs. Tab 0 lists unit names with a box around tabIndex. Tab 1 shows
     * one unit's picture, description, count on the ship and maximum. Tab 2 shows ship and island
     * counts side by side for moving units. Tab 2 needs a colony on selectedIsland; handleCommand
     * opens that tab only when one exists.
     */
    private void drawMenuScreen(Graphics graphics) {
        graphics.setColor(11983862);
        graphics.fillRect(0, 0, 128, 107);
        drawImage(graphics, panelVImage, 0, 7, 20);
        drawImage(graphics, panelVImage, 128, 7, 24);
        drawImage(graphics, panelHImage, viewCenterX, 0, 17);
        graphics.setColor(0);
        int unitIndex;
        switch (menuTab) {
            case 0:
                for (unitIndex = 0; unitIndex < ColonyScreen.unitNames.length; ++unitIndex) {
                    smallFont.drawString(graphics, ColonyScreen.unitNames[unitIndex], viewCenterX, 10 + 16 * unitIndex, 17);
                    if (tabIndex == unitIndex) {
                        graphics.drawRect(30, 10 + 16 * unitIndex - 5, 68, 18);
                    }
                }
                break;

            case 1:
                smallFont.drawString(graphics, ColonyScreen.unitNames[tabIndex], viewCenterX, 5, 17);
                switch (tabIndex) {
                    case 0:
                        graphics.drawImage(peasantsImage, viewCenterX, 20, 17);
                        break;

                    case 1:
                    case 2:
                    case 3:
                        if (MenuScreens.sideIndex == 0) {
                            drawClippedImage(graphics, redIconImage, iconSizesBlue[tabIndex - 1], viewCenterX, 15, 17);
                        } else {
                            drawClippedImage(graphics, blueIconImage, smallIconRectsBlue[tabIndex - 1], viewCenterX, 15, 17);
                        }
                        break;

                    case 4:
                        if (MenuScreens.sideIndex == 0) {
                            drawClippedImage(graphics, redIconImage, iconSizesBlue[tabIndex - 1], viewCenterX, 24, 17);
                        } else {
                            drawClippedImage(graphics, blueIconImage, smallIconRectsBlue[tabIndex - 1], viewCenterX, 24, 17);
                        }
                }

                // Descriptions go through drawWrappedText, so they share the message scroll
                // fields.
                drawWrappedText(graphics, ColonyScreen.unitDescriptions[tabIndex], 110, 65, viewCenterX, 70);
                smallFont.drawString(graphics, "" + shipTroops[tabIndex], viewCenterX, 50, 17);
                smallFont.drawString(graphics, "max " + getMaxBuildable(tabIndex), viewCenterX, 60, 17);
                if (islandSelected && findColonyByIsland(selectedIsland) != null) {
                    bigFont.drawString(graphics, "Do land?", viewCenterX, 135, 17);
                    Slot slot = findColonyByIsland(selectedIsland);
                    smallFont.drawString(graphics, "On island: " + slot.levels[tabIndex], viewCenterX, 155, 17);
                }
                break;

            case 2:
                Slot slot = findColonyByIsland(selectedIsland);
                smallFont.drawString(graphics, "Ship", viewCenterX, 5, 17);
                smallFont.drawString(graphics, "Island", viewCenterX, 106, 33);
                drawClippedImage(graphics, peasantsImage, new int[]{0, 0, 14, 14}, 10, 20, 0);
                drawClippedImage(graphics, peasantsImage, new int[]{0, 0, 14, 14}, 10, 97, 36);
                numberFont.drawString(graphics, "" + shipTroops[0], 17, 40, 17);
                numberFont.drawString(graphics, "" + slot.levels[0], 17, 81, 33);

                // Columns for units 1..4 are 21 pixels apart. The arrow marks shipSlot, with
                // column 0 the peasants.
                for (unitIndex = 0; unitIndex < shipTroops.length - 1; ++unitIndex) {
                    if (MenuScreens.sideIndex == 0) {
                        drawClippedImage(graphics, redIconImage, iconSizesRed[unitIndex], 31 + unitIndex * 21, 20, 0);
                        drawClippedImage(graphics, redIconImage, iconSizesRed[unitIndex], 31 + unitIndex * 21, 97, 36);
                    } else {
                        drawClippedImage(graphics, blueIconImage, smallIconRectsRed[unitIndex], 31 + unitIndex * 21, 20, 0);
                        drawClippedImage(graphics, blueIconImage, smallIconRectsRed[unitIndex], 31 + unitIndex * 21, 97, 36);
                    }

                    numberFont.drawString(graphics, "" + shipTroops[unitIndex + 1], 38 + unitIndex * 21, 40, 17);
                    numberFont.drawString(graphics, "" + slot.levels[unitIndex + 1], 38 + unitIndex * 21, 81, 33);
                }

                graphics.drawImage(arrowImage, 10 + shipSlot * 21, 50, 0);
        }

        smallFont.drawString(graphics, "back", 122, 105, 40);
        smallFont.drawString(graphics, "ok", 6, 105, 36);
    }

    /**
     * Ship capacity shown for one unit type: the number of colonies that have building
     * capacityLevels[tabIndex], times storageCapacity[tabIndex]. For example, 2 colonies and
     * capacity 50 give 100. With no such colony the display shows 20, while the loading check in
     * handleCommand uses the product alone.
     */
    private static int getMaxBuildable(int tabIndex) {
        int shipCount;
        if ((shipCount = countWithBuilding(colonies, ColonyScreen.capacityLevels[tabIndex])) > 0) {
            return shipCount * ColonyScreen.storageCapacity[tabIndex];
        } else {
            return 20;
        }
    }

    /**
     * Hidden while the minimap is up. The resource numbers repaint only when redrawCounter is 15
     * or more. The troop panel, once requested, stays for 30 frames.
     */
    private static void drawResourceBar(Graphics graphics) {
        if (panelVisible && !messageShown) {
            return;
        }
        if (redrawCounter >= 15) {
            graphics.drawImage(panelImage, 0, 128, 36);
            numberFont.drawString(graphics, "" + shipResources[0], 17, 121, 36);
            numberFont.drawString(graphics, "" + shipResources[1], 48, 121, 36);
            numberFont.drawString(graphics, "" + shipResources[2], 75, 121, 36);
            numberFont.drawString(graphics, "" + shipResources[3], 103, 121, 36);
            redrawCounter = 0;
        }

        if (showShipPanel) {
            if (panelTimer < 30) {
                ++panelTimer;
                graphics.setColor(12183243);
                graphics.fillRect(viewCenterX - 50, 0, 100, 30);
                graphics.setColor(13593902);
                graphics.drawRect(viewCenterX - 50, 0, 100, 30);
                // Shows the ship's troops, or the selected colony's levels while the view is
                // parked on it (cursorMode 2).
                int[] troops = shipTroops;
                switch (cursorMode) {
                    case 0:
                        troops = shipTroops;
                        break;

                    case 2:
                        troops = selectedColony.levels;
                }

                drawClippedImage(graphics, peasantsImage, new int[]{0, 0, 19, 14}, viewCenterX - 43 + 0 - 6, 2, 20);
                smallFont.drawString(graphics, "" + troops[0], viewCenterX - 43 + 0, 15, 20);

                int unitIndex;
                // Three military icons are drawn in the loop and the fourth is placed apart, since
                // smallIconRectsRed has four entries.
                for (unitIndex = 0; unitIndex < smallIconRectsRed.length - 1; ++unitIndex) {
                    if (MenuScreens.sideIndex == 0) {
                        drawClippedImage(graphics, redIconImage, iconSizesRed[unitIndex], viewCenterX - 25 + 20 * unitIndex + 1, 2, 20);
                    } else {
                        drawClippedImage(graphics, blueIconImage, smallIconRectsRed[unitIndex], viewCenterX - 25 + 20 * unitIndex + 1, 2, 20);
                    }

                    smallFont.drawString(graphics, "" + troops[unitIndex + 1], viewCenterX - 25 + 20 * unitIndex + 1, 15, 20);
                }

                if (MenuScreens.sideIndex == 0) {
                    drawClippedImage(graphics, redIconImage, iconSizesRed[3], viewCenterX - 25 + 60 - 6, 4, 20);
                } else {
                    drawClippedImage(graphics, blueIconImage, smallIconRectsRed[3], viewCenterX - 25 + 60 - 6, 4, 20);
                }

                smallFont.drawString(graphics, "" + troops[4], viewCenterX - 25 + 60, 15, 20);
            } else {
                showShipPanel = false;
                panelTimer = 0;
            }
        }

    }

    /**
     * Runs every frame while the ship presses against an island cell, so its question keeps
     * reopening while the key is held. Free islands get a colonize prompt (action 101) that names
     * the resource. Enemy islands get an attack prompt (action 102) if the ship carries military
     * units.
     */
    private void drawIslandPrompt() {
        if (islandSelected && (moveX != 0 || moveY != 0) && cursorMode == 0) {
            String resourceName;
            String defenseText;
            Slot slot;
            if (islandOwned[selectedIsland] == 0) {
                resourceName = "";
                switch (islandKinds[selectedIsland]) {
                    case 0:
                    case 1:
                        resourceName = "food.";
                        break;

                    case 2:
                        resourceName = "gold.";
                        break;

                    case 3:
                        resourceName = "metall.";
                        break;

                    case 4:
                        resourceName = "wood.";
                }

                showMessage("Is this island to be colonized? Rich in " + resourceName, 2, 10, 101, 1);
            } else if (islandOwned[selectedIsland] == 2) {
                if (shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] > 0) {
                    slot = findFleetByIsland(selectedIsland);
                    int defenceIndex;
                    // The defence rating weights the four military levels 1, 3, 8 and 50. Example:
                    // levels 10, 5, 2 and 0 give 10 + 15 + 16 = 41, which reads as average.
                    if ((defenceIndex = slot.levels[1] * 1 + slot.levels[2] * 3 + slot.levels[3] * 8 + slot.levels[4] * 50) < 20) {
                        defenseText = "Weak defence.";
                    } else if (defenceIndex < 40) {
                        defenseText = "Weak defence.";
                    } else if (defenceIndex < 100) {
                        defenseText = "Average defence.";
                    } else if (defenceIndex < 200) {
                        defenseText = "Good defence.";
                    } else {
                        defenseText = "Strong defecne.";
                    }

                    showMessage("Is this island to be attacked?" + defenseText, 2, 10, 102, 1);
                } else {
                    showMessage("There are no troops in the ship to attack this island!", 0, 50, -1, 1);
                }
            }
        }

    }

    /**
     * Marks the island as a colony, adds a slot and a random name, and writes the 2x2 flag at
     * islandFlagCells. The top-right tile is chosen by side, the opposite of createFleet's choice.
     * Returns the slot just appended.
     */
    private static Slot addColony(int slotIndex, boolean showMessage) {
        islandOwned[slotIndex] = 1;
        colonies.addElement(new Slot(slotIndex));
        colonyNames.addElement(islandNames[randomInt(0, islandNames.length - 1)]);
        tileData[islandFlagCells[slotIndex]] = 66;
        if (MenuScreens.sideIndex == 0) {
            tileData[islandFlagCells[slotIndex] + 1] = 67;
        } else {
            tileData[islandFlagCells[slotIndex] + 1] = 70;
        }

        // +128 is the next tile row, since tileData rows are 128 tiles long.
        tileData[islandFlagCells[slotIndex] + 128] = 68;
        tileData[islandFlagCells[slotIndex] + 128 + 1] = 69;
        // Only the interactive path redraws. The first colony's message carries action 300, which
        // continues the tutorial at step 3.
        if (showMessage) {
            redrawMap();
            if (colonies.size() == 1) {
                showMessage("The colonization is completed!", 0, 50, 300, 2);
            } else if (!messageShown) {
                showMessage("The colonization is completed!", 0, 50, -1, 2);
            }
        }

        return (Slot) colonies.elementAt(colonies.size() - 1);
    }

    /**
     * Turns an enemy island into a player colony. drawTile rewrites the cell from its template,
     * erasing the enemy flag and buildings; the fleet slot is removed; and addColony writes the
     * new flag and redraws. A fleet must exist on the island, because findFleetByIsland's result
     * is used directly.
     */
    public static void removeIslandFleet(int islandIndex) {
        drawTile(islandIds[findFleetByIsland(islandIndex).index]);

        for (int removedIndex = 0; removedIndex < Scheduler.enemyColonies.size(); ++removedIndex) {
            Slot slot;
            if ((slot = (Slot) Scheduler.enemyColonies.elementAt(removedIndex)).index == islandIndex) {
                Scheduler.enemyColonies.removeElementAt(removedIndex);
            }
        }

        addColony(islandIndex, true);
    }

    /**
     * Erases a player colony the same way as removeIslandFleet, then lets the enemy found a fleet
     * through getIdleFleet. If the view is away from the ship, it pans back to it.
     */
    public static void removeColony(int islandIndex) {
        Slot slot;
        int currentIndex = (slot = findColonyByIsland(islandIndex)).index;
        drawTile(islandIds[currentIndex]);

        for (int removedIndex = 0; removedIndex < colonies.size(); ++removedIndex) {
            if ((slot = (Slot) colonies.elementAt(removedIndex)).index == islandIndex) {
                colonies.removeElementAt(removedIndex);
            }
        }

        islandOwned[fleetTargetIndex] = 0;
        getIdleFleet();
        if (cursorMode != 0) {
            cursorMode = 3;
            cursorReturnX = heroWorldX;
            cursorReturnY = heroWorldY;
        }

    }

    /**
     * Writes the two house tiles at the island's marker cell. A cell of 0 means the template had
     * no marker, since loadMapData leaves those entries at 0. updateMap requests an immediate
     * buffer redraw.
     */
    public static void placeHouses(int islandIndex, boolean updateMap) {
        if (housesCells[islandIndex] != 0) {
            tileData[housesCells[islandIndex]] = 64;
            tileData[housesCells[islandIndex] + 1] = 65;
        }

        if (updateMap) {
            redrawMap();
        }

    }

    /**
     * Same pattern with a 2x2 block; +128 is the tile row below.
     */
    public static void placeBarracks(int islandIndex, boolean updateData) {
        if (barracksCells[islandIndex] != 0) {
            tileData[barracksCells[islandIndex]] = 78;
            tileData[barracksCells[islandIndex] + 1] = 79;
            tileData[barracksCells[islandIndex] + 128] = 94;
            tileData[barracksCells[islandIndex] + 128 + 1] = 95;
        }

        if (updateData) {
            redrawMap();
        }

    }

    public static void placeAcademy(int islandIndex, boolean updateData) {
        if (academyCells[islandIndex] != 0) {
            tileData[academyCells[islandIndex]] = 90;
            tileData[academyCells[islandIndex] + 1] = 91;
            tileData[academyCells[islandIndex] + 128] = 106;
            tileData[academyCells[islandIndex] + 128 + 1] = 107;
        }

        if (updateData) {
            redrawMap();
        }

    }

    /**
     * The flag-coloured tile depends on both owner and side, so a player garrison and an enemy
     * garrison show opposite tiles. The tile below it is the same for both.
     */
    public static void placeGarrison(int islandIndex, boolean isColony, boolean updateData) {
        if (garrisonCells[islandIndex] != 0) {
            if (isColony) {
                if (MenuScreens.sideIndex != 0) {
                    tileData[garrisonCells[islandIndex]] = 93;
                } else {
                    tileData[garrisonCells[islandIndex]] = 92;
                }
            } else if (MenuScreens.sideIndex == 0) {
                tileData[garrisonCells[islandIndex]] = 93;
            } else {
                tileData[garrisonCells[islandIndex]] = 92;
            }

            tileData[garrisonCells[islandIndex] + 128] = 108;
        }

        if (updateData) {
            redrawMap();
        }
    }

    /**
     * Extraction tiles depend on the island kind; kind 2 uses a column one tile wide and two high.
     */
    public static void placeExtraction(int islandSlot, boolean updateData) {
        switch (islandKinds[islandSlot]) {
            case 0:
                tileData[extractionCells[islandSlot]] = 86;
                tileData[extractionCells[islandSlot] + 1] = 87;
                tileData[extractionCells[islandSlot] + 128] = 103;
                tileData[extractionCells[islandSlot] + 128 + 1] = 103;
                break;

            case 1:
                tileData[extractionCells[islandSlot]] = 80;
                tileData[extractionCells[islandSlot] + 1] = 81;
                tileData[extractionCells[islandSlot] + 128] = 96;
                tileData[extractionCells[islandSlot] + 1 + 128] = 97;
                break;

            case 2:
                tileData[extractionCells[islandSlot]] = 88;
                tileData[extractionCells[islandSlot] + 128] = 104;
                break;

            case 3:
                tileData[extractionCells[islandSlot]] = 84;
                tileData[extractionCells[islandSlot] + 1] = 85;
                tileData[extractionCells[islandSlot] + 128] = 100;
                tileData[extractionCells[islandSlot] + 128 + 1] = 101;
                break;

            case 4:
                tileData[extractionCells[islandSlot]] = 82;
                tileData[extractionCells[islandSlot] + 1] = 83;
                tileData[extractionCells[islandSlot] + 128] = 98;
                tileData[extractionCells[islandSlot] + 128 + 1] = 99;
        }

        if (updateData) {
            redrawMap();
        }

    }

    /**
     * Opens the shared message box. The priority sets the buttons: 0 closes itself after duration
     * frames, 1 shows ok, 2 shows ok/no. The action code picks what the soft keys do in
     * handleCommand; -1 just closes.
     */
    public static void showMessage(String text, int priority, int duration, int action, int icon) {
        messageText = text;
        messageType = priority;
        messageFrames = duration;
        messageAction = action;
        messageTimer = 0;
        messageShown = true;
        messageIcon = icon;
    }

    /**
     * Full-width panel for the open message. A portrait is drawn whenever messageIcon is not -1,
     * and the text then starts lower to make room. When a type-0 message closes, the only action
     * it runs is 300.
     */
    private static void drawMessage(Graphics graphics) {
        if (messageShown) {
            graphics.setColor(11983862);
            graphics.fillRect(0, 0, 128, 107);
            drawImage(graphics, panelVImage, 0, 7, 20);
            drawImage(graphics, panelVImage, 128, 7, 24);
            drawImage(graphics, panelHImage, viewCenterX, 0, 17);
            if (messageIcon != -1) {
                drawImage(graphics, portraitsImage, viewCenterX, 10, 17);
            }

            if (messageIcon != -1) {
                drawWrappedText(graphics, messageText, 100, 50, viewCenterX, 60);
            } else {
                drawWrappedText(graphics, messageText, 100, 50, viewCenterX, 20);
            }

            switch (messageType) {
                case 0:
                    // Type 0 messages count frames; ok appears after 10 frames, and the box closes
                    // when the count reaches duration.
                    if (messageTimer < messageFrames) {
                        ++messageTimer;
                        if (messageTimer > 10) {
                            smallFont.drawString(graphics, "ok", 123, 105, 40);
                        }
                    } else {
                        messageShown = false;
                        messageLineOffset = 0;
                        messageScrollable = false;
                        if (messageAction != -1) {
                            switch (messageAction) {
                                case 300:
                                    showMissionText(3);
                                    break;

                                default:
                            }
                        }
                    }
                    break;

                case 1:
                    smallFont.drawString(graphics, "ok", 122, 106, 40);
                    break;

                case 2:
                    smallFont.drawString(graphics, "ok", 6, 106, 36);
                    smallFont.drawString(graphics, "no", 122, 106, 40);
            }

        }
    }

    /**
     * Draws text centred at textX, wrapping it when it is wider than maxWidth. The number of
     * visible lines is maxHeight divided by the font height (50 / 10 gives 5), and drawing starts
     * at messageLineOffset. When more lines exist, it sets messageScrollable and draws up/down
     * arrows. Text that fits is drawn in one call and leaves the lines array empty.
     */
    public static void drawWrappedText(Graphics graphics, String text, int maxWidth, int maxHeight, int textX, int textY) {
        String[] lines = new String[40];
        if (smallFont.stringWidth(text) > maxWidth) {
            wrapText(text, maxWidth, lines, 50);
        } else {
            smallFont.drawString(graphics, text, textX, textY, 17);
            messageMaxLine = 0;
        }

        // messageMaxLine is the last line index from wrapText, so messageVisibleLines <=
        // messageMaxLine means at least one line is hidden.
        messageVisibleLines = maxHeight / (smallFont.getImageHeight() + 0);
        if (messageVisibleLines <= messageMaxLine) {
            messageScrollable = true;
            if (messageLineOffset > 0) {
                drawClippedImage(graphics, arrowImage, new int[]{0, 0, 13, 7}, textX, textY - 1, 33);
            }

            if (messageLineOffset + messageVisibleLines <= messageMaxLine) {
                drawClippedImage(graphics, arrowImage, new int[]{0, 14, 13, 7}, textX, textY + maxHeight + 5, 33);
            }
        } else {
            messageScrollable = false;
        }

        for (int lineIndex = messageLineOffset; lineIndex < messageLineOffset + messageVisibleLines; ++lineIndex) {
            if (lines[lineIndex] != null) {
                smallFont.drawString(graphics, lines[lineIndex], textX, textY, 17);
                textY += smallFont.getImageHeight() + 0;
            }
        }

    }

    /**
     * Splits on single spaces into at most maxLines words, then fills each line greedily while the
     * joined width stays below maxWidth, recording the last line index in messageMaxLine. A text
     * with no space produces no words, and so no lines.
     */
    private static void wrapText(String text, int maxWidth, String[] lines, int maxLines) {
        String[] words = new String[maxLines];
        int wordStart = 0;
        int totalWords = 0;
        int wordEnd = text.indexOf(" ", 0);

        while (wordEnd != -1) {
            words[totalWords] = text.substring(wordStart, wordEnd);
            wordStart = wordEnd + 1;
            ++totalWords;
            // The last word has no space after it, so it is taken when no further space is found.
            if ((wordEnd = text.indexOf(" ", wordStart)) == -1) {
                words[totalWords] = text.substring(wordStart);
            }
        }

        int lineIndex = 0;
        int wordIndex = 0;

        while (wordIndex < maxLines && words[wordIndex] != null) {
            lines[lineIndex] = words[wordIndex];
            messageMaxLine = lineIndex;
            ++wordIndex;

            for (; smallFont.stringWidth(lines[lineIndex] + words[wordIndex]) < maxWidth && words[wordIndex] != null;
                 ++wordIndex) {
                lines[lineIndex] = lines[lineIndex] + " " + words[wordIndex];
            }

            ++lineIndex;
        }

    }

    /**
     * Every 11th call, picks a target frame from the move direction (0 left, 2 up, 4 right, 6
     * down, odd values diagonal) and steps the frame one place towards it, the short way round the
     * 8-frame circle. Example: frame 1 with target 7 steps to 0, then wraps to 7. With no key
     * held, the target stays the last one.
     */
    private static void turnHero() {
        if (heroFrameTick < 10) {
            ++heroFrameTick;
        } else {
            heroFrameTick = 0;
            if (moveX == -1) {
                if (moveY == -1) {
                    heroFrameTarget = 1;
                } else if (moveY == 1) {
                    heroFrameTarget = 7;
                } else {
                    heroFrameTarget = 0;
                }
            } else if (moveX == 1) {
                if (moveY == -1) {
                    heroFrameTarget = 3;
                } else if (moveY == 1) {
                    heroFrameTarget = 5;
                } else {
                    heroFrameTarget = 4;
                }
            } else if (moveY == -1) {
                heroFrameTarget = 2;
            } else if (moveY == 1) {
                heroFrameTarget = 6;
            }

            if (heroFrameTarget > heroFrame) {
                // Compares the forward distance with the distance going backward through 0; a tie
                // steps backward.
                if (heroFrameTarget - heroFrame < heroFrame + (8 - heroFrameTarget)) {
                    ++heroFrame;
                } else {
                    --heroFrame;
                }
            } else if (heroFrameTarget < heroFrame) {
                if (8 - heroFrame + heroFrameTarget < heroFrame - heroFrameTarget) {
                    ++heroFrame;
                } else {
                    --heroFrame;
                }
            }

            // A step past either end wraps around, keeping the frame within 0..7.
            if (heroFrame < 0) {
                heroFrame = 7;
            } else if (heroFrame > 7) {
                heroFrame = 0;
            }
        }

    }

    /**
     * Same turning rule for the enemy ship, driven by enemyDirX/enemyDirY.
     */
    private static void turnEnemy() {
        if (enemyFrameTick < 10) {
            ++enemyFrameTick;
        } else {
            enemyFrameTick = 0;
            if (enemyDirX == -1) {
                if (enemyDirY == -1) {
                    enemyFrameTarget = 1;
                } else if (enemyDirY == 1) {
                    enemyFrameTarget = 7;
                } else {
                    enemyFrameTarget = 0;
                }
            } else if (enemyDirX == 1) {
                if (enemyDirY == -1) {
                    enemyFrameTarget = 3;
                } else if (enemyDirY == 1) {
                    enemyFrameTarget = 5;
                } else {
                    enemyFrameTarget = 4;
                }
            } else if (enemyDirY == -1) {
                enemyFrameTarget = 2;
            } else if (enemyDirY == 1) {
                enemyFrameTarget = 6;
            }

            if (enemyFrameTarget > enemyFrame) {
                if (enemyFrameTarget - enemyFrame < enemyFrame + (8 - enemyFrameTarget)) {
                    ++enemyFrame;
                } else {
                    --enemyFrame;
                }
            } else if (enemyFrameTarget < enemyFrame) {
                if (8 - enemyFrame + enemyFrameTarget < enemyFrame - enemyFrameTarget) {
                    ++enemyFrame;
                } else {
                    --enemyFrame;
                }
            }

            if (enemyFrame < 0) {
                enemyFrame = 7;
            } else if (enemyFrame > 7) {
                enemyFrame = 0;
            }
        }

    }

    /**
     * Anchor 33 (horizontal centre, bottom) puts the sprite's bottom centre on the ship position.
     */
    private static void drawHero(Graphics graphics) {
        turnHero();
        drawClippedImageInView(graphics, heroImage, shipRects[heroFrame], toScreenX(heroWorldX), toScreenY(heroWorldY), 33);
    }

    /**
     * Arms the countdown in updateAttack and returns to the map so the attacked island can be
     * shown. The troop arrays are held by reference until the battle starts.
     */
    public static void startAttack(int[] attacker, int[] defender, int island) {
        attackActive = true;
        attackIsland = island;
        attackerTroops = attacker;
        defenderTroops = defender;
        screenState = 0;
    }

    /**
     * Runs from drawScene with attackTimer starting at 0. The first call raises it to 1, the next
     * opens the warning, and frames 20..39 turn the minimap on with the island blinking. After
     * that Battle.startBattle is called with the player defending. Keys are ignored while
     * attackActive is set.
     */
    private static void updateAttack() {
        if (attackTimer == 1) {
            showMessage("Our colony was attacked!", 0, 20, -1, 0);
            ++attackTimer;
        } else {
            if (attackTimer < 20) {
                ++attackTimer;
                return;
            }

            if (attackTimer < 40) {
                ++attackTimer;
                panelVisible = true;
                attackActive = true;
                return;
            }

            attackActive = false;
            attackTimer = 0;
            panelVisible = false;
            Battle.startBattle(false, attackerTroops, defenderTroops, attackIsland);
        }

    }

    /**
     * Steers towards the centre of the current route cell, with a 60-pixel dead zone on each axis,
     * and moves on to the next cell once both axes are inside it. Example: cell 35 gives the
     * target (3 * 128 + 64, 2 * 128 + 64) = (448, 320). Past the end of the route the ship stops.
     */
    private static void updateMoveTarget() {
        if (moveTargetIndex < Map.tiles.length) {
            int targetTile;
            int targetX = (targetTile = Map.tiles[moveTargetIndex]) % 16 * 8 * 16 + 64;
            int targetY = targetTile / 16 * 8 * 16 + 64;
            if (enemyWorldX > targetX + 60) {
                enemyDirX = -1;
            } else if (enemyWorldX < targetX - 60) {
                enemyDirX = 1;
            } else {
                enemyDirX = 0;
            }

            if (enemyWorldY > targetY + 60) {
                enemyDirY = -1;
            } else if (enemyWorldY < targetY - 60) {
                enemyDirY = 1;
            } else {
                enemyDirY = 0;
            }

            if (Math.abs(enemyWorldX - targetX) <= 60 && Math.abs(enemyWorldY - targetY) <= 60) {
                ++moveTargetIndex;
                enemyDirX = 0;
                enemyDirY = 0;
            }
        } else {
            enemyDirX = 0;
            enemyDirY = 0;
        }

    }

    /**
     * Moves the enemy ship along the Scheduler route, one axis at a time, by enemyMoveSpeed pixels
     * per frame.
     */
    private static void moveEnemy() {
        // Scheduler decides when the enemy sails; nothing moves while Scheduler.moving is false.
        Scheduler.update();
        if (!Scheduler.moving) {
            return;
        }

        updateMoveTarget();
        turnEnemy();
        // The axes are tried separately, so a blocked step on one axis still lets the other move.
        switch (enemyDirX) {
            case -1:
                if (canEnemyMoveTo(enemyWorldX - enemyMoveSpeed, enemyWorldY)) {
                    enemyWorldX -= enemyMoveSpeed;
                }
                break;

            case 1:
                if (canEnemyMoveTo(enemyWorldX + enemyMoveSpeed, enemyWorldY)) {
                    enemyWorldX += enemyMoveSpeed;
                }
        }

        switch (enemyDirY) {
            case -1:
                if (canEnemyMoveTo(enemyWorldX, enemyWorldY - enemyMoveSpeed)) {
                    enemyWorldY -= enemyMoveSpeed;
                }
                break;

            case 1:
                if (canEnemyMoveTo(enemyWorldX, enemyWorldY + enemyMoveSpeed)) {
                    enemyWorldY += enemyMoveSpeed;
                }
        }
    }

    /**
     * Creates an enemy fleet on the island the enemy ship last stepped into, if that island is
     * free; otherwise returns null.
     */
    public static Slot getIdleFleet() {
        return hasFleetTarget && islandOwned[fleetTargetIndex] == 0 ? createFleet(fleetTargetIndex) : null;
    }

    /**
     * Marks the island as enemy-owned, adds a slot to Scheduler.enemyColonies, writes the enemy
     * flag and redraws the buffer, so mapGraphics must already exist. Each military count is
     * split: the slot gets half, rounded down, and the pool keeps the rest, so 7 gives 3 to the
     * slot and leaves 4. Peasants are not moved.
     */
    private static Slot createFleet(int islandIndex) {
        islandOwned[islandIndex] = 2;
        Slot slot = new Slot(islandIndex);
        Scheduler.enemyColonies.addElement(slot);
        tileData[islandFlagCells[islandIndex]] = 66;
        if (MenuScreens.sideIndex == 0) {
            tileData[islandFlagCells[islandIndex] + 1] = 70;
        } else {
            tileData[islandFlagCells[islandIndex] + 1] = 67;
        }

        tileData[islandFlagCells[islandIndex] + 128] = 68;
        tileData[islandFlagCells[islandIndex] + 128 + 1] = 69;
        redrawMap();

        for (int unitIndex = 1; unitIndex < enemyTroops.length; ++unitIndex) {
            int half = enemyTroops[unitIndex] >> 1;
            slot.levels[unitIndex] = half;
            enemyTroops[unitIndex] -= half;
        }

        return (Slot) Scheduler.enemyColonies.elementAt(Scheduler.enemyColonies.size() - 1);
    }

    /**
     * The enemy moves only on frames where the map game runs, so pause, battle and the attack
     * countdown freeze it. It is drawn from the same sheet and frames as the player's ship.
     */
    private static void drawEnemy(Graphics graphics) {
        if (screenState != 3 && !paused && !attackActive) {
            moveEnemy();
        }

        drawClippedImageInView(graphics, heroImage, shipRects[enemyFrame], toScreenX(enemyWorldX), toScreenY(enemyWorldY), 33);
    }

    /**
     * Enemy counterpart of collectIncome, using upkeepMultiplier and the same kind-to-resource
     * mapping. Afterwards, each enemy resource is raised to at least 10.
     */
    private static void collectFleetIncome() {
        int slotIndex;
        for (slotIndex = 0; slotIndex < Scheduler.enemyColonies.size(); ++slotIndex) {
            Slot slot;
            if ((slot = (Slot) Scheduler.enemyColonies.elementAt(slotIndex)).done[3]) {
                switch (slot.kind) {
                    case 0:
                    case 1:
                        enemyResources[1] += slot.levels[0] * upkeepMultiplier;
                        break;

                    case 2:
                        enemyResources[2] += slot.levels[0] * upkeepMultiplier;
                        break;

                    case 3:
                        enemyResources[3] += slot.levels[0] * upkeepMultiplier;
                        break;

                    case 4:
                        enemyResources[0] += slot.levels[0] * upkeepMultiplier;
                }
            }
        }

        for (slotIndex = 0; slotIndex < enemyResources.length; ++slotIndex) {
            if (enemyResources[slotIndex] < 10) {
                enemyResources[slotIndex] = 10;
            }
        }

    }

    /**
     * Linear search; returns the first fleet on the island, or null.
     */
    public static Slot findFleetByIsland(int islandIndex) {
        for (int unitIndex = 0; unitIndex < Scheduler.enemyColonies.size(); ++unitIndex) {
            Slot slot;
            if ((slot = (Slot) Scheduler.enemyColonies.elementAt(unitIndex)).index == islandIndex) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Clips to the 128x107 area above the resource bar while blitting the buffer, then restores
     * the full-screen clip.
     */
    private static void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, 128, 107);
        drawImage(graphics, mapImage, mapOffsetX, mapOffsetY, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Decides whether the ship may enter a world point. Free panning (cursorMode 1) needs only an
     * index inside tileData. Sailing also needs the point strictly inside the map, and any point
     * in an island's 128-pixel cell blocks the move and records that island, so the whole cell
     * acts as its shore. islandSelected is cleared on each in-map check.
     */
    private boolean canMoveTo(int worldX, int worldY) {
        int tileIndex;
        if ((tileIndex = tileIndex(worldX, worldY)) >= 0 && tileIndex < tileData.length) {
            if (cursorMode == 1) {
                return true;
            }

            if (worldX > 0 && worldX < 128 * tileSize && worldY > 0 && worldY < 128 * tileSize) {
                int cellId = cellIndex(worldX, worldY);
                islandSelected = false;

                for (int islandIndex = 0; islandIndex < islandIds.length; ++islandIndex) {
                    if (islandIds[islandIndex] == cellId) {
                        islandSelected = true;
                        selectedIsland = islandIndex;
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the map bounds can block the enemy. Entering an island cell records it for
     * getIdleFleet, and reaching Scheduler.lastTarget zeroes the steering so the ship stops there.
     */
    private static boolean canEnemyMoveTo(int worldX, int worldY) {
        if (tileIndex(worldX, worldY) >= 0 && tileIndex(worldX, worldY) < tileData.length) {
            int cellId = cellIndex(worldX, worldY);
            hasFleetTarget = false;

            for (int islandIndex = 0; islandIndex < islandIds.length; ++islandIndex) {
                if (islandIds[islandIndex] == cellId) {
                    hasFleetTarget = true;
                    fleetTargetIndex = islandIndex;
                    if (fleetTargetIndex == Scheduler.lastTarget) {
                        enemyDirX = 0;
                        enemyDirY = 0;
                    }

                    return true;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear search over colonies; returns null when the island has no colony.
     */
    public static Slot findColonyByIsland(int islandIndex) {
        for (int colonyIndex = 0; colonyIndex < colonies.size(); ++colonyIndex) {
            Slot slot;
            if ((slot = (Slot) colonies.elementAt(colonyIndex)).index == islandIndex) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Moves the ship on each axis when canMoveTo allows it. Once the ship is at or past the view
     * centre in the direction of travel and the buffer can scroll, the view follows it. Otherwise
     * the ship moves across the screen, as happens near the map edges.
     */
    private void moveHero() {
        switch (moveX) {
            case -1:
                if (canMoveTo(heroWorldX - heroMoveSpeed, heroWorldY)) {
                    // scrollLeft takes a negative delta, so mapOffsetX -= delta moves the buffer
                    // right.
                    if (toScreenX(heroWorldX) <= viewCenterX && scrollLeft(-heroMoveSpeed)) {
                        heroWorldX -= heroMoveSpeed;
                        scrollX -= heroMoveSpeed;
                    } else {
                        heroWorldX -= heroMoveSpeed;
                    }
                }
                break;

            case 1:
                if (canMoveTo(heroWorldX + heroMoveSpeed, heroWorldY)) {
                    if (toScreenX(heroWorldX) >= viewCenterX && scrollRight(heroMoveSpeed)) {
                        heroWorldX += heroMoveSpeed;
                        scrollX += heroMoveSpeed;
                    } else {
                        heroWorldX += heroMoveSpeed;
                    }
                }
        }

        switch (moveY) {
            case -1:
                if (canMoveTo(heroWorldX, heroWorldY - heroMoveSpeed)) {
                    if (toScreenY(heroWorldY) <= viewCenterY && scrollUp(-heroMoveSpeed)) {
                        heroWorldY -= heroMoveSpeed;
                        scrollY -= heroMoveSpeed;
                    } else {
                        heroWorldY -= heroMoveSpeed;
                    }
                }
                break;

            case 1:
                if (canMoveTo(heroWorldX, heroWorldY + heroMoveSpeed)) {
                    if (toScreenY(heroWorldY) >= viewCenterY && scrollDown(heroMoveSpeed)) {
                        heroWorldY += heroMoveSpeed;
                        scrollY += heroMoveSpeed;
                    } else {
                        heroWorldY += heroMoveSpeed;
                    }
                }
        }

    }

    /**
     * Scrolls by amount pixels in the held direction on each axis and reports whether either axis
     * moved. False means both axes are idle or stopped at a map edge.
     */
    private boolean panView(int amount) {
        boolean horizontalMoved = true;
        boolean verticalMoved = true;
        switch (moveX) {
            case -1:
                if (scrollLeft(-amount)) {
                    scrollX -= amount;
                } else {
                    horizontalMoved = false;
                }
                break;

            case 0:
                horizontalMoved = false;
                break;

            case 1:
                if (scrollRight(amount)) {
                    scrollX += amount;
                } else {
                    horizontalMoved = false;
                }
        }

        switch (moveY) {
            case -1:
                if (scrollUp(-amount)) {
                    scrollY -= amount;
                } else {
                    verticalMoved = false;
                }
                break;

            case 0:
                verticalMoved = false;
                break;

            case 1:
                if (scrollDown(amount)) {
                    scrollY += amount;
                } else {
                    verticalMoved = false;
                }
        }

        if (!verticalMoved && !horizontalMoved) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Auto-pans scrollX/scrollY to the target: 8 pixels a step, then 1 pixel once within 8, so it
     * lands exactly (scrollX 100 with target 105 steps by 1). Arriving, or being stopped by an
     * edge, ends in cursorMode 0 if the target is the ship. Otherwise it ends in mode 2 with the
     * colony page reset.
     */
    private void panViewTowards(int targetX, int targetY) {
        if (scrollX < targetX) {
            moveX = 1;
        } else if (scrollX > targetX) {
            moveX = -1;
        } else {
            moveX = 0;
        }

        if (scrollY < targetY) {
            moveY = 1;
        } else if (scrollY > targetY) {
            moveY = -1;
        } else {
            moveY = 0;
        }

        if (scrollX == targetX && scrollY == targetY) {
            if (scrollX == heroWorldX && scrollY == heroWorldY) {
                cursorMode = 0;
            } else {
                cursorMode = 2;
                ColonyScreen.pageState = 0;
            }

            moveX = 0;
            moveY = 0;
        }

        if (Math.abs(scrollX - targetX) < 8 && scrollX != targetX || Math.abs(scrollY - targetY) < 8 && scrollY != targetY) {
            if (!panView(1)) {
                if (cursorReturnX == heroWorldX && cursorReturnY == heroWorldY) {
                    cursorMode = 0;
                } else {
                    cursorMode = 2;
                    ColonyScreen.pageState = 0;
                }

                moveX = 0;
                moveY = 0;
            }
        } else if (!panView(8)) {
            if (cursorReturnX == heroWorldX && cursorReturnY == heroWorldY) {
                cursorMode = 0;
                showShipPanel = true;
                panelTimer = 0;
            } else {
                cursorMode = 2;
                ColonyScreen.pageState = 0;
                showShipPanel = true;
                panelTimer = 0;
            }

            moveX = 0;
            moveY = 0;
        }

    }

    /**
     * Slides the buffer up by delta pixels. At the bottom edge the offset is clamped to -32,
     * scrollY is recomputed, and it returns false. Elsewhere, passing -32 shifts the buffer one
     * tile and keeps the overshoot. Example: -30 - 4 = -34 leaves 2, so after the shift the offset
     * is -16 - 2 = -18.
     */
    private boolean scrollDown(int delta) {
        if (tileY + viewTilesY > 128) {
            return false;
        } else {
            mapOffsetY -= delta;
            if (tileY + viewTilesY == 128) {
                if (mapOffsetY < -(tileSize << 1)) {
                    mapOffsetY = -(tileSize << 1);
                    scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;
                    return false;
                }
            } else if (mapOffsetY <= -(tileSize << 1)) {
                int retained = Math.abs(mapOffsetY + (tileSize << 1));
                shiftMapDown();
                mapOffsetY = -tileSize;
                mapOffsetY -= retained;
            }

            return true;
        }
    }

    /**
     * Mirror of scrollDown, with a negative delta. At the top the offset is clamped to 0.
     * Elsewhere, reaching 0 shifts the buffer up one tile and keeps the excess: -2 + 4 = 2 becomes
     * -16 + 2 = -14.
     */
    private boolean scrollUp(int delta) {
        if (tileY < 0) {
            return false;
        } else {
            mapOffsetY -= delta;
            if (tileY == 0) {
                if (mapOffsetY >= 0) {
                    mapOffsetY = 0;
                    scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;
                    return false;
                }
            } else if (mapOffsetY >= 0) {
                int retained = mapOffsetY;
                shiftMapUp();
                mapOffsetY = -tileSize;
                mapOffsetY += retained;
            }

            return true;
        }
    }

    /**
     * Horizontal counterpart of scrollDown, with the same clamp at -32 on the right edge.
     */
    private boolean scrollRight(int delta) {
        if (tileX + viewTilesX > 128) {
            return false;
        } else {
            mapOffsetX -= delta;
            if (tileX + viewTilesX == 128) {
                if (mapOffsetX < -(tileSize << 1)) {
                    mapOffsetX = -(tileSize << 1);
                    scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
                    return false;
                }
            } else if (mapOffsetX <= -(tileSize << 1)) {
                int retained = Math.abs(mapOffsetX + (tileSize << 1));
                shiftMapRight();
                mapOffsetX = -tileSize;
                mapOffsetX -= retained;
            }

            return true;
        }
    }

    /**
     * Horizontal counterpart of scrollUp. At the left edge the clamp applies once the offset
     * exceeds 0.
     */
    private boolean scrollLeft(int delta) {
        if (tileX < 0) {
            return false;
        } else {
            mapOffsetX -= delta;
            if (tileX == 0) {
                if (mapOffsetX > 0) {
                    mapOffsetX = 0;
                    scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
                    return false;
                }
            } else if (mapOffsetX >= 0) {
                int retained = mapOffsetX;
                shiftMapLeft();
                mapOffsetX = -tileSize;
                mapOffsetX += retained;
            }

            return true;
        }
    }

    /**
     * Repaints every buffer tile from tileData. It is needed after any tile edit, since the shift
     * methods draw only the newly exposed row or column.
     */
    private static void redrawMap() {
        try {
            for (int row = 0; row < viewTilesY; ++row) {
                for (int col = 0; col < viewTilesX; ++col) {
                    short tileId = getTile(tileX + col, tileY + row);
                    drawClippedImage(mapGraphics, tilesImage, tileRect(tileId), col << tileShift, row << tileShift, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the buffer contents one tile right through the strip image. Column 8 is copied to 9
     * first and column 0 to 1 last, so no column is overwritten before it is read. Then the new
     * left column is drawn for the decremented tileX.
     */
    private static void shiftMapLeft() {
        --tileX;

        for (int shiftIndex = 2; shiftIndex < viewTilesX + 1; ++shiftIndex) {
            leftStripGraphics.drawImage(mapImage, -mapViewWidth + (shiftIndex << tileShift), 0, 0);
            mapGraphics.drawImage(leftStripImage, mapViewWidth - (shiftIndex - 1 << tileShift), 0, 0);
        }

        for (int row = 0; row < viewTilesY; ++row) {
            short tileId = getTile(tileX, tileY + row);
            drawClippedImage(mapGraphics, tilesImage, tileRect(tileId), 0, row << tileShift, 0);
        }

    }

    /**
     * Draws the buffer onto itself one tile to the left, then fills the rightmost column for the
     * new tileX.
     */
    private static void shiftMapRight() {
        ++tileX;
        mapGraphics.drawImage(mapImage, -tileSize, 0, 0);

        for (int row = 0; row < viewTilesY; ++row) {
            short tileId = getTile(tileX + viewTilesX - 1, tileY + row);
            drawClippedImage(mapGraphics, tilesImage, tileRect(tileId), mapViewWidth - tileSize, row << tileShift, 0);
        }

    }

    /**
     * Row counterpart of shiftMapLeft: rows are copied down, bottom first, then the new top row is
     * drawn.
     */
    private static void shiftMapUp() {
        --tileY;

        for (int shiftIndex = 2; shiftIndex < viewTilesY + 1; ++shiftIndex) {
            topStripGraphics.drawImage(mapImage, 0, -mapViewHeight + (shiftIndex << tileShift), 0);
            mapGraphics.drawImage(topStripImage, 0, mapViewHeight - (shiftIndex - 1 << tileShift), 0);
        }

        for (int col = 0; col < viewTilesX; ++col) {
            short tileId = getTile(tileX + col, tileY);
            drawClippedImage(mapGraphics, tilesImage, tileRect(tileId), col << tileShift, 0, 0);
        }

    }

    /**
     * Row counterpart of shiftMapRight: the buffer is drawn one tile higher, then the new bottom
     * row is filled.
     */
    private static void shiftMapDown() {
        ++tileY;
        mapGraphics.drawImage(mapImage, 0, -tileSize, 0);

        for (int col = 0; col < viewTilesX; ++col) {
            short tileId = getTile(tileX + col, tileY + viewTilesY - 1);
            drawClippedImage(mapGraphics, tilesImage, tileRect(tileId), col << tileShift, mapViewHeight - tileSize, 0);
        }

    }

    /**
     * Source rectangle of a tile id in the tile sheet, which has 16 tiles per row; the first term
     * equals id % 16. Example: id 37 gives column 5, row 2, so (80, 32, 16, 16).
     */
    private static int[] tileRect(int tileId) {
        return new int[]{tileId - (tileId >> chunkShift << chunkShift) << tileShift, tileId >> chunkShift << tileShift, tileSize, tileSize};
    }

    /**
     * Tile id at a map tile, read as unsigned. Positions outside tileData give 25, the id drawTile
     * writes for sea.
     */
    private static short getTile(int tileX, int tileY) {
        int tileIndex;
        return (tileIndex = (tileY << 7) + tileX) >= 0 && tileIndex < tileData.length ? unsignedByte(tileData[tileIndex]) : 25;
    }

    /**
     * tileData index of the tile under a world pixel.
     */
    private static int tileIndex(int worldX, int worldY) {
        int x = toTileX(worldX);
        int y = toTileY(worldY);
        return (y << 7) + x;
    }

    /**
     * Cell number 0..255 of a world pixel; (480, 480) gives 3 * 16 + 3 = 51.
     */
    public static int cellIndex(int worldX, int worldY) {
        int cellX = worldX / cellSize;
        int cellY = worldY / cellSize;
        return cellY * mapTilesPerRow + cellX;
    }

    private static int toTileX(int worldX) {
        return worldX >> tileShift;
    }

    private static int toTileY(int worldY) {
        return worldY >> tileShift;
    }

    /**
     * Screen x of a world x: its distance from the buffer's left edge, plus the position where the
     * buffer is drawn.
     */
    private static int toScreenX(int worldX) {
        return worldX - (tileX << tileShift) + mapOffsetX;
    }

    private static int toScreenY(int worldY) {
        return worldY - (tileY << tileShift) + mapOffsetY;
    }

    /**
     * World pixel of the left edge of a tileData index; 1300 gives 1300 % 128 = 20, so 320.
     */
    private static int tileOffsetX(int cellIndex) {
        return cellIndex % 128 << tileShift;
    }

    private static int tileOffsetY(int cellIndex) {
        return cellIndex / 128 << tileShift;
    }

    /**
     * Keys are ignored while loading or during the attack countdown. While paused, only -6 does
     * anything, and it only unpauses.
     */
    protected final void keyPressed(int key) {
        if (!loading && !attackActive) {
            if (gameState == 1) {
                if (paused && key != -6) {
                    return;
                }

                if (paused && key == -6) {
                    paused = false;
                    return;
                }

                handleCommand(key);
            } else {
                MenuScreens.keyPressed(key);
            }

        }
    }

    /**
     * With a message open, -6 answers the positive choice and -7 the other, according to
     * messageAction, while 2/8 and -1/-2 scroll. Otherwise keys go to the colony screen (except *,
     * 0 and #), to Battle, or to the map and ship-menu handling below.
     */
    private void handleCommand(int key) {
        if (messageShown) {
            if (key == -6) {
                messageLineOffset = 0;
                switch (messageAction) {
                    case -1:
                        messageShown = false;
                        break;

                    // 101 colonizes the island from drawIslandPrompt; 102 starts an attack battle
                    // against the fleet on it.
                    case 101:
                        messageShown = false;
                        addColony(selectedIsland, true);
                        break;

                    case 102:
                        for (int fleetIndex = 0; fleetIndex < Scheduler.enemyColonies.size(); ++fleetIndex) {
                            Slot slot;
                            if ((slot = (Slot) Scheduler.enemyColonies.elementAt(fleetIndex)).index == selectedIsland) {
                                messageShown = false;
                                Battle.startBattle(true, shipTroops, slot.levels, selectedIsland);
                                return;
                            }
                        }
                        break;

                    // Quit flow: 104 asks whether to save, then 105 saves on -6 or just leaves on
                    // -7; both return to menu screen 1.
                    case 104:
                        showMessage("Save the current game? (This will wipe out all previously saved games)", 2, 50, 105, -1);
                        break;

                    case 105:
                        hasSavedGame = saveGameState();
                        midlet.startWorker(0);
                        gameState = 0;
                        MenuScreens.screen = 1;
                        messageShown = false;
                }
            } else if (key == -7) {
                messageLineOffset = 0;
                switch (messageAction) {
                    case -1:
                        messageShown = false;
                        break;

                    case 101:
                        messageShown = false;
                        break;

                    case 102:
                        messageShown = false;
                        break;

                    case 104:
                        messageShown = false;
                        break;

                    case 105:
                        midlet.startWorker(0);
                        gameState = 0;
                        MenuScreens.screen = 1;
                        messageShown = false;
                        break;

                    case 200:
                        showMissionText(1);
                        break;

                    case 201:
                        showMissionText(2);
                        break;

                    case 202:
                        showMissionText(5);
                        break;

                    case 203:
                        showMissionText(8);
                        break;

                    case 204:
                        showMissionText(10);
                        break;

                    // Mission won. Outside campaign mode, the next mission index is marked for a
                    // fresh load and the side's best index is raised; from index 10 on,
                    // MenuScreens.phase is set instead.
                    case 500:
                        if (campaignMode == 0) {
                            ++missionIndex;
                            firstLoad = true;
                            midlet.startWorker(0);
                            gameState = 0;
                            MenuScreens.screen = 12;
                            if (missionIndex >= 10) {
                                MenuScreens.phase = 1;
                            } else if (MenuScreens.sideIndex == 0) {
                                if (bestEnglandMission < missionIndex) {
                                    bestEnglandMission = missionIndex;
                                }
                            } else if (bestFranceMission < missionIndex) {
                                bestFranceMission = missionIndex;
                            }
                        } else {
                            midlet.startWorker(0);
                            gameState = 0;
                            MenuScreens.screen = 1;
                        }

                        messageShown = false;
                        break;

                    // Mission lost: the same mission is rebuilt on the next load.
                    case 501:
                        firstLoad = true;
                        midlet.startWorker(0);
                        gameState = 0;
                        MenuScreens.screen = 12;
                        messageShown = false;
                        break;

                    default:
                        break;
                }
            } else if (key != 50 && key != -1) {
                // Scrolls down only while a hidden line remains below the visible window.
                if ((key == 56 || key == -2) && messageScrollable && messageLineOffset + messageVisibleLines <= messageMaxLine) {
                    ++messageLineOffset;
                }
            } else if (messageScrollable && messageLineOffset > 0) {
                --messageLineOffset;
            }

            // Any close resets the scroll state for the next message.
            if (!messageShown) {
                messageLineOffset = 0;
                messageScrollable = false;
            }

        } else if (screenState == 1 && key != 42 && key != 48 && key != 35) {
            ColonyScreen.handleKey(key);
        } else if (screenState == 3) {
            Battle.handleKey(key);
        } else {
            switch (key) {
                case -7:
                    panelVisible = false;
                    if (screenState == 2) {
                        if (menuTab == 1) {
                            menuTab = 0;
                        } else {
                            screenState = 0;
                        }
                    } else if (screenState == 0) {
                        showMessage("Do you really want to quit the game?", 2, 50, 104, 0);
                    }
                    break;

                // Select. On the map, a parked colony opens the colony screen. At the ship, -6
                // toggles pause and the other two keys open the ship menu: tab 2 when at a colony,
                // tab 0 otherwise. In the menu, tab 0 opens unit details, and in tab 1 each press
                // unloads one unit, up to the island's capacity.
                case -6:
                case -5:
                case 53:
                    panelVisible = false;
                    if (screenState == 0) {
                        if (cursorMode == 2) {
                            screenState = 1;
                        } else if (cursorMode == 0) {
                            if (key != -6) {
                                screenState = 2;
                                if (islandSelected && findColonyByIsland(selectedIsland) != null) {
                                    menuTab = 2;
                                } else {
                                    menuTab = 0;
                                }
                            } else {
                                paused = !paused;
                            }
                        }
                    } else if (screenState == 2) {
                        if (menuTab == 0) {
                            menuTab = 1;
                        } else if (menuTab == 1) {
                            Slot slot;
                            if (islandSelected && findColonyByIsland(selectedIsland) != null && shipTroops[tabIndex] > 0) {
                                // Unloading to a colony is limited by islandCapacities for the
                                // island kind.
                                if ((slot = findColonyByIsland(selectedIsland)).levels[tabIndex] >= ColonyScreen.islandCapacities[slot.kind][tabIndex]) {
                                    showMessage("There is no space in the island!", 0, 50, -1, 1);
                                    return;
                                }

                                --shipTroops[tabIndex];
                                ++slot.levels[tabIndex];
                            }
                        }
                    }
                    break;

                // Right: moves the ship, or steps menuSelection while the panel shows, or picks
                // the next transfer column with wrap-around.
                case -4:
                case 54:
                    if (screenState == 0) {
                        if (!panelVisible) {
                            moveX = 1;
                        } else if (menuSelection < 11) {
                            ++menuSelection;
                        } else {
                            menuSelection = 0;
                        }
                    } else if (screenState == 2 && menuTab == 2) {
                        if (shipSlot < shipTroops.length - 1) {
                            ++shipSlot;
                        } else {
                            shipSlot = 0;
                        }
                    }
                    break;

                case -3:
                case 52:
                    if (screenState == 0) {
                        if (!panelVisible) {
                            moveX = -1;
                        } else if (menuSelection > 0) {
                            --menuSelection;
                        } else {
                            menuSelection = 11;
                        }
                    } else if (screenState == 2 && menuTab == 2) {
                        if (shipSlot > 0) {
                            --shipSlot;
                        } else {
                            shipSlot = shipTroops.length - 1;
                        }
                    }
                    break;

                // Down: moves the ship down, moves the menu to the next unit, or in the transfer
                // tab moves one unit of shipSlot from ship to island within getIslandCapacity.
                case -2:
                case 56:
                    if (screenState == 0) {
                        if (!panelVisible) {
                            moveY = 1;
                        }
                    } else if (screenState == 2) {
                        if (menuTab != 2) {
                            if (tabIndex < ColonyScreen.unitNames.length - 1) {
                                ++tabIndex;
                            } else {
                                tabIndex = 0;
                            }
                        } else {
                            Slot slot;
                            if (islandSelected && findColonyByIsland(selectedIsland) != null && shipTroops[shipSlot] > 0) {
                                if ((slot = findColonyByIsland(selectedIsland)).levels[shipSlot] >= getIslandCapacity(slot, shipSlot, colonies)) {
                                    showMessage("There is no space in the island!", 0, 50, -1, 1);
                                    return;
                                }

                                --shipTroops[shipSlot];
                                ++slot.levels[shipSlot];
                            }
                        }
                    }
                    break;

                // Up: the mirror of down. In the transfer tab, one unit comes back aboard only
                // while the ship count is below the number of colonies with the building times
                // storageCapacity.
                case -1:
                case 50:
                    if (screenState == 0) {
                        if (!panelVisible) {
                            moveY = -1;
                        }
                    } else if (screenState == 2) {
                        if (menuTab != 2) {
                            if (tabIndex > 0) {
                                --tabIndex;
                            } else {
                                tabIndex = ColonyScreen.unitNames.length - 1;
                            }
                        } else {
                            Slot slot;
                            if (islandSelected && findColonyByIsland(selectedIsland) != null && (slot = findColonyByIsland(selectedIsland)).levels[shipSlot] > 0) {
                                if (shipTroops[shipSlot] < countWithBuilding(colonies, ColonyScreen.capacityLevels[shipSlot]) * ColonyScreen.storageCapacity[shipSlot]) {
                                    ++shipTroops[shipSlot];
                                    --slot.levels[shipSlot];
                                } else {
                                    showMessage("There is no space in the ship!", 0, 50, -1, 1);
                                }
                            }
                        }
                    }
                    break;

                // #: jumps the view to the colony at the ship or to the first colony; when already
                // parked, it moves to the next colony in order. cursorMode 3 then pans to that
                // colony's flag tile.
                case 35:
                    panelVisible = false;
                    if (colonies.size() > 0) {
                        if (cursorMode != 2) {
                            if (islandSelected && findColonyByIsland(selectedIsland) != null) {
                                for (int colonyIndex = 0; colonyIndex < colonies.size(); ++colonyIndex) {
                                    if (((Slot) colonies.elementAt(colonyIndex)).index == selectedIsland) {
                                        selectedColony = (Slot) colonies.elementAt(colonyIndex);
                                        selectedColonyIndex = colonyIndex;
                                    }
                                }
                            } else {
                                selectedColony = (Slot) colonies.elementAt(0);
                                selectedColonyIndex = 0;
                            }
                        } else {
                            ++selectedColonyIndex;
                            if (selectedColonyIndex >= colonies.size()) {
                                selectedColonyIndex = 0;
                            }

                            selectedColony = (Slot) colonies.elementAt(selectedColonyIndex);
                        }

                        if (colonies.size() > selectedColonyIndex) {
                            cursorMode = 3;
                            cursorReturnX = tileOffsetX(islandFlagCells[selectedColony.index]);
                            cursorReturnY = tileOffsetY(islandFlagCells[selectedColony.index]);
                        }
                    }

                    screenState = 0;
                    break;

                // *: returns the view to the ship and shows the troop panel.
                case 42:
                    panelVisible = false;
                    if (cursorMode != 0) {
                        cursorMode = 3;
                        cursorReturnX = heroWorldX;
                        cursorReturnY = heroWorldY;
                        if (islandSelected && findColonyByIsland(selectedIsland) != null) {
                            menuTab = 2;
                        } else {
                            menuTab = 0;
                        }
                    }

                    showShipPanel = true;
                    screenState = 0;
                    break;

                // 0: free panning with the direction keys.
                case 48:
                    panelVisible = false;
                    cursorMode = 1;
                    screenState = 0;
                    break;

                // 1: toggles the minimap panel.
                case 49:
                    if (screenState == 0) {
                        panelVisible = !panelVisible;
                        redrawCounter = 15;
                        return;
                    }
                    break;

                case 51:
                    return;

                // 7: shows the mission description. missionTexts holds two entries per mission,
                // and the odd one is shown here.
                case 55:
                    showMessage(Midlet.missionTexts[missionIndex * 2 + 1], 1, 30, -1, 0);
                    return;

                case 57:
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Releasing any key of an axis stops motion on that axis.
     */
    protected final void keyReleased(int key) {
        switch (key) {
            case -4:
            case -3:
            case 52:
            case 54:
                moveX = 0;
                break;

            case -2:
            case -1:
            case 50:
            case 56:
                moveY = 0;
        }

    }

    /**
     * Render loop. serviceRepaints makes paint run before the next pass, and the 5 ms sleep gives
     * other threads time, so a frame takes the paint time plus about 5 ms.
     */
    public final void run() {
        while (true) {
            repaint();
            serviceRepaints();
            Thread.yield();

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Loads the menu images. Map and battle images are dropped first and System.gc is asked to
     * reclaim them. The logo images load only on menu screen 0, and loadProgress rises for the
     * loading bar.
     */
    public static void loadImages() {
        tilesImage = null;
        heroImage = null;
        buildingsImage = null;
        resourcesImage = null;
        panelImage = null;
        panelVImage = null;
        panelHImage = null;
        iconBsImage = null;
        iconAtDefImage = null;
        portraitsImage = null;
        peasantsImage = null;
        explosionImage = null;
        arrowImage = null;
        mapImage = null;
        leftStripImage = null;
        topStripImage = null;
        System.gc();
        loadProgress = 10;
        menuBackImage = loadImage("/mBack.png");
        if (MenuScreens.screen == 0) {
            lImage = loadImage("/l.png");
            logoImage = loadImage("/logo.png");
        }

        loadProgress = 20;
        backgroundImage = lImage;
        mapMissImage = loadImage("/mapMiss.png");
        blueIconImage = loadImage("/sBlic.png");
        redIconImage = loadImage("/sRedic.png");
        loadProgress = 50;
        flagsImage = loadImage("/flags.png");
        missionPortraitsImage = loadImage("/portM.png");
        swordsImage = loadImage("/sw.png");
        arrowImage = loadImage("/obArrow.png");
        loadProgress = 70;

        try {
            Midlet.loadHelpTexts(midlet, "/help.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        loadProgress = 100;
    }

    /**
     * Prepares the map game. It frees menu and battle images, creates the buffer and strip images,
     * then on the first load builds the map and either restores or sets up the mission. The buffer
     * and tilesImage must exist before that step, since createFleet redraws the buffer. The final
     * redrawMap paints tiles that were written with redraw turned off.
     */
    public final void loadMissionImages() {
        menuBackImage = null;
        lImage = null;
        logoImage = null;
        backgroundImage = null;
        mapMissImage = null;
        flagsImage = null;
        explosionImage = null;
        cursorImage = null;
        missionPortraitsImage = null;
        Midlet.helpTexts = null;
        Battle.backgroundImage = null;
        infantryBlueImage = null;
        infantryRedImage = null;
        musketeerBlueImage = null;
        musketeerRedImage = null;
        commanderBlueImage = null;
        commanderRedImage = null;
        cannonBlueImage = null;
        cannonRedImage = null;
        unitImagesBlue[0] = null;
        unitImagesBlue[1] = null;
        unitImagesBlue[2] = null;
        unitImagesBlue[3] = null;
        unitImagesRed[0] = null;
        unitImagesRed[1] = null;
        unitImagesRed[2] = null;
        unitImagesRed[3] = null;
        swordsImage = null;
        panelImage = null;
        explosionImage = null;
        cursorImage = null;
        System.gc();
        mapImage = Image.createImage(mapViewWidth, mapViewHeight);
        mapGraphics = mapImage.getGraphics();
        leftStripImage = Image.createImage(tileSize, mapViewHeight);
        leftStripGraphics = leftStripImage.getGraphics();
        topStripImage = Image.createImage(mapViewWidth, tileSize);
        topStripGraphics = topStripImage.getGraphics();
        tilesImage = loadImage("/tile.png");
        System.gc();
        loadProgress = 10;
        if (firstLoad) {
            loadMapData();
            if (MenuScreens.resumeFlag) {
                loadGameState();
                MenuScreens.resumeFlag = false;
            } else if (campaignMode == 0) {
                setupMission();
            }

            firstLoad = false;
        }

        heroImage = loadImage("/hero.png");
        buildingsImage = loadImage("/zdania.png");
        panelVImage = loadImage("/panV.png");
        panelHImage = loadImage("/panH.png");
        resourcesImage = loadImage("/resourses.png");
        panelImage = loadImage("/pan.png");
        loadProgress = 40;
        iconBsImage = loadImage("/icBS.png");
        iconAtDefImage = loadImage("/icAtDef.png");
        if (MenuScreens.sideIndex == 0) {
            portraitsImage = loadImage("/portrets.png");
        } else {
            portraitsImage = loadImage("/portrets1.png");
        }

        loadProgress = 60;
        peasantsImage = loadImage("/peas.png");
        arrowImage = loadImage("/obArrow.png");
        loadProgress = 80;
        System.out.println("loading almost finished");
        loadProgress = 90;
        redrawMap();
        redrawCounter = 15;
        screenState = 0;
        cursorMode = 0;
        System.out.println("loading done");
        loadProgress = 100;
    }

    /**
     * Frees the map images, then loads one of two random battle backgrounds and the unit sheets.
     * unitImagesBlue and unitImagesRed are indexed 0..3 in the order loaded here.
     */
    public static void loadBattleImages() {
        tilesImage = null;
        heroImage = null;
        buildingsImage = null;
        resourcesImage = null;
        panelImage = null;
        panelVImage = null;
        panelHImage = null;
        iconBsImage = null;
        iconAtDefImage = null;
        portraitsImage = null;
        peasantsImage = null;
        arrowImage = null;
        mapImage = null;
        leftStripImage = null;
        topStripImage = null;
        System.gc();
        loadProgress = 10;
        if (randomInt(0, 1) == 1) {
            Battle.backgroundImage = loadImage("/backBat1.png");
        } else {
            Battle.backgroundImage = loadImage("/backBat2.png");
        }

        loadProgress = 20;
        infantryBlueImage = loadImage("/pehotinesBlue.png");
        infantryRedImage = loadImage("/pehotinesRed.png");
        musketeerBlueImage = loadImage("/mushketerBlue.png");
        musketeerRedImage = loadImage("/mushketerRed.png");
        loadProgress = 30;
        commanderBlueImage = loadImage("/komandirBlue.png");
        commanderRedImage = loadImage("/komandirRed.png");
        cannonBlueImage = loadImage("/pushkaBlue.png");
        cannonRedImage = loadImage("/pushkaRed.png");
        loadProgress = 40;
        unitImagesBlue[0] = infantryBlueImage;
        unitImagesBlue[1] = musketeerBlueImage;
        unitImagesBlue[2] = commanderBlueImage;
        unitImagesBlue[3] = cannonBlueImage;
        unitImagesRed[0] = infantryRedImage;
        unitImagesRed[1] = musketeerRedImage;
        unitImagesRed[2] = commanderRedImage;
        unitImagesRed[3] = cannonRedImage;
        swordsImage = loadImage("/sw.png");
        loadImage("/iconBat.png");
        loadProgress = 60;
        panelImage = loadImage("/panB.png");
        loadProgress = 80;
        explosionImage = loadImage("/vzriv.png");
        cursorImage = loadImage("/cur.png");
        loadProgress = 100;
    }

    /**
     * Builds random cell kinds. First come three seed islands on distinct cells, with templates
     * from 6..11, 12..17 and 18..23. Then each still-empty cell becomes an island with about a
     * 1-in-11 chance, its template range cycling through bases 0, 6, 12, 18 and 24, or else
     * becomes sea (100). Both ships start on random sea cells in rows 1..6, away from the left and
     * right columns.
     */
    private static void generateMap() {
        tileKinds = new byte[256];

        int tileIndex;
        for (tileIndex = 0; tileIndex < tileKinds.length; ++tileIndex) {
            tileKinds[tileIndex] = 0;
        }

        int rand;
        for (tileIndex = 0; tileIndex < 1; ++tileIndex) {
            for (int minKind = 6; minKind < 24; minKind += 6) {
                for (rand = randomInt(0, 255); tileKinds[rand] != 0; rand = randomInt(0, 255)) {
                }

                tileKinds[rand] = (byte) randomInt(minKind, minKind + 5);
            }
        }

        int kindBase = 0;

        for (int row = 0; row < 16; ++row) {
            for (int col = 0; col < mapTilesPerRow; ++col) {
                if (randomInt(0, 10) == 5) {
                    if (tileKinds[row * 16 + col] == 0) {
                        tileKinds[row * 16 + col] = (byte) randomInt(kindBase, kindBase + 5);
                        kindBase += 6;
                        if (kindBase > 24) {
                            kindBase = 0;
                        }
                    }
                } else if (tileKinds[row * 16 + col] == 0) {
                    tileKinds[row * 16 + col] = 100;
                }
            }
        }

        // pick open-sea cells away from the map edges for both ships
        int slot;
        for (slot = randomInt(16, 111); tileKinds[slot] != 100 || slot % 16 == 0 || slot % 16 == 15; slot = randomInt(16, 111)) {
        }

        // The ship sits at the cell centre, and the buffer origin is 2 tiles left of and 3 tiles
        // above the cell's corner. Example: cell 35 gives (448, 320), with tileX 22 and tileY 13.
        heroWorldX = slot % 16 * 8 * tileSize + 64;
        heroWorldY = slot / 16 * 8 * tileSize + 64;
        tileX = slot % 16 * 8 - 2;
        tileY = slot / 16 * 8 - 3;
        scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
        scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;

        for (rand = randomInt(16, 111); tileKinds[rand] != 100 || rand % 16 == 0 || rand % 16 == 15; rand = randomInt(16, 111)) {
        }

        enemyWorldX = rand % 16 * 8 * tileSize + 64;
        enemyWorldY = rand / 16 * 8 * tileSize + 64;
    }

    /**
     * Reads the 256 cell kinds for the mission and side from a resource, then converts them to the
     * same form generateMap produces.
     */
    private void loadMapFile() {
        InputStream mapStream;
        if (MenuScreens.sideIndex == 0) {
            mapStream = this.getClass().getResourceAsStream("/m" + missionIndex + ".png");
        } else {
            mapStream = this.getClass().getResourceAsStream("/m" + missionIndex + "f.png");
        }

        try {
            tileKinds = new byte[256];
            mapStream.read(tileKinds, 0, 256);
            mapStream.close();
        } catch (IOException e) {
        }

        // 0 = sea, 31 = player start, 32 = enemy start, others are island kinds stored one higher
        for (int tileIndex = 0; tileIndex < tileKinds.length; ++tileIndex) {
            if (tileKinds[tileIndex] == 0) {
                tileKinds[tileIndex] = 100;
            } else if (tileKinds[tileIndex] == 31) {
                heroWorldX = tileIndex % 16 * 8 * tileSize + 64;
                heroWorldY = tileIndex / 16 * 8 * tileSize + 64;
                tileX = tileIndex % 16 * 8 - 2;
                tileY = tileIndex / 16 * 8 - 3;
                scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
                scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;
                tileKinds[tileIndex] = 100;
            } else if (tileKinds[tileIndex] == 32) {
                enemyWorldX = tileIndex % 16 * 8 * tileSize + 64;
                enemyWorldY = tileIndex / 16 * 8 * tileSize + 64;
                tileKinds[tileIndex] = 100;
            } else {
                --tileKinds[tileIndex];
            }
        }

    }

    /**
     * Builds all map tables in order: cell kinds, the templates, marker positions, tileData
     * through drawTile, then one entry per island for its id, kind and marker cells. Other code
     * indexes islands by the order set here.
     */
    private void loadMapData() {
        if (campaignMode == 1) {
            if (!MenuScreens.resumeFlag) {
                try {
                    generateMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A resumed generated map takes its cell kinds from the save, where they are the
                // last 256 bytes, before the tiles and island tables below are built from them.
                try {
                    RecordStore store = RecordStore.openRecordStore("GSTORE_CW", false);
                    byte[] record = store.getRecord(1);
                    store.closeRecordStore();
                    tileKinds = new byte[256];
                    System.arraycopy(record, record.length - 256, tileKinds, 0, 256);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.loadMapFile();
        }

        InputStream islesStream = this.getClass().getResourceAsStream("/isles.png");

        try {
            islesData = new byte[1920];
            islesStream.read(islesData, 0, 1920);
            islesStream.close();
        } catch (IOException e) {
        }

        InputStream islesLandStream = this.getClass().getResourceAsStream("/islesLand.png");

        try {
            islesLandData = new byte[1920];
            islesLandStream.read(islesLandData, 0, 1920);
            islesLandStream.close();
        } catch (IOException e) {
        }

        for (int index = 0; index < 30; ++index) {
            flagMarkers[index] = -100;
            extractionMarkers[index] = -100;
            garrisonMarkers[index] = -100;
            housesMarkers[index] = -100;
            barracksMarkers[index] = -100;
            academyMarkers[index] = -100;
        }

        // islesData holds 30 island templates of 8x8 tiles. For each template the position of each
        // marker tile is stored (index row*8+col) in the matching markers table; -100 means
        // absent.
        for (int byteIndex = 0; byteIndex < 1920; ++byteIndex) {
            // Template number and position inside it. Example: byte 650 lies in template 10, row
            // 81 - 80 = 1, column 2, so memberIndex is 10.
            int tileIndex = byteIndex / 64;
            int memberIndex = (byteIndex / 8 - tileIndex * 8) * 8 + byteIndex % 8;
            switch (islesData[byteIndex]) {
                case 64:
                    housesMarkers[tileIndex] = memberIndex;
                    break;

                case 66:
                    flagMarkers[tileIndex] = memberIndex;
                    break;

                case 78:
                    barracksMarkers[tileIndex] = memberIndex;
                    break;

                case 80:
                    extractionMarkers[tileIndex] = memberIndex;
                    break;

                case 82:
                    extractionMarkers[tileIndex] = memberIndex;
                    break;

                case 84:
                    extractionMarkers[tileIndex] = memberIndex;
                    break;

                case 86:
                    extractionMarkers[tileIndex] = memberIndex;
                    break;

                case 88:
                    extractionMarkers[tileIndex] = memberIndex;
                    break;

                case 90:
                    academyMarkers[tileIndex] = memberIndex;
                    break;

                case 92:
                    garrisonMarkers[tileIndex] = memberIndex;
                    break;

                case 122:
                    housesMarkers[tileIndex] = memberIndex;
            }
        }

        try {
            // 128 x 128 tiles.
            tileData = new byte[16384];

            for (int cell = 0; cell < 256; ++cell) {
                drawTile(cell);
            }
        } catch (Exception e) {
        }

        Vector islandIndices = new Vector();
        Vector islandOffsets = new Vector();

        int resourceIndex;
        // Any cell other than 100 is an island. Its top-left tile index is row * 1024 + col * 8;
        // cell 35 gives 2072.
        for (resourceIndex = 0; resourceIndex < 256; ++resourceIndex) {
            if (tileKinds[resourceIndex] != 100) {
                islandIndices.addElement(new Integer(resourceIndex));
                islandOffsets.addElement(new Integer(resourceIndex / 16 * 128 * 8 + resourceIndex % 16 * 8));
            }
        }

        islandIds = new int[islandIndices.size()];
        islandOwned = new int[islandIndices.size()];
        islandFlagCells = new int[islandIndices.size()];
        garrisonCells = new int[islandIndices.size()];
        housesCells = new int[islandIndices.size()];
        extractionCells = new int[islandIndices.size()];
        barracksCells = new int[islandIndices.size()];
        academyCells = new int[islandIndices.size()];
        islandKinds = new int[islandIndices.size()];

        for (resourceIndex = 0; resourceIndex < islandIndices.size(); ++resourceIndex) {
            islandIds[resourceIndex] = (Integer) islandIndices.elementAt(resourceIndex);
            islandOwned[resourceIndex] = 0;
            int kind;
            // The template number divided by 6 picks the resource kind, so templates 24..29 give
            // kind 2.
            switch (kind = tileKinds[islandIds[resourceIndex]] / 6) {
                case 0:
                    islandKinds[resourceIndex] = 0;
                    break;

                case 1:
                    islandKinds[resourceIndex] = 3;
                    break;

                case 2:
                    islandKinds[resourceIndex] = 4;
                    break;

                case 3:
                    islandKinds[resourceIndex] = 1;
                    break;

                case 4:
                    islandKinds[resourceIndex] = 2;
            }

            // A marker's row * 128 + column is its offset in tileData: marker 10 gives 130, so for
            // cell 35 the flag sits at 2072 + 130 = 2202.
            int flagOffset = flagMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + flagMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
            islandFlagCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + flagOffset;
            int garrisonOffset = garrisonMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + garrisonMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
            garrisonCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + garrisonOffset;
            int extractionOffset = extractionMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + extractionMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
            extractionCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + extractionOffset;
            // Optional buildings are filled in only when the template has the marker. Otherwise
            // the cell stays 0, which the place methods read as absent.
            if (housesMarkers[tileKinds[islandIds[resourceIndex]]] != -100) {
                int memberIndex = housesMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + housesMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
                housesCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + memberIndex;
            }

            if (barracksMarkers[tileKinds[islandIds[resourceIndex]]] != -100) {
                int memberIndex = barracksMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + barracksMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
                barracksCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + memberIndex;
            }

            if (academyMarkers[tileKinds[islandIds[resourceIndex]]] != -100) {
                int memberIndex = academyMarkers[tileKinds[islandIds[resourceIndex]]] / 8 * 128 + academyMarkers[tileKinds[islandIds[resourceIndex]]] % 8;
                academyCells[resourceIndex] = ((Integer) islandOffsets.elementAt(resourceIndex)).intValue() + memberIndex;
            }
        }

    }

    /**
     * Writes one cell's 8x8 tiles into tileData: all 25 for sea, or a copy of the cell's template.
     * The copy also erases any flags or buildings placed there.
     */
    private static void drawTile(int tileIndex) {
        int baseCell = tileIndex / 16 * 128 * 8 + tileIndex % 16 * 8;
        if (tileKinds[tileIndex] == 100) {
            for (int rowIndex = 0; rowIndex < 8; ++rowIndex) {
                for (int colIndex = 0; colIndex < 8; ++colIndex) {
                    tileData[baseCell + rowIndex * 128 + colIndex] = 25;
                }
            }

        } else {
            for (int rowIndex = 0; rowIndex < 8; ++rowIndex) {
                for (int colIndex = 0; colIndex < 8; ++colIndex) {
                    tileData[baseCell + rowIndex * 128 + colIndex] = islesLandData[tileKinds[tileIndex] * 64 + rowIndex * 8 + colIndex];
                }
            }

        }
    }

    /**
     * Counts the slots whose done[building] is set; ship and island capacities are multiplied by
     * this count.
     */
    public static int countWithBuilding(Vector slots, int building) {
        int count = 0;

        for (int slotIndex = 0; slotIndex < slots.size(); ++slotIndex) {
            Slot slot;
            if ((slot = (Slot) slots.elementAt(slotIndex)).done[building]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns null when the image cannot be created. drawImage and drawClippedImage skip null
     * images, so a missing file leaves a gap.
     */
    private static Image loadImage(String path) {
        try {
            System.out.println("" + path);
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }

    }

    /**
     * Draws the frame bounds of a sprite sheet at (x, y) by clipping to the frame and drawing the
     * whole sheet shifted by the frame's origin. The clip is then reset to the 160x144 buffer
     * size, which also covers the 128-pixel screen.
     */
    public static void drawClippedImage(Graphics graphics, Image image, int[] bounds, int x, int y, int anchor) {
        if (image != null) {
            graphics.setClip(0, 0, mapViewWidth, mapViewHeight);
            int drawX = x + alignX(bounds[2], anchor);
            int drawY = y + alignY(bounds[3], anchor);
            graphics.clipRect(drawX, drawY, bounds[2], bounds[3]);
            if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                graphics.drawImage(image, drawX - bounds[0], drawY - bounds[1], 0);
            }

            graphics.setClip(0, 0, mapViewWidth, mapViewHeight);
        }

    }

    /**
     * Same as drawClippedImage, but first limited to the 128x107 map area so sprites do not draw
     * over the resource bar.
     */
    private static void drawClippedImageInView(Graphics graphics, Image image, int[] bounds, int x, int y, int anchor) {
        if (image != null) {
            graphics.setClip(0, 0, 128, 107);
            int drawX = x + alignX(bounds[2], anchor);
            int drawY = y + alignY(bounds[3], anchor);
            graphics.clipRect(drawX, drawY, bounds[2], bounds[3]);
            if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                graphics.drawImage(image, drawX - bounds[0], drawY - bounds[1], 0);
            }

            graphics.setClip(0, 0, mapViewWidth, mapViewHeight);
        }

    }

    /**
     * Offset for the MIDP anchor bits: HCENTER (1) centres and RIGHT (8) right-aligns. Example:
     * anchor 33 with width 54 gives -27.
     */
    private static int alignX(int width, int anchor) {
        if ((anchor & 1) == 1) {
            return -(width >>> 1);
        } else {
            return (anchor & 8) == 8 ? -width : 0;
        }
    }

    /**
     * VCENTER (2) centres and BOTTOM (32) bottom-aligns. Example: anchor 33 with height 30 gives
     * -30.
     */
    private static int alignY(int height, int anchor) {
        if ((anchor & 2) == 2) {
            return -(height >>> 1);
        } else {
            return (anchor & 32) == 32 ? -height : 0;
        }
    }

    /**
     * Inclusive on both ends; the mask makes nextInt non-negative before the modulo. Example:
     * randomInt(5, 30) is 5 + n % 26, so 5..30.
     */
    public static int randomInt(int min, int max) {
        return min + (random.nextInt() & 2147483647) % (max - min + 1);
    }

    /**
     * Tile ids above 127 are stored as negative bytes; this gives back 0..255.
     */
    private static short unsignedByte(byte value) {
        return (short) (value >= 0 ? value : 256 + value);
    }

    /**
     * Replaces the settings store with a single record, written in the order loadSettings reads
     * it. Any failure is swallowed and the settings go unsaved.
     */
    public static void saveSettings() {
        try {
            try {
                if (recordStoreExists("SSTORE_CW")) {
                    RecordStore.deleteRecordStore("SSTORE_CW");
                }
            } catch (RecordStoreException e) {
            }

            RecordStore store = RecordStore.openRecordStore("SSTORE_CW", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream(50);
            DataOutputStream stream;
            (stream = new DataOutputStream(output)).writeBoolean(Music.isSoundOn());
            stream.writeInt(speed);
            stream.writeInt(complexity);
            stream.writeBoolean(hasSavedGame);
            stream.writeInt(bestEnglandMission);
            stream.writeInt(bestFranceMission);
            store.addRecord(output.toByteArray(), 0, output.size());
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Writes the whole game as one record, replacing any earlier save. In order: mission and side,
     * positions, paired player/enemy troops and resources, colony slots, fleet slots, and, for
     * generated maps, the 256 cell kinds last, so loadMapData can take them from the end. The
     * order must match loadGameState. Returns false on any failure.
     */
    private static boolean saveGameState() {
        try {
            try {
                if (recordStoreExists("GSTORE_CW")) {
                    RecordStore.deleteRecordStore("GSTORE_CW");
                }
            } catch (RecordStoreException e) {
            }

            RecordStore store = RecordStore.openRecordStore("GSTORE_CW", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream(500);
            DataOutputStream stream;
            (stream = new DataOutputStream(output)).writeInt(missionIndex);
            stream.writeInt(MenuScreens.sideIndex);
            stream.writeInt(campaignMode);
            stream.writeInt(heroWorldX);
            stream.writeInt(heroWorldY);
            stream.writeInt(enemyWorldX);
            stream.writeInt(enemyWorldY);

            int troopIndex;
            for (troopIndex = 0; troopIndex < shipTroops.length; ++troopIndex) {
                stream.writeInt(shipTroops[troopIndex]);
                stream.writeInt(enemyTroops[troopIndex]);
            }

            for (troopIndex = 0; troopIndex < shipResources.length; ++troopIndex) {
                stream.writeInt(shipResources[troopIndex]);
                stream.writeInt(enemyResources[troopIndex]);
            }

            Slot slot;
            stream.writeInt(colonies.size());

            for (troopIndex = 0; troopIndex < colonies.size(); ++troopIndex) {
                slot = (Slot) colonies.elementAt(troopIndex);
                stream.writeInt(slot.index);

                for (int timerIndex = 0; timerIndex < slot.levels.length; ++timerIndex) {
                    stream.writeInt(slot.levels[timerIndex]);
                }

                for (int timerIndex = 0; timerIndex < slot.done.length; ++timerIndex) {
                    stream.writeBoolean(slot.done[timerIndex]);
                }
            }

            stream.writeInt(Scheduler.enemyColonies.size());

            for (troopIndex = 0; troopIndex < Scheduler.enemyColonies.size(); ++troopIndex) {
                slot = (Slot) Scheduler.enemyColonies.elementAt(troopIndex);
                stream.writeInt(slot.index);

                int timerIndex;
                for (timerIndex = 0; timerIndex < slot.levels.length; ++timerIndex) {
                    stream.writeInt(slot.levels[timerIndex]);
                }

                for (timerIndex = 0; timerIndex < slot.done.length; ++timerIndex) {
                    stream.writeBoolean(slot.done[timerIndex]);
                }
            }

            if (campaignMode == 1) {
                for (troopIndex = 0; troopIndex < tileKinds.length; ++troopIndex) {
                    stream.writeByte(tileKinds[troopIndex]);
                }
            }

            store.addRecord(output.toByteArray(), 0, output.size());
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Reads record 1, the single record saveSettings writes. When the store is missing, the
     * defaults from the static block stay.
     */
    private static void loadSettings() {
        RecordStore store = null;

        try {
            if (recordStoreExists("SSTORE_CW")) {
                store = RecordStore.openRecordStore("SSTORE_CW", false);
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream stream;
                Music.setSoundEnabled((stream = new DataInputStream(input)).readBoolean());
                speed = stream.readInt();
                complexity = stream.readInt();
                hasSavedGame = stream.readBoolean();
                bestEnglandMission = stream.readInt();
                bestFranceMission = stream.readInt();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException closeError) {
            }
        }

    }

    /**
     * Restores a save written by saveGameState. Slots are rebuilt through configureSlot, so
     * islandOwned, flags and buildings are rewritten to match; that needs loadMapData to have
     * built the tables first.
     */
    public static final void loadGameState() {
        RecordStore store = null;

        try {
            if (recordStoreExists("GSTORE_CW")) {
                store = RecordStore.openRecordStore("GSTORE_CW", false);
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream stream;
                missionIndex = (stream = new DataInputStream(input)).readInt();
                MenuScreens.sideIndex = stream.readInt();
                campaignMode = stream.readInt();
                heroWorldX = stream.readInt();
                heroWorldY = stream.readInt();
                // Buffer origin 2 tiles left of and 3 tiles above the ship's tile, kept
                // non-negative.
                tileX = heroWorldX / 16 - 2;
                tileY = heroWorldY / 16 - 3;
                if (tileY < 0) {
                    tileY = 0;
                }

                if (tileX < 0) {
                    tileX = 0;
                }

                scrollX = (tileX << tileShift) + viewCenterX - mapOffsetX;
                scrollY = (tileY << tileShift) + viewCenterY - mapOffsetY;
                enemyWorldX = stream.readInt();
                enemyWorldY = stream.readInt();

                int index;
                for (index = 0; index < shipTroops.length; ++index) {
                    shipTroops[index] = stream.readInt();
                    enemyTroops[index] = stream.readInt();
                }

                for (index = 0; index < shipResources.length; ++index) {
                    shipResources[index] = stream.readInt();
                    enemyResources[index] = stream.readInt();
                }

                // The lists are cleared first because configureSlot appends to them.
                colonies.removeAllElements();
                Scheduler.enemyColonies.removeAllElements();

                // the first saved flag of each slot is skipped; the others are passed in the order configureSlot expects
                int colonyCount = stream.readInt();
                for (index = 0; index < colonyCount; ++index) {
                    int island = stream.readInt();
                    int level0 = stream.readInt();
                    int level1 = stream.readInt();
                    int level2 = stream.readInt();
                    int level3 = stream.readInt();
                    int level4 = stream.readInt();
                    stream.readBoolean();
                    boolean hasBarracks = stream.readBoolean();
                    boolean hasAcademy = stream.readBoolean();
                    // Arguments are evaluated left to right, so the fourth saved flag reads as
                    // hasExtraction and the fifth as hasGarrison. This assumes done[] has five
                    // entries.
                    configureSlot(true, island, level0, level1, level2, level3, level4, stream.readBoolean(),
                            hasBarracks, hasAcademy, stream.readBoolean());
                }

                int fleetCount = stream.readInt();
                for (index = 0; index < fleetCount; ++index) {
                    int island = stream.readInt();
                    int level0 = stream.readInt();
                    int level1 = stream.readInt();
                    int level2 = stream.readInt();
                    int level3 = stream.readInt();
                    int level4 = stream.readInt();
                    stream.readBoolean();
                    boolean hasBarracks = stream.readBoolean();
                    boolean hasAcademy = stream.readBoolean();
                    configureSlot(false, island, level0, level1, level2, level3, level4, stream.readBoolean(),
                            hasBarracks, hasAcademy, stream.readBoolean());
                }

                if (campaignMode == 1) {
                    tileKinds = new byte[256];

                    for (index = 0; index < tileKinds.length; ++index) {
                        tileKinds[index] = stream.readByte();
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException closeError) {
            }
        }

    }

    /**
     * Opening without create fails when the store does not exist.
     */
    private static boolean recordStoreExists(String name) {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, false)).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Peasant capacity is the island kind's fixed value. Military capacity is that value times the
     * number of colonies with the unit's building; 10 with 3 colonies gives 30.
     */
    static int getIslandCapacity(Slot slot, int unitIndex, Vector slots) {
        int capacity = ColonyScreen.islandCapacities[slot.kind][unitIndex];
        if (unitIndex == 0) {
            return capacity;
        }
        return countWithBuilding(slots, ColonyScreen.capacityLevels[unitIndex]) * capacity;
    }

}
