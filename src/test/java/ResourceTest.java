/*
 * Checks the loaded resources: timed animation tracks, sprite palettes, word wrapping, text
 * templates and sound playback.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void animationPlayedOnceEndsAndALoopDoesNot() {
        // The same sprite and track play once in one player and loop without end in the other.
        AudioPlayer once = new AudioPlayer(Game.sprites[53], 0, 0);
        AudioPlayer loop = new AudioPlayer(Game.sprites[53], 0, 0);
        once.setTrack(27, 1);
        loop.setTrack(27, -1);
        assertFalse(once.isFinished());
        // Two frames of 4 steps of 40 ms: 320 ms, stepped in 40 ms frames.
        for (int i = 0; i < 10; i++) {
            once.update(40);
            loop.update(40);
        }
        assertTrue(once.isFinished());
        assertFalse(loop.isFinished());
    }

    @Test
    public void anAnimationTheSheetLacksStillEnds() {
        // Track 106 on sprite 45 still finishes within 5 updates of 40 ms.
        AudioPlayer gauge = new AudioPlayer(Game.sprites[45], 0, 0);
        gauge.setTrack(106, 1);
        for (int i = 0; i < 5; i++) {
            gauge.update(40);
        }
        assertTrue(gauge.isFinished());
    }

    @Test
    public void aCardIsDrawnInItsColoursPalette() {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        // The same frame, drawn with palette 3 and then palette 0, gives the pixel at 20, 40 a
        // different colour each time.
        Game.sprites[8].setPalette(3);
        Game.sprites[8].draw(g, 5, 0, 0, 0, 0, 0);
        image.getRGB(pixel, 0, 1, 20, 40, 1, 1);
        assertEquals(0x3060E0, pixel[0] & 0xFFFFFF);
        Game.sprites[8].setPalette(0);
        Game.sprites[8].draw(g, 5, 0, 0, 0, 0, 0);
        image.getRGB(pixel, 0, 1, 20, 40, 1, 1);
        assertEquals(0xE03030, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void textIsWrappedToTheWidth() {
        // Wraps text 710 to 100 pixels wide. Every line must measure within that width, and
        // joining the lines with spaces must give back the original text.
        String wrapped = Game.fonts[1].wrap(Game.textOf(710), 100);
        String[] lines = split(wrapped);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            Game.fonts[1].measureText(lines[i], null);
            assertTrue(lines[i], Sprite.textWidth <= 100);
        }
        assertEquals(Game.textOf(710), join(lines));
    }

    @Test
    public void aTextTemplateTakesTheNumber() {
        // The template fills in the number 250.
        assertEquals("250 coins", Game.formatText(250, Game.textOf(586)));
    }

    @Test
    public void aPlayedSoundStartsAPlayer() throws Exception {
        Game.sfxOff = false;
        // Java Sound takes up to two seconds to close a clip that is still playing, so the play
        // is asked again each second until a player takes it.
        for (int i = 0; i < 500 && AudioPlayer.currentTrack(0) != 26; i++) {
            // The play is asked for every 50 waits, about once a second, for at most about 10
            // seconds.
            if (i % 50 == 0) {
                Game.playEffect(26);
            }
            Thread.sleep(20);
        }
        assertEquals(26, AudioPlayer.currentTrack(0));
    }

    /**
     * Splits at each newline and keeps empty parts, including an empty last one.
     */
    private static String[] split(String text) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String join(String[] lines) {
        // Assumes at least one line, since it reads lines[0].
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }
}
