/**
 * Static helpers on byte strings: one byte per character, read as codes 0 to 255.
 */
public final class ByteArrays {

	public static byte[] stringToBytes(String s) {
		byte[] b = new byte[s.length()];
		// Only the low 8 bits of each char are kept, so chars above 255 do not round-trip.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	/**
	 * Bytes are read unsigned, so byte -23 becomes char 233.
	 */
	public static String bytesToString(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++)
			c[i] = (char) (b[i] & 0xFF);
		return new String(c);
	}

	public static char[] toCharArray(String s) {
		return s.toCharArray();
	}

	/**
	 * A null side counts as empty. The result is always a new array.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		int la = a == null ? 0 : a.length;
		int lb = b == null ? 0 : b.length;
		byte[] r = new byte[la + lb];
		if (la > 0)
			System.arraycopy(a, 0, r, 0, la);
		if (lb > 0)
			System.arraycopy(b, 0, r, la, lb);
		return r;
	}

	/**
	 * The third argument is a length, not an end index.
	 */
	public static byte[] copyOfRange(byte[] src, int start, int length) {
		byte[] r = new byte[length];
		System.arraycopy(src, start, r, 0, length);
		return r;
	}

	/**
	 * The tail of src from start to the end.
	 */
	public static byte[] copyFrom(byte[] src, int start) {
		return copyOfRange(src, start, src.length - start);
	}

	/**
	 * First index of needle at or after from, or -1.
	 */
	public static int indexOf(byte[] hay, byte[] needle, int from) {
		if (from < 0)
			from = 0;
		// An empty needle matches at from itself.
		search: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j])
					continue search;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Every index of needle, left to right, matches not overlapping.
	 */
	public static int[] indexesOf(byte[] hay, byte[] needle) {
		// One entry per byte of hay is enough for any number of matches.
		int[] found = new int[hay.length];
		int count = 0;
		// With an empty needle the search still advances. "aaaa" and "aa" give {0, 2}.
		int step = needle.length > 0 ? needle.length : 1;
		// The bound on i stops an empty needle, which indexOf finds again at hay.length.
		for (int i = indexOf(hay, needle, 0); i != -1 && i < hay.length; i = indexOf(hay, needle, i + step))
			found[count++] = i;
		int[] r = new int[count];
		System.arraycopy(found, 0, r, 0, count);
		return r;
	}

	/**
	 * Last index of needle, or -1.
	 */
	public static int lastIndexOf(byte[] hay, byte[] needle) {
		search: for (int i = hay.length - needle.length; i >= 0; i--) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j])
					continue search;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Equal content. Two nulls are equal; a null and an array are not.
	 */
	public static boolean equals(byte[] a, byte[] b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/**
	 * The pieces that end at a separator, so there is one piece per separator: the text after the
	 * last separator is left out. "a|b|c" gives {"a", "b"}; the single caller adds one for the
	 * last option.
	 */
	public static byte[][] split(byte[] text, byte[] sep) {
		int[] at = indexesOf(text, sep);
		byte[][] parts = new byte[at.length][];
		int start = 0;
		for (int i = 0; i < at.length; i++) {
			// A separator right after the previous one gives an empty piece.
			parts[i] = copyOfRange(text, start, at[i] - start);
			start = at[i] + sep.length;
		}
		return parts;
	}

	/**
	 * Lower-case copy; A-Z and the Latin-1 capitals are changed.
	 */
	public static byte[] toLower(byte[] t) {
		byte[] r = new byte[t.length];
		for (int i = 0; i < t.length; i++) {
			int c = t[i] & 0xFF;
			// 0xD7 is the multiplication sign, not a letter. 0xC9 becomes 0xE9.
			if (c >= 'A' && c <= 'Z' || c >= 0xC0 && c <= 0xDE && c != 0xD7)
				c += 32;
			r[i] = (byte) c;
		}
		return r;
	}

	/**
	 * Upper-case copy; a-z and the Latin-1 small letters that have a Latin-1 capital are changed.
	 */
	public static byte[] upperBytes(byte[] t) {
		byte[] r = new byte[t.length];
		for (int i = 0; i < t.length; i++) {
			int c = t[i] & 0xFF;
			// 0xF7 is the division sign; 0xFF has no capital in this range and stays as it is.
			if (c >= 'a' && c <= 'z' || c >= 0xE0 && c <= 0xFE && c != 0xF7)
				c -= 32;
			r[i] = (byte) c;
		}
		return r;
	}

	/**
	 * The answer word of a missing-letter card: spaces, newlines and other control bytes around it
	 * are dropped and the letters are lower-cased, the case TextEditor types, so the typed letter
	 * can be compared byte for byte.
	 */
	public static byte[] cleanText(byte[] t) {
		int start = 0;
		int end = t.length;
		// Everything up to and including space counts as blank; an all-blank text gives an empty
		// array.
		while (start < end && (t[start] & 0xFF) <= ' ')
			start++;
		while (end > start && (t[end - 1] & 0xFF) <= ' ')
			end--;
		return toLower(copyOfRange(t, start, end - start));
	}

	/**
	 * Copy of text with the byte at index replaced by ch.
	 */
	public static byte[] withCharAt(byte[] text, byte ch, int index) {
		// concat always returns a new array, so text itself is never changed.
		byte[] r = concat(text, null);
		if (index >= 0 && index < r.length)
			r[index] = ch;
		return r;
	}

	/**
	 * Words are stored as plain text. This only lower-cases them, the case TextEditor types, so a
	 * typed letter or word matches the word's letters.
	 */
	public static byte[] decode(byte[] data) {
		return toLower(data);
	}
}
