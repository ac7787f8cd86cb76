package com.veldeza.master.ws.utils;

/**
 * Thrown by PasswordStrengthMeter for a password longer than it accepts.
 */
public class MaximumPasswordLengthExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message states the limit, e.g. 256 gives "Password longer than 256 characters".
	 */
	public MaximumPasswordLengthExceededException(int maxLength) {
		super("Password longer than " + maxLength + " characters");
	}
}
