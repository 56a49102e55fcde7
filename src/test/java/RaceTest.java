/*
 * Drives a spelling race through Phone and checks the game's fields in FontMetrics after each
 * step. startRace walks from the main menu to the first question (state 22). answer reads the
 * expected answer out of FontMetrics and types or selects it, or a wrong one, and submit presses
 * the left soft key. The tests cover scoring and lives, winning a stage, the end after four
 * misses, and saving and continuing a race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Spelling race (game 0): answers, stages, the end, save and continue. */
@RunWith(FreshApp.class)
public class RaceTest {

    /** Play menu, Spelling Race, intro, runner, stage intro, the tutorial pages, the first question. */
    static void startRace() throws Exception {
        Phone.toMainMenu();
        // Each press waits for the next screen: 5 is the play menu, and 19 to 21 are the race's
        // intro screens, with 21 the stage intro.
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.FIRE, 19);
        Phone.press(Phone.LEFT_SOFT, 20);
        Phone.press(Phone.LEFT_SOFT, 21);
        Phone.assertShows("Stage 1");
        // settle lets the screen switch finish, so state() then tells whether a tutorial page (41)
        // came up.
        Phone.press(Phone.LEFT_SOFT);
        Phone.settle();
        // The loop runs once per tutorial page; if no page is showing, it does not run at all.
        while (Phone.state() == 41)
            Phone.press(Phone.LEFT_SOFT);
        Phone.until(22);
    }

    /** The card's points for a right answer: the stage number plus its tag's bonus. */
    static int points() {
        // The bonus is the tag's position in this list, so at stage 1 a card tagged UI scores 1 +
        // 2 = 3.
        String[] tags = {"EL", "IN", "UI", "FC", "AV"};
        return FontMetrics.ruleVariant + java.util.Arrays.asList(tags).indexOf(new String(FontMetrics.questionTag));
    }

    /** Answers the question on screen: the right answer, or a wrong one. */
    static void answer(boolean right) {
        // Stage type 0 hides one letter, type 1 asks for the whole word, and any other type offers
        // choices.
        switch (FontMetrics.getStageType()) {
        case 0: {
            char c = (char) FontMetrics.answer[FontMetrics.missingIndex];
            // The wrong letter is z, or y when z is the right one, so it always differs from the
            // answer.
            Phone.type(String.valueOf(right ? c : c == 'z' ? 'y' : 'z'));
            break;
        }
        case 1:
            Phone.type(right ? new String(FontMetrics.answer) : "xyz");
            break;
        default: {
            // With reversedOrder set, the right choice is one place further on, wrapped by a mask:
            // with 4 options and correctOption 3, want is (3 + 1) & 3 = 0.
            int want = FontMetrics.reversedOrder == 0 ? FontMetrics.correctOption
                    : (FontMetrics.correctOption + 1) & (FontMetrics.optionCount - 1);
            if (!right)
                want = (want + 1) % FontMetrics.optionCount;
            // Each RIGHT press moves the marker one step; the loop stops after optionCount
            // presses, and the assertion catches a marker that never arrived.
            for (int i = 0; i < FontMetrics.optionCount && FontMetrics.selectedOption != want; i++)
                Phone.press(Phone.RIGHT);
            assertEquals("the marker moves to the choice", want, FontMetrics.selectedOption);
        }
        }
        submit();
    }

    /** OK: the answer is judged, its cue plays, the next question comes. */
    static void submit() {
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void aRightAnswerScoresAWrongOrEmptyOneCostsALife() throws Exception {
        startRace();
        String q = new String(FontMetrics.question);
        Phone.assertShows("(?m)^" + java.util.regex.Pattern.quote(q) + "$");
        assertTrue("one letter is hidden", q.indexOf('_') >= 0);
        // A line reading 3 is the three lives the race starts with.
        Phone.assertShows("(?m)^3$");
        int p = points();
        answer(true);
        assertEquals(p, FontMetrics.score);
        assertEquals(1, FontMetrics.correctCount);
        // This 1 is the count of right answers; the lives line still reads 3.
        Phone.assertShows("(?m)^1$");
        assertTrue("the next question", !q.equals(new String(FontMetrics.question)));

        // A wrong answer leaves the score alone and takes a life, so the lives line drops to 2.
        answer(false);
        assertEquals(p, FontMetrics.score);
        assertEquals(1, FontMetrics.missCount);
        Phone.assertShows("(?m)^2$");
        // Submitting with nothing typed costs a life as well.
        submit();
        assertEquals("an empty answer is wrong", 2, FontMetrics.missCount);
        Phone.assertShows("(?m)^1$");
        assertEquals(22, Phone.state());
    }

    @Test
    public void theSeventhRightAnswerWinsTheStageAndTheNextOneOffersChoices() throws Exception {
        startRace();
        int expected = 0;
        for (int i = 0; i < 7; i++) {
            assertEquals(22, Phone.state());
            // The points are read before answering, because the answer brings the next card.
            expected += points();
            answer(true);
        }
        // Winning the stage adds the lives left times the stage number: 3 × 1.
        expected += 3 * 1;
        Phone.until(21);
        assertEquals("7 answers and 3 lives left times stage 1", expected, FontMetrics.score);
        Phone.assertShows("Stage 2");
        Phone.press(Phone.LEFT_SOFT, 22);
        assertEquals("choices", 2, FontMetrics.getStageType());
        int p = points();
        answer(true);
        assertEquals(expected + p, FontMetrics.score);
    }

    @Test
    public void theFourthMissEndsTheRace() throws Exception {
        startRace();
        // Three misses still leave the race at the question screen.
        for (int i = 0; i < 3; i++)
            answer(false);
        assertEquals(22, Phone.state());
        answer(false);
        Phone.until(23);
        // A race that scored nothing leaves the race table at its defaults, both on screen and in
        // the record.
        Phone.press(Phone.LEFT_SOFT, 37);
        assertEquals(MenusTest.DEFAULT_A, Phone.tableOnScreen());
        assertEquals(MenusTest.DEFAULT_A, Phone.table(Phone.record(), 0));
    }

    @Test
    public void aRaceQuitAfterStageOneIsSavedAndContinuesAndItsEndLeavesNoSave() throws Exception {
        startRace();
        for (int i = 0; i < 7; i++)
            answer(true);
        Phone.until(21);
        int score = FontMetrics.score;
        // The right soft key at the stage intro opens state 13; UP and then FIRE lead to state 18,
        // and the left soft key there returns to the play menu.
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 18);
        Phone.press(Phone.LEFT_SOFT, 5);
        assertEquals("Spelling Race", Phone.focused());
        byte[] rec = Phone.record();
        // The record keeps the next stage and, at RACE_SCORE, the score reached so far.
        assertEquals("saved at stage 2", 2, rec[Phone.RACE_LEVEL]);
        assertEquals(score, Phone.readInt(rec, Phone.RACE_SCORE));

        // With a saved race, picking the race first asks whether to continue it (state 46).
        Phone.press(Phone.FIRE, 46);
        Phone.assertShows("Continue the saved race\\?");
        Phone.press(Phone.LEFT_SOFT, 21);
        Phone.assertShows("Stage 2");
        assertEquals(2, FontMetrics.ruleVariant);
        assertEquals(score, FontMetrics.score);
        Phone.press(Phone.LEFT_SOFT, 22);
        assertEquals(2, FontMetrics.getStageType());
        // Four misses end the continued race.
        for (int i = 0; i < 4; i++)
            answer(false);
        Phone.until(23);
        // Losing resets the saved level to 1.
        assertEquals("a lost race leaves no save", 1, Phone.record()[Phone.RACE_LEVEL]);
    }
}
