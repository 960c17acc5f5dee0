/*
 * This test starts the MIDlet and follows the intro in time: the l.png picture first, the logo
 * after more than 2.5 seconds, and the sound prompt, screen 14, after more than 5.5. Answering it
 * with LEFT_SOFT must open the main menu with five items, sound on and the tune playing.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void introPicturesThenSoundPromptThenMainMenu() {
        Emulator.start();
        // Both time checks measure from this moment, taken just after the start.
        long start = System.currentTimeMillis();
        assertEquals(0, MenuScreens.screen);
        assertNotNull(GameCanvas.lImage);
        Emulator.waitFor("l.png", () -> GameCanvas.backgroundImage == GameCanvas.lImage, 1000);

        Emulator.waitFor("logo.png", () -> MenuScreens.introState == 1, 8000);
        assertTrue(System.currentTimeMillis() - start > 2500);
        assertNotNull(GameCanvas.backgroundImage);
        assertSame(GameCanvas.logoImage, GameCanvas.backgroundImage);

        Emulator.waitFor("the sound prompt", () -> MenuScreens.screen == 14, 8000);
        assertTrue(System.currentTimeMillis() - start > 5500);

        // LEFT_SOFT answers yes at the sound prompt.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, MenuScreens.screen);
        assertTrue(Music.isSoundOn());
        assertEquals(Player.STARTED, GameCanvas.music.player.getState());
        assertEquals(5, MenuScreens.menuItems.length);
    }
}
