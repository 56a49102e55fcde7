import javax.microedition.lcdui.Graphics;

/**
 * Single-line text entry: one letter (missing letter, hangman guess) or a word (typed answer,
 * secret word, high-score name). Letters are kept in lower case, the case ByteArrays.decode gives
 * the stored words.
 */
public class TextEditor extends Widget {

	/** The editor that gets the keys, or null. */
	public static TextEditor focused;

	private static final String[] KEYPAD = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	public byte fontIndex;

	private byte[] text;
	private final int maxChars;
	private final boolean centred;
	private int lastKey;
	private long lastKeyTime;

	/**
	 * maxChars is 1 for the one-letter fields and 7 to 12 for words. option (16, 1 or 225 at the
	 * call sites) has no known meaning and is not used. centred is false for the one-letter fields
	 * and true for the word fields, which are as wide as the box drawn behind them.
	 */
	public TextEditor(Rect bounds, byte font, int maxChars, byte[] initial, int option, boolean centred, byte layer) {
		super(bounds);
		fontIndex = font;
		this.maxChars = maxChars;
		this.centred = centred;
		this.layer = layer;
		// The initial text is the input saved before a pause, shown again and editable.
		text = initial == null ? new byte[0]
				: ByteArrays.copyOfRange(initial, 0, initial.length < maxChars ? initial.length : maxChars);
	}

	public TextEditor(Rect bounds, byte font, int maxChars, byte[] initial, int option, boolean centred) {
		this(bounds, font, maxChars, initial, option, centred, (byte) 0);
	}

	public TextEditor(Rect bounds, byte font, int maxChars, int option, boolean centred, byte layer) {
		this(bounds, font, maxChars, null, option, centred, layer);
	}

	public TextEditor(Rect bounds, byte font, int maxChars, int option, boolean centred) {
		this(bounds, font, maxChars, null, option, centred, (byte) 0);
	}

	/**
	 * The text typed so far; an empty array when nothing is typed.
	 */
	public byte[] getData() {
		return ByteArrays.concat(text, null);
	}

	public void setFocused(boolean on) {
		if (on)
			focused = this;
		else if (focused == this)
			focused = null;
		lastKey = 0;
		invalidate((byte) 0x1E);
	}

	/**
	 * 19 commits the input: the caller has read it, and the field is emptied for the next one.
	 * Hangman keeps the same field for every guess (guessLetter moves it after the guessed
	 * letters); the quiz takes its field away itself (setFocused(false), setActive(false)).
	 */
	public void onEvent(byte event) {
		if (event == 19) {
			text = new byte[0];
			lastKey = 0;
			invalidate((byte) 0x1E);
		}
	}

	public void dispose() {
		setFocused(false);
	}

	/**
	 * Letters arrive as their char codes. Digits 2-9 are multi-tap letters: the same digit again
	 * within a second changes the last letter to the next one on that key. 8 and -8 (clear) delete
	 * the last letter.
	 */
	public final void keyPressed(int keyCode) {
		if (!active)
			return;
		long now = System.currentTimeMillis();
		int n = text.length;
		if (keyCode == 8 || keyCode == -8) {
			if (n == 0)
				return;
			text = ByteArrays.copyOfRange(text, 0, n - 1);
			lastKey = 0;
		} else if (keyCode >= '2' && keyCode <= '9') {
			String letters = KEYPAD[keyCode - '2'];
			if (keyCode == lastKey && now - lastKeyTime < 1000 && n > 0) {
				text[n - 1] = (byte) letters.charAt((letters.indexOf(text[n - 1]) + 1) % letters.length());
			} else {
				if (n >= maxChars)
					return;
				text = ByteArrays.concat(text, new byte[] { (byte) letters.charAt(0) });
			}
			lastKey = keyCode;
			lastKeyTime = now;
		} else if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z') {
			if (n >= maxChars)
				return;
			text = ByteArrays.concat(text, new byte[] { (byte) (keyCode | 0x20) });
			lastKey = 0;
		} else {
			return;
		}
		invalidate((byte) 0x1E);
	}

	/**
	 * The text is centred vertically; a '_' cursor follows it while focused and not full. Text
	 * wider than the field is shifted left so its end stays visible.
	 */
	public void paint(Graphics g, Rect clip) {
		if (!active)
			return;
		g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		if (clip != null)
			g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
		byte[] shown = text;
		if (focused == this && text.length < maxChars)
			shown = ByteArrays.concat(text, new byte[] { (byte) '_' });
		int width = FontMetrics.measureText(shown, fontIndex);
		int x = bounds.left;
		if (width > bounds.getWidth())
			x = bounds.right - width;
		else if (centred)
			x += (bounds.getWidth() - width) >> 1;
		int y = bounds.top + ((bounds.getHeight() - FontMetrics.getFontHeight(fontIndex)) >> 1);
		FontMetrics.drawText(shown, x, y, g, fontIndex);
	}
}
