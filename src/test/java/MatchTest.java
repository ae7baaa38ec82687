import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void computerSeatsOnly() {
        Game.showScreen(Game.SETUP);
        Game.setCount(Game.seatBase, 1);
        for (int i = 1; i < 4; i++) {
            Game.setCount(Game.seatBase + i, 0);
        }
        for (int i = 0; i < 8; i++) {
            Game.setCount(Game.ruleBase + i, 0);
        }
        Game.addReward(1000);
        // The silent sound device of the tests can hang when many players are closed quickly.
        Game.sfxOff = true;
    }

    @Test
    public void aMatchOfComputerSeatsReachesAWinner() {
        Game.startMatch(2);
        assertEquals(Game.TABLE, Game.subScreen);
        int frames = 0;
        long end = System.currentTimeMillis() + 60000;
        while (Game.subScreen == Game.TABLE && System.currentTimeMillis() < end) {
            Phone.frames(1);
            frames++;
        }
        assertEquals(Game.RESULT, Game.subScreen);
        int empty = 0;
        for (int i = 0; i < 4; i++) {
            if (Game.players[i].hand.size == 0) {
                empty++;
            }
        }
        assertEquals(1, empty);
    }
}
