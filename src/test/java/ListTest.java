/*
 * Checks the stages grid, the achievements panels and the exit question, reached from the main
 * menu by keys and by taps. Every test starts on the main menu with 1000 coins and both stage
 * counters zeroed. focused compares one pixel of the painted screen with the colour that marks the
 * focus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stages and the achievements lists, opened from the main menu by keys and by taps.
 */
public class ListTest {

    private static Game game;

    /**
     * The focused stage cell's fill and the focused achievement panel's frame.
     */
    private static final int CELL = 0x14DD00, PANEL = 0xFFFFFF;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        Game.sfxOff = true;
    }

    @Before
    public void mainMenu() {
        // Zeroed counters make stage 1's first price apply unless a test sets it again.
        Game.showScreen(Game.MAIN);
        Game.setCount(Game.stageCountBase, 0);
        Game.setCount(Game.stageCountBase + 1, 0);
        Game.coinBalance = 1000;
    }

    private static void key(int action) {
        Phone.key(game.getKeyCode(action));
    }

    /**
     * The focused entry is the given one, lies on the screen and shows the mark colour at dx, dy.
     */
    private static void focused(int index, int dx, int dy, int mark) {
        Widget entry = (Widget) Game.menu.focusedNode.item;
        assertEquals(index, entry.index);
        // The entry must lie wholly inside the 240x320 screen.
        assertTrue(entry.x >= 0 && entry.y >= 0 && entry.x + entry.width <= 240 && entry.y + entry.height <= 320);
        int[] rgb = new int[1];
        Game.screenImage.getRGB(rgb, 0, 1, entry.x + dx, entry.y + dy, 1, 1);
        assertEquals(mark, rgb[0] & 0xFFFFFF);
    }

    /**
     * The pixels of the 60x24 button at x, y.
     */
    private static int[] button(int x, int y) {
        int[] rgb = new int[60 * 24];
        // Reads a 60x24 block with a row stride of 60, so the array holds the block row by row.
        Game.screenImage.getRGB(rgb, 0, 60, x, y, 60, 24);
        return rgb;
    }

    @Test
    public void theStagesOpenByKeysEveryCellFocusesOnTheScreenAndStageOneStarts() {
        // A stage 1 counter of 1 marks stage 1 as cleared.
        Game.setCount(Game.stageCountBase, 1);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(Game.STAGES, Game.currentScreen);
        // Stage 1 is cleared, stage 2 none of its four steps.
        LevelCell one = (LevelCell) Game.menu.focusedNode.item;
        LevelCell two = (LevelCell) Game.menu.focusedNode.next.item;
        // A count above the maximum is how the cleared stage shows.
        assertTrue(one.count > one.maximum);
        assertEquals(0, two.count);
        assertEquals(4, two.maximum);
        // Walks right across all 12 cells and back left, checking each cell's focus fill.
        for (int i = 0; i < 12; i++) {
            focused(i, 32, 32, CELL);
            key(Canvas.RIGHT);
        }
        for (int i = 11; i >= 0; i--) {
            focused(i, 32, 32, CELL);
            key(Canvas.LEFT);
        }
        key(Canvas.FIRE);
        assertEquals(Game.TABLE, Game.currentScreen);
        // Stage 1 is already cleared, so starting it costs the repeat price of 100.
        assertEquals(1000 - 100, Game.coinBalance);
        // Quitting the match, a stage's list is built again.
        Phone.key(-6);
        // Fire answers the quit question that key -6 asks.
        key(Canvas.FIRE);
        assertEquals(Game.STAGES, Game.currentScreen);
    }

    @Test
    public void theQuestionMarksTheFocusedAnswer() {
        // Key -6 on the main menu asks the question.
        Phone.key(-6);
        assertEquals(Game.CONFIRM, Game.currentScreen);
        GameObject yes = SlotLayout.getSlot(4, 0), no = SlotLayout.getSlot(4, 1);
        // Snapshots with Yes focused and No plain. After a down, both buttons must look different.
        int[] yesFocused = button(yes.posX, yes.posY), noPlain = button(no.posX, no.posY);
        key(Canvas.DOWN);
        assertFalse(Arrays.equals(yesFocused, button(yes.posX, yes.posY)));
        assertFalse(Arrays.equals(noPlain, button(no.posX, no.posY)));
        Phone.key(-6);
        assertEquals(Game.MAIN, Game.currentScreen);
    }

    @Test
    public void theAchievementsOpenByKeysAndEveryPanelFocusesOnTheScreen() {
        // Four downs and fire open the options, and three more downs and fire open the
        // achievements.
        for (int i = 0; i < 4; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        assertEquals(Game.ACHIEVEMENTS, Game.currentScreen);
        // There is one panel for each entry of shopItems.
        int count = GameFlow.shopItems.length;
        for (int i = 0; i < count; i++) {
            focused(i, 100, 0, PANEL);
            key(Canvas.DOWN);
        }
        for (int i = count - 1; i >= 0; i--) {
            focused(i, 100, 0, PANEL);
            key(Canvas.UP);
        }
        // Opened again after 5 on a lower panel, the list shows its top.
        for (int i = 0; i < 5; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        Phone.key(-6);
        for (int i = 0; i < 3; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        focused(0, 100, 0, PANEL);
    }

    @Test
    public void aTapFocusesAnEntryAndATapOnTheFocusedStageStartsIt() {
        // A tap at y 100 hits the second main entry, the stages.
        Phone.tap(120, 100);
        assertEquals(Game.STAGES, Game.currentScreen);
        // A tap on an unfocused cell only moves the focus to it.
        Phone.tap(120, 100);
        focused(1, 32, 32, CELL);
        Phone.tap(45, 100);
        focused(0, 32, 32, CELL);
        Phone.tap(45, 100);
        // A second tap on the focused cell starts the stage. With the counter at 0 this costs the
        // first price of 500.
        assertEquals(Game.TABLE, Game.currentScreen);
        assertEquals(1000 - 500, Game.coinBalance);
        // Quit by yes, back to the main menu.
        Phone.key(-6);
        // This tap lands on the question's Yes, which goes back to the stages.
        Phone.tap(70, 192);
        assertEquals(Game.STAGES, Game.currentScreen);
        // This tap near the lower left corner leaves for the main menu. The next tap hits the
        // fifth entry, at y 212.
        Phone.tap(30, 310);
        // Options, achievements.
        Phone.tap(120, 50 + 4 * 38 + 10);
        Phone.tap(60, 160);
        assertEquals(Game.ACHIEVEMENTS, Game.currentScreen);
        // Taps on the panels move the focus to panel 2 and then back to panel 1.
        Phone.tap(100, 230);
        focused(2, 100, 0, PANEL);
        Phone.tap(100, 140);
        focused(1, 100, 0, PANEL);
    }
}
