/*
 * Wrapper around a single double; build returns an anonymous instance that captures the value.
 */
package com.veldeza.common.pricing;

public interface Amount {

	static Amount build(double d) {
		return new Amount() {

			@Override
			public double get() {
				return d;
			}
		};
	}

	double get();

}
