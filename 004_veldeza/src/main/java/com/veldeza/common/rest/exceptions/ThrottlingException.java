package com.veldeza.common.rest.exceptions;

/**
 * The server asked to slow down; holds how long to wait before retrying.
 */
public class ThrottlingException extends RestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wait the server asked for, in milliseconds; APIServer adds it to the total it has already
	 * waited for throttling.
	 */
	private final long milliSecondsToWait;

	public ThrottlingException(String context, String path, long milliSecondsToWait) {
		// The message holds both the path and the wait, so the log line alone tells what to retry
		// and when.
		super(CODE.THROTTLING, context, path + " throttled, retry after " + milliSecondsToWait + " ms");
		this.milliSecondsToWait = milliSecondsToWait;
	}

	public long getMilliSecondsToWait() {
		return milliSecondsToWait;
	}
}
