/*
 * Checks the main menu and the input layer underneath it: key code mapping, single-frame presses,
 * the options toggle, taps, the pause of the frame loop, and the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The exit test ends the frame loop, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
    }

    private static void key(int keyCode) {
        Phone.key(keyCode);
    }

    @Test
    public void keysMapToTheCodesTheScreensRead() {
        // Fire maps to code 5, keys 4, 5 and 6 map to 10, 11 and 12, and key -6 maps to code 6.
        assertEquals(5, Game.codeOf(game.getKeyCode(Canvas.FIRE), Canvas.FIRE));
        assertEquals(10, Game.codeOf(Canvas.KEY_NUM4, 0));
        assertEquals(11, Game.codeOf(Canvas.KEY_NUM5, 0));
        assertEquals(12, Game.codeOf(Canvas.KEY_NUM6, 0));
        assertEquals(6, Game.codeOf(-6, 0));
        // A press is seen by pollAction on the next takeInput only. The takeInput after that gives
        // 0, even though the key was never released.
        game.keyPressed(Canvas.KEY_NUM4);
        Game.takeInput();
        assertEquals(10, Game.pollAction());
        assertTrue(Game.isPressed(10));
        Game.takeInput();
        assertEquals(0, Game.pollAction());
    }

    @Test
    public void optionsOpenToggleAndStayChanged() {
        Game.showScreen(Game.MAIN);
        for (int i = 0; i < 4; i++) {
            key(game.getKeyCode(Canvas.DOWN));
        }
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.OPTIONS, Game.currentScreen);
        // Fire on the options screen flips sfxOff. Reopening the screen with showScreen keeps the
        // new value, and a second fire flips it back.
        boolean before = Game.sfxOff;
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(!before, Game.sfxOff);
        key(-6);
        assertEquals(Game.MAIN, Game.currentScreen);
        Game.showScreen(Game.OPTIONS);
        assertEquals(!before, Game.sfxOff);
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(before, Game.sfxOff);
    }

    @Test
    public void aPressCheckOnTheTablesFreedRowAnswersNo() {
        Game.showScreen(Game.MAIN);
        // Slot 0 of row 1 is not active while the main menu shows.
        assertFalse(SlotLayout.isActiveSlot(1, 0));
    }

    @Test
    public void aTapPressesTheEntryUnderIt() {
        Game.showScreen(Game.MAIN);
        // Press and release come with no frame between them. Four frames are then enough to open
        // the options.
        game.pointerPressed(120, 50 + 4 * 38 + 10);
        game.pointerReleased(120, 50 + 4 * 38 + 10);
        Phone.frames(4);
        assertEquals(Game.OPTIONS, Game.currentScreen);
    }

    @Test
    public void pauseHoldsTheLoopAndAStartGoesOn() throws Exception {
        // startApp resumes the game's own loop, so frameTick grows by itself. After pauseApp and
        // 100 ms, the tick stays still.
        GloftUNO2.instance.startApp();
        Thread.sleep(200);
        long before = Game.frameTick;
        Thread.sleep(200);
        assertTrue(Game.frameTick > before);
        GloftUNO2.instance.pauseApp();
        Thread.sleep(100);
        before = Game.frameTick;
        Thread.sleep(200);
        assertEquals(before, Game.frameTick);
    }

    @Test
    public void theExitEntryAsksFirstLeftAndRightMoveOverTheAnswersAndYesEndsTheLoop() {
        Game.showScreen(Game.MAIN);
        key(-6);
        assertEquals(Game.CONFIRM, Game.currentScreen);
        // Right from Yes to No, and 6 and 4 there and back.
        key(game.getKeyCode(Canvas.RIGHT));
        // Fire on No returns to the main menu.
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.MAIN, Game.currentScreen);
        key(-6);
        // Key 6 and then key 4 bring the focus back to Yes, and fire on Yes sets exitCode to -1.
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM4);
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(-1, Game.exitCode);
        // Reset to 0 so that the state shared with other classes is not left at -1.
        Game.exitCode = 0;
    }
}
