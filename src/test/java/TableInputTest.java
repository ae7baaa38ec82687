import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The person plays quick matches from the main menu by keys alone or by taps alone.
 */
public class TableInputTest {

    private static Game game;
    private static boolean byKeys;
    private static int colours;
    private static boolean[] seen = new boolean[9];
    private static boolean steered;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        Game.sfxOff = true;
    }

    /**
     * A game action (fire, the arrows) by its key, or a key code (soft keys, number keys).
     */
    private static void key(int action) {
        // Negative soft-key codes and codes from KEY_NUM0 up are sent as they are. Smaller values
        // are game actions and are mapped to this canvas's key codes.
        Phone.key(action < 0 || action >= Canvas.KEY_NUM0 ? action : game.getKeyCode(action));
    }

    private static void tapAt(GameObject slot) {
        Phone.tap(slot.posX + slot.width / 2, slot.posY + slot.height / 2);
    }

    private static void quickMatch() {
        Game.addReward(1000);
        Game.showScreen(Game.MAIN);
        if (byKeys) {
            key(Canvas.FIRE);
        } else {
            tapAt(SlotLayout.getSlot(5, 0));
        }
        assertEquals(Game.TABLE, Game.currentScreen);
        settle();
    }

    private static void settle() {
        // Waits at most 100 frames for moving cards and the focused card to settle.
        for (int i = 0; i < 100 && (Card.movingCount > 0 || Game.focusCard != null); i++) {
            Phone.frames(1);
        }
    }

    /**
     * Picks the card by left and right or a tap, then plays it by 5 or a second tap.
     */
    private static void playCard(Player p, Card card) {
        if (byKeys) {
            // A signed distance from the picked slot. With slot 1 picked and the card at index 4,
            // RIGHT is pressed three times; a negative distance presses LEFT.
            int moves = p.hand.indexOf(card) - p.pickedSlot;
            for (int i = 0; i < Math.abs(moves); i++) {
                key(moves > 0 ? Canvas.RIGHT : Canvas.LEFT);
            }
            key(Canvas.KEY_NUM5);
        } else {
            // The first tap picks the card and the second plays it; no second tap is sent if the
            // first already left the table.
            for (int i = 0; i < 2 && Game.currentScreen == Game.TABLE; i++) {
                Phone.tap(card.posX + 2, card.posY + 2);
            }
        }
    }

    /**
     * A fitting card: a wild first, then the one of the highest rank (star cards first).
     */
    private static Card fitting(Player p) {
        Card best = null;
        for (Card card = p.hand.head; card != null; card = card.next) {
            // Once a wild is chosen, nothing replaces it. Otherwise a wild or a card of higher
            // rank takes its place.
            if (card.playable > 0 && p.canAccept(card) && (best == null || best.colour != 0 && (card.colour == 0 || card.rank > best.rank))) {
                best = card;
            }
        }
        return best;
    }

    /**
     * The wheel's results come in turn: 0, 3 and 6 (cards to mark) for the person's spins, 4 (a
     * computer's hand to look at) for the computers', the others for either.
     */
    private static void steer() {
        // Leaving the wheel stage clears the flag, so each spin is steered only once.
        if (Game.tableStage != 10) {
            steered = false;
        } else if (!steered && InputState.nextstate < 0 && (InputState.state == 3 || InputState.state >= 6)) {
            steered = true;
            int[] order = Game.currentPlayer == 0 ? new int[] { 0, 3, 6, 2, 1, 5, 7, 8 } : new int[] { 4, 2, 1, 5, 7, 8 };
            // Walking back to front leaves the earliest unseen result in the order. When all have
            // been seen, the slot the wheel already holds is kept.
            for (int i = order.length - 1; i >= 0; i--) {
                if (!seen[order[i]]) {
                    InputState.slotIndex = order[i];
                }
            }
            seen[InputState.slotIndex] = true;
        }
    }

    /**
     * One step of a simple person: answers what the screen asks for, or waits a frame.
     */
    private static void step() {
        steer();
        Player me = Game.players[0];
        Card card = fitting(me);
        if (SlotLayout.getSlot(1, 12).hasFlag(1)) {
            colours++;
            if (byKeys) {
                key(Canvas.RIGHT);
                // The colour is confirmed by FIRE, soft key -7 or 5 in turn, so matches use every
                // route.
                key(new int[] { Canvas.FIRE, -7, Canvas.KEY_NUM5 }[colours % 3]);
            } else {
                // Taps cycle through the four colour buttons, slots 12 to 15.
                tapAt(SlotLayout.getSlot(1, 12 + colours % 4));
            }
        } else if (Game.tableStage == 10 && Game.currentPlayer == 0 && InputState.state == 1 && !InputState.charging) {
            // Hold to charge, release to spin.
            if (byKeys) {
                game.keyPressed(game.getKeyCode(Canvas.LEFT));
                // The key or pointer is held 15 frames to charge before the release spins.
                Phone.frames(15);
                game.keyReleased(game.getKeyCode(Canvas.LEFT));
            } else {
                game.pointerPressed(40, 160);
                Phone.frames(15);
                game.pointerReleased(40, 160);
            }
            Phone.frames(1);
        } else if (Game.tableStage == 12 && Game.paused && Game.players[Game.currentPlayer].hand.phase == 3) {
            if (byKeys) {
                key(Canvas.KEY_NUM5);
            } else {
                Phone.tap(120, 160);
            }
        } else if (SlotLayout.getSlot(1, 21).hasFlag(1)) {
            // A card is played while the button at slot 21 shows only if the stock is empty.
            // Otherwise the button is answered by soft key -7 or a tap on it.
            if (card != null && me.stock.size == 0) {
                playCard(me, card);
            } else if (byKeys) {
                key(-7);
            } else {
                tapAt(SlotLayout.getSlot(1, 21));
            }
        } else if (Game.delay == 0 && Game.focusCard == null
                && (Game.tableStage == 1 && Game.currentPlayer == 0 || Game.tableStage == 13 && Game.boardRow == 0 && Game.rowActive[0])) {
            if (card != null) {
                playCard(me, card);
            } else if (byKeys) {
                // With no fitting card the person draws, by UP or a tap on the deck's draw row.
                key(Canvas.UP);
            } else {
                Phone.tap(10, Layout.DECK_DRAW_Y + 10);
            }
        } else {
            Phone.frames(1);
        }
    }

    /**
     * Quick matches until the person has chosen colours and seen every wheel result; each
     * reaches its result, and the person goes on from it to the main menu.
     */
    private static void playMatches() {
        colours = 0;
        seen = new boolean[9];
        // At most six matches are played; the loop stops early once two colours have been chosen
        // and all nine results seen.
        for (int match = 0; match < 6 && (colours < 2 || java.util.Arrays.toString(seen).contains("false")); match++) {
            quickMatch();
            // A wild and a star card of every colour, to be played as they fit.
            RulesTest.give(0, 13, 0);
            RulesTest.give(0, 14, 0);
            for (int colour = 1; colour <= 4; colour++) {
                RulesTest.give(0, 14 + colour, colour);
            }
            // The hand is laid out again and its highlights worked out afresh for the current top
            // card after the cards are given.
            Game.players[0].hand.reset();
            Game.players[0].updateHighlights(Game.topRank, Game.topSuit);
            for (long frame = Game.frameTick; Game.currentScreen == Game.TABLE && Game.frameTick - frame < 60000;) {
                step();
            }
            assertEquals(Game.RESULT, Game.currentScreen);
            if (byKeys) {
                key(Canvas.FIRE);
            } else {
                Phone.tap(120, 160);
            }
            assertEquals(Game.MAIN, Game.currentScreen);
        }
        assertTrue(colours >= 2);
        assertEquals("[true, true, true, true, true, true, true, true, true]", java.util.Arrays.toString(seen));
    }

    @Test
    public void quickMatchesPlayedByKeysReachTheirResults() {
        byKeys = true;
        playMatches();
    }

    @Test
    public void quickMatchesPlayedByTapsReachTheirResults() {
        byKeys = false;
        playMatches();
    }

    @Test
    public void aStarCardPlayedByTapsLeavesTheNextKeyChargeWhole() {
        byKeys = false;
        quickMatch();
        Player me = Game.players[0];
        Game.topRank = 5;
        Game.topSuit = 1;
        Card star = RulesTest.give(0, 15, 1);
        me.hand.reset();
        me.updateHighlights(5, 1);
        playCard(me, star);
        // Waits until the person's wheel is at state 1 with no state change pending.
        for (int i = 0; i < 200 && !(Game.tableStage == 10 && InputState.state == 1 && InputState.nextstate < 0); i++) {
            Phone.frames(1);
        }
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        Phone.frames(10);
        // Holding a key after the taps must still charge the wheel; the release then moves it to
        // state 2.
        assertTrue(InputState.charging);
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        Phone.frames(2);
        assertEquals(2, InputState.state);
    }

    @Test
    public void hintsSayOnlyWhatIsTrue() {
        byKeys = true;
        quickMatch();
        Player me = Game.players[0];
        // Only a wild draw four fits: nothing to draw for.
        while (me.hand.size > 0) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        Game.topRank = 5;
        Game.topSuit = 1;
        // A 7 of colour 2 does not fit a top of 5 in suit 1, so only the wild fits and no hint may
        // appear.
        RulesTest.give(0, 7, 2);
        Card wild = RulesTest.give(0, 14, 0);
        me.beginTurn();
        Game.hintId = -1;
        Phone.frames(60);
        assertEquals(-1, Game.hintId);
        // The wild draw four names the colour chosen: the second button, yellow.
        playCard(me, wild);
        // RIGHT moves to the second colour button, which FIRE confirms.
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        for (int i = 0; i < 100 && Game.discardPile.tail != wild; i++) {
            Phone.frames(1);
        }
        Phone.frames(20);
        assertEquals(2, Game.topSuit);
        assertEquals("Yellow", Game.textOf(Game.hintId));
    }
}
