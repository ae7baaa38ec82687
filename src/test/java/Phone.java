import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone, in the test's own class loader, and
 * then holds its frame loop so that a test steps the frames itself.
 */
final class Phone {

    static synchronized void start() throws InterruptedException {
        // Started once per JVM; every test class shares the MIDlet and its static Game state.
        if (GloftUNO2.instance == null) {
            // The 240 by 320 device fixes the pixel coordinates the tests tap and check.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftUNO2" });
            // The phone shows the game's screen, which resumes its loop, some time after the start.
            for (int i = 0; i < 200 && (Game.backBuffer == null || game() == null); i++) {
                Thread.sleep(20);
            }
        }
        // A late showNotify resumes the loop after a pause: pause again until the frames stay.
        long tick;
        // Repeats until frameTick stays put for 100 ms.
        do {
            GloftUNO2.instance.pauseApp();
            tick = Game.frameTick;
            Thread.sleep(100);
        } while (Game.frameTick != tick);
    }

    /**
     * A custom match with four computer seats and the first value of every rule, coins to pay it
     * and no sound (closing a clip that still plays takes Java Sound two seconds, which would
     * hold the sound thread back).
     */
    static void computerMatch() {
        Game.sfxOff = true;
        Game.addReward(1000);
        Game.showScreen(Game.SETUP);
        Game.setCount(Game.seatBase, 1);
        for (int i = 1; i < 4; i++) {
            Game.setCount(Game.seatBase + i, 0);
        }
        for (int i = 0; i < 8; i++) {
            Game.setCount(Game.ruleBase + i, 0);
        }
        Game.startMatch(2);
    }

    /**
     * The MIDlet's Game, the screen its display shows.
     */
    static Game game() {
        return (Game) javax.microedition.lcdui.Display.getDisplay(GloftUNO2.instance).getCurrent();
    }

    /**
     * Presses and releases a key, with the frames a press animation takes.
     */
    static void key(int keyCode) {
        game().keyPressed(keyCode);
        // One frame between press and release lets takeInput read the press before it is released.
        frames(1);
        game().keyReleased(keyCode);
        frames(10);
    }

    /**
     * Taps the screen at a point, with the frames a press animation takes.
     */
    static void tap(int x, int y) {
        game().pointerPressed(x, y);
        frames(1);
        game().pointerReleased(x, y);
        frames(10);
    }

    /**
     * Runs the given number of frames of 40 ms through Game's own update and paint.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A fixed 40 ms step makes animation time exact: ten frames are 400 ms.
            Game.frameDelta = 40;
            Game.frameTick++;
            Game.takeInput();
            Game.updateFrame();
            // Painting every frame keeps the drawn pixels current for tests that read them.
            Game.paintFrame(Game.backBuffer);
        }
    }
}
