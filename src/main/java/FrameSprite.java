/*
 * Adds a cycling value list to a GameObject. setValues and selectValue choose the values and the
 * current index, and setValueTexts gives each value a text id. When update finds the object in
 * phase 4, it moves to the next value, sets advanced, plays effect 26, and toggles music if the
 * object has code 14 and kind 0. paint draws the current value's text at a fixed offset.
 */
import javax.microedition.lcdui.Graphics;

final class FrameSprite extends GameObject
{
	int[] values;

	private int[] valueTexts;

	int valueIndex;

	private int fontKind;

	private int valuePalette;

	private int valueAnchor;

	private int offsetX;

	private int offsetY;

	/**
	 * True only during the update pass in which the value changed.
	 */
	boolean advanced;

	public FrameSprite(int kind, int code)
	{
		super(kind, code);
		values = null;
		valueTexts = null;
		valueIndex = 0;
		fontKind = 0;
		valuePalette = 0;
		valueAnchor = 0;
		offsetX = 0;
		offsetY = 0;
		advanced = false;
	}

	public final void setValues(int[] newValues)
	{
		values = newValues;
		valueIndex = 0;
		dirty = true;
	}

	/**
	 * values must be non-null. With duplicates the first match wins.
	 */
	public final void selectValue(int value)
	{
		int i = 0;
		int found;

		// Position of the value in the list, or 0 if absent
		while (true)
		{
			if (i >= values.length)
			{
				found = 0;
				break;
			}

			if (values[i] == value)
			{
				found = i;
				break;
			}

			++i;
		}

		valueIndex = found;
		dirty = true;
	}

	public final void setValueStyle(int font, int palette)
	{
		// The arguments are ignored; font and palette are fixed.
		fontKind = 2;
		valuePalette = 2;
		dirty = true;
	}

	public final void setValueTexts(int[] texts, int textX, int textY, int anchor)
	{
		valueTexts = texts;
		// The arguments are ignored; the text offset and anchor are fixed.
		offsetX = 160;
		offsetY = 12;
		valueAnchor = Graphics.HCENTER | Graphics.VCENTER;
		dirty = true;
	}

	public final void update()
	{
		super.update();
		advanced = false;
		if (!ready)
		{
			return;
		}
		else
		{
			// Wraps to index 0 past the end, e.g. three values go 0, 1, 2, 0.
			if (isPhase((byte) 4) && null != values)
			{
				++valueIndex;
				if (valueIndex >= values.length)
				{
					valueIndex = 0;
				}

				advanced = true;
				if (super.code == 14 && kind == 0)
				{
					Game.setMusicOff(!Game.musicOff);

					// Turning music back on clears the track and marks music pending so it is
					// started again.
					if (!Game.musicOff)
					{
						Game.musicTrack = -1;
						Game.musicPending = true;
					}

					Game.musicTrack = -1;
				}

				Game.startEffect(0, 26, false);
			}

			ready = false;
			return;
		}
	}

	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
		if (!drawn)
		{
			return;
		}
		else
		{
			// valueTexts must have an entry for each index that values can reach.
			if (null != valueTexts)
			{
				int font = fontKind;
				String text = Game.textOf(valueTexts[valueIndex]);
				int x = posX + offsetX;
				int y = super.posY + offsetY;
				int anchor = valueAnchor;
				int palette;
				// Text id 25 always uses palette 3 regardless of the configured palette.
				if (valueTexts[valueIndex] == 25)
				{
					palette = 3;
				}
				else
				{
					palette = valuePalette;
				}

				Game.drawText(Game.backBuffer, font, text, x, y, anchor, palette);
			}

			drawn = false;
		}
	}

	public final void release()
	{
		super.release();
		// After release no value text is drawn.
		valueTexts = null;
	}
}
