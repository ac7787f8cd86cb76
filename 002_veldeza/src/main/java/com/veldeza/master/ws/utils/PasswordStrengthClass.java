package com.veldeza.master.ws.utils;

import java.math.BigInteger;

/**
 * Strength threshold: the brute-force guesses a password must need at least.
 */
public class PasswordStrengthClass {

	/**
	 * Compared with >=, so a password that needs exactly this many guesses passes. BigInteger,
	 * since the counts go far beyond long.
	 */
	private final BigInteger minIterations;

	public PasswordStrengthClass(BigInteger minIterations) {
		this.minIterations = minIterations;
	}

	/**
	 * 10^12 guesses, about an 8-character password over lower/upper case and digits.
	 */
	public static PasswordStrengthClass defaultClass() {
		return new PasswordStrengthClass(BigInteger.TEN.pow(12));
	}

	public BigInteger getMinIterations() {
		return minIterations;
	}
}
