/*
 * Paints a fixed-size info box holding a filled frame, an icon, a title line and a wrapped
 * description chosen by index. It does nothing unless the panel is dirty or a full repaint is
 * requested.
 */
import javax.microedition.lcdui.Graphics;

final class InfoPanel extends Widget {

    public final void update() {

    }

    public final void paint(Graphics g) {

        if (dirty == false && Game.repaintAll == false) {
            return;
        }

        Game.sprites[9].setWidth(26);
        Game.sprites[9].setPalette(26);

        Game.fillRect(x, y, 213, 80, 1174405120, selected ? 0xFFFFFF : 0);

        // When focused, frame 24 serves as palette, width and frame; otherwise the widget's index
        // picks all three.
        int icon = 24;
        if (focused == false) {
            icon = index;
        }
        Game.sprites[15].setPalette(icon);
        Game.sprites[15].setWidth(icon);
        Game.sprites[15].draw(g, icon, x + 5, y + 40, 0, 0, 0);

        Game.fonts[2].measureText(text, null);
        // measureText leaves the title height in a static on Sprite, so it must run first; the
        // description is then raised by half of it.
        int textHeight = Sprite.textHeight;

        Game.drawText(Game.backBuffer, 2, text, x + 50,
                y + 40 + (Game.fonts[3].getTextTop() + Game.fonts[3]
                        .getTextBottom()) / 2, Graphics.LEFT | Graphics.VCENTER, -1);

        String desc = Game.textOf(683 + index);
        desc = Game.fonts[3].wrap(desc, 160);
        Game.drawText(Game.backBuffer, 3, desc, x + 50, y + 40
                + (Game.fonts[3].getTextTop() + Game.fonts[3].getTextBottom())
                        / 2 - textHeight / 2 + 2, Graphics.LEFT | Graphics.BOTTOM, 2);

        dirty = false;
    }

}
