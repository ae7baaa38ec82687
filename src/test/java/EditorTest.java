/*
 * Checks the avatar editor by keys: a chosen part is saved and paid for only once, focus and
 * scrolling follow the choices, and a backward move recovers a lost focus. Before each test the
 * editor opens from the main menu with 1000 more coins, and the focus starts on the first tab.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EditorTest {

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
    }

    @Before
    public void openTheEditor() {
        // The added coins let each test buy a priced choice.
        Game.addReward(1000);
        Game.showScreen(Game.MAIN);
        for (int i = 0; i < 3; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        assertEquals(Game.EDITOR, Game.currentScreen);
    }

    private static void key(int action) {
        Phone.key(game.getKeyCode(action));
    }

    @Test
    public void aChosenPartReachesSeatZeroAndIsPaidOnce() {
        // Right to tab kind 1, down into its choices, then three rights and fire wear choice 3.
        // Seat zero's slot, owned bit 3 and the saved avatar counter all read 3.
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        for (int i = 0; i < 3; i++) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
        assertEquals(3, Game.slotInfo[0][1]);
        assertEquals(1 << 3, Game.getCount(Game.ownedBase + 1) & 1 << 3);
        assertEquals(3, Game.getCount(Game.avatarBase + 1));
        // Wearing 2 and then going back to 3 costs nothing the second time, because 3 is already
        // owned.
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        int coins = Game.coinBalance;
        key(Canvas.FIRE);
        assertEquals(3, Game.slotInfo[0][1]);
        assertEquals(coins, Game.coinBalance);
    }

    @Test
    public void focusAndScrollFollowTheGroup() {
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        // Six lefts reach the first choice from wherever the focus starts.
        for (int i = 0; i < 6; i++) {
            key(Canvas.LEFT);
        }
        ListNode first = Game.menu.focusedNode;
        assertEquals(0, ((Widget) first.item).index);
        for (int i = 0; i < 5; i++) {
            key(Canvas.RIGHT);
        }
        assertNotSame(first, Game.menu.focusedNode);
        assertEquals(5, ((Widget) Game.menu.focusedNode.item).index);
        assertTrue(((Widget) Game.menu.focusedNode.item).x <= Screen.screenWidth);
        // With choice 5 in focus, the first choice has scrolled off the left edge.
        assertTrue(((Widget) first.item).x < 0);
        for (int i = 0; i < 5; i++) {
            key(Canvas.LEFT);
        }
        assertSame(first, Game.menu.focusedNode);
    }

    @Test
    public void aBackwardMoveWithNoFocusFocusesTheFirstChoice() {
        key(Canvas.DOWN);
        key(Canvas.LEFT);
        ListNode first = Game.menu.focusedNode;
        // No screen leaves its choices without a focus, as layoutGrid alone does: set up so here.
        for (ListNode node = first; node != null; node = node.next) {
            ((Widget) node.item).selected = false;
        }
        Game.menu.focusedNode = null;
        // Left with no focus must pick the first choice and mark it selected.
        key(Canvas.LEFT);
        assertSame(first, Game.menu.focusedNode);
        assertTrue(((Widget) first.item).selected);
    }

    @Test
    public void theAvatarIsSeatZerosAtTheTable() {
        // Down, right and fire wear choice 1 on the first tab.
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertEquals(1, Game.slotInfo[0][0]);
        // Key -6 is pressed with no release, and ten frames are enough to reach the main menu.
        game.keyPressed(-6);
        Phone.frames(10);
        assertEquals(Game.MAIN, Game.currentScreen);
        // Starting a match keeps seat zero's look as the editor left it.
        Game.startMatch(0);
        assertEquals(1, Game.slotInfo[0][0]);
    }
}
