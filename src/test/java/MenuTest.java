/*
 * These tests drive the menus through the Emulator helper, starting the MIDlet once and then,
 * before each test, going back to the main menu and deleting the record stores so no test sees
 * another's saved settings. They press keys, then check the menu statics, the settings record, the
 * help paging and the state of the music Player. The settings test exits and restarts the MIDlet
 * to prove that values are read back from the store. The exit test also restarts it, so the class
 * can go on running.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startToMenu();
    }

    @Before
    public void mainMenu() {
        Emulator.toMainMenu();
        Emulator.deleteRecordStores();
    }

    /**
     * Presses DOWN until the private settingsIndex, read through Emulator.get, equals the row. The
     * row must be one the list reaches, or the loop never ends.
     */
    private static void settingsRow(int row) {
        while ((Integer) Emulator.get(MenuScreens.class, "settingsIndex") != row) {
            Emulator.press(Emulator.DOWN);
        }
    }

    @Test
    public void settingsAreSavedOnLeavingAndReadBackOnTheNextStart() throws Exception {
        assertFalse("No at the sound prompt turns sound off", Music.isSoundOn());
        // Main menu item 1 opens the settings screen, number 2.
        Emulator.choose(1);
        assertEquals(2, MenuScreens.screen);
        // Row 0 toggles sound with FIRE, row 1 changes complexity and row 2 changes speed with
        // LEFT and RIGHT; the names tables map the results to HARD and SLOW.
        settingsRow(0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Music.isSoundOn());
        settingsRow(1);
        Emulator.press(Emulator.RIGHT);
        settingsRow(2);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameCanvas.complexity);
        assertEquals(0, GameCanvas.speed);
        assertEquals("HARD", MenuScreens.complexityNames[GameCanvas.complexity]);
        assertEquals("SLOW", MenuScreens.speedNames[GameCanvas.speed]);

        // Leaving settings with RIGHT_SOFT returns to screen 1 and writes exactly one record.
        // Opening the store with false throws if no store was made.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.screen);
        RecordStore store = RecordStore.openRecordStore("SSTORE_CW", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // The old instance is kept so the wait can tell when the bridge holds a different MIDlet.
        Midlet running = Emulator.midlet;
        Emulator.choose(4);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != running, 5000);
        // what a fresh start holds before it reads the store
        Music.setSoundEnabled(false);
        GameCanvas.complexity = 1;
        GameCanvas.speed = 1;
        Emulator.restart();
        assertTrue(Music.isSoundOn());
        assertEquals(2, GameCanvas.complexity);
        assertEquals(0, GameCanvas.speed);
        // Sound goes off again so later tests begin as after No at the prompt.
        Music.setSoundEnabled(false);
    }

    @Test
    public void helpShowsTenLinesAPagePagedWithUpAndDown() {
        Emulator.choose(2);
        assertEquals(3, MenuScreens.screen);
        assertTrue("more than one page", Midlet.helpTexts.length > 10);
        // A few frames let painting work out helpPageCount. Pages then run from 0 to helpPageCount
        // inclusive, so 25 lines give a count of 2 and pages 0, 1 and 2.
        Emulator.frames(3);
        assertEquals(Midlet.helpTexts.length / 10, MenuScreens.helpPageCount);
        assertEquals(0, MenuScreens.helpPage);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, MenuScreens.helpPage);
        // The extra presses show that DOWN stops at the last page instead of wrapping.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(MenuScreens.helpPageCount, MenuScreens.helpPage);
        Emulator.press(Emulator.UP);
        assertEquals(MenuScreens.helpPageCount - 1, MenuScreens.helpPage);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.screen);
    }

    @Test
    public void textIsDrawnInsideTheCallersClipAndLeavesItAsItWas() {
        // Drawing goes to an off-screen image, so no display is needed, and the clip is set first
        // so the test can check that drawString restores it.
        Graphics g = Image.createImage(128, 128).getGraphics();
        g.setClip(10, 20, 30, 40);
        GameCanvas.smallFont.drawString(g, "Game", 10, 20, 0);
        assertArrayEquals(new int[]{10, 20, 30, 40}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    @Test
    public void aboutShowsTheDeveloperPage() {
        Emulator.choose(3);
        assertEquals(4, MenuScreens.screen);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.screen);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Midlet running = Emulator.midlet;
        Emulator.choose(4);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != running, 5000);
        assertNotSame(running, MIDletBridge.getCurrentMIDlet());
        // The restart leaves a running MIDlet for the tests that follow.
        Emulator.restart();
    }

    @Test
    public void musicPlaysWhileSoundIsOnStopsWhenHiddenAndWhenTurnedOff() {
        Emulator.choose(1);
        settingsRow(0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Music.isSoundOn());
        // The Player is kept so its state can still be read after the screens change.
        Player tune = GameCanvas.music.player;
        assertEquals(Player.STARTED, tune.getState());

        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet);
        // Showing another Displayable hides the canvas, which stops the tune. The canvas must be
        // shown again before keys reach it.
        display.setCurrent(new javax.microedition.lcdui.Form("elsewhere"));
        Emulator.waitFor("the tune to stop", () -> tune.getState() != Player.STARTED, 2000);
        display.setCurrent(Emulator.midlet.canvas);
        Emulator.waitFor("the canvas", () -> Emulator.midlet.canvas.isShown(), 2000);

        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(Player.STARTED, tune.getState());
        // LEFT on the sound row turns sound off, and the Player is left stopped in PREFETCHED, not
        // closed.
        Emulator.press(Emulator.LEFT);
        assertFalse(Music.isSoundOn());
        assertEquals(Player.PREFETCHED, tune.getState());
    }
}
