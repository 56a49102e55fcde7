/*
 * Tests the game's rules by calling its static helpers directly, mostly after Phone.launch and a
 * run to state 1. By then resources and the record store exist. elapse hands game time to
 * FontMetrics.updateTimers through a negative lastTick. fired reads and clears an event bit, so
 * each check sees only what fired since the previous one. The other tests cover pick history,
 * top-five insertion, the saved record's byte layout, the bit reader, the volume rewrite in tunes,
 * the image load queue, and glyph spacing measured on a rendered image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the jobs: timers, pick history, top five, record layout, bits, volume bytes, image queue, fonts. */
@RunWith(FreshApp.class)
public class RulesTest {

    /** Runs the timers over ms of game time (the pending lastTick is how the host hands time over). */
    static void elapse(int ms) {
        FontMetrics.lastTick = -ms;
        FontMetrics.updateTimers();
    }

    static boolean fired(int event) {
        boolean set = FontMetrics.isBitSet(event);
        // Clearing the bit means a later check sees only new firings.
        FontMetrics.clearBit(event);
        return set;
    }

    @Test
    public void timersRunOnGameTimeOnceOrEveryPeriodAndSkipPausedTime() throws Exception {
        Phone.launch();
        // Runs the timers once before any exist, so the elapses below count from here.
        FontMetrics.updateTimers();
        // A one-shot of 1000 ms raising event 100, and a repeating 200 ms timer raising event 101.
        int once = FontMetrics.startTimer(1000, 100, false);
        int every = FontMetrics.startTimer(200, 101, true);
        elapse(5000);
        // The 5000 ms that pass while both are paused do not count later: the one-shot still needs
        // its full 1000 ms after resuming.
        assertFalse("timers start paused", fired(100) || fired(101));
        FontMetrics.resumeTimer(once);
        FontMetrics.resumeTimer(every);
        // At 900 ms the repeating timer is past its 200 ms but the one-shot is not; 150 ms more
        // makes 1050 and the one-shot fires.
        elapse(900);
        assertFalse("one-shot before its time", fired(100));
        assertTrue("repeating timer", fired(101));
        elapse(150);
        assertTrue("one-shot at its time", fired(100));
        elapse(5000);
        assertFalse("a one-shot fires once", fired(100));
        assertTrue(fired(101));
        // The 5000 ms stall left no backlog of 200 ms periods: 10 ms later the repeating timer
        // does not fire again.
        elapse(10);
        assertFalse("a long stall fires a repeating timer once, with no catching up", fired(101));
        FontMetrics.pauseTimer(every);
        elapse(1000);
        assertFalse("paused", fired(101));
        FontMetrics.resumeTimer(every);
        elapse(200);
        assertTrue(fired(101));

        // the phone pauses the MIDlet: the waiting time is not game time
        FontMetrics.resetTimer(every);
        // resetTimer starts the 200 ms count over. pause and showNotify stand for the phone
        // suspending and resuming the MIDlet, and the real 300 ms sleep between them is left out
        // of game time.
        AppHost.current.pause();
        Thread.sleep(300);
        AppHost.current.showNotify();
        FontMetrics.updateTimers();
        assertFalse("the 300 ms the MIDlet was paused count for the 200 ms timer", fired(101));
        // 200 ms of game time then fires the timer.
        elapse(200);
        assertTrue(fired(101));
    }

    @Test
    public void hangmanWordPicksDoNotRepeatWithinATopicsHistory() throws Exception {
        Phone.launch();
        Phone.until(1);
        // Empties the pick history, so picks made during start-up do not count.
        FontMetrics.initRecentPicks();
        for (int topic = 0; topic < 2; topic++) {
            FontMetrics.topicIndex = topic;
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < 23; i++) {
                // Topic t's words are the 30 chunks from 1843 + 30t, so topic 1 starts at 1873.
                // Each pick must fall in its topic and differ from the picks before it, 23 per
                // topic.
                int word = FontMetrics.pickUnique((byte) 1, 1843 + 30 * topic);
                assertTrue("a word of the topic", word >= 1843 + 30 * topic && word < 1873 + 30 * topic);
                assertTrue("topic " + topic + ", word " + (i + 1) + " repeats one of the 23 before it", seen.add(word));
            }
        }
    }

    @Test
    public void raceRoundsDoNotReuseTheLastBlocksOfALevel() throws Exception {
        Phone.launch();
        Phone.until(1);
        FontMetrics.initRecentPicks();
        // Stage 1.
        FontMetrics.ruleVariant = 1;
        for (int game = 0; game < 10; game++) {
            Set<Integer> blocks = new HashSet<Integer>();
            for (int round = 0; round < 4; round++) {
                // loadQuestion(true) starts a round and picks its block, and six more calls finish
                // its seven questions. Cards start at 129 in blocks of 30, so card 189 is in block
                // (189 - 129) / 30 = 2.
                FontMetrics.loadQuestion(true);
                int block = (FontMetrics.cardIndex - 129) / 30;
                for (int q = 1; q < 7; q++)
                    FontMetrics.loadQuestion(false);
                // Within each game the four rounds must use four different blocks; the check is
                // repeated over 10 games.
                assertTrue("round " + (round + 1) + " replays block " + block, blocks.add(block));
            }
        }
    }

    @Test
    public void noBoardWordRepeatsWithinALevelAndNoRaceQuestionWithinAStage() throws Exception {
        Phone.launch();
        Phone.until(1);
        FontMetrics.initRecentPicks();
        for (int level = 1; level <= 2; level++) {
            FontMetrics.boardLevel = (byte) level;
            Set<String> words = new HashSet<String>();
            for (int i = 0; i < 40; i++) {
                // Level 1 words start at chunk 1993 and level 2 words at 2043; 40 picks per level
                // must all differ.
                String word = new String(Resources.getAuxChunk(FontMetrics.pickUnique((byte) 2, level == 1 ? 1993 : 2043)), "ISO-8859-1");
                assertTrue("level " + level + " repeats " + word, words.add(word));
            }
        }
        for (int stage = 1; stage <= 10; stage++) {
            FontMetrics.ruleVariant = stage;
            Set<String> questions = new HashSet<String>();
            for (int q = 0; q < 10; q++) {
                // The first question starts a round; the ten questions of each stage, 1 to 10,
                // must all differ.
                FontMetrics.loadQuestion(q == 0);
                String question = new String(FontMetrics.question, "ISO-8859-1");
                assertTrue("stage " + stage + " repeats " + question, questions.add(question));
            }
        }
    }

    @Test
    public void aNewScoreGoesAboveEqualOnesAndTheFifthDropsOff() throws Exception {
        Phone.launch();
        Phone.until(1);
        // A score equal to BEN's 416 is placed above BEN, and the table's former fifth entry drops
        // off.
        FontMetrics.score = 416;
        FontMetrics.insertTopEntry((byte) 0, ByteArrays.stringToBytes("TIE"));
        assertEquals("ANNA=475 TIE=416 BEN=416 CARL=357 DORA=298", Phone.table(Phone.record(), 0));
        FontMetrics.score = 1000;
        // A nine-letter name is cut to its first 7 letters.
        FontMetrics.insertTopEntry((byte) 0, ByteArrays.stringToBytes("LONGNAMEX"));
        assertEquals("names keep 7 letters", "LONGNAM=1000 ANNA=475 TIE=416 BEN=416 CARL=357",
                Phone.table(Phone.record(), 0));
        // 356 is below CARL's 357, now the fifth, so the table does not change.
        FontMetrics.score = 356;
        FontMetrics.insertTopEntry((byte) 0, ByteArrays.stringToBytes("LOW"));
        assertEquals("below all five", "LONGNAM=1000 ANNA=475 TIE=416 BEN=416 CARL=357", Phone.table(Phone.record(), 0));
        // Each table ranks the score field of its own game: hangmanScore and boardScore here, not
        // score.
        FontMetrics.hangmanScore = 50;
        FontMetrics.insertTopEntry((byte) 1, ByteArrays.stringToBytes("HANG"));
        FontMetrics.boardScore = 520;
        FontMetrics.insertTopEntry((byte) 2, ByteArrays.stringToBytes("BOARD"));
        byte[] rec = Phone.record();
        assertEquals("hangman ranks its own score", "ANNA=77 BEN=63 HANG=50 CARL=49 DORA=35", Phone.table(rec, 1));
        assertEquals("board ranks its own score", "ANNA=1040 BEN=910 CARL=780 DORA=650 BOARD=520", Phone.table(rec, 2));
    }

    @Test
    public void theRecordIsWrittenInItsLayoutAndReadBackAtStartUp() throws Exception {
        byte[] rec = MenusTest.savedRecord();
        // The saved record gets distinctive race progress and score values and the hangman
        // tutorial flag, then is installed as if an earlier run had saved it.
        rec[Phone.RACE_PROGRESS] = 5;
        Phone.writeInt(rec, Phone.RACE_SCORE, 70000);
        rec[Phone.TUTORIALS + 1] = 1;
        Phone.installSaved(rec);
        Phone.launch();
        Phone.until(1);
        assertTrue("a saved race", FontMetrics.isRunning());
        // checkpointStage is read from the record's RACE_LEVEL byte.
        assertEquals(3, FontMetrics.checkpointStage);
        assertEquals(5, FontMetrics.savedProgress);
        assertEquals(70000, FontMetrics.checkpointScore);
        // Only the hangman tutorial byte was set to 1, and only the hangman tutorial is pending.
        assertFalse(FontMetrics.raceTutorialPending);
        assertTrue(FontMetrics.hangmanTutorialPending);
        assertFalse(FontMetrics.boardTutorialPending);
        assertEquals("MAX", new String(FontMetrics.hangmanNames[0]));
        assertEquals(90, FontMetrics.hangmanScores[0]);

        // Saving state that has not changed must reproduce the installed record exactly.
        FontMetrics.saveRecords();
        assertArrayEquals("written back byte for byte", rec, Phone.record());
        // 0x01020304 shows the byte order: the score's bytes at offsets 4 to 7 read 1, 2, 3, 4,
        // most significant first.
        FontMetrics.checkpointScore = 0x01020304;
        FontMetrics.checkpointStage = 7;
        FontMetrics.saveRecords();
        byte[] after = Phone.record();
        assertEquals(7, after[Phone.RACE_LEVEL]);
        assertArrayEquals("big-endian", new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(after, 4, 8));
    }

    @Test
    public void bitFieldsAreReadHighBitFirstAndWideOnesCarryASign() {
        byte[] b = {(byte) 0xB4, (byte) 0x80, (byte) 0x7F, (byte) 0xC0};
        // 0xB4 is 10110100: its top 3 bits are 101, and 4 bits from bit 2 are 1101.
        assertEquals(0b101, BitReader.readBitsFromBytes(3, b, 0));
        assertEquals(0b1101, BitReader.readBitsFromBytes(4, b, 2));
        // 9 bits run across the byte boundary: 10110100 then 1 gives 101101001 = 0x169.
        assertEquals("9 bits are unsigned", 0x169, BitReader.readBitsFromBytes(9, b, 0));
        // 0x96 0x80 gives the 10 bits 1 001011010: the first bit is the sign and the rest are
        // 0x5A, so the result is -0x5A.
        assertEquals("10 bits: sign and magnitude", -0x5A, BitReader.readBitsFromBytes(10, new byte[] {(byte) 0x96, (byte) 0x80}, 0));
        assertEquals("sign clear", 1, BitReader.readBitsFromBytes(10, new byte[] {0x00, 0x40}, 0));
        assertEquals(-1, BitReader.readBitsFromBytes(10, new byte[] {(byte) 0x80, 0x40}, 0));
        short[] s = {0xB4, 0x80, 0x7F, 0xC0};
        assertEquals("shorts hold one byte each", 0x169, BitReader.readBitsFromShorts(9, s, 0));
        assertEquals(-1, BitReader.readBitsFromShorts(10, new short[] {0x80, 0x40}, 0));
        // false reads the four bytes low byte first, and true reads them high byte first.
        assertEquals(0xC07F80B4, BitReader.readInt(b, 0, false));
        assertEquals(0xB4807FC0, BitReader.readInt(b, 0, true));
    }

    @Test
    public void theVolumeIsWrittenIntoEachControllerSevenAndNothingElse() throws Exception {
        Phone.launch();
        Phone.until(1);
        for (int n = 0; n < 18; n++) {
            byte[] tune = Resources.getChunk((byte) 2, n);
            StreamDecoder d = new StreamDecoder(tune);
            assertTrue(d.decode(88));
            int volumes = 0;
            for (int i = 0; i < tune.length; i++) {
                // A volume byte is the data byte after a controller-change status (0xB0 to 0xBF)
                // and controller number 7. Each of the 18 tunes has exactly one, which decode(88)
                // sets to 88 while copying every other byte.
                boolean volumeByte = i >= 2 && (tune[i - 2] & 0xF0) == 0xB0 && tune[i - 1] == 7;
                if (volumeByte)
                    volumes++;
                assertEquals("tune " + n + " byte " + i, volumeByte ? 88 : tune[i], d.output[i]);
            }
            assertEquals(1, volumes);
        }
        // The stream holds controller 7 on channel 3 (value at index 3), controller 10 on channel
        // 0, a note-on and an end-of-track meta event. decode(-5) sets the volume to 0 and leaves
        // controller 10 alone.
        byte[] data = {0, (byte) 0xB3, 7, 100, 0, (byte) 0xB0, 10, 7, 0, (byte) 0x90, 60, 100, 0, (byte) 0xFF, 0x2F, 0};
        StreamDecoder d = new StreamDecoder(data);
        assertTrue(d.decode(-5));
        byte[] expected = data.clone();
        expected[3] = 0;
        assertArrayEquals("a negative level is 0; controller 10 is not the volume", expected, d.output);
        // Edge cases at the end of the data: the last byte is copied, and a volume value in the
        // last byte is set.
        d = new StreamDecoder(new byte[] {0, (byte) 0x90, 60, 100});
        assertTrue(d.decode(88));
        assertArrayEquals("the last byte is copied too", new byte[] {0, (byte) 0x90, 60, 100}, d.output);
        d = new StreamDecoder(new byte[] {0, (byte) 0xB0, 7, 100});
        assertTrue(d.decode(88));
        assertArrayEquals("a volume in the last byte is set too", new byte[] {0, (byte) 0xB0, 7, 88}, d.output);
    }

    @Test
    public void theImageQueueNamesEachImageOnceInOrderAndAScreenReloadsWhatIsMissing() throws Exception {
        Phone.toMainMenu();
        // initQueue(s) fills loadQueue from bitmaps[s + 1] and returns the count. The ids sit at
        // index 1 onwards, and index 0 holds the count.
        int count = Resources.initQueue(-1);
        Set<Integer> queued = new HashSet<Integer>();
        for (int i = 1; i <= count; i++) {
            assertTrue("ascending", i == 1 || Resources.loadQueue[i] > Resources.loadQueue[i - 1]);
            queued.add((int) Resources.loadQueue[i]);
        }
        Set<Integer> loaded = new HashSet<Integer>();
        for (int i = 0; i < 90; i++)
            if (Resources.images[i] != null)
                loaded.add(i);
        assertEquals("start-up loads exactly the images row 0 names", queued, loaded);
        // After start-up, none of states 0 to 48 needs a load.
        for (int s = 0; s < 49; s++)
            assertFalse("state " + s + " has what it needs", Resources.needsLoad(s));

        // Dropping two images makes state 5 need a load.
        Resources.images[47] = null;
        Resources.images[84] = null;
        assertTrue(Resources.needsLoad(5));
        Phone.press(Phone.FIRE, 5);
        assertTrue("the loading screen between screens loads them again",
                Resources.images[47] != null && Resources.images[84] != null);

        // A stage of 64 images, bits 0 to 62 and 64; ids from 63 move down by one, so bit 64 is
        // image 63.
        short[] row = Resources.bitmaps[1];
        // Bits are taken low bit first in each byte: seven 0xFF bytes set bits 0 to 55, 0x7F sets
        // 56 to 62 and leaves 63 clear, and 0x01 sets 64.
        Resources.bitmaps[1] = new short[] {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x7F, 0x01, 0, 0, 0};
        assertEquals(64, Resources.initQueue(0));
        assertEquals("the count is no image id", 64, Resources.loadQueue[0]);
        assertEquals(63, Resources.loadQueue[64]);
        // Puts back the real row so later code sees the game's bitmap.
        Resources.bitmaps[1] = row;
    }

    /** The blank columns between the glyphs of text drawn in font, left to right. */
    static List<Integer> gaps(String text, int font) {
        Image image = Image.createImage(240, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 40);
        FontMetrics.drawText(ByteArrays.stringToBytes(text), 2, 2, g, font);
        int[] rgb = new int[240 * 40];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 40);
        List<Integer> gaps = new ArrayList<Integer>();
        // blank stays -1 until the first inked column, so the left margin is not counted. It then
        // counts blank columns since the last ink and is recorded when ink resumes, so the right
        // margin is never recorded.
        for (int x = 0, blank = -1; x < 240; x++) {
            boolean ink = false;
            for (int y = 0; y < 40; y++)
                ink |= (rgb[y * 240 + x] & 0xFFFFFF) != 0xFFFFFF;
            if (ink && blank > 0)
                gaps.add(blank);
            blank = ink ? 0 : blank < 0 ? -1 : blank + 1;
        }
        return gaps;
    }

    @Test
    public void aFullStopAndASpaceLeaveAsMuchRoomAsASpaceBetweenWords() throws Exception {
        Phone.toMainMenu();
        for (int font = 0; font < 9; font++) {
            // m e n u . U s e t h e: gap 4 follows the full stop, gap 7 is the space in "Use the"
            List<Integer> gaps = gaps("menu. Use the", font);
            // The 11 inked glyphs leave 10 gaps; the space has no ink, so it only widens a gap.
            assertEquals("font " + font + ": eleven glyphs apart", 10, gaps.size());
            // The gap after the full stop, which includes the space, must be at least as wide as
            // the plain space in "Use the".
            assertTrue("font " + font + ": \"menu. Use\" reads as one word " + gaps, gaps.get(4) >= gaps.get(7));
        }
    }
}
