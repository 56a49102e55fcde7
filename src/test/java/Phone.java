import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game the way the phone does: CMIDlet builds AppHost and FontMetrics, keys go through
 * AppHost.keyPressed, and every frame is one pass of AppHost's loop (AppHost.frame). A frame
 * lasts FRAME ms of game time: updateTimers adds a pending FontMetrics.lastTick to the previous
 * tick once (AppHost uses it to leave out the time the MIDlet was paused); a negative one moves
 * that tick back, so the update counts that many ms more. The tests do not sleep.
 */
final class Phone {
    /**
     * Negative codes for the keys, so they never clash with the character codes type() sends.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Game time per frame. The 2000-frame limits below come to 2000 × 60 = 120000 ms of game time,
     * and settle's 400 frames to 24000 ms.
     */
    static final int FRAME = 60;

    static CMIDlet midlet;

    private Phone() {
    }

    /**
     * Launches the MIDlet; the state machine starts in state 0 with state 2 pending. Once per
     * test: FreshApp gives each test its own copy of the game's classes.
     */
    static void launch() throws Exception {
        MicroEmuTestEnv.init();
        // midlet is static in this copy of the classes, so a second launch would reuse the game's
        // static state.
        if (midlet != null)
            throw new IllegalStateException("launch once per test (a restart needs fresh classes: FreshApp)");
        midlet = new CMIDlet();
    }

    static byte state() {
        return FontMetrics.instance.state;
    }

    /**
     * One loop pass after ms of game time, drawn into a screen image when the pass asks for it,
     * as the platform does on repaint. The loop and paint catch and print what the game throws;
     * such a trace fails the test. Other lines (the JDK's log) and the emulator's "no MIDI line"
     * traces are dropped.
     */
    static void frame(int ms) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so every trace line is in out before it is read. Stderr is restored in
        // finally even when the game's frame throws.
        System.setErr(new PrintStream(out, true));
        try {
            // Negative, so updateTimers moves the previous tick back and this pass counts ms more.
            // It is set before every pass because the update uses it once.
            FontMetrics.lastTick = -ms;
            if (AppHost.frame()) {
                // Drawn into once and reused for every later frame.
                if (screen == null)
                    screen = Image.createImage(240, 320);
                AppHost.current.paint(screen.getGraphics());
            }
        } finally {
            System.setErr(err);
        }
        // Checked after stderr is restored, so the failure is not swallowed into the capture.
        String thrown = gameTraces(out.toString());
        if (thrown.length() > 0)
            throw new AssertionError("the game threw in state " + state() + ":\n" + thrown);
    }

    private static Image screen;

    /** The exception traces in text: a line followed by "at" lines. */
    private static String gameTraces(String text) {
        StringBuilder kept = new StringBuilder();
        String head = null;
        boolean trace = false;
        for (String line : text.split("\n")) {
            String t = line.trim();
            // "Caused by" and "..." lines stay with the head of their trace, so a chained cause is
            // reported too.
            if (!(t.startsWith("at ") || t.startsWith("Caused by") || t.startsWith("..."))) {
                // A blank line or a MIDI-unavailable head starts a run whose "at" lines are
                // dropped. A head is kept only once an "at" line follows it, so plain log lines
                // never fail a test.
                head = t.isEmpty() || t.contains("MidiUnavailableException") ? null : line;
                trace = false;
            } else if (head != null) {
                if (!trace)
                    kept.append(head).append('\n');
                trace = true;
                kept.append(line).append('\n');
            }
        }
        return kept.toString();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame(FRAME);
    }

    /** A key press with no waiting. */
    static void key(int keyCode) {
        AppHost.current.keyPressed(keyCode);
    }

    /** Frames until the state machine has switched to target (its animations may still run). */
    static void entered(int target) {
        for (int i = 0; i < 2000 && state() != target; i++)
            frame(FRAME);
        if (state() != target)
            throw new AssertionError("state " + target + " not entered; the game is in state " + state());
    }

    /** Frames until the state machine rests in target and its animations are done. */
    static void until(int target) {
        for (int i = 0; i < 2000; i++) {
            // i > 0 forces at least one frame, so a switch still pending from the last key is not
            // taken for rest. The second check catches settling that moved on from target.
            if (state() == target && i > 0) {
                settle();
                if (state() == target)
                    return;
            }
            frame(FRAME);
        }
        throw new AssertionError("state " + target + " not reached; the game is in state " + state());
    }

    /**
     * Frames until no animation runs and no screen switch or screen wipe is under way: the game
     * takes keys again (a user waits for that).
     */
    static void settle() {
        // Gives up after 400 frames without failing; the next until or assertion reports the
        // state.
        for (int i = 0; i < 400; i++) {
            frame(FRAME);
            if (!AppHost.busy && !FontMetrics.isBitSet(42) && state() != 47 && state() != 48 && !animating()
                    && !FontMetrics.transitionRunning && !FontMetrics.transitionPending)
                return;
        }
    }

    /** Some item is on its way through its frames (and will stop at its end). */
    static boolean animating() {
        for (int i = 0; i < FontMetrics.itemCount; i++)
            if (FontMetrics.itemTimers[i] >= 0 && (FontMetrics.completedMask & 1 << i) == 0 && FontMetrics.itemLoopFrames[i] < 0)
                return true;
        return false;
    }

    /** A key press; the game reacts in the next frame, and then the screen settles. */
    static void press(int keyCode) {
        AppHost.current.keyPressed(keyCode);
        settle();
    }

    /** Presses the key, then runs frames until the game reaches state target. */
    static void press(int keyCode, int target) {
        press(keyCode);
        until(target);
    }

    static void type(String text) {
        for (int i = 0; i < text.length(); i++)
            AppHost.current.keyPressed(text.charAt(i));
        frame(FRAME);
    }

    /** Start-up to the main menu: loading, splash, the start-up volume screen (Select), title. */
    static void toMainMenu() throws Exception {
        launch();
        until(8);
        press(FIRE);
        until(4);
    }

    /**
     * The texts of the widgets on screen (play area, active), one per line: what the user reads.
     * Text items, buttons, letter blocks and text editors count.
     */
    static String screenText() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < AppHost.widgetGrid.length; i++)
            for (int k = 0; k < AppHost.slotCounts[i]; k++)
                appendText(b, AppHost.widgetGrid[i][k]);
        for (int i = 0; i < AppHost.widgetCount; i++)
            appendText(b, AppHost.widgets[i]);
        return b.toString();
    }

    private static void appendText(StringBuilder b, Widget w) {
        // Inactive widgets and those with no bounds are skipped. So is anything outside the top
        // 240 × 260, which leaves the rows below 260 out.
        if (w == null || !w.active || w.bounds == null || !w.bounds.intersectsCoords(0, 0, 240, 260))
            return;
        String t = null;
        if (w instanceof TextItem && ((TextItem) w).text != null)
            t = new String(((TextItem) w).text, StandardCharsets.ISO_8859_1);
        else if (w instanceof SpriteItem && ((SpriteItem) w).text != null)
            t = new String(((SpriteItem) w).text, StandardCharsets.ISO_8859_1);
        else if (w instanceof TextBlock && ((TextBlock) w).chars != null)
            t = new String(((TextBlock) w).chars);
        else if (w instanceof TextEditor)
            t = new String(((TextEditor) w).getData(), StandardCharsets.ISO_8859_1);
        if (t != null && t.length() > 0)
            b.append(t).append('\n');
    }

    /** The label of the focused menu button (the centre of a menu), or null. */
    static String focused() {
        for (int i = 0; i < AppHost.widgetGrid.length; i++)
            for (int k = 0; k < AppHost.slotCounts[i]; k++) {
                Widget w = AppHost.widgetGrid[i][k];
                if (w instanceof SpriteItem && w.active && ((SpriteItem) w).isFocused && ((SpriteItem) w).text != null
                        && w.bounds.intersectsCoords(0, 0, 240, 260))
                    return new String(((SpriteItem) w).text, StandardCharsets.ISO_8859_1);
            }
        return null;
    }

    /** Fails unless the screen shows text matching the regular expression. */
    static void assertShows(String regex) {
        String text = screenText();
        if (!Pattern.compile(regex).matcher(text).find())
            throw new AssertionError("state " + state() + " does not show /" + regex + "/; it shows:\n" + text);
    }

    /** The rows "name....score" of the high-score table on screen. */
    static String tableOnScreen() {
        // Multiline, so ^ and $ match per line. \S* allows an empty name, for example "ANNA ....
        // 475" gives "ANNA=475".
        Matcher m = Pattern.compile("(?m)^(\\S*) \\.+ (\\d+)$").matcher(screenText());
        StringBuilder b = new StringBuilder();
        while (m.find())
            b.append(b.length() == 0 ? "" : " ").append(m.group(1)).append('=').append(m.group(2));
        return b.toString();
    }

    // record layout (one 176-byte record): offsets of the fields
    static final int RACE_LEVEL = 2, RACE_PROGRESS = 3, RACE_SCORE = 4, TUTORIALS = 8;
    /** Offsets of the tables of race (0), hangman (1) and letter board (2): 5 names of 7 bytes, then 5 ints. */
    static final int[] TABLE = {11, 66, 121};

    /** The three tutorial flags (race, hangman, board) as "111". */
    static String tutorials(byte[] rec) {
        // The leading "" makes the bytes print as digits. Without it the three bytes would be
        // added as ints.
        return "" + rec[TUTORIALS] + rec[TUTORIALS + 1] + rec[TUTORIALS + 2];
    }

    /** Table t of a record as "NAME=score ...". */
    static String table(byte[] rec, int t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Table 0 example: names at 11 to 45, scores at 46 to 65; the next table starts at 66
            // = 11 + 55. trim drops the space padding.
            String name = new String(rec, TABLE[t] + 7 * i, 7, StandardCharsets.ISO_8859_1).trim();
            b.append(i == 0 ? "" : " ").append(name).append('=').append(readInt(rec, TABLE[t] + 35 + 4 * i));
        }
        return b.toString();
    }

    static int readInt(byte[] rec, int at) {
        // Big-endian; & 255 stops each byte's sign from spreading into the higher bits.
        return (rec[at] & 255) << 24 | (rec[at + 1] & 255) << 16 | (rec[at + 2] & 255) << 8 | rec[at + 3] & 255;
    }

    static void writeInt(byte[] rec, int at, int v) {
        for (int i = 0; i < 4; i++)
            rec[at + i] = (byte) (v >> 24 - 8 * i);
    }

    /** Writes table t of a record from "NAME=score ..." (names padded with spaces to 7 bytes). */
    static void putTable(byte[] rec, int t, String rows) {
        // Needs five rows, each with "=", or an index goes out of range. Names over 7 characters
        // are cut.
        String[] r = rows.split(" ");
        for (int i = 0; i < 5; i++) {
            String[] nv = r[i].split("=");
            for (int k = 0; k < 7; k++)
                rec[TABLE[t] + 7 * i + k] = (byte) (k < nv[0].length() ? nv[0].charAt(k) : ' ');
            writeInt(rec, TABLE[t] + 35 + 4 * i, Integer.parseInt(nv[1]));
        }
    }

    /**
     * A phone on which the game has run before and saved rec: the first launch creates the
     * store, rec replaces its record, and the game is started again and reads it.
     */
    static void installSaved(byte[] rec) throws Exception {
        // firstRun runs in its own copy of the classes, leaving this copy's midlet null so a later
        // launch still works.
        FreshApp.inOtherApp("Phone", "firstRun");
        String[] names = RecordStore.listRecordStores();
        // record() checks that there is exactly one store.
        RecordStore rs = RecordStore.openRecordStore(names[0], false);
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
    }

    /** The first frame of a first run: the game creates its record store. */
    static void firstRun() throws Exception {
        launch();
        frame(FRAME);
    }

    /** The record the game keeps (one store, record 1). */
    static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // MIDP returns null, not an empty array, when no store exists.
        if (names == null || names.length != 1)
            throw new AssertionError("expected one record store, found " + (names == null ? 0 : names.length));
        RecordStore rs = RecordStore.openRecordStore(names[0], false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
