import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up, the menus, options (volume, reset all), the high-score tables. */
@RunWith(FreshApp.class)
public class MenusTest {

    static final String DEFAULT_A = "ANNA=475 BEN=416 CARL=357 DORA=298 EVE=239";
    static final String DEFAULT_B = "ANNA=77 BEN=63 CARL=49 DORA=35 EVE=21";
    static final String DEFAULT_C = "ANNA=1040 BEN=910 CARL=780 DORA=650 EVE=520";

    @Test
    public void startUpLoadsCreatesTheRecordSetsTheVolumeAndReachesTheMainMenu() throws Exception {
        Phone.launch();
        Phone.frame(Phone.FRAME);
        assertEquals("loading screen", 2, Phone.state());
        Phone.until(1);
        byte[] rec = Phone.record();
        assertEquals(176, rec.length);
        assertEquals(DEFAULT_A, Phone.table(rec, 0));
        assertEquals(DEFAULT_B, Phone.table(rec, 1));
        assertEquals(DEFAULT_C, Phone.table(rec, 2));
        assertEquals("no race saved", 1, rec[Phone.RACE_LEVEL]);
        assertEquals("three tutorials pending", "111", Phone.tutorials(rec));

        Phone.frames(3500 / Phone.FRAME);
        assertEquals("the splash stays 4 s", 1, Phone.state());
        Phone.until(8);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no way back from the start-up volume", 8, Phone.state());
        Phone.press(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.entered(3);
        assertEquals(3, MidiPlayer.vol);
        assertEquals("every tune re-encoded at level 3", 88, cc7(0));
        Phone.until(4);
        assertEquals("Play", Phone.focused());
    }

    @Test
    public void theTitleCanBeSkipped() throws Exception {
        Phone.launch();
        Phone.until(8);
        Phone.key(Phone.FIRE);
        Phone.entered(3);
        Phone.frames(3);
        assertTrue("the title music plays", MidiPlayer.player != null);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(2);
        assertTrue("Skip leaves the title at once", Phone.state() != 3);
        assertTrue("and stops its music", MidiPlayer.player == null);
        Phone.until(4);
    }

    /** The CC7 volume value of tune n as it was last encoded for the player. */
    static int cc7(int n) {
        byte[] b = MidiPlayer.sounds[n].output;
        for (int i = 0; i + 2 < b.length; i++)
            if ((b[i] & 0xF0) == 0xB0 && b[i + 1] == 7)
                return b[i + 2];
        throw new AssertionError("tune " + n + " has no volume controller");
    }

    @Test
    public void menusLeadWhereTheyShould() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        assertEquals("the main menu wraps", "Exit", Phone.focused());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("Options", Phone.focused());
        Phone.press(Phone.FIRE, 6);
        assertEquals("Sound", Phone.focused());
        Phone.press(Phone.DOWN);
        assertEquals("Reset", Phone.focused());
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals("back on the entry it came from", "Options", Phone.focused());

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 5);
        assertEquals("Spelling Race", Phone.focused());
        Phone.press(Phone.UP);
        assertEquals("High Scores", Phone.focused());
        Phone.press(Phone.FIRE, 36);
        String[] tables = {"Spelling Race", "Hangman", "Letter Board"};
        for (int t = 0; t < 3; t++) {
            assertEquals(tables[t], Phone.focused());
            Phone.press(Phone.FIRE, 37 + t);
            Phone.press(Phone.RIGHT_SOFT, 36);
            assertEquals(tables[t], Phone.focused());
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT_SOFT, 5);
        assertEquals("High Scores", Phone.focused());
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals("Play", Phone.focused());

        // each game opens its first screen; from there Back (the race intro: its pause menu, Quit,
        // Yes) returns to the Play menu on that game
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.FIRE, 19);
        Phone.assertShows("Spelling Race: ten stages");
        quitFromIntro();
        assertEquals("Spelling Race", Phone.focused());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 24);
        assertEquals("One Player", Phone.focused());
        Phone.press(Phone.RIGHT_SOFT, 5);
        assertEquals("Hangman", Phone.focused());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 19);
        Phone.assertShows("Find the hidden word on the 7x7 letter board");
    }

    /** From a game's first screen: Menu, the pause menu's last entry (Quit), Yes. */
    static void quitFromIntro() {
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 18);
        Phone.press(Phone.LEFT_SOFT, 5);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBackToTheirEntries() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("Help", Phone.focused());
        Phone.press(Phone.FIRE, 9);
        Phone.assertShows("(?m)^Help$");
        Phone.assertShows("Pick a game from the Play menu");
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals("Help", Phone.focused());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 10);
        Phone.assertShows("(?m)^About$");
        Phone.assertShows("Word Games\\s+Version 1\\.0\\s+Independent");
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals("About", Phone.focused());
    }

    @Test
    public void exitAsksAndYesEndsTheApplication() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 11);
        Phone.assertShows("Do you want to quit\\?");
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals("No goes back", "Exit", Phone.focused());
        Phone.press(Phone.FIRE, 11);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frame(Phone.FRAME);
        Thread loop = new Thread(AppHost.current);
        loop.start();
        loop.join(2000);
        boolean ended = !loop.isAlive();
        AppHost.shutdown();
        loop.join(2000);
        assertTrue("Yes stops the game loop (AppHost.shutdown)", ended);
        assertTrue("the music stops", MidiPlayer.player == null);
    }

    @Test
    public void volumeFromOptionsIsAppliedOnlyWithApply() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.FIRE, 8);
        byte before = MidiPlayer.vol;
        Phone.press(Phone.LEFT);
        assertEquals("the preview plays at the chosen level", 25, cc7(15));
        Phone.press(Phone.RIGHT_SOFT, 6);
        assertEquals("Back does not apply", before, MidiPlayer.vol);

        Phone.press(Phone.FIRE, 8);
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, MidiPlayer.vol);
        FreshApp.inOtherApp("MenusTest", "startsAtVolumeFour");
        for (int n = 0; n < 18; n++)
            assertEquals("tune " + n, 127, cc7(n));
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, MidiPlayer.vol);
        MidiPlayer.stopPlayer();
        Phone.press(Phone.RIGHT_SOFT, 6);
        assertTrue("level 0 plays nothing", MidiPlayer.player == null);
    }

    /** The game started again on this phone: its start-up volume screen opens at the saved level. */
    static void startsAtVolumeFour() throws Exception {
        Phone.launch();
        Phone.until(8);
        assertEquals(4, GameState.pendingVolume);
    }

    @Test
    public void resetAllRestoresTablesClearsTheRaceSaveAndTheTutorials() throws Exception {
        byte[] rec = savedRecord();
        Phone.installSaved(rec);
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 7);
        Phone.assertShows("Reset all scores and settings\\?");
        Phone.press(Phone.RIGHT_SOFT, 6);
        assertEquals("No changes nothing", Phone.table(rec, 1), Phone.table(Phone.record(), 1));

        Phone.press(Phone.FIRE, 7);
        Phone.press(Phone.LEFT_SOFT, 45);
        Phone.assertShows("Everything has been reset");
        byte[] after = Phone.record();
        assertEquals(DEFAULT_A, Phone.table(after, 0));
        assertEquals(DEFAULT_B, Phone.table(after, 1));
        assertEquals(DEFAULT_C, Phone.table(after, 2));
        assertEquals("the race save is gone", 1, after[Phone.RACE_LEVEL]);
        assertEquals("the tutorials are pending again", "111", Phone.tutorials(after));
        Phone.press(Phone.RIGHT_SOFT, 6);
        assertEquals("Reset", Phone.focused());
        assertTrue("the race tutorial shows again", FontMetrics.raceTutorialPending);
    }

    /** A record of a player who has played: tutorials seen, a race saved at level 3, own rows. */
    static byte[] savedRecord() {
        byte[] rec = new byte[176];
        rec[0] = 2;
        rec[Phone.RACE_LEVEL] = 3;
        Phone.writeInt(rec, Phone.RACE_SCORE, 40);
        Phone.putTable(rec, 0, "ZOE=500 ANNA=475 BEN=416 CARL=357 DORA=298");
        Phone.putTable(rec, 1, "MAX=90 ANNA=77 BEN=63 CARL=49 DORA=35");
        Phone.putTable(rec, 2, "KIM=1200 ANNA=1040 BEN=910 CARL=780 DORA=650");
        return rec;
    }

    @Test
    public void aTableShowsItsRowsAndItsResetRestoresTheDefaults() throws Exception {
        byte[] rec = savedRecord();
        Phone.installSaved(rec);
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 36);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 38);
        Phone.assertShows("High Scores");
        assertEquals("MAX=90 ANNA=77 BEN=63 CARL=49 DORA=35", Phone.tableOnScreen());

        Phone.press(Phone.LEFT_SOFT, 44);
        Phone.assertShows("Reset this table\\?");
        Phone.press(Phone.RIGHT_SOFT, 38);
        assertEquals("No keeps the table", "MAX=90 ANNA=77 BEN=63 CARL=49 DORA=35", Phone.tableOnScreen());

        Phone.press(Phone.LEFT_SOFT, 44);
        Phone.press(Phone.LEFT_SOFT, 45);
        Phone.assertShows("The table has been reset");
        byte[] after = Phone.record();
        assertEquals(DEFAULT_B, Phone.table(after, 1));
        assertEquals("other tables untouched", Phone.table(rec, 0), Phone.table(after, 0));
        assertEquals("other tables untouched", Phone.table(rec, 2), Phone.table(after, 2));
        assertEquals("the race save untouched", 3, after[Phone.RACE_LEVEL]);
        Phone.press(Phone.RIGHT_SOFT, 38);
        assertEquals(DEFAULT_B, Phone.tableOnScreen());
    }
}
