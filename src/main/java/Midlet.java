/*
 * Application entry point: the constructor binds the display and builds the game canvas, and
 * startApp shows it. startWorker runs asset loading on a new thread, passing the routine choice
 * through the shared action field and keeping GameCanvas.loading true until run finishes. The two
 * static loaders read text tables from bundled resources into static arrays that the menu screens
 * read by index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements Runnable {

    public final GameCanvas canvas;
    private final Display display;
    int action = 0;
    /**
     * The menus read missionTexts as title and briefing pairs and helpTexts as ten lines per help
     * page.
     */
    public static String[] missionTexts, helpTexts;
    public static int missionCount, helpCount;

    public Midlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    /**
     * loading is raised and progress zeroed before the thread starts, so the canvas sees the load
     * as pending from this call on; run reads action from the instance.
     */
    final void startWorker(int action) {
        GameCanvas.loading = true;
        GameCanvas.loadProgress = 0;
        this.action = action;

        Thread t = new Thread(this);

        // стартуем поток
        t.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        // Settings are saved before notifyDestroyed, since the platform may end the application
        // as soon as it is told.
        GameCanvas.saveSettings();
        notifyDestroyed();
    }

    /**
     * Runs on the worker thread: action 0 calls loadImages, 1 loadMissionImages and 2
     * loadBattleImages, and any other value loads nothing. loading is cleared once the chosen
     * routine returns.
     */
    public void run() {
        switch (action) {
            case 0:
                GameCanvas.loadImages();
                break;
            case 1:
                canvas.loadMissionImages();
                break;
            case 2:
                GameCanvas.loadBattleImages();
                break;
        }
        GameCanvas.loading = false;
    }

    /**
     * Reads an unsigned 16-bit count followed by that many modified UTF-8 strings, resolving the
     * path against the class of o. The stream is closed in finally even when a read fails, and the
     * IOException reaches the caller.
     */
    public static void loadMissionTexts(Object o, String file) throws IOException {

            InputStream is;
            is = o.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(is);

            try {
                missionCount = dis.readUnsignedShort();
                missionTexts = new String[missionCount];

                for (int i = 0; i < missionCount; i++) {
                    missionTexts[i] = dis.readUTF();
                }
            } finally {
                dis.close();
            }

    }

    /**
     * Same format as loadMissionTexts, filling helpCount and helpTexts instead.
     */
    public static void loadHelpTexts(Object o, String file) throws IOException {

            InputStream is;
            is = o.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(is);

            try {
                helpCount = dis.readUnsignedShort();
                helpTexts = new String[helpCount];

                for (int i = 0; i < helpCount; i++) {
                    helpTexts[i] = dis.readUTF();
                }
            } finally {
                dis.close();
            }
    }



}
