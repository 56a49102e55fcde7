import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class FontMetrics extends StateMachine {
  public static long lastTick = -1L;
	// per timer: elapsed time, due time, event id, duration, repeat period (0 = one-shot)
	private static int[][] timers = new int[15][5];
	private static boolean[] timerPaused = new boolean[15];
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
	public static final int[][] TIME_LIMITS = {{60, 40, 20}, {80, 60, 40}};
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
	public static int reversedOrder;
	public static int optionCount;
	public static int answerOffset;
	public static int missCount;
	public static int score = 0;
	public static int correctCount;
	public static int slider49Frame;
	public static int slider50Frame;
	public static int slider51Frame;
	public static int missingIndex = -1;
	public static byte[] secretWord;
	public static byte[] revealedWord;
	public static int wrongGuesses;
	public static int wordsSolved;
	public static int lastWrongGuesses;
	public static int topicIndex = 0;
	public static int hangmanScore = 0;
	public static TextBlock hintBox = new TextBlock((short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0, 17);
	public static boolean twoPlayers;
	public static int playerOneScore;
	public static int playerTwoScore;
	public static int playerOneWords;
	public static int playerTwoWords;
	public static byte[] titleText;
	public static byte[] bodyText;
	public static char[] gridLetters;
	public static char[] wordLetters;
	public static int wordCardId;
	public static byte boardLevel = 1;
	public static int boardDifficulty = 0;
	public static int[] wordCells;
	public static int[] pickedCells;
	public static int cursorCell;
	public static boolean picksFull = false;
	public static boolean picksMatchWord = false;
	public static int wordsFound = 0;
	public static int boardScore = 0;
	public static int clockTimer = -1;
	public static int secondsLeft;
	public static TextBlock focusBox = null;
	public static TextItem activeText = null;
	public static final int[] FONT_IMAGE_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 90, 91};
	public static final byte[] SPACE_WIDTHS = {6, 4, 4, 3, 3, 3, 3, 4, 4, 4, 4};
	public static final int[] fontHeights = new int[11];
	public static final Hashtable[] glyphIndex = new Hashtable[11];
	private static byte[][][] glyphData = new byte[11][][];
	public static RecordStore recordStore;
	public static byte volume = 2;
	public static boolean raceCompleted = false;
	public static byte checkpointStage = 1;
	public static byte savedProgress = 0;
	public static int checkpointScore = 0;
	public static boolean raceTutorialPending = true;
	public static boolean hangmanTutorialPending = true;
	public static boolean boardTutorialPending = true;
	public static byte[][] raceNames = new byte[5][];
	public static int[] raceScores = new int[5];
	public static byte[][] hangmanNames = new byte[5][];
	public static int[] hangmanScores = new int[5];
	public static byte[][] boardNames = new byte[5][];
	public static int[] boardScores = new int[5];
	public static FontMetrics instance;
	public static short[] itemFrames;
	public static short[] itemFrameCounts;
	public static byte[] itemTimers;
	public static short[] itemLoopFrames;
	public static byte[] itemTypes;
	public static short[] itemOffsetX;
	public static short[] itemOffsetY;
	public static byte[] itemSteps;
	public static short reversedMask;
	public static short completedMask;
	public static short disabledMask;
	public static short endedMask;
	public static short usedMask;
	public static short timedMask;
	public static short timerRunningMask;
	public static short clipHeight;
	private static byte[] textCells;
	private static byte[] boxCells;
	private static byte[] imageCells;
	private static byte[] spriteItemCells;
	public static int itemCount;
	public static int redrawMask = 0;
	private static final int[] inputBits = new int[4];
	private static int[] history = new int[10];
	private static int historyHead = 0;
	private static int historyTail = 0;
	public static Widget[][] widgetGroups = new Widget[90][];
	public static int[] groupSizes = new int[90];
	private static int[] savedHistory;
	private static int savedHistoryHead;
	private static Widget[][] savedWidgetGroups;
	public static AppHost host = null;
	public static int hintTimer = -1;
	public Widget[] children = null;
	public static boolean transitionRunning = false;
	public static boolean transitionPending = false;
	public static int transitionLength;
	public static int transitionStep = 0;
	public static int transitionSeed = -1;
	public static Image backBuffer = Image.createImage(240, 260);
	public static Image background = null;
	public static int[][] distanceMap;
	private byte loadStream = 0;
	private int loadedCount = 0;
	public int endTimer = -1;
	public int burstTimer = -1;
	public boolean active = true;
	public int queuedImageCount;
	private static int savedCompletedMask;
	private static int savedPausedTimers;
	public boolean dirty = false;
	public static int gridWidth;
	public static int gridHeight;
	public static int gridLeft;
	public static int gridTop;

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
			if (timers[i][0] >= 0 && !timerPaused[i]) {
				timers[i][0] += step;
				if (timers[i][0] >= timers[i][1]) {
					if (0 != timers[i][4]) {
						timers[i][1] += timers[i][4];
					} else {
						timers[i][0] = -1;
					}
					addToQueue((byte) timers[i][2]);
				}
			}
		}
	}

	public static final void clearTimers() {
		for (int i = 0; i < 15; i++) {
			timers[i][0] = -1;
		}
	}

	public static final int startTimer(int time, int eventId, boolean repeating) {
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
		if (repeating) {
			setTimer(slot, time, eventId, time);
		} else {
			setTimer(slot, time, eventId, 0);
		}
		return slot;
	}

	public static final int getTimerEvent(int slot) {
		return timers[slot][2];
	}

	public static final void setTimer(int timerID, int duration, int eventId, int period) {
		timers[timerID][0] = 0;
		timers[timerID][1] = duration;
		timers[timerID][2] = eventId;
		timers[timerID][3] = duration;
		timers[timerID][4] = period;
		// New timers start paused. They run only after resumeTimer or restartTimer(id, true).
		timerPaused[timerID] = true;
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
			timerPaused[timerID] = false;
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
				timerPaused[i] = false;
			}
		} else {
			timerPaused[timerID] = false;
		}
	}

	// -1000 pauses every timer
	public static final void pauseTimer(int timerID) {
		if (timerID == -1000) {
			for (int i = 0; i < 15; i++) {
				timerPaused[i] = true;
			}
		} else {
			timerPaused[timerID] = true;
		}
	}

	/**
	 * Bit i is set for each paused timer i, stopped ones included.
	 */
	public static final int allPausedFlags() {
		int flags = 0;
		for (int i = 0; i < 15; i++) {
			if (timerPaused[i]) {
				flags |= 1 << i;
			}
		}
		return flags;
	}

	/**
	 * Running means unpaused and not stopped.
	 */
	public static final boolean isTimerRunning(int timerID) {
		if (!timerPaused[timerID] && timers[timerID][0] != -1) {
			return true;
		}
		return false;
	}

	public static final void initRecentPicks() {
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
	public static final int pickUnique(byte tabIndex, int firstCardId) {
		int writePos = 0;
		int windowEnd = 0;
		int seqCount = 0;
		int stride = 1;
		int retry = 100;
		Random rand = new Random();
		switch (tabIndex) {
			case 1: {
				stride = 1;
				seqCount = 30;
				writePos = topicIndex * 24;
				windowEnd = writePos + 24;
			}
			break;
			case 2: {
				stride = boardLevel == 1 ? 1 : 2;
				seqCount = 50;
				writePos = (boardLevel - 1) * 40;
				windowEnd = writePos + 40;
			}
			break;
			default:
				break;
		}
		// The history window is [windowStart, windowEnd); the look-back wraps within it.
		int windowStart = writePos;
		int window = windowEnd - windowStart;
		// move to the first free entry of the pick history
		while (writePos < windowEnd && recentPicks[tabIndex][writePos] != -1) {
			writePos += 1;
		}
		int cardSeq;
		int j;
		do {
			// Masking to 16 bits keeps the value non-negative before the modulo. Tab 2 with
			// boardLevel 2 yields even values 0 to 98.
			cardSeq = ((rand.nextInt() & 0xFFFF) % seqCount) * stride;
			// look back through the history for a repeat of this pick
			for (j = writePos - 1; j > (writePos - 1) - window
					&& recentPicks[tabIndex][j < windowStart ? j + window : j] != cardSeq; j--) {
			}
			retry -= 1;
		} while (j != (writePos - 1) - window && retry >= 0);
		int result = firstCardId + cardSeq;
		new StringBuffer().append("PICKED: ").append(ByteArrays.bytesToString(Resources.getAuxChunk(result))).toString();
		recentPicks[tabIndex][writePos] = cardSeq;
		writePos += 1;
		if (writePos == windowEnd) {
			switch (tabIndex) {
				case 1: {
					writePos = windowEnd - 24;
				}
				break;
				case 2: {
					writePos = windowEnd - 40;
				}
				break;
				default:
					break;
			}
		}
		// Re-marks the next write position. Without it the next call's forward scan would not stop
		// at the ring's head.
		recentPicks[tabIndex][writePos] = -1;
		return result;
	}

	public static final void startRound() {
		correctCount = 0;
		missCount = 0;
		roundWon = false;
		loadQuestion(true);
		slider49Frame = Resources.getSequenceCount(49) - 2;
		slider50Frame = Resources.getSequenceCount(50) - 2;
		slider51Frame = Resources.getSequenceCount(51) - 2;
	}

	public static final int pickPlayIndex() {
		int retry = 100;
		Random rand = new Random();
		// Each variant owns 4 history entries in recentPicks[0], whose 40 entries cover variants 1
		// to 10.
		int writePos = (ruleVariant - 1) * 4;
		int windowEnd = writePos + 4;
		int windowStart = writePos;
		while (writePos < windowEnd && recentPicks[0][writePos] != -1) {
			writePos += 1;
		}
		int randomNum;
		int j;
		do {
			randomNum = (rand.nextInt() & 0xFF) % 5;
			for (j = writePos - 1; j > (writePos - 1) - 4
					&& recentPicks[0][j < windowStart ? j + 4 : j] != randomNum; j--) {
			}
			retry -= 1;
		} while (j != (writePos - 1) - 4 && retry >= 0);
		// Five blocks of 10 cards each, a card being getLevelWeight ids long. For variant 1, pick
		// 2 gives 129 + 2*10*3 = 189.
		int result = getFirstCardId() + randomNum * 10 * getLevelWeight(ruleVariant);
		new StringBuffer().append("PICKED: ").append(ByteArrays.bytesToString(Resources.getAuxChunk(result))).toString();
		recentPicks[0][writePos] = randomNum;
		writePos += 1;
		recentPicks[0][writePos == windowEnd ? windowEnd - 4 : writePos] = -1;
		return result;
	}

	public static final void chooseOrder() {
		Random rand = new Random();
		// Java's remainder can be -1 here, hence the negation to get 0 or 1.
		reversedOrder = ruleVariant == 1 ? 0 : rand.nextInt() % 2;
		if (reversedOrder < 0) {
			reversedOrder = -reversedOrder;
		}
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
				answer = ByteArrays.cleanText(Resources.getAuxChunk(cardIndex));
				missingIndex = Resources.getAuxChunk(cardIndex + answerOffset)[0];
				questionTag = Resources.getAuxChunk(cardIndex + answerOffset + 1);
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
				answer = Resources.getAuxChunk(cardIndex + answerOffset);
				questionTag = Resources.getAuxChunk(cardIndex + answerOffset + 1);
			}
			break;
			case 2: {
				selectedOption = 0;
				// optionCount must be set before buildQuestion, which loops over it to fill the
				// gaps. It is the '|'-separated part count plus one.
				optionCount = ByteArrays.split(Resources.getAuxChunk(cardIndex + answerOffset), ByteArrays.stringToBytes("|")).length + 1;
				correctOption = Resources.getAuxChunk(cardIndex + answerOffset + 1)[0];
				questionTag = Resources.getAuxChunk(cardIndex + answerOffset + 2);
				question = buildQuestion();
				answer = Resources.getAuxChunk(cardIndex + answerOffset);
				chooseOrder();
				return;
			}
			default:
				break;
		}
	}

	public static final void nextStage() {
		checkpointScore = score;
		ruleVariant += 1;
		correctCount = 0;
		missCount = 0;
		slider49Frame = Resources.getSequenceCount(49) - 2;
		slider50Frame = Resources.getSequenceCount(50) - 2;
		slider51Frame = Resources.getSequenceCount(51) - 2;
	}

	public static final boolean isFinalStage() {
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
		correctCount = 0;
		missCount = 0;
		ruleVariant = 1;
	}

	public static final boolean isPastCheckpoint() {
		// True when the game is not finished and play is past both level 1 and the saved
		// checkpoint.
		if (!raceCompleted && ruleVariant > 1 && ruleVariant > checkpointStage) {
			return true;
		}
		return false;
	}

	public static final boolean isStarted() {
		if (!raceCompleted && ruleVariant > 1) {
			return true;
		}
		return false;
	}

	public static final void saveCheckpoint() {
		correctCount = 0;
		missCount = 0;
		// Stores the level and progress that restoreCheckpoint restores. checkpointScore is set at
		// each level change.
		checkpointStage = (byte) ruleVariant;
		savedProgress = (byte) GameState.progress;
		saveRecords();
	}

	public static final void resetRace() {
		ruleVariant = 1;
		answer = null;
	}

	public static final void restoreCheckpoint() {
		ruleVariant = checkpointStage;
		score = checkpointScore;
		GameState.progress = savedProgress;
	}

	public static final void closeInput() {
		switch (getStageType()) {
			case 0: {
				((TextEditor) AppHost.getWidget(16, 1)).dispose();
				AppHost.setSlotFrame(findSlot(16), 2);
			}
			break;
			case 1: {
				((TextEditor) AppHost.getWidget(17, 0)).dispose();
				AppHost.setSlotFrame(findSlot(17), 2);
			}
			break;
			default: {
				AppHost.setSlotFrame(findSlot(17), optionCount + 1);
			}
			break;
		}
		GameState.inputActive = false;
	}

	public static final boolean checkAnswer() {
		int result = ruleVariant == 1 ? (int) checkLetterAnswer() : checkTypedAnswer();
		if (result == 1) {
			// The round is scored on the seventh correct answer. True is returned only when the
			// round is decided.
			if (correctCount == 7) {
				score += getRoundPoints();
				// After the game is finished, any completed round counts as won.
				if (raceCompleted) {
					roundWon = true;
					return true;
				}
				if (ruleVariant == 10) {
					raceCompleted = true;
					endGame();
					GameState.finished = true;
					roundWon = true;
					return true;
				}
			}
			updateSliders(result);
			return false;
		}
		if (result == 0) {
			// The fourth miss loses the round.
			if (missCount == 4) {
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
		editor.setActive(false);
		TextItem label = (TextItem) AppHost.getWidget(16, 0);
		editor.onEvent((byte) 19);
		// Empty input counts as wrong. The comparison is by byte, so case matters.
		int correct = input.length == 0 ? 0 : input[0] == answer[missingIndex] ? 1 : 0;
		if (correct != 0) {
			score += getMoveBonus();
			correctCount += 1;
			label.setText(answer);
			addItem((byte) 53, 0, false, true);
		} else {
			missCount += 1;
			if (input.length > 0) {
				// Shows the wrong letter in the gap.
				label.setText(ByteArrays.withCharAt(question, input[0], missingIndex));
			}
			addItem((byte) 52, 0, false, true);
		}
		closeInput();
		if (correct != 0) {
			return 1;
		}
		return 0;
	}

	public static final void updateSliders(int result) {
		if (result == 1) {
			// Slider 49 moves in steps of 3, sliders 50 and 51 in steps of 2. Near the end of 49,
			// the other two are pulled back and 49 runs to its end.
			if (itemFrames[findSlot(49)] >= Resources.getSequenceCount(49) - 3) {
				setReversed(findSlot(50), true);
				setItemFrame((byte) 50, (itemFrames[findSlot(50)] >> 1 << 1) - 1);
				setReversed(findSlot(51), true);
				setItemFrame((byte) 51, (itemFrames[findSlot(51)] >> 1 << 1) - 1);
				setReversed(findSlot(49), false);
				setItemFrame((byte) 49, itemFrameCounts[findSlot(49)] - 2);
				return;
			}
			setReversed(findSlot(49), false);
			setItemFrame((byte) 49, itemFrames[findSlot(49)] / 3 * 3 + 1);
			return;
		}
		if (result == 0) {
			// When slider 50 is at its end, a miss moves 49 back a step instead.
			if (itemFrames[findSlot(50)] >= Resources.getSequenceCount(50) - 2) {
				setReversed(findSlot(49), true);
				setItemFrame((byte) 49, itemFrames[findSlot(49)] / 3 * 3 - 2);
				return;
			}
			setReversed(findSlot(50), false);
			setItemFrame((byte) 50, (itemFrames[findSlot(50)] >> 1 << 1) + 2);
			setReversed(findSlot(51), false);
			setItemFrame((byte) 51, (itemFrames[findSlot(51)] >> 1 << 1) + 2);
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

	public static final int getFirstCardId() {
		int variant = 1;
		int cardId = 129;
		while (variant < ruleVariant) {
			// Each earlier level adds 50 cards of getLevelWeight ids plus one extra id. Variant 1
			// starts at 129, variant 2 at 129 + 3*50 + 1 = 280, variant 3 at 280 + 4*50 + 1 = 481.
			cardId += (getLevelWeight(variant) * 50) + 1;
			variant += 1;
		}
		return cardId;
	}

	public static final int getLevelWeight(int variant) {
		switch (variant) {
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
				// These ids are getFirstCardId() - 1 for variants 6, 8 and 9 (1034, 1386, 1537).
				// The template sits in the extra id each level reserves before its cards.
				template = Resources.getAuxChunk(1033);
			}
			break;
			case 8: {
				template = Resources.getAuxChunk(1385);
			}
			break;
			case 9: {
				template = Resources.getAuxChunk(1536);
			}
			break;
		}
		// The template is read only in groups 0 and 1, which are exactly variants 6, 8 and 9.
		switch (getDifficultyGroup()) {
			case 0: {
				int gap = ByteArrays.indexOf(template, ByteArrays.stringToBytes("%"), 0);
				result = ByteArrays.concat(ByteArrays.concat(ByteArrays.copyOfRange(template, 0, gap), Resources.getAuxChunk(cardIndex)), ByteArrays.copyOfRange(template, gap + 1, template.length - gap - 1));
			}
			break;
			case 1: {
				byte[] parts = Resources.getAuxChunk(cardIndex);
				int textPos = 0;
				int partPos = 0;
				// Each pass appends the template text up to the next '%', then the next
				// '|'-separated part.
				for (int i = 0; i < optionCount; i++) {
					int found = ByteArrays.indexOf(template, ByteArrays.stringToBytes("%"), textPos);
					int textEnd = found >= 0 ? found : template.length;
					byte[] head = ByteArrays.concat(result, ByteArrays.copyOfRange(template, textPos, textEnd - textPos));
					textPos = textEnd + 1;
					int split = ByteArrays.indexOf(parts, ByteArrays.stringToBytes("|"), partPos);
					int partEnd = split >= 0 ? split : parts.length;
					result = ByteArrays.concat(head, ByteArrays.copyOfRange(parts, partPos, partEnd - partPos));
					partPos = partEnd + 1;
				}
				result = ByteArrays.concat(result, ByteArrays.copyOfRange(template, textPos, template.length - textPos));
			}
			break;
			case 2: {
				result = Resources.getAuxChunk(cardIndex);
			}
			break;
		}
		return result;
	}

	public static final int getMoveBonus() {
		int result = ruleVariant;
		if (ByteArrays.equals(questionTag, ByteArrays.stringToBytes("EL"))) {
			result += 0;
		} else if (ByteArrays.equals(questionTag, ByteArrays.stringToBytes("IN"))) {
			result += 1;
		} else if (ByteArrays.equals(questionTag, ByteArrays.stringToBytes("UI"))) {
			result += 2;
		} else if (ByteArrays.equals(questionTag, ByteArrays.stringToBytes("FC"))) {
			result += 3;
		} else if (ByteArrays.equals(questionTag, ByteArrays.stringToBytes("AV"))) {
			result += 4;
		} else {
			// An unknown tag yields -1, which the callers add to the score.
			result = -1;
		}
		return result;
	}

	public static final int getRoundPoints() {
		// Up to 3 misses: variant 4 with one miss scores (3 - 1) * 4 = 8, three misses score 0.
		return (3 - missCount) * ruleVariant;
	}

	public static final void saveRaceState() {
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
		slider49Frame = 3 * (itemFrames[findSlot(49)] / 3);
		slider50Frame = (itemFrames[findSlot(50)] >> 1) << 1;
		slider51Frame = (itemFrames[findSlot(51)] >> 1) << 1;
	}

	public static final int checkTypedAnswer() {
		boolean correct;
		switch (getStageType()) {
			case 1: {
				TextEditor editor = (TextEditor) AppHost.getWidget(17, 0);
				byte[] typed = ByteArrays.toLower(editor.getData());
				editor.setFocused(false);
				// Compared case-insensitively, and empty input is always wrong.
				correct = typed.length == 0 ? false : ByteArrays.equals(typed, ByteArrays.toLower(answer));
			}
			break;
			default: {
				// In reversed order the right option moves up one. With optionCount 4,
				// correctOption 3 becomes 0.
				int rightOption = reversedOrder == 0 ? (int) correctOption : (correctOption + 1) & (optionCount - 1);
				correct = selectedOption == rightOption;
			}
			break;
		}
		closeInput();
		if (correct) {
			score += getMoveBonus();
			correctCount += 1;
			addItem((byte) 53, 0, false, true);
			return 1;
		}
		missCount += 1;
		addItem((byte) 52, 0, false, true);
		return 0;
	}

    // Sprite ids are packed as (frame << 16) + image id.
    public static final int stepSprite(int i) {
        // Within each group of three steps the frame goes 2k, 2k+1, 2k+1, so i = 0..5 gives frame = 0,
        // 1, 1, 2, 3, 3. frame lands in the frame half and is added to the base id.
        int frame = 2 * (i / 3) + (i % 3 >= 1 ? 1 : 0);
        return (frame * 65536) + (GameState.playerOneAvatar == 0 ? 65583 : 65584);
    }

    public static final int frameSprite(int i) {
        // i goes straight into the frame half, so i = 2 adds 2 * 65536 to the base id.
        return (i * 65536) + (GameState.playerOneAvatar == 1 ? 65583 : 65584);
    }

    public static final void startWordGame(int firstCardId) {
        wordsSolved = 0;
        hangmanScore = 0;
        wrongGuesses = 0;
        lastWrongGuesses = 0;
        loadWord(firstCardId, true);
        hintBox.clear();
    }

    public static final void saveMisses() {
        lastWrongGuesses = wrongGuesses;
    }

    public static final void startPlayerWord() {
        wrongGuesses = 0;
        lastWrongGuesses = 0;
        wordsSolved = 0;
        // This picks the stored word of the current player. Scores and wins are kept, and only the
        // per-word counters reset.
        secretWord = GameState.currentPlayer == 0 ? ByteArrays.decode(bodyText) : ByteArrays.decode(titleText);
        revealedWord = new byte[secretWord.length];
        int length = secretWord.length;
        while (true) {
            length--;
            if (length >= 0) {
                revealedWord[length] = (byte) 45;
            } else {
                hintBox.clear();
                return;
            }
        }
    }

    public static final void startNewRound() {
        GameState.newRound = true;
        GameState.currentPlayer = 0;
    }

    public static final void resetScores() {
        playerTwoScore = 0;
        playerOneScore = 0;
        playerTwoWords = 0;
        playerOneWords = 0;
        // With the word cleared, guessLetter and matchMask need loadWord or startPlayerWord before
        // use.
        secretWord = null;
        revealedWord = null;
        lastWrongGuesses = 0;
        wrongGuesses = 0;
    }

    public static final void loadWord(int firstCardId, boolean newGame) {
        cardIndex = pickUnique((byte) 1, firstCardId);
        secretWord = ByteArrays.decode(Resources.getAuxChunk(cardIndex));
        revealedWord = new byte[secretWord.length];
        int length = secretWord.length;
        while (true) {
            length--;
            if (length >= 0) {
                // Every position starts as '-' (byte 45), so a secret byte 45 counts as revealed
                // from the start because completion compares the two arrays.
                revealedWord[length] = (byte) 45;
            } else {
                wrongGuesses = 0;
                lastWrongGuesses = 0;
                hintBox.clear();
                return;
            }
        }
    }

    public static final void clearWord() {
        secretWord = null;
        revealedWord = null;
    }

    public static final byte[] matchMask(byte letter) {
        // The mask has one entry per byte of secretWord, 1 where it equals letter and 0 elsewhere.
        // secretWord must already be loaded.
        byte[] data = new byte[secretWord.length];
        for (int x = 0; x < secretWord.length; x++) {
            if (secretWord[x] == letter) {
                data[x] = 1;
            }
        }
        return data;
    }

    // Returns 0 when out of guesses, 2 when the word is complete, 1 on a hit and -1 otherwise.
    public static final int guessLetter() {
        // Seven misses ends the word, and further calls return 0 without reading input.
        if (wrongGuesses == 7) {
            return 0;
        }
        boolean hit = false;
        TextEditor editor = (TextEditor) AppHost.getWidget(61, 2);
        byte[] input = editor.getData();
        if (input.length == 0) {
            return -1;
        }
        editor.onEvent((byte) 19);
        if (hintBox.chars != null) {
            // Stored chars are narrowed to their low byte so they can be searched with the byte
            // input.
            byte[] guessed = new byte[hintBox.chars.length];
            for (int i = 0; i < guessed.length; i++) {
                guessed[i] = (byte) hintBox.chars[i];
            }
            // A repeated guess returns -1 before any miss is counted or any text changes.
            if (ByteArrays.lastIndexOf(guessed, input) != -1) {
                return -1;
            }
        }
        TextBlock wordBlock = (TextBlock) AppHost.getWidget(61, 1);
        // Only the first input byte is matched against the word, though the whole input is added
        // to the guessed list below.
        byte[] mask = matchMask(input[0]);
        for (int x = secretWord.length - 1; x >= 0; x--) {
            if (mask[x] == 1) {
                revealedWord[x] = secretWord[x];
                hit = true;
            }
        }
        wordBlock.chars = null;
        char[] wordChars = new char[revealedWord.length];
        for (int i = 0; i < wordChars.length; i++) {
            // Adding 256 maps negative bytes to chars 128..255 instead of sign-extending them.
            wordChars[i] = revealedWord[i] < 0 ? (char) (revealedWord[i] + 256) : (char) revealedWord[i];
        }
        wordBlock.appendChars(wordChars, (byte) 0, -1);
        char[] inputChars = new char[input.length];
        for (int i = 0; i < inputChars.length; i++) {
            inputChars[i] = input[i] < 0 ? (char) (input[i] + 256) : (char) input[i];
        }
        hintBox.appendChars(inputChars, hit ? (byte) 9 : (byte) 10, -1);
        Widget keyImage = (SpriteImage) AppHost.getWidget(61, 3);
        // The key image sits 4 pixels past the end of the guessed text, and the editor is centred
        // on it and shifted 3 pixels right.
        keyImage.moveTo(hintBox.bounds.left + hintBox.getTextWidth() + 4, keyImage.bounds.top);
        editor.moveTo(keyImage.bounds.left + ((keyImage.bounds.getWidth() - editor.bounds.getWidth()) / 2) + 3, editor.bounds.top);
        if (!hit) {
            wrongGuesses++;
            TextItem counterItem = (TextItem) AppHost.getWidget(60, 0);
            // The counter shows the guesses left, 7 - misses.
            counterItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(7 - wrongGuesses).append("").toString()));
            // If item 63 is already showing, it is restarted after one tick rather than queued
            // again.
            if (isCompleted((byte) 63)) {
                setItemFrame((byte) 63, 1);
                setCompleted(findSlot(63), false);
            } else if (!isSelectable((byte) 63)) {
                int startFrame = 1;
                if (isSelectable((byte) 64)) {
                    // The start frame is the frames of sequence 63 left after slot 64's current frame,
                    // with a floor of 1. For example, 10 frames with slot 64 on frame 4 gives 10 -
                    // 1 - 4 = 5.
                    startFrame = (Resources.getSequenceCount(63) - 1) - itemFrames[findSlot(64)];
                    if (startFrame <= 0) {
                        startFrame = 1;
                    }
                }
                removeLast(1);
                addItem((byte) 63, startFrame, false, false);
            }
        }
        // Completion is tested before the miss limit, and a miss never reveals a letter, so a
        // guess that finishes the word always returns 2.
        if (ByteArrays.equals(revealedWord, secretWord)) {
            wordsSolved++;
            // The overall score grows in both modes, and two-player games also add to the current
            // player's own total below.
            hangmanScore += pointsFor(wrongGuesses);
            TextItem scoreItem = (TextItem) AppHost.getWidget(60, 1);
            if (twoPlayers) {
                if (GameState.currentPlayer == 0) {
                    playerOneScore += pointsFor(wrongGuesses);
                    playerOneWords++;
                } else {
                    playerTwoScore += pointsFor(wrongGuesses);
                    playerTwoWords++;
                }
                scoreItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(GameState.currentPlayer == 0 ? playerOneWords : playerTwoWords).append("").toString()));
            } else {
                scoreItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(wordsSolved).append("").toString()));
            }
            // The pause flag and refresh come before the end-of-word items are queued.
            GameState.isPausedFlag = true;
            AppHost.refresh();
            addItem((byte) 66, 0, false, true);
            addItem((byte) 60, Resources.getSequenceCount(60) - 1, false, true);
            addItem((byte) 65, 0, false, false);
            addItem((byte) 63, 0, false, false);
            return 2;
        } else if (wrongGuesses == 7) {
            return 0;
        } else {
            if (hit) {
                return 1;
            }
            return -1;
        }
    }

    public static final int pointsFor(int misses) {
        // Misses run from 0 to 7, so 0 misses gives 10 points and 7 misses gives 6, since (20 - 7)
        // / 2 truncates to 6.
        return (20 - misses) / 2;
    }

    public static final int currentPlayerSprite() {
        int sprite = 64;
        // In two-player games avatar 0, like single-player play, keeps the default 64.
        if (twoPlayers) {
            int avatar = GameState.currentPlayer == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
            switch (avatar) {
                case 1:
                    sprite = 196688;
                    break;
                case 2:
                    sprite = 65617;
                    break;
                case 3:
                    sprite = 65614;
                    break;
            }
        }
        return sprite;
    }

    public static final int currentPlayerAltSprite() {
        int sprite = 65615;
        if (twoPlayers) {
            int avatar = GameState.currentPlayer == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
            switch (avatar) {
                case 1:
                    sprite = 65616;
                    break;
                case 2:
                    sprite = 196689;
                    break;
                case 3:
                    sprite = 196686;
                    break;
            }
        }
        return sprite;
    }

    public static final int otherPlayerSprite() {
        int sprite = 65;
        if (twoPlayers) {
            // These sprites follow the opponent's avatar, not the current player's.
            int avatar = GameState.currentPlayer == 0 ? GameState.playerTwoAvatar : GameState.playerOneAvatar;
            switch (avatar) {
                case 0:
                    sprite = 131151;
                    break;
                case 1:
                    sprite = 131152;
                    break;
                case 2:
                    sprite = 131153;
                    break;
                case 3:
                    sprite = 131150;
                    break;
            }
        }
        return sprite;
    }

    public static final int otherPlayerAltSprite() {
        int sprite = 66;
        if (twoPlayers) {
            int avatar = GameState.currentPlayer == 0 ? GameState.playerTwoAvatar : GameState.playerOneAvatar;
            switch (avatar) {
                case 0:
                    sprite = 65615;
                    break;
                case 1:
                    sprite = 65616;
                    break;
                case 2:
                    sprite = 196689;
                    break;
                case 3:
                    sprite = 196686;
                    break;
            }
        }
        return sprite;
    }

    public static final int avatarSprite(int player) {
        int sprite = -1;
        // Avatars outside 0..3 give -1.
        int avatar = player == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
        switch (avatar) {
            case 0:
                sprite = 65615;
                break;
            case 1:
                sprite = 131152;
                break;
            case 2:
                sprite = 131153;
                break;
            case 3:
                sprite = 131150;
                break;
        }
        return sprite;
    }

    public static final void endPuzzle() {
        focusBox = null;
        activeText = null;
        wordsFound = 0;
        boardLevel = 1;
        // A negative clockTimer means no timer, and resetting it to -1 stops a second call from
        // stopping it again.
        if (clockTimer >= 0) {
            stopTimer(clockTimer);
            clockTimer = -1;
        }
    }

    public static final void startPuzzle(int firstCardId) {
        // This is allocated before loadPuzzle, which fills all 49 slots with '_'.
        gridLetters = new char[49];
        wordsFound = 0;
        boardLevel = 1;
        boardScore = 0;
        loadPuzzle(firstCardId, true);
        layoutPuzzle();
    }

    public static final void redrawBoard() {
        boolean shown;
        if (focusBox == null) {
            return;
        }
        // Each letter takes two cells, the letter and then a space, so 5 letters need capacity 10.
        focusBox.capacity = wordLetters.length << 1;
        char[] spaced = new char[focusBox.capacity];
        for (int i = 0; i < (wordLetters.length << 1); i++) {
            spaced[i] = (i & 1) == 0 ? wordLetters[i >> 1] : ' ';
        }
        // Only restyle when the block already shows the spaced-out letters.
        if (focusBox.chars == null) {
            shown = false;
        } else {
            // Lengths must match before the cell-by-cell comparison, which would otherwise read
            // past the shorter array.
            shown = focusBox.chars.length - spaced.length == 0;
            if (shown) {
                for (int i = spaced.length - 1; i >= 0; i--) {
                    if (spaced[i] != focusBox.chars[i]) {
                        shown = false;
                    }
                }
            }
        }
        if (!shown) {
            focusBox.clear();
            switch (boardLevel) {
                case 1:
                    for (int letter = 0; letter < wordLetters.length; letter++) {
                        boolean usedChar = false;
                        for (int pick = 0; pick < wordLetters.length; pick++) {
                            // A letter counts as used when any chosen id equals its letter id.
                            // pickedCells has one entry per letter, so the inner loop uses the same
                            // bound.
                            if (pickedCells[pick] == wordCells[letter]) {
                                usedChar = true;
                            }
                        }
                        focusBox.appendChar(wordLetters[letter], usedChar ? (byte) 9 : (byte) 1, -1);
                        focusBox.appendChar(' ', (byte) 3, -1);
                    }
                    break;
                default:
                    if (activeText != null) {
                        activeText.bounds.setSize(-1, getFontHeight(activeText.font));
                        activeText.setTextId(wordCardId + 1);
                        // Chosen ids fill from the front, and the first 49 ends the list, which
                        // keeps the empty marker from indexing gridLetters.
                        for (int i = 0; i < wordLetters.length && pickedCells[i] != 49; i++) {
                            focusBox.appendChar(gridLetters[pickedCells[i]], (byte) 3, -1);
                        }
                        break;
                    } else {
                        // Without a title nothing is drawn and nothing is committed.
                        return;
                    }
            }
        } else if (wordsFound <= LEVEL_SIZES[0]) {
            for (int letter = 0; letter < wordLetters.length; letter++) {
                boolean usedChar = false;
                for (int pick = 0; pick < wordLetters.length; pick++) {
                    if (pickedCells[pick] == wordCells[letter]) {
                        usedChar = true;
                        focusBox.setFont(letter << 1, (byte) 9);
                        break;
                    }
                }
                if (!usedChar) {
                    focusBox.setFont(letter << 1, (byte) 1);
                }
            }
        } else {
            return;
        }
        focusBox.invalidate((byte) 30);
    }

    public static final void layoutPuzzle() {
        switch (boardLevel) {
            case 1:
                if (focusBox != null) {
                    focusBox.moveTo(9, 9);
                    focusBox.resizeTo(220, 26);
                } else {
                    focusBox = new TextBlock((short) 9, (short) 9, (short) 220, (short) 26, (byte) 1, (byte) 0, wordLetters.length << 1);
                }
                for (int i = 0; i < wordLetters.length; i++) {
                    focusBox.appendChar(wordLetters[i], (byte) 1, -1);
                    focusBox.appendChar(' ', (byte) 1, -1);
                }
                return;
            case 2:
                // The title is created once and kept until endPuzzle clears it.
                if (activeText == null) {
                    activeText = new TextItem((short) 9, (short) 9, (short) 220, (short) getFontHeight(3), wordCardId + 1, (byte) 3, (byte) 1, (byte) 0);
                }
                // The answer block is placed only when wordsFound equals LEVEL_SIZES[0], and it
                // overlaps the title's bottom edge by 2 pixels.
                if (wordsFound == LEVEL_SIZES[0]) {
                    if (focusBox == null) {
                        focusBox = new TextBlock((short) activeText.bounds.left, (short) activeText.bounds.bottom, (short) activeText.bounds.getWidth(), (short) getFontHeight(3), (byte) 1, (byte) 0, wordLetters.length << 1);
                    }
                    focusBox.moveTo(activeText.bounds.left, activeText.bounds.bottom - 2);
                    focusBox.resizeTo(activeText.bounds.getWidth(), getFontHeight(3));
                }
                for (int i = 0; i < wordLetters.length && pickedCells[i] != 49; i++) {
                    focusBox.appendChar(gridLetters[pickedCells[i]], (byte) 3, -1);
                }
                return;
            case 3:
                return;
            default:
                return;
        }
    }

    public static final void loadPuzzle(int firstCardId, boolean newGame) {
        wordCardId = pickUnique((byte) 2, firstCardId);
        wordLetters = ByteArrays.toCharArray(ByteArrays.bytesToString(ByteArrays.decode(Resources.getAuxChunk(wordCardId))));
        pickedCells = new int[wordLetters.length];
        picksFull = false;
        picksMatchWord = false;
        wordCells = new int[wordLetters.length];
        // 49 marks an empty slot.
        for (int i = 0; i < wordLetters.length; i++) {
            pickedCells[i] = 49;
            wordCells[i] = 49;
        }
        // gridLetters must already hold 49 entries, which startPuzzle allocates before calling here.
        for (int i = 0; i < 49; i++) {
            gridLetters[i] = '_';
        }
        // generateBoard runs after every id has been reset to 49, and the selection count is
        // zeroed after it.
        generateBoard();
        cursorCell = 0;
        if (wordsFound == LEVEL_SIZES[0]) {
            layoutPuzzle();
        }
        if (focusBox != null) {
            redrawBoard();
        }
        // Any running timer is stopped first so only one timer id is live.
        if (clockTimer >= 0) {
            stopTimer(clockTimer);
            clockTimer = -1;
        }
        clockTimer = startTimer(1000, 83, true);
        resumeTimer(clockTimer);
        // boardLevel is 1-based while CELL_OFFSETS rows are 0-based, and boardDifficulty selects the
        // column.
        secondsLeft = TIME_LIMITS[boardLevel - 1][boardDifficulty];
    }

  public static CMIDlet midlet;

  private final static void generateBoard() {
    char[][] groups = new char[2][];
    boolean[] isValid = new boolean[2];
    int[] anchorSlot = new int[2];
    anchorSlot[0] = -1;
    anchorSlot[1] = -1;
    int[] lastSlot = new int[2];
    lastSlot[0] = -1;
    lastSlot[1] = -1;
    int[] dirChoice = new int[2];
    dirChoice[0] = -1;
    dirChoice[1] = -1;
    Random rng;
    char[] letterPool;
    int splitPos;

    rng = new Random();

    letterPool = ByteArrays.toCharArray(ByteArrays.bytesToString(Resources.getAuxChunk(121)));

    // the word is split in two parts, each shorter than a board row
    do {
      splitPos = (rng.nextInt() & 0xffff) % wordLetters.length;
    }
    while (splitPos >= 7 || wordLetters.length - splitPos >= 7);

    // A split at 0 leaves the first part null. The second part then takes its own random anchor
    // instead of following the first.
    if (splitPos != 0) {
      groups[0] = new char[splitPos];
      System.arraycopy(wordLetters, 0, groups[0], 0, splitPos);
    }

    groups[1] = new char[wordLetters.length - splitPos];
    System.arraycopy(wordLetters, splitPos, groups[1], 0, wordLetters.length - splitPos);

    for (int x1 = 0; x1 < anchorSlot.length; ++x1) {
      if (groups[x1] == null) continue;
      boolean[] usedDirs = new boolean[8];
      boolean abort = false;
      do {
        // Slots number the board row by row, slot = row * 7 + column, 0 to 48. Directions are 0
        // up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6 down-left and 7 up-left.
        anchorSlot[x1] = (rng.nextInt() & 0xffff) % (7 * 7);

        dirChoice[x1] = (rng.nextInt() & 0xffff) & 7;

        if (x1 == 1 && groups[0] != null) {
          anchorSlot[1] = lastSlot[0];
          // the second part may not run back along the direction of the first one
          if ((dirChoice[0] == 0 && dirChoice[1] == 2) || (dirChoice[0] == 2 && dirChoice[1] == 0) || (dirChoice[0] == 1 && dirChoice[1] == 3) || (dirChoice[0] == 3 && dirChoice[1] == 1) || (dirChoice[0] == 4 && dirChoice[1] == 6) || (dirChoice[0] == 6 && dirChoice[1] == 4) || (dirChoice[0] == 5 && dirChoice[1] == 7) || (dirChoice[0] == 7 && dirChoice[1] == 5)) {
            isValid[1] = false;
            // Rejected directions are marked too, so they count toward the all-tried check below.
            usedDirs[dirChoice[1]] = true;
            continue;
          }
          // all directions tried: place the first part again
          abort = true;
          for (int x2 = 0; x2 < usedDirs.length; ++x2) {
            if (!usedDirs[x2]) {
              abort = false;
              break;
            }
          }
          if (abort) break;

        }

        // The first part's last slot is taken one step past its final letter, so it names the cell
        // where the second part begins. That extra step is why the first part's bounds checks use
        // the full length. Example: anchor 10, length 3, direction 1 gives 10 + 2 + 1 = 13, and
        // column 3 + 3 = 6 still lies inside the row.
        switch (dirChoice[x1]) {
          case 0:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 7;
            if (x1 == 0) lastSlot[0] -= 7;
            isValid[x1] = lastSlot[x1] >= 0;
            break;
          case 1:
            lastSlot[x1] = anchorSlot[x1] + groups[x1].length - 1;
            if (x1 == 0) ++lastSlot[0];
            isValid[x1] = (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 2:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 7;
            if (x1 == 0) lastSlot[0] += 7;
            isValid[x1] = lastSlot[x1] < 7 * 7;
            break;
          case 3:
            lastSlot[x1] = anchorSlot[x1] - groups[x1].length + 1;
            if (x1 == 0) --lastSlot[0];
            isValid[x1] = (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
          case 4:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 6;
            if (x1 == 0) lastSlot[0] -= 6;
            isValid[x1] = (anchorSlot[x1] - (groups[x1].length - 1) * 7 - ((x1 == 0) ? 7 : 0)) >= 0 &&
                (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 5:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 8;
            if (x1 == 0) lastSlot[0] += 8;
            isValid[x1] = (anchorSlot[x1] + (groups[x1].length - 1) * 7 + ((x1 == 0) ? 7 : 0)) < 7 * 7 &&
                (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 6:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 6;
            if (x1 == 0) lastSlot[0] += 6;
            isValid[x1] = (anchorSlot[x1] + (groups[x1].length - 1) * 7 + ((x1 == 0) ? 7 : 0)) < 7 * 7 &&
                (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
          case 7:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 8;
            if (x1 == 0) lastSlot[0] -= 8;
            isValid[x1] = (anchorSlot[x1] - (groups[x1].length - 1) * 7 - ((x1 == 0) ? 7 : 0)) >= 0 &&
                (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
        }

        if (x1 == 1) usedDirs[dirChoice[1]] = true;

      }
      while (!isValid[x1]);

      // Stepping back two lets the loop increment land on the first part again. It is placed anew,
      // and the second part gets a fresh set of tried directions.
      if (abort) x1 -= 2;
    }

    for (int x = 0; x < anchorSlot.length; ++x) {
      if (groups[x] == null) continue;
      // wordCells is indexed by letter position in the whole word, so the second part writes from
      // splitPos onward. wordCells[i] ends up as the slot of letter i.
      int posIndex = (x == 0) ? 0 : splitPos;
      int iCount = (x == 0) ? groups[0].length : wordLetters.length;
      switch (dirChoice[x]) {
        case 0:
          for (int i = posIndex; i < iCount; ++i) wordCells[i] = anchorSlot[x] - (i - posIndex) * 7;
          break;
        case 1:
          for (int i = posIndex; i < iCount; ++i) wordCells[i] = anchorSlot[x] + i - posIndex;
          break;
        case 2:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] + (i - posIndex) * 7;
          }
          break;
        case 3:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] - (i - posIndex);
          }
          break;
        case 4:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] - (i - posIndex) * 7 + i - posIndex;
          }
          break;
        case 5:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] + (i - posIndex) * 7 + i - posIndex;
          }
          break;
        case 6:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] + (i - posIndex) * 7 - (i - posIndex);
          }
          break;
        case 7:
          for (int i = posIndex; i < iCount; ++i) {
            wordCells[i] = anchorSlot[x] - (i - posIndex) * 7 - (i - posIndex);
          }
          break;
      }
    }

    // Empty cells hold '_' until here. Word letters go in first so the neighbour pass below can
    // tell word cells from filler.
    for (int i = 0; i < wordLetters.length; ++i) gridLetters[wordCells[i]] = wordLetters[i];

    int[] adjacentSlots = new int[8];
    for (int i = 0; i < wordLetters.length; ++i) {
      // Neighbours in order up-left, up, up-right, left, right, down-left, down, down-right; -1
      // marks a neighbour off the board.
      adjacentSlots[0] = ((wordCells[i] % 7) != 0) ? (wordCells[i] - 7 - 1) : -1;
      adjacentSlots[1] = (wordCells[i] >= 7) ? (wordCells[i] - 7) : -1;
      adjacentSlots[2] = ((wordCells[i] % 7) != 6) ? (wordCells[i] - 7 + 1) : -1;
      adjacentSlots[3] = ((wordCells[i] % 7) != 0) ? (wordCells[i] - 1) : -1;
      adjacentSlots[4] = ((wordCells[i] % 7) != 6) ? (wordCells[i] + 1) : -1;
      adjacentSlots[5] = ((wordCells[i] + 7) - 1 < 7 * 7 && (wordCells[i] % 7) != 0) ? ((wordCells[i] + 7) - 1) : -1;
      adjacentSlots[6] = (wordCells[i] + 7 < 7 * 7) ? (wordCells[i] + 7) : -1;
      adjacentSlots[7] = ((wordCells[i] + 7) + 1 < 7 * 7 && (wordCells[i] % 7) != 6) ? ((wordCells[i] + 7) + 1) : -1;

      // neighbours of a word letter get random letters that are not in the word
      for (int j = 0; j < adjacentSlots.length; ++j) {
        if (adjacentSlots[j] < 0) continue;
        // A neighbour that is already filled is kept unless it repeats this word letter outside
        // the word's own cells.
        if (gridLetters[adjacentSlots[j]] != '_') {
          if (gridLetters[adjacentSlots[j]] != wordLetters[i]) continue;
          boolean overlap = false;
          for (int y = 0; y < wordLetters.length; ++y) {
            if (adjacentSlots[j] == wordCells[y]) {
              overlap = true;
              break;
            }
          }
          if (overlap) continue;
        }
        for (; ; ) {
          boolean repeated = false;
          int pos = (rng.nextInt() & 0xffff) % letterPool.length;
          for (int ay = 0; ay < wordLetters.length; ++ay) {
            if (wordLetters[ay] == letterPool[pos]) {
              repeated = true;
              break;
            }
          }
          if (!repeated) {
            gridLetters[adjacentSlots[j]] = letterPool[pos];
            break;
          }
        }
      }
    }
    // Cells away from the word take any pool letter, word letters included.
    for (int i = 0; i < 7 * 7; ++i) {
      if (gridLetters[i] == '_') {
        gridLetters[i] = letterPool[(rng.nextInt() & 0xffff) % letterPool.length];
      }
    }

  }

  /**
   * Toggles cursorCell in the selection. pickedCells lists picks in order, padded at the end with
   * 49, which no board slot can equal. When the list is full and cursorCell is not in it, nothing
   * changes.
   */
  public final static void togglePick() {
    for (int i = 0; i < wordLetters.length; ++i) {
      if (pickedCells[i] == cursorCell) {
        // Removing a pick shifts the later ones left and pads the tail, so used entries stay
        // contiguous.
        for (int k = i; k < wordLetters.length - 1; ) {
          pickedCells[k] = pickedCells[++k];
        }
        pickedCells[wordLetters.length - 1] = 7 * 7;
        break;
      }
      else if (pickedCells[i] == 7 * 7) {
        pickedCells[i] = cursorCell;
        break;
      }
    }

    picksMatchWord = true;
    if (pickedCells[wordLetters.length - 1] != 7 * 7) {
      picksFull = true;

      // The word counts as found when every pick is one of the word's slots. Pick order is not
      // checked.
      for (int i = 0; i < wordLetters.length; ++i) {
        boolean overlap = false;
        for (int k = 0; k < wordLetters.length; ++k) {
          if (pickedCells[i] == wordCells[k]) {
            overlap = true;
            break;
          }
        }
        if (overlap) continue;

        picksMatchWord = false;
        break;
      }
      if (picksMatchWord) {
        ++wordsFound;
        int levelEnd = 0;
        // levelEnd is the number of rounds up to and including the current level, so the level rises each
        // time the found count reaches a multiple of it. boardLevel must be at least 1, since
        // the tables below are indexed by boardLevel - 1.
        for (int k = 0; k < boardLevel; ++k) levelEnd += LEVEL_SIZES[k];

        boardScore += BONUS_TABLE[boardLevel - 1][boardDifficulty];
        // Integer division runs left to right and truncates at each step. Example: secondsLeft 100,
        // cost 10, bonus 3, divisor 2 gives 100 / 10 * 3 / 2 = 15.
        boardScore += secondsLeft / COST_TABLE[boardLevel - 1][boardDifficulty] * BONUS_TABLE_2[boardLevel - 1][boardDifficulty] / DIVISOR_TABLE[boardLevel - 1][boardDifficulty];

        if (wordsFound % levelEnd == 0) ++boardLevel;
      }
    }
    else
      picksFull = false;
  }

  /**
   * Each table holds five entries, highest first. The new entry goes in at the first place whose
   * value it equals or beats, so a tie ranks above the older entry. The fifth entry drops off, and
   * a value below all five is not stored. The caller's array is stored itself, not a copy.
   */
  public final static void insertTopEntry(byte table, byte[] name) {
    byte[][] names;
    int[] scores;
    int score;
    // The value to rank is read from the matching field, not passed in.
    switch (table) {
      case 0:
        names = raceNames;
        scores = raceScores;
        score = FontMetrics.score;
        break;
      case 1:
        names = hangmanNames;
        scores = hangmanScores;
        score = hangmanScore;
        break;
      case 2:
        names = boardNames;
        scores = boardScores;
        score = FontMetrics.boardScore;
        break;
      default:
        names = new byte[2][];
        scores = new int[2];
        score = 0;
        break;
    }

    for (int i = 0; i < 5; ++i) {
      if (score < scores[i]) continue;
      for (int y = 4; y > i; --y) {
        names[y] = names[y - 1];
        scores[y] = scores[y - 1];
      }
      names[i] = name;
      scores[i] = score;
      break;
    }

    switch (table) {
      case 0:
        raceNames = names;
        raceScores = scores;
        break;
      case 1:
        hangmanNames = names;
        hangmanScores = scores;
        break;
      case 2:
        boardNames = names;
        boardScores = scores;
        break;
      default:
        break;
    }
    // The tables are saved whether or not the entry made the list.
    saveRecords();
  }

  /**
   * Layout: a count byte, a height byte, then per glyph a header, a two-byte character code with
   * the high byte first, and count * 5 bytes of piece records. Returns at once if this font slot
   * is already filled, whatever data is passed.
   */
  public final static boolean loadFont(final byte[] data, int offset, final int index) {
    if (glyphIndex[index] != null) return true;

    int position = offset;
    int charCount = data[position++];

    glyphIndex[index] = new Hashtable(charCount);
    glyphData[index] = new byte[charCount][];
    fontHeights[index] = data[position++];

    for (int i = 0; i < charCount; ++i) {
      int flags = 0;
      int xoffset = 0;
      int yoffset = 0;
      int ch;
      int chWidth;
      int pieceCount;

      // A set first bit selects the 3-byte header: 7-bit width, 5-bit x and y offsets and 6-bit
      // count. A clear bit selects the 2-byte header: 9-bit width and 6-bit count, with zero
      // offsets.
      flags = readBits(1, data, (position * 8));

      if (flags > 0) {
        chWidth = readBits(7, data, (position * 8) + 1);
        xoffset = readBits(5, data, (position * 8) + 8);
        yoffset = readBits(5, data, (position * 8) + 13);
        pieceCount = readBits(6, data, (position * 8) + 18);
        position += 2 + 1;
      }
      else {
        chWidth = readBits(9, data, (position * 8) + 1);
        pieceCount = readBits(6, data, (position * 8) + 10);
        position += 2;
      }

      ch = ((( (data[position]) > 0) ? (data[position]) : 256 + data[position]) << 8);
      ch += ((( (data[position + 1]) > 0) ? (data[position + 1]) : 256 + data[position + 1]) );

      position += 2;

      glyphIndex[index].put(new Character((char) ch), new Integer(i));
      // pieceCount counts 5-byte piece records, not pixels. Each glyph array is a 4-byte header
      // (count, advance width, x offset, y offset) followed by those records.
      glyphData[index][i] = new byte[4 + ((pieceCount * 5))];
      glyphData[index][i][0] = (byte) pieceCount;
      glyphData[index][i][1] = (byte) chWidth;
      glyphData[index][i][2] = (byte) xoffset;
      glyphData[index][i][3] = (byte) yoffset;
      System.arraycopy(data, position, glyphData[index][i], 4, pieceCount * 5);
      position += (pieceCount * 5);
    }

    return true;
  }

  /**
   * Returns -1 both for a character missing from the font and for a font slot not yet loaded,
   * whose lookup throws and is caught.
   */
  public final static int indexOfChar(final char ch, final int font) {
    try {
      Integer num = (Integer) glyphIndex[font].get(new Character(ch));
      if (num == null) {
        return -1;
      }

      return num.intValue();
    } catch (final Exception e) {
      e.printStackTrace();
    }

    return -1;
  }

  public final static int getCharWidth(final char ch, final int font) {

    if (ch == ' ') {
      return SPACE_WIDTHS[font];
    }

    final int index = indexOfChar(ch, font);

    if (index == -1) {
      return 5;
    }

    return glyphData[font][index][1];
  }

  public final static int measureText(final byte[] text, final int font) {
    return measureTextRange(text, 0, text.length, font);
  }

  public final static int measureTextRange(final byte[] text, final int s, final int e, final int font) {
    int width = 0;

    char ch;

    for (int i = s; i < e; i++) {
      ch = readChar(text, i);

      if (ch == ' ') {
        width += SPACE_WIDTHS[font];
        continue;
      }

      final int index = indexOfChar(ch, font);

      if (index == -1) {
        if( ch=='\n' ) continue;
        width += 5;
        continue;
      }
      width += glyphData[font][index][1];
    }

    return width;
  }

  public static final int getFontHeight(final int font) {
    return fontHeights[font];
  }

  /**
   * Returns break positions starting with 0; line k runs from breaks[k] up to breaks[k + 1]. sp
   * holds the index of the last space seen. A break at a space leaves that space at the head of
   * the next line.
   */
  public static final int[] wrapText(final byte[] text, final int width, final int font) {
    int[] breaks = new int[(text.length < 2) ? 2 : text.length];
    breaks[0] = 0;
    int breakCount = 1;

    char ch;
    int tw;
    int sp = 0;

    for (int i = 0; i < text.length; i++) {
      ch = readChar(text, i);

      if (ch == '\n') {
        tw = measureTextRange(text, breaks[breakCount - 1], i, font);
        if (tw <= width) {
          breaks[breakCount++] = i;
        } else {
          if (sp <= breaks[breakCount - 1]) {
            // no space to break at: cut the word where it stops fitting
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            // The loop stops at the first end that reaches the width, so one step back gives the
            // longest run still narrower. The second step back lets the loop increment resume
            // right at the new break.
            i--;
            breaks[breakCount++] = i;
            i--;
          }
          else{
            breaks[breakCount++] = sp;
            // Scanning restarts at the last space, which opens the new line.
            i = sp - 1;
          }
        }
      }
      else if (ch == ' ') {
        tw = measureTextRange(text, breaks[breakCount - 1], i, font);
        if (tw > width) {
          if (sp <= breaks[breakCount - 1]) {
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            i--;
            breaks[breakCount++] = i;
            i--;
          } else {
            breaks[breakCount++] = sp;
            i = sp - 1;
          }
        }
        sp = i;
      }

      if (i == text.length - 1) {
        tw = measureTextRange(text, breaks[breakCount - 1], text.length, font);
        if (tw > width) {
          if (sp <= breaks[breakCount - 1]) {
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            i--;
            breaks[breakCount++] = i;
            i--;
          }
          else{
            breaks[breakCount++] = sp;
            i = sp - 1;
          }
        } else {
          breaks[breakCount++] = text.length;
        }
      }
    }

    int[] finalBreaks = new int[breakCount];
    System.arraycopy(breaks, 0, finalBreaks, 0, breakCount);

    return finalBreaks;
  }

  /**
   * Text is one byte per character, read as codes 0 to 255. Example: byte -23 reads as 233.
   */
  public static final char readChar(final byte[] buffer, final int offset) {
    if (buffer[offset] < 0) {
      return (char) (256 + buffer[offset]);
    } else {
      return (char) (buffer[offset]);
    }
  }

  /**
   * Only the low 8 bits are kept, so codes above 255 do not come back unchanged from readChar.
   */
  public static final void writeChar(final byte[] buffer, final char value, final int offset) {
    buffer[offset] = (byte) value;
  }

  public final static void drawGlyph(final int index, final int x, final int y, final Graphics graphics, final int font) {
    // An unmapped character draws a red box 4 pixels wide and as tall as the font. Callers advance
    // 5 pixels past it, the same width measureTextRange counts.
    if (index < 0) {
      graphics.setColor(255 << 16);
      graphics.fillRect(x, y, 4, getFontHeight(font));
      return;
    }

    // Each 40-bit record holds source x and y in the font image (10 bits each), width and height
    // minus one (5 bits each), then the offset from the pen position (5 bits each). The first
    // record starts at bit 32, after the header; the second starts at 72.
    for (int j = 0; j < glyphData[font][index][0]; ++j) {
      graphics.drawRegion(Resources.images[FONT_IMAGE_IDS[font]],
          readBits(10, glyphData[font][index], 32 + (40 * j)),
          readBits(10, glyphData[font][index], 42 + (40 * j)),
          readBits(5, glyphData[font][index], 52 + (40 * j)) + 1,
          readBits(5, glyphData[font][index], 57 + (40 * j)) + 1,
          0,
          x + (readBits(5, glyphData[font][index], 62 + (40 * j))),
          y + (readBits(5, glyphData[font][index], 67 + (40 * j))),
          Graphics.TOP | Graphics.LEFT);
    }
  }

  public final static void drawText(final byte[] text, final int x, final int y, final Graphics graphics, final int font) {
    drawTextRange(text, 0, text.length, x, y, graphics, font);
  }

  public final static void drawTextRange(final byte[] text, final int s, final int e, final int x, final int y, final Graphics graphics, final int font) {
    if (Resources.images[FONT_IMAGE_IDS[font]] == null) {
      graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
    }
    else {

      int offset = 0;
      char ch;
      int index;

      for (int i = s; i < e; ++i) {
        ch = readChar(text, i);

        if( ch=='\n' ) continue;

        if (ch == ' ') {
          // A space that opens the range takes no width, so lines wrapped at a space are not
          // indented.
          if (i != s) {
            offset += SPACE_WIDTHS[font];
          }
          continue;
        }

        index = indexOfChar(ch, font);

        drawGlyph(index, x + offset, y, graphics, font);

        // The 5-pixel advance for a missing glyph matches measureTextRange, so drawn and measured
        // widths agree.
        if (index == -1) {
          offset += 5;
        }
        else {
          offset += glyphData[font][index][1];
        }
      }
    }
  }

  /**
   * Example: byte 0xB4 is 10110100, and readBits(3, data, 1) takes the bits 0, 1, 1 and returns 3.
   * Lengths up to 31 give a non-negative result.
   */
  public static final int readBits(final int length, final byte[] data, final int offset) {
    int value = 0;

    // reads `length` bits starting at bit `offset`, most significant bit first
    for (int i = offset; i < offset + length; ++i) {
      if ( (data[ (i >> 3)] & (1 << (7 - (i & 7)))) != 0) {
        value |= (1 << ( (length - 1) - (i - offset)));
      }
    }
    return value;
  }

  /**
   * Opens the store, creating it if absent. A new store gets one 176-byte record built after the
   * defaults are set; an existing store is loaded. Exceptions are swallowed, and closeRecords runs
   * either way because it sits outside the try.
   */
  public static final void initRecordStore() {
    try {
      recordStore = RecordStore.openRecordStore("AMASpellingGame", true );
      if(recordStore.getNumRecords()<1){
        final byte[] RECORD_BUFFER = new byte[176];
        allocateTopNames();
        resetAll();
        packRecord(RECORD_BUFFER);

        recordStore.addRecord(RECORD_BUFFER, 0, 176);
      }
      else{
        loadRecords();
      }
    } catch (Exception ex) {
    }
    closeRecords();
  }

  public final static void closeRecords(){
    try {
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * The game counts as running unless checkpointStage is 1, the value endGame sets.
   */
  public final static boolean isRunning()
  {
    if ( checkpointStage == 1 )
      return false;
    else
      return true;
  }

  public final static void endGame()
  {
    checkpointStage = 1;
    saveRecords();
  }

  public final static void resetAll(){
    raceCompleted = false;
    initRaceTop();
    initHangmanTop();
    initBoardTop();
    raceTutorialPending = true;
    hangmanTutorialPending = true;
    boardTutorialPending = true;
    endGame();
  }

	public static final void  allocateTopNames(){
		for(int i=0;i<5;i++){
			raceNames[i] = new byte[7];
			hangmanNames[i] = new byte[7];
			boardNames[i] = new byte[7];
		}
	}
	//--------- INITIALIZATION ----------
	public static final void initRaceTop(){
		byte[] nameList = Resources.getAuxChunk(120);
		int[] indexes = ByteArrays.indexesOf(nameList, ByteArrays.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			// The text is split on '|' into five words, so it needs at least four separators. The
			// third argument is a length, not an end index: for "AB|CDE|..." word 1 starts at 3
			// with length 6-2-1 = 3.
			raceNames[i] = ByteArrays.copyOfRange(nameList, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(nameList.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			// Thresholds drop by 59 per level: 475, 416, 357, 298, 239.
			raceScores[i] = 475-i*59;
		}

		saveRecords();
	}

	public static final void initHangmanTop(){
		byte[] nameList = Resources.getAuxChunk(120);
		int[] indexes = ByteArrays.indexesOf(nameList, ByteArrays.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			hangmanNames[i] = ByteArrays.copyOfRange(nameList, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(nameList.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			// The multipliers run 11, 9, 7, 5, 3 times pointsFor(6).
			hangmanScores[i] = (11-i*2)*FontMetrics.pointsFor(6);
		}
		saveRecords();
	}

	public static final void initBoardTop(){
		int bound = LEVEL_SIZES[0]*BONUS_TABLE[0][0] + LEVEL_SIZES[1]*BONUS_TABLE[0][1];
		int halfbound = bound>>1;
		// The five values step from bound down to about half of it. For bound 1000, halfbound is
		// 500 and stepSize is 125, giving 1000, 875, 750, 625, 500.
		int stepSize = ((bound - halfbound)/4);
		byte[] nameList = Resources.getAuxChunk(120);
		int[] indexes = ByteArrays.indexesOf(nameList, ByteArrays.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			boardNames[i] = ByteArrays.copyOfRange(nameList, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(nameList.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			boardScores[i] = bound-i*stepSize;
		}
		saveRecords();
	}

	//-------- RECORDS -------------

	public static final void loadRecords(){
		try{
			byte[] data = recordStore.getRecord(1);
			int i=0;
			MidiPlayer.vol = data[i++];
			raceCompleted = data[i++]==1;
			checkpointStage = data[i++];
			savedProgress = data[i++];
			// Each int is read big-endian, high byte first, the same order packRecord writes it.
			checkpointScore = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			raceTutorialPending = data[i++]==1;
			hangmanTutorialPending = data[i++]==1;
			boardTutorialPending = data[i++]==1;
			for(int j=0; j<5; j++){
				raceNames[j] = ByteArrays.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				raceScores[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
			for(int j=0; j<5; j++){
				hangmanNames[j] = ByteArrays.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				hangmanScores[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
			for(int j=0; j<5; j++){
				boardNames[j] = ByteArrays.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				boardScores[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
		}catch(Exception e){
		}
	}

	public static final void saveRecords(){
		try{
			byte[] newdata = new byte[176];
			packRecord(newdata);
			// The store is deleted and created again so the new data is its first record, ID 1,
			// which is the ID loadRecords reads.
			RecordStore.deleteRecordStore("AMASpellingGame");
			recordStore = RecordStore.openRecordStore("AMASpellingGame", true);
			recordStore.addRecord(newdata,0,176);
			closeRecords();
		}catch(Exception e){
		}
	}

	// 11 header bytes, then three blocks of five 7-byte words and five big-endian ints
	private static final void packRecord(byte[] newdata){
		int i=0;
		newdata[i++] = MidiPlayer.vol;
		newdata[i++] = (byte)(raceCompleted?1:0);
		newdata[i++] = checkpointStage;
		newdata[i++] = savedProgress;
		newdata[i++] = (byte)((checkpointScore>>24)&0xff);
		newdata[i++] = (byte)((checkpointScore>>16)&0xff);
		newdata[i++] = (byte)((checkpointScore>>8)&0xff);
		newdata[i++] = (byte)((checkpointScore>>0)&0xff);
		newdata[i++] = (byte)(raceTutorialPending?1:0);
		newdata[i++] = (byte)(hangmanTutorialPending?1:0);
		newdata[i++] = (byte)(boardTutorialPending?1:0);
		for(int j=0; j<5; j++){
			byte[] name = raceNames[j];
			for(int k=0; k<7; k++){
				// Words shorter than 7 bytes are padded with spaces, which loadRecords trims off;
				// bytes past the seventh are dropped.
				if(k>=name.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = name[k];
			}
		}

		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((raceScores[j]>>24)&0xff);
			newdata[i++] = (byte)((raceScores[j]>>16)&0xff);
			newdata[i++] = (byte)((raceScores[j]>> 8)&0xff);
			newdata[i++] = (byte)((raceScores[j]>> 0)&0xff);
		}

		for(int j=0; j<5; j++){
			byte[] name = hangmanNames[j];
			for(int k=0; k<7; k++){
				if(k>=name.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = name[k];
			}
		}

		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((hangmanScores[j]>>24)&0xff);
			newdata[i++] = (byte)((hangmanScores[j]>>16)&0xff);
			newdata[i++] = (byte)((hangmanScores[j]>> 8)&0xff);
			newdata[i++] = (byte)((hangmanScores[j]>> 0)&0xff);
		}
		for(int j=0; j<5; j++){
			byte[] name = boardNames[j];
			for(int k=0; k<7; k++){
				if(k>=name.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = name[k];
			}
		}

		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((boardScores[j]>>24)&0xff);
			newdata[i++] = (byte)((boardScores[j]>>16)&0xff);
			newdata[i++] = (byte)((boardScores[j]>> 8)&0xff);
			newdata[i++] = (byte)((boardScores[j]>> 0)&0xff);
		}
	}

	private static final int shiftByte(int b, int shift){
		// The mask undoes Java's sign extension of a byte, so (byte)0xC8 adds 200 rather than -56.
		return (b&0xff)<<shift;
	}

	// ---- ITEM MANAGEMENT ----
	public static final int MAX_ITEMS = 10;
	private static final int ITEM_TIMER_OFFSET = 50;
	private static final int PARAM_EMPTY = -10;

	public static final void attachGame(FontMetrics game){
		instance = game;

		itemFrames = new short[MAX_ITEMS];
		itemFrameCounts = new short[MAX_ITEMS];
		itemTimers = new byte[MAX_ITEMS];
		itemLoopFrames = new short[MAX_ITEMS];
		itemTypes = new byte[MAX_ITEMS];
		itemOffsetX = new short[MAX_ITEMS];
		itemOffsetY = new short[MAX_ITEMS];
		itemSteps = new byte[MAX_ITEMS];

		// slot 0 of each cell list holds its length
		textCells = new byte[71];
		boxCells = new byte[71];
		imageCells = new byte[71];
		spriteItemCells = new byte[71];
		textCells[0]=0;
		boxCells[0]=0;
		imageCells[0]=0;
		spriteItemCells[0]=0;

		reversedMask = 0;
		completedMask = 0;
		disabledMask = 0;
		timedMask = 0;
		endedMask = 0;
		usedMask = 0;
		timerRunningMask = 0;

		for(int i=0; i < MAX_ITEMS; ++i)
			itemTypes[i] = itemTimers[i] = PARAM_EMPTY;

		itemCount = 0;
	}

	public static final int addItem(byte type, int param, boolean reversed, boolean timed){
		int index=0;
		// Takes the first free slot and returns -1 when all ten are used. Ten items fit in the
		// short bitmasks.
		while(index < MAX_ITEMS && itemTypes[index] != PARAM_EMPTY)
			++index;
		if(index >= MAX_ITEMS)
			return -1;

		itemSteps[index] = 1;
		itemTypes[index] = type;
		itemFrameCounts[index] = (short)Resources.getSequenceCount(type);
		itemFrames[index] = (short)param;
		// PARAM_EMPTY here means no loop frame, so advanceItem ends the item after its last frame.
		itemLoopFrames[index] = PARAM_EMPTY;

		if(!reversed)
			reversedMask &= ~(1<<index);
		else
			reversedMask |= (1<<index);
		completedMask &= ~(1<<index);
		endedMask &= ~(1<<index);
		usedMask |= (1<<index);

		if(itemFrameCounts[index] > 1){
			if(timed){
				timedMask |= (1<<index);
				AppHost.setBusy(true);
			}else
				timedMask &= ~(1<<index);

			short durationMsec;
			// A timer starts only when frame 0 has a positive duration. Its event id is 50 plus
			// the slot index.
			if((durationMsec = readFrameDuration(index,0)) > 0){
				itemTimers[index] = (byte)startTimer(durationMsec,ITEM_TIMER_OFFSET+index,false);
				resumeTimer(itemTimers[index]);
				timerRunningMask |= (1<<index);
			}else
				itemTimers[index] = PARAM_EMPTY;

		}else
			itemTimers[index] = PARAM_EMPTY;

		++itemCount;

		refreshItem(index,itemFrames[index]);

		return index;
	}

	public static final void setDisabled(int index, boolean disabled){
		if(disabled)
			disabledMask |= (1<<index);
		else
			disabledMask &= ~(1<<index);
	}

	public static final boolean isDisabled(int index){
		return(disabledMask & (1<<index)) != 0;
	}

	public static final void setCompleted(int index, boolean completed){
		if(index < 0) return;
		if(completed){
			completedMask |= (1<<index);

			short durationMsec;
			if(itemFrameCounts[index] > 1 && (durationMsec = readFrameDuration(index,0)) > 0 && itemTimers[index] >= 0){
				pauseTimer(itemTimers[index]);
				timerRunningMask &= ~(1<<index);
			}

			// stop animating once no other running timed item is left
			short mask = (short)(timedMask & ~(1<<index));
			for(int i=0; i < itemCount; ++i){
				if(i == index) continue;
				if((completedMask & (1<<i)) != 0)
					mask &= ~(1<<i);
			}
			if(mask == 0){
				AppHost.setBusy(false);
			}

		}else{
			completedMask &= ~(1<<index);

			short durationMsec;
			if(itemFrameCounts[index] > 1){

				if((durationMsec = readFrameDuration(index,0)) > 0 && itemTimers[index] >= 0){
					resumeTimer(itemTimers[index]);
					// The timer is restarted from zero, not continued from where it was paused.
					resetTimer(itemTimers[index]);
					timerRunningMask |= (1<<index);
				}

				if((timedMask & (1<<index)) != 0){
					AppHost.setBusy(true);
				}
			}
		}
	}

	/**
	 * Shows or hides every widget of the item in the given slot.
	 */
	public static final void setSlotVisible(int index, boolean visible){
		if(index < 0) return;
		for(int k=0; k < AppHost.slotCounts[index]; ++k)
			AppHost.widgetGrid[index][k].setActive(visible);
	}

	/**
	 * Set when the next state switch must repaint the whole screen.
	 */
	public static boolean refreshPending = false;

	public static final void refresh(){
		refreshPending = false;
		AppHost.fullRedraw = true;
	}

	public static final void setReversed(int index, boolean reversed){
		if(index < 0) return;
		if(!reversed)
			reversedMask &= ~(1<<index);
		else
			reversedMask |= (1<<index);
	}

	private static final TextItem getTextCell(int id, int offset){
		// offset is 0-based; +1 skips the count held in slot 0.
		return (TextItem)AppHost.widgetGrid[id][textCells[offset+1]];
	}

	private static final GradientBox getBoxCell(int id, int offset){
		return (GradientBox)AppHost.widgetGrid[id][boxCells[offset+1]];
	}

	private static final SpriteImage getImageCell(int id, int offset){
		return (SpriteImage)AppHost.widgetGrid[id][imageCells[offset+1]];
	}

	private static final SpriteItem getSpriteItemCell(int id, int offset){
		return (SpriteItem)AppHost.widgetGrid[id][spriteItemCells[offset+1]];
	}

	public static final void refreshItem(int id, int param){
		AppHost.batchUpdate = true;
		// The cell lists are rebuilt from empty on every refresh, so earlier offsets are dropped.
		textCells[0]=0;
		imageCells[0]=0;
		boxCells[0]=0;
		spriteItemCells[0]=0;

		for(int i=0; i < itemCount; ++i)
			setRedrawFlag(i);
		int count = Resources.getRecordCount(itemTypes[id],param);
		int i=0;
		for(; i < count; ++i){

			Widget element = Resources.createWidget(itemTypes[id],param,i);

			if(getItemOffsetX(id) != 0 || getItemOffsetY(id) != 0)
				element.moveBy(getItemOffsetX(id),getItemOffsetY(id));

			if(i < AppHost.slotCounts[id]){
				Widget old = AppHost.widgetGrid[id][i];
				// A widget of the same type is reused and updated, not replaced, so state such as
				// focus carries over.
				if(sameWidgetType(old,element)){
					if(old.mode == 3){ // sprite image
						((SpriteImage)old).setSprite(((SpriteImage)element).imageIndex,((SpriteImage)element).spriteIndex);
						((SpriteImage)old).setOpacity(((SpriteImage)element).opacity);
					}else if(old.mode == 2){ // sprite item
						if(((SpriteItem)element).image == ((SpriteItem)old).image && ((SpriteItem)element).spriteIndex == ((SpriteItem)old).spriteIndex){
							((SpriteItem)element).isFocused = ((SpriteItem)old).isFocused;
						}else{
							((SpriteItem)old).setSprite(((SpriteItem)element).image, ((SpriteItem)element).spriteIndex);
						}
					}
					old.layer = element.layer;
					if(!(old.bounds.sameBounds(element.bounds))){
						// invalidate(70) is called on both the old and the new bounds when a reused
						// widget moves.
						old.invalidate((byte)70);
						old.bounds = new Rect(element.bounds);
						old.invalidate((byte)70);
					}
					element = old;
				}else
					replaceWidget(old,element,false);

			}else
				placeWidget(id,element);

			if(element.mode == 5) // text
				textCells[++textCells[0]] = element.listPos;
			else if(element.mode == 3) // sprite image
				imageCells[++imageCells[0]] = element.listPos;
			else if(element.mode == 4) // gradient box
				boxCells[++boxCells[0]] = element.listPos;
			else if(element.mode == 2) // sprite item
				spriteItemCells[++spriteItemCells[0]] = element.listPos;
		}
		// This sets the slot size to the number of widgets just built.
		AppHost.setSlotSize(i,id);
		AppHost.layoutSlot(id, AppHost.slotOffsets[id]);
		updateWidget(id, param);
		for(int j=0; j < itemCount; ++j)
			clearRedrawFlag(j);
		AppHost.batchUpdate = false;
	}

	public static final int findSlot(int type){
		for(int i=0; i < MAX_ITEMS; ++i){
			if(itemTypes[i] == type)
				return i;
		}
		// Callers can pass this -10 to getItemOffsetX and getItemOffsetY, which return 0 for negative indices.
		return PARAM_EMPTY;
	}

	public static final int getItemOffsetX(int index){
		if(index < 0) return 0;
		return itemOffsetX[index];
	}

	public static final int getItemOffsetY(int index){
		if(index < 0) return 0;
		return itemOffsetY[index];
	}

	// 16-bit value stored low byte first
	public static final short readFrameDuration(int id, int frame){
		byte type = itemTypes[id];
		// Low byte first: entry bytes 0xE8, 0x03 give 0x03E8 = 1000 ms.
		return (short)(((short)((Resources.entries[type][frame][1]&0xff)<<8))|(short)(Resources.entries[type][frame][0]&0xff));
	}

	public static final short lastItemCode(){
		// This needs at least one item; with none, itemCount-1 is -1.
		return itemTypes[itemCount-1];
	}

	public static final void updateItems(){
		int i=0;
		for(; i < itemCount; ++i){
			if(i < 0)
				continue;
			if((completedMask & (1<<i)) != 0)
				continue;

			if(itemTimers[i] != PARAM_EMPTY && isBitSet(getTimerEvent(itemTimers[i]))){
				// Clearing the handle first means an item that reaches its end is not polled
				// again.
				itemTimers[i] = PARAM_EMPTY;
				if(advanceItem(i) != PARAM_EMPTY){
					if((timedMask & 1<<i) != 0){
						AppHost.setBusy(true);
					}
					short durationMsec;
					if((durationMsec = readFrameDuration(i,itemFrames[i])) > 0){

						itemTimers[i] = (byte)startTimer(durationMsec,ITEM_TIMER_OFFSET+i,false);
						resumeTimer(itemTimers[i]);
						timerRunningMask |= (1<<i);
					}else{
						itemTimers[i] = PARAM_EMPTY;
						timerRunningMask &= ~(1<<i);
					}
					refreshItem(i,itemFrames[i]);
				}
			}
		}
	}

	public static final int advanceItem(int index){
		if((reversedMask & (1<<index)) == 0)
			itemFrames[index] += itemSteps[index];
		else
			itemFrames[index] -= itemSteps[index];

		// A 0 bit in reversedMask means forward. For a 4-frame row going forward, frame 3 steps to
		// 4, and the item then jumps to its itemLoopFrames frame or ends with a widget event.
		if(itemFrames[index] >= itemFrameCounts[index] || itemFrames[index] < 0){
		   if(itemLoopFrames[index] == PARAM_EMPTY){
				dispatchWidgetEvent(itemTypes[index], itemFrames[index]);
				return PARAM_EMPTY;
			}
			itemFrames[index] = itemLoopFrames[index];
		}
		return 0;
	}

	public static final void reset(){
		if(itemCount <= 0)
			return;

		for(int i=0; i < itemCount; ++i){
			// Widget references are cleared before the timers stop and the count drops to zero.
			for(int k=0; k < AppHost.slotCounts[i]; ++k)
				AppHost.widgetGrid[i][k] = null;
			AppHost.slotCounts[i] = 0;
		}
		for(int i=0; i < itemCount; ++i)
			AppHost.layoutSlot(i,AppHost.slotOffsets[i]);
		for(int i=0; i < MAX_ITEMS; ++i)
			itemTypes[i] = PARAM_EMPTY;
		for(int i=0; i < itemCount; ++i){
			if(itemTimers[i] >= 0){
				stopTimer(itemTimers[i]);
				itemTimers[i] = PARAM_EMPTY;
			}
		}
		itemCount = 0;

		disabledMask = 0;
		timedMask = 0;
		completedMask = 0;
		endedMask = 0;
		usedMask = 0;
		timerRunningMask = 0;

		for(int i=0; i < itemOffsetX.length; ++i){
			itemOffsetY[i] = itemOffsetX[i] = 0;
		}
		AppHost.content.invalidate(true);
		AppHost.setBusy(false);
	}

	public static final void removeLast(int count){
		if(count == 0)
			return;
		// Removing all items or more is handled as a full reset.
		if(count >= itemCount){
			reset();
			return;
		}
		int index=itemCount-count;
		for(; index < itemCount; ++index){
			itemTypes[index] = PARAM_EMPTY;
			if(itemTimers[index] >= 0){
				stopTimer(itemTimers[index]);
				timerRunningMask &= ~(1<<index);
			}
			usedMask &= ~(1<<index);
			endedMask &= ~(1<<index);
			completedMask &= ~(1<<index);
			disabledMask &= ~(1<<index);
			timedMask &= ~(1<<index);
			AppHost.layoutSlot(index,AppHost.slotOffsets[index]);
			AppHost.setSlotSize(0,index);

		}
		itemCount -= count;
		// Animation stays on only while some timed item is not completed.
		if(AppHost.busy){
			boolean timedRunning = false;
			for(int i=0; i < itemCount; ++i){
				if((timedMask & (1<<i)) != 0 && (completedMask & (1<<i)) == 0){
					timedRunning = true;
					break;
				}
			}
			if(!timedRunning)
				AppHost.setBusy(false);
		}
	}

	public static final void removeItem(int type){
		int entry;
		if((entry = findSlot(type)) == MAX_ITEMS || entry == PARAM_EMPTY)
			return;
		if(itemTimers[entry] >= 0){
			stopTimer(itemTimers[entry]);
			itemTimers[entry] = PARAM_EMPTY;
			timerRunningMask &= ~(1<<entry);
		}
		AppHost.layoutSlot(entry,AppHost.slotOffsets[entry]);
		AppHost.setSlotSize(0,entry);

		// Items are kept packed in slots 0..itemCount-1, so everything above the removed slot
		// moves down one.
		for(int i=entry; i < itemCount-1; ++i){
			itemTypes[i] = itemTypes[i+1];
			itemTimers[i] = itemTimers[i+1];
			AppHost.widgetGrid[i] = AppHost.widgetGrid[i+1];
			AppHost.slotCounts[i] = AppHost.slotCounts[i+1];
			itemSteps[i] = itemSteps[i+1];
			itemFrameCounts[i] = itemFrameCounts[i+1];
			itemFrames[i] = itemFrames[i+1];
			itemLoopFrames[i] = itemLoopFrames[i+1];
			itemOffsetX[i] = itemOffsetX[i+1];
			itemOffsetY[i] = itemOffsetY[i+1];
		}
		// drop bit `entry` from each mask, moving the higher bits down by one
		usedMask = (short)(((usedMask&(~((1<<(entry+1))-1)))>>1)|(usedMask&((1<<(entry))-1)));
		timerRunningMask = (short)(((timerRunningMask&(~((1<<(entry+1))-1)))>>1)|(timerRunningMask&((1<<(entry))-1)));
		endedMask = (short)(((endedMask&(~((1<<(entry+1))-1)))>>1)|(endedMask&((1<<(entry))-1)));
		reversedMask = (short)(((reversedMask&(~((1<<(entry+1))-1)))>>1)|(reversedMask&((1<<(entry))-1)));
		completedMask = (short)(((completedMask&(~((1<<(entry+1))-1)))>>1)|(completedMask&((1<<(entry))-1)));
		clipHeight = (short)(((clipHeight&(~((1<<(entry+1))-1)))>>1)|(clipHeight&((1<<(entry))-1)));
		redrawMask = (short)(((redrawMask&(~((1<<(entry+1))-1)))>>1)|(redrawMask&((1<<(entry))-1)));
		timedMask = (short)(((timedMask&(~((1<<(entry+1))-1)))>>1)|(timedMask&((1<<(entry))-1)));
		disabledMask = (short)(((disabledMask&(~((1<<(entry+1))-1)))>>1)|(disabledMask&((1<<(entry))-1)));

		--itemCount;
		itemTypes[itemCount] = PARAM_EMPTY;
		itemTimers[itemCount] = PARAM_EMPTY;
		AppHost.slotCounts[itemCount] = 0;
		AppHost.widgetGrid[itemCount] = null;
		// After the shift, widgetGrid[itemCount] and widgetGrid[itemCount-1] point at the same array, so the
		// freed slot needs its own array.
		AppHost.widgetGrid[itemCount] = new Widget[70];

		if(AppHost.busy){
			boolean timedRunning = false;
			for(int i=0; i < itemCount; ++i){
				if((timedMask & (1<<i)) != 0 && (completedMask & (1<<i)) == 0){
					timedRunning = true;
					break;
				}
			}
			if(!timedRunning)
				AppHost.setBusy(false);
		}
	}

    /**
     * Appends the widget to list winIndex and records its position through setAnchor, so
     * removeWidget and replaceWidget can find it later. A null widget or a full list is silently
     * ignored.
     */
    public static final void placeWidget(int winIndex, Widget widget)
    {
		if (widget == null)
			return;
		if (AppHost.slotCounts[winIndex] >= AppHost.widgetGrid[winIndex].length)
			return;
		AppHost.widgetGrid[winIndex][AppHost.slotCounts[winIndex]] = widget;
		widget.setAnchor(AppHost.slotCounts[winIndex], winIndex);
		AppHost.slotCounts[winIndex]++;
    }

    /**
     * Removes a widget from the list its anchor points to: listIndex below zero means
     * AppHost.widgets, otherwise slot list listIndex, and listPos is its index there. The list must
     * hold at least one entry, because the last position is cleared unconditionally.
     */
    public static final void removeWidget(Widget widget)
    {
		byte removedLayer = widget.layer;
		byte listIndex = widget.listIndex;
		byte position = widget.listPos;
		Widget[] array;
		int count;
		if (listIndex < 0) 
		{
			array = AppHost.widgets;
			count = AppHost.widgetCount;
		} 
		else 
		{
			array = AppHost.widgetGrid[listIndex];
			count = AppHost.slotCounts[listIndex];
		}
		// shift the later entries down over the removed one
		for (int p = 0; p < count; p++) 
		{
			// layer values stay dense. Every entry ranked above the removed one moves down by
			// one, so ranks 0,1,2,3 with rank 1 removed become 0,1,2.
			if (array[p].layer > removedLayer)
				array[p].layer--;
			// Entries after the removed index shift left one place and their listPos follows, so
			// each anchor still matches its position.
			if (p > position) 
			{
				array[p - 1] = array[p];
				array[p - 1].listPos--;
			}
		}
		array[count - 1] = null;
		if (listIndex < 0)
			AppHost.widgetCount--;
		else 
		{
			AppHost.detachWidget(widget);
			AppHost.slotCounts[listIndex]--;
		}
    }

	/**
	 * Puts widget at oldWidget's anchor, which must be in one of AppHost.widgetGrid (listIndex not
	 * negative). The current occupant gets invalidate(70) before it is dropped. With keepRank set, the
	 * new widget inherits the old one's layer rank.
	 */
	public static final void replaceWidget(Widget oldWidget, Widget widget, boolean keepRank)
	{
		byte listIndex = oldWidget.listIndex;
		byte position = oldWidget.listPos;
		if (AppHost.widgetGrid[listIndex][position] != null) 
		{
			AppHost.widgetGrid[listIndex][position].invalidate((byte) 70);
			AppHost.widgetGrid[listIndex][position] = null;
		}
		AppHost.widgetGrid[listIndex][position] = widget;
		if (keepRank)
			widget.layer = oldWidget.layer;
		widget.setAnchor(position, listIndex);
	}

	/**
	 * The switch picks the handler by item type, while index, the slot from findSlot, is what the
	 * handlers and masks use. Afterwards the index is always set in endedMask and cleared in timedMask,
	 * even for ids that have no handler.
	 */
	private static final void dispatchWidgetEvent(int type, int frame)
    {
    	int index;
    	index = findSlot(type);
		switch (type) 
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 44:
		case 45:
		case 46:
		case 48:
		case 49:
		case 50:
		case 54:
		case 60:
		case 61:
		case 63:
		case 64:
		case 65:
		case 68:
		case 69:
		case 70:
		case 71:
		case 75:
		case 76:
		case 77:
			// These ids have no handler; they only get the mask updates below.
			break;

		case 5:
			queueFollowUp(index, frame);
			break;

		case 9:
			handleBackKey(index, frame);
			break;

		case 11:
			markRowPending(index, frame);
			break;

		case 15:
			markRowCleared(index, frame);
			break;

		case 28:
			markDirty(index, frame);
			break;

		case 35:
			onFocusChanged(index, frame);
			break;

		case 42:
			requestAdvance(index, frame);
			break;

		case 43:
			requestAdvance(index, frame);
			break;

		case 47:
			showScoreItems(index, frame);
			break;

		case 51:
			showRoundResult(index, frame);
			break;

		case 52:
			onMissAnimationEnd(index, frame);
			break;

		case 53:
			onHitAnimationEnd(index, frame);
			break;

		case 55:
			showNextItem(index, frame);
			break;

		case 56:
			showNextItem(index, frame);
			break;

		case 57:
			leaveResultScreen(index, frame);
			break;

		case 58:
			cancelToMenu(index, frame);
			break;

		case 59:
			showConfirmItems(index, frame);
			break;

		case 62:
			resetToMenuItems(index, frame);
			break;

		case 66:
			finishRound(index, frame);
			break;

		case 67:
			showNextItemUnlessContinuing(index, frame);
			break;

		case 72:
			showNextItem(index, frame);
			break;

		case 73:
			showNextItem(index, frame);
			break;

		case 74:
			closeLetterGrid(index, frame);
			break;

		// Only ids outside the listed set, such as negative ones or ones above 77, reach this
		// branch. It resets the index's animation counter and completes the slot.
		default:
			itemFrames[index] = 0;
			setCompleted(index, true);
			break;
		}
		// The masks are shorts, so these compound assignments keep only bits 0 to 15. The index
		// from findSlot is expected to be in that range.
		endedMask |= 1 << index;
		timedMask &= ~(1 << index);
		// Busy ends once no timed bit is left outside the completed ones. For example, timedMask
		// 0b0110 with index = 1 leaves 0b0100. If bit 2 is set in completedMask and itemCount is above 2,
		// nothing remains and setBusy(false) runs.
		short pending = timedMask;
		for (int idx = 0; idx < itemCount; idx++)
			if ((completedMask & 1 << idx) != 0)
				pending &= ~(1 << idx);

		if (pending == 0)
			AppHost.setBusy(false);
	}

	/**
	 * Unlike dispatchWidgetEvent, this chooses by the slot's entry in itemTypes, not by the type
	 * passed in. Types with empty cases, and values outside 0 to 77, do nothing.
	 */
	private static final void updateWidget(int slot, int frame)
	{
		byte type = itemTypes[slot];
		switch (type)
		{
		case 0:
			resetCellState(slot, frame);
			break;

		case 1:
			onSplashEnd(slot, frame);
			break;

		case 2:
			onLogoEnd(slot, frame);
			break;

		case 3:
			onTitleEnd(slot, frame);
			break;

		case 4:
			onSequenceEnd(slot, frame);
			break;

		case 5:
			break;

		case 6:
			break;

		case 7:
			setupPickScreenWithSkip(slot, frame);
			break;

		case 8:
			setupPickScreen(slot, frame);
			break;

		case 9:
			updateMenuIcons(slot, frame);
			break;

		case 10:
			onSelectExit(slot, frame);
			break;

		case 11:
			onSelectStart(slot, frame);
			break;

		case 12:
			updateButtonFrame(slot, frame);
			break;

		case 13:
			layoutStateMessage(slot, frame);
			break;

		case 14:
			onLastRowSelected(slot, frame);
			break;

		case 15:
			onFirstRowSelected(slot, frame);
			break;

		case 16:
			setupAnswerInput(slot, frame);
			break;

		case 17:
			setupChoices(slot, frame);
			break;

		case 18:
			break;

		case 19:
			break;

		case 20:
			showModeScore(slot, frame);
			break;

		case 21:
			showHighScores(slot, frame);
			break;

		case 22:
			setupIntroText(slot, frame);
			break;

		case 23:
			break;

		case 24:
			break;

		case 25:
			setupStepScreen(slot, frame);
			break;

		case 26:
			layoutInfoPanel(slot, frame);
			break;

		case 27:
			onRowNavigate(slot, frame);
			break;

		case 28:
			onSelectDefault(slot, frame);
			break;

		case 29:
			break;

		case 30:
			layoutMenuButtons(slot, frame);
			break;

		case 31:
			layoutCarouselCells(slot, frame);
			break;

		case 32:
			layoutRowWidgets(slot, frame);
			break;

		case 33:
			handleCursorMove(slot, frame);
			break;

		case 34:
			layoutMenuWidgets(slot, frame);
			break;

		case 35:
			layoutPopupWidgets(slot, frame);
			break;

		case 36:
			updateStepFlags(slot, frame);
			break;

		case 37:
			setupStepBar(slot, frame);
			break;

		case 38:
			setupStepBarEnd(slot, frame);
			break;

		case 39:
			setupStepBarWithNext(slot, frame);
			break;

		case 40:
			setupAutoStepBar(slot, frame);
			break;

		case 41:
			layoutSelectionRow(slot, frame);
			break;

		case 42:
			showStepBar(slot, frame);
			break;

		case 43:
			showStepBar(slot, frame);
			break;

		case 44:
			setupSideButtons(slot, frame);
			break;

		case 45:
			setupSideButtonsActive(slot, frame);
			break;

		case 46:
			setupNumberGrid(slot, frame);
			break;

		case 47:
			break;

		case 48:
			resetWidgetTimer(slot, frame);
			break;

		case 49:
			animateBlinkCell(slot, frame);
			break;

		case 50:
			animateRow(slot, frame);
			break;

		case 51:
			blinkSlot(slot, frame);
			break;

		case 52:
			animateSelection(slot, frame);
			break;

		case 53:
			centerMarker(slot, frame);
			break;

		case 54:
			setModeSprite(slot, frame);
			break;

		case 55:
			break;

		case 56:
			break;

		case 57:
			liftSprites(slot, frame);
			break;

		case 58:
			break;

		case 59:
			break;

		case 60:
			updateRoundCounter(slot, frame);
			break;

		case 61:
			layoutDialog(slot, frame);
			break;

		case 62:
			layoutStatusWidgets(slot, frame);
			break;

		case 63:
			animateCompletion(slot, frame);
			break;

		case 64:
			animateFlag(slot, frame);
			break;

		case 65:
			animateProgress(slot, frame);
			break;

		case 66:
			setupBoard(slot, frame);
			break;

		case 67:
			shakeBoard(slot, frame);
			break;

		case 68:
			setupChoiceResult(slot, frame);
			break;

		case 69:
			layoutResultRow(slot, frame);
			break;

		case 70:
			buildLetterGrid(slot, frame);
			break;

		case 71:
			showStatus(slot, frame);
			break;

		case 72:
			break;

		case 73:
			break;

		case 74:
			revealLetterGrid(slot, frame);
			break;

		case 75:
			showTwoPageText(slot, frame);
			break;

		case 76:
			showFourPageText(slot, frame);
			break;

		case 77:
			showLetterGrid(slot, frame);
			break;
		}
	}

    /**
     * Compares exact runtime classes, so a subclass never matches its parent. Null on either side
     * gives false.
     */
    public static final boolean sameWidgetType(Widget wL, Widget wR)
    {
		if (wL == null || wR == null)
			return false;
		else
			return wL.getClass() == wR.getClass();
    }

	public static final boolean isCompleted(byte type)
    {
		int i = findSlot(type);
		if (i < 0)
			return false;
		return (completedMask & 1 << i) != 0;
    }

    /**
     * An unknown type counts as ended here, while isCompleted and isSelectable report false for it.
     */
    public static final boolean hasEnded(byte type)
    {
		int i = findSlot(type);
		if (i < 0)
			return true;
		return (endedMask & 1 << i) != 0;
    }

    public static final boolean isSelectable(byte type)
    {
		int i = findSlot(type);
		if (i < 0)
			return false;
		else
			return (usedMask & 1 << i) != 0;
	}

	/**
	 * There is no not-found check here, so type must resolve through findSlot to a valid index.
	 */
	public static final void setItemFrame(byte type, int frame)
    {
    	int i = findSlot(type);
		itemFrames[i] = (short) frame;
	}

    /**
     * One bit per index in an int, so i is meaningful from 0 to 31.
     */
    public static final void setRedrawFlag(int i)
    {
        redrawMask |= 1 << i;
    }

    public static final void clearRedrawFlag(int i)
    {
        redrawMask &= ~(1 << i);
    }

    /**
     * Builds a three-cell carousel over ACTION_TABLE[GameState.menuPage] around GameState.menuEntry.
     * Cell 0 shows the current entry, cell 1 the previous one and cell 2 the next, both wrapping.
     * With four entries, menuEntry 0 shows 3 on the left and 1 on the right, and menuEntry 3 shows 0 on
     * the right. On the last frame this method only adds item 33.
     */
    private static final void layoutRowWidgets(int slot, int frame)
    {
    	if(frame == itemFrameCounts[slot] - 1) {
    		addItem((byte) 33, 0, false, true);
    		return;
    	}

        getSpriteItemCell(slot, 0).textAlign = 1;
        getSpriteItemCell(slot, 1).textAlign = 1;
        getSpriteItemCell(slot, 2).textAlign = 1;

        getSpriteItemCell(slot, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(slot, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1] : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(slot, 2).setTextId(GameState.menuEntry < ACTION_TABLE[GameState.menuPage].length - 1 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry + 1] : ACTION_TABLE[GameState.menuPage][0]);
        getSpriteItemCell(slot, 0).setFocused(true);

        for (int q = 0; q < 3; q++)
            AppHost.cellSprites[q] = getSpriteItemCell(slot, q);
        Widget placeholder = getBoxCell(slot, 0);
        // The placeholder box cell is taken out of the slot list first. placeWidget drops
        // widgets once the list is full, so this frees one place for the indicator sprites.
        removeWidget(placeholder);
        int spacing = Resources.images[24].getWidth();
        // Centres the row of indicators in the placeholder's width. For example, a width of 100,
        // four entries, image 25 eight pixels wide and image 24 ten wide give (100 - 24 - 10) >> 1
        // = 33.
        int marginX = (placeholder.bounds.getWidth() - ((ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth()) - spacing) >> 1;
        int liftY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        // Adds one indicator per entry, from last to first. The selected one uses image 24 and is
        // raised by half the height difference between images 24 and 25.
        for (int p = ACTION_TABLE[GameState.menuPage].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (placeholder.bounds.left + marginX + (spacing * p)), (short) (placeholder.bounds.top - (p == GameState.menuEntry ? liftY : 0)), 
                    p == GameState.menuEntry ? 24 : 25, (byte) 0));

    }

    /**
     * Same carousel as layoutRowWidgets. When going back, frame 0 also sets
     * GameState.advanceRequested and completes the slot before the layout runs. The closing item
     * 33 is added only when not going back.
     */
    private static final void layoutMenuWidgets(int slot, int frame)
    {
    	if (frame == 0 && GameState.goingBack) 
    	{
			GameState.advanceRequested = true;
			setCompleted(slot, true);
		}
    	if(frame == itemFrameCounts[slot] - 1) {
    		if (!GameState.goingBack) 
    			addItem((byte) 33, 0, false, true);
    		return;
    	}

        getSpriteItemCell(slot, 0).textAlign = 1;
        getSpriteItemCell(slot, 1).textAlign = 1;
        getSpriteItemCell(slot, 2).textAlign = 1;

        getSpriteItemCell(slot, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(slot, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1] : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(slot, 2).setTextId(GameState.menuEntry < ACTION_TABLE[GameState.menuPage].length - 1 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry + 1] : ACTION_TABLE[GameState.menuPage][0]);
        getSpriteItemCell(slot, 0).setFocused(true);

        Widget placeholder = getBoxCell(slot, 0);
        removeWidget(placeholder);
        int spacing = Resources.images[24].getWidth();
        int marginX = (placeholder.bounds.getWidth() - ((ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth()) - spacing) >> 1;
        int liftY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = ACTION_TABLE[GameState.menuPage].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (placeholder.bounds.left + marginX + (spacing * p)), (short) (placeholder.bounds.top - (p == GameState.menuEntry ? liftY : 0)), 
                    p == GameState.menuEntry ? 24 : 25, (byte) 0));

    }

    /**
     * Here frame 0 is the control frame: it adds item 33 only when going back. The carousel is laid
     * out for every other frame.
     */
    private static final void layoutPopupWidgets(int slot, int frame)
    {
    	if(frame == 0) {
    		if(GameState.goingBack)
    			addItem((byte) 33, 0, false, true);
    		return;
    	}

    	getSpriteItemCell(slot, 0).textAlign = 1;
        getSpriteItemCell(slot, 1).textAlign = 1;
        getSpriteItemCell(slot, 2).textAlign = 1;

        getSpriteItemCell(slot, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(slot, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1] : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(slot, 2).setTextId(GameState.menuEntry < ACTION_TABLE[GameState.menuPage].length - 1 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry + 1] : ACTION_TABLE[GameState.menuPage][0]);
        getSpriteItemCell(slot, 0).setFocused(true);

        Widget placeholder = getBoxCell(slot, 0);
        removeWidget(placeholder);
        int spacing = Resources.images[24].getWidth();
        int marginX = (placeholder.bounds.getWidth() - ((ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth()) - spacing) >> 1;
        int liftY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = ACTION_TABLE[GameState.menuPage].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (placeholder.bounds.left + marginX + (spacing * p)), (short) (placeholder.bounds.top - (p == GameState.menuEntry ? liftY : 0)), 
                    p == GameState.menuEntry ? 24 : 25, (byte) 0));

    }

    private static final void onFocusChanged(int slot, int frame)
    {
		GameState.advanceRequested = true;
	}

	/**
	 * Frame 4 steps forward only while the slot's direction bit is clear, and frame 3 steps back only
	 * while it is set. Both wrap around the table. Frame 0 completes the slot and publishes the
	 * three cells to AppHost.cellSprites.
	 */
	private static final void handleCursorMove(int slot, int frame)
	{
		itemLoopFrames[slot] = 0;

		if (frame == 4 && (reversedMask & (1 << slot)) == 0)
            GameState.menuEntry = GameState.menuEntry < ACTION_TABLE[GameState.menuPage].length - 1 ? GameState.menuEntry + 1 : 0;
        else if (frame == 3 && (reversedMask & (1 << slot)) != 0)
            GameState.menuEntry = GameState.menuEntry > 0 ? GameState.menuEntry - 1 : ACTION_TABLE[GameState.menuPage].length - 1; 
        getSpriteItemCell(slot, 0).textAlign = 1;
        getSpriteItemCell(slot, 1).textAlign = 1;
        getSpriteItemCell(slot, 2).textAlign = 1;
        getSpriteItemCell(slot, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(slot, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1] : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(slot, 2).setTextId(GameState.menuEntry < ACTION_TABLE[GameState.menuPage].length - 1 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry + 1] : ACTION_TABLE[GameState.menuPage][0]);
        getSpriteItemCell(slot, 0).isFocused = true;

        if (frame == 0) {
            setCompleted(slot, true);
            for (int p = 0; p < 3; p++)
                AppHost.cellSprites[p] = getSpriteItemCell(slot, p);
        }
        Widget placeholder = getBoxCell(slot, 0);
        removeWidget(placeholder);
        int spacing = Resources.images[24].getWidth();
        int marginX = (placeholder.bounds.getWidth() - ((ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth()) - spacing) >> 1;
        int liftY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = ACTION_TABLE[GameState.menuPage].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (placeholder.bounds.left + marginX + (spacing * p)), (short) (placeholder.bounds.top - (p == GameState.menuEntry ? liftY : 0)), 
                    p == GameState.menuEntry ? 24 : 25, (byte) 0));

      }

	private static final void resetWidgetTimer(int slot, int frame)
    {
		itemLoopFrames[slot] = 0;
	}

	/**
	 * On the last frame, swaps the three placeholder cells for live widgets in place, keeping their
	 * layer ranks. hintBox takes cell 0's size and position, a text block holding revealedWord
	 * takes cell 1, and a focused text editor takes cell 2.
	 */
	private static final void layoutDialog(int slot, int frame)
    {
		if(frame == itemFrameCounts[slot] - 1) {
		    Widget widget = getBoxCell(slot, 0);
		    replaceWidget(widget, hintBox, true);
		    hintBox.resizeTo(widget.bounds.getWidth(), widget.bounds.getHeight());
		    hintBox.moveTo(widget.bounds.left, widget.bounds.top);
		    AppHost.addWidget(hintBox);
		    widget = getBoxCell(slot, 1);
		    TextBlock textBlock = new TextBlock(
		            (short) widget.bounds.left, 
		            (short) widget.bounds.top, 
		            (short) widget.bounds.getWidth(), 
		            (short) widget.bounds.getHeight(), 
		            (byte) 1, 
		            (byte) 0, 
		            10);
		    char[] textData = new char[revealedWord.length];
		    // revealedWord bytes are read as unsigned, so byte -1 becomes char 255 rather than a
		    // negative value.
		    for(int i = 0; i < textData.length; i++) {
		    	if(revealedWord[i] < 0)
		    		textData[i] = (char) (revealedWord[i] + 256);
		    	else
		    		textData[i] = (char) revealedWord[i];
		    }
		    textBlock.appendChars(textData, (byte) 0, -1);
		    replaceWidget(widget, textBlock, true);
		    AppHost.addWidget(textBlock);
		    Widget editorCell = getBoxCell(slot, 2);
		    TextEditor textEditor = new TextEditor(new Rect((short) editorCell.bounds.left, (short) editorCell.bounds.top, (short) editorCell.bounds.right, (short) editorCell.bounds.bottom), (byte) 1, 1, 16, false);
		    replaceWidget(editorCell, textEditor, true);
		    AppHost.addWidget(textEditor);
		    textEditor.setFocused(true);

		    Widget editorFrame = getImageCell(slot, 2);
		    // When the board has text, image cell 2 moves to 4 pixels right of that text and the editor
		    // is centred horizontally on it.
		    if(hintBox.chars != null) {
		    	editorFrame.moveTo(hintBox.bounds.left + 4 + hintBox.getTextWidth(), editorFrame.bounds.top);
		    	textEditor.moveTo(editorFrame.bounds.left + ((editorFrame.bounds.getWidth() - textEditor.bounds.getWidth())/2), textEditor.bounds.top);
		    }
		    AppHost.addWidget(editorFrame);
		}
	}

	/**
	 * Sets the label of text cell 0 only for machine states 17 and 18; other states leave it
	 * unchanged.
	 */
	private static final void updateMenuIcons(int slot, int frame)
    {
		TextItem cell = getTextCell(slot, 0);
		cell.alignment = 1;
		switch(instance.state) {

		case 17:
		 	cell.font = 1;
		 	// Volume index 0 uses item 44; any other index uses item 45 with the index lowered by
		 	// one.
		 	if (MidiPlayer.vol == 0)
				addItem((byte) 44, 0, false, false);
			else 
				addItem((byte) 45, MidiPlayer.vol - 1, false, false);
			break;

		case 18:
			cell.font = 3;
			// GameState.pausedState picks the case, unless it is 48, in which case GameState.exitCaller
			// is used.
			byte callerState = GameState.pausedState == 48 ? GameState.exitCaller : GameState.pausedState;
			switch (callerState)
			{
			case 25:
			case 27:
				if(twoPlayers) 
				{
					byte[] template = Resources.getAuxChunk(GameState.shownPlayer == 0 ?  101 : 102);
					// Splices a text chunk in place of the first '%' in the template. "A%B"
					// becomes "A", then the chunk chosen through avatarNameId, then "B".
					int markerIndex = ByteArrays.indexOf(template, ByteArrays.stringToBytes("%"), 0);
					byte[] text = ByteArrays.concat(null, ByteArrays.copyOfRange(template, 0, markerIndex));
					text = ByteArrays.concat(text, Resources.getAuxChunk(avatarNameId(GameState.shownPlayer == 0 ? GameState.playerOnePick : GameState.playerTwoPick)));
					text = ByteArrays.concat(text, ByteArrays.copyOfRange(template, markerIndex + 1, template.length - markerIndex - 1));
					cell.setText(text);
				} else
					cell.setTextId(105);
				break;

			case 32:
				cell.setTextId(113);
				break;

			case 29:
			case 26:
				cell.setTextId(119);
				break;

			case 21:
			case 22:
				if(GameState.loaded) {
					cell.setTextId(114);
					// Text 115 is shown as soon as score reaches any of the first five
					// thresholds, otherwise 114. raceScores needs at least five entries.
					for(int i = 0; i < 5; i++) {
						if(FontMetrics.score >= FontMetrics.raceScores[i]) {
							cell.setTextId(115);
							break;
						}
					}
				} else {
					if(isStarted())
						cell.setTextId(92);
					else
						cell.setTextId(91);
				}		
				break;

			case 34:
				if(FontMetrics.boardLevel == 1)
					cell.setTextId(91);
				else
					cell.setTextId(113);
				break;

			case 41:
			case 42:
			case 43:
				switch(GameState.selectedGame) {

				case 0:
					cell.setTextId(91);
					break;

				case 1:
					cell.setTextId(119);
					break;

				case 2:
					cell.setTextId(91);
					break;

				default:
					break;	
				}
				break;

			case 35:
				cell.setTextId(115);
				break;

			case 20:
			case 31:
				switch(GameState.selectedGame) {

				case 0:
					cell.setTextId(91);
					break;

				case 1:
					cell.setTextId(119);
					break;

				case 2:
					cell.setTextId(91);
					break;

				default:
					break;	
				}
				break;

			case 23:
				if(GameState.madeTopFive)
					cell.setTextId(115);
				else
					cell.setTextId(114);
				break;

			case 28:
				if(twoPlayers)
					cell.setTextId(103);
				else {
					if(GameState.madeTopFive)
						cell.setTextId(115);
					else
						cell.setTextId(114);
				}
				break;

			case 40:
				if(GameState.selectedGame == 1)
					cell.setTextId(105);
				else
					cell.setTextId(113);
				break;

			case 19:
				if(GameState.selectedGame == 1)
					cell.setTextId(119);
				else {
					if(GameState.loaded) {
						if(GameState.madeTopFive)
							cell.setTextId(115);
						else
							cell.setTextId(114);
					}
					else
						cell.setTextId(91);
					}
				break;

			case 33:
				if(GameState.madeTopFive)
					cell.setTextId(115);
				else
					cell.setTextId(114);
				break;

			case 37:
			case 38:
				cell.setTextId(44);
				break;	

			case 39:
				cell.setTextId(44);
				break;	
			}	
			break;
		}
	}

	private static final void handleBackKey(int slot, int frame)
    {
		// Acts only in machine state 40.
		if(instance.state == 40) 
		{
			addItem((byte) 12, 0, false, true);
		}
	}

	private static final void layoutStatusWidgets(int slot, int frame)
    {
    	int code = currentPlayerSprite();
        Widget widget = getBoxCell(slot, 1);
        replaceWidget(widget, new SpriteImage((short) widget.bounds.left, (short) widget.bounds.right, (short) widget.bounds.top, code, (byte) 0), true);
        int flagCode = otherPlayerSprite();
        Widget flagWidget = getBoxCell(slot, 2);
        replaceWidget(flagWidget, new SpriteImage((short) flagWidget.bounds.left, (short) flagWidget.bounds.top, flagCode, (byte) 0), true);
        // The sprite code carries 68 in the low 16 bits and 7 - lastWrongGuesses above them, so
        // lastWrongGuesses 5 gives 68 + 2 * 65536 = 131140. Below lastWrongGuesses 7 the sprite is aligned to
        // the cell's top-right.
        if (lastWrongGuesses < 7) {
            Widget displaySprite = getBoxCell(slot, 0);
            Widget bonusSprite = new SpriteImage((short) 0, (short) 0, 68 + (7 - lastWrongGuesses) * 65536, (byte) 0);
            bonusSprite.bounds.alignTop(displaySprite.bounds);
            bonusSprite.bounds.alignRight(displaySprite.bounds);
            replaceWidget(displaySprite, bonusSprite, true);
            return;
        }
        Widget unusedSprite = getBoxCell(slot, 1);
        removeWidget(unusedSprite);
        Widget displaySprite = getBoxCell(slot, 0);
        // 327748 is 5 * 65536 + 68, so this is the same 68 + (7 - lastWrongGuesses) * 65536 code:
        // lastWrongGuesses 7 gives 68 and lastWrongGuesses 8 gives -65468. In this branch cell 1 is removed
        // and the sprite sits bottom-centred.
        Widget bonusSprite = new SpriteImage((short) 0, (short) 0, 327748 - (lastWrongGuesses - 2) * 65536, (byte) 0);
        bonusSprite.bounds.alignBottom(displaySprite.bounds);
        bonusSprite.bounds.centerIn(displaySprite.bounds, false);
        replaceWidget(displaySprite, bonusSprite, true);
    }

    private static final void resetToMenuItems(int slot, int frame) {
        removeLast(1);
        addItem((byte) 65, 0, false, false);
        addItem((byte) 63, 0, false, false);
    }

    /**
     * Frame 0 finishes the slot and returns at once. Only later frames reach the last-frame
     * branch, which copies wrongGuesses into lastWrongGuesses and replaces the last item with 64.
     */
    private static final void animateCompletion(int slot, int frame) {
        int code = otherPlayerSprite();
        Widget cell = getBoxCell(slot, 0);
        replaceWidget(cell, new SpriteImage((short) cell.bounds.left, (short) cell.bounds.top, code, (byte) 0), true);
        if (frame == 0) {
            setCompleted(slot, true);
            return;
        }
        if (frame == itemFrameCounts[slot] - 1) {
            MidiPlayer.playSound(16, MidiPlayer.vol);
            lastWrongGuesses = wrongGuesses;
            removeLast(1);
            addItem((byte) 64, 0, false, false);
        }
    }

    private static final void animateFlag(int slot, int frame) {
        Widget cell = getBoxCell(slot, 0);
        int code = otherPlayerAltSprite();
        // The flag sprite shows on the first and last frames and the shadow sprite on every frame
        // in between.
        if (frame == 0 || frame == itemFrameCounts[slot] - 1) {
            code = otherPlayerSprite();
        }
        replaceWidget(cell, new SpriteImage((short) cell.bounds.left, (short) cell.bounds.top, code, (byte) 0), true);
    }

    private static final void animateProgress(int slot, int frame) {
        // Bit `slot` of reversedMask is cleared on the first frame and set again on the last.
        if (frame == 0) {
            reversedMask &= ~(1 << slot);
        } else if (frame == itemFrameCounts[slot] - 1) {
            reversedMask |= 1 << slot;
        }
        int code = currentPlayerSprite();
        Widget button = getBoxCell(slot, 1);
        replaceWidget(button, new SpriteImage((short) button.bounds.left, (short) button.bounds.right,
                (short) button.bounds.top, code, (byte) 0), true);
        // The lower half of the marker code is 68 and the upper 16 bits hold 7 - lastWrongGuesses. For
        // lastWrongGuesses 5 that is 68 + 2 * 65536 = 131140.
        if (lastWrongGuesses < 7) {
            Widget anchor = getBoxCell(slot, 0);
            Widget marker = new SpriteImage((short) 0, (short) 0, 68 + (7 - lastWrongGuesses) * 65536, (byte) 0);
            marker.bounds.alignTop(anchor.bounds);
            marker.bounds.alignRight(anchor.bounds);
            replaceWidget(anchor, marker, true);
            return;
        }
        // From lastWrongGuesses 7 up, the progress screen is swapped for items 19 and 67. Only when not
        // continuing is the game marked finished and state 28 scheduled.
        removeLast(4);
        addItem((byte) 19, 0, false, false);
        addItem((byte) 67, 0, false, twoPlayers);
        MidiPlayer.play(11, 1, true);
        if (!twoPlayers) {
            GameState.finished = true;
            instance.scheduleStateWithEntry((byte) 28);
        }
    }

    private static final void setupAnswerInput(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            TextItem remaining = getTextCell(slot, 0);
            remaining.font = 5;
            remaining.alignment = 1;
            // Shows 3 - missCount, so 0 gives "3" and 3 gives "0".
            remaining.setText(ByteArrays.stringToBytes(new StringBuffer().append(4 - missCount - 1).append("").toString()));
            TextItem countText = getTextCell(slot, 1);
            countText.font = 5;
            countText.alignment = 1;
            byte[] countBytes = ByteArrays.stringToBytes(new StringBuffer().append(correctCount).append("").toString());
            // The count text is sized to its own rendered width before the text is set.
            countText.resizeTo(measureText(countBytes, countText.font), countText.bounds.getHeight());
            countText.setText(countBytes);
            TextItem prompt = getTextCell(slot, 2);
            switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 6:
                    {
                        prompt.setText(question);
                        prompt.alignment = 1;
                        AppHost.invalidate(prompt);
                        Widget area = getBoxCell(slot, 0);
                        TextEditor field;
                        if (savedLetterInput != null) {
                            field = new TextEditor(new Rect((short) prompt.bounds.left,
                                    (short) prompt.bounds.top, (short) area.bounds.right,
                                    (short) prompt.bounds.bottom), (byte) 0, 1, savedLetterInput, 16, false);
                        } else {
                            field = new TextEditor(new Rect((short) prompt.bounds.left,
                                    (short) prompt.bounds.top, (short) area.bounds.right,
                                    (short) prompt.bounds.bottom), (byte) 0, 1, 16, false);
                        }
                        // centre the text, then place the field over the missing part of it
                        field.bounds.left += prompt.bounds.getWidth() - measureText(question, field.fontIndex) >> 1;
                        field.bounds.left += measureText(ByteArrays.copyOfRange(question, 0, missingIndex), field.fontIndex);
                        field.bounds.right = field.bounds.left + getCharWidth('-', field.fontIndex);
                        // The edit field takes the place of cell 0 of the slot. inputActive stays
                        // set until other code clears it.
                        replaceWidget(area, field, false);
                        AppHost.invalidate(field);
                        field.setFocused(true);
                        GameState.inputActive = true;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static final void setupChoices(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            TextItem remaining = getTextCell(slot, 0);
            remaining.font = 5;
            remaining.alignment = 1;
            remaining.setText(ByteArrays.stringToBytes(new StringBuffer().append(4 - missCount - 1).append("").toString()));
            TextItem countText = getTextCell(slot, 1);
            countText.font = 5;
            countText.alignment = 1;
            byte[] countBytes = ByteArrays.stringToBytes(new StringBuffer().append(correctCount).append("").toString());
            countText.resizeTo(measureText(countBytes, countText.font), countText.bounds.getHeight());
            countText.setText(countBytes);
            TextItem prompt = getTextCell(slot, 2);
            prompt.alignment = 1;
            prompt.font = 3;
            prompt.setText(question);
            int lineHeight = getFontHeight(3);
            SpriteImage cursorSprite = getImageCell(slot, 7);
            // The cursor sprite is pinned for as long as this slot's input is shown.
            AppHost.pinnedWidgets[0] = cursorSprite;
            switch (getStageType()) {
                case 1:
                    {
                        cursorSprite.setSprite((short) 33, (short) 2);
                        // The field is centred under the prompt at the cursor sprite's width. It
                        // is vertically centred for font 2 plus 3 px, but its height uses the font
                        // 3 line height.
                        int x = prompt.bounds.left
                                + (prompt.bounds.getWidth() - cursorSprite.bounds.getWidth() >> 1);
                        int y = cursorSprite.bounds.top + 3
                                + (cursorSprite.bounds.getHeight() - getFontHeight(2) >> 1);
                        Rect fieldBounds = new Rect(x, y, x + cursorSprite.bounds.getWidth(), y + lineHeight);
                        TextEditor field;
                        // savedWordInput, when present, takes priority over the single answer[0]
                        // that a final round would otherwise use.
                        if (savedWordInput != null) {
                            field = new TextEditor(fieldBounds, (byte) 3, 12, savedWordInput, isFinalStage() ? 225 : 1, true, (byte) 1);
                        } else if (isFinalStage()) {
                            field = new TextEditor(fieldBounds, (byte) 3, 12, new byte[] {answer[0]}, 225, true, (byte) 1);
                        } else {
                            field = new TextEditor(fieldBounds, (byte) 3, 12, 1, true, (byte) 1);
                        }
                        field.setFocused(true);
                        placeWidget(slot, field);
                        AppHost.invalidate(field);
                        cursorSprite.moveTo(field.bounds.left, cursorSprite.bounds.top);
                        AppHost.invalidate(cursorSprite);
                        GameState.inputActive = true;
                        return;
                    }
                default:
                    {
                        byte[] choices = Resources.getAuxChunk(cardIndex + answerOffset);
                        int width = prompt.bounds.getWidth();
                        // Equal gaps around and between the columns. A width of 176 with 3 cells
                        // 40 wide gives (176 - 120) / 4 = 14.
                        int gap = (width - optionCount * cursorSprite.bounds.getWidth()) / (optionCount + 1);
                        int x = prompt.bounds.left + gap;
                        int start = 0;
                        int separator = ByteArrays.indexOf(choices, ByteArrays.stringToBytes("|"), 0);
                        int first;
                        int last;
                        int step;
                        if (reversedOrder == 0) {
                            first = 1;
                            last = optionCount;
                            step = 1;
                        } else {
                            first = optionCount;
                            last = 1;
                            step = -1;
                        }
                        // split the "|"-separated choice texts
                        byte[][] labels = new byte[optionCount][];
                        for (int n = 1; n <= optionCount; n++) {
                            labels[n - 1] = ByteArrays.copyOfRange(choices, start, separator - start);
                            start = separator + 1;
                            // When no '|' is found past start, the rest of the text becomes the
                            // last label, so optionCount labels are always filled.
                            if ((separator = ByteArrays.indexOf(choices, ByteArrays.stringToBytes("|"), start)) <= start) {
                                separator = choices.length;
                            }
                        }
                        // With reversedOrder 0 the labels go left to right in order; otherwise they
                        // are reversed, with labels[optionCount - 1] leftmost.
                        for (int n = first; reversedOrder == 0 ? n <= last : n >= last; n += step) {
                            Rect choiceBounds;
                            (choiceBounds = new Rect(cursorSprite.bounds)).moveTo(x, cursorSprite.bounds.top);
                            Widget choice = new TextItem((short) choiceBounds.left, (short) choiceBounds.top,
                                    (short) choiceBounds.getWidth(), (short) choiceBounds.getHeight(), labels[n - 1],
                                    (byte) 3, (byte) 1, (byte) 1);
                            x += cursorSprite.bounds.getWidth() + gap;
                            // + binds tighter than &, so this is (selectedOption + 1) & (optionCount
                            // - 1). With optionCount 4 and selectedOption 3 it gives 0.
                            if (n - 1 == (reversedOrder == 0 ? selectedOption : selectedOption + 1 & optionCount - 1)) {
                                cursorSprite.moveTo(choice.bounds.left, cursorSprite.bounds.top);
                            }
                            placeWidget(slot, choice);
                            AppHost.invalidate(choice);
                        }
                        AppHost.invalidate(cursorSprite);
                        break;
                    }
            }
        }
    }

    private static final void onSequenceEnd(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            removeLast(4);
            addItem((byte) 5, 0, false, false);
        }
    }

    private static final void onSplashEnd(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            addItem((byte) 2, 0, false, false);
        }
    }

    private static final void onLogoEnd(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            addItem((byte) 3, 0, false, false);
        }
    }

    private static final void queueFollowUp(int slot, int frame) {
        addToQueue(79);
    }

    private static final void onTitleEnd(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            addItem((byte) 4, 0, false, false);
        }
    }

    private static final void showConfirmItems(int slot, int frame) {
        if (!GameState.finished && !hangmanTutorialPending) {
            addItem((byte) 61, 0, false, true);
            addItem((byte) 62, 0, false, true);
        }
    }

    private static final void animateBlinkCell(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            setItemFrame((byte) 49, frame - 2);
        } else if (frame % 3 != 0 && frame % 3 != 2) {
            reversedMask |= 1 << slot;
        } else {
            reversedMask &= ~(1 << slot);
        }
        getImageCell(slot, 0).setSpriteCode(stepSprite(frame));
    }

    private static final void animateRow(int slot, int frame) {
        getImageCell(slot, 0).setSpriteCode(frameSprite(frame));
        // After the round is over the slot bit is left as it was on the last frame before.
        if (!GameState.roundOver) {
            if ((frame & 1) == 0) {
                reversedMask &= ~(1 << slot);
                return;
            }
            reversedMask |= 1 << slot;
        }
    }

    private static final void shakeBoard(int slot, int frame) {
        int letterX = 0;
        int buttonCode;
        // The button sprite switches at frame 8 and the flag sprite at frame 6.
        if (frame < 8) {
            buttonCode = currentPlayerSprite();
        } else {
            buttonCode = currentPlayerAltSprite();
        }
        Widget button = getBoxCell(slot, 2);
        replaceWidget(button, new SpriteImage((short) button.bounds.left, (short) button.bounds.right,
                (short) button.bounds.top, buttonCode, (byte) 0), true);
        int flagCode;
        if (frame <= 5) {
            flagCode = otherPlayerAltSprite();
        } else {
            flagCode = otherPlayerSprite();
        }
        Widget flag = getBoxCell(slot, 3);
        replaceWidget(flag, new SpriteImage((short) flag.bounds.left, (short) flag.bounds.top, flagCode, (byte) 0), true);
        Widget background = getBoxCell(slot, 0);
        replaceWidget(background, new TextItem((short) background.bounds.left, (short) background.bounds.top,
                (short) background.bounds.getWidth(), (short) background.bounds.getHeight(), secretWord, (byte) 0, (byte) 1,
                (byte) secretWord.length), true);
        Widget board;
        // The board cell is removed and redrawn as one TextBlock per character, laid out left to
        // right by each character's width.
        removeWidget(board = getBoxCell(slot, 1));
        Random random = new Random();
        int shaking = 0;
        // The letters jitter only on frames 8 to 16. Java's % keeps the sign, so each offset lies
        // in -4..4.
        if (frame >= 8 && frame < 17) {
            shaking = 1;
        }
        for (int n = 0; n < hintBox.chars.length; n++) {
            TextBlock letter = new TextBlock(
                    (short) (board.bounds.left + letterX + (shaking != 0 ? random.nextInt() % 5 : 0)),
                    (short) (board.bounds.top + (shaking != 0 ? random.nextInt() % 5 : 0)),
                    (short) getCharWidth(hintBox.chars[n], hintBox.fonts[n]),
                    (short) board.bounds.getHeight(), (byte) 0, (byte) 0, 1);
            letter.appendChar(hintBox.chars[n], hintBox.fonts[n], -1);
            letter.invalidate((byte) 30);
            placeWidget(slot, letter);
            letterX += getCharWidth(hintBox.chars[n], hintBox.fonts[n]);
        }
    }

    private static final void showNextItemUnlessContinuing(int slot, int frame) {
        if (!twoPlayers) {
            addItem((byte) 20, 0, false, false);
        }
    }

    private static final void blinkSlot(int slot, int frame) {
        if (!GameState.roundOver) {
            if ((frame & 1) == 0) {
                reversedMask &= ~(1 << slot);
                return;
            }
            reversedMask |= 1 << slot;
        }
    }

    private static final void showRoundResult(int slot, int frame) {
        if (GameState.roundOver) {
            // Runs only after the round is over: it closes the slot of item 48, drops three items
            // and queues the result item (57 for raceAvatar 1, else 58) followed by 19.
            setCompleted(findSlot(48), true);
            removeLast(3);
            addItem((byte) (GameState.raceAvatar == 1 ? 57 : 58), slider49Frame, false, true);
            addItem((byte) 19, 0, false, false);
        }
    }

    private static final void showScoreItems(int slot, int frame) {
        removeLast(1);
        addItem((byte) 48, 0, false, false);
        addItem((byte) 50, slider50Frame, false, false);
        addItem((byte) 51, slider51Frame, false, false);
        addItem((byte) 49, slider49Frame, false, false);
        // ruleVariant above 1 uses item 17; 0 or 1 use item 16. animateSelection and centerMarker
        // look up the same item numbers.
        if (ruleVariant > 1) {
            addItem((byte) 17, 0, false, true);
            return;
        }
        addItem((byte) 16, 0, false, true);
    }

    private static final void showStatus(int slot, int frame) {
        if (frame == itemFrameCounts[slot] - 1) {
            // Without a font nothing is drawn, and the slot is not finished, so it is checked
            // again next frame.
            if (focusBox == null) {
                return;
            }
            Widget cursorCell = getTextCell(slot, 0);
            char[] cursorChars = new StringBuffer().append("").append(wordsFound).toString().toCharArray();
            TextBlock cursorText;
            (cursorText = new TextBlock((short) cursorCell.bounds.left, (short) cursorCell.bounds.top,
                    (short) cursorCell.bounds.getWidth(), (short) cursorCell.bounds.getHeight(), (byte) 1, (byte) 0,
                    cursorChars.length)).setChars(cursorChars, (byte) 1, -1);
            replaceWidget(cursorCell, cursorText, true);
            Widget carryCell = getTextCell(slot, 1);
            char[] carryChars = new StringBuffer().append("").append(secondsLeft).toString().toCharArray();
            TextBlock carryText = new TextBlock((short) carryCell.bounds.left, (short) carryCell.bounds.top,
                    (short) carryCell.bounds.getWidth(), (short) carryCell.bounds.getHeight(), (byte) 1, (byte) 0,
                    carryChars.length);
            carryText.setChars(carryChars, (byte) 1, -1);
            replaceWidget(carryCell, carryText, true);
            Widget fontCell = AppHost.widgetGrid[slot][textCells[3]];
            switch (boardLevel) {
                case 1:
                    replaceWidget(fontCell, focusBox, false);
                    break;
                default:
                    if (activeText != null) {
                        replaceWidget(fontCell, activeText, true);
                        placeWidget(slot, focusBox);
                        break;
                    }
                    replaceWidget(fontCell, focusBox, true);
                    break;
            }
            // The marker appears for secondsLeft 10 or any odd value up to 5, negatives included. It
            // sits 2 px inside cell 2, one layer above the carry text.
            if (secondsLeft == 10 || secondsLeft <= 5 && secondsLeft % 2 != 0) {
                Widget marker = getImageCell(slot, 2);
                placeWidget(slot, new SpriteImage((short) (marker.bounds.left + 2), (short) (marker.bounds.top + 2), 86,
                        (byte) (carryText.layer + 1)));
            }
            setCompleted(slot, true);
        }
    }

    private static final void buildLetterGrid(int slot, int frame) {
        // Returns once item 74 has a slot, so the grid is built only once.
        if (findSlot(74) >= 0) {
            return;
        }
        gridLeft = AppHost.widgetGrid[slot][imageCells[1]].bounds.left;
        gridTop = AppHost.widgetGrid[slot][imageCells[1]].bounds.top;
        gridWidth = AppHost.widgetGrid[slot][imageCells[1]].bounds.getWidth();
        gridHeight = AppHost.widgetGrid[slot][imageCells[1]].bounds.getHeight();
        // Seven columns with a 4 px gap: a grid 136 wide gives cells 20 wide and letters 16 wide,
        // and 7 * 20 - 4 = 136 fits exactly. Rows overlap by 1 px because each letter is
        // cellHeight + 1 tall.
        int cellWidth = (gridWidth + 4) / 7;
        int cellHeight = gridHeight - 1;
        if (instance.state != 43) {
            // On wordsFound 0 or LEVEL_SIZES[0], the letters are only stored in instance.children and
            // revealLetterGrid adds them later. Otherwise they are added now between batchUpdate
            // on and off.
            if (wordsFound == 0 || wordsFound == LEVEL_SIZES[0]) {
                instance.children = new Widget[49];
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        TextBlock letter;
                        (letter = new TextBlock((short) (gridLeft + col * cellWidth), (short) (gridTop + row * cellHeight),
                                (short) (cellWidth - 4), (short) (cellHeight + 1), (byte) 1,
                                AppHost.widgetGrid[slot][AppHost.slotCounts[slot] - 1].layer, 1))
                                .appendChar(gridLetters[row * 7 + col], (byte) 2, -1);
                        instance.children[row * 7 + col] = letter;
                    }
                }
                completedMask |= 1 << slot;
                addItem((byte) 74, 0, false, false);
                return;
            }
            AppHost.batchUpdate = true;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    TextBlock letter;
                    (letter = new TextBlock((short) (gridLeft + col * cellWidth), (short) (gridTop + row * cellHeight),
                            (short) (cellWidth - 4), (short) (cellHeight + 1), (byte) 1,
                            AppHost.widgetGrid[slot][AppHost.slotCounts[slot] - 1].layer, 1))
                            .appendChar(gridLetters[row * 7 + col], (byte) 2, -1);
                    AppHost.gridCells[row * 7 + col] = letter;
                    placeWidget(slot, letter);
                }
            }
            completedMask |= 1 << slot;
            AppHost.batchUpdate = false;
            addItem((byte) 74, 0, false, false);
        }
    }

    private static final void revealLetterGrid(int slot, int frame) {
        if (frame == 0) {
            // lastDiagonal (the last diagonal shown; a skip places the rest from it) restarts at 0. The
            // timer resumed here is paused again in closeLetterGrid.
            GameState.lastDiagonal = 0;
            MidiPlayer.play(4, 1, true);
            if (clockTimer >= 0) {
                resumeTimer(clockTimer);
            }
        }
        // closeLetterGrid nulls instance.children, so reveal frames after closing do nothing.
        if (instance.children == null) {
            return;
        }
        // A diagonal appears every third frame from frame 5. Step s is (frame - 5) / 3 + 1 and
        // covers cells with row + col = s - 1. Step 3 adds cells 2, 8 and 14. After step 7 the
        // diagonals shorten: step 8 adds 6 cells from 13 to 43, and step 13 adds only cell 48.
        // From step 14 on the count is zero or less, so nothing is added.
        if (frame >= 5 && (frame - 5) % 3 == 0) {
            int targetSlot = findSlot(70);
            int count = (frame - 5) / 3 + 1;
            int startRow = 0;
            GameState.lastDiagonal = count;
            if (GameState.lastDiagonal > 7) {
                count = 14 - count;
                startRow = GameState.lastDiagonal - 7;
            }
            // reveal one anti-diagonal of the 7x7 grid per step
            for (int n = 0; n < count; n++) {
                placeWidget(targetSlot, instance.children[GameState.lastDiagonal - 1 + 6 * (startRow + n)]);
            }
        }
    }

    private static final void closeLetterGrid(int slot, int frame) {
        MidiPlayer.play(3, -1, true);
        if (clockTimer >= 0) {
            resumeTimer(clockTimer);
        }
        if (instance.children != null) {
            instance.children = null;
        }
        drawCell(cursorCell);
        AppHost.refreshLayout();
        host.setSoftKeys(22, (byte) 62, 26, (byte) 63);
    }

    private static final void showHighScores(int slot, int frame) {
        TextItem title;
        (title = getTextCell(slot, 0)).setTextId(42);
        byte[][] names;
        int[] scores;
        // States 37, 38 and 39 each select their own names and scores table.
        switch (instance.state) {
            case 37:
                names = raceNames;
                scores = raceScores;
                break;
            case 38:
                names = hangmanNames;
                scores = hangmanScores;
                break;
            case 39:
                names = boardNames;
                scores = boardScores;
                break;
            default:
                names = new byte[2][];
                scores = new int[2];
                break;
        }
        for (int rank = 0; rank < 5; rank++) {
            // Cells 6 to 10 hold the rank numbers 1 to 5. Cell 6 only gets its font here; its text
            // is left as it was.
            if (rank > 0) {
                TextItem number;
                (number = getTextCell(slot, 5 + rank)).font = 3;
                number.setText(ByteArrays.stringToBytes(new StringBuffer().append(rank + 1).append(".").toString()));
            }
            TextItem row = getTextCell(slot, rank + 1);
            byte[] scoreText = ByteArrays.stringToBytes(new StringBuffer().append(" ").append(scores[rank]).toString());
            byte[] nameText = ByteArrays.concat(names[rank], ByteArrays.stringToBytes(" "));
            // pad the name with dots up to the score column
            while (measureText(nameText = ByteArrays.concat(nameText, ByteArrays.stringToBytes(".")), row.font)
                    + measureText(scoreText, row.font) < row.bounds.getWidth()
                            - measureText(ByteArrays.stringToBytes(" "), row.font)) {}
            row.setText(ByteArrays.concat(nameText, scoreText));
        }
        TextItem firstNumber;
        (firstNumber = getTextCell(slot, 6)).font = 3;
    }

    private static final void setModeSprite(int slot, int frame) {
        if (GameState.interruptedPrevious == 0) {
            getImageCell(slot, 2).setSprite((short) 48, (short) 12);
        }
    }

    private static final void showNextItem(int slot, int frame) {
        addItem((byte) 20, 0, false, false);
    }

    private static final void animateSelection(int slot, int frame) {
        Widget marker = getImageCell(slot, 0);
        if (frame == 0) {
            Rect target;
            if (ruleVariant > 1) {
                target = ((SpriteImage) AppHost.getWidget(17, optionCount)).bounds;
            } else {
                target = ((TextItem) AppHost.getWidget(16, optionCount)).bounds;
            }
            marker.moveTo(target.left + (target.getWidth() - marker.bounds.getWidth() >> 1),
                    target.top + (target.getHeight() - marker.bounds.getHeight() >> 1));
            // Only stage type 2 advances this slot's itemFrames entry.
            if (getStageType() == 2) {
                itemFrames[slot]++;
            }
            return;
        }
        // After frame 0 the marker goes, and the input widget is replaced by plain answer text: an
        // edit field plus text cell for stage 0, the field cell for stage 1.
        removeWidget(marker);
        switch (getStageType()) {
            case 0:
                {
                    TextEditor field = (TextEditor) AppHost.getWidget(16, 1);
                    Widget answerCell = (TextItem) AppHost.getWidget(16, 0);
                    removeWidget(field);
                    replaceWidget(answerCell, new TextItem((short) answerCell.bounds.left, (short) answerCell.bounds.top,
                            (short) answerCell.bounds.getWidth(), (short) answerCell.bounds.getHeight(), answer, (byte) 0,
                            (byte) 1, (byte) 0), false);
                    break;
                }
            case 1:
                {
                    Widget fieldCell = (TextEditor) AppHost.getWidget(17, 0);
                    replaceWidget(fieldCell, new TextItem((short) fieldCell.bounds.left, (short) fieldCell.bounds.top,
                            (short) fieldCell.bounds.getWidth(), (short) fieldCell.bounds.getHeight(), answer, (byte) 3,
                            (byte) 1, (byte) 0), false);
                    return;
                }
            default:
                break;
        }
    }

    private static final void onMissAnimationEnd(int slot, int frame) {
        // The fourth miss ends the round: the score slots of items 50 and 51 are hidden and state
        // 23 is scheduled.
        if (missCount == 4) {
            setSlotVisible(findSlot(50), false);
            setSlotVisible(findSlot(51), false);
            GameState.roundOver = true;
            instance.scheduleStateWithEntry((byte) 23);
            return;
        }
        removeLast(2);
        loadQuestion(false);
        if (ruleVariant == 1) {
            addItem((byte) 16, 0, false, true);
            return;
        }
        addItem((byte) 17, 0, false, true);
    }

    private static final void centerMarker(int slot, int frame) {
        Widget marker = getImageCell(slot, 0);
        if (frame == 0) {
            Rect target;
            if (ruleVariant > 1) {
                target = ((SpriteImage) AppHost.getWidget(17, optionCount)).bounds;
            } else {
                target = ((TextItem) AppHost.getWidget(16, optionCount)).bounds;
            }
            marker.moveTo(target.left + (target.getWidth() - marker.bounds.getWidth() >> 1),
                    target.top + (target.getHeight() - marker.bounds.getHeight() >> 1));
            return;
        }
        removeWidget(marker);
    }

    private static final void onHitAnimationEnd(int slot, int frame) {
        removeLast(2);
        // Seven correct answers end the set. With roundWon the widgets are reset and the result screen
        // is built; otherwise the next round starts in state 21.
        if (correctCount == 7) {
            if (roundWon) {
                AppHost.clearWidgets();
                addItem((byte) 6, 0, false, true);
                addItem((byte) 54, 0, false, false);
                addItem((byte) (GameState.raceAvatar == 1 ? 55 : 56), 0, false, true);
                addItem((byte) 18, 0, false, false);
                instance.scheduleStateWithEntry((byte) 23);
                return;
            }
            nextStage();
            instance.scheduleStateWithEntry((byte) 21);
            return;
        }
        loadQuestion(false);
        if (ruleVariant == 1) {
            addItem((byte) 16, 0, false, true);
            return;
        }
        addItem((byte) 17, 0, false, true);
    }

    private static final void liftSprites(int slot, int frame) {
        // Only in state 11 are both sprites raised by 35 px, and they move again on every frame
        // this runs.
        if (instance.state == 11) {
            getImageCell(slot, 0).moveBy(0, -35);
            getImageCell(slot, 1).moveBy(0, -35);
        }
    }

    private static final void leaveResultScreen(int section, int frame) {
        GameState.waiting = false;
        // waiting is always cleared, but the return to state 20 is queued only from state 23.
        if (instance.state == 23) {
            addItem((byte) 20, 0, false, false);
        }
    }

    private static final void closeScreen(int section, int frame) {
        addItem((byte) 20, 0, false, false);
    }

    private static final void setupIntroText(int section, int frame) {
        TextItem text;
        (text = getTextCell(section, 0)).font = 3;
        text.setTextId(43);
        Widget frameArea = getImageCell(section, 1);
        Rect barBounds = new Rect(frameArea.bounds);
        TextEditor bar = new TextEditor(barBounds, (byte) 3, 7, 1, true, (byte) 1);
        bar.setFocused(true);
        placeWidget(section, bar);
        AppHost.trackWidget(bar);
        // The frame keeps its y but takes the scroll bar's x.
        frameArea.moveTo(bar.bounds.left, frameArea.bounds.top);
        AppHost.trackWidget(text);
        int nextState = 23;
        // The screen goes to state 24 in mode 1, or in mode 0 with choice 0. Every other
        // combination goes to state 23.
        if (GameState.selectedGame == 0 && GameState.choice == 0 || GameState.selectedGame == 1) {
            nextState = 24;
        }
        addItem((byte) nextState, 0, false, true);
    }

    private static final void setupStepScreen(int section, int frame) {
        TextItem text;
        (text = getTextCell(section, 0)).font = 3;
        text.alignment = 1;
        AppHost.trackWidget(text);
        GradientBox link = getBoxCell(section, 0);
        link.setColor(16641383);
        GameState.panelHeight = link.bounds.getHeight();
        AppHost.trackWidget(link);
        SpriteImage background;
        AppHost.trackWidget(background = getImageCell(section, 2));
        Widget upArrow;
        AppHost.trackWidget(upArrow = getImageCell(section, 3));
        AppHost.scrollButtons[0] = upArrow;
        Widget downArrow;
        AppHost.trackWidget(downArrow = getImageCell(section, 4));
        AppHost.scrollButtons[1] = downArrow;
        switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
            case 3:
                {
                    int titleWidth = measureText(Resources.getAuxChunk(36), 0);
                    // The shift applies to the difference, which centres the title within the
                    // body's width. A body 120 wide and a title 80 wide give an x offset of 20.
                    int titleX = text.bounds.left + (text.bounds.getWidth() - titleWidth >> 1);
                    int lineHeight = getFontHeight(0);
                    placeWidget(section, new TextItem((short) titleX, (short) text.bounds.top, (short) titleWidth,
                            (short) lineHeight, 36, (byte) 0, (byte) 1, (byte) 0));
                    text.bounds.extend(0, -2 * lineHeight);
                    text.moveBy(0, 2 * lineHeight);
                    text.setTextId(37);
                    break;
                }
            case 4:
                {
                    int titleWidth = measureText(Resources.getAuxChunk(38), 0);
                    int titleX = text.bounds.left + (text.bounds.getWidth() - titleWidth >> 1);
                    int lineHeight = getFontHeight(0);
                    placeWidget(section, new TextItem((short) titleX, (short) text.bounds.top, (short) titleWidth,
                            (short) lineHeight, 38, (byte) 0, (byte) 1, (byte) 0));
                    text.bounds.extend(0, -2 * lineHeight);
                    text.moveBy(0, 2 * lineHeight);
                    text.setTextId(39);
                    break;
                }
            case 6:
                if (instance.state == 15) {
                    text.bounds.setSize(text.bounds.getWidth(),
                            text.bounds.getHeight() - Resources.images[65].getHeight() - downArrow.bounds.getHeight());
                    text.alignment = 1;
                    // Text ids are consecutive from 81, so page 1 shows id 81 and page 2 shows id
                    // 82.
                    text.setText(Resources.getAuxChunk(81 + ruleVariant - 1));
                    addItem((byte) 12, 0, false, false);
                    break;
                }
                if (instance.state == 14) {
                    text.setTextId(78);
                }
                break;
            case 8:
                if (instance.state == 14) {
                    text.setTextId(76);
                    break;
                }
                if (instance.state == 34) {
                    text.setTextId(110);
                    break;
                }
                if (instance.state == 15) {
                    text.setTextId(boardLevel == 1 ? 109 : 110);
                    break;
                }
                text.setTextId(77);
                break;
            case 10:
                if (instance.state == 14) {
                    text.setTextId(72);
                    break;
                }
                text.setTextId(73);
                break;
            case 11:
                if (instance.state == 14) {
                    text.setTextId(74);
                    break;
                }
                text.setTextId(75);
                break;
            default:
                break;
        }
        // If the text fits, every scroll widget is hidden and the arrows are left unpositioned.
        if (!text.isTextOverflowing()) {
            removeWidget(getImageCell(section, 1));
            removeWidget(link);
            removeWidget(background);
            removeWidget(upArrow);
            removeWidget(downArrow);
            return;
        }
        // The down arrow sits half its own height below the bottom of the text.
        downArrow.moveTo(downArrow.bounds.left,
                text.bounds.top + text.bounds.getHeight() + (downArrow.bounds.getHeight() >> 1));
        // The view starts at the top, so scrolling up is disabled. Scrolling down is disabled too
        // when nothing follows.
        upArrow.setActive(false);
        if (!text.scrollable) {
            downArrow.setActive(false);
        }
    }

    private static final void updateRoundCounter(int section, int frame) {
        // The counters are only filled in on the final frame of animation 59.
        if (frame == Resources.getSequenceCount(59) - 1) {
            TextItem remaining;
            (remaining = getTextCell(section, 0)).setText(ByteArrays.stringToBytes(new StringBuffer().append(7 - wrongGuesses).append("").toString()));
            AppHost.trackWidget(remaining);
            TextItem score = getTextCell(section, 1);
            if (twoPlayers) {
                score.setText(ByteArrays.stringToBytes(new StringBuffer()
                        .append(GameState.currentPlayer == 0 ? playerOneWords : playerTwoWords).append("").toString()));
            } else {
                score.setText(ByteArrays.stringToBytes(new StringBuffer().append(wordsSolved).append("").toString()));
            }
            AppHost.trackWidget(score);
        }
    }

    private static final void cancelToMenu(int section, int frame) {
        // waiting is cleared before the return to state 20 is queued.
        GameState.waiting = false;
        addItem((byte) 20, 0, false, false);
    }

    private static final void closeDialog(int section, int frame) {
        addItem((byte) 20, 0, false, false);
    }

    private static final void setupChoiceResult(int section, int frame) {
        if (frame == itemFrameCounts[section] - 1) {
            Widget area = getBoxCell(section, 0);
            TextItem message = getTextCell(section, 0);
            TextItem caption = getTextCell(section, 1);
            Widget barArea = getImageCell(section, 1);
            SpriteImage background = getImageCell(section, 2);
            TextItem prompt = getTextCell(section, 2);
            Widget marker = getImageCell(section, 3);
            removeWidget(area);
            placeWidget(section, new TextItem((short) area.bounds.left, (short) area.bounds.top, (short) area.bounds.getWidth(),
                    (short) area.bounds.getHeight(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 0, (byte) 1, (byte) 0));
            message.font = 3;
            // the "%" in the template is replaced by the name of the current player's pick
            byte[] template;
            int markerIndex = ByteArrays.indexOf(template = Resources.getAuxChunk(52), ByteArrays.stringToBytes("%"), 0);
            // The suffix runs from the byte after the marker to the end of the template, so its
            // size is template.length - markerIndex - 1. For a 20-byte template with "%" at 7, the
            // prefix is bytes 0..6 and the suffix is the 12 bytes starting at 8.
            message.setText(ByteArrays.concat(
                    ByteArrays.concat(ByteArrays.concat(null, ByteArrays.copyOfRange(template, 0, markerIndex)),
                            Resources.getAuxChunk(avatarNameId(GameState.currentPlayer == 0 ? GameState.firstPick : GameState.secondPick))),
                    ByteArrays.copyOfRange(template, markerIndex + 1, template.length - markerIndex - 1)));
            caption.font = 3;
            caption.setTextId(53);
            AppHost.trackWidget(barArea);
            TextEditor bar;
            (bar = new TextEditor(barArea.bounds, (byte) 3, 10, 1, true, (byte) 1)).setFocused(GameState.selection == 0);
            placeWidget(section, bar);
            prompt.font = 3;
            prompt.alignment = 1;
            prompt.setText(Resources.getAuxChunk(54));
            AppHost.trackWidget(background);
            AppHost.trackWidget(bar);
            // With a selection the marker is centred over the prompt. The shifts halve the size
            // differences, so a marker 10 wider than the prompt starts 5 to its left.
            if (GameState.selection > 0) {
                marker.moveTo(prompt.bounds.left - (marker.bounds.getWidth() - prompt.bounds.getWidth() >> 1),
                        prompt.bounds.top - (marker.bounds.getHeight() - prompt.bounds.getHeight() >> 1));
            }
            AppHost.trackWidget(marker);
        }
    }

    private static final void closePanel(int section, int frame) {
        addItem((byte) 20, 0, false, false);
    }

    private static final void updateStepFlags(int section, int frame) {
        // The final frame is checked first, so it takes precedence over the frame cases below.
        if (frame == itemFrameCounts[section] - 1) {
            setCompleted(section, !isCompleted((byte) 36));
            return;
        }
        // Frame 0 always activates the section. Frames 1, 6, 10 and 14 activate it only while flag
        // 36 is clear. All other frames leave it unchanged.
        switch (frame) {
            case 0:
                setCompleted(section, true);
                return;
            case 1:
                setCompleted(section, !isCompleted((byte) 36));
                return;
            case 6:
                setCompleted(section, !isCompleted((byte) 36));
                return;
            case 10:
                setCompleted(section, !isCompleted((byte) 36));
                return;
            case 14:
                setCompleted(section, !isCompleted((byte) 36));
                break;
            default:
                break;
        }
    }

    private static final void setupNumberGrid(int section, int frame) {
        if (frame == itemFrameCounts[section] - 1) {
            // Numbers run 1 to 10. Icons come from image cells 1..10 and labels from text cells 0..9, so
            // label cell = number - 1. numberIcons[0] is never set here.
            for (int number = 1; number < 11; number++) {
                SpriteImage icon;
                AppHost.trackWidget(icon = getImageCell(section, number));
                AppHost.numberIcons[number] = icon;
                TextItem label;
                (label = getTextCell(section, number - 1)).alignment = 1;
                label.setText(ByteArrays.stringToBytes(new StringBuffer().append("").append(number).toString()));
                AppHost.trackWidget(label);
            }
            TextItem footer;
            (footer = getTextCell(section, 10)).alignment = 1;
            footer.font = 0;
            footer.setTextId(80);
        }
    }

    private static final void setupSideButtons(int section, int frame) {
        getTextCell(section, 0).setTextId(40);
        SpriteImage leftButton = getImageCell(section, 4);
        AppHost.sideIcons[0] = leftButton;
        SpriteImage rightButton = getImageCell(section, 5);
        AppHost.sideIcons[1] = rightButton;
    }

    private static final void setupSideButtonsActive(int section, int frame) {
        getTextCell(section, 0).setTextId(40);
        setCompleted(section, true);
        SpriteImage leftButton = getImageCell(section, 4);
        AppHost.sideIcons[0] = leftButton;
        SpriteImage rightButton = getImageCell(section, 5);
        AppHost.sideIcons[1] = rightButton;
    }

    private static final void setupPickScreen(int section, int frame) {
        if (frame == itemFrameCounts[section] - 1) {
            TextItem message;
            (message = getTextCell(section, 0)).font = 1;
            message.alignment = 0;
            AppHost.trackWidget(message);
            Widget anchor;
            // anchor and area read the same box cell 0, so the title below covers the area where the
            // choice sprite is anchored.
            removeWidget(anchor = getBoxCell(section, 0));
            Widget area;
            removeWidget(area = getBoxCell(section, 0));
            TextItem title = new TextItem((short) area.bounds.left, (short) area.bounds.top, (short) area.bounds.getWidth(),
                    (short) area.bounds.getHeight(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 3, (byte) 1, (byte) 0);
            // Text id 55 or 56 is picked by current player. Mode 0 overrides it with 61.
            if (GameState.selectedGame == 0) {
                title.setTextId(61);
            }
            placeWidget(section, title);
            message.font = 3;
            message.alignment = 0;
            // Each choice has its own sprite and text. Choices 0 and 2 shift the sprite 4 pixels
            // left and right of the anchor. An unknown choice adds neither sprite nor text.
            switch (GameState.choice) {
                case 0:
                    placeWidget(section, new SpriteImage((short) (anchor.bounds.left - 4), (short) anchor.bounds.top, 720943, (byte) 0));
                    message.setTextId(66);
                    break;
                case 1:
                    placeWidget(section, new SpriteImage((short) anchor.bounds.left, (short) anchor.bounds.top, 720944, (byte) 0));
                    message.setTextId(64);
                    break;
                case 2:
                    placeWidget(section, new SpriteImage((short) (anchor.bounds.left + 4), (short) anchor.bounds.top, 196689, (byte) 0));
                    message.setTextId(70);
                    break;
                case 3:
                    placeWidget(section, new SpriteImage((short) anchor.bounds.left, (short) anchor.bounds.top, 196686, (byte) 0));
                    message.setTextId(68);
                    break;
                default:
                    break;
            }
            Widget upArrow = getImageCell(section, 1);
            Widget downArrow = getImageCell(section, 2);
            SpriteImage leftButton = getImageCell(section, 3);
            SpriteImage rightButton = getImageCell(section, 4);
            if (!message.isTextOverflowing()) {
                removeWidget(upArrow);
                removeWidget(downArrow);
            } else {
                AppHost.trackWidget(upArrow);
                AppHost.scrollButtons[0] = upArrow;
                AppHost.trackWidget(downArrow);
                AppHost.scrollButtons[1] = downArrow;
                upArrow.setActive(false);
                if (!message.scrollable) {
                    downArrow.setActive(false);
                }
            }
            // The side buttons are registered whether or not the message scrolls.
            AppHost.scrollButtons[2] = leftButton;
            AppHost.scrollButtons[3] = rightButton;
        }
    }

    private static final void setupPickScreenWithSkip(int section, int frame) {
        // In state 48 this screen activates itself on frame 6 and requests an advance before the
        // final-frame setup runs.
        if (frame == 6 && instance.state == 48) {
            setCompleted(section, true);
            GameState.advanceRequested = true;
        }
        if (frame == itemFrameCounts[section] - 1) {
            TextItem message;
            (message = getTextCell(section, 0)).font = 1;
            message.alignment = 0;
            AppHost.trackWidget(message);
            Widget anchor;
            removeWidget(anchor = getBoxCell(section, 0));
            Widget area;
            removeWidget(area = getBoxCell(section, 0));
            TextItem title = new TextItem((short) area.bounds.left, (short) area.bounds.top, (short) area.bounds.getWidth(),
                    (short) area.bounds.getHeight(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 3, (byte) 1, (byte) 0);
            if (GameState.selectedGame == 0) {
                title.setTextId(61);
            }
            placeWidget(section, title);
            message.font = 3;
            message.alignment = 0;
            switch (GameState.choice) {
                case 0:
                    placeWidget(section, new SpriteImage((short) (anchor.bounds.left - 4), (short) anchor.bounds.top, 720943, (byte) 0));
                    message.setTextId(66);
                    break;
                case 1:
                    placeWidget(section, new SpriteImage((short) anchor.bounds.left, (short) anchor.bounds.top, 720944, (byte) 0));
                    message.setTextId(64);
                    break;
                case 2:
                    placeWidget(section, new SpriteImage((short) (anchor.bounds.left + 4), (short) anchor.bounds.top, 196689, (byte) 0));
                    message.setTextId(70);
                    break;
                case 3:
                    placeWidget(section, new SpriteImage((short) anchor.bounds.left, (short) anchor.bounds.top, 196686, (byte) 0));
                    message.setTextId(68);
                    break;
                default:
                    break;
            }
            Widget upArrow = getImageCell(section, 1);
            Widget downArrow = getImageCell(section, 2);
            SpriteImage leftButton = getImageCell(section, 3);
            SpriteImage rightButton = getImageCell(section, 4);
            if (!message.isTextOverflowing()) {
                removeWidget(upArrow);
                removeWidget(downArrow);
            } else {
                AppHost.trackWidget(upArrow);
                AppHost.scrollButtons[0] = upArrow;
                AppHost.trackWidget(downArrow);
                AppHost.scrollButtons[1] = downArrow;
                upArrow.setActive(false);
                if (!message.scrollable) {
                    downArrow.setActive(false);
                }
            }
            AppHost.scrollButtons[2] = leftButton;
            AppHost.scrollButtons[3] = rightButton;
        }
    }

    private static final void setupBoard(int section, int frame) {
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        // hintBox is placed at the anchor, and the button label is laid over the same box
        // cell 0.
        hintBox.moveTo(anchor.bounds.left, anchor.bounds.top);
        placeWidget(section, hintBox);
        Widget area;
        removeWidget(area = getBoxCell(section, 0));
        placeWidget(section, new TextItem((short) area.bounds.left, (short) area.bounds.top, (short) area.bounds.getWidth(),
                (short) area.bounds.getHeight(), secretWord, (byte) 0, (byte) 1, (byte) 0));
    }

    private static final void finishRound(int section, int frame) {
        if (!twoPlayers) {
            AppHost.clearWidgets();
            // Entries are 30 apart per rank, so rank 2 loads entry 1903.
            loadWord(1843 + topicIndex * 30, false);
            // A round count of 0 also satisfies this test and goes to state 40.
            if (wordsSolved % 7 == 0) {
                instance.scheduleStateWithEntry((byte) 40);
            } else {
                addItem((byte) 59, 0, false, true);
                addItem((byte) 60, 0, false, true);
            }
        } else if (GameState.currentPlayer == 0) {
            GameState.currentPlayer++;
            startPlayerWord();
            instance.scheduleStateWithEntry((byte) 25);
        } else {
            AppHost.clearWidgets();
            instance.scheduleStateWithEntry((byte) 28);
        }
        // This is cleared on every path, including the two-player hand-over.
        GameState.roundActive = false;
    }

    private static final void setupStepBar(int section, int frame) {
        // On the final frame this handler only queues state 39 and skips the redraw.
        if (frame == itemFrameCounts[section] - 1) {
            addItem((byte) 39, 0, false, true);
            return;
        }
        SpriteItem current = getSpriteItemCell(section, 0);
        SpriteItem previous = getSpriteItemCell(section, 1);
        current.normalFont = 1;
        previous.normalFont = 1;
        current.setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        // At step 0 the previous label wraps to the last step of the same stage, not to the
        // previous stage.
        previous.setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        current.setFocused(true);
        for (int index = 0; index < 2; index++) {
            AppHost.stepIcons[index] = getSpriteItemCell(section, index);
        }
        // Slot 2 is cleared so no stale icon from another step bar stays registered.
        AppHost.stepIcons[2] = null;
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        // one indicator per step, centred; the current step uses the larger, raised image
        int width = Resources.images[24].getWidth();
        // Subtraction binds tighter than the shift, so the whole free width is halved. For an
        // anchor 100 wide, 5 steps, small image 10 wide and large image 14 wide: (100 - 4*10 - 14)
        // >> 1 = 23.
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        // This is half the height difference between the two images, so the larger image stays
        // centred on the row. For heights 14 and 10 the raise is 2.
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        // The loop counts down from length - 1 to 0, so the indicators are added last step first.
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void setupStepBarWithNext(int section, int frame) {
        SpriteItem current = getSpriteItemCell(section, 0);
        SpriteItem previous = getSpriteItemCell(section, 1);
        // The offsets are reset because this bar is redrawn on every frame, not just the last one.
        current.textAlign = 0;
        previous.textAlign = 0;
        current.normalFont = 1;
        previous.normalFont = 1;
        current.setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        previous.setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        current.setFocused(true);
        // Only frames 0 and 1 activate the section.
        if (frame == 0 || frame == 1) {
            setCompleted(section, true);
        }
        AppHost.stepIcons[0] = getSpriteItemCell(section, 0);
        // On frame 1 the previous-step icon moves from slot 1 to slot 2. On every other frame it
        // stays in slot 1 and slot 2 is cleared.
        if (frame != 1) {
            AppHost.stepIcons[1] = getSpriteItemCell(section, 1);
            AppHost.stepIcons[2] = null;
        } else {
            AppHost.stepIcons[1] = null;
            AppHost.stepIcons[2] = getSpriteItemCell(section, 1);
        }
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void setupAutoStepBar(int section, int frame) {
        // When going back the bar requests an advance on its first frame.
        if (frame == 0 && GameState.goingBack) {
            GameState.advanceRequested = true;
            setCompleted(section, true);
        }
        if (frame == itemFrameCounts[section] - 1) {
            // State 39 is queued, and its section activated, only when not going back. Either
            // way the final frame returns without redrawing.
            if (!GameState.goingBack) {
                addItem((byte) 39, 0, false, true);
                setCompleted(findSlot(39), true);
            }
            return;
        }
        SpriteItem current = getSpriteItemCell(section, 0);
        SpriteItem previous = getSpriteItemCell(section, 1);
        current.normalFont = 1;
        previous.normalFont = 1;
        current.setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        previous.setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        current.setFocused(true);
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void showStepBar(int section, int frame) {
        // When going back, item 33 is queued on the first frame while the bar is still drawn.
        if (frame == 0 && GameState.goingBack) {
            addItem((byte) 33, 0, false, true);
        }
        getSpriteItemCell(section, 0).normalFont = 1;
        getSpriteItemCell(section, 1).normalFont = 1;
        getSpriteItemCell(section, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(section, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(section, 0).setFocused(true);
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void requestAdvance(int section, int frame) {
        GameState.advanceRequested = true;
    }

    private static final void refreshStepBar(int section, int frame) {
        // This matches showStepBar: going back queues item 33 on frame 0.
        if (frame == 0 && GameState.goingBack) {
            addItem((byte) 33, 0, false, true);
        }
        getSpriteItemCell(section, 0).normalFont = 1;
        getSpriteItemCell(section, 1).normalFont = 1;
        getSpriteItemCell(section, 0).setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        getSpriteItemCell(section, 1).setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        getSpriteItemCell(section, 0).setFocused(true);
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void confirmAdvance(int section, int frame) {
        GameState.advanceRequested = true;
    }

    private static final void setupStepBarEnd(int section, int frame) {
        if (frame == itemFrameCounts[section] - 1) {
            // Unlike the other step bars, state 39 is queued here with 1 as its second argument.
            addItem((byte) 39, 1, false, true);
            return;
        }
        SpriteItem current = getSpriteItemCell(section, 0);
        SpriteItem previous = getSpriteItemCell(section, 1);
        current.normalFont = 1;
        previous.normalFont = 1;
        current.setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        previous.setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);
        current.setFocused(true);
        // The previous-step icon is registered in slot 2 and slot 1 is cleared, as on frame 1 of
        // setupStepBarWithNext.
        AppHost.stepIcons[0] = getSpriteItemCell(section, 0);
        AppHost.stepIcons[1] = null;
        AppHost.stepIcons[2] = getSpriteItemCell(section, 1);
        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = ACTION_TABLE[GameState.menuPage].length;
        while (--length >= 0) {
            placeWidget(section, new SpriteImage((short) (anchor.bounds.left + startX + width * length),
                    (short) (anchor.bounds.top - (length == GameState.menuEntry ? raise : 0)),
                    length == GameState.menuEntry ? 24 : 25, (byte) 0));
        }
    }

    private static final void layoutResultRow(int section, int frame) {
        // This runs only on the last frame, once every cell it reads is in place.
        if (frame == FontMetrics.itemFrameCounts[section] - 1) {
            TextItem title = FontMetrics.getTextCell(section, 1);
            title.alignment = 1;
            title.setTextId(41);
            TextItem summary = FontMetrics.getTextCell(section, 0);
            summary.font = 3;
            Widget anchor = FontMetrics.getBoxCell(section, 0);
            FontMetrics.removeWidget(anchor);
            // The larger of playerOneScore and playerTwoScore is written first, together with its slot. On a
            // tie firstPlayerAhead is false, so playerTwoScore and GameState.playerTwoPick lead.
            boolean firstPlayerAhead = playerOneScore > playerTwoScore;
            int leadScore = firstPlayerAhead ? playerOneScore : playerTwoScore;
            int otherScore = firstPlayerAhead ? playerTwoScore : playerOneScore;
            int leadSlot = firstPlayerAhead ? GameState.playerOnePick : GameState.playerTwoPick;
            int otherSlot = firstPlayerAhead ? GameState.playerTwoPick : GameState.playerOnePick;
            int leadLabel = -1;
            // Slots 0..3 map to the same text ids as otherLabel below, and each slot gets its own
            // icon and x nudge (-4, 0, +4, 0). Any other slot leaves leadLabel at -1 and places no icon.
            switch (leadSlot) {
                case 0: {
                    // anchor has already been removed from the row, but its bounds are still read
                    // as the anchor for the icon.
                    FontMetrics.placeWidget(section, new SpriteImage((short)(anchor.bounds.left - 4), (short)anchor.bounds.top, 720943, (byte)0));
                    leadLabel = 65;
                    break;
                }
                case 1: {
                    FontMetrics.placeWidget(section, new SpriteImage((short)anchor.bounds.left, (short)anchor.bounds.top, 720944, (byte)0));
                    leadLabel = 63;
                    break;
                }
                case 2: {
                    FontMetrics.placeWidget(section, new SpriteImage((short)(anchor.bounds.left + 4), (short)anchor.bounds.top, 196689, (byte)0));
                    leadLabel = 69;
                    break;
                }
                case 3: {
                    FontMetrics.placeWidget(section, new SpriteImage((short)anchor.bounds.left, (short)anchor.bounds.top, 196686, (byte)0));
                    leadLabel = 67;
                    break;
                }
            }
            int otherLabel = -1;
            switch (otherSlot) {
                case 0: {
                    otherLabel = 65;
                    break;
                }
                case 1: {
                    otherLabel = 63;
                    break;
                }
                case 2: {
                    otherLabel = 69;
                    break;
                }
                case 3: {
                    otherLabel = 67;
                    break;
                }
            }
            summary.setText(FontMetrics.buildScoreLines(leadLabel, leadScore, otherLabel, otherScore, summary.bounds, summary.font));
        }
    }

    private static final void layoutMenuButtons(int section, int frame) {
        // Like the result row, this runs only once, on the last frame.
        if (frame == FontMetrics.itemFrameCounts[section] - 1) {
            int buttonCount;
            int gap;
            Widget area = FontMetrics.getTextCell(section, 0);
            SpriteImage spriteImage = null;
            if (FontMetrics.instance.state == 31) {
                SpriteImage image8 = FontMetrics.getImageCell(section, 8);
                SpriteImage image9 = FontMetrics.getImageCell(section, 9);
                Widget image0 = FontMetrics.getImageCell(section, 0);
                FontMetrics.removeWidget(image8);
                FontMetrics.removeWidget(image9);
                area.resizeTo(area.bounds.getWidth(), image0.bounds.getHeight() / 2 - 40);
                // In state 31 the two image cells are dropped and the button area is cut to half of
                // image cell 0's height minus 40 before the buttons are spaced.
                FontMetrics.addItem((byte)29, Resources.getSequenceCount(29) - 1, false, false);
            }
            // States 26 and 16 show five buttons and take labels from text ids 1838+i; every other
            // state shows three, labelled from 106+i.
            buttonCount = FontMetrics.instance.state != 26 && FontMetrics.instance.state != 16 ? 3 : 5;
            FontMetrics.removeWidget(area);
            // The free height is shared by buttonCount buttons and buttonCount+1 gaps. For example, a
            // 200 px area with 30 px buttons and buttonCount = 3 gives (200 - 90) / 4 = 27 px per gap.
            gap = (area.bounds.getHeight() - buttonCount * Resources.getPosY(33, 1)) / (buttonCount + 1);
            // Only state 31 opens with a gap above the first button; otherwise the first button
            // sits at the top edge.
            int buttonY = area.bounds.top + (FontMetrics.instance.state == 31 ? gap : 0);
            // Centred horizontally. '>>' binds looser than '-', so this is (width - buttonWidth) /
            // 2.
            int buttonX = area.bounds.left + (area.bounds.getWidth() - Resources.getPosX(33, 1) >> 1);
            int index = 0;
            while (index < buttonCount) {
                spriteImage = new SpriteImage((short)buttonX, (short)buttonY, 131105, (byte)0);
                buttonY += spriteImage.bounds.getHeight() + gap;
                FontMetrics.placeWidget(section, spriteImage);
                AppHost.trackWidget(spriteImage);
                // Slot 0 of menuButtons is kept for the highlight sprite placed below, so buttons
                // fill 1..buttonCount.
                AppHost.menuButtons[index + 1] = spriteImage;
                FontMetrics.placeWidget(section, new TextItem((short)spriteImage.bounds.left, (short)spriteImage.bounds.top, (short)spriteImage.bounds.getWidth(), (short)spriteImage.bounds.getHeight(), (FontMetrics.instance.state != 26 && FontMetrics.instance.state != 16 ? 106 : 1838) + index, (byte)3, (byte)1, (byte)0));
                ++index;
            }
            // The highlighted button index is topicIndex when GameState.selectedGame is 1, otherwise
            // 0. State 16 overrides it with GameState.buttonCursor.
            index = GameState.selectedGame == 1 ? FontMetrics.topicIndex : 0;
            if (FontMetrics.instance.state == 16) {
                index = GameState.buttonCursor;
            }
            SpriteImage chosenButton = (SpriteImage)AppHost.getWidget(30, index);
            // This centres the highlight over the chosen button. For example, an 80 px highlight
            // over a 70 px button starts 5 px left of it.
            int highlightX = (chosenButton.bounds.left - (Resources.getPosX(77, 0) - chosenButton.bounds.getWidth() >> 1));
            int highlightY = (chosenButton.bounds.top - (Resources.getPosY(77, 0) - chosenButton.bounds.getHeight() >> 1));
            spriteImage = new SpriteImage((short)highlightX, (short)highlightY, 65613, (byte)0);
            FontMetrics.placeWidget(section, spriteImage);
            AppHost.trackWidget(spriteImage);
            AppHost.menuButtons[0] = spriteImage;
        }
    }

    private static final void resetCellState(int section, int frame) {
        if (frame == 0) {
            // On frame 0, the placeholder image cell 0 is replaced by a white (0xFFFFFF) square whose
            // side is Resources.getPosY(11, 3).
            Rect rect = FontMetrics.getImageCell(section, 0).bounds;
            int side = Resources.getPosY(11, 3);
            GradientBox gradientBox = new GradientBox((short)rect.left, (short)rect.top, (short)side, (short)side, 16777215);
            gradientBox.direction = 1;
            FontMetrics.placeWidget(section, gradientBox);
            FontMetrics.removeWidget(FontMetrics.getImageCell(section, 0));
        }
        // itemLoopFrames[section] is zeroed on every frame, not only on frame 0.
        FontMetrics.itemLoopFrames[section] = 0;
    }

    private static final void layoutCarouselCells(int section, int frame) {
        if (frame == FontMetrics.itemFrameCounts[section] - 1) {
            GradientBox gradientBox = FontMetrics.getBoxCell(section, 0);
            gradientBox.setColor(-100);
            Widget area = FontMetrics.getBoxCell(section, 1);
            FontMetrics.removeWidget(area);
            if (FontMetrics.instance.state == 13) {
                SpriteImage button = null;
                // The carousel holds one button per entry of PAGE_ORDER for the current pauseMenuKind, and
                // each label is that entry's text id.
                int buttonCount = FontMetrics.PAGE_ORDER[GameState.pauseMenuKind].length;
                int gap = (area.bounds.getHeight() - buttonCount * Resources.getPosY(33, 1)) / (buttonCount + 1);
                // Unlike the menu, the carousel always starts with one gap above the first button.
                int buttonY = area.bounds.top + gap;
                int buttonX = area.bounds.left + (area.bounds.getWidth() - Resources.getPosX(33, 1) >> 1);
                int index = 0;
                while (index < buttonCount) {
                    button = new SpriteImage((short)buttonX, (short)buttonY, 131105, (byte)0);
                    buttonY += button.bounds.getHeight() + gap;
                    FontMetrics.placeWidget(section, button);
                    AppHost.trackWidget(button);
                    // As with the menu, carouselButtons[0] is the highlight and the buttons fill
                    // 1..buttonCount.
                    AppHost.carouselButtons[index + 1] = button;
                    FontMetrics.placeWidget(section, new TextItem((short)button.bounds.left, (short)button.bounds.top, (short)button.bounds.getWidth(), (short)button.bounds.getHeight(), FontMetrics.PAGE_ORDER[GameState.pauseMenuKind][index], (byte)3, (byte)1, (byte)0));
                    ++index;
                }
                button = (SpriteImage)AppHost.getWidget(31, 0);
                int highlightX = (button.bounds.left - (Resources.getPosX(77, 0) - button.bounds.getWidth() >> 1));
                int highlightY = (button.bounds.top - (Resources.getPosY(77, 0) - button.bounds.getHeight() >> 1));
                SpriteImage highlight = new SpriteImage((short)highlightX, (short)highlightY, 65613, (byte)0);
                FontMetrics.placeWidget(section, highlight);
                AppHost.trackWidget(highlight);
                AppHost.carouselButtons[0] = highlight;
            } else if (FontMetrics.instance.state == 12) {
                FontMetrics.placeWidget(section, new TextItem((short)area.bounds.left, (short)area.bounds.top, (short)area.bounds.getWidth(), (short)area.bounds.getHeight(), 48, (byte)3, (byte)1, (byte)0));
            }
        }
    }

    private static final void updateButtonFrame(int section, int frame) {
        SpriteImage icon = FontMetrics.getImageCell(section, 0);
        switch (FontMetrics.instance.state) {
            case 15:
            case 21: {
                icon.setSpriteCode(FontMetrics.avatarSprite(GameState.shownPlayer));
                return;
            }
            case 18: {
                // GameState.pausedState decides the frame unless it equals 48; then
                // GameState.exitCaller is used instead.
                byte callerState = GameState.pausedState != 48 ? GameState.pausedState : GameState.exitCaller;
                switch (callerState) {
                    case 20: {
                        if (GameState.selectedGame == 1) {
                            if (!twoPlayers) {
                                icon.setSpriteCode(65);
                                break;
                            }
                            icon.setSpriteCode(131152);
                            break;
                        }
                        icon.setSpriteCode(65);
                        break;
                    }
                    case 26: {
                        if (!twoPlayers) {
                            icon.setSpriteCode(65615);
                            break;
                        }
                        icon.setSpriteCode(131152);
                        break;
                    }
                    case 19: {
                        if (GameState.selectedGame == 2) {
                            icon.setSpriteCode(131152);
                            break;
                        }
                        if (GameState.selectedGame == 1) {
                            if (twoPlayers) {
                                icon.setSpriteCode(131152);
                                break;
                            }
                            icon.setSpriteCode(65615);
                            break;
                        }
                        // With selectedGame 0 and nothing loaded, no frame is set, and the sprite
                        // keeps whatever code it already had.
                        if (GameState.selectedGame != 0 || !GameState.loaded) break;
                        icon.setSpriteCode(FontMetrics.avatarSprite(GameState.shownPlayer));
                        break;
                    }
                    case 21:
                    case 22: {
                        if (FontMetrics.isStarted() || GameState.loaded) {
                            icon.setSpriteCode(FontMetrics.avatarSprite(GameState.shownPlayer));
                            break;
                        }
                        icon.setSpriteCode(65);
                        break;
                    }
                    case 23: {
                        int spriteCode = 65615;
                        if (GameState.playerOnePick == 1) {
                            spriteCode = 131152;
                        }
                        icon.setSpriteCode(spriteCode);
                        break;
                    }
                    case 25:
                    case 27:
                    case 29: {
                        int player;
                        if (!twoPlayers) {
                            icon.setSpriteCode(65615);
                            break;
                        }
                        player = GameState.shownPlayer;
                        // Only when pausedState is 48 and exitCaller is 29 is the shownPlayer value flipped: 0
                        // shows frame 1, and any other value shows frame 0.
                        if (GameState.pausedState == 48 && callerState == 29) {
                            player = GameState.shownPlayer == 0 ? 1 : 0;
                        }
                        icon.setSpriteCode(FontMetrics.avatarSprite(player));
                        break;
                    }
                    case 28: {
                        if (!twoPlayers) {
                            icon.setSpriteCode(65615);
                            break;
                        }
                        icon.setSpriteCode(FontMetrics.avatarSprite(0));
                        // Two frames are shown side by side. The second starts at the first's
                        // right edge, then the first moves left by its own width, so the pair
                        // spans left - w .. left + w.
                        SpriteImage secondIcon = new SpriteImage((short)(icon.bounds.left + icon.bounds.getWidth()), (short)icon.bounds.top, FontMetrics.avatarSprite(1), (byte)0);
                        icon.moveBy(-icon.bounds.getWidth(), 0);
                        FontMetrics.placeWidget(section, secondIcon);
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34: {
                        icon.setSpriteCode(131152);
                        break;
                    }
                    case 35: {
                        if (GameState.selectedGame == 0) {
                            int spriteCode = 65615;
                            if (GameState.playerOnePick == 1) {
                                spriteCode = 131152;
                            }
                            icon.setSpriteCode(spriteCode);
                            break;
                        }
                        if (GameState.selectedGame == 1) {
                            icon.setSpriteCode(65615);
                            break;
                        }
                        if (GameState.selectedGame != 2) break;
                        icon.setSpriteCode(131152);
                        break;
                    }
                    case 40: {
                        if (GameState.selectedGame == 1) {
                            icon.setSpriteCode(65615);
                            break;
                        }
                        icon.setSpriteCode(131152);
                        break;
                    }
                    case 41:
                    case 42:
                    case 43: {
                        switch (GameState.selectedGame) {
                            case 1: {
                                if (twoPlayers) {
                                    icon.setSpriteCode(131152);
                                    return;
                                }
                                icon.setSpriteCode(65615);
                                return;
                            }
                            case 2: {
                                icon.setSpriteCode(131152);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 19: {
                switch (GameState.selectedGame) {
                    case 0: {
                        // As in the pausedState branch, an unloaded game leaves the frame unchanged.
                        if (!GameState.loaded) break;
                        icon.setSpriteCode(FontMetrics.avatarSprite(GameState.shownPlayer));
                        break;
                    }
                    case 1: {
                        if (twoPlayers) break;
                        icon.setSpriteCode(65615);
                        break;
                    }
                    case 2: {
                        icon.setSpriteCode(131152);
                        break;
                    }
                }
                return;
            }
            case 34: {
                icon.setSpriteCode(131152);
                return;
            }
            case 40: {
                if (GameState.selectedGame == 1) {
                    icon.setSpriteCode(65615);
                    return;
                }
                icon.setSpriteCode(131152);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static final void layoutStateMessage(int section, int frame) {
        TextItem message = FontMetrics.getTextCell(section, 0);
        // These are the defaults for every state. The cases below override the font, and most of
        // them do.
        message.font = 1;
        message.alignment = 1;
        switch (FontMetrics.instance.state) {
            case 7: {
                message.font = 3;
                message.resizeTo(message.bounds.getWidth(), message.bounds.getHeight() >> 1);
                message.setTextId(45);
                FontMetrics.addItem((byte)29, 0, false, false);
                FontMetrics.setCompleted(FontMetrics.findSlot(29), true);
                return;
            }
            case 8: {
                // Volume index 0 has its own item (44). Higher indexes pick frame MidiPlayer.vol - 1
                // of item 45.
                if (MidiPlayer.vol == 0) {
                    FontMetrics.addItem((byte)44, 0, false, false);
                    return;
                }
                FontMetrics.addItem((byte)45, MidiPlayer.vol - 1, false, false);
                return;
            }
            case 11: {
                message.font = 3;
                message.resizeTo(message.bounds.getWidth(), message.bounds.getHeight() >> 1);
                message.setTextId(49);
                FontMetrics.addItem((byte)57, Resources.getSequenceCount(57) - 1, false, false);
                return;
            }
            case 25: {
                message.font = 3;
                // The slot named is playerOnePick when shownPlayer is 0, otherwise playerTwoPick.
                int slot = GameState.shownPlayer == 0 ? GameState.playerOnePick : GameState.playerTwoPick;
                byte[] template = Resources.getAuxChunk(57);
                // the name text replaces the '%' in the template
                int markerPos = ByteArrays.indexOf(template, ByteArrays.stringToBytes("%"), 0);
                // The template's single '%' is replaced by the slot's name text: the head is the
                // bytes before the marker, and the tail is the template.length - markerPos - 1 bytes
                // after it. A template without '%' has no marker position to split on.
                message.setText(ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(ByteArrays.copyOfRange(template, 0, markerPos), Resources.getAuxChunk(FontMetrics.avatarNameId(slot))), ByteArrays.copyOfRange(template, markerPos + 1, template.length - markerPos - 1)), ByteArrays.stringToBytes("\n\n")), Resources.getAuxChunk(59)));
                return;
            }
            case 28: {
                byte[] firstHeading = Resources.getAuxChunk(41);
                int firstWidth = FontMetrics.measureText(firstHeading, 0);
                int lineHeight = FontMetrics.getFontHeight(0);
                Widget image0 = FontMetrics.getImageCell(section, 0);
                // Two single-line headings are centred over image cell 0, one and two font heights
                // below its top.
                FontMetrics.placeWidget(section, new TextItem((short)(image0.bounds.left + (image0.bounds.getWidth() - firstWidth >> 1)), (short)(image0.bounds.top + lineHeight), (short)firstWidth, (short)lineHeight, firstHeading, (byte)0, (byte)1, (byte)0));
                byte[] secondHeading = Resources.getAuxChunk(104);
                int secondWidth = FontMetrics.measureText(secondHeading, 0);
                FontMetrics.placeWidget(section, new TextItem((short)(image0.bounds.left + (image0.bounds.getWidth() - secondWidth >> 1)), (short)(image0.bounds.top + (lineHeight << 1)), (short)secondWidth, (short)lineHeight, secondHeading, (byte)0, (byte)1, (byte)0));
                message.font = 3;
                int firstLabel = FontMetrics.avatarNameId(GameState.playerOnePick);
                int secondLabel = FontMetrics.avatarNameId(GameState.playerTwoPick);
                message.setText(FontMetrics.buildScoreLines(firstLabel, playerOneScore, secondLabel, playerTwoScore, message.bounds, message.font));
                return;
            }
            case 40: {
                message.font = 3;
                message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight());
                if (GameState.selectedGame == 1) {
                    message.setTextId(116);
                } else {
                    message.setTextId(boardLevel == 1 ? 118 : 117);
                }
                FontMetrics.addItem((byte)12, 0, false, false);
                return;
            }
            case 44: {
                message.font = 3;
                // Only exitCaller 37..39 get this message. Other values leave the text unset with
                // font 3.
                switch (GameState.exitCaller) {
                    case 37:
                    case 38:
                    case 39: {
                        message.resizeTo(message.bounds.getWidth(), message.bounds.getHeight() >> 1);
                        message.setText(Resources.getAuxChunk(44));
                        FontMetrics.addItem((byte)29, 0, false, false);
                        FontMetrics.setCompleted(FontMetrics.findSlot(29), true);
                        break;
                    }
                }
                return;
            }
            case 45: {
                message.font = 3;
                // Actions 6..8 share one message and 13 has its own. Any other action only gets
                // item 29.
                switch (FontMetrics.ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                    case 6:
                    case 7:
                    case 8: {
                        message.resizeTo(message.bounds.getWidth(), message.bounds.getHeight() >> 1);
                        message.setTextId(46);
                        break;
                    }
                    case 13: {
                        message.resizeTo(message.bounds.getWidth(), message.bounds.getHeight() >> 1);
                        message.setTextId(47);
                        break;
                    }
                }
                FontMetrics.addItem((byte)29, 1, false, false);
                return;
            }
            case 46: {
                message.font = 3;
                message.setTextId(50);
                break;
            }
        }
    }

    private static final void showTwoPageText(int section, int frame) {
        TextItem text = FontMetrics.getTextCell(section, 0);
        text.alignment = 1;
        text.font = 3;
        text.setTextId(frame == 0 ? 94 : 95);
        // Every page except the last sets the row's completed flag; the last page leaves it as it
        // was.
        if (frame < FontMetrics.itemFrameCounts[section] - 1) {
            FontMetrics.setCompleted(section, true);
        }
    }

    private static final void showFourPageText(int section, int frame) {
        TextItem text = FontMetrics.getTextCell(section, 0);
        text.alignment = 1;
        text.font = 3;
        switch (frame) {
            case 0: {
                text.setTextId(97);
                break;
            }
            case 1: {
                text.setTextId(98);
                break;
            }
            case 2: {
                text.setTextId(99);
                break;
            }
            case 3: {
                text.setTextId(100);
                break;
            }
        }
        if (frame < FontMetrics.itemFrameCounts[section] - 1) {
            FontMetrics.setCompleted(section, true);
        }
    }

    private static final void showLetterGrid(int section, int frame) {
        // The three text pages come before the grid, and the grid is built only on the last page.
        if (frame < FontMetrics.itemFrameCounts[section] - 1) {
            TextItem text = FontMetrics.getTextCell(section, 0);
            text.alignment = 1;
            text.font = 3;
            switch (frame) {
                case 0: {
                    text.setTextId(112);
                    break;
                }
                case 1: {
                    text.setTextId(111);
                    break;
                }
                case 2: {
                    text.setTextId(96);
                    break;
                }
            }
            FontMetrics.setCompleted(section, true);
            return;
        }
        // The cell at imageCells[6] is the template the whole grid is measured from.
        int left = AppHost.widgetGrid[section][FontMetrics.imageCells[6]].bounds.left;
        int top = AppHost.widgetGrid[section][FontMetrics.imageCells[6]].bounds.top;
        // Column pitch is (width + 4) / 7, and each cell is 4 px narrower than its pitch. For
        // example, width 136 gives a 20 px pitch and 16 px cells.
        int pitch = (AppHost.widgetGrid[section][FontMetrics.imageCells[6]].bounds.getWidth() + 4) / 7;
        // Rows step by height - 1 while each cell is height + 1 tall, so neighbouring rows overlap
        // by 2 px.
        int rowStep = AppHost.widgetGrid[section][FontMetrics.imageCells[6]].bounds.getHeight() - 1;
        // Layout stays suspended while all 49 cells are placed, and is resumed only after the last
        // one.
        AppHost.batchUpdate = true;
        // 7x7 grid of letters; cells listed in COLUMN_OFFSETS get the highlight colour
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                // Every letter cell copies the style of the row's last cell.
                TextBlock letterCell = new TextBlock((short)(left + column * pitch), (short)(top + row * rowStep), (short)(pitch - 4), (short)(rowStep + 1), (byte)1, AppHost.widgetGrid[section][AppHost.slotCounts[section] - 1].layer, 1);
                boolean highlighted = false;
                for (int i = 0; i < FontMetrics.COLUMN_OFFSETS.length; i++) {
                    // Highlight entries are row-major indexes 0..48, so row r and column c is r *
                    // 7 + c.
                    if (FontMetrics.COLUMN_OFFSETS[i] == row * 7 + column) {
                        highlighted = true;
                        break;
                    }
                }
                // The letter string is read at the same row-major index, so it must hold at least
                // 49 characters.
                letterCell.appendChar("ITEKEJQMUEMBYNADMIAREZKGZTPDEJWITAIGEANENFTOPGKIE".charAt(row * 7 + column), (byte)3, highlighted ? 720980 : -1);
                FontMetrics.placeWidget(section, letterCell);
            }
        }
        AppHost.batchUpdate = false;
    }

    private static final void showModeScore(int section, int frame) {
        TextItem scoreText = FontMetrics.getTextCell(section, 0);
        scoreText.alignment = 1;
        scoreText.font = 8;
        byte[] prefix = ByteArrays.concat(Resources.getAuxChunk(35), ByteArrays.stringToBytes("\n"));
        int value = -1;
        switch (GameState.selectedGame) {
            case 0: {
                value = FontMetrics.score;
                break;
            }
            case 1: {
                value = FontMetrics.hangmanScore;
                break;
            }
            case 2: {
                value = FontMetrics.boardScore;
                break;
            }
        }
        // A selection outside 0..2 shows -1.
        scoreText.setText(ByteArrays.concat(prefix, ByteArrays.stringToBytes(String.valueOf(value))));
    }

    private static final void layoutInfoPanel(int section, int frame) {
        TextItem message = FontMetrics.getTextCell(section, 0);
        message.font = 3;
        message.alignment = 1;
        AppHost.trackWidget(message);
        GradientBox background = FontMetrics.getBoxCell(section, 0);
        background.setColor(16641383);
        // The panel height is recorded before any of the resizing below.
        GameState.panelHeight = background.bounds.getHeight();
        AppHost.trackWidget(background);
        SpriteImage closeButton = FontMetrics.getImageCell(section, 1);
        AppHost.trackWidget(closeButton);
        Widget upArrow = FontMetrics.getImageCell(section, 2);
        AppHost.trackWidget(upArrow);
        AppHost.scrollButtons[0] = upArrow;
        Widget downArrow = FontMetrics.getImageCell(section, 3);
        AppHost.trackWidget(downArrow);
        AppHost.scrollButtons[1] = downArrow;
        switch (FontMetrics.ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
            case 3: {
                int headingWidth = FontMetrics.measureText(Resources.getAuxChunk(36), 0);
                int headingX = message.bounds.left + (message.bounds.getWidth() - headingWidth >> 1);
                int lineHeight = FontMetrics.getFontHeight(0);
                FontMetrics.placeWidget(section, new TextItem((short)headingX, (short)message.bounds.top, (short)headingWidth, (short)lineHeight, 36, (byte)0, (byte)1, (byte)0));
                // Shrinking by two font lines and then moving down by the same amount keeps the
                // bottom edge fixed and frees room for the heading.
                message.bounds.extend(0, -(lineHeight << 1));
                message.moveBy(0, lineHeight << 1);
                message.setTextId(37);
                break;
            }
            case 4: {
                int headingWidth = FontMetrics.measureText(Resources.getAuxChunk(38), 0);
                int headingX = message.bounds.left + (message.bounds.getWidth() - headingWidth >> 1);
                int lineHeight = FontMetrics.getFontHeight(0);
                FontMetrics.placeWidget(section, new TextItem((short)headingX, (short)message.bounds.top, (short)headingWidth, (short)lineHeight, 38, (byte)0, (byte)1, (byte)0));
                message.bounds.extend(0, -(lineHeight << 1));
                message.moveBy(0, lineHeight << 1);
                byte[] template = Resources.getAuxChunk(39);
                byte[][] keys = {Resources.getChunk((byte)4, 122), Resources.getChunk((byte)4, 123), Resources.getChunk((byte)4, 124)};
                byte[][] defaults = {Resources.getChunk((byte)4, 125), Resources.getChunk((byte)4, 126), Resources.getChunk((byte)4, 127)};
                byte[][] values = new byte[keys.length][];
                // each '%' in the template takes an application property, or its default
                for (int i = 0; i < keys.length; i++) {
                    String appProperty;
                    // A missing application property falls back to the matching default chunk, so
                    // each values entry ends up non-null as far as this code is concerned.
                    if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty(ByteArrays.bytesToString(keys[i]))) == null) {
                        appProperty = ByteArrays.bytesToString(defaults[i]);
                    }
                    values[i] = ByteArrays.stringToBytes(appProperty);
                }
                int[] positions = ByteArrays.indexesOf(template, ByteArrays.stringToBytes("%"));
                // Each '%' takes the next property value in order. So the template needs at least
                // one marker, and no more than the three values in keys; positions[0] and
                // values[i] index on that.
                byte[] text = ByteArrays.concat(ByteArrays.copyOfRange(template, 0, positions[0]), values[0]);
                for (int i = 1; i < positions.length; i++) {
                    // This appends the literal text between the previous and the current marker.
                    // For example, markers at 4 and 9 give the 4 bytes 5..8, followed by the next
                    // value.
                    text = ByteArrays.concat(ByteArrays.concat(text, ByteArrays.copyOfRange(template, positions[i - 1] + 1, positions[i] - positions[i - 1] - 1)), values[i]);
                }
                // Everything after the last marker is appended unchanged.
                message.setText(ByteArrays.concat(text, ByteArrays.copyFrom(template, positions[positions.length - 1] + 1)));
                break;
            }
            case 6: {
                if (FontMetrics.instance.state == 21) {
                    // Stage texts start at chunk 81 for stage 1, so this assumes ruleVariant >= 1.
                    message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight() - downArrow.bounds.getHeight());
                    message.alignment = 1;
                    message.setText(Resources.getAuxChunk(81 + FontMetrics.ruleVariant - 1));
                    FontMetrics.addItem((byte)12, 0, false, false);
                    break;
                }
                if (!GameState.loaded) {
                    message.setTextId(79);
                    break;
                }
                message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight() - downArrow.bounds.getHeight());
                message.setTextId(93);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 8: {
                if (FontMetrics.instance.state == 14) {
                    message.setTextId(76);
                    break;
                }
                if (FontMetrics.instance.state == 34) {
                    message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight());
                    message.setTextId(FontMetrics.wordsFound == 0 ? 109 : 110);
                    FontMetrics.addItem((byte)12, 0, false, false);
                    break;
                }
                if (FontMetrics.instance.state == 15) {
                    message.setTextId(boardLevel == 1 ? 109 : 110);
                    break;
                }
                message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight() - downArrow.bounds.getHeight());
                message.setTextId(77);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 10: {
                if (FontMetrics.instance.state == 14) {
                    message.setTextId(72);
                    break;
                }
                message.bounds.setSize(message.bounds.getWidth(), message.bounds.getHeight() - Resources.images[65].getHeight() - downArrow.bounds.getHeight());
                message.setTextId(73);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 11: {
                if (FontMetrics.instance.state == 14) {
                    message.setTextId(74);
                    break;
                }
                message.setTextId(75);
                break;
            }
        }
        // Background, close button and arrows are kept only when the text overflows; otherwise all
        // four are removed.
        if (!message.isTextOverflowing()) {
            FontMetrics.removeWidget(background);
            FontMetrics.removeWidget(closeButton);
            FontMetrics.removeWidget(upArrow);
            FontMetrics.removeWidget(downArrow);
            return;
        }
        // The down arrow sits half its own height below the text area's bottom edge.
        downArrow.moveTo(downArrow.bounds.left, message.bounds.top + message.bounds.getHeight() + (downArrow.bounds.getHeight() >> 1));
        // Scrolling starts at the top, so the up arrow begins inactive. The down arrow is also
        // inactive when the text cannot scroll.
        upArrow.setActive(false);
        if (!message.scrollable) {
            downArrow.setActive(false);
        }
    }

    private static final void layoutSelectionRow(int section, int frame) {
        if(frame == 0 && GameState.goingBack) {
            GameState.advanceRequested = true;
            setCompleted(section, true);
        }

        if(frame == itemFrameCounts[section] - 1)
            return;

        SpriteItem current = getSpriteItemCell(section, 0);
        SpriteItem previous = getSpriteItemCell(section, 1);

        current.textAlign = 1;
        previous.textAlign = 1;

        current.setTextId(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]);
        // When menuEntry is 0, the previous marker wraps to the last entry of the pattern row.
        previous.setTextId(GameState.menuEntry > 0 ? ACTION_TABLE[GameState.menuPage][GameState.menuEntry - 1]
                : ACTION_TABLE[GameState.menuPage][ACTION_TABLE[GameState.menuPage].length - 1]);

        current.setFocused(true);

        Widget anchor;
        removeWidget(anchor = getBoxCell(section, 0));

        int width = Resources.images[24].getWidth();
        // centres the row of markers inside the cell
        int startX = anchor.bounds.getWidth() - (ACTION_TABLE[GameState.menuPage].length - 1) * Resources.images[25].getWidth()
                - width >> 1;
        // Half the height difference between the two marker images. Only the selected marker is
        // raised by it.
        int raiseY = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;

        // Marker index equal to GameState.menuEntry uses image 24 and the others use image 25. The
        // removed cell's bounds are still read to place them.
        for (int index = ACTION_TABLE[GameState.menuPage].length; --index >= 0;)
            placeWidget(section, new SpriteImage((short)(anchor.bounds.left + startX + width * index),
                    (short)(anchor.bounds.top - (index == GameState.menuEntry ? raiseY : 0)), index == GameState.menuEntry ? 24 : 25, (byte) 0));
    }

    /**
     * Which end of the row triggers the next item depends on GameState.goingBack. Without it, the
     * last frame does; with it, frame 0 does, which only sets GameState.advanceRequested.
     * removeLast(1) drops the finished item before its successor is added.
     */
    private static final void onLastRowSelected(int section, int frame) {
        if(frame == itemFrameCounts[section] - 1 && !GameState.goingBack) {
            removeLast(1);
            switch(instance.state) {
                case 29:
                    addItem((byte) 68, 0, false, false);
                    return;
                default:
                    addItem((byte) 13, 0, false, false);
                    return;
            }
        } else if(frame == 0 && GameState.goingBack) {
            GameState.advanceRequested = true;
        }
    }

    private static final void onFirstRowSelected(int section, int frame) {
        if(frame == 0 && GameState.goingBack) {
            removeLast(1);
            switch(instance.state) {
                case 29:
                    addItem((byte) 68, 0, false, false);
                    return;
                default:
                    addItem((byte) 13, 0, false, false);
                    return;
            }
        }
    }

    private static final void markRowCleared(int section, int frame) {
        if(!GameState.goingBack)
            GameState.advanceRequested = true;
    }

    private static final void onRowNavigate(int section, int frame) {
        if(frame == itemFrameCounts[section] - 1 && !GameState.goingBack) {
            removeLast(1);
            switch(instance.state) {
                case 21:
                    if(raceCompleted) {
                        addItem((byte) 46, 0, false, false);
                    } else {
                        addItem((byte) 26, 0, false, false);
                    }
                    return;
                case 31:
                case 26:
                    addItem((byte) 30, 0, false, false);
                    return;
                case 35:
                    addItem((byte) 22, 0, false, false);
                    return;
                default:
                    addItem((byte) 26, 0, false, false);
                    return;
            }
        } else if(frame == 0 && GameState.goingBack) {
            GameState.advanceRequested = true;
        }
    }

    private static final void onSelectDefault(int section, int frame) {
        if(frame == 0 && GameState.goingBack) {
            removeLast(1);
            switch(instance.state) {
                case 26:
                    addItem((byte) 30, 0, false, false);
                    return;
                default:
                    addItem((byte) 26, 0, false, false);
                    return;
            }
        }
    }

    private static final void markDirty(int section, int frame) {
        if(!GameState.goingBack)
            GameState.advanceRequested = true;
    }

    private static final void onSelectExit(int section, int frame) {
        if(frame == itemFrameCounts[section] - 1 && !GameState.goingBack) {
            removeLast(1);
            addItem((byte) 21, 0, false, false);
            return;
        } else if(frame == 0 && GameState.goingBack) {
            GameState.advanceRequested = true;
        }
    }

    private static final void onSelectStart(int section, int frame) {
        if(frame == 0 && GameState.goingBack) {
            removeLast(1);
            addItem((byte) 21, 0, false, false);
        }
    }

    private static final void markRowPending(int section, int frame) {
        if(!GameState.goingBack)
            GameState.advanceRequested = true;
    }

    /**
     * Slot -1 means "no key" and is ignored. The slot sets bit (slot & 31) of word (slot >> 5);
     * slot 62, for example, is bit 30 of word 1. At most 10 distinct slots are queued for
     * popQueue. Beyond that, or for a repeat, only the bit is set.
     */
    public static final void addToQueue(int slot) {
        if(slot == -1)
            return;

        if((inputBits[slot >> 5] & (1 << (slot & 31))) == 0)
            inputBits[slot >> 5] |= 1 << (slot & 31);

        if(historyHead < 10) {
            for(int i = 0; i < historyHead; i++)
                if(history[i] == slot)
                    return;
            history[historyHead++] = slot;
        }
    }

    /**
     * The slot must be non-negative; -1 would give word index -1.
     */
    public static final void clearBit(int slot) {
        inputBits[slot >> 5] &= ~(1 << (slot & 31));
    }

    public static final boolean hasAnyBit() {
        for(int i = 0; i < inputBits.length; ++i)
            if(inputBits[i] != 0)
                return true;
        return false;
    }

    public static final boolean isBitSet(int slot) {
        return (inputBits[slot >> 5] & (1 << (slot & 31))) == 0 ? false : true;
    }

    public static final void resetQueue() {
        historyHead = 0;
        historyTail = 0;
    }

    public static final boolean hasQueued() {
        return historyHead > 0 ? true : false;
    }

    /**
     * Only entries below each row's count are nulled, and the row arrays themselves stay allocated
     * for reuse.
     */
    public static final void clearSlots() {
        for(byte type = 0; type < widgetGroups.length; type++) {
            for(int i = 0; i < groupSizes[type]; i++)
                widgetGroups[type][i] = null;
            groupSizes[type] = 0;
        }
    }

    /**
     * [type][pos] = widget
     */
    public static final void addSlotItem(Widget widget, byte type) {
        // Each type holds at most 20 widgets. The check comes before the lazy allocation, so a
        // full row is never replaced. Adding a widget already present does nothing.
        if(groupSizes[type] == 20)
            return;

        if(widgetGroups[type] == null) {
            widgetGroups[type] = new Widget[20];
            groupSizes[type] = 0;
        }

        for(int i = 0; i < groupSizes[type]; i++)
            if(widgetGroups[type][i] == widget)
                return;

        widgetGroups[type][groupSizes[type]] = widget;
        groupSizes[type]++;
    }

    /**
     * [type][pos] = widget
     */
    public static final void removeSlotItem(Widget widget, byte type) {
        // Every entry after the removed one moves down by one. An entry at the last array index is
        // nulled instead, since nothing follows it. The count drops only when the widget was
        // found.
        int found = -1;
        for(int i = 0; i < groupSizes[type]; i++)
            if(found == -1) {
                if(widgetGroups[type][i] == widget) {
                    found = i;
                    if(i < widgetGroups[type].length - 1)
                        widgetGroups[type][i] = widgetGroups[type][i + 1];
                    else
                        widgetGroups[type][i] = null;
                }
            } else if(i < widgetGroups[type].length - 1)
                widgetGroups[type][i] = widgetGroups[type][i + 1];
            else
                widgetGroups[type][i] = null;

        if(found != -1)
            groupSizes[type]--;
    }

    public static final Widget getSlotItem(byte type, int index) {
        return widgetGroups[type][index];
    }

    /**
     * Returns -1 once every queued slot has been read. resetQueue rewinds the read position and
     * the count but leaves the old entries in history.
     */
    public static final int popQueue() {
        if(historyTail == historyHead)
            return -1;
        else
            return history[historyTail++];
    }

    /**
     * newSlot is queued only when oldSlot was set, so a key can be turned into another action
     * without being raised twice.
     */
    public static final boolean replaceBit(int oldSlot, int newSlot) {
        if(isBitSet(oldSlot)) {
            clearBit(oldSlot);
            addToQueue(newSlot);
            return true;
        }
        return false;
    }

    /**
     * -1000 = every bit cleared
     * -1001 = every bit cleared but bit 0x10 of inputBits[2]
     */
    public static final void resetBits(int mode) {
        // The slot kept by -1001 is slot 68 (word 2, bit 4). Any other mode value leaves every bit
        // as it is.
        if(mode == -1000) {
            for(int i = 0; i < 4; i++)
                inputBits[i] = 0;
        }
        else if(mode == -1001) {
            for(int i = 0; i < 4; i++)
                if (i == 2)
                    inputBits[i] &= 16;
                else
                    inputBits[i] = 0;
        }
    }

    /**
     * Saves the queued slots, the count and a copy of each non-null widget group trimmed to its count.
     * The read position historyTail is not saved.
     */
    public static final void saveQueueState() {
        savedHistory = new int[history.length];

        System.arraycopy(history, 0, savedHistory, 0, history.length);

        savedHistoryHead = historyHead;
        savedWidgetGroups = new Widget[widgetGroups.length][];
        for(int i = 0; i < widgetGroups.length; ++i)
            if(widgetGroups[i] != null) {
                savedWidgetGroups[i] = new Widget[groupSizes[i]];
                System.arraycopy(widgetGroups[i], 0, savedWidgetGroups[i], 0, savedWidgetGroups[i].length);
            }

    }

    /**
     * Must follow a saveQueueState call, because both backups are dropped afterwards. Rows that
     * were null at save time keep whatever they hold now. Entries beyond a restored count are not
     * cleared.
     */
    public static final void restoreQueueState() {
        System.arraycopy(savedHistory, 0, history, 0, history.length);

        savedHistory = null;
        historyHead = savedHistoryHead;

        for(int i = 0; i < savedWidgetGroups.length; ++i)
            if(savedWidgetGroups[i] != null) {
                groupSizes[i] = savedWidgetGroups[i].length;
                System.arraycopy(savedWidgetGroups[i], 0, widgetGroups[i], 0, savedWidgetGroups[i].length);
            }

        savedWidgetGroups = null;
    }

    public FontMetrics(AppHost host) {
        FontMetrics.host = host;
        attachGame(this);
    }

    /**
     * Order matters. Timers run first so their slots can be set for this frame. Queued key slots
     * are dispatched once and the queue is rewound. A running transition suppresses the normal
     * frame. The input bits are cleared only after super.tick(), so the state handlers still see
     * this frame's input. The flood fill runs last, on the frame just drawn.
     */
    public final void tick() {
        updateTimers();
        if(hasQueued()) {
            AppHost.dispatchKeys();
            resetQueue();
        }

        if(transitionRunning) {
            advanceTransition();

        } else if(hasAnyBit() || AppHost.loading) {
            AppHost.beginFrame();
            if(timerRunningMask != 0)
                updateItems();
            super.tick();
            resetBits(-1000);

            if(transitionPending)
                renderFloodFill(transitionSeed);
        }
    }

    /**
     * Only transitionSeed 4, the top-left transition seed, paints the current screen into
     * backBuffer here.
     */
    public static final void pauseAndRender() {
        AppHost.setPaused(true);

        AppHost.canvas.setPaused(true);

        AppHost.needsRepaint = true;
        if(transitionSeed == 4) {
            Graphics graphics = FontMetrics.backBuffer.getGraphics();
            FontMetrics.host.paint(graphics);
        }
    }

    /**
     * Builds a 20-row by 15-column distance map for the screen transition. Each cell ends up
     * holding one plus its step distance from the nearest seed, so with two seeds every cell takes
     * the nearer one. The screen is painted into backBuffer first so the transition has a still
     * image to reveal. Fill values outside 0 to 5 plant no seed, the first pass changes nothing,
     * and transitionLength ends up as 4.
     */
    public final void renderFloodFill(int fill) {
        System.gc();
        FontMetrics.background = FontMetrics.backBuffer;
        Graphics graphics = FontMetrics.background.getGraphics();
        AppHost.needsRepaint = true;
        AppHost.fullRedraw = true;
        FontMetrics.host.paint(graphics);
        AppHost.fullRedraw = false;
        FontMetrics.distanceMap = new int[20][];

        for(int row = 0; row < 20; ++row) {
            FontMetrics.distanceMap[row] = new int[15];
        }

        switch(fill) {
            case 0:
                FontMetrics.distanceMap[10][7] = 1;
                break;
            case 1:
                // Masking to 16 bits keeps the random value non-negative before the modulo, so the
                // indices stay within 0..19 and 0..14.
                FontMetrics.distanceMap[(RandomSource.next() & 0xffff) % 20][(RandomSource.next() & 0xffff) % 15] = 1;
                break;
            case 2:
                FontMetrics.distanceMap[0][7] = 1;
                break;
            case 3:
                FontMetrics.distanceMap[19][0] = 1;
                FontMetrics.distanceMap[0][14] = 1;
                break;
            case 4:
                FontMetrics.distanceMap[0][0] = 1;
                break;
            case 5:
                FontMetrics.distanceMap[19][14] = 1;
        }

        // spread outwards one step per pass until no empty cell borders the last step
        int step = 1;

        boolean changed;
        do {
            changed = false;

            // The fill parameter is reused here as the row index; the seed mode is no longer
            // needed after the switch.
            for(fill = 0; fill < 20; ++fill) {
                for(int column = 0; column < 15; ++column) {
                    // A pass only grows from cells equal to the current step, never from cells set
                    // earlier in the same pass. That keeps the values true distances no matter
                    // which way the loops scan.
                    if(fill > 0 && FontMetrics.distanceMap[fill][column] == 0 && FontMetrics.distanceMap[fill - 1][column] == step) {
                        FontMetrics.distanceMap[fill][column] = step + 1;
                        changed = true;
                    } else if(column > 0 && FontMetrics.distanceMap[fill][column] == 0 && FontMetrics.distanceMap[fill][column - 1] == step) {
                        FontMetrics.distanceMap[fill][column] = step + 1;
                        changed = true;
                    } else if(fill < 19 && FontMetrics.distanceMap[fill][column] == 0 && FontMetrics.distanceMap[fill + 1][column] == step) {
                        FontMetrics.distanceMap[fill][column] = step + 1;
                        changed = true;
                    } else if(column < 14 && FontMetrics.distanceMap[fill][column] == 0 && FontMetrics.distanceMap[fill][column + 1] == step) {
                        FontMetrics.distanceMap[fill][column] = step + 1;
                        changed = true;
                    }
                }
            }

            ++step;
        } while(changed);

        // The loop exits one step after the last pass that changed anything, so step is the
        // highest value plus one. For seed 0 at [10][7], the farthest cell is [0][0] at 17 moves
        // and gets 18. Step then ends at 19, giving transitionLength 21.
        transitionLength = step + 2;

        if(super.state == 12) {
            GameState.savedTransitionRunning = true;
            GameState.savedTransitionPending = false;
        } else {
            transitionRunning = true;
            transitionPending = false;
        }
    }

    public final void advanceTransition() {
        ++transitionStep;
        AppHost.needsRepaint = true;
    }

    public final void endTransition() {
        transitionStep = 0;
        FontMetrics.background = null;
        AppHost.setPaused(false);
        transitionRunning = false;
        AppHost.fullRedraw = true;
        AppHost.needsRepaint = true;
    }

    public final void enterScreen(byte targetState) {
        enterScreen(targetState, targetState);
    }

    /**
     * The current state is recorded in GameState.loadCaller before switching to state 47, which reads
     * the target state and the load stage from GameState.
     */
    public final void enterScreen(byte targetState, byte loadStage) {
        AppHost.clearWidgets();
        Resources.needsLoad(targetState);
        GameState.loadCaller = this.state;
        GameState.loadTargetState = targetState;
        GameState.loadStage = loadStage;

        scheduleStateWithEntry((byte) 47);
    }

    public final void onEnterState1() {
        GameState.soundOn = true;
        GameState.vibrate = false;

        AppHost.addWidget(new SpriteImage((short) 0, (short) 0, 10, (byte) 1));

        resumeTimer(startTimer(4000, 78, false));
    }

    /**
     * Slot 78 is the slot given to the four-second timer in onEnterState1, so the intro ends either on
     * that timer or on slot 44.
     */
    public final void onUpdateState1() {
        if(isBitSet(78) || isBitSet(44)) {
            AppHost.clearWidgets();
            enterScreen((byte) 8);
        }
    }

    public final void onEnterState2() {
        GameState.vibrate = false;
        Resources.openStream(3);
        Resources.loadImage(9, false);
        Resources.loadImage(7, false);
        Resources.loadImage(11, false);
        Resources.closeStream(3);

        // ">>" binds looser than "-", so this is (240 - width) / 2. A logo 200 wide lands at x 20.
        // The vertical position centres the logo in 260 minus two 10-pixel gaps.
        AppHost.addWidget(new SpriteImage((short)(240 - Resources.images[9].getWidth() >> 1),
                (short)(260 - Resources.images[9].getHeight() - 10 - 10 >> 1), 9, (byte) 1));

        AppHost.addWidget(new CounterBar((short)(260 + Resources.images[9].getHeight() + 10 >> 1),
                0, 0, (byte) 7, (byte) 1));
        initRecordStore();
        Resources.openStream(loadStream);
        AppHost.loading = true;
    }

    /**
     * Loads streams 0 to 4 one batch per call and moves the counter bar by the running batch
     * total. When stream 4 is exhausted, loadStream becomes 5, further calls do nothing, and a
     * one-second timer on slot 61 moves on to screen 1.
     */
    public final void onUpdateState2() {
        if(isBitSet(61)) {
            cancelAllTimers();
            AppHost.clearWidgets();

            enterScreen((byte) 1);
            return;
        }

        if(loadStream == 5)
            return;

        Resources.loadNext(loadStream);
        loadedCount += Resources.batchSizes[loadStream];
        ((CounterBar) AppHost.widgets[1]).step(loadStream, loadedCount);
        if(!Resources.hasMore(loadStream)) {

            if(!isSelectable((byte) 0))
                addItem((byte) 0, 0, false, true);

            Resources.closeStream(loadStream);
            loadStream++;
            loadedCount = 0;
            if(loadStream == 5) {
                AppHost.loading = false;
                initRecentPicks();
                resumeTimer(startTimer(1000, 61, false));
                return;
            }

            Resources.openStream(loadStream);
        }

        AppHost.needsRepaint = true;
    }

    public final void onEnterState3() {
        GameState.vibrate = false;
        FontMetrics.host.setSoftKeys(29, (byte) 61, -1, (byte) -1);
        addItem((byte) 6, 0, false, false);
        addItem((byte) 1, 0, false, false);
        MidiPlayer.play(0, 1, true);
    }

    public final void onUpdateState3() {
        if(isBitSet(61) || isBitSet(79)) {
            if(isBitSet(61))
                MidiPlayer.stopPlayer();

            AppHost.clearWidgets();
            enterScreen((byte) 4);
        }
    }

    public final void onEnterState4() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.host.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        addItem((byte) 6, 0, false, true);

        int itemType;

        GameState.menuPage = 0;

        GameState.menuEntry = GameState.savedMenuEntry;
        switch (GameState.exitKind) {
            case 0:
                // When going back, the item starts at its last sequence frame with the reversed flag
                // set.
                itemType = GameState.goingBack ? 35 : 34;
                addItem((byte) itemType, GameState.goingBack ? Resources.getSequenceCount(itemType) - 1 : 0,
                        GameState.goingBack, true);
                break;
            default:
                addItem((byte) 32, 0, false, true);
        }

        startHintCycle();
    }

    public final void onUpdateState4() {
        if(isBitSet(13)) {
            setReversed(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(12)) {
            setReversed(findSlot(33), true);
            setItemFrame((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(62)) {
            // Entries that open a sub-menu keep savedMenuEntry, so returning lands on the same entry.
            // Entries that leave reset it to 0.
            switch(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 1:
                    removeLast(3);
                    startCommand(0, (byte) 5, false);
                    GameState.savedMenuEntry = 0;
                    return;
                case 2:
                    removeLast(3);
                    startCommand(0, (byte) 6, false);
                    GameState.savedMenuEntry = 0;
                    return;
                case 3:
                    startCommand(0, (byte) 9, false);
                    return;
                case 4:
                    startCommand(0, (byte) 10, false);
                    return;
                case 5:
                    startCommand(0, (byte) 11, false);
                default:
                    break;
            }
            return;
        }

        if(isBitSet(84))
            advanceHintFrame();
    }

    public final void onEnterState5() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.host.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        addItem((byte) 6, 0, false, true);

        int itemType;
        GameState.menuPage = 1;

        GameState.menuEntry = GameState.savedMenuEntry;
        // Coming back from state 18 always shows item 32, whatever GameState.exitKind holds.
        if(previousState == 18) {
            addItem((byte) 32, 0, false, true);
        } else {
            switch (GameState.exitKind) {
                case 0:
                    itemType = GameState.goingBack ? 35 : 34;
                    addItem((byte) itemType, GameState.goingBack ? Resources.getSequenceCount(itemType) - 1 : 0,
                            GameState.goingBack, true);
                    break;
                default:
                    addItem((byte) 32, 0, false, true);
            }
        }

        startHintCycle();
    }

    public final void onUpdateState5() {
        if(isBitSet(13)) {
            setReversed(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(12)) {
            setReversed(findSlot(33), true);
            setItemFrame((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(62)) {
            switch(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 6:
                    GameState.selectedGame = 0;
                    AppHost.clearWidgets();

                    if(isRunning())
                        startCommand(0, (byte) 46, false);
                    else
                        startCommand(0, (byte) 19, false);
                    return;
                case 7:
                    removeLast(3);
                    startCommand(0, (byte) 24, false);
                    GameState.savedMenuEntry = 0;
                    return;
                case 8:
                    GameState.selectedGame = 2;

                    startCommand(0, (byte) 19, false);
                    return;
                case 9:
                    removeLast(3);
                    startCommand(0, (byte) 36, false);
                    GameState.savedMenuEntry = 0;
                default:
                    break;
            }
            return;
        } else if(isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 4, true);
            GameState.savedMenuEntry = 0;
            return;
        }

        if(isBitSet(84))
            advanceHintFrame();
    }

    public final void onEnterState6() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.host.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        addItem((byte) 6, 0, false, true);

        int itemType;
        GameState.menuPage = 4;

        GameState.menuEntry = GameState.savedMenuEntry;
        switch (GameState.exitKind) {
            case 0:
                addItem((byte) 40, 0, false, true);
                break;
            default:
                itemType = GameState.menuEntry == 0 ? 37 : 38;
                addItem((byte) itemType, 0, false, true);
        }

        startHintCycle();
    }

    public final void onUpdateState6() {
        if(isBitSet(13)) {
            if(GameState.menuEntry == 1)
                setReversed(findSlot(39), true);
            else
                setReversed(findSlot(39), false);

            // "+" binds tighter than "&", so this is (menuEntry + 1) & 1. With two entries, both keys
            // toggle between 0 and 1. The mirroring is chosen from the old menuEntry.
            GameState.menuEntry = GameState.menuEntry + 1 & 1;
            setItemFrame((byte) 39, GameState.menuEntry == 1 ? 0 : 1);
            setCompleted(findSlot(39), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(12)) {
            if(GameState.menuEntry == 1)
                setReversed(findSlot(39), true);
            else
                setReversed(findSlot(39), false);

            GameState.menuEntry = GameState.menuEntry - 1 & 1;
            setItemFrame((byte) 39, GameState.menuEntry == 1 ? 0 : 1);
            setCompleted(findSlot(39), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);

        } else if(isBitSet(62)) {
            switch(ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 12:
                    startCommand(0, (byte) 8, false);
                    break;
                case 13:
                    startCommand(0, (byte) 7, false);

                    break;
                default:
                    break;
            }

            return;
        } else if(isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 4, true);
            // savedMenuEntry becomes the entry selected when the previous menu opens again, because
            // each menu copies it into GameState.menuEntry.
            GameState.savedMenuEntry = 1;
            return;
        }

        if(isBitSet(84))
            advanceHintFrame();
    }

    public final void onEnterState7() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.host.setSoftKeys(27, (byte) 66, 28, (byte) 63);
        openPanel();
    }

    /**
     * Setting transitionPending and transitionSeed 4 makes the next tick run renderFloodFill(4), which seeds
     * the transition at the top-left cell.
     */
    public final void onUpdateState7() {
        if(isBitSet(66)) {
            resetAll();
            FontMetrics.transitionPending = true;
            FontMetrics.transitionSeed = 4;
            scheduleStateWithEntry((byte) 45);
            return;

        } else if(isBitSet(63)) {
            GameState.savedMenuEntry = 1;
            startCommand(1, (byte) 6, false);
        }
    }

    public final void onEnterState8() {
        GameState.soundOn = false;
        GameState.vibrate = false;
        AppHost.clearWidgets();
        if(GameState.loadCaller == 1)
            FontMetrics.host.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        else
            FontMetrics.host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);

        openPanel();

        GameState.pendingVolume = MidiPlayer.vol;
    }

    /**
     * GameState.pendingVolume holds the pending volume index, copied from MidiPlayer.vol in
     * onEnterState8. It is applied only when slot 62 is pressed. The value stays within 0..4, and
     * the extra soft key shows only while it differs from the applied index.
     */
    public final void onUpdateState8() {
        if(isBitSet(62)) {
            MidiPlayer.vol = GameState.pendingVolume;
            MidiPlayer.setAllVolumes(MidiPlayer.volumeLevels[MidiPlayer.vol]);
            saveRecords();

            if(GameState.loadCaller == 1) {
                AppHost.clearWidgets();
                enterScreen((byte) 3);
            } else {
                FontMetrics.host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
            }
            return;
        } else if(isBitSet(63)) {
            GameState.savedMenuEntry = 0;
            startCommand(1, (byte) 6, false);
            return;
        }

        if(isBitSet(15)) {
            if(GameState.pendingVolume < 4) {
                GameState.pendingVolume++;

                if(GameState.loadCaller != 1) {
                    if (GameState.pendingVolume != MidiPlayer.vol)
                        FontMetrics.host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                if (isSelectable((byte) 45)) {
                    // The frame index is the value minus 2, so 2 shows frame 0 of item 45.
                    FontMetrics.itemFrames[findSlot(45)] = (short)(GameState.pendingVolume - 2);
                    setCompleted(findSlot(45), false);
                } else {
                    removeLast(1);
                    // Coming up from 0, item 44 is on screen and is swapped for item 45 at frame
                    // value minus 1, which is frame 0 for value 1.
                    addItem((byte) 45, GameState.pendingVolume - 1, false, false);
                }

                MidiPlayer.playSound(15, GameState.pendingVolume);
                return;
            }

        } else if(isBitSet(14)) {

            if(GameState.pendingVolume > 1) {
                GameState.pendingVolume--;

                if(GameState.loadCaller != 1) {
                    if (GameState.pendingVolume != MidiPlayer.vol)
                        FontMetrics.host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                FontMetrics.itemFrames[findSlot(45)] = (short)(GameState.pendingVolume - 2);
                setCompleted(findSlot(45), false);
                MidiPlayer.playSound(15, GameState.pendingVolume);
                return;

            } else if(GameState.pendingVolume == 1) {
                GameState.pendingVolume--;

                if(GameState.loadCaller != 1) {
                    if (GameState.pendingVolume != MidiPlayer.vol)
                        FontMetrics.host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                removeLast(1);
                addItem((byte) 44, 0, false, false);
                MidiPlayer.playSound(15, GameState.pendingVolume);
            }
        }
    }

    public final void onEnterState32() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        AppHost.resetInput();
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        if (previousState != 13 && GameState.exitCaller != 40) {
            // wordsFound 0 starts the first page. wordsFound equal to LEVEL_SIZES[0] loads the second page.
            if (wordsFound == 0) {
                addItem((byte) 6, 0, false, true);
                startPuzzle(1993);
                active = true;
                addItem((byte) 71, 0, false, false);
                addItem((byte) 70, 0, false, true);
                return;
            }
            if (wordsFound == LEVEL_SIZES[0]) {
                addItem((byte) 6, 0, false, true);
                loadPuzzle(2043, false);
                addItem((byte) 71, 0, false, false);
                addItem((byte) 70, 0, false, true);
                return;
            }
        } else if (GameState.exitCaller == 40) {
            // The 1 s countdown is created paused. It is resumed only once item 74 is confirmed in
            // onUpdateState32.
            clockTimer = startTimer(1000, 83, true);
            pauseTimer(clockTimer);
            addItem((byte) 6, 0, false, true);
            addItem((byte) 71, 0, false, false);
            addItem((byte) 70, 0, false, true);
            redrawBoard();
            AppHost.redrawPending = false;
        }
    }

    public final void onUpdateState32() {
        // While item 71 is selectable but neither ended nor completed, all board input is ignored.
        if (isSelectable((byte) 71) && !hasEnded((byte) 71) && !isCompleted((byte) 71)) {
            return;
        }

        // While item 74 is pending, 62 places the board, resumes the countdown and switches to the
        // in-game soft keys, and 63 pauses the countdown before leaving.
        if (isSelectable((byte) 74) && !hasEnded((byte) 74) && !isCompleted((byte) 74)) {
            if (isBitSet(62)) {
                removeItem(74);
                if (children != null) {
                    // Place the stored widgets one diagonal at a time
                    do {
                        // Each pass lays one anti-diagonal of the 7x7 board. Its cells sit 6 apart
                        // in the row-major list, one row down and one column left each step. For
                        // lastDiagonal 9, count is 14-9=5 and offset is 2, giving indexes 8+6*2=20, 26,
                        // 32, 38, 44.
                        int slot = findSlot(70);
                        int count = GameState.lastDiagonal;
                        int offset = 0;
                        if (GameState.lastDiagonal > 7) {
                            count = 14 - count;
                            offset = GameState.lastDiagonal - 7;
                        }
                        for (int i = 0; i < count; i++) {
                            // lastDiagonal 1 reads only index 0 and lastDiagonal 13 reads only index 12+6*6=48, so
                            // children must hold at least 49 widgets.
                            placeWidget(slot, children[(GameState.lastDiagonal - 1) + 6 * (offset + i)]);
                        }
                        GameState.lastDiagonal++;
                    } while (GameState.lastDiagonal < 14);
                    // Clearing the list keeps a later confirm from placing the widgets a second
                    // time.
                    children = null;
                }
                MidiPlayer.play(3, -1, true);
                // clockTimer is -1 when no countdown timer exists, so every timer call on it is
                // guarded.
                if (clockTimer >= 0) resumeTimer(clockTimer);
                drawCell(cursorCell);
                AppHost.resetInput();

                host.setSoftKeys(22, (byte) 62, 26, (byte) 63);

            } else if (isBitSet(63)) {
                if (clockTimer >= 0) pauseTimer(clockTimer);
                pushState();
            }
            return;
        }
        if (isBitSet(63)) {
            if (clockTimer >= 0) pauseTimer(clockTimer);
            pushState();
            return;
        }

        if (picksFull) {
            // endTimer below zero marks that the end-of-board sequence has not started yet, so
            // this setup runs once. It starts a 3 s one-shot timer (bit 77) and a 100 ms repeating
            // timer (bit 85).
            if (picksMatchWord && endTimer < 0) {
                if (clockTimer >= 0) {
                    stopTimer(clockTimer);
                    clockTimer = -1;
                }
                AppHost.resetInput();
                host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
                endTimer = startTimer(3000, 77, false);
                resumeTimer(endTimer);
                burstTimer = startTimer(100, 85, true);
                resumeTimer(burstTimer);
                for (int i = 0; i < wordLetters.length; i++) burstAtCell(wordCells[i]);
                MidiPlayer.stopPlayer();
                return;
            }
            // The sequence ends when the 3 s timer fires or the player confirms early. Both timers
            // are stopped and their ids reset to -1.
            if (picksMatchWord && (isBitSet(77) || isBitSet(62))) {
                if (endTimer >= 0) {
                    stopTimer(endTimer);
                    endTimer = -1;
                }
                if (burstTimer >= 0) {
                    stopTimer(burstTimer);
                    burstTimer = -1;
                }
                // Levels above 2 go straight to state 33 without reloading a page.
                if (boardLevel > 2) {
                    if (clockTimer >= 0) {
                        stopTimer(clockTimer);
                        clockTimer = -1;
                    }
                    removeItem(71);
                    AppHost.stopEffects();
                    AppHost.resetInput();

                    scheduleStateWithEntry((byte) 33);
                    return;
                }
                if (picksMatchWord) {
                    if (clockTimer >= 0) {
                        stopTimer(clockTimer);
                        clockTimer = -1;
                    }
                    // On level 2, screen 34 is shown only the first time. Clearing active makes
                    // the next confirm fall through to the page reload.
                    if (boardLevel == 2 && active) {
                        active = false;
                        AppHost.clearWidgets();
                        enterScreen((byte) 34);
                        AppHost.redrawPending = false;
                        return;
                    }
                    AppHost.stopEffects();
                    removeItem(70);
                    removeItem(71);
                    removeItem(74);
                    loadPuzzle(boardLevel == 1 ? 1993 : 2043, false);
                    // wordsFound reaching LEVEL_TILES_A on level 1, or LEVEL_TILES_B on other levels, moves to
                    // state 40 instead of setting up another board.
                    if (wordsFound == (boardLevel == 1 ? LEVEL_TILES_A : LEVEL_TILES_B)) {
                        pauseTimer(clockTimer);
                        scheduleStateWithEntry((byte) 40);
                        return;
                    }
                    addItem((byte) 71, 0, false, false);
                    addItem((byte) 70, 0, false, true);
                    redrawBoard();
                    return;
                }
            } else if (picksMatchWord && boardLevel == 2 && active) {
                return;
            }
        }

        // Bit 83 comes from the 1 s repeating timer, so secondsLeft counts down once per second and
        // state 33 follows when it reaches 0.
        if (isBitSet(83)) {
            secondsLeft -= 1;
            // Setting the frame to the sequence length minus 2 and clearing completion restarts
            // item 71's animation.
            setItemFrame((byte) 71, Resources.getSequenceCount(71) - 2);
            setCompleted(findSlot(71), false);
            if (secondsLeft == 0) {
                stopTimer(clockTimer);
                clockTimer = -1;
                removeItem(71);
                AppHost.stopEffects();
                AppHost.resetInput();

                scheduleStateWithEntry((byte) 33);
            }
        }
        // The cursor moves on a 7x7 grid and wraps around at the edges
        if (isBitSet(62)) {
            togglePick();
            drawCell(cursorCell);
            setItemFrame((byte) 71, Resources.getSequenceCount(71) - 2);
            setCompleted(findSlot(71), false);
            redrawBoard();
        } else if (isBitSet(14)) {
            // Cursor moves are ignored while the end-of-board sequence runs.
            if (picksFull && picksMatchWord) return;
            cursorCell -= 1;
            // Stepping left from the first column of a row wraps to its last column. 14 becomes
            // 13, (13+1)%7 is 0, so it ends at 20. 0 becomes -1 and then 6.
            cursorCell += (cursorCell + 1) % 7 == 0 ? 7 : 0;
            drawCell(cursorCell);
        } else if (isBitSet(15)) {
            if (picksFull && picksMatchWord) return;
            cursorCell += 1;
            // Stepping right from the last column wraps to the row start. 6 becomes 7, 7%7 is 0,
            // so it ends at 0.
            cursorCell -= cursorCell % 7 == 0 ? 7 : 0;
            drawCell(cursorCell);
        } else if (isBitSet(12)) {
            if (picksFull && picksMatchWord) return;
            cursorCell -= 7;
            // Moving up from the top row wraps to the bottom row in the same column. 3 becomes -4,
            // then 45.
            cursorCell += cursorCell < 0 ? 49 : 0;
            drawCell(cursorCell);
        } else if (isBitSet(13)) {
            if (picksFull && picksMatchWord) return;
            cursorCell += 7;
            // Moving down from the bottom row wraps to the top. 45 becomes 52, then 3.
            cursorCell -= cursorCell >= 49 ? 49 : 0;
            drawCell(cursorCell);
        }
    }

    public final void onPrepareState32() {
        MidiPlayer.stopPlayer();
        MidiPlayer.currentSound = -1;
    }

    public final void onEnterState33() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        endPuzzle();
        if (secondsLeft > 0) {
            restoreLayerSlot();
            addItem((byte) 18, 0, false, false);
            addItem((byte) 72, 0, false, false);
            MidiPlayer.play(6, 1, true);
        } else {
            addItem((byte) 19, 0, false, false);
            GameState.lettersRevealed = 0;
            // Each 500 ms tick of bit 77 reveals one card in onUpdateState33.
            endTimer = startTimer(500, 77, false);
            resumeTimer(endTimer);
        }
        GameState.madeTopFive = false;
        // madeTopFive becomes true if boardScore meets any of the first five boardScores thresholds, so
        // boardScores needs at least five entries. The loop stops at the first match.
        for (int i = 0; i < 5 && !GameState.madeTopFive; i++)
            if (boardScore >= boardScores[i]) GameState.madeTopFive = true;
    }

    public final void onUpdateState33() {
        if (isBitSet(62)) {
            if (endTimer >= 0) {
                GameState.lettersRevealed = 0;
                stopTimer(endTimer);
                endTimer = -1;
            }
            AppHost.clearWidgets();
            if (GameState.madeTopFive) enterScreen((byte) 35);
            else {
                enterScreen((byte) 39);
                // Only the path to screen 39 resets the score. Screen 35 keeps it.
                boardScore = 0;
            }
        } else if (isBitSet(63)) {
            pushState();
        } else if (isBitSet(77)) {
            // One card is drawn per tick and the timer is restarted. After the last card one
            // further tick passes. When lettersRevealed reaches wordLetters.length + 1 the timer stops and item
            // 73 appears.
            if (GameState.lettersRevealed < wordLetters.length) {
                drawIcon(wordCells[GameState.lettersRevealed]);
                GameState.lettersRevealed++;
                resetTimer(endTimer);
                return;
            } else {
                GameState.lettersRevealed++;
                if (GameState.lettersRevealed == wordLetters.length + 1) {
                    GameState.lettersRevealed = 0;
                    stopTimer(endTimer);
                    endTimer = -1;
                    AppHost.stopEffects();
                    removeItem(70);
                    addItem((byte) 73, 0, false, false);
                    MidiPlayer.play(5, 1, true);
                }
            }
        }
    }

    public final void onEnterState35() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        GameState.loaded = false;
        host.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
        openDetail();
    }

    public final void onUpdateState35() {

        byte[] inputBytes = null;
        if (hasEnded((byte) 27)) {
            TextEditor editor = (TextEditor) AppHost.getWidget(22, 0);
            inputBytes = editor.getData();
            // The confirm key is labelled only while the editor holds text.
            if (inputBytes != null && inputBytes.length > 0) {
                host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
            } else {
                host.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
            }
        }
        if (isBitSet(62) && hasEnded((byte) 27)) {
            // ACTION_TABLE is indexed by menuPage and the menu choice kept in GameState.menuEntry.
            // The case picks which list gets the entry and which state follows.
            switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 6:
                    insertTopEntry((byte) 0, inputBytes);
                    resetGame();
                    startCommand(2, (byte) 37, false);
                    break;
                case 8:
                    insertTopEntry((byte) 2, inputBytes);
                    boardLevel = 1;
                    wordsFound = 0;
                    boardScore = 0;
                    startCommand(2, (byte) 39, false);
                    break;
                case 10:
                    insertTopEntry((byte) 1, inputBytes);
                    resetScores();
                    startCommand(2, (byte) 38, false);
                    break;
                default:
                    break;
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void onEnterState36() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        GameState.menuPage = 2;
        // savedMenuEntry carries the choice set by the choice handlers, or 3 from handleCursorMove.
        // Copying it to menuEntry makes it the ACTION_TABLE column read by the later handlers.
        GameState.menuEntry = GameState.savedMenuEntry;

        host.setSoftKeys(22, (byte) 62, 21, (byte) 63);

        addItem((byte) 6, 0, false, true);
        GameState.menuPage = 2;

        switch (GameState.exitKind) {
            case 0:
                addItem((byte) 34, 0, false, true);
                break;
            default:
                addItem((byte) 32, 0, false, true);
                break;
        }
        startHintCycle();
    }

    public final void onUpdateState36() {
        // Bit 13 plays item 33 forwards from its current frame. Bit 12 plays it reversed, starting
        // from its last frame.
        if (isBitSet(13)) {
            setReversed(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);
        } else if (isBitSet(12)) {
            setReversed(findSlot(33), true);
            setItemFrame((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.vol);
        } else if (isBitSet(62)) {
            switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 6:
                    startCommand(0, (byte) 37, false);
                    return;
                case 7:
                    startCommand(0, (byte) 38, false);
                    return;
                case 8:
                    startCommand(0, (byte) 39, false);
                    return;
                default:
                    return;
            }
        } else if (isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 5, true);
            // 3 is stored as the choice for the next menu that opens.
            GameState.savedMenuEntry = 3;
            return;
        }
        if (isBitSet(84)) {
            advanceHintFrame();
        }
    }

    public final void onEnterState37() {
        GameState.vibrate = false;
        GameState.loaded = false;
        AppHost.clearWidgets();

        // exitCaller values 36, 44 and 45 get both soft keys, with 66 on the left. All others show only
        // the right key, raising 61.
        if (GameState.exitCaller != 36
                && GameState.exitCaller != 44
                && GameState.exitCaller != 45) {

            host.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            host.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void onUpdateState37() {
        if (isBitSet(63)) {
            // Each choice handler stores its own index, 0, 1 or 2, before leaving, so the menu that opens
            // can read it back.
            GameState.savedMenuEntry = 0;
            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.savedMenuEntry = 0;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void onPrepareState37() {
        MidiPlayer.stopPlayer();
    }

    public final void onEnterState38() {
        GameState.vibrate = false;
        AppHost.clearWidgets();

        if (GameState.exitCaller != 36
                && GameState.exitCaller != 44
                && GameState.exitCaller != 45) {

            host.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            host.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void onUpdateState38() {
        if (isBitSet(63)) {
            GameState.savedMenuEntry = 1;

            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.savedMenuEntry = 1;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void onPrepareState38() {
        MidiPlayer.stopPlayer();
    }

    public final void onEnterState39() {
        GameState.vibrate = false;
        AppHost.clearWidgets();

        if (GameState.exitCaller != 36
                && GameState.exitCaller != 44
                && GameState.exitCaller != 45) {

            host.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            host.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void onUpdateState39() {
        if (isBitSet(63)) {
            GameState.savedMenuEntry = 2;

            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.savedMenuEntry = 2;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void onPrepareState39() {
        MidiPlayer.stopPlayer();
    }

    public final void onEnterState40() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        AppHost.resetInput();
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        openPanel();
        MidiPlayer.play(1, 1, true);
    }

    public final void onUpdateState40() {
        if (isBitSet(62)) {
            // Only selection 1 goes to state 27. Any other value first removes items 13 and 12.
            if (GameState.selectedGame == 1) {
                startCommand(1, (byte) 27, false);
            } else {
                removeItem(13);
                removeItem(12);
                startCommand(1, (byte) 32, false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void onEnterState41() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 6, 0, false, true);
        addItem((byte) 48, 0, false, true);
        setCompleted(findSlot(48), true);
        addItem((byte) 75, 0, false, false);
    }

    public final void onUpdateState41() {
        if (isBitSet(62)) {
            // The first confirm only finishes item 75's animation. A confirm once it has ended
            // clears the flag, saves and moves on.
            if (hasEnded((byte) 75)) {
                raceTutorialPending = false;
                saveRecords();
                scheduleStateWithEntry((byte) 22);
            } else {
                setCompleted(findSlot(75), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void onEnterState42() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 59, Resources.getSequenceCount(59) - 1, false, true);
        addItem((byte) 76, 0, false, false);
    }

    public final void onUpdateState42() {
        if (isBitSet(62)) {
            // Same two-step confirm as the inventory. twoPlayers chooses between entering screen
            // 25 directly and scheduling state 27.
            if (hasEnded((byte) 76)) {
                hangmanTutorialPending = false;
                saveRecords();
                if (twoPlayers) {
                    AppHost.clearWidgets();
                    enterScreen((byte) 25);
                } else {
                    scheduleStateWithEntry((byte) 27);
                }
            } else {
                setCompleted(findSlot(76), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void onEnterState43() {
        GameState.vibrate = true;
        GameState.pauseMenuKind = 0;
        host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 6, 0, false, true);
        addItem((byte) 77, 0, false, false);
    }

    public final void onUpdateState43() {
        if (isBitSet(62)) {
            if (hasEnded((byte) 77)) {
                boardTutorialPending = false;
                saveRecords();
                AppHost.clearWidgets();
                scheduleStateWithEntry((byte) 34);
            } else {
                setCompleted(findSlot(77), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void onEnterState44() {
        GameState.vibrate = false;
        MidiPlayer.stopPlayer();
        MidiPlayer.currentSound = -1;
        AppHost.resetInput();
        host.setSoftKeys(27, (byte) 62, 28, (byte) 63);
        openPanel();
    }

    public final void onUpdateState44() {
        if (isBitSet(62)) {
            transitionPending = true;
            transitionSeed = 4;
            switch (GameState.exitCaller) {
                case 37:
                    initRaceTop();
                    break;
                case 38:
                    initHangmanTop();
                    break;
                case 39:
                    initBoardTop();
                    break;
                default:
                    break;
            }
            scheduleStateWithEntry((byte) 45);
            return;
        }
        if (isBitSet(63)) {
            // Returning to the board state 32 redraws the filled cells and the cursor, then
            // resumes music and the countdown.
            if (GameState.exitCaller == 32) {
                removeLast(2);
                // 49 marks the end of the filled slots
                for (int slot = 0; slot < pickedCells.length && pickedCells[slot] != 49; slot++) {
                    drawCell(pickedCells[slot]);
                }
                drawCell(cursorCell);
                MidiPlayer.play(3, -1, true);
                resumeTimer(clockTimer);
            }

            // exitCaller holds the state to return to, so back always leaves for that state.
            startCommand(1, GameState.exitCaller, false);
        }
    }

    public final void onEnterState45() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        openPanel();
        host.setSoftKeys(-1, (byte) -1, 34, (byte) 63);
    }

    public final void onUpdateState45() {
        if (isBitSet(61)) {
            enterScreen((byte) 36);
        } else if (isBitSet(63)) {
            switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
                case 6:
                    startCommand(1, (byte) 37, false);
                    break;
                case 7:
                    startCommand(1, (byte) 38, false);
                    break;
                case 8:
                    startCommand(1, (byte) 39, false);
                    break;
                case 13:
                    GameState.savedMenuEntry = 1;
                    startCommand(1, (byte) 6, false);
                    break;
                default:
                    break;
            }
        }
    }

    public final void onEnterState46() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        host.setSoftKeys(27, (byte) 62, 28, (byte) 63);
        openPanel();
    }

    public final void onUpdateState46() {
        if (isBitSet(62)) {
            GameState.shownPlayer = 0;
            restoreCheckpoint();
            startCommand(1, (byte) 21, false);
        }
        if (isBitSet(63)) {
            endGame();
            resetRace();
            startCommand(1, (byte) 19, false);
        }
    }

    public final void enterResultScreen() {
        GameState.vibrate = false;
        suspendPieces();
        addItem((byte) 31, 0, false, false);

        AppHost.resetInput();

        host.setSoftKeys(33, (byte) 62, -1, (byte) -1);
    }

    public final void onUpdateState12() {
        if (isBitSet(62)) {
            removeLast(1);
            resumePieces();
            // The flags and state saved in GameState are restored. The interrupted state is
            // resumed without entry; its previous state is set back first.
            transitionPending = GameState.savedTransitionPending;
            transitionRunning = GameState.savedTransitionRunning;
            transitionStep = 0;
            scheduleStateNoEntry(GameState.interruptedState);
            super.state = GameState.interruptedPrevious;
        }
    }

    public final void enterPausedState() {
        // GameState.pauseSetUp guards the pause setup so it runs once per pause. Leaving the pause
        // (resume, topic change, quit) clears it.
        if (!GameState.pauseSetUp) {
            GameState.vibrate = false;
            GameState.pauseSetUp = true;
            suspendPieces();
            GameState.pauseCursor = 0;
            if (MidiPlayer.loopFlag != -1) MidiPlayer.currentSound = -1;
            addItem((byte) 31, 0, false, false);
        }

        AppHost.resetInput();

        host.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        AppHost.repaintAll = true;
        AppHost.repaintKeys = true;

        AppHost.setRunning(false);
    }

    public final void onUpdateState13() {
        if (isBitSet(12)) {
            // pauseCursor wraps over 0..length-1 of the current page. The widget at index length is the
            // selection image.
            GameState.pauseCursor = GameState.pauseCursor == 0 ? PAGE_ORDER[GameState.pauseMenuKind].length - 1 : GameState.pauseCursor - 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(31, GameState.pauseCursor)).bounds;
            Widget selImg = (SpriteImage) AppHost.getWidget(31, PAGE_ORDER[GameState.pauseMenuKind].length);
            // Centre the selection image over the focused card
            selImg.moveTo(
                    rect.left - (selImg.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (selImg.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(13)) {
            GameState.pauseCursor = GameState.pauseCursor == PAGE_ORDER[GameState.pauseMenuKind].length - 1 ? 0 : GameState.pauseCursor + 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(31, GameState.pauseCursor)).bounds;
            Widget selImg = (SpriteImage) AppHost.getWidget(31, PAGE_ORDER[GameState.pauseMenuKind].length);
            // Shift binds looser than minus, so the whole size difference is halved. For a card at
            // left 40, width 20 and an image of width 28, x is 40-(8>>1)=36.
            selImg.moveTo(
                    rect.left - (selImg.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (selImg.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(62)) {
            switch (PAGE_ORDER[GameState.pauseMenuKind][GameState.pauseCursor]) {
                case 14:
                    GameState.vibrate = true;
                    switch (GameState.pausedState) {

                        case 22:
                            MidiPlayer.play(7, -1, true);
                            break;
                        case 32:
                            // Resuming the board while item 74 awaits confirmation leaves music
                            // and the countdown stopped.
                            if (isSelectable((byte) 74) && !hasEnded((byte) 74) && !isCompleted((byte) 74)) {
                                break;
                            }
                            // Music restarts only outside the end-of-board sequence, and only if a
                            // sound was current.
                            if ((!picksFull || !picksMatchWord) && MidiPlayer.currentSound != -1)
                                MidiPlayer.play(3, -1, true);
                            if (clockTimer >= 0) resumeTimer(clockTimer);
                            break;
                        default:
                            break;
                    }
                    removeLast(1);
                    resumePieces();
                    GameState.pauseSetUp = false;
                    scheduleStateNoEntry(GameState.pausedState);
                    // The paused state is resumed without entry, with pausedPrevious as its previous
                    // state, and pauseSetUp is cleared so the next pause sets up again.
                    super.state = GameState.pausedPrevious;
                    return;
                case 15:
                    transitionPending = true;
                    // Each menu entry sets transitionPending and transitionSeed 4 before scheduling its state.
                    // Back from the map screens uses 5.
                    transitionSeed = 4;
                    scheduleStateWithEntry((byte) 17);
                    return;
                case 16:
                    transitionPending = true;
                    transitionSeed = 4;
                    scheduleStateWithEntry((byte) 18);
                    break;
                case 17:
                    transitionPending = true;
                    transitionSeed = 4;
                    scheduleStateWithEntry((byte) 14);
                    return;
                case 18:
                    transitionPending = true;
                    transitionSeed = 4;
                    scheduleStateWithEntry((byte) 15);
                    return;
                case 19:
                    transitionPending = true;
                    transitionSeed = 4;
                    scheduleStateWithEntry((byte) 16);
                    return;
                default:
                    break;
            }

        }
    }

    public final void onEnterState14() {
        AppHost.resetInput();
        host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
        openDetail();
    }

    public final void onUpdateState14() {
        if (isBitSet(63)) {
            transitionPending = true;
            transitionSeed = 5;
            // The map and world screens differ only in how many items back removes, 1 or 2. Bits
            // 46 and 47 scroll the panels one 210 step either way.
            removeLast(1);
            scheduleStateWithEntry((byte) 13);
        }
        if (isBitSet(46)) {
            scrollText(-1, 210);
        }
        if (isBitSet(47)) {
            scrollText(1, 210);
        }
    }

    public final void onEnterState15() {
        AppHost.resetInput();

        host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
        openDetail();
    }

    public final void onUpdateState15() {
        if (isBitSet(63)) {
            transitionPending = true;
            transitionSeed = 5;
            removeLast(2);
            scheduleStateWithEntry((byte) 13);
        }

        if (isBitSet(46)) {
            scrollText(-1, 210);
        }
        if (isBitSet(47)) {
            scrollText(1, 210);
        }
    }

    public final void onEnterState16() {
        GameState.initialSlot = topicIndex;
        AppHost.resetInput();
        host.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        // buttonCursor starts at the saved slot and wraps over 0..4. Widget 5 is the marker centred over
        // the chosen slot.
        GameState.buttonCursor = topicIndex;
        addItem((byte) 30, Resources.getSequenceCount(30) - 1, false, false);
    }

    public final void onUpdateState16() {
        if (isBitSet(12)) {
            GameState.buttonCursor = GameState.buttonCursor == 0 ? 4 : GameState.buttonCursor - 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.buttonCursor)).bounds;
            Widget marker = (SpriteImage) AppHost.getWidget(30, 5);
            marker.moveTo(
                    rect.left - (marker.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (marker.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(13)) {
            GameState.buttonCursor = GameState.buttonCursor == 4 ? 0 : GameState.buttonCursor + 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.buttonCursor)).bounds;
            Widget marker = (SpriteImage) AppHost.getWidget(30, 5);
            marker.moveTo(
                    rect.left - (marker.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (marker.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(62)) {
            // The chosen slot is kept for the next visit. All bits, queued steps, timers and
            // pieces are cleared before entering screen 27.
            topicIndex = GameState.buttonCursor;
            AppHost.clearWidgets();
            resetBits(-1000);
            resetQueue();
            cancelAllTimers();
            resumePieces();
            GameState.pauseSetUp = false;
            // The paused state is stored as previousState. onEnterState32 skips its page setup
            // when this is 13.
            previousState = GameState.pausedState;
            enterScreen((byte) 27);
        } else if (isBitSet(63)) {
            transitionPending = true;
            transitionSeed = 5;
            removeLast(1);
            scheduleStateWithEntry((byte) 13);
        }
    }

    public final void onEnterState17() {
        AppHost.resetInput();

        host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);

        openPanel();
        GameState.pendingVolume = MidiPlayer.vol;
    }

	public final void onUpdateState17() {

		if (isBitSet(62)) {
			MidiPlayer.vol = GameState.pendingVolume;
			MidiPlayer.setAllVolumes(MidiPlayer.volumeLevels[MidiPlayer.vol]);
			saveRecords();
			host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
		} else if (isBitSet(63)) {

			transitionPending = true;
			transitionSeed = 5;
			removeItem(45);
			removeItem(44);
			removeItem(9);
			scheduleStateWithEntry((byte) 13);
		} else if (isBitSet(15)) {
			if (GameState.pendingVolume < 4) {
				GameState.pendingVolume++;
				// The tile is shown only while GameState.pendingVolume differs from the applied
				// volume index, and it is cleared once they match again.
				if (GameState.pendingVolume != MidiPlayer.vol) {
					host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
				} else {
					host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
				}
				// Item 45 shows the levels from 1 up and item 44 shows level 0. Raising from 0
				// therefore replaces the last item instead of updating item 45.
				if (isSelectable((byte) 45)) {
					itemFrames[findSlot(45)] = (short) (GameState.pendingVolume - 2);
					setCompleted(findSlot(45), false);
				} else {
					removeLast(1);

					addItem((byte) 45, GameState.pendingVolume - 1, false, false);
				}
				MidiPlayer.playSound(15, GameState.pendingVolume);
			}
		} else if (isBitSet(14)) {
			// This branch expects item 45 to be present, which holds for every level from 1 up.
			if (GameState.pendingVolume > 1) {
				GameState.pendingVolume--;
				if (GameState.pendingVolume != MidiPlayer.vol) {
					host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
				} else {
					host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
				}
				itemFrames[findSlot(45)] = (short) (GameState.pendingVolume - 2);
				setCompleted(findSlot(45), false);
				MidiPlayer.playSound(15, GameState.pendingVolume);
			} else if (GameState.pendingVolume == 1) {
				GameState.pendingVolume--;
				if (GameState.pendingVolume != MidiPlayer.vol) {
					host.setSoftKeys(32, (byte) 62, 21, (byte) 63);
				} else {
					host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
				}
				// Going down to 0 swaps item 45 for item 44.
				removeLast(1);
				addItem((byte) 44, 0, false, false);
				MidiPlayer.playSound(15, GameState.pendingVolume);
			}
		}
	}

	public final void onEnterState18() {

		AppHost.resetInput();
		host.setSoftKeys(27, (byte) 62, 28, (byte) 63);
		openPanel();

		addItem((byte) 12, 0, false, false);
	}

	public final void onUpdateState18() {

		if (isBitSet(62)) {
			removeLast(3);
			resumePieces();
			GameState.pauseSetUp = false;
			resetBits(-1000);
			resetQueue();
			cancelAllTimers();
			GameState.hasPending = false;
			GameState.isPausedFlag = false;
			previousState = GameState.pausedState;
			// State 48 is the pass-through state entered by startCommand, which stores the
			// caller's state in GameState.exitCaller first, so a pausedState of 48 is resolved to that
			// caller.
			switch (GameState.pausedState == 48 ? GameState.exitCaller
					: GameState.pausedState) {
			case 19:
			case 41:
			case 42:
			case 43:
				switch (GameState.selectedGame) {
				case 1:
					GameState.savedMenuEntry = 1;
					break;
				case 2:
					GameState.savedMenuEntry = 2;
					break;
				case 0:
					resetGame();
					GameState.loaded = false;
					GameState.savedMenuEntry = 0;
					break;
				}
				break;
			case 29:
				if (twoPlayers) {
					clearWord();
				}
				GameState.savedMenuEntry = 1;
				break;
			case 31:
				GameState.savedMenuEntry = 2;
				break;
			case 26:
				GameState.savedMenuEntry = 1;
				break;
			case 28:
				if (twoPlayers) {
					clearWord();
				} else {
					resetScores();
				}
				GameState.savedMenuEntry = 1;
				break;
			case 27:
				if (twoPlayers) {
					clearWord();
				}
				GameState.savedMenuEntry = 1;
				break;
			case 23:
				resetGame();
				GameState.madeTopFive = false;
				GameState.loaded = false;
				GameState.savedMenuEntry = 0;
				break;
			case 25:
				if (twoPlayers) {
					clearWord();
				}

				GameState.savedMenuEntry = 1;
				break;
			case 22:
				if (isPastCheckpoint()) {
					saveCheckpoint();
					resetGame();
				} else {
					resetGame();
				}
				GameState.savedMenuEntry = 0;
				break;
			case 21:
				if (isPastCheckpoint()) {
					saveCheckpoint();
					resetGame();
				} else {
					resetGame();
				}
				GameState.savedMenuEntry = 0;
				break;
			case 35:
				switch (GameState.selectedGame) {
				case 1:
					resetScores();
					GameState.savedMenuEntry = 1;
					break;
				case 2:
					endPuzzle();
					boardScore = 0;
					GameState.savedMenuEntry = 2;
					break;
				case 0:
					resetGame();
					GameState.savedMenuEntry = 0;
					break;
				}
				break;
			case 20:
				if (GameState.selectedGame == 1) {
					GameState.savedMenuEntry = 1;
				} else {
					GameState.savedMenuEntry = 0;
				}
				break;
			case 32:
			case 33:
			case 34:
			case 40:
				if (GameState.selectedGame == 2) {
					// endTimer and burstTimer hold timer indices, and -1 means none. Both are
					// stopped before the views are reset.
					if (endTimer >= 0) {
						stopTimer(endTimer);
						endTimer = -1;
					}
					if (burstTimer >= 0) {
						stopTimer(burstTimer);
						burstTimer = -1;
					}
					endPuzzle();
					boardScore = 0;
					GameState.savedMenuEntry = 2;
				} else {
					GameState.savedMenuEntry = 1;
				}
				break;
			}
			AppHost.clearWidgets();
			enterScreen((byte) 5);
		} else if (isBitSet(63)) {
			transitionPending = true;
			transitionSeed = 5;
			removeLast(2);
			scheduleStateWithEntry((byte) 13);
		}
	}

	public final void onEnterState47() {

		Resources.unloadUnused(GameState.loadStage);

		// queuedImageCount is the number of images initQueue queued; onUpdateState47 passes it to
		// loadMore. The busy state and repaint stay on until loadMore reports that loading is complete.
		queuedImageCount = Resources.initQueue(GameState.loadStage);
		AppHost.setBusy(true);
		switch (GameState.loadTargetState) {
		case 5:
		case 36:
			// A loadCaller of 48 is resolved to the state saved in GameState.exitCaller by
			// startCommand.
			switch (GameState.loadCaller == 48 ? GameState.exitCaller
							: GameState.loadCaller) {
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
		AppHost.needsRepaint = true;
	}

	public final void onUpdateState47() {

		try {
			if (Resources.loadMore(queuedImageCount)) {
				AppHost.needsRepaint = false;
				AppHost.scene.active = false;
				AppHost.setBusy(false);
				scheduleStateWithEntry(GameState.loadTargetState);
			}
		} catch (Exception e) {
		}
	}

	public final void onEnterState48() {

		// An exitKind of -1 means nothing is pending, and onUpdateState48 then switches screens
		// directly.
		if (GameState.exitKind == -1) {
			return;
		}
		AppHost.clearWidgets();
		addItem((byte) 6, 0, false, true);
		switch (GameState.exitKind) {
		case 0:
			switch (GameState.exitCaller) {
			case 6:
			case 24:
				if (GameState.cursorY == 0) {
					int type = GameState.goingBack ? 40 : 42;
					// When going back, the sequence starts near its end, otherwise at its start.
					addItem((byte) type,
							GameState.goingBack ? Resources.getSequenceCount(type) - 2 : 1,
							GameState.goingBack, true);
				} else {
					int type = GameState.goingBack ? 41 : 43;
					addItem((byte) type,
							GameState.goingBack ? Resources.getSequenceCount(type) - 2 : 1,
							GameState.goingBack, true);
				}
				GameState.advanceRequested = false;
				return;
			default: {
				int type = GameState.goingBack ? 34 : 35;
				addItem((byte) type, GameState.goingBack ? Resources.getSequenceCount(type) - 2
						: 1, GameState.goingBack, true);
				GameState.advanceRequested = false;
				return;
			}
			}
		case 1: {
			byte commandType = mapCommandType(previousState);
			addItem(commandType, GameState.goingBack ? Resources.getSequenceCount(commandType) - 1 : 0,
					GameState.goingBack, true);
			break;
		}
		case 2: {
			int type = GameState.goingBack ? 27 : 28;
			addItem((byte) type, GameState.goingBack ? Resources.getSequenceCount(type) - 1 : 0,
					GameState.goingBack, true);
			break;
		}
		}
		GameState.advanceRequested = false;
	}

	public final void onUpdateState48() {
		if (GameState.advanceRequested || GameState.exitKind == -1) {
			AppHost.clearWidgets();
			enterScreen(GameState.exitTargetState);
		}
	}

	public final void restoreLayerSlot() {

		AppHost.layerSlot = AppHost.pendingLayerSlot;
	}

	public final void pushState() {

		clearBit(63);
		AppHost.setBusy(true);
		if (isBitSet(42) && !GameState.ready) {
			super.tick();
		}
		GameState.pausedPrevious = previousState;
		// The caller's state is remembered before state 13 is entered, so it can be restored
		// later.
		previousState = super.state;
		GameState.pausedState = super.state;
		super.state = 13;
		GameState.pauseCursor = 0;
		enterPausedState();
	}

	public final void saveAndSwitch() {

		GameState.interruptedPrevious = previousState;
		previousState = super.state;
		GameState.interruptedState = super.state;
		// The flags are handed over once and cleared, so they only affect the next result screen.
		GameState.savedTransitionPending = transitionPending;
		transitionPending = false;
		GameState.savedTransitionRunning = transitionRunning;
		transitionRunning = false;
		super.state = 12;
		enterResultScreen();
	}

	/**
	 * Freezes the current scene: remembers the running timers and the item mask,
	 * then hides every item not in that mask.
	 */
	public static final void suspendPieces() {
		// The timer mask must be read before pauseTimer(-1000), since pausing changes which timers count
		// as active.
		savedPausedTimers = allPausedFlags();
		pauseTimer(-1000);
		AppHost.layerSlot = itemCount - 1;
		for (int index = 0; index < itemCount; index++) {
			setDisabled(index, true);
		}
		AppHost.scene.suspend();
		saveQueueState();
		clearSlots();
		resetBits(-1000);
		resetQueue();
		AppHost.pushLayer();
		AppHost.redrawCount = 0;
		// resumePieces reuses this mask and savedPausedTimers, so it must only run after this method
		// has set them.
		savedCompletedMask = completedMask;
		for (int index = 0; index < itemCount; index++) {
			if ((savedCompletedMask & 1 << index) == 0) {
				setCompleted(index, true);
			}
		}
		MidiPlayer.stopPlayer();
	}

	/**
	 * Undoes {@link #suspendPieces()}: restores the items and resumes the timers
	 * whose bit is clear in the saved mask.
	 */
	public static final void resumePieces() {
		AppHost.layerSlot = -1;
		disabledMask = 0;
		// Items are shown again only where their bit is clear in the same mask suspendPieces used
		// to hide them.
		for (int index = 0; index < itemCount; index++) {
			if ((savedCompletedMask & 1 << index) == 0) {
				setCompleted(index, false);
			}
		}
		AppHost.scene.resume();
		clearSlots();
		resetBits(-1000);
		resetQueue();
		restoreQueueState();
		AppHost.popLayer();
		// The 15 matches the number of timer slots in timers and timerPaused.
		for (int index = 0; index < 15; index++) {
			if ((savedPausedTimers & 1 << index) == 0) {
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
		TextItem text = (TextItem) AppHost.getWidget(panel, 0);
		if (text != null && text.isTextOverflowing()) {
			Widget thumb = (GradientBox) AppHost.getWidget(panel, 1);
			Widget track = (SpriteImage) AppHost.getWidget(panel, 2);
			Widget upArrow = (SpriteImage) AppHost.getWidget(panel, 3);
			Widget downArrow = (SpriteImage) AppHost.getWidget(panel, 4);
			int lineHeight = getFontHeight(text.font);
			int maxLines = text.getLineCount() - text.bounds.getHeight() / lineHeight;
			int scrolledLines = -text.scrollOffset / lineHeight;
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
			if (step == 0 & dirty) {
				step = 1;
				dirty = false;
			} else if (step == 0) {
				dirty = true;
			}
			// Clamps so the thumb never shrinks below GameState.minThumbHeight. On a backward step
			// it lands exactly on the minimum.
			if (thumb.bounds.getHeight() + direction * step < GameState.minThumbHeight) {
				step = thumb.bounds.getHeight() - GameState.minThumbHeight;
			}
			thumb.resizeTo(thumb.bounds.getWidth(), thumb.bounds.getHeight() + direction * step);
			track.moveTo(track.bounds.left, thumb.bounds.bottom);
			upArrow.setActive(text.scrolling);
			downArrow.setActive(text.scrollable);
		}
	}

	public final void updateSidePanel() {
		// Uses panel 7 when item 7 is present, otherwise panel 8. Nothing changes while the text
		// fits.
		int panel = findSlot(7) < 0 ? 8 : 7;
		TextItem text = (TextItem) AppHost.getWidget(panel, 0);
		if (!text.isTextOverflowing()) {
			return;
		}
		Widget upArrow = (SpriteImage) AppHost.getWidget(panel, 1);
		Widget downArrow = (SpriteImage) AppHost.getWidget(panel, 2);
		upArrow.setActive(text.scrolling);
		downArrow.setActive(text.scrollable);
	}

	/**
	 * Builds two lines of "label....value", padding each label with dots until the
	 * line no longer fits the given width.
	 */
	public static final byte[] buildScoreLines(int firstLabel, int firstValue, int secondLabel, int secondValue, Rect rect, byte font) {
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
			GameState.choiceCursor = GameState.choiceCursor == 0 ? count - 1 : GameState.choiceCursor - 1;
			break;
		case 1:
			GameState.choiceCursor = GameState.choiceCursor == count - 1 ? 0 : GameState.choiceCursor + 1;
			break;
		}
		// When GameState.shownPlayer is 1, the index equal to GameState.playerOnePick is skipped by taking one
		// more step in the same direction.
		if (GameState.shownPlayer == 1 && GameState.choiceCursor == GameState.playerOnePick) {
			switch (direction) {
			case -1:
				GameState.choiceCursor = GameState.choiceCursor == 0 ? count - 1 : GameState.choiceCursor - 1;
				break;
			case 1:
				GameState.choiceCursor = GameState.choiceCursor == count - 1 ? 0 : GameState.choiceCursor + 1;
				break;
			}
		}
	}

	public static final int avatarNameId(int slot) {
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

		// The sprite and text of each entry sit in pairs in panel 46, and ruleVariant counts from
		// 1. Calls must alternate, or the label drifts 3 pixels on each repeated call.
		if (!raised) {
			((SpriteImage) AppHost.getWidget(46, 2 * (ruleVariant - 1)))
					.setSpriteCode(65582);
			((TextItem) AppHost.getWidget(46,
					2 * (ruleVariant - 1) + 1)).moveBy(0, -3);
		} else {
			((SpriteImage) AppHost.getWidget(46, 2 * (ruleVariant - 1)))
					.setSpriteCode(131118);
			((TextItem) AppHost.getWidget(46,
					2 * (ruleVariant - 1) + 1)).moveBy(0, 3);
		}
	}

	/**
	 * Shows the next of the four hint frames on item 36.
	 */
	public final void advanceHintFrame() {
		if (findSlot(36) == PARAM_EMPTY) {
			return;
		}
		switch (GameState.hintStep) {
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
		// Cycles hintStep 0 to 3, showing frames 6, 10, 1 and 14 in turn.
		GameState.hintStep++;
		GameState.hintStep %= 4;
	}

	public final void startHintCycle() {

		GameState.hintStep = 0;
		addItem((byte) 36, 0, false, false);
		// A hintTimer of -1 means no timer yet. A running timer is reset instead of starting a
		// second one.
		if (hintTimer == -1 || hintTimer >= 0 && !isTimerRunning(hintTimer)) {
			hintTimer = startTimer(5000, 84, true);
			resumeTimer(hintTimer);
		} else {
			resetTimer(hintTimer);
		}
	}

	public final void startCommand(int exitKind, byte targetState, boolean goingBack) {

		// GameState.exitCaller must hold the current state before state 48 is scheduled, because the
		// handlers of state 48 switch on it.
		GameState.exitKind = exitKind;
		GameState.exitCaller = super.state;
		GameState.exitTargetState = targetState;
		GameState.goingBack = goingBack;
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
			// When going back, type 15 starts on its last frame.
			if (GameState.goingBack) {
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
			if (GameState.selectedGame == 1) {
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
		addItem((byte) type, start, GameState.goingBack, true);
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
			if (GameState.goingBack) {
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
			return playerOneScore == playerTwoScore ? (byte) 15 : (byte) 7;
		case 29:
			return GameState.goingBack ? (byte) 14 : (byte) 15;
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
		// Cells are numbered row by row, seven to a row. For example, with gridWidth 136 each
		// column is 20 wide, and cell 9 sits in column 2, row 1.
		int width = (gridWidth + 4) / 7;
		int height = gridHeight - 1;
		int x = gridLeft + cell % 7 * width;
		int y = gridTop + cell / 7 * height;
		TextBlock textBlock = new TextBlock((short) x, (short) y, (short) (width - 4), (short) (height + 1), (byte) 1, (byte) 0, 1);

		// Only the first wordLetters.length entries of pickedCells are searched, so pickedCells must
		// be at least that long.
		for (int slot = 0; slot < wordLetters.length; ++slot) {
			if (pickedCells[slot] != cell) {
				continue;
			}
			filled = true;
			break;
		}
		int index = AppHost.widgetCount;

		// Searches from the top for a plain letter (image 393300) already drawn at this cell. It
		// is removed only if the cell is not filled.
		while (--index >= 0) {
			if (AppHost.widgets[index].bounds.left != x ||
					AppHost.widgets[index].bounds.top != y ||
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
		textBlock.appendChar(gridLetters[cell], (byte) 2, (boardLevel <= 2 && (!filled || found)) ? 720980 : 393300);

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
		int width = (gridWidth + 4) / 7;
		int height = gridHeight - 1;
		int x = gridLeft + cell % 7 * width;
		int y = gridTop + cell / 7 * height;
		TextBlock textBlock = new TextBlock((short) x, (short) y, (short) (width - 4), (short) (height + 1), (byte) 1, (byte) 0, 1);

		textBlock.appendChar(gridLetters[cell], (byte) 2, 720980);
		AppHost.addWidget(textBlock);
		AppHost.busy = false;
	}

	/**
	 * Plays a firework burst around a grid cell.
	 */
	public static final void burstAtCell(int cell) {
		int width = (gridWidth + 4) / 7;
		int height = gridHeight - 1;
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

		int x = MENU_LAYOUT[index][0];
		int y = MENU_LAYOUT[index][1];
		// The burst covers 30 by 70 pixels centred on the menu point.
		Fireworks fireworks = new Fireworks(new Rect(x - 15, y - 35, x + 15,
				y + 35), 100, 1);
		fireworks.setColors(16641383, 16641383);
		fireworks.spawnPending = true;
		fireworks.finished = false;
		fireworks.mode = 0;
		AppHost.addWidget(fireworks);
	}

	public final void onEnterState12() {
		enterResultScreen();
	}

	public final void onEnterState13() {
		enterPausedState();
	}

	public final void onEnterState9() {
		GameState.vibrate = false;
		AppHost.resetInput();
		host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
		// Item 27 opens the panel and is followed by item 26, whose layout shows the help title 36
		// and text 37 for the main-menu entry that is still selected.
		openDetail();
	}

	public final void onUpdateState9() {
		if (isBitSet(63)) {
			// The main menu opens again on its third entry, Help.
			GameState.savedMenuEntry = 2;
			startCommand(2, (byte) 4, false);
			return;
		}
		if (isBitSet(46)) {
			scrollText(-1, 105);
		}
		if (isBitSet(47)) {
			scrollText(1, 105);
		}
	}

	public final void onEnterState10() {
		GameState.vibrate = false;
		AppHost.resetInput();
		host.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
		// The same panel as Help; its layout shows title 38 and the version text 39.
		openDetail();
	}

	public final void onUpdateState10() {
		if (isBitSet(63)) {
			GameState.savedMenuEntry = 3;
			startCommand(2, (byte) 4, false);
			return;
		}
		if (isBitSet(46)) {
			scrollText(-1, 105);
		}
		if (isBitSet(47)) {
			scrollText(1, 105);
		}
	}

	public final void onEnterState11() {
		GameState.vibrate = false;
		AppHost.resetInput();
		host.setSoftKeys(27, (byte) 62, 28, (byte) 63);
		// The message item shows the question 49 with item 57 under it.
		openPanel();
	}

	public final void onUpdateState11() {
		if (isBitSet(62)) {
			CMIDlet.instance.destroyApp(true);
		} else if (isBitSet(63)) {
			// Back to the main menu on its last entry, Exit.
			GameState.savedMenuEntry = 4;
			startCommand(1, (byte) 4, false);
		}
	}

	public final void onEnterState19() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		// The rules text of the chosen game comes from the menu entry still selected: 6 race, 8
		// letter board, 10 and 11 hangman for one and two players.
		openDetail();
	}

	public final void onUpdateState19() {
		if (isBitSet(62)) {
			switch (GameState.selectedGame) {
			case 0:
				startCommand(2, (byte) 20, false);
				break;
			case 1:
				// Two players first choose their avatars; one player chooses a topic.
				startCommand(2, twoPlayers ? (byte) 20 : (byte) 26, false);
				break;
			case 2:
				startCommand(2, (byte) 31, false);
				break;
			default:
				break;
			}
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		if (isBitSet(46)) {
			scrollText(-1, 105);
		}
		if (isBitSet(47)) {
			scrollText(1, 105);
		}
	}

	public final void onEnterState20() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(22, (byte) 62, 26, (byte) 63);
		// choiceCursor is the choice under the cursor, shownPlayer the player choosing: 0 is the first player (and
		// the only one in the race), 1 the second player, who cannot take the first one's pick.
		GameState.choiceCursor = 0;
		GameState.shownPlayer = 0;
		GameState.currentPlayer = 0;
		GameState.choice = GameState.choiceCursor;
		addItem((byte) 6, 0, false, true);
		addItem((byte) 8, 0, false, true);
	}

	public final void onUpdateState20() {
		if (isBitSet(62)) {
			if (GameState.shownPlayer == 0) {
				// The first player's pick: playerOnePick for the panels, the avatar for the sprites and
				// the pick for the word-entry text, raceAvatar for the race poses.
				GameState.playerOnePick = GameState.choiceCursor;
				GameState.playerOneAvatar = GameState.choiceCursor;
				GameState.firstPick = GameState.choiceCursor;
				GameState.raceAvatar = GameState.choiceCursor;
				if (GameState.selectedGame == 1 && twoPlayers) {
					// The second player picks next, starting on the first free choice.
					GameState.shownPlayer = 1;
					GameState.currentPlayer = 1;
					if (GameState.choiceCursor == GameState.playerOnePick) {
						moveSelection(1, 4);
					}
					GameState.choice = GameState.choiceCursor;
					MidiPlayer.playSound(14, MidiPlayer.vol);
					removeLast(1);
					addItem((byte) 8, Resources.getSequenceCount(8) - 1, false, false);
					return;
				}
			} else {
				GameState.playerTwoPick = GameState.choiceCursor;
				GameState.playerTwoAvatar = GameState.choiceCursor;
				GameState.secondPick = GameState.choiceCursor;
			}
			if (GameState.selectedGame == 1) {
				// The first player types the first secret word.
				GameState.shownPlayer = 0;
				GameState.currentPlayer = 0;
				startCommand(1, hangmanTutorialPending ? (byte) 42 : (byte) 25, false);
			} else {
				GameState.shownPlayer = 0;
				startCommand(1, (byte) 21, false);
			}
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		if (isBitSet(14) || isBitSet(15)) {
			// The race has two runners; hangman has four avatars.
			moveSelection(isBitSet(14) ? -1 : 1, GameState.selectedGame == 1 ? 4 : 2);
			GameState.choice = GameState.choiceCursor;
			MidiPlayer.playSound(14, MidiPlayer.vol);
			// The pick panel is laid out again on its last frame with the new choice.
			removeLast(1);
			addItem((byte) 8, Resources.getSequenceCount(8) - 1, false, false);
			return;
		}
		if (isBitSet(46) || isBitSet(47)) {
			updateSidePanel();
		}
	}

	public final void onEnterState21() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 1;
		// From the race (a won stage) the race items are still on screen.
		AppHost.clearWidgets();
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		// Shows the rule text of the stage, or the stage strip (item 46) once the race has been
		// finished.
		openDetail();
	}

	public final void onUpdateState21() {
		if (isBitSet(62)) {
			// The first race starts with its tutorial.
			startCommand(2, raceTutorialPending ? (byte) 41 : (byte) 22, false);
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		if (raceCompleted && hasEnded((byte) 46) && findSlot(46) >= 0
				&& AppHost.getWidget(46, 2 * (ruleVariant - 1)) instanceof SpriteImage) {
			SpriteImage current = (SpriteImage) AppHost.getWidget(46, 2 * (ruleVariant - 1));
			// The first time the strip is complete, every stage gets its plain icon and the
			// current stage is raised.
			if (current.imageIndex != 46 || current.spriteIndex != 1) {
				for (int stage = 0; stage < 10; stage++) {
					Widget icon = AppHost.getWidget(46, 2 * stage);
					if (icon instanceof SpriteImage && ((SpriteImage) icon).imageIndex != 46) {
						((SpriteImage) icon).setSpriteCode(65582);
					}
				}
				setHighlight(true);
			}
			if (isBitSet(14) || isBitSet(15)) {
				setHighlight(false);
				if (isBitSet(14)) {
					ruleVariant = ruleVariant == 1 ? 10 : ruleVariant - 1;
				} else {
					ruleVariant = ruleVariant == 10 ? 1 : ruleVariant + 1;
				}
				setHighlight(true);
				MidiPlayer.playSound(14, MidiPlayer.vol);
			}
			return;
		}
		if (isBitSet(46)) {
			scrollText(-1, 105);
		}
		if (isBitSet(47)) {
			scrollText(1, 105);
		}
	}

	public final void onEnterState22() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 1;
		// From the tutorial its pages are still on screen.
		AppHost.clearWidgets();
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		GameState.roundOver = false;
		GameState.inputActive = false;
		startRound();
		// At the end of item 47 the track, the runners and the question input are added.
		addItem((byte) 6, 0, false, true);
		addItem((byte) 47, 0, false, true);
		MidiPlayer.play(7, -1, true);
	}

	public final void onUpdateState22() {
		if (isBitSet(63)) {
			pushState();
			return;
		}
		// Keys count only while a question waits for its answer: not during the hit or miss cue,
		// and only once the input is laid out (the choices leave inputActive alone).
		if (findSlot(52) >= 0 || findSlot(53) >= 0) {
			return;
		}
		if (getStageType() == 2 ? findSlot(17) < 0 || AppHost.getWidget(17, optionCount) == null
				: !GameState.inputActive) {
			return;
		}
		if (isBitSet(62)) {
			// The hit or miss cue that checkAnswer adds leads on: next question, next stage (21)
			// or the end (23).
			checkAnswer();
		} else if ((isBitSet(14) || isBitSet(15)) && getStageType() == 2 && optionCount > 0) {
			if (isBitSet(14)) {
				selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
			} else {
				selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
			}
			// The choices are registered left to right, the cursor after them.
			Widget choice = AppHost.getWidget(17, selectedOption);
			Widget marker = AppHost.getWidget(17, optionCount);
			if (choice != null && marker != null) {
				marker.moveTo(choice.bounds.left, marker.bounds.top);
				AppHost.invalidate(marker);
			}
			MidiPlayer.playSound(14, MidiPlayer.vol);
		}
	}

	public final void onPrepareState22() {
		MidiPlayer.stopPlayer();
		MidiPlayer.currentSound = -1;
		// The runners' places, as saveRaceState keeps them: after the fourth miss the race goes
		// on in state 23, and the lose pose starts where the player's runner stands.
		if (findSlot(49) >= 0 && findSlot(50) >= 0 && findSlot(51) >= 0) {
			slider49Frame = 3 * (itemFrames[findSlot(49)] / 3);
			slider50Frame = (itemFrames[findSlot(50)] >> 1) << 1;
			slider51Frame = (itemFrames[findSlot(51)] >> 1) << 1;
		}
	}

	public final void onEnterState23() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		// The race is over, won or lost: no save is left to continue.
		endGame();
		// The result animation started by the race goes on. madeTopFive tells whether the score makes
		// the top five of raceScores.
		GameState.madeTopFive = false;
		for (int i = 0; i < 5 && !GameState.madeTopFive; i++)
			if (score >= raceScores[i]) GameState.madeTopFive = true;
	}

	public final void onUpdateState23() {
		if (isBitSet(62)) {
			AppHost.clearWidgets();
			if (GameState.madeTopFive) {
				enterScreen((byte) 35);
			} else {
				// Name entry resets the race after storing the score; without it the race is
				// reset here.
				resetGame();
				GameState.madeTopFive = false;
				enterScreen((byte) 37);
			}
		} else if (isBitSet(63)) {
			pushState();
		}
	}

	public final void onEnterState24() {
		GameState.vibrate = false;
		AppHost.clearWidgets();
		host.setSoftKeys(22, (byte) 62, 21, (byte) 63);
		addItem((byte) 6, 0, false, true);

		GameState.menuPage = 3;

		GameState.menuEntry = GameState.savedMenuEntry;
		switch (GameState.exitKind) {
			case 0:
				addItem((byte) 40, 0, false, true);
				break;
			default:
				addItem(GameState.menuEntry == 0 ? (byte) 37 : (byte) 38, 0, false, true);
		}

		startHintCycle();
	}

	public final void onUpdateState24() {
		if (isBitSet(13)) {
			if (GameState.menuEntry == 1)
				setReversed(findSlot(39), true);
			else
				setReversed(findSlot(39), false);

			GameState.menuEntry = GameState.menuEntry + 1 & 1;
			setItemFrame((byte) 39, GameState.menuEntry == 1 ? 0 : 1);
			setCompleted(findSlot(39), false);
			MidiPlayer.playSound(14, MidiPlayer.vol);

		} else if (isBitSet(12)) {
			if (GameState.menuEntry == 1)
				setReversed(findSlot(39), true);
			else
				setReversed(findSlot(39), false);

			GameState.menuEntry = GameState.menuEntry - 1 & 1;
			setItemFrame((byte) 39, GameState.menuEntry == 1 ? 0 : 1);
			setCompleted(findSlot(39), false);
			MidiPlayer.playSound(14, MidiPlayer.vol);

		} else if (isBitSet(62)) {
			switch (ACTION_TABLE[GameState.menuPage][GameState.menuEntry]) {
				case 10:
				case 11:
					// twoPlayers marks the two-player game. Both games start with no words, no
					// scores and the first player.
					GameState.selectedGame = 1;
					twoPlayers = ACTION_TABLE[GameState.menuPage][GameState.menuEntry] == 11;
					resetScores();
					titleText = null;
					bodyText = null;
					GameState.currentPlayer = 0;
					GameState.shownPlayer = 0;
					startCommand(0, (byte) 19, false);
					break;
				default:
					break;
			}
			return;
		} else if (isBitSet(63)) {
			removeLast(3);
			startCommand(0, (byte) 5, true);
			// The play menu opens again on its second entry, the hangman game.
			GameState.savedMenuEntry = 1;
			return;
		}

		if (isBitSet(84))
			advanceHintFrame();
	}

	public final void onEnterState25() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		// finishRound hands over with the last word still on screen.
		AppHost.clearWidgets();
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		// The message names the player whose turn it is.
		GameState.shownPlayer = GameState.currentPlayer;
		openPanel();
	}

	public final void onUpdateState25() {
		if (isBitSet(62)) {
			// A player without a word from the other one types a word for the other first.
			boolean typed = GameState.currentPlayer == 0 ? titleText != null : bodyText != null;
			startCommand(1, typed ? (byte) 27 : (byte) 29, false);
		} else if (isBitSet(63)) {
			pushState();
		}
	}

	public final void onEnterState26() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(22, (byte) 62, 26, (byte) 63);
		// buttonCursor is the topic under the marker; the buttons open with the last topic highlighted.
		GameState.buttonCursor = topicIndex;
		openDetail();
	}

	public final void onUpdateState26() {
		if (isBitSet(62)) {
			topicIndex = GameState.buttonCursor;
			if (hangmanTutorialPending) {
				startCommand(2, (byte) 42, false);
			} else {
				startCommand(2, twoPlayers ? (byte) 25 : (byte) 27, false);
			}
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		// The buttons are laid out only once item 30 has reached its last frame.
		if (findSlot(30) < 0 || AppHost.getWidget(30, 5) == null) {
			return;
		}
		if (isBitSet(12) || isBitSet(13)) {
			if (isBitSet(12)) {
				GameState.buttonCursor = GameState.buttonCursor == 0 ? 4 : GameState.buttonCursor - 1;
			} else {
				GameState.buttonCursor = GameState.buttonCursor == 4 ? 0 : GameState.buttonCursor + 1;
			}
			Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.buttonCursor)).bounds;
			Widget marker = (SpriteImage) AppHost.getWidget(30, 5);
			marker.moveTo(
					rect.left - (marker.bounds.getWidth() - rect.getWidth() >> 1),
					rect.top - (marker.bounds.getHeight() - rect.getHeight() >> 1));
			MidiPlayer.playSound(14, MidiPlayer.vol);
		}
	}

	public final void onEnterState27() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 2;
		// From the tutorial its pages are still on screen.
		AppHost.clearWidgets();
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		GameState.isPausedFlag = false;
		GameState.roundActive = true;
		if (twoPlayers) {
			// Two players: the current player guesses the word the other one typed.
			GameState.shownPlayer = GameState.currentPlayer;
			GameState.finished = false;
			startPlayerWord();
		} else if (previousState == 16 || GameState.exitCaller != 40) {
			// A new game (after the level message the next word is already loaded).
			GameState.finished = false;
			startWordGame(1843 + topicIndex * 30);
		}
		// Item 59 adds the word, the guessed letters, the input and the gallows at its end.
		addItem((byte) 6, 0, false, true);
		addItem((byte) 59, 0, false, true);
		addItem((byte) 60, 0, false, true);
	}

	public final void onUpdateState27() {
		if (isBitSet(63)) {
			pushState();
			return;
		}
		// In the two-player game a lost word ends the turn once its animation is over.
		if (twoPlayers && isSelectable((byte) 67) && hasEnded((byte) 67)) {
			removeItem(67);
			if (GameState.currentPlayer == 0) {
				GameState.currentPlayer++;
				startPlayerWord();
				scheduleStateWithEntry((byte) 25);
			} else {
				AppHost.clearWidgets();
				scheduleStateWithEntry((byte) 28);
			}
			return;
		}
		// A guess counts only while the input is shown and the word is still open.
		if (isBitSet(62) && !GameState.finished && findSlot(66) < 0 && findSlot(67) < 0
				&& AppHost.getWidget(61, 2) instanceof TextEditor) {
			guessLetter();
		}
	}

	public final void onEnterState28() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		if (twoPlayers) {
			// Both scores: a tie is a message panel, otherwise the winner's panel.
			AppHost.clearWidgets();
			if (playerOneScore == playerTwoScore) {
				openPanel();
			} else {
				addItem((byte) 6, 0, false, true);
				addItem((byte) 69, 0, false, true);
			}
		} else {
			// One player: the lost word and the score stay on screen. madeTopFive tells whether the
			// score makes the top five of hangmanScores.
			GameState.madeTopFive = false;
			for (int i = 0; i < 5 && !GameState.madeTopFive; i++)
				if (hangmanScore >= hangmanScores[i]) GameState.madeTopFive = true;
		}
	}

	public final void onUpdateState28() {
		if (isBitSet(62)) {
			if (twoPlayers) {
				// Back to the hangman menu, on the two-player entry.
				resetScores();
				titleText = null;
				bodyText = null;
				GameState.currentPlayer = 0;
				GameState.shownPlayer = 0;
				GameState.savedMenuEntry = 1;
				startCommand(1, (byte) 24, false);
			} else {
				AppHost.clearWidgets();
				if (GameState.madeTopFive) {
					enterScreen((byte) 35);
				} else {
					resetScores();
					GameState.madeTopFive = false;
					enterScreen((byte) 38);
				}
			}
		} else if (isBitSet(63)) {
			pushState();
		}
	}

	public final void onEnterState29() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		// OK shows once a word is typed.
		host.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
		GameState.shownPlayer = GameState.currentPlayer;
		// The editor of item 68 takes the keys.
		GameState.selection = 0;
		openPanel();
	}

	public final void onUpdateState29() {
		byte[] word = null;
		TextEditor editor = null;
		if (findSlot(68) >= 0) {
			for (int i = 0; AppHost.getWidget(68, i) != null; i++) {
				if (AppHost.getWidget(68, i) instanceof TextEditor) {
					editor = (TextEditor) AppHost.getWidget(68, i);
					break;
				}
			}
		}
		if (editor != null) {
			word = editor.getData();
			if (word.length > 0) {
				host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
			} else {
				host.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
			}
		}
		if (isBitSet(62) && word != null && word.length > 0) {
			// The first player's word is guessed by the second player, and the other way round.
			if (GameState.currentPlayer == 0) {
				titleText = word;
			} else {
				bodyText = word;
			}
			editor.dispose();
			GameState.currentPlayer = GameState.currentPlayer == 0 ? 1 : 0;
			startCommand(1, (byte) 25, false);
		} else if (isBitSet(63)) {
			pushState();
		}
	}

	public final void onEnterState31() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(22, (byte) 62, 26, (byte) 63);
		// buttonCursor is the button under the marker: 0 easy, 1 normal, 2 hard.
		GameState.buttonCursor = 0;
		openDetail();
	}

	public final void onUpdateState31() {
		if (isBitSet(62)) {
			// The choice is the column of the time and bonus tables. A new game starts on level 1
			// with no words and no score.
			boardDifficulty = GameState.buttonCursor;
			boardLevel = 1;
			wordsFound = 0;
			boardScore = 0;
			startCommand(2, boardTutorialPending ? (byte) 43 : (byte) 34, false);
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		if (findSlot(30) < 0 || AppHost.getWidget(30, 3) == null) {
			return;
		}
		if (isBitSet(12) || isBitSet(13)) {
			if (isBitSet(12)) {
				GameState.buttonCursor = GameState.buttonCursor == 0 ? 2 : GameState.buttonCursor - 1;
			} else {
				GameState.buttonCursor = GameState.buttonCursor == 2 ? 0 : GameState.buttonCursor + 1;
			}
			Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.buttonCursor)).bounds;
			Widget marker = (SpriteImage) AppHost.getWidget(30, 3);
			marker.moveTo(
					rect.left - (marker.bounds.getWidth() - rect.getWidth() >> 1),
					rect.top - (marker.bounds.getHeight() - rect.getHeight() >> 1));
			MidiPlayer.playSound(14, MidiPlayer.vol);
		}
	}

	public final void onEnterState34() {
		GameState.vibrate = true;
		GameState.pauseMenuKind = 0;
		AppHost.resetInput();
		host.setSoftKeys(20, (byte) 62, 26, (byte) 63);
		// The level text: 109 before the first word, 110 for level 2.
		openDetail();
	}

	public final void onUpdateState34() {
		if (isBitSet(62)) {
			// The board loads the page of the level: onEnterState32 tells them apart by wordsFound.
			startCommand(2, (byte) 32, false);
			return;
		} else if (isBitSet(63)) {
			pushState();
			return;
		}
		if (isBitSet(46)) {
			scrollText(-1, 105);
		}
		if (isBitSet(47)) {
			scrollText(1, 105);
		}
	}
}
