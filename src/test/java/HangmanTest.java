import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Hangman (game 1): one player, two players, the topic change. */
@RunWith(FreshApp.class)
public class HangmanTest {

    static final String[] FOOD = {"BREAD", "APPLE", "CHEESE", "BUTTER", "CARROT", "ORANGE", "BANANA", "PASTA", "RICE",
            "SOUP", "SALAD", "PIZZA", "HONEY", "LEMON", "GRAPE", "CHERRY", "POTATO", "TOMATO", "ONION", "PEPPER",
            "COOKIE", "MUFFIN", "YOGURT", "CEREAL", "PEACH", "MELON", "SUGAR", "NOODLE", "OLIVE", "WAFFLE"};

    /** Play menu, Hangman, the mode menu entry (0 one player, 1 two players), the intro. */
    static void toIntro(int mode) throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 24);
        assertEquals("One Player", Phone.focused());
        if (mode == 1)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 19);
    }

    /** One player, first topic, through the tutorial pages to the first word. */
    static void startOnePlayer() throws Exception {
        toIntro(0);
        Phone.press(Phone.LEFT_SOFT, 26);
        Phone.assertShows("Animals");
        Phone.press(Phone.LEFT_SOFT);
        Phone.settle();
        while (Phone.state() == 42)
            Phone.press(Phone.LEFT_SOFT);
        Phone.until(27);
    }

    static String word() {
        return new String(FontMetrics.secretWord);
    }

    static String shown() {
        return new String(FontMetrics.revealedWord);
    }

    static void guess(char c) {
        Phone.type(String.valueOf(c));
        Phone.press(Phone.LEFT_SOFT);
    }

    /** The n-th letter that is not in the word. */
    static char absent(int n) {
        for (char c = 'a'; c <= 'z'; c++)
            if (word().indexOf(c) < 0 && n-- == 0)
                return c;
        throw new AssertionError();
    }

    /** Guesses the missing letters of the word on screen, until the next word comes. */
    static void solve() {
        String w = word();
        for (int i = 0; i < w.length() && w.equals(word()); i++)
            if (shown().charAt(i) == '-')
                guess(w.charAt(i));
    }

    @Test
    public void aHitShowsTheLetterAMissCostsAGuessARepeatCostsNothing() throws Exception {
        startOnePlayer();
        String w = word();
        int id = FontMetrics.cardIndex;
        assertTrue("a word of the topic", id >= 1843 && id < 1873);
        Phone.assertShows("(?m)^-{" + w.length() + "}$");
        Phone.assertShows("(?m)^7$");

        char first = w.charAt(0);
        guess(first);
        assertEquals(w.replaceAll("[^" + first + "]", "-"), shown());
        Phone.assertShows("(?m)^" + shown() + "$");
        assertEquals(0, FontMetrics.wrongGuesses);

        guess(absent(0));
        assertEquals(1, FontMetrics.wrongGuesses);
        Phone.assertShows("(?m)^6$");
        guess(absent(0));
        assertEquals("a repeated letter costs nothing", 1, FontMetrics.wrongGuesses);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("an empty guess costs nothing", 1, FontMetrics.wrongGuesses);

        solve();
        Phone.settle();
        assertEquals(27, Phone.state());
        assertEquals("(20 - 1 miss) / 2 points", 9, FontMetrics.hangmanScore);
        Phone.assertShows("(?m)^1$");
        assertTrue("the next word, same topic", FontMetrics.cardIndex >= 1843 && FontMetrics.cardIndex < 1873);
        assertEquals(0, FontMetrics.wrongGuesses);
        Phone.assertShows("(?m)^-{" + word().length() + "}$");
    }

    @Test
    public void sevenMissesLoseTheWordAndEndTheGame() throws Exception {
        startOnePlayer();
        for (int i = 0; i < 6; i++)
            guess(absent(i));
        assertEquals(27, Phone.state());
        Phone.assertShows("(?m)^1$");
        guess(absent(6));
        Phone.until(28);
        Phone.press(Phone.LEFT_SOFT, 38);
        assertEquals("0 points make no entry", MenusTest.DEFAULT_B, Phone.tableOnScreen());
        Phone.press(Phone.RIGHT_SOFT, 5);
        assertEquals("Hangman", Phone.focused());
    }

    @Test
    public void twoPlayersTypeSecretWordsForEachOther() throws Exception {
        toIntro(1);
        Phone.press(Phone.LEFT_SOFT, 20);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("player 2 picks next", 20, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("two avatars", GameState.playerOneAvatar != GameState.playerTwoAvatar);
        Phone.settle();
        while (Phone.state() == 42)
            Phone.press(Phone.LEFT_SOFT);
        String[] secret = {"cat", "fish"};
        for (int p = 0; p < 2; p++) {
            Phone.until(25);
            Phone.press(Phone.LEFT_SOFT, 29);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals("no OK without a word", 29, Phone.state());
            Phone.type(secret[p]);
            Phone.press(Phone.LEFT_SOFT);
        }
        for (int p = 0; p < 2; p++) {
            Phone.until(25);
            Phone.press(Phone.LEFT_SOFT, 27);
            assertEquals("player " + (p + 1) + " guesses the other's word", secret[1 - p], word());
            if (p == 0)
                guess(absent(0));
            solve();
        }
        Phone.until(28);
        Phone.assertShows("Results");
        assertEquals("player 1: one miss", 9, FontMetrics.playerOneScore);
        assertEquals("player 2: none", 10, FontMetrics.playerTwoScore);
        Phone.press(Phone.LEFT_SOFT, 24);
        assertEquals("Two Players", Phone.focused());
    }

    @Test
    public void theTopicChangeRestartsWithAWordOfTheNewTopic() throws Exception {
        startOnePlayer();
        guess(absent(0));
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 27);
        assertEquals(1, FontMetrics.topicIndex);
        assertTrue("a food word: " + word(), java.util.Arrays.asList(FOOD).contains(word().toUpperCase()));
        assertEquals("a new game", 0, FontMetrics.wrongGuesses);
        Phone.assertShows("(?m)^7$");
        guess(word().charAt(0));
        assertTrue("the game takes guesses", shown().indexOf(word().charAt(0)) >= 0);
    }
}
