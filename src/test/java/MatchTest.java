/*
 * Plays a custom match of four computer seats, stepping frames until the result screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void aMatchOfComputerSeatsReachesAWinner() {
        Phone.computerMatch();
        assertEquals(Game.TABLE, Game.currentScreen);
        // Stops after 60 s of real time if the match has not reached a result.
        long end = System.currentTimeMillis() + 60000;
        while (Game.currentScreen == Game.TABLE && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertEquals(Game.RESULT, Game.currentScreen);
        int empty = 0;
        // At least one seat must have emptied its hand.
        for (int i = 0; i < 4; i++) {
            if (Game.players[i].hand.size == 0) {
                empty++;
            }
        }
        assertTrue(empty >= 1);
    }
}
