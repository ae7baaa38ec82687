import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The person at seat 0 acts by keys in matches started from the menu: on the board of wheel
 * result 2 after a computer seat spun, and with a card that nobody jumps in on.
 */
public class BoardTest {

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        Game.sfxOff = true;
    }

    private static void key(int action) {
        Phone.key(game.getKeyCode(action));
    }

    /**
     * Moves every card of the rank and colour from the draw pile and the other hands to the end of
     * the list, and returns the last one moved.
     */
    private static Card gather(ItemList to, int rank, int colour) {
        // from -1 is the draw pile, and 0 to 3 are the seats' hands. The destination list itself
        // is passed over.
        for (int from = -1; from < 4; from++) {
            ItemList list = from < 0 ? Game.deck : Game.players[from].hand;
            // Walking backwards keeps the indices not yet visited valid after each move.
            for (int i = list.size - 1; list != to && i >= 0; i--) {
                if (list.get(i).rank == rank && list.get(i).colour == colour) {
                    ItemList.move(list, i, to, to.size);
                }
            }
        }
        // If nothing was moved, this is the card already last in the list.
        return to.tail;
    }

    /**
     * The person moves the pick to the last card of the hand.
     */
    private static void pickLast(Player me) {
        // At most 20 presses, so a pick that never reaches the end fails the assertion instead of
        // hanging.
        for (int i = 0; i < 20 && me.pickedSlot != me.hand.size - 1; i++) {
            key(Canvas.RIGHT);
        }
    }

    private static void until(int seat) {
        for (int i = 0; i < 400 && Game.currentPlayer != seat; i++) {
            Phone.frames(1);
        }
        assertEquals(seat, Game.currentPlayer);
    }

    @Test
    public void everySeatLaysItsOwnCardsOnceAndTheLastIsTheTopCard() throws Exception {
        Game.addReward(1000);
        Game.showScreen(Game.MAIN);
        key(Canvas.FIRE);
        assertEquals(Game.TABLE, Game.currentScreen);
        Player me = Game.players[0];
        // The person draws and passes: seat 1 spins the wheel, started by 15/4.
        for (int i = 0; i < 3 && Game.currentPlayer == 0; i++) {
            key(Canvas.UP);
        }
        until(1);
        gather(Game.discardPile, 15, 4);
        // gather only moves cards, so the top card's rank and suit are set to match by hand.
        Game.topRank = 15;
        Game.topSuit = 4;
        Card mine = gather(me.hand, 8, 4);
        // Seats 2 and 3, which didn't spin, hold fitting cards and no wild draw four to refuse.
        gather(Game.deck, 14, 0);
        for (int seat = 2; seat < 4; seat++) {
            // Seat 2 gets 2/4 and seat 3 gets 3/4, both fitting colour 4.
            gather(Game.players[seat].hand, seat, 4);
        }
        GameFlow.triggerEvent(15);
        Game.startWheel();
        Field target = InputState.class.getDeclaredField("targetSlot");
        target.setAccessible(true);
        // Sets the private field to 2 so the wheel lands on result 2.
        target.setInt(null, 2);
        // A wall-clock cap of 10 s, since the wheel's length in frames isn't fixed here.
        long end = System.currentTimeMillis() + 10000;
        while (Game.tableStage != 13 && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertEquals(13, Game.tableStage);
        // Sizes are taken once the board is open, so later drops count only cards laid on it.
        int[] sizes = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            sizes[seat] = Game.players[seat].hand.size;
        }
        pickLast(me);
        assertEquals(mine, me.hand.get(me.pickedSlot));
        // 8/4 goes on the board, the same card again is refused, then the person leaves the board.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertEquals(mine, Game.grid[0][0]);
        assertEquals(null, Game.grid[0][1]);
        key(Canvas.UP);
        for (int i = 0; i < 400 && Game.tableStage == 13; i++) {
            Phone.frames(1);
        }
        assertEquals(1, Game.tableStage);
        assertEquals(sizes[0] - 1, me.hand.size);
        assertTrue(sizes[2] > Game.players[2].hand.size);
        assertTrue(sizes[3] > Game.players[3].hand.size);
        Card top = Game.discardPile.tail;
        assertEquals(top.rank, Game.topRank);
        // A top card of colour 0 leaves suit 4 as the top suit.
        assertEquals(top.colour == 0 ? 4 : top.colour, Game.topSuit);
    }

    @Test
    public void aSkipNobodyJumpsInOnStillSkipsTheNextSeat() {
        Game.showScreen(Game.MAIN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        for (int i = 0; i < 4; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        assertEquals(Game.RULES, Game.currentScreen);
        for (int i = 0; i < 7; i++) {
            key(Canvas.DOWN);
        }
        // Seven rows down, RIGHT changes that row's choice; the assertion below shows it set
        // jumpInRule to 1.
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(Game.TABLE, Game.currentScreen);
        assertEquals(1, GameFlow.jumpInRule);
        // The person holds both red skips, so only the person could jump in.
        Player me = Game.players[0];
        gather(me.hand, 11, 1);
        Game.topRank = 5;
        Game.topSuit = 1;
        // The top card was changed directly, so the playable highlights are refreshed before
        // picking.
        me.updateHighlights(Game.topRank, Game.topSuit);
        pickLast(me);
        // A skipped seat 1 neither plays nor draws before seat 2's turn, so its hand size stays
        // the same.
        int size = Game.players[1].hand.size;
        key(Canvas.FIRE);
        until(2);
        assertEquals(size, Game.players[1].hand.size);
    }
}
