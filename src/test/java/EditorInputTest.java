/*
 * Uses the avatar editor by keys alone and by taps alone. It checks tab switching, choice focus,
 * buying and wearing, and that the focused choice stays inside the menu's viewport and the screen.
 * part and focused read the focused menu node, so each is valid only while the focus is on a tab
 * or on a choice. framed samples the rendered screen image, so it reads the state as of the last
 * painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The avatar editor used from the main menu by taps alone and by keys alone.
 */
public class EditorInputTest {

    /**
     * The slot kinds of the seven editor tabs, in tab order from left to right.
     */
    private static final int[] PARTS = { 0, 1, 3, 4, 5, 13, 16 };

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        Game.sfxOff = true;
    }

    private static int part() {
        // The cast holds only while the focus is on the tab row.
        return ((SlotWidget) Game.menu.focusedNode.item).kind;
    }

    private static int focused() {
        return ((Widget) Game.menu.focusedNode.item).index;
    }

    private static void tapSlot(int row, int id) {
        GameObject slot = SlotLayout.getSlot(row, id);
        // Only slots carrying flag 1 are tapped, so a tap never lands on an inactive slot.
        assertTrue(slot.hasFlag(1));
        // The soft keys are placed by their centre, the tabs and arrows by their corner.
        int in = row == 0 && id < 7 ? 0 : 10;
        Phone.tap(slot.posX + in, slot.posY + in);
    }

    private static void tapChoice(Widget choice) {
        Phone.tap(choice.x + choice.width / 2, choice.y + choice.height / 2);
    }

    /**
     * Whether the choice's focus frame, white down its left edge, is drawn.
     */
    private static boolean framed(Widget choice) {
        int[] rgb = new int[1];
        // Reads one pixel at the choice's left edge, 40 below its top. Masking off alpha compares
        // the RGB value alone.
        Game.screenImage.getRGB(rgb, 0, 1, choice.x, choice.y + 40, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void theColourTabsFrameTheFocusedChoiceAfterKeysAndTaps() {
        Game.showScreen(Game.MAIN);
        // Three downs and fire on the main menu open the editor.
        for (int i = 0; i < 3; i++) {
            Phone.key(game.getKeyCode(Canvas.DOWN));
        }
        Phone.key(game.getKeyCode(Canvas.FIRE));
        // t takes only the values 2 and 4, the tabs of kinds 3 and 5.
        for (int t = 2; t <= 4; t += 2) {
            while (part() != PARTS[t]) {
                Phone.key(game.getKeyCode(Canvas.RIGHT));
            }
            // Down moves from the tab row to the first choice of the tab.
            Phone.key(game.getKeyCode(Canvas.DOWN));
            Widget first = (Widget) Game.menu.focusedNode.item;
            Widget second = (Widget) Game.menu.focusedNode.next.item;
            assertTrue(framed(first) && !framed(second));
            Phone.key(game.getKeyCode(Canvas.RIGHT));
            // The frames let the focus move finish before any pixel is read.
            Phone.frames(20);
            assertTrue(framed(second) && !framed(first));
            tapChoice(first);
            assertTrue(framed(first) && !framed(second));
            // Up returns the focus to the tab row, ready for the next tab.
            Phone.key(game.getKeyCode(Canvas.UP));
        }
    }

    @Test
    public void tabsChoicesAndTheBarByTapsAlone() {
        Game.addReward(1000);
        Game.showScreen(Game.MAIN);
        // Main entries sit 38 apart from y 50. This tap lands at y 174, inside the fourth entry,
        // the editor.
        Phone.tap(120, 50 + 3 * 38 + 10);
        assertEquals(Game.EDITOR, Game.currentScreen);
        // Ids cycle 2, 3 ... 6, 0, 1 twice. The last tap, with id 1, leaves tab kind 1 in focus.
        for (int i = 0; i < 14; i++) {
            tapSlot(3, (i + 2) % 7);
            assertEquals(PARTS[(i + 2) % 7], part());
        }
        // A first tap on the third choice only moves the focus there: nothing is worn or owned
        // yet.
        tapChoice((Widget) Game.menu.focusedNode.next.next.item);
        assertEquals(2, focused());
        assertEquals(0, Game.slotInfo[0][1]);
        assertEquals(0, Game.getCount(Game.ownedBase + 1));
        // A tap on the choice that already has the focus buys it and wears it. Bit 2 of the owned
        // mask is set, so the mask reads 4.
        tapChoice((Widget) Game.menu.focusedNode.item);
        assertEquals(2, Game.slotInfo[0][1]);
        assertEquals(1 << 2, Game.getCount(Game.ownedBase + 1));
        // The bar's arrows: left 7, right 8, up 9, down 10; its soft keys: back 5, OK 6.
        tapSlot(0, 7);
        assertEquals(1, focused());
        // Right then left come back to choice 1, and the OK soft key wears it.
        tapSlot(0, 8);
        tapSlot(0, 7);
        tapSlot(0, 6);
        assertEquals(1, Game.slotInfo[0][1]);
        // Up returns to the tab row, and right moves from tab kind 1 to tab kind 3.
        tapSlot(0, 9);
        tapSlot(0, 8);
        assertEquals(3, part());
        // Back on tab kind 1, down then right put the focus on 2, one past the worn choice 1.
        tapSlot(0, 7);
        tapSlot(0, 10);
        tapSlot(0, 8);
        assertEquals(2, focused());
        // Back leaves the editor for the main menu, and the worn choice 1 stays.
        tapSlot(0, 5);
        assertEquals(Game.MAIN, Game.currentScreen);
        assertEquals(1, Game.slotInfo[0][1]);
    }

    @Test
    public void starAndPoundKeepTheFocusOnScreenByKeysAlone() {
        Game.addReward(1000);
        Game.showScreen(Game.MAIN);
        for (int i = 0; i < 3; i++) {
            Phone.key(game.getKeyCode(Canvas.DOWN));
        }
        Phone.key(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.EDITOR, Game.currentScreen);
        // Three rights from the first tab reach tab kind 4.
        for (int i = 0; i < 3; i++) {
            Phone.key(game.getKeyCode(Canvas.RIGHT));
        }
        assertEquals(4, part());
        Phone.key(game.getKeyCode(Canvas.DOWN));
        // Pound moves the focus 3 forward and star moves it 3 back, stopping at the ends. From 0
        // the focus goes to 3, then 5 (the last), then 2, then 0.
        int[] keys = { Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_STAR };
        int[] steps = { 3, 5, 2, 0 };
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            Phone.frames(20);
            Widget choice = (Widget) Game.menu.focusedNode.item;
            assertEquals(steps[i], choice.index);
            int[] view = Game.menu.viewport;
            assertTrue(choice.x >= view[0] && choice.x + choice.width <= view[0] + view[2]);
        }
        // Two pounds from 0 reach 5 again, and key 5 then wears that choice.
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_POUND);
        Phone.frames(20);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(5, Game.slotInfo[0][4]);
    }

    @Test
    public void leftAndRightKeepTheFocusOnScreenOnEveryTab() {
        Game.showScreen(Game.MAIN);
        for (int i = 0; i < 3; i++) {
            Phone.key(game.getKeyCode(Canvas.DOWN));
        }
        Phone.key(game.getKeyCode(Canvas.FIRE));
        for (int t = 0; t < 7; t++) {
            assertEquals(PARTS[t], part());
            Phone.key(game.getKeyCode(Canvas.DOWN));
            // Left to the first choice, right to the last and left back to the first.
            for (int pass = 0; pass < 3; pass++) {
                int key = game.getKeyCode(pass == 1 ? Canvas.RIGHT : Canvas.LEFT);
                // Moves on while the focused node has a neighbour in the chosen direction.
                while ((pass == 1 ? Game.menu.focusedNode.next : Game.menu.focusedNode.prev) != null) {
                    Phone.key(key);
                    Phone.frames(20);
                    Widget choice = (Widget) Game.menu.focusedNode.item;
                    int[] view = Game.menu.viewport;
                    assertTrue("tab " + t + " choice " + choice.index + " at " + choice.x, choice.x >= view[0] && choice.x >= 0
                            && choice.x + choice.width <= view[0] + view[2] && choice.x + choice.width <= Screen.screenWidth);
                }
            }
            // Up and right move to the next tab for the next round.
            Phone.key(game.getKeyCode(Canvas.UP));
            Phone.key(game.getKeyCode(Canvas.RIGHT));
        }
    }
}
