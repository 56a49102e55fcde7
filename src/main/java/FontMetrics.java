import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FontMetrics extends StateMachine {
  public static long lastTick = -1L;
	// per timer: elapsed time, due time, event id, duration, repeat period (0 = one-shot)
	private static int[][] timers = new int[15][5];
	private static boolean[] boolTab = new boolean[15];
	private static int timerCount;
	private static long prevTick;
	private static long curTick;
	private static int elapsed;
	private static int step;
	public static final int[][] ACTION_TABLE = {
	  {1, 2, 3, 4, 5}, {6, 7, 8, 9}, {6, 7, 8}, {10, 11}, {12, 13}
	};
	public static final int[][] PAGE_ORDER = {{14, 17, 15, 16}, {14, 17, 18, 15, 16}, {14, 17, 19, 15, 16}};
	public static final int[][] MENU_LAYOUT = {
	  {4, 85}, {40, 100}, {71, 109}, {97, 110}, {121, 125}, {147, 110}, {170, 109}, {198, 100}, {235, 85}
	};
	public static final int[][] CELL_OFFSETS = {{60, 40, 20}, {80, 60, 40}};
	public static final int[][] BONUS_TABLE = {{40, 60, 80}, {60, 80, 110}};
	public static final int[][] BONUS_TABLE_2 = {{1, 5, 10}, {3, 5, 20}};
	public static final int[][] DIVISOR_TABLE = {{1, 1, 1}, {2, 1, 1}};
	public static final int[][] COST_TABLE = {{20, 10, 10}, {20, 10, 10}};
	public static final int[] LEVEL_SIZES = {8, 12};
	/**
	 * 8 >> 1 = 4.
	 */
	public static final int LEVEL_TILES_A = LEVEL_SIZES[0] >> 1;
	/**
	 * 8 + (12 >> 1) = 14.
	 */
	public static final int LEVEL_TILES_B = LEVEL_SIZES[0] + (LEVEL_SIZES[1] >> 1);
	public static final int[] COLUMN_OFFSETS = {1, 2, 4, 7, 9, 12, 14, 16, 20, 21, 28, 34, 40, 41, 42, 43, 44, 46, 48};
	private static int[][] recentPicks;
	public static byte[] answer;
	public static byte[] savedWordInput;
	public static byte[] savedLetterInput;
	public static byte[] question;
	public static int cardIndex;
	public static boolean roundWon;
	public static int ruleVariant = 1;
	public static int selectedOption;
	public static byte correctOption;
	public static byte[] questionTag;
	public static int isBigNumber;
	public static int optionCount;
	public static int answerOffset;
	public static int difficulty2;
	public static int score = 0;
	public static int countdown;
	public static int chargeLevel;
	public static int column2;
	public static int column3;
	public static int missingIndex = -1;
	public static byte[] inputBuffer;
	public static byte[] textBuffer;
	public static int cursor;
	public static int scrollY;
	public static int scrollMax;
	public static int topicIndex = 0;
	public static int topicOffset = 0;
	public static Region hintBox = new Region((short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0, 17);
	public static boolean hintVisible;
	public static int hintY;
	public static int hintLines;
	public static int hintX;
	public static int hintTop;
	public static byte[] titleText;
	public static byte[] bodyText;
	public static char[] upperChars;
	public static char[] lowerChars;
	public static int charCount;
	public static byte soundMode = 1;
	public static int blinkTimer = 0;
	public static int[] rowStarts;
	public static int[] rowWidths;
	public static int rowCount;
	public static boolean paused = false;
	public static boolean muted = false;
	public static int menuIndex = 0;
	public static int menuScroll = 0;
	public static int pendingEvent = -1;
	public static int frameCounter;
	public static Region focusBox = null;
	public static TextItem activeText = null;
	public static final int[] RESOURCE_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 90, 91};
	public static final byte[] RESOURCE_SIZES = {6, 4, 4, 3, 3, 3, 3, 4, 4, 4, 4};
	public static final int[] resourceOffsets = new int[11];
	public static final Hashtable[] resourceCache = new Hashtable[11];
	private static byte[][][] resourceData = new byte[11][][];
	public static RecordStore recordStore;
	public static byte volume = 2;
	public static boolean started = false;
	public static byte isGroup = 1;
	public static byte savedProgress = 0;
	public static int bestScore = 0;
	public static boolean soundOn = true;
	public static boolean vibrationOn = true;
	public static boolean musicOn = true;
	public static byte[][] textCache = new byte[5][];
	public static int[] textCacheIds = new int[5];
	public static byte[][] imageCache = new byte[5][];
	public static int[] imageCacheIds = new int[5];
	public static byte[][] dataCache = new byte[5][];
	public static int[] dataCacheIds = new int[5];
	public static FontMetrics instance;
	public static short[] sliderPos;
	public static short[] sliderEnd;
	public static byte[] spriteFlags;
	public static short[] spriteX;
	public static byte[] spriteLayer;
	public static short[] spriteY;
	public static short[] spriteFrame;
	public static byte[] spriteAnchor;
	public static short viewX;
	public static short viewY;
	public static short viewWidth;
	public static short viewHeight;
	public static short clipX;
	public static short clipY;
	public static short clipWidth;
	public static short clipHeight;
	private static byte[] rowBuffer;
	private static byte[] colBuffer;
	private static byte[] tileBuffer;
	private static byte[] maskBuffer;
	public static int tileCount;
	public static int tileIndex = 0;
	private static final int[] margins = new int[4];
	private static int[] history = new int[10];
	private static int historyHead = 0;
	private static int historyTail = 0;
	public static Widget[][] widgetGroups = new Widget[90][];
	public static int[] groupSizes = new int[90];
	private static int[] groupOrder;
	private static int groupCount;
	private static Widget[][] pendingGroups;
	public static AppHost host = null;
	public static int focusedGroup = -1;
	public Widget[] children = null;
	public static boolean layoutDirty = false;
	public static boolean redrawAll = false;
	public static int baseline;
	public static int selectedRow = 0;
	public static int hoverRow = -1;
	public static Image backBuffer = Image.createImage(240, 260);
	public static Image background = null;
	public static int[][] flags;
	private byte curRow = 0;
	private int pressTicks = 0;
	public int pendingSlot = -1;
	public int col = -1;
	public boolean active = true;
	public int angle;
	private static int visibleMask;
	private static int visibleCount;
	public boolean dirty = false;
	public static int offsetX;
	public static int offsetY;
	public static int extentX;
	public static int extentY;

	public static final void updateTimers() {
		prevTick = curTick;
		curTick = System.currentTimeMillis();
		// A pending lastTick is added to the previous tick once, so that many ms are left out of
		// this update's elapsed time. It then resets to -1.
		if (lastTick != -1L) {
			prevTick += lastTick;
			lastTick = -1L;
		}
		// Absolute difference, so a clock step backwards or an overshooting lastTick still gives a
		// non-negative elapsed.
		elapsed = (int) (curTick - prevTick < 0L ? prevTick - curTick : curTick - prevTick);
		for (int i = 0; i < timerCount; i++) {
			// Capping the step at one period means a repeating timer fires at most once per
			// update, even after a long stall.
			if (timers[i][4] != 0 && elapsed > timers[i][4]) {
				step = timers[i][4];
			} else {
				step = elapsed;
			}
			if (timers[i][0] >= 0 && !boolTab[i]) {
				timers[i][0] += step;
				if (timers[i][0] >= timers[i][1]) {
					if (0 != timers[i][4]) {
						timers[i][1] += timers[i][4];
					} else {
						timers[i][0] = -1;
					}
					postEvent((byte) timers[i][2]);
				}
			}
		}
	}

	public static final void clearTimers() {
		for (int i = 0; i < 15; i++) {
			timers[i][0] = -1;
		}
	}

	public static final int startTimer(int time, int param, boolean autoStart) {
		int slot;
		// Reuses the first stopped slot, otherwise appends a new one.
		for (slot = 0; slot < timerCount; slot++) {
			if (timers[slot][0] < 0) {
				break;
			}
		}
		if (slot == timerCount) {
			timerCount++;
		}
		// true makes the timer repeat every time ms. false makes it one-shot: it stops at -1 after
		// firing.
		if (autoStart) {
			setTimer(slot, time, param, time);
		} else {
			setTimer(slot, time, param, 0);
		}
		return slot;
	}

	public static final int getTimerEvent(int slot) {
		return timers[slot][2];
	}

	public static final void setTimer(int timerID, int time1, int time2, int cycle) {
		timers[timerID][0] = 0;
		timers[timerID][1] = time1;
		timers[timerID][2] = time2;
		timers[timerID][3] = time1;
		timers[timerID][4] = cycle;
		// New timers start paused. They run only after resumeTimer or restartTimer(id, true).
		boolTab[timerID] = true;
	}

	public static final void resetTimer(int timerID) {
		// Restores the original duration and keeps the pause state.
		timers[timerID][1] = timers[timerID][3];
		timers[timerID][0] = 0;
	}

	public static final void restartTimer(int timerID, boolean enable) {
		if (enable) {
			timers[timerID][1] = timers[timerID][3];
			timers[timerID][0] = 0;
			boolTab[timerID] = false;
		}
	}

	public static final void stopTimer(int timerID) {
		timers[timerID][0] = -1;
	}

	public static final void cancelAllTimers() {
		for (int i = 0; i < 15; i++) {
			timers[i][0] = -1;
		}
	}

	// -1000 resumes every timer
	public static final void resumeTimer(int timerID) {
		if (timerID == -1000) {
			for (int i = 0; i < 15; i++) {
				boolTab[i] = false;
			}
		} else {
			boolTab[timerID] = false;
		}
	}

	// -1000 pauses every timer
	public static final void pauseTimer(int timerID) {
		if (timerID == -1000) {
			for (int i = 0; i < 15; i++) {
				boolTab[i] = true;
			}
		} else {
			boolTab[timerID] = true;
		}
	}

	/**
	 * Bit i is set for each paused timer i, stopped ones included.
	 */
	public static final int allPausedFlags() {
		int flags = 0;
		for (int i = 0; i < 15; i++) {
			if (boolTab[i]) {
				flags |= 1 << i;
			}
		}
		return flags;
	}

	/**
	 * Running means unpaused and not stopped.
	 */
	public static final boolean isEntityActive(int timerID) {
		if (!boolTab[timerID] && timers[timerID][0] != -1) {
			return true;
		}
		return false;
	}

	public static final void initTab() {
		// Sizes fit the windows: 10 variants * 4, 5 topics * 24 (topicIndex 0 to 4), 2 sound modes
		// * 40.
		recentPicks = new int[3][];
		recentPicks[0] = new int[40];
		recentPicks[1] = new int[120];
		recentPicks[2] = new int[80];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < recentPicks[i].length; j++) {
				recentPicks[i][j] = -1;
			}
		}
	}

	/**
	 * Draws a card index while avoiding recent repeats. The history window keeps one -1 entry that
	 * marks where the next pick is written.
	 */
	public static final int pickUnique(byte tabIndex, int lastCardSeq) {
		int startCardSeq = 0;
		int endCardSeq = 0;
		int seqCount = 0;
		int offset = 1;
		int retry = 100;
		Random rand = new Random();
		switch (tabIndex) {
			case 1: {
				offset = 1;
				seqCount = 30;
				startCardSeq = topicIndex * 24;
				endCardSeq = startCardSeq + 24;
			}
			break;
			case 2: {
				offset = soundMode == 1 ? 1 : 2;
				seqCount = 50;
				startCardSeq = (soundMode - 1) * 40;
				endCardSeq = startCardSeq + 40;
			}
			break;
			default:
				break;
		}
		// move to the first free entry of the pick history
		while (startCardSeq < endCardSeq && recentPicks[tabIndex][startCardSeq] != -1) {
			startCardSeq += 1;
		}
		int cardSeq;
		int j;
		do {
			int temp = rand.nextInt();
			// Masking to 16 bits keeps the value non-negative before the modulo. Tab 2 with
			// soundMode 2 yields even values 0 to 98.
			cardSeq = ((temp & 0xFFFF) % seqCount) * offset;
			// look back through the history for a repeat of this pick
			for (j = startCardSeq - 1; j > (startCardSeq - 1) - endCardSeq
					&& recentPicks[tabIndex][j < 0 ? j + endCardSeq : j] != cardSeq; j--) {
			}
			retry -= 1;
		} while (j != (startCardSeq - 1) - endCardSeq && retry >= 0);
		new StringBuffer().append("PICK:  random: ").append(cardSeq).append(" @ poz ").append(startCardSeq).append(" @ try ").append(100 - retry).toString();
		int result = lastCardSeq + cardSeq;
		new StringBuffer().append("PICKED: ").append(ByteUtils.asString(Resources.getText(result))).toString();
		recentPicks[tabIndex][startCardSeq] = cardSeq;
		startCardSeq += 1;
		if (startCardSeq == endCardSeq) {
			switch (tabIndex) {
				case 1: {
					startCardSeq = endCardSeq - 24;
				}
				break;
				case 2: {
					startCardSeq = endCardSeq - 40;
				}
				break;
				default:
					break;
			}
		}
		// Re-marks the next write position. Without it the next call's forward scan would not stop
		// at the ring's head.
		recentPicks[tabIndex][startCardSeq] = -1;
		return result;
	}

	public static final void startRound() {
		countdown = 0;
		difficulty2 = 0;
		roundWon = false;
		loadQuestion(true);
		chargeLevel = Resources.frameCount(49) - 2;
		column2 = Resources.frameCount(50) - 2;
		column3 = Resources.frameCount(51) - 2;
	}

	public static final int pickPlayIndex() {
		int retry = 100;
		Random rand = new Random();
		// Each variant owns 4 history entries in recentPicks[0], whose 40 entries cover variants 1
		// to 10.
		int startCardSeq = (ruleVariant - 1) * 4;
		int endCardSeq = startCardSeq + 4;
		while (startCardSeq < endCardSeq && recentPicks[0][startCardSeq] != -1) {
			startCardSeq += 1;
		}
		int randomNum;
		int j;
		do {
			int temp = rand.nextInt();
			randomNum = (temp & 0xFF) % 5;
			for (j = startCardSeq - 1; j > (startCardSeq - 1) - endCardSeq
					&& recentPicks[0][j < 0 ? j + endCardSeq : j] != cardIndex; j--) {
			}
			retry -= 1;
		} while (j != (startCardSeq - 1) - endCardSeq && retry >= 0);
		new StringBuffer().append("PICK:  random: ").append(randomNum).append(" @ poz ").append(startCardSeq).append(" @ try ").append(100 - retry).toString();
		// Five blocks of 10 cards each, a card being getLevelWeight ids long. For variant 1, pick
		// 2 gives 129 + 2*10*3 = 189.
		int result = computeBaseScore() + randomNum * 10 * getLevelWeight(ruleVariant);
		new StringBuffer().append("PICKED: ").append(ByteUtils.asString(Resources.getText(result))).toString();
		recentPicks[0][startCardSeq] = cardIndex;
		startCardSeq += 1;
		recentPicks[0][startCardSeq == endCardSeq ? endCardSeq - 4 : startCardSeq] = -1;
		return result;
	}

	public static final void chooseOrder() {
		Random rand = new Random();
		// Java's remainder can be -1 here, hence the negation to get 0 or 1.
		isBigNumber = ruleVariant == 1 ? 0 : rand.nextInt() % 2;
		if (isBigNumber < 0) {
			isBigNumber = -isBigNumber;
		}
		new StringBuffer().append("order: ").append(isBigNumber).toString();
	}

	public static final void loadQuestion(boolean isNewRound) {
		if (isNewRound) {
			cardIndex = pickPlayIndex();
		} else {
			cardIndex += getLevelWeight(ruleVariant);
		}
		// Variant 9 gets offset 0, so its option list is the card text itself and a weight-3 card
		// still holds options, correct index and tag.
		answerOffset = getPhaseFlag();
		switch (getStageType()) {
			case 0: {
				savedLetterInput = null;
				answer = ByteUtils.cleanText(Resources.getText(cardIndex));
				missingIndex = Resources.getText(cardIndex + answerOffset)[0];
				questionTag = Resources.getText(cardIndex + answerOffset + 1);
				int length = answer.length;
				question = new byte[length];
				optionCount = 0;
				int x = length;
				// the missing letter is shown as '_'
				while (--x >= 0) {
					question[x] = x == missingIndex ? (byte) 95 : answer[x];
				}
				return;
			}
			case 1: {
				savedWordInput = null;
				optionCount = 1;
				question = buildQuestion();
				answer = Resources.getText(cardIndex + answerOffset);
				questionTag = Resources.getText(cardIndex + answerOffset + 1);
			}
			break;
			case 2: {
				selectedOption = 0;
				// optionCount must be set before buildQuestion, which loops over it to fill the
				// gaps. It is the '|'-separated part count plus one.
				optionCount = ByteUtils.split(Resources.getText(cardIndex + answerOffset), ByteUtils.toBytes("|")).length + 1;
				correctOption = Resources.getText(cardIndex + answerOffset + 1)[0];
				questionTag = Resources.getText(cardIndex + answerOffset + 2);
				question = buildQuestion();
				answer = Resources.getText(cardIndex + answerOffset);
				chooseOrder();
				// Same rotation as checkTypedAnswer uses to judge the choice.
				new StringBuffer().append("Right answer  ").append(isBigNumber == 0 ? (int) correctOption : (correctOption + 1) & (optionCount - 1)).toString();
				return;
			}
			default:
				break;
		}
	}

	public static final void rebuildWeapons() {
		bestScore = score;
		ruleVariant += 1;
		countdown = 0;
		difficulty2 = 0;
		chargeLevel = Resources.frameCount(49) - 2;
		column2 = Resources.frameCount(50) - 2;
		column3 = Resources.frameCount(51) - 2;
	}

	public static final boolean isBossNext() {
		if (ruleVariant == 10) {
			return true;
		}
		return false;
	}

	public static final void resetGame() {
		missingIndex = -1;
		answer = null;
		question = null;
		score = 0;
		countdown = 0;
		difficulty2 = 0;
		ruleVariant = 1;
	}

	public static final boolean isPrevScorePositive() {
		// True when the game is not finished and play is past both level 1 and the saved
		// checkpoint.
		if (!started && ruleVariant > 1 && ruleVariant > isGroup) {
			return true;
		}
		return false;
	}

	public static final boolean isStarted() {
		if (!started && ruleVariant > 1) {
			return true;
		}
		return false;
	}

	public static final void saveCheckpoint() {
		countdown = 0;
		difficulty2 = 0;
		// Stores the level and progress that cssBacgroundResolution restores. bestScore is set at
		// each level change.
		isGroup = (byte) ruleVariant;
		savedProgress = (byte) Game.progress;
		storeCheckpoint();
	}

	public static final void currentSlideReference() {
		ruleVariant = 1;
		answer = null;
	}

	public static final void cssBacgroundResolution() {
		ruleVariant = isGroup;
		score = bestScore;
		Game.progress = savedProgress;
	}

	public static final void closeInput() {
		switch (getStageType()) {
			case 0: {
				((TextEditor) AppHost.getWidget(16, 1)).dispose();
				AppHost.setMode(slotOf(16), 2);
			}
			break;
			case 1: {
				((TextEditor) AppHost.getWidget(17, 0)).dispose();
				AppHost.setMode(slotOf(17), 2);
			}
			break;
			default: {
				AppHost.setMode(slotOf(17), optionCount + 1);
			}
			break;
		}
		Game.inputOpen = false;
	}

	public static final boolean checkAnswer() {
		int result = ruleVariant == 1 ? (int) checkLetterAnswer() : checkTypedAnswer();
		new StringBuffer().append("RACE score: ").append(score).toString();
		if (result == 1) {
			// The round is scored on the seventh correct answer. True is returned only when the
			// round is decided.
			if (countdown == 7) {
				score += getRoundPoints();
				// After the game is finished, any completed round counts as won.
				if (started) {
					roundWon = true;
					return true;
				}
				if (ruleVariant == 10) {
					started = true;
					finishGame();
					Game.finished = true;
					roundWon = true;
					return true;
				}
			}
			updateSliders(result);
			return false;
		}
		if (result == 0) {
			// The fourth miss loses the round.
			if (difficulty2 == 4) {
				roundWon = false;
				return true;
			}
			updateSliders(result);
			return false;
		}
		return false;
	}

	public static final byte checkLetterAnswer() {
		TextEditor editor = (TextEditor) AppHost.getWidget(16, 1);
		byte[] input = editor.getData();
		editor.setFocused(false);
		editor.setEnabled(false);
		TextItem label = (TextItem) AppHost.getWidget(16, 0);
		editor.onStateChange((byte) 19);
		// Empty input counts as wrong. The comparison is by byte, so case matters.
		int correct = input.length == 0 ? 0 : input[0] == answer[missingIndex] ? 1 : 0;
		if (correct != 0) {
			score += getMoveBonus();
			countdown += 1;
			label.setText(answer);
			playCue((byte) 53, 0, false, true);
		} else {
			difficulty2 += 1;
			if (input.length > 0) {
				// Shows the wrong letter in the gap.
				label.setText(ByteUtils.withCharAt(question, input[0], missingIndex));
			}
			playCue((byte) 52, 0, false, true);
		}
		closeInput();
		if (correct != 0) {
			return 1;
		}
		return 0;
	}

	public static final void updateSliders(int race) {
		if (race == 1) {
			// Slider 49 moves in steps of 3, sliders 50 and 51 in steps of 2. Near the end of 49,
			// the other two are pulled back and 49 runs to its end.
			if (sliderPos[slotOf(49)] >= Resources.frameCount(49) - 3) {
				setReverse(slotOf(50), true);
				setTarget((byte) 50, (sliderPos[slotOf(50)] >> 1 << 1) - 1);
				setReverse(slotOf(51), true);
				setTarget((byte) 51, (sliderPos[slotOf(51)] >> 1 << 1) - 1);
				setReverse(slotOf(49), false);
				setTarget((byte) 49, sliderEnd[slotOf(49)] - 2);
				return;
			}
			setReverse(slotOf(49), false);
			setTarget((byte) 49, sliderPos[slotOf(49)] / 3 * 3 + 1);
			return;
		}
		if (race == 0) {
			// When slider 50 is at its end, a miss moves 49 back a step instead.
			if (sliderPos[slotOf(50)] >= Resources.frameCount(50) - 2) {
				setReverse(slotOf(49), true);
				setTarget((byte) 49, sliderPos[slotOf(49)] / 3 * 3 - 2);
				return;
			}
			setReverse(slotOf(50), false);
			setTarget((byte) 50, (sliderPos[slotOf(50)] >> 1 << 1) + 2);
			setReverse(slotOf(51), false);
			setTarget((byte) 51, (sliderPos[slotOf(51)] >> 1 << 1) + 2);
		}
	}

	public static final int getStageType() {
		switch (ruleVariant) {
			case 1: {
				return 0;
			}
			case 5:
			case 6:
			case 8:
			case 10: {
				return 1;
			}
		}
		return 2;
	}

	public static final int getPhaseFlag() {
		switch (ruleVariant) {
			case 9: {
				return 0;
			}
		}
		return 1;
	}

	public static final int computeBaseScore() {
		int i100 = 1;
		int i101 = 129;
		while (i100 < ruleVariant) {
			// Each earlier level adds 50 cards of getLevelWeight ids plus one extra id. Variant 1
			// starts at 129, variant 2 at 129 + 3*50 + 1 = 280, variant 3 at 280 + 4*50 + 1 = 481.
			i101 += (getLevelWeight(i100) * 50) + 1;
			i100 += 1;
		}
		return i101;
	}

	public static final int getLevelWeight(int i102) {
		switch (i102) {
			case 1:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10: {
				return 3;
			}
			case 2:
			case 3:
			case 4:
			case 7: {
				return 4;
			}
		}
		return -1;
	}

	public static final int getDifficultyGroup() {
		switch (ruleVariant) {
			case 6:
			case 8: {
				return 0;
			}
			case 9: {
				return 1;
			}
		}
		return 2;
	}

	// fills the '%' gaps of the stage template with the question parts
	public static final byte[] buildQuestion() {
		byte[] result = null;
		byte[] template = null;
		switch (ruleVariant) {
			case 6: {
				// These ids are computeBaseScore() - 1 for variants 6, 8 and 9 (1034, 1386, 1537).
				// The template sits in the extra id each level reserves before its cards.
				template = Resources.getText(1033);
			}
			break;
			case 8: {
				template = Resources.getText(1385);
			}
			break;
			case 9: {
				template = Resources.getText(1536);
			}
			break;
		}
		// The template is read only in groups 0 and 1, which are exactly variants 6, 8 and 9.
		switch (getDifficultyGroup()) {
			case 0: {
				int gap = ByteUtils.indexOf(template, ByteUtils.toBytes("%"), 0);
				result = ByteUtils.concat(ByteUtils.concat(ByteUtils.sub(template, 0, gap), Resources.getText(cardIndex)), ByteUtils.sub(template, gap + 1, template.length - gap - 1));
			}
			break;
			case 1: {
				byte[] parts = Resources.getText(cardIndex);
				int textPos = 0;
				int partPos = 0;
				// Each pass appends the template text up to the next '%', then the next
				// '|'-separated part.
				for (int i = 0; i < optionCount; i++) {
					int found = ByteUtils.indexOf(template, ByteUtils.toBytes("%"), textPos);
					int textEnd = found >= 0 ? found : template.length;
					byte[] head = ByteUtils.concat(result, ByteUtils.sub(template, textPos, textEnd - textPos));
					textPos = textEnd + 1;
					int split = ByteUtils.indexOf(parts, ByteUtils.toBytes("|"), partPos);
					int partEnd = split >= 0 ? split : parts.length;
					result = ByteUtils.concat(head, ByteUtils.sub(parts, partPos, partEnd - partPos));
					partPos = partEnd + 1;
				}
				result = ByteUtils.concat(result, ByteUtils.sub(template, textPos, template.length - textPos));
			}
			break;
			case 2: {
				result = Resources.getText(cardIndex);
			}
			break;
		}
		return result;
	}

	public static final int getMoveBonus() {
		int result = ruleVariant;
		if (ByteUtils.equalBytes(questionTag, ByteUtils.toBytes("EL"))) {
			result += 0;
		} else if (ByteUtils.equalBytes(questionTag, ByteUtils.toBytes("IN"))) {
			result += 1;
		} else if (ByteUtils.equalBytes(questionTag, ByteUtils.toBytes("UI"))) {
			result += 2;
		} else if (ByteUtils.equalBytes(questionTag, ByteUtils.toBytes("FC"))) {
			result += 3;
		} else if (ByteUtils.equalBytes(questionTag, ByteUtils.toBytes("AV"))) {
			result += 4;
		} else {
			// An unknown tag yields -1, which the callers add to the score.
			result = -1;
		}
		return result;
	}

	public static final int getRoundPoints() {
		// Up to 3 misses: variant 4 with one miss scores (3 - 1) * 4 = 8, three misses score 0.
		int difficulty = (3 - difficulty2);
		return difficulty * ruleVariant;
	}

	public static final void loadSliderState() {
		switch (getStageType()) {
			case 0: {
				savedLetterInput = ((TextEditor) AppHost.getWidget(16, 1)).getData();
			}
			break;
			case 1: {
				savedWordInput = ((TextEditor) AppHost.getWidget(17, 0)).getData();
			}
			break;
		}
		// Snapshots are rounded to the same steps updateSliders uses, so restored positions stay
		// aligned.
		chargeLevel = 3 * (sliderPos[slotOf(49)] / 3);
		column2 = (sliderPos[slotOf(50)] >> 1) << 1;
		column3 = (sliderPos[slotOf(51)] >> 1) << 1;
	}

	public static final int checkTypedAnswer() {
		boolean correct;
		switch (getStageType()) {
			case 1: {
				TextEditor editor = (TextEditor) AppHost.getWidget(17, 0);
				byte[] tempStr = ByteUtils.toLower(editor.getData());
				editor.setFocused(false);
				// Compared case-insensitively, and empty input is always wrong.
				correct = tempStr.length == 0 ? false : ByteUtils.equalBytes(tempStr, ByteUtils.toLower(answer));
			}
			break;
			default: {
				// In reversed order the right option moves up one. With optionCount 4,
				// correctOption 3 becomes 0.
				int rightOption = isBigNumber == 0 ? (int) correctOption : (correctOption + 1) & (optionCount - 1);
				correct = selectedOption == rightOption;
			}
			break;
		}
		closeInput();
		if (correct) {
			score += getMoveBonus();
			countdown += 1;
			playCue((byte) 53, 0, false, true);
			return 1;
		}
		difficulty2 += 1;
		playCue((byte) 52, 0, false, true);
		return 0;
	}
}
