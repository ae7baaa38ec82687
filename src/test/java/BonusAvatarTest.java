import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A bonus round seats the person with another avatar; once it is left, the person's seat and the
 * editor show the person's own avatar again.
 */
public class BonusAvatarTest {

    private static Game game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.game();
        Game.sfxOff = true;
    }

    private static void key(int keyCode) {
        Phone.key(keyCode);
    }

    /**
     * The left soft key at the table, and yes to leaving it.
     */
    private static void leaveTable() {
        key(-6);
        key(game.getKeyCode(Canvas.FIRE));
    }

    private static void assertOwnAvatar() {
        for (int part = 0; part < 17; part++) {
            // Each of the 17 parts must equal the person's stored choice for that part, read from
            // its count at avatarBase.
            assertEquals(Game.getCount(Game.avatarBase + part), Game.slotInfo[0][part]);
        }
    }

    @Test
    public void afterABonusRoundTheEditorAndTheNextStageShowTheOwnAvatar() {
        Game.addReward(1000);
        // The bonus round that follows a cleared stage; the person leaves it.
        GameFlow.startBonusRound(0);
        Game.startMatch(3);
        // Gives the bonus table 30 frames to start before it is left.
        Phone.frames(30);
        leaveTable();
        assertEquals(Game.MAIN, Game.currentScreen);
        // The fourth menu row leads to the editor.
        for (int i = 0; i < 3; i++) {
            key(game.getKeyCode(Canvas.DOWN));
        }
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.EDITOR, Game.currentScreen);
        assertOwnAvatar();
        key(-6);
        // The next menu row, then two fire presses, reach the table of the next stage.
        key(game.getKeyCode(Canvas.DOWN));
        key(game.getKeyCode(Canvas.FIRE));
        key(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.TABLE, Game.currentScreen);
        assertOwnAvatar();
    }
}
