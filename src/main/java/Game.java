import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen: it loads the resources, runs the frame loop in its own thread, takes keys
 * and the pointer, and keeps the shared state the other classes read through its statics.
 */
final class Game extends Canvas implements Runnable {

	// Lifecycle

	static int exitCode = 0;
	private static GloftUNO2 midlet;
	private static Display display;
	private Thread thread;
	private boolean suspended;

	// Frame time, animation and randomness

	static int frameDelta = 40;
	static long frameTick = 0;
	static boolean frozen = false;
	static int animTick = 0;
	private static java.util.Random random = new java.util.Random();

	// Resources

	static Sprite[] sprites = new Sprite[54];
	static Sprite[] altSprites = new Sprite[33];
	static Sprite[] fonts = new Sprite[4];
	static Sprite idleSprite;
	private static String[] texts = new String[0];
	private static String soundPack;
	static int soundFormat = 0;

	// Drawing

	static Image screenImage;
	static Graphics backBuffer;
	static boolean forceRedraw = true;
	static boolean repaintAll = true;
	static boolean hasFocusAnim = false;
	static boolean needsRefresh = false;
	static boolean inMenu = true;
	static boolean overlayOn = false;
	static boolean overlayDone = false;
	private static int fadeColor = 0;
	private static int[] fadeRow = new int[Screen.screenWidth];
	private static int drawColor = -1;

	// Input: codes 1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 7 the soft keys, 8 and 13 the
	// keys 2 and 8, 10 to 12 the keys 4 to 6, 9 and 14 the star and pound keys

	private static int pressedCode = 0;
	private static int releasedCode = 0;
	private static int nextPressed = 0;
	private static int nextReleased = 0;
	private static int tapX = -1;
	private static int tapY = -1;
	static int cursorX = -1;
	static int cursorY = -1;
	static boolean paused = false;
	static boolean fastMode = false;

	// Screens: currentScreen is the top-level screen, tableStage the stage of the match

	static int currentScreen = 0;
	static int tableStage = 0;
	static int mode = 0;
	static int turnState = -1;
	static int pickState = 0;
	static boolean wheelActive = false;
	static ItemState currentItem = null;
	static int selectedStage = -1;
	static int selectedAchievement = -1;

	// The match

	static Player[] players = new Player[4];
	static int currentPlayer = 0;
	static boolean twoPlayer = false;
	static boolean trialMode = false;
	static ItemList deck;
	static ItemList discardPile;
	static int topRank = -1;
	static int topSuit = -1;
	static Card focusCard;
	static Card holdCard;
	static Card headCard;
	static int delay = 0;
	static int stageLeft = 0;
	static Action action = new Action();
	static Action pendingAction = null;
	static int drawCounter = 0;
	static int turnResult = 0;
	static boolean autoPlay = false;
	static int ruleMode = 0;
	static int lockState = 0;
	static boolean isReady = false;
	static boolean hintsOn = true;
	static boolean showHint = true;
	static boolean bonusReady = false;
	static int offsetX = 0;
	static int offsetY = 0;
	static int[] scores = new int[5];
	static ItemList[] shipCounts = new ItemList[4];
	static AudioPlayer hud;
	static AudioPlayer pointer;
	static AudioPlayer overlay;
	static AudioPlayer[] buttonImages = new AudioPlayer[1];
	static int hintId = -1;

	// The board of stage 13

	static Card[][] grid;
	static int boardCol = 0;
	static int boardRow = 0;
	static boolean[] rowActive;
	static int cardBase = 0;

	// The spin wheel

	static final int ANGLE_FULL = 1024;
	static final int ANGLE_QUARTER = ANGLE_FULL / 4;
	static final int FIXED_ONE = 256;
	static final int ANIM_RESULT = 0;
	static final int ANIM_SLOT0 = 1;
	static final int ANIM_SLOT1 = 2;
	static final int ANIM_SLOT2 = 3;
	static final int ANIM_SLOT3 = 4;
	static final int ANIM_SLOT4 = 5;
	static final int ANIM_SLOT5 = 6;
	static final int ANIM_SLOT6 = 7;
	static final int ANIM_SLOT7 = 8;
	static final int ANIM_SLOT8 = 9;
	private static int[] sine = new int[ANGLE_QUARTER + 1];
	static boolean settleRotation = false;
	private static int rotation = 0;
	static int cursorOffset = 60;

	// Stages, bonus rounds and rewards

	static int drawFourRule = 0;
	static int drawToMatchRule = 0;
	static int specialRule = 0;
	static int maxLevel = 5;
	static int[] counts = new int[4];
	static int goal = 0;
	static int[] doneCounts = new int[4];
	static int[] hitCounts = new int[4];
	static Object bonusItem = null;
	static boolean busy = false;
	static int[] totals = new int[4];
	static String[] labels = new String[4];

	// Records: counters, coins and the player's name

	static final int stageCountBase = 0;
	/**
	 * Counter layout: stage counts from 0, achievement counts from 12, options from 36, rules 39
	 * to 46, seats 47 to 50, avatar parts 51 to 67 and the editor's owned bits 68 to 74. All of
	 * these lie within the 80 counters.
	 */
	static final int achievementCountBase = 12;
	static final int cellBase = stageCountBase;
	private static final int countTotal = 80;
	private static int[] counters = new int[countTotal];
	static int coinBalance = 0;
	static final int textKey = 2;
	private static final String storeName = "records";

	// Sound options

	static boolean sfxOff = false;
	static boolean musicOff = false;
	static int musicTrack = -1;
	static boolean musicPending = false;
	static int soundId = 26;

	// Avatars: per seat the part choices, per part its sprite and frame bases

	static int[][] slotInfo = new int[4][17];
	static int[][] partOffsets = new int[17][4];
	static int[][] icons = new int[50][17];
	static int[][] slotRanges = new int[0][5];
	static int[][] slotIds = new int[0][];
	static boolean[][] slotFixed = new boolean[0][];
	static int[] slotKinds = new int[0];

	static {
		for (int i = 0; i <= ANGLE_QUARTER; i++) {
			// Quarter-wave sine table, rounded to the nearest step: index 128 (45 degrees) gives
			// 0.7071 * 256 + 0.5, stored as 181; index 256 gives 256.
			sine[i] = (int) (Math.sin(i * Math.PI / 2 / ANGLE_QUARTER) * FIXED_ONE + 0.5);
		}
	}

	/**
	 * The last card played: its rank as code and its colour as value.
	 */
	static final class Action {
		final Move move = new Move();
	}

	static final class Move {
		int rank = -1;
		int colour = -1;

		/**
		 * A number card; the action cards 10 to 14 are not.
		 */
		boolean isValid() {
			// Ranks 10 to 14 are the action and wild cards; 15 to 19 count as number cards here.
			return rank < 10 || rank > 14;
		}
	}

	/**
	 * Full screen mode gives the canvas the whole display, so soft keys and pointer reach it.
	 */
	Game(GloftUNO2 midlet, Display display) {
		Game.midlet = midlet;
		Game.display = display;
		setFullScreenMode(true);
	}

	// Lifecycle

	void init() {
		screenImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
		backBuffer = screenImage.getGraphics();
		loadResources();
		AudioPlayer.init(0);
		// The 33 sounds are all loaded once, at start.
		for (int id = 0; id < 33; id++) {
			AudioPlayer.load("snd", id, false);
		}
		loadRecords();
		// Record 2 holds the player's name. Surrounding spaces are trimmed before it is shown as
		// seat 0's label.
		labels[0] = loadText(textKey).trim();
		resetLabels();
		SlotLayout.initRows();
		SlotLayout.buildSlots();
		SlotLayout.buildRowFour();
		for (int i = 0; i < 4; i++) {
			players[i] = new Player();
			players[i].kind = i;
			shipCounts[i] = new ItemList();
		}
		// showScreen(MAIN) builds row 5 before loadOptions runs, so loadOptions finds the option
		// slots and sets them.
		showScreen(MAIN);
		loadOptions();
		// Music starts on the first frame of the loop, and only when the option leaves it on.
		musicPending = !musicOff;
	}

	void start() {
		display.setCurrent(this);
		exitCode = 0;
		thread = new Thread(this);
		thread.start();
	}

	void pause() {
		suspended = true;
		AudioPlayer.stopAll();
	}

	/**
	 * The loop and the sound go on after a pause.
	 */
	void resume() {
		// Only a paused game resumes, so a showNotify without a pause leaves the sound as it is.
		if (suspended) {
			suspended = false;
			AudioPlayer.restart();
			repaintAll = true;
		}
	}

	protected void showNotify() {
		resume();
	}

	public void run() {
		long last = System.currentTimeMillis();
		// The loop runs until exitCode turns negative, which confirming the exit question does.
		// The sound then stops and the MIDlet is told it is destroyed.
		while (exitCode >= 0) {
			long now = System.currentTimeMillis();
			// The step is capped at 200 ms, so a stall or a pause moves the animations at most 200
			// ms at once.
			frameDelta = (int) Math.min(now - last, 200);
			last = now;
			// While suspended the loop still sleeps and keeps measuring frameDelta. The first
			// frame after a resume therefore gets a short step.
			if (!suspended) {
				frameTick++;
				takeInput();
				if (musicPending && !musicOff) {
					musicPending = false;
					musicTrack = 0;
					startEffect(0, musicTrack, true);
				}
				updateFrame();
				paintFrame(backBuffer);
				repaint();
				serviceRepaints();
			}
			long spent = System.currentTimeMillis() - now;
			try {
				// Aims at a 40 ms frame but always sleeps at least 10 ms. A 25 ms frame sleeps 15
				// ms; a 60 ms frame sleeps 10 ms.
				Thread.sleep(Math.max(10, 40 - spent));
			} catch (InterruptedException e) {
			}
		}
		AudioPlayer.stopAll();
		midlet.notifyDestroyed();
	}

	/**
	 * Steps the current screen by one frame.
	 */
	static void updateFrame() {
		if (currentScreen == TABLE || currentScreen == RESULT) {
			updateTable();
		} else if (currentScreen == EDITOR) {
			updateEditor();
		}
		updateMenu();
	}

	/**
	 * Draws the current screen into the back buffer; the whole screen is drawn every frame.
	 */
	static void paintFrame(Graphics g) {
		// The whole screen is redrawn each frame, so repaintAll stays on while drawing and is
		// cleared at the end.
		repaintAll = true;
		clearScreen(g);
		if (wheelOn && currentScreen == TABLE) {
			InputState.render();
			if (!resultAnim.isFinished()) {
				resultAnim.paint();
				resultAnim.update(frameDelta);
			}
		} else if (currentScreen == TABLE || currentScreen == RESULT) {
			paintTable(g);
		} else if (currentScreen == EDITOR) {
			paintEditor(g);
		} else if (menu != null) {
			menu.paint(g);
		}
		if (currentScreen == CONFIRM) {
			drawText(g, 1, fonts[1].wrap(textOf(question), 220), Screen.halfWidth, 150, Graphics.HCENTER | Graphics.BOTTOM, 0);
		} else if (currentScreen == HELP) {
			drawText(g, 2, fonts[2].wrap(textOf(717), 220), 10, 10, Graphics.LEFT | Graphics.TOP, 0);
		}
		// Row 1 is skipped here and drawn after all the other rows, so the table's row and its
		// extra layer lie on top.
		for (int row = 0; row < SlotLayout.slots.length; row++) {
			if (row != 1) {
				SlotLayout.drawRow(row, g);
			}
		}
		if (SlotLayout.slots[1] != null) {
			SlotLayout.drawRow(1, g);
			SlotLayout.drawRowOne(g);
		}
		// The hint counts down one per painted frame; 50 frames is about 2 s at 40 ms a frame.
		// overlayDone turns on in the frame it runs out.
		if (hintTime > 0 && --hintTime == 0) {
			overlayDone = true;
		}
		if (drawnTime > 0) {
			drawnTime--;
		}
		repaintAll = false;
		forceRedraw = false;
	}

	// Menus: each screen shows some SlotLayout slots; focus moves over them in order

	static final int MAIN = 0;
	static final int OPTIONS = 1;
	static final int SETUP = 2;
	static final int RULES = 3;
	static final int EDITOR = 8;
	static final int STAGES = 15;
	static final int ACHIEVEMENTS = 16;
	static final int CONFIRM = 20;
	static final int HELP = 21;
	static final int TABLE = 24;
	static final int RESULT = 27;

	/**
	 * Row and index of each slot the screen shows, in focus order.
	 */
	private static int[][] shown = new int[0][];
	private static int focus = -1;
	private static int question;
	private static int onYes;
	private static int backTo;
	static FocusMenu menu;
	private static final int stageNames = 182;

	// Where options are kept among the counters
	static final int optionBase = 36;
	/**
	 * 36 + 3 = 39; the following bases are 47, 51 and then ownedBase 68.
	 */
	static final int ruleBase = optionBase + 3;
	static final int seatBase = ruleBase + 8;
	static final int avatarBase = seatBase + 4;

	/**
	 * Rows 3 and 5 serve the menus, rows 1 and 2 the match setup and the table; both write row 0
	 * from index 13 on.
	 */
	private static void useRows(boolean table) {
		// Rows 1 and 2 and row 5 are never built at once. Switching to either set clears the
		// other, and row 0 from index 13 on, first.
		if (table && SlotLayout.slots[1] == null) {
			SlotLayout.clearRowZero();
			SlotLayout.slots[5] = null;
			SlotLayout.buildRowsTwoOne();
			inMenu = false;
		} else if (!table && SlotLayout.slots[5] == null) {
			if (SlotLayout.slots[1] != null) {
				SlotLayout.clearSlots();
				SlotLayout.slots[2] = null;
			}
			SlotLayout.buildRowFive();
			inMenu = true;
		}
	}

	static void showScreen(int id) {
		// The previous screen's slots are hidden before the new ones are placed. Slots shared
		// between screens are placed again below.
		for (int i = 0; i < shown.length; i++) {
			SlotLayout.hideSlot(shown[i][0], shown[i][1]);
		}
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
		currentScreen = id;
		repaintAll = true;
		focus = -1;
		// The code and the tap that opened this screen are dropped, so they don't act again on the
		// new screen in the same frame.
		pressedCode = 0;
		tapX = -1;
		switch (id) {
		case MAIN:
			useRows(false);
			shown = new int[6][];
			for (int i = 0; i < 6; i++) {
				shown[i] = place(5, i, 20, 50 + i * 38);
			}
			break;
		case OPTIONS:
			useRows(false);
			shown = new int[7][];
			for (int i = 0; i < 3; i++) {
				shown[i] = place(0, 13 + i, 20, 40 + i * 34);
			}
			for (int i = 0; i < 4; i++) {
				shown[3 + i] = place(0, 20 + i, 20, 150 + i * 34);
			}
			loadOptions();
			break;
		case SETUP:
			useRows(true);
			shown = new int[7][];
			for (int i = 0; i < 4; i++) {
				shown[i] = place(1, 8 + i, 20, 40 + i * 34);
			}
			shown[4] = place(1, 7, 20, 180);
			shown[5] = place(1, 22, 20, 214);
			shown[6] = place(1, 6, 20, 248);
			loadOptions();
			break;
		case RULES:
			useRows(true);
			shown = new int[9][];
			for (int i = 1; i < 9; i++) {
				shown[i - 1] = place(2, i, 20, 24 + (i - 1) * 30);
			}
			shown[8] = place(2, 0, 20, 266);
			loadOptions();
			break;
		case CONFIRM:
			shown = new int[][] { place(4, 0, 40, 180), place(4, 1, 140, 180) };
			break;
		case STAGES:
		case ACHIEVEMENTS:
			useRows(false);
			shown = new int[0][];
			buildList(id);
			break;
		case TABLE:
			// The table shows its four colour buttons only while a wild waits for its colour.
			// tryPlay calls showScreen(TABLE) for that.
			shown = new int[choosingColour() ? 4 : 0][];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = place(1, 12 + i, 10 + i * 56, 150);
			}
			break;
		default:
			shown = new int[0][];
		}
		// Row 0 slots 5 and 6 are the soft keys and 7 to 10 the arrow buttons. They are hidden and
		// then placed again on every screen but the table.
		for (int i = 5; i < 11; i++) {
			SlotLayout.hideSlot(0, i);
		}
		if (id == TABLE) {
			SlotLayout.placeSlot(1, 20, 130, 222);
		} else if (SlotLayout.slots[1] != null) {
			SlotLayout.hideSlot(1, 20);
		}
		if (id != TABLE) {
			SlotLayout.placeSlot(0, 5, 30, Screen.screenHeight - 10);
			SlotLayout.placeSlot(0, 6, Screen.screenWidth - 30, Screen.screenHeight - 10);
			for (int i = 0; i < 4; i++) {
				// Four arrow buttons 28 apart along the bottom. tap() turns them into the codes 3,
				// 4, 1 and 2.
				SlotLayout.placeSlot(0, 7 + i, 66 + i * 28, Screen.screenHeight - 20);
			}
		}
		moveFocusTo(0);
	}

	private static int[] place(int row, int id, int x, int y) {
		SlotLayout.placeSlot(row, id, x, y);
		return new int[] { row, id };
	}

	private static void moveFocusTo(int index) {
		// An index outside the shown slots is ignored. With nothing shown, focus stays -1.
		if (index < 0 || index >= shown.length) {
			return;
		}
		if (focus >= 0 && focus < shown.length) {
			GameObject old = SlotLayout.getSlot(shown[focus][0], shown[focus][1]);
			// The old slot goes back to phase 0 only from phase 1, so a slot in any other phase
			// keeps it.
			if (old.isPhase((byte) 1)) {
				old.setPhase((byte) 0);
			}
		}
		focus = index;
		SlotLayout.focusSlot(shown[focus][0], shown[focus][1]);
	}

	private static void press(int row, int id) {
		GameObject slot = SlotLayout.getSlot(row, id);
		// Only a slot with flag 1 that is not already in phase 3 or 4 is pressed. Pressing twice
		// before it is handled does nothing more.
		if (slot != null && slot.hasFlag(1) && !slot.isPhase((byte) 3) && !slot.isPhase((byte) 4)) {
			slot.setPhase((byte) 3);
			if (!(slot instanceof FrameSprite)) {
				playEffect(26);
			}
		}
	}

	static void updateMenu() {
		int code = pollAction();
		if (tapX >= 0) {
			code = tap(tapX, tapY);
		}
		if (currentScreen == EDITOR) {
			if (code == 6) {
				press(0, 5);
			}
		} else if (menu != null) {
			menu.update();
			// Up and left, with the keys 2 and 4, move back in a list; down and right, with 8 and
			// 6, move on. Fire, key 5 and the right soft key pick.
			if (code == 1 || code == 8 || code == 3 || code == 10) {
				menu.moveFocus(false);
			} else if (code == 2 || code == 13 || code == 4 || code == 12) {
				menu.moveFocus(true);
			} else if (code == 5 || code == 11 || code == 7) {
				onListPick();
			} else if (code == 6) {
				press(0, 5);
			}
		} else if (shown.length > 0) {
			// The table's colour buttons and a question's answers stand in a row: left and right move over them.
			boolean sideways = currentScreen == TABLE || currentScreen == CONFIRM;
			// Wraps at both ends: up from the first slot focuses the last.
			if (code == 1 || code == 8 || sideways && (code == 3 || code == 10)) {
				moveFocusTo(focus > 0 ? focus - 1 : shown.length - 1);
				startEffect(0, 25, false);
			} else if (code == 2 || code == 13 || sideways && (code == 4 || code == 12)) {
				moveFocusTo(focus < shown.length - 1 ? focus + 1 : 0);
				startEffect(0, 25, false);
			} else if (code == 5 || code == 11 || code == 7) {
				press(shown[focus][0], shown[focus][1]);
			} else if ((code == 3 || code == 4 || code == 10 || code == 12)
					&& SlotLayout.getSlot(shown[focus][0], shown[focus][1]) instanceof FrameSprite) {
				press(shown[focus][0], shown[focus][1]);
			} else if (code == 6) {
				press(0, 5);
			}
		} else if (code == 6 || code == 7) {
			// With nothing shown, soft key code 6 presses row 0 slot 5 and code 7 presses slot 6.
			press(0, code - 1);
		}
		for (int row = 0; row < SlotLayout.slots.length; row++) {
			GameObject[] slots = SlotLayout.slots[row];
			for (int id = 0; slots != null && id < slots.length; id++) {
				if (slots[id] != null && slots[id].hasFlag(1)) {
					slots[id].update();
				}
			}
		}
		// Only the first active slot is handled in a frame. Pressed slots are reset before onPress
		// because onPress may rebuild the screen.
		for (int row = 0; row < SlotLayout.slots.length; row++) {
			GameObject[] slots = SlotLayout.slots[row];
			for (int id = 0; slots != null && id < slots.length; id++) {
				if (slots[id] != null && SlotLayout.isActiveSlot(row, id)) {
					SlotLayout.resetPressedSlots();
					int screenBefore = currentScreen;
					onPress(row, id);
					// Focus is drawn again only when the screen stayed the same; a new screen has
					// already set its own.
					if (currentScreen == screenBefore && focus >= 0 && focus < shown.length) {
						SlotLayout.focusSlot(shown[focus][0], shown[focus][1]);
					}
					return;
				}
			}
		}
	}

	/**
	 * A tap focuses and presses the slot under it; the arrows and soft keys give their key codes.
	 * In a list or the editor's choices a tap focuses the entry under it, and a tap on the focused
	 * entry picks it.
	 */
	private static int tap(int x, int y) {
		for (int i = 0; i < 4; i++) {
			// The arrows are tested first and give their codes instead of pressing a slot.
			if (inside(SlotLayout.getSlot(0, 7 + i), x, y)) {
				return new int[] { 3, 4, 1, 2 }[i];
			}
		}
		for (int i = 5; i < 7; i++) {
			GameObject key = SlotLayout.getSlot(0, i);
			// The soft keys are hit-tested around posX and posY as a centre, half the width and
			// height each way. The other slots are tested as boxes from posX and posY.
			if (key.hasFlag(1) && Math.abs(x - key.posX) * 2 < key.width && Math.abs(y - key.posY) * 2 < key.height) {
				return i + 1;
			}
		}
		for (int i = 0; i < shown.length; i++) {
			if (inside(SlotLayout.getSlot(shown[i][0], shown[i][1]), x, y)) {
				// On the table a tap presses a colour button without moving the focus.
				if (currentScreen != TABLE) {
					moveFocusTo(i);
				}
				press(shown[i][0], shown[i][1]);
				// A tap that pressed a slot gives no key code, so nothing else acts on it this
				// frame.
				return 0;
			}
		}
		// These three screens always have a menu while they are shown, and the viewport is its x,
		// y, width and height.
		if ((currentScreen == STAGES || currentScreen == ACHIEVEMENTS || currentScreen == EDITOR) && x >= menu.viewport[0] && y >= menu.viewport[1]
				&& x < menu.viewport[0] + menu.viewport[2] && y < menu.viewport[1] + menu.viewport[3]) {
			// Widgets off the screen keep old places; each entry's place follows from the focused one's.
			onItems = true;
			ListNode node = menu.focusedNode;
			// The shift between the focused widget's screen place and its node's list place. Every
			// node is placed with that same shift.
			int left = ((Widget) node.item).x - node.x;
			int top = ((Widget) node.item).y - node.y;
			while (node.prev != null) {
				node = node.prev;
			}
			for (; node != null; node = node.next) {
				if (x >= left + node.x && y >= top + node.y && x < left + node.x + node.width && y < top + node.y + node.height) {
					if (node == menu.focusedNode) {
						return 5;
					}
					// The menu's update hands the focus to a selected entry.
					((Widget) node.item).selected = true;
					startEffect(0, 25, false);
				}
			}
		}
		return 0;
	}

	static boolean inside(GameObject slot, int x, int y) {
		return slot != null && slot.hasFlag(1) && x >= slot.posX && y >= slot.posY && x < slot.posX + slot.width
				&& y < slot.posY + slot.height;
	}

	private static void ask(int textId, int yesAction) {
		question = textId;
		onYes = yesAction;
		backTo = currentScreen;
		showScreen(CONFIRM);
	}

	/**
	 * What each pressed entry does.
	 */
	static void onPress(int row, int id) {
		// Row 0 slot 5 is the left soft key and slot 6 the right one, on every screen.
		if (row == 0 && id == 5) {
			back();
			return;
		}
		if (row == 0 && id == 6) {
			if (menu != null) {
				onListPick();
			} else if (focus >= 0 && focus < shown.length) {
				press(shown[focus][0], shown[focus][1]);
			}
			return;
		}
		switch (currentScreen) {
		case MAIN:
			switch (id) {
			case 0:
				startMatch(0);
				break;
			case 1:
				showScreen(STAGES);
				break;
			case 2:
				showScreen(SETUP);
				break;
			case 3:
				showScreen(EDITOR);
				openEditor();
				break;
			case 4:
				showScreen(OPTIONS);
				break;
			case 5:
				// Text 2 is the exit question; answer 0 ends the loop.
				ask(2, 0);
				break;
			}
			break;
		case OPTIONS:
			if (id >= 13 && id <= 15) {
				saveOptions();
			} else if (id == 20) {
				showScreen(ACHIEVEMENTS);
			} else if (id == 21) {
				showScreen(HELP);
			} else if (id == 22) {
				ask(3, 1);
			} else if (id == 23) {
				showScreen(MAIN);
			}
			break;
		case SETUP:
			if (id >= 8 && id <= 11) {
				saveOptions();
			} else if (id == 7) {
				showScreen(RULES);
			} else if (id == 22) {
				startMatch(2);
			} else if (id == 6) {
				showScreen(MAIN);
			}
			break;
		case RULES:
			if (id == 0) {
				startMatch(2);
			} else {
				saveOptions();
			}
			break;
		case CONFIRM:
			if (id == 0) {
				confirmed();
			} else {
				showScreen(backTo);
			}
			break;
		case TABLE:
			onTablePress(row, id);
			break;
		case EDITOR:
			if (row == 3) {
				onItems = false;
				showTab(id);
			}
			break;
		}
	}

	private static void confirmed() {
		switch (onYes) {
		case 0:
			exitCode = -1;
			break;
		case 1:
			// Resetting clears all 80 counters, so the options, rules, seats, avatar, owned
			// choices, stages and achievements go back to zero with the coins.
			for (int i = 0; i < countTotal; i++) {
				counters[i] = 0;
			}
			resetLabels();
			coinBalance = firstCoins;
			saveRecords();
			loadOptions();
			showScreen(OPTIONS);
			break;
		case 2:
			leaveTable();
			break;
		}
	}

	/**
	 * The left soft key: one screen up.
	 */
	static void back() {
		switch (currentScreen) {
		case MAIN:
			ask(2, 0);
			break;
		case RULES:
			showScreen(SETUP);
			break;
		case ACHIEVEMENTS:
		case HELP:
			showScreen(OPTIONS);
			break;
		case CONFIRM:
			showScreen(backTo);
			break;
		case TABLE:
			// Leaving a match is asked first; the yes answer (2) leaves the table.
			ask(718, 2);
			break;
		case RESULT:
			leaveTable();
			break;
		case EDITOR:
			leaveEditor();
			break;
		default:
			showScreen(MAIN);
		}
	}

	/**
	 * Option values are the shown values of their FrameSprites, kept among the counters.
	 */
	private static int valueOf(int row, int id) {
		// Every option slot is a FrameSprite; its value is the entry of values at its current
		// index.
		FrameSprite option = (FrameSprite) SlotLayout.getSlot(row, id);
		return option.values[option.valueIndex];
	}

	private static void loadOptions() {
		// Sound, music and hints are stored as "off" flags, so zero counters in a fresh record
		// mean all on.
		sfxOff = getCount(optionBase) != 0;
		setMusicOff(getCount(optionBase + 1) != 0);
		hintsOn = getCount(optionBase + 2) == 0;
		if (SlotLayout.slots[5] != null) {
			((FrameSprite) SlotLayout.getSlot(0, 13)).selectValue(sfxOff ? 0 : 1);
			((FrameSprite) SlotLayout.getSlot(0, 14)).selectValue(musicOff ? 0 : 1);
			((FrameSprite) SlotLayout.getSlot(0, 15)).selectValue(hintsOn ? 1 : 0);
		}
		if (SlotLayout.slots[2] != null) {
			for (int i = 0; i < 8; i++) {
				((FrameSprite) SlotLayout.getSlot(2, 1 + i)).selectValue(getCount(ruleBase + i));
			}
			for (int i = 0; i < 4; i++) {
				((FrameSprite) SlotLayout.getSlot(1, 8 + i)).selectValue(getCount(seatBase + i) + (i == 0 ? 0 : 1));
			}
		}
	}

	private static void saveOptions() {
		if (currentScreen == OPTIONS) {
			sfxOff = valueOf(0, 13) == 0;
			musicOff = valueOf(0, 14) == 0;
			hintsOn = valueOf(0, 15) == 1;
			setCount(optionBase, sfxOff ? 1 : 0);
			setCount(optionBase + 1, musicOff ? 1 : 0);
			setCount(optionBase + 2, hintsOn ? 0 : 1);
		} else if (currentScreen == RULES) {
			for (int i = 0; i < 8; i++) {
				setCount(ruleBase + i, valueOf(2, 1 + i));
			}
		} else if (currentScreen == SETUP) {
			for (int i = 0; i < 4; i++) {
				// The inverse of loadOptions: seats 1 to 3 store their value minus 1.
				setCount(seatBase + i, valueOf(1, 8 + i) - (i == 0 ? 0 : 1));
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Lists: the stages and the achievements, each a FocusMenu of widgets

	private static void buildList(int id) {
		menu = new FocusMenu();
		if (id == STAGES) {
			// Three cells fill the viewport within its offsets and the next lies outside it, so
			// FocusMenu scrolls by whole cells; the labels above and below the cells fit in.
			menu.setViewport(8, 50, 225, 120, 5, 20);
			// Cells are 75 apart and 65 wide, laid out in one row.
			menu.scrollDirections = 6;
			for (int i = 0; i < GameFlow.stageTable.length; i++) {
				LevelCell cell = new LevelCell();
				cell.index = i;
				cell.x = i * 75;
				cell.y = 0;
				cell.width = 65;
				cell.height = 65;
				cell.normalFrame = 14;
				cell.selectedFrame = 14;
				cell.textId = stageNames + i;
				cell.maximum = GameFlow.stageTable[i].length - 1;
				// A cleared stage is past all its steps, which the label shows as cleared.
				cell.count = getCount(stageCountBase + i) > 0 ? cell.maximum + 1 : 0;
				// Here focused marks a stage whose previous stage has no clear yet, and onListPick
				// won't start such a stage. Stage 0 is never marked.
				cell.focused = i > 0 && getCount(stageCountBase + i - 1) == 0;
				cell.dirty = true;
				menu.addItem(cell);
			}
			Widget.normalSprite = 9;
			Widget.baseSprite = -1;
			Widget.baseFrame = 11;
			Widget.selectedBaseFrame = 10;
			menu.focusByIndex(selectedStage > 0 ? selectedStage : 0);
		} else {
			// Three panels fill the viewport within its offsets, as the cells above.
			menu.setViewport(0, 10, Screen.screenWidth, 262, 10, 5);
			menu.scrollDirections = 9;
			menu.verticalPad = 86;
			for (int i = 0; i < GameFlow.shopItems.length; i++) {
				InfoPanel panel = new InfoPanel();
				panel.index = i;
				panel.x = 0;
				panel.y = i * 86;
				panel.width = 213;
				panel.height = 80;
				int count = getCount(achievementCountBase + i);
				// A negative achievement count shows text 525 instead of progress. Otherwise the
				// count is shown against the item's first entry, as "3 / 10".
				panel.focused = count < 0;
				panel.text = count < 0 ? textOf(525) : count + " / " + GameFlow.shopItems[i][0];
				panel.dirty = true;
				menu.addItem(panel);
			}
			// focusByIndex scrolls to an entry's x, not its y, so this list opens at its top.
			menu.focusByIndex(0);
		}
		// Finds the visible entries before the list is first painted.
		menu.update();
	}

	private static int focusedIndex() {
		return menu.focusedNode == null ? 0 : ((Widget) menu.focusedNode.item).index;
	}

	private static void onListPick() {
		if (currentScreen == STAGES) {
			selectedStage = focusedIndex();
			LevelCell cell = (LevelCell) menu.focusedNode.item;
			// A marked stage is picked but not started.
			if (!cell.focused) {
				startStage(selectedStage);
			}
		} else {
			selectedAchievement = focusedIndex();
		}
	}

	// Resources

	private static void loadResources() {
		texts = readLines("/text.txt");
		String[] lines = readLines("/sprites.txt");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// sprites.txt holds one "index spec" per line, with '#' for comments and a leading '*'
			// for the alternate table. A line without a space, or with an index that is not a
			// number or out of range, throws out of init.
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			boolean alt = line.charAt(0) == '*';
			int space = line.indexOf(' ');
			int index = Integer.parseInt(line.substring(alt ? 1 : 0, space));
			(alt ? altSprites : sprites)[index] = new Sprite(line.substring(space + 1));
		}
		// Every entry not named in the file gets a plain 24 by 24 sprite, so no slot of either
		// table is ever null.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == null) {
				sprites[i] = new Sprite("24 24");
			}
		}
		for (int i = 0; i < altSprites.length; i++) {
			if (altSprites[i] == null) {
				altSprites[i] = new Sprite("24 24");
			}
		}
		int[] colors = { 0xFFFFFF, 0xFFE020, 0xC0C0C0 };
		fonts[0] = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), colors);
		fonts[1] = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), colors);
		fonts[2] = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), colors);
		fonts[3] = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), colors);
		idleSprite = sprites[4];
		resultAnim = new AudioPlayer(sprites[41], Screen.halfWidth, Screen.halfHeight - 40);
		// The card size comes from frame 0 of sprite 8, so Card.width and Card.height follow the
		// resource.
		Card.width = sprites[8].frameWidth(0);
		Card.height = sprites[8].frameHeight(0);
		Card.spacing = 12;
		Card.spacingOffset = 4;
		overlay = new AudioPlayer();
	}

	/**
	 * Lines of a UTF-8 resource, or none when it is missing.
	 */
	static String[] readLines(String name) {
		// A missing resource and an I/O error both give no lines.
		byte[] data = readResource(name);
		if (data == null) {
			return new String[0];
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding where UTF-8 is not supported.
			text = new String(data);
		}
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// Splits at '\n' and drops a trailing '\r'. Text ending in a newline gets no empty last
		// line, and an empty file gives no lines.
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static byte[] readResource(String name) {
		InputStream in = Game.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops at the end of the stream (-1) and also on a read of 0 bytes.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * Selects the folder of resources the next readSound reads from.
	 */
	static void setSoundPack(String name) {
		soundPack = name;
	}

	static byte[] readSound(int id) {
		soundFormat = 0;
		return readResource("/" + soundPack + "/" + id + ".wav");
	}

	static String mediaType(int format) {
		return "audio/x-wav";
	}

	// Text

	static String textOf(int id) {
		// An id outside the text table reads as the empty string.
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/**
	 * Puts the number where the template has %d.
	 */
	static String formatText(int value, String template) {
		// Only the first %d is replaced: "Coins: %d" with 120 gives "Coins: 120". Without %d the
		// number is appended after a space.
		int at = template.indexOf("%d");
		if (at < 0) {
			return template + " " + value;
		}
		return template.substring(0, at) + value + template.substring(at + 2);
	}

	static void drawText(Graphics g, int font, String text, int x, int y, int anchor, int palette) {
		if (text == null || font < 0 || font >= fonts.length || fonts[font] == null) {
			return;
		}
		Sprite f = fonts[font];
		// Palette -1 draws with the font's current palette.
		if (palette != -1) {
			f.setPalette(palette);
		}
		f.drawString(g, text, x, y, anchor);
	}

	// Drawing helpers

	/**
	 * A translucent panel: the fill's alpha byte blends it over what is drawn; a border colour
	 * other than 0 outlines it.
	 */
	static void fillRect(int x, int y, int w, int h, int fillARGB, int borderRGB) {
		// fillArea reads the fade colour, so it is swapped in for the panel and then put back. A
		// fade set through setFadeColor survives the call.
		int saved = fadeColor;
		fadeColor = fillARGB;
		fillArea(backBuffer, x, y, w, h);
		fadeColor = saved;
		if (borderRGB != 0) {
			backBuffer.setColor(borderRGB);
			backBuffer.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * An opaque box in one colour with an outline in another.
	 */
	static void drawRect(int x, int y, int w, int h, int fillRGB, int borderRGB) {
		backBuffer.setColor(fillRGB);
		backBuffer.fillRect(x, y, w, h);
		backBuffer.setColor(borderRGB);
		backBuffer.drawRect(x, y, w - 1, h - 1);
	}

	static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * The bar behind the player's name and coins, at the top right.
	 */
	static void drawBar(int x, int y, int anchor) {
		// Half-transparent black (alpha 0x80), 150 wide, ending at x and two pixels taller than a
		// text row above and below.
		fillRect(x - 150, y - 2, 150, fonts[2].getRowHeight() + 4, 0x80000000, 0xFFFFFF);
	}

	static int selectedIndex(int seat) {
		return labels[seat] != null ? seat : -1;
	}

	static void drawMenuBackground(Graphics g, int x, int y, int w, int h) {
		// With a draw colour set, the panel is that colour at alpha 0xC0; otherwise it is black at
		// alpha 0x60.
		fillRect(x, y, w, h, drawColor >= 0 ? 0xC0000000 | drawColor : 0x60000000, 0);
	}

	static void drawMenuFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(drawColor >= 0 ? drawColor : 0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void setDrawColor(int color) {
		drawColor = color;
	}

	/**
	 * Only the screen's own menu is open; any other is folded to its band.
	 */
	static boolean isMenuHidden(FocusMenu other) {
		return other == menu;
	}

	static boolean isMenuShown(FocusMenu other) {
		return other == menu;
	}

	static int getMenuCount() {
		return menu != null ? 1 : 0;
	}

	/**
	 * Clips the drawing to the visible strip of an overlapped card.
	 */
	static void clipArea(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	static void refresh() {
		clearClip();
	}

	/**
	 * Cards show which of them can't be played while hints are on and the person is to play.
	 */
	static void updateShowHint() {
		showHint = hintsOn && players[currentPlayer].mode == 0;
	}

	/**
	 * The union of two rectangles given as corners, as x0, y0, x1, y1.
	 */
	static int[] clampBounds(int x0, int y0, int x1, int y1, int bx0, int by0, int bx1, int by1) {
		return new int[] { Math.min(x0, bx0), Math.min(y0, by0), Math.max(x1, bx1), Math.max(y1, by1) };
	}

	// The wheel's drawing

	/**
	 * Sine in FIXED_ONE units of an angle in ANGLE_FULL units.
	 */
	static int lookup(int angle) {
		// Java's % keeps the sign, so a negative angle is brought into 0..1023 here: -10 becomes
		// 1014.
		angle %= ANGLE_FULL;
		if (angle < 0) {
			angle += ANGLE_FULL;
		}
		// The other three quarters are mirrored from the table. For example, 300 reads sine[212],
		// and 600 reads -sine[88].
		if (angle <= ANGLE_QUARTER) {
			return sine[angle];
		} else if (angle <= 2 * ANGLE_QUARTER) {
			return sine[2 * ANGLE_QUARTER - angle];
		} else if (angle <= 3 * ANGLE_QUARTER) {
			return -sine[angle - 2 * ANGLE_QUARTER];
		}
		return -sine[ANGLE_FULL - angle];
	}

	static void setRotation(int degrees) {
		rotation = degrees;
		forceRedraw = true;
	}

	static void commitRotation(int degrees) {
		setRotation(degrees);
	}

	/**
	 * The wheel, turned by the rotation: nine slots of 40 degrees with their icons on the rim.
	 */
	static void drawScene(Graphics g, int cx, int cy) {
		int radius = Screen.halfHeight - 60;
		g.setColor(0x202060);
		g.fillArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
		g.setColor(0xFFFFFF);
		g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
		for (int slot = 0; slot < 9; slot++) {
			// Degrees become ANGLE_FULL units: slot 1 at rotation 0 gives (40 + 20) * 1024 / 360 =
			// 170. The +20 puts the dividing lines halfway between the icons.
			int angle = (rotation + slot * 40 + 20) * ANGLE_FULL / 360;
			// lookup(ANGLE_QUARTER - a) is the cosine, and >> 8 divides by FIXED_ONE. Both terms
			// are subtracted, so angle 0 points left of the centre and angles grow upward on
			// screen.
			g.drawLine(cx, cy, cx - (lookup(ANGLE_QUARTER - angle) * radius >> 8), cy - (lookup(angle) * radius >> 8));
			int iconAngle = (rotation + slot * 40) * ANGLE_FULL / 360;
			int iconX = cx - (lookup(ANGLE_QUARTER - iconAngle) * (radius - 24) >> 8);
			int iconY = cy - (lookup(iconAngle) * (radius - 24) >> 8);
			sprites[20].draw(g, slot, iconX, iconY, 0, 0, 0);
		}
	}

	/**
	 * The wheel's result animations, played over the wheel.
	 */
	static void playAnim(int id, int loops) {
		resultAnim.setTrack(id, loops);
	}

	private static AudioPlayer resultAnim = new AudioPlayer();

	static void clearClip() {
		backBuffer.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

	static void setFadeColor(int argb) {
		fadeColor = argb;
	}

	/**
	 * Blends the fade colour, with its alpha, over the area.
	 */
	static void fillArea(Graphics g, int x, int y, int w, int h) {
		// Clipped to the screen first. A panel starting at x = -10 with width 50 is drawn from x 0
		// with width 40. A panel wholly off screen draws nothing.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		w = Math.min(w, Screen.screenWidth - x);
		h = Math.min(h, Screen.screenHeight - y);
		if (w <= 0 || h <= 0) {
			return;
		}
		if (w > fadeRow.length) {
			fadeRow = new int[w];
		}
		for (int i = 0; i < w; i++) {
			fadeRow[i] = fadeColor;
		}
		for (int row = 0; row < h; row++) {
			// Rows are drawn one at a time from one reused row buffer. drawRGB with processAlpha
			// true blends the colour by its alpha byte.
			g.drawRGB(fadeRow, 0, w, x, y + row, w, 1, true);
		}
	}

	static void prepareFrame() {
		clearClip();
	}

	static void flushFrame() {
		clearClip();
		forceRedraw = false;
	}

	static void endFrame() {
		flushFrame();
	}

	// Random numbers

	/**
	 * A number from lo to hi, both included.
	 */
	static int randomInt(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// Clearing the sign bit keeps the remainder non-negative. With lo 1 and hi 6 the result is
		// 1 plus a value from 0 to 5. An empty or reversed range gives lo.
		return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
	}

	// Input

	static int pollAction() {
		return pressedCode;
	}

	static int pollReleased() {
		return releasedCode;
	}

	static boolean isPressed(int code) {
		return pressedCode == code;
	}

	static int codeOf(int keyCode, int gameAction) {
		// Key codes are checked before game actions. The keys 2, 4, 5, 6 and 8 therefore get their
		// own codes even where getGameAction maps them to directions or fire. -6 and -7 are taken
		// as the soft keys.
		switch (keyCode) {
		case -6:
			return 6;
		case -7:
			return 7;
		case KEY_NUM2:
			return 8;
		case KEY_NUM4:
			return 10;
		case KEY_NUM5:
			return 11;
		case KEY_NUM6:
			return 12;
		case KEY_NUM8:
			return 13;
		case KEY_STAR:
			return 9;
		case KEY_POUND:
			return 14;
		}
		switch (gameAction) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return 0;
	}

	private int gameActionOf(int keyCode) {
		// getGameAction throws IllegalArgumentException for a key code that is not valid; such a
		// key gets action 0 and so code 0.
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Hands the keys and the tap that came since the last frame to this frame.
	 */
	static void takeInput() {
		// Keys and taps arrive on the event thread into the next* fields and pressedAt. They are
		// moved here once per frame, so every screen sees the same code during a frame. Of two
		// presses between frames only the last is kept.
		pressedCode = nextPressed;
		releasedCode = nextReleased;
		nextPressed = 0;
		nextReleased = 0;
		tapX = -1;
		tapY = -1;
		// The tap's coordinates travel as one array, so x and y are always taken from the same
		// press.
		if (pressedAt != null) {
			tapX = pressedAt[0];
			tapY = pressedAt[1];
			pressedAt = null;
		}
	}

	private static int[] pressedAt;

	protected void keyPressed(int keyCode) {
		nextPressed = codeOf(keyCode, gameActionOf(keyCode));
	}

	protected void keyReleased(int keyCode) {
		nextReleased = codeOf(keyCode, gameActionOf(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		cursorX = x;
		cursorY = y;
		pressedAt = new int[] { x, y };
	}

	protected void pointerDragged(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	protected void pointerReleased(int x, int y) {
		cursorX = -1;
		cursorY = -1;
		InputState.released = true;
	}

	// Sound

	static void startEffect(int channel, int id, boolean loop) {
		AudioPlayer.playTrack(channel, id, loop ? 0 : 1, 0, 100);
	}

	static void playEffect(int id) {
		startEffect(0, id, false);
	}

	static void playSound(int id, int times) {
		AudioPlayer.playTrack(0, id, times, 0, 100);
	}

	/**
	 * Stops what the channel plays.
	 */
	static void stopChannel(int channel) {
		AudioPlayer.stopSlot(channel);
	}

	static void setMusicOff(boolean off) {
		musicOff = off;
		if (off) {
			AudioPlayer.stopSlot(0);
		}
	}

	/**
	 * Lights the screen up for the given milliseconds.
	 */
	static void flashBacklight(int duration) {
		if (display != null) {
			display.flashBacklight(duration);
		}
	}

	// Records

	static int getCount(int index) {
		// An index outside 0..79 reads as 0.
		return index >= 0 && index < countTotal ? counters[index] : 0;
	}

	static void setCount(int index, int value) {
		// Out-of-range indexes are ignored, and the store is written only when the value changes.
		// Each change rewrites the whole record, so the loops in saveOptions may write several
		// times.
		if (index >= 0 && index < countTotal && counters[index] != value) {
			counters[index] = value;
			saveRecords();
		}
	}

	static void addReward(int coins) {
		coinBalance += coins;
		saveRecords();
	}

	/**
	 * A text kept in the record store; the player's name is record textKey.
	 */
	static String loadText(int record) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				// Record ids start at 1 and are given in order, so the number of records tells
				// whether the id exists. When it does not, or on any error, the default name from
				// text 125 is returned.
				if (store.getNumRecords() >= record) {
					return new String(store.getRecord(record), "UTF-8");
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return textOf(125);
	}

	private static boolean firstStart = true;
	/**
	 * The coins of a first start and of a reset of the records.
	 */
	private static final int firstCoins = 1000;

	/**
	 * Reads the coins and counters; a first start gets 1000 coins.
	 */
	private static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				// Record 1 holds the coins, then the 80 counters, each a 4-byte int: 4 + 80 * 4 =
				// 324 bytes. If a shorter record stops the reading early, the counters not reached
				// keep their values.
				if (store.getNumRecords() >= 1) {
					DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
					coinBalance = in.readInt();
					// firstStart is cleared as soon as the coins are read. A record that ends
					// after them still keeps its coins rather than the starting 1000.
					firstStart = false;
					for (int i = 0; i < countTotal; i++) {
						counters[i] = in.readInt();
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		if (firstStart) {
			coinBalance = firstCoins;
		}
	}

	static void saveRecords() {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			out.writeInt(coinBalance);
			for (int i = 0; i < countTotal; i++) {
				out.writeInt(counters[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				// Record 1 is written or added before the name record. On an empty store the data
				// therefore gets id 1 and the name gets id textKey (2).
				if (store.getNumRecords() >= 1) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
				if (store.getNumRecords() < textKey) {
					// No record 2 exists yet, so loadText returns the default name, and that
					// becomes the stored name.
					byte[] name = loadText(textKey).getBytes("UTF-8");
					store.addRecord(name, 0, name.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// The table: a match from the deal to its winner

	private static int penalty = 0;
	private static int thinking = 0;
	private static boolean passing = false;
	private static boolean landed = false;
	private static boolean jumpIn = false;
	private static int jumpSeat = 0;
	private static int chosenColour = 1;
	private static int price = 0;
	private static int roundWinner = -1;
	private static boolean matchOver = false;
	private static boolean drewThisTurn = false;
	private static final int[] deckRanks = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 11, 12, 12, 15, 16, 17, 18, 19 };

	/**
	 * Phase 0 is a quick match at a flat price, 2 a custom match with the setup's seats and rules,
	 * 1 a stage step and 3 a bonus round; the price is paid from the coins.
	 */
	static void startMatch(int phase) {
		// Mode per seat: 0 the person, 2 empty, others the computer. A quick match puts the person
		// at seat 0 against three computer seats.
		int[] modes = { 0, 1, 1, 1 };
		if (phase == 2) {
			int playing = 0;
			for (int i = 0; i < 4; i++) {
				modes[i] = getCount(seatBase + i) + (i == 0 ? 0 : 1);
				playing += modes[i] == 2 ? 0 : 1;
			}
			// A custom match needs at least two seats that are not empty; otherwise nothing starts
			// and nothing is paid.
			if (playing < 2) {
				return;
			}
		}
		if (phase == 0 || phase == 2) {
			GameFlow.setPhase(phase);
		}
		if (phase == 0) {
			GameFlow.stepIndex = 0;
			GameFlow.setKind(0);
			GameFlow.stackingRule = 0;
			GameFlow.jumpInRule = 0;
			drawFourRule = 1;
			drawToMatchRule = 0;
			specialRule = 0;
		}
		if (phase == 2) {
			GameFlow.stepIndex = getCount(ruleBase);
			GameFlow.setKind(getCount(ruleBase + 1));
			// A goal of 0 in the rules means 250 points.
			goal = getCount(ruleBase + 2) > 0 ? getCount(ruleBase + 2) : 250;
			for (int i = 0; i < totals.length; i++) {
				totals[i] = goal;
			}
			GameFlow.stackingRule = getCount(ruleBase + 3);
			drawFourRule = getCount(ruleBase + 4);
			drawToMatchRule = getCount(ruleBase + 5);
			specialRule = getCount(ruleBase + 6);
			GameFlow.jumpInRule = getCount(ruleBase + 7);
		}
		// Flag C of 2 is the 7-0 rule.
		GameFlow.clearFlags();
		if (specialRule == 2) {
			GameFlow.addFlag(2, false);
		}
		price = GameFlow.computeCost(false);
		// With too few coins hint 5 is shown, and nothing is paid or changed.
		if (price > coinBalance) {
			setHint(5);
			return;
		}
		coinBalance -= price;
		saveRecords();
		for (int i = 0; i < 4; i++) {
			doneCounts[i] = 0;
			hitCounts[i] = 0;
			players[i] = new Player();
			players[i].kind = i;
			players[i].mode = modes[i];
			players[i].level = GameFlow.stepIndex;
			players[i].slotIndex = i;
		}
		// True when any of seats 1 to 3 is played by a person too.
		twoPlayer = modes[1] == 0 || modes[2] == 0 || modes[3] == 0;
		matchOver = false;
		useRows(true);
		showScreen(TABLE);
		wheelReady = false;
		deal();
	}

	static void startStage(int stage) {
		GameFlow.setPhase(1);
		GameFlow.loadStage(stage, 0);
		startMatch(1);
	}

	/**
	 * A new round: the full deck, seven cards to every seat that plays, and the first number card
	 * turned.
	 */
	static void deal() {
		setStage(0);
		offsetX = 0;
		offsetY = 0;
		pickState = 0;
		drawCounter = 0;
		for (int i = 0; i < 4; i++) {
			Player p = players[i];
			p.level = GameFlow.stepIndex;
			p.hit = false;
			p.held = false;
			p.mustSkip = false;
			p.drawTwoDue = false;
			p.drawFourDue = false;
			p.forced = false;
			p.hand = new ItemList();
			p.hand.mode = i;
			p.hand.context = p;
			p.stock = null;
			p.selected = null;
			p.pickedSlot = -1;
			p.setupSprites(i);
		}
		deck = new ItemList();
		deck.mode = 4;
		deck.context = players[0];
		discardPile = new ItemList();
		discardPile.mode = 5;
		discardPile.context = players[0];
		// Each colour gets 21 cards: 0 and 1 to 9 once, 10 to 12 twice, and 15 to 19 once. That is
		// 84, plus four each of 13 and 14 in colour 0, 92 cards in all.
		for (int colour = 1; colour <= 4; colour++) {
			for (int i = 0; i < deckRanks.length; i++) {
				deck.addWithMode(deckRanks[i], colour);
			}
		}
		for (int i = 0; i < 4; i++) {
			deck.addWithMode(13, 0);
			deck.addWithMode(14, 0);
		}
		currentPlayer = 0;
		// startMatch made sure at least two seats play, so this stops within the four seats.
		while (players[currentPlayer].mode == 2) {
			currentPlayer++;
		}
		GameFlow.clockwise = true;
		GameFlow.gameOver = false;
		GameFlow.resetTarget();
		GameFlow.swapSeat = -1;
		InputState.clearResult();
		hud = new AudioPlayer(sprites[20], Screen.halfWidth + 30, Screen.halfHeight - 40);
		pointer = new AudioPlayer(sprites[21], 0, 0);
		buttonImages[0] = null;
		penalty = 0;
		pendingAction = null;
		passing = false;
		landed = false;
		jumpIn = false;
		wheelOn = false;
		resultActing = false;
		hideColours();
		delay = 0;
		focusCard = null;
		Card.movingCount = 0;
		roundWinner = -1;
		// Empty seats get no cards.
		for (int i = 0; i < 4; i++) {
			if (players[i].mode != 2) {
				players[i].drawCards(7);
			}
		}
		int first = 0;
		// The first card from the head with rank 0 to 9 is turned. At most 28 cards are dealt and
		// 40 have such ranks, so at least 12 remain.
		while (deck.get(first).rank > 9) {
			first++;
		}
		Card top = deck.get(first);
		ItemList.move(deck, first, discardPile, 0);
		top.selectAnimation(true, 7, 4, discardPile);
		headCard = top;
		topRank = top.rank;
		topSuit = top.colour;
		action.move.rank = topRank;
		action.move.colour = topSuit;
		if (GameFlow.isKindFour()) {
			for (int i = 0; i < 4; i++) {
				players[i].initHint();
			}
		}
		setStage(1);
		players[currentPlayer].beginTurn();
		thinking = thinkTime();
		drewThisTurn = false;
	}

	/**
	 * Fills the draw pile again from the discard pile, all but its top card.
	 */
	static void refillDeck() {
		// The top card of the discard pile is its tail. Cards are moved from the head, so the top
		// card stays where it is.
		while (discardPile.size > 1) {
			Card card = discardPile.head;
			card.selected = false;
			card.active = false;
			ItemList.move(discardPile, 0, deck, deck.size);
			card.setPosition(2, Layout.DECK_DRAW_Y);
		}
		headCard = discardPile.head;
	}

	/**
	 * Plays a card from the seat's hand (or stock) onto the discard pile.
	 */
	static void play(Player p, Card card, int colour) {
		// Seat 0 plays from its stock when the card is in it; every other play comes from the
		// hand.
		ItemList from = p.stock != null && p.kind == 0 && p.stock.indexOf(card) < p.stock.size && p.stock.size > 0
				&& p.stock.get(p.stock.indexOf(card)) == card ? p.stock : p.hand;
		p.choice = from.indexOf(card);
		// A wild (colour 0) takes the colour passed in; any other card keeps its own.
		chosenColour = card.colour != 0 ? card.colour : colour;
		// Only the person's plays at seat 0 count towards achievements.
		if (p.kind == 0 && p.mode == 0) {
			countPlay(card.rank, p.drawTwoDue || p.drawFourDue);
		}
		p.drawTwoDue = false;
		p.drawFourDue = false;
		if (GameFlow.isFastInput() && (card.rank == 7 || card.rank == 0)) {
			GameFlow.swapSeat = GameFlow.nextSeat();
		}
		headCard = discardPile.tail;
		p.discardTo(card);
		p.setSelected(null);
		p.updateHighlights(topRank, topSuit);
	}

	/**
	 * The achievements the person's plays count.
	 */
	private static void countPlay(int rank, boolean stacked) {
		int[] items = { 10, 4, 7, 1, 14 };
		// Ranks 10 to 14 map to the achievement ids 10, 4, 7, 1 and 14 in turn.
		if (rank >= 10 && rank <= 14) {
			GameFlow.onItemUsed(items[rank - 10]);
		}
		if (stacked) {
			GameFlow.onItemUsed(19);
		}
		if (jumpIn) {
			GameFlow.onItemUsed(11);
		}
	}

	/**
	 * Called by the card that lands on the discard pile.
	 */
	static void recordPlacement(int rank, int suit, Card card) {
		topRank = rank;
		// A wild lands with suit 0, so the top colour becomes the one chosen in play.
		topSuit = suit == 0 ? chosenColour : suit;
		action.move.rank = rank;
		action.move.colour = topSuit;
		GameFlow.triggerEvent(rank);
		landed = true;
	}

	/**
	 * What the landed card does; then the turn passes.
	 */
	private static void applyLanded() {
		Player p = players[jumpIn ? jumpSeat : currentPlayer];
		// The seat wins when both the hand and the stock are empty.
		if (p.hand.size == 0 && (p.stock == null || p.stock.size == 0)) {
			roundWon(p.kind);
			return;
		}
		if (p.hand.size == 1) {
			p.onLastCard();
		}
		if (jumpIn) {
			// A card played by jumping in doesn't spin the wheel.
			jumpIn = false;
			GameFlow.stopAnimation();
			return;
		}
		if (GameFlow.jumpInRule == 1 && GameFlow.findTarget(currentPlayer)) {
			Player target = players[GameFlow.getSelected()];
			GameFlow.applyMove(topRank, target);
			if (target.mode != 0) {
				jumpInWith(target);
			}
			return;
		}
		if (GameFlow.isAnimating()) {
			return;
		}
		applyEffect();
	}

	/**
	 * What the top card does to the next seat; then the turn passes.
	 */
	private static void applyEffect() {
		int next = GameFlow.nextSeat();
		switch (topRank) {
		case 10:
			GameFlow.clockwise = !GameFlow.clockwise;
			hud.setTrack(GameFlow.clockwise ? 2 : 3, 1);
			break;
		case 11:
			players[next].mustSkip = true;
			break;
		case 12:
			players[next].drawTwoDue = true;
			queueAction(action, 2);
			break;
		case 14:
			// Without rule 1 a wild draw four puts no penalty on the next seat.
			if (drawFourRule == 1) {
				players[next].drawFourDue = true;
				queueAction(action, 2);
			}
			// A wild draw four, like a wild, names the colour chosen.
		case 13:
			// For colours 1 to 4 this is the text of colour button 12 to 15.
			setHint(SlotLayout.getSlot(1, 11 + topSuit).textId);
			break;
		case 0:
		case 7:
			if (GameFlow.isFastInput()) {
				GameFlow.swapSeat = next;
			}
			break;
		}
		// The turn passes only while the table is in stage 1; other stages pass it themselves.
		if (tableStage == 1) {
			passTurn();
		}
	}

	/**
	 * The seat that holds the same card jumps in with it.
	 */
	private static void jumpInWith(Player target) {
		jumpIn = true;
		jumpSeat = target.kind;
		Card card = target.hand.get(target.pickedSlot);
		// The seat jumps in only when its picked card is playable.
		if (card != null && card.playable > 0) {
			play(target, card, card.colour);
		}
	}

	/**
	 * Two seats trade their hands.
	 */
	static void swapHands(int a, int b) {
		if (a < 0 || b < 0 || a == b) {
			return;
		}
		ItemList first = players[a].hand;
		players[a].hand = players[b].hand;
		players[b].hand = first;
		// Each hand is told its new owner, so the hands keep drawing in their seats after the
		// trade.
		players[a].hand.mode = a;
		players[a].hand.context = players[a];
		players[b].hand.mode = b;
		players[b].hand.context = players[b];
		players[a].hand.reset();
		players[b].hand.reset();
		players[a].setSelected(null);
		players[b].setSelected(null);
		if (players[0].mode == 0 && (a == 0 || b == 0)) {
			GameFlow.onItemUsed(13);
		}
	}

	private static void passTurn() {
		passing = true;
		// Ten frames go by before nextTurn, about 0.4 s at 40 ms a frame.
		delay = 10;
	}

	/**
	 * Computer seats take longer over a turn at the slower speeds.
	 */
	private static int thinkTime() {
		// In frames: 60, 35 or 20, about 2.4 s, 1.4 s or 0.8 s.
		return GameFlow.isNarrow() ? 60 : GameFlow.isMediumTile() ? 35 : 20;
	}

	private static void nextTurn() {
		players[currentPlayer].finishTurn();
		currentPlayer = GameFlow.nextSeat();
		players[currentPlayer].beginTurn();
		thinking = thinkTime();
		drewThisTurn = false;
	}

	/**
	 * Adds the draw penalty a 12 (two cards) or a 14 (four cards) puts on the next seat; they
	 * stack while stacking is on.
	 */
	static void queueAction(Action queued, int count) {
		pendingAction = queued;
		// A 14 weighs double: with count 2, a 12 adds 2 and a 14 adds 4. Stacked, a 12 and then a
		// 14 owe 6.
		penalty += queued.move.rank == 14 ? 2 * count : count;
	}

	private static void takePenalty(Player p) {
		p.drawTwoDue = false;
		p.drawFourDue = false;
		p.drawCards(penalty);
		onDrawn(p.kind, penalty);
		// The penalty is zeroed after drawing, so the next stack starts from nothing.
		penalty = 0;
		pendingAction = null;
		passTurn();
	}

	/**
	 * The seat draws: one card, or until one fits where that rule is on.
	 */
	private static void drawFor(Player p) {
		// Marks the draw so that up, or a computer seat's next try, passes instead of drawing
		// again.
		drewThisTurn = true;
		if (drawToMatchRule == 1) {
			p.drawUntilStop();
		} else {
			p.drawCards(1);
		}
		p.updateHighlights(topRank, topSuit);
		if (p.mode == 0 && focusCard != null) {
			p.setSelected(focusCard);
		}
	}

	/**
	 * Shows "+N" by the seat that drew several cards.
	 */
	static void onDrawn(int seat, int count) {
		drawnSeat = seat;
		drawnCount = count;
		// "+N" shows for 30 frames.
		drawnTime = 30;
	}

	private static int drawnSeat;
	private static int drawnCount;
	private static int drawnTime;

	// The spin wheel and what its results do

	private static boolean wheelOn = false;
	private static boolean wheelReady = false;
	private static boolean resultActing = false;

	static void startWheel() {
		if (!wheelReady) {
			InputState.init();
			wheelReady = true;
		}
		setStage(10);
		wheelOn = true;
		stockPicked = false;
		stockPlaying = false;
		InputState.beginSpin();
	}

	/**
	 * The person's spin is over; its result follows.
	 */
	static void advanceRound() {
		wheelActive = false;
	}

	/**
	 * The table under the wheel.
	 */
	static void beginFrame() {
		clearScreen(backBuffer);
		paintTable(backBuffer);
	}

	/**
	 * The whole screen in the table's green.
	 */
	private static void clearScreen(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(0x004020);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

	/**
	 * Steps the wheel, then the stage its result set, until the result has done its work.
	 */
	private static boolean updateWheel() {
		if (wheelOn) {
			if (pollAction() == 6) {
				InputState.exit = true;
			}
			// Only the release that ends a charge counts.
			if (!InputState.charging) {
				InputState.released = false;
				if (tapX >= 0 && players[currentPlayer].mode == 0) {
					pressedCode = tapX < Screen.halfWidth ? 3 : 4;
				}
			}
			InputState.update();
			if (tableStage != 10) {
				wheelOn = false;
				// Result 8 deals again, and that new deal has no result left to act on.
				resultActing = !dealtAgain;
				dealtAgain = false;
				// Stage 16 ends the match and leaves the table.
				if (tableStage == 16) {
					InputState.release();
					wheelReady = false;
					GameFlow.stopAnimation();
					matchOver = true;
					leaveTable();
				}
			}
			return true;
		}
		// Returns false only when neither the wheel nor its result needs this frame, so the normal
		// turn goes on.
		if (!resultActing) {
			return false;
		}
		landed = false;
		Player p = players[currentPlayer];
		switch (tableStage) {
		case 1:
			return updateStock(p);
		case 11:
			if (!p.ended) {
				GameFlow.finishTurn();
			} else if (focusCard == null) {
				wheelDone();
			}
			return true;
		case 12:
			if (paused && p.hand.phase == 3 && hintTime == 0) {
				setHint(707);
			}
			// A tap does what 5 does.
			if (tapX >= 0) {
				pressedCode = 5;
			}
			if (p.hand.update()) {
				p.hand.reset();
				wheelDone();
			}
			return true;
		case 7:
			swapHands(currentPlayer, GameFlow.swapSeat);
			GameFlow.swapSeat = -1;
			wheelDone();
			return true;
		case 13:
			updateBoard();
			return true;
		case 14:
			return true;
		}
		wheelDone();
		return true;
	}

	private static void wheelDone() {
		resultActing = false;
		Player seat = players[currentPlayer];
		// A seat whose stock has run empty stops before the turn passes.
		if (seat.stock != null && seat.stock.size == 0) {
			seat.stop();
		}
		GameFlow.stopAnimation();
		setStage(1);
		if (players[currentPlayer].hand.size == 0) {
			roundWon(currentPlayer);
		} else {
			passTurn();
		}
	}

	/**
	 * Results 0, 3 and 6: the seat sets cards of its hand aside by the wheel's rule and plays
	 * them one after another.
	 */
	private static boolean updateStock(Player p) {
		if (focusCard != null) {
			return true;
		}
		// A computer seat picks once. It adds its chosen card only when nothing else is picked and
		// that card is playable.
		if (p.mode != 0 && !stockPicked) {
			stockPicked = true;
			p.updateHighlights(topRank, topSuit);
			int slot = p.chooseAction(topRank, topSuit);
			if (p.selected.size() == 0 && slot >= 0 && p.hand.get(slot) != null && p.hand.get(slot).playable > 0) {
				p.addCard(p.hand.get(slot));
			}
			if (p.kind == 0) {
				// Seat 0 sets its cards aside into the stock, one by one while they still fit.
				for (int i = 0; i < p.selected.size(); i++) {
					Card card = (Card) p.selected.elementAt(i);
					// A picked card is set aside, and a card set aside never fits the stock.
					card.setAside = false;
					p.updateHighlights(topRank, topSuit);
					// Highlights are renewed for each card, so a card is moved only when it still
					// fits. The first card always moves, since the stock is then empty.
					if (card.playable > 0 || p.stock.size == 0) {
						ItemList.move(p.hand, p.hand.indexOf(card), p.stock, p.stock.size);
					}
				}
				p.selected.removeAllElements();
				p.setSelected(null);
				stockPlaying = true;
			}
			return true;
		}
		if (p.kind != 0) {
			if (p.selected.size() > 0) {
				Card card = (Card) p.selected.elementAt(0);
				p.selected.removeElementAt(0);
				play(p, card, p.lastPick > 0 ? p.lastPick : 1);
			} else {
				p.readyCount = 0;
				if (p.canFinish()) {
					p.stop();
				}
				wheelDone();
			}
			return true;
		}
		if (!stockPicked) {
			stockPicked = true;
			p.updateHighlights(topRank, topSuit);
			return true;
		}
		// One stock card goes to the pile per frame. The frames in between wait while focusCard
		// moves.
		if (stockPlaying) {
			if (p.stock.size > 0) {
				Card card = p.stock.get(0);
				p.setSelected(null);
				p.setDiscard(card);
				p.choice = 0;
				headCard = discardPile.tail;
				p.discardTo(card);
				p.choice = -1;
			} else {
				stockPlaying = false;
				SlotLayout.hideSlot(1, 21);
				p.readyCount = 0;
				if (p.canFinish()) {
					p.stop();
				}
				wheelDone();
			}
			return true;
		}
		if (!SlotLayout.getSlot(1, 21).hasFlag(1)) {
			SlotLayout.placeSlot(1, 21, 60, Layout.stockRowY - 40);
		}
		int code = pollAction();
		if (tapX >= 0) {
			// A tap on the play button gives 7, which starts playing the stock.
			code = inside(SlotLayout.getSlot(1, 21), tapX, tapY) ? 7 : tapOnTable(p, tapX, tapY);
		}
		if (movePick(p, code)) {
			return true;
		} else if (code == 5 || code == 11) {
			Card card = p.hand.get(p.pickedSlot);
			// Only a playable card goes into the stock; any other plays sound 7.
			if (card != null && card.playable > 0) {
				ItemList.move(p.hand, p.pickedSlot, p.stock, p.stock.size);
				card.selectAnimation(true, 3, 0, p.stock);
				p.setSelected(null);
				p.updateHighlights(topRank, topSuit);
			} else {
				playEffect(7);
			}
		} else if (code == 7) {
			stockPlaying = true;
		}
		return true;
	}

	private static boolean stockPicked = false;
	private static boolean dealtAgain = false;
	private static boolean stockPlaying = false;

	/**
	 * Result 2: every seat in turn lays one card that fits the top card on its own row of the
	 * board; a seat with none leaves the board. The laid cards then go to the discard pile.
	 */
	private static void updateBoard() {
		int activeRows = 0;
		for (int row = 0; row < 4; row++) {
			// An empty seat's row is closed at once.
			if (rowActive[row] && players[row].mode != 2) {
				activeRows++;
			} else {
				rowActive[row] = false;
			}
		}
		// The board ends when every row is closed or the column reaches the last but one.
		if (activeRows == 0 || boardCol >= grid[0].length - 1) {
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < grid[row].length; col++) {
					Card card = grid[row][col];
					ItemList from = players[row].hand;
					// A laid card goes to the pile only while it is still in its seat's hand.
					if (card != null && from.get(from.indexOf(card)) == card) {
						ItemList.move(from, from.indexOf(card), discardPile, discardPile.size);
						card.selectAnimation(true, 3, row, discardPile);
						grid[row][col] = null;
					}
				}
			}
			// The last card moved to the pile is the top card; a wild keeps the colour.
			topRank = discardPile.tail.rank;
			// A wild keeps the colour that was on top before.
			topSuit = discardPile.tail.colour != 0 ? discardPile.tail.colour : topSuit;
			mode = 0;
			resultActing = false;
			GameFlow.stopAnimation();
			setStage(1);
			// Seats are checked from the current one on, so the first empty hand in turn order
			// wins.
			for (int seat = currentPlayer, i = 0; i < 4; i++, seat = (seat + 1) % 4) {
				if (players[seat].mode != 2 && players[seat].hand.size == 0) {
					roundWon(seat);
					return;
				}
			}
			passTurn();
			return;
		}
		if (!rowActive[boardRow]) {
			nextBoardRow();
			return;
		}
		Player p = players[boardRow];
		p.updateHighlights(topRank, topSuit);
		// A card already on the board can't be laid again.
		for (int col = 0; col < boardCol; col++) {
			if (grid[boardRow][col] != null) {
				grid[boardRow][col].playable = 0;
			}
		}
		Card card = null;
		if (p.mode == 0) {
			if (hintTime == 0) {
				setHint(10);
			}
			int code = tapX >= 0 ? tapOnTable(p, tapX, tapY) : pollAction();
			if (movePick(p, code)) {
				return;
			} else if (code == 5 || code == 11) {
				card = p.hand.get(p.pickedSlot);
				if (card == null || card.playable == 0 || !p.canAccept(card)) {
					playEffect(7);
					return;
				}
			} else if (code == 1 || code == 8) {
				// Up leaves the board for the person's row.
				rowActive[boardRow] = false;
				nextBoardRow();
			}
			if (card == null) {
				return;
			}
		} else {
			int slot = p.chooseAction(topRank, topSuit);
			card = slot >= 0 ? p.hand.get(slot) : null;
			if (card == null || card.playable == 0 || !p.canAccept(card)) {
				rowActive[boardRow] = false;
				nextBoardRow();
				return;
			}
		}
		grid[boardRow][boardCol] = card;
		card.setAside = true;
		// Each column is 14 wide and each row 40 high: column 2 of row 1 lies at (48, 100).
		card.setPosition(20 + boardCol * 14, 60 + boardRow * 40);
		nextBoardRow();
	}

	private static void nextBoardRow() {
		// Rows run 0 to 3 within a column; after row 3 the next column starts at row 0.
		if (++boardRow >= 4) {
			boardRow = 0;
			boardCol++;
		}
	}

	/**
	 * Result 8: the cards go back and are dealt again.
	 */
	static void resetGame() {
		dealtAgain = true;
		GameFlow.stopAnimation();
		// deal() gives the turn to the first seat that plays. The seat that spun gets it back, or
		// the next seat that plays if it is empty now.
		int seat = currentPlayer;
		deal();
		currentPlayer = seat;
		while (players[currentPlayer].mode == 2) {
			currentPlayer = GameFlow.stepSeat(currentPlayer, true);
		}
		players[currentPlayer].beginTurn();
	}

	/**
	 * The bonus goal of kind 3 is reached: the round ends with the seat that reached it.
	 */
	static void endRound() {
		pickState = 0;
		shifted = 0;
	}

	private static int shifted = 0;

	static boolean isShifting() {
		return tableStage == 15 && pickState == 1;
	}

	static void updateTable() {
		if (currentScreen == RESULT) {
			int code = pollAction();
			if (code == 5 || code == 11 || code == 7 || tapX >= 0) {
				afterResult();
			}
			return;
		}
		fastMode = currentPlayer != 0;
		paused = fastMode && players[0].mode == 0;
		for (int i = 0; i < 4; i++) {
			if (players[i].hit) {
				GameFlow.updateTurn(players[i]);
			}
		}
		// The order is the wheel, the pause between turns, a moving card, a landed card, the end
		// of the round, a jump-in, then the bonus and swap stages. Only after these does the
		// seat's own turn run.
		if (updateWheel()) {
			return;
		}
		if (delay > 0) {
			if (--delay == 0 && passing) {
				passing = false;
				nextTurn();
			}
			return;
		}
		if (focusCard != null) {
			return;
		}
		if (landed) {
			landed = false;
			applyLanded();
			if (GameFlow.isAnimating() && currentScreen == TABLE && tableStage == 1) {
				startWheel();
			}
			return;
		}
		if (GameFlow.gameOver) {
			roundWon(currentPlayer);
			return;
		}
		if (GameFlow.isTargeting()) {
			Player target = players[GameFlow.getSelected()];
			if (target.mode == 0 && !jumpIn) {
				int code = tapX >= 0 ? tapOnTable(target, tapX, tapY) : pollAction();
				// While the person may jump in, fire or a second tap on the picked card plays it.
				// When the timer runs down the card acts as usual.
				if (code == 5 || code == 11) {
					jumpInWith(target);
				} else if (GameFlow.timer <= 1) {
					// Nobody jumped in: the card does its own work and the turn passes.
					GameFlow.resetTarget();
					GameFlow.resetTurn(target);
					applyEffect();
				}
			}
			return;
		}
		if (tableStage == 15) {
			// The seat that reached the bonus goal moves to the middle, then the round ends.
			if (pickState == 1) {
				int seat = GameFlow.pendingIndex;
				// Each frame closes a quarter of what is left: 80 pixels away moves 20. After 17
				// frames the round ends.
				offsetX += (Screen.halfWidth - Layout.basePos[seat][0] - offsetX) / 4;
				offsetY += (Screen.halfHeight - Layout.basePos[seat][1] - offsetY) / 4;
				if (++shifted > 16) {
					pickState = 2;
				}
			} else if (pickState == 2) {
				roundWon(GameFlow.pendingIndex);
			}
			return;
		}
		if (tableStage == 7) {
			swapHands(currentPlayer, GameFlow.swapSeat);
			GameFlow.swapSeat = -1;
			setStage(1);
			passTurn();
			return;
		}
		if (tableStage != 1) {
			return;
		}
		Player p = players[currentPlayer];
		if (p.mustSkip) {
			p.mustSkip = false;
			passTurn();
			return;
		}
		if (pollAction() == 6) {
			back();
		} else if (p.mode == 0) {
			humanTurn(p);
		} else if (--thinking <= 0) {
			computerTurn(p);
		}
	}

	private static void computerTurn(Player p) {
		boolean owes = p.drawTwoDue || p.drawFourDue;
		int slot = p.chooseAction(topRank, topSuit);
		Card card = slot >= 0 ? p.hand.get(slot) : null;
		if (owes) {
			// A seat that owes a draw may answer only with a 12 or a 14; otherwise it draws the
			// penalty.
			if (card != null && card.playable > 0 && (card.rank == 12 || card.rank == 14)) {
				play(p, card, p.lastPick > 0 ? p.lastPick : 1);
			} else {
				takePenalty(p);
			}
			return;
		}
		if (card != null && card.playable > 0) {
			// A wild takes the seat's last picked colour, or colour 1 + seat (1 to 4).
			play(p, card, p.lastPick > 0 ? p.lastPick : 1 + currentPlayer);
		} else if (!drewThisTurn) {
			drawFor(p);
			thinking = 10;
		} else {
			passTurn();
		}
	}

	/**
	 * The person picks with left and right (or a tap), plays with 5, draws with up (or a tap on
	 * the pile) and, after drawing, passes with up again; a wild asks for its colour.
	 */
	private static void humanTurn(Player p) {
		// With stacking off the penalty is drawn at once, before any card can be played.
		if ((p.drawTwoDue || p.drawFourDue) && !GameFlow.isStackingOn()) {
			takePenalty(p);
			return;
		}
		if (choosingColour()) {
			return;
		}
		if (p.readyCount == 0 && !drewThisTurn && hintTime == 0) {
			setHint(9);
		}
		int code = pollAction();
		if (tapX >= 0) {
			code = tapOnTable(p, tapX, tapY);
		}
		Card picked = p.hand.get(p.pickedSlot);
		// A card dragged and let go above the hand's band, more than Card.height + 20 from the
		// bottom, is played as if with fire.
		if (p.pickedSlot >= 0 && picked != null && picked.state == 3 && cursorX == -1) {
			picked.state = 0;
			if (picked.posY < Screen.screenHeight - Card.height - 20) {
				code = 5;
			}
		}
		if (movePick(p, code)) {
			return;
		} else if (code == 5 || code == 11) {
			tryPlay(p, p.hand.get(p.pickedSlot));
		} else if (code == 1 || code == 8) {
			if (p.drawTwoDue || p.drawFourDue) {
				takePenalty(p);
			} else if (!drewThisTurn) {
				drawFor(p);
				hintTime = 0;
				// A draw that leaves nothing playable ends the turn at once.
				if (p.readyCount == 0) {
					passTurn();
				}
			} else {
				passTurn();
			}
		}
	}

	/**
	 * Left and right move the person's pick along the hand.
	 */
	private static boolean movePick(Player p, int code) {
		if (code == 3 || code == 10) {
			// The pick stops at the first and the last card; it does not wrap.
			p.setSelected(p.hand.get(Math.max(0, p.pickedSlot - 1)));
		} else if (code == 4 || code == 12) {
			p.setSelected(p.hand.get(Math.min(p.hand.size - 1, p.pickedSlot + 1)));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Refuses a card that doesn't fit; a wild first asks for its colour.
	 */
	static boolean tryPlay(Player p, Card card) {
		if (card == null || card.playable == 0 || !p.canAccept(card)) {
			playEffect(7);
			return false;
		}
		// A wild waits for its colour button; onTablePress plays it.
		if (card.colour == 0) {
			wildCard = card;
			showScreen(TABLE);
			return true;
		}
		play(p, card, card.colour);
		return true;
	}

	private static Card wildCard;

	private static void hideColours() {
		wildCard = null;
		for (int i = 12; i < 16; i++) {
			SlotLayout.hideSlot(1, i);
		}
		shown = new int[0][];
	}

	private static boolean choosingColour() {
		return wildCard != null;
	}

	/**
	 * A tap on a card of the person's hand picks it, a second tap plays it; a tap on the draw
	 * pile or the draw button draws.
	 */
	private static int tapOnTable(Player p, int x, int y) {
		// The draw pile is the column at the left edge, Card.width + 2 wide, at the deck's height.
		if (x < 2 + Card.width && y >= Layout.DECK_DRAW_Y && y < Layout.DECK_DRAW_Y + Card.height
				|| inside(SlotLayout.getSlot(1, 20), x, y)) {
			return 1;
		}
		// Searched from the tail, so where cards overlap the later card in the hand is hit.
		for (Card card = p.hand.tail; card != null; card = card.prev) {
			if (x >= card.posX && x < card.posX + Card.width && y >= card.posY && y < card.posY + Card.height) {
				if (card.listIndex == p.pickedSlot) {
					return 5;
				}
				p.setSelected(card);
				return 0;
			}
		}
		return 0;
	}

	static void onTablePress(int row, int id) {
		if (row == 1 && id >= 12 && id <= 15 && wildCard != null) {
			Card card = wildCard;
			hideColours();
			// Buttons 12 to 15 give colours 1 to 4.
			play(players[currentPlayer], card, new int[] { 1, 2, 3, 4 }[id - 12]);
		}
	}

	/**
	 * Card points left in a hand: numbers their value, action cards 20, wilds 50.
	 */
	private static int points(ItemList hand) {
		int total = 0;
		for (Card card = hand.head; card != null; card = card.next) {
			int rank = card.rank;
			// Ranks 0 to 9 count their number, 15 to 19 count 1 to 5, 10 to 12 count 20 and 13 and
			// 14 count 50. A hand of 7, 12, 14 and 16 counts 7 + 20 + 50 + 2 = 79.
			total += rank <= 9 ? rank : rank >= 15 ? rank - 14 : rank <= 12 ? 20 : 50;
		}
		return total;
	}

	private static void roundWon(int seat) {
		roundWinner = seat;
		GameFlow.gameOver = true;
		int won = 0;
		for (int i = 0; i < 4; i++) {
			if (i != seat && players[i].mode != 2) {
				won += points(players[i].hand);
			}
		}
		doneCounts[seat] += won;
		scores[seat] = doneCounts[seat];
		for (int i = 0; i < 4; i++) {
			hitCounts[i] = doneCounts[i];
		}
		boolean race = GameFlow.currentKind == 2 || GameFlow.isKindFour() || busy;
		// Only kind 2, kind four and busy play to the goal; otherwise the first round won ends the
		// match.
		matchOver = !race || doneCounts[seat] >= goal;
		boolean person = seat == 0 && players[0].mode == 0;
		bonusStage = -1;
		nextStep = false;
		if (matchOver && GameFlow.phase == 1) {
			if (!person) {
				bonusStage = -1;
			} else if (GameFlow.subIndex + 2 < GameFlow.stageTable[GameFlow.stageIndex].length) {
				nextStep = true;
				matchOver = false;
			} else {
				stageCleared(GameFlow.stageIndex);
				bonusStage = GameFlow.stageIndex;
			}
		}
		if (matchOver && person) {
			// The winner gets back twice the price: a match that cost 100 pays 200.
			addReward(2 * price);
			countWin();
		}
		showScreen(RESULT);
	}

	/**
	 * After the result: the next round, the stage's bonus round, or back to the menus.
	 */
	private static int bonusStage = -1;
	private static boolean nextStep = false;

	private static void afterResult() {
		if (!matchOver) {
			if (nextStep) {
				GameFlow.loadStage(GameFlow.stageIndex, GameFlow.subIndex + 1);
			}
			deal();
			showScreen(TABLE);
		} else if (bonusStage >= 0) {
			GameFlow.startBonusRound(bonusStage);
			bonusStage = -1;
			startMatch(3);
		} else {
			leaveTable();
		}
	}

	/**
	 * The achievements a match won by the person counts.
	 */
	private static void countWin() {
		GameFlow.onItemUsed(0);
		if (drawCounter == 0) {
			GameFlow.onItemUsed(3);
		}
		if (twoPlayer) {
			GameFlow.onItemUsed(5);
		}
		if (GameFlow.stepIndex == 2) {
			GameFlow.onItemUsed(15);
			GameFlow.onItemUsed(21);
		}
		if (GameFlow.currentKind == 2) {
			GameFlow.onItemUsed(16);
		} else if (GameFlow.isKindFour()) {
			GameFlow.onItemUsed(17);
		}
		if (topRank == 13 || topRank == 14) {
			GameFlow.onItemUsed(20);
		}
		if (GameFlow.phase == 1) {
			GameFlow.onItemUsed(22);
		}
	}

	/**
	 * A stage played through all its steps: its count goes up, which marks it done and opens the
	 * next.
	 */
	static void stageCleared(int stage) {
		// Only the first clear of a stage counts achievement 12.
		if (getCount(stageCountBase + stage) == 0) {
			GameFlow.onItemUsed(12);
		}
		setCount(stageCountBase + stage, getCount(stageCountBase + stage) + 1);
		GameFlow.onItemUsed(6);
		GameFlow.onItemUsed(2);
	}

	static void paintTable(Graphics g) {
		for (int i = 0; i < 4; i++) {
			players[i].paintSeat();
		}
		deck.updateSelection();
		discardPile.updateSelection();
		// Colours 0 to 4, with any other value shown as colour 0.
		g.setColor(new int[] { 0x202020, 0xE03030, 0xE0C020, 0x30A040, 0x3060E0 }[topSuit >= 0 && topSuit <= 4 ? topSuit : 0]);
		g.fillRect(Screen.halfWidth + 30, Screen.halfHeight + 10, 12, 12);
		if (hud != null) {
			hud.paint();
			hud.update(frameDelta);
		}
		if (GameFlow.isTargeting() && buttonImages[0] != null) {
			buttonImages[0].paint();
		}
		if (currentScreen == RESULT) {
			fillRect(20, 60, 200, 180, 0xC0000000, 0xFFFFFF);
			drawText(g, 1, textOf(8), Screen.halfWidth, 70, Graphics.HCENTER | Graphics.TOP, 1);
			for (int i = 0; i < 4; i++) {
				if (players[i].mode != 2) {
					drawText(g, 2, labels[i], 30, 100 + i * 24, Graphics.LEFT | Graphics.TOP, i == roundWinner ? 1 : 0);
					drawText(g, 2, doneCounts[i] + " / " + scoreOf(shipCounts[i]), 210, 100 + i * 24,
							Graphics.RIGHT | Graphics.TOP, 0);
				}
			}
			if (matchOver && roundWinner == 0) {
				drawText(g, 2, formatText(2 * price, textOf(719)), Screen.halfWidth, 210, Graphics.HCENTER | Graphics.TOP, 1);
			}
		}
	}

	/**
	 * The current hint, over the rows.
	 */
	static void drawOverlay(Graphics g) {
		if (hintTime > 0) {
			drawText(g, 2, textOf(hintId), Screen.halfWidth, Screen.halfHeight + 40, Graphics.HCENTER | Graphics.TOP, 0);
		}
		if (drawnTime > 0 && currentScreen == TABLE) {
			drawText(g, 1, "+" + drawnCount, Layout.basePos[drawnSeat][0], Layout.basePos[drawnSeat][1] + 30,
					Graphics.HCENTER | Graphics.TOP, 1);
		}
	}

	static void leaveTable() {
		// Stages, and a bonus round started from the stages list, go back to that list; everything
		// else goes to the main menu.
		int back = GameFlow.phase == 1 || GameFlow.phase == 3 && selectedStage >= 0 ? STAGES : MAIN;
		setStage(0);
		wheelOn = false;
		resultActing = false;
		wheelReady = false;
		GameFlow.stopAnimation();
		InputState.release();
		// Seat 0 takes back the person's own avatar, which a bonus round replaces.
		resetLabels();
		useRows(false);
		showScreen(back);
	}

	// Avatars: seat 0's own parts, the characters of the other seats, and the editor

	/**
	 * Per part: its sprite, then the first frame of its look 1, look 2 and look 3; parts 2, 3, 5,
	 * 6 and 8 are palettes and parts 6, 7 and 10 animation sets.
	 */
	private static final int[][] parts = { { 45, 0, 0, 0 }, { 45, 0, 0, 10 }, { 47, 0, 0, 0 }, { 45, 0, 0, 0 },
			{ 43, 0, 0, 10 }, { 43, 0, 0, 0 }, { 48, 0, 0, 0 }, { 44, 0, 0, 0 }, { 44, 0, 0, 0 }, { 45, 20, 0, 30 },
			{ 45, 0, 0, 0 }, { 46, 0, 0, 10 }, { 46, 20, 0, 30 }, { 49, 0, 0, 10 }, { 52, 0, 0, 0 }, { 50, 0, 0, 10 },
			{ 51, 0, 0, 10 } };

	/**
	 * The editor's tabs: the part each edits, how many choices it has, and the price of the
	 * choices past the first two (palettes are free).
	 */
	private static final int[] editorParts = { 0, 1, 3, 4, 5, 13, 16 };
	private static final int[] choices = { 2, 6, 4, 6, 4, 5, 5 };
	private static final int[] prices = { 0, 150, 0, 200, 0, 250, 300 };
	private static int[] ownAvatar = new int[17];
	private static int tab = 0;
	private static boolean onItems = false;
	private static BannerPanel banner;
	static final int ownedBase = avatarBase + 17;

	static {
		for (int p = 0; p < 17; p++) {
			partOffsets[p] = parts[p];
		}
		for (int i = 0; i < icons.length; i++) {
			icons[i][0] = i % 2;
			for (int p = 1; p < 17; p++) {
				// Placeholder choices: (i * 7 + p * 3) % 4, so row 3 part 2 is 27 % 4 = 3. Part 14
				// is always 0, and part 0 alternates 0 and 1 by row.
				icons[i][p] = (i * 7 + p * 3) % (p == 14 ? 1 : 4);
			}
		}
		slotRanges = new int[17][5];
		slotIds = new int[17][];
		slotFixed = new boolean[17][];
		slotKinds = new int[17];
		for (int p = 0; p < 17; p++) {
			// Per part: the sprite, then the first and last frame of look 1 (5 apart), then those
			// of look 3.
			slotRanges[p] = new int[] { parts[p][0], parts[p][1], parts[p][1] + 5, parts[p][3], parts[p][3] + 5 };
			slotIds[p] = new int[6];
			slotFixed[p] = new boolean[6];
		}
	}

	/**
	 * Seat 0 takes back the player's own avatar, as the records hold it.
	 */
	static void resetLabels() {
		for (int part = 0; part < 17; part++) {
			ownAvatar[part] = getCount(avatarBase + part);
		}
		slotInfo[0] = ownAvatar;
	}

	/**
	 * The prices and locks of a tab's choices: the first two of each part are free, the others
	 * are bought once.
	 */
	private static void loadShop(int tabIndex) {
		int part = editorParts[tabIndex];
		for (int i = 0; i < 6; i++) {
			boolean exists = i < choices[tabIndex];
			// Choices 0 and 1 and every choice of a free tab are owned. The others are owned when
			// their bit is set in the tab's counter: 16 means choice 4 was bought.
			boolean owned = i < 2 || prices[tabIndex] == 0 || (getCount(ownedBase + tabIndex) & (1 << i)) != 0;
			// 1 marks an owned choice, the price a locked one and 0 a choice the tab does not
			// have.
			slotIds[part][i] = exists ? (owned ? 1 : prices[tabIndex]) : 0;
			slotFixed[part][i] = exists && !owned;
		}
		slotKinds[part] = ownAvatar[part];
	}

	private static void showTab(int tabIndex) {
		// The tab that loses the focus goes back to phase 0 before the new tab is focused.
		SlotLayout.getSlot(3, tab).setPhase((byte) 0);
		tab = tabIndex;
		SlotLayout.focusSlot(3, tab);
		int part = editorParts[tab];
		loadShop(tab);
		if (menu != null) {
			menu.dispose();
		}
		menu = new FocusMenu();
		// As the stages' cells: three choices 75 apart fill the viewport within its offsets and the
		// next lies outside it (layoutGrid and layoutEntries fit it to two), so FocusMenu scrolls by
		// whole choices.
		menu.setViewport(8, 190, 225, 90, 5, 5);
		menu.scrollDirections = 6;
		if (part == 3 || part == 5) {
			menu.layoutEntries(part, 0);
		} else if (part == 0) {
			menu.layoutGrid(part, 0, 0);
		} else {
			menu.layoutRows(part, ownAvatar[0] > 0 ? 1 : 0);
		}
		menu.focusByIndex(slotKinds[part]);
		banner.textId = 40;
		banner.text = formatText(coinBalance, textOf(586));
		banner.dirty = true;
	}

	static void openEditor() {
		useRows(false);
		banner = new BannerPanel();
		banner.x = 5;
		banner.y = 100;
		banner.width = 230;
		players[0] = new Player();
		players[0].kind = 0;
		players[0].resetSprites(0);
		SlotLayout.buildRowThree();
		for (int i = 0; i < 7; i++) {
			SlotLayout.placeSlot(3, i, 8 + i * 33, 145);
		}
		shown = new int[7][];
		for (int i = 0; i < 7; i++) {
			shown[i] = new int[] { 3, i };
		}
		onItems = false;
		tab = 0;
		showTab(0);
	}

	/**
	 * Left and right move over the tabs, or over the tab's choices once down has entered them;
	 * 5 takes the choice, buying it first where it has a price.
	 */
	static void updateEditor() {
		int code = pollAction();
		if (tapX >= 0) {
			code = tap(tapX, tapY);
			// The tap is used here, so updateMenu, which runs after this in the same frame,
			// doesn't see it again.
			tapX = -1;
		}
		if (code == 2 || code == 13) {
			onItems = true;
		} else if (code == 1 || code == 8) {
			onItems = false;
		} else if (code == 3 || code == 10 || code == 4 || code == 12) {
			boolean forward = code == 4 || code == 12;
			if (onItems) {
				menu.moveFocus(forward);
			} else {
				// Adding 6 modulo 7 steps back: from tab 0 to tab 6.
				showTab((tab + (forward ? 1 : 6)) % 7);
				startEffect(0, 25, false);
			}
		} else if ((code == 9 || code == 14) && onItems) {
			pageFocus(code == 9);
		} else if (code == 5 || code == 11 || code == 7) {
			if (onItems) {
				choose();
			} else {
				onItems = true;
			}
		}
		// Only the back key is left for updateMenu; every other code is used up here.
		pressedCode = code == 6 ? 6 : 0;
	}

	/**
	 * Star and pound jump up to three choices back or on.
	 */
	private static void pageFocus(boolean backward) {
		int steps = 0;
		// Counts how many steps there are up to three, stopping at the end of the list. Near the
		// end it moves fewer, and at the end none.
		for (ListNode node = menu.focusedNode; steps < 3; steps++) {
			node = backward ? node.prev : node.next;
			if (node == null) {
				break;
			}
		}
		if (steps > 0) {
			menu.moveFocusBy(backward, steps);
		}
	}

	/**
	 * The focused choice becomes seat 0's part; a locked one is bought first.
	 */
	static void choose() {
		int part = editorParts[tab];
		SlotWidget choice = (SlotWidget) menu.focusedNode.item;
		// A widget with a value of 0 or more names its choice; otherwise its place in the list
		// does.
		int index = choice.value >= 0 ? choice.value : choice.index;
		if (choice.value < 0 && slotFixed[part][index]) {
			// With too few coins, hint 5 and sound 7 are played and nothing changes.
			if (coinBalance < slotIds[part][index]) {
				setHint(5);
				playEffect(7);
				return;
			}
			coinBalance -= slotIds[part][index];
			// Sets the choice's bit, so it is not bought again.
			setCount(ownedBase + tab, getCount(ownedBase + tab) | 1 << index);
			saveRecords();
			GameFlow.onItemUsed(18);
		}
		// Achievement 8 counts only a change of the part.
		if (ownAvatar[part] != index) {
			GameFlow.onItemUsed(8);
		}
		ownAvatar[part] = index;
		setCount(avatarBase + part, index);
		playEffect(26);
		showTab(tab);
	}

	static void paintEditor(Graphics g) {
		players[0].paint(105, 30, true);
		banner.paint(g);
		menu.update();
		menu.paint(g);
		if (!onItems) {
			g.setColor(0xFFFFFF);
			// The frame is drawn around the focused tab while the choices are not entered.
			g.drawRect(6 + tab * 33, 143, 33, 33);
		}
	}

	static void leaveEditor() {
		menu.dispose();
		menu = null;
		shown = new int[0][];
		SlotLayout.clearRowThree();
		showScreen(MAIN);
	}

	// The match

	static void setStage(int stage) {
		tableStage = stage;
		forceRedraw = true;
	}

	static void setHint(int id) {
		hintId = id;
		// Shown for 50 frames, about 2 s.
		hintTime = 50;
		overlayOn = true;
		overlayDone = false;
	}

	private static int hintTime = 0;

	static int scoreOf(ItemList list) {
		return list.size;
	}

	static void redrawBoard(int from) {
		repaintAll = true;
	}

	static void refreshAll() {
		repaintAll = true;
	}

	static int slotOffsets(int seat, int part) {
		return slotInfo[seat][part];
	}

	/**
	 * A still copy of an animator where it stands, used as the jump-in target marker.
	 */
	static AudioPlayer makeSprite(AudioPlayer from) {
		AudioPlayer copy = new AudioPlayer(from.sprite, from.x, from.y);
		// Loops set to -1.
		copy.setTrack(from.track, -1);
		return copy;
	}
}
