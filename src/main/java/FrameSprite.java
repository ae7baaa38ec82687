import javax.microedition.lcdui.Graphics;

final class FrameSprite extends GameObject
{
	int[] frames;

	private int[] texts;

	int frameIndex;

	private int fontKind;

	private int alignMode;

	private int styleFlags;

	private int offsetX;

	private int offsetY;

	boolean advanced;

	public FrameSprite(int x, int y)
	{
		super(x, y);
		frames = null;
		texts = null;
		frameIndex = 0;
		fontKind = 0;
		alignMode = 0;
		styleFlags = 0;
		offsetX = 0;
		offsetY = 0;
		advanced = false;
	}

	public final void setFrames(int[] newFrames)
	{
		frames = newFrames;
		frameIndex = 0;
		dirty = true;
	}

	public final void selectFrame(int frame)
	{
		int i = 0;
		int found;

		// Position of the frame in the list, or 0 if absent
		while (true)
		{
			if (i >= frames.length)
			{
				found = 0;
				break;
			}

			if (frames[i] == frame)
			{
				found = i;
				break;
			}

			++i;
		}

		frameIndex = found;
		dirty = true;
	}

	public final void setOffset(int font, int align)
	{
		// The arguments are ignored; font and alignment are fixed.
		fontKind = 2;
		alignMode = 2;
		dirty = true;
	}

	public final void placeFrames(int[] newTexts, int textX, int textY, int style)
	{
		texts = newTexts;
		// The arguments are ignored; the text offset and style are fixed.
		offsetX = 160;
		offsetY = 12;
		styleFlags = 3;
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
			if (isPhase((byte) 4) && null != frames)
			{
				++frameIndex;
				if (frameIndex >= frames.length)
				{
					frameIndex = 0;
				}

				advanced = true;
				// A phase-4 tap on code 14 of kind 0 toggles music; turning it on clears the
				// current track and marks music pending so it restarts.
				if (super.code == 14 && kind == 0)
				{
					Game.setMusicOff(!Game.musicOff);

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
			if (null != texts)
			{
				int font = fontKind;
				String text = Game.textOf(texts[frameIndex]);
				int x = posX + offsetX;
				int y = super.posY + offsetY;
				int style = styleFlags;
				int align;
				// Text id 25 always uses alignment 3 regardless of the configured mode.
				if (texts[frameIndex] == 25)
				{
					align = 3;
				}
				else
				{
					align = alignMode;
				}

				Game.drawText(Game.backBuffer, font, text, x, y, style, align);
			}

			drawn = false;
		}
	}

	public final void release()
	{
		super.release();
		texts = null;
	}
}
