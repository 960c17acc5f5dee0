/*
 * Draws and drives the colony menu, a set of full-screen pages picked by pageState: categories,
 * building and unit lists, detail pages, extraction, market, ship transfer and research. paint
 * draws whichever page pageState names, and handleKey moves the cursors, changes pageState and
 * applies purchases. Buildings, units, upgrades and trades all take their price from
 * GameCanvas.shipResources through canAfford and payCost. Each purchase changes the selected
 * colony's done flags, its levels counts, GameCanvas.shipTroops, or the Battle tables. Keys are
 * ignored entirely while GameCanvas.attackActive is set.
 */
import javax.microedition.lcdui.Graphics;

public final class ColonyScreen {

    /**
     * Current page: 0 categories, 1 building list, 2 unit list, 3 extraction, 4 building detail, 5
     * unit detail, 6 market, 7 ship transfer, 8 research. paint and handleKey both switch on it,
     * so a new page needs a case in each.
     */
    static int pageState = 0;

    static final String[] categoryNames = {"Constructions", "Units", "Extraction", "Market", "Research"};
    /**
     * Row index into categoryNames on page 0; the select key maps 0..4 to pages 1, 2, 3, 6 and 8.
     */
    public static int selectedCategory = 0;
    public static int selectedBuilding = 0;
    public static int selectedUnit = 0;

    static final String[] buildingNames = {"Residence", "Houses", "Barracks", "Academy", "Extraction", "Garrison"};
    /**
     * Row is the colony kind, and each entry is an index into buildingNames. Every kind lists
     * Residence, Extraction and Garrison. Kinds 0 and 1 add Houses, kind 3 adds Barracks and kind
     * 4 adds Academy, so kind 2 has only three rows. selectedBuilding indexes into this row, not
     * into buildingNames.
     */
    static final int[][] buildingsByKind = {
            {0,4,5,1}, {0,4,5,1}, {0,4,5}, {0,4,5,2}, {0,4,5,3}
    };
    static final boolean[][] buildingAvailable = {
            {true,true,false,false,false}, {false,false,false,true,false},
            {false,false,false,false,true}, {true,true,true,true,true},
            {true,true,true,true,true}
    };
    static final int[][] islandCapacities = {
            {20,10,20,5,8}, {20,10,20,5,8}, {10,10,30,8,8},
            {10,10,20,5,12}, {10,10,40,10,4}
    };
    /**
     * Per-unit-type ship limit for one counted colony. The up key on page 7 multiplies it by
     * countWithBuilding.
     */
    static final int[] storageCapacity = {20,10,40,10,4};
    /**
     * Per unit type, the value handed to countWithBuilding when working out the ship limit for
     * that type.
     */
    static final int[] capacityLevels = {0,4,2,2,1};

    /**
     * Index into buildingNames, buildingInfo and buildCosts for the building on page 4. It is set
     * from buildingsByKind when a list row is chosen.
     */
    static int pendingBuilding = 0;

    /**
     * Unit type on page 5, used as a row of unitNames, unitCosts and colony.levels. It is set from
     * selectedUnit or, when backing out of page 7, from shipCursor.
     */
    static int selectedUnitType = 0;

    public static final String[] unitNames = {"Peasants", "Infantry", "Musketeers", "Officers", "Artillery"};

    /**
     * Top of the wrapped paragraph on the extraction page, 20 pixels above the view's vertical
     * centre.
     */
    public static final int textTopY = GameCanvas.viewCenterY - 20;

    /**
     * Market row being sold, 0..3, or -1 before any left or right press on page 6. The select key
     * only trades once cursorSlot is in the right column, and reaching it records selectedSlot
     * first.
     */
    public static int selectedSlot = -1;
    /**
     * Market cursor: 0..3 is the left column and 4..7 the right column. Row is cursorSlot for the
     * left and cursorSlot - 4 for the right.
     */
    public static int cursorSlot = 0;
    /**
     * Column on the transfer page: 0 is peasants and 1.. the following unit types. It indexes
     * shipTroops and colony.levels directly.
     */
    public static int shipCursor = 0;

    /**
     * One row per research upgrade and one column per resource in shipResources. Every row has at
     * least one nonzero entry, which keeps the cost-layout divisor in drawResearch above zero.
     */
    public static final int[][] upgradeCosts = {
            {0,0,10000,0},
            {5000,0,10000,0},
            {0,0,5000,5000},
            {0,0,0,15000},
            {0,0,7000,3000},
            {10000,10000,10000,10000}
    };

    public static int upgradeIndex = 0;
    /**
     * Sized from upgradeCosts, so it has one flag per upgrade. Once a flag is set, the select key
     * does nothing for that upgrade and the page shows Done.
     */
    public static boolean[] upgradeDone = new boolean[upgradeCosts.length];

    public static final String[] upgradeDescriptions = {"Allows you to observe your enemy movements.", "Your ship moves faster.",
            "The loss from  cannon and musket increases. ", "The attack of infantry and officer  increases.",
            "The price of cannon production decreases. ", "The resources extraction  accelerates."};

    public static final String[][] buildingInfo = {{"The main\u0435", "colony", "building", "", ""},
            {"Peasants", "are live", "in houses", "", ""},
            {"The military", "live in", "barracks", "", ""},
            {"Allows to", "instruct", "the military", "", ""},
            {"Allows to", "extract", "the resources", "", ""},
            {"Allows to", "create", "infantry", "", ""}
    };

    /**
     * Price per building index, one column per resource. Row 0, the residence, is all zero, and
     * the select key has no case for it.
     */
    public static final int[][] buildCosts = {
            {0,0,0,0},
            {100,0,0,50},
            {100,0,500,300},
            {0,0,500,300},
            {10,10,10,10},
            {250,0,250,250}
    };

    public static final int textCenterX = GameCanvas.viewCenterX;

    public static final String[] unitDescriptions = {"Allow to extract resources in colonies", "The main military unit",
            "Armed with musket is used for enemy bombardment", "Armed with pistol and sabre",
            "Powerful heavy guns with great losses"};

    /**
     * Price per unit type. It is not final because research upgrade 4 halves row 4 in place.
     */
    public static int[][] unitCosts = {
            {0,100,0,0},
            {50,100,0,0},
            {20,100,50,50},
            {0,200,200,100},
            {300,300,400,250}
    };

    /**
     * Action chosen on page 5: 0 builds a unit here, and 1 opens the ship transfer page. Unit
     * types that cannot be built stay at 1, because left and right only toggle when isBuildable
     * holds.
     */
    public static int buyMode = 1;

    /**
     * Pages 4 and 5 draw their own soft-key labels and icons, so they skip drawSoftKeys. Any other
     * pageState value draws nothing.
     */
    static void paint(Graphics g) {
        switch (pageState) {
            case 0: drawCategories(g); drawSoftKeys(g, "Ok", "Back"); break;
            case 1: drawBuildingList(g); drawSoftKeys(g, "Ok", "Back"); break;
            case 2: drawUnitList(g); drawSoftKeys(g, "Ok", "Back"); break;
            case 3: drawExtraction(g); drawSoftKeys(g, "", "Back"); break;
            case 4: drawBuildingInfo(g); break;
            case 5: drawUnitInfo(g); break;
            case 6: drawMarket(g); drawSoftKeys(g, "Ok", "Back"); break;
            case 7: drawShipTransfer(g); drawSoftKeys(g, "", "Back"); break;
            case 8: drawResearch(g); drawSoftKeys(g, "Ok", "Back"); break;
        }
    }

    /**
     * Left label at x 7 and right label at x 121, both on the baseline y 107 just under the
     * background panel. The anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawSoftKeys(Graphics g, String s, String s1) {
        GameCanvas.smallFont.drawString(g, s, 7, 107, 36);
        GameCanvas.smallFont.drawString(g, s1, 121, 107, 40);
    }

    /**
     * Rows are 20 pixels apart from y 10. The highlight box starts 5 pixels above its row, so row
     * 2 gets a box from y 45 to 65.
     */
    private static void drawCategories(Graphics g) {
        drawBackground(g);
        for(int i = 0; i < categoryNames.length; i++) {
            GameCanvas.smallFont.drawString(g, categoryNames[i], GameCanvas.viewCenterX, 10 + i * 20, 17);
            if(i == selectedCategory) {
                g.setColor(0x0);
                g.drawRect(30, 10 + i * 20 - 5, 68, 20);
            }
        }
    }

    /**
     * Lists only the buildings this colony's kind allows, in buildingsByKind order, 20 pixels
     * apart from y 15. selectedBuilding is compared with the row position, not the building index.
     */
    private static void drawBuildingList(Graphics g) {
        drawBackground(g);
        Slot colony = GameCanvas.selectedColony;
        for(int i = 0; i < buildingsByKind[colony.kind].length; i++) {
            int building = buildingsByKind[colony.kind][i];
            GameCanvas.smallFont.drawString(g, buildingNames[building], GameCanvas.viewCenterX, 15 + i * 20, 17);
            if(selectedBuilding == i) {
                g.setColor(0x0);
                g.drawRect(30, 15 + i * 20 - 5, 68, 20);
            }
        }
    }

    /**
     * Same layout as the category list but 16 pixels apart, which fits all five unit names above
     * the soft keys.
     */
    private static void drawUnitList(Graphics g) {
        drawBackground(g);
        g.setColor(0x0);
        for(int i = 0; i < unitNames.length; i++) {
            GameCanvas.smallFont.drawString(g, unitNames[i], GameCanvas.viewCenterX, 10 + i * 16, 17);
            if(selectedUnit == i) {
                g.drawRect(30, 10 + i * 16 - 5, 68, 20);
            }
        }
    }

    /**
     * The header is the sprite at x 200 in buildingsImage, the same slot pendingBuilding 4 uses on
     * the detail page.
     */
    private static void drawExtraction(Graphics g) {
        drawBackground(g);
        GameCanvas.drawClippedImage(g, GameCanvas.buildingsImage, new int[] {200, 0, 51, 39}, GameCanvas.viewCenterX, 5, 17);
        Slot colony;
        // done[3] is the flag the Extraction building sets when built. Without it only the
        // no-extraction paragraph is shown.
        if((colony = GameCanvas.selectedColony).done[3]) {
            switch (colony.kind) {
                case 0:
                case 1:
                    // The rate printed is colony.levels[0], the same slot that holds the island's
                    // peasant count on the unit pages. Kinds 0 and 1 share the same wording.
                    GameCanvas.drawWrappedText(g, new StringBuffer().append(colony.levels[0]).append(" food per hour is\\are extracted in the island").toString(), 114, 70, GameCanvas.viewCenterX, textTopY);
                    break;
                case 2: GameCanvas.drawWrappedText(g, new StringBuffer().append(colony.levels[0]).append(" gold per hour  is\\are extracted in the island").toString(), 114, 70, GameCanvas.viewCenterX, textTopY); break;
                case 3: GameCanvas.drawWrappedText(g, new StringBuffer().append(colony.levels[0]).append(" metal  per hour is\\are extracted in the island").toString(), 114, 70, GameCanvas.viewCenterX, textTopY); break;
                case 4: GameCanvas.drawWrappedText(g, new StringBuffer().append(colony.levels[0]).append(" wood per hour is\\are extracted in the island").toString(), 114, 70, GameCanvas.viewCenterX, textTopY); break;
            }
        } else {
            GameCanvas.drawWrappedText(g, "There is no extraction in this island To start the extraction you must build a relevant building.", 114, 70, GameCanvas.viewCenterX, textTopY);
        }
    }

    /**
     * Each row shows a resource icon with 100 on the left and the same icon with 10 on the right,
     * which matches the trade the select key makes. The red fill marks the row being sold. The
     * cyan fill marks the cursor, at x 30 for the left column or x 79 for the right.
     */
    private static void drawMarket(Graphics g) {
        drawBackground(g);
        for(int i = 0; i < GameCanvas.iconRects.length; i++) {
            if(i == selectedSlot) {
                g.setColor(0xff0000);
                g.fillRect(30, 10 + i * 20, 19, 19);
            }
            if(i == cursorSlot) {
                g.setColor(0xffff);
                g.fillRect(30, 10 + i * 20, 19, 19);
            } else if(i == cursorSlot - 4) {
                g.setColor(0xffff);
                g.fillRect(79, 10 + i * 20, 19, 19);
            }
            GameCanvas.drawClippedImage(g, GameCanvas.resourcesImage, GameCanvas.iconRects[i], 32, 12 + i * 20, 0);
            GameCanvas.smallFont.drawString(g, "100", 50, 12 + i * 20, 0);
            GameCanvas.drawClippedImage(g, GameCanvas.resourcesImage, GameCanvas.iconRects[i], 96, 12 + i * 20, 24);
            GameCanvas.smallFont.drawString(g, "10", 100, 12 + i * 20, 20);
        }
    }

    /**
     * The ship row is at the top (icons y 20, counts y 40), and the island row is mirrored at the
     * bottom (icons y 97, counts y 81). Column 0 is peasants at x 10. Column i + 1 sits at 31 + i
     * * 21, so shipCursor 2 lands on x 52.
     */
    private static void drawShipTransfer(Graphics g) {
        drawBackground(g);
        Slot colony = GameCanvas.selectedColony;
        GameCanvas.smallFont.drawString(g, "Ship", GameCanvas.viewCenterX, 5, 17);
        GameCanvas.smallFont.drawString(g, "Island", GameCanvas.viewCenterX, 106, 33);
        GameCanvas.drawClippedImage(g, GameCanvas.peasantsImage, new int[] {0, 0, 14, 14}, 10, 20, 0);
        GameCanvas.drawClippedImage(g, GameCanvas.peasantsImage, new int[] {0, 0, 14, 14}, 10, 97, 36);
        GameCanvas.numberFont.drawString(g, new StringBuffer().append("").append(GameCanvas.shipTroops[0]).toString(), 17, 40, 17);
        GameCanvas.numberFont.drawString(g, new StringBuffer().append("").append(colony.levels[0]).toString(), 17, 81, 33);
        // Peasants are drawn before the loop, so the loop covers the remaining types,
        // shipTroops[1] upward, and the icon tables are indexed from 0.
        for(int i = 0; i < GameCanvas.shipTroops.length - 1; i++) {
            // sideIndex 0 draws the icons from blueIconImage and every other side from
            // redIconImage, with a different rectangle table for each.
            if(MenuScreens.sideIndex == 0) {
                GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.iconSizesRed[i], 31 + i * 21, 20, 0);
                GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.iconSizesRed[i], 31 + i * 21, 97, 36);
            } else {
                GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsRed[i], 31 + i * 21, 20, 0);
                GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsRed[i], 31 + i * 21, 97, 36);
            }
            GameCanvas.numberFont.drawString(g, new StringBuffer().append("").append(GameCanvas.shipTroops[i + 1]).toString(), 38 + i * 21, 40, 17);
            GameCanvas.numberFont.drawString(g, new StringBuffer().append("").append(colony.levels[i + 1]).toString(), 38 + i * 21, 81, 33);
        }
        // The arrow x is 10 + shipCursor * 21, which lines up with the peasant icon at x 10 and
        // the unit icons at x 31, 52 and so on.
        g.drawImage(GameCanvas.arrowImage, 10 + shipCursor * 21, 50, 0);
        // The Build label appears only when the colony has the building isBuildable requires for
        // the column under the arrow. Select on this page builds that column's unit.
        if(isBuildable(shipCursor)) {
            drawSoftKeys(g, "Build", "");
        }
    }

    /**
     * Six upgrade icons, unitRects 9..14, sit in a 3 by 2 grid: upgradeIndex 0..2 is the top row
     * at y 5 and 3..5 the bottom row at y 29.
     */
    private static void drawResearch(Graphics g) {
        drawBackground(g);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[9], GameCanvas.viewCenterX - 25, 5, 24);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[10], GameCanvas.viewCenterX, 5, 17);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[11], GameCanvas.viewCenterX + 25, 5, 0);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[12], GameCanvas.viewCenterX - 25, 29, 24);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[13], GameCanvas.viewCenterX, 29, 17);
        GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, GameCanvas.unitRects[14], GameCanvas.viewCenterX + 25, 29, 0);
        g.setColor(0xff0000);
        // The frame is 25 wide starting at viewCenterX - 50, viewCenterX - 13 or viewCenterX + 24,
        // so it surrounds the right-anchored, centred or left-anchored icon of each column.
        switch(upgradeIndex) {
            case 0: g.drawRect(GameCanvas.viewCenterX - 25 - 25, 4, 25, 23); break;
            case 1: g.drawRect(GameCanvas.viewCenterX - 13, 4, 25, 23); break;
            case 2: g.drawRect(GameCanvas.viewCenterX + 24, 4, 25, 23); break;
            case 3: g.drawRect(GameCanvas.viewCenterX - 25 - 25, 28, 25, 23); break;
            case 4: g.drawRect(GameCanvas.viewCenterX - 13, 28, 25, 23); break;
            case 5: g.drawRect(GameCanvas.viewCenterX + 24, 28, 25, 23); break;
        }
        GameCanvas.drawWrappedText(g, upgradeDescriptions[upgradeIndex], 110, 50, GameCanvas.viewCenterX, 51);
        // Only nonzero costs are drawn, so they are counted first to split the 96-pixel cost strip
        // into equal cells.
        int count = 0;
        for(int j = 0; j < 4; j++) {
            if(upgradeCosts[upgradeIndex][j] != 0) {
                count++;
            }
        }
        int n2 = 0;
        int cellW;
        for(int k = 0; k < 4; k++) {
            // Cell n2 is centred at cellW * n2 + cellW / 2. For upgrade 2 (two costs) cellW is 48,
            // the offsets are 24 and 72, and the icons land at x 46 and 94. n2 advances only on
            // drawn costs, so zero entries leave no gaps.
            final int offset = (cellW = 96 / count) * n2 + cellW / 2;
            if(upgradeCosts[upgradeIndex][k] != 0) {
                GameCanvas.drawClippedImage(g, GameCanvas.resourcesImage, GameCanvas.iconRects[k], 22 + offset, 74, 24);
                GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(upgradeCosts[upgradeIndex][k]).toString(), 15 + offset, 89, 17);
                n2++;
            }
        }
        // The left label reads Done once the upgrade is bought, and select is then ignored for it.
        if(!upgradeDone[upgradeIndex]) {
            drawSoftKeys(g, "Ok", "");
        } else {
            drawSoftKeys(g, "Done", "");
        }
    }

    /**
     * Shows the pending building's name, sprite, description lines and nonzero costs, then either
     * a build prompt or a built notice.
     */
    private static void drawBuildingInfo(Graphics g) {
        drawBackground(g);
        GameCanvas.smallFont.drawString(g, buildingNames[pendingBuilding], GameCanvas.viewCenterX, 5, 17);
        // Building sprites are 50 pixels apart in buildingsImage, so pendingBuilding 2 takes the
        // 51 by 39 cell at x 100.
        GameCanvas.drawClippedImage(g, GameCanvas.buildingsImage, new int[] {0 + pendingBuilding * 50, 0, 51, 39}, 7, 15, 0);
        for(int i = 0; i < 5; i++) {
            if(i < 4) {
                GameCanvas.smallFont.drawString(g, buildingInfo[pendingBuilding][i], 65, 16 + i * 10, 0);
            } else {
                GameCanvas.smallFont.drawString(g, buildingInfo[pendingBuilding][i], textCenterX, 16 + i * 10, 17);
            }
        }
        int count = 0;
        // The residence row of buildCosts is all zero, so its count would be 0 and 96 / count
        // would throw. The whole cost block is skipped for it.
        if(pendingBuilding != 0) {
            for(int j = 0; j < 4; j++) {
                if(buildCosts[pendingBuilding][j] != 0) {
                    count++;
                }
            }
            int n2 = 0;
            int cellW;
            for(int k = 0; k < 4; k++) {
                // Same layout as in drawResearch. For Barracks (100, 0, 500, 300) count is 3 and
                // cellW 32, so the offsets are 16, 48 and 80.
                final int offset = (cellW = 96 / count) * n2 + cellW / 2;
                if(buildCosts[pendingBuilding][k] != 0) {
                    GameCanvas.drawClippedImage(g, GameCanvas.resourcesImage, GameCanvas.iconRects[k], 22 + offset, 56, 24);
                    GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(buildCosts[pendingBuilding][k]).toString(), 20 + offset, 73, 24);
                    n2++;
                }
            }
        }
        final Slot colony = GameCanvas.selectedColony;
        boolean done = false;
        // Building b's flag is colony.done[b - 1]. The residence has no flag and always counts as
        // built.
        switch (pendingBuilding) {
            case 0:
                done = true;
                break;
            case 1:
                done = colony.done[0];
                break;
            case 2:
                done = colony.done[1];
                break;
            case 3:
                done = colony.done[2];
                break;
            case 4:
                done = colony.done[3];
                break;
            case 5:
                done = colony.done[4];
                break;
        }
        // The ok prompt and icon appear only while the building is missing. After building, the
        // prompt is replaced by the built notice.
        if(!done) {
            GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, new int[] {0, 0, 24, 20}, GameCanvas.viewCenterX, 106, 33);
            GameCanvas.smallFont.drawString(g, "ok", 7, 106, 36);
        } else {
            GameCanvas.smallFont.drawString(g, "Builded!", GameCanvas.viewCenterX, 96, 33);
        }
        GameCanvas.smallFont.drawString(g, "back", 121, 106, 40);
    }

    /**
     * Shows the unit's name, icon, attack and HP for military types, nonzero costs, the island
     * count against its cap, and the build and transfer choices.
     */
    private static void drawUnitInfo(Graphics g) {
        drawBackground(g);
        GameCanvas.smallFont.drawString(g, unitNames[selectedUnitType], GameCanvas.viewCenterX, 5, 17);
        // Peasants use their own image. Types 1..3 use icon rectangle selectedUnitType - 1, and
        // artillery reuses rectangle 3.
        switch(selectedUnitType) {
            case 0: g.drawImage(GameCanvas.peasantsImage, 20, 10, 17); break;
            case 1:
            case 2:
            case 3:
                if(MenuScreens.sideIndex == 0) {
                    GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.iconSizesBlue[selectedUnitType - 1], 20, 10, 17);
                } else {
                    GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsBlue[selectedUnitType - 1], 20, 10, 17);
                }
                break;
            case 4:
                if(MenuScreens.sideIndex == 0) {
                    GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.iconSizesBlue[3], 20, 10, 17);
                } else {
                    GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsBlue[3], 20, 10, 17);
                }
                break;
        }
        // Peasants have no Battle stats. Military type t reads index t - 1 of unitAttackBase and
        // unitHpBase.
        if(selectedUnitType != 0) {
            GameCanvas.drawClippedImage(g, GameCanvas.iconAtDefImage, new int[] {0, 0, 15, 15}, GameCanvas.viewCenterX - 20, 25, 24);
            GameCanvas.drawClippedImage(g, GameCanvas.iconAtDefImage, new int[] {15, 0, 15, 15}, GameCanvas.viewCenterX + 20, 25, 20);
            GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(Battle.unitAttackBase[selectedUnitType - 1]).toString(), GameCanvas.viewCenterX - 19, 25, 20);
            GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(Battle.unitHpBase[selectedUnitType - 1]).toString(), GameCanvas.viewCenterX + 20 + 16, 25, 20);
        }
        // Every unitCosts row has a nonzero entry, and halving a row leaves positive values
        // positive, so count is at least 1 here.
        int count = 0;
        for(int j = 0; j < 4; j++) {
            if(unitCosts[selectedUnitType][j] != 0) {
                count++;
            }
        }
        int n2 = 0;
        int cellW;
        for(int k = 0; k < 4; k++) {
            final int offset = (cellW = 96 / count) * n2 + cellW / 2;
            if(unitCosts[selectedUnitType][k] != 0) {
                GameCanvas.drawClippedImage(g, GameCanvas.resourcesImage, GameCanvas.iconRects[k], 22 + offset, 57, 24);
                GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(unitCosts[selectedUnitType][k]).toString(), 20 + offset, 73, 24);
                n2++;
            }
        }
        final Slot colony = GameCanvas.selectedColony;
        // Shows the island's current count and its cap from getIslandCapacity. The select key
        // checks the same cap before adding a unit.
        GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(colony.levels[selectedUnitType]).toString(), GameCanvas.viewCenterX, 30, 17);
        GameCanvas.smallFont.drawString(g, new StringBuffer().append("max ").append(GameCanvas.getIslandCapacity(colony, selectedUnitType, GameCanvas.colonies)).toString(), GameCanvas.viewCenterX, 40, 17);
        g.setColor(0xffe300);
        // The yellow box marks the build icon on the left when buyMode is 0, and the transfer icon
        // on the right otherwise.
        if(buyMode == 0) {
            g.fillRect(GameCanvas.viewCenterX - 6 - 24, 86, 25, 20);
        } else {
            g.fillRect(GameCanvas.viewCenterX + 4, 86, 25, 20);
        }
        if(isBuildable(selectedUnitType)) {
            GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, new int[] {0, 0, 24, 20}, GameCanvas.viewCenterX - 5, 107, 40);
        }
        // The transfer icon shows when the island already has units of this type, or when the
        // island in GameCanvas.selectedIsland is this colony. Only the latter lets select open the
        // transfer page.
        if(colony.levels[selectedUnitType] > 0 || GameCanvas.selectedIsland == colony.index) {
            GameCanvas.drawClippedImage(g, GameCanvas.iconBsImage, new int[] {24, 0, 24, 20}, GameCanvas.viewCenterX + 5, 107, 36);
        }
        GameCanvas.smallFont.drawString(g, "back", 121, 106, 40);
        GameCanvas.smallFont.drawString(g, "ok", 7, 106, 36);
    }

    /**
     * Maps a unit type to the building flag it needs: peasants need done[0], infantry done[4],
     * musketeers and officers done[2], and artillery done[1]. Any other index returns false. The
     * type is read against GameCanvas.selectedColony, not a passed colony.
     */
    private static boolean isBuildable(int unitIndex) {
        Slot colony = GameCanvas.selectedColony;
        boolean buildable = false;
        switch (unitIndex) {
            case 0:
                buildable = colony.done[0];
                break;
            case 1:
                buildable = colony.done[4];
                break;
            case 2:
            case 3:
                buildable = colony.done[2];
                break;
            case 4:
                buildable = colony.done[1];
                break;
        }
        return buildable;
    }

    /**
     * Fills the 128 by 107 area above the soft-key row, then draws the side panels at both edges
     * and the top panel centred.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(0xb9e6cb);
        g.fillRect(0, 0, 128, 107);
        GameCanvas.drawImage(g, GameCanvas.panelVImage, 0, 6, 20);
        GameCanvas.drawImage(g, GameCanvas.panelVImage, 128, 6, 24);
        GameCanvas.drawImage(g, GameCanvas.panelHImage, GameCanvas.viewCenterX, 0, 17);
    }

    /**
     * One key press changes at most one cursor or pageState value, or makes one purchase. All list
     * cursors wrap at both ends.
     */
    public static void handleKey(final int key) {
        // While an attack is active, every key is dropped, including back.
        if(GameCanvas.attackActive) {
            return;
        }
        Slot colony = GameCanvas.selectedColony;
        switch (key) {
            // back
            case -7:
                switch (pageState) {
                    case 0: GameCanvas.screenState = 0; break;
                    case 1: pageState = 0; break;
                    case 2: pageState = 0; break;
                    case 3: pageState = 0; break;
                    case 4: pageState = 1; break;
                    case 5: pageState = 2; break;
                    case 6: pageState = 0; break;
                    // Back from the transfer page returns to the unit page for the column under
                    // the cursor, not the unit first chosen.
                    case 7: pageState = 5; selectedUnitType = shipCursor; break;
                    case 8: pageState = 0; break;
                }
                break;
            // select
            case -6:
            case -5:
            case 53:
                switch (pageState) {
                    case 0:
                        switch (selectedCategory) {
                            case 0: pageState = 1; selectedBuilding = 0; break;
                            case 1: pageState = 2; selectedUnit = 0; break;
                            case 2: pageState = 3; break;
                            case 3: pageState = 6; break;
                            case 4: pageState = 8; break;
                        }
                        break;
                    // The list row is translated through buildingsByKind so that page 4 and the
                    // select key work with the real building index.
                    case 1: pageState = 4; pendingBuilding = buildingsByKind[colony.kind][selectedBuilding];
                        break;
                    // buyMode starts on build when the unit can be built here, otherwise on
                    // transfer.
                    case 2: pageState = 5;
                        selectedUnitType = selectedUnit;
                        if(isBuildable(selectedUnitType)) {
                            buyMode = 0;
                        } else {
                            buyMode = 1;
                        }
                        break;
                    case 4:
                        // Each case requires the flag still unset and the full cost in
                        // shipResources. It then pays, places the building on the map for this
                        // colony's index and sets the flag. If the building is already built,
                        // nothing happens and no message is shown.
                        switch(pendingBuilding) {
                            case 1:
                                if (canAfford(pendingBuilding, GameCanvas.shipResources, buildCosts) && !colony.done[0]) {
                                    payCost(pendingBuilding, GameCanvas.shipResources, buildCosts);
                                    GameCanvas.placeHouses(GameCanvas.selectedColony.index, true);
                                    colony.done[0] = true;
                                    GameCanvas.showMissionText(7);
                                } else if (!colony.done[0]) {
                                    GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                                }
                                break;
                            case 2:
                                if (canAfford(pendingBuilding, GameCanvas.shipResources, buildCosts) && !colony.done[1]) {
                                    payCost(pendingBuilding, GameCanvas.shipResources, buildCosts);
                                    GameCanvas.placeBarracks(GameCanvas.selectedColony.index, true);
                                    colony.done[1] = true;
                                    GameCanvas.showMissionText(9);
                                } else if (!colony.done[1]) {
                                    GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                                }
                                break;
                            case 3:
                                if (canAfford(pendingBuilding, GameCanvas.shipResources, buildCosts) && !colony.done[2]) {
                                    payCost(pendingBuilding, GameCanvas.shipResources, buildCosts);
                                    GameCanvas.placeAcademy(GameCanvas.selectedColony.index, true);
                                    colony.done[2] = true;
                                } else if (!colony.done[2]) {
                                    GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                                }
                                break;
                            case 4:
                                if (canAfford(pendingBuilding, GameCanvas.shipResources, buildCosts) && !colony.done[3]) {
                                    payCost(pendingBuilding, GameCanvas.shipResources, buildCosts);
                                    GameCanvas.placeExtraction(GameCanvas.selectedColony.index, true);
                                    colony.done[3] = true;
                                    // The mission text after extraction depends on how many
                                    // colonies GameCanvas.colonies holds: 4 gives text 6, none
                                    // gives text 4, and other counts show nothing.
                                    if (GameCanvas.colonies.size() == 4) {
                                        GameCanvas.showMissionText(6);
                                    } else if (GameCanvas.colonies.isEmpty()) {
                                        GameCanvas.showMissionText(4);
                                    }
                                } else if (!colony.done[3]) {
                                    GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                                }
                                break;
                            case 5:
                                if (canAfford(pendingBuilding, GameCanvas.shipResources, buildCosts) && !colony.done[4]) {
                                    payCost(pendingBuilding, GameCanvas.shipResources, buildCosts);
                                    GameCanvas.placeGarrison(GameCanvas.selectedColony.index, true, true);
                                    colony.done[4] = true;
                                } else if (!colony.done[4]) {
                                    GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                                }
                                break;
                        }
                        return;
                    case 5:
                        if(buyMode == 0) {
                            // Builds the unit shown, which after coming back from the transfer
                            // page is the column under its cursor.
                            buildUnit(colony, selectedUnitType);
                        } else {
                            // Transfer mode opens page 7 only when this colony's index is
                            // GameCanvas.selectedIsland. Otherwise select does nothing.
                            if(colony.index == GameCanvas.selectedIsland) {
                                pageState = 7;
                            }
                        }
                        return;
                    case 6:
                        // A trade needs the cursor in the right column and at least 100 of the
                        // sold resource. It takes 100 of row selectedSlot and gives 10 of row
                        // cursorSlot - 4, so with selectedSlot 0 and cursorSlot 6, 100 of resource
                        // 0 becomes 10 of resource 2.
                        if(cursorSlot > 3 && GameCanvas.shipResources[selectedSlot] >= 100) {
                            GameCanvas.shipResources[selectedSlot] -= 100;
                            GameCanvas.shipResources[cursorSlot - 4] += 10;
                            GameCanvas.redrawCounter = 15;
                        }
                        break;
                    case 7:
                        buildUnit(colony, shipCursor);
                        return;
                    case 8:
                        // Each upgrade can be paid for only once. The effects below are applied at
                        // the moment of purchase, not recalculated later.
                        if(upgradeDone[upgradeIndex]) {
                            return;
                        } else if (canAfford(upgradeIndex, GameCanvas.shipResources, upgradeCosts)) {
                            payCost(upgradeIndex, GameCanvas.shipResources, upgradeCosts);
                            upgradeDone[upgradeIndex] = true;
                            switch (upgradeIndex) {
                                case 0:
                                    break;
                                case 1: GameCanvas.heroMoveSpeed++; break;
                                case 2:
                                    // Adding half, rounded down, raises a damage of 10 to 15 and a
                                    // damage of 7 to 10.
                                    Battle.playerDamage[1] += Battle.playerDamage[1] >> 1;
                                    Battle.playerDamage[3] += Battle.playerDamage[3] >> 1;
                                    break;
                                case 3:
                                    Battle.playerDamage[0] += Battle.playerDamage[0] >> 1;
                                    Battle.playerDamage[2] += Battle.playerDamage[2] >> 1;
                                    break;
                                case 4:
                                    // Subtracting half, rounded down, leaves the larger half: 300
                                    // becomes 150, and an odd 5 would become 3.
                                    for (int i = 0; i < unitCosts[4].length; i++) {
                                        unitCosts[4][i] -= unitCosts[4][i] >> 1;
                                    }
                                    break;
                                case 5: GameCanvas.incomeMultiplier++;
                            }
                        } else {
                            GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
                            return;
                        }
                }
                break;
            // right
            case -4:
            // 54, 52, 56 and 50 are the character codes of keypad 6, 4, 8 and 2, so the number
            // keys mirror right, left, down and up. 53, keypad 5, acts as select.
            case 54:
                switch (pageState) {
                    case 5:
                        // On page 5 left and right do the same thing: they flip buyMode, but only
                        // for units that can be built.
                        if(isBuildable(selectedUnitType)) {
                            if(buyMode == 0) {
                                buyMode = 1;
                            } else {
                                buyMode = 0;
                            }
                        }
                        break;
                    case 6:
                        // Moving right from the left column records that row as the one being sold
                        // and jumps to the same row in the right column. In the right column, the
                        // key does nothing.
                        if(cursorSlot < 4) {
                            selectedSlot = cursorSlot;
                        }
                        if(cursorSlot < 4) {
                            cursorSlot += 4;
                        }
                        return;
                    case 7:
                        // The cursor wraps over shipTroops.length positions. The last column is
                        // reached only through shipTroops' final slot.
                        if(shipCursor < GameCanvas.shipTroops.length - 1) {
                            shipCursor++;
                        } else {
                            shipCursor = 0;
                        }
                        return;
                    case 8:
                        if(upgradeIndex < upgradeDescriptions.length - 1) {
                            upgradeIndex++;
                        } else {
                            upgradeIndex = 0;
                        }
                        break;
                }
                break;
            // left
            case -3:
            case 52:
                switch (pageState) {
                    case 5:
                        if(isBuildable(selectedUnitType)) {
                            if(buyMode == 0) {
                                buyMode = 1;
                            } else {
                                buyMode = 0;
                            }
                        }
                        break;
                    case 6:
                        // Left also records the row when already in the left column. From the
                        // right column it returns to the same row on the left without changing
                        // selectedSlot.
                        if(cursorSlot < 4) {
                            selectedSlot = cursorSlot;
                        }
                        if(cursorSlot > 3) {
                            cursorSlot -= 4;
                        }
                        return;
                    case 7:
                        if(shipCursor > 0) {
                            shipCursor--;
                        } else {
                            shipCursor = GameCanvas.shipTroops.length - 1;
                        }
                        return;
                    case 8:
                        if(upgradeIndex > 0) {
                            upgradeIndex--;
                        } else {
                            upgradeIndex = upgradeDescriptions.length - 1;
                        }
                        break;
                }
                break;
            // down
            case -2:
            case 56:
                // Only pages 0, 1, 2, 6 and 7 react to up and down. On page 1 the list length
                // comes from the colony kind, so it can be 3 or 4 rows.
                if(pageState == 0) {
                    if(selectedCategory < categoryNames.length - 1) {
                        selectedCategory++;
                    } else {
                        selectedCategory = 0;
                    }
                } else if(pageState == 1) {
                    int[] buildings = buildingsByKind[colony.kind];
                    if(selectedBuilding < buildings.length - 1) {
                        selectedBuilding++;
                    } else {
                        selectedBuilding = 0;
                    }
                } else if(pageState == 2) {
                    if(selectedUnit < unitNames.length - 1) {
                        selectedUnit++;
                    } else {
                        selectedUnit = 0;
                    }
                } else if(pageState == 6) {
                    // Down stays within the cursor's column: 7 wraps to 4, and 3 wraps to 0.
                    if(cursorSlot > 3) {
                        if(cursorSlot < 7) {
                            cursorSlot++;
                        } else {
                            cursorSlot = 4;
                        }
                    } else {
                        if(cursorSlot < 3) {
                            cursorSlot++;
                        } else {
                            cursorSlot = 0;
                        }
                    }
                } else if(pageState == 7) {
                    // Down moves one unit from ship to island. It needs a unit aboard and room
                    // under the island cap from getIslandCapacity.
                    if(GameCanvas.shipTroops[shipCursor] > 0) {
                        if(colony.levels[shipCursor] < GameCanvas.getIslandCapacity(colony, shipCursor, GameCanvas.colonies)) {
                            GameCanvas.shipTroops[shipCursor]--;
                            colony.levels[shipCursor]++;
                        } else {
                            GameCanvas.showMessage("There is no space in the island!", 0, 50, -1, 1);
                        }
                    }
                }
                break;
            // up
            case -1:
            case 50:
                if(pageState == 0) {
                    if(selectedCategory > 0) {
                        selectedCategory--;
                    } else {
                        selectedCategory = categoryNames.length - 1;
                    }
                } else if(pageState == 1) {
                    if(selectedBuilding > 0) {
                        selectedBuilding--;
                    } else {
                        selectedBuilding = buildingsByKind[colony.kind].length - 1;
                    }
                } else if(pageState == 2) {
                    if(selectedUnit > 0) {
                        selectedUnit--;
                    } else {
                        selectedUnit = unitNames.length - 1;
                    }
                } else if(pageState == 6) {
                    // Up also stays within the column: 4 wraps to 7, and 0 wraps to 3.
                    if(cursorSlot > 4) {
                        cursorSlot--;
                    } else if(cursorSlot == 4) {
                        cursorSlot = 7;
                    } else if(cursorSlot < 4) {
                        if(cursorSlot > 0) {
                            cursorSlot--;
                        } else {
                            cursorSlot = 3;
                        }
                    }
                } else if(pageState == 7) {
                    // Up moves one unit from island to ship. The ship limit is storageCapacity for
                    // the type times countWithBuilding(colonies, capacityLevels[type]). For
                    // example, 2 such colonies for musketeers (capacity 40) allow 80.
                    if(colony.levels[shipCursor] > 0) {
                        if(GameCanvas.shipTroops[shipCursor] < GameCanvas.countWithBuilding(GameCanvas.colonies, capacityLevels[shipCursor]) * storageCapacity[shipCursor]) {
                            GameCanvas.shipTroops[shipCursor]++;
                            colony.levels[shipCursor]--;
                        } else {
                            GameCanvas.showMessage("There is no space in the ship!", 0, 50, -1, 1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The cap is checked before paying, so a full island costs nothing and shows a no-space
     * message. If the colony lacks the required building, nothing happens and no message is shown.
     */
    private static void buildUnit(Slot colony, int unitType) {
        if(canAfford(unitType, GameCanvas.shipResources, unitCosts) && isBuildable(unitType)) {
            if(colony.levels[unitType] < GameCanvas.getIslandCapacity(colony, unitType, GameCanvas.colonies)) {
                payCost(unitType, GameCanvas.shipResources, unitCosts);
                colony.levels[unitType]++;
                return;
            }
            GameCanvas.showMessage("There is no space in the island!", 0, 50, -1, 1);
        } else if(isBuildable(unitType)) {
            GameCanvas.showMessage("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432!", 0, 50, -1, 1);
        }
    }

    /**
     * Compares the resources column by column against row index of costs. It fails on the first
     * column that falls short, and a row of zeros is always affordable.
     */
    public static boolean canAfford(int index, int[] resources, int[][] costs) {
        for(int i = 0; i < costs[index].length; i++) {
            if(resources[i] < costs[index][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subtracts without checking, so callers run canAfford first. Setting redrawCounter to 15
     * matches what the market trade does after changing shipResources.
     */
    public static void payCost(int index, int[] resources, int[][] costs) {
        for(int i = 0; i < costs[index].length; i++) {
            resources[i] -= costs[index][i];
        }
        GameCanvas.redrawCounter = 15;
    }
}
