import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class StreamDecoder {
	public byte[] output;
	public byte[] input;
	
	public int position;

	public StreamDecoder(byte[] input) {
		this.input = input;
	}
	
	/**
	 * Copies input to output, rewriting the byte after each status byte 0xB0..0xBF followed by 7.
	 * Returns false on null input, failed allocation, more than 2000 ms elapsed, or any exception.
	 */
	public final boolean decode(int volume) {
		position = 0;
		
		if (input == null)
			return false;
		int length = input.length;
		try {
			output = new byte[input.length];
		} catch (Exception e) {
			output = null;
			return false;
		}
		
		try {
			long startTime = System.currentTimeMillis();
			
			// Every byte is copied. A status byte at the end reads ahead, and the catch turns that
			// overrun into false.
			while (position < length) {
				if (System.currentTimeMillis() - startTime > 2000L)
					return false;
				
				byte u = input[position];
				output[position++] = u;
				int unsignedU = u < 0 ? u + 256 : u;
				// status bytes 0xB0..0xBF
				if (unsignedU - 176 < 16 && unsignedU - 176 >= 0) {
					u = input[position];
					output[position++] = u;
					// a following 7 has the next byte replaced by the volume
					if (position < length && u == 7) {
						byte value = input[position];
						output[position++] = (byte) (clampToZero(value, volume));
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	private final int clampToZero(int value, int volume) {
		return volume >= 0 ? volume : 0;
	}
	
	/**
	 * Wraps the buffer from the last decode call.
	 */
	public final InputStream openStream() {
		return new ByteArrayInputStream(output);
	}
}
