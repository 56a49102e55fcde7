/**
 * Static helpers that decode bit-packed fields and 4-byte integers from arrays; the sprite and
 * text painters in this document read their packed frame records through readBitsFromBytes.
 */
public final class BitReader {
    // Reads bitCount bits MSB-first; fields wider than 9 bits use the top bit as a sign flag.
    public static final int readBitsFromBytes(int bitCount, byte[] input, int startPosition) {
        int value = 0;
        for (int index = startPosition; index < startPosition + bitCount; ++index) {
            if ((input[index >> 3] & 1 << 7 - (index & 7)) != 0) {
                value |= 1 << bitCount - 1 - (index - startPosition);
            }
        }
        if (bitCount > 9 && (value & 1 << bitCount - 1) != 0) {
            // The sign is a flag plus a magnitude, not two's complement: a 10-bit raw value of 513
            // has bit 9 set, clearing it leaves 1, and the result is -1.
            value = -(value &= ~(1 << bitCount - 1));
        }
        return value;
    }

    public static final int readBitsFromShorts(int bitCount, short[] input, int startPosition) {
        int value = 0;
        for (int index = startPosition; index < startPosition + bitCount; ++index) {
            // Same walk as readBitsFromBytes at eight bit positions per element, so only the low
            // eight bits of each short are ever tested.
            if ((input[index >> 3] & 1 << 7 - (index & 7)) != 0) {
                value |= 1 << bitCount - 1 - (index - startPosition);
            }
        }
        if (bitCount > 9 && (value & 1 << bitCount - 1) != 0) {
            value = -(value &= ~(1 << bitCount - 1));
        }
        return value;
    }

    public static final int readInt(byte[] input, int startPosition, boolean reverseOrder) {
        int value = 0;
        for (int index = startPosition; index < startPosition + 4; ++index) {
            // With reverseOrder false the byte at startPosition is least significant, so bytes 01
            // 02 03 04 give 0x04030201; true gives 0x01020304.
            value += (input[index] & 0xFF) << (reverseOrder ? startPosition + 3 - index : index - startPosition) * 8;
        }
        return value;
    }
}
