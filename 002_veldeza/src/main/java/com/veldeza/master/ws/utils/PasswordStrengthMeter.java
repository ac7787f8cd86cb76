package com.veldeza.master.ws.utils;

import java.math.BigInteger;

/**
 * Estimates how many guesses a brute-force search needs to find a password, from its length and
 * the character classes it uses.
 */
public class PasswordStrengthMeter {

	/**
	 * Bounds the result: the largest alphabet is 26+26+10+33+100 = 195, so the count never exceeds
	 * 195^256 plus the shorter powers.
	 */
	public static final int MAX_LENGTH = 256;

	private static final PasswordStrengthMeter INSTANCE = new PasswordStrengthMeter();

	private PasswordStrengthMeter() {
	}

	public static PasswordStrengthMeter getInstance() {
		return INSTANCE;
	}

	/**
	 * alphabet^length, where the alphabet is the sum of the classes used (lower 26, upper 26,
	 * digits 10, symbols 33, other characters 100). With allShorter the guesses for every shorter
	 * length are added too. A null password counts as empty.
	 */
	public BigInteger iterationCount(String password, boolean allShorter) throws MaximumPasswordLengthExceededException {
		String p = password == null ? "" : password;
		// length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
		// as two.
		if (p.length() > MAX_LENGTH) {
			throw new MaximumPasswordLengthExceededException(MAX_LENGTH);
		}
		boolean lower = false, upper = false, digit = false, symbol = false, other = false;
		for (char c : p.toCharArray()) {
			if (c >= 'a' && c <= 'z') lower = true;
			else if (c >= 'A' && c <= 'Z') upper = true;
			else if (c >= '0' && c <= '9') digit = true;
			else if (c >= 32 && c < 127) symbol = true;
			else other = true;
		}
		// "abc12" uses lower and digits, so the alphabet is 36 and the count 36^5 = 60,466,176. An
		// empty password gives 0^0 = 1.
		int alphabet = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (symbol ? 33 : 0) + (other ? 100 : 0);
		BigInteger base = BigInteger.valueOf(alphabet);
		BigInteger count = base.pow(p.length());
		// For "abc12" this adds 36^0 through 36^4.
		if (allShorter) {
			for (int i = 0; i < p.length(); i++) {
				count = count.add(base.pow(i));
			}
		}
		return count;
	}

	/**
	 * Counts the exact length only, without the shorter lengths.
	 */
	public boolean satisfiesStrengthClass(String password, PasswordStrengthClass strengthClass) throws MaximumPasswordLengthExceededException {
		return iterationCount(password, false).compareTo(strengthClass.getMinIterations()) >= 0;
	}
}
