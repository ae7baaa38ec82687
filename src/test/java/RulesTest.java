/*
 * Sets up a four-seat quick match and checks how the table handles cards that seat 0 plays: a
 * refused card, a fitting card, reverse, skip, draw two, wild draw four, jump-in, a stock pick and
 * a winning last card. Before each test, setup adds coins, starts the match, waits for dealing to
 * settle and fixes the top card at rank 5, colour 1, so each chosen card has a known fit. `give`
 * puts exact cards into a hand, and the other test classes reuse it. `play` refreshes highlights
 * and then calls `Game.tryPlay`. The tests then run frames until the turn reaches an expected
 * seat, and assert on hand sizes, the top card, the direction or the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The person at seat 0 plays a chosen card in a quick match; the table's own turn code does the
 * rest.
 */
public class RulesTest {

    /**
     * Seat 0's player, read again in each setup after the new match has started and settled.
     */
    private Player me;
    /**
     * A card that `give` must not take; it is set only around one `give` call and cleared right
     * after, so other calls see null.
     */
    private static Card kept;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void quickMatch() {
        Game.sfxOff = true;
        // 1000 coins are added before each match is started.
        Game.addReward(1000);
        Game.startMatch(0);
        settle();
        me = Game.players[0];
        // A fixed top card of rank 5, colour 1: (5,3) fits by rank, (10,1) fits by colour, (7,4)
        // fits neither.
        Game.topRank = 5;
        Game.topSuit = 1;
    }

    private static void settle() {
        // Runs one frame at a time, at most 100 frames, while a card is moving or a card has
        // focus; after 100 frames it returns without failing.
        for (int i = 0; i < 100 && (Card.movingCount > 0 || Game.focusCard != null); i++) {
            Phone.frames(1);
        }
    }

    /**
     * Moves the card into the seat's hand, in its sorted place, from the draw pile, the discard
     * pile or a computer seat.
     */
    static Card give(int seat, int rank, int colour) {
        // A card of that rank and colour already in the hand is returned where it lies.
        ItemList hand = Game.players[seat].hand;
        for (Card card = hand.head; card != null; card = card.next) {
            if (card.rank == rank && card.colour == colour) {
                return card;
            }
        }
        // Searches in order: the draw pile (-2), the discard pile (-1), then seats 0 to 3,
        // skipping the target seat's own hand; for the discard pile the loop stops one short of
        // its size, so its last card is never taken.
        for (int from = -2; from < 4; from++) {
            ItemList list = from == -2 ? Game.deck : from == -1 ? Game.discardPile : Game.players[from].hand;
            for (int i = 0; from != seat && i < list.size - (from == -1 ? 1 : 0); i++) {
                Card card = list.get(i);
                if (card.rank == rank && card.colour == colour && card != kept) {
                    // Called for its effect on `hand.cursor`, which the move then uses as the
                    // insertion index.
                    hand.findCard(rank, colour);
                    ItemList.move(list, i, hand, hand.cursor);
                    return card;
                }
            }
        }
        // Reached when the only matches are the kept card or the discard pile's last card.
        throw new IllegalStateException("no such card");
    }

    private boolean play(Card card) {
        // Highlights are recomputed against the current top card before `tryPlay`, which sees
        // them.
        me.updateHighlights(Game.topRank, Game.topSuit);
        return Game.tryPlay(me, card);
    }

    private static void until(int seat) {
        // Up to 400 frames; if the turn never reaches the seat, the assertion fails.
        for (int i = 0; i < 400 && Game.currentPlayer != seat; i++) {
            Phone.frames(1);
        }
        assertEquals(seat, Game.currentPlayer);
    }

    @Test
    public void aCardThatDoesNotFitIsRefused() {
        Card card = give(0, 7, 4);
        int size = me.hand.size;
        assertFalse(play(card));
        // Twenty frames pass, and the hand keeps its size and the turn stays with seat 0.
        Phone.frames(20);
        assertEquals(size, me.hand.size);
        assertEquals(0, Game.currentPlayer);
    }

    @Test
    public void aFittingCardLandsAndThePlayGoesOn() {
        Card card = give(0, 5, 3);
        int size = me.hand.size;
        assertTrue(play(card));
        // The turn moves from seat 0 to seat 1, and the played card sets the top rank and colour.
        until(1);
        assertEquals(size - 1, me.hand.size);
        assertEquals(5, Game.topRank);
        assertEquals(3, Game.topSuit);
    }

    @Test
    public void reverseTurnsThePlayTheOtherWay() {
        assertTrue(play(give(0, 10, 1)));
        // Seat 3 playing next, not seat 1, shows the direction has turned.
        until(3);
        assertFalse(GameFlow.clockwise);
    }

    @Test
    public void skipPassesOverTheNextSeat() {
        Card card = give(0, 11, 1);
        int size = Game.players[1].hand.size;
        assertTrue(play(card));
        until(2);
        // Seat 1 is passed over without drawing, so its hand keeps its size.
        assertEquals(size, Game.players[1].hand.size);
    }

    @Test
    public void drawTwoMakesTheNextSeatDrawTwo() {
        Card card = give(0, 12, 1);
        int size = Game.players[1].hand.size;
        assertTrue(play(card));
        until(2);
        // Seat 1's hand grows by two before the turn reaches seat 2.
        assertEquals(size + 2, Game.players[1].hand.size);
    }

    @Test
    public void aWildDrawFourTakesItsColourAndTheNextSeatDrawsFour() {
        // A wild draw four is held back while the hand has the top card's colour.
        for (int i = me.hand.size - 1; i >= 0; i--) {
            // The loop walks backwards so that moving a card out does not shift the indices still
            // to visit.
            if (me.hand.get(i).colour == Game.topSuit) {
                ItemList.move(me.hand, i, Game.deck, 0);
            }
        }
        Card card = give(0, 14, 0);
        int size = Game.players[1].hand.size;
        assertTrue(play(card));
        // Left from the first colour button goes round to the fourth, blue.
        Phone.key(Phone.game().getKeyCode(Canvas.LEFT));
        // Confirms the fourth colour button after one step left from the first.
        Phone.key(Phone.game().getKeyCode(Canvas.FIRE));
        until(2);
        assertEquals(4, Game.topSuit);
        assertEquals(size + 4, Game.players[1].hand.size);
    }

    @Test
    public void theSameCardJumpsInAndThePlayGoesOnAfterIt() {
        // Jump-in is switched on by setting the rule to 1.
        GameFlow.jumpInRule = 1;
        // Two copies of (11,1) are needed, so the copy just given to seat 0 is kept back while
        // seat 1 gets the other.
        Card card = kept = give(0, 11, 1);
        give(1, 11, 1);
        kept = null;
        int size = Game.players[1].hand.size;
        assertTrue(play(card));
        until(2);
        // Seat 1 jumped in with its copy: one card fewer, a rank 11 on top of the pile, and the
        // turn still reaches seat 2.
        assertEquals(size - 1, Game.players[1].hand.size);
        assertEquals(11, Game.discardPile.tail.rank);
    }

    @Test
    public void aStockPickAfterThePickedCardLeftTheHandTakesThePick() {
        // The stock of wheel results 0, 3 and 6.
        me.start();
        Card card = me.hand.head;
        // The first card goes to the stock and the selection moves to the new head; then the hand
        // is emptied, so the first card has left the hand before `setDiscard`.
        ItemList.move(me.hand, 0, me.stock, 0);
        me.setSelected(me.hand.head);
        while (me.hand.size > 0) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        me.setDiscard(card);
        // The pick is cleared to -1 and the card's state returns to 0.
        assertEquals(-1, me.pickedSlot);
        assertEquals(0, card.state);
    }

    @Test
    public void emptyingTheHandWinsTheRound() {
        while (me.hand.size > 0) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        // After the hand is emptied, it holds only (5,2), which fits rank 5, so playing it empties
        // the hand.
        assertTrue(play(give(0, 5, 2)));
        // Up to 100 frames for the table screen to give way to the result.
        for (int i = 0; i < 100 && Game.currentScreen == Game.TABLE; i++) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.currentScreen);
        assertEquals(0, me.hand.size);
    }
}
