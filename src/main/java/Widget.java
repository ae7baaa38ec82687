/*
 * Base for drawable UI elements. Each instance holds its position, size, caption and state flags,
 * while sprite ids and the base and focus frames are shared statics. paint draws a base layer,
 * then either the focus frame or the instance frame, then an optional marker and a caption, and
 * clears dirty at the end.
 */
import javax.microedition.lcdui.Graphics;

class Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public int index;
    public static int normalSprite;
    public int normalFrame;
    public int selectedFrame;
    public static int focusFrame = -1;
    public static int baseSprite;
    public static int baseFrame;
    public static int selectedBaseFrame;
    public int textId = -1;
    public String text = null;
    public int textColor = -1;
    public boolean dirty;
    public boolean selected = false;
    public boolean focused = false;

    public void update() {

    }

    public void paint(Graphics g) {

        // These locals shadow the shared base frame and the instance frame, so selection can swap
        // in its frames without changing either field.
        int baseFrame = Widget.baseFrame;
        int normalFrame = this.normalFrame;

        if (selected) {
            baseFrame = Widget.selectedBaseFrame;
            normalFrame = selectedFrame;
        }

        // A negative baseSprite or base frame skips the base layer; when focused and focusFrame is
        // -1, nothing is drawn over it.
        if (baseSprite > -1 && baseFrame > -1) {
            Game.sprites[baseSprite].draw(g, baseFrame, x, y, 0, 0, 0);
        }

        if (focused) {
            if (Widget.focusFrame > -1) {
                Game.sprites[normalSprite].draw(g, Widget.focusFrame, x, y, 0, 0, 0);
            }
        } else {
            Game.sprites[normalSprite].draw(g, normalFrame, x, y, 0, 0, 0);
        }

        // The marker at the bottom-right corner shows only on the stage and achievement lists, for
        // the chosen entry.
        if (Game.currentScreen == Game.STAGES && Game.selectedStage != -1 && index == Game.selectedStage) {
            Game.sprites[2].draw(g, 22, x + width, y + height, 0, 0, 0);
        } else if (Game.currentScreen == Game.ACHIEVEMENTS && Game.selectedAchievement != -1 && index == Game.selectedAchievement) {
            Game.sprites[2].draw(g, 22, x + width, y + height, 0, 0, 0);
        }

        // A text id takes precedence over literal text; the caption is centred below the widget,
        // e.g. x 10 with width 40 centres it at 30.
        if (textId > -1) {
            Game.drawText(Game.backBuffer, 2, Game.textOf(textId), x + (width >> 1), y + height,
                    Graphics.HCENTER | Graphics.TOP, textColor);
        } else if (text != null) {
            Game.drawText(Game.backBuffer, 2, text, x + (width >> 1), y + height, Graphics.HCENTER
                    | Graphics.TOP, textColor);
        }

        dirty = false;
    }
}
