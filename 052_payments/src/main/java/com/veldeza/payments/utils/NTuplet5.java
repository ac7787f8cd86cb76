package com.veldeza.payments.utils;

import java.util.Arrays;

/**
 * Five values compared position by position; a null on either side matches any value.
 */
public class NTuplet5<A, B, C, D, E> implements Comparable<NTuplet5<A, B, C, D, E>> {

	private final Object[] values;

	public NTuplet5(A a, B b, C c, D d, E e) {
		this.values = new Object[] { a, b, c, d, e };
	}

	/**
	 * 0 when every position matches (null is a wildcard), else the order of the first differing
	 * position.
	 */
	@Override
	public int compareTo(NTuplet5<A, B, C, D, E> o) {
		// Reuses NTuplet4's comparison. Both arrays hold five values, so every index exists.
		return NTuplet4.compareValues(this.values, o.values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
