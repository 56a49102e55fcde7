import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import javax.imageio.ImageIO;

/**
 * Writes the five resource archives to src/main/resources. Run from the project root with
 * {@code java tools/ResourceGenerator.java} (JDK 17, headless AWT, DejaVu fonts installed).
 * Formats: see Resources.java and ImageFactory.java.
 */
public class ResourceGenerator {
    public static void main(String[] args) throws Exception {
        // Must be set before any AWT class is used; once the toolkit has started, the property no
        // longer takes effect.
        System.setProperty("java.awt.headless", "true");
        Path out = Path.of("src/main/resources");
        Files.createDirectories(out);
        // LinkedHashMap keeps the files in the order they are built, written and printed.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("gfx.res", container(gfx(), 91));
        files.put("txt.res", container(txt(), 2144));
        files.put("snd.res", container(snd(), 19));
        files.put("need.res", need());
        files.put("ani.res", ani());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Files.write(out.resolve(e.getKey()), e.getValue());
            System.out.println(e.getKey() + ": " + e.getValue().length + " bytes");
        }
    }

    // ---------------------------------------------------------------- shared container
    /** u16 LE N, N x u32 LE offsets from the end of the table, then the chunks. */
    static byte[] container(List<byte[]> chunks, int n) {
        Out o = new Out();
        // The table holds N as u16 LE, then n u32 LE offsets counted from the end of the table.
        // When n is one more than the chunk count (91 for 90 images, 2144 for 2143 texts, 19 for
        // 18 tunes), the last offset is the total data length.
        o.le(n, 2);
        int off = 0;
        for (int i = 0; i < n; i++) {
            o.le(off, 4);
            // Past the last chunk the offset stops growing, so every extra entry equals the total
            // length.
            if (i < chunks.size()) off += chunks.get(i).length;
        }
        for (byte[] c : chunks) o.put(c);
        return o.bytes();
    }

    // ---------------------------------------------------------------- gfx.res
    static final int[] USED_IMAGES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 24, 25, 33, 46, 47, 48,
            64, 65, 66, 68, 77, 78, 79, 80, 81, 84, 86};
    static final Color INK = new Color(0x202040);
    /** Width of the buttons (image 33): menu buttons, quiz choices and fields. */
    static final int BUTTON_W = 112;

    static List<byte[]> gfx() throws Exception {
        // Ids not drawn here stay as zero-length chunks, which still take an offset in the
        // container. Arrays.fill shares one empty array, which is never written.
        byte[][] chunks = new byte[90][];
        Arrays.fill(chunks, new byte[0]);
        // fonts 0..8: {size, bold, colour}; image 1 also feeds fonts 9 and 10 (recoloured copies)
        int[][] fonts = {{14, 1, 0x801010}, {12, 0, 0x101010}, {11, 0, 0x103070}, {12, 1, 0x101010},
                {10, 0, 0x303030}, {13, 1, 0x103070}, {11, 1, 0x601060}, {12, 0, 0x101010}, {14, 1, 0x103070}};
        for (int f = 0; f < fonts.length; f++) chunks[f] = font(fonts[f][0], fonts[f][1] == 1, new Color(fonts[f][2]), SPACE[f]);

        BufferedImage logo = img(200, 60);
        Graphics2D g = gr(logo);
        g.setColor(new Color(0xF0E8C0)); g.fillRoundRect(0, 0, 199, 59, 20, 20);
        g.setColor(INK); g.drawRoundRect(0, 0, 199, 59, 20, 20);
        centre(g, "WORD GAMES", new Font("DejaVu Sans", Font.BOLD, 22), 200, 38);
        chunks[9] = chunk(logo, null, null);

        BufferedImage splash = img(240, 260);
        g = gr(splash);
        g.setColor(new Color(0x2A4A80)); g.fillRect(0, 0, 240, 260);
        g.setColor(Color.WHITE);
        centre(g, "Word Games", new Font("DejaVu Sans", Font.BOLD, 26), 240, 110);
        centre(g, "spell - guess - find", new Font("DejaVu Sans", Font.PLAIN, 13), 240, 140);
        chunks[10] = chunk(splash, null, null);

        chunks[11] = sheet(16, 16, 4, (q, i) -> { q.setColor(INK); int s = 6 + 3 * i; q.fillRect(8 - s / 2, 8 - s / 2, s, s); });
        chunks[12] = chunk(img(24, 24), null, null);   // transparent placeholder for H cells
        chunks[13] = chunk(img(136, 22), null, null);  // 7x7 board template (cells 16x22, pitch 20x21)
        // white backdrop of the screens laid over a paused game (ani.res BACKDROP)
        BufferedImage white = new BufferedImage(240, 260, BufferedImage.TYPE_INT_RGB);
        g = white.createGraphics(); g.setColor(Color.WHITE); g.fillRect(0, 0, 240, 260);
        chunks[14] = chunk(white, null, null);

        BufferedImage bar = img(240, 60);
        g = gr(bar); g.setColor(new Color(0xD8D8E8)); g.fillRect(0, 0, 240, 60);
        g.setColor(INK); g.drawLine(0, 0, 239, 0);
        chunks[18] = chunk(bar, null, null);
        chunks[24] = dot(10, INK);
        chunks[25] = dot(8, new Color(0x9090A0));
        // Frame 0 the quiz answer cursor and the name field, 1 the menu buttons, 2 the answer field.
        // The choices of the quiz are as wide as a frame: 112 fits "immediately" in font 3.
        chunks[33] = sheet(BUTTON_W, 22, 3, (q, i) -> { q.setColor(i == 0 ? INK : new Color(0x3070C0));
            q.setStroke(new BasicStroke(2)); q.drawRoundRect(1, 1, BUTTON_W - 3, 19, 8, 8); });
        chunks[46] = sheet(20, 20, 2, (q, i) -> { q.setColor(i == 0 ? new Color(0x9090A0) : new Color(0x30A030)); q.fillOval(1, 1, 18, 18); });
        // 17 frames: the runners of items 49 (stepSprite, up to frame 16) and 50 (frameSprite, 15)
        chunks[47] = sheet(30, 32, 17, (q, i) -> runner(q, i, new Color(0x3060C0)));
        chunks[48] = sheet(30, 32, 17, (q, i) -> runner(q, i, new Color(0xC03030)));
        // One-player hangman: 64 the player, 65 and 66 the flag of the other side (also the icon
        // under a message, whose height the text panels keep free).
        BufferedImage me = img(24, 24);
        g = gr(me); g.setColor(new Color(0x606070)); g.fillOval(7, 1, 10, 10); g.fillRoundRect(4, 12, 16, 12, 6, 6);
        chunks[64] = chunk(me, null, null);
        for (int k = 0; k < 2; k++) {
            BufferedImage flag = img(24, 24);
            g = gr(flag); g.setColor(INK); g.fillRect(4, 2, 2, 21);
            g.setColor(k == 0 ? new Color(0xD02020) : new Color(0xE89090));
            g.fillPolygon(new int[]{6, 21, 6}, new int[]{3, 8, 13}, 3);
            chunks[65 + k] = chunk(flag, null, null);
        }
        // Frame k is shown with 6 - k misses (code 68 + (7 - misses) << 16): frame 6 is empty.
        chunks[68] = sheet(60, 60, 8, (q, i) -> gallows(q, 6 - i));
        int[] pickColours = {0x808080, 0xD0B020, 0x3060C0, 0xC03030, 0x30A030};   // 78 yellow, 79 blue, 80 red, 81 green (77: see below)
        // 77 frame 0 is only the highlight of the focused menu button (layoutMenuButtons,
        // layoutCarouselCells): a ring around the button (image 33), so its label stays readable.
        chunks[77] = sheet(BUTTON_W + 8, 30, 3, (q, i) -> { q.setColor(new Color(0x801010));
            q.setStroke(new BasicStroke(2)); q.drawRoundRect(1, 1, BUTTON_W + 5, 27, 10, 10); });
        for (int k = 1; k < 5; k++) {
            Color c = new Color(pickColours[k]);
            // Each pass captures its own colour for the lambda.
            chunks[77 + k] = sheet(24, 24, 3, (q, i) -> { q.setColor(c); q.fillRoundRect(2 + i, 2 + i, 20 - 2 * i, 20 - 2 * i, 6, 6); });
        }
        // Alpha rises from 120 on frame 0 to 240 on frame 10.
        chunks[84] = sheet(20, 20, 11, (q, i) -> { q.setColor(new Color(255, 220, 60, 120 + 12 * i)); q.fillRect(0, 0, 20, 20); });
        BufferedImage warn = img(20, 20);
        g = gr(warn); g.setColor(new Color(0xD02020)); g.fillOval(0, 0, 20, 20);
        g.setColor(Color.WHITE); centre(g, "!", new Font("DejaVu Sans", Font.BOLD, 14), 20, 15);
        chunks[86] = chunk(warn, null, null);
        // An empty chunk for any id in USED_IMAGES stops the build.
        for (int id : USED_IMAGES) if (chunks[id].length == 0) throw new IllegalStateException("image " + id);
        return Arrays.asList(chunks);
    }

    interface Painter { void paint(Graphics2D g, int frame); }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D gr(BufferedImage b) {
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void centre(Graphics2D g, String s, Font f, int w, int baseline) {
        g.setFont(f);
        g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, baseline);
    }

    static byte[] dot(int d, Color c) throws Exception {
        BufferedImage b = img(d, d);
        Graphics2D g = gr(b); g.setColor(c); g.fillOval(0, 0, d, d);
        return chunk(b, null, null);
    }

    static void runner(Graphics2D g, int i, Color c) {
        g.setColor(c); g.fillOval(6, 2, 20, 20);
        g.setColor(Color.WHITE); g.fillOval(11, 8, 4, 4); g.fillOval(18, 8, 4, 4);
        g.setColor(c); g.setStroke(new BasicStroke(3));
        // The leg spread cycles through -4, -1, 2, 5 every four frames.
        int step = (i % 4) * 3 - 4;
        g.drawLine(16, 22, 16 + step, 31); g.drawLine(16, 22, 16 - step, 31);
    }

    /**
     * Pieces appear as i grows. An i of 0 or less draws only the gallows itself.
     */
    static void gallows(Graphics2D g, int i) {
        g.setColor(new Color(0x604020)); g.setStroke(new BasicStroke(3));
        g.drawLine(6, 56, 40, 56); g.drawLine(14, 56, 14, 4); g.drawLine(14, 4, 42, 4);
        g.setStroke(new BasicStroke(2)); g.setColor(INK);
        if (i > 0) g.drawLine(42, 4, 42, 12);
        if (i > 1) g.drawOval(36, 12, 12, 12);
        if (i > 2) g.drawLine(42, 24, 42, 40);
        if (i > 3) g.drawLine(42, 28, 34, 34);
        if (i > 4) g.drawLine(42, 28, 50, 34);
        if (i > 5) g.drawLine(42, 40, 35, 52);
        if (i > 6) g.drawLine(42, 40, 49, 52);
    }

    /** Frames side by side; the frame table of Resources.splitChunks / getPosX / SpriteImage.paint. */
    static byte[] sheet(int fw, int fh, int n, Painter p) throws Exception {
        BufferedImage b = img(fw * n, fh);
        Out t = new Out();
        t.put(n);
        for (int i = 0; i < n; i++) {
            // Each frame gets a fresh Graphics, so a stroke or colour set by one frame's painter
            // does not carry into the next.
            Graphics2D g = gr(b);
            // Clip and translate let each painter draw in frame coordinates 0..fw-1 without
            // spilling into its neighbours.
            g.setClip(i * fw, 0, fw, fh);
            g.translate(i * fw, 0);
            p.paint(g, i);
            g.dispose();
            // Source x goes into a 10-bit sign-magnitude field, whose magnitude tops out at 511.
            // The widest sheets, 47 and 48 (17 frames of 30 px), end at x 509.
            if (i * fw + fw - 1 > 511) throw new IllegalStateException("10-bit source x overflow");
            t.put(1);
            // Frame width and height are packed as two 12-bit values in three bytes. For example,
            // 112 x 22 gives 0x07, 0x00, 0x16.
            t.put(fw >> 4); t.put((fw & 15) << 4 | fh >> 8); t.put(fh & 255);
            Bits bits = new Bits();
            // Left, top, right and bottom of the frame within the sheet, then zero fields: 6 x 10
            // + 4 = 64 bits, 8 bytes per frame.
            bits.put(i * fw, 10).put(0, 10).put(i * fw + fw - 1, 10).put(fh - 1, 10).put(0, 10).put(0, 10).put(0, 4);
            t.put(bits.bytes());
        }
        return chunk(b, t.bytes(), null);
    }

    /** FontMetrics.SPACE_WIDTHS: the width of a space in fonts 0..8. */
    static final int[] SPACE = {6, 4, 4, 3, 3, 3, 3, 4, 4};

    /** A glyph atlas of chars 33..126 and the font table FontMetrics.loadFont reads. A '.' is no
     *  wider than a space: the "name....score" rows (wrapText, the tables) add dots while the line
     *  stays within the width less a space, and must then still fit on one line. The dot is drawn
     *  1 px left (its side bearing), so a cut cell keeps room after it and ". " shows a space. */
    static byte[] font(int size, boolean bold, Color colour, int space) throws Exception {
        Font f = new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size);
        FontMetrics m = gr(img(1, 1)).getFontMetrics(f);
        int h = m.getAscent() + m.getDescent();
        int atlasW = 256;
        List<int[]> cells = new ArrayList<>();   // ch, x, y, w
        int x = 0, y = 0;
        for (int ch = 33; ch <= 126; ch++) {
            // Each cell is one pixel wider than the character's advance. The cell width is stored
            // less one in 5 bits, so a cell is at most 32 px wide.
            int w = ch == '.' ? Math.min(m.charWidth(ch) + 1, space) : m.charWidth(ch) + 1;
            // Cells fill 256-px rows from left to right and wrap to a new row h pixels lower.
            if (x + w > atlasW) { x = 0; y += h; }
            cells.add(new int[]{ch, x, y, w});
            x += w;
        }
        // The height is stored as h - 1 in a 5-bit field of each glyph record, so 32 px is the
        // most a font can take.
        if (h > 32) throw new IllegalStateException("font too tall");
        BufferedImage b = img(atlasW, y + h);
        Graphics2D g = b.createGraphics();   // no anti-aliasing: crisp bitmap glyphs, small PNGs
        g.setFont(f); g.setColor(colour);
        Out t = new Out();
        // Glyph count (94 for chars 33..126) and line height, one byte each.
        t.put(cells.size()); t.put(h);
        for (int[] c : cells) {
            // The baseline lies one ascent below the top of the cell row.
            g.drawString(String.valueOf((char) c[0]), c[0] == '.' ? c[1] - 1 : c[1], c[2] + m.getAscent());
            // The glyph header is a 0 bit, the 9-bit cell width and a 6-bit 1: 16 bits in all.
            t.put(new Bits().put(0, 1).put(c[3], 9).put(1, 6).bytes());   // 2-byte header, one piece
            // The character code is written as a big-endian u16.
            t.put(c[0] >> 8); t.put(c[0] & 255);
            // Cell x and y (10 bits each), width - 1 and height - 1 (5 bits each), then two zero
            // fields: 40 bits, 5 bytes.
            t.put(new Bits().put(c[1], 10).put(c[2], 10).put(c[3] - 1, 5).put(h - 1, 5).put(0, 5).put(0, 5).bytes());
        }
        return chunk(b, null, t.bytes());
    }

    static byte[] chunk(BufferedImage image, byte[] frames, byte[] font) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] p = png.toByteArray();
        frames = frames == null ? new byte[0] : frames;
        font = font == null ? new byte[0] : font;
        Out o = new Out();
        // Three big-endian u16 lengths come first, then the PNG, the frame table and the font
        // table in that order. A table that is not given is written with length 0.
        o.be(p.length); o.be(frames.length); o.be(font.length);
        o.put(p); o.put(frames); o.put(font);
        return o.bytes();
    }

    // ---------------------------------------------------------------- need.res
    /** Row 0 lists every image (ids >= 63 as bit id+1, see Resources.initQueue); rows 1..49 alias
     *  row 0, except row 3 (state 2, merged by loadNext(1) without the shift) which is empty. */
    static byte[] need() {
        // 12 bytes give 96 bits, enough for the highest id, 86, after the shift.
        byte[] row = new byte[12];
        for (int id : USED_IMAGES) {
            // Ids from 63 up move one bit higher, which leaves bit 63 clear. For example, id 86
            // lands on bit 87: byte 10, mask 0x80.
            int bit = id >= 63 ? id + 1 : id;
            // Bits fill each byte from its lowest bit up.
            row[bit >> 3] |= 1 << (bit & 7);
        }
        Out o = new Out();
        o.put(row);
        for (int r = 1; r <= 49; r++) {
            // Every other row is the u16 0x0100 (bytes 0x00, 0x01) with no mask bytes. Row 3 is a
            // zero u16 followed by its own all-zero 12-byte mask.
            if (r == 3) { o.le(0, 2); o.put(new byte[12]); } else o.le(0x0100, 2);
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- snd.res
    static List<byte[]> snd() {
        int[][] tunes = {{60, 64, 67, 72, 67, 72}, {72, 67}, {60, 62, 64, 65, 67}, {57, 60, 64, 60, 57, 64},
                {76}, {67, 64, 60}, {60, 64, 67, 72}, {60, 60, 67, 67, 69, 69, 67}, {64, 67}, {67, 64},
                {55, 60}, {62, 59, 55}, {72, 76}, {69}, {79}, {74}, {48, 43}, {60, 67, 72}};
        List<byte[]> out = new ArrayList<>();
        for (int t = 0; t < tunes.length; t++) {
            Out tr = new Out();
            // Delta 0 and controller 7 (channel volume) at 100 on channel 0, then delta 0 and a
            // program change to t % 8.
            tr.put(new byte[]{0, (byte) 0xB0, 7, 100, 0, (byte) 0xC0, (byte) (t % 8)});
            // Each note is a note-on at velocity 100 and a note-off 0x30 (48) ticks later, half a
            // quarter note at 96 ticks per quarter.
            for (int n : tunes[t]) tr.put(new byte[]{0, (byte) 0x90, (byte) n, 100, 0x30, (byte) 0x80, (byte) n, 0});
            // End-of-track meta event.
            tr.put(new byte[]{0, (byte) 0xFF, 0x2F, 0});
            byte[] track = tr.bytes();
            Out o = new Out();
            o.put("MThd".getBytes(StandardCharsets.US_ASCII));
            // Header length 6, format 0, one track, and 0x60 = 96 ticks per quarter note.
            o.put(new byte[]{0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60});
            o.put("MTrk".getBytes(StandardCharsets.US_ASCII));
            // The MTrk length is 32 bits: be(0) writes its upper two zero bytes and
            // be(track.length) the lower two.
            o.be(0); o.be(track.length); o.put(track);
            byte[] midi = o.bytes();
            int cc7 = 0;
            // Scans the whole file, header included, for a byte 0xB0..0xBF followed by 7. The
            // build fails unless there is exactly one such pair, the volume controller written
            // above.
            for (int i = 0; i + 1 < midi.length; i++) if ((midi[i] & 0xF0) == 0xB0 && midi[i + 1] == 7) cc7++;
            if (cc7 != 1) throw new IllegalStateException("tune " + t + " has " + cc7 + " B?-07 pairs");
            out.add(midi);
        }
        return out;
    }

    // ---------------------------------------------------------------- ani.res
    static final Map<String, Integer> shared = new LinkedHashMap<>();
    static final Out sharedOut = new Out();

    static byte[] rec(int type, int... f) {   // f = fields after the type, widths by type
        // Field widths per record type; types 1 and 4 have no fields. With the 4-bit type, records
        // of types 0 and 2 come to 48 bits (6 bytes), type 3 to 56 bits (7 bytes) and type 5 to 64
        // bits (8 bytes).
        int[][] widths = {{10, 10, 10, 8, 6}, {}, {10, 10, 9, 9, 6}, {10, 10, 9, 9, 5, 3, 6}, {}, {10, 10, 9, 9, 4, 4, 8, 6}};
        Bits b = new Bits().put(type, 4);
        for (int i = 0; i < f.length; i++) b.put(f[i], widths[type][i]);
        return b.bytes();
    }
    /**
     * A text record holds x, y, w, h and the font (5 bits), then 1 in a 3-bit field and 0 in 6
     * bits.
     */
    static byte[] text(int x, int y, int w, int h, int font) { return rec(3, x, y, w, h, font, 1, 0); }
    /**
     * The frame is masked to 8 bits to fit its field.
     */
    static byte[] sprite(int x, int y, int image, int frame) { return rec(0, x, y, image, frame & 255, 0); }
    static byte[] box(int x, int y, int w, int h) { return rec(2, x, y, w, h, 0); }
    /**
     * Width and height are 9-bit fields, so a button is at most 511 px wide or high.
     */
    static byte[] button(int x, int y, int w, int h) { return rec(5, x, y, w, h, 0, 1, 1, 0); }

    /** A 3-byte reference to a shared record; the third byte (the rank) replaces its state. */
    static byte[] ref(byte[] record, int rank) {
        // Records are shared by content, so equal bytes give the same index. The index takes 15
        // bits behind the 0x80 flag of the first byte (at most 32768 shared records), and the rank
        // takes one byte.
        String key = Arrays.toString(record);
        Integer k = shared.get(key);
        // New records are appended in first-use order, so k is also their position in sharedOut.
        // Records are stored back to back without lengths; the 4-bit type at each record's head
        // fixes its size.
        if (k == null) { k = shared.size(); shared.put(key, k); sharedOut.put(record); }
        return new byte[]{(byte) (0x80 | k >> 8), (byte) (k & 255), (byte) rank};
    }

    /**
     * An x far left of the screen whose magnitude still fits the 10-bit sign-magnitude x field.
     * Boxes and widgets placed here are treated as absent.
     */
    static final int OFF = -500;
    static final int[] S_USERS = {7, 8, 16, 25, 26, 31, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 43, 61, 62, 63, 64, 65, 66, 67, 68, 69};
    /** The three-entry menus (current, previous above, next below) and the two-entry ones. */
    static final int[] MENU3 = {32, 33, 34, 35}, MENU2 = {37, 38, 39, 40, 41, 42, 43};
    /**
     * The frame on which a menu item's layout only adds the item that takes over (32, 34 and 37, 38,
     * 40 add 33 or 39 on their last frame, 35 adds 33 on frame 0 when it runs backwards) or lays out
     * nothing (41, last frame): its buttons keep stale labels there and would lie under the next
     * item's, so they leave the screen on that frame.
     */
    static int menuIdleFrame(int s) { return s == 35 ? 0 : s == 33 || s == 39 || s == 42 || s == 43 ? -1 : frames(s) - 1; }
    /**
     * Boxes a layout reads (and removes or replaces) only on its item's last frame: before that they
     * would paint as solid magenta, so they have no height there. 7/8 the pick panel, 31 the pause
     * buttons (S1), 61 the hangman dialog, 68 the word entry, 69 the two-player result.
     */
    static final int[] S_LAST_FRAME = {7, 8, 31, 61, 68, 69};
    /**
     * Items laid over a paused game (31 the pause menu and the interrupt message, 25 help and stage
     * info, 9 volume and quit, 30 the topics) or over a screen of their own: a white backdrop (image
     * 14, 240x260) hides what lies under them. It is their last H cell, so the H cells the layouts
     * count keep their numbers, and it has rank 0 while their other widgets rank from 1: it is
     * painted first, before the widgets the layouts add (rank 0, appended after it).
     */
    static final int[] BACKDROP = {9, 25, 30, 31};

    /** Boxes that layouts read as places: 7/8 pick panel (S0 the choice sprite, S1 the title), 68 word
     *  entry (S0 the title), 69 two-player result (S0 the winner's sprite), hangman 61-67 (below). A
     *  box that is only a place has no height, so it never paints (GradientBox is solid magenta). */
    static final Map<Integer, int[][]> S_AT = new HashMap<>();
    /** Per item*100+cell: H {x, y, image, frame}, A {x, y, w, h, font}. */
    static final Map<Integer, int[]> H_AT = new HashMap<>(), A_AT = new HashMap<>();
    static {
        // x OFF marks a cell left unused; widgets tests the first field against OFF.
        int[] none = {OFF, 0, 0, 0};
        // 7 and 8 share these arrays, and nothing writes to them after this block.
        int[][] pick = {{104, 58, 32, 32}, {8, 16, 224, 26}, none, none};
        S_AT.put(7, pick);
        S_AT.put(8, pick);
        S_AT.put(68, new int[][]{{8, 12, 224, 26}, none, none, none});
        S_AT.put(69, new int[][]{{104, 58, 32, 32}, none, none, none});
        // Menus: S0 is the row of page dots (its left, top and width), removed by every layout.
        for (int s : MENU3) S_AT.put(s, new int[][]{{40, 232, 160, 0}, none, none, none});
        for (int s : MENU2) S_AT.put(s, new int[][]{{40, 232, 160, 0}, none, none, none});
        // 16: only S0's right edge (the letter field is set over the question).
        S_AT.put(16, new int[][]{{40, 232, 160, 0}, none, none, none});
        // Text panels: S0 is the scroll thumb (recoloured, grows down by up to 210 / 105 px), kept
        // only while the text overflows.
        S_AT.put(25, new int[][]{{234, 24, 4, 20}, none, none, none});
        S_AT.put(26, new int[][]{{234, 24, 4, 15}, none, none, none});
        // Pause menu / interrupt (31): S0 the hatching over the game (not needed over the
        // backdrop: no height), S1 the button column or the message.
        S_AT.put(31, new int[][]{{0, 0, 240, 0}, {20, 20, 200, 220}, none, none});
        for (int s : new int[]{7, 8}) A_AT.put(s * 100, new int[]{8, 104, 224, 104, 3});
        A_AT.put(6800, new int[]{8, 44, 224, 40, 3});
        A_AT.put(6801, new int[]{8, 86, 224, 40, 3});
        A_AT.put(6802, new int[]{8, 190, 224, 40, 3});
        H_AT.put(6801, new int[]{52, 150, 13, 255});
        A_AT.put(6900, new int[]{16, 110, 208, 60, 3});
        A_AT.put(6901, new int[]{8, 16, 224, 26, 0});
        // Hangman: the word (S1 of 61, S0 of 67), the guessed letters (S0 of 61) with the editor
        // (S2) after them, the gallows (S0 of 62/65), the player (S1) and the other side (S2 of 62,
        // S0 of 63/64); the counters of 60: misses left and words solved.
        int[] word = {20, 112, 200, 30}, guessed = {20, 160, 150, 24}, gallowsAt = {150, 36, 80, 64};
        int[] player = {20, 60, 24, 24}, other = {56, 60, 24, 24};
        S_AT.put(61, new int[][]{guessed, word, {170, 160, 16, 24}, none});
        S_AT.put(62, new int[][]{gallowsAt, player, other, none});
        S_AT.put(65, new int[][]{gallowsAt, player, none, none});
        S_AT.put(63, new int[][]{other, none, none, none});
        S_AT.put(64, new int[][]{other, none, none, none});
        S_AT.put(66, new int[][]{guessed, word, none, none});
        S_AT.put(67, new int[][]{word, guessed, player, other});
        H_AT.put(6102, new int[]{170, 160, 12, 255});
        A_AT.put(6000, new int[]{8, 8, 60, 20, 5});
        A_AT.put(6001, new int[]{172, 8, 60, 20, 5});
        // Messages (13) and the icon under a message or a text panel (12) keep below the letter
        // board (y 40..188): in state 40 its found letters (main list, painted over every item)
        // are still on screen. A message is centred in A0 (state 40: less the icon's 24 px, 7, 11,
        // 44, 45: the top half); the two headings of the two-player draw (13 in state 28) go one
        // and two lines below H0, above its rows.
        A_AT.put(1300, new int[]{8, 170, 224, 78, 1});
        H_AT.put(1300, new int[]{100, 130, 12, 255});
        H_AT.put(1200, new int[]{108, 228, 12, 255});
        // The score at the end of a game (20: "Score" and the points, font 8) sits above the
        // letter board, whose found letters stay on screen in state 33.
        A_AT.put(2000, new int[]{8, 4, 224, 36, 1});
        // The topic and difficulty buttons (30) are spread over A0.
        A_AT.put(3000, new int[]{8, 20, 224, 200, 1});
        // Name entry (22): the heading, and H1 the box of the name field (image 33 frame 0), whose
        // size the editor takes.
        A_AT.put(2200, new int[]{8, 52, 224, 30, 3});
        H_AT.put(2201, new int[]{64, 96, 33, 0});
        // Volume (44: level 0, 45: frame f = level f + 1): four lamps, on (46 frame 1) up to the
        // level, off (frame 0) after it.
        for (int f = 0; f < 5; f++) for (int k = 0; k < 4; k++) {
            // Lamps are 28 px apart from x 68 (68, 96, 124, 152). In frame f of 45, lamps 0..f are
            // lit, so frames 3 and 4 both light all four.
            int[] lamp = {68 + 28 * k, 100, 46, k <= f ? 1 : 0};
            // Keys are 4500 + 10f + k. With k below 4, they never reach the next frame's keys.
            H_AT.put(4500 + 10 * f + k, lamp);
            // State 44 reuses the frame-0 positions with every lamp off.
            if (f == 0) H_AT.put(4400 + k, new int[]{lamp[0], lamp[1], 46, 0});
        }
        // Letter board status (71): words found (A0) and seconds left (A1) under the grid, the
        // hurry marker (H2, drawn 2 px inside) before the seconds. A2 is the cell of the word strip
        // and of the level-2 clue, which takes its bounds: the title line, font 3 high.
        A_AT.put(7100, new int[]{8, 196, 80, 24, 1});
        A_AT.put(7101, new int[]{152, 196, 80, 24, 1});
        A_AT.put(7102, new int[]{9, 9, 220, 15, 3});
        H_AT.put(7102, new int[]{128, 196, 12, 255});
    }

    static boolean in(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }

    /** The widgets of frame f of sequence s: boxes S0..S3, images H0..H9, texts A0..A10, buttons B0..B2. */
    static List<byte[]> widgets(int s, int f) {
        List<byte[]> w = new ArrayList<>();
        if (s == 0) { w.add(sprite(112, 200, 11, 0)); return w; }   // loading screen: only 7, 9, 11 are loaded
        if (s == 74) { w.add(text(OFF, 0, 20, 20, 1)); return w; }
        if (s == 70 || s == 77) {                                   // 49 letter cells are added to this slot
            int n = s == 70 ? 1 : 6;
            for (int i = 0; i < n; i++) w.add(sprite(52, s == 70 ? 40 : 70, 13, 255));
            w.add(text(8, 6, 224, s == 70 ? 30 : 60, s == 70 ? 3 : 1));
            for (int i = 1; i < 4; i++) w.add(text(8 + 76 * (i - 1), 200, 72, 20, 1));
            return w;
        }
        if (s == 46) {                                              // stage strip: icons H1..H10, numbers A0..A9, footer A10
            w.add(sprite(OFF, 0, 12, 255));
            // Icons are laid out in five columns 40 px apart and two rows 50 px apart: icon 7 sits
            // at (106, 120), and its number cell 22 px lower.
            for (int k = 0; k < 10; k++) w.add(sprite(26 + (k % 5) * 40, 70 + (k / 5) * 50, 12, 255));
            // Four off-screen boxes and three off-screen buttons keep the widget counts of other
            // items.
            for (int k = 0; k < 4; k++) w.add(box(OFF, 0, 0, 0));
            for (int k = 0; k < 10; k++) w.add(text(26 + (k % 5) * 40, 92 + (k / 5) * 50, 20, 16, 1));
            w.add(text(8, 190, 224, 24, 0));
            for (int i = 0; i < 3; i++) w.add(button(OFF, 150, 180, 22));
            return w;
        }
        boolean useS = in(S_USERS, s);
        List<byte[]> S = new ArrayList<>(), H = new ArrayList<>(), A = new ArrayList<>(), B = new ArrayList<>();
        // Items without an entry get these four zero-height boxes; they are used only when the
        // item is in S_USERS.
        int[][] sRect = S_AT.getOrDefault(s, new int[][]{{40, 232, 160, 0}, {10, 150, 44, 0}, {186, 150, 44, 0}, {60, 100, 120, 0}});
        // Items in S_LAST_FRAME get zero-height boxes on every frame except the last.
        boolean early = in(S_LAST_FRAME, s) && f < frames(s) - 1;
        // Every frame gets exactly four boxes. Those of items outside S_USERS, and entries with x
        // OFF, become off-screen boxes of zero size.
        for (int[] r : sRect) S.add(useS && r[0] != OFF ? box(r[0], r[1], r[2], early ? 0 : r[3]) : box(OFF, 0, 0, 0));
        int[][] hPos = {{100, 40}, {20, 60}, {196, 60}, {20, 100}, {196, 100}, {108, 100}, {20, 200}, {80, 110}, {20, 226}, {196, 226}};
        // H7 is the answer cursor of the quiz choices (17); elsewhere it stays an invisible placeholder.
        for (int i = 0; i < 10; i++) {
            int[] h = H_AT.get(s * 100 + i);
            // State 45 reads lamp cells per frame. For i from 4 to 9 there is no key, so those
            // cells fall back to placeholders.
            if (s == 45) h = H_AT.get(4500 + 10 * f + i);
            if (h != null) H.add(sprite(h[0], h[1], h[2], h[3]));
            else H.add(i == 7 && s == 17 ? sprite(hPos[i][0], hPos[i][1], 33, 0) : sprite(hPos[i][0], hPos[i][1], 12, 255));
        }
        boolean backdrop = in(BACKDROP, s);
        // The backdrop comes after H0..H9, as H10.
        if (backdrop) H.add(sprite(0, 0, 14, 255));
        if (s == 16 || s == 17) {                                   // quiz: misses, count, question
            A.add(text(4, 4, 60, 20, 5)); A.add(text(176, 4, 60, 20, 5)); A.add(text(4, 30, 232, 70, 3));
            // Choices A3..A10 are set in two columns 116 px apart and four rows 22 px apart, so A3
            // sits at (124, 140) and A4 at (8, 140).
            for (int i = 3; i < 11; i++) A.add(text(8 + 116 * (i % 2), 140 + 22 * ((i - 3) / 2), 108, 20, 1));
        } else if (s == 21) {
            // High-score table (showHighScores): the title, the five rows (A1..A5) and the rank
            // numbers "2.".."5." of rows 2..5 (A6..A9; the first row has no number cell, so H0, a
            // dot, marks it; A10 is not used).
            A.add(text(8, 6, 224, 22, 0));
            // The five rows are 24 px apart, starting at y 34.
            for (int r = 0; r < 5; r++) A.add(text(34, 34 + 24 * r, 198, 22, 1));
            for (int r = 1; r < 5; r++) A.add(text(8, 34 + 24 * r, 24, 22, 3));
            // A10 is placed off screen so the item keeps eleven text cells.
            A.add(text(OFF, 0, 24, 22, 3));
            H.set(0, sprite(15, 40, 24, 255));
        } else {
            A.add(text(8, 6, 224, 120, 1));
            // A1..A10 are set in two columns and five rows 24 px apart, starting at y 130.
            for (int i = 1; i < 11; i++) A.add(text(8 + 116 * ((i - 1) % 2), 130 + 24 * ((i - 1) / 2), 108, 22, 1));
        }
        for (int i = 0; i < A.size(); i++) {
            // Overrides are keyed item*100 + index and replace whatever default the branch above
            // set.
            int[] a = A_AT.get(s * 100 + i);
            if (a != null) A.set(i, text(a[0], a[1], a[2], a[3], a[4]));
        }
        boolean menu3 = in(MENU3, s), menu2 = in(MENU2, s), idle = f == menuIdleFrame(s);
        int[][] bRect = menu3 ? new int[][]{{30, 176, 180, 22}, {30, 150, 180, 22}, {30, 202, 180, 22}}
                : new int[][]{{78, 176, 120, 22}, {78, 150, 120, 22}, {OFF, 0, 180, 22}};
        for (int[] r : bRect) {
            // Buttons leave the screen (x OFF) on items that are not menus and on a menu's idle
            // frame.
            int x = (menu3 || menu2) && !idle ? r[0] : OFF;
            // two-entry menus: labels from the left (setupStepBarWithNext, on screen between moves,
            // sets that; the others take it from here)
            B.add(rec(5, x, r[1], r[2], r[3], 0, 1, menu2 ? 0 : 1, 0));
        }
        // Order across kinds does not change the per-kind cells (getTextCell/getImageCell/getBoxCell/getSpriteItemCell); it fixes the raw
        // slot index that AppHost.getWidget(type, i) reads: (16,0) text, (16,1) S0 -> editor;
        // (60,0/1) texts; (61,1..3) S1, S2, an image; (30,0..5) and (31,0..5) images.
        String order = s == 16 ? "ASHAB" : s == 60 ? "AAHSB" : s == 61 ? "SSSHSAB" : "HSAB";
        Map<Character, List<byte[]>> kinds = Map.of('S', S, 'H', H, 'A', A, 'B', B);
        for (int p = 0; p < order.length(); p++) {             // a kind letter takes one record, its last letter the rest
            List<byte[]> from = kinds.get(order.charAt(p));
            if (order.indexOf(order.charAt(p), p + 1) >= 0) w.add(from.remove(0));
            else { w.addAll(from); from.clear(); }
        }
        return w;
    }

    /** The rank (paint layer) of widget i of a frame: its index, or see BACKDROP. */
    static int rank(int s, List<byte[]> w, int i) {
        if (!in(BACKDROP, s)) return i;
        // The backdrop is recognised by content. Any widget equal to it ranks 0, and every other
        // widget ranks its index + 1.
        return Arrays.equals(w.get(i), sprite(0, 0, 14, 255)) ? 0 : i + 1;
    }

    /** The runners of the race (49 the player, 50 and 51 the others, 57/58 the player losing): H0
     *  moves along its lane with the frame, from the start at frame 0 to the finish at the last. */
    static List<byte[]> runnerAt(int s, int f) {
        List<byte[]> w = widgets(s, f);
        // x runs linearly from 4 at frame 0 to 204 at the last frame, with integer division. For
        // 16 frames, frame 8 sits at 4 + 1600 / 15 = 110. frames(s) must be more than 1.
        int x = 4 + f * 200 / (frames(s) - 1);
        int y = s == 50 ? 190 : s == 51 ? 220 : 160;
        // 49 and 50 get their runner sprite from their layouts; 51 and the lose poses of the
        // player (57 red, 58 blue: GameState.raceAvatar is the runner) keep the one given here.
        int image = s == 51 || s == 57 ? 48 : s == 58 ? 47 : 12;
        // Slot 0 is H0, since these items are laid out in "HSAB" order.
        w.set(0, image == 12 ? sprite(x, y, 12, 255) : sprite(x, y, image, 0));
        return w;
    }

    static int frames(int s) {
        switch (s) {
            case 0: case 39: case 76: case 77: return 4;
            case 33: case 45: return 5;
            case 7: case 8: case 63: case 64: return 8;
            case 36: case 50: case 51: return 16;
            case 67: return 18;
            // the lose poses start at the player's runner frame (49)
            case 49: case 57: case 58: return 25;
            case 74: return 43;
            case 75: return 2;
            // the hit and miss cues: frame 0 marks the answer, frame 1 shows the right one (once)
            case 52: case 53: return 2;
            // Their layouts have no frame test and add widgets or items: one frame, laid out once
            // (9 adds the volume item 44/45, 22 item 23/24, 25 the icon item 12: with more frames
            // they pile up, and the copies stay on screen after the first one goes).
            case 9: case 12: case 13: case 22: case 25: case 26: return 1;
            default: return 3;
        }
    }

    /** Every frame runs on its own (> 0 ms), so items reach their last frame and end. */
    static int duration(int s, int frame) {
        boolean last = frame == frames(s) - 1;
        if (s == 74) return 40;
        if (s >= 1 && s <= 5) return 250;   // title chain 1..5, then event 79
        if (s >= 49 && s <= 51) return 60;
        // The board's status line (71) restarts on each clock tick and Select, and the board takes
        // no keys until it ends: its frames pass within one loop frame.
        if (s == 71) return 1;
        return last ? 400 : 100;
    }

    static byte[] ani() {
        Out seqs = new Out();
        // The sequence count takes one byte, as does each frame count below.
        seqs.put(78);
        for (int s = 0; s < 78; s++) {
            seqs.put(frames(s));
            for (int f = 0; f < frames(s); f++) {
                // The race items and the lose poses take the moving-runner layout.
                List<byte[]> w = s >= 49 && s <= 51 || s == 57 || s == 58 ? runnerAt(s, f) : widgets(s, f);
                // Frame duration as u16 LE.
                seqs.le(duration(s, f), 2);
                // The widget count takes one byte, and each widget follows as a 3-byte reference.
                seqs.put(w.size());
                for (int i = 0; i < w.size(); i++) seqs.put(ref(w.get(i), rank(s, w, i)));
            }
        }
        Out o = new Out();
        o.put(6); o.put(0x67); o.put(0x67); o.put(0x68);
        // Writes the shared record count as u16 LE, then the records, then the sequences. ani must
        // run only once per JVM, because shared and sharedOut are static and keep what an earlier
        // call added.
        o.le(shared.size(), 2);
        o.put(sharedOut.bytes());
        o.put(seqs.bytes());
        return o.bytes();
    }

    // ---------------------------------------------------------------- txt.res
    static String[] T = new String[2143];

    static List<byte[]> txt() {
        put(0, "Loading...");
        put(1, "Play", "Options", "Help", "About", "Exit", "Spelling Race", "Hangman", "Letter Board", "High Scores",
                "One Player", "Two Players", "Sound", "Reset", "Continue", "Sound", "Quit Game", "Help", "Stage Info", "Topic");
        put(20, "OK", "Back", "Select", "OK", "OK", "OK", "Menu", "Yes", "No", "Skip", "Reset", "OK", "Apply", "Continue", "OK");
        put(35, "Score",
                "Help",
                "Pick a game from the Play menu. Use the arrow keys to move and the left soft key to select. The right soft key pauses a game.",
                "About",
                "%\nVersion %\n%\nThree word games for your phone.",
                "Volume",
                "Results",
                "High Scores",
                "Enter your name",
                "Reset this table?",
                "Reset all scores and settings?",
                "The table has been reset.",
                "Everything has been reset.",
                "The game was interrupted. Press Continue to go on.",
                "Do you want to quit?",
                "Continue the saved race?",
                "Well done!",
                "%, type a secret word",
                "for the other player to guess.",
                "Press OK when you are ready.",
                "Player 1",
                "Player 2",
                "%, it is your turn!",
                "Get ready",
                "Press OK to start.",
                "LOADING",
                "Choose your runner",
                "Choose",
                "Red", "Red runner: fast starter.",
                "Blue", "Blue runner: steady and calm.",
                "Yellow", "Yellow runner: never gives up.",
                "Green", "Green runner: strong finish.",
                "Rules",
                "Guess the hidden word one letter at a time. Seven wrong letters and the word is lost.",
                "Guess the hidden word before the gallows is complete.",
                "Take turns: one player types a word, the other guesses it.",
                "Two players: each types a secret word for the other one.",
                "Move the cursor over the board and pick the letters of the hidden word with OK before the time runs out.",
                "Find the hidden word on the 7x7 letter board before the time runs out.",
                "Answer quickly and correctly to stay ahead of the other runners.",
                "Spelling Race: ten stages of spelling questions. Seven right answers win a stage.",
                "Choose a stage");
        put(81, "Stage 1: type the missing letter.", "Stage 2: pick the right spelling.", "Stage 3: pick the word that fits.",
                "Stage 4: pick the right plural.", "Stage 5: spell the number.", "Stage 6: write the plural.",
                "Stage 7: pick the opposite.", "Stage 8: write the past tense.", "Stage 9: which spelling is right?",
                "Stage 10: unscramble the word.");
        put(91, "Quit and lose your progress?", "Quit the race? Your progress is saved.",
                "Race the other runners by answering spelling questions. Ten stages in all.",
                "Type the letter or word with the keypad, then press OK.",
                "For choices, move left or right and press OK.",
                "Letters of the hidden word are marked on the board.",
                "A word is hidden. Guess its letters with the keypad.",
                "Every wrong letter adds a piece to the gallows.",
                "Solve seven words to finish a level.",
                "Press OK to start guessing.",
                "Player 1 (%), quit the game?", "Player 2 (%), quit the game?",
                "Quit the two-player game?", "Points", "Quit this game of hangman?",
                "Easy", "Normal", "Hard",
                "Level 1: find short words.", "Level 2: find long words from the clues.",
                "Move the cursor over the board and press OK to pick letters in order.",
                "The hidden word is split in two parts on the board.",
                "Quit the letter board?", "Quit to the menu?", "Quit? Your high score will be lost.",
                "Level complete!", "Halfway through level 2!", "Halfway through level 1!",
                "Quit hangman?");
        put(120, "ANNA|BEN|CARL|DORA|EVE");
        put(121, "eeeeeeaaaaiiioootttnnnssrrrhhllddcumpbgfywkv");   // lower case, as ByteArrays.decode gives the hidden word
        put(122, "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor", "Word Games", "1.0", "Independent");
        // quiz writes T directly, without the duplicate check. It fills ids 128..1837, between the
        // put ranges before and after it.
        quiz();
        put(1838, "Animals", "Food", "Sports", "Nature", "Home");
        String[][] words = {
                {"CAT", "DOG", "HORSE", "TIGER", "LION", "ZEBRA", "MONKEY", "RABBIT", "SNAKE", "EAGLE", "SHEEP", "GOAT", "MOUSE", "WHALE", "SHARK",
                        "OTTER", "PANDA", "CAMEL", "DONKEY", "FROG", "TURTLE", "PARROT", "BEAVER", "SQUIRREL", "BADGER", "FALCON", "GIRAFFE", "LIZARD", "SPIDER", "PENGUIN"},
                {"BREAD", "APPLE", "CHEESE", "BUTTER", "CARROT", "ORANGE", "BANANA", "PASTA", "RICE", "SOUP", "SALAD", "PIZZA", "HONEY", "LEMON", "GRAPE",
                        "CHERRY", "POTATO", "TOMATO", "ONION", "PEPPER", "COOKIE", "MUFFIN", "YOGURT", "CEREAL", "PEACH", "MELON", "SUGAR", "NOODLE", "OLIVE", "WAFFLE"},
                {"TENNIS", "SOCCER", "HOCKEY", "RUGBY", "GOLF", "BOXING", "SKIING", "ROWING", "CHESS", "KARATE", "CYCLING", "SAILING", "DIVING", "POLO", "JUDO",
                        "CRICKET", "BASEBALL", "ARCHERY", "FENCING", "SURFING", "RUNNING", "HURDLES", "JAVELIN", "DISCUS", "SPRINT", "RELAY", "GOAL", "REFEREE", "MEDAL", "TROPHY"},
                {"RIVER", "FOREST", "MOUNTAIN", "VALLEY", "OCEAN", "DESERT", "ISLAND", "CLOUD", "STORM", "FLOWER", "MEADOW", "CANYON", "GLACIER", "VOLCANO", "BEACH",
                        "LAKE", "STREAM", "SUNSET", "RAINBOW", "THUNDER", "BREEZE", "PEBBLE", "JUNGLE", "SWAMP", "CAVE", "HILL", "CLIFF", "WAVE", "MOSS", "FERN"},
                {"TABLE", "CHAIR", "WINDOW", "DOOR", "KITCHEN", "PILLOW", "BLANKET", "MIRROR", "CARPET", "LAMP", "SOFA", "SHELF", "CLOCK", "OVEN", "SPOON",
                        "FORK", "PLATE", "KETTLE", "TOWEL", "CURTAIN", "GARDEN", "GARAGE", "ATTIC", "CELLAR", "STAIRS", "ROOF", "FENCE", "BASKET", "CANDLE", "DRAWER"}};
        // Topic words fill ids 1843..1992, 30 per topic, in the order of the topic names at 1838.
        for (int t = 0; t < 5; t++) for (int k = 0; k < 30; k++) T[1843 + t * 30 + k] = words[t][k];
        String[] board = {"PLANET", "GARDEN", "WINTER", "SUMMER", "BRIDGE", "CASTLE", "PENCIL", "MARKET", "SILVER", "TRAVEL",
                "FOREST", "ANIMAL", "BUTTON", "DINNER", "FAMILY", "HELMET", "JACKET", "LADDER", "MAGNET", "NEEDLE",
                "ORANGE", "PEPPER", "ROCKET", "SCHOOL", "STREET", "TICKET", "WINDOW", "YELLOW", "SPRING", "AUTUMN",
                "BASKET", "CANDLE", "DOCTOR", "ENGINE", "FLOWER", "GUITAR", "HAMMER", "ISLAND", "JUNGLE", "KITTEN",
                "LETTER", "MIRROR", "NUMBER", "PARROT", "RABBIT", "SECRET", "TURTLE", "VALLEY", "WALNUT", "PICNIC"};
        // Board words fill ids 1993..2042.
        for (int k = 0; k < 50; k++) T[1993 + k] = board[k % board.length];
        String[][] clued = {{"ELEPHANT", "Big grey animal with a trunk"}, {"RAINBOW", "Colours in the sky after rain"},
                {"LIBRARY", "A place full of books"}, {"KEYBOARD", "You type on it"}, {"SNOWMAN", "Built in winter, then melts"},
                {"VOLCANO", "A mountain that can erupt"}, {"DOLPHIN", "A clever sea animal"}, {"PAINTER", "An artist with a brush"},
                {"TEACHER", "Works in a school"}, {"SANDWICH", "Bread with a filling"}, {"LIGHTHOUSE", "Shows ships the way"},
                {"UMBRELLA", "Keeps the rain off"}, {"BICYCLE", "Two wheels and pedals"}, {"ORCHESTRA", "Many musicians playing"},
                {"DICTIONARY", "A book of words"}, {"MOUNTAIN", "Very high land"}, {"BIRTHDAY", "A day with cake and candles"},
                {"TELESCOPE", "Looks at the stars"}, {"HOSPITAL", "Where doctors work"}, {"PYRAMID", "Ancient stone building"},
                {"KANGAROO", "It jumps and has a pouch"}, {"PENGUIN", "A bird of the ice that swims"},
                {"GIRAFFE", "Animal with a very long neck"}, {"BUTTERFLY", "An insect with bright wings"},
                {"CALENDAR", "Shows the days of the year"}, {"AIRPORT", "Where planes land"},
                {"SCISSORS", "You cut paper with them"}, {"CHOCOLATE", "A sweet brown treat"},
                {"COMPUTER", "It runs programs"}, {"FOOTBALL", "Kicked into a goal"},
                {"NOTEBOOK", "Paper to write notes in"}, {"PASSPORT", "You show it at the border"},
                {"PRINCESS", "Daughter of a king"}, {"SUNFLOWER", "A tall yellow flower"},
                {"TREASURE", "Pirates dig for it"}, {"VEGETABLE", "A carrot or a bean"},
                {"WATERFALL", "A river falling from a cliff"}, {"BLACKBOARD", "A teacher writes on it"},
                {"CROCODILE", "A reptile with sharp teeth"}, {"DINOSAUR", "A giant lizard of long ago"},
                {"ENVELOPE", "A letter goes inside it"}, {"FIREWORKS", "Bright bangs in the sky"},
                {"HAMBURGER", "Meat in a round bun"}, {"ICEBERG", "A mountain of ice in the sea"},
                {"JOURNEY", "A long trip"}, {"MAGAZINE", "Read it each week or month"},
                {"NEWSPAPER", "Printed news every day"}, {"OCTOPUS", "Sea animal with eight arms"},
                {"POSTCARD", "Sent home from a holiday"}, {"SKELETON", "All the bones of a body"}};
        // Word and clue pairs fill ids 2043..2142, the last id of T.
        for (int k = 0; k < 50; k++) {
            T[2043 + 2 * k] = clued[k % clued.length][0];
            T[2044 + 2 * k] = clued[k % clued.length][1];
        }
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < T.length; i++) {
            // Ids left unset become "T" followed by their id, so every slot yields a non-empty
            // chunk.
            String s = T[i] == null ? "T" + i : T[i];
            // Only 7-bit characters pass, so each char is one byte under ISO-8859-1; the quiz's
            // raw index chars (codes 0..9) pass too.
            for (char c : s.toCharArray()) if (c > 126) throw new IllegalStateException("non-ASCII text " + i);
            out.add(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    static void put(int id, String... s) {
        for (int i = 0; i < s.length; i++) {
            // Overlapping put ranges stop the build.
            if (T[id + i] != null) throw new IllegalStateException("text " + (id + i) + " set twice");
            T[id + i] = s[i];
        }
    }

    /**
     * Spelling-race cards, FontMetrics.loadQuestion: variant v starts at base(v); cards are w ids
     * apart (w = 3, or 4 for v = 2, 3, 4, 7); the id before each base is spare (templates for 6, 8, 9).
     * type 0 (v1): word, missing-letter index as a raw byte, tag.
     * type 1 (v5, 6, 8, 10): question (or the word for the % of the template), answer, tag.
     * type 2 (v2, 3, 4, 7): question, "a|b", correct index as a raw byte, tag; v9: "a|b", index, tag.
     */
    static void quiz() {
        String[] tags = {"EL", "IN", "UI", "FC", "AV"};
        String[][][] cards = {
                {{"because", "3"}, {"friend", "2"}, {"beautiful", "2"}, {"necessary", "3"}, {"separate", "3"},
                        {"library", "4"}, {"island", "1"}, {"knight", "0"}, {"rhythm", "1"}, {"believe", "3"}},
                {{"To get something:", "recieve|receive", "1"}, {"A day of the week:", "Wednesday|Wensday", "0"},
                        {"Not the same:", "diffrent|different", "1"}, {"You go there to learn:", "school|skool", "0"},
                        {"At once:", "immediately|immediatly", "0"}, {"Sure:", "definate|definite", "1"},
                        {"Not easy:", "dificult|difficult", "1"}, {"Ten years:", "decade|decayd", "0"},
                        {"Once more:", "again|agian", "0"}, {"The month after May:", "Juin|June", "1"}},
                {{"I can ___ the ship.", "see|sea", "0"}, {"The wind ___ hard.", "blue|blew", "1"},
                        {"I ate ___ apples.", "eight|ate", "0"}, {"Please ___ here.", "right|write", "1"},
                        {"It is over ___.", "their|there", "1"}, {"The ___ is shining.", "son|sun", "1"},
                        {"I ___ the answer.", "know|no", "0"}, {"The cake is ___ me.", "for|four", "0"},
                        {"We ___ the game.", "one|won", "1"}, {"She has ___ cats.", "to|two", "1"}},
                {{"More than one child:", "childs|children", "1"}, {"More than one box:", "boxes|boxs", "0"},
                        {"More than one baby:", "babys|babies", "1"}, {"More than one knife:", "knives|knifes", "0"},
                        {"More than one foot:", "feet|foots", "0"}, {"More than one city:", "citys|cities", "1"},
                        {"More than one dish:", "dishes|dishs", "0"}, {"More than one wife:", "wifes|wives", "1"},
                        {"More than one toy:", "toys|toies", "0"}, {"More than one potato:", "potatos|potatoes", "1"}},
                {{"Spell the number 12", "twelve"}, {"Spell the number 40", "forty"}, {"Spell the number 9", "nine"},
                        {"Spell the number 15", "fifteen"}, {"Spell the number 100", "hundred"}, {"Spell the number 8", "eight"},
                        {"Spell the number 30", "thirty"}, {"Spell the number 11", "eleven"}, {"Spell the number 4", "four"},
                        {"Spell the number 90", "ninety"}},
                {{"mouse", "mice"}, {"tooth", "teeth"}, {"man", "men"}, {"leaf", "leaves"}, {"wolf", "wolves"}, {"goose", "geese"},
                        {"woman", "women"}, {"half", "halves"}, {"fox", "foxes"}, {"lady", "ladies"}},
                {{"The opposite of hot:", "cold|warm", "0"}, {"The opposite of early:", "soon|late", "1"},
                        {"The opposite of full:", "empty|heavy", "0"}, {"The opposite of quiet:", "calm|loud", "1"},
                        {"The opposite of sharp:", "blunt|thin", "0"}, {"The opposite of rich:", "cheap|poor", "1"},
                        {"The opposite of open:", "shut|wide", "0"}, {"The opposite of old:", "tall|young", "1"},
                        {"The opposite of fast:", "slow|short", "0"}, {"The opposite of true:", "sure|false", "1"}},
                {{"go", "went"}, {"see", "saw"}, {"run", "ran"}, {"write", "wrote"}, {"think", "thought"}, {"catch", "caught"},
                        {"buy", "bought"}, {"swim", "swam"}, {"eat", "ate"}, {"fly", "flew"}},
                {{"definately|definitely", "1"}, {"tomorrow|tommorow", "0"}, {"calender|calendar", "1"},
                        {"government|goverment", "0"}, {"accomodate|accommodate", "1"}, {"occasion|ocassion", "0"},
                        {"beleive|believe", "1"}, {"embarrass|embarass", "0"}, {"neccessary|necessary", "1"},
                        {"restaurant|restaurent", "0"}},
                {{"Unscramble: T A C", "cat"}, {"Unscramble: G O D", "dog"}, {"Unscramble: K O O B", "book"},
                        {"Unscramble: E E R T", "tree"}, {"Unscramble: N I A R", "rain"}, {"Unscramble: S H I F", "fish"},
                        {"Unscramble: N U S", "sun"}, {"Unscramble: O N M O", "moon"}, {"Unscramble: K L M I", "milk"},
                        {"Unscramble: L O L D", "doll"}}};
        // The first variant starts at 129, so its spare id, 128, follows the texts at 122..127.
        int base = 129;
        for (int v = 1; v <= 10; v++) {
            int w = (v == 2 || v == 3 || v == 4 || v == 7) ? 4 : 3;
            T[base - 1] = v == 6 ? "Write the plural of %." : v == 8 ? "Write the past tense of %." : v == 9 ? "Which is right: % or %?" : "-";
            for (int c = 0; c < 50; c++) {
                // The ten cards of each variant repeat to fill 50 slots.
                String[] card = cards[v - 1][c % cards[v - 1].length];
                int id = base + c * w;
                // Tags cycle through the five codes by card number.
                String tag = tags[c % tags.length];
                if (v == 1) { T[id] = card[0]; T[id + 1] = raw(card[1]); T[id + 2] = tag; }
                else if (w == 4) { T[id] = card[0]; T[id + 1] = card[1]; T[id + 2] = raw(card[2]); T[id + 3] = tag; }
                else if (v == 9) { T[id] = card[0]; T[id + 1] = raw(card[1]); T[id + 2] = tag; }
                else { T[id] = card[0]; T[id + 1] = card[1]; T[id + 2] = tag; }
            }
            // Each variant takes 50 cards of w ids plus its spare id: 151 ids for w = 3 and 201
            // for w = 4, so 129 + 6 x 151 + 4 x 201 = 1839.
            base += w * 50 + 1;
        }
        // The last card ends at 1837. This check pins the layout so that the topic names at 1838
        // follow without overlap.
        if (base != 1839) throw new IllegalStateException("quiz ends at " + base);
    }

    /**
     * "3" becomes the char with code 3, stored as one raw byte in the text.
     */
    static String raw(String n) { return String.valueOf((char) Integer.parseInt(n)); }

    // ---------------------------------------------------------------- byte helpers
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out put(int v) { b.write(v); return this; }
        Out put(byte[] v) { b.writeBytes(v); return this; }
        /**
         * Writes the n low bytes of v, lowest first. ByteArrayOutputStream.write keeps only the
         * low 8 bits of each shifted value.
         */
        Out le(int v, int n) { for (int i = 0; i < n; i++) b.write(v >> (8 * i)); return this; }
        /**
         * Writes only the low 16 bits, high byte first. Chunk sizes in chunk() and the MIDI track
         * length must therefore stay below 65536.
         */
        Out be(int v) { b.write(v >> 8); b.write(v); return this; }
        byte[] bytes() { return b.toByteArray(); }
    }

    /** MSB-first bit packing; fields wider than 9 bits are sign-magnitude (BitReader). */
    static final class Bits {
        final List<Boolean> bits = new ArrayList<>();
        Bits put(int v, int n) {
            // Fields wider than 9 bits are sign-magnitude: a negative value sets the top bit over
            // its magnitude, so OFF (-500) in 10 bits becomes 512 | 500 = 1012. Fields of 9 bits
            // or fewer take no negative values.
            if (v < 0) { if (n <= 9) throw new IllegalArgumentException("negative " + v); v = (1 << (n - 1)) | -v; }
            // This bounds only the raw bits. A positive value in a field over 9 bits must stay
            // below half its range (0..511 for 10 bits), or it sets the sign bit; sheet checks
            // this for its source x.
            if (v >= 1 << n) throw new IllegalArgumentException(v + " does not fit " + n + " bits");
            for (int i = n - 1; i >= 0; i--) bits.add((v >> i & 1) != 0);
            return this;
        }
        byte[] bytes() {
            byte[] out = new byte[(bits.size() + 7) / 8];
            for (int i = 0; i < bits.size(); i++) if (bits.get(i)) out[i >> 3] |= 1 << (7 - (i & 7));
            return out;
        }
    }
}
