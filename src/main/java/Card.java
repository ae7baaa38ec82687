/**
 * A card that is also a node in a doubly linked card list (prev/next). width, height,
 * spacing, the view bounds and movingCount are static, so they are shared by every card.
 */
final class Card implements Screen, Layout {

	/**
	 * Links used by ItemList traversal; computeTarget walks from list.head along next, and getGap
	 * is called on each following node.
	 */
	public Card prev, next;

	/**
	 * rank 0 to 9 and 15 to 19 count as number cards, ranks 13 and 14 are drawn from sprite set 3
	 * when colour is 0, and palette index is colour - 1. listIndex is matched against pickedSlot
	 * and against other nodes in computeTarget; playable 0 triggers the effect frame from sprite
	 * set 6.
	 */
	public int rank, colour, listIndex, playable;
	/**
	 * Current drawn top-left, normally changed through setPosition so the sprite follows; the hand
	 * glide in updateMovement steps posX by 12 directly.
	 */
	public int posX, posY;
	/**
	 * Destination of the current move, filled by computeTarget or startWalk; idle and the phase-1
	 * and turnState-1 endings snap to it.
	 */
	public int targetX, targetY;

	/**
	 * Per-tick delta worked out by computeStep from the distance and stepsLeft.
	 */
	private int stepX, stepY;
	/**
	 * width and height stay 0 until refreshSprite reaches its end and reads frame 0 of the frame
	 * set; every layout formula here depends on them.
	 */
	public static int width;
	public static int height;
	/**
	 * spacing is width / 3 and spacingOffset is spacing / 4, so width 40 gives 13 and 3.
	 */
	public static int spacing, spacingOffset;
	/**
	 * -1 before any drag handling; states 0 and 1 may start a drag, 3 follows the cursor, and a
	 * drop at the bottom edge sets 1.
	 */
	public int state = -1;

	/**
	 * While true, idle hand cards glide toward their slot instead of jumping; any drag step clears
	 * it.
	 */
	public static boolean holdPosition;
	/**
	 * Set once a dragged card has been above the bottom row, so a drop back to the bottom edge
	 * needs the card to have left it first.
	 */
	public static boolean edgeReached = false;

	/**
	 * Index into pileSlots: 0 to 4 for the spread number-card positions, 5 for the exact centre.
	 */
	private int pileSlot;
	/**
	 * selected is set when a card is aimed at the centre pile and cleared on the card it replaces
	 * in pileSlots.
	 */
	public boolean selected, disabled, setAside;

	/**
	 * sprite must exist before setPosition, selectAnimation or startWalk run; overlaySprite is
	 * created lazily in render.
	 */
	AudioPlayer sprite, overlaySprite;
	/**
	 * Frame set whose palette is switched per colour before painting.
	 */
	Sprite frameSet;

	/**
	 * active stays true from selectAnimation or startWalk until stepsLeft runs out in
	 * updateMovement, which also decrements movingCount then.
	 */
	public boolean active;
	/**
	 * Track of the clip in play, or -1 when none; updateMovement compares it with sprite.track to
	 * see the clip has ended.
	 */
	public int animIndex = -1;
	private int stepsLeft;
	/**
	 * Ticks to sit still before an active move starts counting down.
	 */
	public int waitTicks;
	/**
	 * Number of cards currently moving; computeStep uses 1 to reset the shared bounds and
	 * updateMovement uses 0 to clear them.
	 */
	public static int movingCount = 0;
	public boolean blocked = false;
	public boolean revealed = false;
	private boolean showBadge = true;

	/**
	 * Five x offsets paired index by index with spreadY, chosen by spreadCounter % 5.
	 */
	private static int[] spreadX = { -9, -3, 7, 12, 2 };
	private static int[] spreadY = { -10, 3, -14, -3, -7 };

	/**
	 * Last card placed in each centre-pile slot; 0 to 4 match spreadX and spreadY, 5 is the
	 * centre.
	 */
	public static Card[] pileSlots = new Card[6];
	/**
	 * Grows by one per number card sent to the centre pile and is never reset here, so the spread
	 * cycles through the five offsets.
	 */
	private static int spreadCounter;

	/**
	 * Box covering this card's start and end positions, including its size.
	 */
	private int minX, minY, maxX, maxY;
	/**
	 * Shared repaint box for all moving cards; collapsed to the screen centre whenever nothing
	 * moves.
	 */
	private static int viewMinX = Screen.halfWidth, viewMinY = Screen.halfHeight, viewMaxX = Screen.halfWidth, viewMaxY = Screen.halfHeight;

	public Card() {
	}

	/**
	 * Starts a move toward the slot computeTarget finds in list, lasting steps ticks, and picks a
	 * clip from the source mode and list.mode.
	 */
	public final void selectAnimation(boolean instant, int steps, int fromMode, ItemList list) {
		this.active = true;
		if (this.active)
			++movingCount;

		// stepsLeft must be set before computeTarget, because computeTarget ends in computeStep,
		// which divides the distance by it; movingCount is already raised, so a lone mover resets
		// the shared bounds.
		this.stepsLeft = steps;
		this.computeTarget(list);
		int listMode = list.mode;
		// Sprite set 4 is the default; with fromMode 4 it stays and no track is set.
		this.sprite.setSprite(Game.sprites[4]);
		if (fromMode != 4) {
			// Moves into list modes 5 or 6 use sprite set 9; from modes 0 or 6 the method returns
			// with no track set.
			if (listMode == 5 || listMode == 6) {
				this.sprite.setSprite(Game.sprites[9]);
				if (fromMode == 0 || fromMode == 6)
					return;

				// The clip is picked by colour and fromMode. For example, colour 2 with fromMode 3
				// gives animIndex 8. fromMode 4 skips the whole animation choice.
				this.animIndex = this.colour * 3 + (fromMode - 1);
			} else if (fromMode == 0) {
				// From mode 0 into modes 1 to 3 the clip is colour + 20, so colour 3 gives 23;
				// other list modes leave animIndex as it was.
				this.sprite.setSprite(Game.sprites[9]);
				switch (listMode) {
					case 1:
						this.animIndex = this.colour + 20;
						break;
					case 2:
						this.animIndex = this.colour + 20;
						break;
					case 3:
						this.animIndex = this.colour + 20;
				}
			} else if (listMode == 0) {
				// From modes 1 to 3 into mode 0 the clip is colour + 25, so colour 1 gives 26.
				this.sprite.setSprite(Game.sprites[9]);
				switch (fromMode) {
					case 1:
						this.animIndex = this.colour + 25;
						break;
					case 2:
						this.animIndex = this.colour + 25;
						break;
					case 3:
						this.animIndex = this.colour + 25;
				}
			} else if (fromMode == 1 && listMode == 2) {
				// Moves between lists 1, 2 and 3 use fixed clips 4 to 9 that ignore colour.
				this.animIndex = 4;
			} else if (fromMode == 2 && listMode == 1) {
				this.animIndex = 6;
			} else if (fromMode == 2 && listMode == 3) {
				this.animIndex = 7;
			} else if (fromMode == 3 && listMode == 2) {
				this.animIndex = 8;
			} else if (fromMode == 1 && listMode == 3) {
				this.animIndex = 5;
			} else if (fromMode == 3 && listMode == 1) {
				this.animIndex = 9;
			}

			// Plays whatever animIndex holds, so a pair no branch matched, such as 1 to 1, replays
			// the previous clip or track -1.
			this.sprite.setTrack(this.animIndex, 1);
		}
	}

	/**
	 * A walk always lasts 7 ticks. Modes other than 1 to 3 keep the current sprite and
	 * animation.
	 */
	public final void startWalk(int destX, int destY, int mode) {
		// Unlike selectAnimation this takes an explicit destination and no list; stepsLeft is
		// fixed before computeStep so the distance splits over 7 ticks, e.g. 70 px gives 10 px per
		// tick.
		this.active = true;
		++movingCount;
		this.targetX = destX;
		this.targetY = destY;
		this.stepsLeft = 7;
		if (mode == 1) {
			this.sprite.setSprite(Game.sprites[4]);
			this.animIndex = 11;
			this.sprite.setTrack(this.animIndex, 1);
		} else if (mode == 3) {
			this.sprite.setSprite(Game.sprites[4]);
			this.animIndex = 12;
			this.sprite.setTrack(this.animIndex, 1);
		} else if (mode == 2) {
			this.sprite.setSprite(Game.sprites[4]);
			this.animIndex = 10;
			this.sprite.setTrack(this.animIndex, 1);
		}

		this.computeStep();
	}

	/**
	 * Shows the set-9 clip and jumps straight to the target with no movement.
	 */
	public final void idle() {
		this.sprite.setSprite(Game.sprites[9]);
		// This is the same clip index selectAnimation gives fromMode 2 (colour * 3 + 1).
		this.animIndex = this.colour * 3 + 1;
		this.sprite.setTrack(this.animIndex, 1);
		this.setPosition(this.targetX, this.targetY);
	}

	/**
	 * Paints the card at its own position, with no cursor offset.
	 */
	public final void draw() {
		if (this.colour != 0) {
			// Palette index is colour - 1; colour 0 uses palette 0.
			this.frameSet.setPalette(this.colour - 1);
		} else {
			this.frameSet.setPalette(0);
		}

		this.sprite.x = this.posX;
		this.sprite.y = this.posY;
		this.sprite.paint();
		// The badge overlay is drawn only for face tracks 15 and up on sprite set 8, and only when
		// showBadge is on.
		if (this.sprite.track >= 15 && this.showBadge && this.sprite.sprite.equals(Game.sprites[8])) {
			this.overlaySprite.x = this.posX;
			this.overlaySprite.y = this.posY;
			this.overlaySprite.paint();
			if (!Game.frozen)
				this.overlaySprite.update(Game.frameDelta);
		}

		if (this.playable == 0) {
			int effectFrame = 0;
			// Track 15 and up on set 8 uses effect frame 1, all else frame 0.
			if (this.sprite.track >= 15 && this.sprite.sprite.equals(Game.sprites[8])) {
				effectFrame = 1;
			}

			Game.sprites[6].draw(Game.backBuffer, effectFrame, this.posX, this.posY, 0, 0, 0);
		}

	}

	/**
	 * Paints the card, shifted by Game.offsetX and offsetY while Player.cursorOnThis is set; while
	 * frozen the sprite keeps its last coordinates.
	 */
	public final void render(int mode) {
		if (!Game.frozen) {
			if (Player.cursorOnThis) {
				this.sprite.x = this.posX + Game.offsetX;
				this.sprite.y = this.posY + Game.offsetY;
			} else {
				this.sprite.x = this.posX;
				this.sprite.y = this.posY;
			}
		}

		// Revealed and set-aside cards always take the mode-0 palette rule, whatever mode is
		// passed.
		if (this.revealed) {
			this.applyColourFrame(0);
		}

		if (this.setAside) {
			this.applyColourFrame(0);
		}

		// The overlay is lazily built on sprite set 8 with looping track 20 the first time a badge
		// card is rendered.
		if (this.sprite.track >= 15 && this.showBadge && this.sprite.sprite.equals(Game.sprites[8])) {
			if (this.overlaySprite == null) {
				this.overlaySprite = new AudioPlayer();
				this.overlaySprite.setSprite(Game.sprites[8]);
				this.overlaySprite.setTrack(20, -1);
			}

			// With one player the hand of player 0 is checked whatever currentPlayer is.
			int playerIndex = Game.twoPlayer ? Game.currentPlayer : 0;
			Player player = Game.players[playerIndex];
			Card picked = null;
			if (player.pickedSlot != -1) {
				picked = player.hand.get(player.pickedSlot);
			}

			// Track 21 marks this card as the picked one; other badge cards fall back to track 20.
			// Both are only re-set when different so the loop is not restarted each frame.
			if (picked != null && picked.equals(this)) {
				if (this.overlaySprite.track != 21) {
					this.overlaySprite.setTrack(21, -1);
				}

				if (!Game.frozen) {
					if (Player.cursorOnThis) {
						this.overlaySprite.x = this.posX + Game.offsetX;
						this.overlaySprite.y = this.posY + Game.offsetY;
					} else {
						this.overlaySprite.x = this.posX;
						this.overlaySprite.y = this.posY;
					}
				}

				this.overlaySprite.paint();
				if (!Game.frozen)
					this.overlaySprite.update(Game.frameDelta);
			} else {
				if (this.overlaySprite.track != 20) {
					this.overlaySprite.setTrack(20, -1);
				}

				if (!Game.frozen) {
					if (Player.cursorOnThis) {
						this.overlaySprite.x = this.posX + Game.offsetX;
						this.overlaySprite.y = this.posY + Game.offsetY;
					} else {
						this.overlaySprite.x = this.posX;
						this.overlaySprite.y = this.posY;
					}
				}

				this.overlaySprite.paint();
				if (!Game.frozen) {
					this.overlaySprite.update(Game.frameDelta);
				}
			}
		}

		// The card sprite is painted after the overlay, so it covers it.
		this.sprite.paint();
		// The hint effect is drawn only in mode 0, for an unplayable card and sprite sets 8 or 3, and never
		// while Game.tableStage is 12 or 13.
		if (this.playable == 0 && Game.showHint && mode == 0 && (this.sprite.sprite.equals(Game.sprites[8]) || this.sprite.sprite.equals(Game.sprites[3])) && Game.tableStage != 12 && Game.tableStage != 13) {
			int effectFrame = 0;
			if (this.sprite.track >= 15 && this.sprite.sprite.equals(Game.sprites[8])) {
				effectFrame = 1;
			}

			if (Player.cursorOnThis) {
				Game.sprites[6].draw(Game.backBuffer, effectFrame, this.posX + Game.offsetX, this.posY + Game.offsetY, 0, 0, 0);
				// Returns so the effect is not drawn a second time at the unshifted position.
				return;
			}

			Game.sprites[6].draw(Game.backBuffer, effectFrame, this.posX, this.posY, 0, 0, 0);
		}

	}

	/**
	 * Draws frame 5 (badge) or 4 of sprite set 0 at the card position before the normal render, so
	 * it sits beneath the card.
	 */
	public final void renderLabeled(int mode) {
		if (this.sprite.sprite.equals(Game.sprites[8])) {
			if (this.sprite.track >= 15 && this.showBadge) {
				Game.sprites[0].draw(Game.backBuffer, 5, this.posX, this.posY, 0, 0, 0);
			} else {
				Game.sprites[0].draw(Game.backBuffer, 4, this.posX, this.posY, 0, 0, 0);
			}
		}

		this.render(mode);
	}

	/**
	 * Runs one tick for this card in a list of the given mode: an active card advances its move,
	 * an idle one follows the drag or glides to slotX. slotX is an x coordinate in modes 0, 2 and
	 * 6 and a y coordinate in modes 1 and 3.
	 */
	public final void updateMovement(int mode, int slotX, int pickedSlot) {
		if (this.active && !Game.frozen) {
			// Moves pause while the overlay plays and GameFlow.pendingRefresh is set.
			if (Game.overlay.track >= 0 && GameFlow.pendingRefresh) {
				return;
			}

			// Waiting ticks still apply the palette but do not count against stepsLeft.
			if (this.waitTicks > 0) {
				--this.waitTicks;
				this.applyColourFrame(mode);
				return;
			}

			if (Game.players[Game.currentPlayer].hand.phase >= 1) {
				this.revealed = true;
			}

			// A finished clip is dropped and the sprite refreshed in hand phases -1 and 3, or when
			// turnState is -1 or a set-aside card sees turnState 3 or more.
			if (this.sprite.track == this.animIndex && this.sprite.isFinished()) {
				if (Game.players[Game.currentPlayer].hand.phase == -1 || Game.players[Game.currentPlayer].hand.phase == 3) {
					this.animIndex = -1;
					this.refreshSprite(mode);
				}

				if (Game.turnState == -1 || Game.turnState >= 3 && this.setAside) {
					this.animIndex = -1;
					this.refreshSprite(mode);
				}
			}

			// The tick that brings stepsLeft to 0 ends the move instead of stepping, so a 7-tick
			// walk applies its step 6 times.
			--this.stepsLeft;
			if (this.stepsLeft <= 0) {
				this.active = false;
				--movingCount;
				// The last mover to stop clears the shared repaint box and asks for a full redraw.
				if (movingCount == 0) {
					Game.forceRedraw = true;
					viewMinX = Screen.halfWidth;
					viewMinY = Screen.halfHeight;
					viewMaxX = Screen.halfWidth;
					viewMaxY = Screen.halfHeight;
				}

				this.stepX = this.stepY = this.stepsLeft = 0;
				// A fast-input move into list 5 of a focus card of rank 0 or 7, with a swap seat
				// chosen and no held card, sends the game to stage 7.
				if (GameFlow.isFastInput() && Game.focusCard != null && (Game.focusCard.rank == 7 || Game.focusCard.rank == 0) && GameFlow.swapSeat != -1 && Game.holdCard == null && mode == 5) {
					Game.setStage(7);
				}

				if (this == Game.focusCard) {
					Game.focusCard = null;
				}

				this.refreshSprite(mode);
				// Only the card right after headCard is recorded as placed; it takes over its pile
				// slot and the previous occupant is deselected.
				if (this == Game.headCard.next) {
					Game.recordPlacement(this.rank, this.colour, this);
					if (pileSlots[this.pileSlot] != null) {
						pileSlots[this.pileSlot].selected = false;
					}

					pileSlots[this.pileSlot] = this;
				}

				// In hand phase 1 or turnState 1 the card lands exactly on its target, and outside
				// mode 0 it restarts track 0.
				if (Game.players[Game.currentPlayer].hand.phase == 1) {
					this.setPosition(this.targetX, this.targetY);
					if (mode != 0) {
						this.animIndex = 0;
						this.sprite.setTrack(this.animIndex, -1);
					}
				}

				if (Game.turnState == 1) {
					this.setPosition(this.targetX, this.targetY);
					if (mode != 0) {
						this.animIndex = 0;
						this.sprite.setTrack(this.animIndex, -1);
					}
				}
			} else {
				this.setPosition(this.posX + this.stepX, this.posY + this.stepY);
			}

			if (this.sprite != null && !Game.frozen)
				this.sprite.update(Game.frameDelta);

			this.applyColourFrame(mode);
			return;
		}

		// Idle layout happens only when no hand phase or turn step is in progress; otherwise the
		// cases below the switch refresh revealed or set-aside cards.
		if (Game.players[Game.currentPlayer].hand.phase == -1 && Game.turnState == -1) {
			switch (mode) {
				case 0:
					this.showBadge = true;
					// Dragging waits until GameFlow.timer runs out.
					if (mode == 0 && GameFlow.timer <= 0) {
						// The card's top-left sits at cursor minus (width - 20, height - 20); with
						// width 40, height 60 and cursor (100, 150) it goes to (80, 110). A drag
						// starts only if that spot stays at least 10 px from both sides, at y 70
						// or more, and the cursor is above the bottom row.
						if ((this.state == 0 || this.state == 1) && Game.cursorX != -1 && Game.cursorY != -1 && Game.cursorY + 20 < Screen.screenHeight - height && Game.cursorY - height + 20 < Screen.screenHeight - height && Game.cursorX - width + 20 >= 10 && Game.cursorX - width + 20 + width <= MIN_LAYOUT_WIDTH - 10 && Game.cursorY - height + 20 >= 70) {
							this.state = 3;
							this.setPosition(Game.cursorX - width + 20, Game.cursorY - height + 20);
							break;
						}

						// In state 3 a cursor reaching the bottom band after edgeReached drops the
						// card back on the bottom row in state 1.
						if (this.state == 3) {
							if (this.posY < Screen.screenHeight - height) {
								edgeReached = true;
							}

							if (Game.cursorY + 20 >= Screen.screenHeight - height && edgeReached) {
								holdPosition = false;
								this.state = 1;
								edgeReached = false;
								this.setPosition(this.posX, Screen.screenHeight - height);
								break;
							}

							if (Game.cursorX != -1 && Game.cursorY != -1) {
								holdPosition = false;
								// The card follows the cursor inside the side margins, then each
								// edge is clamped; a y from 70 to 84 is set and then pushed to 85,
								// so the effective top is 85.
								if (Game.cursorX - width + 20 >= 10 && Game.cursorX - width + 20 + width <= MIN_LAYOUT_WIDTH - 10 && Game.cursorY - height + 20 >= 70) {
									this.setPosition(Game.cursorX - width + 20, Game.cursorY - height + 20);
								}

								if (Game.cursorX - width + 20 < 10) {
									this.setPosition(10, this.posY);
								}

								if (Game.cursorX - width + 20 + width > MIN_LAYOUT_WIDTH - 10) {
									this.setPosition(MIN_LAYOUT_WIDTH - width - 10, this.posY);
								}

								if (Game.cursorY - height + 20 < 85) {
									this.setPosition(this.posX, 85);
								}
								// This break skips the hand layout; with no cursor a state-3 card
								// falls through to it.
								break;
							}
						}
					}

					if (!Game.twoPlayer) {
						// The card at pickedSlot rises by spacing, and the others sink back
						// to the bottom row. Each moves spacing / 2 per tick, so with spacing 12
						// it rises 6 px a tick and arrives in 2 ticks. x moves 12 px per tick and
						// snaps to slotX once it is within 12.
						if (holdPosition) {
							if (pickedSlot == this.listIndex) {
								if (this.posY > Screen.screenHeight - height - spacing) {
									this.setPosition(this.posX, this.posY - spacing / 2);
									Game.forceRedraw = true;
								}

								if (this.posY <= Screen.screenHeight - height - spacing) {
									this.setPosition(this.posX, Screen.screenHeight - height - spacing);
								}
							} else {
								if (this.posY < Screen.screenHeight - height) {
									this.setPosition(this.posX, this.posY + spacing / 2);
									Game.forceRedraw = true;
								}

								if (this.posY >= Screen.screenHeight - height) {
									this.setPosition(this.posX, Screen.screenHeight - height);
								}
							}

							if (this.posX < slotX) {
								if (!Game.frozen)
									this.posX += 12;
								Game.forceRedraw = true;
							} else if (this.posX > slotX) {
								if (!Game.frozen)
									this.posX -= 12;
								Game.forceRedraw = true;
							}

							if (Math.abs(this.posX - slotX) < 12) {
								this.setPosition(slotX, this.posY);
							}
						} else if (pickedSlot == this.listIndex) {
							this.setPosition(slotX, Screen.screenHeight - height - spacing);
						} else {
							this.setPosition(slotX, Screen.screenHeight - height);
						}
					} else if (Game.players[Game.currentPlayer].kind == mode && !Game.players[Game.currentPlayer].ended && !Game.players[Game.currentPlayer].drawFourDue && !Game.players[Game.currentPlayer].mustSkip && !Game.players[Game.currentPlayer].drawTwoDue) {
						if (holdPosition) {
							if (pickedSlot == this.listIndex) {
								if (this.posY > Screen.screenHeight - height - spacing) {
									this.setPosition(this.posX, this.posY - spacing / 2);
								}

								if (this.posY <= Screen.screenHeight - height - spacing) {
									this.setPosition(this.posX, Screen.screenHeight - height - spacing);
								}
							} else {
								if (this.posY < Screen.screenHeight - height) {
									this.setPosition(this.posX, this.posY + spacing / 2);
								}

								if (this.posY >= Screen.screenHeight - height) {
									this.setPosition(this.posX, Screen.screenHeight - height);
								}
							}

							if (!Game.frozen) {
								if (this.posX < slotX) {
									this.posX += 12;
								} else if (this.posX > slotX) {
									this.posX -= 12;
								}

								if (Math.abs(this.posX - slotX) < 12) {
									this.setPosition(slotX, this.posY);
								}
							}
						} else if (pickedSlot == this.listIndex) {
							this.setPosition(slotX, Screen.screenHeight - height - spacing);
						} else {
							this.setPosition(slotX, Screen.screenHeight - height);
						}
					} else {
						// Other hands sit flat on the bottom row.
						this.setPosition(slotX, Screen.screenHeight - height);
					}
					break;
				case 1:
					// Side hands sit 10 px off screen; mode 3 uses height as the horizontal
					// extent.
					this.setPosition(-10, slotX);
					break;
				case 2:
					this.setPosition(slotX, -10);
					break;
				case 3:
					this.setPosition(Screen.screenWidth - height + 10, slotX);
					break;
				case 4:
					// The draw pile stays fixed at (2, DECK_DRAW_Y) and its track is refreshed
					// each tick.
					this.setPosition(2, DECK_DRAW_Y);
					this.refreshSprite(mode);
					break;
				case 5:
					this.showBadge = false;
					// A zero targetX or targetY counts as no target, and such cards and non-number
					// cards sit at the screen centre; all are raised 6 px.
					if (this.targetX != 0 && this.targetY != 0 && this.isNumberCard()) {
						this.setPosition(this.targetX, this.targetY - 6);
					} else {
						this.setPosition(Screen.screenWidth - width >> 1, (Screen.screenHeight - height >> 1) - 6);
					}
					break;
				case 6:
					this.showBadge = true;
					// This is the same drag handling as in mode 0, but measured against
					// Layout.stockRowY, and the top is clamped at 70.
					if ((this.state == 0 || this.state == 1) && Game.cursorX != -1 && Game.cursorY != -1 && Game.cursorY - height + 20 > 60) {
						this.state = 3;
						this.setPosition(Game.cursorX - width + 20, Game.cursorY - height + 20);
					} else if (this.state == 3 && Game.cursorX != -1 && Game.cursorY != -1) {
						holdPosition = false;
						if (Game.cursorX - width + 20 >= 10 && Game.cursorX - width + 20 + width <= MIN_LAYOUT_WIDTH - 10 && Game.cursorY - height + 20 >= 70) {
							this.setPosition(Game.cursorX - width + 20, Game.cursorY - height + 20);
						}

						if (Game.cursorX - width + 20 < 10) {
							this.setPosition(10, this.posY);
						}

						if (Game.cursorX - width + 20 + width > MIN_LAYOUT_WIDTH - 10) {
							this.setPosition(MIN_LAYOUT_WIDTH - width - 10, this.posY);
						}

						if (Game.cursorY - height + 20 < 70) {
							this.setPosition(this.posX, 70);
						}
					} else {
						if (holdPosition) {
							if (pickedSlot == this.listIndex) {
								if (this.posY > Layout.stockRowY - spacing) {
									this.setPosition(this.posX, this.posY - spacing / 2);
									Game.forceRedraw = true;
								}

								if (this.posY <= Layout.stockRowY - spacing) {
									this.setPosition(this.posX, Layout.stockRowY - spacing);
								}
							} else {
								if (this.posY < Layout.stockRowY) {
									this.setPosition(this.posX, this.posY + spacing / 2);
									Game.forceRedraw = true;
								}

								if (this.posY >= Layout.stockRowY) {
									this.setPosition(this.posX, Layout.stockRowY);
								}
							}

							if (this.posX < slotX) {
								if (!Game.frozen)
									this.posX += 12;
								Game.forceRedraw = true;
							} else if (this.posX > slotX) {
								if (!Game.frozen)
									this.posX -= 12;
								Game.forceRedraw = true;
							}

							if (Math.abs(this.posX - slotX) < 12) {
								this.setPosition(slotX, this.posY);
							}
						} else if (pickedSlot == this.listIndex) {
							this.setPosition(slotX, Layout.stockRowY - spacing);
						} else {
							this.setPosition(slotX, Layout.stockRowY);
						}
					}
			}
		} else if (Game.players[Game.currentPlayer].hand.phase == 3 && this.revealed) {
			this.animIndex = -1;
			this.refreshSprite(mode);
		} else if (Game.turnState >= 2 && this.setAside && this.animIndex == -1) {
			this.animIndex = -1;
			this.refreshSprite(mode);
		}

		// The sprite advances a frame on every idle tick unless frozen.
		if (this.sprite != null && !Game.frozen)
			this.sprite.update(Game.frameDelta);

		this.applyColourFrame(mode);
	}

	/**
	 * Chooses the frame set and track for the card's current state; while an active card's clip is
	 * still playing nothing changes.
	 */
	public final void refreshSprite(int mode) {
		if (this.active && this.animIndex >= 0 && !this.sprite.isFinished()) {
			return;
		}

		// Face-up case: hand phase 3 or more, or a set-aside card once turnState is 2 or more.
		if (Game.players[Game.currentPlayer] != null && (Game.players[Game.currentPlayer].hand.phase >= 3 || this.setAside && Game.turnState >= 2)) {
			// Colour-0 cards use sprite set 3, where types 13 and 14 map to frames 0 and 1. The
			// unplayable hint shifts these frames by 2.
			if (this.colour == 0) {
				this.frameSet = Game.sprites[3];
				if (this.frameSet != null && this.sprite == null) {
					this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
				}

				this.sprite.setSprite(this.frameSet);
				if (this.playable == 0 && Game.showHint) {
					// Rank 14 with the hint gives track 3, rank 13 without it track 0.
					this.sprite.setTrack(this.rank - 13 + 2, -1);
					return;
				}

				this.sprite.setTrack(this.rank - 13, -1);
				return;
			}

			this.frameSet = Game.sprites[8];
			if (this.frameSet != null && this.sprite == null) {
				this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
			}

			this.sprite.setSprite(this.frameSet);
			this.sprite.setTrack(this.rank, -1);
			return;
		}

		// In mode 0 the face shows unless the current player has kind 0 and a nonzero mode.
		if (mode == 0 && (Game.players[Game.currentPlayer].kind != 0 || Game.players[Game.currentPlayer].mode == 0)) {
			if (this.colour == 0) {
				this.frameSet = Game.sprites[3];
				if (this.frameSet != null && this.sprite == null) {
					this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
				}

				this.sprite.setSprite(this.frameSet);
				if (this.playable == 0 && Game.showHint) {
					this.sprite.setTrack(this.rank - 13 + 2, -1);
				} else {
					this.sprite.setTrack(this.rank - 13, -1);
				}
			} else {
				this.frameSet = Game.sprites[8];
				if (this.frameSet != null && this.sprite == null) {
					this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
				}

				this.sprite.setSprite(this.frameSet);
				this.sprite.setTrack(this.rank, -1);
			}
		} else if (mode != 5 && mode != 6) {
			if (mode == 4) {
				this.frameSet = Game.sprites[4];
				// The deck sprite is rebuilt whenever its frame set is not sprite set 4.
				if (this.frameSet != null && (this.sprite == null || this.sprite != null && !this.sprite.sprite.equals(this.frameSet))) {
					this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
					this.sprite.setSprite(this.frameSet);
				}

				// Track 13 appears only when the current player has a bonus and either may act in
				// table stage 1 with no stock and no focus card, or Game.bonusReady is set in
				// stage 6; all other cases use track 14.
				if (Game.players[Game.currentPlayer] != null && Game.players[Game.currentPlayer].mode != 0) {
					this.sprite.setTrack(14, -1);
				} else if (Game.tableStage != 13 && Game.tableStage != 10) {
					if (Game.players[Game.currentPlayer] != null && Game.players[Game.currentPlayer].bonus) {
						if (Game.tableStage == 1 && !Game.players[Game.currentPlayer].ended && !Game.players[Game.currentPlayer].drawTwoDue && !Game.players[Game.currentPlayer].drawFourDue && !Game.players[Game.currentPlayer].mustSkip && !Game.players[Game.currentPlayer].forced && Game.focusCard == null) {
							if (this.sprite.track != 13 && Game.players[Game.currentPlayer].bonus && Game.players[Game.currentPlayer].stock == null) {
								this.sprite.setTrack(13, -1);
							}
						} else if (Game.bonusReady && Game.tableStage == 6) {
							if (this.sprite.track != 13) {
								this.sprite.setTrack(13, -1);
							}
						} else {
							this.sprite.setTrack(14, -1);
						}
					} else {
						this.sprite.setTrack(14, -1);
					}
				} else {
					this.sprite.setTrack(14, -1);
				}

				this.setPosition(2, DECK_DRAW_Y);
			} else {
				this.frameSet = Game.sprites[4];
				if (this.frameSet != null && this.sprite == null) {
					this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
				}

				this.sprite.setSprite(this.frameSet);
				// Modes 1 to 3 show the back track equal to the mode number.
				this.sprite.setTrack(1 + (mode - 1), -1);
			}
		} else if (this.colour == 0) {
			this.frameSet = Game.sprites[3];
			if (this.frameSet != null && this.sprite == null) {
				this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
			}

			this.sprite.setSprite(this.frameSet);
			this.sprite.setTrack(this.rank - 13, -1);
		} else {
			this.frameSet = Game.sprites[8];
			if (this.frameSet != null && this.sprite == null) {
				this.sprite = new AudioPlayer(this.frameSet, this.posX, this.posY);
			}

			this.sprite.setSprite(this.frameSet);
			this.sprite.setTrack(this.rank, -1);
		}

		// Card metrics are taken from the first loaded frame set.
		if (width == 0 || height == 0) {
			width = this.frameSet.frameWidth(0);
			height = this.frameSet.frameHeight(0);
			spacing = width / 3;
			spacingOffset = spacing >> 2;
		}
	}

	/**
	 * Sets the frame-set palette for the card's state before painting.
	 */
	private void applyColourFrame(int mode) {
		// Types 13 and 14 are forced to colour 0 in modes 0, 4 and 6.
		if ((this.rank == 13 || this.rank == 14) && this.colour != 0 && (mode == 0 || mode == 4 || mode == 6)) {
			this.colour = 0;
		}

		if (this.revealed) {
			if (this.colour != 0) {
				this.frameSet.setPalette(this.colour - 1);
			}
		} else if (this.setAside) {
			if (this.colour != 0) {
				this.frameSet.setPalette(this.colour - 1);
			}
		} else if (mode == 0) {
			if (this.colour != 0) {
				this.frameSet.setPalette(this.colour - 1);
			}
		} else if (mode != 5 && mode != 6) {
			// Modes 1 to 4 reset palette 0 for every colour unless the card is revealed or set
			// aside.
			this.frameSet.setPalette(0);
		} else if (this.colour != 0) {
			this.frameSet.setPalette(this.colour - 1);
		}

	}

	/**
	 * Does nothing while Game.frozen is set, so positions stay put during a freeze.
	 */
	public final void setPosition(int x, int y) {
		if (!Game.frozen) {
			this.posX = x;
			this.posY = y;
			this.sprite.x = this.posX;
			this.sprite.y = this.posY;
		}
	}

	/**
	 * Sets targetX and targetY for this card's place in list and then splits the move with
	 * computeStep; while frozen neither target nor step changes.
	 */
	public final void computeTarget(ItemList list) {
		if (Game.frozen) {
			return;
		}

		int listMode = list.mode;
		if (listMode == 5) {
			if (this.isNumberCard()) {
				// Shift binds looser than minus, so this is (screenWidth - width) / 2.
				// spreadCounter advances only for ground units. For example, a counter of 7 uses
				// index 2, an offset of (7, -14).
				this.targetX = (Screen.screenWidth - width >> 1) + spreadX[spreadCounter % 5];
				this.targetY = (Screen.screenHeight - height >> 1) + spreadY[spreadCounter % 5];
				this.pileSlot = spreadCounter % 5;
				this.selected = true;
				++spreadCounter;
			} else {
				// Non-number cards go to the exact centre and slot 5 without advancing
				// spreadCounter.
				this.targetX = Screen.screenWidth - width >> 1;
				this.targetY = Screen.screenHeight - height >> 1;
				this.selected = true;
				this.pileSlot = 5;
			}
		} else if (listMode != 6) {
			int count = list.size;
			int pickedSlot = list.context.pickedSlot;
			int offset;
			int rowWidth;
			if (listMode == 0) {
				// For the bottom row (list mode 0), the row is 12 px per gap up to three cards,
				// then 4 px for each extra card. With width 40, five cards and currentPlayer 0, that
				// is 40 + 36 + 8 = 84.
				if (count > 3) {
					if (Game.currentPlayer == 0) {
						rowWidth = width + 36 + 4 * (count - 3);
					} else {
						rowWidth = width + 24 + 4 * (count - 3);
					}
				} else if (Game.currentPlayer == 0) {
					// With three or fewer cards, player 0's row is one 12 px gap wider than other
					// players'; e.g. width 40 and 3 cards give 76 against 64.
					rowWidth = width + count * 12;
				} else {
					rowWidth = width + 12 * (count - 1);
				}

				// The row is centred, then pulled left so it ends by x 200; if screenWidth were
				// 240, a row of 84 would start at 78 and end at 162, so it stays.
				offset = Screen.screenWidth - rowWidth >> 1;
				if (offset + rowWidth > 200) {
					offset = 200 - rowWidth;
				}
			} else {
				if (count > 3) {
					// Side rows use spacing for the first two gaps and spacingOffset for the rest.
					rowWidth = width + (spacing << 1) + spacingOffset * (count - 3);
				} else {
					rowWidth = width + spacing * (count - 1);
				}

				if (listMode == 2) {
					// Mode 2 starts at the right end minus one card and mode 3 at the lower end,
					// and both move back as the walk goes on; mode 1 starts at the top. Modes 1
					// and 3 leave 20 px of the height out.
					offset = (Screen.screenWidth + rowWidth >> 1) - width;
				} else if (listMode == 1) {
					offset = Screen.screenHeight - rowWidth - 20 >> 1;
				} else {
					offset = (Screen.screenHeight + rowWidth - 20 >> 1) - width;
				}
			}

			// Offset moves by each following node's gap until the node with this card's listIndex
			// is found; if none matches, the targets are left unchanged.
			Card node = list.head;
			while (node != null) {
				if (node.listIndex == this.listIndex) {
					switch (listMode) {
						case 0:
							this.targetX = offset;
							this.targetY = Screen.screenHeight - height;
							break;
						case 1:
							this.targetX = -10;
							this.targetY = offset;
							break;
						case 2:
							this.targetX = offset;
							this.targetY = -10;
							break;
						case 3:
							this.targetX = Screen.screenWidth - height + 10;
							this.targetY = offset;
					}
					break;
				}

				node = node.next;
				if (node != null) {
					// In player 0's hand the card after the picked one gets a 28 px gap, making
					// room beside the raised card.
					if (listMode == 0 && node.listIndex == pickedSlot + 1 && Game.currentPlayer == 0) {
						offset += 28;
					} else if (listMode != 0 && listMode != 1) {
						offset -= node.getGap(pickedSlot, count, listMode == 0);
					} else {
						offset += node.getGap(pickedSlot, count, listMode == 0);
					}
				}
			}
		} else {
			// Mode 6 uses the mode-0 widths on the stock row, centred with no 200 cap, and an
			// empty list still gets a target at the row start.
			int count = list.size;
			int pickedSlot = list.context.pickedSlot;
			int rowWidth;
			if (count > 3) {
				if (Game.currentPlayer == 0) {
					rowWidth = width + 36 + 4 * (count - 3);
				} else {
					rowWidth = width + 24 + 4 * (count - 3);
				}
			} else if (Game.currentPlayer == 0) {
				rowWidth = width + count * 12;
			} else {
				rowWidth = width + 12 * (count - 1);
			}

			int offset = Screen.screenWidth - rowWidth >> 1;
			Card node = list.head;
			this.targetY = Layout.stockRowY;
			if (node != null) {
				while (node != null) {
					if (node.listIndex == this.listIndex) {
						this.targetX = offset;
						this.targetY = Layout.stockRowY;
						break;
					}

					node = node.next;
					if (node != null && node.listIndex == pickedSlot + 1) {
						offset += 28;
					}
				}
			} else {
				this.targetX = offset;
				this.targetY = Layout.stockRowY;
			}
		}

		this.computeStep();
	}

	// Splits the remaining distance into per-tick steps and widens the shared repaint bounds.
	private void computeStep() {
		if (this.stepsLeft != 0) {
			// An exact split divides by stepsLeft; otherwise by stepsLeft - 1, so 20 px over 7
			// ticks gives 3 px. With stepsLeft 1 every distance divides exactly, so stepsLeft - 1
			// is never 0 here.
			this.stepX = (this.targetX - this.posX) % this.stepsLeft == 0 ? (this.targetX - this.posX) / this.stepsLeft : (this.targetX - this.posX) / (this.stepsLeft - 1);
			this.stepY = (this.targetY - this.posY) % this.stepsLeft == 0 ? (this.targetY - this.posY) / this.stepsLeft : (this.targetY - this.posY) / (this.stepsLeft - 1);
			this.minX = this.targetX < this.posX ? this.targetX : this.posX;
			this.minY = this.targetY < this.posY ? this.targetY : this.posY;
			// The max edges add the card size so the box covers the whole card at both ends.
			this.maxX = (this.targetX > this.posX ? this.targetX : this.posX) + width;
			this.maxY = (this.targetY > this.posY ? this.targetY : this.posY) + height;
			// The first mover replaces the shared box; later movers combine theirs with it through
			// Game.clampBounds.
			if (movingCount == 1) {
				viewMinX = this.minX;
				viewMinY = this.minY;
				viewMaxX = this.maxX;
				viewMaxY = this.maxY;
			} else {
				int[] bounds = Game.clampBounds(this.minX, this.minY, this.maxX, this.maxY, viewMinX, viewMinY, viewMaxX, viewMaxY);
				viewMinX = bounds[0];
				viewMinY = bounds[1];
				viewMaxX = bounds[2];
				viewMaxY = bounds[3];
			}

		}
	}

	/**
	 * fixed picks the mode-0 pixel gap of 12 instead of the width-based spacing.
	 */
	private static int pickSpacing(boolean fixed) {
		return fixed ? 12 : spacing;
	}

	private static int pickOffset(boolean fixed) {
		return fixed ? 4 : spacingOffset;
	}

	/**
	 * Returns the gap before this node: full spacing next to the picked card, compressed
	 * spacingOffset elsewhere. With count 8 and pickedSlot 3, indices 3 and 4 get spacing and the
	 * rest get the offset.
	 */
	public final int getGap(int pickedSlot, int count, boolean fixed) {
		if (count - 1 - pickedSlot > 1 && pickedSlot > 1) {
			if (this.listIndex <= pickedSlot && this.listIndex + 1 > pickedSlot) {
				return pickSpacing(fixed);
			} else {
				return this.listIndex > pickedSlot && pickedSlot + 1 >= this.listIndex ? pickSpacing(fixed) : pickOffset(fixed);
			}
		} else if (pickedSlot <= 1) {
			return this.listIndex < 3 ? pickSpacing(fixed) : pickOffset(fixed);
		} else {
			// A picked card near the end spreads the last cards, those above count - 3.
			return this.listIndex > count - 3 ? pickSpacing(fixed) : pickOffset(fixed);
		}
	}

	public final boolean isNumberCard() {
		// Number cards are ranks 0 to 9 and 15 to 19.
		return this.rank <= 9 || this.rank >= 15 && this.rank <= 19;
	}

	public final boolean isBasic() {
		return this.rank <= 9;
	}

	/**
	 * Ranks 0 to 9 come back unchanged and 15 to 19 map to 1 to 5, so 17 gives 3; every other rank
	 * gives -1.
	 */
	public final int getRank() {
		if (this.rank <= 9)
			return this.rank;
		else
			return this.rank >= 15 && this.rank <= 19 ? this.rank - 15 + 1 : -1;
	}
}
