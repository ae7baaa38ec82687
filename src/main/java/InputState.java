/*
 * Runs the slot-wheel turn: a wheel of nine slots, 40 degrees apiece, that a human player spins by
 * holding and releasing an action key, or that picks a slot at once for an automatic player. All
 * state is static and shared between update, which advances a numbered state machine once per
 * frame, and render, which draws the current state into Game.backBuffer. init must run first to
 * create the sprites. beginSpin then sets up each turn and queues state 0 or 5, and applyResult
 * ends the turn by handing the landed slot to Game.setStage. changeState only queues a state,
 * which update applies at the start of its next call.
 */
import javax.microedition.lcdui.Graphics;

final class InputState implements Screen, Layout
{
	/**
	 * Landed slot, 0 to 8, shown and applied by states 3 to 7; clearResult sets it back to -1.
	 */
	public static int slotIndex = -1;
	/**
	 * Slot of the previous round; beginSpin does not pre-pick slot 8 when this is 8.
	 */
	private static int lastSlot = -1;
	public static int state;
	/**
	 * Queued state, or -1 for none; update copies it into state at its start and forces a redraw.
	 */
	public static int nextstate;
	private static int slideStep;
	/**
	 * Milliseconds summed from Game.frameDelta by the current state; changeState resets it to 0.
	 */
	private static int time = 0;
	/**
	 * Counts update calls, not milliseconds: set to 36 when a result appears and decremented once
	 * per update in states 4 and 6.
	 */
	private static int showTimer = 0;
	/**
	 * Set once the player starts charging; while it is false in phase 1 outside trial mode, the
	 * hint text is drawn instead of the power bar.
	 */
	static boolean opa = false;
	private static int fadeAlpha;
	private static int fadeout;
	public static boolean exit;
	private static boolean showMessage;
	private static int messageId;
	public static int spinDirection = 1;
	/**
	 * Wheel centre while it slides in during state 0; wheelDirX and wheelDirY give the sign of the
	 * move toward the screen centre, 0 for an axis that does not move.
	 */
	private static int wheelX = -1;
	private static int wheelY = -1;
	private static int wheelDirX = -1;
	private static int wheelDirY = -1;
	private static final int HalfScreenWidth = halfWidth;
	private static final int HalfScreenHeight = halfHeight;
	private static int slotIconWidth;
	private static int slotIconHeight;
	private static int slotIconX;
	private static int slotIconY;
	private static int slotIconStartX;
	private static int slotIconStartY;
	private static int zoomAngle;
	/**
	 * Power bar fill in thousandths of the bar's width; 1000 is full.
	 */
	private static int powerFill = 1;
	private static int spinDuration = 1;
	/**
	 * Slot the spin should land on, or -1 to land freely; beginSpin may set 8, and state 1 may
	 * shift it or roll a bonus slot.
	 */
	private static int targetSlot = -1;
	/**
	 * True while a strong spin turns at constant speed looking for targetSlot.
	 */
	private static boolean seeking = false;
	/**
	 * Rotation in degrees; slot n is centred at n * 40, so (wheelAngle + 20) / 40 gives the slot,
	 * with 9 folding back to 0.
	 */
	private static int wheelAngle = 0;
	private static int startAngle = 0;
	private static int spinSpeed;
	private static int initialSpeed;
	/**
	 * The raw charge is capped at maxPower, and the power used at release lies between minPower
	 * and 120.
	 */
	private static int maxPower = 90;
	private static int minPower = 12;
	private static int speedScale = 600;
	private static int resultY = 0;
	public static AudioPlayer resultSprite;
	private static AudioPlayer wheelIdleSprite;
	private static AudioPlayer fingerSprite;
	private static boolean slideDown;
	private static int headerY;
	private static boolean autoPlay = false;
	/**
	 * Candidates for a rolled bonus landing; the same three slots let the result panel slide down
	 * and share one outcome in applyResult.
	 */
	private static int[] bonusSlots = {6, 3, 0};
	private static boolean strongSpin = false;
	static AudioPlayer pointerSprite;
	static int power = 0;
	static boolean charging = false;
	private static int lastRotation = 0;
	/**
	 * When true, ends a charge in state 1 even if the released key is not chargeKey.
	 */
	static boolean released = false;
	private static int chargeKey = -1;
	/**
	 * Slot applied last; beginSpin starts the wheel at lastResult * 40 so it still shows that
	 * slot.
	 */
	private static int lastResult = 0;

	/**
	 * Creates the result, idle-wheel and finger sprites and resets the wheel to slot 0 in state 0;
	 * this must run before beginSpin, update or render use those sprites.
	 */
	public static void init()
	{
		resultSprite = new AudioPlayer();
		resultSprite.setSprite(Game.sprites[42]);

		wheelIdleSprite = new AudioPlayer();
		wheelIdleSprite.setSprite(Game.sprites[40]);
		wheelIdleSprite.x = halfWidth;
		wheelIdleSprite.y = halfHeight;

		fingerSprite = new AudioPlayer();
		fingerSprite.setSprite(Game.sprites[5]);

		lastResult = 0;
		wheelAngle = 0;
		state = 0;
		Game.animTick = 0;
	}

	/**
	 * Drops the sprites created by init and clears exit, so init has to run again before the
	 * screen is reused.
	 */
	public static void release() {
		resultSprite = null;
		wheelIdleSprite = null;
		fingerSprite = null;
		exit = false;
	}

	/**
	 * Queues the state for the next update and restarts the state timer; a negative argument
	 * changes nothing.
	 */
	private static void changeState(int state)
	{
		if (state < 0)
			return;
		nextstate = state;
		time = 0;
	}

	/**
	 * Each case ends the frame with break or return, and a changeState inside a case takes effect
	 * only on the next call.
	 */
	public static void update()
	{
		if (nextstate >= 0) {
			Game.forceRedraw = true;
			state = nextstate;
			nextstate = -1;
		}
		switch (state) {
		case 0: // wheel slides in
		{
			Game.forceRedraw = true;
			time += Game.frameDelta;
			// fadeAlpha becomes the alpha byte of the fill colour. It is capped at 184 (0xB8), the
			// same alpha the automatic result screen uses.
			if (fadeAlpha < 184) {
				fadeAlpha = 184 * time;
				if (fadeAlpha >= 184)
					fadeAlpha = 184;
			}
			// The header moves up from halfHeight and stops at 40.
			if (headerY > 40) {
				headerY -= (halfHeight - 40) * time;
				if (headerY < 40)
					headerY = 40;
			}

			// Each update moves the wheel 180 * time pixels toward the centre on each moving axis,
			// clamping so it never overshoots.
			int step = 180 * time;
			if (wheelDirX > 0) {
				wheelX += step;
				if (wheelX >= halfWidth)
					wheelX = halfWidth;
			} else if (wheelDirX < 0) {
				wheelX -= step;
				if (wheelX <= halfWidth)
					wheelX = halfWidth;
			}
			if (wheelDirY > 0) {
				wheelY += step;
				if (wheelY >= halfHeight)
					wheelY = halfHeight;
			} else if (wheelDirY < 0) {
				wheelY -= step;
				if (wheelY <= halfHeight)
					wheelY = halfHeight;
			}

			// While fadeout is below 255 the frame ends here; once it reaches 255 the wheel snaps
			// to the centre and the turn moves to charging with power cleared.
			if (fadeout < 255) {
				fadeout = 255 * time;
				if (fadeout >= 255)
					fadeout = 255;
				Game.setRotation(wheelAngle);
				break;
			}
			// settleRotation is raised only for the commitRotation call and lowered right after
			// it.
			if (!Game.settleRotation) {
				Game.settleRotation = true;
				Game.commitRotation(wheelAngle);
				Game.settleRotation = false;
			}

			wheelX = halfWidth;
			wheelY = halfHeight;
			headerY = 40;
			spinDirection = -1;
			prepareWheelInput(1);
			power = 0;
			slideDown = true;
			changeState(1);
			return;
		}

		case 1: // charging the spin
		{
			try {
				if (!Game.sfxOff && power == 0 && AudioPlayer.isPlaying(0) && AudioPlayer.currentTrack(0) == 18) {
					Game.stopChannel(0);
				}
			} catch (Exception exception) {}

			// The key released this frame, compared with chargeKey to detect the end of a charge.
			int key = Game.pollReleased();

			if (charging && (released || chargeKey == key)) {
				chargeKey = -1;
				released = false;
				// A release with more than 8 power spins the wheel; a weaker one cancels the
				// charge and keeps the wheel where it was.
				if (Math.abs(power) > 8) {
					changeState(2);

					// Power is rescaled from 0..maxPower to 0..120, then clamped to minPower..120.
					// Example: a full charge of 90 gives 120, so spinDuration is 1333 ms and
					// initialSpeed 800 degrees per second; a charge of 10 gives 13.
					if ((power = Math.abs(power) * 120 / maxPower) > 120)
						power = 120;
					else if (power < minPower)
						power = minPower;
					spinDuration = power * 1000 / maxPower;
					initialSpeed = power * speedScale / maxPower;
					// The wheel jumps back by power degrees, and the spin distance is measured
					// from that angle.
					startAngle = wheelAngle -= power;

					// A negative targetSlot means beginSpin did not pre-pick slot 8, so a bonus
					// slot may be rolled here. Either way the chosen slot is shifted by shiftSlot
					// for the current direction.
					if (targetSlot < 0) {
						int roll = Game.randomInt(0, 100);
						int chance;
						if (GameFlow.stepIndex == 0)
							chance = 30;
						else if (GameFlow.stepIndex == 1)
							chance = 15;
						else
							chance = 0;
						if (exit)
							chance = 1000;
						if (GameFlow.phase == 3)
							chance = 0;
						if (roll < chance) {
							int pick = Game.randomInt(0, bonusSlots.length - 1);
							targetSlot = shiftSlot(bonusSlots[pick]);
						}
					} else {
						targetSlot = shiftSlot(8);
					}

					seeking = false;
					// Power above 45 after rescaling makes a strong spin, the only kind that
					// steers onto targetSlot in state 2.
					if (power > maxPower >> 1)
						strongSpin = true;
					Game.setRotation(wheelAngle);
					Game.startEffect(0, 16, false);
				} else {
					power = 0;
					powerFill = 0;
					// Mode 2 only clears charging, leaving the pointer and idle sprite tracks as
					// they are.
					prepareWheelInput(2);
					Game.setRotation(wheelAngle);

					try {
						if (!Game.sfxOff && AudioPlayer.isPlaying(0) && AudioPlayer.currentTrack(0) == 18) {
							Game.stopChannel(0);
						}
					} catch (Exception exception) {}
				}
				wheelIdleSprite.setTrack(-1, -1);
				break;
			}

			// A charge starts only on one of four actions while not already charging, and that
			// action becomes chargeKey.
			int action = Game.pollAction();
			if (!charging && (action == 10 || action == 12 || action == 3 || action == 4)) {
				opa = true;
				prepareWheelInput(1);
				chargeKey = action;
				if (!charging)
					Game.startEffect(0, 18, false);
				if (!charging)
					Game.playEffect(26);
				charging = true;
				Game.forceRedraw = true;
				// Actions 10 and 3 spin with spinDirection 1, and 12 and 4 with -1. The angle then
				// moves by -spinDirection.
				spinDirection = action != 10 && action != 3 ? -1 : 1;
			}

			if (charging) {
				// power grows by 4 per update, so a full charge of 90 takes 23 updates; powerFill
				// grows by 4000 / 90 = 44 thousandths per update, keeping the bar in step.
				power += 4;
				if (power > maxPower) {
					power = maxPower;
					try {
						if (!Game.sfxOff && AudioPlayer.isPlaying(0) && AudioPlayer.currentTrack(0) == 18) {
							Game.stopChannel(0);
						}
					} catch (Exception exception) {}
				}

				if (powerFill < maxPower * 1000 / maxPower) {
					powerFill += 4000 / maxPower;
					if (powerFill > maxPower * 1000 / maxPower)
						powerFill = maxPower * 1000 / maxPower;
				}

				// The target rotation repeats on two updates in a row once power is capped, and
				// from then on it is applied with commitRotation.
				if (lastRotation == wheelAngle + power * spinDirection)
					Game.settleRotation = true;
				lastRotation = wheelAngle + power * spinDirection;

				if (Game.settleRotation) {
					Game.commitRotation(wheelAngle + power * spinDirection);
					break;
				}
				Game.setRotation(wheelAngle + power * spinDirection);
				break;
			}
			// Not charging: only the pointer and idle wheel animate.
			pointerSprite.update(Game.frameDelta);
			wheelIdleSprite.update(Game.frameDelta);
			return;
		}

		case 2: // wheel spinning
			time += Game.frameDelta;
			// A strong spin decelerates as usual, but once spinDuration has passed with a target
			// it either lands on it or turns to seeking; then it hands over to a normal spin from
			// 270 degrees per second.
			if (strongSpin) {
				if (seeking) {
					// keep turning at constant speed until the target slot is reached
					spinSpeed = 270 * Game.frameDelta / 1000;
					wheelAngle += spinSpeed * -spinDirection;
					wheelAngle %= 360;
					if (wheelAngle < 0)
						wheelAngle = 360 + wheelAngle;

					// Angles 340 to 359 give 9, which folds to slot 0.
					int slot = (wheelAngle + 20) / 40;
					if (slot > 8)
						slot = 0;
					if (slot == targetSlot) {
						seeking = false;
						time = spinDuration;
					}
				} else if ((spinSpeed = initialSpeed - 330 * time / 1000) > 0) {
					int travelled = (spinSpeed + initialSpeed >> 1) * time / 1000;
					wheelAngle = startAngle + -spinDirection * travelled;
					// The slot is tested only after a 10-degree nudge in the spin direction.
					if (time >= spinDuration && targetSlot > -1) {
						wheelAngle += 10 * -spinDirection;
						wheelAngle %= 360;
						if (wheelAngle < 0)
							wheelAngle = 360 + wheelAngle;

						int slot = (wheelAngle + 20) / 40;
						if (slot > 8)
							slot = 0;
						if (slot != targetSlot) {
							seeking = true;
						} else {
							seeking = false;
							time = spinDuration;
						}
					}
				}
				Game.setRotation(wheelAngle);
				// Ending the strong phase restarts time and the distance origin, so the normal
				// branch decelerates from 270 degrees per second and stops after about 818 ms.
				if (time >= spinDuration && !seeking) {
					strongSpin = false;
					time = 0;
					initialSpeed = 270;
					wheelAngle += 10 * -spinDirection;
					wheelAngle %= 360;
					if (wheelAngle < 0)
						wheelAngle = 360 + wheelAngle;

					startAngle = wheelAngle;
					Game.setRotation(wheelAngle);
					StringBuffer stringbuffer = new StringBuffer().append("result_fly:");
					int slot = (wheelAngle + 20) / 40;
					if (slot > 8)
						slot = 0;
					stringbuffer.append(slot);
					break;
				}
			} else {
				if ((spinSpeed = initialSpeed - 330 * time / 1000) > 0) {
					int travelled = (spinSpeed + initialSpeed >> 1) * time / 1000;
					wheelAngle = startAngle + -spinDirection * travelled;
					if (spinSpeed <= 5) {
						// snap away from the border between two slots
						int rest = wheelAngle % 40;
						if (wheelAngle >= 0) {
							if (rest >= 15 && rest <= 20)
								wheelAngle -= 20 - rest;
							else if (rest >= 21 && rest <= 25)
								wheelAngle += rest - 20;
						} else if (rest <= -15 && rest >= -20) {
							wheelAngle += rest + 20;
						} else if (rest <= -21 && rest >= -25) {
							wheelAngle -= -rest - 20;
						}
						Game.settleRotation = true;
					}
					Game.setRotation(wheelAngle);
					break;
				}
				// The spin has stopped, so the last angle is committed.
				if (Game.settleRotation) {
					Game.commitRotation(wheelAngle);
					Game.settleRotation = false;
				}
				try {
					if (AudioPlayer.isPlaying(0) && AudioPlayer.currentTrack(0) == 16) {
						Game.stopChannel(0);
					}
				} catch (Exception exception) {}
				// time still counts from the start of the state, so the wait lasts until the total
				// reaches 1000 ms.
				if (time < 1000) {
					time += Game.frameDelta;
					break;
				}
				// beginSpin sets the finger track to -1, so the result is computed the first time
				// this point is reached; setting track 3 below sends later updates to the branch
				// after it.
				if (fingerSprite.track < 0) {
					wheelAngle %= 360;
					if (wheelAngle < 0)
						wheelAngle = 360 + wheelAngle;

					// Signed distance from the result slot's centre, from -20 to 19. Example:
					// wheelAngle 85 gives -(20 - 25) = 5, which is five degrees past slot 2's centre
					// at 80.
					int offset = -(20 - (wheelAngle + 20) % 40);
					int slot = (wheelAngle + 20) / 40;
					if (slot > 8)
						slot = 0;
					slotIndex = slot;
					if (Game.trialMode && slotIndex == 8)
						slotIndex = 2;

					// The final wheel is drawn into Game.screenImage, not into the back buffer.
					Graphics graphics = Game.screenImage.getGraphics();
					Game.drawScene(graphics, halfWidth, halfHeight);
					Game.sprites[40].draw(graphics, 1, halfWidth, halfHeight, 0, 0, 0);

					boolean bonus = false;
					if (slotIndex == 6 || slotIndex == 3 || slotIndex == 0)
						bonus = true;
					// slideDown survives only if it was set when charging began, the slot is one
					// of the bonus slots and exit is clear.
					slideDown = slideDown && bonus && !exit;

					slotIconWidth = Game.sprites[20].frameWidth(slotIndex);
					slotIconHeight = Game.sprites[20].frameHeight(slotIndex);

					// position of the result slot on the wheel rim
					int tilt = offset * Game.ANGLE_FULL / 360;
					int cos = Game.lookup(Game.ANGLE_QUARTER - tilt);
					int sin = Game.lookup(tilt);
					int radius = HalfScreenHeight - 80;
					int dx = cos * radius + (Game.FIXED_ONE >> 1) >> 8;
					int dy = sin * radius + (Game.FIXED_ONE >> 1) >> 8;
					slotIconX = slotIconStartX = HalfScreenWidth - dx;
					slotIconY = slotIconStartY = HalfScreenHeight - dy;
					zoomAngle = offset + 180;
					fingerSprite.setTrack(3, 1);
					fingerSprite.x = slotIconStartX;
					fingerSprite.y = slotIconStartY;
					break;
				}

				fingerSprite.update(Game.frameDelta);
				changeState(3);
				Game.flashBacklight(1983);
			}
			break;

		case 3: // result slot zooms to the centre
			if (time < 120) {
				time += Game.frameDelta;
				if (time > 120)
					time = 120;
				// The result slot moves linearly from the rim position to the screen centre over
				// 120 ms, while zoomAngle falls from 180 to 0.
				slotIconX = slotIconStartX + (HalfScreenWidth - slotIconStartX) * time / 120;
				// Example: at time 60 the icon is halfway to the centre and zoomAngle is 90.
				slotIconY = slotIconStartY + (HalfScreenHeight - slotIconStartY) * time / 120;
				zoomAngle = 180 - 180 * time / 120;
				if (zoomAngle < 0)
					zoomAngle = 0;
				Game.forceRedraw = true;
				break;
			}
			// The result sprite now plays at panelTop, and showTimer allows it at most 36 updates
			// before the panel moves on.
			slideStep = 0;
			resultSprite.setTrack(slotIndex, 1);
			resultSprite.x = halfWidth;
			resultSprite.y = panelTop;
			resultY = panelTop;
			showTimer = 36;
			changeState(4);
			Game.startEffect(0, 17, false);
			Game.playAnim(Game.ANIM_RESULT, 1);
			// Slots 2 and 8 play a sound effect and show no message; the other seven slots show
			// their text.
			switch (slotIndex) {
			case 0:
				showMessage = true;
				messageId = 596;
				Game.playAnim(Game.ANIM_SLOT0, 1);
				break;

			case 1:
				showMessage = true;
				messageId = 598;
				Game.playAnim(Game.ANIM_SLOT1, 1);
				break;

			case 2:
				Game.playEffect(21);
				Game.playAnim(Game.ANIM_SLOT2, 1);
				break;

			case 3:
				showMessage = true;
				messageId = 595;
				Game.playAnim(Game.ANIM_SLOT3, 1);
				break;

			case 4:
				showMessage = true;
				messageId = 600;
				Game.playAnim(Game.ANIM_SLOT4, 1);
				break;

			case 5:
				showMessage = true;
				messageId = 599;
				Game.playAnim(Game.ANIM_SLOT5, 1);
				break;

			case 6:
				showMessage = true;
				messageId = 594;
				Game.playAnim(Game.ANIM_SLOT6, 1);
				break;

			case 7:
				showMessage = true;
				messageId = 597;
				Game.playAnim(Game.ANIM_SLOT7, 1);
				break;

			case 8:
				Game.playEffect(22);
				Game.playAnim(Game.ANIM_SLOT8, 1);
				break;
			}
			break;

		case 4: // showing the result
			Game.forceRedraw = true;
			showTimer--;
			resultSprite.update(Game.frameDelta);
			if (resultSprite.isFinished() || showTimer < 0) {
				if (showMessage)
					showMessage = false;
				time += Game.frameDelta;
				// The slide moves resultY from panelTop to panelBottom over eight updates,
				// slideStep 0, 2 ... 14, ending exactly at panelBottom; the turn is applied on the
				// update after slideDown clears.
				if (slideDown) {
					if (slideStep <= 14) {
						resultY = panelTop - (panelTop - panelBottom) * slideStep / 14;
						slideStep += 2;
						break;
					}
					slideDown = false;
					break;
				}
				// Only seat 0, when exit is clear, reports item 9 and resets its picked slot.
				if (Game.currentPlayer == 0 && !exit) {
					GameFlow.onItemUsed(9);
					Game.players[Game.currentPlayer].pickedSlot = 0;
				}
				lastSlot = slotIndex;
				Game.advanceRound();
				applyResult();
			}
			break;

		case 5: // automatic player's turn
			// Called on every update; playEmote does nothing once the player is highlighted.
			playEmote(27);

			if (Game.players[Game.currentPlayer].emote.isFinished()) {
				Game.players[Game.currentPlayer].highlighted = false;
				Game.players[Game.currentPlayer].emote.setTrack(-1, -1);
				// For an automatic player targetSlot is still what beginSpin set, so it is either
				// 8 or -1, and it is used without shiftSlot.
				if (targetSlot > -1)
					slotIndex = targetSlot;
				else
					slotIndex = Game.randomInt(0, 8);

				if (Game.trialMode && slotIndex == 8)
					slotIndex = 2;

				Game.startEffect(0, 17, false);
				// Slots 0, 1, 3, 6 and 7 answer with an emote and wait in state 7; slots 2, 4, 5
				// and 8 show the result panel in state 6.
				switch (slotIndex) {
				case 0:
					playEmote(30);
					changeState(7);
					break;

				case 1:
					playEmote(33);
					changeState(7);
					break;

				case 3:
					playEmote(39);
					changeState(7);
					break;

				case 6:
					playEmote(46);
					changeState(7);
					break;

				case 7:
					playEmote(49);
					changeState(7);
					break;

				default:
					if (slotIndex == 8) {
						Game.playEffect(22);
					} else if (slotIndex == 2) {
						Game.playEffect(21);
					} else if (slotIndex == 4) {
						showMessage = true;
						messageId = 600;
					} else if (slotIndex == 5) {
						showMessage = true;
						messageId = 599;
					}

					slideStep = 0;
					resultSprite.setTrack(slotIndex, 1);
					showTimer = 36;
					resultSprite.x = halfWidth;
					resultSprite.y = panelTop;
					resultY = panelTop;
					changeState(6);

					if (slotIndex == 6 || slotIndex == 3 || slotIndex == 0)
						slideDown = true;
					slotIconWidth = Game.sprites[20].frameWidth(slotIndex);
					slotIconHeight = Game.sprites[20].frameHeight(slotIndex);
					// The icon starts at the centre, so the move in state 6 only runs the zoom
					// count.
					slotIconX = slotIconStartX = HalfScreenWidth;
					slotIconY = slotIconStartY = HalfScreenHeight;
					zoomAngle = 180;
					break;
				}
			}
			break;

		case 6: // result of an automatic player
			if (time < 120) {
				time += Game.frameDelta;
				if (time > 120)
					time = 120;
				slotIconX = slotIconStartX + (HalfScreenWidth - slotIconStartX) * time / 120;
				slotIconY = slotIconStartY + (HalfScreenHeight - slotIconStartY) * time / 120;
				zoomAngle = 180 - 180 * time / 120;
				if (zoomAngle < 0)
					zoomAngle = 0;
				Game.forceRedraw = true;
				break;
			}
			// After the zoom, the result shows until its sprite finishes or 36 updates pass, then
			// the turn is applied.
			showTimer--;
			resultSprite.update(Game.frameDelta);
			if (resultSprite.isFinished() || showTimer < 0) {
				if (showMessage)
					showMessage = false;
				resultSprite.setTrack(-1, -1);
				applyResult();
			}
			break;

		case 7: // waiting for the player's emote
			// The turn is applied once the emote chosen in state 5 has finished.
			if (Game.players[Game.currentPlayer].emote.isFinished()) {
				applyResult();
			}
			break;
		}
	}

	/**
	 * For a human turn changeScreenFade draws the dimmed backdrop. For an automatic turn the frame
	 * only starts, with a fill only in state 6 on a forced redraw.
	 */
	public static void render() {
		if (autoPlay) {
			if (state == 6) {
				if (Game.forceRedraw) {
					Game.beginFrame();
					Game.clearClip();
					Game.setFadeColor(fadeAlpha << 24 | 0x54600);
					Game.fillArea(Game.backBuffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
				}
			} else {
				Game.beginFrame();
				Game.clearClip();
			}
		} else {
			changeScreenFade();
		}
		switch (state) {
		case 0:
			Game.drawScene(Game.backBuffer, wheelX, wheelY);
			Game.sprites[40].draw(Game.backBuffer, 1, wheelX, wheelY, 0, 0, 0);
			return;

		case 1: {
			Game.prepareFrame();
			Game.backBuffer.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			// The bar's left edge is half its width plus 12 pixels left of centre, at y 250.
			int barX = halfWidth - Game.sprites[30].frameWidth(0) / 2 - 12;
			// Before charging starts, the backdrop is redrawn every frame.
			if (!charging) {
				Game.forceRedraw = true;
				changeScreenFade();
			}
			Game.drawScene(Game.backBuffer, halfWidth, halfHeight);
			Game.sprites[40].draw(Game.backBuffer, 1, halfWidth, halfHeight, 0, 0, 0);
			if (!opa && GameFlow.phase == 1 && !Game.trialMode) {
				String hint = Game.textOf(710);
				hint = Game.fonts[1].wrap(hint, 140);
				Game.drawText(Game.backBuffer, 1, hint, halfWidth, 300, Graphics.HCENTER | Graphics.BOTTOM, -1);
			} else if (state <= 1) {
				Game.sprites[30].draw(Game.backBuffer, 0, barX, 250, 0, 0, 0);
			}
			// The filled frame is clipped to powerFill thousandths of its width; powerFill 500
			// shows its left half.
			if (charging) {
				// power bar is revealed by clipping its filled frame
				Game.backBuffer.setClip(barX, 250, powerFill * Game.sprites[30].frameWidth(0) / 1000,
						Game.sprites[30].frameHeight(0));
				if (state <= 1) {
					Game.sprites[30].draw(Game.backBuffer, 1, barX, 250, 0, 0, 0);
				}
			} else {
				if (state <= 1 && power == 0) {
					// The cursor shows only before any power has built up.
					Game.sprites[21].draw(Game.backBuffer, 0, halfWidth, halfHeight - Game.cursorOffset, 0, 0, 0);
				}
				if (state <= 1) {
					Game.sprites[40].draw(Game.backBuffer, 11, halfWidth, halfHeight, 0, 0, 0);
				}
			}
			Game.flushFrame();
			return;
		}
		case 2:
			Game.drawScene(Game.backBuffer, halfWidth, halfHeight);
			Game.sprites[40].draw(Game.backBuffer, 1, halfWidth, halfHeight, 0, 0, 0);
			return;

		case 3:
			// A nextstate of 4 means the zoom finished on this update, so this frame also calls
			// endFrame.
			if (nextstate == 4) {
				Game.sprites[20].draw(Game.backBuffer, slotIndex, slotIconX, slotIconY, 0, 0, 0);
				Game.endFrame();
				break;
			}
			Game.sprites[20].draw(Game.backBuffer, slotIndex, slotIconX, slotIconY, 0, 0, 0);
			return;

		case 4:
			// Update state 4 raises forceRedraw on every update, so this draws each frame.
			if (Game.forceRedraw) {
				Game.sprites[20].draw(Game.backBuffer, slotIndex, slotIconX, slotIconY, 0, 0, 0);
				if (resultSprite.isFinished()) {
					drawResult();
				} else {
					resultSprite.paint();
				}
				if (showMessage) {
					// The font palette is saved before the message is drawn and restored after it.
					int palette = Game.fonts[1].getPalette();
					String message = Game.textOf(messageId);
					message = Game.fonts[1].wrap(message, Screen.screenWidth - 10);
					Game.drawText(Game.backBuffer, 1, message, halfWidth, messageY, Graphics.HCENTER | Graphics.VCENTER, 2);
					Game.fonts[1].setPalette(palette);
				}
			}
			return;

		case 6:
			// The dimming fill runs only while the result sprite is still animating.
			if (!resultSprite.isFinished()) {
				Game.beginFrame();
				Game.clearClip();
				Game.setFadeColor(0xb8000000);
				Game.fillArea(Game.backBuffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
			}
			Game.sprites[20].draw(Game.backBuffer, slotIndex, slotIconX, slotIconY, 0, 0, 0);
			if (resultSprite.isFinished()) {
				drawResult();
			} else {
				resultSprite.paint();
			}
			if (showMessage) {
				int palette = Game.fonts[1].getPalette();
				String message = Game.textOf(messageId);
				message = Game.fonts[1].wrap(message, Screen.screenWidth - 10);
				Game.drawText(Game.backBuffer, 1, message, halfWidth, messageY, Graphics.HCENTER | Graphics.VCENTER, 2);
				Game.fonts[1].setPalette(palette);
			}
			break;
		}
	}

	/**
	 * Sets up one turn: resets timers and flags, places the wheel to one side by the player's
	 * kind, may pre-pick slot 8, and queues state 0 for mode 0 or state 5 with autoPlay for any
	 * other mode.
	 */
	public static void beginSpin() {
		Game.repaintAll = true;
		wheelAngle = lastResult * 40;
		wheelAngle %= 360;
		powerFill = 1;
		Game.settleRotation = false;
		slideDown = false;
		nextstate = -1;
		time = 0;
		slideStep = 0;
		showMessage = false;
		// With fadeout at 255, state 0 skips its ramp and moves to charging on its first update.
		fadeout = 255;
		// The wheel starts 180 pixels off-centre on the side given by the current player's kind.
		// wheelDirX and wheelDirY point back toward the centre.
		switch (Game.players[Game.currentPlayer].kind) {
		case 0:
			wheelX = halfWidth;
			wheelY = halfHeight + 180;
			wheelDirX = 0;
			wheelDirY = -1;
			break;

		case 1:
			wheelX = halfWidth - 180;
			wheelY = halfHeight;
			wheelDirX = 1;
			wheelDirY = 0;
			break;

		case 2:
			wheelX = halfWidth;
			wheelY = halfHeight - 180;
			wheelDirX = 0;
			wheelDirY = 1;
			break;

		case 3:
			wheelX = halfWidth + 180;
			wheelY = halfHeight;
			wheelDirX = -1;
			wheelDirY = 0;
			break;
		}
		wheelIdleSprite.setTrack(0, -1);
		fingerSprite.setTrack(-1, -1);
		headerY = halfHeight;

		targetSlot = -1;
		// Slot 8 is pre-picked with 15 in 100 odds, unless exit is set, slot 8 came up last round
		// or the phase is 3.
		if (!exit && lastSlot != 8 && GameFlow.phase != 3) {
			if (Game.randomInt(0, 100) < 15) {
				targetSlot = 8;
			}
		}

		if (Game.players[Game.currentPlayer].mode == 0) {
			Game.wheelActive = true;
			changeState(0);
			autoPlay = false;
			return;
		}
		autoPlay = true;
		changeState(5);
		Game.startEffect(0, 15, false);
	}

	/**
	 * Redraws only when forceRedraw or repaintAll is set: a black fill with alpha fadeAlpha, the
	 * header at headerY, then the current player with Player.hidden raised only for that redraw.
	 * It clears repaintAll.
	 */
	private static void changeScreenFade() {
		if (Game.forceRedraw || Game.repaintAll) {
			Game.beginFrame();
			Game.clearClip();
			Game.setFadeColor(fadeAlpha << 24 & 0xff000000);
			Game.fillArea(Game.backBuffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
			Game.sprites[41].draw(Game.backBuffer, 0, halfWidth, headerY, 0, 0, 0);
			Player.hidden = true;
			Game.players[Game.currentPlayer].redraw(true);
			Player.hidden = false;
			Game.players[Game.currentPlayer].drawTurnMarker();
			Game.repaintAll = false;
		}
	}

	// Shifts a slot by four positions against the spin direction, wrapping over nine slots
	private static int shiftSlot(int slot) {
		// Example: slot 8 becomes 3 when spinDirection is -1 and 4 when it is 1. A spinDirection of
		// 0 leaves the slot unchanged.
		if (spinDirection < 0) {
			// Example: slot 6 with direction -1 becomes 10, then wraps to 1.
			if ((slot += 4) > 8) {
				slot -= 9;
			}
		} else if (spinDirection > 0) {
			if ((slot -= 4) < 0) {
				slot += 9;
			}
		}
		return slot;
	}

	/**
	 * Always stops charging. Only mode 1 resets the cursor sprites, creating pointerSprite the
	 * first time.
	 */
	private static void prepareWheelInput(int mode) {
		charging = false;
		Game.sprites[40].frameWidth(0);
		int wheelHeight = Game.sprites[40].frameHeight(0);
		if (mode == 1) {
			if (pointerSprite == null) {
				pointerSprite = new AudioPlayer();
			}
			pointerSprite.setSprite(Game.sprites[21]);
			pointerSprite.setTrack(0, -1);
			pointerSprite.x = halfWidth;
			// The pointer sits 5 pixels inside the top edge of the wheel frame.
			pointerSprite.y = halfHeight - wheelHeight / 2 + 5;
			wheelIdleSprite.setTrack(0, -1);
		}
	}

	// Next player after the given one, skipping players in mode 2
	private static int nextPlayingSeat(int seat) {
		// Seats wrap over four; from seat 3 with seat 0 in mode 2 the result is 1.
		int next = (seat + 1) % 4;
		if (Game.players[next].mode == 2) {
			next = nextPlayingSeat(next);
		}
		return next;
	}

	public static void drawResult() {
		// Slot 2 has no result panel drawn.
		if (slotIndex != 2) {
			resultSprite.sprite.draw(Game.backBuffer, slotIndex, 3, halfWidth, resultY, 0, 0, 0);
		}
	}

	public static void clearResult()
	{
		// Also clears opa, so the charging hint can show again.
		slotIndex = -1;
		opa = false;
	}

	private static void playEmote(int anim) {
		if (Game.players[Game.currentPlayer].highlighted) {
			return;
		}
		// Kind 1 plays anim as given; every other kind plays anim + 2. In trial mode kind 1 takes
		// seat offset row 4 instead of its own seat's row.
		if (Game.players[Game.currentPlayer].kind == 1) {
			Game.players[Game.currentPlayer].emote.setTrack(anim, 1);
		} else {
			Game.players[Game.currentPlayer].emote.setTrack(anim + 2, 1);
		}
		if (Game.players[Game.currentPlayer].kind == 1 && Game.trialMode) {
			AudioPlayer emote = Game.players[Game.currentPlayer].emote;
			emote.x = Game.players[Game.currentPlayer].baseX + Layout.seatOffsets[4][0];
			emote.y = Game.players[Game.currentPlayer].baseY + Layout.seatOffsets[4][1];
			return;
		}
		AudioPlayer emote = Game.players[Game.currentPlayer].emote;
		emote.x = Game.players[Game.currentPlayer].baseX + Layout.seatOffsets[Game.currentPlayer][0];
		emote.y = Game.players[Game.currentPlayer].baseY + Layout.seatOffsets[Game.currentPlayer][1];
	}

	private static void applyResult()
	{
		// An exit skips the slot's outcome and goes to stage 16.
		if (exit)
		{
			Game.setStage(16);
			exit = false;
			return;
		}
		lastResult = slotIndex;
		switch (slotIndex)
		{
		// Slots 0, 3 and 6 share one outcome: stage 1, seat 0 marked done when it is the current
		// player, and the player started.
		case 0:
			Game.setStage(1);
			if (Game.currentPlayer == 0)
			{
				Game.players[Game.currentPlayer].done = true;
			}
			Game.players[Game.currentPlayer].start();
			return;

		case 1:
			Game.setStage(11);
			Game.players[Game.currentPlayer].startAnimation(3);
			return;

		case 2:
		{
			Game.setStage(13);
			if (!Game.trialMode)
			{
				Game.cardBase = 0;
			}
			// The grid has one more column than the largest hand among seat 0 and the seats 1 to 3
			// not in mode 2. Example: hands of 5, 7 and 3 give a 4 by 8 grid.
			int i = Game.players[0].hand.size;
			for (int j = 1; j < 4; j++)
			{
				if (Game.players[j].mode != 2 && Game.players[j].hand.size > i)
				{
					i = Game.players[j].hand.size;
				}
			}

			Game.grid = new Card[4][i + 1];
			Game.boardCol = 0;
			Game.boardRow = 0;
			Game.mode = 1;
			Game.rowActive = new boolean[4];
			for (int k = 0; k < Game.rowActive.length; k++)
			{
				Game.rowActive[k] = true;
			}
			return;
		}

		case 3:
			Game.setStage(1);
			if (Game.currentPlayer == 0)
			{
				Game.players[Game.currentPlayer].done = true;
			}
			Game.players[Game.currentPlayer].start();
			return;

		case 4:
			Game.setStage(12);
			Game.players[Game.currentPlayer].hand.phase = 0;
			Game.mode = 1;
			return;

		case 5:
			Game.setStage(7);
			// The swap goes to the next seat after the current one that is not in mode 2.
			GameFlow.swapSeat = nextPlayingSeat(Game.currentPlayer);
			Game.mode = 1;
			return;

		case 6:
			Game.setStage(1);
			if (Game.currentPlayer == 0)
			{
				Game.players[Game.currentPlayer].done = true;
			}
			Game.players[Game.currentPlayer].start();
			return;

		case 7:
			Game.setStage(11);
			Game.players[Game.currentPlayer].startAnimation(3);
			return;

		case 8:
			Game.setStage(14);
			// Slot 8 goes to stage 14 and resets the game.
			Game.resetGame();
			break;
		}
	}
}
