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
        Game.sfxOff = true;
    }

    /**
     * The person's key goes on from the result.
     */
    private static void next() {
        Game game = Phone.game();
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.frames(1);
    }

    /**
     * The person plays its only card onto a fitting top card and wins the round.
     */
    private static void winRound() {
        // A card in flight, a spin or its result (showing a hand takes three seconds) ends first.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end && (Game.focusCard != null || GameFlow.isAnimating() || Game.screen != 1)) {
            Phone.frames(1);
        }
        Player me = Game.players[0];
        Game.currentPlayer = 0;
        me.beginTurn();
        while (me.hand.size > 1) {
            ItemList.move(me.hand, 0, Game.deck, 0);
        }
        Card last = me.hand.head;
        Game.topRank = last.unitType;
        Game.topSuit = last.tier == 0 ? 1 : last.tier;
        me.updateHighlights(Game.topRank, Game.topSuit);
        Game.tryPlay(me, last);
        if (last.tier == 0) {
            GameObject red = SlotLayout.getSlot(1, 12);
            Phone.tap(red.posX + red.width / 2, red.posY + red.height / 2);
        }
        for (int i = 0; i < 200 && Game.subScreen == Game.TABLE; i++) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.subScreen);
    }

    @Test
    public void aStageIsBoughtPlayedThroughItsStepsAndCounted() {
        Game.setCount(Game.countBaseA, 0);
        Game.addReward(1000);
        int coins = Game.titleKey;
        Game.startStage(0);
        assertEquals(coins - 500, Game.titleKey);
        int steps = GameFlow.stageTable[0].length - 1;
        for (int step = 0; step < steps; step++) {
            assertEquals(step, GameFlow.subIndex);
            assertEquals(Game.textOf(GameFlow.stageTable[0][step][9]), Game.labels[2]);
            winRound();
            next();
        }
        assertEquals(1, Game.getCount(Game.countBaseA));
        assertEquals(3, GameFlow.phase);
    }

    @Test
    public void aRewardIsPaidOnce() {
        GameFlow.setPhase(0);
        int coins = Game.titleKey;
        for (int i = 0; i < 5; i++) {
            GameFlow.onItemUsed(9);
        }
        assertEquals(coins + 200, Game.titleKey);
        GameFlow.onItemUsed(9);
        assertEquals(coins + 200, Game.titleKey);
        assertEquals(-1, Game.getCount(Game.countBaseB + 9));
    }

    /**
     * Computer seats play the round to its result.
     */
    private static void playRound() {
        Game.players[0].mode = 1;
        long end = System.currentTimeMillis() + 60000;
        while (Game.subScreen == Game.TABLE && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.subScreen);
        next();
    }

    @Test
    public void aBonusRoundGoesOnUntilItsGoal() {
        GameFlow.startBonusRound(2);
        Game.startMatch(3);
        assertEquals(250, Game.goal);
        // Far below the goal, a won round does not end the bonus round.
        for (int i = 0; i < 4; i++) {
            Game.doneCounts[i] = -10000;
        }
        playRound();
        assertEquals(Game.TABLE, Game.subScreen);
        for (int i = 0; i < 4; i++) {
            Game.doneCounts[i] = Game.goal - 1;
        }
        playRound();
        assertEquals(Game.MAIN, Game.subScreen);
    }

    @Test
    public void recordsAreReadBackByANewGame() {
        Game.addReward(77);
        int coins = Game.titleKey;
        Game.setCount(Game.countBaseA + 3, 2);
        Game.showScreen(Game.OPTIONS);
        Game.setCount(Game.optionBase + 1, 1);
        Game.slotInfo[0][4] = 3;
        Game.setCount(Game.avatarBase + 4, 3);
        Game.titleKey = 0;
        Game.slotInfo[0][4] = 0;
        new Game(GloftUNO2.instance, Display.getDisplay(GloftUNO2.instance)).init();
        assertEquals(coins, Game.titleKey);
        assertEquals(2, Game.getCount(Game.countBaseA + 3));
        assertTrue(Game.musicOff);
        assertEquals(3, Game.slotInfo[0][4]);
        assertEquals(Game.textOf(125), Game.labels[0]);
    }
}
