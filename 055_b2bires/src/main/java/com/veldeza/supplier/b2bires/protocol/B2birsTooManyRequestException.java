/*
 * Checked exception that carries the raw retry-after text and turns it into a wait in seconds and
 * a deadline.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manage the too many request exception on B2Bires endpoints
 * 
 * this exception return also the retry-after value, in seconds
 *
 */
public class B2birsTooManyRequestException extends Exception{
	
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(B2birsTooManyRequestException.class);
	
	private final String retryAfter;
	
	public B2birsTooManyRequestException(String message, String retryAfter) {
		super(message);
		this.retryAfter = retryAfter;
	}
	
	/**
	 * Falls back to 1 for blank, zero or unparsable text. For example, null gives 1, "30" gives
	 * 30, "0" gives 1, and "abc" is logged and gives 1.
	 */
	public Long getRetryAfterAsSeconds() {
		if(Strings.isNullOrEmpty(retryAfter) ) {
			return 1L;
		}
		try {
			Long rateLimitRemaining = Long.valueOf(retryAfter);
			if (rateLimitRemaining != 0L ) {				
				return rateLimitRemaining;
			}else {
				return 1L;
			}
		} catch (NumberFormatException nfe) {
			logger.error("error during retryAfter parsing for "+ retryAfter, nfe);
			return 1L;
		}
	}
	
	/**
	 * Adds that many seconds to the current time, so a retry-after of 30 read at 10:00:00 gives
	 * 10:00:30. Each call reads the clock again.
	 */
	public LocalDateTime getLimiterDeadline() {
		return LocalDateTime.now().plus(getRetryAfterAsSeconds(), ChronoUnit.SECONDS);
	}

}
