/*
 * Draws one grid cell, but only when it is dirty or a full repaint is requested, and clears dirty
 * afterwards. It draws a 65 by 65 box, a focus or normal frame, a caption below, a count label
 * above when selected, and a marker when the game's count at cellBase + index is positive.
 */
import javax.microedition.lcdui.Graphics;

final class LevelCell extends Widget
{
  public int count;
  public int maximum;

  public final void paint(Graphics g)
  {
    if ((!dirty) && (!Game.repaintAll))
    {
      return;
    }

    int backFrame = baseFrame;
    int frame = normalFrame;
    if (selected)
    {
      backFrame = selectedBaseFrame;
      frame = selectedFrame;
    }

    // An unselected cell gets a translucent black fill with alpha 80, and a selected one gets an
    // outlined box.
    if (backFrame == baseFrame)
    {
      Game.fillRect(x, y, 65, 65, 80 << 24 | 0x000000, 0);
    }
    else
    {
      Game.drawRect(x, y, 65, 65, 1367296, 16777215);
    }

    if (focused)
    {
      Game.sprites[9].draw(g, 17, x, y, 0, 0, 0);
    }
    else
    {
      Game.sprites[normalSprite].draw(g, frame, x, y, 0, 0, 0);
    }

    if (textId > -1)
    {
      if (focused)
      {
        Game.drawText(Game.backBuffer, 2, Game.textOf(317), this.x + (width >> 1), this.y + height + 5, Graphics.HCENTER | Graphics.TOP, -1);
      }
      else
      {
        Game.drawText(Game.backBuffer, 2, Game.textOf(textId), this.x + (width >> 1), this.y + height + 5, Graphics.HCENTER | Graphics.TOP, -1);
      }
    }

    if (selected)
    {
      // When count exceeds maximum, a fixed text replaces the count label. A focused cell shows
      // neither.
      if (count > maximum)
        Game.drawText(Game.backBuffer, 2, Game.textOf(525), this.x + (width >> 1), this.y - 5, Graphics.HCENTER | Graphics.BOTTOM, 1);
      else if (!focused)
        Game.drawText(Game.backBuffer, 1, count + " / " + maximum, this.x + (width >> 1), this.y, Graphics.HCENTER | Graphics.BOTTOM, -1);
    }

    if (Game.getCount(Game.cellBase + index) > 0)
    {
      Game.sprites[9].draw(g, 16, x, y, 0, 0, 0);
    }

    dirty = false;
  }
}
