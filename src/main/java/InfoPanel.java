import javax.microedition.lcdui.Graphics;

final class InfoPanel extends Widget {

    public final void update() {

    }

    public final void paint(Graphics g) {

        // Repaint is skipped unless this panel or the whole screen was marked dirty; both flags
        // must be set by whoever changes the content.
        if (dirty == false && Game.dirty == false) {
            return;
        }

        Game.sprites[9].setWidth(26);
        Game.sprites[9].setHeight(26);

        Game.drawPanel(x, y, 213, 80, 1174405120, 0);

        // When not focused, the icon size comes from index instead of the fixed 24.
        int iw = 24;
        if (focused == false) {
            iw = index;
        }
        Game.sprites[15].setHeight(iw);
        Game.sprites[15].setWidth(iw);
        Game.sprites[15].paint(g, iw, x + 5, y + 40, 0, 0, 0);

        Game.textSprites[2].setText(text, null);
        int th = Sprite.textHeight;

        Game.drawTextArea(Game.screenGraphics, 2, text, x + 50,
                y + 40 + (Game.textSprites[3].getTextTop() + Game.textSprites[3]
                        .getTextBottom()) / 2, Graphics.LEFT | Graphics.VCENTER, -1);

        // Description strings are looked up at 683 plus index, so index selects the entry.
        String desc = Game.getString(683 + index);
        desc = Game.textSprites[3].wrapText(desc, 160);
        Game.drawTextArea(Game.screenGraphics, 3, desc, x + 50, y + 40
                + (Game.textSprites[3].getTextTop() + Game.textSprites[3].getTextBottom())
                        / 2 - th / 2 + 2, Graphics.LEFT | Graphics.BOTTOM, 2);

        // Cleared last so an early return leaves the panel pending a repaint.
        dirty = false;
    }

}
