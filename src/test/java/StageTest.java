/*
 * Runs whole stages, rewards, bonus rounds and saved records against shared static game state. The
 * phone starts once for the class. `winRound` forces a win: it waits for the table to be idle,
 * cuts seat 0's hand to one card and sets the top card so that card fits. `playRound` lets a
 * computer play seat 0's round through. `next` sends FIRE to leave the result screen. The last
 * test builds a fresh `Game` and checks that counts, options, coins and slot data are read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Sound is switched off once for every test in the class.
        Game.sfxOff = true;
    }

    /**
     * The person's key goes on from the result.
     */
    private static void next() {
        Game game = Phone.game();
        // The key goes straight to the `Game` canvas, and one frame runs for the screen to change.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.frames(1);
    }

    /**
     * The person plays its only card onto a fitting top card and wins the round.
     */
    private static void winRound() {
        // A card in flight, a spin or its result (showing a hand takes three seconds) ends first.
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s of real time while a card has focus, the flow is animating or the table
        // stage is not 1.
        while (System.currentTimeMillis() < end && (Game.focusCard != null || GameFlow.isAnimating() || Game.tableStage != 1)) {
            Phone.frames(1);
        }
        Player me = Game.players[0];
        // Forces seat 0's turn whatever the previous round left.
        Game.currentPlayer = 0;
        me.beginTurn();
        // Extra cards go back to the draw pile until one card remains.
        while (me.hand.size > 1) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        Card last = me.hand.head;
        Game.topRank = last.rank;
        // The top card takes that card's rank so it fits by rank; a wild (colour 0) gets colour 1,
        // so the top colour is never 0.
        Game.topSuit = last.colour == 0 ? 1 : last.colour;
        me.updateHighlights(Game.topRank, Game.topSuit);
        Game.tryPlay(me, last);
        if (last.colour == 0) {
            GameObject red = SlotLayout.getSlot(1, 12);
            // A wild then waits for a colour, chosen by tapping the centre of colour button slot
            // (1,12).
            Phone.tap(red.posX + red.width / 2, red.posY + red.height / 2);
        }
        // Up to 200 frames for the result screen.
        for (int i = 0; i < 200 && Game.currentScreen == Game.TABLE; i++) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.currentScreen);
    }

    @Test
    public void aStageIsBoughtPlayedThroughItsStepsAndCounted() {
        // The stage count is reset to 0, so the assertion of 1 counts only this run.
        Game.setCount(Game.stageCountBase, 0);
        Game.addReward(1000);
        int coins = Game.coinBalance;
        Game.startStage(0);
        // Starting stage 0 costs 500 coins, covered by the 1000 added just before.
        assertEquals(coins - 500, Game.coinBalance);
        // Only the first length−1 rows of the stage table are played as steps.
        int steps = GameFlow.stageTable[0].length - 1;
        for (int step = 0; step < steps; step++) {
            assertEquals(step, GameFlow.subIndex);
            // The label shown for each step is the text of entry 9 of that step's row.
            assertEquals(Game.textOf(GameFlow.stageTable[0][step][9]), Game.labels[2]);
            winRound();
            next();
        }
        assertEquals(1, Game.getCount(Game.stageCountBase));
        // After the last step, the stage count is 1 and the flow phase is 3.
        assertEquals(3, GameFlow.phase);
    }

    @Test
    public void aRewardIsPaidOnce() {
        GameFlow.setPhase(0);
        int coins = Game.coinBalance;
        // Five uses of item 9 pay 200 coins once; a sixth pays nothing, and the item's achievement
        // count is left at -1.
        for (int i = 0; i < 5; i++) {
            GameFlow.onItemUsed(9);
        }
        assertEquals(coins + 200, Game.coinBalance);
        GameFlow.onItemUsed(9);
        assertEquals(coins + 200, Game.coinBalance);
        assertEquals(-1, Game.getCount(Game.achievementCountBase + 9));
    }

    /**
     * Computer seats play the round to its result.
     */
    private static void playRound() {
        // Mode 1 hands seat 0 to the computer, so frames alone finish the round.
        Game.players[0].mode = 1;
        long end = System.currentTimeMillis() + 60000;
        while (Game.currentScreen == Game.TABLE && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.currentScreen);
        next();
    }

    @Test
    public void aBonusRoundGoesOnUntilItsGoal() {
        GameFlow.startBonusRound(2);
        Game.startMatch(3);
        // A bonus round of 2 started as match 3 has a goal of 250.
        assertEquals(250, Game.goal);
        // Far below the goal, a won round does not end the bonus round.
        for (int i = 0; i < 4; i++) {
            // At -10000, a won round cannot reach the goal, so leaving the result goes back to the
            // table.
            Game.doneCounts[i] = -10000;
        }
        playRound();
        assertEquals(Game.TABLE, Game.currentScreen);
        for (int i = 0; i < 4; i++) {
            // One short of the goal, the next round ends the bonus round and leaving the result
            // goes to the main menu.
            Game.doneCounts[i] = Game.goal - 1;
        }
        playRound();
        assertEquals(Game.MAIN, Game.currentScreen);
    }

    @Test
    public void recordsAreReadBackByANewGame() {
        Game.addReward(77);
        int coins = Game.coinBalance;
        Game.setCount(Game.stageCountBase + 3, 2);
        Game.showScreen(Game.OPTIONS);
        Game.setCount(Game.optionBase + 1, 1);
        Game.slotInfo[0][4] = 3;
        Game.setCount(Game.avatarBase + 4, 3);
        // The in-memory coins and slot value are cleared after saving, so the assertions pass only
        // if `init` reads the saved records back.
        Game.coinBalance = 0;
        Game.slotInfo[0][4] = 0;
        new Game(GloftUNO2.instance, Display.getDisplay(GloftUNO2.instance)).init();
        assertEquals(coins, Game.coinBalance);
        assertEquals(2, Game.getCount(Game.stageCountBase + 3));
        // Option 1 saved as 1 comes back as music off.
        assertTrue(Game.musicOff);
        assertEquals(3, Game.slotInfo[0][4]);
        assertEquals(Game.textOf(125), Game.labels[0]);
    }
}
