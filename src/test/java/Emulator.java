import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game the way its players do, the MIDlet class Midlet in MicroEmulator (its headless
 * device, in this JVM), and drives it by the key codes the game handles. Surefire gives each test
 * class a JVM of its own, so each class starts from a fresh game and empty record stores.
 */
final class Emulator {

    /**
     * The negative key codes the game handles for the soft keys, fire and the arrows.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Midlet midlet;

    /** Starts MicroEmulator with the game and waits until the MIDlet shows its canvas. */
    static synchronized Midlet start() {
        // Synchronized with a null check, so one JVM runs one emulator.
        if (midlet == null) {
            // A daemon thread lets the JVM end with the emulator still running. The system class
            // loader makes the game classes the ones the tests read, so static fields are shared.
            Thread emulator = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "Midlet"}));
            emulator.setDaemon(true);
            emulator.start();
            waitForMidlet();
        }
        return midlet;
    }

    /** Starts the game, waits through the intro and answers No to the sound prompt. */
    static void startToMenu() {
        start();
        waitFor("the sound prompt", () -> MenuScreens.screen == 14, 15000);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> MenuScreens.screen == 1, 2000);
    }

    /** Starts the MIDlet again in the same emulator, as a new start of the game would. */
    static void restart() {
        Midlet old = midlet;
        midlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMidlet();
        // The same instance means no new start took place.
        if (midlet == old) {
            fail("the MIDlet was not started again");
        }
    }

    private static void waitForMidlet() {
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && ((Midlet) MIDletBridge.getCurrentMIDlet()).canvas != null
                && ((Midlet) MIDletBridge.getCurrentMIDlet()).canvas.isShown(), 15000);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    static void press(int key) {
        // Two frames between press and release, so a frame sees the key held down.
        midlet.canvas.keyPressed(key);
        frames(2);
        midlet.canvas.keyReleased(key);
        frames(2);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        midlet.canvas.keyPressed(key);
        try {
            waitFor(what, until, 10000);
        } finally {
            // Released even on a timeout, so no key stays down for later steps.
            midlet.canvas.keyReleased(key);
        }
        frames(2);
    }

    /** Lets the game paint about n frames; the game advances once per painted frame. */
    static void frames(int n) {
        // Assumes about 10 ms a frame.
        sleep(10L * n);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /** Waits until no load job of the game's worker runs. */
    static void loaded() {
        waitFor("the load to end", () -> !GameCanvas.loading, 10000);
        frames(3);
    }

    /** Back to the main menu by the keys a player would use, from a menu screen or from play. */
    static void toMainMenu() {
        // gameState 1 is play. Each round presses one key, and 100 rounds bound the loop.
        for (int tries = 0; GameCanvas.gameState == 1; tries++) {
            if (tries > 100) {
                fail("could not leave the game");
            }
            loaded();
            if ((Boolean) get(GameCanvas.class, "paused")) {
                press(LEFT_SOFT);
            } else if (GameCanvas.screenState == 3) {
                // In battle, opens the menu if it is closed; its left soft key leaves the battle.
                if (!Battle.menuOpen) {
                    press(RIGHT_SOFT);
                }
                press(LEFT_SOFT);
            } else if (GameCanvas.messageShown && GameCanvas.messageAction == 104) {
                press(LEFT_SOFT);
            } else {
                press(RIGHT_SOFT);
            }
        }
        loaded();
        while (MenuScreens.screen != 1) {
            press(RIGHT_SOFT);
        }
    }

    /** On the main menu: moves to the item and selects it. */
    static void choose(int item) {
        while (MenuScreens.menuIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Main menu to the start of a campaign mission: side 0 England, 1 France. A mission past the
     * first is chosen in the mission list, so the side must have unlocked it.
     */
    static void startCampaign(int side, int mission) {
        toMainMenu();
        choose(0);
        while (MenuScreens.gameType != 1) {
            press(DOWN);
        }
        press(FIRE);
        // With two sides one RIGHT switches to the other.
        if (MenuScreens.sideIndex != side) {
            press(RIGHT);
        }
        press(FIRE);
        // Screen 13 is the mission list, shown when more than one mission is open.
        if (MenuScreens.screen == 13) {
            while (MenuScreens.missionIndex != mission) {
                press(DOWN);
            }
            press(FIRE);
        }
        press(FIRE, FIRE);
        loaded();
    }

    /** A campaign mission started, its opening messages answered and the minimap hidden. */
    static void startOnSea(int side, int mission) {
        startCampaign(side, mission);
        closeMessages();
        if (GameCanvas.panelVisible) {
            press('1');
        }
    }

    static int heroY() {
        return (Integer) get(GameCanvas.class, "heroWorldY");
    }

    /**
     * From the start of the mission maps, sails up into the islands' row and left into island 5,
     * the nearest, and answers yes to the colonize question.
     */
    static void colonizeNearestIsland() {
        hold(UP, "the ship in the islands' row", () -> heroY() < 500);
        hold(LEFT, "the colonize question", () -> GameCanvas.messageShown && GameCanvas.messageAction == 101);
        press(LEFT_SOFT);
        closeMessages();
    }

    /** Answers the captain's messages that open mission 0 until the sea map is free. */
    static void closeMessages() {
        // Three quiet rounds of 3 frames in a row are needed, since a closed message can be
        // followed by another; any message starts the count again.
        for (int quiet = 0; quiet < 3; quiet++) {
            while (GameCanvas.messageShown) {
                press(RIGHT_SOFT);
                quiet = 0;
            }
            frames(3);
        }
    }

    static void deleteRecordStores() {
        for (String name : new String[]{"SSTORE_CW", "GSTORE_CW"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
                // nothing to delete
            }
        }
    }

    /** Reads a private field of the game, of the running canvas where it is not static. */
    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields are read with a null receiver.
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : midlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
