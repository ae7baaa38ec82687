/*
 * Paints one slot cell, and does nothing unless it is dirty or a full repaint is requested. A slot
 * with a value draws a tinted item sprite inside a cell frame and returns early. An empty slot
 * (value -1) draws a box, then either a focus frame or its sprite, then an optional caption. On
 * the editor screen, both paths add a corner marker when this slot's index matches the one stored
 * for its kind.
 */
import javax.microedition.lcdui.Graphics;

final class SlotWidget extends Cursor {
    public int kind, sprite, frame, value;

    public final void paint(Graphics g) {

        if (dirty == false && Game.repaintAll == false) {
            return;
        }

        if (this.value != -1) {
            int cellFrame = 15;
            if (selected) {
                cellFrame = 14;
            }
            // The sprite is tinted with value only for this draw, then its palette is reset to the
            // entry slotInfo[0] holds for this kind.
            Game.sprites[this.sprite].setPalette(this.value);
            Game.sprites[this.sprite].draw(g, frame, x + 7, y + 7, 0, 0, 0);
            Game.sprites[this.sprite].setPalette(Game.slotInfo[0][kind]);
            Game.sprites[9].draw(g, cellFrame, x, y, 0, 0, 0);

            if (Game.currentScreen == Game.EDITOR && Game.slotKinds[kind] == index) {
                Game.sprites[2].draw(g, 22, x + width, y + height, 0, 0, 0);
            }

            return;
        }

        int cellFrame = 11;
        if (selected) {
            cellFrame = 10;
        }

        // cellFrame is 11 exactly when the slot is not selected, so that case draws a black rounded box
        // instead of the framed outline.
        if (cellFrame == 11) {
            Game.backBuffer.setColor(0);
            Game.fillRoundRect(Game.backBuffer, x, y, 65, 65, 10, 10);
        } else {
            Game.drawRect(x, y, 65, 65, 1367296, 16777215);
        }

        if (focused) {
            Game.sprites[9].draw(g, 17, x, y, 0, 0, 0);
        } else {

            // Kinds 0 and 1 skip this extra part; for other kinds, the frame is column 3 or 1 of
            // partOffsets[1] (3 when slotInfo[0][0] is positive), plus slotInfo[0][1].
            if (kind != 1 && kind != 0) {
                Game.sprites[Game.partOffsets[1][0]].draw(Game.backBuffer,
                        Game.partOffsets[1][(Game.slotInfo[0][0] > 0 ? 3 : 1)] + Game.slotInfo[0][1],
                        x + 34, y + 60, 0, 0, 0);
            }

            // Kind 0 offsets the sprite by 19,19; other kinds use 34,60, the same point as the
            // extra part.
            Game.sprites[sprite].draw(g, index + frame, x + (kind != 0 ? 34 : 19), y
                    + (kind != 0 ? 60 : 19), 0, 0, 0);

        }

        // The caption is centred one pixel below the cell; a text id wins over literal text.
        if (textId > -1) {
            Game.drawText(Game.backBuffer, 2, Game.textOf(textId), x + (width >> 1), y + height + 1,
                    Graphics.HCENTER | Graphics.TOP, textColor);
        } else if (text != null) {
            Game.drawText(Game.backBuffer, 2, text, x + (width >> 1), y + height + 1, Graphics.HCENTER
                    | Graphics.TOP, textColor);
        }

        dirty = false;

        if (Game.currentScreen == Game.EDITOR && Game.slotKinds[kind] == index) {
            Game.sprites[2].draw(g, 22, x + width, y + height, 0, 0, 0);
        }
    }
}
