/**
 * Linear congruential generator using java.util.Random's multiplier on shared static 48-bit state;
 * call reset first, because mask starts at zero and next then keeps returning 0.
 */
public final class RandomSource
{
	public static long state;
	public static long mask;

	public RandomSource()
	{
	}

	public static final void reset()
	{
		state = System.currentTimeMillis();
		mask = 0x0000ffffffffffffL;
	}

	public static final int next()
	{
		state = state * 25214903917L + 11L & mask;
		return (int)(state >>> 16);
	}
}
