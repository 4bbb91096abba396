/*
 * Checks that ArrayUtility's grow, remove, append and copy helpers return arrays that cast back to
 * the input's array type, a primitive byte array included.
 */
package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArrayUtilityTest
{
	/** Results keep the argument's component type, since callers cast them. */
	@Test
	public void resultsKeepComponentType()
	{
		// Growing by one leaves the new last slot null.
		String[] s = (String[])ArrayUtility.incrementArraySize(new String[] {"a"});
		assertArrayEquals(new String[] {"a", null}, s);
		s = (String[])ArrayUtility.removeFromArray(new String[] {"a", "b", "c"}, 1);
		assertArrayEquals(new String[] {"a", "c"}, s);
		s = (String[])ArrayUtility.appendToArray(new String[] {"a"}, new String[] {"b"});
		assertArrayEquals(new String[] {"a", "b"}, s);
		// With 1 and 2, the result from {1, 2, 3} is {2, 3}: two elements starting at index 1.
		byte[] b = (byte[])ArrayUtility.copyArray(new byte[] {1, 2, 3}, 1, 2);
		assertArrayEquals(new byte[] {2, 3}, b);
	}
}
