/*
 * Drives the running game through Phone's key and frame helpers to check the coin balance, seat
 * zero's look and achievement counters across screens. The headless phone starts once for the
 * class. The tests share static Game state, so each one shows the main menu and sets the coins or
 * counters it relies on. winStep gives the person one playable card so that a single fire press
 * ends the turn on the result screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoinTest {

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        // Sound stays off for the whole class, so an effect never holds up the frames a test
        // steps.
        Game.sfxOff = true;
    }

    /**
     * Maps a Canvas game action to this device's key code, so a test names actions rather than raw
     * codes.
     */
    private static void key(int action) {
        Phone.key(game.getKeyCode(action));
    }

    private static void keys(int action, int times) {
        for (int i = 0; i < times; i++) {
            key(action);
        }
    }

    @Test
    public void aResetGivesAFirstStartsCoinsAndLookAndAQuickMatchCanBeBought() {
        // The balance is set to 500 here but reads exactly 1000 after the reset, so that assertion
        // shows the reset's starting coins and not a leftover balance.
        Game.coinBalance = 500;
        Game.showScreen(Game.MAIN);
        // A priced head bought and worn in the editor.
        keys(Canvas.DOWN, 3);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        keys(Canvas.RIGHT, 2);
        key(Canvas.FIRE);
        // A value of 2 or more in seat zero's slot 1 means one of the priced choices is now worn.
        assertTrue(Game.slotInfo[0][1] >= 2);
        // Key code -6 leaves the editor. Four downs and fire then open the options, as MenuTest
        // also checks, and five more downs reach the entry that asks for confirmation.
        Phone.key(-6);
        keys(Canvas.DOWN, 4);
        key(Canvas.FIRE);
        keys(Canvas.DOWN, 5);
        key(Canvas.FIRE);
        assertEquals(Game.CONFIRM, Game.currentScreen);
        key(Canvas.FIRE);
        // Whatever the balance was before, the confirmed reset leaves exactly 1000.
        assertEquals(1000, Game.coinBalance);
        // The cleared records' look: the first choices, in the editor and at the table.
        assertArrayEquals(new int[17], Game.slotInfo[0]);
        // Turned off again after the reset, so the steps that follow stay silent.
        Game.sfxOff = true;
        Phone.key(-6);
        keys(Canvas.DOWN, 3);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        assertEquals(0, Game.slotKinds[1]);
        Phone.key(-6);
        // Fire on the main menu's first entry starts a quick match. The drop from 1000 to 800
        // makes its price 200, the same price GameFlowTest expects for phase 0.
        key(Canvas.FIRE);
        assertEquals(Game.TABLE, Game.currentScreen);
        assertEquals(800, Game.coinBalance);
        assertArrayEquals(new int[17], Game.slotInfo[0]);
        // Backing out of the table and confirming with fire returns to the main menu.
        Phone.key(-6);
        key(Canvas.FIRE);
        assertEquals(Game.MAIN, Game.currentScreen);
    }

    /**
     * The person's turn with one number card that fits the top card, played by the fire key.
     */
    private static void winStep() {
        // Waits at most 8 s of real time, one frame at a time, until nothing is animating, no card
        // is in focus, no delay is left and the table is in stage 1.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end
                && (Game.focusCard != null || GameFlow.isAnimating() || Game.tableStage != 1 || Game.delay > 0)) {
            Phone.frames(1);
        }
        Player me = Game.players[0];
        // Seat 0 is made the current seat and its turn begins, whatever seat the game last chose.
        Game.currentPlayer = 0;
        me.beginTurn();
        // Every card goes back to the front of the deck, leaving the hand empty.
        while (me.hand.size > 0) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        int i = 0;
        // Finds the first deck card with rank 9 or below and a colour other than 0. The loop
        // expects such a card to exist.
        while (Game.deck.get(i).rank > 9 || Game.deck.get(i).colour == 0) {
            i++;
        }
        ItemList.move(Game.deck, i, me.hand, 0);
        // The top card takes that card's rank and colour, so the lone card in the hand always
        // fits.
        Game.topRank = me.hand.head.rank;
        Game.topSuit = me.hand.head.colour;
        me.updateHighlights(Game.topRank, Game.topSuit);
        keys(Canvas.LEFT, 2);
        key(Canvas.FIRE);
        // Gives the play at most 200 frames to move the screen off the table.
        for (int f = 0; f < 200 && Game.currentScreen == Game.TABLE; f++) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.currentScreen);
    }

    @Test
    public void aStageWonStepByStepPaysOnceAndEachResultNamesItsSeats() {
        // All 24 counters from achievementCountBase are set to -1 before the stage starts.
        for (int i = 0; i < 24; i++) {
            Game.setCount(Game.achievementCountBase + i, -1);
        }
        Game.addReward(1000);
        int coins = Game.coinBalance;
        Game.showScreen(Game.MAIN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(Game.STAGES, Game.currentScreen);
        key(Canvas.FIRE);
        assertEquals(Game.TABLE, Game.currentScreen);
        // paid is the stage's entry price, taken once when the first step starts.
        int paid = coins - Game.coinBalance;
        for (int step = 0; step < 3; step++) {
            // The seat labels are copied before each step and must still match after it.
            String[] seats = Game.labels.clone();
            winStep();
            assertArrayEquals(seats, Game.labels);
            // The prize comes only after the third step and is twice the price. For example, with
            // a price of 500 and 1500 coins, the balance reads 1000 after steps one and two and
            // 2000 after step three.
            assertEquals(step < 2 ? coins - paid : coins + paid, Game.coinBalance);
            if (step < 2) {
                // Fire on the result screen moves on to the next step of the stage.
                key(Canvas.FIRE);
            }
        }
    }

    @Test
    public void takingTheWornLookCountsNoChange() {
        // Counter 8 starts at 0, so any change to it shows up.
        Game.setCount(Game.achievementCountBase + 8, 0);
        Game.showScreen(Game.MAIN);
        keys(Canvas.DOWN, 3);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // Taking the choice that is already worn leaves the counter at 0.
        assertEquals(0, Game.getCount(Game.achievementCountBase + 8));
        // Moves to whichever of the first two choices is not worn, so the next fire is a real
        // change and the counter becomes -1.
        key(Game.slotInfo[0][0] == 0 ? Canvas.RIGHT : Canvas.LEFT);
        key(Canvas.FIRE);
        assertEquals(-1, Game.getCount(Game.achievementCountBase + 8));
        Phone.key(-6);
    }
}
