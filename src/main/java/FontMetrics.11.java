import javax.microedition.lcdui.Image;

public final class FontMetrics extends StateMachine {

	public static long lastTimestamp = -1L;
	private static int[][] timers = new int[15][5];
	private static boolean[] timerActive = new boolean[15];
	private static long startTime;
	private static int tickCount;
	public static final int[][] actionTable;
	public static final int[][] pageOrder;
	public static final int[][] menuLayout;
	public static final int[][] frameTable;
	public static final int[][] offsetTable;
	public static final int[] levelSizes;
	public static final int originX;
	public static final int originY;
	private static int[][] cellTable;
	public static byte[] boardBytes;
	public static byte[] labelBytes;
	public static byte[] questionBytes;
	public static int cursorIndex;
	public static boolean dirty;
	public static int frameIndex;
	public static byte[] messageBytes;
	public static int selectedCard;
	public static boolean isContinue;
	public static int hitCount;
	public static int cursorX;
	public static byte[] answerBytes;
	public static char[] boardLetters;
	public static char[] altChars;
	public static byte currentLevel;
	public static int unlockCount;
	public static int[] cardIds;
	public static int[] filledSlots;
	public static boolean hasSaved;
	public static int score;
	public static final int[] lineHeights;
	public static final byte[] screenIds;
	public static byte pendingLevel;
	public static boolean gameOver;
	public static short[] animFrames;
	public static byte[] slotTypes;
	public static short itemMask;
	public static short cursorPos;
	public static int itemCount;
	public static AppHost canvasView;
	public static int lastLevel;
	public Widget[] panelWidgets = null;
	public static boolean flagG;
	public static boolean flagI;
	public static int exitDelay;
	public static Image bgImage;
	public int pendingSlot = -1;
	public int pressedIndex = -1;
	public int angle;
	private static int activeItemMask;
	private static int savedTimerMask;
	public boolean scrollNudge = false;
	public static int cellWidth;
	public static int cellHeight;
	public static int gridLeft;
	public static int gridTop;

	public final void handleNavKeys() {

		if (isBitSet(62)) {
			MidiPlayer.volumeIndex = GameState.difficulty;
			MidiPlayer.setAllVolumes(MidiPlayer.volumeLevels[MidiPlayer.volumeIndex]);
			canvasView.setTile(-1, (byte) -1, 21, (byte) 63);
		} else if (isBitSet(63)) {

			flagI = true;
			exitDelay = 5;
			removeItem(45);
			removeItem(44);
			removeItem(9);
			scheduleStateWithEntry((byte) 13);
		} else if (isBitSet(15)) {
			if (GameState.difficulty < 4) {
				GameState.difficulty++;
				// The tile is shown only while GameState.difficulty differs from the applied
				// volume index, and it is cleared once they match again.
				if (GameState.difficulty != MidiPlayer.volumeIndex) {
					canvasView.setTile(32, (byte) 62, 21, (byte) 63);
				} else {
					canvasView.setTile(-1, (byte) -1, 21, (byte) 63);
				}
				// Item 45 shows the levels from 1 up and item 44 shows level 0. Raising from 0
				// therefore replaces the last item instead of updating item 45.
				if (isSelectable((byte) 45)) {
					animFrames[findSlot(45)] = (short) (GameState.difficulty - 2);
					setCompleted(findSlot(45), false);
				} else {
					removeLast(1);

					addItem((byte) 45, GameState.difficulty - 1, false, false);
				}
				MidiPlayer.playSound(15, GameState.difficulty);
			}
		} else if (isBitSet(14)) {
			// This branch expects item 45 to be present, which holds for every level from 1 up.
			if (GameState.difficulty > 1) {
				GameState.difficulty--;
				if (GameState.difficulty != MidiPlayer.volumeIndex) {
					canvasView.setTile(32, (byte) 62, 21, (byte) 63);
				} else {
					canvasView.setTile(-1, (byte) -1, 21, (byte) 63);
				}
				animFrames[findSlot(45)] = (short) (GameState.difficulty - 2);
				setCompleted(findSlot(45), false);
				MidiPlayer.playSound(15, GameState.difficulty);
			} else if (GameState.difficulty == 1) {
				GameState.difficulty--;
				if (GameState.difficulty != MidiPlayer.volumeIndex) {
					canvasView.setTile(32, (byte) 62, 21, (byte) 63);
				} else {
					canvasView.setTile(-1, (byte) -1, 21, (byte) 63);
				}
				// Going down to 0 swaps item 45 for item 44.
				removeLast(1);
				addItem((byte) 44, 0, false, false);
				MidiPlayer.playSound(15, GameState.difficulty);
			}
		}
	}

	public final void enterStage() {

		AppHost.reset();
		canvasView.setTile(27, (byte) 62, 28, (byte) 63);
		openPanel();

		addItem((byte) 12, 0, false, false);
	}

	public final void handleActionKeys() {

		if (isBitSet(62)) {
			removeLast(3);
			clearPieces();
			resetBits(-1000);
			resetQueue();
			cancelAllTimers();
			GameState.hasPending = false;
			GameState.isPausedFlag = false;
			previousState = GameState.keyState;
			// State 48 is the pass-through state entered by startCommand, which stores the
			// caller's state in GameState.language first, so a key state of 48 is resolved to that
			// caller.
			switch (GameState.keyState == 48 ? GameState.language
					: GameState.keyState) {
			case 19:
			case 41:
			case 42:
			case 43:
				switch (GameState.selected) {
				case 1:
					GameState.randomSeed = 1;
					break;
				case 2:
					GameState.randomSeed = 2;
					break;
				case 0:
					resetGame();
					GameState.loaded = false;
					GameState.randomSeed = 0;
					break;
				}
				break;
			case 29:
				if (isContinue) {
					clearBoardState();
				}
				GameState.randomSeed = 1;
				break;
			case 31:
				GameState.randomSeed = 2;
				break;
			case 26:
				GameState.randomSeed = 1;
				break;
			case 28:
				if (isContinue) {
					clearBoardState();
				} else {
					releaseBoards();
				}
				GameState.randomSeed = 1;
				break;
			case 27:
				if (isContinue) {
					clearBoardState();
				}
				GameState.randomSeed = 1;
				break;
			case 23:
				resetGame();
				GameState.inMenu = false;
				GameState.loaded = false;
				GameState.randomSeed = 0;
				break;
			case 25:
				if (isContinue) {
					clearBoardState();
				}

				GameState.randomSeed = 1;
				break;
			case 22:
				if (isPastSavedRound()) {
					saveProgress();
					resetGame();
				} else {
					resetGame();
				}
				GameState.randomSeed = 0;
				break;
			case 21:
				if (isPastSavedRound()) {
					saveProgress();
					resetGame();
				} else {
					resetGame();
				}
				GameState.randomSeed = 0;
				break;
			case 35:
				switch (GameState.selected) {
				case 1:
					releaseBoards();
					GameState.randomSeed = 1;
					break;
				case 2:
					resetViews();
					score = 0;
					GameState.randomSeed = 2;
					break;
				case 0:
					resetGame();
					GameState.randomSeed = 0;
					break;
				}
				break;
			case 20:
				if (GameState.selected == 1) {
					GameState.randomSeed = 1;
				} else {
					GameState.randomSeed = 0;
				}
				break;
			case 32:
			case 33:
			case 34:
			case 40:
				if (GameState.selected == 2) {
					// pendingSlot and pressedIndex hold timer indices, and -1 means none. Both are
					// stopped before the views are reset.
					if (pendingSlot >= 0) {
						stopTimer(pendingSlot);
						pendingSlot = -1;
					}
					if (pressedIndex >= 0) {
						stopTimer(pressedIndex);
						pressedIndex = -1;
					}
					resetViews();
					score = 0;
					GameState.randomSeed = 2;
				} else {
					GameState.randomSeed = 1;
				}
				break;
			}
			AppHost.commit();
			enterScreen((byte) 5);
		} else if (isBitSet(63)) {
			flagI = true;
			exitDelay = 5;
			removeLast(2);
			scheduleStateWithEntry((byte) 13);
		}
	}

	public final void updateView() {

		Resources.gc(GameState.phase);

		// angle holds the load queue that refreshScreen polls. The busy state and repaint stay on
		// until loadMore reports that loading is complete.
		angle = Resources.initQueue(GameState.phase);
		AppHost.setBusy(true);
		switch (GameState.tick) {
		case 5:
		case 36:
			// A sub-mode of 48 is resolved to the state saved in GameState.language by
			// startCommand.
			switch (GameState.subMode == 48 ? GameState.language
							: GameState.subMode) {
			case 37:
			case 38:
			case 39:
				AppHost.scene.active = true;
			}
			break;
		case 22:
		case 27:
		case 32:
		case 41:
		case 42:
		case 43:
			AppHost.scene.active = true;
			break;
		}
		AppHost.repaintNeeded = true;
	}

	public final void refreshScreen() {

		try {
			if (Resources.loadMore(angle)) {
				AppHost.repaintNeeded = false;
				AppHost.scene.active = false;
				AppHost.setBusy(false);
				isDisabled(GameState.tick);
			}
		} catch (Exception e) {
		}
	}

	public final void openMenuItem() {

		// A target of -1 means nothing is pending, and flushPending then switches screens
		// directly.
		if (GameState.target == -1) {
			return;
		}
		AppHost.commit();
		addItem((byte) 6, 0, false, true);
		switch (GameState.target) {
		case 0:
			switch (GameState.language) {
			case 6:
			case 24:
				if (GameState.cursorY == 0) {
					int type = GameState.hasSave ? 40 : 42;
					// With a save, the sequence starts near its end, otherwise at its start.
					addItem((byte) type,
							GameState.hasSave ? Resources.getSequenceCount(type) - 2 : 1,
							GameState.hasSave, true);
				} else {
					int type = GameState.hasSave ? 41 : 43;
					addItem((byte) type,
							GameState.hasSave ? Resources.getSequenceCount(type) - 2 : 1,
							GameState.hasSave, true);
				}
				GameState.locked = false;
				return;
			default: {
				int type = GameState.hasSave ? 34 : 35;
				addItem((byte) type, GameState.hasSave ? Resources.getSequenceCount(type) - 2
						: 1, GameState.hasSave, true);
				GameState.locked = false;
				return;
			}
			}
		case 1: {
			byte commandType = mapCommandType(previousState);
			addItem(commandType, GameState.hasSave ? Resources.getSequenceCount(commandType) - 1 : 0,
					GameState.hasSave, true);
			break;
		}
		case 2: {
			int type = GameState.hasSave ? 27 : 28;
			addItem((byte) type, GameState.hasSave ? Resources.getSequenceCount(type) - 1 : 0,
					GameState.hasSave, true);
			break;
		}
		}
		GameState.locked = false;
	}

	public final void flushPending() {
		if (GameState.locked || GameState.target == -1) {
			AppHost.commit();
			enterScreen(GameState.region);
		}
	}

	public final void copyBuffer() {

		AppHost.focusIndex = AppHost.pendingFocusIndex;
	}

	public final void pushState() {

		clearBit(63);
		AppHost.setBusy(true);
		if (isBitSet(42) && !GameState.ready) {
			super.tick();
		}
		GameState.prevKey = previousState;
		// The caller's state is remembered before state 13 is entered, so it can be restored
		// later.
		previousState = super.state;
		GameState.keyState = super.state;
		super.state = 13;
		GameState.lives = 0;
		enterPausedState();
	}

	public final void saveAndSwitch() {

		GameState.mode = previousState;
		previousState = super.state;
		GameState.direction = super.state;
		// The flags are handed over once and cleared, so they only affect the next result screen.
		GameState.gameOver = flagI;
		flagI = false;
		GameState.cheatEnabled = flagG;
		flagG = false;
		super.state = 12;
		enterResultScreen();
	}

	/**
	 * Freezes the current scene: remembers the running timers and the item mask,
	 * then hides every item not in that mask.
	 */
	public static final void suspendPieces() {
		// The timer mask must be read before pauseTimers, since pausing changes which timers count
		// as active.
		savedTimerMask = getActiveTimerMask();
		pauseTimers(-1000);
		AppHost.focusIndex = itemCount - 1;
		for (int index = 0; index < itemCount; index++) {
			setFrozen(index, true);
		}
		AppHost.scene.suspend();
		snapshotItems();
		refreshItems();
		resetBits(-1000);
		resetQueue();
		AppHost.pushLayer();
		AppHost.redrawCount = 0;
		// clearPieces reuses this mask and savedTimerMask, so it must only run after this method
		// has set them.
		activeItemMask = itemMask;
		for (int index = 0; index < itemCount; index++) {
			if ((activeItemMask & 1 << index) == 0) {
				setCompleted(index, true);
			}
		}
		MidiPlayer.stopAll();
	}

	/**
	 * Undoes {@link #suspendPieces()}: restores the items and resumes the timers
	 * whose bit is clear in the saved mask.
	 */
	public static final void clearPieces() {
		AppHost.focusIndex = -1;
		cursorPos = 0;
		// Items are shown again only where their bit is clear in the same mask suspendPieces used
		// to hide them.
		for (int index = 0; index < itemCount; index++) {
			if ((activeItemMask & 1 << index) == 0) {
				setCompleted(index, false);
			}
		}
		AppHost.scene.resume();
		refreshItems();
		resetBits(-1000);
		resetQueue();
		restoreItems();
		AppHost.popLayer();
		// The 15 matches the number of timer slots in timers and timerActive.
		for (int index = 0; index < 15; index++) {
			if ((savedTimerMask & 1 << index) == 0) {
				resumeTimer(index);
			}
		}
	}

	/**
	 * Moves the scroll thumb of a text panel one step in the given direction and
	 * updates the arrows to the text's scroll state.
	 */
	public final void scrollText(int direction, int extent) {
		// When bits 46 and 47 are both set, the request is dropped and both bits are cleared.
		if (isBitSet(46) && isBitSet(47)) {
			clearBit(46);
			clearBit(47);
			return;
		}
		int panel = extent == 105 ? 26 : 25;
		TextItem text = (TextItem) AppHost.findWidget(panel, 0);
		if (text != null && text.isTextOverflowing()) {
			Widget thumb = (GradientBox) AppHost.findWidget(panel, 1);
			Widget track = (SpriteImage) AppHost.findWidget(panel, 2);
			Widget upArrow = (SpriteImage) AppHost.findWidget(panel, 3);
			Widget downArrow = (SpriteImage) AppHost.findWidget(panel, 4);
			int lineHeight = getLineHeight(text.font);
			int maxLines = text.getLineCount() - ((Widget) text).bounds.getHeight() / lineHeight;
			int scrolledLines = -text.scrollY / lineHeight;
			int remainingLines = maxLines - scrolledLines;
			int step;
			// Forward steps spread the free track over the remaining lines plus one, and the last
			// step takes all of it. For example, with extent 105, thumb height 45 and 2 lines
			// left, the step is (105 - 45) / 3 = 20.
			if (direction > 0) {
				step = remainingLines == 0 ? extent - thumb.bounds.getHeight()
						: (extent - thumb.bounds.getHeight()) / (remainingLines + 1);
			} else {
				// Backward steps divide the thumb height over the scrolled lines plus one, so with
				// height 45 and 2 lines scrolled the step is 15.
				step = scrolledLines == 0 ? thumb.bounds.getHeight()
						: thumb.bounds.getHeight() / (scrolledLines + 1);
			}
			// a zero step alternates with a single pixel so the thumb still moves
			if (step == 0 & scrollNudge) {
				step = 1;
				scrollNudge = false;
			} else if (step == 0) {
				scrollNudge = true;
			}
			// Clamps so the thumb never shrinks below GameState.minThumbHeight. On a backward step
			// it lands exactly on the minimum.
			if (thumb.bounds.getHeight() + direction * step < GameState.minThumbHeight) {
				step = thumb.bounds.getHeight() - GameState.minThumbHeight;
			}
			thumb.resize(thumb.bounds.getWidth(), thumb.bounds.getHeight() + direction * step);
			track.moveTo(track.bounds.left, thumb.bounds.bottom);
			upArrow.setActive(text.scrolling);
			downArrow.setActive(text.scrollable);
		}
	}

	public final void updateSidePanel() {
		// Uses panel 7 when item 7 is present, otherwise panel 8. Nothing changes while the text
		// fits.
		int panel = findSlot(7) < 0 ? 8 : 7;
		TextItem itemById = (TextItem) AppHost.findWidget(panel, 0);
		if (!itemById.isTextOverflowing()) {
			return;
		}
		Widget upArrow = (SpriteImage) AppHost.findWidget(panel, 1);
		Widget downArrow = (SpriteImage) AppHost.findWidget(panel, 2);
		upArrow.setActive(itemById.scrolling);
		downArrow.setActive(itemById.scrollable);
	}

	/**
	 * Builds two lines of "label....value", padding each label with dots until the
	 * line no longer fits the given width.
	 */
	public static final byte[] wrapText(int firstLabel, int firstValue, int secondLabel, int secondValue, Rect rect, byte font) {
		byte[] result = null;
		for (int line = 0; line < 2; line++) {
			byte[] label = line == 0 ? Resources.getAuxChunk(firstLabel) : Resources.getAuxChunk(secondLabel);
			byte[] value = line == 0 ? ByteArrays.stringToBytes(firstValue + "") : ByteArrays.stringToBytes(secondValue + "");
			// The loop body is empty: each test appends one more dot and keeps it, so the loop
			// ends with the first label that no longer fits the width less one space. Both lines,
			// the last included, end in "\n".
			while (measureText(label = ByteArrays.concat(label, ByteArrays.stringToBytes(".")), font)
					+ measureText(value, font) <= rect.getWidth() - measureText(ByteArrays.stringToBytes(" "), font)) {
			}
			result = ByteArrays.concat(result, ByteArrays.concat(label, value));
			result = ByteArrays.concat(result, ByteArrays.stringToBytes("\n"));
		}
		return result;
	}

	public final void moveSelection(int direction, int count) {

		switch (direction) {
		case -1:
			// Steps through 0 to count - 1 and wraps at both ends. For example, with count 4,
			// stepping forward from 3 gives 0.
			GameState.hp = GameState.hp == 0 ? count - 1 : GameState.hp - 1;
			break;
		case 1:
			GameState.hp = GameState.hp == count - 1 ? 0 : GameState.hp + 1;
			break;
		}
		// When GameState.ammo is 1, the index equal to GameState.speed is skipped by taking one
		// more step in the same direction.
		if (GameState.ammo == 1 && GameState.hp == GameState.speed) {
			switch (direction) {
			case -1:
				GameState.hp = GameState.hp == 0 ? count - 1 : GameState.hp - 1;
				break;
			case 1:
				GameState.hp = GameState.hp == count - 1 ? 0 : GameState.hp + 1;
				break;
			}
		}
	}

	public static final int colorForSlot(int slot) {
		switch (slot) {
		case 0:
			return 65;
		case 1:
			return 63;
		case 2:
			return 69;
		case 3:
			return 67;
		default:
			// Slots outside 0 to 3 map to -1.
			return -1;
		}
	}

	public final void setHighlight(boolean raised) {

		// The sprite and text of each entry sit in pairs in panel 46, and frameIndex counts from
		// 1. Calls must alternate, or the label drifts 3 pixels on each repeated call.
		if (!raised) {
			((SpriteImage) AppHost.findWidget(46, 2 * (frameIndex - 1)))
					.setSpriteCode(65582);
			((TextItem) AppHost.findWidget(46,
					2 * (frameIndex - 1) + 1)).moveBy(0, -3);
		} else {
			((SpriteImage) AppHost.findWidget(46, 2 * (frameIndex - 1)))
					.setSpriteCode(131118);
			((TextItem) AppHost.findWidget(46,
					2 * (frameIndex - 1) + 1)).moveBy(0, 3);
		}
	}

	/**
	 * Shows the next of the four hint frames on item 36.
	 */
	public final void advanceHintFrame() {
		if (findSlot(36) == -10) {
			return;
		}
		switch (GameState.stage) {
		case 0:
			setItemFrame((byte) 36, 6);
			setCompleted(findSlot(36), false);
			break;
		case 1:
			setItemFrame((byte) 36, 10);
			setCompleted(findSlot(36), false);
			break;
		case 2:
			setItemFrame((byte) 36, 1);
			setCompleted(findSlot(36), false);
			break;
		case 3:
			setItemFrame((byte) 36, 14);
			setCompleted(findSlot(36), false);
			break;
		}
		// Cycles the stage 0 to 3, showing frames 6, 10, 1 and 14 in turn.
		GameState.stage++;
		GameState.stage %= 4;
	}

	public final void pickRandomLevel() {

		GameState.stage = 0;
		addItem((byte) 36, 0, false, false);
		// A lastLevel of -1 means no timer yet. A running timer is reset instead of starting a
		// second one.
		if (lastLevel == -1 || lastLevel >= 0 && !isTimerActive(lastLevel)) {
			lastLevel = startTimer(5000, 84, true);
			resumeTimer(lastLevel);
		} else {
			resetTimer(lastLevel);
		}
	}

	public final void startCommand(int target, byte region, boolean hasSave) {

		// GameState.language must hold the current state before state 48 is scheduled, because the
		// handlers of state 48 switch on it.
		GameState.target = target;
		GameState.language = super.state;
		GameState.region = region;
		GameState.hasSave = hasSave;
		scheduleStateWithEntry((byte) 48);
	}

	public final void openPanel() {

		int type;
		boolean openFirst;
		int start = 0;
		switch (super.state) {
		case 17:
		case 18:
			openFirst = false;
			type = 9;
			break;
		case 29:
			openFirst = true;
			// With a save, type 15 starts on its last frame.
			if (GameState.hasSave) {
				type = 15;
				start = Resources.getSequenceCount(15) - 1;
				break;
			} else {
				type = 14;
				break;
			}
		case 37:
		case 38:
		case 39:
			type = 10;
			openFirst = true;
			break;
		case 40:
			type = 14;
			if (GameState.selected == 1) {
				openFirst = true;
				break;
			} else {
				openFirst = false;
				break;
			}
		case 45:
			type = 13;
			openFirst = true;
			break;
		default:
			type = 14;
			openFirst = true;
			break;
		}
		// Item 6 is added before the panel so it lies beneath it.
		if (openFirst) {
			addItem((byte) 6, 0, false, true);
		}
		addItem((byte) type, start, GameState.hasSave, true);
	}

	public final void openDetail() {

		int type;
		int start = 0;
		boolean openFirst = false;
		switch (super.state) {
		case 14:
		case 15:
			type = 25;
			break;
		default:
			if (GameState.hasSave) {
				type = 28;
				start = Resources.getSequenceCount(28) - 1;
			} else {
				type = 27;
			}
			openFirst = true;
			break;
		}
		if (openFirst) {
			addItem((byte) 6, 0, false, true);
		}
		addItem((byte) type, start, false, true);
	}

	public final byte mapCommandType(byte state) {
		switch (state) {
		case 7:
		case 8:
		case 11:
		case 25:
		case 30:
		case 40:
		case 44:
		case 45:
		case 46:
			return (byte) 15;
		case 20:
			return (byte) 7;
		case 28:
			return hitCount == cursorX ? (byte) 15 : (byte) 7;
		case 29:
			return GameState.hasSave ? (byte) 14 : (byte) 15;
		case 37:
		case 38:
		case 39:
			return (byte) 11;
		default:
			// States with no command map to -1.
			return (byte) -1;
		}
	}

	/**
	 * Draws the letter of a grid cell, highlighted unless the cell is already filled
	 * and replacing a plain letter drawn at the same place.
	 */
	public static final void drawCell(int cell) {
		AppHost.busy = true;

		boolean filled = false;
		boolean found = false;
		// Cells are numbered row by row, seven to a row. For example, with cellWidth 136 each
		// column is 20 wide, and cell 9 sits in column 2, row 1.
		int width = (cellWidth + 4) / 7;
		int height = cellHeight - 1;
		int x = gridLeft + cell % 7 * width;
		int y = gridTop + cell / 7 * height;
		TextBlock textBlock = new TextBlock((short) x, (short) y, (short) (width - 4), (short) (height + 1), (byte) 1, (byte) 0, 1);

		// Only the first altChars.length entries of filledSlots are searched, so filledSlots must
		// be at least that long.
		for (int slot = 0; slot < altChars.length; ++slot) {
			if (filledSlots[slot] != cell) {
				continue;
			}
			filled = true;
			break;
		}
		int index = AppHost.widgetCount;

		// Searches from the top for a plain letter (image 393300) already drawn at this cell. It
		// is removed only if the cell is not filled.
		while (--index >= 0) {
			if (((Widget) AppHost.widgets[index]).bounds.left != x ||
					((Widget) AppHost.widgets[index]).bounds.top != y ||
					AppHost.widgets[index].mode != 7 ||
					((TextBlock) AppHost.widgets[index]).imageIds[0] != 393300) {
				continue;
			}
			found = true;
			if (!filled) {
				AppHost.removeAt(index);
			}
			break;
		}
		textBlock.appendChar(boardLetters[cell], (byte) 2, (currentLevel <= 2 && (!filled || found)) ? 720980 : 393300);

		// Only the topmost widget is checked, so a highlighted letter survives unless it was the
		// last one added.
		if (AppHost.widgetCount > 0 && AppHost.widgets[AppHost.widgetCount - 1].mode == 7 &&
				((TextBlock) AppHost.widgets[AppHost.widgetCount - 1]).imageIds[0] == 720980) {
			AppHost.dropLast();
		}

		if (found && !filled) {
			AppHost.addWidget(textBlock);
			AppHost.busy = false;
			return;
		}
		AppHost.addWidget(textBlock);
		AppHost.busy = false;
	}

	/**
	 * Draws the highlighted letter of a grid cell.
	 */
	public static final void drawIcon(int cell) {
		AppHost.busy = true;
		int width = (cellWidth + 4) / 7;
		int height = cellHeight - 1;
		int x = gridLeft + cell % 7 * width;
		int y = gridTop + cell / 7 * height;
		TextBlock textBlock = new TextBlock((short) x, (short) y, (short) (width - 4), (short) (height + 1), (byte) 1, (byte) 0, 1);

		textBlock.appendChar(boardLetters[cell], (byte) 2, 720980);
		AppHost.addWidget(textBlock);
		AppHost.busy = false;
	}

	/**
	 * Plays a firework burst around a grid cell.
	 */
	public static final void drawCursor(int cell) {
		int width = (cellWidth + 4) / 7;
		int height = cellHeight - 1;
		int x = gridLeft + cell % 7 * width;
		int y = gridTop + cell / 7 * height;
		// The burst rect runs from x - size/2 to x + size*1.5, so it is 2*size wide. For example,
		// size 20 gives x - 10 to x + 30.
		int size = Resources.getPosX(84, 5);
		Fireworks fireworks = new Fireworks(new Rect(x - size / 2, y - size / 2, x + size +
				(size >> 1), y + size + (size >> 1)), 150, 0);
		fireworks.setColors(65280, 16711680);
		fireworks.spawnPending = true;
		fireworks.finished = false;
		fireworks.mode = 0;
		AppHost.addWidget(fireworks);
	}

	public static final void drawMarker(int index) {

		int x = menuLayout[index][0];
		int y = menuLayout[index][1];
		// The burst covers 30 by 70 pixels centred on the menu point.
		Fireworks fireworks = new Fireworks(new Rect(x - 15, y - 35, x + 15,
				y + 35), 100, 1);
		fireworks.setColors(16641383, 16641383);
		fireworks.spawnPending = true;
		fireworks.finished = false;
		fireworks.mode = 0;
		AppHost.addWidget(fireworks);
	}
}
