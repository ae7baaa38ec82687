/*
 * Calls GameFlow's static helpers directly: the seat order that skips a seat that is out, and the
 * stage price.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameFlowTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void seatOrderSkipsSeatsThatAreOut() {
        for (int i = 0; i < 4; i++) {
            Game.players[i] = new Player();
        }
        // A seat in mode 2 is out. Forward from 1 skips it to 3, backward from 3 skips it to 1,
        // and forward from 3 wraps round to 0.
        Game.players[2].mode = 2;
        assertEquals(3, GameFlow.stepSeat(1, true));
        assertEquals(1, GameFlow.stepSeat(3, false));
        assertEquals(0, GameFlow.stepSeat(3, true));
    }

    @Test
    public void stagePriceIsFirstCostThenRepeatCost() {
        // In phase 1, stage 0 costs 500 while its counter is 0 and 100 once the counter is 1. In
        // phase 0 the price is 200.
        GameFlow.setPhase(1);
        GameFlow.stageIndex = 0;
        Game.setCount(Game.stageCountBase, 0);
        assertEquals(500, GameFlow.computeCost(false));
        Game.setCount(Game.stageCountBase, 1);
        assertEquals(100, GameFlow.computeCost(false));
        GameFlow.setPhase(0);
        assertEquals(200, GameFlow.computeCost(false));
    }
}
