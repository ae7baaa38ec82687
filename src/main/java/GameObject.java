/*
 * Holds the position, size, text and sprite frames of one on-screen element and draws it through
 * per-frame update and paint calls. Flag bit 0 is set at construction, bit 1 gates both update and
 * paint, and bit 2 chooses phase-driven drawing over the plain upFrame or focusFrame. Phase
 * changes go through setPhase, which marks the object and the whole screen for redraw and starts
 * the animator track on entering phase 1 or 3. paint draws only while dirty and clears dirty
 * afterwards. setSprite must run before setFrame or any frame drawing, since those dereference
 * sprite.
 */
import javax.microedition.lcdui.Graphics;

class GameObject {

	protected int kind;
	protected int code;
	protected int posX;
	protected int posY;
	
	int width;
	int height;
	
	int textId;
	
	private int fontId;
	private int textPalette;
	private int textAnchor;
	private int textOffsetX;
	private int textOffsetY;
	
	private int[] bounds;
	boolean dirty;
	private byte flags;
	private byte phase;
	private byte layer;
	
	private Sprite sprite;
	private AudioPlayer animator;
	
	private int normalFrame;
	private int focusFrame;
	private int hitFrame;
	private int pressedFrame;
	int upFrame;
	int animIndex;
	
	protected boolean ready;
	protected boolean drawn;
	
	public GameObject(final int kind, final int code) {
		super();
		this.kind = -1;
		this.code = -1;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		textId = -1;
		fontId = 0;
		textPalette = 0;
		textAnchor = 0;
		textOffsetX = 0;
		textOffsetY = 0;
		bounds = null;
		dirty = false;
		flags = 0;
		phase = 0;
		layer = 7;
		sprite = null;
		animator = null;
		normalFrame = -1;
		focusFrame = -1;
		hitFrame = -1;
		pressedFrame = -1;
		upFrame = -1;
		animIndex = -1;
		ready = false;
		drawn = false;
		this.kind = kind;
		this.code = code;
		// Only bit 0 starts set, so update and paint stay inert until flag 1 is set.
		setFlag(0, true);
	}
	
	/**
	 * Acts only when flags 1 and 2 are both set. In phase 3 it advances the animator by
	 * Game.frameDelta and keeps the object dirty until the track finishes, then clears the track
	 * and moves to phase 4. Without an animation it moves to phase 4 at once.
	 */
	public void update() {
		if(hasFlag(1)) {
			if(hasFlag(2)) {
				ready = true;
				if(isPhase((byte)3)) {
					if(animIndex > -1) {
						animator.update(Game.frameDelta);
						if(!animator.isFinished()) {
							dirty = true;
							return;
						}
						animator.setTrack(-1, -1);
					}
					setPhase((byte)4);
				}
				else {
					// In other phases, marks Game.currentItem dirty when SlotLayout reports (4,1)
					// or (4,0) dirty.
					if(Game.currentItem != null) {
						if(!Game.currentItem.dirty) {
							if(SlotLayout.isSlotDirty(4, 1) || SlotLayout.isSlotDirty(4, 0)) {
								Game.currentItem.dirty = true;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * When flag 1 is clear, dirty is dropped without drawing, so nothing queued is drawn later.
	 */
	public void paint(Graphics g) {
		if(hasFlag(1)) {
			if(dirty) {
				drawn = true;
				if(hasFlag(2)) {
					if(isPhase((byte)1)) {
						if(kind == 0 && (code == 6 || code == 5)) {
							if(animIndex > -1) {
								animator.x = posX;
								animator.y = posY;
								animator.paint();
							}
						}
						else if(focusFrame > -1) {
							int w = 0;
							int h = 0;
							// For objects that are not fixed, the focus frame is centred on the
							// object's box: a 40 wide frame on a 30 wide object is shifted left by
							// 5.
							if(!SlotChecker.isFixed(kind, code)) {
								w = sprite.frameWidth(focusFrame) - width;
								h = sprite.frameHeight(focusFrame) - height;
							}
							sprite.draw(g, focusFrame, posX - w / 2, posY - h / 2, 0, 0, 0);
						}
					}
					else if(isPhase((byte)2)) {
						if(hitFrame > -1) {
							sprite.draw(g, hitFrame, posX, posY, 0, 0, 0);
						}
					}
					else if(isPhase((byte)3)) {
						if(animIndex > -1) {
							animator.x = posX;
							animator.y = posY;
							animator.paint();
						}
						else if(pressedFrame > -1) {
							sprite.draw(g, pressedFrame, posX, posY, 0, 0, 0);
						}
					}
					else if(Game.players[0] != null && Game.players[0].stepIndex == 0) {
						if(SlotChecker.isLinked(kind, code) && code == Game.players[0].pickedSlot) {
							if(focusFrame > -1) {
								int w = 0;
								int h = 0;
								if(!SlotChecker.isFixed(kind, code)) {
									w = sprite.frameWidth(focusFrame) - width;
									h = sprite.frameHeight(focusFrame) - height;
								}
								sprite.draw(g, focusFrame, posX - w / 2, posY - h / 2, 0, 0, 0);
							}
						}
						else if(normalFrame > -1) {
							sprite.draw(g, normalFrame, posX, posY, 0, 0, 0);
						}
					}
					else if(normalFrame > -1) {
						sprite.draw(g, normalFrame, posX, posY, 0, 0, 0);
					}
					if(textId > -1) {
						// Kind 0 with code 5 or 6 uses text palette 1 in phase 1 and 0 otherwise,
						// while other objects use their own palette outside phase 1.
						if(kind == 0 && (code == 5 || code == 6)) {
							if(isPhase((byte)1)) {
								Game.drawText(Game.backBuffer, fontId, Game.textOf(textId), posX + textOffsetX, posY + textOffsetY, textAnchor, 1);
							}
							else {
								Game.drawText(Game.backBuffer, fontId, Game.textOf(textId), posX + textOffsetX, posY + textOffsetY, textAnchor, 0);
							}
						}
						else if(!isPhase((byte)1)) {
							Game.drawText(Game.backBuffer, fontId, Game.textOf(textId), posX + textOffsetX, posY + textOffsetY, textAnchor, textPalette);
						}
						else {
							Game.drawText(Game.backBuffer, fontId, Game.textOf(textId), posX + textOffsetX, posY + textOffsetY, textAnchor, 0);
						}
					}
				}
				else {
					// Without flag 2 the phase is ignored: upFrame wins over focusFrame, and text
					// keeps its own palette.
					if(upFrame > -1) {
						sprite.draw(g, upFrame, posX, posY, 0, 0, 0);
					}
					else if(focusFrame > -1) {
						sprite.draw(g, focusFrame, posX, posY, 0, 0, 0);
					}
					if(textId > -1) {
						Game.drawText(Game.backBuffer, fontId, Game.textOf(textId), posX + textOffsetX, posY + textOffsetY, textAnchor, textPalette);
					}
				}
				dirty = false;
			}
		}
		else {
			dirty = false;
		}
	}
	
	/**
	 * posX and posY keep the anchor point itself, while bounds gets the top-left corner. For
	 * example, HCENTER with width 30 at x=100 puts the bounds at x=85. RIGHT is checked before
	 * HCENTER. An unchanged position returns early, even if the anchor or size changed.
	 */
	public final void setPosition(int x, int y, int anchor) {
		if(posX == x && posY == y) {
		}
		else {
			posX = x;
			posY = y;
			int w = width;
			int h = height;
			x = posX;
			y = posY;
			if((anchor & Graphics.RIGHT) != 0x0) {
				x = posX - w;
			}
			else if((anchor & Graphics.HCENTER) != 0x0) {
				x = posX - (w >> 1);
			}
			if((anchor & Graphics.BOTTOM) != 0x0) {
				y = posY - h;
			}
			else if((anchor & Graphics.VCENTER) != 0x0) {
				y = posY - (h >> 1);
			}
			setBounds(x, y, w, h);
			dirty = true;
		}
	}
	
	/**
	 * The array is allocated on first use and holds x, y, width and height in that order.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		if(bounds == null) {
			bounds = new int[4];
		}
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}
	
	/**
	 * One animator per object is reused; it is pointed at the new sprite and its track is cleared
	 * with (-1,-1).
	 */
	public final void setSprite(Sprite sprite) {
		this.sprite = sprite;
		if(animator == null) {
			animator = new AudioPlayer();
		}
		animator.setSprite(this.sprite);
		animator.setTrack(-1, -1);
	}
	
	/**
	 * All four state frames get one frame, and the size comes from that sprite frame. A negative
	 * frame leaves width and height unchanged.
	 */
	public final void setFrame(int frame) {
		pressedFrame = frame;
		hitFrame = frame;
		focusFrame = frame;
		normalFrame = frame;
		if(normalFrame > -1) {
			width = sprite.frameWidth(normalFrame);
			height = sprite.frameHeight(normalFrame);
		}
	}
	
	/**
	 * Use after setFrame to give a different look in phases 1 to 3 without changing size or
	 * normalFrame.
	 */
	public final void setHighlightFrame(int frame) {
		pressedFrame = frame;
		hitFrame = frame;
		focusFrame = frame;
	}
	
	/**
	 * Flags are bits of a byte, so only indices 0 to 7 are usable.
	 */
	public final void setFlag(int flag, boolean on) {
		if(on) {
			if(!hasFlag(flag)) {
				flags |= 1 << flag;
			}
		}
		else if(hasFlag(flag)) {
			flags &= ~(1 << flag);
		}
	}
	
	public final boolean hasFlag(int flag) {
		return 1 == (flags >> flag & 0x1);
	}
	
	/**
	 * Repeating the current phase does nothing, so an animation track restarts only on a real
	 * change. Entering phase 1 starts track animIndex only for kind 0 codes 5 and 6, while
	 * entering phase 3 starts it for any object with animIndex set.
	 */
	public final void setPhase(byte p) {
		if(!isPhase(p)) {
			phase = p;
			Game.forceRedraw = true;
			dirty = true;
			if(phase == 1) {
				if(kind == 0 && (code == 6 || code == 5)) {
					if(animIndex > -1) {
						animator.setTrack(animIndex, 1);
					}
				}
			}
			else if(phase != 0 && phase == 3 && animIndex > -1) {
				animator.setTrack(animIndex, 1);
			}
		}
	}
	
	public final boolean isPhase(byte p) {
		return phase == p;
	}
	
	/**
	 * Both arguments are ignored, and font 3 with palette 1 is always applied.
	 */
	public final void setTextStyle(int font, int palette) {
		fontId = 3;
		textPalette = 1;
		dirty = true;
	}
	
	/**
	 * A textId of -1 turns text off in paint; the offsets are added to posX and posY.
	 */
	public final void setText(int textId, int offsetX, int offsetY, int textAnchor) {
		this.textId = textId;
		this.textOffsetX = offsetX;
		this.textOffsetY = offsetY;
		this.textAnchor = textAnchor;
		dirty = true;
	}
	
	/**
	 * Advances the kind 0 code 5 or 6 animation by one frame delta before entering phase 1. If the
	 * object is already in phase 1, the track is not restarted.
	 */
	public final void focus() {
		if(kind == 0 && (code == 6 || code == 5)) {
			if(animIndex > -1) {
				animator.update(Game.frameDelta);
			}
		}
		setPhase((byte)1);
	}
	
	/**
	 * setSprite must run again before paint or update reach the sprite or animator.
	 */
	public void release() {
		sprite = null;
		animator = null;
		bounds = null;
	}
	
}
