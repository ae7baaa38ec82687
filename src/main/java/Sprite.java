import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames, animations and palettes, or a font. The art is a blank placeholder: a frame
 * is a box of its size in the current palette's colour. Ids past the sheet's data fall back to a
 * frame of the default size and a one-frame animation, so nothing the game asks for throws.
 */
final class Sprite {

    /**
     * Height and width of the text last measured by setText.
     */
    public static int textHeight;
    public static int textWidth;

    /**
     * Number of palettes.
     */
    public int paletteCount;

    private int width;
    private int height;
    private int[][] frameSizes;
    private int[][] animFrames;
    private int[][] animDurations;
    private int[] colors;
    private int palette;
    private boolean filled;
    private boolean numbered;
    private boolean centred;
    private String[] labels = new String[0];
    private Font font;

    /**
     * An image sheet read from a descriptor line: "w h [pal=c,c,...] [fill] [num] [mid] [f<id>=w,h] [l<id>=label]
     * [a<id>=frame:steps,frame:steps,...]"; steps are AudioPlayer's 40 ms units.
     */
    Sprite(String descriptor) {
        // Empty tables send every frame and animation id to the fallbacks, and the one white
        // colour serves a descriptor without "pal=".
        frameSizes = new int[0][];
        animFrames = new int[0][];
        animDurations = new int[0][];
        colors = new int[] { 0xFFFFFF };
        int pos = 0;
        int field = 0;
        // Tokens are split at single spaces. The empty tokens left by repeated spaces are skipped
        // without advancing field.
        while (pos < descriptor.length()) {
            int end = descriptor.indexOf(' ', pos);
            if (end < 0) {
                end = descriptor.length();
            }
            String token = descriptor.substring(pos, end);
            pos = end + 1;
            if (token.length() == 0) {
                continue;
            }
            // The first two non-empty tokens are always width and height, so the keywords below
            // are recognised only from the third token on.
            if (field == 0) {
                width = Integer.parseInt(token);
            } else if (field == 1) {
                height = Integer.parseInt(token);
            } else if (token.equals("fill")) {
                filled = true;
            } else if (token.equals("num")) {
                numbered = true;
            } else if (token.equals("mid")) {
                centred = true;
            } else if (token.startsWith("pal=")) {
                // Hexadecimal without prefix. For example "pal=FF0000,00FF00" gives two palettes.
                colors = numbers(token.substring(4), 16);
            } else if (token.charAt(0) == 'l') {
                int eq = token.indexOf('=');
                int id = Integer.parseInt(token.substring(1, eq));
                // The table grows to id + 1, so label ids may come in any order; ids never given
                // stay null.
                if (id >= labels.length) {
                    String[] bigger = new String[id + 1];
                    System.arraycopy(labels, 0, bigger, 0, labels.length);
                    labels = bigger;
                }
                labels[id] = token.substring(eq + 1);
            } else if (token.charAt(0) == 'f') {
                int eq = token.indexOf('=');
                int id = Integer.parseInt(token.substring(1, eq));
                frameSizes = grow(frameSizes, id);
                frameSizes[id] = numbers(token.substring(eq + 1), 10);
            } else if (token.charAt(0) == 'a') {
                int eq = token.indexOf('=');
                int id = Integer.parseInt(token.substring(1, eq));
                // "a2=3:4,5:6" flattens to 3,4,5,6: frames 3 and 5 for 4 and 6 steps. An odd last
                // number is dropped.
                int[] pairs = numbers(token.substring(eq + 1).replace(':', ','), 10);
                animFrames = grow(animFrames, id);
                animDurations = grow(animDurations, id);
                animFrames[id] = new int[pairs.length / 2];
                animDurations[id] = new int[pairs.length / 2];
                for (int i = 0; i < pairs.length / 2; i++) {
                    animFrames[id][i] = pairs[2 * i];
                    // A step count of zero or less becomes one step.
                    animDurations[id][i] = pairs[2 * i + 1] > 0 ? pairs[2 * i + 1] : 1;
                }
            }
            field++;
        }
        paletteCount = colors.length;
    }

    /**
     * A font: the phone's own font, drawn in one of the given palette colours.
     */
    Sprite(Font font, int[] colors) {
        this.font = font;
        this.colors = colors;
        paletteCount = colors.length;
        frameSizes = new int[0][];
        animFrames = new int[0][];
        animDurations = new int[0][];
    }

    /**
     * Entries are counted as commas plus one. An empty list or an empty entry makes parseInt throw
     * NumberFormatException.
     */
    private static int[] numbers(String list, int radix) {
        int count = 1;
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == ',') {
                count++;
            }
        }
        int[] result = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = list.indexOf(',', start);
            if (end < 0) {
                end = list.length();
            }
            result[i] = Integer.parseInt(list.substring(start, end), radix);
            start = end + 1;
        }
        return result;
    }

    /**
     * The same table comes back when id already fits. Otherwise the copy has id + 1 rows, and the
     * new rows are null.
     */
    private static int[][] grow(int[][] table, int id) {
        if (id < table.length) {
            return table;
        }
        int[][] bigger = new int[id + 1][];
        System.arraycopy(table, 0, bigger, 0, table.length);
        return bigger;
    }

    public final int frameWidth(int frame) {
        // An id outside the table or with no "f" token takes the sheet's own size.
        return frame >= 0 && frame < frameSizes.length && frameSizes[frame] != null ? frameSizes[frame][0] : width;
    }

    public final int frameHeight(int frame) {
        return frame >= 0 && frame < frameSizes.length && frameSizes[frame] != null ? frameSizes[frame][1] : height;
    }

    private boolean hasAnim(int anim) {
        return anim >= 0 && anim < animFrames.length && animFrames[anim] != null && animFrames[anim].length > 0;
    }

    /**
     * Number of frames in an animation; an animation the sheet doesn't describe shows the frame
     * of its own id once.
     */
    public final int trackLength(int anim) {
        return hasAnim(anim) ? animFrames[anim].length : 1;
    }

    public final int frameId(int anim, int index) {
        if (!hasAnim(anim)) {
            return anim;
        }
        // An index past the end shows the animation's first step.
        return animFrames[anim][index < animFrames[anim].length ? index : 0];
    }

    public final int frameDuration(int anim, int index) {
        if (!hasAnim(anim)) {
            // Three steps, 120 ms, for a frame shown on its own.
            return 3;
        }
        return animDurations[anim][index < animDurations[anim].length ? index : 0];
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final int getPalette() {
        return palette;
    }

    /**
     * The placeholder frames keep the size their descriptor gives.
     */
    public final void setWidth(int width) {
    }

    private int color() {
        // A palette outside the list falls back to the first colour.
        return colors[palette >= 0 && palette < colors.length ? palette : 0];
    }

    /**
     * Draws a frame with its top-left corner at x, y, or its centre where the sheet is "mid"; a frame
     * of width 0 is blank.
     */
    public final void draw(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (g == null || frame < 0 || frameWidth(frame) == 0) {
            return;
        }
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        if (centred) {
            x -= w / 2;
            y -= h / 2;
        }
        g.setColor(color());
        if (filled) {
            g.fillRect(x, y, w, h);
            // The outline of a filled box is black so its edge stays visible.
            g.setColor(0);
        }
        // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 keep the
        // outline inside the w by h box.
        g.drawRect(x, y, w - 1, h - 1);
        // && binds before ||. A frame's own label is shown whether or not the sheet is numbered,
        // and it wins over the number.
        if (numbered || frame < labels.length && labels[frame] != null) {
            int c = color();
            // The channel sum runs from 0 to 765. For example 0xFFFF00 sums to 510 and gets black
            // text, while 0x0000FF sums to 255 and gets white.
            g.setColor(((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) > 450 ? 0 : 0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String label = frame < labels.length && labels[frame] != null ? labels[frame] : String.valueOf(frame);
            g.drawString(label, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the frame shown at one step of an animation.
     */
    public final void draw(Graphics g, int anim, int index, int x, int y, int flags, int hx, int hy) {
        draw(g, frameId(anim, index), x, y, flags, hx, hy);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color());
        int lineHeight = getRowHeight();
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        // Vertical anchors apply to the whole block of lines; each line keeps the horizontal one.
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example three lines of 12 px move the block up by 18.
            y -= lines * lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        int start = 0;
        // The <= makes a trailing '\n' draw an empty last line and empty text draw one line,
        // matching the count in lines.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), x, y, horizontal | Graphics.TOP);
            y += lineHeight;
            start = end + 1;
        }
    }

    /**
     * Breaks the text into lines no wider than the given width, at spaces where it can.
     */
    public final String wrap(String text, int maxWidth) {
        StringBuffer result = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                result.append(text.substring(lineStart, i + 1));
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            // The width is measured from the line start through c. The i > lineStart test keeps a
            // single character wider than maxWidth on a line of its own instead of cutting before
            // it.
            if (font.substringWidth(text, lineStart, i + 1 - lineStart) > maxWidth && i > lineStart) {
                // A space at the very line start is not used, since cutting there would give an
                // empty line. Without a space, the word is broken before c.
                int cut = lastSpace > lineStart ? lastSpace : i;
                result.append(text.substring(lineStart, cut)).append('\n');
                // A cut at a space drops that space from both lines.
                lineStart = cut == lastSpace ? cut + 1 : cut;
                lastSpace = -1;
            }
        }
        return result.append(text.substring(lineStart)).toString();
    }

    /**
     * Cuts the text to the given width, ending it with ".." when it had to be cut.
     */
    public final String clipText(String text, int maxWidth) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        // If even ".." does not fit, end reaches 0 and ".." alone is returned.
        while (end > 0 && font.substringWidth(text, 0, end) + font.stringWidth("..") > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "..";
    }

    /**
     * Measures the text into textHeight and spacing (its width).
     */
    public final void measureText(String text, Object unused) {
        textWidth = 0;
        textHeight = 0;
        if (text == null) {
            return;
        }
        int start = 0;
        // Each line, including an empty one after a trailing '\n', adds one row height.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            textWidth = Math.max(textWidth, font.substringWidth(text, start, end - start));
            textHeight += getRowHeight();
            start = end + 1;
        }
    }

    public final int getRowHeight() {
        return font.getHeight();
    }

    public final int getTextTop() {
        return 0;
    }

    public final int getTextBottom() {
        // Measured in pixels down from the top of the row.
        return font.getBaselinePosition();
    }
}
