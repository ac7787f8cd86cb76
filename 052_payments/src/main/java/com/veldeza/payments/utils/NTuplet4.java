package com.veldeza.payments.utils;

import java.util.Arrays;

/**
 * Four values compared position by position; a null on either side matches any value.
 */
public class NTuplet4<A, B, C, D> implements Comparable<NTuplet4<A, B, C, D>> {

	/**
	 * Package-private so NTuplet5 can share compareValues.
	 */
	final Object[] values;

	public NTuplet4(A a, B b, C c, D d) {
		this.values = new Object[] { a, b, c, d };
	}

	/**
	 * 0 when every position matches (null is a wildcard), else the order of the first differing
	 * position.
	 */
	@Override
	public int compareTo(NTuplet4<A, B, C, D> o) {
		return compareValues(this.values, o.values);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object[] mine, Object[] other) {
		// Loops over mine.length, so other must be at least as long; both tuple types pass equal
		// lengths.
		for (int i = 0; i < mine.length; i++) {
			// Example: (1,null,3) against (1,2,9) skips position 2 and returns the result of 3 vs
			// 9, a negative number.
			if (mine[i] == null || other[i] == null) {
				continue;
			}
			// Non-null values at one position must be Comparable with each other, else
			// ClassCastException.
			int res = ((Comparable) mine[i]).compareTo(other[i]);
			if (res != 0) {
				return res;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
