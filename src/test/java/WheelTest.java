/*
 * Checks each wheel result taken by a computer seat. Before each test, a match of computer seats
 * starts and runs 20 frames, and the seat whose turn it is becomes the seat under test. `spinTo`
 * fires event 15, starts the wheel, writes the wanted result into InputState's private static
 * `targetSlot` by reflection, and runs frames until the flow stops animating. Each test then
 * checks the result's effect on the discard pile, the seat's hand, the table stage or the screen.
 * The tests use results 0 to 8: one colour, exit, the board, one number, show hand, trade, all but
 * two, draw until a colour and deal again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A computer seat spins the wheel; its result is steered through InputState's own target slot.
 */
public class WheelTest {

    /**
     * The seat whose turn it was before the spin; it stays fixed even if the turn moves on.
     */
    private Player seat;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void computerSeatsOnly() {
        Phone.computerMatch();
        Phone.frames(20);
        seat = Game.players[Game.currentPlayer];
    }

    /**
     * Spins with the result steered to the slot and runs the table until the result has done
     * its work.
     */
    private void spinTo(int slot) throws Exception {
        // Event 15 is fired before the wheel starts.
        GameFlow.triggerEvent(15);
        Game.startWheel();
        Field target = InputState.class.getDeclaredField("targetSlot");
        target.setAccessible(true);
        // The field is written after `startWheel` returns and before any frame runs.
        target.setInt(null, slot);
        // Showing a hand waits three seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        // A 1 ms sleep on each frame lets real time pass for waits measured in time; the loop
        // gives up after 10 s and the assertion below fails.
        while (GameFlow.isAnimating() && System.currentTimeMillis() < end) {
            Phone.frames(1);
            Thread.sleep(1);
        }
        assertTrue(!GameFlow.isAnimating());
    }

    private static Vector cards(ItemList list) {
        // Copies the list's cards in order, so later moves don't change the copy.
        Vector cards = new Vector();
        for (Card card = list.head; card != null; card = card.next) {
            cards.addElement(card);
        }
        return cards;
    }

    @Test
    public void oneColourPlaysCardsOfOneColour() throws Exception {
        int pile = Game.discardPile.size;
        spinTo(0);
        assertTrue(Game.discardPile.size > pile);
        // Cards laid from index `pile` on are the new ones; each must share the first one's
        // colour.
        int colour = Game.discardPile.get(pile).colour;
        for (int i = pile; i < Game.discardPile.size; i++) {
            assertEquals(colour, Game.discardPile.get(i).colour);
        }
    }

    @Test
    public void oneNumberPlaysCardsOfOneNumber() throws Exception {
        int pile = Game.discardPile.size;
        spinTo(3);
        assertTrue(Game.discardPile.size > pile);
        int number = Game.discardPile.get(pile).getRank();
        for (int i = pile; i < Game.discardPile.size; i++) {
            assertEquals(number, Game.discardPile.get(i).getRank());
        }
    }

    @Test
    public void oneNumberPlaysTheNumberHeldMost() throws Exception {
        while (seat.hand.size > 0) {
            ItemList.move(seat.hand, 0, Game.deck, 0);
        }
        // Three 1s and two 3s, none of them the top card.
        for (int colour = 1, threes = 0; colour <= 4; colour++) {
            if (colour != Game.topSuit) {
                RulesTest.give(Game.currentPlayer, 1, colour);
                if (threes++ < 2) {
                    RulesTest.give(Game.currentPlayer, 3, colour);
                }
            }
        }
        spinTo(3);
        // The result plays on after its first card lands.
        for (int i = 0; i < 300 && seat.hand.size > 2; i++) {
            Phone.frames(1);
        }
        assertEquals(2, seat.hand.size);
        // The three 1s were played and both 3s remain, so the number played was the one held most.
        assertEquals(3, seat.hand.head.getRank());
        assertEquals(3, seat.hand.tail.getRank());
    }

    @Test
    public void allButTwoLeavesTwoCards() throws Exception {
        spinTo(6);
        assertEquals(2, seat.hand.size);
    }

    @Test
    public void drawUntilAColourStopsOnThatColourOrAWild() throws Exception {
        Vector before = cards(seat.hand);
        spinTo(7);
        // The hint after a result says it is done.
        assertEquals("Wheel result done", Game.textOf(Game.hintId));
        Vector drawn = cards(seat.hand);
        for (int i = 0; i < before.size(); i++) {
            // Removing the cards held before the spin leaves only the cards drawn.
            drawn.removeElement(before.elementAt(i));
        }
        int stops = 0;
        for (int i = 0; i < drawn.size(); i++) {
            Card card = (Card) drawn.elementAt(i);
            // A stop is a colour-3 card or a rank 13 or 14 card; exactly one is wanted among the
            // cards drawn.
            if (card.colour == 3 || card.rank >= 13 && card.rank <= 14) {
                stops++;
            }
        }
        assertEquals(1, stops);
    }

    @Test
    public void showHandLaysItOutAndBack() throws Exception {
        spinTo(4);
        assertEquals(-1, seat.hand.phase);
        // The laid-out hand is back at phase -1 and the table at stage 1.
        assertEquals(1, Game.tableStage);
    }

    @Test
    public void tradeSwapsHandsWithTheNextSeat() throws Exception {
        // The next seat is found from `seat.kind` in the current direction, and its hand list is
        // read before the spin.
        ItemList next = Game.players[GameFlow.stepSeat(seat.kind, GameFlow.clockwise)].hand;
        spinTo(5);
        // The same list object now belongs to the spinning seat.
        assertSame(next, seat.hand);
    }

    @Test
    public void theBoardTakesFittingCardsToThePile() throws Exception {
        int pile = Game.discardPile.size;
        spinTo(2);
        assertEquals(1, Game.tableStage);
        for (int i = pile; i < Game.discardPile.size; i++) {
            Card card = Game.discardPile.get(i);
            // Only the first card laid (i == pile) must match the old top card by rank, by colour
            // or as a wild; `i > pile` passes every later card.
            assertTrue(ItemList.isMatch(card.rank, Game.discardPile.get(pile - 1).rank) || card.colour == Game.discardPile.get(pile - 1).colour
                    || card.colour == 0 || i > pile);
        }
    }

    @Test
    public void dealAgainGivesEverySeatSevenCards() throws Exception {
        spinTo(8);
        Phone.frames(20);
        // After 20 more frames, each of the four seats holds 7 cards.
        for (int i = 0; i < 4; i++) {
            assertEquals(7, Game.players[i].hand.size);
        }
    }

    @Test
    public void anExitSpinEndsTheMatch() throws Exception {
        // The exit flag is set before result 1, and the test expects the main menu afterwards.
        InputState.exit = true;
        spinTo(1);
        assertEquals(Game.MAIN, Game.currentScreen);
    }
}
