import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.notNullValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;

/** Letter board (game 2), with the pause menu, the interrupt screen and name entry played on it. */
@RunWith(FreshApp.class)
public class BoardTest {

    /** Faults found at the end of a test that goes on past them. */
    @Rule
    public final ErrorCollector faults = new ErrorCollector();

    /**
     * Play menu, Letter Board, its intro, Easy, the tutorial pages (first time), the level intro,
     * then the board. skip: Select while the grid is being revealed; else wait for it.
     */
    static void startBoard(boolean skip) throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("Letter Board", Phone.focused());
        Phone.press(Phone.FIRE, 19);
        Phone.press(Phone.LEFT_SOFT, 31);
        Phone.press(Phone.LEFT_SOFT);
        Phone.settle();
        while (Phone.state() == 43)
            Phone.press(Phone.LEFT_SOFT);
        Phone.until(34);
        Phone.key(Phone.LEFT_SOFT);
        Phone.entered(32);
        reveal(skip);
    }

    /** The letters still appear diagonal by diagonal (item 74 runs). */
    static boolean revealing() {
        return FontMetrics.isSelectable((byte) 74) && !FontMetrics.hasEnded((byte) 74) && !FontMetrics.isCompleted((byte) 74);
    }

    /** The status bar (item 71) has come up; the board ignores keys until then. */
    static boolean statusShown() {
        return !(FontMetrics.isSelectable((byte) 71) && !FontMetrics.hasEnded((byte) 71) && !FontMetrics.isCompleted((byte) 71));
    }

    /** The reveal of a new grid: skipped with Select late in it, or watched to its end. */
    static void reveal(boolean skip) {
        for (int i = 0; i < 100 && !(revealing() && statusShown()); i++)
            Phone.frame(Phone.FRAME);
        assertTrue("the grid is revealed", revealing());
        for (int i = 0; skip && i < 100 && FontMetrics.itemFrames[FontMetrics.findSlot(74)] < 35; i++)
            Phone.frame(Phone.FRAME);
        if (skip)
            Phone.key(Phone.LEFT_SOFT);
        for (int i = 0; i < 200 && revealing(); i++)
            Phone.frame(Phone.FRAME);
        assertFalse(revealing());
        Phone.settle();
        assertEquals("the whole grid is shown", 49, gridLetters());
    }

    /** The letters in the grid's slot (item 70). */
    static int gridLetters() {
        java.util.Set<Widget> letters = new java.util.HashSet<Widget>();
        int slot = FontMetrics.findSlot(70);
        for (int k = 0; k < AppHost.slotCounts[slot]; k++)
            if (AppHost.widgetGrid[slot][k] instanceof TextBlock)
                letters.add(AppHost.widgetGrid[slot][k]);
        return letters.size();
    }

    /** Moves the cursor to cell (arrows, the board wraps) and presses Select there. */
    static void pick(int cell) {
        for (int i = 0; i < 7 && FontMetrics.cursorCell / 7 != cell / 7; i++)
            Phone.press(Phone.DOWN);
        for (int i = 0; i < 7 && FontMetrics.cursorCell != cell; i++)
            Phone.press(Phone.RIGHT);
        assertEquals("the cursor moves to cell " + cell, cell, FontMetrics.cursorCell);
        Phone.press(Phone.FIRE);
    }

    /** Finds the hidden word (the player reads it off the strip and the grid); returns the clock then. */
    static int findWord() {
        int[] cells = FontMetrics.wordCells.clone();
        for (int i = cells.length; --i >= 0;)
            pick(cells[i]);
        return clock();
    }

    /** Select ends the fireworks; the next word comes up. */
    static void nextWord(boolean skip) {
        Phone.key(Phone.LEFT_SOFT);
        for (int i = 0; i < 20 && Phone.state() == 32 && !revealing(); i++)
            Phone.frame(Phone.FRAME);
        if (Phone.state() == 32)
            reveal(skip);
    }

    static String word() {
        return new String(FontMetrics.wordLetters);
    }

    /** The picked letters drawn over the grid (AppHost's main list; drawCell's plain letter, 393300). */
    static int markedCells() {
        int n = 0;
        for (int i = 0; i < AppHost.widgetCount; i++)
            if (AppHost.widgets[i] instanceof TextBlock && ((TextBlock) AppHost.widgets[i]).imageIds[0] == 393300)
                n++;
        return n;
    }

    /** Two sparks of a burst on the board take different directions. */
    static boolean sparksFlyApart() {
        for (int w = 0; w < AppHost.widgetCount; w++)
            if (AppHost.widgets[w] instanceof Fireworks) {
                Fireworks f = (Fireworks) AppHost.widgets[w];
                for (int i = 1; i < f.count; i++)
                    if ((long) f.velocityX[0] * f.velocityY[i] != (long) f.velocityX[i] * f.velocityY[0])
                        return true;
            }
        return false;
    }

    static int clock() {
        return FontMetrics.secondsLeft;
    }

    static void waitSeconds(int s) {
        Phone.frames(s * 1000 / Phone.FRAME);
    }

    @Test
    public void aFoundWordScoresByTheTimeLeftAndTheNextWordFollows() throws Exception {
        startBoard(false);
        String first = word();
        Phone.assertShows("(?m)^" + first.replaceAll("(.)", "$1 ") + "?$");
        Phone.assertShows("(?m)^60$");
        int[] cells = FontMetrics.wordCells.clone();
        boolean[] inWord = new boolean[49];
        for (int c : cells)
            inWord[c] = true;
        int[] wrong = new int[cells.length + 1];
        for (int c = 0, n = 0; n < wrong.length; c++)
            if (!inWord[c])
                wrong[n++] = c;
        for (int i = 0; i < cells.length; i++)
            pick(wrong[i]);
        assertEquals("a full list of wrong cells is no find", 0, FontMetrics.wordsFound);
        pick(wrong[cells.length]);
        assertEquals("a full list takes no more cells", wrong[cells.length - 1], FontMetrics.pickedCells[cells.length - 1]);
        for (int i = 0; i < cells.length; i++)
            pick(wrong[i]);
        assertEquals("Select on a picked cell drops it", 49, FontMetrics.pickedCells[0]);
        assertEquals(0, FontMetrics.boardScore);

        int left = findWord();
        assertEquals(1, FontMetrics.wordsFound);
        assertEquals("40 points and 1 per 20 s left", 40 + left / 20, FontMetrics.boardScore);
        assertEquals("the found word is marked", first.length(), markedCells());
        Phone.frames(3); // the sparks start with the burst's 100 ms timer
        assertTrue("its letters burst into sparks that fly apart", sparksFlyApart());
        nextWord(false);
        assertEquals(32, Phone.state());
        assertFalse("a new word", first.equals(word()));
        assertEquals("no marked cell of the last word is left", 0, markedCells());
        Phone.assertShows("(?m)^1$");
        assertEquals("a full clock for the new word", 60, clock());

        StringBuilder board = new StringBuilder(); // what the player reads on the grid
        for (int i = 0; i < 49; i++)
            board.append(FontMetrics.gridLetters[i]);
        assertEquals("the hidden word does not stand out by its case", board.toString().toLowerCase(), board.toString());
    }

    @Test
    public void everyKeyOnTheBoardTakesEffectBetweenClockTicksAndAfterSelect() throws Exception {
        startBoard(true);
        for (int i = 0; i < 21; i++) { // a key every frame, over a clock tick (1 s) and a Select
            int cell = FontMetrics.cursorCell;
            Phone.key(i == 18 ? Phone.FIRE : Phone.RIGHT);
            Phone.frame(Phone.FRAME);
            if (i != 18)
                assertEquals("Right in frame " + i, (cell + 1) % 7 + cell / 7 * 7, FontMetrics.cursorCell);
        }
    }

    @Test
    public void theClockRunningOutEndsTheGame() throws Exception {
        startBoard(false);
        int start = clock();
        waitSeconds(5);
        assertEquals("the clock runs once the board is revealed", start - 5, clock());
        waitSeconds(start);
        assertEquals(33, Phone.state());
        Phone.settle();
        Phone.press(Phone.FIRE, 39);
        assertEquals(MenusTest.DEFAULT_C, Phone.tableOnScreen());
    }

    @Test
    public void levelTwoStartsAfterEightWordsWithAClueAndMoreTime() throws Exception {
        startBoard(true);
        for (int n = 1; n <= 8; n++) {
            findWord();
            assertEquals(n, FontMetrics.wordsFound);
            nextWord(true);
            if (n == 4) {
                Phone.until(40);
                Phone.assertShows("Halfway through level 1");
                Phone.key(Phone.LEFT_SOFT);
                Phone.entered(32);
                reveal(true);
            }
        }
        Phone.until(34);
        Phone.assertShows("Level 2");
        Phone.key(Phone.LEFT_SOFT);
        Phone.entered(32);
        reveal(true);
        assertEquals(2, FontMetrics.boardLevel);
        String clue = new String(Resources.getAuxChunk(FontMetrics.wordCardId + 1));
        Phone.assertShows(java.util.regex.Pattern.quote(clue));
        assertTrue("a level-2 word", FontMetrics.wordCardId >= 2043);
        assertEquals("80 s at level 2", 80, clock());
        int before = FontMetrics.boardScore;
        int left = findWord();
        assertEquals("60 points and 3 per 20 s left, halved", before + 60 + left / 20 * 3 / 2, FontMetrics.boardScore);
        assertTrue("the clue stays above the grid", FontMetrics.activeText.bounds.bottom <= FontMetrics.gridTop);
        String wrapped = "";
        for (int id = 2044; id < 2144; id += 2) {
            FontMetrics.activeText.setTextId(id);
            if (FontMetrics.activeText.getLineCount() > 1) wrapped += " " + new String(Resources.getAuxChunk(id));
        }
        assertEquals("every level-2 clue fits the title line", "", wrapped);
    }

    @Test
    public void aScoreThatMakesTheTopFiveIsEnteredWithAName() throws Exception {
        byte[] rec = MenusTest.savedRecord();
        Phone.putTable(rec, 2, "ANA=30 BOB=20 CY=10 DI=5 ED=1");
        Phone.installSaved(rec);
        startBoard(true);
        int left = findWord();
        int score = 40 + left / 20;
        nextWord(true);
        waitSeconds(clock() + 1);
        assertEquals("time is up", 33, Phone.state());
        Phone.settle();
        Phone.press(Phone.LEFT_SOFT, 35);
        Phone.assertShows("Enter your name");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("no OK without a name", 35, Phone.state());
        Phone.type("zoe");
        Phone.press(Phone.LEFT_SOFT, 39);
        String expected = "zoe=" + score + " ANA=30 BOB=20 CY=10 DI=5";
        assertEquals(expected, Phone.tableOnScreen());
        assertEquals(expected, Phone.table(Phone.record(), 2));
        Phone.press(Phone.RIGHT_SOFT, 5);
        assertEquals("Letter Board", Phone.focused());
    }

    @Test
    public void thePauseMenuStopsTheClockAndLeadsToHelpVolumeAndQuit() throws Exception {
        startBoard(true);
        waitSeconds(2);
        int running = clock();
        assertTrue(running < 60);
        Phone.press(Phone.RIGHT_SOFT, 13);
        waitSeconds(10);
        Phone.press(Phone.FIRE, 32);
        assertEquals("no time passes in the pause menu", running, clock());
        waitSeconds(2);
        assertEquals("Resume lets the clock run", running - 2, clock());

        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 14);
        String help = Phone.screenText();
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("volume applied from the pause menu", 3, MidiPlayer.vol);
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 18);
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.FIRE, 18);
        Phone.press(Phone.LEFT_SOFT, 5);
        assertEquals("Letter Board", Phone.focused());

        // a new board, and its pause menu
        Phone.press(Phone.FIRE, 19);
        Phone.press(Phone.LEFT_SOFT, 31);
        Phone.press(Phone.LEFT_SOFT, 34);
        Phone.key(Phone.LEFT_SOFT);
        Phone.entered(32);
        reveal(true);
        assertEquals("a new game", 0, FontMetrics.wordsFound);
        Phone.press(Phone.RIGHT_SOFT, 13);
        faults.checkThat("the in-game help is the board's", help, containsString("board"));
        faults.checkThat("the next pause shows its cards again", AppHost.getWidget(31, 0), notNullValue());
    }

    @Test
    public void theInterruptScreenHoldsTheGameUntilContinue() throws Exception {
        startBoard(true);
        waitSeconds(2);
        int running = clock();
        int cursor = FontMetrics.cursorCell;
        AppHost.current.hideNotify();
        Phone.frame(Phone.FRAME);
        Phone.until(12);
        Phone.assertShows("interrupted");
        assertTrue("no sound while hidden", AppHost.soundBlocked);
        waitSeconds(10);
        Phone.press(Phone.RIGHT);
        assertEquals("keys do not reach the board", cursor, FontMetrics.cursorCell);
        AppHost.current.showNotify();
        Phone.press(Phone.LEFT_SOFT, 32);
        assertEquals("the clock waited", running, clock());
        waitSeconds(2);
        assertEquals("and runs again", running - 2, clock());
        Phone.press(Phone.RIGHT);
        assertEquals("the board takes keys again", (cursor + 1) % 7 + cursor / 7 * 7, FontMetrics.cursorCell);
    }
}
