/*
 * Drives the menu screens shown before and between missions on a 128 by 128 view. paint picks a
 * draw routine by screen and adds soft-key labels. keyPressed matches the key code first, then the
 * screen, to move cursors, change settings and switch screens. All state is static and shared with
 * GameCanvas: this code reads and writes GameCanvas.missionIndex, gameState, complexity, speed and
 * the message scroll fields. The intro runs on wall-clock time into the sound prompt, which leads
 * to the main menu; from there the game-type, country, mission-list and briefing screens lead to
 * GameCanvas.resetGame or a loader worker on the midlet. Some values the keys use, such as
 * helpPageCount, are computed only while painting, so a screen must be painted before its keys
 * rely on them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreens {

    public static GameCanvas game;
    /**
     * menuIndex is the main-menu cursor, 0..4, wrapping both ways. labelJitter is the horizontal
     * offset of the selected label and is re-rolled on each main-menu paint.
     */
    public static int screen = 0,//0-intro,1-menu,2-settings,3-help,4-about,9-game type,11-country,12-mission briefing,13-mission list,14-sound prompt
            menuIndex = 0,labelJitter = 0;
    /**
     * Taken from GameCanvas when this class initializes and fixed from then on.
     */
    public static final int centerX = GameCanvas.viewCenterX,
            centerY = GameCanvas.viewCenterY;
    /**
     * The settings, help and about screens take their headers from entries 1, 2 and 3.
     */
    public static final String[] menuItems = {"Game", "Settings", "Help", "About", "Exit"};//0-game,1-settings,2-help,3-about,4-exit
    /**
     * Only the height of the first entry, 20, is read, to centre the game-type arrows. regionRects
     * holds ten {x, y, width, height} map areas, one per mission, indexed by
     * GameCanvas.missionIndex on the briefing map; the briefing's start check missionIndex < 10
     * matches its length.
     */
    private static final int[][] arrowRects = {
        {0, 0, 19, 20},
        {19, 0, 19, 20}
    },
            regionRects = {
                {8, 7, 36, 13},
                {50, 15, 23, 22},
                {80, 8, 39, 24},
                {77, 45, 25, 18},
                {27, 29, 23, 39},
                {8, 70, 40, 34},
                {56, 64, 32, 40},
                {107, 65, 8, 32},
                {87, 100, 17, 19},
                {8, 106, 20, 17}
            };
    /**
     * Set by Continue and cleared by Company or Single map; the briefing reads it to choose
     * between resetGame and the loader worker.
     */
    static boolean resumeFlag = false;
    public static int introState = 0;
    /**
     * Stamped when the class initializes, so the first 3-second intro phase counts from then, not
     * from the first paint.
     */
    public static long introStart = System.currentTimeMillis();
    /**
     * Settings row cursor: 0 sound, 1 complexity, 2 speed, wrapping both ways.
     */
    private static int settingsIndex = 0;
    /**
     * Indexed by GameCanvas.complexity and GameCanvas.speed, which the settings keys keep within
     * 0..2.
     */
    public static final String[] complexityNames = {"EASY", "NORMAL", "HARD"};
    public static final String[] speedNames = {"SLOW", "NORMAL", "FAST"};
    /**
     * helpPage is the page shown. helpPageCount is recomputed by drawHelp as the number of help
     * lines divided by 10, and serves as the last page index.
     */
    static int helpPage = 0,  helpPageCount;
    /**
     * Height of the help scrollbar thumb, set by drawHelp.
     */
    public static int helpScrollLength;
    public static final int developerY = centerY - 10;
    /**
     * First row of both the settings list and the game-type list; later rows sit 30 pixels apart.
     */
    private static final int optionsTopY = centerY - 30;
    /**
     * gameType indexes startNames and starts at 1, so Company is preselected; 0 can be reached
     * only when GameCanvas.hasSavedGame is set. arrowY is recomputed on each game-type paint.
     */
    static int gameType = 1,  arrowY = 0;
    /**
     * Per-frame offset of the selected game-type label, re-rolled by updateShake.
     */
    static int shakeX = 0,  shakeY = 0;
    static String[] startNames = {"Continue", "Company", "Single map"};
    /**
     * 0 selects bestEnglandMission and the comp.png texts, 1 selects bestFranceMission and
     * compFr.png; left and right on the country screen toggle it.
     */
    public static int sideIndex = 0;
    /**
     * Frame counter for the blinking current region on the briefing map, cycling 0..40.
     */
    static int blinkTimer = 0;
    /**
     * Briefing page: 0 is the map and 1 is the portrait with text. Select moves from 0 to 1, then
     * starts the mission and resets to 0.
     */
    static int phase = 0;
    /**
     * Mission-list cursor, kept within 0 and the chosen side's best mission; it is copied into
     * GameCanvas.missionIndex on selection.
     */
    static int missionIndex = 0;
    /**
     * Decremented by the down key on screen 7, never below 0.
     */
    static int selectionCounter = 0;

    /**
     * Called once per frame. The intro, the main-menu jitter and the game-type shake update their
     * state here before drawing, so their animation rate follows the paint rate. Screens 11 and 12
     * draw their own soft-key labels, 13 and 14 draw none, and a screen code with no case draws
     * nothing.
     */
    public static void paint(final Graphics g) {

        switch (screen) {

            // The update runs before drawing, so on the frame that leaves the intro the images are
            // already released and drawIntro returns early.
            case 0: {
                updateIntro();
                MenuScreens.drawIntro(g);
                break;
            }

            case 1: {

                updateLabelJitter();
                drawMainMenu(g);
                drawSoftKeys(g, "Ok", "");
                break;
            }
            case 2: {
                drawSettings(g);
                drawSoftKeys(g, "Change", "Ok");

                break;
            }
            case 3: {
                drawHelp(g);
                drawSoftKeys(g, "", "Menu");
                break;
            }
            case 4: {
                drawAbout(g);
                drawSoftKeys(g, "", "Menu");
                break;
            }
            case 9: {
                updateShake();
                drawGameTypeMenu(g);
                drawSoftKeys(g, "Ok", "Menu");
                break;
            }
            case 11: {
                drawCountryMenu(g);
                break;
            }
            case 12: {
                drawMissionBriefing(g);
                break;
            }
            case 13: {
                drawMissionList(g);
                break;
            }
            case 14: {
                drawSoundPrompt(g);
                break;
            }
        }

    }

    /**
     * Negative codes are device keys; 50, 56, 53, 54 and 52 are the digit keys '2', '8', '5', '6'
     * and '4'. Keys only change state, and the result appears on the next paint.
     */
    public static void keyPressed(int k) {
        switch (k) {

            // up
            case -1:
            case 50: {
                switch (screen) {

                    // Wraps from the first item to the last, 4, which is Exit.
                    case 1: {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 4;
                        }
                        break;
                    }
                    case 2: {
                        if (settingsIndex > 0) {
                            settingsIndex--;
                        } else {
                            settingsIndex = 2;
                        }
                        break;
                    }
                    // Stops at page 0 instead of wrapping.
                    case 3: {
                        if (helpPage > 0) {
                            helpPage--;
                        }
                        break;
                    }
                    // Steps back through missions 0 up to the side's best mission, wrapping from 0
                    // to that best one; missionCount stays 0 here and only marks the lower end.
                    case 13: {
                        int missionCount = 0;
                        int mc = 0;
                        if (sideIndex == 0) {
                            mc = GameCanvas.bestEnglandMission;
                        } else {
                            mc = GameCanvas.bestFranceMission;
                        }
                        if (missionIndex > missionCount) {
                            missionIndex--;
                        } else {
                            missionIndex = mc;
                        }
                        break;
                    }
                    // The lower end is 0 when a saved game exists and 1 otherwise, so Continue is
                    // skipped without a save. Up from that end wraps to 2; for example, with no
                    // save and gameType 1, up gives 2.
                    case 9: {
                        int mc = 0;
                        if (!GameCanvas.hasSavedGame) {
                            mc = 1;
                        }
                        if (gameType > mc) {
                            gameType--;
                        } else {
                            gameType = 2;
                        }
                        break;
                    }
                    default: {
                        if (GameCanvas.messageScrollable) {

                            if (GameCanvas.messageLineOffset > 0) {
                                GameCanvas.messageLineOffset--;
                            }

                        }
                        break;
                    }

                }
                break;
            }
            // down
            case -2:
            case 56: {
                switch (screen) {
                    case 1: {
                        if (menuIndex < 4) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (settingsIndex < 2) {
                            settingsIndex++;
                        } else {
                            settingsIndex = 0;
                        }
                        break;
                    }
                    case 3: {
                        if (helpPage < helpPageCount) {
                            helpPage++;
                        }
                        break;
                    }
                    case 13: {
                        int missionCount = 0;
                        int mc = 0;
                        if (sideIndex == 0) {
                            mc = GameCanvas.bestEnglandMission;
                        } else {
                            mc = GameCanvas.bestFranceMission;
                        }

                        // Wraps from the side's best mission back to 0; the list shows missions 0
                        // through that best one.
                        if (missionIndex < mc) {
                            missionIndex++;
                        } else {
                            missionIndex = 0;
                        }
                        break;
                    }
                    case 9: {
                        int mc = 0;
                        if (!GameCanvas.hasSavedGame) {
                            mc = 1;
                        }
                        // Wraps from 2 to the lowest allowed entry, 0 with a saved game and 1
                        // without.
                        if (gameType < 2) {
                            gameType++;
                        } else {
                            gameType = mc;
                        }
                        break;
                    }
                    case 7: {
                        if (selectionCounter > 0) {
                            selectionCounter--;
                        }
                        break;
                    }
                    default: {
                        if (GameCanvas.messageScrollable && ((GameCanvas.messageLineOffset + GameCanvas.messageVisibleLines) <= GameCanvas.messageMaxLine)) {

                            ++GameCanvas.messageLineOffset;

                        }
                        break;
                    }
                }   //end of switch
                break;
            }
            // left soft key, fire or select
            case -6:
            case -5:
            case 53: {

                // Confirming always drops any scrollable message and its offset before the screen
                // handles the key.
                GameCanvas.messageScrollable = false;
                GameCanvas.messageLineOffset = 0;
                switch (screen) {
                    case 1: {
                        switch (menuIndex) {
                            case 0:
                                screen = 9;
                                break;
                            case 1://settings
                                screen = 2;
                                break;
                            case 2://help
                                screen = 3;
                                break;
                            case 3://about
                                screen = 4;
                                break;
                            case 4://exit
                                // destroyApp saves settings before telling the platform to end the
                                // application.
                                GameCanvas.midlet.destroyApp(true);
                                break;
                            case 5:
                                break;
                            default:
                                break;
                        }
                        break;

                    }
                    case 2: {
                        switch (settingsIndex) {
                            case 0: {
                                // In settings the select key acts like left: it toggles sound, or
                                // steps complexity or speed down, wrapping from 0 to 2. Music
                                // starts as soon as sound turns on.
                                Music.toggleSound();
                                if (Music.isSoundOn()) {
                                    GameCanvas.music.play();
                                }
                                break;

                            }
                            case 1: {
                                if (GameCanvas.complexity > 0) {
                                    GameCanvas.complexity--;
                                } else {
                                    GameCanvas.complexity = 2;
                                }
                                break;

                            }
                            case 2: {
                                if (GameCanvas.speed > 0) {
                                    GameCanvas.speed--;
                                } else {
                                    GameCanvas.speed = 2;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }

                    case 9: {
                        switch (gameType) {
                            case 0: {
                                // Continue restores the saved game and marks the run as resumed,
                                // so the briefing will start the loader worker instead of
                                // resetGame.
                                GameCanvas.loadGameState();
                                resumeFlag = true;

                                // campaignMode 0 resumes a company: the mission texts for the
                                // current sideIndex are loaded and the briefing opens. Any other
                                // mode starts the mission loader worker (action 1) at once.
                                if (GameCanvas.campaignMode == 0) {
                                    try {
                                        if (sideIndex == 0) {
                                            Midlet.loadMissionTexts(GameCanvas.midlet, "/comp.png");
                                        } else {
                                            Midlet.loadMissionTexts(GameCanvas.midlet, "/compFr.png");
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                    screen = 12;
                                } else {
                                    GameCanvas.gameState = 1;
                                    GameCanvas.midlet.startWorker(1);
                                }
                                GameCanvas.firstLoad = true;
                                break;
                            }
                            // Company and Single map both open the country screen for a fresh
                            // start and differ only in campaignMode, 0 or 1.
                            case 1: {
                                screen = 11;
                                GameCanvas.campaignMode = 0;
                                GameCanvas.firstLoad = true;
                                resumeFlag = false;
                                break;

                            }
                            case 2: {
                                screen = 11;
                                GameCanvas.campaignMode = 1;
                                GameCanvas.firstLoad = true;
                                resumeFlag = false;
                                break;
                            }
                            default: {
                            }
                        }
                        break;
                    }
                    case 11: {
                        // In a company the chosen side's mission texts are loaded before any list
                        // or briefing reads missionTexts; a load failure is only printed.
                        if (GameCanvas.campaignMode == 0) {
                            try {
                                if (sideIndex == 0) {
                                    Midlet.loadMissionTexts(GameCanvas.midlet, "/comp.png");
                                } else {
                                    Midlet.loadMissionTexts(GameCanvas.midlet, "/compFr.png");
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            // A best mission above 0 means more than one mission is open, so the
                            // list is shown. Otherwise the briefing opens on its map phase.
                            if ((sideIndex == 0 && GameCanvas.bestEnglandMission > 0) || (sideIndex == 1 && GameCanvas.bestFranceMission > 0)) {
                                screen = 13;
                            } else {
                                screen = 12;
                                phase = 0;
                            }
                        } else {
                            // A single map starts the game at once.
                            GameCanvas.gameState = 1;
                            GameCanvas.resetGame();
                        }
                        break;

                    }
                    case 12: {
                        // The first press moves from the map to the text page. The second starts
                        // the mission, or returns to the main menu once GameCanvas.missionIndex is
                        // 10 or more, past the last of the ten map regions.
                        if (phase == 0) {
                            phase = 1;
                        } else {
                            if (GameCanvas.missionIndex < 10) {
                                GameCanvas.gameState = 1;
                                // A fresh start calls resetGame; a resumed game instead runs the
                                // loader worker with action 1 on the midlet's thread.
                                if (!resumeFlag) {
                                    GameCanvas.resetGame();
                                } else {
                                    GameCanvas.gameState = 1;
                                    GameCanvas.midlet.startWorker(1);
                                }
                                // Resets the phase so the next briefing opens on the map again.
                                phase = 0;
                            } else {
                                screen = 1;
                            }
                        }
                        break;

                    }
                    case 13: {
                        // The list cursor becomes the mission to play, and its briefing opens on
                        // the map phase.
                        GameCanvas.missionIndex = missionIndex;
                        screen = 12;
                        phase = 0;
                        break;
                    }
                    case 14: {
                        // Only the left soft key answers yes; fire and '5' also reach this case
                        // but leave the prompt open.
                        if (k == -6) {
                            Music.setSoundEnabled(true);
                            GameCanvas.music.play();
                            screen = 1;
                        }
                        break;
                    }
                    default: {
                        break;
                    }

                }   //end of switch
                break;
            }
            // right
            case -4:
            case 54: {

                switch (screen) {
                    case 1: {
                        break;
                    }
                    // Right mirrors left for complexity and speed, stepping up and wrapping from 2
                    // to 0; sound toggles either way.
                    case 2: {
                        switch (settingsIndex) {
                            case 0: {
                                Music.toggleSound();
                                if (Music.isSoundOn()) {
                                    GameCanvas.music.play();
                                }
                                break;

                            }
                            case 1: {
                                if (GameCanvas.complexity < 2) {
                                    GameCanvas.complexity++;
                                } else {
                                    GameCanvas.complexity = 0;
                                }
                                break;

                            }
                            case 2: {
                                if (GameCanvas.speed < 2) {
                                    GameCanvas.speed++;
                                } else {
                                    GameCanvas.speed = 0;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // With two sides, right and left both flip sideIndex, and the shared message
                    // offset restarts at 0 for the other side's text.
                    case 11: {
                        if (sideIndex == 0) {
                            sideIndex = 1;
                        } else {
                            sideIndex = 0;
                        }
                        GameCanvas.messageLineOffset = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // left
            case -3:
            case 52: {

                switch (screen) {
                    case 2: {
                        switch (settingsIndex) {
                            case 0: {
                                Music.toggleSound();
                                if (Music.isSoundOn()) {
                                    GameCanvas.music.play();
                                }
                                break;

                            }
                            case 1: {
                                if (GameCanvas.complexity > 0) {
                                    GameCanvas.complexity--;
                                } else {
                                    GameCanvas.complexity = 2;
                                }
                                break;

                            }
                            case 2: {
                                if (GameCanvas.speed > 0) {
                                    GameCanvas.speed--;
                                } else {
                                    GameCanvas.speed = 2;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (sideIndex == 0) {
                            sideIndex = 1;
                        } else {
                            sideIndex = 0;
                        }
                        GameCanvas.messageLineOffset = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case -7: {

                // right soft key: back to the main menu
                GameCanvas.messageScrollable = false;
                GameCanvas.messageLineOffset = 0;

                // There is no break here, so settings are saved and the code then falls through to
                // return to the main menu like the screens below.
                switch (screen) {
                    case 2: {
                        GameCanvas.saveSettings();

                    }

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 3:
                    case 4: {
                        screen = 1;
                        break;

                    }
                    // The right soft key answers no on the sound prompt: sound is disabled and the
                    // main menu opens.
                    case 14: {
                        Music.setSoundEnabled(false);
                        screen = 1;
                        break;
                    }
                    default:
                        break;
                }   //end of switch

                break;
            }
        }   //end of switch

    }

    /**
     * Subtracting 3 moves the randomInt(0, 6) range around zero, so the selected label shifts both
     * left and right of centre.
     */
    private static void updateLabelJitter() {
        labelJitter = GameCanvas.randomInt(0, 6) - 3;
    }

    /**
     * Icons frame the selected item 20 pixels per row from y 20, 5 pixels above the label tops at
     * 25 + i * 20. Example: menuIndex 2 puts the icons at y 60 and the Help label at y 65.
     */
    private static void drawMainMenu(final Graphics g) {

        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, "Colonial Wars");
        GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsBlue[2], 25, 20 + menuIndex * 20, 0);
        GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.smallIconRectsBlue[2], 103, 20 + menuIndex * 20, Graphics.RIGHT | Graphics.TOP);

        g.setClip(0, 0, 128, 128);

        for (int i = 0; i < 5; i++) {
            if (i == menuIndex) {
                GameCanvas.smallFont.drawString(g, menuItems[i], GameCanvas.viewCenterX + labelJitter, 25 + i * 20, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameCanvas.smallFont.drawString(g, menuItems[i], GameCanvas.viewCenterX, 25 + i * 20, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void drawHeader(final Graphics g, final String header) {
        GameCanvas.smallFont.drawString(g, header, GameCanvas.viewCenterX, 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Runs two 3-second phases timed by the wall clock. After the first, the logo replaces the
     * background and the timer restarts. After the second, the sound prompt (screen 14) opens, the
     * intro images are dropped and System.gc is requested to reclaim their memory.
     */
    private static void updateIntro() {
        switch (introState) {
            case 0: {
                if ((System.currentTimeMillis() - introStart) > 3000) {
                    GameCanvas.backgroundImage = GameCanvas.logoImage;
                    introState = 1;
                    introStart = System.currentTimeMillis();
                }
                break;
            }
            case 1: {
                if ((System.currentTimeMillis() - introStart) > 3000) {
                    screen = 14;
                    GameCanvas.backgroundImage = null;
                    GameCanvas.lImage = null;
                    GameCanvas.logoImage = null;
                    System.gc();

                }
                break;
            }



        }
    }

    /**
     * Returns early while there is no background image, which is also the case on the frame the
     * intro ends. The first image is drawn centred with its top 28 pixels above centre; the logo
     * in state 1 is drawn from the top-left corner.
     */
    private static void drawIntro(final Graphics g) {


        if (GameCanvas.backgroundImage == null) {
            return;
        }

        g.setClip(0, 0, 128, 128);

        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        if (introState == 1) {

            GameCanvas.drawImage(g, GameCanvas.backgroundImage, 0, 0, 0);
        } else {
            GameCanvas.drawImage(g, GameCanvas.backgroundImage, centerX, centerY - 28, Graphics.HCENTER | Graphics.TOP);

        }
    }

    /**
     * Rows sit at optionsTopY, centerY and centerY + 30, 30 pixels apart. Labels are drawn at x 25
     * and values right-aligned at x 123.
     */
    private static void drawSettings(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, menuItems[1]);
        GameCanvas.smallFont.drawString(g, "Sound ", 25, optionsTopY, 0);
        GameCanvas.smallFont.drawString(g, "Complexity ", 25, centerY, 0);
        GameCanvas.smallFont.drawString(g, "Speed ", 25, centerY + 30, 0);

        if (Music.isSoundOn()) {
            GameCanvas.smallFont.drawString(g, "ON", 123, optionsTopY, Graphics.RIGHT | Graphics.TOP);
        } else {
            GameCanvas.smallFont.drawString(g, "OFF", 123, optionsTopY, Graphics.RIGHT | Graphics.TOP);
        }

        GameCanvas.smallFont.drawString(g, complexityNames[GameCanvas.complexity], 123, centerY, Graphics.RIGHT | Graphics.TOP);
        GameCanvas.smallFont.drawString(g, speedNames[GameCanvas.speed], 123, centerY + 30, Graphics.RIGHT | Graphics.TOP);

        // The cursor moves 30 pixels per row, as the rows do.
        GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsBlue[2], 8, optionsTopY - 10 + settingsIndex * 30, 0);

    }

    /**
     * Shows ten lines per page from Midlet.helpTexts. The 100-pixel scrollbar track at x 121 has a
     * thumb of height 100 / (helpPageCount + 1) plus the remainder minus 1, and the thumb moves by
     * the quotient per page. Example: 25 lines give a count of 2, a thumb of 33 + 1 - 1 = 33, and
     * on page 1 the thumb top is at 16 + 33 = 49.
     */
    private static void drawHelp(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, menuItems[2]);

        // Recomputed on every paint, so the down key on this screen depends on a prior paint.
        helpPageCount = (Midlet.helpTexts.length / 10);

        helpScrollLength = 100 / (helpPageCount + 1) + (100 % (helpPageCount + 1)) - 1;

        for (int i = 0; i < 10; i++) {
            // Skips slots past the end, so a short last page leaves its remaining rows blank.
            if ((i + helpPage * 10) < Midlet.helpTexts.length) {
                GameCanvas.smallFont.drawString(g, Midlet.helpTexts[i + helpPage * 10], centerX, 15 + i * 10, Graphics.HCENTER | Graphics.TOP);
            }
        }

        g.setColor(0);
        g.drawRect(121, 15, 3, 100);
        g.setColor(0);
        g.fillRect(122, 16 + (100 / (helpPageCount + 1)) * helpPage, 2, helpScrollLength);


    }

    private static void drawAbout(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        MenuScreens.drawHeader(g, MenuScreens.menuItems[3]);
        GameCanvas.smallFont.drawString(g, "Developer:", centerX, developerY - 20, Graphics.HCENTER | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, "Bluefin Forge", centerX, developerY, Graphics.HCENTER | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, "www.bluefin-forge.example", centerX, developerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, "\"Bluefin Forge\" LLC", centerX, developerY + 40, Graphics.HCENTER | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, "(c) 2008", centerX, developerY + 60, Graphics.HCENTER | Graphics.BOTTOM);

    }

    /**
     * Re-rolled on each paint of the game-type screen, so the selected entry jitters from frame to
     * frame.
     */
    private static void updateShake() {
        shakeX = GameCanvas.randomInt(-2, 2);
        shakeY = GameCanvas.randomInt(-1, 1);
    }

    private static void drawGameTypeMenu(final Graphics g) {

        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);

        
        drawHeader(g, "Choose the type of the game");

        int mc = 0;
        if (!GameCanvas.hasSavedGame) {
            mc = 1;
        }

        // Starts at 1 without a saved game, so Continue is not drawn; each row sits 30 pixels
        // below the previous one, bottom-anchored from optionsTopY.
        for (int i = mc; i < 3; i++) {
            if (gameType == i) {
                GameCanvas.smallFont.drawString(g, startNames[i], centerX + shakeX, optionsTopY + shakeY + i * 30, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                GameCanvas.smallFont.drawString(g, startNames[i], centerX, optionsTopY + i * 30, Graphics.HCENTER | Graphics.BOTTOM);

            }
        }
        // With an arrow height of 20, this is centerY - 48 + 30 * gameType. That puts the arrow
        // tops 18 pixels above the bottom-anchored label line at optionsTopY + 30 * gameType.
        arrowY = centerY - 30 * 1 - 8 - ((arrowRects[0][3]) >> 1) + (gameType) * 30;

        GameCanvas.drawClippedImage(g, GameCanvas.redIconImage, GameCanvas.smallIconRectsBlue[2], 10, arrowY, 0);
        GameCanvas.drawClippedImage(g, GameCanvas.blueIconImage, GameCanvas.iconSizesBlue[2], 118, arrowY, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Two 40 by 20 flag cells sit either side of centre, 30 pixels apart. A white 41 by 21 outline
     * marks the chosen side, and that side's description is wrapped below. Example: for sideIndex
     * 0 the left flag spans centerX - 55 to centerX - 15, and the outline starts one pixel outside
     * it at centerX - 56.
     */
    private static void drawCountryMenu(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, "Choose the country");
        GameCanvas.drawClippedImage(g, GameCanvas.flagsImage, new int[]{0, 0, 40, 20}, centerX - 15, 20, Graphics.RIGHT | Graphics.TOP);
        GameCanvas.drawClippedImage(g, GameCanvas.flagsImage, new int[]{40, 0, 40, 20}, centerX + 15, 20, Graphics.LEFT | Graphics.TOP);

        g.setColor(0xffffff);
        if (sideIndex == 0) {
            g.drawRect(centerX - 15 - 41, 19, 41, 21);

            GameCanvas.drawWrappedText(g, "By the beginning of the 18 century England was one of the biggest empires with lots of colonies. England was afraid of French predominance at sea and was made to wage a war for colonial domination.", 118, 70, centerX, 46);
        } else {
            g.drawRect(centerX + 14, 19, 41, 21);

            GameCanvas.drawWrappedText(g, "By the end of the 17 century the French fleet had exceeded the English one both in quantity and in tonnage.  France, drew to a head of power,  triggered off the new war upon the predominance at sea.", 118, 70, centerX, 46);

        }
        drawSoftKeys(g, "Ok", "Menu");
    }

    /**
     * missionTexts holds two strings per mission: the title at missionIndex * 2, shown without its
     * first seven characters, and the briefing at missionIndex * 2 + 1. Phase 0 draws the campaign
     * map; phase 1 draws the side's portrait and the wrapped briefing.
     */
    private static void drawMissionBriefing(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, Midlet.missionTexts[GameCanvas.missionIndex * 2].substring(7));
        if (phase == 0) {
            g.setColor(0xC5DC92);
            g.fillRect(0, 0, 128, 128);
            // completed regions in green, the current one (none after the last) blinks in red
            for (int i = 0; i < GameCanvas.missionIndex; i++) {
                g.setColor(0x00ff00);
                g.fillRect(0 + regionRects[i][0], 0 + regionRects[i][1], regionRects[i][2], regionRects[i][3]);
            }
            // The red area shows while blinkTimer is 0..19 and is hidden for 20..40, after which
            // the timer resets, so the blink period is 41 paints. Past the last region the timer
            // only keeps counting.
            if (blinkTimer < 20 && GameCanvas.missionIndex < regionRects.length) {
                g.setColor(0xff0000);
                g.fillRect(0 + regionRects[GameCanvas.missionIndex][0], 0 + regionRects[GameCanvas.missionIndex][1], regionRects[GameCanvas.missionIndex][2], regionRects[GameCanvas.missionIndex][3]);
                blinkTimer++;

            } else {
                if (blinkTimer < 40) {
                    blinkTimer++;
                } else {
                    blinkTimer = 0;
                }
            }
            // The map image is drawn last, over the coloured region fills.
            g.drawImage(GameCanvas.mapMissImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        } else {

            // sideIndex 0 takes the right-hand 61 by 48 portrait cell and 1 takes the left-hand
            // one.
            if (sideIndex == 0) {
                GameCanvas.drawClippedImage(g, GameCanvas.missionPortraitsImage, new int[]{61, 0, 61, 48}, centerX, 15, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameCanvas.drawClippedImage(g, GameCanvas.missionPortraitsImage, new int[]{0, 0, 61, 48}, centerX, 15, Graphics.HCENTER | Graphics.TOP);
            }

            GameCanvas.drawWrappedText(g, Midlet.missionTexts[GameCanvas.missionIndex * 2 + 1], 118, 50, centerX, 65);
        }

        drawSoftKeys(g, "Ok", "Menu");
    }

    /**
     * Lists missions 0 through the side's best mission, 10 pixels per row from y 26,
     * bottom-anchored. Sword cursors at both screen edges mark the row matching missionIndex.
     */
    private static void drawMissionList(final Graphics g) {
        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);
        drawHeader(g, "Choose the mission");
        int missionCount = 0;
        int mc = 0;
        if (sideIndex == 0) {
            mc = GameCanvas.bestEnglandMission;
        } else {
            mc = GameCanvas.bestFranceMission;
        }

        int str;
        for (int i = 0; i <= mc; i++) {
            if (i == missionIndex) {
                GameCanvas.drawClippedImage(g, GameCanvas.swordsImage, GameCanvas.cursorRects[2], 1, 16 + i * 10, 0);
                GameCanvas.drawClippedImage(g, GameCanvas.swordsImage, GameCanvas.cursorRects[6], 127, 16 + i * 10, Graphics.RIGHT | Graphics.TOP);
            }

            // Titles shorter than 24 characters are shown from character 7 to the end; longer ones
            // are cut at 22. Example: a 30-character title shows characters 7 to 21, then three
            // dots.
            if (Midlet.missionTexts[i * 2].length() < 24) {
                str = Midlet.missionTexts[i * 2].length();
            } else {
                str = 22;
            }
            GameCanvas.smallFont.drawString(g, Midlet.missionTexts[i * 2].substring(7, str) + "." + "." + ".", centerX, 26 + i * 10, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    /**
     * A 120 by 80 panel is centred on the view, with Yes and No above the left and right soft keys
     * that answer it in keyPressed.
     */
    private static void drawSoundPrompt(final Graphics g) {

        g.drawImage(GameCanvas.menuBackImage, 0, 0, 0);

        drawHeader(g, "Colonial Wars");

        g.setColor(0xdec8a5);
        g.fillRect(centerX - 60, centerY - 40, 120, 80);//panel background
        g.setColor(0x392603);
        g.drawRect(centerX - 60, centerY - 40, 120, 80);//panel outline
        GameCanvas.smallFont.drawString(g, "Play sounds ?", centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM);

        GameCanvas.smallFont.drawString(g, "Yes", centerX - 60 + 6, centerY + 40 - 4, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, "No", centerX + 60 - 6, centerY + 40 - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The left label is anchored at x 6 and the right label at x 121, both with their bottom at y
     * 124.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        GameCanvas.smallFont.drawString(g, left, 6, 124, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.smallFont.drawString(g, right, 121, 124, Graphics.RIGHT | Graphics.BOTTOM);
    }

}
